// Stand-in for the host's net.minecraft.world.level.block.state.properties.Property: only what the mod calls (see README).
package net.minecraft.world.level.block.state.properties;

public class Property {
}
