/*
 * Keeps one shared mapping from the nine hotbar slots to photo gear, and places gear only in slots
 * whose inventory stack is empty. Each update call clears the mapping when the camera is inactive
 * or there is no player. Otherwise it places the camera first, then the tripod, then the photo,
 * and the photo is placed only while a photo id is set. gearAt and heldGear check emptiness again,
 * so a slot that has just received an item reports NONE before the next update.
 */
package evo.systems.photo;

import static evo.util.MinecraftAccess.mc;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Decides which photo gear sits in which empty hotbar slot.
 * A piece keeps its slot for as long as that slot stays empty.
 */
public final class PhotoGearState {
    private static final PhotoGearState INSTANCE = new PhotoGearState();

    private static final int HOTBAR_SIZE = 9;
    private static final int NO_SLOT = -1;

    /**
     * Indexed like the hotbar part of the inventory, with NONE meaning free; assign releases a
     * piece before placing it, so each piece sits in at most one slot.
     */
    private final PhotoGear[] slots = new PhotoGear[HOTBAR_SIZE];
    private String photoId;

    private PhotoGearState() {
        clear();
    }

    public static PhotoGearState getInstance() {
        return INSTANCE;
    }

    public String photoId() {
        return photoId;
    }

    public void setPhoto(String id) {
        photoId = id;
    }

    public void clear() {
        for (int i = 0; i < HOTBAR_SIZE; i++) slots[i] = PhotoGear.NONE;
    }

    /**
     * Syncs the mapping with whether the camera is active.
     */
    public void update(boolean active) {
        if (!active || mc.player == null) {
            clear();
            return;
        }
        assign(PhotoGear.CAMERA);
        assign(PhotoGear.TRIPOD);
        // Clearing the photo id frees its slot so another piece can take it on a later update.
        if (photoId == null) release(PhotoGear.PHOTO);
        else assign(PhotoGear.PHOTO);
    }

    public PhotoGear gearAt(int slot) {
        return slot >= 0 && slot < HOTBAR_SIZE && isEmpty(slot) ? slots[slot] : PhotoGear.NONE;
    }

    public PhotoGear heldGear() {
        LocalPlayer player = mc.player;
        return player == null ? PhotoGear.NONE : gearAt(player.getInventory().getSelectedSlot());
    }

    /**
     * @return the slot a piece of gear is assigned to, or {@code NO_SLOT} if not assigned
     */
    public int slotOf(PhotoGear gear) {
        for (int i = 0; i < HOTBAR_SIZE; i++) if (slots[i] == gear) return i;
        return NO_SLOT;
    }

    private void assign(PhotoGear gear) {
        int current = slotOf(gear);
        // A piece keeps its current slot while that slot stays empty, so the gear does not jump
        // between slots every frame.
        if (current != NO_SLOT && isEmpty(current)) return;
        release(gear);
        for (int i = 0; i < HOTBAR_SIZE; i++) {
            // Skips slots owned by another piece or holding a real item; when none is left the
            // piece stays unplaced, e.g. with only slots 7 and 8 empty, the camera takes 7, the
            // tripod 8, and the photo gets nothing.
            if (slots[i] != PhotoGear.NONE || !isEmpty(i)) continue;
            slots[i] = gear;
            return;
        }
    }

    private void release(PhotoGear gear) {
        int current = slotOf(gear);
        if (current != NO_SLOT) slots[current] = PhotoGear.NONE;
    }

    private boolean isEmpty(int slot) {
        LocalPlayer player = mc.player;
        // Without a player every slot counts as occupied, so nothing can be placed or reported.
        if (player == null) return false;
        ItemStack stack = player.getInventory().getNonEquipmentItems().get(slot);
        return stack == null || stack.isEmpty();
    }
}
