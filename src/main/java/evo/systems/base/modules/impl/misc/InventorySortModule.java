/*
 * Exposes a single shared module that sorts the player inventory or an open chest or shulker box.
 * Screen code calls canSort to decide whether to draw the button, then calls sort. sort picks a
 * layout, has InventorySorter plan the clicks and hands them to the shared ClickQueue with a
 * per-tick click budget. Only one sort runs at a time because sort refuses while the queue is
 * busy. Disabling or suspending the module cancels the queue.
 */
package evo.systems.base.modules.impl.misc;

import evo.Evolution;
import evo.systems.base.inventory.ClickQueue;
import evo.systems.base.inventory.InventoryLayout;
import evo.systems.base.inventory.InventorySorter;
import evo.systems.base.inventory.SortConfig;
import evo.systems.base.inventory.SortPresetScreen;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.ServerRestriction;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.ButtonSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.systems.base.modules.settings.SortPresetSetting;

import java.util.List;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;

/**
 * Sorts the inventory or an opened chest / shulker box from a button drawn on the
 * inventory screens, following the selected preset.
 */
@ModuleInfo(
        name = "InventorySort",
        category = Category.MISC,
        description = "Sorts your inventory from the inventory screen using a preset",
        restrictedOn = {ServerRestriction.SATURN_X, ServerRestriction.HOLYWORLD}
)
public final class InventorySortModule extends evo.systems.base.modules.Module {

    // The only instance; the constructor is private, so every caller shares these settings.
    public static final InventorySortModule INSTANCE = new InventorySortModule();

    private static final String NOTIFY_TITLE = "Inventory Sort";
    private static final String NOTIFY_BLOCKED = "hotbar is full";

    // The button runs the static openEditor, so it needs no module reference.
    private final ButtonSetting editorSetting = (ButtonSetting) new ButtonSetting("Open Menu", InventorySortModule::openEditor)
            .description("Configure the preset that decides how items are arranged");
    private final BooleanSetting inventoryButton = new BooleanSetting("Inventory Button", "Show the sort button in your inventory", true);
    private final BooleanSetting containerButton = new BooleanSetting("Container Button", "Show the sort button in chests and shulker boxes", true);
    // sort reads this value and casts it to int, which drops any fraction. The range is 1 to 20 in
    // steps of 1.
    private final NumberSetting clicksPerTick = (NumberSetting) new NumberSetting("Clicks Per Tick", 6f, 1f, 20f, 1f)
            .description("How many slot interactions are sent per tick while sorting");
    private final SortPresetSetting presetSetting = (SortPresetSetting) new SortPresetSetting("Preset")
            .description("Sorting preset applied when you press the sort button");

    private InventorySortModule() {
    }

    @Override
    public void onDisable() {
        // The queue is shared with ItemScroller, so cancelling here also drops any item moves it
        // has pending.
        ClickQueue.INSTANCE.cancel();
        super.onDisable();
    }

    public SortConfig preset() {
        return presetSetting.getPreset();
    }

    // This reports the shared queue's state. A move queued by another module therefore also counts
    // as sorting and makes sort return early.
    public boolean isSorting() {
        return ClickQueue.INSTANCE.isBusy();
    }

    public static void openEditor() {
        mc.gui.setScreen(new SortPresetScreen(mc.gui.screen()));
    }

    @Override
    protected void onSuspend() {
        // Suspension cancels the queue like onDisable does, but it does not call a superclass
        // method.
        ClickQueue.INSTANCE.cancel();
    }

    /**
     * Whether the sort button
     * should be drawn on the given screen.
     */
    public boolean canSort(AbstractContainerScreen<?> screen) {
        // The creative inventory is always refused. Without a player or game mode no clicks could
        // be sent.
        if (mc.player == null || mc.gameMode == null || screen instanceof CreativeModeInventoryScreen || !isAvailable()) {
            return false;
        }
        AbstractContainerMenu menu = screen.getMenu();
        if (menu == null) {
            return false;
        }
        // The player's own screen needs the Inventory Button setting and an InventoryMenu. Every
        // other screen needs Container Button and a chest or shulker menu, so a furnace screen,
        // for example, returns false.
        if (screen instanceof InventoryScreen) {
            return inventoryButton.isEnabled() && menu instanceof InventoryMenu;
        }
        return containerButton.isEnabled() && isSupportedContainer(menu);
    }

    /**
     * Whether an opened container should be
     * sorted too, not just the player's own grid.
     */
    public boolean sortsContainer(AbstractContainerScreen<?> screen) {
        // Any screen other than the player inventory counts as a container. After canSort has
        // passed, that means a chest or shulker box.
        return !(screen instanceof InventoryScreen);
    }

    /**
     * Plans and submits a full sort for an opened screen. Containers are sorted
     * with the container layout unless {@code forcePlayerLayout} is set,
     * otherwise the player inventory layout of the preset is used.
     */
    public void sort(AbstractContainerScreen<?> screen, boolean forcePlayerLayout) {
        // canSort is checked again so that a caller skipping the button check still cannot sort an
        // unsupported screen. A sort already in the queue makes this call do nothing.
        if (!isEnabled() || isSorting() || mc.player == null || mc.gameMode == null
                || !canSort(screen)) {
            return;
        }
        AbstractContainerMenu menu = screen.getMenu();
        SortConfig config = preset();
        // Example: a chest screen with forcePlayerLayout false uses the container layout. The same
        // screen with it true uses the preset's player layout, and so does the inventory screen
        // either way.
        boolean sortContainer = sortsContainer(screen) && !forcePlayerLayout;
        InventoryLayout layout = sortContainer
                ? InventoryLayout.container(menu)
                : InventoryLayout.playerInventory(menu, config);
        // When the layout is unusable, the user gets the hotbar-full notice and nothing is queued.
        if (!layout.isUsable()) {
            Evolution.getInstance().getNotifyManager().addCustomNotification(
                    Category.MISC.getIcon(), NOTIFY_TITLE, NOTIFY_BLOCKED);
            return;
        }
        // The click batch is bound to this menu's containerId, and the click rate is truncated
        // from the setting.
        List clicks = InventorySorter.plan(menu, layout, config);
        ClickQueue.INSTANCE.submit(menu.containerId, clicks, (int) clicksPerTick.getCurrent());
    }

    private static boolean isSupportedContainer(AbstractContainerMenu menu) {
        return menu instanceof ChestMenu || menu instanceof ShulkerBoxMenu;
    }
}
