/*
 * Converts crosshair profiles to and from share text. encode builds an EVO2> string of key:value
 * sections joined by |, and can end it with a name section in URL-safe Base64. decode trims its
 * input and picks one of three decoders by prefix: decodeCurrent, the legacy converter or
 * decodeValorant. It turns any runtime failure into an empty result. decodeShared adds the name by
 * scanning the same text again with extractName, and findEmbedded pulls the first EVO2> code out
 * of free text so it can be passed to decode. All members are static and keep no state.
 */
package evo.systems.base.modules.impl.crosshair;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Portable text form of a crosshair profile, e.g.
 * {@code EVO2>S:CHEVRON|C:FFFFFFFF|Z:4,1,3|O:1,0.8,1|A:1|D:0|U:0,6,6|N:<base64 name>}.
 *
 * <p>{@link #decode} additionally understands legacy {@code EVO>} and VALORANT codes.</p>
 */
public final class CrosshairShareCodec {
    /**
     * Anchors three things: the dispatch in decode, EMBEDDED_PATTERN and extractName, so changing
     * it changes all three.
     */
    public static final String PREFIX = "EVO2>";
    private static final String LEGACY_PREFIX = "EVO>";

    private static final String SECTION_SEPARATOR = "|";
    /**
     * Regex form of SECTION_SEPARATOR for String.split. A bare | would be read as an alternation
     * of empty patterns and would split between every character.
     */
    private static final String SECTION_SPLIT = "\\|";
    private static final String KEY_SEPARATOR = ":";
    private static final String VALUE_SEPARATOR = ",";
    private static final String TRUE = "1";
    private static final String FALSE = "0";

    private static final String KEY_STYLE = "S";
    private static final String KEY_COLOR = "C";
    private static final String KEY_SHAPE = "Z";
    private static final String KEY_OUTLINE = "O";
    private static final String KEY_OPACITY = "A";
    private static final String KEY_DOT = "D";
    private static final String KEY_OUTER = "U";
    private static final String KEY_NAME = "N";
    /**
     * Eight uppercase hex digits, so the full ARGB int including alpha is written; a negative int
     * such as -1 formats as FFFFFFFF.
     */
    private static final String COLOR_FORMAT = "%08X";
    private static final int HEX_RADIX = 16;

    /** A VALORANT code starts with a number followed by {@code ;}. */
    private static final Pattern VALORANT_PATTERN = Pattern.compile("^\\d+;.*");
    /**
     * Matches the prefix followed by the characters encode can emit: hex digits, enum names with
     * underscores, signed decimals, separators, and the - and _ of URL-safe Base64. The match
     * stops at the first space, quote or other character outside that set.
     */
    private static final Pattern EMBEDDED_PATTERN = Pattern.compile(Pattern.quote(PREFIX) + "[A-Za-z0-9|:,._\\-]+");

    // VALORANT aggregate format field tokens
    private static final String VALORANT_SEPARATOR = ";";
    private static final String VALORANT_PRIMARY = "P";
    private static final String VALORANT_ADS = "A";
    private static final String VALORANT_SNIPER = "S";
    private static final String VALORANT_COLOR = "c";
    private static final String VALORANT_CUSTOM_COLOR = "u";
    private static final String VALORANT_OUTLINE = "h";
    private static final String VALORANT_OUTLINE_THICKNESS = "t";
    private static final String VALORANT_OUTLINE_OPACITY = "o";
    private static final String VALORANT_DOT = "d";
    private static final String VALORANT_DOT_SIZE = "z";
    private static final String VALORANT_DOT_OPACITY = "a";
    private static final String VALORANT_INNER_SHOW = "0b";
    private static final String VALORANT_INNER_THICKNESS = "0t";
    private static final String VALORANT_INNER_LENGTH = "0l";
    private static final String VALORANT_INNER_OFFSET = "0o";
    private static final String VALORANT_INNER_OPACITY = "0a";
    private static final String VALORANT_OUTER_SHOW = "1b";
    private static final String VALORANT_OUTER_LENGTH = "1l";
    private static final String VALORANT_OUTER_OFFSET = "1o";

    /**
     * Palette indexed by the VALORANT color field. Entry 0 is also kept when the index is out of
     * range, or when index 8 arrives without a custom color.
     */
    private static final int[] VALORANT_COLORS = {
            0xFFFFFFFF, 0xFF00FF00, 0xFFADFF2F, 0xFFCAFF2F,
            0xFFFFFF00, 0xFF00FFFF, 0xFFFF00FF, 0xFFFF0000
    };
    private static final int VALORANT_CUSTOM_COLOR_INDEX = 8;
    private static final int VALORANT_DEFAULT_THICKNESS = 2;
    private static final int VALORANT_DEFAULT_LENGTH = 6;
    private static final int VALORANT_DEFAULT_OFFSET = 3;
    private static final float VALORANT_DEFAULT_INNER_OPACITY = 0.8f;
    private static final float VALORANT_DEFAULT_OUTLINE_OPACITY = 0.5f;
    private static final int VALORANT_DEFAULT_OUTLINE_THICKNESS = 1;
    private static final int VALORANT_DEFAULT_DOT_SIZE = 2;
    private static final float VALORANT_DEFAULT_DOT_OPACITY = 1.0f;
    private static final int VALORANT_DEFAULT_OUTER_LENGTH = 2;
    private static final int VALORANT_DEFAULT_OUTER_OFFSET = 10;

    private CrosshairShareCodec() {
    }

    /** A decoded share link plus its optional display name (only present when the sender named it). */
    public record SharedCrosshair(CrosshairProfileData profile, String name) {}

    /**
     * Base64 keeps a raw |, comma or colon in a name from being read as a separator. The URL-safe
     * alphabet without padding stays inside EMBEDDED_PATTERN. A null or blank name gives the
     * unnamed code.
     */
    public static String encode(CrosshairProfileData crosshair, String name) {
        String base = encode(crosshair);
        if (name == null || name.isBlank()) return base;
        String encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(name.getBytes(StandardCharsets.UTF_8));
        return base + SECTION_SEPARATOR + KEY_NAME + KEY_SEPARATOR + encoded;
    }

    /** First link embedded in free text (e.g. a chat message), or empty when none is present. */
    public static Optional<String> findEmbedded(String text) {
        // The contains check skips the regex for the common case of text with no code; find then
        // returns the first match only.
        if (text == null || !text.contains(PREFIX)) return Optional.empty();
        Matcher matcher = EMBEDDED_PATTERN.matcher(text);
        return matcher.find() ? Optional.of(matcher.group()) : Optional.empty();
    }

    /** Like {@link #decode} but also recovers the sender's optional name from a {@code N} section. */
    public static Optional<SharedCrosshair> decodeShared(String value, float designScale) {
        // The name is read from the raw value only after a profile decoded. A legacy or VALORANT
        // code yields a null name, and an undecodable one yields no result at all.
        return decode(value, designScale).map(crosshair -> new SharedCrosshair(crosshair, extractName(value)));
    }

    public static String encode(CrosshairProfileData crosshair) {
        // Sections are always written in this order with every field present, while decodeCurrent
        // accepts any order and missing sections. Example: opacity 1.0 writes A:1, and outline on
        // with opacity 0.8 and thickness 1 writes O:1,0.8,1.
        return PREFIX
                + KEY_STYLE + KEY_SEPARATOR + crosshair.style().name()
                + SECTION_SEPARATOR + KEY_COLOR + KEY_SEPARATOR + String.format(Locale.ROOT, COLOR_FORMAT, crosshair.color())
                + SECTION_SEPARATOR + KEY_SHAPE + KEY_SEPARATOR + crosshair.size() + VALUE_SEPARATOR + crosshair.thickness() + VALUE_SEPARATOR + crosshair.gap()
                + SECTION_SEPARATOR + KEY_OUTLINE + KEY_SEPARATOR + flag(crosshair.outline()) + VALUE_SEPARATOR + number(crosshair.outlineOpacity()) + VALUE_SEPARATOR + crosshair.outlineThickness()
                + SECTION_SEPARATOR + KEY_OPACITY + KEY_SEPARATOR + number(crosshair.opacity())
                + SECTION_SEPARATOR + KEY_DOT + KEY_SEPARATOR + flag(crosshair.centerDot())
                + SECTION_SEPARATOR + KEY_OUTER + KEY_SEPARATOR + flag(crosshair.outerLines()) + VALUE_SEPARATOR + crosshair.outerLength() + VALUE_SEPARATOR + crosshair.outerGap();
    }

    public static Optional<CrosshairProfileData> decode(String value, float designScale) {
        if (value == null) return Optional.empty();
        String trimmed = value.trim();
        try {
            // Each code goes to exactly one decoder; a string that matches no prefix returns empty
            // rather than throwing.
            if (trimmed.startsWith(PREFIX)) return decodeCurrent(trimmed.substring(PREFIX.length()));
            if (trimmed.startsWith(LEGACY_PREFIX)) {
                return Optional.of(CrosshairConverter.fromShareCode(trimmed.substring(LEGACY_PREFIX.length())).toProfile(designScale));
            }
            if (VALORANT_PATTERN.matcher(trimmed).matches()) return decodeValorant(trimmed);
            return Optional.empty();
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }

    private static Optional<CrosshairProfileData> decodeCurrent(String body) {
        // Every field starts at the default profile's value, so a code that omits a section still
        // decodes, with defaults for that section.
        CrosshairProfileData base = CrosshairProfileData.DEFAULT;
        CrosshairStyle style = base.style();
        int color = base.color();
        int size = base.size();
        int thickness = base.thickness();
        int gap = base.gap();
        boolean outline = base.outline();
        float outlineOpacity = base.outlineOpacity();
        int outlineThickness = base.outlineThickness();
        float opacity = base.opacity();
        boolean centerDot = base.centerDot();
        boolean outerLines = base.outerLines();
        int outerLength = base.outerLength();
        int outerGap = base.outerGap();
        // Set once any known section is read. It rejects bodies that hold only a name or unknown
        // keys.
        boolean parsed = false;

        for (String section : body.split(SECTION_SPLIT)) {
            // Limit 2 keeps any further colons inside the value. A section without a colon is
            // ignored rather than rejected.
            String[] pair = section.split(KEY_SEPARATOR, 2);
            if (pair.length < 2) continue;
            String[] parts = pair[1].split(VALUE_SEPARATOR);
            switch (pair[0]) {
                case KEY_STYLE -> {
                    CrosshairStyle resolved = CrosshairStyle.byName(parts[0], null);
                    // An unknown style name rejects the whole code instead of falling back to the
                    // default style.
                    if (resolved == null) return Optional.empty();
                    style = resolved;
                }
                // Parsed as a long because eight hex digits can exceed the int range. FFFFFFFF
                // gives 4294967295L, and the cast keeps the low 32 bits as -1, the same bits
                // encode wrote.
                case KEY_COLOR -> color = (int) Long.parseLong(parts[0], HEX_RADIX);
                case KEY_SHAPE -> {
                    // All three parts are required; fewer throws ArrayIndexOutOfBoundsException,
                    // which decode turns into an empty result.
                    size = Integer.parseInt(parts[0]);
                    thickness = Integer.parseInt(parts[1]);
                    gap = Integer.parseInt(parts[2]);
                }
                case KEY_OUTLINE -> {
                    // Only the exact string 1 turns a flag on; anything else reads as off.
                    outline = TRUE.equals(parts[0]);
                    outlineOpacity = Float.parseFloat(parts[1]);
                    outlineThickness = Integer.parseInt(parts[2]);
                }
                case KEY_OPACITY -> opacity = Float.parseFloat(parts[0]);
                case KEY_DOT -> centerDot = TRUE.equals(parts[0]);
                case KEY_OUTER -> {
                    outerLines = TRUE.equals(parts[0]);
                    outerLength = Integer.parseInt(parts[1]);
                    outerGap = Integer.parseInt(parts[2]);
                }
                default -> {
                    // the name and unknown keys are skipped and don't count as profile data
                    continue;
                }
            }
            parsed = true;
        }
        if (!parsed) return Optional.empty();
        // The assembled profile is returned through sanitized() rather than exactly as parsed.
        return Optional.of(new CrosshairProfileData(style, color, size, thickness, gap, outline, outlineOpacity,
                outlineThickness, opacity, centerDot, outerLines, outerLength, outerGap).sanitized());
    }

    /**
     * Decodes VALORANT's aggregate format: a leading number, then {@code field;value} pairs and
     * {@code P}/{@code A}/{@code S} block separators where only the primary block matters.
     */
    private static Optional<CrosshairProfileData> decodeValorant(String value) {
        // Example: 0;P;c;5;h;0;d;1 splits into 0,P,c,5,h,0,d,1. The leading 0 is skipped and P
        // opens the primary block. The pairs c=5, h=0 and d=1 then set colorIndex 5, outline off
        // and center dot on.
        String[] fields = value.split(VALORANT_SEPARATOR);
        int color = VALORANT_COLORS[0];
        int colorIndex = 0;
        int customColor = 0;
        boolean hasCustomColor = false;
        // These defaults apply to any field that the primary block leaves out.
        boolean outline = true;
        float outlineOpacity = VALORANT_DEFAULT_OUTLINE_OPACITY;
        int outlineThickness = VALORANT_DEFAULT_OUTLINE_THICKNESS;
        boolean centerDot = false;
        int dotSize = VALORANT_DEFAULT_DOT_SIZE;
        float dotOpacity = VALORANT_DEFAULT_DOT_OPACITY;
        boolean innerShow = true;
        int innerThickness = VALORANT_DEFAULT_THICKNESS;
        int innerLength = VALORANT_DEFAULT_LENGTH;
        int innerOffset = VALORANT_DEFAULT_OFFSET;
        float innerOpacity = VALORANT_DEFAULT_INNER_OPACITY;
        boolean outerShow = true;
        int outerLength = VALORANT_DEFAULT_OUTER_LENGTH;
        int outerOffset = VALORANT_DEFAULT_OUTER_OFFSET;

        // inPrimary tracks the current block, and anyPrimary rejects codes that have no P block.
        boolean inPrimary = false;
        boolean anyPrimary = false;
        // Starts at 1 to skip the leading number that VALORANT_PATTERN required.
        for (int i = 1; i < fields.length; i++) {
            String field = fields[i];
            // Block markers are single tokens, so they are checked before pairing; every other
            // token is a key whose value is the next token.
            if (VALORANT_PRIMARY.equals(field)) {
                inPrimary = true;
                anyPrimary = true;
                continue;
            }
            if (VALORANT_ADS.equals(field) || VALORANT_SNIPER.equals(field)) {
                inPrimary = false;
                continue;
            }
            // A trailing key with no value ends the scan.
            if (i + 1 >= fields.length) break;
            String data = fields[i + 1];
            i++;
            // Values are consumed even outside the primary block, so key/value pairing stays
            // aligned through the A and S blocks.
            if (!inPrimary) continue;
            switch (field) {
                case VALORANT_COLOR -> colorIndex = Integer.parseInt(data);
                case VALORANT_CUSTOM_COLOR -> {
                    customColor = CrosshairConverter.rgbaToArgb(data);
                    hasCustomColor = true;
                }
                case VALORANT_OUTLINE -> outline = TRUE.equals(data);
                // Sizes may arrive fractional and are rounded, e.g. 1.5 becomes 2.
                case VALORANT_OUTLINE_THICKNESS -> outlineThickness = Math.round(Float.parseFloat(data));
                case VALORANT_OUTLINE_OPACITY -> outlineOpacity = Float.parseFloat(data);
                case VALORANT_DOT -> centerDot = TRUE.equals(data);
                case VALORANT_DOT_SIZE -> dotSize = Math.round(Float.parseFloat(data));
                case VALORANT_DOT_OPACITY -> dotOpacity = Float.parseFloat(data);
                // Unlike the outline and dot flags, these default to shown, so only an explicit 0
                // hides the lines.
                case VALORANT_INNER_SHOW -> innerShow = !FALSE.equals(data);
                case VALORANT_INNER_THICKNESS -> innerThickness = Math.round(Float.parseFloat(data));
                case VALORANT_INNER_LENGTH -> innerLength = Math.round(Float.parseFloat(data));
                case VALORANT_INNER_OFFSET -> innerOffset = Math.round(Float.parseFloat(data));
                case VALORANT_INNER_OPACITY -> innerOpacity = Float.parseFloat(data);
                case VALORANT_OUTER_SHOW -> outerShow = !FALSE.equals(data);
                case VALORANT_OUTER_LENGTH -> outerLength = Math.round(Float.parseFloat(data));
                case VALORANT_OUTER_OFFSET -> outerOffset = Math.round(Float.parseFloat(data));
                default -> { } // other fields have no equivalent
            }
        }
        if (!anyPrimary) return Optional.empty();

        // The custom color wins only when index 8 is selected and a u field was seen. Other
        // out-of-range indices leave the first palette entry in place.
        if (colorIndex == VALORANT_CUSTOM_COLOR_INDEX && hasCustomColor) {
            color = customColor;
        } else if (colorIndex >= 0 && colorIndex < VALORANT_COLORS.length) {
            color = VALORANT_COLORS[colorIndex];
        }

        // Hidden inner lines plus a center dot map to DOT, using dot size as size and dot opacity
        // as opacity, with the separate dot and outer lines off. Everything else becomes CROSS,
        // with the inner length as size.
        CrosshairProfileData profile = !innerShow && centerDot
                ? new CrosshairProfileData(CrosshairStyle.DOT, color, dotSize, innerThickness, innerOffset,
                outline, outlineOpacity, outlineThickness, dotOpacity, false, false, outerLength, outerOffset)
                : new CrosshairProfileData(CrosshairStyle.CROSS, color, innerLength, innerThickness, innerOffset,
                outline, outlineOpacity, outlineThickness, innerOpacity, centerDot, outerShow,
                outerLength, outerOffset);
        return Optional.of(profile.sanitized());
    }

    /** The sender's optional name from a {@code N} section, or null for older or unnamed links. */
    private static String extractName(String value) {
        // Parses on its own, because decodeCurrent skips N; only EVO2> codes can carry a name.
        String trimmed = value.trim();
        if (!trimmed.startsWith(PREFIX)) return null;
        for (String section : trimmed.substring(PREFIX.length()).split(SECTION_SPLIT)) {
            String[] pair = section.split(KEY_SEPARATOR, 2);
            // The first N section decides the result, even if it fails to decode.
            if (pair.length != 2 || !KEY_NAME.equals(pair[0])) continue;
            try {
                // The decoded name is stripped, and a name that is blank after stripping counts as
                // absent.
                String name = new String(Base64.getUrlDecoder().decode(pair[1]), StandardCharsets.UTF_8);
                return name.strip().isEmpty() ? null : name.strip();
            } catch (IllegalArgumentException e) {
                // Invalid Base64 drops only the name; decodeShared still returns the profile.
                return null;
            }
        }
        return null;
    }

    private static String flag(boolean value) {
        return value ? TRUE : FALSE;
    }

    /**
     * Drops the .0 from whole values to keep codes short: 1.0 writes 1, while 0.8 goes through
     * Float.toString as 0.8. Both parse back with Float.parseFloat.
     */
    private static String number(float value) {
        int whole = (int) value;
        if (whole == value) return Integer.toString(whole);
        return Float.toString(value);
    }
}
