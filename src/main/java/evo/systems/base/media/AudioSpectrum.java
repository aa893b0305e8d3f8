/*
 * Captures what the system plays and turns it into a few equalizer levels. requestUpdates marks
 * the levels as wanted and starts a daemon capture thread when the platform has a tap; the thread
 * stops on its own once neither levels nor PCM sinks have been wanted for a while. Each batch of
 * samples goes to every registered PcmSink, and each full window is run through a Hann-windowed
 * FFT whose band energies become the levels. The tap currently exists for macOS 13 and later only.
 */
package evo.systems.base.media;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AudioSpectrum {
    private static final AudioSpectrum INSTANCE = new AudioSpectrum();

    private static final String THREAD_NAME = "evolution-audio-spectrum";
    private static final String CAPTURE_FAILURE = "System audio capture failed";
    /** Capture stops once nothing asked for levels for this long and no sink is registered. */
    private static final long IDLE_STOP_MILLIS = 2_000L;
    /** Levels older than this no longer count as live. */
    private static final long STALE_MILLIS = 500L;
    private static final long EMPTY_READ_SLEEP_MILLIS = 10L;
    private static final int WINDOW = 1024;
    private static final int READ_BUFFER = 4096;
    /** Band edges in Hz; one level per band, lowest band first. */
    private static final float[] BAND_EDGES = {40f, 200f, 700f, 2_200f, 6_000f, 16_000f};
    /** Levels map decibels from this floor up to 0 onto 0 to 1. */
    private static final float FLOOR_DB = -60f;
    private static final float SMOOTHING = 0.5f;

    private final List<PcmSink> sinks = new CopyOnWriteArrayList<>();
    private final float[] window = new float[WINDOW];
    private int windowFill;

    private volatile float[] levels;
    private volatile long levelsAtMillis;
    private volatile long requestedAtMillis;
    private volatile boolean permissionDenied;
    private Thread thread;

    private AudioSpectrum() {
    }

    public static AudioSpectrum getInstance() {
        return INSTANCE;
    }

    public boolean isSupported() {
        return MacAudioTap.isAvailable();
    }

    /** True once the capture helper exited because the system refused audio recording. */
    public boolean isPermissionDenied() {
        return permissionDenied;
    }

    /** Keeps capture running for the next couple of seconds, starting it when needed. */
    public void requestUpdates() {
        requestedAtMillis = System.currentTimeMillis();
        ensureRunning();
    }

    /** Receives every captured batch until removed; registering keeps capture running. */
    public void addSink(PcmSink sink) {
        sinks.add(sink);
        ensureRunning();
    }

    public void removeSink(PcmSink sink) {
        sinks.remove(sink);
    }

    public boolean isCapturing() {
        return levels != null && System.currentTimeMillis() - levelsAtMillis <= STALE_MILLIS;
    }

    /** One level from 0 to 1 per band, or null before the first window was analysed. */
    public float[] getLevels() {
        float[] current = levels;
        return current == null ? null : current.clone();
    }

    private synchronized void ensureRunning() {
        if (thread != null && thread.isAlive() || permissionDenied || !isSupported()) {
            return;
        }
        thread = new Thread(this::run, THREAD_NAME);
        thread.setDaemon(true);
        thread.start();
    }

    private boolean wanted() {
        return !sinks.isEmpty() || System.currentTimeMillis() - requestedAtMillis <= IDLE_STOP_MILLIS;
    }

    private void run() {
        float[] samples = new float[READ_BUFFER];
        try (MacAudioTap tap = MacAudioTap.start()) {
            while (wanted()) {
                if (!tap.isAlive()) {
                    permissionDenied = tap.permissionDenied();
                    break;
                }
                int count = tap.read(samples);
                if (count == 0) {
                    Thread.sleep(EMPTY_READ_SLEEP_MILLIS);
                    continue;
                }
                for (PcmSink sink : sinks) {
                    sink.accept(samples, count, MacAudioTap.SAMPLE_RATE);
                }
                analyse(samples, count);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException | RuntimeException e) {
            EvoLog.warn(LogCategory.MEDIA, CAPTURE_FAILURE, e);
        } finally {
            levels = null;
            windowFill = 0;
        }
    }

    private void analyse(float[] samples, int count) {
        for (int index = 0; index < count; index++) {
            window[windowFill++] = samples[index];
            if (windowFill == WINDOW) {
                publish(bandLevels(window, MacAudioTap.SAMPLE_RATE));
                windowFill = 0;
            }
        }
    }

    private void publish(float[] fresh) {
        float[] previous = levels;
        if (previous != null) {
            for (int band = 0; band < fresh.length; band++) {
                fresh[band] = previous[band] + (fresh[band] - previous[band]) * SMOOTHING;
            }
        }
        levels = fresh;
        levelsAtMillis = System.currentTimeMillis();
    }

    /** Band levels of one window of mono samples whose length is a power of two. */
    static float[] bandLevels(float[] samples, int rate) {
        int size = samples.length;
        double[] real = new double[size];
        double[] imaginary = new double[size];
        for (int index = 0; index < size; index++) {
            double hann = 0.5 - 0.5 * Math.cos(2.0 * Math.PI * index / (size - 1));
            real[index] = samples[index] * hann;
        }
        fft(real, imaginary);
        float[] result = new float[BAND_EDGES.length - 1];
        double binHz = (double) rate / size;
        for (int band = 0; band < result.length; band++) {
            int from = Math.max(1, (int) Math.ceil(BAND_EDGES[band] / binHz));
            int to = Math.min(size / 2, (int) Math.floor(BAND_EDGES[band + 1] / binHz));
            double peak = 0.0;
            for (int bin = from; bin <= to; bin++) {
                peak = Math.max(peak, Math.hypot(real[bin], imaginary[bin]));
            }
            // A full-scale sine gives a peak of about a quarter of the window length after the
            // Hann window, which maps to 0 dB.
            double decibels = 20.0 * Math.log10(Math.max(peak / (size / 4.0), 1e-9));
            result[band] = (float) Math.clamp((decibels - FLOOR_DB) / -FLOOR_DB, 0.0, 1.0);
        }
        return result;
    }

    /** In-place iterative radix-2 FFT. */
    private static void fft(double[] real, double[] imaginary) {
        int size = real.length;
        for (int index = 1, reversed = 0; index < size; index++) {
            int bit = size >> 1;
            for (; (reversed & bit) != 0; bit >>= 1) {
                reversed ^= bit;
            }
            reversed ^= bit;
            if (index < reversed) {
                double swap = real[index];
                real[index] = real[reversed];
                real[reversed] = swap;
                swap = imaginary[index];
                imaginary[index] = imaginary[reversed];
                imaginary[reversed] = swap;
            }
        }
        for (int length = 2; length <= size; length <<= 1) {
            double angle = -2.0 * Math.PI / length;
            double stepReal = Math.cos(angle);
            double stepImaginary = Math.sin(angle);
            for (int start = 0; start < size; start += length) {
                double turnReal = 1.0;
                double turnImaginary = 0.0;
                for (int offset = 0; offset < length / 2; offset++) {
                    int even = start + offset;
                    int odd = even + length / 2;
                    double oddReal = real[odd] * turnReal - imaginary[odd] * turnImaginary;
                    double oddImaginary = real[odd] * turnImaginary + imaginary[odd] * turnReal;
                    real[odd] = real[even] - oddReal;
                    imaginary[odd] = imaginary[even] - oddImaginary;
                    real[even] += oddReal;
                    imaginary[even] += oddImaginary;
                    double nextReal = turnReal * stepReal - turnImaginary * stepImaginary;
                    turnImaginary = turnReal * stepImaginary + turnImaginary * stepReal;
                    turnReal = nextReal;
                }
            }
        }
    }
}
