// Stand-in for the host's net.minecraft.client.color.block.BlockTintSource: only what the mod calls (see README).
package net.minecraft.client.color.block;

public class BlockTintSource {
}
