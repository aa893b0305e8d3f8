/*
 * Maps group tokens to tag-based matchers so that a slot requirement can accept any member of a
 * tag, and treats every other token as an item registry identifier. matches, representativeStack
 * and describe all try byToken first and only then resolve the token as an item. tokenFor goes the
 * other way, from stack to token, and preference ranks candidate stacks for a slot.
 */
package evo.systems.base.inventory;

import java.util.function.Predicate;
import java.util.function.Supplier;

import lombok.Getter;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The "any tool" requirements a slot can demand instead of one exact item.
 *
 * <p>Each group has a stable string token, a matcher, and a representative item used for
 * rendering.
 */
@Getter
public enum ToolGroup {

    /**
     * Declaration order matters to tokenFor: a stack in several tags gets the first matching
     * group's token.
     */
    SWORDS("#swords", "Any sword", () -> Items.IRON_SWORD, stack -> stack.is(ItemTags.SWORDS)),
    AXES("#axes", "Any axe", () -> Items.IRON_AXE, stack -> stack.is(ItemTags.AXES)),
    PICKAXES("#pickaxes", "Any pickaxe", () -> Items.IRON_PICKAXE, stack -> stack.is(ItemTags.PICKAXES)),
    SHOVELS("#shovels", "Any shovel", () -> Items.IRON_SHOVEL, stack -> stack.is(ItemTags.SHOVELS)),
    HOES("#hoes", "Any hoe", () -> Items.IRON_HOE, stack -> stack.is(ItemTags.HOES)),
    HEAD_ARMOR("#head_armor", "Any helmet", () -> Items.IRON_HELMET, stack -> stack.is(ItemTags.HEAD_ARMOR)),
    CHEST_ARMOR("#chest_armor", "Any chestplate", () -> Items.IRON_CHESTPLATE, stack -> stack.is(ItemTags.CHEST_ARMOR)),
    LEG_ARMOR("#leg_armor", "Any leggings", () -> Items.IRON_LEGGINGS, stack -> stack.is(ItemTags.LEG_ARMOR)),
    FOOT_ARMOR("#foot_armor", "Any boots", () -> Items.IRON_BOOTS, stack -> stack.is(ItemTags.FOOT_ARMOR));

    /** Weighted so every rarity tier beats any durability gap. */
    private static final int RARITY_WEIGHT = 10_000;

    private final String token;
    private final String displayName;
    /**
     * Read only when representativeStack builds a stack, not when the enum is initialised.
     */
    private final Supplier<Item> representative;
    private final Predicate<ItemStack> matcher;

    ToolGroup(String token, String displayName, Supplier<Item> representative, Predicate<ItemStack> matcher) {
        this.token = token;
        this.displayName = displayName;
        this.representative = representative;
        this.matcher = matcher;
    }

    /** The group behind a token, or {@code null} for an ordinary item identifier. */
    public static ToolGroup byToken(String token) {
        for (ToolGroup group : values()) {
            // The comparison is exact and case-sensitive, and a null token yields null.
            if (group.token.equals(token)) {
                return group;
            }
        }
        return null;
    }

    /** The token a stack belongs under, falling back to its exact registry identifier. */
    public static String tokenFor(ItemStack stack) {
        for (ToolGroup group : values()) {
            if (group.matcher.test(stack)) {
                return group.token;
            }
        }
        // A stack in no group yields its own identifier, which matches only that exact item.
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    /** Whether a stack satisfies a token, whether it names a group or a plain item. */
    public static boolean matches(String token, ItemStack stack) {
        // Empty stacks never satisfy any token.
        if (stack.isEmpty()) {
            return false;
        }
        ToolGroup group = byToken(token);
        if (group != null) {
            return group.matcher.test(stack);
        }
        Item item = resolveItem(token);
        // Items are compared by identity, so components and count play no part.
        return item != null && stack.getItem() == item;
    }

    /** A single stack standing in for a token, for rendering. */
    public static ItemStack representativeStack(String token) {
        ToolGroup group = byToken(token);
        if (group != null) {
            // Each call builds a new stack of count 1.
            return new ItemStack(group.representative.get());
        }
        Item item = resolveItem(token);
        return item == null ? ItemStack.EMPTY : new ItemStack(item);
    }

    /** A human readable name for a token. */
    public static String describe(String token) {
        ToolGroup group = byToken(token);
        if (group != null) {
            return group.displayName;
        }
        ItemStack stack = representativeStack(token);
        // A token that resolves to nothing is shown as-is.
        return stack.isEmpty() ? token : stack.getHoverName().getString();
    }

    /**
     * A larger number means a better candidate to fill the slot: rarer first, then more durable.
     */
    public static int preference(ItemStack stack) {
        // Example: rarity ordinal 1 with max damage 250 scores 10250, beating ordinal 0 with 2031,
        // which scores 2031.
        return stack.getRarity().ordinal() * RARITY_WEIGHT + stack.getMaxDamage();
    }

    private static Item resolveItem(String token) {
        // tryParse returns null for malformed text, so bad tokens resolve to no item.
        Identifier identifier = Identifier.tryParse(token);
        if (identifier == null) {
            return null;
        }
        Item item = BuiltInRegistries.ITEM.getValue(identifier);
        // AIR maps to null, so a token that resolves to air counts as unresolvable in matches,
        // representativeStack and describe.
        return item == Items.AIR ? null : item;
    }
}
