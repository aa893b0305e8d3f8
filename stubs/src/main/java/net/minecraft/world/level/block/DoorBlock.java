// Stand-in for the host's net.minecraft.world.level.block.DoorBlock: only what the mod calls (see README).
package net.minecraft.world.level.block;

/** A two-block-tall door. */
public class DoorBlock extends Block {
}
