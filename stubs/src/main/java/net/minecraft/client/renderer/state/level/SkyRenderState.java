// Stand-in for the host's net.minecraft.client.renderer.state.level.SkyRenderState: only what the mod calls (see README).
package net.minecraft.client.renderer.state.level;

/** The sky values of one extracted level frame. */
public class SkyRenderState {
    public float sunAngle;
    public int sunriseAndSunsetColor;
}
