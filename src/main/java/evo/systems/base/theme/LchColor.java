/*
 * Converts between ARGB colours and OKLCh so callers can edit lightness, chroma and hue
 * perceptually, and computes WCAG contrast. Reading goes from sRGB to linear light, through
 * cube-rooted LMS, then OKLab, then polar LCh in toLch. Writing runs the reverse path in encode,
 * after of has shrunk chroma by binary search until fits places the colour inside sRGB. The with,
 * shift and scale editors copy what they need from the per-thread scratch array before calling of.
 * solveContrast searches lightness by calling of and contrastRatio.
 */
package evo.systems.base.theme;

import evo.util.color.Color;

/**
 * Perceptual colour maths on top of OKLCh.
 *
 * <p>The application works on ARGB {@link Color} values. Hue rotation, chroma editing and palette
 * transitions are performed in OKLCh. Hue is degrees in {@code [0, 360)}. Lightness is unit float
 * in {@code [0, 1]}. Chroma is a non-negative perceptual axis and is reduced to fit the sRGB gamut
 * by {@link #of}.</p>
 *
 * <p>Channel encoding is explicit: stored 8-bit channels are treated as sRGB and converted through
 * linear light for the OKLab transform.</p>
 *
 * <p>{@link #relativeLuminance} and {@link #contrastRatio} implement the WCAG 2.x contrast helpers
 * used by {@link PaletteGenerator} when deriving text colours that read against their surface.</p>
 *
 * <p><b>Thread-safety:</b> all methods are static. Internally {@link #toLch} uses a
 * {@link ThreadLocal} scratch buffer, so its result is only valid until the next call on the same
 * thread.</p>
 */
public final class LchColor {

    private static final float CHANNEL_MAX = 255f;

    private static final float SRGB_LINEAR_THRESHOLD = 0.04045f;
    private static final float SRGB_LINEAR_DIVISOR = 12.92f;
    private static final float SRGB_OFFSET = 0.055f;
    private static final float SRGB_SCALE = 1.055f;
    private static final float SRGB_EXPONENT = 2.4f;
    private static final float SRGB_INVERSE_EXPONENT = 0.41666666f;
    private static final float SRGB_ENCODE_THRESHOLD = 0.0031308f;

    private static final float LMS_L_R = 0.4122214708f;
    private static final float LMS_L_G = 0.5363325363f;
    private static final float LMS_L_B = 0.0514459929f;
    private static final float LMS_M_R = 0.2119034982f;
    private static final float LMS_M_G = 0.6806995451f;
    private static final float LMS_M_B = 0.1073969566f;
    private static final float LMS_S_R = 0.0883024619f;
    private static final float LMS_S_G = 0.2817188376f;
    private static final float LMS_S_B = 0.6299787005f;

    private static final float LAB_L_L = 0.2104542553f;
    private static final float LAB_L_M = 0.7936177850f;
    private static final float LAB_L_S = -0.0040720468f;
    private static final float LAB_A_L = 1.9779984951f;
    private static final float LAB_A_M = -2.4285922050f;
    private static final float LAB_A_S = 0.4505937099f;
    private static final float LAB_B_L = 0.0259040371f;
    private static final float LAB_B_M = 0.7827717662f;
    private static final float LAB_B_S = -0.8086757660f;

    private static final float RGB_R_L = 4.0767416621f;
    private static final float RGB_R_M = -3.3077115913f;
    private static final float RGB_R_S = 0.2309699292f;
    private static final float RGB_G_L = -1.2684380046f;
    private static final float RGB_G_M = 2.6097574011f;
    private static final float RGB_G_S = -0.3413193965f;
    private static final float RGB_B_L = -0.0041960863f;
    private static final float RGB_B_M = -0.7034186147f;
    private static final float RGB_B_S = 1.7076147010f;

    private static final float LUMA_RED = 0.2126f;
    private static final float LUMA_GREEN = 0.7152f;
    private static final float LUMA_BLUE = 0.0722f;
    private static final float CONTRAST_OFFSET = 0.05f;

    private static final float DEGREES = 57.295776f;
    private static final float RADIANS = 0.017453292f;
    private static final float FULL_TURN = 360f;
    private static final float HALF_TURN = 180f;

    private static final float GAMUT_EPSILON = 1.0e-4f;
    private static final int GAMUT_STEPS = 14;

    private static final float MIN_CHROMA = 0f;
    private static final float MAX_LIGHTNESS = 1f;
    private static final float MIN_LIGHTNESS = 0f;
    private static final float GREY_CHROMA_EPSILON = 1.0e-5f;

    /**
     * One three-slot array per thread holds lightness, chroma and hue, and every toLch call
     * overwrites it, so values needed across a second toLch call on the same thread must be copied
     * first.
     */
    private static final ThreadLocal<float[]> SCRATCH = ThreadLocal.withInitial(() -> new float[3]);

    private LchColor() {
    }

    public static float lightness(Color color) {
        return toLch(color)[0];
    }

    public static float chroma(Color color) {
        return toLch(color)[1];
    }

    public static float hue(Color color) {
        return toLch(color)[2];
    }

    /**
     * Lightness is clamped to [0, 1] and negative chroma is raised to 0. Hue is used as given,
     * since only its sine and cosine matter. For an out-of-gamut request, fourteen halvings bring
     * chroma to within requestedChroma / 16384 of the gamut edge, for example about 0.000018 for a
     * request of 0.3, while lightness and hue stay fixed.
     */
    public static Color of(float lightness, float chroma, float hueDegrees, int alpha) {
        float clampedLightness = clamp(lightness, MIN_LIGHTNESS, MAX_LIGHTNESS);
        float requestedChroma = Math.max(chroma, MIN_CHROMA);
        if (fits(clampedLightness, requestedChroma, hueDegrees)) {
            return encode(clampedLightness, requestedChroma, hueDegrees, alpha);
        }

        // Binary search for the largest chroma that still lies inside the sRGB gamut.
        float low = MIN_CHROMA;
        float high = requestedChroma;
        // low starts at chroma 0, a grey, and only ever moves to a chroma that fits. high only
        // moves to one that does not, so the returned low is always a chroma fits accepted.
        for (int i = 0; i < GAMUT_STEPS; i++) {
            float mid = (low + high) * 0.5f;
            if (fits(clampedLightness, mid, hueDegrees)) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return encode(clampedLightness, low, hueDegrees, alpha);
    }

    public static Color withLightness(Color color, float lightness) {
        float[] lch = toLch(color);
        return of(lightness, lch[1], lch[2], color.getAlpha());
    }

    public static Color withChroma(Color color, float chroma) {
        float[] lch = toLch(color);
        return of(lch[0], chroma, lch[2], color.getAlpha());
    }

    public static Color withHue(Color color, float hueDegrees) {
        float[] lch = toLch(color);
        return of(lch[0], lch[1], hueDegrees, color.getAlpha());
    }

    public static Color shiftHue(Color color, float degrees) {
        float[] lch = toLch(color);
        // The shifted hue is wrapped before use, e.g. hue 350 shifted by 30 gives 380, which
        // becomes 20.
        return of(lch[0], lch[1], normalizeHue(lch[2] + degrees), color.getAlpha());
    }

    public static Color scaleLightness(Color color, float amount) {
        float[] lch = toLch(color);
        // amount is added to lightness and of clamps the sum, so 0.9 plus 0.2 yields lightness
        // 1.0.
        return of(lch[0] + amount, lch[1], lch[2], color.getAlpha());
    }

    public static float normalizeHue(float degrees) {
        // Java's % keeps the sign of the dividend, so -30 % 360 is -30 and the branch lifts it to
        // 330, while 720 maps to 0.
        float normalized = degrees % FULL_TURN;
        return normalized < 0f ? normalized + FULL_TURN : normalized;
    }

    public static float hueDistance(float fromDegrees, float toDegrees) {
        // The result is the signed shortest rotation, between -180 and 180. From 350 to 10 the raw
        // delta -340 is below -180 and becomes +20.
        float delta = normalizeHue(toDegrees) - normalizeHue(fromDegrees);
        if (delta > HALF_TURN) {
            delta -= FULL_TURN;
        } else if (delta < -HALF_TURN) {
            delta += FULL_TURN;
        }
        return delta;
    }

    public static float relativeLuminance(Color color) {
        // Weights the linearised channels, not the stored 8-bit values, and ignores alpha. White
        // gives 1 and black gives 0.
        return LUMA_RED * decode(color.getRed())
                + LUMA_GREEN * decode(color.getGreen())
                + LUMA_BLUE * decode(color.getBlue());
    }

    public static float contrastRatio(Color a, Color b) {
        float la = relativeLuminance(a);
        float lb = relativeLuminance(b);
        float lighter = Math.max(la, lb);
        float darker = Math.min(la, lb);
        // Argument order doesn't matter. The 0.05 offset keeps the denominator above zero, so
        // black against white gives 1.05 / 0.05 = 21, the largest ratio, and two equal colours
        // give 1.
        return (lighter + CONTRAST_OFFSET) / (darker + CONTRAST_OFFSET);
    }

    /**
     * Only lightness changes, and chroma and hue are kept as far as of's gamut reduction allows.
     * The search moves away from the background: lighter when the colour is already at least as
     * luminous as the background, otherwise darker.
     */
    public static Color solveContrast(Color color, Color background, float minimumRatio) {
        if (contrastRatio(color, background) >= minimumRatio) {
            return color;
        }

        float[] lch = toLch(color);
        boolean preferLighter = relativeLuminance(color) >= relativeLuminance(background);
        float low = lch[0];
        float high = preferLighter ? MAX_LIGHTNESS : MIN_LIGHTNESS;
        // The extreme lightness, 1 or 0, is tried first, and of may cut chroma there to fit the
        // gamut. If even the extreme misses the ratio, it is returned as the nearest reachable
        // colour and no search runs.
        Color best = of(high, lch[1], lch[2], color.getAlpha());
        if (contrastRatio(best, background) < minimumRatio) {
            return best;
        }

        // Search for the lightness closest to the original that still meets the ratio.
        for (int i = 0; i < GAMUT_STEPS; i++) {
            float mid = (low + high) * 0.5f;
            Color candidate = of(mid, lch[1], lch[2], color.getAlpha());
            if (contrastRatio(candidate, background) >= minimumRatio) {
                best = candidate;
                high = mid;
            } else {
                low = mid;
            }
        }
        return best;
    }

    public static boolean isGrey(Color color) {
        // Chroma at or below 1e-5 counts as grey, a tolerance that absorbs float rounding.
        return chroma(color) <= GREY_CHROMA_EPSILON;
    }

    /**
     * Channels are linearised, mixed into LMS and cube-rooted, then mixed into OKLab L, a and b.
     * Chroma is the length of (a, b), and hue is its atan2 angle converted to degrees and wrapped
     * into [0, 360). For greys a and b are near 0, so the hue carries no meaning.
     */
    private static float[] toLch(Color color) {
        float r = decode(color.getRed());
        float g = decode(color.getGreen());
        float b = decode(color.getBlue());

        float lms1 = cubeRoot(LMS_L_R * r + LMS_L_G * g + LMS_L_B * b);
        float lms2 = cubeRoot(LMS_M_R * r + LMS_M_G * g + LMS_M_B * b);
        float lms3 = cubeRoot(LMS_S_R * r + LMS_S_G * g + LMS_S_B * b);

        float l = LAB_L_L * lms1 + LAB_L_M * lms2 + LAB_L_S * lms3;
        float a = LAB_A_L * lms1 + LAB_A_M * lms2 + LAB_A_S * lms3;
        float b2 = LAB_B_L * lms1 + LAB_B_M * lms2 + LAB_B_S * lms3;

        float[] lch = SCRATCH.get();
        lch[0] = l;
        lch[1] = (float) Math.sqrt(a * a + b2 * b2);
        lch[2] = normalizeHue((float) Math.atan2(b2, a) * DEGREES);
        return lch;
    }

    /**
     * Runs the same inverse path as encode but stops before clamping, so linear channels outside
     * [0, 1] are seen. The inline coefficients take OKLab back to cube-rooted LMS. Each channel
     * may overshoot by GAMUT_EPSILON to tolerate float error, and channel later clamps that
     * overshoot away.
     */
    private static boolean fits(float lightness, float chroma, float hueDegrees) {
        float hue = hueDegrees * RADIANS;
        float a = chroma * (float) Math.cos(hue);
        float b = chroma * (float) Math.sin(hue);

        float l1 = lightness + 0.3963377774f * a + 0.2158037573f * b;
        float m1 = lightness - 0.1055613458f * a - 0.0638541728f * b;
        float s1 = lightness - 0.0894841775f * a - 1.2914855480f * b;

        float l3 = cube(l1);
        float m3 = cube(m1);
        float s3 = cube(s1);

        float r = RGB_R_L * l3 + RGB_R_M * m3 + RGB_R_S * s3;
        float g = RGB_G_L * l3 + RGB_G_M * m3 + RGB_G_S * s3;
        float bl = RGB_B_L * l3 + RGB_B_M * m3 + RGB_B_S * s3;
        return inRange(r) && inRange(g) && inRange(bl);
    }

    private static boolean inRange(float value) {
        return value >= -GAMUT_EPSILON && value <= 1f + GAMUT_EPSILON;
    }

    private static Color encode(float lightness, float chroma, float hueDegrees, int alpha) {
        float hue = hueDegrees * RADIANS;
        float a = chroma * (float) Math.cos(hue);
        float b = chroma * (float) Math.sin(hue);

        float l1 = lightness + 0.3963377774f * a + 0.2158037573f * b;
        float m1 = lightness - 0.1055613458f * a - 0.0638541728f * b;
        float s1 = lightness - 0.0894841775f * a - 1.2914855480f * b;

        float l3 = cube(l1);
        float m3 = cube(m1);
        float s3 = cube(s1);

        int r = channel(RGB_R_L * l3 + RGB_R_M * m3 + RGB_R_S * s3);
        int g = channel(RGB_G_L * l3 + RGB_G_M * m3 + RGB_G_S * s3);
        int bl = channel(RGB_B_L * l3 + RGB_B_M * m3 + RGB_B_S * s3);
        return new Color(r, g, bl, alpha);
    }

    private static int channel(float linear) {
        // Applies the sRGB encoding curve, then clamps and rounds to 0..255, e.g. linear 1.0 gives
        // 1.055 - 0.055 = 1, which becomes 255.
        float encoded = linear <= SRGB_ENCODE_THRESHOLD
                ? linear * SRGB_LINEAR_DIVISOR
                : SRGB_SCALE * (float) Math.pow(linear, SRGB_INVERSE_EXPONENT) - SRGB_OFFSET;
        return Math.round(clamp(encoded, MIN_LIGHTNESS, MAX_LIGHTNESS) * CHANNEL_MAX);
    }

    private static float decode(int channel) {
        // Maps 0..255 to linear light in [0, 1], so 255 gives 1 and 0 gives 0.
        float c = channel / CHANNEL_MAX;
        return c <= SRGB_LINEAR_THRESHOLD
                ? c / SRGB_LINEAR_DIVISOR
                : (float) Math.pow((c + SRGB_OFFSET) / SRGB_SCALE, SRGB_EXPONENT);
    }

    private static float cubeRoot(float value) {
        // Non-positive input returns 0 rather than a negative root.
        return value <= 0f ? 0f : (float) Math.cbrt(value);
    }

    private static float cube(float value) {
        return value * value * value;
    }

    private static float clamp(float value, float min, float max) {
        return value < min ? min : value > max ? max : value;
    }
}
