// Stand-in for the host's net.minecraft.world.entity.Pose: only what the mod calls (see README).
package net.minecraft.world.entity;

public enum Pose {
    STANDING, FALL_FLYING, SLEEPING, SWIMMING, SPIN_ATTACK, CROUCHING, DYING
}
