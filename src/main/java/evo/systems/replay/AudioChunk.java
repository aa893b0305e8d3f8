/*
 * One captured block of stereo PCM, tagged with its source channel and the session time of its
 * first frame, used by the mixer and ring buffer.
 */
package evo.systems.replay;

/**
 * One block of captured audio: a channel stamped with the session time of its first frame, holding
 * stereo signed 16-bit little endian PCM at {@link AudioCapture#SAMPLE_RATE}.
 *
 * @param channel {@link #CHANNEL_SYSTEM} or {@link #CHANNEL_MICROPHONE}
 * @param timestampMillis session time of the first frame
 * @param samples the interleaved stereo PCM
 */
public record AudioChunk(int channel, long timestampMillis, byte[] samples) {

    public static final int CHANNEL_SYSTEM = 0;
    public static final int CHANNEL_MICROPHONE = 1;
}
