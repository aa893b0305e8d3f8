// Stand-in for the host's net.minecraft.world.item.ItemCooldowns: only what the mod calls (see README).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** Item-use cooldowns by group (the item's id), timed in this object's own ticks. */
public class ItemCooldowns {
    private final Map<Identifier, CooldownInstance> cooldowns = new HashMap<>();
    private int tickCount;

    public Identifier getCooldownGroup(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem());
    }

    record CooldownInstance(int startTime, int endTime) {
    }
}
