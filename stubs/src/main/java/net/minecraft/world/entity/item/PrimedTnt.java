// Stand-in for the host's net.minecraft.world.entity.item.PrimedTnt: only what the mod calls (see README).
package net.minecraft.world.entity.item;

public class PrimedTnt {
}
