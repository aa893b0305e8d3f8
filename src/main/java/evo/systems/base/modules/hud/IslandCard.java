/*
 * Immutable description of one island display: its kind, the key the queue compares, text, an
 * optional glyph, a positive flag, creation time and lifetime. The factories stamp createdAt with
 * the wall clock and choose the lifetime: toggle and event cards get DEFAULT_DURATION_MS, while
 * every persistent kind gets 0. IslandCardQueue uses key to merge consecutive cards and createdAt
 * to drop stale ones. isPersistent separates parked main views from cards that revert on their
 * own.
 */
package evo.systems.base.modules.hud;

/**
 * One entry pushed onto the {@link IslandCardQueue}. A plain value object
 * describing what the island should show.
 */
public record IslandCard(Kind kind,
                          String key,
                          String label,
                          String glyph,
                          boolean positive,
                          long createdAt,
                          long durationMs) {

    /** Default animation length of an ephemeral card. */
    public static final long DEFAULT_DURATION_MS = 2200L;

    /** Key prefix for media cards. */
    private static final String MEDIA_KEY_PREFIX = "media:";

    public enum Kind {
        /** Persistent branding/main view. */
        BRAND,
        /** Transient feature toggled. */
        TOGGLE,
        /** Transient event. */
        EVENT,
        /** Persistent now-playing snapshot. */
        MEDIA,
        /** Persistent record card. */
        RECORD,
        /** Persistent navigation status. */
        NAVIGATION,
    }

    // ---- Factories ----------------------------------------------------------

    public static IslandCard brand(String label) {
        // The label doubles as the key, so two consecutive brand cards with the same label merge
        // in the queue.
        return new IslandCard(Kind.BRAND, label, label, null, true, System.currentTimeMillis(), 0L);
    }

    public static IslandCard toggle(String channel, String label, boolean enabled) {
        return new IslandCard(Kind.TOGGLE, channel, label, null, enabled,
                System.currentTimeMillis(), DEFAULT_DURATION_MS);
    }

    public static IslandCard event(String channel, String label, String glyph) {
        return new IslandCard(Kind.EVENT, channel, label, glyph, true,
                System.currentTimeMillis(), DEFAULT_DURATION_MS);
    }

    public static IslandCard media(String glyph, String label, boolean weightful) {
        // The key is the prefix plus the glyph, e.g. glyph "x" gives "media:x", so consecutive
        // media cards with the same glyph share a key.
        return new IslandCard(Kind.MEDIA, MEDIA_KEY_PREFIX + glyph, label, glyph, weightful,
                System.currentTimeMillis(), 0L);
    }

    public static IslandCard record(String channel, String label, boolean positive) {
        return new IslandCard(Kind.RECORD, channel, label, null, positive,
                System.currentTimeMillis(), 0L);
    }

    public static IslandCard navigation(String channel, String label, String glyph) {
        return new IslandCard(Kind.NAVIGATION, channel, label, glyph, true,
                System.currentTimeMillis(), 0L);
    }

    /** True when the card is parked as the main view rather than auto-revert. */
    public boolean isPersistent() {
        // TOGGLE and EVENT are the only transient kinds; a new Kind is treated as transient unless
        // it is added here.
        return kind == Kind.BRAND || kind == Kind.MEDIA
                || kind == Kind.RECORD || kind == Kind.NAVIGATION;
    }
}
