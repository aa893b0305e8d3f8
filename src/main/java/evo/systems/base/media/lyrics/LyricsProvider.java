/*
 * The lyrics sources LyricsService asks, in the order it asks them; on equal duration error the
 * earlier provider's answer stays.
 */
package evo.systems.base.media.lyrics;

enum LyricsProvider {
    LRCLIB {
        @Override
        LyricsResult find(TrackQuery query) throws Exception {
            return LrcLibProvider.find(query);
        }
    },
    NETEASE {
        @Override
        LyricsResult find(TrackQuery query) throws Exception {
            return NeteaseProvider.find(query);
        }
    },
    YOUTUBE_MUSIC {
        @Override
        LyricsResult find(TrackQuery query) throws Exception {
            return YouTubeMusicProvider.find(query);
        }
    };

    abstract LyricsResult find(TrackQuery query) throws Exception;
}
