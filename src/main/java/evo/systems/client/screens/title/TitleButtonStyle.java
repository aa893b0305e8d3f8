/*
 * Immutable per-button style that a caller supplies to choose a button's section, ordering and
 * glyph, with optional live label and selection suppliers. The two factories cover the common
 * cases and leave the suppliers they omit null, which later falls back to the widget's own message
 * and an unselected pill.
 */
package evo.systems.client.screens.title;

import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/**
 * Styling for a title button: its section, priority within that section and glyph, plus an optional live
 * label and selection state.
 *
 * @param section  section the button is placed in
 * @param priority tie-break within the section
 * @param icon     glyph key from {@link TitleIcons}
 * @param label    live label, or null to use the widget's own message
 * @param selected live selection state, or null for an unselected pill
 */
public record TitleButtonStyle(
        TitleSection section,
        int priority,
        String icon,
        @Nullable Supplier<String> label,
        @Nullable BooleanSupplier selected
) {

    public TitleButtonStyle {
        // Fails fast with NullPointerException at construction; label and selected are allowed to
        // stay null.
        Objects.requireNonNull(section);
        Objects.requireNonNull(icon);
    }

    /** Style without a custom label or selection. */
    public static TitleButtonStyle of(TitleSection section, int priority, String icon) {
        return new TitleButtonStyle(section, priority, icon, null, null);
    }

    /** Style with a live label and no selection. */
    public static TitleButtonStyle of(TitleSection section, int priority, String icon, Supplier<String> label) {
        // No factory sets a selection supplier; use the canonical constructor for a selectable
        // style.
        return new TitleButtonStyle(section, priority, icon, label, null);
    }
}
