/*
 * Builds the list of menu slots a sort works on, plus lookups from menu slots to hotbar buttons
 * and from player inventory slots to menu slots, and picks a hotbar button to use as scratch
 * space. playerInventory covers the player's 36 storage slots, ordering hotbar and backpack by the
 * config; container covers every active non-player slot. Both scan menu.slots in index order, so
 * slots within each group keep menu order.
 */
package evo.systems.base.inventory;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.Arrays;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Slot layout of one inventory screen, as the planner sees it. All slot
 * positions are menu slot indices.
 */
public record InventoryLayout(
        /** Menu slot indices to sort, in sort order — the player's storage
         *  slots for the player inventory, the container's own slots for
         *  any other menu. */
        int[] slots,
        /** Menu slot index → hotbar button 0..8, or -1 when the slot is not
         *  a hotbar slot. */
        int[] hotbarButtonBySlot,
        /** Player inventory slot (0-35) → menu slot index, -1 when absent. */
        int[] menuSlotByPlayerSlot,
        /** Whether hotbar slots take part in sorting. */
        boolean hotbarPinsAllowed,
        /** Hotbar button used as scratch space, or {@link #NO_SCRATCH} when
         *  none is usable. */
        int scratchButton
) {
    public static final int NO_SCRATCH = -1;

    /** Marks a player inventory slot that has no menu slot. */
    public static final int NO_SLOT = -1;

    private static final int NO_BUTTON = -1;
    private static final int[] NO_PLAYER_SLOTS = new int[0];

    /**
     * A sort needs at least two slots and a scratch button; a single slot has nothing to reorder.
     */
    public boolean isUsable() {
        return slots.length > 1 && scratchButton != NO_SCRATCH;
    }

    public static InventoryLayout playerInventory(AbstractContainerMenu menu, SortConfig config) {
        int[] buttons = buildHotbarButtons(menu);
        // 36 entries indexed by player inventory slot, filled only for active slots 0-35 found in
        // this menu; the rest stay NO_SLOT.
        int[] menuSlots = new int[36];
        Arrays.fill(menuSlots, NO_SLOT);

        IntArrayList backpack = new IntArrayList();
        IntArrayList hotbar = new IntArrayList();
        for (int slotIndex = 0; slotIndex < menu.slots.size(); slotIndex++) {
            Slot slot = menu.slots.get(slotIndex);
            if (!isPlayerStorageSlot(slot)) {
                continue;
            }
            menuSlots[slot.getContainerSlot()] = slotIndex;
            // Player slots 0-8 have a hotbar button and join the hotbar list only when the config
            // sorts the hotbar; all other storage slots are backpack slots.
            if (buttons[slotIndex] == NO_BUTTON) {
                backpack.add(slotIndex);
            } else if (config.sortsHotbar()) {
                hotbar.add(slotIndex);
            }
        }

        IntArrayList slots = new IntArrayList();
        // With isStartAtHotbar the hotbar comes first in sort order, otherwise the backpack does;
        // e.g. a 27-slot backpack and 9 hotbar slots put the hotbar at positions 0-8 or 27-35.
        if (config.isStartAtHotbar()) {
            slots.addAll(hotbar);
            slots.addAll(backpack);
        } else {
            slots.addAll(backpack);
            slots.addAll(hotbar);
        }
        int[] usable = slots.toIntArray();

        return new InventoryLayout(
                usable,
                buttons,
                menuSlots,
                config.sortsHotbar(),
                selectScratchButton(menu, buttons, usable)
        );
    }

    /**
     * Layout for any other menu: the container's own active slots, with no
     * hotbar sorting.
     */
    public static InventoryLayout container(AbstractContainerMenu menu) {
        int[] buttons = buildHotbarButtons(menu);
        IntArrayList slots = new IntArrayList();
        for (int slotIndex = 0; slotIndex < menu.slots.size(); slotIndex++) {
            Slot slot = menu.slots.get(slotIndex);
            // Any active slot not backed by the player Inventory counts, so the player's own part
            // of the menu is never sorted here.
            if (!(slot.container instanceof Inventory) && slot.isActive()) {
                slots.add(slotIndex);
            }
        }
        int[] usable = slots.toIntArray();
        return new InventoryLayout(usable, buttons, NO_PLAYER_SLOTS, false,
                selectScratchButton(menu, buttons, usable));
    }

    private static boolean isPlayerStorageSlot(Slot slot) {
        return slot.container instanceof Inventory && slot.getContainerSlot() < 36 && slot.isActive();
    }

    /** Maps each menu slot backed by a player hotbar slot to its button. */
    private static int[] buildHotbarButtons(AbstractContainerMenu menu) {
        // Unlike the slot lists, this mapping does not check isActive, so an inactive hotbar slot
        // still gets a button.
        int[] buttons = new int[menu.slots.size()];
        Arrays.fill(buttons, NO_BUTTON);
        for (int slotIndex = 0; slotIndex < menu.slots.size(); slotIndex++) {
            Slot slot = menu.slots.get(slotIndex);
            if (slot.container instanceof Inventory && slot.getContainerSlot() < 9) {
                buttons[slotIndex] = slot.getContainerSlot();
            }
        }
        return buttons;
    }

    /**
     * Empty hotbar button if any; otherwise the first hotbar button whose
     * stack fits into the first sortable slot.
     */
    private static int selectScratchButton(AbstractContainerMenu menu, int[] buttons, int[] slots) {
        // With no sortable slots there is no slot to test stacks against, so no scratch button.
        if (slots.length == 0) {
            return NO_SCRATCH;
        }
        // The first sortable slot is the test target: an occupied hotbar slot can serve as scratch
        // only if its whole stack could be placed there.
        Slot backpack = menu.slots.get(slots[0]);
        int movable = NO_SCRATCH;
        for (int slotIndex = 0; slotIndex < buttons.length; slotIndex++) {
            if (buttons[slotIndex] == NO_BUTTON) {
                continue;
            }
            ItemStack stack = menu.slots.get(slotIndex).getItem();
            if (stack.isEmpty()) {
                // An empty hotbar slot wins at once, even after a movable one was found.
                return buttons[slotIndex];
            }
            int button = buttons[slotIndex];
            if (movable == NO_SCRATCH && backpack.mayPlace(stack) && stack.getCount() <= backpack.getMaxStackSize(stack)) {
                movable = button;
            }
        }
        return movable;
    }
}
