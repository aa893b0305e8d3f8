// Stand-in for the host's net.minecraft.world.item.alchemy.PotionContents: only what the mod calls (see README).
package net.minecraft.world.item.alchemy;

public class PotionContents {
}
