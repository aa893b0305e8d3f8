/*
 * Lists the interface and game moments that can play a sound. Each one carries a display name, a
 * default SoundType, a volume and a pitch. Several roles share a default: for example, SETTING_ON
 * and MODULE_ENABLED both use TOGGLE_ON. Roles whose default is NONE start silent, because NONE
 * has no key and no vanilla event.
 */
package evo.systems.base.sound;

public enum SoundRole {
    GUI_OPEN("GUI Open", SoundType.OPEN, 1.0f, 1.0f),
    GUI_CLOSE("GUI Close", SoundType.CLOSE, 1.0f, 1.0f),

    BUTTON_CLICK("Button Click", SoundType.CLICK, 1.0f, 1.0f),

    SETTING_ON("Setting On", SoundType.TOGGLE_ON, 1.0f, 1.0f),
    SETTING_OFF("Setting Off", SoundType.TOGGLE_OFF, 1.0f, 1.0f),

    SLIDER("Slider", SoundType.SLIDER, 1.0f, 1.0f),

    TAB_SWITCH("Tab Switch", SoundType.TAB, 1.0f, 1.0f),
    DROPDOWN("Dropdown", SoundType.DROPDOWN, 1.0f, 1.0f),
    PANEL_DRAG("Panel Drag", SoundType.DRAG, 1.0f, 1.0f),
    PANEL_RESIZE("Panel Resize", SoundType.RESIZE, 1.0f, 1.0f),

    /**
     * Typing is the only role set quieter than notifications, at 0.55 against 0.85, while every
     * other role keeps full volume.
     */
    TYPING("Typing", SoundType.NONE, 0.55f, 1.0f),

    MODULE_ENABLED("Module Enabled", SoundType.TOGGLE_ON, 1.0f, 1.0f),
    MODULE_DISABLED("Module Disabled", SoundType.TOGGLE_OFF, 1.0f, 1.0f),

    /**
     * These roles default to NONE, so they make no sound until another SoundType is chosen for
     * them.
     */
    CRITICAL_HIT("Critical Hit", SoundType.NONE, 1.0f, 1.0f),
    NOTIFICATION("Notification", SoundType.NONE, 0.85f, 1.0f),
    WORLD_JOIN("World Join", SoundType.NONE, 1.0f, 1.0f),

    CLIP_SAVED("Clip Saved", SoundType.CLIP_SAVED, 1.0f, 1.0f);

    /**
     * Used as the human-readable label and kept apart from the enum constant name.
     */
    private final String displayName;
    private final SoundType defaultSound;
    private final float volume;
    private final float pitch;

    SoundRole(String displayName, SoundType defaultSound, float volume, float pitch) {
        this.displayName = displayName;
        this.defaultSound = defaultSound;
        this.volume = volume;
        this.pitch = pitch;
    }

    public String displayName() { return displayName; }
    public SoundType defaultSound() { return defaultSound; }
    public float volume() { return volume; }
    public float pitch() { return pitch; }
}
