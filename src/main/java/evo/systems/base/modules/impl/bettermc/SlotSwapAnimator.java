/*
 * Animates items moving between container slots and the stack carried on the cursor. Each frame,
 * update compares every slot and the carried stack against a snapshot from the previous frame. It
 * records losses and gains per endpoint, matches each gain with losses of the same item, and
 * starts a flight for each matched amount. render draws the flights, and extractPendingSlot and
 * extractPendingCarried draw each destination minus the amount still in flight. update must run
 * before the drawing calls each frame so that expired flights are already gone, and reset drops
 * all state when animation is off or the creative screen is shown.
 */
package evo.systems.base.modules.impl.bettermc;

import evo.systems.base.modules.impl.render.BetterMinecraftModule;
import evo.util.MinecraftAccess;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.core.NonNullList;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class SlotSwapAnimator implements MinecraftAccess {

    /**
     * Cap on flights alive at once; once it is reached, addFlight drops further matches instead of
     * queueing them.
     */
    private static final int MAX_FLIGHTS = 48;
    /**
     * Subtracted from mouse positions so the cursor endpoint matches where extractPendingCarried
     * draws the carried stack.
     */
    private static final int CURSOR_ITEM_OFFSET = 8;
    private static final int EMPTY_COUNT = 0;
    /**
     * Zero-length defaults make the length check in update differ from any menu with slots, so the
     * first update after construction or reset goes through adopt.
     */
    private static final Item[] NO_ITEMS = new Item[0];
    private static final int[] NO_COUNTS = new int[0];
    private static final Slot[] NO_SLOTS = new Slot[0];
    // A null slot stands for the stack carried on the cursor.
    private static final Slot CURSOR_ENDPOINT = null;
    public static final SlotSwapAnimator INSTANCE = new SlotSwapAnimator();

    /**
     * Flights in start order; expireFlights removes each one once swapFinished reports its start
     * time as done.
     */
    private final List<SwapFlight> flights = new ArrayList<>();
    private AbstractContainerScreen<?> trackedScreen;
    /**
     * Per-slot item (null when empty) and count from the last update, indexed like menu.slots.
     */
    private Item[] snapshotItems = NO_ITEMS;
    private int[] snapshotCounts = NO_COUNTS;
    private Item carriedItem;
    private int carriedCount;
    /**
     * Loss and gain buffers hold one entry per slot plus one for the cursor, and lossCount or
     * gainCount tells how many entries are valid this frame.
     */
    private Item[] lossItems = NO_ITEMS;
    private int[] lossAmounts = NO_COUNTS;
    private Slot[] lossSlots = NO_SLOTS;
    private int lossCount;
    private Item[] gainItems = NO_ITEMS;
    private int[] gainAmounts = NO_COUNTS;
    private Slot[] gainSlots = NO_SLOTS;
    private int gainCount;
    /**
     * Cursor position in the same local space as slot.x and slot.y, refreshed at the start of
     * every update.
     */
    private float cursorX;
    private float cursorY;

    private SlotSwapAnimator() {
    }

    public void update(AbstractContainerScreen<?> current, int mouseX, int mouseY, int leftPos, int topPos) {
        BetterMinecraftModule module = BetterMinecraftModule.INSTANCE;
        if (!module.animateSwaps() || current instanceof CreativeModeInventoryScreen) {
            reset();
            return;
        }

        var menu = current.getMenu();
        var slots = menu.slots;
        // For example, mouseX 200 and leftPos 120 give 200 - 120 - 8 = 72.
        this.cursorX = (float) mouseX - (float) leftPos - CURSOR_ITEM_OFFSET;
        this.cursorY = (float) mouseY - (float) topPos - CURSOR_ITEM_OFFSET;
        // Expiring first frees room under MAX_FLIGHTS before new flights are added.
        expireFlights(module);

        // With a new screen or a changed slot count the old snapshot cannot be compared, so this
        // frame only takes a fresh snapshot and starts no flights.
        if (this.trackedScreen != current || this.snapshotItems.length != slots.size()) {
            adopt(current, slots, menu);
            return;
        }

        collectChanges(slots, menu);
        // A flight needs both a source and a destination, so a frame with only gains or only
        // losses animates nothing.
        if (this.lossCount > 0 && this.gainCount > 0) {
            pairChanges(module);
        }
        // Re-snapshotting every frame means each change is compared only once.
        storeSnapshot(slots, menu);
    }

    /**
     * Targets are read live through targetX and targetY, so a flight heading to the cursor follows
     * the mouse while the start point stays fixed.
     */
    public void render(GuiGraphicsExtractor graphics) {
        if (this.flights.isEmpty()) {
            return;
        }

        BetterMinecraftModule module = BetterMinecraftModule.INSTANCE;
        var font = mc.font;
        var pose = graphics.pose();
        for (int i = 0; i < this.flights.size(); i++) {
            var flight = this.flights.get(i);
            float progress = module.swapEase(flight.startedAt);
            float x = Mth.lerp(progress, flight.fromX, targetX(flight));
            float y = Mth.lerp(progress, flight.fromY, targetY(flight));
            pose.pushMatrix();
            // Translating the pose keeps the fractional interpolated position, which the integer
            // item coordinates could not carry.
            pose.translate(x, y);
            graphics.item(flight.stack, 0, 0);
            graphics.itemDecorations(font, flight.stack, 0, 0);
            pose.popMatrix();
        }
    }

    /**
     * Hides the amount still flying into this slot, e.g. a slot of 10 with a pending flight of 4
     * draws 6. Returns true whenever any flight targets the slot, even when all of its items are
     * in flight and nothing is drawn.
     */
    public boolean extractPendingSlot(GuiGraphicsExtractor graphics, Slot slot, int slotWidth) {
        int hiddenCount = pendingFor(slot);
        if (hiddenCount <= EMPTY_COUNT) {
            return false;
        }

        var slotStack = slot.getItem();
        int visibleCount = slotStack.getCount() - hiddenCount;
        if (visibleCount > EMPTY_COUNT) {
            var visibleStack = slotStack.copyWithCount(visibleCount);
            int seed = slot.x + slot.y * slotWidth;
            if (slot.isFake()) {
                graphics.fakeItem(visibleStack, slot.x, slot.y, seed);
            } else {
                graphics.item(visibleStack, slot.x, slot.y, seed);
            }
            graphics.itemDecorations(mc.font, visibleStack, slot.x, slot.y);
        }
        return true;
    }

    /**
     * Cursor counterpart of extractPendingSlot, using the null endpoint to sum flights bound for
     * the carried stack.
     */
    public boolean extractPendingCarried(GuiGraphicsExtractor graphics, ItemStack cursorStack, int mouseX, int mouseY) {
        int hiddenCount = pendingFor(CURSOR_ENDPOINT);
        if (hiddenCount <= EMPTY_COUNT) {
            return false;
        }

        int visibleCount = cursorStack.getCount() - hiddenCount;
        if (visibleCount > EMPTY_COUNT) {
            var visibleStack = cursorStack.copyWithCount(visibleCount);
            int x = mouseX - CURSOR_ITEM_OFFSET;
            int y = mouseY - CURSOR_ITEM_OFFSET;
            graphics.nextStratum();
            graphics.item(visibleStack, x, y);
            graphics.itemDecorations(mc.font, visibleStack, x, y);
        }
        return true;
    }

    /**
     * The loss and gain arrays are kept and only their counts are zeroed; clearing trackedScreen
     * forces adopt on the next update.
     */
    public void reset() {
        this.flights.clear();
        this.trackedScreen = null;
        this.snapshotItems = NO_ITEMS;
        this.snapshotCounts = NO_COUNTS;
        this.carriedItem = null;
        this.carriedCount = EMPTY_COUNT;
        this.lossCount = EMPTY_COUNT;
        this.gainCount = EMPTY_COUNT;
    }

    /**
     * Pending flights are dropped because their targets refer to the previous screen's slots.
     * Buffers are reallocated only when the slot count differs.
     */
    private void adopt(AbstractContainerScreen<?> current, NonNullList<Slot> slots, AbstractContainerMenu menu) {
        this.flights.clear();
        this.trackedScreen = current;
        int slotCount = slots.size();
        if (this.snapshotItems.length != slotCount) {
            this.snapshotItems = new Item[slotCount];
            this.snapshotCounts = new int[slotCount];
            this.lossItems = new Item[slotCount + 1];
            this.lossAmounts = new int[slotCount + 1];
            this.lossSlots = new Slot[slotCount + 1];
            this.gainItems = new Item[slotCount + 1];
            this.gainAmounts = new int[slotCount + 1];
            this.gainSlots = new Slot[slotCount + 1];
        }
        storeSnapshot(slots, menu);
    }

    private void storeSnapshot(NonNullList<Slot> slots, AbstractContainerMenu menu) {
        for (int i = 0; i < slots.size(); i++) {
            var stack = slots.get(i).getItem();
            this.snapshotItems[i] = stack.isEmpty() ? null : stack.getItem();
            this.snapshotCounts[i] = stack.isEmpty() ? EMPTY_COUNT : stack.getCount();
        }

        var carried = menu.getCarried();
        this.carriedItem = carried.isEmpty() ? null : carried.getItem();
        this.carriedCount = carried.isEmpty() ? EMPTY_COUNT : carried.getCount();
    }

    /**
     * The carried stack is recorded after every slot, so it is always the last entry in the loss
     * and gain buffers.
     */
    private void collectChanges(NonNullList<Slot> slots, AbstractContainerMenu menu) {
        this.lossCount = EMPTY_COUNT;
        this.gainCount = EMPTY_COUNT;
        for (int i = 0; i < slots.size(); i++) {
            var slot = slots.get(i);
            var stack = slot.getItem();
            Item item = stack.isEmpty() ? null : stack.getItem();
            int count = stack.isEmpty() ? EMPTY_COUNT : stack.getCount();
            recordChange(slot, this.snapshotItems[i], this.snapshotCounts[i], item, count);
        }

        var carried = menu.getCarried();
        Item carriedAfter = carried.isEmpty() ? null : carried.getItem();
        int carriedCountAfter = carried.isEmpty() ? EMPTY_COUNT : carried.getCount();
        recordChange(CURSOR_ENDPOINT, this.carriedItem, this.carriedCount, carriedAfter, carriedCountAfter);
    }

    /**
     * Empty stacks are stored as a null item. With the same item only the difference counts, e.g.
     * 5 to 8 is a gain of 3. A different item means the whole old stack was lost and the whole new
     * one gained, e.g. 3 dirt replaced by 2 stone.
     */
    private void recordChange(Slot slot, Item beforeItem, int beforeCount, Item afterItem, int afterCount) {
        if (beforeItem == afterItem) {
            int delta = afterCount - beforeCount;
            if (delta > EMPTY_COUNT) {
                addGain(slot, afterItem, delta);
            } else if (delta < EMPTY_COUNT) {
                addLoss(slot, beforeItem, -delta);
            }
            return;
        }

        if (beforeCount > EMPTY_COUNT) {
            addLoss(slot, beforeItem, beforeCount);
        }
        if (afterCount > EMPTY_COUNT) {
            addGain(slot, afterItem, afterCount);
        }
    }

    private void addLoss(Slot slot, Item item, int count) {
        // A null item has nothing to animate; the length check keeps writes inside the fixed
        // buffer.
        if (item == null || this.lossCount >= this.lossItems.length) {
            return;
        }
        this.lossItems[this.lossCount] = item;
        this.lossAmounts[this.lossCount] = count;
        this.lossSlots[this.lossCount] = slot;
        this.lossCount++;
    }

    private void addGain(Slot slot, Item item, int count) {
        if (item == null || this.gainCount >= this.gainItems.length) {
            return;
        }
        this.gainItems[this.gainCount] = item;
        this.gainAmounts[this.gainCount] = count;
        this.gainSlots[this.gainCount] = slot;
        this.gainCount++;
    }

    /**
     * Greedy matching in list order: a gain of 5 against same-item losses of 3 and 4 makes flights
     * of 3 and 2, leaving 2 on the second loss. Loss amounts shrink in place, so no loss feeds
     * more than it gave up.
     */
    private void pairChanges(BetterMinecraftModule module) {
        for (int gainIndex = 0; gainIndex < this.gainCount; gainIndex++) {
            Item item = this.gainItems[gainIndex];
            int remaining = this.gainAmounts[gainIndex];
            for (int lossIndex = 0; lossIndex < this.lossCount && remaining > EMPTY_COUNT; lossIndex++) {
                if (this.lossItems[lossIndex] != item || this.lossAmounts[lossIndex] <= EMPTY_COUNT) {
                    continue;
                }

                int count = Math.min(remaining, this.lossAmounts[lossIndex]);
                this.lossAmounts[lossIndex] -= count;
                remaining -= count;
                addFlight(module, this.lossSlots[lossIndex], this.gainSlots[gainIndex], count);
            }
        }
    }

    private void addFlight(BetterMinecraftModule module, Slot from, Slot to, int count) {
        // Moves that touch the cursor and moves between two slots are switched on separately; a
        // change within a single endpoint never flies.
        boolean cursorInvolved = from == CURSOR_ENDPOINT || to == CURSOR_ENDPOINT;
        boolean animateEndpoint = cursorInvolved ? module.animateCursorSwaps() : module.animateSlotSwaps();
        if (!animateEndpoint || from == to || this.flights.size() >= MAX_FLIGHTS) {
            return;
        }

        // The destination's current stack is copied with the moved count, so the flight shows the
        // item as it now is.
        var stack = to == CURSOR_ENDPOINT ? this.trackedScreen.getMenu().getCarried() : to.getItem();
        if (stack.isEmpty()) {
            return;
        }

        float fromX = from == CURSOR_ENDPOINT ? this.cursorX : from.x;
        float fromY = from == CURSOR_ENDPOINT ? this.cursorY : from.y;
        // The start time is wall-clock milliseconds, which swapEase and swapFinished receive.
        this.flights.add(new SwapFlight(stack.copyWithCount(count), to, fromX, fromY, System.currentTimeMillis()));
    }

    private void expireFlights(BetterMinecraftModule module) {
        // Walking backwards keeps removals from shifting entries that are still to be checked.
        for (int i = this.flights.size() - 1; i >= 0; i--) {
            if (module.swapFinished(this.flights.get(i).startedAt)) {
                this.flights.remove(i);
            }
        }
    }

    /**
     * Slots are compared by identity; passing the null cursor endpoint sums every flight bound for
     * the cursor.
     */
    private int pendingFor(Slot target) {
        int count = EMPTY_COUNT;
        for (int i = 0; i < this.flights.size(); i++) {
            var flight = this.flights.get(i);
            if (flight.target == target) {
                count += flight.stack.getCount();
            }
        }
        return count;
    }

    private float targetX(SwapFlight flight) {
        return flight.target == CURSOR_ENDPOINT ? this.cursorX : flight.target.x;
    }

    private float targetY(SwapFlight flight) {
        return flight.target == CURSOR_ENDPOINT ? this.cursorY : flight.target.y;
    }

    /**
     * One animated move: where it started, which endpoint it lands on (null for the cursor), and
     * the stack to draw on the way.
     */
    private static final class SwapFlight {
        private final ItemStack stack;
        private final Slot target;
        private final float fromX;
        private final float fromY;
        private final long startedAt;

        private SwapFlight(ItemStack stack, Slot target, float fromX, float fromY, long startedAt) {
            this.stack = stack;
            this.target = target;
            this.fromX = fromX;
            this.fromY = fromY;
            this.startedAt = startedAt;
        }
    }
}
