// Stand-in for the host's net.minecraft.world.level.block.DoublePlantBlock: only what the mod calls (see README).
package net.minecraft.world.level.block;

/** A two-block-tall plant. */
public class DoublePlantBlock extends Block {
}
