/*
 * Scores one provider search hit against the cleaned query. It applies a title gate, an artist
 * gate, a weighted sum and a duration adjustment. Callers keep the highest score above MIN_SCORE,
 * so a 0 return rejects the hit.
 */
package evo.systems.base.media.lyrics;

/**
 * Decides whether a provider's search result really is the track we asked about.
 */
final class MatchScorer {

    /** The score a search result has to beat to be used. */
    static final double MIN_SCORE = 0.6;

    private static final double TITLE_WEIGHT = 0.6;
    private static final double ARTIST_WEIGHT = 0.4;

    private static final double MIN_TITLE_SIMILARITY = 0.5;
    private static final double MIN_ARTIST_SIMILARITY = 0.5;

    private static final double DURATION_EXACT_BONUS = 0.15;
    private static final double DURATION_MISMATCH_PENALTY = 0.35;

    /** Within this many seconds the two recordings are taken to be the same mix. */
    private static final long DURATION_EXACT_SECONDS = 3L;

    /** Beyond this many seconds the candidate is penalised as a different recording. */
    private static final long DURATION_TOLERANCE_SECONDS = 12L;

    private MatchScorer() {
    }

    /**
     * Scores one candidate against what is playing, unless it fails the artist or title check
     * outright.
     *
     * @param title    title the provider reports, untrusted
     * @param artists  every credited artist the provider reports, untrusted
     * @return weighted score with a duration bonus or penalty, or {@code 0} when the two are
     *         different songs
     */
    static double score(String title, String artists, long durationSeconds, TrackQuery query) {
        // The provider's title also goes through TrackQuery.of, so brackets, trailing tags and a
        // matching "Artist - " prefix are stripped as they were from the query. A title below 0.5
        // rejects the hit.
        double titleScore = TrackQuery.similarity(TrackQuery.of(artists, title, 0L).title(), query.title());
        if (titleScore < MIN_TITLE_SIMILARITY) {
            return 0.0;
        }

        // Without a known artist the artist part gets a flat value instead of being punished.
        double artistScore;
        if (query.artist().isEmpty()) {
            // This flat 1.0 is weighted below, so it adds the full 0.4; a perfect title with no
            // known artist scores 1.0.
            artistScore = 1.0;
        } else {
            // The joined credit string is compared with both the full and the first query artist,
            // so a multi-artist credit can still pass.
            artistScore = Math.max(
                    TrackQuery.similarity(artists, query.artist()),
                    TrackQuery.similarity(artists, query.primaryArtist()));
        }
        if (!query.artist().isEmpty() && artistScore < MIN_ARTIST_SIMILARITY) {
            return 0.0;
        }

        // For example, a title of 1.0 and an artist of 0.85 give 0.6 + 0.34 = 0.94.
        double score = TITLE_WEIGHT * titleScore + ARTIST_WEIGHT * artistScore;
        // Skipped when either length is 0, meaning unknown. A 2-second gap adds 0.15, turning 0.94
        // into 1.09. A gap of 4 to 12 seconds changes nothing. A 20-second gap subtracts 0.35,
        // turning 0.94 into 0.59, which is under the 0.6 minimum.
        if (query.durationSeconds() > 0 && durationSeconds > 0) {
            long delta = Math.abs(durationSeconds - query.durationSeconds());
            if (delta <= DURATION_EXACT_SECONDS) {
                score += DURATION_EXACT_BONUS;
            } else if (delta > DURATION_TOLERANCE_SECONDS) {
                score -= DURATION_MISMATCH_PENALTY;
            }
        }
        return score;
    }
}
