/*
 * An easing curve in the (time, start, change, duration) form: ease returns start at time 0 and
 * start + change at time duration, shaped in between. The constants cover the curves the code
 * names; generate builds a CSS-style cubic Bezier through (0,0), (x1,y1), (x2,y2) and (1,1).
 */
package evo.render.anim;

@FunctionalInterface
public interface EasingCurve {

    float ease(float time, float start, float change, float duration);

    EasingCurve CUBIC_IN = (t, b, c, d) -> {
        float p = t / d;
        return c * p * p * p + b;
    };

    EasingCurve CUBIC_OUT = (t, b, c, d) -> {
        float p = t / d - 1f;
        return c * (p * p * p + 1f) + b;
    };

    EasingCurve QUINTIC_OUT = (t, b, c, d) -> {
        float p = t / d - 1f;
        return c * (p * p * p * p * p + 1f) + b;
    };

    EasingCurve EXPO_OUT = (t, b, c, d) ->
            t >= d ? b + c : c * (1f - (float) Math.pow(2.0, -10.0 * t / d)) + b;

    EasingCurve SINE_OUT = (t, b, c, d) -> c * (float) Math.sin(t / d * (Math.PI / 2.0)) + b;

    EasingCurve SINE_IN_OUT = (t, b, c, d) -> -c / 2f * ((float) Math.cos(Math.PI * t / d) - 1f) + b;

    EasingCurve BACK_OUT = (t, b, c, d) -> {
        float s = 1.70158f;
        float p = t / d - 1f;
        return c * (p * p * ((s + 1f) * p + s) + 1f) + b;
    };

    /** Soft overshoot used by the pop-in motions. */
    EasingCurve BAKEK = generate(0.34, 1.36, 0.64, 1.0);
    /** Gentle settle without overshoot, used for size changes. */
    EasingCurve BAKEK_SIZE = generate(0.22, 1.0, 0.36, 1.0);
    /** Quick start and long tail, used for page changes. */
    EasingCurve BAKEK_PAGES = generate(0.16, 1.0, 0.3, 1.0);

    static EasingCurve generate(double x1, double y1, double x2, double y2) {
        return (t, b, c, d) -> {
            double x = d <= 0f ? 1.0 : Math.clamp(t / d, 0.0, 1.0);
            return b + c * (float) bezierY(solveBezierT(x, x1, x2), y1, y2);
        };
    }

    private static double bezier(double u, double p1, double p2) {
        double inv = 1.0 - u;
        return 3.0 * inv * inv * u * p1 + 3.0 * inv * u * u * p2 + u * u * u;
    }

    private static double bezierY(double u, double y1, double y2) {
        return bezier(u, y1, y2);
    }

    /** Finds the curve parameter whose x equals the given x by bisection; x(u) is monotonic for x1, x2 in [0, 1]. */
    private static double solveBezierT(double x, double x1, double x2) {
        double lo = 0.0;
        double hi = 1.0;
        for (int i = 0; i < 40; i++) {
            double mid = (lo + hi) * 0.5;
            if (bezier(mid, x1, x2) < x) lo = mid;
            else hi = mid;
        }
        return (lo + hi) * 0.5;
    }
}
