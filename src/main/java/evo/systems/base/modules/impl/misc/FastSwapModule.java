/*
 * Gives each FastSwapItem value its own key, which selects the first hotbar slot holding that
 * item. For a given stack, it also answers which bound key name should be drawn on it. The key
 * binds are created in the constructor and listed before the base settings. Key names are cached
 * per bind and rebuilt only when the bound code changes.
 */
package evo.systems.base.modules.impl.misc;

import com.evo.eventapi.EventTarget;

import evo.systems.base.events.impl.input.KeyEvent;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.ServerRestriction;
import evo.systems.base.modules.impl.FastSwapItem;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.KeyBindSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.systems.base.modules.settings.Setting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

@ModuleInfo(
        name = "FastSwap",
        description = "Selects a special item in the hotbar with its own key",
        category = Category.MISC,
        restrictedOn = ServerRestriction.HOLYWORLD
)
public final class FastSwapModule extends evo.systems.base.modules.Module {

    private static final FastSwapItem[] BINDS = FastSwapItem.values();
    private static final int HOTBAR_SIZE = 9;
    private static final int UNBOUND = -1;

    private static final float LABEL_SCALE_DEFAULT = 1F;
    private static final float LABEL_SCALE_MIN = 0.5F;
    private static final float LABEL_SCALE_MAX = 2F;
    private static final float LABEL_SCALE_STEP = 0.1F;

    private final KeyBindSetting[] keys = new KeyBindSetting[BINDS.length];

    private final BooleanSetting showBindsSetting = (BooleanSetting) new BooleanSetting("Show binds", true)
            .description("Draw the bound key on hotbar slots");

    /**
     * The label scale runs from 0.5 to 2 in steps of 0.1, and is tied to the show-binds toggle
     * through its last argument.
     */
    private final NumberSetting bindSizeSetting = new NumberSetting("Bind size", LABEL_SCALE_DEFAULT,
            LABEL_SCALE_MIN, LABEL_SCALE_MAX, LABEL_SCALE_STEP, showBindsSetting::isEnabled);

    // Cached upper-case key names, rebuilt only when a bind's key code changes.
    private final int[] labelCodes = new int[BINDS.length];
    private final String[] labels = new String[BINDS.length];

    public static final FastSwapModule INSTANCE = new FastSwapModule();

    private FastSwapModule() {
        for (int i = 0; i < BINDS.length; i++) {
            keys[i] = (KeyBindSetting) new KeyBindSetting(BINDS[i].label())
                    .description("Key that selects " + BINDS[i].label().toLowerCase(Locale.ROOT));

            // -1 never equals a bound key, because label is only called with codes of 0 or more,
            // so the first lookup always builds the text.
            labelCodes[i] = UNBOUND;
            labels[i] = "";
        }
    }

    @Override
    public List<Setting> getSettings() {
        // Key binds come first, followed by the base settings; the capacity is only a size hint.
        List<Setting> settings = new ArrayList<>(BINDS.length + 2);
        settings.addAll(Arrays.asList(keys));
        settings.addAll(super.getSettings());

        return settings;
    }

    @EventTarget
    public void onKey(KeyEvent event) {
        if (mc.player == null || mc.level == null) return;

        Inventory inventory = mc.player.getInventory();

        for (int i = 0; i < BINDS.length; i++) {
            int key = keys[i].getKeyCode();
            // Unbound binds and keys not pressed are skipped. A bind whose item is not in the
            // hotbar falls through to the next bind, and the first hit selects its slot and stops.
            if (key < 0 || !event.isKeyDown(key)) continue;

            int slot = hotbarSlotOf(inventory, BINDS[i]);
            if (slot < 0) continue;

            inventory.setSelectedSlot(slot);
            return;
        }
    }

    public String bindLabel(ItemStack stack) {
        // Returns null when nothing should be drawn: the module is off, labels are hidden, the
        // stack is empty or no bound entry matches. Otherwise it returns the key name of the first
        // matching bound entry.
        if (!isActive() || !showBindsSetting.isEnabled() || stack.isEmpty()) return null;

        for (int i = 0; i < BINDS.length; i++) {
            int key = keys[i].getKeyCode();
            if (key < 0 || !BINDS[i].matches(stack)) continue;

            return label(i, key);
        }

        return null;
    }

    public float bindScale() {
        return bindSizeSetting.getCurrent();
    }

    private String label(int index, int key) {
        // Compares the cached code with the current one, so rebinding a key renews the text on the
        // next call.
        if (labelCodes[index] != key) {
            labelCodes[index] = key;
            labels[index] = keys[index].getNameKey().toUpperCase(Locale.ROOT);
        }

        return labels[index];
    }

    private static int hotbarSlotOf(Inventory inventory, FastSwapItem item) {
        // Only slots 0–8 are scanned; -1 means the item is not in the hotbar.
        for (int slot = 0; slot < HOTBAR_SIZE; slot++) {
            if (item.matches(inventory.getItem(slot))) return slot;
        }

        return -1;
    }

}
