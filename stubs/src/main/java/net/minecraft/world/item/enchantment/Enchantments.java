// Stand-in for the host's net.minecraft.world.item.enchantment.Enchantments: only what the mod calls (see README).
package net.minecraft.world.item.enchantment;

public class Enchantments {
}
