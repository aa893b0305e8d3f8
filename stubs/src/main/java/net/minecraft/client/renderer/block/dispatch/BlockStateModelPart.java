// Stand-in for the host's net.minecraft.client.renderer.block.dispatch.BlockStateModelPart: only what the mod calls (see README).
package net.minecraft.client.renderer.block.dispatch;

public class BlockStateModelPart {
}
