// Stand-in for the host's net.minecraft.world.entity.ElytraAnimationState: only what the mod calls (see README).
package net.minecraft.world.entity;

/** Wing angles of a gliding player's elytra; the stand-in keeps them folded at rest. */
public class ElytraAnimationState {
    public float rotX = 0.2617994f;
    public float rotY;
    public float rotZ = -0.2617994f;

    public float getRotX(float partialTick) { return rotX; }
    public float getRotY(float partialTick) { return rotY; }
    public float getRotZ(float partialTick) { return rotZ; }
}
