// Stand-in for the host's net.minecraft.world.Container: only what the mod calls (see README).
package net.minecraft.world;

public class Container {
}
