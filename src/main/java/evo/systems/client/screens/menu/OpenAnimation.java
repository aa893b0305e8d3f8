/*
 * Defines the selectable styles for how the menu appears when opened. Each constant carries its
 * display label, motion role and easing, and overrides only the channels it animates. The base
 * methods leave scale at 1 and offset at 0, and make alpha equal to progress. Callers ease a
 * progress value from 0 to 1 over durationMillis and read scaleX, scaleY, offsetY and alpha from
 * it; byLabel maps a label back to its constant.
 */
package evo.systems.client.screens.menu;

import evo.render.anim.EasingCurve;
import evo.systems.base.modules.hud.HudMetrics;
import evo.systems.base.theme.MotionRole;

import lombok.Getter;

/** How the interface settles in when opened. */
@Getter
public enum OpenAnimation {

    RISE("Rise", MotionRole.SETTLED, EasingCurve.BAKEK_SIZE, "Scales up a touch while rising into place") {
        // Scale runs linearly from RISE_SCALE to 1: at p = 0.5 it is 0.94 + 0.5 × 0.06 = 0.97,
        // while offsetY falls from 12 to 6.
        @Override public float scaleX(float p) { return RISE_SCALE + p * (FULL_SCALE - RISE_SCALE); }
        @Override public float scaleY(float p) { return scaleX(p); }
        @Override public float offsetY(float p) { return RISE_OFFSET * (FULL_PHASE - p); }
    },
    FADE("Fade", MotionRole.SLOW, EasingCurve.BAKEK_SIZE, "Opacity only, the window never moves"),
    POP("Pop", MotionRole.SLOW, EasingCurve.BAKEK, "Springs up from small with a soft overshoot") {
        @Override public float scaleX(float p) { return POP_SCALE + p * (FULL_SCALE - POP_SCALE); }
        @Override public float scaleY(float p) { return scaleX(p); }
        // Opacity leads the scale, since p × 1.6 already reaches 1 at p = 0.625.
        @Override public float alpha(float p) { return p * POP_ALPHA_LEAD; }
    },
    ZOOM("Zoom", MotionRole.SETTLED, EasingCurve.QUINTIC_OUT, "Settles toward the screen from oversized") {
        // Starts oversized at 1.12 and shrinks to 1 as p reaches 1.
        @Override public float scaleX(float p) { return ZOOM_SCALE + p * (FULL_SCALE - ZOOM_SCALE); }
        @Override public float scaleY(float p) { return scaleX(p); }
        @Override public float alpha(float p) { return p * ZOOM_ALPHA_LEAD; }
    },
    SLIDE("Slide", MotionRole.SLOW, EasingCurve.EXPO_OUT, "Slides up from below the centre") {
        @Override public float offsetY(float p) { return SLIDE_OFFSET * (FULL_PHASE - p); }
    },
    UNFOLD("Unfold", MotionRole.SETTLED, EasingCurve.BAKEK_PAGES, "Unfolds vertically like a drawer") {
        @Override public float scaleX(float p) { return UNFOLD_SCALE_X + p * (FULL_SCALE - UNFOLD_SCALE_X); }
        // Width and height open at different rates: at p = 0 the box is 0.92 wide and 0.35 tall,
        // which gives the vertical unfold.
        @Override public float scaleY(float p) { return UNFOLD_SCALE_Y + p * (FULL_SCALE - UNFOLD_SCALE_Y); }
        @Override public float alpha(float p) { return p * UNFOLD_ALPHA_LEAD; }
    };

    private static final float FULL_SCALE = 1f;
    private static final float FULL_PHASE = 1f;

    private static final float RISE_SCALE = 0.94f;
    private static final float RISE_OFFSET = 12f;
    private static final float POP_SCALE = 0.82f;
    private static final float POP_ALPHA_LEAD = 1.6f;
    private static final float ZOOM_SCALE = 1.12f;
    private static final float ZOOM_ALPHA_LEAD = 1.35f;
    private static final float SLIDE_OFFSET = 54f;
    private static final float UNFOLD_SCALE_X = 0.92f;
    private static final float UNFOLD_SCALE_Y = 0.35f;
    private static final float UNFOLD_ALPHA_LEAD = 1.45f;

    /** Cached once: {@link #values()} copies its array on every call. */
    private static final OpenAnimation[] VALUES = values();
    /**
     * Built from values() during class initialization, after every constant exists; labels() hands
     * out copies so callers cannot change this shared array.
     */
    private static final String[] LABELS = buildLabels();

    public static final OpenAnimation DEFAULT = RISE;

    private final String label;
    private final MotionRole role;
    private final EasingCurve easing;
    private final String description;

    OpenAnimation(String label, MotionRole role, EasingCurve easing, String description) {
        this.label = label;
        this.role = role;
        this.easing = easing;
        this.description = description;
    }

    public float scaleX(float progress) { return FULL_SCALE; }

    public float scaleY(float progress) { return FULL_SCALE; }

    public float offsetY(float progress) { return 0f; }

    /**
     * Default alpha is linear in progress; overrides multiply it by a lead factor.
     */
    public float alpha(float progress) { return progress; }

    /** Length of the animation for this style's motion role. */
    public float durationMillis() { return HudMetrics.motion(role); }

    public static String[] labels() { return LABELS.clone(); }

    /// Falls back to [#DEFAULT] when no label matches.
    public static OpenAnimation byLabel(String label) {
        // Comparison is exact and case-sensitive, so a null or unknown label falls back to
        // DEFAULT.
        for (OpenAnimation a : VALUES) if (a.label.equals(label)) return a;
        return DEFAULT;
    }

    private static String[] buildLabels() {
        OpenAnimation[] values = values();
        String[] labels = new String[values.length];
        for (int i = 0; i < values.length; i++) labels[i] = values[i].label;
        return labels;
    }
}
