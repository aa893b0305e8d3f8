// Stand-in for the host's net.minecraft.world.level.block.state.properties.ChestType: only what the mod calls (see README).
package net.minecraft.world.level.block.state.properties;

/** Whether a chest stands alone or is one half of a double chest. */
public enum ChestType {
    SINGLE, LEFT, RIGHT
}
