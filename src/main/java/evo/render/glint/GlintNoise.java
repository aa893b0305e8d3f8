/*
 * Builds every glint pattern from stateless, deterministic functions. hash turns a wrapped lattice
 * cell and seed into a value in [0, 1). valueNoise smooths those hashes across cells, and fbm
 * stacks octaves of valueNoise. sparkles uses hashes both to choose which cells hold a star and to
 * jitter its position. wave, band and streaks shape cosine stripes. hue maps a wheel position to
 * RGB. Whole-number frequencies and lattice wrapping keep each pattern tileable over the unit
 * square.
 */
package evo.render.glint;

import net.minecraft.util.Mth;

/**
 * The deterministic pattern primitives glint styles are assembled from.
 *
 * <p>Everything here is a pure function of its inputs: the same UV, seed, and parameters always produce the same
 * value.
 */
public final class GlintNoise {

    /** One full cycle, in radians. */
    public static final float TAU = (float) (2.0 * Math.PI);

    private static final int HASH_STRIDE_X = 0x165667B1;
    private static final int HASH_STRIDE_Y = 0x27D4EB2F;
    private static final int HASH_STRIDE_SEED = 1274126177;
    private static final int HASH_MIX_A = 0x85EBCA6B;
    private static final int HASH_MIX_B = 0xC2B2AE35;
    private static final int HASH_SHIFT_A = 15;
    private static final int HASH_SHIFT_B = 13;
    private static final int HASH_SHIFT_C = 16;
    /**
     * Shifting the mixed int right by 8 keeps its top 24 bits, and scaling by 2^-24 maps them onto
     * [0, 1) without float rounding ever reaching 1.
     */
    private static final int HASH_UNSIGNED_SHIFT = 8;
    private static final float HASH_NORMALIZER = 1.0f / (1 << 24);

    /** Direction frequencies of the three streak bands. */
    private static final float STREAK_PRIMARY_FREQUENCY_U = 1.0f;
    /**
     * All frequencies are whole numbers, so each band repeats a whole number of times across the
     * unit square and the streaks tile.
     */
    private static final float STREAK_PRIMARY_FREQUENCY_V = 4.0f;
    private static final float STREAK_SECONDARY_FREQUENCY_U = 4.0f;
    private static final float STREAK_SECONDARY_FREQUENCY_V = -1.0f;
    private static final float STREAK_DETAIL_FREQUENCY_U = 2.0f;
    private static final float STREAK_DETAIL_FREQUENCY_V = 8.0f;

    private static final float STREAK_SECONDARY_PHASE = 1.3f;
    private static final float STREAK_DETAIL_PHASE = 2.1f;
    private static final float STREAK_BAND_SHARPNESS = 3.0f;
    private static final float STREAK_DETAIL_SHARPNESS = 6.0f;
    /**
     * The three weights add up to 1.35, which is why streaks clamps its sum.
     */
    private static final float STREAK_PRIMARY_WEIGHT = 0.55f;
    private static final float STREAK_SECONDARY_WEIGHT = 0.45f;
    private static final float STREAK_DETAIL_WEIGHT = 0.35f;

    /** Where a sparkle sits inside its cell: jittered, but kept inside the cell. */
    private static final float CELL_JITTER_RANGE = 0.7f;
    /**
     * Base 0.15 plus up to 0.7 keeps each star in [0.15, 0.85) of its cell, away from the edges.
     */
    private static final float CELL_JITTER_BASE = 0.15f;
    /**
     * A radius of 1 gives the 3x3 search. Stars two cells away sit at least 1.15 cells off, so a
     * pointRadius up to 1.15 is never clipped.
     */
    private static final int CELL_NEIGHBOURHOOD = 1;
    /**
     * Seed offsets give the x and y jitter fields their own hashes, independent of the presence
     * hash.
     */
    private static final int CELL_SEED_OFFSET_X = 7919;
    private static final int CELL_SEED_OFFSET_Y = 104729;

    /**
     * The colour wheel is split into six linear ramps between the primary and secondary hues.
     */
    private static final float HUE_SECTORS = 6.0f;

    private GlintNoise() {
    }

    /**
     * A seeded hash of a lattice cell. Cell coordinates wrap by {@code cells}, so the field tiles.
     *
     * @param x cell x
     * @param y cell y
     * @param cells lattice resolution the coordinates wrap at
     * @param seed selects an independent field
     * @return uniform in {@code [0, 1)}
     */
    public static float hash(final int x, final int y, final int cells, final int seed) {
        int r;

        // floorMod wraps negatives too: with cells = 8, cell -1 hashes like cell 7. cells must be
        // positive, since floorMod by zero throws ArithmeticException. Integer overflow in the
        // products only wraps.
        r = Math.floorMod(x, cells) * HASH_STRIDE_X
            + Math.floorMod(y, cells) * HASH_STRIDE_Y
            + seed * HASH_STRIDE_SEED;
        // Each xor-shift then multiply spreads every input bit across the word, so neighbouring
        // cells get unrelated values.
        r = (r ^ r >>> HASH_SHIFT_A) * HASH_MIX_A;
        r = (r ^ r >>> HASH_SHIFT_B) * HASH_MIX_B;
        r = r ^ r >>> HASH_SHIFT_C;

        return (r >>> HASH_UNSIGNED_SHIFT) * HASH_NORMALIZER;
    }

    /**
     * A full cosine cycle mapped onto {@code [0, 1]}. The primitive of every stripe pattern.
     *
     * @param phase cycle position, in radians
     * @return in {@code [0, 1]}
     */
    public static float wave(final float phase) {
        // wave(0) = 1, wave(π) = 0, wave(π/2) = 0.5.
        return 0.5f + 0.5f * Mth.cos(phase);
    }

    /**
     * A cosine band tilted by a direction {@code (freqU, freqV)}, sharpened into a streak.
     *
     * @param u domain coordinate
     * @param v domain coordinate
     * @param freqU cycles along u per unit domain
     * @param freqV cycles along v per unit domain
     * @param phase phase offset, letting several bands offset one another
     * @param exponent pushes the wave toward zero for sharper troughs between bands
     * @return in {@code [0, 1]}
     */
    public static float band(final float u, final float v, final float freqU, final float freqV, final float phase, final float exponent) {
        // For u = 0.25, v = 0, freqU = 1, freqV = 0, phase 0, exponent 3: the angle is π/2, wave
        // gives 0.5, and the result is 0.125.
        return pow(wave(TAU * (freqU * u + freqV * v) + phase), exponent);
    }

    /**
     * Float power via {@link Math#pow}.
     *
     * @param base value to raise
     * @param exponent exponent
     */
    public static float pow(final float base, final float exponent) {
        return (float) Math.pow(base, exponent);
    }

    /**
     * Hatched streaks: a weighted sum of two crossed bands and a finer detail band, clamped to {@code [0, 1]}.
     *
     * @param u domain coordinate
     * @param v domain coordinate
     * @return brightness factor in {@code [0, 1]}
     */
    public static float streaks(final float u, final float v) {
        final float primary = band(u, v, STREAK_PRIMARY_FREQUENCY_U, STREAK_PRIMARY_FREQUENCY_V, 0.0f, STREAK_BAND_SHARPNESS);
        final float secondary = band(u, v, STREAK_SECONDARY_FREQUENCY_U, STREAK_SECONDARY_FREQUENCY_V, STREAK_SECONDARY_PHASE, STREAK_BAND_SHARPNESS);
        final float detail = band(u, v, STREAK_DETAIL_FREQUENCY_U, STREAK_DETAIL_FREQUENCY_V, STREAK_DETAIL_PHASE, STREAK_DETAIL_SHARPNESS);

        // With every band at 1 the weighted sum reaches 1.35, so the clamp caps bright crossings
        // at 1.
        return Mth.clamp(primary * STREAK_PRIMARY_WEIGHT + secondary * STREAK_SECONDARY_WEIGHT + detail * STREAK_DETAIL_WEIGHT, 0.0f, 1.0f);
    }

    /**
     * Smoothly interpolated value noise: hashed lattice corners blended with a cubic ease, giving a slow swell
     * rather than {@link #hash}'s blocky steps. The hash wraps corner indices by {@code cells}, so the noise tiles
     * over the unit domain.
     *
     * @param u domain coordinate
     * @param v domain coordinate
     * @param cells lattice resolution across the unit domain
     * @param seed selects an independent field
     * @return in {@code [0, 1)}
     */
    public static float valueNoise(final float u, final float v, final int cells, final int seed) {
        final float x = u * cells;
        final float y = v * cells;
        // Mth.floor rounds toward negative infinity, so negative coordinates still pick the cell
        // to their lower left and the fraction stays in [0, 1).
        final int x0 = Mth.floor(x);
        final int y0 = Mth.floor(y);
        // For u = 0.3, cells = 4: x = 1.2, x0 = 1, fraction 0.2, eased to 0.104.
        final float tx = smoothstep(x - x0);
        final float ty = smoothstep(y - y0);

        // The +1 corners pass through hash's wrap, so the last cell blends back into cell 0 and
        // the noise has no seam at u = 1.
        final float top = Mth.lerp(tx, hash(x0, y0, cells, seed), hash(x0 + 1, y0, cells, seed));
        final float bottom = Mth.lerp(tx, hash(x0, y0 + 1, cells, seed), hash(x0 + 1, y0 + 1, cells, seed));

        return Mth.lerp(ty, top, bottom);
    }

    /**
     * Fractal Brownian motion: octaves of {@link #valueNoise}, each doubling the lattice and halving the
     * amplitude, normalised back to {@code [0, 1]}. The sum stays tileable because each octave loops its own
     * lattice over the unit domain.
     *
     * @param u domain coordinate
     * @param v domain coordinate
     * @param octaves layer count, at least one
     * @param baseCells the first octave's lattice resolution across the unit domain
     * @param seed selects an independent field
     * @return in {@code [0, 1)}
     */
    public static float fbm(final float u, final float v, final int octaves, final int baseCells, final int seed) {
        float sum = 0.0f;
        float amplitude = 1.0f;
        float norm = 0.0f;
        int cells = baseCells;

        // Three octaves sum amplitudes 1 + 0.5 + 0.25 = 1.75, which norm divides out. With zero
        // octaves norm stays 0 and the result is NaN.
        for (int octave = 0; octave < octaves; octave++) {
            // seed + octave gives each octave its own field, so the layers do not simply repeat
            // one another.
            sum += valueNoise(u, v, cells, seed + octave) * amplitude;
            norm += amplitude;
            amplitude *= 0.5f;
            cells <<= 1;
        }

        return sum / norm;
    }

    /**
     * Star-shaped sparkle: one falloff peak per qualifying cell on a jittered point, combined with {@code max}.
     * Squaring the raw falloff collapses it to a small bright core.
     *
     * <p>Only cells whose {@link #hash} exceeds {@code threshold} host a star; the 3x3 search covers the points of
     * the neighbouring cells.
     *
     * @param u domain coordinate
     * @param v domain coordinate
     * @param cells cell-grid resolution across the unit domain
     * @param pointRadius spatial radius of each star, in cell units
     * @param threshold presence cutoff in {@code [0, 1]}; only cells above it host a star
     * @param seed selects an independent field
     * @return brightness factor in {@code [0, 1]}
     */
    public static float sparkles(final float u, final float v, final int cells, final float pointRadius, final float threshold, final int seed) {
        final float cx = u * cells;
        final float cy = v * cells;
        final int cellX = Mth.floor(cx);
        final int cellY = Mth.floor(cy);

        float brightness = 0.0f;

        for (int dy = -CELL_NEIGHBOURHOOD; dy <= CELL_NEIGHBOURHOOD; dy++) {
            for (int dx = -CELL_NEIGHBOURHOOD; dx <= CELL_NEIGHBOURHOOD; dx++) {
                final int x = cellX + dx;
                final int y = cellY + dy;

                // With threshold 0.9, about one cell in ten hosts a star; threshold 1 or more
                // hides them all.
                if (hash(x, y, cells, seed) <= threshold) {
                    continue;
                }

                final float sx = x + CELL_JITTER_BASE + hash(x, y, cells, seed + CELL_SEED_OFFSET_X) * CELL_JITTER_RANGE;
                final float sy = y + CELL_JITTER_BASE + hash(x, y, cells, seed + CELL_SEED_OFFSET_Y) * CELL_JITTER_RANGE;
                // Distance is measured in units of pointRadius, so falloff is 1 at the star's
                // centre and reaches 0 at its radius.
                final float ex = (cx - sx) / pointRadius;
                final float ey = (cy - sy) / pointRadius;
                final float falloff = 1.0f - Mth.sqrt(ex * ex + ey * ey);

                if (falloff > 0.0f) {
                    // Combining with max rather than a sum keeps overlapping stars at 1 or below.
                    // Squaring sharpens the peak: a falloff of 0.5 becomes 0.25.
                    brightness = Math.max(brightness, falloff * falloff);
                }
            }
        }

        return brightness;
    }

    /**
     * Cubic Hermite easing on {@code [0, 1]}: zero slope at both ends, so lattice cells blend without visible seams.
     *
     * @param t position in {@code [0, 1]}
     * @return eased position in {@code [0, 1]}
     */
    public static float smoothstep(final float t) {
        // smoothstep(0) = 0, smoothstep(0.5) = 0.5, smoothstep(1) = 1, with zero slope at both
        // ends.
        return t * t * (3.0f - 2.0f * t);
    }

    /**
     * A fully saturated, full-value hue, written into {@code rgb}.
     *
     * <p>Only the fractional part of {@code hue} counts, so any value maps back around the colour wheel.
     *
     * @param hue position around the colour wheel, one full turn per unit
     * @param rgb buffer receiving the three channels, in {@code [0, 1]}
     */
    public static void hue(final float hue, final float[] rgb) {
        // Only the fraction survives: hue 0.25 gives sector 1.5, and hue -0.25 wraps to 0.75,
        // giving sector 4.5.
        final float sector = (hue - Mth.floor(hue)) * HUE_SECTORS;
        final int step = Mth.floor(sector);
        final float rise = sector - step;
        final float fall = 1.0f - rise;

        // Sector 1.5 gives step 1 with rise and fall both 0.5, so rgb becomes (0.5, 1, 0); sector
        // 4.5 gives (0.5, 0, 1).
        switch (step) {
            case 0 -> set(rgb, 1.0f, rise, 0.0f);
            case 1 -> set(rgb, fall, 1.0f, 0.0f);
            case 2 -> set(rgb, 0.0f, 1.0f, rise);
            case 3 -> set(rgb, 0.0f, fall, 1.0f);
            case 4 -> set(rgb, rise, 0.0f, 1.0f);
            // Sector 5 lands here, ramping from magenta back to red.
            default -> set(rgb, 1.0f, 0.0f, fall);
        }
    }

    /**
     * rgb must have at least three elements; only indices 0 to 2 are written.
     */
    private static void set(final float[] rgb, final float red, final float green, final float blue) {
        rgb[0] = red;
        rgb[1] = green;
        rgb[2] = blue;
    }
}
