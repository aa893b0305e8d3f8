/*
 * Holds one sound choice per client action plus a master volume, and answers lookups from the
 * sound code through the static resolve and masterVolume. Each choice is a mode setting listing
 * every sound's display name, preset to that role's default sound. The constructor then registers
 * each one in an EnumMap keyed by role. The module forces itself to stay enabled, and it plays the
 * enable or disable sound when any module that asks for one is toggled.
 */
package evo.systems.base.modules.impl.misc;

import com.evo.eventapi.EventTarget;

import evo.Evolution;
import evo.systems.base.events.impl.other.ModuleToggleEvent;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.systems.base.sound.SoundRole;
import evo.systems.base.sound.SoundType;

import java.util.EnumMap;
import java.util.Map;

@ModuleInfo(name = "Sounds", category = Category.MISC, description = "Sound played on each client action")
public final class SoundsModule extends evo.systems.base.modules.Module {

    public static final SoundsModule INSTANCE = new SoundsModule();

    private static final String BINDING_DESCRIPTION_PREFIX = "Sound played on: ";

    private static final long MODULE_TOGGLE_THROTTLE_MS = 60L;

    /**
     * Shared by every module's toggle, so the throttle limits sound across all modules, not per
     * module. It starts at zero, so the first toggle always plays.
     */
    private long lastModuleToggleTime;

    private final NumberSetting volume = (NumberSetting) new NumberSetting("Volume", 1.0f, 0.0f, 1.0f, 0.05f)
        .description("Master volume of every client sound");

    private final ModeSetting guiOpen = binding(SoundRole.GUI_OPEN);

    private final ModeSetting guiClose = binding(SoundRole.GUI_CLOSE);

    private final ModeSetting buttonClick = binding(SoundRole.BUTTON_CLICK);

    private final ModeSetting settingOn = binding(SoundRole.SETTING_ON);

    private final ModeSetting settingOff = binding(SoundRole.SETTING_OFF);

    private final ModeSetting slider = binding(SoundRole.SLIDER);

    private final ModeSetting tabSwitch = binding(SoundRole.TAB_SWITCH);

    private final ModeSetting dropdown = binding(SoundRole.DROPDOWN);

    private final ModeSetting panelDrag = binding(SoundRole.PANEL_DRAG);

    private final ModeSetting panelResize = binding(SoundRole.PANEL_RESIZE);

    private final ModeSetting typing = binding(SoundRole.TYPING);

    private final ModeSetting moduleEnabled = binding(SoundRole.MODULE_ENABLED);

    private final ModeSetting moduleDisabled = binding(SoundRole.MODULE_DISABLED);

    private final ModeSetting criticalHit = binding(SoundRole.CRITICAL_HIT);

    private final ModeSetting notification = binding(SoundRole.NOTIFICATION);

    private final ModeSetting worldJoin = binding(SoundRole.WORLD_JOIN);

    private final ModeSetting clipSaved = binding(SoundRole.CLIP_SAVED);

    /**
     * Filled in the constructor. A role left out here resolves to its default sound.
     */
    private final Map<SoundRole, ModeSetting> bindings = new EnumMap<>(SoundRole.class);

    private SoundsModule() {
        bindings.put(SoundRole.GUI_OPEN, guiOpen);
        bindings.put(SoundRole.GUI_CLOSE, guiClose);
        bindings.put(SoundRole.BUTTON_CLICK, buttonClick);
        bindings.put(SoundRole.SETTING_ON, settingOn);
        bindings.put(SoundRole.SETTING_OFF, settingOff);
        bindings.put(SoundRole.SLIDER, slider);
        bindings.put(SoundRole.TAB_SWITCH, tabSwitch);
        bindings.put(SoundRole.DROPDOWN, dropdown);
        bindings.put(SoundRole.PANEL_DRAG, panelDrag);
        bindings.put(SoundRole.PANEL_RESIZE, panelResize);
        bindings.put(SoundRole.TYPING, typing);
        bindings.put(SoundRole.MODULE_ENABLED, moduleEnabled);
        bindings.put(SoundRole.MODULE_DISABLED, moduleDisabled);
        bindings.put(SoundRole.CRITICAL_HIT, criticalHit);
        bindings.put(SoundRole.NOTIFICATION, notification);
        bindings.put(SoundRole.WORLD_JOIN, worldJoin);
        bindings.put(SoundRole.CLIP_SAVED, clipSaved);
        // This calls super directly, because the overridden setToggled here ignores its argument
        // anyway.
        super.setToggled(true);
    }

    // The module always stays enabled
    @Override
    public void setToggled(boolean toggled) {
        super.setToggled(true);
    }

    @Override
    public void toggle() {
        super.setToggled(true);
    }

    /**
     * Each lookup falls back to the role's default sound in three cases: INSTANCE is still null
     * while the class is being initialized, the role has no binding, or the stored name matches no
     * sound.
     */
    public static SoundType resolve(SoundRole role) {
        SoundsModule module = INSTANCE;
        if (module == null) {
            return role.defaultSound();
        }
        ModeSetting setting = module.bindings.get(role);
        if (setting == null) {
            return role.defaultSound();
        }
        SoundType type = SoundType.byDisplayName(setting.get());
        return type == null ? role.defaultSound() : type;
    }

    public static float masterVolume() {
        SoundsModule module = INSTANCE;
        // Full volume is returned while INSTANCE is not yet assigned.
        return module == null ? 1.0f : module.volume.getCurrent();
    }

    @EventTarget
    public void onModuleToggle(ModuleToggleEvent event) {
        // No sound is played without a player, or for modules that opt out.
        if (mc.player == null || !event.getModule().emitsToggleSound()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Toggles closer together than 60 ms are dropped. For example, toggles at 0, 30 and 70 ms
        // play at 0 and 70 only, because the timestamp is updated only when a sound actually
        // plays.
        if (now - lastModuleToggleTime < MODULE_TOGGLE_THROTTLE_MS) {
            return;
        }
        lastModuleToggleTime = now;
        Evolution.getInstance().getSoundManager()
            .play(event.isEnabled() ? SoundRole.MODULE_ENABLED : SoundRole.MODULE_DISABLED);
    }

    /**
     * The setting is built with every sound's display name as a choice, and the role's default is
     * then selected by name. It is static so the field initializers can call it before the
     * constructor runs.
     */
    private static ModeSetting binding(SoundRole role) {
        ModeSetting setting = new ModeSetting(role.displayName(), SoundType.displayNames());
        setting.set(role.defaultSound().displayName());
        return (ModeSetting) setting.description(BINDING_DESCRIPTION_PREFIX + role.displayName());
    }

}
