package evo.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import evo.systems.base.media.MediaSnapshot;
import evo.systems.base.media.lyrics.LyricLine;
import evo.systems.base.media.lyrics.LyricsOrigin;
import evo.systems.base.media.lyrics.LyricsResult;
import evo.systems.base.media.lyrics.LyricsService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import standin.media.MusicCatalogServer;
import standin.media.MusicCatalogServer.Service;
import standin.media.MusicCatalogServer.Track;

/** Lyrics for the playing track, looked up through every provider against the catalog stand-in. */
class LyricsLookupTest {
    private static final String LRC = "[00:01.50]First line\n[00:04.00]Second line\n[00:07.25]Third line\n";
    private static final MusicCatalogServer CATALOG = startCatalog();

    private static MusicCatalogServer startCatalog() {
        try {
            MusicCatalogServer catalog = MusicCatalogServer.start();
            // Set before the providers load, since they read their address once.
            System.setProperty("evo.lrclib.url", catalog.url());
            System.setProperty("evo.netease.url", catalog.url());
            System.setProperty("evo.ytmusic.url", catalog.url());
            catalog.add(new Track(1, "Alpha Band", "Open Road", 200, LRC, null, null, Set.of(Service.LRCLIB)));
            catalog.add(new Track(2, "Beta Crew", "Night Drive", 180, LRC, null, null, Set.of(Service.NETEASE)));
            catalog.add(new Track(3, "Gamma Trio", "Slow Tide", 150, LRC, null, null, Set.of(Service.YOUTUBE_MUSIC)));
            catalog.add(new Track(4, "Delta Duo", "Plain Song", 120, null, "one\ntwo\nthree\nfour", null,
                    Set.of(Service.LRCLIB)));
            catalog.add(new Track(5, "Someone Else", "Lonely Title", 100, LRC, null, null, Set.of(Service.LRCLIB)));
            return catalog;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @AfterAll
    static void stopCatalog() {
        CATALOG.close();
    }

    static LyricsResult resolve(String artist, String title, int seconds) throws InterruptedException {
        MediaSnapshot playing = MediaSnapshot.of(artist, title, true, 0L, seconds * 1000L, "");
        for (int attempt = 0; attempt < 200; attempt++) {
            LyricsResult result = LyricsService.getInstance().lyricsFor(playing);
            if (result != null) {
                return result;
            }
            Thread.sleep(50L);
        }
        return null;
    }

    @Test
    void eachProviderAnswersWithTimedLines() throws Exception {
        for (String[] expected : new String[][]{{"Alpha Band", "Open Road", "200", "LRCLIB"},
                {"Beta Crew", "Night Drive", "180", "NETEASE"}, {"Gamma Trio", "Slow Tide", "150", "YOUTUBE_MUSIC"}}) {
            LyricsResult result = resolve(expected[0], expected[1], Integer.parseInt(expected[2]));
            assertNotNull(result, expected[1]);
            assertEquals(LyricsOrigin.valueOf(expected[3]), result.origin());
            LyricLine second = result.lyrics().lines().get(1);
            assertEquals(4_000L, second.startMillis());
            assertEquals("Second line", second.text());
        }
    }

    @Test
    void plainLyricsAreSpreadOverTheTrackByTheEstimator() throws Exception {
        LyricsResult result = resolve("Delta Duo", "Plain Song", 120);
        assertNotNull(result);
        assertEquals(LyricsOrigin.LRCLIB_ESTIMATED, result.origin());
        assertFalse(result.origin().timed());
        assertEquals(4, result.lyrics().lines().size());
        assertTrue(result.lyrics().lines().get(3).startMillis() < 120_000L);
    }

    @Test
    void aTitleByAnotherArtistIsNotTaken() throws Exception {
        LyricsResult result = resolve("Nobody Known", "Lonely Title", 100);
        assertNotNull(result);
        assertFalse(result.found());
    }

    @Test
    void aTitleWithNoKnownArtistIsTakenThoughItsLengthDiffers() throws Exception {
        LyricsResult result = resolve("", "Open Road", 220);
        assertNotNull(result);
        assertTrue(result.found());
        assertEquals(LyricsOrigin.LRCLIB, result.origin());
    }
}
