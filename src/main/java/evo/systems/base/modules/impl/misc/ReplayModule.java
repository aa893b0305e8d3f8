/*
 * Exposes the replay feature's user settings and turns them into the concrete numbers the replay
 * code reads: capture height, capture and export framerates, JPEG quality, export quantizer,
 * thread count and byte or millisecond budgets. The single instance fills the two audio device
 * lists from the system at construction, then hides every setting except the key binds. Presses of
 * the three key binds start the actions on the shared ReplayManager or open the clip editor. Auto
 * tuning writes back through applyCaptureProfile, and disabling the module shuts the manager down.
 */
package evo.systems.base.modules.impl.misc;

import com.evo.eventapi.EventTarget;

import evo.systems.base.events.impl.input.KeyEvent;
import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.ButtonSetting;
import evo.systems.base.modules.settings.KeyBindSetting;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.systems.base.modules.settings.Setting;
import evo.systems.replay.AudioCapture;
import evo.systems.replay.AutoTune;
import evo.systems.replay.ClipEditorScreen;
import evo.systems.replay.ReplayManager;

import org.lwjgl.glfw.GLFW;

import java.util.List;

@ModuleInfo(name = "Replay", category = Category.MISC,
        description = "Keeps the last seconds of gameplay ready to save, records clips and trims them in place")
public final class ReplayModule extends evo.systems.base.modules.Module {

    public static final ReplayModule INSTANCE = new ReplayModule();

    private static final String AUDIO_DEVICE_FAILURE = "clip audio device lookup failed";
    private static final String RESOLUTION_LOW = "480p";
    private static final String RESOLUTION_MEDIUM = "720p";
    private static final String RESOLUTION_HIGH = "1080p";
    private static final String QUALITY_LOW = "Low";
    private static final String QUALITY_MEDIUM = "Medium";
    private static final String QUALITY_HIGH = "High";
    private static final int HEIGHT_LOW = 480;
    private static final int HEIGHT_MEDIUM = 720;
    private static final int HEIGHT_HIGH = 1080;
    private static final float JPEG_LOW = 0.62f;
    private static final float JPEG_MEDIUM = 0.78f;
    private static final float JPEG_HIGH = 0.90f;
    private static final int QUANTIZER_LOW = 27;
    private static final int QUANTIZER_MEDIUM = 22;
    private static final int QUANTIZER_HIGH = 18;
    private static final long MILLIS_PER_SECOND = 1000L;
    private static final float PERCENT_SCALE = 100f;
    private static final long BYTES_PER_MEGABYTE = 1024L * 1024L;
    private static final long BYTES_PER_GIGABYTE = 1024L * 1024L * 1024L;
    private static final int MIN_EXPORT_THREADS = 1;
    private static final int MAX_EXPORT_THREADS = 4;
    private static final int CORES_PER_EXPORT_THREAD = 2;
    /**
     * The three heights the resolution modes map to, highest first.
     */
    private static final int[] CAPTURE_HEIGHTS = {1080, 720, 480};

    public final ModeSetting resolution = (ModeSetting) new ModeSetting("Resolution",
            RESOLUTION_MEDIUM, RESOLUTION_LOW, RESOLUTION_HIGH)
            .describe(RESOLUTION_LOW, "Cheapest to record, fine for sharing in chat")
            .describe(RESOLUTION_MEDIUM, "Balanced, the default for clips")
            .describe(RESOLUTION_HIGH, "Sharpest, costs the most cpu while buffering")
            .description("Height the frames are downscaled to before they are stored");

    public final NumberSetting framerate = (NumberSetting) new NumberSetting("Framerate", 30f, 10f, 144f, 1f)
            .description("Frames captured per second, higher values cost more cpu and memory");

    public final ButtonSetting autoTune = (ButtonSetting) new ButtonSetting(
            "Auto",
            () -> AutoTune.getInstance().start())
            .description("Measures for a few seconds what this machine sustains, then applies "
                    + "the highest resolution, framerate and memory limit that fit. Clears the buffered replay");

    public final BooleanSetting instantReplay = (BooleanSetting) new BooleanSetting("Instant Replay", true)
            .description("Keep the last seconds buffered so they can be saved after they happened");

    public final NumberSetting bufferSeconds = (NumberSetting) new NumberSetting("Buffer", 30f, 5f, 120f, 5f,
            instantReplay::isEnabled)
            .description("How many seconds the instant replay keeps ready");

    public final NumberSetting memoryLimit = (NumberSetting) new NumberSetting("Memory Limit", 256f, 64f, 1024f, 32f,
            instantReplay::isEnabled)
            .description("Upper bound in megabytes for the buffered frames");

    public final NumberSetting storageLimit = (NumberSetting) new NumberSetting("Storage", 8f, 1f, 64f, 1f)
            .description("Gigabytes of clips kept on disk before the oldest ones are removed");

    public final NumberSetting exportFramerate = (NumberSetting) new NumberSetting("Export FPS", 60f, 24f, 120f, 1f)
            .description("Framerate of the exported video, extra captured frames are dropped");

    public final ModeSetting quality = (ModeSetting) new ModeSetting("Quality",
            QUALITY_MEDIUM, QUALITY_LOW, QUALITY_HIGH)
            .describe(QUALITY_LOW, "Smallest buffer and file, softest picture")
            .describe(QUALITY_MEDIUM, "Balanced picture and size")
            .describe(QUALITY_HIGH, "Cleanest picture, the biggest files")
            .description("Compression used for buffered frames and exported video");

    public final BooleanSetting gameAudio = (BooleanSetting) new BooleanSetting("Game Audio", false)
            .description("Record what the game plays, needs a loopback input such as Stereo Mix or BlackHole");

    public final ModeSetting gameAudioSource = (ModeSetting) new ModeSetting("Game Device", gameAudio::isEnabled,
            new String[]{"Auto"})
            .description("Input the game sound is captured from");

    public final BooleanSetting microphone = (BooleanSetting) new BooleanSetting("Microphone", false)
            .description("Mix your microphone into the clip");

    public final ModeSetting microphoneSource = (ModeSetting) new ModeSetting("Mic Device", microphone::isEnabled,
            new String[]{"Auto"})
            .description("Input the microphone is captured from");

    public final BooleanSetting autoExport = (BooleanSetting) new BooleanSetting("Auto Export", false)
            .description("Write the mp4 straight after a clip is saved instead of waiting for the editor");

    public final BooleanSetting openEditor = (BooleanSetting) new BooleanSetting("Open Editor", false)
            .description("Jump into the trim editor as soon as a clip is saved");

    public final NumberSetting previewVolume = (NumberSetting) new NumberSetting("Preview Volume", 100f, 0f, 100f, 5f)
            .description("Playback volume of the clip editor");

    public final KeyBindSetting saveKey = (KeyBindSetting) new KeyBindSetting("Save Replay", GLFW.GLFW_KEY_F9)
            .description("Stores the buffered seconds as a clip");

    public final KeyBindSetting recordKey = (KeyBindSetting) new KeyBindSetting("Record", GLFW.GLFW_KEY_F10)
            .description("Starts and stops a manual recording");

    public final KeyBindSetting libraryKey = (KeyBindSetting) new KeyBindSetting("Clips", GLFW.GLFW_KEY_F6)
            .description("Opens the clip library and trim editor");

    /**
     * Devices are loaded before anything reads the device settings, because gameAudioDevice and
     * microphoneDevice only see what replaceValues stored.
     */
    private ReplayModule() {
        loadAudioDevices();
        hideFromModuleCard();
    }

    // Only the key binds are shown on the module card
    private void hideFromModuleCard() {
        for (Setting setting : getSettings()) {
            if (!(setting instanceof KeyBindSetting)) {
                setting.setVisible(() -> false);
            }
        }
    }

    /**
     * Throwable is caught because this runs while the static INSTANCE is being built, and an
     * escaping error would leave the class unusable. On failure, both device settings keep their
     * initial single "Auto" choice.
     */
    private void loadAudioDevices() {
        try {
            List<String> devices = AudioCapture.inputDevices();
            gameAudioSource.replaceValues(devices);
            microphoneSource.replaceValues(devices);
        } catch (Throwable throwable) {
            EvoLog.error(LogCategory.MEDIA, AUDIO_DEVICE_FAILURE, throwable);
        }
    }

    /**
     * "Auto" triggers loopback detection instead of a name lookup. Any other choice is resolved by
     * its stored name.
     */
    public String gameAudioDevice() {
        String chosen = gameAudioSource.get();
        return "Auto".equals(chosen) ? AudioCapture.detectLoopbackDevice()
                : AudioCapture.resolveDevice(chosen);
    }

    /**
     * Unlike game audio, "Auto" has no special case here and goes straight to resolveDevice.
     */
    public String microphoneDevice() {
        return AudioCapture.resolveDevice(microphoneSource.get());
    }

    @Override
    public void onDisable() {
        // The base disable runs first, then the manager is shut down.
        super.onDisable();
        ReplayManager.getInstance().shutdown();
    }

    @EventTarget
    public void onKey(KeyEvent event) {
        // Only fresh presses count, and nothing fires while any screen is open, so typing in a
        // menu cannot save or record.
        if (event.getAction() != GLFW.GLFW_PRESS || mc.gui.screen() != null) {
            return;
        }
        ReplayManager manager = ReplayManager.getInstance();
        // The binds are checked in the order save, record, library, so if two share a key only the
        // first of these fires.
        if (event.is(saveKey.getKeyCode())) {
            manager.saveInstantReplay();
        } else if (event.is(recordKey.getKeyCode())) {
            manager.toggleRecording();
        } else if (event.is(libraryKey.getKeyCode())) {
            ClipEditorScreen.open();
        }
    }

    /**
     * A copy is returned so callers cannot change the shared array.
     */
    public static int[] captureHeights() {
        return CAPTURE_HEIGHTS.clone();
    }

    /**
     * The profile always forces High quality, whatever was set before. The height snaps down to a
     * mode, so a measured 900 becomes 720p.
     */
    public void applyCaptureProfile(int height, int fps, int megabytes) {
        resolution.set(heightMode(height));
        quality.set(QUALITY_HIGH);
        framerate.setCurrent(fps);
        memoryLimit.setCurrent(megabytes);
    }

    /**
     * 1080 and above gives 1080p, 720 to 1079 gives 720p, and anything lower, including zero or
     * negative values, gives 480p.
     */
    private static String heightMode(int height) {
        if (height >= HEIGHT_HIGH) {
            return RESOLUTION_HIGH;
        }
        return height >= HEIGHT_MEDIUM ? RESOLUTION_MEDIUM : RESOLUTION_LOW;
    }

    /**
     * Any mode that is neither Low nor High falls back to 720, so Medium is also the default.
     */
    public int captureHeight() {
        if (resolution.is(RESOLUTION_LOW)) {
            return HEIGHT_LOW;
        }
        return resolution.is(RESOLUTION_HIGH) ? HEIGHT_HIGH : HEIGHT_MEDIUM;
    }

    public int captureFps() {
        return Math.round(framerate.getCurrent());
    }

    /**
     * This uses the same fallback as captureHeight: anything not Low or High is treated as Medium,
     * giving 0.78.
     */
    public float jpegQuality() {
        if (quality.is(QUALITY_LOW)) {
            return JPEG_LOW;
        }
        return quality.is(QUALITY_HIGH) ? JPEG_HIGH : JPEG_MEDIUM;
    }

    /**
     * The High mode gets the smallest quantizer, 18, and Low gets the largest, 27. Unmatched modes
     * use 22.
     */
    public int exportQuantizer() {
        if (quality.is(QUALITY_LOW)) {
            return QUANTIZER_LOW;
        }
        return quality.is(QUALITY_HIGH) ? QUANTIZER_HIGH : QUANTIZER_MEDIUM;
    }

    /**
     * Maps the 0 to 100 slider onto a 0 to 1 gain, so 50 gives 0.5.
     */
    public float previewGain() {
        return previewVolume.getCurrent() / PERCENT_SCALE;
    }

    public int exportFps() {
        return Math.round(exportFramerate.getCurrent());
    }

    /**
     * Half the cores, kept between 1 and 4. For example, 1 core gives 0 and is raised to 1, 6
     * cores give 3, and 16 cores give 8, which is capped at 4.
     */
    public int exportThreads() {
        return Math.clamp(Runtime.getRuntime().availableProcessors() / CORES_PER_EXPORT_THREAD,
                MIN_EXPORT_THREADS, MAX_EXPORT_THREADS);
    }

    public long bufferMillis() {
        // The float is cast to long first, which drops any fraction, and the multiply is then done
        // in long. The default 30 gives 30000.
        return (long) bufferSeconds.getCurrent() * MILLIS_PER_SECOND;
    }

    public long storageBytes() {
        // The multiply is done in long, so large values do not overflow: the default 8 gives
        // 8589934592 bytes.
        return (long) storageLimit.getCurrent() * BYTES_PER_GIGABYTE;
    }

    public long bufferBytes() {
        // The default 256 megabytes gives 268435456 bytes.
        return (long) memoryLimit.getCurrent() * BYTES_PER_MEGABYTE;
    }
}
