// Stand-in for the host's net.minecraft.client.renderer.block.MovingBlockRenderState: only what the mod calls (see README).
package net.minecraft.client.renderer.block;

public class MovingBlockRenderState {
}
