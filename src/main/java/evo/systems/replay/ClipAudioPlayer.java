/*
 * Plays a clip's recorded audio through a Java Sound line for the clip editor. play starts a daemon
 * feeder at a clip position that mixes short windows with AudioMixer and writes them to the line;
 * pause stops it; seek restarts it at a new position while playing, or only moves the start point
 * while paused. positionMillis counts the frames the line has played since the last start.
 */
package evo.systems.replay;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;

import java.io.IOException;
import java.nio.file.Path;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public final class ClipAudioPlayer implements AutoCloseable {
    private static final String THREAD_NAME = "EvoClipAudioPlayer";
    private static final String PLAYBACK_FAILURE = "clip audio playback failed";
    /** Each write to the line holds this much audio. */
    private static final int WINDOW_MILLIS = 100;
    private static final long JOIN_MILLIS = 400L;

    private final ClipFormat.Reader reader;
    private final SourceDataLine line;
    private final long originMillis;
    private final Object lock = new Object();

    private volatile float gain = AudioMixer.UNITY_GAIN;
    private volatile boolean playing;
    private long startMillis;
    private long lineFramesAtStart;
    private volatile Thread feeder;

    public ClipAudioPlayer(Path path) throws IOException, LineUnavailableException {
        this.reader = new ClipFormat.Reader(path);
        // Clip positions count from the first video frame, the same origin the editor uses.
        this.originMillis = reader.frameCount() > 0 ? reader.timestamp(0) : 0L;
        AudioFormat format = new AudioFormat(AudioCapture.SAMPLE_RATE, AudioCapture.SAMPLE_BITS,
                AudioCapture.CHANNELS, true, false);
        try {
            this.line = AudioSystem.getSourceDataLine(format);
            line.open(format);
        } catch (LineUnavailableException | RuntimeException e) {
            reader.close();
            throw e;
        }
    }

    public void setGain(float gain) {
        this.gain = gain;
    }

    public void play(long positionMillis) {
        synchronized (lock) {
            stopFeeder();
            startMillis = Math.max(0L, positionMillis);
            lineFramesAtStart = line.getLongFramePosition();
            playing = true;
            line.start();
            feeder = new Thread(() -> feed(startMillis), THREAD_NAME);
            feeder.setDaemon(true);
            feeder.start();
        }
    }

    public void pause() {
        synchronized (lock) {
            if (!playing) {
                return;
            }
            startMillis = positionMillis();
            stopFeeder();
        }
    }

    public void seek(long millis) {
        synchronized (lock) {
            if (playing) {
                play(millis);
            } else {
                startMillis = Math.max(0L, millis);
            }
        }
    }

    /** Where playback is in the clip, in milliseconds from its first frame. */
    public long positionMillis() {
        synchronized (lock) {
            if (!playing) {
                return startMillis;
            }
            return startMillis + AudioMixer.millisOf(line.getLongFramePosition() - lineFramesAtStart);
        }
    }

    @Override
    public void close() {
        synchronized (lock) {
            stopFeeder();
            line.close();
        }
        try {
            reader.close();
        } catch (IOException e) {
            EvoLog.error(LogCategory.MEDIA, PLAYBACK_FAILURE, e);
        }
    }

    /** Stops the feeder and drops whatever the line still holds. */
    private void stopFeeder() {
        playing = false;
        Thread running = feeder;
        feeder = null;
        // Stopping and flushing first releases a feeder blocked in write.
        line.stop();
        line.flush();
        if (running != null) {
            running.interrupt();
            try {
                running.join(JOIN_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        line.stop();
        line.flush();
    }

    private void feed(long fromMillis) {
        Thread self = Thread.currentThread();
        long windowStart = originMillis + fromMillis;
        long end = originMillis + reader.durationMillis();
        try {
            while (playing && feeder == self && windowStart < end) {
                long windowEnd = Math.min(end, windowStart + WINDOW_MILLIS);
                byte[] pcm = AudioMixer.mix(reader, windowStart, windowEnd, gain);
                if (pcm.length > 0) {
                    line.write(pcm, 0, pcm.length);
                }
                windowStart = windowEnd;
            }
            if (playing && feeder == self) {
                line.drain();
            }
        } catch (IOException | RuntimeException e) {
            EvoLog.error(LogCategory.MEDIA, PLAYBACK_FAILURE, e);
        }
    }
}
