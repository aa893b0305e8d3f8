// Stand-in for the host's net.minecraft.world.entity.HumanoidArm: only what the mod calls (see README).
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT, RIGHT;

    public HumanoidArm getOpposite() {
        return this == LEFT ? RIGHT : LEFT;
    }
}
