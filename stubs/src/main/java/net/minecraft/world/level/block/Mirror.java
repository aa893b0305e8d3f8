// Stand-in for the host's net.minecraft.world.level.block.Mirror: only what the mod calls (see README).
package net.minecraft.world.level.block;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK
}
