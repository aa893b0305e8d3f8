/*
 * An immutable bundle of two colours plus coverage and strength, in the float form a GlintStyle
 * paints with. of divides each Color channel by 255. signature hashes all eight floats, and
 * CustomGlintTexture compares the result to decide whether to repaint.
 */
package evo.render.glint;

import evo.util.color.Color;

/**
 * The two user colours a glint blends between, plus the coverage and strength tuning a {@link GlintStyle} reads
 * when it shades the glyph.
 *
 * <p>Channels are flat floats in {@code [0, 1]}. {@link #signature()} folds the fields into one value, letting the
 * texture upload be keyed on content rather than on a live reference.
 *
 * @param primaryRed red component of the primary colour, in {@code [0, 1]}
 * @param primaryGreen green component of the primary colour, in {@code [0, 1]}
 * @param primaryBlue blue component of the primary colour, in {@code [0, 1]}
 * @param secondaryRed red component of the secondary colour, in {@code [0, 1]}
 * @param secondaryGreen green component of the secondary colour, in {@code [0, 1]}
 * @param secondaryBlue blue component of the secondary colour, in {@code [0, 1]}
 * @param coverage coverage tuning passed through to the style
 * @param strength strength tuning passed through to the style
 */
public record GlintColors(
    float primaryRed,
    float primaryGreen,
    float primaryBlue,
    float secondaryRed,
    float secondaryGreen,
    float secondaryBlue,
    float coverage,
    float strength
) {

    /**
     * Flattens two {@link Color}s into the channel form a style consumes.
     *
     * @param primary the primary colour
     * @param secondary the secondary colour
     * @param coverage coverage tuning
     * @param strength strength tuning
     */
    public static GlintColors of(final Color primary, final Color secondary, final float coverage, final float strength) {
        // Each channel is divided by 255, so 255 becomes 1.0 and 128 about 0.502; coverage and
        // strength pass through unscaled.
        return new GlintColors(
            primary.getRed() * CHANNEL_SCALE,
            primary.getGreen() * CHANNEL_SCALE,
            primary.getBlue() * CHANNEL_SCALE,
            secondary.getRed() * CHANNEL_SCALE,
            secondary.getGreen() * CHANNEL_SCALE,
            secondary.getBlue() * CHANNEL_SCALE,
            coverage,
            strength
        );
    }

    /**
     * A value that shifts when any channel, the coverage, or the strength shifts.
     *
     * <p>Built from the float channels, so alpha never takes part.
     */
    public int signature() {
        // Raw float bits make the comparison bit-exact, so 0.0f and -0.0f give different
        // signatures. Each step multiplies the running value by 31 before adding the next field,
        // so swapping two fields' values changes the result; overflow simply wraps.
        int result = Float.floatToIntBits(this.primaryRed);
        result = 31 * result + Float.floatToIntBits(this.primaryGreen);
        result = 31 * result + Float.floatToIntBits(this.primaryBlue);
        result = 31 * result + Float.floatToIntBits(this.secondaryRed);
        result = 31 * result + Float.floatToIntBits(this.secondaryGreen);
        result = 31 * result + Float.floatToIntBits(this.secondaryBlue);
        result = 31 * result + Float.floatToIntBits(this.coverage);
        return 31 * result + Float.floatToIntBits(this.strength);
    }

    /**
     * A compile-time constant, so declaring it after of() does not affect when it is initialised.
     */
    private static final float CHANNEL_SCALE = 1.0f / 255.0f;
}
