/*
 * Colors a player's name glyph by glyph with an animated tier chosen per player. The tier key is
 * stored and read through CosmeticManager. styleFor resolves the key to a NameTag only while
 * cosmetics are enabled. stylize rebuilds the name Component with per-codepoint colors from
 * NameTag.rgb, and colorizer hands the same color function to font painting as a ColorProvider.
 * Built components are cached per player for a 40 ms time bucket, and applyKey drops the player's
 * entry so that a change of tier shows at once. equip and isEquipped act on the local player found
 * through Minecraft.
 */
package evo.systems.cosmetic;

import evo.systems.base.font.ColorProvider;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.Mth;

/**
 * Nametag cosmetics: each tier paints a player's name with an
 * animated color treatment (rainbow, sunset, ocean, ...). Static
 * ramps animate by sliding their stops; the rainbow cycles hue
 * around the color wheel at fixed saturation.
 */
public final class NameTagCatalog {

    /**
     * One nametag tier: a color ramp plus its animation character.
     * {@link #flow} = 0 freezes the ramp exactly on its stops;
     * otherwise the ramp scrolls with the {@link #rgb} phase.
     */
    public static final class NameTag {
        /**
         * Identifier matched by byKey and stored through CosmeticManager; displayName is only
         * returned, never used for lookup.
         */
        private final String key;
        private final String displayName;
        /** Authored ramp, presentation stops (mirrored for ping-pong). */
        private final int[] stops;
        /**
         * How much of the ramp, or of the hue wheel in rainbow mode, is spread from the first to
         * the last painted glyph; 0.5 shows half the ramp across the name at once.
         */
        private final float span;
        /**
         * Loops per ANIMATION_PERIOD_MS: 1.0 completes a scroll every 4000 ms and 0.5 every 8000
         * ms; 0 disables both animation and mirroring.
         */
        private final float flow;
        /** Rainbow mode: hue-wheel sweep instead of stop interpolation. */
        private final boolean hueCycle;

        private NameTag(String key, String displayName, float span,
                        float flow, boolean hueCycle, int... colors) {
            this.key = key;
            this.displayName = displayName;
            this.span = span;
            this.flow = flow;
            this.hueCycle = hueCycle;
            // Frozen ramps interpolate end to end and need no wrap, so only scrolling ramps are
            // mirrored; the rainbow passes no colors and keeps an empty array, which rgb never
            // reads because the hueCycle branch returns first.
            this.stops = flow == 0f ? colors : mirrored(colors);
        }

        /** Mirrors a ramp of three or more stops (a-b-c becomes a-b-c-b)
         *  so a scrolling ramp loops back seamlessly. */
        private static int[] mirrored(int[] c) {
            // With one or two stops there is no middle to reflect, so the ramp is returned
            // unchanged and scrolling wraps straight from the last stop to the first.
            if (c.length < 3) return c;
            int[] m = new int[c.length * 2 - 2];
            System.arraycopy(c, 0, m, 0, c.length);
            // Middle stops are written backwards into the tail: for a-b-c-d the new length is 6,
            // and the loop sets m[5]=b and m[4]=c, giving a-b-c-d-c-b; the endpoints are not
            // repeated, so the turn has no doubled stop.
            for (int i = 1; i < c.length - 1; i++) {
                m[m.length - i] = c[i];
            }
            return m;
        }

        public String getKey() { return key; }

        public String getDisplayName() { return displayName; }

        /** Time phase (0..1) for scrolling ramps. */
        private float phase(long clock) {
            if (flow == 0f) return 0f;
            // Only the fractional part of the elapsed cycles matters: at clock 6000 with flow 0.5,
            // cycles is 0.75, and so is the phase.
            double cycles = clock / (double) ANIMATION_PERIOD_MS * flow;
            return (float) (cycles - Math.floor(cycles));
        }

        /** Per-glyph color for painting. {@code position} is the
         *  glyph's 0..1 place along the painted name; {@code clock}
         *  is the animation timestamp. */
        public int rgb(float position, long clock) {
            float p = Mth.clamp(position, 0f, 1f);
            float phase = phase(clock);

            // Rainbow adds the phase to the hue and lets hsbToRgb wrap it, so with span 0.8 the
            // name covers four fifths of the wheel and the whole band rotates once per period.
            if (hueCycle) {
                // Hue sweep across the name, scrolling over time.
                return hsbToRgb(p * span + phase, RAINBOW_SATURATION, RAINBOW_BRIGHTNESS);
            }

            if (stops.length == 1) return stops[0];
            if (flow == 0f) {
                // t maps the position onto stop indices, and lo is capped at length-2 so that lo+1
                // stays valid: with three stops and p*span=1, t=2, lo=1, and weight 1 returns the
                // last stop.
                float t = Mth.clamp(p * span, 0f, 1f) * (stops.length - 1);
                int lo = Math.min((int) t, stops.length - 2);
                return mix(stops[lo], stops[lo + 1], t - lo);
            }
            // Adding the phase and taking the remainder scrolls and wraps the ramp; the next index
            // wraps modulo length, so the last stop blends into the first. For sunset's four
            // mirrored stops with p=1 and phase 0.75, (0.5+0.75)%1=0.25, t=1.0, lo=1, weight 0,
            // giving stops[1].
            float t = (p * span + phase) % 1f * stops.length;
            int lo = Math.min((int) t, stops.length - 1);
            return mix(stops[lo], stops[(lo + 1) % stops.length], t - lo);
        }
    }

    /** One full loop of the scrolling treatments. */
    private static final long ANIMATION_PERIOD_MS = 4000L;

    /** Rainbow: muted saturation (~200/255). */
    private static final float RAINBOW_SATURATION = 0.78f;
    /**
     * Full brightness makes the strongest channel 255 in every hue sector of hsbToRgb.
     */
    private static final float RAINBOW_BRIGHTNESS = 1.0f;

    /** Span of the ramp painted across the name for ramped tags. */
    private static final float RAMP_SPAN = 0.5f;

    /** Catalog of available tiers. */
    private static final List<NameTag> NAMETAGS = List.of(
            //           key          display        span       flow
            new NameTag("rainbow",   "Rainbow",     0.8f, 1.0f, true),
            new NameTag("sunset",    "Sunset",      RAMP_SPAN, 0.55f, false,
                    0xFFD166, 0xFF7A45, 0xFF3D7A),
            new NameTag("ocean",     "Ocean",       RAMP_SPAN, 0.6f, false,
                    0x6EF0FF, 0x2F86FF, 0x2A3FE0),
            new NameTag("toxic",     "Toxic",       RAMP_SPAN, 0.65f, false,
                    0xE7FF6B, 0x4CE86A, 0x0FA36B),
            new NameTag("ember",     "Ember",       RAMP_SPAN, 0.75f, false,
                    0xFFE066, 0xFF7A1A, 0xE01F1F),
            new NameTag("nebula",    "Nebula",      RAMP_SPAN, 0.5f, false,
                    0x7A5CFF, 0xB44DFF, 0xFF5CD0),
            new NameTag("frost",     "Frost",       RAMP_SPAN, 0.42f, false,
                    0xFFFFFF, 0xA8E7FF, 0x5AA8FF),
            new NameTag("sakura",    "Sakura",      RAMP_SPAN, 0.5f, false,
                    0xFFD1EC, 0xFF8FC5, 0xE0489B),
            new NameTag("midnight",  "Midnight",    RAMP_SPAN, 0.4f, false,
                    0x9AA8FF, 0x5B63D3, 0x2B1B6B),
            new NameTag("gold",      "Gold",        RAMP_SPAN, 0.9f, false,
                    0xFFEFB5, 0xFFC94D, 0xFFF6DA, 0xE0A21F)
    );

    /** Styled names keyed by lowercased player name; an entry is reused
     *  while its time bucket, tag and text still match. */
    private static final long CACHE_BUCKET_MS = 40L;
    /**
     * Holds at most one entry per lowercased player name; stylize overwrites it each new bucket,
     * and only applyKey or clearCache remove entries.
     */
    private static final Map<String, StyledName> STYLED_CACHE = new ConcurrentHashMap<>();

    /**
     * tag is compared by reference in stylize, which works because every NameTag is one of the
     * fixed instances in NAMETAGS.
     */
    private record StyledName(NameTag tag, String text, long bucket,
                              Component component) {}

    private NameTagCatalog() {}

    public static List<NameTag> all() {
        return NAMETAGS;
    }

    /**
     * Linear scan over the fixed tier list; a null or unknown key yields null, which callers treat
     * as no tag.
     */
    public static NameTag byKey(String key) {
        if (key == null) return null;
        for (NameTag t : NAMETAGS) {
            if (t.getKey().equals(key)) return t;
        }
        return null;
    }

    /** The nametag key currently set for <em>playerName</em>, or null. */
    public static String equippedKey(String playerName) {
        return CosmeticManager.getInstance().getNameTag(playerName);
    }

    public static boolean isEquipped(NameTag tag) {
        // False when there is no local player or tag is null; keys are compared, not NameTag
        // instances.
        String localName = localName();
        return localName != null && tag != null
                && tag.getKey().equals(equippedKey(localName));
    }

    /**
     * Toggles <em>tag</em> on the local player: equips it, or
     * unequips it when it is already equipped.
     */
    public static void equip(NameTag tag) {
        String localName = localName();
        if (localName == null || tag == null) return;
        // Passing null to applyKey clears the tag, which is what makes a second call unequip.
        applyKey(localName, isEquipped(tag) ? null : tag.getKey());
    }

    /**
     * Assigns <em>key</em> to <em>playerName</em> (an unknown or null
     * key clears it), drops the player's cached name, and switches
     * cosmetics on when a tag was set.
     */
    public static void applyKey(String playerName, String key) {
        if (playerName == null) return;
        NameTag tag = byKey(key);
        CosmeticManager.getInstance().setNameTag(playerName,
                tag == null ? null : tag.getKey());
        // Removed under the lowercased name, matching how stylize keys the cache, so the next
        // render rebuilds with the new tier.
        STYLED_CACHE.remove(playerName.toLowerCase(Locale.ROOT));
        // Setting a tag turns cosmetics on so that it shows at once; clearing one leaves the
        // enabled flag as it was.
        if (tag != null) {
            CosmeticManager.getInstance().setEnabled(true);
        }
    }

    /**
     * The nametag to animate for <em>playerName</em>, or null when
     * cosmetics are disabled or no tag is set for that player.
     */
    public static NameTag styleFor(String playerName) {
        // A stored key that no longer matches any tier also yields null through byKey.
        if (playerName == null || !CosmeticManager.getInstance().isEnabled()) return null;
        return byKey(CosmeticManager.getInstance().getNameTag(playerName));
    }

    /**
     * A per-glyph color provider animated at the current time, with
     * the given alpha baked into the alpha channel.
     */
    public static ColorProvider colorizer(NameTag tag, float alpha) {
        // The time is read once, so every glyph painted through this provider shares one animation
        // frame.
        long animTime = System.currentTimeMillis();
        // Alpha 0.5 gives round(127.5)=128, shifted to 0x80000000; rgb returns only 24 bits, so
        // the OR cannot disturb the alpha.
        int a = Mth.clamp(Math.round(alpha * 255f), 0, 255) << 24;
        return t -> a | tag.rgb(t, animTime);
    }

    /**
     * Recolors the <em>playerName</em> part of a name {@link Component}
     * per codepoint while keeping the source styling. Results are
     * cached per time bucket. Returns the input untouched when no tag
     * applies or the text is empty.
     */
    public static Component stylize(String playerName, Component source) {
        NameTag tag = styleFor(playerName);
        if (tag == null || source == null) return source;
        String text = source.getString();
        if (text.isEmpty()) return source;
        long now = System.currentTimeMillis();
        // Integer division groups time into 40 ms windows: at 1000 and 1039 ms the bucket is 25,
        // so the second call reuses the first component; at 1040 ms it becomes 26 and the name is
        // rebuilt.
        long bucket = now / CACHE_BUCKET_MS;
        String cacheKey = playerName.toLowerCase(Locale.ROOT);
        StyledName cached = STYLED_CACHE.get(cacheKey);
        // The text is compared too, so changed source text is rebuilt even within the same bucket.
        if (cached != null && cached.bucket() == bucket
                && cached.tag() == tag && cached.text().equals(text)) {
            return cached.component();
        }
        Component styled = build(tag, source, text, playerName, now);
        STYLED_CACHE.put(cacheKey, new StyledName(tag, text, bucket, styled));
        return styled;
    }

    /** Codepoint-wise recolor of the playerName substring; the whole
     *  text is recolored when the name is not found. */
    private static Component build(NameTag tag, Component source, String text, String playerName, long animationTime) {
        // indexOf is case-sensitive; when the name is absent, lo..hi spans the whole text.
        int index = text.indexOf(playerName);
        int lo = index < 0 ? 0 : index;
        int hi = index < 0 ? text.length() : index + playerName.length();
        // Counting code points rather than chars keeps a surrogate pair as one glyph, so the
        // spacing along the ramp matches what is drawn.
        int glyphs = text.codePointCount(lo, hi);

        MutableComponent out = Component.empty();
        // Single-element arrays let the visitor lambda update counters, since captured locals must
        // be effectively final.
        int[] consumed = {0};
        int[] painted = {0};
        source.visit((style, part) -> {
            // consumed tracks each part's char offset in the concatenated text from getString,
            // which maps lo and hi, measured on that string, onto individual parts.
            int base = consumed[0];
            consumed[0] += part.length();
            if (part.isEmpty()) return Optional.empty();
            // Parts wholly outside lo..hi are copied with their own style unchanged.
            if (base + part.length() <= lo || base >= hi) {
                out.append(Component.literal(part).setStyle(style));
                return Optional.empty();
            }
            // A part straddling a boundary is split into an unpainted prefix, painted glyphs and
            // an unpainted suffix; s and e give the overlap in part-local offsets.
            int s = Math.max(lo - base, 0);
            int e = Math.min(hi - base, part.length());
            if (s > 0) out.append(Component.literal(part.substring(0, s)).setStyle(style));
            for (int i = s; i < e;) {
                int cp = part.codePointAt(i);
                int len = Character.charCount(cp);
                // Painted glyphs are spread evenly from 0 to 1 across all parts: a five-glyph name
                // gets 0, 0.25, 0.5, 0.75 and 1, and a single glyph gets 0.
                float pos = glyphs > 1 ? painted[0] / (float) (glyphs - 1) : 0f;
                // Only the color is replaced, so the rest of the source styling survives.
                out.append(Component.literal(part.substring(i, i + len))
                        .setStyle(style.withColor(tag.rgb(pos, animationTime))));
                painted[0]++;
                i += len;
            }
            if (e < part.length()) out.append(Component.literal(part.substring(e)).setStyle(style));
            // Returning empty makes visit continue through every part.
            return Optional.empty();
        }, Style.EMPTY);
        return out;
    }

    /** Drop all cached styled names. */
    public static void clearCache() {
        STYLED_CACHE.clear();
    }

    /** Channel-wise linear interpolation between two 0xRRGGBB colors. */
    private static int mix(int a, int b, float t) {
        t = Mth.clamp(t, 0f, 1f);
        // Each channel is a + (b - a) * t, rounded: from 0 to 255 at t=0.5 it gives
        // round(127.5)=128, and the clamp on t keeps it within 0..255.
        int r = Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int g = Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int bl = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return (r << 16) | (g << 8) | bl;
    }

    /** HSB -> 0xRRGGBB; <em>hue</em> wraps around the color wheel. */
    private static int hsbToRgb(float hue, float saturation, float brightness) {
        // Subtracting the floor wraps any hue, including values above 1 from span plus phase, into
        // 0..1 before scaling to six sectors.
        float h = (hue - (float) Math.floor(hue)) * 6f;
        int sector = (int) h;
        float f = h - sector;
        float p = brightness * (1f - saturation);
        float q = brightness * (1f - saturation * f);
        float t = brightness * (1f - saturation * (1f - f));
        float r;
        float g;
        float b;
        // Six-sector HSB conversion, with sector 5 handled by default. Hue 0.5 gives h=3, f=0,
        // p=0.22 and q=1, so r, g and b are 0.22, 1 and 1, which becomes 56, 255, 255.
        switch (sector) {
            case 0 -> { r = brightness; g = t; b = p; }
            case 1 -> { r = q; g = brightness; b = p; }
            case 2 -> { r = p; g = brightness; b = t; }
            case 3 -> { r = p; g = q; b = brightness; }
            case 4 -> { r = t; g = p; b = brightness; }
            default -> { r = brightness; g = p; b = q; }
        }
        return (Math.round(r * 255f) << 16)
                | (Math.round(g * 255f) << 8)
                | Math.round(b * 255f);
    }

    /**
     * Null before a local player exists, which makes equip do nothing and isEquipped return false.
     */
    private static String localName() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player == null ? null : mc.player.getScoreboardName();
    }
}
