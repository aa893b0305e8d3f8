// Stand-in for the host's net.minecraft.world.level.block.state.BlockState: only what the mod calls (see README).
package net.minecraft.world.level.block.state;

public class BlockState {
}
