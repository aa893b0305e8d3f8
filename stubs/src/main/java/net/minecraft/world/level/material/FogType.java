// Stand-in for the host's net.minecraft.world.level.material.FogType: only what the mod calls (see README).
package net.minecraft.world.level.material;

/** What the camera is in, for fog. */
public enum FogType {
    ATMOSPHERIC, NONE
}
