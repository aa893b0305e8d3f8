/*
 * Defines spacing densities, each with a spacing multiplier and a row height multiplier;
 * ResolvedTheme copies rowScale from the theme's chosen density.
 */
package evo.systems.base.theme;

import java.util.Locale;

public enum SpacingDensity {
    COMPACT(1f, 1f),
    NORMAL(1.25f, 1.06f),
    COMFORTABLE(1.5f, 1.12f);

    private final String label;
    private final float spacingScale;
    private final float rowScale;

    SpacingDensity(float spacingScale, float rowScale) {
        // Builds the display label from the constant name, so COMFORTABLE becomes Comfortable.
        this.label = name().charAt(0) + name().substring(1).toLowerCase(Locale.ROOT);
        this.spacingScale = spacingScale;
        this.rowScale = rowScale;
    }

    public String label() {
        return label;
    }

    public float spacingScale() {
        return spacingScale;
    }

    public float rowScale() {
        return rowScale;
    }
}
