// Stand-in for the host's net.minecraft.client.renderer.state.level.SkyRenderState: only what the mod calls (see README).
package net.minecraft.client.renderer.state.level;

/** The sky values of one extracted level frame. */
public class SkyRenderState {
    /** The sun's turn from noon, in radians: 0 at noon, pi at midnight. */
    public float sunAngle;
    /** The moon's and the stars' turn, in radians; the moon's phase, 0 (full) to 7. */
    public float moonAngle;
    public float starAngle;
    public int moonPhase;
    /** How bright the sun and moon show through the rain, and the stars, 0 to 1. */
    public float rainBrightness;
    public float starBrightness;
    /** The weather the sky is drawn under: rain and thunder strength, 0 to 1. */
    public float rainLevel;
    public float thunderLevel;
    public int sunriseAndSunsetColor;
}
