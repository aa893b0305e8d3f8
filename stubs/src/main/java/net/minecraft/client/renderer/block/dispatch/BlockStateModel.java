// Stand-in for the host's net.minecraft.client.renderer.block.dispatch.BlockStateModel: only what the mod calls (see README).
package net.minecraft.client.renderer.block.dispatch;

public class BlockStateModel {
}
