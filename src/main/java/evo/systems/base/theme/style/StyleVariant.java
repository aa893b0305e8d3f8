/*
 * An immutable tile description holding a label, text, a preview kind, a strength number for the
 * preview and a position, plus two theme callbacks. apply hands the theme to the stored consumer,
 * which changes it in place. isActive runs the stored predicate to tell whether the theme already
 * has this look. Both delegate directly, so null callbacks fail only when they are called.
 */
package evo.systems.base.theme.style;

import evo.systems.base.theme.Theme;

import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * One selectable look shown in the styles browser.
 *
 * <p>Each variant carries a {@link Preview} that tells its tile which
 * preview to render.</p>
 */
public final class StyleVariant {

    /** Which preview a tile shows. */
    public enum Preview {
        CORNER, BORDER, DIVIDER, DEPTH, GLOW, SWEEP, GLASS, MOTION,
        TEXT_SCALE, FONT, DENSITY, SPACING,
        POLARITY, HARMONY, BACKDROP, INTENSITY
    }

    private final String label;
    private final String description;
    private final Preview preview;
    /**
     * Its meaning varies by row: a radius scale, an alpha, an intensity or, for font pairings, the
     * index itself. Some rows always pass 0.
     */
    private final float strength;
    private final int variantIndex;
    private final Consumer<Theme> apply;
    private final Predicate<Theme> active;

    public StyleVariant(String label,
                        String description,
                        Preview preview,
                        float strength,
                        int variantIndex,
                        Consumer<Theme> apply,
                        Predicate<Theme> active) {
        this.label = label;
        this.description = description;
        this.preview = preview;
        this.strength = strength;
        this.variantIndex = variantIndex;
        this.apply = apply;
        this.active = active;
    }

    public String label() { return label; }
    public String description() { return description; }
    /** The kind of example this variant draws for itself. */
    public Preview preview() { return preview; }

    /** The value the preview uses to show how strong this variant is. */
    public float strength() { return strength; }
    /** Position of this variant within its group. */
    public int variantIndex() { return variantIndex; }

    public void apply(Theme theme) { apply.accept(theme); }

    public boolean isActive(Theme theme) { return active.test(theme); }
}
