// Stand-in for the host's net.minecraft.world.item.equipment.Equippable: only what the mod calls (see README).
package net.minecraft.world.item.equipment;

import net.minecraft.world.entity.EquipmentSlot;

public record Equippable(EquipmentSlot slot) {
}
