// Stand-in for the host's net.minecraft.world.InteractionResult: only what the mod calls (see README).
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    PASS,
    FAIL;

    /** Whether the interaction did something, so the click goes no further. */
    public boolean consumesAction() {
        return this == SUCCESS;
    }
}
