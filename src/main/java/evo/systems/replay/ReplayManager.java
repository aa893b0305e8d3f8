/*
 * Keeps a rolling in-memory replay of game frames and audio and turns it into saved clips,
 * continuous recordings and MP4 exports. The render thread calls captureFrame, which throttles to
 * the capture rate, sizes the buffers, keeps encoders and audio lines running and hands pixels to
 * ReplayCapture. Encoded frames return through onFrame and audio through onAudio, filling the ring
 * buffers and, while recording, the open writer. File work runs on one IO thread and exports on
 * another, while messages and sounds go back to the game thread; writerLock guards the shared
 * writer and poolLock guards swapping the encoder pool.
 */
package evo.systems.replay;

import evo.Evolution;
import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.impl.misc.ReplayModule;
import evo.systems.base.notify.NotificationManager;
import evo.systems.base.sound.SoundPlayer;
import evo.systems.base.sound.SoundRole;
import evo.util.MinecraftAccess;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.sound.sampled.LineUnavailableException;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * Serves both ends of the capture pipeline: as PixelSink it lends and takes back pixel arrays
 * during capture, and as Sink it receives each frame after a worker has encoded it.
 */
public final class ReplayManager implements FrameEncoderPool.Sink, ReplayCapture.PixelSink {

    /**
     * The only instance; the constructor is private, so all callers share one set of buffers,
     * threads and writer.
     */
    private static final ReplayManager INSTANCE = new ReplayManager();

    private static final String CLIPS_DIRECTORY = "clips";
    private static final String IO_THREAD = "EvoClipIO";
    private static final String EXPORT_THREAD = "EvoClipExport";

    private static final String NOTIFY_TITLE = "Clips";
    private static final String STATUS_SAVED = "saved";
    private static final String STATUS_EMPTY = "buffer is empty";
    private static final String STATUS_RECORDING = "recording";
    private static final String STATUS_STOPPED = "recording saved";
    private static final String STATUS_EXPORTED = "exported";
    private static final String STATUS_FAILED = "failed";
    private static final String STATUS_BUSY = "already working";
    private static final String STATUS_NO_AUDIO = "audio device unavailable";
    private static final String STATUS_NO_LOOPBACK = "game audio needs a loopback device";
    private static final String STATUS_CANCELLED = "export cancelled";
    private static final String DIALOG_TITLE = "Save clip";
    private static final String FILTER_PATTERN = "*.mp4";
    private static final String FILTER_LABEL = "MP4 video";

    private static final String SAVE_FAILURE = "clip save failed";
    private static final String RECORD_FAILURE = "clip recording failed";
    private static final String EXPORT_FAILURE = "clip export failed";
    private static final String AUDIO_FAILURE = "clip audio capture unavailable for channel {}";

    private static final String LABEL_RECORDING = "REC ";
    private static final String LABEL_SAVING = "Saving clip";
    private static final String LABEL_EXPORTING = "Exporting ";

    private static final String TIME_SEPARATOR = ":";
    private static final String TIME_PAD = "0";
    private static final String PERCENT = "%";

    private static final int PIXEL_POOL_CAPACITY = 8;
    private static final int MIN_WORKERS = 1;
    private static final int MAX_WORKERS = 4;
    private static final int CORES_PER_WORKER = 2;
    private static final int FRAMES_PER_WORKER = 30;
    /**
     * How many whole capture intervals captureFrame may fall behind before it stops catching up
     * and restarts its schedule from the current time.
     */
    private static final int MAX_CATCHUP_INTERVALS = 4;
    private static final long FLUSH_TIMEOUT_MILLIS = 3000L;
    private static final long NANOS_PER_SECOND = 1_000_000_000L;
    private static final long MILLIS_PER_SECOND = 1000L;
    private static final long SECONDS_PER_MINUTE = 60L;
    private static final int PAD_LIMIT = 10;
    private static final int PERCENT_SCALE = 100;
    /**
     * Lower bound for the third value passed to Mp4Exporter.Settings; for example an export rate
     * of 10 becomes 15 there, while the fourth value keeps 10.
     */
    private static final int MIN_EXPORT_CHUNK = 15;
    private static final float PROGRESS_COMPLETE = 1.0f;

    private final ClipLibrary library =
            new ClipLibrary(new File(Evolution.DIRECTORY, CLIPS_DIRECTORY).toPath());
    private final BufferPool pixels = new BufferPool(PIXEL_POOL_CAPACITY);
    /**
     * Both rings start with zero limits and are resized to the module settings on every capture,
     * so setting changes apply without a restart.
     */
    private final FrameRingBuffer ring = new FrameRingBuffer(0, 0);
    private final AudioRingBuffer audioRing = new AudioRingBuffer(0);
    /**
     * Saving, a recording's end and audio changes share one IO thread, so their tasks run in
     * submission order; exports get their own thread so a long encode never delays a save or a stop.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(factory(IO_THREAD));
    private final ExecutorService exports = Executors.newSingleThreadExecutor(factory(EXPORT_THREAD));
    private final Object writerLock = new Object();
    private final Object poolLock = new Object();

    /**
     * Read without a lock on the capture path; it is only replaced or cleared while holding
     * poolLock.
     */
    private volatile FrameEncoderPool encoders;
    /**
     * Only read or written under writerLock; null whenever no recording is open, including the gap
     * after startRecording before the recording's first frame opens it.
     */
    private ClipFormat.Writer writer;
    private volatile AudioCapture systemAudio;
    private volatile AudioCapture microphoneAudio;
    /**
     * Once a channel fails to open, these flags stop syncAudioCapture from retrying it on every
     * frame; only closeAudio clears them.
     */
    private volatile boolean systemAudioFailed;
    private volatile boolean microphoneFailed;

    /**
     * Only used inside captureFrame, on the thread that calls it.
     */
    private long lastCaptureNanos;
    private int lastLevelId;
    /**
     * Written by onFrame and sampled by saveInstantReplay as the size of the next clip.
     */
    private volatile int frameWidth;
    private volatile int frameHeight;
    private volatile boolean recording;
    /**
     * Set by stopRecording(true) and consumed once by announceClip to force an export of the
     * finished recording.
     */
    private volatile boolean forcedExport;
    private volatile long recordingStartedMillis;
    private volatile boolean saving;
    private volatile boolean exporting;
    private volatile float exportProgress;

    private ReplayManager() {
    }

    public static ReplayManager getInstance() {
        return INSTANCE;
    }

    public ClipLibrary library() {
        return library;
    }

    public int bufferedFrames() {
        return ring.frameCount();
    }

    public long bufferedMillis() {
        return ring.spanMillis();
    }

    public long bufferedBytes() {
        return ring.usedBytes();
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Can return null while recording is already true, because the writer is opened later, by the
     * recording's first frame.
     */
    public Path activeClipPath() {
        synchronized (writerLock) {
            return writer == null ? null : writer.path();
        }
    }

    public boolean isExporting() {
        return exporting;
    }

    public float exportProgress() {
        return exportProgress;
    }

    /**
     * Priority order: auto-tuning first, then recording, saving and exporting; recording and
     * saving report progress 1 since they have no fraction.
     */
    public ReplayStatus status() {
        ReplayStatus tuning = AutoTune.getInstance().status();
        if (tuning.active()) {
            return tuning;
        }
        if (recording) {
            return new ReplayStatus(ReplayStatus.Kind.RECORDING,
                    LABEL_RECORDING + elapsed(System.currentTimeMillis() - recordingStartedMillis),
                    PROGRESS_COMPLETE);
        }
        if (saving) {
            return new ReplayStatus(ReplayStatus.Kind.SAVING, LABEL_SAVING, PROGRESS_COMPLETE);
        }
        if (exporting) {
            return new ReplayStatus(ReplayStatus.Kind.EXPORTING,
                    LABEL_EXPORTING + Math.round(exportProgress * PERCENT_SCALE) + PERCENT,
                    exportProgress);
        }
        return ReplayStatus.NONE;
    }

    public void captureFrame() {
        ReplayModule module = ReplayModule.INSTANCE;
        // Advanced before any early return so auto-tuning keeps ticking even when capture is
        // otherwise off.
        boolean autoTuning = AutoTune.getInstance().advance();
        // Because && binds tighter than ||, this returns when the module is disabled and nothing
        // is recording, or when there is no level or player; an active recording keeps capturing
        // even with the module disabled.
        if (!module.isEnabled() && !recording || MinecraftAccess.mc.level == null || MinecraftAccess.mc.player == null) {
            return;
        }
        if (!autoTuning && !module.instantReplay.isEnabled() && !recording) {
            return;
        }
        // A change in the level object's identity hash counts as a new world, and the ring is
        // cleared so one replay never mixes frames from two worlds.
        int level = System.identityHashCode(MinecraftAccess.mc.level);
        if (level != lastLevelId) {
            lastLevelId = level;
            ring.clear();
        }
        long nowNanos = System.nanoTime();
        // captureFps must be positive. At 60 fps the interval is 16,666,666 ns.
        long intervalNanos = NANOS_PER_SECOND / module.captureFps();
        if (nowNanos - lastCaptureNanos < intervalNanos) {
            return;
        }
        // The next slot normally moves forward by exactly one interval, which keeps the average
        // rate even when frames arrive late. After a long stall it resets to now: at 30 fps a 200
        // ms gap exceeds four intervals (about 133 ms), so no burst of catch-up captures follows.
        lastCaptureNanos = nowNanos - lastCaptureNanos > intervalNanos * MAX_CATCHUP_INTERVALS
                ? nowNanos : lastCaptureNanos + intervalNanos;

        ring.resize(module.bufferMillis(), module.bufferBytes());
        audioRing.resize(module.bufferMillis());
        // Both calls return quickly when nothing has changed, so they can run on every captured
        // frame.
        startEncoders();
        syncAudioCapture(module);
        ReplayCapture.capture(module.captureHeight(), this);
    }

    @Override
    public byte[] borrow(int size) {
        return pixels.take(size);
    }

    @Override
    public boolean accept(byte[] pixels, int width, int height, long timestampMillis) {
        FrameEncoderPool active = encoders;
        return active != null && active.submit(pixels, width, height, timestampMillis,
                ReplayModule.INSTANCE.jpegQuality());
    }

    @Override
    public void discard(byte[] pixels) {
        this.pixels.recycle(pixels);
    }

    @Override
    public void onFrame(int width, int height, EncodedFrame frame) {
        if (width != frameWidth || height != frameHeight) {
            frameWidth = width;
            frameHeight = height;
            ring.clear();
        }
        AutoTune tuner = AutoTune.getInstance();
        tuner.onFrame(width, height, frame);
        // The tuner sees every frame, but the ring only keeps frames while instant replay is on
        // and no tuning runs, so tuning frames never end up in a saved replay.
        if (ReplayModule.INSTANCE.instantReplay.isEnabled() && !tuner.isActive()) {
            ring.add(frame);
        }
        synchronized (writerLock) {
            // A recording's clip opens with its first frame's size; a frame of another size stops
            // the recording and stays out of the clip.
            if (writer == null && recording) {
                openWriter(width, height, ReplayModule.INSTANCE.captureFps());
            }
            if (writer == null) {
                return;
            }
            if (width != writer.width() || height != writer.height()) {
                stopRecording();
                return;
            }
            // If a frame write fails, the writer is closed and the recording flag dropped
            // directly; finishRecording is not queued, so no finished clip is announced.
            try {
                writer.append(frame);
            } catch (IOException exception) {
                EvoLog.error(LogCategory.MEDIA, RECORD_FAILURE, exception);
                closeWriterLocked();
                recording = false;
            }
        }
    }

    /**
     * Unlike frame errors, audio write errors are only logged and the recording goes on.
     */
    private void onAudio(AudioChunk chunk) {
        if (ReplayModule.INSTANCE.instantReplay.isEnabled()) {
            audioRing.add(chunk);
        }
        synchronized (writerLock) {
            if (writer == null) {
                return;
            }
            try {
                writer.appendAudio(chunk);
            } catch (IOException exception) {
                EvoLog.error(LogCategory.MEDIA, RECORD_FAILURE, exception);
            }
        }
    }

    /**
     * Decides on the calling thread and applies the change on the IO thread, so opening or closing
     * audio lines never blocks capture. The early return compares the wanted channels with the
     * lines currently open.
     */
    private void syncAudioCapture(ReplayModule module) {
        boolean wantGame = module.gameAudio.isEnabled() && !systemAudioFailed;
        boolean wantMic = module.microphone.isEnabled() && !microphoneFailed;
        if (wantGame == (systemAudio != null) && wantMic == (microphoneAudio != null)) {
            return;
        }
        // Device names are read now, before the hop to the IO thread.
        String gameDevice = module.gameAudioDevice();
        String micDevice = module.microphoneDevice();
        boolean sharedDevice = gameDevice != null && gameDevice.equals(micDevice);
        io.execute(() -> {
            if (!wantGame && systemAudio != null) {
                systemAudio.close();
                systemAudio = null;
            }
            if (!wantMic && microphoneAudio != null) {
                microphoneAudio.close();
                microphoneAudio = null;
            }
            // channel 1 is the microphone, channel 0 the game audio
            if (wantMic && microphoneAudio == null) {
                microphoneAudio = openAudio(1, micDevice);
                microphoneFailed = microphoneAudio == null;
            }
            if (wantGame && systemAudio == null) {
                // Without a game device, or with the same device already taken by the microphone,
                // game audio is marked failed and the loopback hint is shown; the flag prevents
                // repeating this every frame until closeAudio.
                if (gameDevice == null) {
                    systemAudioFailed = true;
                    notifyStatus(STATUS_NO_LOOPBACK);
                } else if (sharedDevice && microphoneAudio != null) {
                    systemAudioFailed = true;
                    notifyStatus(STATUS_NO_LOOPBACK);
                } else {
                    systemAudio = openAudio(0, gameDevice);
                    systemAudioFailed = systemAudio == null;
                }
            }
        });
    }

    /**
     * Returns null when no device is named or the line cannot start; the capture is given the
     * current wall-clock time as its start.
     */
    private AudioCapture openAudio(int channel, String device) {
        if (device == null) {
            notifyStatus(STATUS_NO_AUDIO);
            return null;
        }
        try {
            AudioCapture capture = new AudioCapture(channel, device, this::onAudio);
            capture.start(System.currentTimeMillis());
            return capture;
        } catch (LineUnavailableException | RuntimeException exception) {
            EvoLog.error(LogCategory.MEDIA, AUDIO_FAILURE, channel, exception);
            notifyStatus(STATUS_NO_AUDIO);
            return null;
        }
    }

    /**
     * Clearing the failure flags lets the next syncAudioCapture try both channels again.
     */
    private void closeAudio() {
        if (systemAudio != null) {
            systemAudio.close();
            systemAudio = null;
        }
        if (microphoneAudio != null) {
            microphoneAudio.close();
            microphoneAudio = null;
        }
        systemAudioFailed = false;
        microphoneFailed = false;
        audioRing.clear();
    }

    /**
     * Snapshots the rings on the caller's thread so the IO thread writes a fixed set of frames
     * while capture goes on. A clip needs at least two frames, and the audio is cut to the span
     * from the first to the last frame timestamp. saving is set before the hand-off and cleared by
     * writeClip.
     */
    public void saveInstantReplay() {
        if (saving) {
            notifyStatus(STATUS_BUSY);
            return;
        }
        List<EncodedFrame> snapshot = ring.snapshot();
        if (snapshot.size() < 2) {
            notifyStatus(STATUS_EMPTY);
            return;
        }
        List<AudioChunk> audio = audioRing.snapshot(
                snapshot.getFirst().timestampMillis(), snapshot.getLast().timestampMillis());
        int width = frameWidth;
        int height = frameHeight;
        int fps = ReplayModule.INSTANCE.captureFps();
        saving = true;
        io.execute(() -> writeClip(snapshot, audio, width, height, fps));
    }

    public void toggleRecording() {
        if (recording) {
            stopRecording();
        } else {
            startRecording();
        }
    }

    /**
     * Refused while a save runs. recording turns true at once, but the writer opens later, on the
     * sink thread with the recording's first encoded frame and at its size.
     */
    public void startRecording() {
        if (recording || saving) {
            notifyStatus(STATUS_BUSY);
            return;
        }
        recording = true;
        recordingStartedMillis = System.currentTimeMillis();
        notifyStatus(STATUS_RECORDING);
    }

    public void stopRecording() {
        stopRecording(false);
    }

    /**
     * Does nothing when not recording. finishRecording is queued on the IO thread and closes the
     * writer if a frame opened one; frames that come after the stop find recording off and open
     * none.
     */
    public void stopRecording(boolean export) {
        if (!recording) {
            return;
        }
        recording = false;
        forcedExport = export;
        io.execute(this::finishRecording);
    }

    /**
     * from and to are frame indexes; runExport clamps them to the clip's frames. Only one export
     * runs at a time.
     */
    public void export(ClipInfo clip, int from, int to) {
        if (exporting) {
            notifyStatus(STATUS_BUSY);
            return;
        }
        exporting = true;
        exportProgress = 0f;
        exports.execute(() -> runExport(clip, from, to, library.allocateExport(clip.name())));
    }

    /**
     * The save dialog runs on the export thread, so the game thread is not blocked while it is
     * open; a cancel clears the exporting flag and skips the export.
     */
    public void exportAs(ClipInfo clip, int from, int to) {
        if (exporting) {
            notifyStatus(STATUS_BUSY);
            return;
        }
        exporting = true;
        exportProgress = 0f;
        exports.execute(() -> {
            Path target = chooseTarget(library.allocateExport(clip.name()));
            if (target == null) {
                exporting = false;
                notifyStatus(STATUS_CANCELLED);
                return;
            }
            runExport(clip, from, to, target);
        });
    }

    /**
     * The filter list is allocated on the LWJGL memory stack and freed when the try block ends. A
     * null or blank answer means cancel; any error, including a missing native library, falls back
     * to the suggested path.
     */
    private static Path chooseTarget(Path suggestion) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer filters = stack.mallocPointer(1);
            filters.put(stack.UTF8(FILTER_PATTERN));
            filters.flip();
            String chosen = TinyFileDialogs.tinyfd_saveFileDialog(
                    DIALOG_TITLE, suggestion.toString(), filters, FILTER_LABEL);
            return chosen == null || chosen.isBlank() ? null : Path.of(chosen);
        } catch (Throwable throwable) {
            EvoLog.error(LogCategory.MEDIA, EXPORT_FAILURE, throwable);
            return suggestion;
        }
    }

    /**
     * On the single IO thread, finishRecording is queued before stopEncoders, so a running
     * recording is closed before the encoders are stopped; capture resources are released on the
     * game thread.
     */
    public void shutdown() {
        stopRecording();
        io.execute(this::stopEncoders);
        MinecraftAccess.mc.execute(ReplayCapture::release);
    }

    /**
     * Flushes pending frames for up to three seconds before stopping the workers, then drops all
     * buffered frames, pooled arrays and audio lines.
     */
    private void stopEncoders() {
        synchronized (poolLock) {
            FrameEncoderPool pool = encoders;
            if (pool != null) {
                pool.flush(FLUSH_TIMEOUT_MILLIS);
                pool.stop();
                encoders = null;
            }
        }
        ring.clear();
        pixels.clear();
        closeAudio();
    }

    /**
     * The lock-free check handles the usual case of a running pool of the right size. Under
     * poolLock the state is checked again; a pool with the wrong worker count is stopped and
     * replaced, and a stopped pool is started.
     */
    private void startEncoders() {
        int target = desiredWorkers();
        FrameEncoderPool pool = encoders;
        if (pool != null && pool.isRunning() && pool.workerCount() == target) {
            return;
        }
        synchronized (poolLock) {
            if (encoders != null && encoders.workerCount() != target) {
                encoders.stop();
                encoders = null;
            }
            if (encoders == null) {
                encoders = new FrameEncoderPool(this, pixels, target);
            }
            if (!encoders.isRunning()) {
                encoders.start();
            }
        }
    }

    /**
     * Roughly one worker per 30 captured fps, capped by half the cores and kept between 1 and 4.
     * At 60 fps on 8 cores: round(2.0) = 2 and 8 / 2 = 4, so 2 workers. At 20 fps round(0.67)
     * gives 1.
     */
    private static int desiredWorkers() {
        int byFrameRate = Math.round(ReplayModule.INSTANCE.captureFps() / (float) FRAMES_PER_WORKER);
        int byCores = Runtime.getRuntime().availableProcessors() / CORES_PER_WORKER;
        return Math.clamp(Math.min(byFrameRate, byCores), MIN_WORKERS, MAX_WORKERS);
    }

    /**
     * Runs on the IO thread. The file is named from the first frame's timestamp; saving is cleared
     * on both paths, and old clips are pruned to the storage limit only after a successful write.
     */
    private void writeClip(List<EncodedFrame> frames, List<AudioChunk> audio, int width, int height, int fps) {
        Path target = library.allocateClip(frames.getFirst().timestampMillis());
        try (ClipFormat.Writer output = new ClipFormat.Writer(
                target, width, height, fps, frames.getFirst().timestampMillis())) {
            output.appendAll(frames);
            output.appendAllAudio(audio);
        } catch (IOException exception) {
            saving = false;
            EvoLog.error(LogCategory.MEDIA, SAVE_FAILURE, exception);
            notifyStatus(STATUS_FAILED);
            return;
        }
        saving = false;
        library.prune(ReplayModule.INSTANCE.storageBytes());
        announceClip(target, STATUS_SAVED);
    }

    /**
     * If the file cannot be created, recording is switched off and writer stays null, so frames go
     * only to the ring and finishRecording finds nothing to close.
     */
    private void openWriter(int width, int height, int fps) {
        long createdAt = System.currentTimeMillis();
        Path target = library.allocateClip(createdAt);
        try {
            ClipFormat.Writer output = new ClipFormat.Writer(target, width, height, fps, createdAt);
            synchronized (writerLock) {
                writer = output;
            }
        } catch (IOException exception) {
            recording = false;
            EvoLog.error(LogCategory.MEDIA, RECORD_FAILURE, exception);
            notifyStatus(STATUS_FAILED);
        }
    }

    /**
     * Waits up to three seconds for every frame submitted so far to be encoded and appended, so
     * the end of the recording is not cut off. Nothing is announced when the writer is already
     * gone.
     */
    private void finishRecording() {
        FrameEncoderPool pool = encoders;
        if (pool != null) {
            pool.flushTo(pool.submittedSequence(), FLUSH_TIMEOUT_MILLIS);
        }
        Path finished;
        synchronized (writerLock) {
            if (writer == null) {
                return;
            }
            finished = writer.path();
            closeWriterLocked();
        }
        library.prune(ReplayModule.INSTANCE.storageBytes());
        announceClip(finished, STATUS_STOPPED);
    }

    /**
     * Caller must hold writerLock. writer is set to null even when close fails, so no later append
     * reaches a broken writer.
     */
    private void closeWriterLocked()  {
        try {
            writer.close();
        } catch (IOException exception) {
            EvoLog.error(LogCategory.MEDIA, RECORD_FAILURE, exception);
        } finally {
            writer = null;
        }
    }

    /**
     * Reads the clip's metadata back from disk for its length and frame count. A clip with at
     * least two frames is exported whole, from index 0 to the last frame, when auto-export is on
     * or the stop asked for it; the editor opens on the game thread.
     */
    private void announceClip(Path path, String status) {
        ClipInfo clip;
        try {
            clip = ClipFormat.readMeta(path);
        } catch (IOException exception) {
            EvoLog.error(LogCategory.MEDIA, SAVE_FAILURE, exception);
            notifyStatus(STATUS_FAILED);
            return;
        }
        notifyStatus(status + " " + elapsed(clip.durationMillis()));
        playSavedSound();
        ReplayModule module = ReplayModule.INSTANCE;
        boolean fromControl = STATUS_STOPPED.equals(status) && forcedExport;
        if (STATUS_STOPPED.equals(status)) {
            forcedExport = false;
        }
        if ((module.autoExport.isEnabled() || fromControl) && clip.frameCount() > 1) {
            export(clip, 0, clip.frameCount() - 1);
        }
        if (module.openEditor.isEnabled()) {
            MinecraftAccess.mc.execute(() -> ClipEditorScreen.open(clip));
        }
    }

    /**
     * Runs on the export thread. The flags are cleared in finally before the result is shown, so a
     * new export can start as soon as the message appears.
     */
    private void runExport(ClipInfo clip, int from, int to, Path target) {
        boolean ok = false;
        try (ClipFormat.Reader reader = new ClipFormat.Reader(clip.path())) {
            ReplayModule module = ReplayModule.INSTANCE;
            int frameRate = Math.max(MIN_EXPORT_CHUNK, module.exportFps());
            Mp4Exporter.Settings settings = new Mp4Exporter.Settings(
                    module.exportQuantizer(),
                    module.exportThreads(),
                    frameRate,
                    module.exportFps()
            );
            ok = Mp4Exporter.export(reader, Math.max(0, from), Math.min(to, reader.frameCount() - 1),
                    target, settings, listener());
        } catch (IOException exception) {
            EvoLog.error(LogCategory.MEDIA, EXPORT_FAILURE, exception);
        } finally {
            exporting = false;
            exportProgress = 0f;
        }
        notifyStatus(ok ? STATUS_EXPORTED : STATUS_FAILED);
    }

    /**
     * Progress is written from the export thread and read by status(); this listener never
     * cancels.
     */
    private Mp4Exporter.Listener listener() {
        return new Mp4Exporter.Listener() {
            @Override
            public void onProgress(float value) {
                exportProgress = value;
            }

            @Override
            public boolean cancelled() {
                return false;
            }
        };
    }

    /**
     * Skipped when the sound manager is not available yet.
     */
    private static void playSavedSound() {
        MinecraftAccess.mc.execute(() -> {
            SoundPlayer sounds = Evolution.getInstance().getSoundManager();
            if (sounds != null) {
                sounds.play(SoundRole.CLIP_SAVED);
            }
        });
    }

    /**
     * Always posts to the game thread, so the IO and export threads can call it too.
     */
    static void notifyStatus(String message) {
        MinecraftAccess.mc.execute(() -> NotificationManager.getInstance()
                .addCustomNotification(Category.MISC.getIcon(), NOTIFY_TITLE, message));
    }

    /**
     * Formats minutes and zero-padded seconds, rounding down to whole seconds: 65,400 ms gives
     * "1:05", negative input gives "0:00", and minutes are not capped, so 3,600,000 ms gives
     * "60:00".
     */
    public static String elapsed(long millis) {
        long totalSeconds = Math.max(0L, millis) / MILLIS_PER_SECOND;
        long minutes = totalSeconds / SECONDS_PER_MINUTE;
        long seconds = totalSeconds % SECONDS_PER_MINUTE;
        return minutes + TIME_SEPARATOR
                + (seconds < PAD_LIMIT ? TIME_PAD + seconds : Long.toString(seconds));
    }

    /**
     * Daemon threads, so the IO and export threads never keep the process alive on exit.
     */
    private static ThreadFactory factory(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }
}
