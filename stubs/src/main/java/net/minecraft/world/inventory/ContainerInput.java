// Stand-in for the host's net.minecraft.world.inventory.ContainerInput: only what the mod calls (see README).
package net.minecraft.world.inventory;

/** Kinds of container clicks: pick up / place, shift-move, number-key swap. */
public enum ContainerInput {
    PICKUP, QUICK_MOVE, SWAP
}
