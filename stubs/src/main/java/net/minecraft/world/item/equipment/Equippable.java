// Stand-in for the host's net.minecraft.world.item.equipment.Equippable: only what the mod calls (see README).
package net.minecraft.world.item.equipment;

public class Equippable {
}
