/*
 * Holds the sorting setting for one item category: an enabled flag and an optional hotbar slot the
 * category is pinned to.
 */
package evo.systems.base.inventory;

import lombok.Getter;
import lombok.Setter;

/**
 * Per-category sorting setting: whether the category is sorted, and which
 * hotbar slot, if any, it is pinned to.
 */
@Getter
@Setter
public final class CategoryRule {
    private final ItemCategory category;
    private boolean enabled;
    /** Hotbar slot 0-8, or -1 when unpinned. */
    private int pinnedHotbarSlot;

    public CategoryRule(ItemCategory category, boolean enabled, int pinnedHotbarSlot) {
        this.category = category;
        this.enabled = enabled;
        this.pinnedHotbarSlot = pinnedHotbarSlot;
    }

    public boolean isPinned() {
        // Any value outside 0-8, not only -1, counts as unpinned.
        return pinnedHotbarSlot >= 0 && pinnedHotbarSlot < 9;
    }

    /** Unpinned → 0 → 1 → … → 8 → unpinned. */
    public void cyclePin() {
        int next = pinnedHotbarSlot + 1;
        pinnedHotbarSlot = next >= 9 ? -1 : next;
    }
}
