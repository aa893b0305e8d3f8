package evo.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import evo.systems.base.media.ArtworkTexture;
import evo.systems.base.media.MediaCommand;
import evo.systems.base.media.MediaService;
import evo.systems.base.media.MediaSnapshot;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.Set;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

import standin.media.MusicCatalogServer;

/**
 * The playing track read from the media backend: on Linux, playerctl, here the stand-in from
 * stubs/bin, which must be first on the PATH. Its cover comes from the music catalog stand-in.
 */
class MediaSessionTest {

    private static MediaSnapshot await(Predicate<MediaSnapshot> condition) throws InterruptedException {
        MediaService service = MediaService.getInstance();
        for (int attempt = 0; attempt < 100; attempt++) {
            service.requestUpdates();
            MediaSnapshot snapshot = service.getSnapshot();
            if (condition.test(snapshot)) {
                return snapshot;
            }
            Thread.sleep(100L);
        }
        return MediaService.getInstance().getSnapshot();
    }

    @Test
    void playingTrackAndPositionAreReadAndPlayPauseReachesThePlayer() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", png);
        MusicCatalogServer catalog = MusicCatalogServer.start();
        System.setProperty("evo.netease.url", catalog.url());
        catalog.add(new MusicCatalogServer.Track(7, "The Band", "A Song", 215, null, null, png.toByteArray(),
                Set.of(MusicCatalogServer.Service.NETEASE)));
        Path playerctl = Path.of("stubs/bin/playerctl").toAbsolutePath();
        assertEquals(0, new ProcessBuilder(playerctl.toString(), "open", "The Band", "A Song", "215")
                .inheritIO().start().waitFor());

        MediaSnapshot playing = await(MediaSnapshot::hasTrack);
        assertEquals("The Band", playing.artist());
        assertEquals("A Song", playing.title());
        assertTrue(playing.playing());
        assertEquals(215_000L, playing.durationMillis());
        // The player has no cover, so it is looked up by artist and title and uploaded on the
        // client thread.
        for (int frame = 0; frame < 50 && ArtworkTexture.resolve(playing.trackKey()) == null; frame++) {
            Minecraft.getInstance().runTasks();
            Thread.sleep(100L);
        }
        assertTrue(ArtworkTexture.resolve(playing.trackKey()) != null);
        catalog.close();

        MediaService.getInstance().dispatch(MediaCommand.PLAY_PAUSE);
        MediaSnapshot paused = await(snapshot -> !snapshot.playing());
        assertFalse(paused.playing());
        // The player itself was paused, so a fresh poll agrees once the prediction is settled.
        Thread.sleep(1_500L);
        assertFalse(await(snapshot -> true).playing());
    }
}
