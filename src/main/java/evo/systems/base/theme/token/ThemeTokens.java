/*
 * Builds and caches the catalogue of editable theme settings. Each setting is a ThemeToken that
 * carries a group, a label, a description, a kind (flag, choice, slider or colour) and three
 * lambdas: one reads the current value from a theme, one writes a new value, and one reads the
 * default. all() concatenates the per-section builders in a fixed editor order and flags the
 * tokens the quick tiles also drive. quickEdit() then picks smaller lists out of that registry by
 * colour role and label. Enum constants become display strings through titleCase, and byTitle or
 * tierByName turn a chosen string back into the constant.
 */
package evo.systems.base.theme.token;

import evo.render.SurfaceKind;
import evo.systems.base.theme.ColorRole;
import evo.systems.base.theme.Elevation;
import evo.systems.base.theme.FontFamily;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.PaletteGenerator;
import evo.systems.base.theme.SpacingDensity;
import evo.systems.base.theme.SpacingStep;
import evo.systems.base.theme.TextRole;
import evo.systems.base.theme.ThemeBackdrop;
import evo.systems.base.theme.ThemePalette;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The registry of every token a theme can carry.
 */
public final class ThemeTokens {

    /**
     * Bounds and steps shared by many sliders. Each slider receives a minimum, a maximum and a
     * step, in that order, before its three lambdas, so one change here moves every slider that
     * uses the constant.
     */
    private static final float UNIT_MIN = 0.0f, UNIT_MAX = 1.0f, UNIT_STEP = 0.05f;
    private static final float FINE_STEP = 0.02f;
    /**
     * The tint bias slider is the only one built with a negative lower bound, so its range is -1
     * to 1.
     */
    private static final float SIGNED_MIN = -1.0f;
    private static final float SCALE_MIN = 0.5f, SCALE_MAX = 2.0f, SCALE_STEP = 0.05f;
    private static final float ALPHA_SCALE_MAX = 2.0f;
    private static final float THICKNESS_MIN = 0.5f, THICKNESS_MAX = 4.0f, THICKNESS_STEP = 0.1f;
    private static final float SQUIRCLE_MIN = 2.0f, SQUIRCLE_MAX = 8.0f, SQUIRCLE_STEP = 0.1f;
    private static final float BEVEL_WIDTH_MAX = 0.25f, BEVEL_WIDTH_STEP = 0.01f;
    private static final float GAIN_MAX = 3.0f;
    private static final float ANGLE_MAX = 360.0f, ANGLE_STEP = 5.0f;
    private static final float GLOW_RADIUS_MAX = 12.0f, GLOW_RADIUS_STEP = 0.1f;
    private static final float TEXT_GLOW_RADIUS_MAX = 8.0f;
    private static final float EXPONENT_MIN = 0.2f, EXPONENT_MAX = 4.0f;
    private static final float INTENSITY_MAX = 2.0f;
    private static final float SWEEP_SPEED_MAX = 2.0f;
    private static final float SHADOW_SOFT_MAX = 24.0f, SHADOW_SOFT_STEP = 0.5f;
    private static final float HOVER_LIFT_MAX = 4.0f, HOVER_LIFT_STEP = 0.1f;
    /**
     * The animation speed multiplier runs from a quarter of the base pace up to three times it.
     */
    private static final float SPEED_MIN = 0.25f, SPEED_MAX = 3.0f;
    private static final float DURATION_STEP = 10.0f;
    /**
     * These factors widen the shared duration range on both sides. The lower bound is half of
     * INSTANT's base duration and the upper bound is twice DELIBERATE's.
     */
    private static final float DURATION_MIN_FACTOR = 0.5f, DURATION_MAX_FACTOR = 2.0f;
    /**
     * Text role sizes step by half a unit between 4 and 24.
     */
    private static final float TEXT_SIZE_MIN = 4.0f, TEXT_SIZE_MAX = 24.0f, TEXT_SIZE_STEP = 0.5f;
    private static final float SPACING_MIN = 0.0f, SPACING_MAX = 32.0f, SPACING_STEP = 0.5f;
    /**
     * The per-surface radius and neon multipliers start at UNIT_MIN, so a surface can drop to
     * zero, and they reach 3 times the global value.
     */
    private static final float ROLE_SCALE_MAX = 3.0f;
    private static final float TINT_MAX = 0.6f, TINT_STEP = 0.01f;
    private static final float CONTRAST_STEP = 0.5f;
    private static final float BACKDROP_SPEED_MAX = 3.0f;
    private static final float BACKDROP_SCALE_MIN = 0.25f, BACKDROP_SCALE_MAX = 4.0f;

    /**
     * Choice entry that stands for an unset glass tier on a surface kind. tierNames puts it first,
     * and tierName shows it when a role's tier is null.
     */
    private static final String TIER_AUTO = "Auto";

    /**
     * Labels are shown in the editor, but they are also the keys that QUICK_FULL_SLIDERS and
     * TILE_DRIVEN match against with equals. Changing a label's text here keeps both matches in
     * step, because they refer to these constants rather than copies of the text.
     */
    private static final String LABEL_AUTO_PALETTE = "Auto palette";
    private static final String LABEL_POLARITY = "Polarity";
    private static final String LABEL_HARMONY = "Harmony";
    private static final String LABEL_NEUTRAL_TINT = "Neutral tint";
    private static final String LABEL_TEXT_CONTRAST = "Text contrast";
    private static final String LABEL_RAMP_ANGLE = "Ramp angle";
    private static final String LABEL_BACKDROP_MODE = "Pattern";
    private static final String LABEL_BACKDROP_INTENSITY = "Intensity";
    private static final String LABEL_BACKDROP_SPEED = "Speed";
    private static final String LABEL_BACKDROP_SCALE = "Scale";
    private static final String LABEL_FROST = "Frost bias";
    private static final String LABEL_REFRACTION = "Refraction bias";
    private static final String LABEL_TINT = "Tint bias";
    private static final String LABEL_BEVEL_DEPTH = "Bevel depth";
    private static final String LABEL_BEVEL_WIDTH = "Bevel width";
    private static final String LABEL_RIM_GAIN = "Rim gain";
    private static final String LABEL_FILL_ALPHA = "Fill opacity";
    private static final String LABEL_BORDER_ALPHA = "Border opacity";
    private static final String LABEL_CONTRAST = "Backdrop contrast";
    private static final String LABEL_SPECULAR = "Specular";
    private static final String LABEL_LIGHT_ANGLE = "Light angle";
    private static final String LABEL_DISPERSION = "Dispersion";
    private static final String LABEL_DEPTH = "Inner depth";
    private static final String LABEL_NEON_INTENSITY = "Neon intensity";
    private static final String LABEL_NEON_RADIUS = "Neon radius";
    private static final String LABEL_GLOW_EXPONENT = "Falloff";
    private static final String LABEL_RIM_TOP = "Rim top";
    private static final String LABEL_RIM_BOTTOM = "Rim bottom";
    private static final String LABEL_GRADIENT_BORDER = "Gradient border";
    private static final String LABEL_GRADIENT_ANGLE = "Gradient angle";
    private static final String LABEL_ACTIVE_GLOW = "Active glow";
    private static final String LABEL_ACTIVE_GLOW_RADIUS = "Active glow radius";
    private static final String LABEL_TEXT_GLOW = "Text glow";
    private static final String LABEL_TEXT_GLOW_RADIUS = "Text glow radius";
    private static final String LABEL_TEXT_GLOW_COLOR = "Text glow color";
    private static final String LABEL_SWEEP_SPEED = "Sweep speed";
    private static final String LABEL_SWEEP_LENGTH = "Sweep length";
    private static final String LABEL_SWEEP_INTENSITY = "Sweep intensity";
    private static final String LABEL_RADIUS = "Corner radius";
    private static final String LABEL_BORDER_THICKNESS = "Border thickness";
    private static final String LABEL_SQUIRCLE = "Squircle";
    private static final String LABEL_DIVIDER = "Divider";
    private static final String LABEL_SHADOW_SOFTNESS = "Shadow softness";
    private static final String LABEL_SHADOW_STRENGTH = "Shadow strength";
    private static final String LABEL_HOVER_LIFT = "Hover lift";
    private static final String LABEL_ELEVATION_SOFTNESS = "Elevation softness";
    private static final String LABEL_ELEVATION_STRENGTH = "Elevation strength";
    private static final String LABEL_SPEED = "Animation speed";
    private static final String LABEL_TEXT_SCALE = "Text scale";
    private static final String LABEL_DENSITY = "Density";
    private static final String LABEL_SPACING_SCALE = "Spacing scale";

    /**
     * Suffixes are appended to a title-cased enum name to build per-role labels. For example, the
     * elevation level RAISED would give "Raised shadow". markTileDriven also tests SUFFIX_FONT
     * with endsWith, so any label ending in " font" is marked tile-driven.
     */
    private static final String SUFFIX_SIZE = " size";
    private static final String SUFFIX_FONT = " font";
    private static final String SUFFIX_RADIUS = " radius";
    private static final String SUFFIX_NEON = " neon";
    private static final String SUFFIX_GLASS = " glass";
    private static final String SUFFIX_SHADOW = " shadow";
    private static final String SUFFIX_SHADOW_ALPHA = " shadow opacity";

    /**
     * Fixed descriptions for the palette, accent and backdrop tokens. Most other tokens pass their
     * description as an inline literal.
     */
    private static final String DESC_AUTO_PALETTE =
        "Derive every unlocked colour role from the accent instead of setting them by hand";
    private static final String DESC_POLARITY = "Whether generated surfaces are dark or light";
    private static final String DESC_HARMONY =
        "How the middle and end accent stops follow the accent hue";
    private static final String DESC_NEUTRAL_TINT =
        "How much of the accent hue bleeds into generated neutrals";
    private static final String DESC_TEXT_CONTRAST =
        "Minimum WCAG contrast the generator keeps between text and surface";
    private static final String DESC_RAMP_ANGLE =
        "Direction the accent gradient runs across a surface";
    private static final String DESC_BACKDROP_MODE = "Animated shader painted behind the window";
    private static final String DESC_BACKDROP_INTENSITY = "How strongly the pattern shows through";
    private static final String DESC_BACKDROP_SPEED = "How fast the pattern animates";
    private static final String DESC_BACKDROP_SCALE = "Size of the pattern features";

    /**
     * Prefix and suffix pairs wrap a lower-cased role name to build per-role descriptions. For
     * example, text role TITLE would give "Base size of the title text role".
     */
    private static final String DESC_SIZE_PREFIX = "Base size of the ";
    private static final String DESC_SIZE_SUFFIX = " text role";
    private static final String DESC_FONT_PREFIX = "Font family of the ";
    private static final String DESC_FONT_SUFFIX = " text role";
    private static final String DESC_SPACING_PREFIX = "Base value of the ";
    private static final String DESC_SPACING_SUFFIX = " spacing step";
    private static final String DESC_DURATION_PREFIX = "Base duration of the ";
    private static final String DESC_DURATION_SUFFIX = " motion role";
    private static final String DESC_SHADOW_PREFIX = "Shadow softness of the ";
    private static final String DESC_SHADOW_ALPHA_PREFIX = "Shadow opacity of the ";
    private static final String DESC_LEVEL_SUFFIX = " elevation level";
    private static final String DESC_ROLE_RADIUS_PREFIX = "Corner radius of ";
    private static final String DESC_ROLE_RADIUS_SUFFIX = " surfaces relative to the global radius";
    private static final String DESC_ROLE_NEON_PREFIX = "Neon intensity of ";
    private static final String DESC_ROLE_NEON_SUFFIX = " surfaces relative to the global intensity";
    private static final String DESC_ROLE_TIER_PREFIX = "How ";
    private static final String DESC_ROLE_TIER_SUFFIX = " surfaces react to Liquid Glass";

    /** The colour roles of the basic quick edit list. */
    private static final ColorRole[] QUICK_ACCENT_ROLES = {ColorRole.ACCENT, ColorRole.ACCENT_END};

    /** The colour roles of the full quick edit list. */
    private static final ColorRole[] QUICK_FULL_ROLES = {
        ColorRole.ACCENT, ColorRole.ACCENT_MIDDLE, ColorRole.ACCENT_END,
        ColorRole.BACKGROUND, ColorRole.SURFACE, ColorRole.SURFACE_RAISED, ColorRole.SURFACE_SUNKEN, ColorRole.SURFACE_MUTED,
        ColorRole.ON_SURFACE, ColorRole.ICON_INACTIVE, ColorRole.ON_SURFACE_MUTED, ColorRole.ON_SURFACE_FAINT,
        ColorRole.OUTLINE_STRONG, ColorRole.OUTLINE
    };

    /** The sliders the full quick edit list adds, matched by label. */
    private static final String[] QUICK_FULL_SLIDERS =
        {LABEL_RADIUS, LABEL_BORDER_THICKNESS, LABEL_NEON_INTENSITY, LABEL_NEON_RADIUS};

    /**
     * Lazily built caches, all null until first requested. registry holds every token, and the two
     * quick lists are subsets of it. Once set, each one is an unmodifiable list and is returned on
     * every later call.
     */
    private static List<ThemeToken> registry;
    private static List<ThemeToken> quickAccent;
    private static List<ThemeToken> quickFull;

    /**
     * Only static members exist, so the class is never instantiated.
     */
    private ThemeTokens() {
    }

    /** Every token, in editor order. Built once. */
    public static List<ThemeToken> all() {
        // The first call builds the list and later calls return the cached instance. Every builder
        // therefore runs only once, and each token object is shared by all callers.
        if (registry == null) {
            final List<ThemeToken> tokens = new ArrayList<>();
            // The order of these calls fixes the order of the editor and of the quick lists,
            // because collectQuick takes the first match it finds. palette() leaves out the accent
            // stops so that accent() can add them exactly once, right after the palette tokens.
            tokens.addAll(palette());
            tokens.addAll(accent());
            tokens.addAll(backdrop());
            tokens.addAll(glass());
            tokens.addAll(glow());
            tokens.addAll(shape());
            tokens.addAll(depth());
            tokens.addAll(motion());
            tokens.addAll(typography());
            tokens.addAll(spacing());
            tokens.addAll(surfaces());
            // Tile-driven flags are set on the mutable token objects before the list is wrapped,
            // so every caller sees the flags already applied.
            markTileDriven(tokens);
            // The wrapper rejects add and remove. The tokens inside can still change through their
            // own methods, which markTileDriven relies on.
            registry = Collections.unmodifiableList(tokens);
        }
        return registry;
    }

    /**
     * When advanced is false, returns the accent-only list of the ACCENT and ACCENT_END colour
     * tokens. When true, returns the full list of colour roles followed by the four shape and glow
     * sliders. Each list is built on first request and then reused.
     */
    public static List<ThemeToken> quickEdit(final boolean advanced) {
        if (!advanced) {
            // The empty slider array means the basic list contains colour tokens only.
            if (quickAccent == null) quickAccent = collectQuick(QUICK_ACCENT_ROLES, new String[0]);
            return quickAccent;
        }
        if (quickFull == null) quickFull = collectQuick(QUICK_FULL_ROLES, QUICK_FULL_SLIDERS);
        return quickFull;
    }

    /** Picks the matching tokens out of {@link #all()}. */
    private static List<ThemeToken> collectQuick(final ColorRole[] roles, final String[] sliders) {
        // Colour tokens come first, in the order of the roles array, and sliders follow in the
        // order of the sliders array. The result therefore follows the arrays, not the registry. A
        // role or label that matches no token is skipped without error.
        final List<ThemeToken> list = new ArrayList<>();
        for (final ColorRole role : roles) {
            // Calling all() here builds the registry if it does not exist yet. The break keeps
            // only the first COLOR token with this role, so a role that appeared twice would still
            // be listed once.
            for (final ThemeToken token : all()) {
                if (token.kind() == ThemeToken.Kind.COLOR && token.role() == role) {
                    list.add(token);
                    break;
                }
            }
        }
        for (final String label : sliders) {
            for (final ThemeToken token : all()) {
                // Sliders are matched by exact label equality, so the label constants must stay
                // identical to the strings stored in QUICK_FULL_SLIDERS.
                if (token.kind() == ThemeToken.Kind.SLIDER && token.label().equals(label)) {
                    list.add(token);
                    break;
                }
            }
        }
        return Collections.unmodifiableList(list);
    }

    private static List<ThemeToken> palette() {
        final List<ThemeToken> list = new ArrayList<>();
        // The auto-palette flag toggles generation. After updating the palette, the setter always
        // runs PaletteGenerator.apply so that the derived colour roles are recomputed at once.
        list.add(ThemeToken.flag(TokenGroup.COLOUR, LABEL_AUTO_PALETTE, DESC_AUTO_PALETTE,
            t -> t.getPalette().generated(),
            (t, v) -> {
                ThemePalette palette = t.getPalette().withGenerated(v);
                // Switching generation on picks the polarity suggested for the current theme.
                if (v && !t.getPalette().generated()) {
                    palette = palette.withPolarity(PaletteGenerator.suggestPolarity(t));
                }
                t.setPalette(palette);
                // apply runs after setPalette because it works on the theme passed to it, and the
                // new palette has to be stored there first.
                PaletteGenerator.apply(t);
            }, t -> t.getDefaultPalette().generated()));
        // The choice entries are the title-cased Polarity names. byTitle maps the picked string
        // back to a constant; an unknown string keeps the current polarity, so only the
        // regeneration takes effect.
        list.add(ThemeToken.choice(TokenGroup.COLOUR, LABEL_POLARITY, DESC_POLARITY,
            names(ThemePalette.Polarity.values()),
            t -> titleCase(t.getPalette().polarity().name()),
            (t, choice) -> {
                t.setPalette(t.getPalette().withPolarity(
                    byTitle(ThemePalette.Polarity.values(), choice, t.getPalette().polarity())));
                PaletteGenerator.apply(t);
            }, t -> titleCase(t.getDefaultPalette().polarity().name())));
        // Like polarity, but the setter goes through withActiveHarmony, and each change triggers a
        // fresh generation pass.
        list.add(ThemeToken.choice(TokenGroup.COLOUR, LABEL_HARMONY, DESC_HARMONY,
            names(ThemePalette.Harmony.values()),
            t -> titleCase(t.getPalette().harmony().name()),
            (t, choice) -> {
                t.setPalette(t.getPalette().withActiveHarmony(
                    byTitle(ThemePalette.Harmony.values(), choice, t.getPalette().harmony())));
                PaletteGenerator.apply(t);
            }, t -> titleCase(t.getDefaultPalette().harmony().name())));
        // Neutral tint runs from 0 to 0.6 in steps of 0.01. Each step re-runs the generator.
        list.add(ThemeToken.slider(TokenGroup.COLOUR, LABEL_NEUTRAL_TINT, DESC_NEUTRAL_TINT,
            0.0f, TINT_MAX, TINT_STEP,
            t -> t.getPalette().tint(),
            (t, v) -> {
                t.setPalette(t.getPalette().withTint(v));
                PaletteGenerator.apply(t);
            }, t -> t.getDefaultPalette().tint()));
        // The contrast target ranges from 3 to 12 in half steps. The generator reads it on the
        // apply call that immediately follows.
        list.add(ThemeToken.slider(TokenGroup.COLOUR, LABEL_TEXT_CONTRAST, DESC_TEXT_CONTRAST,
            ThemePalette.MIN_CONTRAST_TARGET, ThemePalette.MAX_CONTRAST_TARGET, CONTRAST_STEP,
            t -> t.getPalette().contrastTarget(),
            (t, v) -> {
                t.setPalette(t.getPalette().withContrastTarget(v));
                PaletteGenerator.apply(t);
            }, t -> t.getDefaultPalette().contrastTarget()));
        // Every colour role except the three accent stops gets a palette colour token here, in
        // enum order. The stops are added by accent() instead, so no role appears twice among the
        // colour tokens.
        for (final ColorRole role : ColorRole.values()) {
            if (isAccentStop(role)) continue; // surfaced as accent tokens below
            list.add(ThemeToken.paletteColor(TokenGroup.COLOUR, role));
        }
        return list;
    }

    /**
     * True only for the three stops that make up the accent gradient. palette() uses it to keep
     * those roles out of its loop.
     */
    private static boolean isAccentStop(final ColorRole role) {
        return role == ColorRole.ACCENT || role == ColorRole.ACCENT_MIDDLE || role == ColorRole.ACCENT_END;
    }

    private static List<ThemeToken> accent() {
        final List<ThemeToken> list = new ArrayList<>();
        // The accent stops are added in gradient order, start, middle and end, just before the
        // ramp angle that orients them.
        list.add(ThemeToken.paletteColor(TokenGroup.COLOUR, ColorRole.ACCENT));
        list.add(ThemeToken.paletteColor(TokenGroup.COLOUR, ColorRole.ACCENT_MIDDLE));
        list.add(ThemeToken.paletteColor(TokenGroup.COLOUR, ColorRole.ACCENT_END));
        // The ramp angle runs from 0 to 360 in steps of 5. Unlike the palette settings, it writes
        // through the accent object and does not call the generator.
        list.add(ThemeToken.slider(TokenGroup.COLOUR, LABEL_RAMP_ANGLE, DESC_RAMP_ANGLE,
            0.0f, ANGLE_MAX, ANGLE_STEP,
            t -> t.getAccent().angle(),
            (t, v) -> t.setAccent(t.getAccent().withAngle(v)),
            t -> t.getDefaultAccent().angle()));
        return list;
    }

    private static List<ThemeToken> backdrop() {
        final List<ThemeToken> list = new ArrayList<>();
        // Changing the pattern builds a new ThemeBackdrop. The current intensity, speed and scale
        // are copied in so that only the mode changes.
        list.add(ThemeToken.choice(TokenGroup.BACKDROP, LABEL_BACKDROP_MODE, DESC_BACKDROP_MODE,
            names(ThemeBackdrop.Mode.values()),
            t -> titleCase(t.getBackdrop().mode().name()),
            (t, choice) -> t.setBackdrop(new ThemeBackdrop(
                byTitle(ThemeBackdrop.Mode.values(), choice, t.getBackdrop().mode()),
                t.getBackdrop().intensity(), t.getBackdrop().speed(), t.getBackdrop().scale())),
            t -> titleCase(t.getDefaultBackdrop().mode().name())));
        list.add(ThemeToken.slider(TokenGroup.BACKDROP, LABEL_BACKDROP_INTENSITY,
            DESC_BACKDROP_INTENSITY, UNIT_MIN, UNIT_MAX, FINE_STEP,
            t -> t.getBackdrop().intensity(),
            (t, v) -> t.setBackdrop(t.getBackdrop().withIntensity(v)),
            t -> t.getDefaultBackdrop().intensity()));
        // Speed and scale have no single-field copy method, so each setter rebuilds the backdrop
        // from the other three current fields. If a field were left out, it would be lost.
        list.add(ThemeToken.slider(TokenGroup.BACKDROP, LABEL_BACKDROP_SPEED,
            DESC_BACKDROP_SPEED, UNIT_MIN, BACKDROP_SPEED_MAX, UNIT_STEP,
            t -> t.getBackdrop().speed(),
            (t, v) -> t.setBackdrop(new ThemeBackdrop(t.getBackdrop().mode(),
                t.getBackdrop().intensity(), v, t.getBackdrop().scale())),
            t -> t.getDefaultBackdrop().speed()));
        list.add(ThemeToken.slider(TokenGroup.BACKDROP, LABEL_BACKDROP_SCALE,
            DESC_BACKDROP_SCALE, BACKDROP_SCALE_MIN, BACKDROP_SCALE_MAX, UNIT_STEP,
            t -> t.getBackdrop().scale(),
            (t, v) -> t.setBackdrop(new ThemeBackdrop(t.getBackdrop().mode(),
                t.getBackdrop().intensity(), t.getBackdrop().speed(), v)),
            t -> t.getDefaultBackdrop().scale()));
        return list;
    }

    private static List<ThemeToken> glass() {
        final List<ThemeToken> list = new ArrayList<>();
        // Each glass setter reads the sibling values back from the current glass and passes them
        // to a grouped copy method, such as withOptics, withBevel, withSurfaceAlpha or
        // withMaterial. Only the edited value changes, but the argument order of each group must
        // match that method's parameters exactly.
        list.add(ThemeToken.slider(TokenGroup.MATERIAL, LABEL_FROST,
            "Added to the Frost slider of the Interface module",
            UNIT_MIN, UNIT_MAX, UNIT_STEP,
            t -> t.getGlass().frost(),
            (t, v) -> t.setGlass(t.getGlass().withOptics(v,
                t.getGlass().refraction(), t.getGlass().tint())),
            t -> t.getDefaultGlass().frost()));
        list.add(ThemeToken.slider(TokenGroup.MATERIAL, LABEL_REFRACTION,
            "Added to the Refraction slider of the Interface module",
            UNIT_MIN, UNIT_MAX, UNIT_STEP,
            t -> t.getGlass().refraction(),
            (t, v) -> t.setGlass(t.getGlass().withOptics(
                t.getGlass().frost(), v, t.getGlass().tint())),
            t -> t.getDefaultGlass().refraction()));
        // Tint is the one signed bias. Its range is -1 to 1 in steps of 0.05, so the midpoint 0 is
        // reachable exactly.
        list.add(ThemeToken.slider(TokenGroup.MATERIAL, LABEL_TINT,
            "Added to the Tint slider: negative darkens the pane, positive lightens it",
            SIGNED_MIN, UNIT_MAX, UNIT_STEP,
            t -> t.getGlass().tint(),
            (t, v) -> t.setGlass(t.getGlass().withOptics(
                t.getGlass().frost(), t.getGlass().refraction(), v)),
            t -> t.getDefaultGlass().tint()));
        list.add(ThemeToken.slider(TokenGroup.MATERIAL, LABEL_BEVEL_DEPTH,
            "How strongly the pane edge bends the backdrop",
            UNIT_MIN, UNIT_MAX, FINE_STEP,
            t -> t.getGlass().bevelDepth(),
            (t, v) -> t.setGlass(t.getGlass().withBevel(v,
                t.getGlass().bevelWidth(), t.getGlass().rimGain())),
            t -> t.getDefaultGlass().bevelDepth()));
        // The bevel width tops out at 0.25 with a fine step of 0.01, which gives 25 positions.
        list.add(ThemeToken.slider(TokenGroup.MATERIAL, LABEL_BEVEL_WIDTH,
            "Width of the bent band along the edge",
            UNIT_MIN, BEVEL_WIDTH_MAX, BEVEL_WIDTH_STEP,
            t -> t.getGlass().bevelWidth(),
            (t, v) -> t.setGlass(t.getGlass().withBevel(
                t.getGlass().bevelDepth(), v, t.getGlass().rimGain())),
            t -> t.getDefaultGlass().bevelWidth()));
        list.add(ThemeToken.slider(TokenGroup.MATERIAL, LABEL_RIM_GAIN,
            "Brightness of the bright line on the pane edge",
            UNIT_MIN, GAIN_MAX, UNIT_STEP,
            t -> t.getGlass().rimGain(),
            (t, v) -> t.setGlass(t.getGlass().withBevel(
                t.getGlass().bevelDepth(), t.getGlass().bevelWidth(), v)),
            t -> t.getDefaultGlass().rimGain()));
        // The fill and border opacity multipliers share withSurfaceAlpha, so each setter passes
        // the other multiplier back unchanged.
        list.add(ThemeToken.slider(TokenGroup.MATERIAL, LABEL_FILL_ALPHA,
            "Opacity multiplier of glass surfaces",
            UNIT_MIN, ALPHA_SCALE_MAX, UNIT_STEP,
            t -> t.getGlass().fillAlphaScale(),
            (t, v) -> t.setGlass(t.getGlass().withSurfaceAlpha(v,
                t.getGlass().borderAlphaScale())),
            t -> t.getDefaultGlass().fillAlphaScale()));
        list.add(ThemeToken.slider(TokenGroup.MATERIAL, LABEL_BORDER_ALPHA,
            "Opacity multiplier of glass borders",
            UNIT_MIN, ALPHA_SCALE_MAX, UNIT_STEP,
            t -> t.getGlass().borderAlphaScale(),
            (t, v) -> t.setGlass(t.getGlass().withSurfaceAlpha(
                t.getGlass().fillAlphaScale(), v)),
            t -> t.getDefaultGlass().borderAlphaScale()));
        // These five material sliders all rebuild through withMaterial, in the order contrast,
        // specular, light angle, dispersion and depth. Each setter puts its new value in its own
        // slot.
        list.add(ThemeToken.slider(TokenGroup.MATERIAL, LABEL_CONTRAST,
            "How far the backdrop luma is compressed to keep text readable",
            UNIT_MIN, UNIT_MAX, FINE_STEP,
            t -> t.getGlass().contrast(),
            (t, v) -> t.setGlass(t.getGlass().withMaterial(v,
                t.getGlass().specular(), t.getGlass().lightAngle(),
                t.getGlass().dispersion(), t.getGlass().depth())),
            t -> t.getDefaultGlass().contrast()));
        list.add(ThemeToken.slider(TokenGroup.MATERIAL, LABEL_SPECULAR,
            "Strength of the highlight from the virtual light source",
            UNIT_MIN, ALPHA_SCALE_MAX, UNIT_STEP,
            t -> t.getGlass().specular(),
            (t, v) -> t.setGlass(t.getGlass().withMaterial(t.getGlass().contrast(), v,
                t.getGlass().lightAngle(), t.getGlass().dispersion(), t.getGlass().depth())),
            t -> t.getDefaultGlass().specular()));
        list.add(ThemeToken.slider(TokenGroup.MATERIAL, LABEL_LIGHT_ANGLE,
            "Direction the virtual light comes from, in degrees",
            UNIT_MIN, ANGLE_MAX, ANGLE_STEP,
            t -> t.getGlass().lightAngle(),
            (t, v) -> t.setGlass(t.getGlass().withMaterial(t.getGlass().contrast(),
                t.getGlass().specular(), v, t.getGlass().dispersion(), t.getGlass().depth())),
            t -> t.getDefaultGlass().lightAngle()));
        list.add(ThemeToken.slider(TokenGroup.MATERIAL, LABEL_DISPERSION,
            "Chromatic split of the refracted backdrop",
            UNIT_MIN, UNIT_MAX, UNIT_STEP,
            t -> t.getGlass().dispersion(),
            (t, v) -> t.setGlass(t.getGlass().withMaterial(t.getGlass().contrast(),
                t.getGlass().specular(), t.getGlass().lightAngle(), v, t.getGlass().depth())),
            t -> t.getDefaultGlass().dispersion()));
        list.add(ThemeToken.slider(TokenGroup.MATERIAL, LABEL_DEPTH,
            "Inner shadow along the edge that gives the pane thickness",
            UNIT_MIN, UNIT_MAX, UNIT_STEP,
            t -> t.getGlass().depth(),
            (t, v) -> t.setGlass(t.getGlass().withMaterial(t.getGlass().contrast(),
                t.getGlass().specular(), t.getGlass().lightAngle(), t.getGlass().dispersion(), v)),
            t -> t.getDefaultGlass().depth()));
        return list;
    }

    private static List<ThemeToken> glow() {
        final List<ThemeToken> list = new ArrayList<>();
        // Neon intensity and radius are paired through withNeon. Each setter keeps the other's
        // current value.
        list.add(ThemeToken.slider(TokenGroup.MATERIAL, LABEL_NEON_INTENSITY,
            "Master brightness of the glowing rim",
            UNIT_MIN, INTENSITY_MAX, UNIT_STEP,
            t -> t.getEffects().neonIntensity(),
            (t, v) -> t.setEffects(t.getEffects().withNeon(v, t.getEffects().neonRadius())),
            t -> t.getDefaultEffects().neonIntensity()));
        list.add(ThemeToken.slider(TokenGroup.MATERIAL, LABEL_NEON_RADIUS,
            "How far the rim glow spreads",
            UNIT_MIN, GLOW_RADIUS_MAX, GLOW_RADIUS_STEP,
            t -> t.getEffects().neonRadius(),
            (t, v) -> t.setEffects(t.getEffects().withNeon(t.getEffects().neonIntensity(), v)),
            t -> t.getDefaultEffects().neonRadius()));
        // The falloff and the two rim opacities go through withRim. That call also takes neon
        // intensity and radius, which are passed back unchanged.
        list.add(ThemeToken.slider(TokenGroup.MATERIAL, LABEL_GLOW_EXPONENT,
            "Curve of the glow: lower is softer, higher is tighter",
            EXPONENT_MIN, EXPONENT_MAX, UNIT_STEP,
            t -> t.getEffects().glowExponent(),
            (t, v) -> t.setEffects(t.getEffects().withRim(t.getEffects().neonIntensity(),
                t.getEffects().neonRadius(), v, t.getEffects().rimTopAlpha(), t.getEffects().rimBottomAlpha())),
            t -> t.getDefaultEffects().glowExponent()));
        list.add(ThemeToken.slider(TokenGroup.MATERIAL, LABEL_RIM_TOP,
            "Opacity of the rim on the lit side",
            UNIT_MIN, UNIT_MAX, FINE_STEP,
            t -> t.getEffects().rimTopAlpha(),
            (t, v) -> t.setEffects(t.getEffects().withRim(t.getEffects().neonIntensity(),
                t.getEffects().neonRadius(), t.getEffects().glowExponent(), v, t.getEffects().rimBottomAlpha())),
            t -> t.getDefaultEffects().rimTopAlpha()));
        list.add(ThemeToken.slider(TokenGroup.MATERIAL, LABEL_RIM_BOTTOM,
            "Opacity of the rim on the opposite side",
            UNIT_MIN, UNIT_MAX, FINE_STEP,
            t -> t.getEffects().rimBottomAlpha(),
            (t, v) -> t.setEffects(t.getEffects().withRim(t.getEffects().neonIntensity(),
                t.getEffects().neonRadius(), t.getEffects().glowExponent(), t.getEffects().rimTopAlpha(), v)),
            t -> t.getDefaultEffects().rimBottomAlpha()));
        // The gradient border flag and its angle share withGradientBorder, so toggling the flag
        // keeps the current angle and moving the angle keeps the flag.
        list.add(ThemeToken.flag(TokenGroup.MATERIAL, LABEL_GRADIENT_BORDER,
            "Run the accent gradient around the border instead of a flat rim",
            t -> t.getEffects().gradientBorder(),
            (t, v) -> t.setEffects(t.getEffects().withGradientBorder(v,
                t.getEffects().gradientBorderAngle())),
            t -> t.getDefaultEffects().gradientBorder()));
        list.add(ThemeToken.slider(TokenGroup.MATERIAL, LABEL_GRADIENT_ANGLE,
            "Direction of the border gradient, in degrees",
            UNIT_MIN, ANGLE_MAX, ANGLE_STEP,
            t -> t.getEffects().gradientBorderAngle(),
            (t, v) -> t.setEffects(t.getEffects().withGradientBorder(t.getEffects().gradientBorder(), v)),
            t -> t.getDefaultEffects().gradientBorderAngle()));
        list.add(ThemeToken.slider(TokenGroup.MATERIAL, LABEL_ACTIVE_GLOW,
            "Glow strength of enabled modules and selected rows",
            UNIT_MIN, INTENSITY_MAX, UNIT_STEP,
            t -> t.getEffects().activeGlowIntensity(),
            (t, v) -> t.setEffects(t.getEffects().withActiveGlow(v, t.getEffects().activeGlowRadius())),
            t -> t.getDefaultEffects().activeGlowIntensity()));
        list.add(ThemeToken.slider(TokenGroup.MATERIAL, LABEL_ACTIVE_GLOW_RADIUS,
            "How far the active glow spreads",
            UNIT_MIN, GLOW_RADIUS_MAX, GLOW_RADIUS_STEP,
            t -> t.getEffects().activeGlowRadius(),
            (t, v) -> t.setEffects(t.getEffects().withActiveGlow(t.getEffects().activeGlowIntensity(), v)),
            t -> t.getDefaultEffects().activeGlowRadius()));
        // withTextGlow takes the radius first and the intensity second. The intensity setter
        // passes the current radius ahead of the new value, and the radius setter below does the
        // reverse.
        list.add(ThemeToken.slider(TokenGroup.MATERIAL, LABEL_TEXT_GLOW,
            "Glow strength behind text",
            UNIT_MIN, UNIT_MAX, FINE_STEP,
            t -> t.getEffects().textGlowIntensity(),
            (t, v) -> t.setEffects(t.getEffects().withTextGlow(t.getEffects().textGlowRadius(), v)),
            t -> t.getDefaultEffects().textGlowIntensity()));
        list.add(ThemeToken.slider(TokenGroup.MATERIAL, LABEL_TEXT_GLOW_RADIUS,
            "How far the text glow spreads",
            UNIT_MIN, TEXT_GLOW_RADIUS_MAX, GLOW_RADIUS_STEP,
            t -> t.getEffects().textGlowRadius(),
            (t, v) -> t.setEffects(t.getEffects().withTextGlow(v, t.getEffects().textGlowIntensity())),
            t -> t.getDefaultEffects().textGlowRadius()));
        // The only free colour token in the registry. Its label is not in TILE_DRIVEN and it has
        // no colour role, so markTileDriven leaves it unmarked.
        list.add(ThemeToken.color(TokenGroup.MATERIAL, LABEL_TEXT_GLOW_COLOR,
            "Color of the glow behind text",
            t -> t.getEffects().textGlowColor(),
            (t, c) -> t.setEffects(t.getEffects().withTextGlowColor(c)),
            t -> t.getDefaultEffects().textGlowColor()));
        // The three sweep values go through withSweep in the order speed, length and intensity.
        list.add(ThemeToken.slider(TokenGroup.MATERIAL, LABEL_SWEEP_SPEED,
            "Speed of the highlight running around the border",
            UNIT_MIN, SWEEP_SPEED_MAX, FINE_STEP,
            t -> t.getEffects().sweepSpeed(),
            (t, v) -> t.setEffects(t.getEffects().withSweep(v,
                t.getEffects().sweepLength(), t.getEffects().sweepIntensity())),
            t -> t.getDefaultEffects().sweepSpeed()));
        list.add(ThemeToken.slider(TokenGroup.MATERIAL, LABEL_SWEEP_LENGTH,
            "Share of the perimeter the running highlight covers",
            UNIT_MIN, UNIT_MAX, FINE_STEP,
            t -> t.getEffects().sweepLength(),
            (t, v) -> t.setEffects(t.getEffects().withSweep(
                t.getEffects().sweepSpeed(), v, t.getEffects().sweepIntensity())),
            t -> t.getDefaultEffects().sweepLength()));
        list.add(ThemeToken.slider(TokenGroup.MATERIAL, LABEL_SWEEP_INTENSITY,
            "Brightness of the running highlight",
            UNIT_MIN, INTENSITY_MAX, UNIT_STEP,
            t -> t.getEffects().sweepIntensity(),
            (t, v) -> t.setEffects(t.getEffects().withSweep(
                t.getEffects().sweepSpeed(), t.getEffects().sweepLength(), v)),
            t -> t.getDefaultEffects().sweepIntensity()));
        return list;
    }

    private static List<ThemeToken> shape() {
        final List<ThemeToken> list = new ArrayList<>();
        // A global multiplier from 0.5 to 2. The per-surface radius overrides in surfaces() are
        // described relative to it.
        list.add(ThemeToken.slider(TokenGroup.SHAPE, LABEL_RADIUS,
            "Multiplier applied to every surface corner radius",
            SCALE_MIN, SCALE_MAX, SCALE_STEP,
            t -> t.getGeometry().radiusScale(),
            (t, v) -> t.setGeometry(t.getGeometry().withRadiusScale(v)),
            t -> t.getDefaultGeometry().radiusScale()));
        list.add(ThemeToken.slider(TokenGroup.SHAPE, LABEL_BORDER_THICKNESS,
            "Thickness of surface outlines",
            THICKNESS_MIN, THICKNESS_MAX, THICKNESS_STEP,
            t -> t.getGeometry().borderThickness(),
            (t, v) -> t.setGeometry(t.getGeometry().withBorderThickness(v)),
            t -> t.getDefaultGeometry().borderThickness()));
        // The squircle exponent spans 2 to 8. According to the description, 2 gives circular
        // corners.
        list.add(ThemeToken.slider(TokenGroup.SHAPE, LABEL_SQUIRCLE,
            "How square the rounded corners are: 2 is a circle, higher is a squircle",
            SQUIRCLE_MIN, SQUIRCLE_MAX, SQUIRCLE_STEP,
            t -> t.getGeometry().squircleExponent(),
            (t, v) -> t.setGeometry(t.getGeometry().withSquircleExponent(v)),
            t -> t.getDefaultGeometry().squircleExponent()));
        list.add(ThemeToken.slider(TokenGroup.SHAPE, LABEL_DIVIDER,
            "Opacity of separator lines",
            UNIT_MIN, UNIT_MAX, UNIT_STEP,
            t -> t.getGeometry().dividerAlpha(),
            (t, v) -> t.setGeometry(t.getGeometry().withDividerAlpha(v)),
            t -> t.getDefaultGeometry().dividerAlpha()));
        return list;
    }

    private static List<ThemeToken> depth() {
        final List<ThemeToken> list = new ArrayList<>();
        // The first three sliders write single fields on the effects object. The two after them
        // scale the whole elevation ramp through withScale, and each keeps the other factor.
        list.add(ThemeToken.slider(TokenGroup.SHAPE, LABEL_SHADOW_SOFTNESS,
            "How far the drop shadow spreads",
            UNIT_MIN, SHADOW_SOFT_MAX, SHADOW_SOFT_STEP,
            t -> t.getEffects().shadowSoftness(),
            (t, v) -> t.setEffects(t.getEffects().withShadowSoftness(v)),
            t -> t.getDefaultEffects().shadowSoftness()));
        list.add(ThemeToken.slider(TokenGroup.SHAPE, LABEL_SHADOW_STRENGTH,
            "Opacity of the drop shadow",
            UNIT_MIN, UNIT_MAX, UNIT_STEP,
            t -> t.getEffects().shadowAlpha(),
            (t, v) -> t.setEffects(t.getEffects().withShadowAlpha(v)),
            t -> t.getDefaultEffects().shadowAlpha()));
        list.add(ThemeToken.slider(TokenGroup.SHAPE, LABEL_HOVER_LIFT,
            "How far a hovered surface rises, in pixels",
            UNIT_MIN, HOVER_LIFT_MAX, HOVER_LIFT_STEP,
            t -> t.getEffects().hoverLift(),
            (t, v) -> t.setEffects(t.getEffects().withHoverLift(v)),
            t -> t.getDefaultEffects().hoverLift()));
        list.add(ThemeToken.slider(TokenGroup.SHAPE, LABEL_ELEVATION_SOFTNESS,
            "Multiplier over the whole elevation ramp softness",
            UNIT_MIN, ALPHA_SCALE_MAX, UNIT_STEP,
            t -> t.getElevation().softnessScale(),
            (t, v) -> t.setElevation(t.getElevation().withScale(v, t.getElevation().alphaScale())),
            t -> t.getDefaultElevation().softnessScale()));
        list.add(ThemeToken.slider(TokenGroup.SHAPE, LABEL_ELEVATION_STRENGTH,
            "Multiplier over the whole elevation ramp opacity",
            UNIT_MIN, ALPHA_SCALE_MAX, UNIT_STEP,
            t -> t.getElevation().alphaScale(),
            (t, v) -> t.setElevation(t.getElevation().withScale(t.getElevation().softnessScale(), v)),
            t -> t.getDefaultElevation().alphaScale()));
        // Two sliders per elevation level, in enum order. The lambdas capture the loop variable,
        // so each token always addresses its own level.
        for (final Elevation level : Elevation.values()) {
            final String name = titleCase(level.name());
            final String lower = name.toLowerCase(Locale.ROOT);
            list.add(ThemeToken.slider(TokenGroup.SHAPE, name + SUFFIX_SHADOW,
                DESC_SHADOW_PREFIX + lower + DESC_LEVEL_SUFFIX,
                UNIT_MIN, SHADOW_SOFT_MAX, SHADOW_SOFT_STEP,
                t -> t.getElevation().softness(level),
                (t, v) -> t.setElevation(t.getElevation().withLevel(level, v, t.getElevation().alpha(level))),
                t -> t.getDefaultElevation().softness(level)));
            list.add(ThemeToken.slider(TokenGroup.SHAPE, name + SUFFIX_SHADOW_ALPHA,
                DESC_SHADOW_ALPHA_PREFIX + lower + DESC_LEVEL_SUFFIX,
                UNIT_MIN, UNIT_MAX, FINE_STEP,
                t -> t.getElevation().alpha(level),
                (t, v) -> t.setElevation(t.getElevation()
                    .withLevel(level, t.getElevation().softness(level), v)),
                t -> t.getDefaultElevation().alpha(level)));
        }
        return list;
    }

    private static List<ThemeToken> motion() {
        final List<ThemeToken> list = new ArrayList<>();
        // The global speed multiplier comes first, then one duration slider per motion role.
        list.add(ThemeToken.slider(TokenGroup.MOTION, LABEL_SPEED,
            "Global multiplier for every animation duration",
            SPEED_MIN, SPEED_MAX, UNIT_STEP,
            t -> t.getEffects().animationSpeed(),
            (t, v) -> t.setEffects(t.getEffects().withAnimationSpeed(v)),
            t -> t.getDefaultEffects().animationSpeed()));
        for (final MotionRole role : MotionRole.values()) {
            final String name = titleCase(role.name());
            // Every role shares one range, spanning the fastest to the slowest role.
            list.add(ThemeToken.slider(TokenGroup.MOTION, name,
                DESC_DURATION_PREFIX + name.toLowerCase(Locale.ROOT) + DESC_DURATION_SUFFIX,
                MotionRole.INSTANT.baseMillis() * DURATION_MIN_FACTOR,
                MotionRole.DELIBERATE.baseMillis() * DURATION_MAX_FACTOR, DURATION_STEP,
                t -> t.getMotion().duration(role),
                (t, v) -> t.setMotion(t.getMotion().withDuration(role, Math.round(v))),
                t -> t.getDefaultMotion().duration(role)));
        }
        return list;
    }

    private static List<ThemeToken> typography() {
        final List<ThemeToken> list = new ArrayList<>();
        // The text scale multiplies every role. The loop below adds a size slider and a font
        // choice for each text role.
        list.add(ThemeToken.slider(TokenGroup.LAYOUT, LABEL_TEXT_SCALE,
            "Multiplier applied to every text role",
            SCALE_MIN, SCALE_MAX, SCALE_STEP,
            t -> t.getTypography().scale(),
            (t, v) -> t.setTypography(t.getTypography().withScale(v)),
            t -> t.getDefaultTypography().scale()));
        // The family names are built once and the same array is shared by every role's font
        // choice.
        final String[] families = names(FontFamily.values());
        for (final TextRole role : TextRole.values()) {
            final String name = titleCase(role.name());
            final String lower = name.toLowerCase(Locale.ROOT);
            list.add(ThemeToken.slider(TokenGroup.LAYOUT, name + SUFFIX_SIZE,
                DESC_SIZE_PREFIX + lower + DESC_SIZE_SUFFIX,
                TEXT_SIZE_MIN, TEXT_SIZE_MAX, TEXT_SIZE_STEP,
                t -> t.getTypography().sizes()[role.ordinal()],
                (t, v) -> t.setTypography(t.getTypography().withSize(role, v)),
                t -> t.getDefaultTypography().sizes()[role.ordinal()]));
            list.add(ThemeToken.choice(TokenGroup.LAYOUT, name + SUFFIX_FONT,
                DESC_FONT_PREFIX + lower + DESC_FONT_SUFFIX, families,
                t -> titleCase(t.getTypography().family(role).name()),
                (t, choice) -> t.setTypography(t.getTypography().withFamily(role,
                    byTitle(FontFamily.values(), choice, t.getTypography().family(role)))),
                t -> titleCase(t.getDefaultTypography().family(role).name())));
        }
        return list;
    }

    private static List<ThemeToken> spacing() {
        final List<ThemeToken> list = new ArrayList<>();
        // Density is a choice of title-cased SpacingDensity names, and the spacing scale
        // multiplies every step.
        list.add(ThemeToken.choice(TokenGroup.LAYOUT, LABEL_DENSITY,
            "How much breathing room rows and cards get",
            names(SpacingDensity.values()),
            t -> titleCase(t.getSpacing().density().name()),
            (t, choice) -> t.setSpacing(t.getSpacing().withDensity(
                byTitle(SpacingDensity.values(), choice, t.getSpacing().density()))),
            t -> titleCase(t.getDefaultSpacing().density().name())));
        list.add(ThemeToken.slider(TokenGroup.LAYOUT, LABEL_SPACING_SCALE,
            "Multiplier applied to every spacing step",
            SCALE_MIN, SCALE_MAX, SCALE_STEP,
            t -> t.getSpacing().scale(),
            (t, v) -> t.setSpacing(t.getSpacing().withScale(v)),
            t -> t.getDefaultSpacing().scale()));
        for (final SpacingStep step : SpacingStep.values()) {
            // Spacing steps use the raw enum name as their label and inside their description,
            // without titleCase, unlike the other per-role tokens. The value is read by the step's
            // ordinal, so steps() needs one entry per SpacingStep.
            list.add(ThemeToken.slider(TokenGroup.LAYOUT, step.name(),
                DESC_SPACING_PREFIX + step.name() + DESC_SPACING_SUFFIX,
                SPACING_MIN, SPACING_MAX, SPACING_STEP,
                t -> t.getSpacing().steps()[step.ordinal()],
                (t, v) -> t.setSpacing(t.getSpacing().withStep(step, v)),
                t -> t.getDefaultSpacing().steps()[step.ordinal()]));
        }
        return list;
    }

    /** Per-surface-kind overrides of corner radius, neon intensity and glass tier. */
    private static List<ThemeToken> surfaces() {
        // The tier entries are built once and shared by every surface kind's choice. Each kind
        // gets a radius multiplier, a neon multiplier and a glass tier, read by kind ordinal.
        final List<ThemeToken> list = new ArrayList<>();
        final String[] tiers = tierNames();
        for (final SurfaceKind kind : SurfaceKind.values()) {
            final String name = titleCase(kind.name());
            final String lower = name.toLowerCase(Locale.ROOT);
            list.add(ThemeToken.slider(TokenGroup.SHAPE, name + SUFFIX_RADIUS,
                DESC_ROLE_RADIUS_PREFIX + lower + DESC_ROLE_RADIUS_SUFFIX,
                UNIT_MIN, ROLE_SCALE_MAX, SCALE_STEP,
                t -> t.getGeometry().roleRadiusScale()[kind.ordinal()],
                (t, v) -> t.setGeometry(t.getGeometry().withRoleRadiusScale(kind, v)),
                t -> t.getDefaultGeometry().roleRadiusScale()[kind.ordinal()]));
            list.add(ThemeToken.slider(TokenGroup.SHAPE, name + SUFFIX_NEON,
                DESC_ROLE_NEON_PREFIX + lower + DESC_ROLE_NEON_SUFFIX,
                UNIT_MIN, ROLE_SCALE_MAX, SCALE_STEP,
                t -> t.getEffects().roleNeonScale()[kind.ordinal()],
                (t, v) -> t.setEffects(t.getEffects().withRoleNeonScale(kind, v)),
                t -> t.getDefaultEffects().roleNeonScale()[kind.ordinal()]));
            list.add(ThemeToken.choice(TokenGroup.SHAPE, name + SUFFIX_GLASS,
                DESC_ROLE_TIER_PREFIX + lower + DESC_ROLE_TIER_SUFFIX,
                tiers,
                t -> tierName(t.getGlass().roleTier()[kind.ordinal()]),
                (t, choice) -> t.setGlass(t.getGlass().withTier(kind, tierByName(choice))),
                t -> tierName(t.getDefaultGlass().roleTier()[kind.ordinal()])));
        }
        return list;
    }

    /** Labels of the tokens that the quick tiles also drive. */
    private static final Set<String> TILE_DRIVEN = Set.of(
        LABEL_AUTO_PALETTE, LABEL_POLARITY, LABEL_HARMONY,
        LABEL_RADIUS, LABEL_SQUIRCLE, LABEL_BORDER_THICKNESS, LABEL_DIVIDER,
        LABEL_SHADOW_SOFTNESS, LABEL_SHADOW_STRENGTH, LABEL_HOVER_LIFT,
        LABEL_ELEVATION_SOFTNESS, LABEL_ELEVATION_STRENGTH,
        LABEL_FROST, LABEL_REFRACTION, LABEL_TINT,
        LABEL_BEVEL_DEPTH, LABEL_RIM_GAIN, LABEL_FILL_ALPHA, LABEL_BORDER_ALPHA,
        LABEL_CONTRAST, LABEL_SPECULAR, LABEL_DISPERSION, LABEL_DEPTH,
        LABEL_NEON_INTENSITY, LABEL_NEON_RADIUS, LABEL_GLOW_EXPONENT,
        LABEL_RIM_TOP, LABEL_RIM_BOTTOM,
        LABEL_ACTIVE_GLOW, LABEL_ACTIVE_GLOW_RADIUS,
        LABEL_TEXT_GLOW, LABEL_TEXT_GLOW_RADIUS,
        LABEL_SWEEP_SPEED, LABEL_SWEEP_LENGTH, LABEL_SWEEP_INTENSITY,
        LABEL_SPEED, LABEL_TEXT_SCALE, LABEL_DENSITY, LABEL_SPACING_SCALE,
        LABEL_BACKDROP_MODE, LABEL_BACKDROP_INTENSITY);

    /**
     * A token is marked when it has a colour role (the palette and accent colour tokens), when its
     * label is in TILE_DRIVEN, or when its label ends in " font". Tokens that match none of these
     * keep their existing state.
     */
    private static void markTileDriven(final List<ThemeToken> tokens) {
        for (final ThemeToken token : tokens) {
            if (token.role() != null || TILE_DRIVEN.contains(token.label())
                || token.label().endsWith(SUFFIX_FONT)) token.markTileDriven();
        }
    }

    /** The tier names offered by a surface-override dropdown; entry 0 {@code TIER_AUTO} is unset. */
    private static String[] tierNames() {
        // The result is one entry longer than the enum. For example, with three tiers, entries 1
        // to 3 hold the title-cased tier names after "Auto".
        final SurfaceKind.GlassTier[] tiers = SurfaceKind.GlassTier.values();
        final String[] names = new String[tiers.length + 1]; // index 0 is TIER_AUTO (unset)
        names[0] = TIER_AUTO;
        for (int i = 0; i < tiers.length; i++) names[i + 1] = titleCase(tiers[i].name());
        return names;
    }

    /** The tier's name, or {@code TIER_AUTO} when the role is unset. */
    private static String tierName(final SurfaceKind.GlassTier tier) {
        return tier == null ? TIER_AUTO : titleCase(tier.name());
    }

    /** The tier for {@code name}; an unknown name and {@code TIER_AUTO} are both unset. */
    private static SurfaceKind.GlassTier tierByName(final String name) {
        // Matches by comparing title-cased tier names. No match, including TIER_AUTO whenever no
        // tier's title-cased name equals it, gives null.
        for (final SurfaceKind.GlassTier tier : SurfaceKind.GlassTier.values()) {
            if (titleCase(tier.name()).equals(name)) return tier;
        }
        return null;
    }

    /** Resolves {@code title} back to the enum constant it was derived from, or {@code fallback}. */
    private static <T extends Enum<T>> T byTitle(final T[] values, final String title, final T fallback) {
        // Linear search over the constants. The first constant whose title-cased name equals title
        // wins, and a null or unknown title returns fallback.
        for (final T value : values) {
            if (titleCase(value.name()).equals(title)) return value;
        }
        return fallback;
    }

    /**
     * Display names in declaration order, matching the index of each constant in values.
     */
    private static String[] names(final Enum<?>[] values) {
        final String[] names = new String[values.length];
        for (int i = 0; i < values.length; i++) names[i] = titleCase(values[i].name());
        return names;
    }

    private static String titleCase(final String constant) {
        // Lower-cases with the root locale so the result does not depend on the system language,
        // then swaps underscores for spaces and capitalises only the first character. For example,
        // "SURFACE_RAISED" becomes "surface raised" and then "Surface raised". An empty string
        // would fail at charAt(0).
        final String lower = constant.toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }

}
