// Stand-in for the host's net.minecraft.world.entity.npc.villager.AbstractVillager: only what the mod calls (see README).
package net.minecraft.world.entity.npc.villager;

public class AbstractVillager {
}
