/*
 * Where a lyrics result came from, and whether its line times are real or only estimated from
 * plain text.
 */
package evo.systems.base.media.lyrics;

public enum LyricsOrigin {
    NONE(false),
    LRCLIB(true),
    LRCLIB_ESTIMATED(false),
    NETEASE(true),
    YOUTUBE_MUSIC(true),
    YOUTUBE_MUSIC_ESTIMATED(false),
    YANDEX_MUSIC(true),
    WHISPER(true);

    private final boolean timed;

    LyricsOrigin(boolean timed) {
        this.timed = timed;
    }

    /** True when the line times come from the source rather than from the estimator. */
    public boolean timed() {
        return timed;
    }
}
