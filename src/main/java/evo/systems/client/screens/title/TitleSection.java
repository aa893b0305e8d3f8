/*
 * Tags each title-menu button with where it goes; adopted picks the sections this menu lays out,
 * and concealed picks every button whose own widget is hidden.
 */
package evo.systems.client.screens.title;

/**
 * Where one button lives on the redesigned title menu.
 */
public enum TitleSection {
    /** Main command rows. */
    PRIMARY,
    /** Additional command rows, shown only when present. */
    EXTRAS,
    /** Mods command rows. */
    MODS,
    /** Icon button row. */
    ICONS,
    /** Corner icon buttons. */
    CORNER,
    /** Footer links. */
    FOOTER,
    /** Left where the screen placed it. */
    NATIVE,
    /** Not shown by the menu. */
    HIDDEN;

    /** Whether the slot is laid out by this menu. */
    public boolean adopted() {
        return this != NATIVE && this != HIDDEN;
    }

    /** Whether the original widget must be concealed. */
    public boolean concealed() {
        // HIDDEN is concealed but not adopted, so it vanishes entirely.
        return this != NATIVE;
    }
}
