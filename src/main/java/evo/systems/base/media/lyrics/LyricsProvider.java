/*
 * The lyrics sources LyricsService asks, in the order it asks them; on equal duration error the
 * earlier provider's answer stays. find answers null for a provider that was not asked.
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
    },
    YANDEX_MUSIC {
        /**
         * Asked only while a Yandex Music token is kept. Without one it answers null, as a failed
         * provider does, so a track that every asked provider failed on is still retried.
         */
        @Override
        LyricsResult find(TrackQuery query) throws Exception {
            String token = YandexAuth.getInstance().token();
            return token == null ? null : YandexMusicProvider.find(query, token);
        }
    };

    abstract LyricsResult find(TrackQuery query) throws Exception;
}
