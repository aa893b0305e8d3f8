/*
 * Describes how a theme's colours are chosen: polarity, a Harmony, tint, a contrast target and a
 * bitmask of locked ColorRoles, all in an immutable record. Each with-method returns a new record
 * with one field changed. withActiveHarmony also clears the two accent locks when the harmony
 * drives stops. lerp does not blend; it snaps from one palette to the other.
 */
package evo.systems.base.theme;

public record ThemePalette(
        boolean generated,
        ThemePalette.Polarity polarity,
        ThemePalette.Harmony harmony,
        float tint,
        float contrastTarget,
        int lockMask
) {
    public enum Polarity { DARK, LIGHT }

    /**
     * Each harmony carries a middle and an end accent offset; CUSTOM uses NaN for both and is the
     * only constant for which drivesStops returns false.
     */
    public enum Harmony {
        MONOCHROME(0f, 0f),
        ANALOGOUS(14f, 28f),
        COMPLEMENT(90f, 180f),
        TRIAD(120f, 240f),
        SPLIT(150f, 210f),
        CUSTOM(Float.NaN, Float.NaN);

        private final float middleOffset;
        private final float endOffset;

        Harmony(float middleOffset, float endOffset) {
            this.middleOffset = middleOffset;
            this.endOffset = endOffset;
        }

        public float middleOffset() {
            return middleOffset;
        }

        public float endOffset() {
            return endOffset;
        }

        public boolean drivesStops() {
            return this != CUSTOM;
        }
    }

    public static final float DEFAULT_TINT = 0.18f;
    public static final float DEFAULT_CONTRAST_TARGET = 7f;
    public static final float MIN_CONTRAST_TARGET = 3f;
    public static final float MAX_CONTRAST_TARGET = 12f;
    public static final int NO_LOCKS = 0;

    public static final ThemePalette DEFAULT = new ThemePalette(
            false, Polarity.DARK, Harmony.ANALOGOUS, DEFAULT_TINT, DEFAULT_CONTRAST_TARGET, NO_LOCKS
    );

    private static final float HALF = 0.5f;

    /**
     * Only the two enum fields are checked; tint, contrastTarget and lockMask are stored as given,
     * so contrastTarget is not clamped to the MIN and MAX constants here.
     */
    public ThemePalette {
        if (polarity == null) {
            throw new IllegalArgumentException("ThemePalette polarity must not be null");
        }
        if (harmony == null) {
            throw new IllegalArgumentException("ThemePalette harmony must not be null");
        }
    }

    public boolean locked(ColorRole role) {
        return (lockMask & bit(role)) != 0;
    }

    /**
     * Sets or clears the role's bit: with mask 0b1010, unlocking a role of ordinal 1 gives 0b1010
     * & ~0b0010 = 0b1000, while locking an already locked role leaves the mask unchanged.
     */
    public ThemePalette withLock(ColorRole role, boolean locked) {
        int next = locked ? (lockMask | bit(role)) : (lockMask & ~bit(role));
        return new ThemePalette(generated, polarity, harmony, tint, contrastTarget, next);
    }

    public ThemePalette withGenerated(boolean generated) {
        return new ThemePalette(generated, polarity, harmony, tint, contrastTarget, lockMask);
    }

    public ThemePalette withPolarity(Polarity polarity) {
        return new ThemePalette(generated, polarity, harmony, tint, contrastTarget, lockMask);
    }

    public ThemePalette withHarmony(Harmony harmony) {
        return new ThemePalette(generated, polarity, harmony, tint, contrastTarget, lockMask);
    }

    /**
     * For CUSTOM the locks stay as they were; for any other harmony ACCENT_MIDDLE and ACCENT_END
     * are unlocked along with the harmony change.
     */
    public ThemePalette withActiveHarmony(Harmony next) {
        ThemePalette palette = withHarmony(next);
        if (!next.drivesStops()) return palette;
        return palette
                .withLock(ColorRole.ACCENT_MIDDLE, false)
                .withLock(ColorRole.ACCENT_END, false);
    }

    public ThemePalette withTint(float tint) {
        return new ThemePalette(generated, polarity, harmony, tint, contrastTarget, lockMask);
    }

    public ThemePalette withContrastTarget(float contrastTarget) {
        return new ThemePalette(generated, polarity, harmony, tint, contrastTarget, lockMask);
    }

    public ThemePalette withLockMask(int lockMask) {
        return new ThemePalette(generated, polarity, harmony, tint, contrastTarget, lockMask);
    }

    /**
     * No field is blended: t below 0.5 returns this, and 0.5 or above returns o.
     */
    public ThemePalette lerp(ThemePalette o, float t) {
        return t < HALF ? this : o;
    }

    /**
     * Each ColorRole maps to the bit at its ordinal, so ordinal 3 gives 8.
     */
    private static int bit(ColorRole role) {
        return 1 << role.ordinal();
    }
}
