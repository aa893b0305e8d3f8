/*
 * Sorts inventory stacks into named quick-swap categories, each pairing a display label with a
 * test on ItemStack. Most constants name one Item, which the two-argument constructor turns into a
 * plain item-type check, while the healing potion constant brings its own content test. Callers
 * use matches, which rejects empty stacks before any test runs.
 */
package evo.systems.base.modules.impl;

import java.util.function.Predicate;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;

public enum FastSwapItem {
    TRAP("Trap", Items.NETHERITE_SCRAP),
    PLAST("Plast", Items.DRIED_KELP),
    DISORIENTATION("Disorientation", Items.ENDER_EYE),
    DUST("Dust", Items.SUGAR),
    STUN("Stun", Items.NETHER_STAR),
    AURA("Divine aura", Items.PHANTOM_MEMBRANE),
    BLAST_TRAP("Blast trap", Items.PRISMARINE_SHARD),
    BLAST_CHARGE("Blast charge", Items.FIRE_CHARGE),
    SNOWBALL("Snowball", Items.SNOWBALL),
    SLIME_BALL("Slime ball", Items.SLIME_BALL),
    TURTLE_GRAB("Turtle grab", Items.TURTLE_SCUTE),
    SPIDER_FATE("Spider fate", Items.COBWEB),
    MAGNET_BALL("Magnet ball", Items.FIREWORK_STAR),
    CHORUS("Chorus", Items.CHORUS_FRUIT),
    ENDER_PEARL("Ender pearl", Items.ENDER_PEARL),
    HEALING_POTION("Healing potion", FastSwapItem::isHealingPotion);

    private final String label;
    private final Predicate<ItemStack> matcher;

    FastSwapItem(String label, Item type) {
        // Every constant built from an Item goes through here, so its test compares only the item
        // type and ignores components.
        this(label, stack -> stack.is(type));
    }

    FastSwapItem(String label, Predicate<ItemStack> matcher) {
        this.label = label;
        this.matcher = matcher;
    }

    public String label() {
        return label;
    }

    public boolean matches(ItemStack stack) {
        return !stack.isEmpty() && matcher.test(stack);
    }

    private static boolean isHealingPotion(ItemStack stack) {
        // Lingering potions and tipped arrows fail here even if they carry instant health.
        if (!stack.is(Items.POTION) && !stack.is(Items.SPLASH_POTION)) {
            return false;
        }

        // A potion with no contents component reads as EMPTY, which has no effects, so the loop
        // finds nothing and the method returns false.
        PotionContents contents = stack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
        for (MobEffectInstance effect : contents.getAllEffects()) {
            if (effect.is(MobEffects.INSTANT_HEALTH)) {
                return true;
            }
        }
        return false;
    }
}
