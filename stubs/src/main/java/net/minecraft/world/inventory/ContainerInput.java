// Stand-in for the host's net.minecraft.world.inventory.ContainerInput: only what the mod calls (see README).
package net.minecraft.world.inventory;

public class ContainerInput {
}
