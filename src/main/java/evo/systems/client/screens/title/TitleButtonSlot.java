/*
 * Holds the runtime state of one placed title pill: the wrapped widget, its section, priority and
 * order, and the float rectangle last given by place or collapse. Label text and the mod badge are
 * read lazily and cached, so repeated reads avoid recomputing them. Layout calls place or collapse
 * first; contains then hit-tests against the stored float rectangle, not the widget's rounded
 * bounds.
 */
package evo.systems.client.screens.title;

import evo.render.anim.Spring;
import evo.systems.client.screens.menu.HoverPlates;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import lombok.AccessLevel;
import lombok.Getter;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Runtime state attached to one placed pill. Plain data plus a few convenience reads; the rectangle is
 * set through {@link #place} and {@link #collapse}.
 */
@Getter
public final class TitleButtonSlot {

    /** The widget this slot wraps. */
    private final AbstractWidget widget;
    /** Which band it was packed into. */
    private final TitleSection section;
    /** Tie-break within a section. */
    private final int priority;
    /** Stable order among equal-priority widgets. */
    private final int order;
    /** Glyph key from {@link TitleIcons}. */
    private final String icon;
    /** Caller-provided label (nullable). When null, the pill text is read from the widget's message. */
    private final Supplier<String> label;
    /** Caller-provided selection state (nullable). When null the pill renders neutral, not selected. */
    private final BooleanSupplier selection;
    /** Accent the hover wash as a destructive action (Quit). */
    private final boolean danger;

    /** Hover emphasis animation. */
    private final Spring hover = HoverPlates.spring();

    /**
     * Float rectangle as last placed. All four are zero after collapse, so contains can never
     * match a collapsed slot.
     */
    private float x, y, width, height;
    /**
     * Cache key compared by identity in text(); cachedText stays null until text() runs without a
     * caller label.
     */
    private Component cachedMessage;
    private String cachedText;
    /**
     * Getters are suppressed so callers read the badge only through badge(). The separate flag
     * lets a resolved null be told apart from "not yet resolved".
     */
    @Getter(AccessLevel.NONE)
    @Nullable private ModBadgeResolver.ModBadge badge;
    @Getter(AccessLevel.NONE)
    private boolean badgeResolved;

    TitleButtonSlot(AbstractWidget widget, TitleSection section, int priority, int order,
                    String icon, @Nullable Supplier<String> label,
                    @Nullable BooleanSupplier selection, boolean danger) {
        this.widget = widget;
        this.section = section;
        this.priority = priority;
        this.order = order;
        this.icon = icon;
        this.label = label;
        this.selection = selection;
        this.danger = danger;
    }

    /**
     * With no supplier the result is always false.
     */
    public boolean selected() {
        return selection != null && selection.getAsBoolean();
    }

    /** Textured badge for the pill's glyph slot; only widgets in the mods section resolve one. */
    public @Nullable Identifier badge() {
        ModBadgeResolver.ModBadge mod = modBadge();
        return mod == null ? null : mod.icon();
    }

    /** Resolves the mod badge once and caches the result, including a null result. */
    private @Nullable ModBadgeResolver.ModBadge modBadge() {
        // Slots outside the MODS section never call the resolver and always cache null.
        if (!badgeResolved) {
            badgeResolved = true;
            badge = section == TitleSection.MODS ? ModBadgeResolver.resolve(this.widget) : null;
        }
        return badge;
    }

    /**
     * Label for this pill: the caller's supplier if given, otherwise the widget's message text (cached per
     * message instance), falling back to the mod badge's name when that text is blank.
     */
    public String text() {
        if (this.label != null) return this.label.get();
        Component message = this.widget.getMessage();
        // Reference comparison: a new Component instance re-reads its string even if the text is
        // equal, while the same instance reuses cachedText.
        if (message != cachedMessage) {
            cachedMessage = message;
            cachedText = message.getString();
        }
        // Whitespace-only text counts as blank. If no badge resolves, the blank text itself is
        // returned.
        if (cachedText.isBlank()) {
            ModBadgeResolver.ModBadge mod = modBadge();
            if (mod != null) return mod.name();
        }
        return cachedText;
    }

    public boolean enabled() {
        return widget.active;
    }

    public boolean focused() {
        return widget.isFocused();
    }

    void place(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // setRectangle takes width and height before x and y. Math.round rounds half up, so x =
        // 10.5 becomes 11.
        widget.setRectangle(Math.round(width), Math.round(height), Math.round(x), Math.round(y));
    }

    void collapse() {
        x = y = width = height = 0;
        // Only the widget's width is zeroed; its position and height keep their previous values.
        widget.setWidth(0);
    }

    boolean contains(double mx, double my) {
        // Half-open on the right and bottom edges, so two pills sharing an edge never both match
        // one point.
        return mx >= x && mx < x + width && my >= y && my < y + height;
    }
}
