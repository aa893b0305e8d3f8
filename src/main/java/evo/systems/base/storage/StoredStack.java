/*
 * Pairs a sample stack with its summed count across containers and the number of containers
 * holding its item, as aggregate builds them.
 */
package evo.systems.base.storage;

import net.minecraft.world.item.ItemStack;

public record StoredStack(ItemStack stack, long count, int containers) {}
