/*
 * Plays a chosen sound when a totem pops and tells the caller whether to cancel the vanilla sound.
 * The caller passes the popping entity to handleTotemPop. That method checks the module is enabled
 * and the entity fits the trigger, resolves the selected label to a built-in or custom sound
 * event, and plays it at the set volume and pitch. Its return value is the mute setting.
 * refreshSoundOptions rebuilds the Sound choices so new custom files can be selected.
 */
package evo.systems.base.modules.impl.misc;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import evo.Evolution;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.Module;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.systems.base.sound.CustomSounds;
import evo.systems.base.sound.SoundType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;

/**
 * Plays a custom sound when a Totem of Undying pops, optionally silencing the
 * vanilla one. The played sound is one of the built-in {@link SoundType}s or a
 * custom {@code .ogg} dropped into the sounds folder, both listed in the Sound
 * setting.
 */
@ModuleInfo(
        name = "TotemSound",
        category = Category.MISC,
        description = "Custom sound when a totem of undying pops"
)
public final class TotemSoundModule extends Module {

    /**
     * Single shared instance, created once; the private constructor prevents others.
     */
    public static final TotemSoundModule INSTANCE = new TotemSoundModule();

    /**
     * Whose totem pops trigger the sound.
     */
    private static final String TRIGGER_EVERYONE = "Everyone";
    private static final String TRIGGER_SELF = "Self";
    private static final String TRIGGER_OTHERS = "Others";

    /**
     * Default selection of the Sound setting.
     */
    private static final String DEFAULT_SOUND = "Whistle";

    private static final String SETTINGS_KEY = "Settings";

    /**
     * Starts with the built-in names only; custom sounds appear after refreshSoundOptions runs.
     */
    private final ModeSetting sound = (ModeSetting) new ModeSetting("Sound", SoundType.displayNames())
            .description("Sound played when a totem pops. Drop .ogg files into Evolution/sounds to add your own");

    private final ModeSetting trigger = (ModeSetting) new ModeSetting("Trigger", TRIGGER_EVERYONE, TRIGGER_SELF, TRIGGER_OTHERS)
            .describe(TRIGGER_EVERYONE, "Play for every totem pop nearby")
            .describe(TRIGGER_SELF, "Play only for your own totem pops")
            .describe(TRIGGER_OTHERS, "Play only for totem pops of other players")
            .description("Whose totem pops play the sound");

    private final NumberSetting volume = (NumberSetting) new NumberSetting("Volume", 1.0F, 0.0F, 1.0F, 0.05F)
            .description("Volume of the custom totem sound");

    private final NumberSetting pitch = (NumberSetting) new NumberSetting("Pitch", 1.0F, 0.5F, 2.0F, 0.05F)
            .description("Pitch of the custom totem sound");

    private final BooleanSetting muteVanilla = (BooleanSetting) new BooleanSetting("Mute Vanilla", true)
            .description("Silence the vanilla totem sound so only the custom one is heard");

    /**
     * The Sound a loaded config names while it isn't listed: the config is loaded before the start's reload installs
     * the custom sounds, so refreshSoundOptions selects it then.
     */
    private String loadedSound;

    private TotemSoundModule() {
        // The default choice is selected once, at construction.
        this.sound.set(DEFAULT_SOUND);
    }

    @Override
    public void load(JsonObject data) {
        super.load(data);
        loadedSound = null;
        if (data != null && data.get(SETTINGS_KEY) instanceof JsonObject values
                && values.get(this.sound.getName()) instanceof JsonPrimitive name && !this.sound.is(name.getAsString())) {
            loadedSound = name.getAsString();
        }
    }

    /**
     * Plays the configured sound when this pop matches the {@link #trigger};
     * returns whether the vanilla totem sound should be cancelled.
     */
    public boolean handleTotemPop(Entity player) {
        // Returning false when disabled or not matching leaves the vanilla sound untouched.
        if (!isEnabled() || player == null || !matchesTrigger(player)) {
            return false;
        } else {
            SoundEvent custom = resolveEvent(this.sound.get());
            // A silent built-in or an unknown label gives null, so nothing custom plays, yet the
            // vanilla sound can still be muted below. Together that gives a fully silent pop.
            if (custom != null) {
                Evolution.getInstance().getSoundManager().play(custom, this.volume.getCurrent(), this.pitch.getCurrent());
            }
            return this.muteVanilla.isEnabled();
        }
    }

    /**
     * Rebuilds the Sound options from the built-in sounds and the custom
     * sounds, so newly added .ogg files appear in the dropdown.
     */
    public void refreshSoundOptions() {
        List<String> options = new ArrayList<>(Arrays.asList(SoundType.displayNames()));
        options.addAll(CustomSounds.displayNames());
        this.sound.replaceValues(options);
        if (loadedSound != null) {
            this.sound.set(loadedSound);
            loadedSound = null;
        }
        // If the selection comes back empty after the options are replaced, it falls back to the
        // default sound.
        if (this.sound.get().isEmpty()) {
            this.sound.set(DEFAULT_SOUND);
        }
    }

    /**
     * Resolves a dropdown label to the event to play: a built-in
     * {@link SoundType} (silence yields no event), or a custom {@code .ogg}
     * otherwise. Returns {@code null} when nothing should play.
     */
    private static SoundEvent resolveEvent(String label) {
        // Built-in names are checked first, so a custom file with the same display name as a
        // built-in is never used.
        SoundType builtIn = SoundType.byDisplayName(label);
        if (builtIn != null) {
            return builtIn.isSilent() ? null : builtIn.event();
        } else {
            return CustomSounds.event(label);
        }
    }

    /**
     * Whether a pop by {@code player} should play the sound under the current trigger.
     */
    private boolean matchesTrigger(Entity player) {
        // Identity check against the local player. Everyone, and any mode other than Self or
        // Others, matches every pop.
        boolean self = player == mc.player;
        if (this.trigger.is(TRIGGER_SELF)) {
            return self;
        } else {
            if (this.trigger.is(TRIGGER_OTHERS)) {
                return !self;
            }
            return true;
        }
    }
}
