/*
 * Holds the within-category sort choice; next cycles through it in declaration order and find
 * restores it from saved text.
 */
package evo.systems.base.inventory;

import lombok.Getter;

/** How items within one category compare once categories are exhausted. */
@Getter
public enum SortKey {

    NAME("Name"),
    COUNT("Amount"),
    RARITY("Rarity");

    private final String displayName;

    SortKey(String displayName) {
        this.displayName = displayName;
    }

    public SortKey next() {
        SortKey[] values = values();
        // Wraps around: RARITY.next() returns NAME.
        return values[(ordinal() + 1) % values.length];
    }

    public static SortKey find(String name) {
        for (SortKey key : values()) {
            // Matches constant names, not display names, ignoring case; null or unknown text
            // returns NAME.
            if (key.name().equalsIgnoreCase(name)) {
                return key;
            }
        }

        return NAME;
    }
}
