/*
 * Records one audio channel from a named capture mixer at 44.1 kHz signed 16-bit little-endian,
 * always delivering stereo chunks to a sink. The lifecycle is: construct, which opens the line and
 * throws if the device fails; then start, which launches a daemon worker thread that reads about
 * 50 ms at a time; then close. The worker stamps each chunk with session time derived from the
 * number of frames read, not from the wall clock, so successive chunks line up end to end. The
 * static helpers list the capture devices, resolve "Auto" or a saved name to a real mixer, and
 * guess a loopback device. They all use the same stereo-then-mono format test as the opening code.
 */
package evo.systems.replay;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

/**
 * Captures one audio channel as a stereo signed-16bit stream on a background worker thread.
 * If the device does not offer stereo it is opened mono and every frame is duplicated into both
 * sides.
 *
 * <p>Chunks are handed to the sink one by one as they are read.
 */
public final class AudioCapture implements AutoCloseable {

    public static final int SAMPLE_RATE = 44_100;
    public static final int SAMPLE_BITS = 16;
    public static final int CHANNELS = 2;
    /**
     * 16 bits over 8 gives 2 bytes per sample, times 2 channels, which makes 4 bytes per output
     * frame.
     */
    public static final int BYTES_PER_FRAME = SAMPLE_BITS / 8 * CHANNELS;
    public static final String AUTO_DEVICE = "Auto";

    private static final String THREAD_PREFIX = "EvoClipAudio-";
    private static final String NO_DEVICE = "no audio input device available";
    private static final String UNKNOWN_DEVICE = "audio input not available: ";
    /**
     * Matched as lowercase substrings against each mixer's name and description.
     */
    private static final String[] LOOPBACK_HINTS = {
            "loopback", "stereo mix", "what u hear", "blackhole", "monitor",
            "virtual", "soundflower", "vb-audio", "cable output", "voicemeeter"
    };
    private static final int CHUNK_MILLIS = 50;
    private static final int MILLIS_PER_SECOND = 1000;
    private static final int MONO = 1;
    private static final int LINE_BUFFER_CHUNKS = 8;
    private static final int JOIN_MILLIS = 400;
    private static final int SHORT_BYTES = 2;

    private final int channel;
    private final String deviceName;
    private final TargetDataLine line;
    private final AudioFormat format;
    private final Consumer<AudioChunk> sink;
    /**
     * Written by the caller in start and close and read by the worker's loop; it is volatile so
     * the worker sees the stop.
     */
    private volatile boolean running;
    private Thread worker;

    /**
     * Opens its audio line immediately, so device errors surface here instead of inside the worker
     * thread. Call {@link #start} to begin the capture.
     *
     * @param channel {@link AudioChunk#CHANNEL_SYSTEM} or {@link AudioChunk#CHANNEL_MICROPHONE}
     * @param deviceName the name of the mixer to open
     * @param sink receives every captured block, on the worker thread
     * @throws LineUnavailableException when the device cannot be opened
     */
    public AudioCapture(int channel, String deviceName, Consumer<AudioChunk> sink)
            throws LineUnavailableException {
        this.channel = channel;
        this.sink = sink;
        this.line = openLine(deviceName);
        // Holds the format the line was actually opened with, stereo or mono; the worker's frame
        // size and the choice of conversion in toStereo both follow from it.
        this.format = line.getFormat();
        this.deviceName = deviceName;
    }

    /** The device name this capture was created with. */
    public String deviceName() {
        return deviceName;
    }

    /**
     * The names of all capture devices, "Auto" first - the picker options for the capture UI.
     *
     * @return the device names, never empty
     */
    public static List<String> inputDevices() {
        List<String> names = new ArrayList<>();
        names.add(AUTO_DEVICE);
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            if (supportsCapture(AudioSystem.getMixer(info))) {
                String name = info.getName();
                // Several mixers can share a name, so each name is listed once; that matches
                // resolve, which opens the first mixer with that name able to take the format.
                if (!names.contains(name)) {
                    names.add(name);
                }
            }
        }
        return names;
    }

    /**
     * The mixer name that would actually be opened for the requested setting: the match for a named
     * device, the first capture device for "Auto", null when the requested device is gone.
     *
     * @param requested {@link #AUTO_DEVICE} or a mixer name
     * @return the resolved mixer name, or null when it cannot be opened
     */
    public static String resolveDevice(String requested) {
        // A null, blank or "Auto" request resolves to the first mixer, in system order, that can
        // capture stereo or mono.
        if (requested == null || requested.isBlank() || AUTO_DEVICE.equals(requested)) {
            for (Mixer.Info info : AudioSystem.getMixerInfo()) {
                if (supportsCapture(AudioSystem.getMixer(info))) {
                    return info.getName();
                }
            }
            return null;
        }
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            // A named request must match exactly and still support capture; otherwise the result
            // is null, such as when the device has been unplugged.
            if (info.getName().equals(requested) && supportsCapture(AudioSystem.getMixer(info))) {
                return info.getName();
            }
        }
        return null;
    }

    /**
     * Finds a loopback device by well-known name (virtual cables, Stereo Mix, BlackHole, monitors).
     * This is a best-effort match.
     *
     * @return a loopback mixer's name, or null when none was recognized
     */
    public static String detectLoopbackDevice() {
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            String name = info.getName().toLowerCase(Locale.ROOT);
            String description = info.getDescription().toLowerCase(Locale.ROOT);
            for (String hint : LOOPBACK_HINTS) {
                // A hint match alone is not enough: the mixer must also accept a capture format,
                // or the search moves on.
                if (!name.contains(hint) && !description.contains(hint)) {
                    continue;
                }
                if (supportsCapture(AudioSystem.getMixer(info))) {
                    return info.getName();
                }
            }
        }
        return null;
    }

    /**
     * Starts the worker thread and the line behind it.
     *
     * @param startMillis timestamp of the very first captured frame, in session time
     */
    public void start(long startMillis) {
        // A second call while running does nothing, so only one worker exists per capture.
        if (running) {
            return;
        }
        running = true;
        // The line is started before the worker exists, so audio is already flowing when the first
        // read runs.
        line.start();
        Thread thread = new Thread(() -> run(startMillis), THREAD_PREFIX + channel);
        // As a daemon, the worker does not keep the JVM alive, and its lowered priority favours
        // the game threads.
        thread.setDaemon(true);
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        worker = thread;
        thread.start();
    }

    @Override
    public void close() {
        // The flag is cleared first, so the worker's loop ends once its current read returns after
        // the line is stopped and closed.
        running = false;
        Thread thread = worker;
        worker = null;
        line.stop();
        line.close();
        if (thread != null) {
            try {
                // Waits at most JOIN_MILLIS for the worker. If interrupted, it gives up the wait
                // but restores the interrupt flag for the caller.
                thread.join(JOIN_MILLIS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void run(long startMillis) {
        int frameSize = format.getFrameSize();
        // The buffer holds CHUNK_MILLIS of audio: 50 * 44100 / 1000 = 2205 frames, which is 8820
        // bytes in stereo or 4410 in mono.
        byte[] buffer = new byte[CHUNK_MILLIS * SAMPLE_RATE * frameSize / MILLIS_PER_SECOND];
        long framesRead = 0L;
        while (running) {
            int read = line.read(buffer, 0, buffer.length);
            // Empty reads are skipped without advancing the frame count, so timestamps stay tied
            // to the audio actually received.
            if (read <= 0) {
                continue;
            }
            // The timestamp is computed before the count advances, so it marks the chunk's first
            // frame; after one full 2205-frame chunk, the next chunk is stamped startMillis + 50.
            long timestamp = startMillis + framesRead * MILLIS_PER_SECOND / SAMPLE_RATE;
            framesRead += read / frameSize;
            // toStereo always builds a new array, so the reused read buffer can be refilled while
            // the sink keeps the chunk.
            sink.accept(new AudioChunk(channel, timestamp, toStereo(buffer, read)));
        }
    }

    private byte[] toStereo(byte[] pcm, int bytes) {
        // Stereo input is copied as is, trimmed to the bytes actually read.
        if (format.getChannels() == CHANNELS) {
            byte[] stereo = new byte[bytes];
            System.arraycopy(pcm, 0, stereo, 0, bytes);
            return stereo;
        }
        byte[] stereo = new byte[bytes * CHANNELS];
        int source = 0;
        int target = 0;
        // In mono, each 2-byte sample is written twice, once as left and once as right, so 4 mono
        // bytes become 8 stereo bytes.
        while (source < bytes) {
            stereo[target] = pcm[source];
            stereo[target + 1] = pcm[source + 1];
            stereo[target + CHANNELS] = pcm[source];
            stereo[target + CHANNELS + 1] = pcm[source + 1];
            source += SHORT_BYTES;
            target += SHORT_BYTES * CHANNELS;
        }
        return stereo;
    }

    private static TargetDataLine openLine(String deviceName) throws LineUnavailableException {
        LineUnavailableException last = null;
        // Tries stereo first and falls back to mono, keeping the last failure to rethrow if
        // neither format opens.
        for (int channels = CHANNELS; channels >= MONO; channels--) {
            AudioFormat format = new AudioFormat(SAMPLE_RATE, SAMPLE_BITS, channels, true, false);
            DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
            try {
                TargetDataLine line = resolve(deviceName, info);
                // The line buffer holds LINE_BUFFER_CHUNKS reads: for stereo, 8 * 4 * 2205 = 70560
                // bytes.
                line.open(format, LINE_BUFFER_CHUNKS * format.getFrameSize()
                        * SAMPLE_RATE * CHUNK_MILLIS / MILLIS_PER_SECOND);
                return line;
            } catch (LineUnavailableException | IllegalArgumentException ex) {
                // An IllegalArgumentException from the mixer is rewrapped, so callers only ever
                // see LineUnavailableException.
                last = ex instanceof LineUnavailableException real
                        ? real : new LineUnavailableException(ex.getMessage());
            }
        }
        throw last != null ? last : new LineUnavailableException(NO_DEVICE);
    }

    private static TargetDataLine resolve(String deviceName, DataLine.Info info)
            throws LineUnavailableException {
        for (Mixer.Info mixerInfo : AudioSystem.getMixerInfo()) {
            // Only exact name matches are tried, and the first mixer with that name that supports
            // the format is used.
            if (!mixerInfo.getName().equals(deviceName)) {
                continue;
            }
            Mixer mixer = AudioSystem.getMixer(mixerInfo);
            if (mixer.isLineSupported(info)) {
                return (TargetDataLine) mixer.getLine(info);
            }
        }
        throw new LineUnavailableException(UNKNOWN_DEVICE + deviceName);
    }

    private static boolean supportsCapture(Mixer mixer) {
        // Uses the same 44.1 kHz signed little-endian formats that openLine tries, so a device
        // listed here should be openable there.
        for (int channels = CHANNELS; channels >= MONO; channels--) {
            AudioFormat format = new AudioFormat(SAMPLE_RATE, SAMPLE_BITS, channels, true, false);
            if (mixer.isLineSupported(new DataLine.Info(TargetDataLine.class, format))) {
                return true;
            }
        }
        return false;
    }
}
