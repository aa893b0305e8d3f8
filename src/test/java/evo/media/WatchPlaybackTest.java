package evo.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import evo.Evolution;
import evo.systems.media.watch.VideoPlayer;
import evo.systems.replay.ClipFormat;
import evo.systems.replay.EncodedFrame;
import evo.systems.replay.JpegCodec;
import evo.systems.replay.Mp4Exporter;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.media.VideoHostServer;

/**
 * Watch together: a video link resolved by the yt-dlp stand-in to a small MP4 on the video host
 * stand-in, demuxed, decoded and shown as a texture.
 */
class WatchPlaybackTest {
    private static final String VIDEO_ID = "aBcDeFgHiJk";

    @TempDir
    Path directory;

    /** A one-second 32x32 H.264 MP4 without sound, made by the clip exporter. */
    private byte[] smallMp4() throws Exception {
        Path clip = directory.resolve("watch" + ClipFormat.EXTENSION);
        try (JpegCodec codec = new JpegCodec(0.8f); ClipFormat.Writer writer = new ClipFormat.Writer(clip, 32, 32, 10, 0L)) {
            for (int frame = 0; frame <= 10; frame++) {
                byte[] rgba = new byte[32 * 32 * 4];
                java.util.Arrays.fill(rgba, (byte) (frame * 20));
                writer.append(new EncodedFrame(frame * 100L, codec.encode(rgba, 32, 32)));
            }
        }
        Path mp4 = directory.resolve("watch.mp4");
        try (ClipFormat.Reader reader = new ClipFormat.Reader(clip)) {
            Mp4Exporter.export(reader, 0, reader.frameCount() - 1, mp4, new Mp4Exporter.Settings(22, 1, 10, 10), null);
        }
        return Files.readAllBytes(mp4);
    }

    @Test
    void linkIsResolvedStreamedAndDrawnIntoItsTexture() throws Exception {
        try (VideoHostServer host = VideoHostServer.start()) {
            String url = host.publish("watch.mp4", smallMp4());
            Path bin = Files.createDirectories(Evolution.DIRECTORY.toPath().resolve("bin"));
            Files.copy(Path.of("stubs/bin/yt-dlp"), bin.resolve("yt-dlp_linux"), StandardCopyOption.REPLACE_EXISTING);
            Files.writeString(bin.resolve("yt-dlp-standin.tsv"),
                    VIDEO_ID + "\tStand-in clip\t1.0\t" + url + "\n", StandardCharsets.UTF_8);

            VideoPlayer player = new VideoPlayer(VIDEO_ID, 0L, false);
            player.start();
            try {
                for (int frame = 0; frame < 200 && !player.hasFrame()
                        && player.status() != VideoPlayer.Status.FAILED; frame++) {
                    player.update();
                    Minecraft.getInstance().runTasks();
                    Thread.sleep(25L);
                }
                assertEquals(VideoPlayer.Status.PLAYING, player.status(), player.failure());
                assertTrue(player.hasFrame());
                assertEquals("Stand-in clip", player.title());
                assertEquals(1_000L, player.durationMs());
                assertEquals(32, player.frameWidth());
            } finally {
                player.close();
            }
        }
    }
}
