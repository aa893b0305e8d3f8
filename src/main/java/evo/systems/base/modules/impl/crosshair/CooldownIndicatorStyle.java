/*
 * Enumerates the ways the attack-recharge cooldown can be shown, each with a short label and one
 * sentence of help text. The static helpers give option widgets the labels in declaration order
 * and turn a label back into its constant, so the label string is what identifies a choice when
 * going from text to constant.
 */
package evo.systems.base.modules.impl.crosshair;

/**
 * How the crosshair communicates the local player's attack-recharge cooldown.
 */
public enum CooldownIndicatorStyle {
    BAR("Bar", "A short bar under the crosshair fills up while your attack recharges"),
    RING("Ring", "A thin ring around the crosshair fills clockwise while your attack recharges"),
    SPREAD("Spread", "The crosshair opens up after an attack and closes as it recharges"),
    OFF("Off", "No attack cooldown indicator");

    /**
     * Cached once because values() returns a fresh array on every call, and both lookups below
     * iterate this copy.
     */
    private static final CooldownIndicatorStyle[] VALUES = values();

    private final String displayName;
    private final String description;

    CooldownIndicatorStyle(String displayName, String description) {
        this.displayName = displayName;
        this.description = description;
    }

    public String displayName() {
        return this.displayName;
    }

    public String description() {
        return this.description;
    }

    /** Returns the style with the matching display name or the fallback if absent. */
    public static CooldownIndicatorStyle byDisplayName(String displayName, CooldownIndicatorStyle fallback) {
        for (CooldownIndicatorStyle style : VALUES) {
            // The comparison is exact and case-sensitive, and a null argument matches nothing, so
            // it yields the fallback.
            if (style.displayName.equals(displayName)) {
                return style;
            }
        }
        return fallback;
    }

    /** Display names in declaration order, for option widgets. */
    public static String[] displayNames() {
        String[] names = new String[VALUES.length];
        for (int i = 0; i < VALUES.length; i++) {
            names[i] = VALUES[i].displayName;
        }
        return names;
    }
}
