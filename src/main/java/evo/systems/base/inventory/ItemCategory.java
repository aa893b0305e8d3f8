/*
 * Defines broad item categories, each pairing a display name with a predicate over an ItemStack;
 * matches simply runs that predicate. Categories are tested independently, so a stack can satisfy
 * several of them, and the last category accepts everything. find resolves a category by constant
 * name, ignoring case. equipmentRank orders equippable stacks from head to feet.
 */
package evo.systems.base.inventory;

import java.util.function.Predicate;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import net.minecraft.core.component.DataComponents;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.equipment.Equippable;

/** Broad item categories a stack can be matched against. */
@Getter
@RequiredArgsConstructor
public enum ItemCategory {

    WEAPONS("Weapons", ItemCategory::isWeapon),
    TOOLS("Tools", ItemCategory::isTool),
    ARMOR("Armor", ItemCategory::isArmor),
    /**
     * A stack counts as food whenever it carries the food component.
     */
    FOOD("Food", stack -> stack.get(DataComponents.FOOD) != null),
    POTIONS("Potions", ItemCategory::isPotion),
    PROJECTILES("Projectiles", ItemCategory::isProjectile),
    BLOCKS("Blocks", stack -> stack.getItem() instanceof BlockItem),
    /**
     * Accepts every stack; isFallback identifies this category.
     */
    MISC("Everything else", stack -> true);

    private final String displayName;
    private final Predicate<ItemStack> matcher;

    public boolean isFallback() {
        return this == MISC;
    }

    /** Whether the stack belongs to this category. */
    public boolean matches(ItemStack stack) {
        return matcher.test(stack);
    }

    /**
     * Compares against the constant name, not the display name. Returns null when nothing matches,
     * including for a null name.
     */
    public static ItemCategory find(String name) {
        for (ItemCategory category : values()) {
            if (category.name().equalsIgnoreCase(name)) {
                return category;
            }
        }
        return null;
    }

    private static boolean isWeapon(ItemStack stack) {
        // Axes and shields are grouped with weapons here, not with tools.
        return stack.is(ItemTags.SWORDS) || stack.is(ItemTags.AXES)
                || stack.is(Items.BOW) || stack.is(Items.CROSSBOW)
                || stack.is(Items.TRIDENT) || stack.is(Items.MACE)
                || stack.is(Items.SHIELD);
    }

    private static boolean isTool(ItemStack stack) {
        return stack.is(ItemTags.PICKAXES) || stack.is(ItemTags.SHOVELS) || stack.is(ItemTags.HOES)
                || stack.is(Items.SHEARS) || stack.is(Items.FLINT_AND_STEEL) || stack.is(Items.FISHING_ROD)
                || stack.is(Items.BRUSH) || stack.is(Items.SPYGLASS) || stack.is(Items.COMPASS)
                || stack.is(Items.CLOCK) || stack.is(Items.LEAD) || stack.is(Items.BUCKET);
    }

    /** Rank of stacks that aren't head, chest, legs or feet equipment. */
    public static final int UNRANKED_EQUIPMENT = 4;

    private static final int HEAD_RANK = 0;
    private static final int CHEST_RANK = 1;
    private static final int LEGS_RANK = 2;
    private static final int FEET_RANK = 3;

    /** Rank of an equippable stack by its equipment slot, head first. */
    public static int equipmentRank(ItemStack stack) {
        // Stacks without the equippable component get UNRANKED_EQUIPMENT, as do equippable slots
        // other than the four armor slots via the default branch.
        Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        if (equippable == null) {
            return UNRANKED_EQUIPMENT;
        }

        return switch (equippable.slot()) {
            case HEAD -> HEAD_RANK;
            case CHEST -> CHEST_RANK;
            case LEGS -> LEGS_RANK;
            case FEET -> FEET_RANK;
            default -> UNRANKED_EQUIPMENT;
        };
    }

    private static boolean isArmor(ItemStack stack) {
        // Elytra are counted as armor alongside the four armor tags.
        return stack.is(ItemTags.HEAD_ARMOR) || stack.is(ItemTags.CHEST_ARMOR)
                || stack.is(ItemTags.LEG_ARMOR) || stack.is(ItemTags.FOOT_ARMOR)
                || stack.is(Items.ELYTRA);
    }

    private static boolean isPotion(ItemStack stack) {
        // Any stack carrying potion contents matches, as do experience bottles.
        return stack.get(DataComponents.POTION_CONTENTS) != null || stack.is(Items.EXPERIENCE_BOTTLE);
    }

    private static boolean isProjectile(ItemStack stack) {
        return stack.is(ItemTags.ARROWS) || stack.is(Items.SNOWBALL) || stack.is(Items.EGG)
                || stack.is(Items.ENDER_PEARL) || stack.is(Items.FIREWORK_ROCKET)
                || stack.is(Items.FIRE_CHARGE) || stack.is(Items.WIND_CHARGE);
    }
}
