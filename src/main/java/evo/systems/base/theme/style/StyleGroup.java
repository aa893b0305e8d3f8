/*
 * A row of tiles; the constructor copies variants into an unmodifiable list, rejecting nulls.
 */
package evo.systems.base.theme.style;

import java.util.List;

/**
 * One category of style choices, shown as a row of preview tiles.
 */
public record StyleGroup(String title, List<StyleVariant> variants, int columns) {
    public StyleGroup {
        variants = List.copyOf(variants);
    }
}
