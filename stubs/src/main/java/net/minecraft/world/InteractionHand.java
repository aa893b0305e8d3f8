// Stand-in for the host's net.minecraft.world.InteractionHand: only what the mod calls (see README).
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
