// Stand-in for the host's net.minecraft.world.inventory.AbstractContainerMenu: only what the mod calls (see README).
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * An open screen's slots and the stack on the cursor. clicked applies one container click the way
 * the host's server would: pick up / place / merge / swap with the cursor, swap with a hotbar slot,
 * or shift-move to the other side (player inventory versus container).
 */
public abstract class AbstractContainerMenu {
    public final net.minecraft.core.NonNullList<Slot> slots = net.minecraft.core.NonNullList.create();
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public ItemStack getCarried() {
        return carried;
    }

    /** Sets every slot's stack, in menu order, and the cursor's, as the server sent them. */
    public void initializeContents(int stateId, List<ItemStack> items, ItemStack carried) {
        for (int i = 0; i < items.size(); i++) slots.get(i).set(items.get(i));
        this.carried = carried;
    }

    public void clicked(int slotIndex, int button, ContainerInput input, Player player) {
        if (slotIndex < 0 || slotIndex >= slots.size()) return;
        Slot slot = slots.get(slotIndex);
        switch (input) {
            case PICKUP -> pickup(slot, button);
            case SWAP -> swap(slot, button);
            case QUICK_MOVE -> quickMove(slot);
        }
    }

    private void pickup(Slot slot, int button) {
        ItemStack inSlot = slot.getItem();
        if (carried.isEmpty()) {
            if (inSlot.isEmpty()) return;
            // Button 1 lifts the larger half.
            int taken = button == 1 ? (inSlot.getCount() + 1) / 2 : inSlot.getCount();
            carried = inSlot.copyWithCount(taken);
            slot.set(taken == inSlot.getCount() ? ItemStack.EMPTY : inSlot.copyWithCount(inSlot.getCount() - taken));
        } else if (inSlot.isEmpty() || ItemStack.isSameItemSameComponents(inSlot, carried)) {
            int room = slot.getMaxStackSize(carried) - inSlot.getCount();
            int moved = Math.min(button == 1 ? 1 : carried.getCount(), room);
            if (moved <= 0) return;
            slot.set(carried.copyWithCount(inSlot.getCount() + moved));
            carried = moved == carried.getCount() ? ItemStack.EMPTY : carried.copyWithCount(carried.getCount() - moved);
        } else {
            slot.set(carried);
            carried = inSlot;
        }
    }

    /** Exchanges the slot with the player inventory slot numbered button (0..8 hotbar, 40 off hand). */
    private void swap(Slot slot, int button) {
        for (Slot other : slots) {
            if (other.container instanceof Inventory && other.getContainerSlot() == button) {
                ItemStack held = other.getItem();
                other.set(slot.getItem());
                slot.set(held);
                return;
            }
        }
    }

    /** Merges into matching stacks on the other side first, then fills its first empty slot. */
    private void quickMove(Slot source) {
        ItemStack moving = source.getItem().copy();
        if (moving.isEmpty()) return;
        boolean fromPlayer = source.container instanceof Inventory;
        for (int pass = 0; pass < 2 && !moving.isEmpty(); pass++) {
            for (Slot target : slots) {
                if (target == source || (target.container instanceof Inventory) == fromPlayer || !target.mayPlace(moving)) continue;
                ItemStack there = target.getItem();
                boolean fits = pass == 0 ? !there.isEmpty() && ItemStack.isSameItemSameComponents(there, moving) : there.isEmpty();
                if (!fits) continue;
                int moved = Math.min(moving.getCount(), target.getMaxStackSize(moving) - there.getCount());
                if (moved <= 0) continue;
                target.set(moving.copyWithCount(there.getCount() + moved));
                moving.setCount(moving.getCount() - moved);
                if (moving.isEmpty()) break;
            }
        }
        source.set(moving.isEmpty() ? ItemStack.EMPTY : moving);
    }
}
