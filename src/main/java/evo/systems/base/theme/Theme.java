/*
 * Defines named, editable UI themes: each Theme holds references to grouped style objects (accent
 * ramp, geometry, effects, glass, spacing, typography, elevation, motion, backdrop, palette) and a
 * set of colours by role, plus a Defaults snapshot taken when it is built. The preset themes are
 * built once through ThemeBuilder and exposed as public static instances, so changing one through
 * its setters changes it for every holder until reset() copies the snapshot back. derive(),
 * interpolateTheme() and withBackdrop() make new instances, and rebaseDefaults() turns the current
 * values into the new snapshot. Reads of white and the three gray roles are adjusted by
 * GlassBackdrop's progress and darkness, with the results held in transient per-instance caches.
 */
package evo.systems.base.theme;

import evo.render.GlassBackdrop;
import evo.render.SurfaceKind;
import evo.util.color.Color;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * Lombok generates a getter for every instance field and a setter for every non-final one, but it
 * skips any method whose name is already written by hand. getWhite, getGray, getGrayLight and
 * getWhiteGray below therefore return glass-adjusted colours, and the stored values are reached
 * through the getBase* methods. name and icon get no setter because they are final.
 */
@Getter
@Setter
public class Theme {

    /**
     * name and icon are set once and are left out of reset, copyFrom and sharesValuesWith; derive
     * keeps icon and takes a new name, and interpolateTheme takes both from its target.
     */
    private final String name;
    private final String icon;

    /**
     * The reset point that reset() restores and the getDefault* methods read. Only rebaseDefaults
     * replaces it. friendSecond is stored only here, so derive and rebaseDefaults carry it over
     * from the old snapshot.
     */
    @Setter(AccessLevel.NONE)
    private Defaults defaults;

    /**
     * The current accent ramp. getColor, getSecondColor and getMiddleColor read its start, end and
     * middle. The matching setters rebind this field to whatever withStart, withEnd or withMiddle
     * returns.
     */
    private AccentRamp accent;
    private ThemeGeometry geometry;
    private ThemeEffects effects;
    private ThemeGlass glass;
    private ThemeSpacing spacing;
    private ThemeTypography typography;
    private ThemeElevation elevation;
    private ThemeMotion motion;
    private ThemeBackdrop backdrop;
    private ThemePalette palette;
    /**
     * Colours are assigned by role, not by hue. LIGHT stores a near-black in white and pure white
     * in backgroundColor, so pick a field by what it paints. foregroundColor and backgroundColor
     * are filled from the builder's foreground and background.
     */
    private Color friendColor;
    private Color gray;
    private Color grayLight;
    private Color foregroundLight;
    private Color whiteGray;
    private Color foregroundGray;
    private Color foregroundLightStroke;
    private Color foregroundColor;
    private Color foregroundStroke;
    private Color foregroundDark;
    private Color white;
    private Color backgroundColor;

    /**
     * Memo for getWhite(): the last result plus the three inputs it was made from (the white
     * reference, glass progress and text darkness). The memo is rebuilt on demand, so copyFrom,
     * derive and reset never touch it.
     */
    private transient Color glassWhite;
    private transient Color glassWhiteSource;
    private transient float glassWhiteProgress;
    private transient float glassWhiteDarkness;

    /**
     * Slot indices into the muted cache arrays, one per gray role. MUTED_CACHE_SIZE must stay one
     * above the highest slot, or mutedOnGlass indexes past the arrays.
     */
    private static final int MUTED_CACHE_SIZE = 3;
    private static final int MUTED_GRAY = 0;
    private static final int MUTED_GRAY_LIGHT = 1;
    private static final int MUTED_WHITE_GRAY = 2;

    /**
     * MUTED_GLASS_LIFT caps how far a gray moves toward the text colour: at glass progress 1 the
     * blend fraction is 0.62. The LUMA weights sum to 1.0, so the weighted sum of 0–255 channels
     * stays within 0–255, and LUMA_MIDPOINT, half of 255, splits light text from dark.
     */
    private static final float MUTED_GLASS_LIFT = 0.62F;
    private static final float LUMA_RED = 0.2126F;
    private static final float LUMA_GREEN = 0.7152F;
    private static final float LUMA_BLUE = 0.0722F;
    private static final float LUMA_MIDPOINT = 127.5F;

    /**
     * Parallel arrays indexed by slot: the cached result, and the source, target and progress it
     * was made from. An entry is reused only when all three keys match the current call, by
     * reference for colours and by exact float equality for progress.
     */
    private final transient Color[] mutedGlass = new Color[MUTED_CACHE_SIZE];
    private final transient Color[] mutedGlassSource = new Color[MUTED_CACHE_SIZE];
    private final transient Color[] mutedGlassTarget = new Color[MUTED_CACHE_SIZE];
    private final transient float[] mutedGlassProgress = new float[MUTED_CACHE_SIZE];

    /**
     * Per-preset tuning values. Primitive static finals with constant initializers are
     * compile-time constants, so the Theme instances can use them wherever they are declared in
     * the file. Obsidian sets its row and control neon scales to zero and reuses the row value for
     * ACCENT.
     */
    private static final float OBSIDIAN_RADIUS_SCALE = 2.0F;
    private static final float OBSIDIAN_DIVIDER_ALPHA = 0.10F;
    private static final float OBSIDIAN_NEON_INTENSITY = 0.50F;
    private static final float OBSIDIAN_NEON_RADIUS = 2.5F;
    private static final float OBSIDIAN_GLOW_EXPONENT = 2.0F;
    private static final float OBSIDIAN_RIM_TOP_ALPHA = 0.18F;
    private static final float OBSIDIAN_RIM_BOTTOM_ALPHA = 0.18F;
    private static final float OBSIDIAN_ACTIVE_GLOW_INTENSITY = 0.40F;
    private static final float OBSIDIAN_ACTIVE_GLOW_RADIUS = 2.2F;
    private static final float OBSIDIAN_TEXT_GLOW_RADIUS = 2.2F;
    private static final float OBSIDIAN_TEXT_GLOW_INTENSITY = 0.26F;
    private static final float OBSIDIAN_SHADOW_SOFTNESS = 6.0F;
    private static final float OBSIDIAN_SHADOW_ALPHA = 0.04F;
    private static final float OBSIDIAN_FILL_ALPHA_SCALE = 0.32F;
    private static final float OBSIDIAN_BORDER_ALPHA_SCALE = 0.90F;
    private static final float OBSIDIAN_ROW_NEON_SCALE = 0.0F;
    private static final float OBSIDIAN_CONTROL_NEON_SCALE = 0.0F;

    /**
     * AURORA_ANIMATION_SPEED goes into the effects argument where the other presets pass 1.0F.
     * Aurora, like Obsidian, sets its row, control and accent neon scales to zero.
     */
    private static final float AURORA_RADIUS_SCALE = 1.8F;
    private static final float AURORA_DIVIDER_ALPHA = 0.14F;
    private static final float AURORA_NEON_INTENSITY = 0.70F;
    private static final float AURORA_NEON_RADIUS = 5.0F;
    private static final float AURORA_GLOW_EXPONENT = 0.9F;
    private static final float AURORA_RIM_TOP_ALPHA = 0.28F;
    private static final float AURORA_RIM_BOTTOM_ALPHA = 0.08F;
    private static final float AURORA_ACTIVE_GLOW_INTENSITY = 0.38F;
    private static final float AURORA_ACTIVE_GLOW_RADIUS = 4.0F;
    private static final float AURORA_TEXT_GLOW_RADIUS = 3.0F;
    private static final float AURORA_TEXT_GLOW_INTENSITY = 0.18F;
    private static final float AURORA_SHADOW_SOFTNESS = 12.0F;
    private static final float AURORA_SHADOW_ALPHA = 0.20F;
    private static final float AURORA_ANIMATION_SPEED = 0.7F;
    private static final float AURORA_FILL_ALPHA_SCALE = 1.15F;
    private static final float AURORA_BORDER_ALPHA_SCALE = 1.1F;
    private static final float AURORA_ROW_NEON_SCALE = 0.0F;
    private static final float AURORA_CONTROL_NEON_SCALE = 0.0F;

    /**
     * These Color objects are not compile-time constants, so they must stay declared above DARK
     * and LIGHT. Static fields initialise in textual order, and moving these below would pass null
     * into those builders.
     */
    private static final Color BRAND_ACCENT_START = new Color(124, 92, 255);
    private static final Color BRAND_ACCENT_END = new Color(158, 107, 255);

    /**
     * DARK and LIGHT use a two-stop accent and leave geometry, effects, glass, backdrop and the
     * other style groups at ThemeBuilder's DEFAULT values, so they differ only in colours.
     * friendColor and friendSecond reuse the two accent ends. The second argument to build is the
     * icon string, stored as it stands.
     */
    public static final Theme DARK = ThemeBuilder.builder()
            .accent(AccentRamp.of(BRAND_ACCENT_START, BRAND_ACCENT_END))
            .friendColor(BRAND_ACCENT_START)
            .friendSecond(BRAND_ACCENT_END)
            .gray(new Color(92, 86, 112))
            .grayLight(new Color(140, 132, 162))
            .foregroundLight(new Color(28, 23, 42))
            .whiteGray(new Color(70, 64, 90))
            .foregroundGray(new Color(40, 33, 58))
            .foregroundLightStroke(new Color(38, 32, 55))
            .foreground(new Color(19, 16, 30))
            .foregroundStroke(new Color(31, 26, 46))
            .foregroundDark(new Color(14, 11, 23))
            .white(new Color(255, 255, 255))
            .background(new Color(9, 7, 16))
            .build("Dark", "8");
    /**
     * LIGHT reverses the roles: white is (23, 22, 28) and background is pure white. isLightText
     * scores that white at about 0.2126·23 + 0.7152·22 + 0.0722·28 ≈ 22.6, below 127.5, so under
     * glass it is treated as dark text and starts from the black pole.
     */
    public static final Theme LIGHT = ThemeBuilder.builder()
            .accent(AccentRamp.of(BRAND_ACCENT_START, BRAND_ACCENT_END))
            .friendColor(BRAND_ACCENT_START)
            .friendSecond(BRAND_ACCENT_END)
            .gray(new Color(138, 137, 143))
            .grayLight(new Color(148, 147, 153))
            .foregroundLight(new Color(236, 236, 236))
            .whiteGray(new Color(178, 177, 183))
            .foregroundGray(new Color(188, 187, 193))
            .foregroundLightStroke(new Color(229, 229, 229))
            .foreground(new Color(246, 246, 246))
            .foregroundStroke(new Color(229, 229, 229))
            .foregroundDark(new Color(251, 251, 251))
            .white(new Color(23, 22, 28))
            .background(new Color(255, 255, 255))
            .build("Light", "T");
    /**
     * ThemeGeometry and ThemeEffects take positional arguments in their constructors' order; the
     * unnamed literals are passed as they stand. Each withRoleNeonScale call overrides one
     * SurfaceKind on the neutral role scales, and roles not named keep their neutral value.
     * Obsidian does not name WINDOW. Glass starts from ThemeGlass.DEFAULT with fill and border
     * alpha scales of 0.32 and 0.90.
     */
    public static final Theme OBSIDIAN = ThemeBuilder.builder()
            .accent(AccentRamp.of(new Color(255, 255, 255), new Color(212, 212, 216), new Color(138, 138, 147)))
            .geometry(new ThemeGeometry(OBSIDIAN_RADIUS_SCALE, 3.0F, 1.0F, OBSIDIAN_DIVIDER_ALPHA, ThemeGeometry.neutralRoleScales()))
            .effects(new ThemeEffects(OBSIDIAN_NEON_INTENSITY, OBSIDIAN_NEON_RADIUS, OBSIDIAN_GLOW_EXPONENT, OBSIDIAN_RIM_TOP_ALPHA, OBSIDIAN_RIM_BOTTOM_ALPHA, true, 90.0F, OBSIDIAN_ACTIVE_GLOW_INTENSITY, OBSIDIAN_ACTIVE_GLOW_RADIUS, OBSIDIAN_TEXT_GLOW_RADIUS, OBSIDIAN_TEXT_GLOW_INTENSITY, new Color(255, 255, 255), OBSIDIAN_SHADOW_SOFTNESS, OBSIDIAN_SHADOW_ALPHA, 0.0F, 1.0F, 0.0F, 0.28F, 0.0F, ThemeGeometry.neutralRoleScales())
                    .withRoleNeonScale(SurfaceKind.ROW, OBSIDIAN_ROW_NEON_SCALE)
                    .withRoleNeonScale(SurfaceKind.CONTROL, OBSIDIAN_CONTROL_NEON_SCALE)
                    .withRoleNeonScale(SurfaceKind.ACCENT, OBSIDIAN_ROW_NEON_SCALE))
            .glass(ThemeGlass.DEFAULT.withSurfaceAlpha(OBSIDIAN_FILL_ALPHA_SCALE, OBSIDIAN_BORDER_ALPHA_SCALE))
            .friendColor(new Color(255, 255, 255))
            .friendSecond(new Color(212, 212, 216))
            .gray(new Color(110, 110, 119))
            .grayLight(new Color(154, 154, 163))
            .foregroundLight(new Color(23, 23, 26))
            .whiteGray(new Color(85, 85, 92))
            .foregroundGray(new Color(32, 32, 36))
            .foregroundLightStroke(new Color(35, 35, 39))
            .foreground(new Color(16, 16, 18))
            .foregroundStroke(new Color(26, 26, 30))
            .foregroundDark(new Color(10, 10, 12))
            .white(new Color(255, 255, 255))
            .background(new Color(0, 0, 0))
            .build("Obsidian", "8");
    /**
     * Aurora makes no backdrop call, so it keeps ThemeBackdrop.DEFAULT. Its effects colour (251,
     * 113, 133) repeats the middle accent stop.
     */
    public static final Theme AURORA = ThemeBuilder.builder()
            .accent(AccentRamp.of(new Color(244, 114, 182), new Color(251, 113, 133), new Color(251, 191, 36)))
            .geometry(new ThemeGeometry(AURORA_RADIUS_SCALE, 3.0F, 1.0F, AURORA_DIVIDER_ALPHA, ThemeGeometry.neutralRoleScales()))
            .effects(new ThemeEffects(AURORA_NEON_INTENSITY, AURORA_NEON_RADIUS, AURORA_GLOW_EXPONENT, AURORA_RIM_TOP_ALPHA, AURORA_RIM_BOTTOM_ALPHA, true, 90.0F, AURORA_ACTIVE_GLOW_INTENSITY, AURORA_ACTIVE_GLOW_RADIUS, AURORA_TEXT_GLOW_RADIUS, AURORA_TEXT_GLOW_INTENSITY, new Color(251, 113, 133), AURORA_SHADOW_SOFTNESS, AURORA_SHADOW_ALPHA, 0.0F, AURORA_ANIMATION_SPEED, 0.0F, 0.28F, 0.0F, ThemeGeometry.neutralRoleScales())
                    .withRoleNeonScale(SurfaceKind.ROW, AURORA_ROW_NEON_SCALE)
                    .withRoleNeonScale(SurfaceKind.CONTROL, AURORA_CONTROL_NEON_SCALE)
                    .withRoleNeonScale(SurfaceKind.ACCENT, AURORA_ROW_NEON_SCALE))
            .glass(ThemeGlass.DEFAULT.withSurfaceAlpha(AURORA_FILL_ALPHA_SCALE, AURORA_BORDER_ALPHA_SCALE))
            .friendColor(new Color(244, 114, 182))
            .friendSecond(new Color(251, 191, 36))
            .gray(new Color(126, 119, 141))
            .grayLight(new Color(166, 159, 181))
            .foregroundLight(new Color(44, 39, 53))
            .whiteGray(new Color(106, 99, 121))
            .foregroundGray(new Color(58, 52, 70))
            .foregroundLightStroke(new Color(55, 49, 63))
            .foreground(new Color(34, 30, 43))
            .foregroundStroke(new Color(42, 37, 51))
            .foregroundDark(new Color(27, 24, 34))
            .white(new Color(255, 255, 255))
            .background(new Color(20, 18, 26))
            .build("Aurora", "N");

    /**
     * Only NEON passes non-zero values in the three sweep positions of ThemeEffects (0.22, 0.30,
     * 0.95). The other presets pass 0.0, 0.28 and 0.0 there.
     */
    private static final float NEON_RADIUS_SCALE = 1.15F;
    private static final float NEON_DIVIDER_ALPHA = 0.20F;
    private static final float NEON_INTENSITY = 1.00F;
    private static final float NEON_GLOW_RADIUS = 3.4F;
    private static final float NEON_GLOW_EXPONENT = 0.85F;
    private static final float NEON_RIM_TOP_ALPHA = 0.44F;
    private static final float NEON_RIM_BOTTOM_ALPHA = 0.20F;
    private static final float NEON_ACTIVE_GLOW_INTENSITY = 0.42F;
    private static final float NEON_ACTIVE_GLOW_RADIUS = 3.2F;
    private static final float NEON_TEXT_GLOW_RADIUS = 3.4F;
    private static final float NEON_TEXT_GLOW_INTENSITY = 0.34F;
    private static final float NEON_SHADOW_SOFTNESS = 14.0F;
    private static final float NEON_SHADOW_ALPHA = 0.42F;
    private static final float NEON_SWEEP_SPEED = 0.22F;
    private static final float NEON_SWEEP_LENGTH = 0.30F;
    private static final float NEON_SWEEP_INTENSITY = 0.95F;
    private static final float NEON_WINDOW_SCALE = 0.30F;
    private static final float NEON_ROW_SCALE = 0.45F;
    private static final float NEON_CONTROL_SCALE = 0.70F;
    private static final float NEON_FILL_ALPHA_SCALE = 0.85F;
    private static final float NEON_BORDER_ALPHA_SCALE = 1.35F;

    /**
     * NEON sets all four role neon scales, with ACCENT sharing CONTROL's 0.70 and WINDOW and ROW
     * lower at 0.30 and 0.45. Its effects colour repeats the first accent stop.
     */
    public static final Theme NEON = ThemeBuilder.builder()
            .accent(AccentRamp.of(new Color(34, 211, 238), new Color(244, 114, 182), new Color(167, 139, 250)))
            .geometry(new ThemeGeometry(NEON_RADIUS_SCALE, 3.0F, 1.0F, NEON_DIVIDER_ALPHA, ThemeGeometry.neutralRoleScales()))
            .effects(new ThemeEffects(NEON_INTENSITY, NEON_GLOW_RADIUS, NEON_GLOW_EXPONENT, NEON_RIM_TOP_ALPHA, NEON_RIM_BOTTOM_ALPHA, true, 90.0F, NEON_ACTIVE_GLOW_INTENSITY, NEON_ACTIVE_GLOW_RADIUS, NEON_TEXT_GLOW_RADIUS, NEON_TEXT_GLOW_INTENSITY, new Color(34, 211, 238), NEON_SHADOW_SOFTNESS, NEON_SHADOW_ALPHA, 0.0F, 1.0F, NEON_SWEEP_SPEED, NEON_SWEEP_LENGTH, NEON_SWEEP_INTENSITY, ThemeGeometry.neutralRoleScales())
                    .withRoleNeonScale(SurfaceKind.WINDOW, NEON_WINDOW_SCALE)
                    .withRoleNeonScale(SurfaceKind.ROW, NEON_ROW_SCALE)
                    .withRoleNeonScale(SurfaceKind.CONTROL, NEON_CONTROL_SCALE)
                    .withRoleNeonScale(SurfaceKind.ACCENT, NEON_CONTROL_SCALE))
            .glass(ThemeGlass.DEFAULT.withSurfaceAlpha(NEON_FILL_ALPHA_SCALE, NEON_BORDER_ALPHA_SCALE))
            .friendColor(new Color(34, 211, 238))
            .friendSecond(new Color(244, 114, 182))
            .gray(new Color(96, 108, 132))
            .grayLight(new Color(148, 163, 190))
            .foregroundLight(new Color(24, 28, 44))
            .whiteGray(new Color(78, 90, 116))
            .foregroundGray(new Color(34, 40, 60))
            .foregroundLightStroke(new Color(38, 46, 70))
            .foreground(new Color(16, 19, 32))
            .foregroundStroke(new Color(26, 32, 50))
            .foregroundDark(new Color(11, 13, 23))
            .white(new Color(236, 245, 255))
            .background(new Color(7, 9, 17))
            .build("Neon", "N");

    /**
     * Prism is the first preset with a backdrop. ThemeBackdrop.of takes mode, intensity, speed and
     * scale, the order the Ember, Matrix, Outrun and Vortex constants follow too.
     */
    private static final float PRISM_RADIUS_SCALE = 1.45F;
    private static final float PRISM_DIVIDER_ALPHA = 0.16F;
    private static final float PRISM_NEON_INTENSITY = 0.72F;
    private static final float PRISM_GLOW_RADIUS = 4.2F;
    private static final float PRISM_GLOW_EXPONENT = 1.0F;
    private static final float PRISM_RIM_TOP_ALPHA = 0.36F;
    private static final float PRISM_RIM_BOTTOM_ALPHA = 0.12F;
    private static final float PRISM_ACTIVE_GLOW_INTENSITY = 0.40F;
    private static final float PRISM_ACTIVE_GLOW_RADIUS = 3.6F;
    private static final float PRISM_TEXT_GLOW_RADIUS = 3.0F;
    private static final float PRISM_TEXT_GLOW_INTENSITY = 0.22F;
    private static final float PRISM_SHADOW_SOFTNESS = 13.0F;
    private static final float PRISM_SHADOW_ALPHA = 0.34F;
    private static final float PRISM_WINDOW_SCALE = 0.25F;
    private static final float PRISM_ROW_SCALE = 0.35F;
    private static final float PRISM_CONTROL_SCALE = 0.60F;
    private static final float PRISM_FILL_ALPHA_SCALE = 0.92F;
    private static final float PRISM_BORDER_ALPHA_SCALE = 1.20F;
    private static final float PRISM_BACKDROP_INTENSITY = 0.50F;
    private static final float PRISM_BACKDROP_SPEED = 0.85F;
    private static final float PRISM_BACKDROP_SCALE = 1.00F;

    /**
     * ACCENT reuses PRISM_CONTROL_SCALE. The effects colour (200, 168, 255) is its own value, not
     * one of the three accent stops.
     */
    public static final Theme PRISM = ThemeBuilder.builder()
            .accent(AccentRamp.of(new Color(183, 148, 255), new Color(219, 148, 245), new Color(255, 156, 224)))
            .geometry(new ThemeGeometry(PRISM_RADIUS_SCALE, 3.0F, 1.0F, PRISM_DIVIDER_ALPHA, ThemeGeometry.neutralRoleScales()))
            .effects(new ThemeEffects(PRISM_NEON_INTENSITY, PRISM_GLOW_RADIUS, PRISM_GLOW_EXPONENT, PRISM_RIM_TOP_ALPHA, PRISM_RIM_BOTTOM_ALPHA, true, 90.0F, PRISM_ACTIVE_GLOW_INTENSITY, PRISM_ACTIVE_GLOW_RADIUS, PRISM_TEXT_GLOW_RADIUS, PRISM_TEXT_GLOW_INTENSITY, new Color(200, 168, 255), PRISM_SHADOW_SOFTNESS, PRISM_SHADOW_ALPHA, 0.0F, 1.0F, 0.0F, 0.28F, 0.0F, ThemeGeometry.neutralRoleScales())
                    .withRoleNeonScale(SurfaceKind.WINDOW, PRISM_WINDOW_SCALE)
                    .withRoleNeonScale(SurfaceKind.ROW, PRISM_ROW_SCALE)
                    .withRoleNeonScale(SurfaceKind.CONTROL, PRISM_CONTROL_SCALE)
                    .withRoleNeonScale(SurfaceKind.ACCENT, PRISM_CONTROL_SCALE))
            .glass(ThemeGlass.DEFAULT.withSurfaceAlpha(PRISM_FILL_ALPHA_SCALE, PRISM_BORDER_ALPHA_SCALE))
            .backdrop(ThemeBackdrop.of(ThemeBackdrop.Mode.IRIDESCENCE, PRISM_BACKDROP_INTENSITY, PRISM_BACKDROP_SPEED, PRISM_BACKDROP_SCALE))
            .friendColor(new Color(183, 148, 255))
            .friendSecond(new Color(255, 156, 224))
            .gray(new Color(104, 108, 138))
            .grayLight(new Color(158, 162, 194))
            .foregroundLight(new Color(30, 32, 52))
            .whiteGray(new Color(82, 86, 114))
            .foregroundGray(new Color(40, 42, 66))
            .foregroundLightStroke(new Color(44, 47, 74))
            .foreground(new Color(20, 22, 38))
            .foregroundStroke(new Color(30, 33, 54))
            .foregroundDark(new Color(14, 15, 28))
            .white(new Color(240, 244, 255))
            .background(new Color(8, 9, 18))
            .build("Prism", "N");

    /**
     * EMBERGLOW replaces Ember's backdrop as a whole object, so the three EMBER_BACKDROP values
     * here reach only EMBER itself.
     */
    private static final float EMBER_RADIUS_SCALE = 1.25F;
    private static final float EMBER_DIVIDER_ALPHA = 0.16F;
    private static final float EMBER_NEON_INTENSITY = 0.85F;
    private static final float EMBER_GLOW_RADIUS = 3.8F;
    private static final float EMBER_GLOW_EXPONENT = 1.1F;
    private static final float EMBER_RIM_TOP_ALPHA = 0.34F;
    private static final float EMBER_RIM_BOTTOM_ALPHA = 0.10F;
    private static final float EMBER_ACTIVE_GLOW_INTENSITY = 0.46F;
    private static final float EMBER_ACTIVE_GLOW_RADIUS = 3.4F;
    private static final float EMBER_TEXT_GLOW_RADIUS = 2.8F;
    private static final float EMBER_TEXT_GLOW_INTENSITY = 0.24F;
    private static final float EMBER_SHADOW_SOFTNESS = 15.0F;
    private static final float EMBER_SHADOW_ALPHA = 0.46F;
    private static final float EMBER_WINDOW_SCALE = 0.28F;
    private static final float EMBER_ROW_SCALE = 0.40F;
    private static final float EMBER_CONTROL_SCALE = 0.65F;
    private static final float EMBER_FILL_ALPHA_SCALE = 0.90F;
    private static final float EMBER_BORDER_ALPHA_SCALE = 1.25F;
    private static final float EMBER_BACKDROP_INTENSITY = 0.62F;
    private static final float EMBER_BACKDROP_SPEED = 0.55F;
    private static final float EMBER_BACKDROP_SCALE = 1.15F;

    /**
     * EMBER must stay declared above EMBERGLOW, which is derived from it during static
     * initialisation. With the order swapped, withBackdrop would receive null and class
     * initialisation would fail.
     */
    public static final Theme EMBER = ThemeBuilder.builder()
            .accent(AccentRamp.of(new Color(255, 122, 41), new Color(255, 162, 60), new Color(255, 209, 102)))
            .geometry(new ThemeGeometry(EMBER_RADIUS_SCALE, 3.0F, 1.0F, EMBER_DIVIDER_ALPHA, ThemeGeometry.neutralRoleScales()))
            .effects(new ThemeEffects(EMBER_NEON_INTENSITY, EMBER_GLOW_RADIUS, EMBER_GLOW_EXPONENT, EMBER_RIM_TOP_ALPHA, EMBER_RIM_BOTTOM_ALPHA, true, 90.0F, EMBER_ACTIVE_GLOW_INTENSITY, EMBER_ACTIVE_GLOW_RADIUS, EMBER_TEXT_GLOW_RADIUS, EMBER_TEXT_GLOW_INTENSITY, new Color(255, 162, 60), EMBER_SHADOW_SOFTNESS, EMBER_SHADOW_ALPHA, 0.0F, 1.0F, 0.0F, 0.28F, 0.0F, ThemeGeometry.neutralRoleScales())
                    .withRoleNeonScale(SurfaceKind.WINDOW, EMBER_WINDOW_SCALE)
                    .withRoleNeonScale(SurfaceKind.ROW, EMBER_ROW_SCALE)
                    .withRoleNeonScale(SurfaceKind.CONTROL, EMBER_CONTROL_SCALE)
                    .withRoleNeonScale(SurfaceKind.ACCENT, EMBER_CONTROL_SCALE))
            .glass(ThemeGlass.DEFAULT.withSurfaceAlpha(EMBER_FILL_ALPHA_SCALE, EMBER_BORDER_ALPHA_SCALE))
            .backdrop(ThemeBackdrop.of(ThemeBackdrop.Mode.MAGMA, EMBER_BACKDROP_INTENSITY, EMBER_BACKDROP_SPEED, EMBER_BACKDROP_SCALE))
            .friendColor(new Color(255, 122, 41))
            .friendSecond(new Color(255, 209, 102))
            .gray(new Color(128, 106, 94))
            .grayLight(new Color(176, 152, 136))
            .foregroundLight(new Color(48, 32, 24))
            .whiteGray(new Color(104, 84, 72))
            .foregroundGray(new Color(40, 27, 21))
            .foregroundLightStroke(new Color(56, 38, 28))
            .foreground(new Color(30, 20, 15))
            .foregroundStroke(new Color(44, 30, 22))
            .foregroundDark(new Color(23, 15, 11))
            .white(new Color(255, 244, 232))
            .background(new Color(18, 11, 8))
            .build("Ember", "8");

    private static final float EMBERGLOW_BACKDROP_INTENSITY = 1.00F;

    /**
     * EMBERGLOW takes every value EMBER holds at class load through derive, then swaps only the
     * backdrop, to mode EMBER with intensity 1.0, speed 1.0 and scale 1.0. It rebases its defaults
     * so reset() keeps that backdrop. Because it is built at class init, later edits to EMBER do
     * not reach it.
     */
    public static final Theme EMBERGLOW = withBackdrop(EMBER, "Emberglow", ThemeBackdrop.of(ThemeBackdrop.Mode.EMBER, EMBERGLOW_BACKDROP_INTENSITY, 1.0F, 1.0F));

    /**
     * Matrix has the smallest radius scale of the presets (0.60) and the highest control and
     * accent neon scale (0.75).
     */
    private static final float MATRIX_RADIUS_SCALE = 0.60F;
    private static final float MATRIX_DIVIDER_ALPHA = 0.18F;
    private static final float MATRIX_NEON_INTENSITY = 0.90F;
    private static final float MATRIX_GLOW_RADIUS = 3.2F;
    private static final float MATRIX_GLOW_EXPONENT = 0.8F;
    private static final float MATRIX_RIM_TOP_ALPHA = 0.30F;
    private static final float MATRIX_RIM_BOTTOM_ALPHA = 0.08F;
    private static final float MATRIX_ACTIVE_GLOW_INTENSITY = 0.44F;
    private static final float MATRIX_ACTIVE_GLOW_RADIUS = 3.0F;
    private static final float MATRIX_TEXT_GLOW_RADIUS = 3.2F;
    private static final float MATRIX_TEXT_GLOW_INTENSITY = 0.32F;
    private static final float MATRIX_SHADOW_SOFTNESS = 10.0F;
    private static final float MATRIX_SHADOW_ALPHA = 0.44F;
    private static final float MATRIX_WINDOW_SCALE = 0.30F;
    private static final float MATRIX_ROW_SCALE = 0.45F;
    private static final float MATRIX_CONTROL_SCALE = 0.75F;
    private static final float MATRIX_FILL_ALPHA_SCALE = 0.88F;
    private static final float MATRIX_BORDER_ALPHA_SCALE = 1.30F;
    private static final float MATRIX_BACKDROP_INTENSITY = 0.55F;
    private static final float MATRIX_BACKDROP_SPEED = 1.00F;
    private static final float MATRIX_BACKDROP_SCALE = 1.00F;

    /**
     * The effects colour (74, 222, 128) repeats the second accent stop, while friendColor and
     * friendSecond take the first and third.
     */
    public static final Theme MATRIX = ThemeBuilder.builder()
            .accent(AccentRamp.of(new Color(34, 197, 94), new Color(74, 222, 128), new Color(190, 255, 214)))
            .geometry(new ThemeGeometry(MATRIX_RADIUS_SCALE, 3.0F, 1.0F, MATRIX_DIVIDER_ALPHA, ThemeGeometry.neutralRoleScales()))
            .effects(new ThemeEffects(MATRIX_NEON_INTENSITY, MATRIX_GLOW_RADIUS, MATRIX_GLOW_EXPONENT, MATRIX_RIM_TOP_ALPHA, MATRIX_RIM_BOTTOM_ALPHA, true, 90.0F, MATRIX_ACTIVE_GLOW_INTENSITY, MATRIX_ACTIVE_GLOW_RADIUS, MATRIX_TEXT_GLOW_RADIUS, MATRIX_TEXT_GLOW_INTENSITY, new Color(74, 222, 128), MATRIX_SHADOW_SOFTNESS, MATRIX_SHADOW_ALPHA, 0.0F, 1.0F, 0.0F, 0.28F, 0.0F, ThemeGeometry.neutralRoleScales())
                    .withRoleNeonScale(SurfaceKind.WINDOW, MATRIX_WINDOW_SCALE)
                    .withRoleNeonScale(SurfaceKind.ROW, MATRIX_ROW_SCALE)
                    .withRoleNeonScale(SurfaceKind.CONTROL, MATRIX_CONTROL_SCALE)
                    .withRoleNeonScale(SurfaceKind.ACCENT, MATRIX_CONTROL_SCALE))
            .glass(ThemeGlass.DEFAULT.withSurfaceAlpha(MATRIX_FILL_ALPHA_SCALE, MATRIX_BORDER_ALPHA_SCALE))
            .backdrop(ThemeBackdrop.of(ThemeBackdrop.Mode.DIGITAL_RAIN, MATRIX_BACKDROP_INTENSITY, MATRIX_BACKDROP_SPEED, MATRIX_BACKDROP_SCALE))
            .friendColor(new Color(34, 197, 94))
            .friendSecond(new Color(190, 255, 214))
            .gray(new Color(94, 116, 100))
            .grayLight(new Color(146, 172, 152))
            .foregroundLight(new Color(22, 34, 26))
            .whiteGray(new Color(74, 94, 80))
            .foregroundGray(new Color(28, 42, 32))
            .foregroundLightStroke(new Color(34, 50, 38))
            .foreground(new Color(14, 24, 17))
            .foregroundStroke(new Color(24, 38, 28))
            .foregroundDark(new Color(9, 17, 12))
            .white(new Color(226, 246, 232))
            .background(new Color(5, 10, 7))
            .build("Matrix", "N");

    private static final float OUTRUN_RADIUS_SCALE = 1.60F;
    private static final float OUTRUN_DIVIDER_ALPHA = 0.20F;
    private static final float OUTRUN_NEON_INTENSITY = 0.95F;
    private static final float OUTRUN_GLOW_RADIUS = 4.6F;
    private static final float OUTRUN_GLOW_EXPONENT = 0.85F;
    private static final float OUTRUN_RIM_TOP_ALPHA = 0.42F;
    private static final float OUTRUN_RIM_BOTTOM_ALPHA = 0.16F;
    private static final float OUTRUN_ACTIVE_GLOW_INTENSITY = 0.48F;
    private static final float OUTRUN_ACTIVE_GLOW_RADIUS = 3.8F;
    private static final float OUTRUN_TEXT_GLOW_RADIUS = 3.4F;
    private static final float OUTRUN_TEXT_GLOW_INTENSITY = 0.30F;
    private static final float OUTRUN_SHADOW_SOFTNESS = 16.0F;
    private static final float OUTRUN_SHADOW_ALPHA = 0.48F;
    private static final float OUTRUN_WINDOW_SCALE = 0.32F;
    private static final float OUTRUN_ROW_SCALE = 0.48F;
    private static final float OUTRUN_CONTROL_SCALE = 0.72F;
    private static final float OUTRUN_FILL_ALPHA_SCALE = 0.86F;
    private static final float OUTRUN_BORDER_ALPHA_SCALE = 1.35F;
    private static final float OUTRUN_BACKDROP_INTENSITY = 0.60F;
    private static final float OUTRUN_BACKDROP_SPEED = 1.00F;
    private static final float OUTRUN_BACKDROP_SCALE = 1.00F;

    /**
     * Outrun's friendColor and friendSecond are its first and third accent stops, and its effects
     * colour repeats the first.
     */
    public static final Theme OUTRUN = ThemeBuilder.builder()
            .accent(AccentRamp.of(new Color(255, 46, 136), new Color(168, 85, 247), new Color(34, 211, 238)))
            .geometry(new ThemeGeometry(OUTRUN_RADIUS_SCALE, 3.0F, 1.0F, OUTRUN_DIVIDER_ALPHA, ThemeGeometry.neutralRoleScales()))
            .effects(new ThemeEffects(OUTRUN_NEON_INTENSITY, OUTRUN_GLOW_RADIUS, OUTRUN_GLOW_EXPONENT, OUTRUN_RIM_TOP_ALPHA, OUTRUN_RIM_BOTTOM_ALPHA, true, 90.0F, OUTRUN_ACTIVE_GLOW_INTENSITY, OUTRUN_ACTIVE_GLOW_RADIUS, OUTRUN_TEXT_GLOW_RADIUS, OUTRUN_TEXT_GLOW_INTENSITY, new Color(255, 46, 136), OUTRUN_SHADOW_SOFTNESS, OUTRUN_SHADOW_ALPHA, 0.0F, 1.0F, 0.0F, 0.28F, 0.0F, ThemeGeometry.neutralRoleScales())
                    .withRoleNeonScale(SurfaceKind.WINDOW, OUTRUN_WINDOW_SCALE)
                    .withRoleNeonScale(SurfaceKind.ROW, OUTRUN_ROW_SCALE)
                    .withRoleNeonScale(SurfaceKind.CONTROL, OUTRUN_CONTROL_SCALE)
                    .withRoleNeonScale(SurfaceKind.ACCENT, OUTRUN_CONTROL_SCALE))
            .glass(ThemeGlass.DEFAULT.withSurfaceAlpha(OUTRUN_FILL_ALPHA_SCALE, OUTRUN_BORDER_ALPHA_SCALE))
            .backdrop(ThemeBackdrop.of(ThemeBackdrop.Mode.GRID_HORIZON, OUTRUN_BACKDROP_INTENSITY, OUTRUN_BACKDROP_SPEED, OUTRUN_BACKDROP_SCALE))
            .friendColor(new Color(255, 46, 136))
            .friendSecond(new Color(34, 211, 238))
            .gray(new Color(110, 98, 146))
            .grayLight(new Color(166, 152, 206))
            .foregroundLight(new Color(34, 22, 62))
            .whiteGray(new Color(88, 76, 124))
            .foregroundGray(new Color(42, 28, 74))
            .foregroundLightStroke(new Color(48, 32, 84))
            .foreground(new Color(24, 15, 48))
            .foregroundStroke(new Color(36, 23, 68))
            .foregroundDark(new Color(16, 10, 34))
            .white(new Color(244, 238, 255))
            .background(new Color(10, 6, 24))
            .build("Outrun", "N");

    /**
     * Vortex has the largest radius scale (2.20) and shadow softness (18.0) of the presets, with
     * the lowest window, row and control neon scales.
     */
    private static final float VORTEX_RADIUS_SCALE = 2.20F;
    private static final float VORTEX_DIVIDER_ALPHA = 0.12F;
    private static final float VORTEX_NEON_INTENSITY = 0.60F;
    private static final float VORTEX_GLOW_RADIUS = 4.8F;
    private static final float VORTEX_GLOW_EXPONENT = 1.2F;
    private static final float VORTEX_RIM_TOP_ALPHA = 0.30F;
    private static final float VORTEX_RIM_BOTTOM_ALPHA = 0.10F;
    private static final float VORTEX_ACTIVE_GLOW_INTENSITY = 0.38F;
    private static final float VORTEX_ACTIVE_GLOW_RADIUS = 4.2F;
    private static final float VORTEX_TEXT_GLOW_RADIUS = 3.0F;
    private static final float VORTEX_TEXT_GLOW_INTENSITY = 0.20F;
    private static final float VORTEX_SHADOW_SOFTNESS = 18.0F;
    private static final float VORTEX_SHADOW_ALPHA = 0.40F;
    private static final float VORTEX_WINDOW_SCALE = 0.22F;
    private static final float VORTEX_ROW_SCALE = 0.34F;
    private static final float VORTEX_CONTROL_SCALE = 0.58F;
    private static final float VORTEX_FILL_ALPHA_SCALE = 0.94F;
    private static final float VORTEX_BORDER_ALPHA_SCALE = 1.15F;
    private static final float VORTEX_BACKDROP_INTENSITY = 0.60F;
    private static final float VORTEX_BACKDROP_SPEED = 0.80F;
    private static final float VORTEX_BACKDROP_SCALE = 1.00F;

    /**
     * The effects colour (147, 197, 253) repeats the second accent stop. The backdrop follows the
     * same mode, intensity, speed and scale order as the other presets.
     */
    public static final Theme VORTEX = ThemeBuilder.builder()
            .accent(AccentRamp.of(new Color(56, 189, 248), new Color(147, 197, 253), new Color(186, 230, 253)))
            .geometry(new ThemeGeometry(VORTEX_RADIUS_SCALE, 3.0F, 1.0F, VORTEX_DIVIDER_ALPHA, ThemeGeometry.neutralRoleScales()))
            .effects(new ThemeEffects(VORTEX_NEON_INTENSITY, VORTEX_GLOW_RADIUS, VORTEX_GLOW_EXPONENT, VORTEX_RIM_TOP_ALPHA, VORTEX_RIM_BOTTOM_ALPHA, true, 90.0F, VORTEX_ACTIVE_GLOW_INTENSITY, VORTEX_ACTIVE_GLOW_RADIUS, VORTEX_TEXT_GLOW_RADIUS, VORTEX_TEXT_GLOW_INTENSITY, new Color(147, 197, 253), VORTEX_SHADOW_SOFTNESS, VORTEX_SHADOW_ALPHA, 0.0F, 1.0F, 0.0F, 0.28F, 0.0F, ThemeGeometry.neutralRoleScales())
                    .withRoleNeonScale(SurfaceKind.WINDOW, VORTEX_WINDOW_SCALE)
                    .withRoleNeonScale(SurfaceKind.ROW, VORTEX_ROW_SCALE)
                    .withRoleNeonScale(SurfaceKind.CONTROL, VORTEX_CONTROL_SCALE)
                    .withRoleNeonScale(SurfaceKind.ACCENT, VORTEX_CONTROL_SCALE))
            .glass(ThemeGlass.DEFAULT.withSurfaceAlpha(VORTEX_FILL_ALPHA_SCALE, VORTEX_BORDER_ALPHA_SCALE))
            .backdrop(ThemeBackdrop.of(ThemeBackdrop.Mode.SINGULARITY, VORTEX_BACKDROP_INTENSITY, VORTEX_BACKDROP_SPEED, VORTEX_BACKDROP_SCALE))
            .friendColor(new Color(56, 189, 248))
            .friendSecond(new Color(186, 230, 253))
            .gray(new Color(96, 112, 140))
            .grayLight(new Color(150, 168, 198))
            .foregroundLight(new Color(24, 34, 52))
            .whiteGray(new Color(76, 90, 116))
            .foregroundGray(new Color(30, 42, 64))
            .foregroundLightStroke(new Color(36, 50, 76))
            .foreground(new Color(18, 26, 42))
            .foregroundStroke(new Color(28, 40, 60))
            .foregroundDark(new Color(12, 18, 30))
            .white(new Color(236, 246, 255))
            .background(new Color(6, 10, 20))
            .build("Vortex", "8");

    /**
     * Only the rim alphas of the custom preset are named; the rest of its effects are literals
     * passed straight into the constructor.
     */
    private static final float CUSTOM_RIM_TOP_ALPHA = 0.22F;
    private static final float CUSTOM_RIM_BOTTOM_ALPHA = 0.05F;

    /**
     * CUSTOM_THEME passes zero for the first neon intensity and glow radius and for the active and
     * text glow values. It has no geometry, glass or backdrop call, so those stay at the builder's
     * DEFAULT objects.
     */
    public static final Theme CUSTOM_THEME = ThemeBuilder.builder()
            .accent(AccentRamp.of(new Color(181, 162, 255), new Color(255, 203, 162)))
            .effects(new ThemeEffects(0.0F, 0.0F, 1.0F, CUSTOM_RIM_TOP_ALPHA, CUSTOM_RIM_BOTTOM_ALPHA, true, 90.0F, 0.0F, 0.0F, 0.0F, 0.0F, new Color(255, 255, 255), 8.0F, 0.16F, 0.0F, 1.0F, 0.0F, 0.28F, 0.0F, ThemeGeometry.neutralRoleScales()))
            .friendColor(new Color(181, 162, 255))
            .friendSecond(new Color(255, 203, 162))
            .gray(new Color(88, 87, 93))
            .grayLight(new Color(128, 127, 133))
            .foregroundLight(new Color(32, 31, 37))
            .whiteGray(new Color(68, 67, 73))
            .foregroundGray(new Color(48, 47, 53))
            .foregroundLightStroke(new Color(38, 37, 43))
            .foreground(new Color(28, 27, 33))
            .foregroundStroke(new Color(35, 34, 40))
            .foregroundDark(new Color(25, 24, 30))
            .white(new Color(255, 255, 255))
            .background(new Color(23, 22, 28))
            .build("Custom", "F");

    /**
     * Copies the builder's references one to one, renaming foreground to foregroundColor and
     * background to backgroundColor. It then snapshots the same references into Defaults, so right
     * after construction every field equals its default by identity. friendSecond goes only into
     * Defaults. Null builder fields are stored as null, since nothing here checks them.
     */
    public Theme(String name, String icon, ThemeBuilder b) {
        this.name = name;
        this.icon = icon;
        this.accent = b.accent;
        this.geometry = b.geometry;
        this.effects = b.effects;
        this.glass = b.glass;
        this.spacing = b.spacing;
        this.typography = b.typography;
        this.elevation = b.elevation;
        this.motion = b.motion;
        this.backdrop = b.backdrop;
        this.palette = b.palette;

        this.friendColor = b.friendColor;
        this.gray = b.gray;
        this.grayLight = b.grayLight;
        this.foregroundLight = b.foregroundLight;
        this.whiteGray = b.whiteGray;
        this.foregroundGray = b.foregroundGray;
        this.foregroundLightStroke = b.foregroundLightStroke;
        this.foregroundColor = b.foreground;
        this.foregroundStroke = b.foregroundStroke;
        this.foregroundDark = b.foregroundDark;
        this.white = b.white;
        this.backgroundColor = b.background;

        this.defaults = new Defaults(b.accent, b.geometry, b.effects, b.glass, b.spacing, b.typography, b.elevation, b.motion, b.backdrop, b.palette,
                b.friendColor, b.friendSecond, b.gray, b.grayLight, b.foregroundLight, b.whiteGray,
                b.foregroundGray, b.foregroundLightStroke, b.foreground, b.foregroundStroke,
                b.foregroundDark, b.white, b.background);
    }

    /**
     * Rebinds every editable field to its snapshot reference and leaves name, icon and defaults
     * alone. The glass caches are not cleared, but they key on references, so the next getWhite or
     * gray read sees the restored source and recomputes.
     */
    public void reset() {
        this.accent = defaults.accent();
        this.geometry = defaults.geometry();
        this.effects = defaults.effects();
        this.glass = defaults.glass();
        this.spacing = defaults.spacing();
        this.typography = defaults.typography();
        this.elevation = defaults.elevation();
        this.motion = defaults.motion();
        this.backdrop = defaults.backdrop();
        this.palette = defaults.palette();
        this.friendColor = defaults.friendColor();
        this.gray = defaults.gray();
        this.grayLight = defaults.grayLight();
        this.foregroundLight = defaults.foregroundLight();
        this.whiteGray = defaults.whiteGray();
        this.foregroundGray = defaults.foregroundGray();
        this.foregroundLightStroke = defaults.foregroundLightStroke();
        this.foregroundColor = defaults.foreground();
        this.foregroundStroke = defaults.foregroundStroke();
        this.foregroundDark = defaults.foregroundDark();
        this.white = defaults.white();
        this.backgroundColor = defaults.background();
    }

    /**
     * Builds a new theme from the current, possibly edited values rather than the defaults, so the
     * copy's own snapshot equals those values. friendSecond comes from this theme's snapshot and
     * icon is kept. The copy holds the same object references, so sharesValuesWith(this) is true
     * until either side is edited.
     */
    public Theme derive(String newName) {
        return ThemeBuilder.builder()
                .accent(accent).geometry(geometry).effects(effects).glass(glass).spacing(spacing).typography(typography).elevation(elevation).motion(motion).backdrop(backdrop).palette(palette)
                .friendColor(friendColor).friendSecond(defaults.friendSecond()).gray(gray).grayLight(grayLight)
                .foregroundLight(foregroundLight).whiteGray(whiteGray).foregroundGray(foregroundGray)
                .foregroundLightStroke(foregroundLightStroke).foreground(foregroundColor)
                .foregroundStroke(foregroundStroke).foregroundDark(foregroundDark).white(white)
                .background(backgroundColor).build(newName, icon);
    }

    /**
     * Makes the current values the new reset point, carrying friendSecond over from the old
     * snapshot. withBackdrop depends on this after changing the backdrop.
     */
    public void rebaseDefaults() {
        this.defaults = new Defaults(accent, geometry, effects, glass, spacing, typography, elevation, motion, backdrop, palette, friendColor,
                defaults.friendSecond(), gray, grayLight, foregroundLight, whiteGray, foregroundGray,
                foregroundLightStroke, foregroundColor, foregroundStroke, foregroundDark, white,
                backgroundColor);
    }

    /**
     * Compares every editable field by identity (==), so two themes with equal but separately
     * built colours return false. name, icon, defaults and friendSecond are not compared, and a
     * null argument gives false. For example, after a.copyFrom(b), a.sharesValuesWith(b) is true
     * until either theme rebinds a field.
     */
    public boolean sharesValuesWith(Theme theme) {
        return theme != null
                && accent == theme.accent
                && geometry == theme.geometry
                && effects == theme.effects
                && glass == theme.glass
                && spacing == theme.spacing
                && typography == theme.typography
                && elevation == theme.elevation
                && motion == theme.motion
                && backdrop == theme.backdrop
                && palette == theme.palette
                && friendColor == theme.friendColor
                && gray == theme.gray
                && grayLight == theme.grayLight
                && foregroundLight == theme.foregroundLight
                && whiteGray == theme.whiteGray
                && foregroundGray == theme.foregroundGray
                && foregroundLightStroke == theme.foregroundLightStroke
                && foregroundColor == theme.foregroundColor
                && foregroundStroke == theme.foregroundStroke
                && foregroundDark == theme.foregroundDark
                && white == theme.white
                && backgroundColor == theme.backgroundColor;
    }

    /**
     * Copies references only and skips name, icon and defaults, so a later reset() returns to this
     * theme's own snapshot, not the source's. A null argument or this theme itself is a no-op.
     */
    public void copyFrom(Theme theme) {
        if (theme == null || theme == this) {
            return;
        }
        this.accent = theme.accent;
        this.geometry = theme.geometry;
        this.effects = theme.effects;
        this.glass = theme.glass;
        this.spacing = theme.spacing;
        this.typography = theme.typography;
        this.elevation = theme.elevation;
        this.motion = theme.motion;
        this.backdrop = theme.backdrop;
        this.palette = theme.palette;
        this.friendColor = theme.friendColor;
        this.gray = theme.gray;
        this.grayLight = theme.grayLight;
        this.foregroundLight = theme.foregroundLight;
        this.whiteGray = theme.whiteGray;
        this.foregroundGray = theme.foregroundGray;
        this.foregroundLightStroke = theme.foregroundLightStroke;
        this.foregroundColor = theme.foregroundColor;
        this.foregroundStroke = theme.foregroundStroke;
        this.foregroundDark = theme.foregroundDark;
        this.white = theme.white;
        this.backgroundColor = theme.backgroundColor;
    }

    /**
     * The three accent getters read the current ramp, not the default; they need a non-null
     * accent, which every preset supplies.
     */
    public Color getColor() {
        return accent.start();
    }

    public Color getSecondColor() {
        return accent.end();
    }

    public Color getMiddleColor() {
        return accent.middle();
    }

    /**
     * Each accent setter replaces the accent field with the ramp returned by the matching
     * with-method, so the themes that held the old ramp are left holding it.
     */
    public void setColor(Color c) {
        this.accent = accent.withStart(c);
    }

    public void setSecondColor(Color c) {
        this.accent = accent.withEnd(c);
    }

    public void setMiddleColor(Color c) {
        this.accent = accent.withMiddle(c);
    }

    /**
     * These read the snapshot, showing what reset() would restore rather than the current edited
     * values.
     */
    public AccentRamp getDefaultAccent() { return defaults.accent(); }
    public ThemeGeometry getDefaultGeometry() { return defaults.geometry(); }
    public ThemeEffects getDefaultEffects() { return defaults.effects(); }
    public ThemeGlass getDefaultGlass() { return defaults.glass(); }
    public ThemeSpacing getDefaultSpacing() { return defaults.spacing(); }
    public ThemeTypography getDefaultTypography() { return defaults.typography(); }
    public ThemeElevation getDefaultElevation() { return defaults.elevation(); }
    public ThemeMotion getDefaultMotion() { return defaults.motion(); }
    public ThemeBackdrop getDefaultBackdrop() { return defaults.backdrop(); }
    public ThemePalette getDefaultPalette() { return defaults.palette(); }

    /**
     * The stored white, without glass adjustment. interpolateTheme uses this and the other
     * getBase* methods so the glass tint is never blended into a new theme.
     */
    public Color getBaseWhite() {
        return white;
    }

    /**
     * The snapshot's white, also without glass adjustment.
     */
    public Color getDefaultWhite() {
        return defaults.white();
    }

    /**
     * Gives the text colour to paint with. With the glass off it is the stored white; otherwise it
     * is glassTextColor's result, memoised. The memo is keyed by the white reference and by exact
     * equality of progress and darkness, so it is recomputed whenever either changes, and the same
     * object is returned while they hold still. mutedOnGlass relies on that identity.
     */
    public Color getWhite() {
        float p = GlassBackdrop.progress();
        // Progress at or below 0.001 counts as no glass. The stored object is returned as is and
        // the memo is left untouched.
        if (p <= 0.001F) return white;
        // Darkness is read only after the early return, so it is not queried while the glass is
        // off.
        float d = GlassBackdrop.textDarkness();
        // Cached until the base colour or the glass state changes.
        if (glassWhite == null || glassWhiteSource != white || glassWhiteProgress != p || glassWhiteDarkness != d) {
            glassWhiteSource = white;
            glassWhiteProgress = p;
            glassWhiteDarkness = d;
            // The memo keys are written before the result, but all four are assigned together
            // before any return, so the next call sees a consistent entry.
            glassWhite = glassTextColor(white, d, p);
        }
        return glassWhite;
    }

    /**
     * Picks two poles by the source's brightness. Light text starts from white and moves toward
     * black as darkness rises; dark text does the reverse. The source is then blended toward that
     * pole by progress. For example, white text with darkness 0 and any progress stays white. With
     * darkness 1 and progress 0.5 it lands halfway between white and black.
     */
    private static Color glassTextColor(Color source, float darkness, float progress) {
        Color nearPole = isLightText(source) ? Color.WHITE : Color.BLACK;
        Color farPole = isLightText(source) ? Color.BLACK : Color.WHITE;
        Color pole = nearPole.mix(farPole, darkness);
        return source.mix(pole, progress);
    }

    /**
     * Weighted channel sum against half of 255. White scores 255·(0.2126 + 0.7152 + 0.0722) = 255
     * and counts as light; pure blue (0, 0, 255) scores about 18.4 and counts as dark. Alpha is
     * ignored.
     */
    private static boolean isLightText(Color color) {
        return LUMA_RED * color.getRed()
                + LUMA_GREEN * color.getGreen()
                + LUMA_BLUE * color.getBlue() >= LUMA_MIDPOINT;
    }

    /**
     * The getBase* methods return the stored grays without the glass lift, for callers that must
     * not pick up GlassBackdrop's current state.
     */
    public Color getBaseGray() {
        return gray;
    }

    public Color getBaseGrayLight() {
        return grayLight;
    }

    public Color getBaseWhiteGray() {
        return whiteGray;
    }

    /**
     * The three gray getters return their role colour lifted toward the text colour while the
     * glass is shown, each memoised in its own slot.
     */
    public Color getGray() {
        return mutedOnGlass(MUTED_GRAY, gray);
    }

    public Color getGrayLight() {
        return mutedOnGlass(MUTED_GRAY_LIGHT, grayLight);
    }

    public Color getWhiteGray() {
        return mutedOnGlass(MUTED_WHITE_GRAY, whiteGray);
    }

    /**
     * Below the glass threshold the source is returned unchanged. Otherwise the target is the
     * current getWhite(), so the grays follow the text colour, including its own glass shift. The
     * target's alpha is replaced by the source's so only the colour channels move. The blend
     * fraction is 0.62·p; at p = 0.5 it is 0.31.
     */
    private Color mutedOnGlass(int slot, Color source) {
        float p = GlassBackdrop.progress();
        if (p <= 0.001F) return source;
        // A change in darkness alone makes getWhite return a new object, which fails the target
        // identity check below and refreshes this slot as well.
        Color target = getWhite();
        // Per-slot cache, lifted towards the current text colour while glass is shown.
        if (mutedGlass[slot] == null
                || mutedGlassSource[slot] != source
                || mutedGlassTarget[slot] != target
                || mutedGlassProgress[slot] != p) {
            mutedGlassSource[slot] = source;
            mutedGlassTarget[slot] = target;
            mutedGlassProgress[slot] = p;
            mutedGlass[slot] = source.mix(target.withAlpha(source.getAlpha()), MUTED_GLASS_LIFT * p);
        }
        return mutedGlass[slot];
    }

    /**
     * Builds a fresh theme with each style group lerped and each colour mixed at the given
     * progress. The target's colours are read through the base getters so no glass tint is
     * included. Name and icon come from the target, so the in-between theme reports the
     * destination's identity. progress is passed through unclamped, and every part on both sides
     * must be non-null. Each call makes new objects, so results from different frames never share
     * values.
     */
    public Theme interpolateTheme(Theme targetTheme, float progress) {
        return ThemeBuilder.builder().accent(this.accent.lerp(targetTheme.accent, progress))
                .geometry(this.geometry.lerp(targetTheme.geometry, progress))
                .effects(this.effects.lerp(targetTheme.effects, progress))
                .glass(this.glass.lerp(targetTheme.glass, progress))
                .spacing(this.spacing.lerp(targetTheme.spacing, progress))
                .typography(this.typography.lerp(targetTheme.typography, progress))
                .elevation(this.elevation.lerp(targetTheme.elevation, progress))
                .motion(this.motion.lerp(targetTheme.motion, progress))
                .backdrop(this.backdrop.lerp(targetTheme.backdrop, progress))
                .palette(this.palette.lerp(targetTheme.palette, progress))
                .friendColor(this.friendColor.mix(targetTheme.getFriendColor(), progress))
                .friendSecond(this.defaults.friendSecond().mix(targetTheme.defaults.friendSecond(), progress))
                .gray(this.gray.mix(targetTheme.getBaseGray(), progress))
                .grayLight(this.grayLight.mix(targetTheme.getBaseGrayLight(), progress))
                .foregroundLight(this.foregroundLight.mix(targetTheme.getForegroundLight(), progress))
                .whiteGray(this.whiteGray.mix(targetTheme.getBaseWhiteGray(), progress))
                .foregroundGray(this.foregroundGray.mix(targetTheme.getForegroundGray(), progress))
                .foregroundLightStroke(this.foregroundLightStroke.mix(targetTheme.getForegroundLightStroke(), progress))
                .foreground(this.foregroundColor.mix(targetTheme.getForegroundColor(), progress))
                .foregroundStroke(this.foregroundStroke.mix(targetTheme.getForegroundStroke(), progress))
                .foregroundDark(this.foregroundDark.mix(targetTheme.getForegroundDark(), progress))
                .white(this.white.mix(targetTheme.getBaseWhite(), progress))
                .background(this.backgroundColor.mix(targetTheme.getBackgroundColor(), progress))
                .build(targetTheme.name, targetTheme.icon);
    }

    /**
     * The order matters. derive copies the base, the backdrop is swapped, and only then is the
     * snapshot rebased. Without the rebase, the new theme's defaults would still hold the base
     * backdrop, and reset() would bring it back.
     */
    private static Theme withBackdrop(Theme base, String name, ThemeBackdrop backdrop) {
        Theme t = base.derive(name);
        t.setBackdrop(backdrop);
        t.rebaseDefaults();
        return t;
    }

    /**
     * A mutable builder. accent and all colours start null, while the style groups start at their
     * DEFAULT constants, so presets name only what they change. build can be called more than
     * once, and each call reads the builder's current fields.
     */
    public static class ThemeBuilder {
        private AccentRamp accent;
        private ThemeGeometry geometry = ThemeGeometry.DEFAULT;
        private ThemeEffects effects = ThemeEffects.DEFAULT;
        private ThemeGlass glass = ThemeGlass.DEFAULT;
        private ThemeSpacing spacing = ThemeSpacing.DEFAULT;
        private ThemeTypography typography = ThemeTypography.DEFAULT;
        private ThemeElevation elevation = ThemeElevation.DEFAULT;
        private ThemeMotion motion = ThemeMotion.DEFAULT;
        private ThemeBackdrop backdrop = ThemeBackdrop.DEFAULT;
        private ThemePalette palette = ThemePalette.DEFAULT;
        private Color friendColor, friendSecond, gray, grayLight;
        private Color foregroundLight, whiteGray, foregroundGray;
        private Color foregroundLightStroke, foreground, foregroundStroke;
        private Color foregroundDark, white, background;

        public static ThemeBuilder builder() { return new ThemeBuilder(); }

        public ThemeBuilder accent(AccentRamp accent) { this.accent = accent; return this; }
        public ThemeBuilder geometry(ThemeGeometry geometry) { this.geometry = geometry; return this; }
        public ThemeBuilder effects(ThemeEffects effects) { this.effects = effects; return this; }
        public ThemeBuilder glass(ThemeGlass glass) { this.glass = glass; return this; }
        public ThemeBuilder spacing(ThemeSpacing spacing) { this.spacing = spacing; return this; }
        public ThemeBuilder typography(ThemeTypography typography) { this.typography = typography; return this; }
        public ThemeBuilder elevation(ThemeElevation elevation) { this.elevation = elevation; return this; }
        public ThemeBuilder motion(ThemeMotion motion) { this.motion = motion; return this; }
        public ThemeBuilder backdrop(ThemeBackdrop backdrop) { this.backdrop = backdrop; return this; }
        public ThemeBuilder palette(ThemePalette palette) { this.palette = palette; return this; }

        /**
         * With no accent set yet, color and secondColor create a two-stop ramp with c at both
         * ends; otherwise they replace one end of the existing ramp. For example,
         * color(red).secondColor(blue) gives red at both ends, then red to blue.
         */
        public ThemeBuilder color(Color c) { this.accent = accent == null ? AccentRamp.of(c, c) : accent.withStart(c); return this; }
        public ThemeBuilder secondColor(Color c) { this.accent = accent == null ? AccentRamp.of(c, c) : accent.withEnd(c); return this; }

        public ThemeBuilder friendColor(Color c) { this.friendColor = c; return this; }
        public ThemeBuilder friendSecond(Color c) { this.friendSecond = c; return this; }
        public ThemeBuilder gray(Color c) { this.gray = c; return this; }
        public ThemeBuilder grayLight(Color c) { this.grayLight = c; return this; }
        public ThemeBuilder foregroundLight(Color c) { this.foregroundLight = c; return this; }
        public ThemeBuilder whiteGray(Color c) { this.whiteGray = c; return this; }
        public ThemeBuilder foregroundGray(Color c) { this.foregroundGray = c; return this; }
        public ThemeBuilder foregroundLightStroke(Color c) { this.foregroundLightStroke = c; return this; }
        public ThemeBuilder foreground(Color c) { this.foreground = c; return this; }
        public ThemeBuilder foregroundStroke(Color c) { this.foregroundStroke = c; return this; }
        public ThemeBuilder foregroundDark(Color c) { this.foregroundDark = c; return this; }
        public ThemeBuilder white(Color c) { this.white = c; return this; }
        public ThemeBuilder background(Color c) { this.background = c; return this; }

        /**
         * The constructor copies the builder's references into fields, so changing the builder
         * after build does not rebind anything in the built theme.
         */
        public Theme build(String name, String icon) { return new Theme(name, icon, this); }
    }

    /**
     * The reset snapshot as a record: its components are final references, set once by the
     * constructor or rebaseDefaults. It is the only place friendSecond is kept, since Theme has no
     * friendSecond field.
     */
    public record Defaults(
            AccentRamp accent, ThemeGeometry geometry, ThemeEffects effects, ThemeGlass glass,
            ThemeSpacing spacing, ThemeTypography typography, ThemeElevation elevation,
            ThemeMotion motion, ThemeBackdrop backdrop, ThemePalette palette, Color friendColor, Color friendSecond,
            Color gray, Color grayLight, Color foregroundLight,
            Color whiteGray, Color foregroundGray, Color foregroundLightStroke,
            Color foreground, Color foregroundStroke, Color foregroundDark,
            Color white, Color background
    ) {}
}
