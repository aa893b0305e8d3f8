// Stand-in for the host's net.minecraft.world.entity.EntityAttachment: only what the mod calls (see README).
package net.minecraft.world.entity;

public enum EntityAttachment {
    PASSENGER, VEHICLE, NAME_TAG, WARDEN_CHEST
}
