// Stand-in for the host's net.minecraft.client.renderer.state.level.LevelRenderState: only what the mod calls (see README).
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
}
