// Stand-in for the host's net.minecraft.world.item.ItemStack: only what the mod calls (see README).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;

/** A count of one item, with the components the stack sets on top of the item's own. */
public final class ItemStack {
    /** The hover name, then each lore line, then what the tooltip callbacks add. */
    public java.util.List<net.minecraft.network.chat.Component> getTooltipLines(Item.TooltipContext context,
            net.minecraft.world.entity.player.Player player, TooltipFlag flag) {
        java.util.List<net.minecraft.network.chat.Component> lines = new java.util.ArrayList<>();
        lines.add(getHoverName());
        net.minecraft.world.item.component.ItemLore lore = get(net.minecraft.core.component.DataComponents.LORE);
        if (lore != null) lines.addAll(lore.lines());
        net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback.EVENT.invoker().getTooltip(this, context, flag, lines);
        return lines;
    }

    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    /** {"id": item id, "count": n}; an empty stack and an unknown id do not encode or parse. */
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            if (stack.isEmpty()) return DataResult.error("empty stack");
            Map<String, T> entries = new java.util.LinkedHashMap<>();
            entries.put("id", ops.createString(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()));
            entries.put("count", ops.createInt(stack.getCount()));
            return DataResult.success(ops.createMap(entries));
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            Map<String, T> entries = ops.getMap(input).orElse(Map.of());
            Identifier id = entries.containsKey("id") ? ops.getString(entries.get("id")).map(Identifier::tryParse).orElse(null) : null;
            Item item = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
            if (item == null || item == Items.AIR) return DataResult.error("unknown item " + id);
            int count = entries.containsKey("count") ? ops.getInt(entries.get("count")).orElse(1) : 1;
            return DataResult.success(new ItemStack(item, count));
        }
    };

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> patch = new HashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    /** Whether the stack shimmers: it does while enchanted. */
    public boolean hasFoil() {
        return !getOrDefault(net.minecraft.core.component.DataComponents.ENCHANTMENTS,
                net.minecraft.world.item.enchantment.ItemEnchantments.EMPTY).isEmpty();
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.patch.putAll(patch);
        return copy;
    }

    public boolean is(Item item) {
        return getItem() == item;
    }

    public boolean is(TagKey<Item> tag) {
        return getItem().tags.contains(tag);
    }

    public int getMaxStackSize() {
        return getItem().maxStackSize;
    }

    public boolean isDamageableItem() {
        return getItem().maxDamage > 0;
    }

    public int getMaxDamage() {
        return getItem().maxDamage;
    }

    /** The damage taken, kept as the stack's damage component, within 0 and the item's durability. */
    public int getDamageValue() {
        return Math.clamp(getOrDefault(DataComponents.DAMAGE, 0), 0, getMaxDamage());
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.clamp(damage, 0, getMaxDamage()));
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1;
    }

    /** Food is eaten and potions drunk over 32 ticks; bows, tridents and shields are held until released. */
    public ItemUseAnimation getUseAnimation() {
        Item item = getItem();
        if (has(DataComponents.FOOD)) return ItemUseAnimation.EAT;
        if (has(DataComponents.POTION_CONTENTS) && item != Items.SPLASH_POTION) return ItemUseAnimation.DRINK;
        if (has(DataComponents.BLOCKS_ATTACKS)) return ItemUseAnimation.BLOCK;
        if (item == Items.BOW || item == Items.CROSSBOW) return ItemUseAnimation.BOW;
        if (item == Items.TRIDENT) return ItemUseAnimation.TRIDENT;
        return ItemUseAnimation.NONE;
    }

    public int getUseDuration(net.minecraft.world.entity.LivingEntity entity) {
        return switch (getUseAnimation()) {
            case EAT, DRINK -> 32;
            case BLOCK, BOW, TRIDENT -> 72000;
            case NONE -> 0;
        };
    }

    public Rarity getRarity() {
        return getItem().rarity;
    }

    /** The custom name, else the item's id path in words ("iron_sword" gives "Iron Sword"). */
    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        if (custom != null) return custom;
        StringBuilder name = new StringBuilder();
        for (String word : BuiltInRegistries.ITEM.getKey(getItem()).getPath().split("_")) {
            if (word.isEmpty()) continue;
            if (!name.isEmpty()) name.append(' ');
            name.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        return Component.literal(name.toString());
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        if (patch.containsKey(type)) return (T) patch.get(type);
        return (T) getItem().components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    /** Sets a stack component and returns the one it replaces. */
    public <T> T set(DataComponentType<T> type, T value) {
        T previous = get(type);
        patch.put(type, value);
        return previous;
    }

    public DataComponentMap getPrototype() {
        return new DataComponentMap(getItem().components);
    }

    public DataComponentPatch getComponentsPatch() {
        return new DataComponentPatch(java.util.Collections.unmodifiableMap(new HashMap<>(patch)));
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && Objects.equals(a.patch, b.patch);
    }

    @Override
    public String toString() {
        return getCount() + " " + BuiltInRegistries.ITEM.getKey(getItem());
    }
}
