// Stand-in for the host's net.minecraft.world.item.Item: only what the mod calls (see README).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;

public class Item {
    /** What a tooltip may look up while it is built. */
    public interface TooltipContext {
        static TooltipContext of(net.minecraft.world.level.Level level) {
            return new TooltipContext() {
            };
        }
    }

    final int maxStackSize;
    final int maxDamage;
    final Rarity rarity;
    final Map<DataComponentType<?>, Object> components;
    final Set<TagKey<Item>> tags;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.rarity = properties.rarity;
        this.components = properties.components;
        this.tags = properties.tags;
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    /** E.g. "item.minecraft.iron_sword". */
    public String getDescriptionId() {
        Identifier id = BuiltInRegistries.ITEM.getKey(this);
        return "item." + id.getNamespace() + "." + id.getPath();
    }

    /** Builder the stand-in's Items fills; stacks of 64, no durability, common, no components. */
    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        Rarity rarity = Rarity.COMMON;
        final Map<DataComponentType<?>, Object> components = new HashMap<>();
        final Set<TagKey<Item>> tags = new HashSet<>();

        public Properties stacksTo(int size) {
            maxStackSize = size;
            return this;
        }

        /** A damageable item stacks to 1. */
        public Properties durability(int damage) {
            maxDamage = damage;
            maxStackSize = 1;
            return this;
        }

        public Properties rarity(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        public Properties tag(TagKey<Item> tag) {
            tags.add(tag);
            return this;
        }
    }
}
