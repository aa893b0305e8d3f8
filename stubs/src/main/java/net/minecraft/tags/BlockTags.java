// Stand-in for the host's net.minecraft.tags.BlockTags: only what the mod calls (see README).
package net.minecraft.tags;

public class BlockTags {
}
