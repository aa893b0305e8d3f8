// Stand-in for the host's net.minecraft.world.entity.animal.Animal: only what the mod calls (see README).
package net.minecraft.world.entity.animal;

public class Animal {
}
