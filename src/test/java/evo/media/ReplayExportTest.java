package evo.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import evo.systems.replay.AudioCapture;
import evo.systems.replay.AudioChunk;
import evo.systems.replay.ClipFormat;
import evo.systems.replay.EncodedFrame;
import evo.systems.replay.JpegCodec;
import evo.systems.replay.Mp4Exporter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A recorded clip of frames and sound exported to MP4 and read back by a demuxer. */
class ReplayExportTest {
    private static final int WIDTH = 64;
    private static final int HEIGHT = 48;

    @TempDir
    Path directory;

    /** Writes one second at 10 fps with sound: JPEG frames plus 50 ms PCM chunks. */
    private Path recordClip(int width, int height) throws IOException {
        Path clip = directory.resolve("clip" + ClipFormat.EXTENSION);
        try (JpegCodec codec = new JpegCodec(0.8f);
             ClipFormat.Writer writer = new ClipFormat.Writer(clip, width, height, 10, 0L)) {
            for (int frame = 0; frame < 10; frame++) {
                byte[] rgba = new byte[width * height * 4];
                for (int pixel = 0; pixel < width * height; pixel++) {
                    rgba[pixel * 4] = (byte) (frame * 25);
                    rgba[pixel * 4 + 3] = (byte) 255;
                }
                writer.append(new EncodedFrame(1_000L + frame * 100L, codec.encode(rgba, width, height)));
            }
            for (int chunk = 0; chunk < 20; chunk++) {
                byte[] pcm = new byte[AudioCapture.SAMPLE_RATE / 20 * AudioCapture.BYTES_PER_FRAME];
                pcm[0] = 1;
                writer.appendAudio(new AudioChunk(AudioChunk.CHANNEL_SYSTEM, 1_000L + chunk * 50L, pcm));
            }
        }
        return clip;
    }

    @Test
    void exportedClipHoldsEveryResampledFrameAndTheSound() throws Exception {
        Path mp4 = directory.resolve("out" + Mp4Exporter.EXTENSION);
        try (ClipFormat.Reader reader = new ClipFormat.Reader(recordClip(WIDTH, HEIGHT))) {
            assertEquals(10, reader.frameCount());
            assertTrue(reader.hasAudio());
            assertTrue(Mp4Exporter.export(reader, 0, reader.frameCount() - 1, mp4,
                    new Mp4Exporter.Settings(22, 2, 5, 20), null));
        }
        assertFalse(Files.exists(directory.resolve("out.mp4.part")));
        try (SeekableByteChannel channel = NIOUtils.readableChannel(mp4.toFile())) {
            MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(channel);
            DemuxerTrack video = demuxer.getVideoTracks().getFirst();
            assertEquals(WIDTH, video.getMeta().getVideoCodecMeta().getSize().getWidth());
            int packets = 0;
            while (video.nextFrame() != null) {
                packets++;
            }
            // 900 ms of recording resampled to 20 fps.
            assertEquals(18, packets);
            assertEquals(1, demuxer.getAudioTracks().size());
        }
    }

    @Test
    void oddDimensionsAreRefusedBeforeAnyFileIsWritten() throws Exception {
        Path mp4 = directory.resolve("odd" + Mp4Exporter.EXTENSION);
        try (ClipFormat.Reader reader = new ClipFormat.Reader(recordClip(WIDTH + 1, HEIGHT))) {
            assertThrows(IOException.class, () -> Mp4Exporter.export(reader, 0, reader.frameCount() - 1, mp4,
                    new Mp4Exporter.Settings(22, 1, 5, 20), null));
        }
        assertFalse(Files.exists(mp4));
    }
}
