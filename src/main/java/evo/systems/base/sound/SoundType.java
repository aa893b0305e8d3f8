/*
 * Lists every selectable sound. Each sound is either a custom event, whose key is registered under
 * the mod's namespace, or a wrapper around an existing vanilla event supplied lazily. initialize()
 * must run once before event() returns anything. It fills each constant's event field, resolving
 * vanilla suppliers and registering custom keys, while skipping the silent NONE entry. Two static
 * tables built from declaration order map display names back to constants and list names for
 * selection widgets.
 */
package evo.systems.base.sound;

import evo.Evolution;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

public enum SoundType {
    /**
     * NONE has an empty key and no supplier, so isSilent() is true, initialize() skips it and
     * event() stays null.
     */
    NONE("", "None"),

    CLICK("ui.click", "Click"),
    TOGGLE_ON("ui.toggle_on", "Toggle On"),
    TOGGLE_OFF("ui.toggle_off", "Toggle Off"),
    SLIDER("ui.slider", "Slider"),
    TAB("ui.tab", "Tab"),
    OPEN("ui.open", "Open"),
    CLOSE("ui.close", "Close"),
    DRAG("ui.drag", "Drag"),
    RESIZE("ui.resize", "Resize"),
    DROPDOWN("ui.dropdown", "Dropdown"),
    APPLE_PAY("ui.applepay", "Apple Pay"),
    CLICKGUI_OPEN("ui.clickgui_open", "ClickGUI Open"),
    CRITICAL("ui.critical", "Critical"),
    TOGGLE("ui.toggle", "Toggle"),
    TYPING("ui.typing", "Typing"),
    WELCOME("ui.welcome", "Welcome"),

    WHISTLE("sfx.whistle", "Whistle"),
    WOLF_WHISTLE("sfx.wolf_whistle", "Wolf Whistle"),
    FLASHBANG("sfx.flashbang", "Flashbang"),
    BASS_DROP("sfx.bass_drop", "Bass Drop"),
    KA_CHING("sfx.ka_ching", "Ka-Ching"),
    AIR_HORN("sfx.air_horn", "Air Horn"),
    GLASS_SHATTER("sfx.glass_shatter", "Glass Shatter"),
    CHURCH_BELL("sfx.church_bell", "Church Bell"),
    ANVIL_CLANG("sfx.anvil_clang", "Anvil Clang"),
    RISER("sfx.riser", "Riser"),

    CLIP_SAVED("ui.clip_saved", "Clip Saved"),

    /**
     * Vanilla-backed constants get an empty key. Their supplier is only called inside
     * initialize(), so the vanilla field is not read while the enum is being built.
     */
    FIREWORK_WHISTLE("Firework Whistle", () -> SoundEvents.FIREWORK_ROCKET_TWINKLE),
    FIREWORK_LAUNCH("Firework Launch", () -> SoundEvents.FIREWORK_ROCKET_LAUNCH),
    FIREWORK_BLAST("Firework Blast", () -> SoundEvents.FIREWORK_ROCKET_BLAST),
    FIREWORK_LARGE_BLAST("Firework Large Blast", () -> SoundEvents.FIREWORK_ROCKET_LARGE_BLAST),
    TOTEM_USE("Totem Use", () -> SoundEvents.TOTEM_USE),
    AMETHYST_CHIME("Amethyst Chime", () -> SoundEvents.AMETHYST_BLOCK_CHIME),
    ANVIL_LAND("Anvil Land", () -> SoundEvents.ANVIL_LAND),
    BELL("Bell", () -> SoundEvents.BELL_BLOCK),
    ARROW_HIT("Arrow Hit", () -> SoundEvents.ARROW_HIT_PLAYER),
    ENDER_DRAGON_GROWL("Dragon Growl", () -> SoundEvents.ENDER_DRAGON_GROWL);

    /**
     * Static fields are set after all constants exist, so values() is complete here. If two
     * constants shared a display name, the later one would replace the earlier. Map.copyOf makes
     * the lookup unmodifiable.
     */
    private static final Map<String, SoundType> BY_DISPLAY_NAME = createLookup();
    private static final String[] DISPLAY_NAMES = createDisplayNames();

    /**
     * Guard that makes initialize() run its work only on the first call.
     */
    private static boolean registered;

    private final String key;
    private final String displayName;
    private final Supplier<SoundEvent> vanillaEvent;
    /**
     * Null until initialize() runs, and it stays null for NONE.
     */
    private SoundEvent event;

    SoundType(String key, String displayName) {
        this(key, displayName, null);
    }

    SoundType(String displayName, Supplier<SoundEvent> vanillaEvent) {
        this("", displayName, vanillaEvent);
    }

    SoundType(String key, String displayName, Supplier<SoundEvent> vanillaEvent) {
        this.key = key;
        this.displayName = displayName;
        this.vanillaEvent = vanillaEvent;
    }

    /**
     * Vanilla suppliers are checked first, so a vanilla entry is never registered under its empty
     * key. Silent entries are skipped next. Every remaining key, for example "ui.click", is
     * registered through Evolution.id.
     */
    public static void initialize() {
        if (registered) {
            return;
        }
        registered = true;

        for (final SoundType soundType : values()) {
            if (soundType.vanillaEvent != null) {
                soundType.event = soundType.vanillaEvent.get();
                continue;
            }

            if (soundType.isSilent()) {
                continue;
            }

            final Identifier id = Evolution.id(soundType.key);
            soundType.event = Registry.register(
                    BuiltInRegistries.SOUND_EVENT,
                    id,
                    SoundEvent.createVariableRangeEvent(id));
        }
    }

    /**
     * Returns null for a name no constant has, including names that differ only in case.
     */
    public static SoundType byDisplayName(String name) {
        return BY_DISPLAY_NAME.get(name);
    }

    public static String[] displayNames() {
        // Returns a clone so callers cannot change the shared array. The order matches declaration
        // order.
        return DISPLAY_NAMES.clone();
    }

    public boolean isSilent() {
        // A custom constant counts as not silent from its key alone, even before initialize() has
        // created its event.
        return key.isEmpty() && vanillaEvent == null;
    }

    public String displayName() {
        return displayName;
    }

    public SoundEvent event() {
        return event;
    }

    private static Map<String, SoundType> createLookup() {
        final Map<String, SoundType> lookup = new HashMap<>();
        for (final SoundType soundType : values()) {
            lookup.put(soundType.displayName, soundType);
        }
        return Map.copyOf(lookup);
    }

    /**
     * Index i holds values()[i]'s name, so a selected index maps back to the constant with the
     * same ordinal.
     */
    private static String[] createDisplayNames() {
        final SoundType[] types = values();
        final String[] names = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            names[i] = types[i].displayName;
        }
        return names;
    }
}
