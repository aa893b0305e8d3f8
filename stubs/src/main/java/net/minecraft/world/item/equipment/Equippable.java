// Stand-in for the host's net.minecraft.world.item.equipment.Equippable: only what the mod calls (see README).
package net.minecraft.world.item.equipment;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EquipmentSlot;

/** The slot an item is worn in and the equipment asset it is drawn with there. */
public record Equippable(EquipmentSlot slot, Optional<ResourceKey<EquipmentAsset>> assetId) {
}
