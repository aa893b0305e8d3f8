// Stand-in for the host's net.minecraft.core.component.DataComponentPatch: only what the mod calls (see README).
package net.minecraft.core.component;

import java.util.Map;

/** The components a stack sets or removes on top of its item's; a null value marks a removal. */
public record DataComponentPatch(Map<DataComponentType<?>, Object> changes) {
}
