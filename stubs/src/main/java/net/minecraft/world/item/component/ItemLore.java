// Stand-in for the host's net.minecraft.world.item.component.ItemLore: only what the mod calls (see README).
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.network.chat.Component;

/** The extra tooltip lines of an item. */
public record ItemLore(List<Component> lines) {
}
