/*
 * Turns raw player metadata into a cleaned artist, title and non-negative duration for provider
 * searches. The static helpers fold strings to lowercase, accent-free, single-spaced words and
 * compare them. MatchScorer uses similarity for its title and artist checks, and primaryArtist for
 * multi-artist credits. The cleaning order matters: quotes, then bracketed noise, then trailing
 * tags, then a trailing featuring credit.
 */
package evo.systems.base.media.lyrics;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * What to search for, derived from whatever metadata the player happened to supply.
 *
 * <p>Titles are stripped of noise such as {@code "Song (Official 4K Video)"}, {@code "Song ft. X"}
 * and {@code "Song | Remastered"}, and artists of suffixes such as {@code "- Topic"} or
 * {@code "VEVO"}.
 */
record TrackQuery(String artist, String title, long durationSeconds) {

    /** Bracketed annotations that describe the upload rather than the song. */
    private static final Pattern NOISE_BRACKETS = Pattern.compile(
            "\\s*[(\\[【][^)\\]】]*(?:feat\\.?|ft\\.?|featuring|official|video|audio|lyric|clip|visuali[sz]er|"
                    + "remaster|live|hd|4k|mv|prod|slowed|reverb|sped|speed|nightcore|bass boost|8d|"
                    + "премьера|клип|текст|премьера клипа|"
                    + "lyrics|explicit|clean)[^)\\]】]*[)\\]】]",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    /** A trailing featured-artist or producer credit. */
    private static final Pattern FEATURING =
            Pattern.compile("\\s+(?:feat\\.?|ft\\.?|featuring|prod\\.?)\\s+.*$",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    /** Trailing marketing such as "| Slowed + Reverb". */
    private static final Pattern TRAILING_TAGS =
            Pattern.compile("\\s*[|｜/]\\s*.*$|\\s+-\\s+(?:slowed|sped up|speed up|reverb|remastered.*)$",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    private static final Pattern ARTIST_NOISE =
            Pattern.compile("\\s*(?:-\\s*topic|vevo|official|music)$",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    private static final Pattern ARTIST_SEPARATORS =
            Pattern.compile("\\s*(?:,|&|\\bx\\b|×|\\band\\b|\\bи\\b)\\s*",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    /**
     * Quote marks are deleted outright, not replaced with spaces.
     */
    private static final Pattern DECORATION = Pattern.compile("[\"«»“”„'`]");
    private static final Pattern NON_WORD = Pattern.compile("[^\\p{L}\\p{N}]+");
    private static final Pattern DIACRITICS = Pattern.compile("\\p{M}+");

    private static final String TITLE_SEPARATOR = " - ";
    private static final String SPACE = " ";

    private static final double CONTAINMENT_SCORE = 0.85;

    static TrackQuery of(String rawArtist, String rawTitle, long durationSeconds) {
        String artist = rawArtist == null ? "" : rawArtist.strip();
        String title = rawTitle == null ? "" : rawTitle.strip();

        // Split an "Artist - Track" title when the artist is empty or matches its prefix.
        int separator = title.indexOf(TITLE_SEPARATOR);
        // separator > 0 keeps a title that starts with " - " from being split. For example, artist
        // "" and title "Artist - Song (Official Video)" give artist "Artist" and title "Song".
        if (separator > 0 && (artist.isEmpty() || looselyEquals(title.substring(0, separator), artist))) {
            artist = title.substring(0, separator).strip();
            title = title.substring(separator + TITLE_SEPARATOR.length()).strip();
        }

        // Quotes go first so they cannot split a bracket or tag match. The earlier passes are not
        // stripped; only the final result is.
        title = DECORATION.matcher(title).replaceAll("");
        title = NOISE_BRACKETS.matcher(title).replaceAll("");
        // Everything after |, the full-width bar or / is dropped, so "Song / Other" becomes
        // "Song".
        title = TRAILING_TAGS.matcher(title).replaceAll("");
        title = FEATURING.matcher(title).replaceAll("").strip();

        // "Artist - Topic" becomes "Artist". The pattern has no word boundary, so a name that
        // merely ends in vevo, official or music loses that ending too.
        artist = ARTIST_NOISE.matcher(artist).replaceAll("").strip();

        // A negative duration clamps to 0, which MatchScorer treats as unknown.
        return new TrackQuery(artist, title, Math.max(0, durationSeconds));
    }

    /** The first credited artist. */
    String primaryArtist() {
        // Limit 2 keeps only the text before the first separator, so "A & B, C" gives "A". x, and
        // and the Cyrillic conjunction count only as whole words.
        String[] parts = ARTIST_SEPARATORS.split(artist, 2);
        return parts.length == 0 ? artist : parts[0].strip();
    }

    /** Artist and title joined into a single query string. */
    String searchText() {
        // Used as the provider search string and in the lookup log line.
        return artist.isEmpty() ? title : artist + SPACE + title;
    }

    /** Strips case, diacritics and punctuation, so near-identical strings compare as equal. */
    static String fold(String value) {
        if (value == null) {
            return "";
        }
        // NFD splits accented letters so their marks can be removed, so "Déjà-Vu!" folds to "deja
        // vu".
        String stripped = DIACRITICS.matcher(Normalizer.normalize(value, Normalizer.Form.NFD)).replaceAll("");
        return NON_WORD.matcher(stripped.toLowerCase(Locale.ROOT)).replaceAll(SPACE).strip();
    }

    static boolean looselyEquals(String a, String b) {
        return fold(a).equals(fold(b));
    }

    /**
     * Similarity in {@code [0, 1]}: equal folded strings score 1, one containing the other a fixed
     * score, otherwise the word-set Jaccard index.
     */
    static double similarity(String a, String b) {
        String left = fold(a);
        String right = fold(b);
        if (left.isEmpty() || right.isEmpty()) {
            return 0;
        }
        if (left.equals(right)) {
            return 1;
        }
        // Containment is by characters, not words, so "love" inside "glove" also scores 0.85.
        if (left.contains(right) || right.contains(left)) {
            return CONTAINMENT_SCORE;
        }
        Set<String> leftWords = new HashSet<>(Arrays.asList(left.split(SPACE)));
        Set<String> rightWords = new HashSet<>(Arrays.asList(right.split(SPACE)));
        int common = 0;
        for (String word : leftWords) {
            if (rightWords.contains(word)) {
                common++;
            }
        }
        // rightWords becomes the union. For example, "blue sky day" and "blue night day" share 2
        // of 4 words, which gives 0.5.
        rightWords.addAll(leftWords);
        return (double) common / rightWords.size();
    }
}
