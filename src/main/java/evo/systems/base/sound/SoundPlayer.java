/*
 * Plays client sounds for UI roles and for raw events. A role's event comes from
 * SoundsModule.resolve, its volume is scaled by the master volume, and its pitch is clamped to
 * 0.5–2.0. Calls that end up with no event or a zero volume return without playing. Drag and
 * resize sounds go through playFading, which keeps one FadingSoundInstance per role: a new one
 * cuts the previous short, and stopDragAndResize fades the current ones out.
 */
package evo.systems.base.sound;

import evo.systems.base.modules.impl.misc.SoundsModule;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public class SoundPlayer {

    /**
     * Pitch steps for the slider, spanning exactly the clamp range.
     */
    private static final float[] PENTATONIC_SCALE = {0.500f, 0.561f, 0.630f, 0.749f, 0.841f, 1.000f, 1.122f, 1.260f, 1.498f, 1.682f, 2.000f};

    private static final int FADE_OUT_TICKS = 20;
    /**
     * Replaced drag or resize sounds fade in 2 ticks, so repeated calls barely overlap; stopped
     * ones fade over 20.
     */
    private static final int FADE_OUT_REPLACE_TICKS = 2;
    private static final float MIN_PITCH = 0.5F;
    private static final float MAX_PITCH = 2.0F;

    /**
     * At most one tracked fading sound per role.
     */
    private final Map<SoundRole, FadingSoundInstance> activeFadingSounds = new EnumMap<>(SoundRole.class);

    public void play(SoundRole role) {
        play(role, 1.0F);
    }

    public void play(SoundRole role, float pitchMultiplier) {
        SoundEvent event = null;
        float volume = 0.0F;
        float pitch = 0.0F;

        event = SoundsModule.resolve(role).event();
        if (event == null) return;
        volume = role.volume() * SoundsModule.masterVolume();
        if (volume <= 0.0F) return;
        // Role pitch 1.5 times a multiplier of 2 gives 3.0, which is clamped to 2.0.
        pitch = clampPitch(role.pitch() * pitchMultiplier);

        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(event, pitch, volume));
    }

    public void play(SoundType type, float volume, float pitch) {
        play(type.event(), volume, pitch);
    }

    public void play(SoundEvent event, float volume, float pitch) {
        float scaledVolume = 0.0F;

        if (event == null) return;
        scaledVolume = volume * SoundsModule.masterVolume();
        if (scaledVolume <= 0.0F) return;
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(event, clampPitch(pitch), scaledVolume));
    }

    public void playAt(SoundEvent event, double x, double y, double z, float volume, float pitch) {
        Minecraft client = null;
        float scaledVolume = 0.0F;

        if (event == null) return;
        client = Minecraft.getInstance();
        // With no world loaded, positional playback is skipped.
        if (client.level == null) return;
        scaledVolume = volume * SoundsModule.masterVolume();
        if (scaledVolume <= 0.0F) return;
        // The last argument, false, plays the sound without a distance delay.
        client.level.playLocalSound(x, y, z, event, SoundSource.PLAYERS, scaledVolume, clampPitch(pitch), false);
    }

    public void playFading(SoundRole role, float pitchMultiplier) {
        SoundEvent event = null;
        float volume = 0.0F;
        Identifier key = null;
        FadingSoundInstance existing = null;
        FadingSoundInstance fading = null;
        event = SoundsModule.resolve(role).event();
        if (event == null) return;
        volume = role.volume() * SoundsModule.masterVolume();
        if (volume <= 0.0F) return;
        // FadingSoundInstance needs an identifier; an event absent from the built-in registry
        // gives null and nothing plays.
        key = BuiltInRegistries.SOUND_EVENT.getKey(event);
        if (key == null) return;

        existing = activeFadingSounds.get(role);
        if (existing != null) existing.startFadeOut(FADE_OUT_REPLACE_TICKS);

        fading = new FadingSoundInstance(key, clampPitch(role.pitch() * pitchMultiplier), volume);
        // The old instance is no longer tracked and ends on its own short fade.
        activeFadingSounds.put(role, fading);
        Minecraft.getInstance().getSoundManager().play(fading);
    }

    public void playClick() {
        play(SoundRole.BUTTON_CLICK);
    }

    public void playToggle(boolean enabled) {
        play(enabled ? SoundRole.SETTING_ON : SoundRole.SETTING_OFF);
    }

    public void playSlider(float value) {
        play(SoundRole.SLIDER, getMusicalPitch(value));
    }

    public void playTab() {
        play(SoundRole.TAB_SWITCH);
    }

    public void playOpen() {
        play(SoundRole.GUI_OPEN);
    }

    public void playClose() {
        play(SoundRole.GUI_CLOSE);
    }

    public void playDropdown() {
        play(SoundRole.DROPDOWN);
    }

    public void playTyping() {
        play(SoundRole.TYPING);
    }

    public void playDrag(float pitchMultiplier) {
        playFading(SoundRole.PANEL_DRAG, pitchMultiplier);
    }

    public void playResize(float pitchMultiplier) {
        playFading(SoundRole.PANEL_RESIZE, pitchMultiplier);
    }

    public void stopDragAndResize() {
        stopFading(SoundRole.PANEL_DRAG);
        stopFading(SoundRole.PANEL_RESIZE);
    }

    private void stopFading(SoundRole role) {
        FadingSoundInstance fading = null;

        fading = activeFadingSounds.remove(role);
        // Removing the entry first makes a repeated stop a no-op.
        if (fading != null) fading.startFadeOut(FADE_OUT_TICKS);
    }

    private static float clampPitch(float pitch) {
        return Math.max(MIN_PITCH, Math.min(MAX_PITCH, pitch));
    }

    private static float getMusicalPitch(float fraction) {
        // A fraction of 0.5 gives 5, which picks 1.000; fractions outside 0–1 are clamped to the
        // end values.
        int raw = Math.round(fraction * (PENTATONIC_SCALE.length - 1));
        int index = Math.max(0, Math.min(PENTATONIC_SCALE.length - 1, raw));
        return PENTATONIC_SCALE[index];
    }
}
