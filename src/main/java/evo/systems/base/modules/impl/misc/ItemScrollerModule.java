/*
 * Turns mouse-wheel scrolls and mouse drags over container slots into item moves. Input hooks call
 * onScroll, onDragStart, onDrag and endDrag. Each hook picks a MoveMode from the modifier keys or
 * the mouse button, finds the hovered slot, has QuickMovePlanner plan the clicks and queues them
 * on the shared ClickQueue. A drag keeps its active mode and the set of slot indices already
 * handled between calls, so each slot moves at most once until endDrag clears both. canUse guards
 * every entry point against creative and spectator play, a mismatched menu and an item held on the
 * cursor.
 */
package evo.systems.base.modules.impl.misc;

import evo.mixin.HandledScreenAccessor;
import evo.systems.base.inventory.ClickQueue;
import evo.systems.base.inventory.MoveMode;
import evo.systems.base.inventory.QuickMovePlanner;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.ServerRestriction;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.util.input.Key;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.List;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;

import org.lwjgl.glfw.GLFW;

/**
 * Quick item rearrangement by mouse wheel and drag.
 */
@ModuleInfo(
        name = "ItemScroller",
        category = Category.MISC,
        description = "Moves items between inventories with the scroll wheel and mouse drags",
        restrictedOn = ServerRestriction.ASTRUMMC
)
public final class ItemScrollerModule extends evo.systems.base.modules.Module {

    public static final ItemScrollerModule INSTANCE = new ItemScrollerModule();

    /**
     * A zero wheel delta means no vertical scroll, so onScroll lets it pass.
     */
    private static final double NO_SCROLL = 0;
    private final BooleanSetting single = new BooleanSetting("Single", "Scroll over a slot to move one item", true);
    private final BooleanSetting stacks = new BooleanSetting("Stacks", "Shift + scroll moves the whole stack", true);
    private final BooleanSetting matching = new BooleanSetting("Matching", "Ctrl + scroll moves every matching stack", true);
    private final BooleanSetting everything = new BooleanSetting("Everything", "Ctrl + Shift + scroll moves every stack", true);
    private final BooleanSetting dragMove = new BooleanSetting("Drag Move", "Hold Shift and drag across slots to move them", true);
    private final BooleanSetting playerInventory = new BooleanSetting("Player Inventory", "Also work inside your own inventory screen", true);

    private final NumberSetting clicksPerTick = (NumberSetting) new NumberSetting("Clicks Per Tick", 8f, 1f, 20f, 1f)
            .description("How many slot interactions are sent per tick while moving items");

    /**
     * Holds the slot indices already handled in the current drag. It is empty whenever no drag is
     * active.
     */
    private final IntOpenHashSet draggedSlots = new IntOpenHashSet();
    /**
     * Non-null exactly while a drag is owned; onDrag uses it as the active flag.
     */
    private MoveMode dragMode;

    private ItemScrollerModule() {
    }

    @Override
    public void onDisable() {
        // Clears drag state so that a drag cannot resume after the module is re-enabled.
        endDrag();
        super.onDisable();
    }

    /**
     * Moves items under a vertical wheel scroll; returns whether the scroll was consumed.
     */
    public boolean onScroll(AbstractContainerScreen<?> screen, double mouseX, double mouseY, double scrollY) {
        // The sign of scrollY sets the direction: a positive value moves forward and a negative
        // value moves backward.
        if (scrollY == NO_SCROLL || !canUse(screen)) {
            return false;
        }
        MoveMode mode = scrollMode();
        if (mode == null) {
            return false;
        }
        Slot slot = hoveredSlot(screen, mouseX, mouseY);
        // Returns true only if the plan had clicks and the queue accepted them. An empty plan lets
        // the scroll through to the screen.
        return slot != null && submit(screen, slot, mode, scrollY > 0);
    }

    /**
     * Starts a drag move (mouse button 0/1 while Shift is held).
     *
     * @return true when ItemScroller owns this drag
     */
    public boolean onDragStart(AbstractContainerScreen<?> screen, double mouseX, double mouseY, int button, boolean mouseDown) {
        // Any earlier drag is dropped first, so a release that was never seen cannot leave stale
        // slots behind.
        endDrag();
        if (!dragMove.isEnabled() || !mouseDown || !canUse(screen)) {
            return false;
        }
        // Mouse button 0 drags whole stacks and button 1 drags single items; other buttons are not
        // taken.
        MoveMode mode = dragModeFor(button);
        if (mode == null) {
            return false;
        }
        Slot slot = hoveredSlot(screen, mouseX, mouseY);
        if (slot == null || !QuickMovePlanner.isMovable(screen.getMenu(), slot)) {
            return false;
        }
        dragMode = mode;
        // The start slot is recorded even for a stack drag, so onDrag will not move it while the
        // cursor stays on it.
        draggedSlots.add(slot.index);
        // the first slot of a stack drag is not moved here and the click is not consumed
        if (mode == MoveMode.STACK) {
            return false;
        }
        // The result of submit is ignored, so the drag is owned even when the first slot produced
        // no clicks.
        submit(screen, slot, mode, true);
        return true;
    }

    /**
     * Continues an active drag move while the button is held.
     *
     * @return true while the drag is owned
     */
    public boolean onDrag(AbstractContainerScreen<?> screen, double mouseX, double mouseY) {
        if (dragMode == null) {
            return false;
        }
        // If the screen becomes unusable mid-drag, for example because an item is now on the
        // cursor, the drag ends completely.
        if (!canUse(screen)) {
            endDrag();
            return false;
        }
        Slot slot = hoveredSlot(screen, mouseX, mouseY);
        // A slot is marked only after a successful submit. If planning yields nothing or the queue
        // returns false, the slot is tried again the next time the cursor passes over it.
        if (slot != null && !draggedSlots.contains(slot.index) && submit(screen, slot, dragMode, true)) {
            draggedSlots.add(slot.index);
        }
        // Returns true even over empty space, so the drag stays owned between slots.
        return true;
    }

    public void endDrag() {
        dragMode = null;
        draggedSlots.clear();
    }

    private boolean submit(AbstractContainerScreen<?> screen, Slot slot, MoveMode mode, boolean forward) {
        AbstractContainerMenu menu = screen.getMenu();
        List clicks = QuickMovePlanner.plan(menu, slot, mode, forward, mc.player);
        // Each call submits its own batch at this module's click rate. If the queue rejects the
        // batch, the call reads as false.
        return !clicks.isEmpty() && ClickQueue.INSTANCE.submit(menu.containerId, clicks, (int) clicksPerTick.getCurrent());
    }

    private MoveMode scrollMode() {
        boolean shift = isShiftDown();
        boolean ctrl = isControlDown();
        // Ctrl+Shift is tested first, so it yields EVERYTHING and not MATCHING or STACK. A
        // disabled setting yields null rather than falling back to a weaker mode.
        if (ctrl && shift) {
            return everything.isEnabled() ? MoveMode.EVERYTHING : null;
        }
        if (ctrl) {
            return matching.isEnabled() ? MoveMode.MATCHING : null;
        }
        if (shift) {
            return stacks.isEnabled() ? MoveMode.STACK : null;
        }
        return single.isEnabled() ? MoveMode.SINGLE : null;
    }

    private MoveMode dragModeFor(int button) {
        if (button == 0) {
            return stacks.isEnabled() ? MoveMode.STACK : null;
        }
        if (button == 1) {
            return single.isEnabled() ? MoveMode.SINGLE : null;
        }
        return null;
    }

    private boolean canUse(AbstractContainerScreen<?> screen) {
        if (!isActive() || screen == null || screen instanceof CreativeModeInventoryScreen
                || mc.player == null || mc.gameMode == null || mc.player.isSpectator()) {
            return false;
        }
        AbstractContainerMenu menu = screen.getMenu();
        // Only the menu the player really has open is used, and only while the cursor is empty.
        if (menu == null || menu != mc.player.containerMenu || !menu.getCarried().isEmpty()) {
            return false;
        }
        // Containers always pass here; the player's own inventory menu also needs the Player
        // Inventory setting.
        return !(menu instanceof InventoryMenu) || playerInventory.isEnabled();
    }

    private Slot hoveredSlot(AbstractContainerScreen<?> screen, double mouseX, double mouseY) {
        // Uses the screen's own hovered-slot lookup through the mixin accessor.
        return ((HandledScreenAccessor) screen).invokeGetHoveredSlot(mouseX, mouseY);
    }

    /**
     * Either Shift key counts, and likewise either Control key below.
     */
    private static boolean isShiftDown() {
        return Key.isKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT) || Key.isKeyDown(GLFW.GLFW_KEY_RIGHT_SHIFT);
    }

    private static boolean isControlDown() {
        return Key.isKeyDown(GLFW.GLFW_KEY_LEFT_CONTROL) || Key.isKeyDown(GLFW.GLFW_KEY_RIGHT_CONTROL);
    }
}
