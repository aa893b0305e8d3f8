/*
 * Immutable description of one title-screen button: a unique id, a section and priority for
 * placement, an icon, a label read through a supplier, an optional selected-state supplier, and an
 * action run with the current screen. style() extracts the presentation fields and drops id and
 * action.
 */
package evo.systems.client.screens.title;

import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.Nullable;

public record TitleButtonEntry(String id, TitleSection section, int priority, String icon, Supplier<String> label,
                               @Nullable BooleanSupplier selected, Consumer<Screen> action) {

    /**
     * Every reference component except selected must be non-null; selected may be null.
     */
    public TitleButtonEntry {
        Objects.requireNonNull(id);
        Objects.requireNonNull(section);
        Objects.requireNonNull(icon);
        Objects.requireNonNull(label);
        Objects.requireNonNull(action);
    }

    public TitleButtonEntry(String id, TitleSection section, int priority, String icon, Supplier<String> label, Consumer<Screen> action) {
        this(id, section, priority, icon, label, null, action);
    }

    public static TitleButtonEntry of(String id, TitleSection section, int priority, String icon, String label, Consumer<Screen> action) {
        // The fixed label is wrapped in a supplier that always returns the same string.
        return new TitleButtonEntry(id, section, priority, icon, () -> label, null, action);
    }

    public TitleButtonStyle style() {
        return new TitleButtonStyle(section, priority, icon, label, selected);
    }
}
