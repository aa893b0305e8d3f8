// Stand-in for the host's net.minecraft.tags.ItemTags: only what the mod calls (see README).
package net.minecraft.tags;

public class ItemTags {
}
