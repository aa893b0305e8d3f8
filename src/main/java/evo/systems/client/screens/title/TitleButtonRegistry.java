/*
 * Static registry that lets code add buttons to the title screen. Entries are registered under
 * unique ids. installInto turns each entry into a vanilla button, tags it with a TitleButtonStyle
 * and records it by id. styleOf and widgetOf let later layout code read those tags and widgets,
 * and exclude tags other widgets as native.
 */
package evo.systems.client.screens.title;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public final class TitleButtonRegistry {

    private static final String DUPLICATE_ENTRY = "main menu entry {} is already registered, ignoring the new one";
    private static final int DEFAULT_WIDGET_SIZE = 20;

    private static final List<TitleButtonEntry> ENTRIES = new CopyOnWriteArrayList<>();

    // presentation style per widget, weakly keyed so discarded widgets can be collected
    private static final Map<AbstractWidget, TitleButtonStyle> STYLES = Collections.synchronizedMap(new WeakHashMap<>());

    // entry id to its installed widget, rebuilt on every installInto
    private static final Map<String, AbstractWidget> INSTALLED = new HashMap<>();
    private TitleButtonRegistry() {
    }

    // first registration wins for a given id; a repeat is logged and ignored
    public static boolean register(TitleButtonEntry entry) {
        Objects.requireNonNull(entry);
        // Linear scan that compares ids with equals, so ids differing only in case count as
        // distinct.
        for (int i = 0; i < ENTRIES.size(); i++) {
            if (ENTRIES.get(i).id().equals(entry.id())) {
                EvoLog.warn(LogCategory.GUI, DUPLICATE_ENTRY, entry.id());
                return false;
            }
        }
        ENTRIES.add(entry);
        return true;
    }

    public static boolean unregister(String id) {
        Objects.requireNonNull(id);
        for (int i = 0; i < ENTRIES.size(); i++) {
            TitleButtonEntry entry = ENTRIES.get(i);
            // Removes the first entry with that id and returns whether the list changed.
            if (entry.id().equals(id)) return ENTRIES.remove(entry);
        }
        return false;
    }

    // tags a widget with its presentation style
    public static void describe(AbstractWidget widget, TitleButtonStyle style) {
        Objects.requireNonNull(widget);
        Objects.requireNonNull(style);
        STYLES.put(widget, style);
    }

    // tags a widget with the native section style
    public static void exclude(AbstractWidget widget) {
        describe(widget, TitleButtonStyle.of(TitleSection.NATIVE, 0, "K"));
    }

    public static @Nullable TitleButtonStyle styleOf(AbstractWidget widget) {
        return STYLES.get(widget);
    }

    // builds one button per registered entry and hands each to the given consumer
    public static void installInto(Screen screen, Consumer<AbstractWidget> add) {
        // Cleared first, so widgetOf only sees buttons from the latest install. Styles of earlier
        // buttons stay in STYLES until those widgets are collected.
        INSTALLED.clear();
        for (int i = 0; i < ENTRIES.size(); i++) {
            TitleButtonEntry entry = ENTRIES.get(i);
            // The label supplier is read once here, so a changed label shows only after the next
            // install. Pressing the button runs the action with the screen passed to this install.
            Button button = Button.builder(Component.literal(entry.label().get()), b -> entry.action().accept(screen))
                    .bounds(0, 0, DEFAULT_WIDGET_SIZE, DEFAULT_WIDGET_SIZE)
                    .build();
            // The style is attached before the button is handed to add, so styleOf already answers
            // for it inside that callback.
            describe(button, entry.style());
            INSTALLED.put(entry.id(), button);
            add.accept(button);
        }
    }

    // the installed widget for a registry entry, or null if none was installed
    public static @Nullable AbstractWidget widgetOf(String id) {
        return INSTALLED.get(id);
    }
}
