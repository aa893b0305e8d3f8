/*
 * A timed lyric line; durationMillis clamps an inverted span to zero.
 */
package evo.systems.base.media.lyrics;

public record LyricLine(long startMillis, long endMillis, String text) {

    public long durationMillis() {
        return Math.max(0L, endMillis - startMillis);
    }
}
