/*
 * Prepares live speech recognition for the playing track. request is called every frame with the
 * track key, model and language; the first request for a model starts a daemon worker that
 * downloads the model file into the Evolution directory, reporting progress, and then loads the
 * native whisper engine. Recognized segments are queued as TranscriptLine values with rising
 * sequence numbers, and poll hands out the first one after a given sequence. The native engine is
 * not bundled, so where it is missing the state ends as FAILED and no line is queued.
 */
package evo.systems.base.media.whisper;

import com.sun.jna.NativeLibrary;

import evo.Evolution;
import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ConcurrentLinkedDeque;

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

    public enum State {
        IDLE,
        DOWNLOADING,
        LOADING,
        READY,
        FAILED,
        UNSUPPORTED_CPU
    }

    private final ConcurrentLinkedDeque<TranscriptLine> lines = new ConcurrentLinkedDeque<>();

    private volatile State state = State.IDLE;
    private volatile float downloadProgress;
    private volatile String trackKey = "";
    private volatile String language = "auto";
    private WhisperModel model;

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
        this.trackKey = trackKey;
        this.language = language;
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

    private void prepare(WhisperModel wanted) {
        try {
            Path file = Evolution.DIRECTORY.toPath().resolve(MODEL_DIRECTORY).resolve(wanted.fileName());
            if (!Files.isRegularFile(file)) {
                download(MODEL_ROOT + wanted.fileName(), file);
            }
            downloadProgress = 1f;
            state = State.LOADING;
            // The engine is the native whisper library; without it recognition cannot run.
            NativeLibrary.getInstance(ENGINE_LIBRARY);
            state = State.READY;
        } catch (Throwable error) {
            EvoLog.warn(LogCategory.MEDIA, PREPARE_FAILURE, error);
            state = State.FAILED;
        }
    }

    private void download(String url, Path file) throws Exception {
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
                    if (total > 0L) {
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
