// Stand-in for the host's net.minecraft.world.level.block.state.properties.ChestType: only what the mod calls (see README).
package net.minecraft.world.level.block.state.properties;

public class ChestType {
}
