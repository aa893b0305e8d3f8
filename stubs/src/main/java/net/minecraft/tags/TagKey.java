// Stand-in for the host's net.minecraft.tags.TagKey: only what the mod calls (see README).
package net.minecraft.tags;

public class TagKey {
}
