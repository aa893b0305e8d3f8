/*
 * Reads compressed AAC audio frames and their presentation times from an HTTP range channel, for
 * the player's audio thread. progressive takes the first audio track of a muxed MP4 through
 * jcodec's demuxer and returns null if there is none or it cannot seek. dash reads the segments of
 * an audio-only file through Mp4Demuxer. Callers fetch decoderConfig for the AAC decoder, seek,
 * then call next until it returns null, reading ptsMs after each call.
 */
package evo.systems.media.watch;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import org.jcodec.common.SeekableDemuxerTrack;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;

interface VideoStream {

    static VideoStream progressive(HttpRangeChannel source) throws IOException {
        return MP4Demuxer.createMP4Demuxer(source).getAudioTracks().stream()
            .findFirst()
            .filter(SeekableDemuxerTrack.class::isInstance)
            .map(SeekableDemuxerTrack.class::cast)
            .map(Progressive::new)
            .orElse(null);
    }

    static VideoStream dash(HttpRangeChannel source) throws IOException {
        return new Dash(source);
    }

    byte[] decoderConfig();

    void seek(long ms) throws IOException;

    byte[] next() throws IOException;

    long ptsMs();

    final class Progressive implements VideoStream {

        private static final double SECONDS_PER_MILLI = 0.001;

        private static final long MILLIS_PER_SECOND = 1_000L;

        private final SeekableDemuxerTrack track;

        private final byte[] config;

        private long ptsMs;

        private Progressive(SeekableDemuxerTrack track) {
            this.track = track;
            // Copies the codec-private bytes through a duplicate, so the track's buffer position
            // stays as it was.
            ByteBuffer codec = track.getMeta().getCodecPrivate();
            this.config = new byte[codec.remaining()];
            codec.duplicate().get(this.config);
        }

        @Override
        public byte[] decoderConfig() {
            return config;
        }

        @Override
        public void seek(long ms) throws IOException {
            // Converts milliseconds to seconds, e.g. 1500 ms becomes 1.5.
            track.seek(ms * SECONDS_PER_MILLI);
        }

        @Override
        public byte[] next() throws IOException {
            Packet packet = track.nextFrame();
            if (packet == null) {
                return null;
            }
            // Seconds become rounded milliseconds, e.g. 1.0235 s gives 1024 ms.
            ptsMs = Math.round(packet.getPtsD() * MILLIS_PER_SECOND);
            ByteBuffer buffer = packet.getData();
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data);
            return data;
        }

        @Override
        public long ptsMs() {
            return ptsMs;
        }
    }

    final class Dash implements VideoStream {

        private static final String NOT_AUDIO = "stream is not AAC audio";

        private final Mp4Demuxer mp4;

        /**
         * Starts empty with segment at -1, so next before any seek moves on to segment 0.
         */
        private List<Mp4Demuxer.Sample> samples = List.of();

        private int segment = -1;

        private int sampleIndex;

        private ByteBuffer packet;

        private long ptsMs;

        private Dash(HttpRangeChannel source) throws IOException {
            this.mp4 = Mp4Demuxer.open(source);
            // Rejects a file whose track is video, since only AAC is decoded.
            if (mp4.isVideo()) {
                throw new IOException(NOT_AUDIO);
            }
        }

        @Override
        public byte[] decoderConfig() {
            return mp4.codecConfig();
        }

        @Override
        public void seek(long ms) throws IOException {
            // Loads the whole segment that holds the target and starts at its first sample, so
            // early frames can come back; the caller drops those more than 60 ms before the
            // target.
            segment = mp4.segmentAt(ms);
            samples = mp4.readSegment(segment);
            sampleIndex = 0;
        }

        @Override
        public byte[] next() throws IOException {
            // Moves across segment ends, also skipping empty segments, and returns null after the
            // last one.
            while (sampleIndex >= samples.size()) {
                if (segment + 1 >= mp4.segmentCount()) {
                    return null;
                }
                segment++;
                samples = mp4.readSegment(segment);
                sampleIndex = 0;
            }
            Mp4Demuxer.Sample sample = samples.get(sampleIndex++);
            // Passes the previous buffer to read; the bytes are copied out, so the returned array
            // does not share it.
            packet = mp4.read(sample, packet);
            ptsMs = sample.ptsMs();
            byte[] data = new byte[packet.remaining()];
            packet.get(data);
            return data;
        }

        @Override
        public long ptsMs() {
            return ptsMs;
        }
    }
}
