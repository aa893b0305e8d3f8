// Stand-in for the host's net.minecraft.world.level.block.DoorBlock: only what the mod calls (see README).
package net.minecraft.world.level.block;

public class DoorBlock {
}
