/*
 * Converts a Theme to and from a Gson JsonObject. write stamps SCHEMA_VERSION and the name, emits
 * each non-null base colour as a getRGB integer, then nests one sub-object per settings group
 * built by the write helpers. read first resets the theme, then copies back only the colours that
 * are present and rebuilds every settings group through a read helper that takes a fallback and
 * substitutes it member by member. A whole group or vector falls back when it is absent, not of
 * the expected JSON type, or of the wrong length. The only version-dependent step is dropping a
 * suspect white from saves older than GLASS_WHITE_VERSION.
 */
package evo.systems.base.theme;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import evo.render.SurfaceKind;
import evo.util.color.Color;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads and writes a {@link Theme} as a JSON object: the base colours at the top level and each
 * group of settings in its own block. On read, anything missing falls back to the theme's defaults.
 */
public final class ThemeCodec {
    /** Version written onto every saved theme. */
    public static final int SCHEMA_VERSION = 7;

    /** Version assumed when a file carries none. */
    public static final int LEGACY_VERSION = 1;
    /**
     * Saves whose version is below this get the white check in read; that includes any save with
     * no version member, since versionOf then reports LEGACY_VERSION (1).
     */
    private static final int GLASS_WHITE_VERSION = 2;

    /**
     * Top-level key read by versionOf; write always stores SCHEMA_VERSION under it, so a theme
     * saved here never takes the legacy white path again.
     */
    private static final String VERSION_KEY = "version";
    private static final String NAME_KEY = "name";

    /**
     * Keys of the nested group objects; write and each read helper must use the same constant,
     * since a block missing under its key is read as absent and the whole group falls back.
     */
    private static final String ACCENT_BLOCK = "accent";
    private static final String GEOMETRY_BLOCK = "geometry";
    private static final String EFFECTS_BLOCK = "effects";
    private static final String GLASS_BLOCK = "glass";
    private static final String SPACING_BLOCK = "spacing";
    private static final String TYPOGRAPHY_BLOCK = "typography";
    private static final String ELEVATION_BLOCK = "elevation";
    private static final String MOTION_BLOCK = "motion";
    private static final String BACKDROP_BLOCK = "backdrop";
    private static final String PALETTE_BLOCK = "palette";

    /**
     * Luma weights for red, green and blue; they sum to 1.0, so a grey with every channel at
     * CHANNEL_MAX scores exactly 1.0 in luminance.
     */
    private static final float RED_LUMA = 0.2126f;
    private static final float GREEN_LUMA = 0.7152f;
    private static final float BLUE_LUMA = 0.0722f;
    /**
     * Thresholds for isGlassLightenedWhite: a default white must score below 0.35 and a stored
     * white above 0.75, leaving a band between them in which neither test passes.
     */
    private static final float DARK_TEXT_LUMINANCE = 0.35f;
    private static final float LIGHT_TEXT_LUMINANCE = 0.75f;
    private static final float CHANNEL_MAX = 255f;

    /**
     * Built once at class load from every GlassTier constant, keyed by its exact name(); readTiers
     * looks entries up here, and a name that is not a constant gets null.
     */
    private static final Map<String, SurfaceKind.GlassTier> TIER_BY_NAME = tierLookup();

    private ThemeCodec() {}

    private static Map<String, SurfaceKind.GlassTier> tierLookup() {
        Map<String, SurfaceKind.GlassTier> lookup = new HashMap<>();
        for (SurfaceKind.GlassTier tier : SurfaceKind.GlassTier.values()) {
            lookup.put(tier.name(), tier);
        }
        return lookup;
    }

    /** The schema version this file carries; an absent or null member means the legacy schema. */
    public static int versionOf(JsonObject json) {
        // Any other value goes to getAsInt, so a version member Gson cannot convert throws rather
        // than counting as legacy.
        JsonElement element = json.get(VERSION_KEY);
        return element == null || element.isJsonNull() ? LEGACY_VERSION : element.getAsInt();
    }

    /**
     * Serialises every field unconditionally; null colours are left out by putColor rather than
     * written as JSON null, and read then treats them as absent and leaves them at the reset
     * default.
     */
    public static JsonObject write(Theme t) {
        JsonObject json = new JsonObject();
        // Always the current schema, whatever version the theme was loaded from, so re-saving an
        // old file upgrades its version.
        json.addProperty(VERSION_KEY, SCHEMA_VERSION);
        json.addProperty(NAME_KEY, t.getName());
        putColor(json, "color", t.getColor());
        putColor(json, "secondColor", t.getSecondColor());
        putColor(json, "middleColor", t.getMiddleColor());
        putColor(json, "friendColor", t.getFriendColor());
        putColor(json, "gray", t.getBaseGray());
        putColor(json, "grayLight", t.getBaseGrayLight());
        putColor(json, "foregroundLight", t.getForegroundLight());
        putColor(json, "whiteGray", t.getBaseWhiteGray());
        putColor(json, "foregroundGray", t.getForegroundGray());
        putColor(json, "foregroundLightStroke", t.getForegroundLightStroke());
        putColor(json, "foregroundColor", t.getForegroundColor());
        putColor(json, "foregroundStroke", t.getForegroundStroke());
        putColor(json, "foregroundDark", t.getForegroundDark());
        putColor(json, "white", t.getBaseWhite());
        putColor(json, "backgroundColor", t.getBackgroundColor());

        // Each group goes under its own key; the order here has no effect on read, which looks
        // blocks up by key.
        json.add(ACCENT_BLOCK, writeAccent(t.getAccent()));
        json.add(GEOMETRY_BLOCK, writeGeometry(t.getGeometry()));
        json.add(EFFECTS_BLOCK, writeEffects(t.getEffects()));
        json.add(GLASS_BLOCK, writeGlass(t.getGlass()));
        json.add(SPACING_BLOCK, writeSpacing(t.getSpacing()));
        json.add(TYPOGRAPHY_BLOCK, writeTypography(t.getTypography()));
        json.add(ELEVATION_BLOCK, writeElevation(t.getElevation()));
        json.add(MOTION_BLOCK, writeMotion(t.getMotion()));
        json.add(BACKDROP_BLOCK, writeBackdrop(t.getBackdrop()));
        json.add(PALETTE_BLOCK, writePalette(t.getPalette()));
        return json;
    }

    /**
     * Loads json into t in place; t's earlier state does not survive, since reset runs first and
     * every settings group is then overwritten with either the file's values or a fallback.
     */
    public static void read(Theme t, JsonObject json) {
        // Must come before the colour reads: a colour absent from json is skipped rather than set,
        // so without the reset it would keep whatever the previous theme held instead of the
        // default.
        t.reset();

        // A save older than GLASS_WHITE_VERSION may carry the white the glass shader lightened
        // rather than the one chosen; such a white is dropped and the default kept.
        boolean legacyWhite = versionOf(json) < GLASS_WHITE_VERSION;

        // Each base colour is set only when present and not JSON null; getColor returns null for
        // both, and a non-integer value throws from getAsInt.
        Color color = getColor(json, "color");
        if (color != null) t.setColor(color);
        Color secondColor = getColor(json, "secondColor");
        if (secondColor != null) t.setSecondColor(secondColor);
        Color middleColor = getColor(json, "middleColor");
        if (middleColor != null) t.setMiddleColor(middleColor);
        Color friendColor = getColor(json, "friendColor");
        if (friendColor != null) t.setFriendColor(friendColor);
        Color gray = getColor(json, "gray");
        if (gray != null) t.setGray(gray);
        Color grayLight = getColor(json, "grayLight");
        if (grayLight != null) t.setGrayLight(grayLight);
        Color foregroundLight = getColor(json, "foregroundLight");
        if (foregroundLight != null) t.setForegroundLight(foregroundLight);
        Color whiteGray = getColor(json, "whiteGray");
        if (whiteGray != null) t.setWhiteGray(whiteGray);
        Color foregroundGray = getColor(json, "foregroundGray");
        if (foregroundGray != null) t.setForegroundGray(foregroundGray);
        Color foregroundLightStroke = getColor(json, "foregroundLightStroke");
        if (foregroundLightStroke != null) t.setForegroundLightStroke(foregroundLightStroke);
        Color foregroundColor = getColor(json, "foregroundColor");
        if (foregroundColor != null) t.setForegroundColor(foregroundColor);
        Color foregroundStroke = getColor(json, "foregroundStroke");
        if (foregroundStroke != null) t.setForegroundStroke(foregroundStroke);
        Color foregroundDark = getColor(json, "foregroundDark");
        if (foregroundDark != null) t.setForegroundDark(foregroundDark);
        Color white = getColor(json, "white");
        // Example: a save with no version member (legacy 1 < 2), a default white of luminance 0.1
        // and a stored white of 255,255,255 (luminance 1.0) has the white skipped, so the reset
        // default stays. In a version-2 or later save the same white is applied.
        if (white != null && !(legacyWhite && isGlassLightenedWhite(t, white))) t.setWhite(white);
        Color backgroundColor = getColor(json, "backgroundColor");
        if (backgroundColor != null) t.setBackgroundColor(backgroundColor);

        // Groups are replaced whole through the setters. The accent falls back to t.getAccent() as
        // it stands after reset, while every other group falls back to its getDefault value.
        t.setAccent(readAccent(json, t.getAccent()));
        t.setGeometry(readGeometry(json, t.getDefaultGeometry()));
        t.setEffects(readEffects(json, t.getDefaultEffects()));
        t.setGlass(readGlass(json, t.getDefaultGlass()));
        t.setSpacing(readSpacing(json, t.getDefaultSpacing()));
        t.setTypography(readTypography(json, t.getDefaultTypography()));
        t.setElevation(readElevation(json, t.getDefaultElevation()));
        t.setMotion(readMotion(json, t.getDefaultMotion()));
        t.setBackdrop(readBackdrop(json, t.getDefaultBackdrop()));
        t.setPalette(readPalette(json, t.getDefaultPalette()));
    }

    /**
     * Writes three stops and the angle; a null stop is omitted, and readAccent then fills it from
     * its fallback stop.
     */
    private static JsonObject writeAccent(AccentRamp ramp) {
        JsonObject json = new JsonObject();
        putColor(json, "start", ramp.start());
        putColor(json, "middle", ramp.middle());
        putColor(json, "end", ramp.end());
        json.addProperty("angle", ramp.angle());
        return json;
    }

    /**
     * Arrays are written at their full length; getFloatArray on read rejects any length other than
     * the default's, so the default vector fixes the length a file must carry.
     */
    private static JsonObject writeGeometry(ThemeGeometry geometry) {
        JsonObject json = new JsonObject();
        json.addProperty("radiusScale", geometry.radiusScale());
        json.addProperty("squircleExponent", geometry.squircleExponent());
        json.addProperty("borderThickness", geometry.borderThickness());
        json.addProperty("dividerAlpha", geometry.dividerAlpha());
        json.add("roleRadiusScale", floatArray(geometry.roleRadiusScale()));
        return json;
    }

    /**
     * Keys here must match readEffects one for one; a key spelled differently on either side
     * silently reads back as the fallback value.
     */
    private static JsonObject writeEffects(ThemeEffects effects) {
        JsonObject json = new JsonObject();
        json.addProperty("neonIntensity", effects.neonIntensity());
        json.addProperty("neonRadius", effects.neonRadius());
        json.addProperty("glowExponent", effects.glowExponent());
        json.addProperty("rimTopAlpha", effects.rimTopAlpha());
        json.addProperty("rimBottomAlpha", effects.rimBottomAlpha());
        json.addProperty("gradientBorder", effects.gradientBorder());
        json.addProperty("gradientBorderAngle", effects.gradientBorderAngle());
        json.addProperty("activeGlowIntensity", effects.activeGlowIntensity());
        json.addProperty("activeGlowRadius", effects.activeGlowRadius());
        json.addProperty("textGlowRadius", effects.textGlowRadius());
        json.addProperty("textGlowIntensity", effects.textGlowIntensity());
        putColor(json, "textGlowColor", effects.textGlowColor());
        json.addProperty("shadowSoftness", effects.shadowSoftness());
        json.addProperty("shadowAlpha", effects.shadowAlpha());
        json.addProperty("hoverLift", effects.hoverLift());
        json.addProperty("animationSpeed", effects.animationSpeed());
        json.addProperty("sweepSpeed", effects.sweepSpeed());
        json.addProperty("sweepLength", effects.sweepLength());
        json.addProperty("sweepIntensity", effects.sweepIntensity());
        json.add("roleNeonScale", floatArray(effects.roleNeonScale()));
        return json;
    }

    /**
     * roleTier is written as an array of enum names in role order, with JSON null for a null tier;
     * readTiers maps them back by exact name.
     */
    private static JsonObject writeGlass(ThemeGlass glass) {
        JsonObject json = new JsonObject();
        json.addProperty("frost", glass.frost());
        json.addProperty("refraction", glass.refraction());
        json.addProperty("tint", glass.tint());
        json.addProperty("bevelDepth", glass.bevelDepth());
        json.addProperty("bevelWidth", glass.bevelWidth());
        json.addProperty("rimGain", glass.rimGain());
        json.addProperty("fillAlphaScale", glass.fillAlphaScale());
        json.addProperty("borderAlphaScale", glass.borderAlphaScale());
        json.addProperty("contrast", glass.contrast());
        json.addProperty("specular", glass.specular());
        json.addProperty("lightAngle", glass.lightAngle());
        json.addProperty("dispersion", glass.dispersion());
        json.addProperty("depth", glass.depth());
        JsonArray tiers = new JsonArray();
        for (SurfaceKind.GlassTier tier : glass.roleTier()) {
            tiers.add(tier == null ? null : tier.name());
        }
        json.add("roleTier", tiers);
        return json;
    }

    /**
     * density is stored by enum name(), so renaming a SpacingDensity constant makes older files
     * fall back to the default density.
     */
    private static JsonObject writeSpacing(ThemeSpacing spacing) {
        JsonObject json = new JsonObject();
        json.add("steps", floatArray(spacing.steps()));
        json.addProperty("density", spacing.density().name());
        json.addProperty("scale", spacing.scale());
        return json;
    }

    private static JsonObject writeTypography(ThemeTypography typography) {
        JsonObject json = new JsonObject();
        json.add("sizes", floatArray(typography.sizes()));
        json.add("families", intArray(typography.families()));
        json.addProperty("scale", typography.scale());
        return json;
    }

    private static JsonObject writeElevation(ThemeElevation elevation) {
        JsonObject json = new JsonObject();
        json.add("softness", floatArray(elevation.softness()));
        json.add("alpha", floatArray(elevation.alpha()));
        json.addProperty("softnessScale", elevation.softnessScale());
        json.addProperty("alphaScale", elevation.alphaScale());
        return json;
    }

    private static JsonObject writeMotion(ThemeMotion motion) {
        JsonObject json = new JsonObject();
        json.add("durations", intArray(motion.durations()));
        return json;
    }

    private static JsonObject writeBackdrop(ThemeBackdrop backdrop) {
        JsonObject json = new JsonObject();
        // Enum fields are stored by name() and matched case-sensitively on read.
        json.addProperty("mode", backdrop.mode().name());
        json.addProperty("intensity", backdrop.intensity());
        json.addProperty("speed", backdrop.speed());
        json.addProperty("scale", backdrop.scale());
        return json;
    }

    private static JsonObject writePalette(ThemePalette palette) {
        JsonObject json = new JsonObject();
        json.addProperty("generated", palette.generated());
        json.addProperty("polarity", palette.polarity().name());
        json.addProperty("harmony", palette.harmony().name());
        json.addProperty("tint", palette.tint());
        json.addProperty("contrastTarget", palette.contrastTarget());
        // Written as a plain int and read back with getInt, so every bit of the mask survives the
        // round trip.
        json.addProperty("lockMask", palette.lockMask());
        return json;
    }

    /**
     * Falls back whole when the backdrop block is missing or not an object; otherwise each member
     * falls back on its own.
     */
    private static ThemeBackdrop readBackdrop(JsonObject json, ThemeBackdrop fallback) {
        JsonObject sub = block(json, BACKDROP_BLOCK);
        if (sub == null) return fallback;
        return new ThemeBackdrop(
                readEnum(sub, "mode", ThemeBackdrop.Mode.values(), fallback.mode()),
                getFloat(sub, "intensity", fallback.intensity()),
                getFloat(sub, "speed", fallback.speed()),
                getFloat(sub, "scale", fallback.scale()));
    }

    private static ThemePalette readPalette(JsonObject json, ThemePalette fallback) {
        JsonObject sub = block(json, PALETTE_BLOCK);
        if (sub == null) return fallback;
        return new ThemePalette(
                getBool(sub, "generated", fallback.generated()),
                readEnum(sub, "polarity", ThemePalette.Polarity.values(), fallback.polarity()),
                readEnum(sub, "harmony", ThemePalette.Harmony.values(), fallback.harmony()),
                getFloat(sub, "tint", fallback.tint()),
                getFloat(sub, "contrastTarget", fallback.contrastTarget()),
                getInt(sub, "lockMask", fallback.lockMask()));
    }

    /**
     * Returns the constant whose name() equals the member's string exactly; a missing,
     * non-primitive (object, array, JSON null) or unmatched value gives fallback. A number such as
     * 2 is read as the string "2" and so matches no constant.
     */
    private static <T extends Enum<T>> T readEnum(JsonObject json, String key, T[] values, T fallback) {
        JsonElement element = json.get(key);
        if (element == null || !element.isJsonPrimitive()) return fallback;
        String name = element.getAsString();
        for (T value : values) {
            if (value.name().equals(name)) return value;
        }
        return fallback;
    }

    private static AccentRamp readAccent(JsonObject json, AccentRamp fallback) {
        JsonObject sub = block(json, ACCENT_BLOCK);
        if (sub == null) return fallback;

        // Each ramp stop falls back on its own — a file that carries only an end stop still reads.
        Color start = getColor(sub, "start");
        Color middle = getColor(sub, "middle");
        Color end = getColor(sub, "end");
        return new AccentRamp(start != null ? start : fallback.start(),
                middle != null ? middle : fallback.middle(),
                end != null ? end : fallback.end(),
                getFloat(sub, "angle", fallback.angle()));
    }

    /**
     * Scalars fall back one by one; roleRadiusScale takes the file's array only when its length
     * equals the fallback's.
     */
    private static ThemeGeometry readGeometry(JsonObject json, ThemeGeometry fallback) {
        JsonObject sub = block(json, GEOMETRY_BLOCK);
        if (sub == null) return fallback;
        return new ThemeGeometry(
                getFloat(sub, "radiusScale", fallback.radiusScale()),
                getFloat(sub, "squircleExponent", fallback.squircleExponent()),
                getFloat(sub, "borderThickness", fallback.borderThickness()),
                getFloat(sub, "dividerAlpha", fallback.dividerAlpha()),
                getFloatArray(sub, "roleRadiusScale", fallback.roleRadiusScale()));
    }

    private static ThemeEffects readEffects(JsonObject json, ThemeEffects fallback) {
        JsonObject sub = block(json, EFFECTS_BLOCK);
        if (sub == null) return fallback;
        // Read ahead because getColor has no fallback parameter; a missing colour comes back null
        // and the ternary below substitutes the fallback's.
        Color textGlowColor = getColor(sub, "textGlowColor");
        return new ThemeEffects(
                getFloat(sub, "neonIntensity", fallback.neonIntensity()),
                getFloat(sub, "neonRadius", fallback.neonRadius()),
                getFloat(sub, "glowExponent", fallback.glowExponent()),
                getFloat(sub, "rimTopAlpha", fallback.rimTopAlpha()),
                getFloat(sub, "rimBottomAlpha", fallback.rimBottomAlpha()),
                getBool(sub, "gradientBorder", fallback.gradientBorder()),
                getFloat(sub, "gradientBorderAngle", fallback.gradientBorderAngle()),
                getFloat(sub, "activeGlowIntensity", fallback.activeGlowIntensity()),
                getFloat(sub, "activeGlowRadius", fallback.activeGlowRadius()),
                getFloat(sub, "textGlowRadius", fallback.textGlowRadius()),
                getFloat(sub, "textGlowIntensity", fallback.textGlowIntensity()),
                textGlowColor != null ? textGlowColor : fallback.textGlowColor(),
                getFloat(sub, "shadowSoftness", fallback.shadowSoftness()),
                getFloat(sub, "shadowAlpha", fallback.shadowAlpha()),
                getFloat(sub, "hoverLift", fallback.hoverLift()),
                getFloat(sub, "animationSpeed", fallback.animationSpeed()),
                getFloat(sub, "sweepSpeed", fallback.sweepSpeed()),
                getFloat(sub, "sweepLength", fallback.sweepLength()),
                getFloat(sub, "sweepIntensity", fallback.sweepIntensity()),
                getFloatArray(sub, "roleNeonScale", fallback.roleNeonScale()));
    }

    /**
     * The thirteen floats fall back individually; roleTier goes through readTiers, which keeps the
     * fallback array unless the lengths match.
     */
    private static ThemeGlass readGlass(JsonObject json, ThemeGlass fallback) {
        JsonObject sub = block(json, GLASS_BLOCK);
        if (sub == null) return fallback;
        return new ThemeGlass(
                getFloat(sub, "frost", fallback.frost()),
                getFloat(sub, "refraction", fallback.refraction()),
                getFloat(sub, "tint", fallback.tint()),
                getFloat(sub, "bevelDepth", fallback.bevelDepth()),
                getFloat(sub, "bevelWidth", fallback.bevelWidth()),
                getFloat(sub, "rimGain", fallback.rimGain()),
                getFloat(sub, "fillAlphaScale", fallback.fillAlphaScale()),
                getFloat(sub, "borderAlphaScale", fallback.borderAlphaScale()),
                getFloat(sub, "contrast", fallback.contrast()),
                getFloat(sub, "specular", fallback.specular()),
                getFloat(sub, "lightAngle", fallback.lightAngle()),
                getFloat(sub, "dispersion", fallback.dispersion()),
                getFloat(sub, "depth", fallback.depth()),
                readTiers(sub, fallback.roleTier()));
    }

    /**
     * steps must match the fallback's length; density goes through readDensity, with the same
     * outcome readEnum would give.
     */
    private static ThemeSpacing readSpacing(JsonObject json, ThemeSpacing fallback) {
        JsonObject sub = block(json, SPACING_BLOCK);
        if (sub == null) return fallback;
        return new ThemeSpacing(
                getFloatArray(sub, "steps", fallback.steps()),
                readDensity(sub, fallback.density()),
                getFloat(sub, "scale", fallback.scale()));
    }

    /**
     * Same matching as readEnum, written out for SpacingDensity: a missing, non-primitive or
     * unknown name keeps fallback.
     */
    private static SpacingDensity readDensity(JsonObject sub, SpacingDensity fallback) {
        if (!sub.has("density") || !sub.get("density").isJsonPrimitive()) return fallback;
        String name = sub.get("density").getAsString();
        for (SpacingDensity density : SpacingDensity.values()) {
            if (density.name().equals(name)) return density;
        }
        return fallback;
    }

    /**
     * sizes and families each must match the fallback's length, checked independently, so a file
     * can supply one and fall back on the other.
     */
    private static ThemeTypography readTypography(JsonObject json, ThemeTypography fallback) {
        JsonObject sub = block(json, TYPOGRAPHY_BLOCK);
        if (sub == null) return fallback;
        return new ThemeTypography(
                getFloatArray(sub, "sizes", fallback.sizes()),
                getIntArray(sub, "families", fallback.families()),
                getFloat(sub, "scale", fallback.scale()));
    }

    private static ThemeElevation readElevation(JsonObject json, ThemeElevation fallback) {
        JsonObject sub = block(json, ELEVATION_BLOCK);
        if (sub == null) return fallback;
        return new ThemeElevation(
                getFloatArray(sub, "softness", fallback.softness()),
                getFloatArray(sub, "alpha", fallback.alpha()),
                getFloat(sub, "softnessScale", fallback.softnessScale()),
                getFloat(sub, "alphaScale", fallback.alphaScale()));
    }

    private static ThemeMotion readMotion(JsonObject json, ThemeMotion fallback) {
        JsonObject sub = block(json, MOTION_BLOCK);
        if (sub == null) return fallback;
        // Only durations is read; at the wrong length the new ThemeMotion is built on the
        // fallback's own durations array.
        return new ThemeMotion(getIntArray(sub, "durations", fallback.durations()));
    }

    /**
     * Unlike the scalar readers, entries are not defaulted one by one: once the length matches, a
     * null entry stays null and an unknown name becomes null from TIER_BY_NAME instead of taking
     * the fallback's tier at that index. Example: a fallback of length 3 and a file array of an
     * unknown name, null and a real tier's name give null, null and that tier.
     */
    private static SurfaceKind.GlassTier[] readTiers(JsonObject sub, SurfaceKind.GlassTier[] fallback) {
        JsonElement element = sub.get("roleTier");
        if (element == null || !element.isJsonArray()) return fallback;
        JsonArray names = element.getAsJsonArray();
        // A length mismatch rejects the whole array, so adding or removing a role makes stored
        // tier lists fall back until they are saved again at the new length.
        if (names.size() != fallback.length) return fallback;
        SurfaceKind.GlassTier[] tiers = new SurfaceKind.GlassTier[fallback.length];
        for (int i = 0; i < tiers.length; i++) {
            JsonElement entry = names.get(i);
            // Skipping leaves the slot at the array's initial null.
            if (entry == null || entry.isJsonNull()) continue;
            tiers[i] = TIER_BY_NAME.get(entry.getAsString());
        }
        return tiers;
    }

    /**
     * True when the theme's default white is dark but {@code color} is light — the sign of a white
     * lightened by the glass shader rather than chosen.
     */
    private static boolean isGlassLightenedWhite(Theme theme, Color color) {
        // A theme with no default white never triggers the check, so its stored white is always
        // applied.
        Color defaultWhite = theme.getDefaultWhite();
        return defaultWhite != null
                && luminance(defaultWhite) < DARK_TEXT_LUMINANCE
                && luminance(color) > LIGHT_TEXT_LUMINANCE;
    }

    /** Perceptual luminance in [0, 1]. */
    private static float luminance(Color color) {
        // Weighted channel sum scaled by CHANNEL_MAX. Example: (0,255,0) gives 0.7152, just under
        // LIGHT_TEXT_LUMINANCE, so pure green does not count as a light white; (30,30,30) gives
        // about 0.118, below DARK_TEXT_LUMINANCE.
        return (RED_LUMA * color.getRed()
                + GREEN_LUMA * color.getGreen()
                + BLUE_LUMA * color.getBlue()) / CHANNEL_MAX;
    }

    /**
     * Returns null for a missing key, JSON null or any non-object value, and every read helper
     * treats that as using the fallback group whole.
     */
    private static JsonObject block(JsonObject json, String key) {
        JsonElement element = json.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    /**
     * Absent or JSON null gives fallback; any other value is converted by Gson's getAsInt, which
     * throws when it cannot convert, so a malformed member aborts read instead of falling back.
     */
    private static int getInt(JsonObject json, String key, int fallback) {
        JsonElement element = json.get(key);
        return element == null || element.isJsonNull() ? fallback : element.getAsInt();
    }

    /**
     * Same rule as getInt, converted with getAsFloat.
     */
    private static float getFloat(JsonObject json, String key, float fallback) {
        JsonElement element = json.get(key);
        return element == null || element.isJsonNull() ? fallback : element.getAsFloat();
    }

    /**
     * Required length of a vector: a file whose array length differs from the caller's defaults
     * gets those defaults whole.
     */
    private static float[] getFloatArray(JsonObject json, String key, float[] fallback) {
        JsonElement element = json.get(key);
        if (element == null || !element.isJsonArray()) return fallback;
        JsonArray array = element.getAsJsonArray();
        // Example: a fallback of length 4 and a file array of 3 or 5 returns fallback itself, not
        // a copy; only an exact match builds a new array.
        if (array.size() != fallback.length) return fallback;
        float[] values = new float[array.size()];
        // Every element must convert to float; one that does not throws from getAsFloat instead of
        // falling back.
        for (int i = 0; i < values.length; i++) values[i] = array.get(i).getAsFloat();
        return values;
    }

    /** Same rule as {@link #getFloatArray} — a wrong-length vector is a wrong vector. */
    private static int[] getIntArray(JsonObject json, String key, int[] fallback) {
        // Same checks as getFloatArray, made through has and getAsJsonArray instead of a single
        // get.
        if (!json.has(key) || !json.get(key).isJsonArray()) return fallback;
        JsonArray array = json.getAsJsonArray(key);
        if (array.size() != fallback.length) return fallback;
        int[] values = new int[fallback.length];
        for (int i = 0; i < values.length; i++) values[i] = array.get(i).getAsInt();
        return values;
    }

    /**
     * Counterpart of getFloatArray: writes every element in order, so the length written equals
     * the source vector's length.
     */
    private static JsonArray floatArray(float[] values) {
        JsonArray array = new JsonArray();
        for (float value : values) array.add(value);
        return array;
    }

    private static JsonArray intArray(int[] values) {
        JsonArray array = new JsonArray();
        for (int value : values) array.add(value);
        return array;
    }

    /**
     * Null colours are skipped entirely, leaving the key absent; getColor then returns null and
     * callers keep their default.
     */
    private static void putColor(JsonObject json, String key, Color color) {
        if (color != null) json.addProperty(key, color.getRGB());
    }

    /**
     * Returns null rather than taking a fallback, so each caller decides the default; the stored
     * int is passed to Color's int constructor, mirroring putColor's getRGB.
     */
    private static Color getColor(JsonObject json, String key) {
        JsonElement e = json.get(key);
        return e == null || e.isJsonNull() ? null : new Color(e.getAsInt());
    }

    /**
     * Absent or JSON null gives fallback; otherwise Gson's getAsBoolean converts the value.
     */
    private static boolean getBool(JsonObject json, String key, boolean fallback) {
        JsonElement e = json.get(key);
        return e == null || e.isJsonNull() ? fallback : e.getAsBoolean();
    }
}
