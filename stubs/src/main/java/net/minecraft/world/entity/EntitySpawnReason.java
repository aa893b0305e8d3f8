// Stand-in for the host's net.minecraft.world.entity.EntitySpawnReason: only what the stand-in host calls (see README).
package net.minecraft.world.entity;

/** Why an entity comes into a level: LOAD for one the server sent. */
public enum EntitySpawnReason {
    LOAD
}
