// Stand-in for the host's net.minecraft.client.renderer.state.level.CameraRenderState: only what the mod calls (see README).
package net.minecraft.client.renderer.state.level;

public class CameraRenderState {
}
