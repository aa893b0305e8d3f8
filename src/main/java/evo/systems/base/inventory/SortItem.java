/*
 * Holds a snapshot of one stack in one slot, together with every key SortConfig.comparator reads,
 * computed once at construction so comparisons do no stack lookups. The caller supplies the rule
 * index and equipment rank. assigned and groupCount are the only mutable parts, and groupCount is
 * what the COUNT sort key compares.
 */
package evo.systems.base.inventory;

import java.util.Locale;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

/** One item slotted into the sort, carrying the values its comparator needs every time. */
@Getter
public final class SortItem {

    private final int slot;
    private final ItemStack stack;
    private final int ruleIndex;
    private final int equipmentRank;

    /** Lowercased once here rather than on every comparison. */
    private final String name;
    private final String identifier;
    private final int count;
    private final int rarity;

    @Setter
    private boolean assigned;

    /**
     * Stays 0 until set, so under COUNT every item whose groupCount was never set ties on this
     * key.
     */
    @Setter
    private int groupCount;

    public SortItem(int slot, ItemStack stack, int ruleIndex, int equipmentRank) {
        this.slot = slot;
        this.stack = stack;
        this.ruleIndex = ruleIndex;
        this.equipmentRank = equipmentRank;

        // Locale.ROOT keeps the case mapping independent of the user's locale, so ordering does
        // not change with language settings.
        this.name = stack.getHoverName().getString().toLowerCase(Locale.ROOT);
        this.identifier = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        this.count = stack.getCount();
        // Under RARITY a higher ordinal sorts first, because the comparator negates it.
        this.rarity = stack.getRarity().ordinal();
    }
}
