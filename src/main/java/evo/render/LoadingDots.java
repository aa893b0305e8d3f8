/*
 * Animates three dots that pulse in size and alpha along a sine wave, with each dot lagging the
 * previous one. The dot size and the gap both come from the HUD extra-small spacing, and the cycle
 * length comes from the deliberate motion token. Timing reads FrameClock, so every instance on
 * screen pulses in step.
 */
package evo.render;

import evo.systems.base.modules.hud.HudMetrics;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.SpacingStep;
import evo.util.color.Color;
import evo.util.time.FrameClock;

public final class LoadingDots {
    private static final int DOT_COUNT = 3;
    private static final float DOT_PHASE_STEP = 0.18f;
    private static final float MIN_ALPHA = 0.25f;
    private static final float MAX_ALPHA = 1.0f;
    private static final float MIN_SCALE = 0.7f;
    private static final float MAX_SCALE = 1.0f;
    private static final float FULL_TURN = (float) (Math.PI * 2.0);
    private static final float CYCLE_MULTIPLIER = 3.0f;
    private static final float HALF = 0.5f;
    private static final float ONE = 1.0f;

    private LoadingDots() {
    }

    /**
     * With an extra-small spacing of 4, the width is 3 * 4 + 2 * 4 = 20.
     */
    public static float width() {
        return DOT_COUNT * dotSize() + (DOT_COUNT - 1) * gap();
    }

    public static float dotSize() {
        return HudMetrics.space(SpacingStep.XS);
    }

    private static float gap() {
        return HudMetrics.space(SpacingStep.XS);
    }

    public static void render(EvoGraphics graphics, float x, float y, Color color, float alphaMultiplier) {
        float size = dotSize();
        float spacing = size + gap();
        // One full pulse lasts three deliberate motion durations, in the same unit
        // FrameClock.elapsedMillis returns.
        float cycle = HudMetrics.motion(MotionRole.DELIBERATE) * CYCLE_MULTIPLIER;
        double elapsed = FrameClock.elapsedMillis();
        // Phase runs from 0 up to just below 1 across each cycle.
        double phase = (elapsed % cycle) / cycle;

        for (int i = 0; i < DOT_COUNT; ++i) {
            // Sine is mapped from -1..1 to 0..1, and each later dot lags the one before it by 0.18
            // of a cycle.
            float pulse = (float) ((Math.sin((phase - i * DOT_PHASE_STEP) * FULL_TURN) + ONE) * HALF);
            float scale = MIN_SCALE + (MAX_SCALE - MIN_SCALE) * pulse;
            float alpha = (MIN_ALPHA + (MAX_ALPHA - MIN_ALPHA) * pulse) * alphaMultiplier;
            float dotSize = size * scale;
            // Shrunk dots stay centered in their fixed slot, so the total width never changes.
            float dotX = x + i * spacing + (size - dotSize) * HALF;
            // The y argument is the vertical center line of the dots, not their top.
            float dotY = y - dotSize * HALF;

            graphics.drawSurface(SurfaceKind.ACCENT, dotX, dotY, dotSize, dotSize,
                    RadiusFactory.dot(dotSize), color.getRGBWithAlpha(alpha));
        }
    }

    /**
     * Not used by render here, which shapes each dot with RadiusFactory.dot.
     */
    public static RadiusRole shape() {
        return RadiusRole.CHIP;
    }
}
