package evo.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import evo.systems.base.media.MediaService;
import evo.systems.base.media.MediaSnapshot;
import evo.systems.base.media.lyrics.LyricsOrigin;
import evo.systems.base.media.lyrics.LyricsResult;
import evo.systems.base.media.lyrics.LyricsService;

import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;

import standin.media.MusicCatalogServer;
import standin.media.MusicCatalogServer.Service;
import standin.media.MusicCatalogServer.Track;

/** An artist with "&" read through the media backend (the playerctl stand-in) finds its lyrics. */
class PlayerctlArtistTest {

    @Test
    void ampersandInTheArtistComesBackWhole() throws Exception {
        try (MusicCatalogServer catalog = MusicCatalogServer.start()) {
            System.setProperty("evo.lrclib.url", catalog.url());
            catalog.add(new Track(1, "Wren & Pike", "Paper Boats", 160, "[00:03.00]Paper boats\n", null, null,
                    Set.of(Service.LRCLIB)));
            Path playerctl = Path.of("stubs/bin/playerctl").toAbsolutePath();
            assertEquals(0, new ProcessBuilder(playerctl.toString(), "open", "Wren & Pike", "Paper Boats", "160")
                    .inheritIO().start().waitFor());
            MediaSnapshot playing = MediaSnapshot.EMPTY;
            LyricsResult lyrics = null;
            for (int attempt = 0; attempt < 100 && lyrics == null; attempt++, Thread.sleep(100L)) {
                MediaService.getInstance().requestUpdates();
                playing = MediaService.getInstance().getSnapshot();
                lyrics = playing.hasTrack() ? LyricsService.getInstance().lyricsFor(playing) : null;
            }
            assertEquals("Wren & Pike", playing.artist());
            assertNotNull(lyrics);
            assertEquals(LyricsOrigin.LRCLIB, lyrics.origin());
        }
    }
}
