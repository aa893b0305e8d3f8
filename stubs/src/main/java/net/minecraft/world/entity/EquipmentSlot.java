// Stand-in for the host's net.minecraft.world.entity.EquipmentSlot: only what the mod calls (see README).
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD
}
