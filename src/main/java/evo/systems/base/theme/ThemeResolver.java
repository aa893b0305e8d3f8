/*
 * Turns a Theme plus glass progress and frost, refraction and tint overrides into flat per-surface
 * tables and scalar fields that renderers read by enum ordinal. One shared instance is built when
 * the class loads, seeded from Theme.DARK, and rebuilt in place by resolveCurrent. Every accessor
 * just returns what the last resolve stored, so values for a new theme or progress appear only
 * after resolving again. Inside resolve the scalars are copied first, then role radii and corner
 * weights are rebuilt, and only then are the per-role tables filled, because rim colours read the
 * corner weights computed just before.
 */
package evo.systems.base.theme;

import evo.render.CornerRadii;
import evo.render.SurfaceKind;
import evo.util.color.Color;

import net.minecraft.util.Mth;

/**
 * Resolved parameters for the active theme.
 *
 * <p>Mixes the {@link Theme} values with the glass progress and the frost, refraction and tint overrides, and stores
 * the results in direct-indexed tables so renderers read compact values instead of walking the theme.</p>
 */
public final class ThemeResolver {

    /**
     * Cached enum value arrays let stored ordinals map back to constants without the new array
     * each values() call returns.
     */
    private static final SurfaceKind[] ROLES = SurfaceKind.values();
    private static final RadiusRole[] RADIUS_ROLES = RadiusRole.values();
    private static final int ROLE_COUNT = ROLES.length;
    /**
     * Every surface role owns four rim colours, laid out in rimColor at role ordinal times four
     * plus the corner index.
     */
    private static final int CORNER_COUNT = 4;

    /**
     * Corner indices run counter-clockwise on screen, where y grows downward, from top-left; they
     * index CORNER_DIR_X/Y and are the corner argument of rimColor.
     */
    public static final int CORNER_TOP_LEFT = 0;
    public static final int CORNER_BOTTOM_LEFT = 1;
    public static final int CORNER_BOTTOM_RIGHT = 2;
    public static final int CORNER_TOP_RIGHT = 3;

    /**
     * Each corner direction is a unit diagonal with components of magnitude 1/sqrt(2), so its dot
     * product with a unit axis lies in [-1, 1].
     */
    private static final float CORNER_UNIT = 0.70710677f;
    private static final float[] CORNER_DIR_X = {-CORNER_UNIT, -CORNER_UNIT, CORNER_UNIT, CORNER_UNIT};
    private static final float[] CORNER_DIR_Y = {-CORNER_UNIT, CORNER_UNIT, CORNER_UNIT, -CORNER_UNIT};

    private static final SurfaceKind.GlassTier[] TIERS = SurfaceKind.GlassTier.values();

    private static final float DEG_TO_RAD = 0.017453292f;
    /**
     * Floor for the largest corner projection, so the normalising division in resolveCornerWeights
     * never divides by zero.
     */
    private static final float MIN_AXIS_PROJECTION = 1.0e-4f;
    private static final float HALF = 0.5f;
    /**
     * Also used in relativeLuma to bring 0..255 channels down to 0..1.
     */
    private static final float ALPHA_SCALE = 255f;
    private static final int ALPHA_SHIFT = 24;
    private static final int RED_SHIFT = 16;
    private static final int GREEN_SHIFT = 8;
    private static final int CHANNEL_MASK = 0xFF;
    /**
     * Tint may go negative, unlike frost and refraction, which are kept in 0..1.
     */
    private static final float MIN_TINT = -1f;
    private static final float MAX_TINT = 1f;
    private static final float MIN_UNIT = 0f;
    private static final float MAX_UNIT = 1f;
    private static final float MILLIS_PER_SECOND = 1000f;
    private static final float LUMA_RED = 0.2126f;
    private static final float LUMA_GREEN = 0.7152f;
    private static final float LUMA_BLUE = 0.0722f;

    private static final ThemeResolver CURRENT = new ThemeResolver();

    /**
     * Per-role tables, all indexed by SurfaceKind ordinal and overwritten on every resolve.
     */
    private final float[] fillAlpha = new float[ROLE_COUNT];
    private final float[] borderAlpha = new float[ROLE_COUNT];
    private final float[] radiusScale = new float[ROLE_COUNT];
    private final float[] neonIntensity = new float[ROLE_COUNT];
    private final float[] neonRadius = new float[ROLE_COUNT];
    /**
     * Holds tier ordinals; glassTier maps them back through TIERS.
     */
    private final int[] glassTier = new int[ROLE_COUNT];
    /**
     * Packed ARGB rim colours; roles whose neon intensity is not positive get 0 at all four
     * corners.
     */
    private final int[] rimColor = new int[ROLE_COUNT * CORNER_COUNT];
    /**
     * Per-corner gradient position in 0..1, shared by all roles and rebuilt before the role loop
     * runs.
     */
    private final float[] cornerWeight = new float[CORNER_COUNT];
    /**
     * Indexed by RadiusRole ordinal; a null roleRadiusShape entry marks a role whose shapes have
     * never been built.
     */
    private final float[] roleRadius = new float[RadiusRole.COUNT];
    private final CornerRadii[] roleRadiusShape = new CornerRadii[RadiusRole.COUNT];
    private final CornerRadii[] roleRadiusTop = new CornerRadii[RadiusRole.COUNT];
    private final CornerRadii[] roleRadiusBottom = new CornerRadii[RadiusRole.COUNT];
    private final CornerRadii[] roleRadiusLeft = new CornerRadii[RadiusRole.COUNT];
    private final CornerRadii[] roleRadiusRight = new CornerRadii[RadiusRole.COUNT];

    private float glassProgress;
    private float tint;
    private float frost;
    private float refraction;

    private float bevelDepth;
    private float bevelWidth;
    private float rimGain;

    private float sweepPhase;
    private float sweepLength;
    private float sweepIntensity;

    private float glassContrast;
    private float glassTextLuma;
    private float glassSpecular;
    private float glassLightX;
    private float glassLightY;
    private float glassDispersion;
    private float glassDepth;

    private float borderThickness;
    private float dividerAlpha;
    private float squircleExponent;
    private float shadowSoftness;
    private float shadowAlpha;
    private float hoverLift;
    private float animationSpeed;
    private float glowExponent;
    private float activeGlowIntensity;
    private float activeGlowRadius;
    private float textGlowRadius;
    private float textGlowIntensity;
    private int textGlowColor;

    private float radiusPanel;
    private float radiusPanelLarge;
    private float radiusInner;
    private float radiusChip;

    private int accentStart;
    private int accentEnd;

    /**
     * Resolving with zero overrides at construction means every accessor has a value before the
     * first resolveCurrent call.
     */
    private ThemeResolver() {
        resolve(Theme.DARK, 0.0f, 0.0f, 0.0f, 0.0f);
    }

    public static ThemeResolver current() {
        return CURRENT;
    }

    public static void resolveCurrent(
            Theme background, float glassProgress, float frostOverride, float refractionOverride, float tintOverride) {
        CURRENT.resolve(background, glassProgress, frostOverride, refractionOverride, tintOverride);
    }

    public void resolve(Theme background, float glassProgress, float frostOverride, float refractionOverride,
            float tintOverride) {
        ThemeGeometry geometry = background.getGeometry();
        ThemeEffects effects = background.getEffects();
        ThemeGlass glass = background.getGlass();
        AccentRamp accent = background.getAccent();

        this.glassProgress = glassProgress;
        // Each override is added to the theme value and the sum is clamped: theme tint 0.8 plus
        // override 0.5 gives 1.0. glassProgress is stored unclamped.
        this.tint = Mth.clamp(glass.tint() + tintOverride, MIN_TINT, MAX_TINT);
        this.frost = Mth.clamp(glass.frost() + frostOverride, MIN_UNIT, MAX_UNIT);
        this.refraction = Mth.clamp(glass.refraction() + refractionOverride, MIN_UNIT, MAX_UNIT);

        this.bevelDepth = glass.bevelDepth();
        this.bevelWidth = glass.bevelWidth();
        this.rimGain = glass.rimGain();

        this.sweepLength = effects.sweepLength();
        this.sweepIntensity = effects.sweepIntensity();
        // The phase is sampled from the wall clock at resolve time, so it advances only when
        // resolve runs again.
        this.sweepPhase = resolveSweepPhase(effects.sweepSpeed());

        this.glassContrast = glass.contrast();
        this.glassSpecular = glass.specular();
        this.glassDispersion = glass.dispersion();
        this.glassDepth = glass.depth();
        this.glassTextLuma = relativeLuma(background.getBaseWhite());
        // The light angle in degrees becomes a unit direction; 90 degrees gives (0, 1).
        float lightRadians = glass.lightAngle() * DEG_TO_RAD;
        this.glassLightX = Mth.cos(lightRadians);
        this.glassLightY = Mth.sin(lightRadians);

        this.borderThickness = geometry.borderThickness();
        this.dividerAlpha = geometry.dividerAlpha();
        this.squircleExponent = geometry.squircleExponent();
        this.shadowSoftness = effects.shadowSoftness();
        this.shadowAlpha = effects.shadowAlpha();
        this.hoverLift = effects.hoverLift();
        this.animationSpeed = effects.animationSpeed();
        this.glowExponent = effects.glowExponent();
        this.activeGlowIntensity = effects.activeGlowIntensity();
        this.activeGlowRadius = effects.activeGlowRadius();
        this.textGlowRadius = effects.textGlowRadius();
        this.textGlowIntensity = effects.textGlowIntensity();
        this.textGlowColor = effects.textGlowColor().getRGB();

        // Fixed base radii are multiplied by the geometry scale: a scale of 1.5 gives panel 6,
        // large panel 12, and inner and chip 4.5.
        float radius = geometry.radiusScale();
        this.radiusPanel = 4.0f * radius;
        this.radiusPanelLarge = 8.0f * radius;
        this.radiusInner = 3.0f * radius;
        this.radiusChip = 3.0f * radius;

        this.accentStart = accent.start().getRGB();
        this.accentEnd = accent.end().getRGB();

        // Corner weights must be computed here, before the role loop that reads them.
        resolveRoleRadii(geometry);
        resolveCornerWeights(effects.gradientBorderAngle());

        boolean gradientBorder = effects.gradientBorder();
        float topAlpha = effects.rimTopAlpha();
        float bottomAlpha = effects.rimBottomAlpha();

        for (int i = 0; i < ROLE_COUNT; ++i) {
            SurfaceKind role = ROLES[i];
            // Uses the clamped tint set above, so the tint must be resolved before this loop.
            fillAlpha[i] = SurfaceAlphas.innerFillAlpha(role, tint) * glass.fillAlphaScale();
            borderAlpha[i] = SurfaceAlphas.innerBorderAlpha(role) * glass.borderAlphaScale();
            radiusScale[i] = geometry.radiusScale(role);
            glassTier[i] = glass.tier(role).ordinal();

            float neon = effects.neonIntensity(role);
            neonIntensity[i] = neon;
            // Every role receives the same neon radius; the table just keeps the per-role accessor
            // shape.
            neonRadius[i] = effects.neonRadius();

            int corner = i * CORNER_COUNT;
            for (int cornerIndex = 0; cornerIndex < CORNER_COUNT; ++cornerIndex) {
                // Without neon the rim is fully transparent, and no ramp lookup is made.
                if (neon <= 0.0f) {
                    rimColor[corner + cornerIndex] = 0;
                    continue;
                }
                // Without a gradient, every corner gets weight 1: alpha is topAlpha times neon and
                // the colour is the ramp start. With weight 0.25, top 0.8, bottom 0.2 and neon 1,
                // alpha is 0.35 and the ramp position is 0.75.
                float weight = gradientBorder ? cornerWeight[cornerIndex] : 1.0f;
                float alpha = (bottomAlpha + (topAlpha - bottomAlpha) * weight) * neon;
                rimColor[corner + cornerIndex] = rampArgb(accent, 1.0f - weight, alpha);
            }
        }
    }

    /**
     * Multiplies each role's base radius by the geometry scale of its surface. Shapes are rebuilt
     * only on first use or when the float radius differs exactly, so repeated resolves with the
     * same geometry hand out the same CornerRadii instances.
     */
    private void resolveRoleRadii(ThemeGeometry geometry) {
        for (int index = 0; index < RADIUS_ROLES.length; ++index) {
            RadiusRole role = RADIUS_ROLES[index];
            float radius = role.base() * geometry.radiusScale(role.surface());
            if (roleRadiusShape[index] == null || roleRadius[index] != radius) {
                roleRadius[index] = radius;
                roleRadiusShape[index] = CornerRadii.all(radius);
                roleRadiusTop[index] = CornerRadii.top(radius, radius);
                roleRadiusBottom[index] = CornerRadii.bottom(radius, radius);
                roleRadiusLeft[index] = CornerRadii.left(radius, radius);
                roleRadiusRight[index] = CornerRadii.right(radius, radius);
            }
        }
    }

    public float roleRadius(RadiusRole role) {
        return roleRadius[role.ordinal()];
    }

    /**
     * Shape accessors return the instances built by resolveRoleRadii, and these stay the same
     * until that role's radius changes.
     */
    public CornerRadii roleRadiusShape(RadiusRole role) {
        return roleRadiusShape[role.ordinal()];
    }

    public CornerRadii roleRadiusTop(RadiusRole role) {
        return roleRadiusTop[role.ordinal()];
    }

    public CornerRadii roleRadiusBottom(RadiusRole role) {
        return roleRadiusBottom[role.ordinal()];
    }

    public CornerRadii roleRadiusLeft(RadiusRole role) {
        return roleRadiusLeft[role.ordinal()];
    }

    public CornerRadii roleRadiusRight(RadiusRole role) {
        return roleRadiusRight[role.ordinal()];
    }

    /**
     * Projects each corner direction onto an axis at the given angle, with y negated so the angle
     * turns counter-clockwise on screen. The projections are normalised by the largest absolute
     * projection, so the corner that lies furthest along the axis gets 1, the corner furthest
     * against it gets 0, and perpendicular corners get 0.5. At 45 degrees the axis is (0.707,
     * -0.707), the projections are 0, -1, 0 and 1, and the weights are 0.5, 0, 0.5 and 1.
     */
    private void resolveCornerWeights(float angleDegrees) {
        float radians = angleDegrees * DEG_TO_RAD;
        float axisX = Mth.cos(radians);
        float axisY = -Mth.sin(radians);
        float maxProjection = MIN_AXIS_PROJECTION;
        for (int i = 0; i < CORNER_COUNT; ++i) {
            float projection = Math.abs(CORNER_DIR_X[i] * axisX + CORNER_DIR_Y[i] * axisY);
            if (projection > maxProjection) {
                maxProjection = projection;
            }
        }
        for (int i = 0; i < CORNER_COUNT; ++i) {
            float projection = CORNER_DIR_X[i] * axisX + CORNER_DIR_Y[i] * axisY;
            cornerWeight[i] = Mth.clamp(HALF + HALF * projection / maxProjection, MIN_UNIT, MAX_UNIT);
        }
    }

    /**
     * Samples a three-stop ramp at a position clamped to 0..1: the first half blends start to
     * middle and the second half blends middle to end, so 0.75 sits halfway between middle and
     * end. Alpha is clamped, scaled to 0..255 and rounded, and each channel is masked to 8 bits
     * before packing.
     */
    private static int rampArgb(AccentRamp ramp, float position, float alpha) {
        float t = Mth.clamp(position, MIN_UNIT, MAX_UNIT);
        Color a;
        Color b;
        float u;
        if (t <= HALF) {
            a = ramp.start();
            b = ramp.middle();
            u = t / HALF;
        } else {
            a = ramp.middle();
            b = ramp.end();
            u = (t - HALF) / HALF;
        }
        int red = Math.round(a.getRed() + (b.getRed() - a.getRed()) * u);
        int green = Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * u);
        int blue = Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * u);
        int outAlpha = Math.round(Mth.clamp(alpha, MIN_UNIT, MAX_UNIT) * ALPHA_SCALE);
        return (outAlpha & CHANNEL_MASK) << ALPHA_SHIFT
                | (red & CHANNEL_MASK) << RED_SHIFT
                | (green & CHANNEL_MASK) << GREEN_SHIFT
                | (blue & CHANNEL_MASK);
    }

    /**
     * Per-role accessors read the tables filled by the last resolve, using the role ordinal as the
     * index.
     */
    public float fillAlpha(SurfaceKind role) {
        return fillAlpha[role.ordinal()];
    }

    public float borderAlpha(SurfaceKind role) {
        return borderAlpha[role.ordinal()];
    }

    public float radiusScale(SurfaceKind role) {
        return radiusScale[role.ordinal()];
    }

    public float neonIntensity(SurfaceKind role) {
        return neonIntensity[role.ordinal()];
    }

    public float neonRadius(SurfaceKind role) {
        return neonRadius[role.ordinal()];
    }

    public SurfaceKind.GlassTier glassTier(SurfaceKind role) {
        return TIERS[glassTier[role.ordinal()]];
    }

    /**
     * The corner must be 0..3, one of the CORNER_* constants.
     */
    public int rimColor(SurfaceKind role, int corner) {
        return rimColor[role.ordinal() * CORNER_COUNT + corner];
    }

    public float glassProgress() {
        return glassProgress;
    }

    public float tint() {
        return tint;
    }

    public float frost() {
        return frost;
    }

    public float refraction() {
        return refraction;
    }

    public float bevelDepth() {
        return bevelDepth;
    }

    public float bevelWidth() {
        return bevelWidth;
    }

    public float rimGain() {
        return rimGain;
    }

    public float sweepPhase() {
        return sweepPhase;
    }

    public float sweepLength() {
        return sweepLength;
    }

    public float sweepIntensity() {
        return sweepIntensity;
    }

    /**
     * Treats speed as cycles per second: the period is 1000/speed milliseconds, truncated, and the
     * phase is the current millisecond within that period, in [0, 1). A speed of 0.5 gives a 2000
     * ms period, so a time ending in 1500 ms gives 0.75. Speeds that are not positive, or above
     * 1000 so that the period truncates to 0, give 0.
     */
    private static float resolveSweepPhase(float speed) {
        if (speed <= 0.0f) {
            return 0.0f;
        }
        long periodMs = (long) (MILLIS_PER_SECOND / speed);
        if (periodMs <= 0L) {
            return 0.0f;
        }
        return (float) (System.currentTimeMillis() % periodMs) / (float) periodMs;
    }

    public float glassContrast() {
        return glassContrast;
    }

    public float glassTextLuma() {
        return glassTextLuma;
    }

    public float glassSpecular() {
        return glassSpecular;
    }

    public float glassLightX() {
        return glassLightX;
    }

    public float glassLightY() {
        return glassLightY;
    }

    public float glassDispersion() {
        return glassDispersion;
    }

    public float glassDepth() {
        return glassDepth;
    }

    /**
     * Weighted channel sum scaled to 0..1; the weights add up to 1, so pure white gives 1.0.
     */
    private static float relativeLuma(Color color) {
        return (LUMA_RED * color.getRed()
                + LUMA_GREEN * color.getGreen()
                + LUMA_BLUE * color.getBlue()) / ALPHA_SCALE;
    }

    public float borderThickness() {
        return borderThickness;
    }

    public float dividerAlpha() {
        return dividerAlpha;
    }

    public float squircleExponent() {
        return squircleExponent;
    }

    public float shadowSoftness() {
        return shadowSoftness;
    }

    public float shadowAlpha() {
        return shadowAlpha;
    }

    public float hoverLift() {
        return hoverLift;
    }

    public float animationSpeed() {
        return animationSpeed;
    }

    public float glowExponent() {
        return glowExponent;
    }

    public float activeGlowIntensity() {
        return activeGlowIntensity;
    }

    public float activeGlowRadius() {
        return activeGlowRadius;
    }

    public float textGlowRadius() {
        return textGlowRadius;
    }

    public float textGlowIntensity() {
        return textGlowIntensity;
    }

    public int textGlowColor() {
        return textGlowColor;
    }

    public float radiusPanel() {
        return radiusPanel;
    }

    public float radiusPanelLarge() {
        return radiusPanelLarge;
    }

    public float radiusInner() {
        return radiusInner;
    }

    public float radiusChip() {
        return radiusChip;
    }

    /**
     * Accent ends are packed once at resolve time, so later changes to the theme's colours are not
     * seen here until the next resolve.
     */
    public int accentStart() {
        return accentStart;
    }

    public int accentEnd() {
        return accentEnd;
    }

}
