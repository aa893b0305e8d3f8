/*
 * Plans a list of SlotClick actions that would reorder a container's sorted slots, working on
 * copies of the stacks so the live menu is never changed. plan copies every slot and then runs
 * three phases in a fixed order on the same simulated array: pull pinned items in from outside the
 * sorted slots, optionally merge partial stacks, then arrange by the config's comparator and pins.
 * Each phase both appends clicks and updates the simulated stacks, so each later phase plans
 * against the result of the earlier ones. Arranging builds a position-to-source assignment and
 * turns it into swaps through hotbar buttons or a scratch button.
 */
package evo.systems.base.inventory;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.experimental.UtilityClass;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/** Produces a sequence of {@link SlotClick}s that leaves a container sorted. */
@UtilityClass
public class InventorySorter {

    /**
     * Sentinel for "no slot" or "no position". It also marks unmapped entries of
     * menuSlotByPlayerSlot, and indexOfSlot returns it on a miss, which callers test with < 0.
     */
    private static final int UNASSIGNED = -1;

    /**
     * Plans the clicks that sort {@code menu} according to {@code config}, leaving the menu untouched.
     * An empty list means the container is already sorted, isn't sortable, or a stack is in the cursor.
     */
    public static List<SlotClick> plan(AbstractContainerMenu menu, InventoryLayout layout, SortConfig config) {
        if (!layout.isUsable() || !menu.getCarried().isEmpty()) {
            return Collections.emptyList();
        }

        // The simulated contents are indexed by menu slot and cover every slot, not only the
        // sorted ones, because pinned items are pulled from outside them. Each entry is a copy
        // because mergeGroup changes counts in place.
        ItemStack[] stacks = new ItemStack[menu.slots.size()];
        for (int i = 0; i < stacks.length; i++) {
            stacks[i] = menu.slots.get(i).getItem().copy();
        }

        List<SlotClick> clicks = new ArrayList<>();
        // Pinned items are pulled in first so they take part in merging and ranking. Merging runs
        // before arranging so the ranking sees the consolidated counts.
        pullPinnedItems(clicks, stacks, layout, config);
        if (config.isMergeStacks()) {
            mergeStacks(clicks, menu, stacks, layout.slots());
        }
        arrange(clicks, menu, stacks, layout, config);
        return clicks;
    }

    /**
     * Moves items from outside the sorted slots into their pinned slots before the sort runs, when none
     * of the sorted slots holds a matching item yet.
     */
    private static void pullPinnedItems(List<SlotClick> clicks, ItemStack[] stacks,
                                        InventoryLayout layout, SortConfig config) {
        // Maps a player slot number to its menu slot, or UNASSIGNED. Pins are keyed by player slot
        // and carry a ToolGroup selector.
        int[] menuSlots = layout.menuSlotByPlayerSlot();
        if (menuSlots.length == 0 || config.getSlotPins().isEmpty()) {
            return;
        }

        for (Map.Entry<Integer, String> pin : config.getSlotPins().entrySet()) {
            int playerSlot = pin.getKey();
            if (playerSlot < 0 || playerSlot >= menuSlots.length) {
                continue;
            }
            int target = menuSlots[playerSlot];
            // A pin is only honoured when its target is one of the sorted slots.
            if (target == UNASSIGNED || indexOfSlot(layout, target) < 0) {
                continue;
            }
            if (holdsPinned(stacks, layout.slots(), pin.getValue())) {
                continue;   // already among the sorted slots
            }

            int source = findOutsideSource(stacks, layout, pin.getValue());
            if (source == UNASSIGNED) {
                continue;   // nothing matching outside the sorted slots
            }

            // The simulated swap mirrors the emitted clicks, so later pins and the later phases
            // see the pulled item. The target's former stack goes to the outside slot.
            emitSwap(clicks, layout, target, source);
            ItemStack held = stacks[target];
            stacks[target] = stacks[source];
            stacks[source] = held;
        }
    }

    private static boolean holdsPinned(ItemStack[] stacks, int[] slots, String selector) {
        for (int slot : slots) {
            if (ToolGroup.matches(selector, stacks[slot])) {
                return true;
            }
        }
        return false;
    }

    /** The outside slot holding the most preferred item of a group, or {@link #UNASSIGNED}. */
    private static int findOutsideSource(ItemStack[] stacks, InventoryLayout layout, String selector) {
        int best = UNASSIGNED;
        // Only menu slots reachable through the player slot mapping are candidates. The strict
        // comparison keeps the earliest slot when preferences are equal.
        for (int slot : layout.menuSlotByPlayerSlot()) {
            if (slot == UNASSIGNED || indexOfSlot(layout, slot) >= 0) {
                continue;
            }
            if (ToolGroup.matches(selector, stacks[slot])
                    && (best == UNASSIGNED || ToolGroup.preference(stacks[slot]) > ToolGroup.preference(stacks[best]))) {
                best = slot;
            }
        }
        return best;
    }

    /** Consolidates partial stacks of the same item within the sorted slots. */
    private static void mergeStacks(List<SlotClick> clicks, AbstractContainerMenu menu,
                                    ItemStack[] stacks, int[] usableSlots) {
        // used marks positions already claimed by an earlier group, so each item identity is
        // grouped only once, starting from its first position.
        boolean[] used = new boolean[usableSlots.length];

        for (int start = 0; start < usableSlots.length; start++) {
            if (used[start]) {
                continue;
            }
            used[start] = true;

            ItemStack head = stacks[usableSlots[start]];
            if (head.isEmpty() || !head.isStackable()) {
                continue;
            }

            IntArrayList group = new IntArrayList();
            // Full stacks are left out of the group but are still marked used. The head can itself
            // be full while later partial stacks still form a group: with a limit of 64, a head of
            // 64 followed by 10 and 30 of the same item gives the group [10, 30].
            if (head.getCount() < capacity(menu, usableSlots[start], head)) {
                group.add(usableSlots[start]);
            }
            for (int candidate = start + 1; candidate < usableSlots.length; candidate++) {
                ItemStack stack = stacks[usableSlots[candidate]];
                if (stack.isEmpty() || !ItemStack.isSameItemSameComponents(head, stack)) {
                    continue;
                }
                used[candidate] = true;
                if (stack.getCount() < capacity(menu, usableSlots[candidate], stack)) {
                    group.add(usableSlots[candidate]);
                }
            }

            // A lone partial stack has nothing to merge with. The group is passed on in ascending
            // order of count.
            if (group.size() > 1) {
                mergeGroup(clicks, menu, stacks, sortByCount(stacks, group.toIntArray()));
            }
        }
    }

    /** Pours the smaller stacks into the fuller ones, filling the fullest first. */
    private static void mergeGroup(List<SlotClick> clicks, AbstractContainerMenu menu, ItemStack[] stacks, int[] slots) {
        // Because slots is in ascending count order, each source pours into the later, fuller
        // stacks, starting from the fullest. Example with a limit of 64 and counts 10, 40, 60: the
        // 10 tops the 60 up to 64, puts its last 6 into the 40 and ends empty. The 46 then finds
        // the 64 full and stays where it is. The clicks are pickups on the 10's slot, the 60's
        // slot and the 40's slot.
        for (int from = 0; from < slots.length; from++) {
            int fromSlot = slots[from];
            ItemStack source = stacks[fromSlot];
            if (source.isEmpty()) {
                continue;
            }

            boolean lifted = false;
            for (int to = slots.length - 1; to > from; to--) {
                int toSlot = slots[to];
                ItemStack target = stacks[toSlot];
                // Group members only become empty after serving as a source, so nothing is ever
                // poured into an emptied slot.
                if (target.isEmpty()) {
                    continue;
                }

                int space = capacity(menu, toSlot, target) - target.getCount();
                if (space <= 0) {
                    continue;
                }
                // The source is lifted only once a target with room exists. Its slot is then
                // marked empty in the simulation, while source keeps tracking the lifted
                // remainder.
                if (!lifted) {
                    clicks.add(SlotClick.pickup(fromSlot));
                    stacks[fromSlot] = ItemStack.EMPTY;
                    lifted = true;
                }

                int moved = Math.min(source.getCount(), space);
                target.setCount(target.getCount() + moved);
                source.setCount(source.getCount() - moved);
                clicks.add(SlotClick.pickup(toSlot));
                if (source.isEmpty()) {
                    break;
                }
            }

            // Whatever did not fit is put back into its own slot.
            if (lifted && !source.isEmpty()) {
                clicks.add(SlotClick.pickup(fromSlot));
                stacks[fromSlot] = source;
            }
        }
    }

    /**
     * Ranks the non-empty sorted stacks, reserves the pinned positions, fills the rest in ranked
     * order, then places the empty slots into whatever positions remain. Example with slots [a, b,
     * c, d], ranked items X from c and Y from a, and Y pinned to position 2: the pins give [-, -,
     * a, -], X takes position 0, and the empties b and d fill positions 1 and 3, giving [c, b, a,
     * d].
     */
    private static void arrange(List<SlotClick> clicks, AbstractContainerMenu menu, ItemStack[] stacks,
                                InventoryLayout layout, SortConfig config) {
        int[] slots = layout.slots();
        List<SortItem> items = new ArrayList<>();
        IntArrayList empty = new IntArrayList();

        for (int slot : slots) {
            ItemStack stack = stacks[slot];
            if (stack.isEmpty()) {
                empty.add(slot);
            } else {
                // The rule index is computed once and reused for the equipment rank and for
                // matching category pins.
                int rule = config.ruleIndex(stack);
                items.add(new SortItem(slot, stack, rule, config.equipmentRank(stack, rule)));
            }
        }
        if (items.isEmpty()) {
            return;
        }

        // the comparator may rely on the combined counts, so they are filled in first
        groupTotals(items);
        items.sort(config.comparator());

        // assignment[i]: the slot whose stack ends up in slots[i]
        int[] assignment = new int[slots.length];
        Arrays.fill(assignment, UNASSIGNED);

        // Item pins go first, so they win a position that a category pin also targets. Category
        // pins apply only when the layout allows hotbar pins.
        applyItemPins(items, layout, assignment, config);
        if (layout.hotbarPinsAllowed()) {
            applyCategoryPins(items, layout, assignment, config);
        }

        // sorted walks the positions left to right, skipping those a pin already filled. There are
        // never more items than positions, so every item receives a position.
        int sorted = 0;
        for (SortItem item : items) {
            if (item.isAssigned()) {
                continue;
            }
            while (sorted < assignment.length && assignment[sorted] != UNASSIGNED) {
                sorted++;
            }
            if (sorted >= assignment.length) {
                break;
            }
            assignment[sorted++] = item.getSlot();
        }

        // The positions still open are exactly as many as the empty slots, so assignment ends as a
        // permutation of the sorted slots.
        int leftover = 0;
        for (int i = 0; i < assignment.length; i++) {
            if (assignment[i] == UNASSIGNED) {
                assignment[i] = empty.getInt(leftover++);
            }
        }

        preferUntouchedSlots(stacks, slots, assignment);
        emitSwaps(clicks, menu, stacks, layout, assignment);
    }

    /** Stores on each item the combined count of all items sharing its identifier. */
    private static void groupTotals(List<SortItem> items) {
        // Counts are summed per identifier. Example: stacks of 64 and 10 sharing an identifier
        // both get a group count of 74.
        Map<Object, Integer> totals = new HashMap<>();
        for (SortItem item : items) {
            totals.merge(item.getIdentifier(), item.getCount(), Integer::sum);
        }
        for (SortItem item : items) {
            item.setGroupCount(totals.get(item.getIdentifier()));
        }
    }

    /**
     * Seeds each pinned slot with the most preferred item of its group that isn't already assigned.
     * Items without a matching pin keep competing in the normal ranking afterwards.
     */
    private static void applyItemPins(List<SortItem> items, InventoryLayout layout, int[] assignment, SortConfig config) {
        int[] menuSlots = layout.menuSlotByPlayerSlot();
        if (menuSlots.length == 0 || config.getSlotPins().isEmpty()) {
            return;
        }

        // Uses the same player-slot mapping as pullPinnedItems. A position already taken by an
        // earlier pin is left alone.
        for (Map.Entry<Integer, String> pin : config.getSlotPins().entrySet()) {
            int playerSlot = pin.getKey();
            if (playerSlot < 0 || playerSlot >= menuSlots.length) {
                continue;
            }
            int target = menuSlots[playerSlot];
            if (target == UNASSIGNED) {
                continue;
            }
            int index = indexOfSlot(layout, target);
            if (index < 0 || assignment[index] != UNASSIGNED) {
                continue;
            }

            SortItem best = null;
            for (SortItem item : items) {
                // Picks the unassigned match with the highest ToolGroup preference. On a tie, the
                // item that comes earlier in ranked order wins.
                if (!item.isAssigned()
                        && ToolGroup.matches(pin.getValue(), item.getStack())
                        && (best == null || ToolGroup.preference(item.getStack()) > ToolGroup.preference(best.getStack()))) {
                    best = item;
                }
            }
            if (best != null) {
                assignment[index] = best.getSlot();
                best.setAssigned(true);
            }
        }
    }

    private static int indexOfSlot(InventoryLayout layout, int menuSlot) {
        int[] slots = layout.slots();
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == menuSlot) {
                return i;
            }
        }
        return UNASSIGNED;
    }

    /**
     * Seeds each pinned category's first-ranked stack onto its hotbar slot before the general
     * ranking takes over the remaining stacks. Categories without a matching stack leave the slot to
     * the normal order.
     */
    private static void applyCategoryPins(List<SortItem> items, InventoryLayout layout, int[] assignment, SortConfig config) {
        List<CategoryRule> rules = config.getRules();

        for (int ruleIndex = 0; ruleIndex < rules.size(); ruleIndex++) {
            CategoryRule rule = rules.get(ruleIndex);
            if (!rule.isEnabled() || !rule.isPinned()) {
                continue;
            }

            // Finds the position whose slot carries the rule's hotbar button. A position already
            // filled by an item pin is not overridden.
            int index = indexOfHotbarButton(layout, rule.getPinnedHotbarSlot());
            if (index < 0 || assignment[index] != UNASSIGNED) {
                continue;
            }

            // items is already in ranked order, so the first unassigned item of this rule is its
            // top-ranked one.
            for (SortItem item : items) {
                if (!item.isAssigned() && item.getRuleIndex() == ruleIndex) {
                    assignment[index] = item.getSlot();
                    item.setAssigned(true);
                    break;
                }
            }
        }
    }

    private static int indexOfHotbarButton(InventoryLayout layout, int hotbarButton) {
        int[] slots = layout.slots();
        for (int i = 0; i < slots.length; i++) {
            // hotbarButtonBySlot is indexed by menu slot and holds a hotbar button, or a negative
            // value for non-hotbar slots, which is what emitSwap tests for.
            if (layout.hotbarButtonBySlot()[slots[i]] == hotbarButton) {
                return i;
            }
        }
        return UNASSIGNED;
    }

    /**
     * Permutes duplicate contents between usable slots so that any slot receiving an identical stack
     * keeps the one already there, avoiding a pointless move.
     */
    private static void preferUntouchedSlots(ItemStack[] stacks, int[] slots, int[] assignment) {
        // contentAt[s]: the usable index that receives the stack from slot s
        int[] contentAt = new int[stacks.length];
        Arrays.fill(contentAt, UNASSIGNED);
        // Inverts the permutation. contentAt is sized by the menu slot count because it is indexed
        // by menu slot.
        for (int i = 0; i < assignment.length; i++) {
            contentAt[assignment[i]] = i;
        }

        // When a position would receive a stack identical to the one already in its own slot, it
        // keeps its own stack instead. The position that was due to receive that stack takes the
        // identical one, so the result stays a permutation. Example: slots a and b both hold 64
        // stone and assignment is [b, a]; at i = 0 the partner is 1, and assignment becomes [a,
        // b], which needs no swaps.
        for (int i = 0; i < assignment.length; i++) {
            int home = slots[i];
            int assigned = assignment[i];
            if (assigned == home || !sameContent(stacks[home], stacks[assigned])) {
                continue;
            }

            int partner = contentAt[home];
            assignment[i] = home;
            contentAt[home] = i;
            assignment[partner] = assigned;
            contentAt[assigned] = partner;
        }
    }

    /**
     * Turns the per-slot assignment into swaps, tracking where each original stack currently sits.
     */
    private static void emitSwaps(List<SlotClick> clicks, AbstractContainerMenu menu, ItemStack[] stacks,
                                  InventoryLayout layout, int[] assignment) {
        // at[x] is the menu slot now holding the original stack of slot x, and holds[s] is the
        // original slot whose stack sits in s. Both start as the identity.
        int[] slots = layout.slots();
        // simulated contents and locations, keyed by menu slot
        int[] at = new int[stacks.length];
        int[] holds = new int[stacks.length];
        for (int slot : slots) {
            at[slot] = slot;
            holds[slot] = slot;
        }

        // Positions are fixed left to right with at most one swap each. The wanted stack has not
        // been placed yet, so it sits at this position or a later one, and fixed positions are
        // never disturbed again.
        for (int i = 0; i < slots.length; i++) {
            int slot = slots[i];
            int wanted = assignment[i];
            int current = holds[slot];
            if (current == wanted) {
                continue;
            }

            int source = at[wanted];
            emitSwap(clicks, layout, slot, source);
            holds[slot] = wanted;
            at[wanted] = slot;
            holds[source] = current;
            at[current] = source;
        }
    }

    /**
     * Exchanges two slots with one number-key swap, or with three swaps through the scratch button
     * when neither slot is on the hotbar.
     */
    private static void emitSwap(List<SlotClick> clicks, InventoryLayout layout, int first, int second) {
        int[] hotbarButtons = layout.hotbarButtonBySlot();
        // A slot with a non-negative hotbar button can be exchanged with the other slot in a
        // single swap on that button.
        if (hotbarButtons[second] >= 0) {
            clicks.add(SlotClick.swap(first, hotbarButtons[second]));
        } else if (hotbarButtons[first] >= 0) {
            clicks.add(SlotClick.swap(second, hotbarButtons[first]));
        } else {
            // Trace with contents F and S and scratch hotbar contents H. The first swap leaves
            // first H and hotbar F; the second leaves second F and hotbar S; the third leaves
            // first S and hotbar H. The two slots have traded and the scratch slot ends as it
            // began.
            int scratch = layout.scratchButton();
            clicks.add(SlotClick.swap(first, scratch));
            clicks.add(SlotClick.swap(second, scratch));
            clicks.add(SlotClick.swap(first, scratch));
        }
    }

    private static boolean sameContent(ItemStack a, ItemStack b) {
        // Two empty stacks count as the same. Otherwise count, item and components must all match.
        if (a.isEmpty() || b.isEmpty()) {
            return a.isEmpty() && b.isEmpty();
        }
        return a.getCount() == b.getCount() && ItemStack.isSameItemSameComponents(a, b);
    }

    private static int capacity(AbstractContainerMenu menu, int slot, ItemStack stack) {
        // The lower of the item's own stack limit and the slot's limit for that stack.
        return Math.min(stack.getMaxStackSize(), menu.slots.get(slot).getMaxStackSize(stack));
    }

    /** Insertion sort of the slots by simulated stack size, ascending, in place. */
    private static int[] sortByCount(ItemStack[] stacks, int[] slots) {
        for (int i = 1; i < slots.length; i++) {
            int slot = slots[i];
            int count = stacks[slot].getCount();
            int j = i - 1;
            // The strict comparison keeps equal counts in their original order. The array is
            // sorted in place and also returned.
            while (j >= 0 && stacks[slots[j]].getCount() > count) {
                slots[j + 1] = slots[j];
                j--;
            }
            slots[j + 1] = slot;
        }
        return slots;
    }
}
