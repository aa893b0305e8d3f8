// Stand-in for the host's net.minecraft.world.item.equipment.EquipmentAsset: only what the mod calls (see README).
package net.minecraft.world.item.equipment;

/** The registry type of equipment assets: the looks an equippable item is drawn with, named by a key. */
public interface EquipmentAsset {
}
