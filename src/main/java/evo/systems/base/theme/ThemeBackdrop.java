/*
 * Describes an animated background by mode, intensity, speed and scale, and blends one backdrop
 * toward another for transitions.
 */
package evo.systems.base.theme;

public record ThemeBackdrop(ThemeBackdrop.Mode mode, float intensity, float speed, float scale) {

    public enum Mode {
        NONE,
        IRIDESCENCE,
        MAGMA,
        DIGITAL_RAIN,
        GRID_HORIZON,
        SINGULARITY,
        EMBER;

        /**
         * The shader id is the declaration position as a float, so NONE is 0 and EMBER is 6;
         * reordering the constants changes the id.
         */
        public float shaderId() {
            return ordinal();
        }
    }

    public static final float DEFAULT_INTENSITY = 0f;
    public static final float DEFAULT_SPEED = 1f;
    public static final float DEFAULT_SCALE = 1f;

    public static final ThemeBackdrop DEFAULT =
            new ThemeBackdrop(Mode.NONE, DEFAULT_INTENSITY, DEFAULT_SPEED, DEFAULT_SCALE);

    public ThemeBackdrop {
        if (mode == null) {
            throw new IllegalArgumentException("ThemeBackdrop mode must not be null");
        }
    }

    public static ThemeBackdrop of(Mode mode, float intensity, float speed, float scale) {
        return new ThemeBackdrop(mode, intensity, speed, scale);
    }

    /**
     * A backdrop with zero or negative intensity counts as inactive even when a mode is set.
     */
    public boolean isActive() {
        return mode != Mode.NONE && intensity > 0f;
    }

    public ThemeBackdrop withIntensity(float intensity) {
        return new ThemeBackdrop(mode, intensity, speed, scale);
    }

    public ThemeBackdrop lerp(ThemeBackdrop target, float percent) {
        // Across different modes the target mode takes over at once, speed and scale jump to the
        // target, and intensity fades in from 0. Within one mode all three blend linearly:
        // intensity 0.2 to 0.8 at percent 0.5 gives 0.5.
        if (mode != target.mode) {
            return new ThemeBackdrop(target.mode, target.intensity * percent, target.speed, target.scale);
        }
        return new ThemeBackdrop(
                mode,
                intensity + (target.intensity - intensity) * percent,
                speed + (target.speed - speed) * percent,
                scale + (target.scale - scale) * percent);
    }
}
