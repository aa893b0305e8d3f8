/*
 * Supplies alpha values for the fill and border drawn inside surfaces, chosen by SurfaceKind, plus
 * shared alpha constants.
 */
package evo.systems.base.theme;

import evo.render.SurfaceKind;

public final class SurfaceAlphas {
    public static final float PROGRESS_EPSILON = 0.001f;
    public static final float PROGRESS_FULL = 0.999f;
    public static final float NEUTRAL_TINT_ALPHA = 0.03f;
    public static final float REFRACTIVE_BORDER_ALPHA = 0.08f;

    private static final float CARD_FILL_ALPHA = 0.10f;
    private static final float ROW_FILL_ALPHA = 0.06f;
    private static final float CONTROL_FILL_ALPHA = 0.08f;
    private static final float CARD_TINT_RANGE = 0.34f;
    private static final float ROW_TINT_RANGE = 0.22f;
    private static final float CONTROL_TINT_RANGE = 0.26f;
    private static final float CARD_BORDER_ALPHA = 0.10f;
    private static final float ROW_BORDER_ALPHA = 0.06f;
    private static final float CONTROL_BORDER_ALPHA = 0.09f;

    private SurfaceAlphas() {
    }

    public static float innerFillAlpha(SurfaceKind surface, float appearance) {
        return switch (surface) {
            // Fill alpha grows with the size of appearance and ignores its sign: a card at
            // appearance -0.5 gets 0.10 + 0.5 × 0.34 = 0.27.
            case CARD -> CARD_FILL_ALPHA + Math.abs(appearance) * CARD_TINT_RANGE;
            case ROW -> ROW_FILL_ALPHA + Math.abs(appearance) * ROW_TINT_RANGE;
            // Every kind other than CARD and ROW, such as CONTROL or WINDOW, uses the control
            // values here and in innerBorderAlpha.
            default -> CONTROL_FILL_ALPHA + Math.abs(appearance) * CONTROL_TINT_RANGE;
        };
    }

    public static float innerBorderAlpha(SurfaceKind surface) {
        return switch (surface) {
            case CARD -> CARD_BORDER_ALPHA;
            case ROW -> ROW_BORDER_ALPHA;
            default -> CONTROL_BORDER_ALPHA;
        };
    }
}
