// Stand-in for the host's net.minecraft.client.renderer.state.level.LevelRenderState: only what the mod calls (see README).
package net.minecraft.client.renderer.state.level;

/** Everything extracted from the level for one frame. */
public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
    public final SkyRenderState skyRenderState = new SkyRenderState();
    public final WeatherRenderState weatherRenderState = new WeatherRenderState();
}
