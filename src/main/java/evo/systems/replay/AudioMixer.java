/*
 * Turns the stored audio chunks of a clip into one clipped stereo 16-bit little-endian byte array
 * for a time window. Each chunk is placed by converting its timestamp to a frame offset relative
 * to the window, only the overlapping frames are added into int accumulators, and the sums are
 * scaled by the gain and clamped to the 16-bit range at the end. The frame and millisecond helpers
 * define the 44.1 kHz conversion that callers use to line windows up.
 */
package evo.systems.replay;

import java.io.IOException;

/**
 * Mixes the audio chunks of a clip into one stereo signed-16bit PCM stream. It is stateless:
 * request a window, get interleaved L/R bytes.
 */
public final class AudioMixer {

    public static final byte[] EMPTY = new byte[0];
    public static final float UNITY_GAIN = 1.0F;

    private static final int MILLIS_PER_SECOND = 1000;
    private static final int SAMPLE_MIN = Short.MIN_VALUE;
    private static final int SAMPLE_MAX = Short.MAX_VALUE;
    private static final int BYTE_MASK = 0xFF;
    private static final int HIGH_SHIFT = 8;

    private AudioMixer() {
    }

    /**
     * The stereo frame count of a duration in milliseconds.
     *
     * @param millis the length
     * @return the number of stereo frames
     */
    public static int frameCount(long millis) {
        return (int) framePosition(millis);
    }

    /**
     * The stereo frame count elapsed {@code millis} after session start, rounded down.
     *
     * @param millis the offset from session start
     * @return the number of frames before that point
     */
    public static long framePosition(long millis) {
        // floorDiv rounds toward negative infinity, so chunks before the origin land on the
        // correct earlier frame: 1000 ms is 44100 frames, and -1 ms is -45 rather than -44.
        return Math.floorDiv(millis * AudioCapture.SAMPLE_RATE, MILLIS_PER_SECOND);
    }

    /**
     * The session time a frame count corresponds to - the inverse of {@link #framePosition}.
     *
     * @param frames the stereo frames before a point
     * @return the offset from session start in milliseconds
     */
    public static long millisOf(long frames) {
        // Rounds down, so for example 44100 frames gives 1000 ms and 44099 frames gives 999 ms.
        return frames * MILLIS_PER_SECOND / AudioCapture.SAMPLE_RATE;
    }

    /**
     * Mixes a clip's audio over a time window.
     *
     * @param reader the open clip
     * @param startMillis window start in session time
     * @param endMillis window end in session time
     * @param gain the gain applied to the sum - 1 is unity
     * @return interleaved L/R bytes for the window, possibly empty
     * @throws IOException when reading the clip fails
     */
    public static byte[] mix(ClipFormat.Reader reader, long startMillis, long endMillis, float gain)
            throws IOException {
        // The window begins exactly at startMillis, and its length is the frame count of the span.
        return mix(reader, startMillis, 0L, frameCount(endMillis - startMillis), gain);
    }

    /**
     * Mixes a clip's audio starting a number of frames after a point in session time.
     *
     * @param reader the open clip
     * @param startMillis the origin of the window in session time
     * @param offsetFrames stereo frames after the origin where the window begins
     * @param frames total number of stereo frames to produce
     * @param gain the gain applied to the sum - 1 is unity
     * @return interleaved L/R bytes for the window, possibly empty
     * @throws IOException when reading the clip fails
     */
    public static byte[] mix(ClipFormat.Reader reader, long startMillis, long offsetFrames,
            int frames, float gain) throws IOException {
        if (frames <= 0 || !reader.hasAudio()) {
            return EMPTY;
        }
        // The sums are ints, so overlapping channels can exceed the 16-bit range without wrapping
        // before the final clamp.
        int[] sums = new int[frames * AudioCapture.CHANNELS];
        for (int index = 0; index < reader.audioChunkCount(); index++) {
            // The chunk's first frame relative to the window start; a negative value means the
            // chunk began before the window.
            long start = framePosition(reader.audioTimestamp(index) - startMillis) - offsetFrames;
            int length = reader.audioByteLength(index) / AudioCapture.BYTES_PER_FRAME;
            // Skips chunks that end at or before the window start, or begin at or after its end,
            // without reading their bytes.
            if (start + length <= 0 || start >= frames) {
                continue;
            }
            byte[] samples = reader.audioChunk(index);
            // Clips to the overlap. For example, start -100 with length 2205 in a 1000-frame
            // window adds source frames 100 up to, but not including, 1100.
            int from = (int) Math.max(0, -start);
            int to = (int) Math.min(length, frames - start);
            for (int stereoFrame = from; stereoFrame < to; stereoFrame++) {
                int source = stereoFrame * AudioCapture.BYTES_PER_FRAME;
                int target = (int) (start + stereoFrame) * AudioCapture.CHANNELS;
                sums[target] += sample(samples, source);
                sums[target + 1] += sample(samples, source + 2);
            }
        }
        return toBytes(sums, gain);
    }

    private static byte[] toBytes(int[] sums, float gain) {
        byte[] bytes = new byte[sums.length * 2];
        int source = 0;
        int target = 0;
        while (source < sums.length) {
            // Rounds the scaled sum and clamps it, so 40000 at unity gain becomes 32767, then
            // writes it low byte first.
            int sample = Math.clamp(Math.round(sums[source] * gain), SAMPLE_MIN, SAMPLE_MAX);
            bytes[target] = (byte) (sample & BYTE_MASK);
            bytes[target + 1] = (byte) (sample >> HIGH_SHIFT);
            source++;
            target += 2;
        }
        return bytes;
    }

    private static int sample(byte[] bytes, int offset) {
        // Joins a little-endian pair, and the cast to short sign-extends it, so the bytes FF FF
        // read as -1.
        return (short) ((bytes[offset] & BYTE_MASK) | (bytes[offset + 1] << HIGH_SHIFT));
    }
}
