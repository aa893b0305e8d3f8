// Stand-in for the host's net.minecraft.world.InteractionResult: only what the mod calls (see README).
package net.minecraft.world;

public enum InteractionResult {
    PASS,
    FAIL
}
