// Stand-in for the host's net.minecraft.tags.TagKey: only what the mod calls (see README).
package net.minecraft.tags;

import net.minecraft.resources.Identifier;

/** A named tag; which values carry it is decided by the values themselves. */
public record TagKey<T>(Identifier location) {
}
