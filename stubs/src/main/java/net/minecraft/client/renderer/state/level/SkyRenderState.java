// Stand-in for the host's net.minecraft.client.renderer.state.level.SkyRenderState: only what the mod calls (see README).
package net.minecraft.client.renderer.state.level;

/** The sky values of one extracted level frame. */
public class SkyRenderState {
    /** The sun's turn from noon, in radians: 0 at noon, pi at midnight. */
    public float sunAngle;
    /** The weather the sky is drawn under: rain and thunder strength, 0 to 1. */
    public float rainLevel;
    public float thunderLevel;
    public int sunriseAndSunsetColor;
}
