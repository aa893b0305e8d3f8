/*
 * Prepares live speech recognition for the playing track. request is called every frame with the
 * track key, model and language; the first request for a model starts a daemon worker that
 * downloads the model file into the Evolution directory, reporting progress, and then loads the
 * native whisper engine. Once it is ready, the worker keeps a SpeechBuffer registered as a PcmSink
 * on AudioSpectrum while requests keep coming, and runs the engine on each window of buffered
 * audio. Recognized segments are queued as TranscriptLine values with rising sequence numbers, the
 * track key and their real start and end times, and poll hands out the first one after a given
 * sequence. The native engine is not bundled, so where it is missing the state ends as FAILED and
 * no line is queued.
 */
package evo.systems.base.media.whisper;

import evo.Evolution;
import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.systems.base.media.AudioSpectrum;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicLong;

public final class WhisperTranscriber {
    private static final WhisperTranscriber INSTANCE = new WhisperTranscriber();

    /** Where model files are downloaded from; the evo.whisper.url property points it elsewhere. */
    private static final String MODEL_ROOT = System.getProperty("evo.whisper.url",
            "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/");
    private static final String ENGINE_LIBRARY = "whisper";
    private static final String MODEL_DIRECTORY = "whisper";
    private static final String TEMP_EXTENSION = ".part";
    private static final String THREAD_NAME = "evolution-whisper";
    private static final String PREPARE_FAILURE = "Whisper could not start";
    private static final int CONNECT_TIMEOUT_MILLIS = 10_000;
    private static final int READ_TIMEOUT_MILLIS = 30_000;
    private static final int COPY_BUFFER = 64 * 1024;
    private static final int HTTP_OK = 200;
    private static final String HTTP_STATUS = "HTTP ";
    /** Audio is taken for recognition until no request came for this long. */
    private static final long IDLE_MILLIS = 2_000L;
    /** A window is recognized once this much audio is buffered: 6 seconds. */
    private static final int WINDOW_SAMPLES = 6 * SpeechBuffer.RATE;
    private static final long WAIT_MILLIS = 100L;
    /** Queued lines kept for poll; older ones are dropped. */
    private static final int MAX_LINES = 64;

    public enum State {
        IDLE,
        DOWNLOADING,
        LOADING,
        READY,
        FAILED,
        UNSUPPORTED_CPU
    }

    private final ConcurrentLinkedDeque<TranscriptLine> lines = new ConcurrentLinkedDeque<>();
    private final SpeechBuffer buffer = new SpeechBuffer();
    private final AtomicLong sequence = new AtomicLong();

    private volatile State state = State.IDLE;
    private volatile float downloadProgress;
    private volatile String trackKey = "";
    private volatile String language = "auto";
    private volatile long requestedAtMillis;
    private volatile WhisperModel model;
    /** Whether the buffer is registered on AudioSpectrum. */
    private boolean capturing;

    private WhisperTranscriber() {
    }

    public static WhisperTranscriber getInstance() {
        return INSTANCE;
    }

    public State state() {
        return state;
    }

    /** Share of the model file downloaded so far, from 0 to 1. */
    public float downloadProgress() {
        return downloadProgress;
    }

    /**
     * Notes the track and language the next segments belong to, and prepares {@code wanted} when
     * it is not the model already prepared or being prepared. A failed model is not retried.
     */
    public synchronized void request(String trackKey, WhisperModel wanted, String language) {
        // Audio heard before a track change is not recognized as the new track's.
        if (!trackKey.equals(this.trackKey)) {
            buffer.clear();
        }
        this.trackKey = trackKey;
        this.language = language;
        requestedAtMillis = System.currentTimeMillis();
        if (wanted == model) {
            return;
        }
        model = wanted;
        state = State.DOWNLOADING;
        downloadProgress = 0f;
        Thread worker = new Thread(() -> prepare(wanted), THREAD_NAME);
        worker.setDaemon(true);
        worker.start();
    }

    /** The first queued line after {@code afterSequence}, or null when there is none. */
    public TranscriptLine poll(long afterSequence) {
        for (TranscriptLine line : lines) {
            if (line.sequence() > afterSequence) {
                return line;
            }
        }
        return null;
    }

    /**
     * Queues the non-blank segments recognized in {@code window} as lines of {@code trackKey},
     * timed from the window's start.
     */
    void queue(String trackKey, SpeechBuffer.Window window, List<WhisperEngine.Segment> segments) {
        for (WhisperEngine.Segment segment : segments) {
            String text = segment.text().strip();
            if (text.isEmpty()) {
                continue;
            }
            lines.add(new TranscriptLine(sequence.incrementAndGet(), trackKey,
                    window.nanosAt(segment.t0()), window.nanosAt(segment.t1()), text));
            if (lines.size() > MAX_LINES) {
                lines.pollFirst();
            }
        }
    }

    private void prepare(WhisperModel wanted) {
        try {
            Path file = Evolution.DIRECTORY.toPath().resolve(MODEL_DIRECTORY).resolve(wanted.fileName());
            if (!Files.isRegularFile(file)) {
                download(MODEL_ROOT + wanted.fileName(), file, wanted);
            }
            // The state, progress and buffer are the requested model's: a worker whose model is no
            // longer wanted leaves them to the one that is.
            if (model == wanted) {
                downloadProgress = 1f;
                state = State.LOADING;
            }
            // The engine is the native whisper library; without it recognition cannot run.
            try (WhisperEngine engine = WhisperEngine.open(ENGINE_LIBRARY, file)) {
                if (model == wanted) {
                    state = State.READY;
                }
                recognize(engine, wanted);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Throwable error) {
            EvoLog.warn(LogCategory.MEDIA, PREPARE_FAILURE, error);
            if (model == wanted) {
                state = State.FAILED;
            }
        } finally {
            if (model == wanted) {
                capture(false);
            }
        }
    }

    /**
     * Runs until another model is requested: takes audio while requests keep coming, and
     * recognizes each window of it as the track requested at that moment.
     */
    private void recognize(WhisperEngine engine, WhisperModel wanted) throws InterruptedException {
        while (model == wanted) {
            boolean requested = System.currentTimeMillis() - requestedAtMillis <= IDLE_MILLIS;
            capture(requested);
            // Read before the take: a track change in between empties the buffer, so no window of
            // the old track's audio is queued under the new key.
            String key = trackKey;
            SpeechBuffer.Window window = requested ? buffer.take(WINDOW_SAMPLES) : null;
            if (window == null) {
                Thread.sleep(WAIT_MILLIS);
                continue;
            }
            queue(key, window, engine.transcribe(window.samples(), language));
        }
    }

    /** Registers the buffer on AudioSpectrum, or removes it and drops what it held. */
    private synchronized void capture(boolean on) {
        if (on == capturing) {
            return;
        }
        capturing = on;
        if (on) {
            AudioSpectrum.getInstance().addSink(buffer);
        } else {
            AudioSpectrum.getInstance().removeSink(buffer);
            buffer.clear();
        }
    }

    private void download(String url, Path file, WhisperModel wanted) throws Exception {
        Files.createDirectories(file.getParent());
        Path temporary = file.resolveSibling(file.getFileName() + TEMP_EXTENSION);
        HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HTTP_OK) {
                throw new IllegalStateException(HTTP_STATUS + connection.getResponseCode());
            }
            long total = connection.getContentLengthLong();
            try (InputStream input = connection.getInputStream();
                 OutputStream output = Files.newOutputStream(temporary)) {
                byte[] buffer = new byte[COPY_BUFFER];
                long copied = 0L;
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    output.write(buffer, 0, read);
                    copied += read;
                    if (total > 0L && model == wanted) {
                        downloadProgress = Math.min(1f, (float) copied / total);
                    }
                }
            }
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            connection.disconnect();
        }
    }
}
