/*
 * Shows the playing song's lyrics as short floating word groups drawn in the 3D world and fills
 * each word in as it is sung. Every overlay frame, onRender reads the media position, and advance
 * tracks the current track and starts each new lyric line. startLine splits a line into timed Word
 * records and queues them as Chunk groups. releaseChunks turns due chunks into Phrase planes
 * through spawnChunk, and drawPhrases projects them through the shared projector. Without synced
 * lyrics, recognize feeds live speech recognition lines through the same startLine path, and
 * flushTranscript stores them when the track changes or the module is disabled.
 */
package evo.systems.base.modules.impl.render;

import com.evo.eventapi.EventTarget;

import evo.render.MatrixScratch;
import evo.render.Render3D;
import evo.render.shader.KawaseComposite;
import evo.systems.base.events.impl.other.RenderOverlayEvent;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.MsdfFont;
import evo.systems.base.font.ProjectingVertexConsumer;
import evo.systems.base.font.SizedFont;
import evo.systems.base.font.WordRenderer3D;
import evo.systems.base.media.AudioSpectrum;
import evo.systems.base.media.MediaService;
import evo.systems.base.media.MediaSnapshot;
import evo.systems.base.media.lyrics.LyricLine;
import evo.systems.base.media.lyrics.Lyrics;
import evo.systems.base.media.lyrics.LyricsResult;
import evo.systems.base.media.lyrics.LyricsService;
import evo.systems.base.media.lyrics.YandexAuth;
import evo.systems.base.media.whisper.TranscriptLine;
import evo.systems.base.media.whisper.WhisperModel;
import evo.systems.base.media.whisper.WhisperTranscriber;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.Module;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.ButtonSetting;
import evo.systems.base.modules.settings.ColorSetting;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.util.color.Color;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Karaoke lyrics that float in the world instead of on the HUD. Each line is cut into short chunks
 * drawn on planes in front of the player through one {@link ProjectingVertexConsumer}; the current
 * word fills in as the song plays, and phrases fade out once their line is over, when they leave the
 * screen, or when newer chunks arrive.
 *
 * <p>While running, chunks are placed ahead of the player beside the path; otherwise they take
 * spread-out screen slots. When no lyrics are found, Whisper can recognize the words live.
 */
@ModuleInfo(name = "WorldLyrics", description = "Lyrics of the playing song appear in the world", category = Category.RENDER)
public final class WorldLyricsModule extends Module {

    /**
     * Cap on live phrases; spawnChunk drops the oldest entries once a new phrase pushes the list
     * past it.
     */
    private static final int MAX_PHRASES = 10;
    /** The longest word of a line is emphasized if it has at least this many characters. */
    private static final int MIN_EMPHASIS_LENGTH = 4;
    /**
     * Bit position of the alpha byte in an ARGB int, used by withAlpha together with RGB_MASK.
     */
    private static final int ALPHA_SHIFT = 24;
    private static final int RGB_MASK = 0x00FFFFFF;
    private static final int OPAQUE = 0xFF;
    /**
     * Font units of an unemphasized word; all local plane offsets, widths and fit bounds are
     * measured in these units.
     */
    private static final float BASE_FONT_SIZE = 22f;
    private static final float EMPHASIS_SCALE = 1.4f;
    /** Inter-word gap, as a fraction of the base font size. */
    private static final float WORD_GAP_RATIO = 0.28f;
    /** How far an emphasized word lifts, as a fraction of its own font size. */
    private static final float EMPHASIS_LIFT_RATIO = 0.18f;
    /** World-space height of one text line at the reference distance and unit size. */
    private static final float WORLD_LINE_HEIGHT = 0.6f;
    /**
     * Distance at which baseScale equals its nominal value; nearer or farther clearances scale the
     * plane proportionally.
     */
    private static final float REFERENCE_DISTANCE = 7f;
    /**
     * Floor on how close clearDistance may pull a chunk toward the eye when a block is in the way.
     */
    private static final float MIN_DISTANCE = 1.8f;
    /** Clearance kept between a floating chunk and the block it would be embedded in. */
    private static final float WALL_MARGIN = 0.6f;
    /** Player speed (blocks/tick) above which the roadside spawner takes over. */
    private static final double RUN_SPEED_PER_TICK = 0.24;
    /** Horizontal speed (blocks/tick) below which the player counts as standing still. */
    private static final double MIN_HEADING_SPEED = 0.05;
    /**
     * Converts per-tick velocity into blocks per second for the roadside lead distance.
     */
    private static final double TICKS_PER_SECOND = 20.0;
    /** Seconds of travel at the current speed that a roadside phrase is placed ahead. */
    private static final double ROADSIDE_LEAD_SECONDS = 2.4;
    /**
     * Fixed lead added to the speed-based one; the sum is clamped between the next two bounds.
     */
    private static final double ROADSIDE_BASE_AHEAD = 4.0;
    private static final double ROADSIDE_MIN_AHEAD = 5.0;
    private static final double ROADSIDE_MAX_AHEAD = 28.0;
    /** Perpendicular distance from the run line to a roadside phrase. */
    private static final double ROADSIDE_LATERAL = 2.6;
    /**
     * Relative jitter on ROADSIDE_LATERAL, so the side distance ranges from 0.75 to 1.25 times it.
     */
    private static final float ROADSIDE_LATERAL_JITTER = 0.25f;
    /** Vertical band around eye level that phrases float in beside a run, in blocks. */
    private static final double ROADSIDE_MIN_LIFT = -0.4;
    private static final double ROADSIDE_MAX_LIFT = 1.1;
    /** A run keeps lines nearly upright: roadside spawning scales the tilt jitter way down. */
    private static final float ROADSIDE_TWIST_SCALE = 0.35f;
    /** Up to this many words per on-screen chunk... */
    private static final int MAX_CHUNK_WORDS = 2;
    /** ...or this many characters, whichever comes first. */
    private static final int MAX_CHUNK_CHARS = 12;
    /** Up to this many chunk phrases are shown stacked at once. */
    private static final int VISIBLE_CHUNKS = 2;
    /** A phrase is spawned this far ahead of its first word's reveal time. */
    private static final long CHUNK_LEAD_MILLIS = 300L;

    /** Placement attempts; the first half pull the anchor toward the gaze, the rest shrink the plane. */
    private static final int MAX_FIT_ATTEMPTS = 8;
    /** Fraction of the distance from the anchor to the look point moved per pull attempt. */
    private static final double FIT_PULL = 0.3;
    /** Size multiplier applied once pulling toward the gaze is exhausted. */
    private static final float FIT_SHRINK = 0.82f;
    /**
     * Vertical fit bounds in font units: the box reaches 0.95 of an emphasized word's height above
     * the baseline and 0.7 of a base height below it.
     */
    private static final float FIT_TOP_RATIO = 0.95f;
    private static final float FIT_BOTTOM_RATIO = 0.7f;
    /**
     * Spawn-time screen margins as fractions of the GUI-scaled size; they are tighter than
     * VISIBLE_MARGIN, so a phrase that just fit at spawn has slack before it counts as off-screen.
     */
    private static final float SCREEN_MARGIN_X = 0.08f;
    private static final float SCREEN_MARGIN_Y = 0.1f;

    /** Clearance from the screen edge a phrase must keep while staying readable, as a ratio. */
    private static final float VISIBLE_MARGIN = 0.06f;
    /** Fade time of a phrase that has turned off-screen. */
    private static final long OFFSCREEN_LEAVE_MILLIS = 250L;

    /** Anchor slots as normalized screen positions; a spawn never takes the previous one. */
        private static final float[][] SCREEN_SLOTS = {
            {0.30f, 0.34f}, {0.70f, 0.30f}, {0.40f, 0.62f},
            {0.66f, 0.56f}, {0.26f, 0.50f}, {0.54f, 0.40f}
    };
    /** A plane turns at most this far off facing the player (yaw), in degrees. */
    private static final float MAX_PLANE_YAW_DEGREES = 28f;
    /** Largest pitch tilt of a plane, in degrees. */
    private static final float MAX_PLANE_PITCH_DEGREES = 12f;
    /** A small roll so the field stops looking gridded. */
    private static final float MAX_PLANE_ROLL_DEGREES = 7f;

    /** Squared length below which a basis vector counts as degenerate. */
    private static final float MIN_BASIS_LENGTH = 1.0e-4f;
    /**
     * Shared, never-mutated up axis; it is only read by cross and rotateAxis, which leave the
     * argument unchanged.
     */
    private static final Vector3f WORLD_UP = new Vector3f(0f, 1f, 0f);

    /** +/- fraction of the chosen distance the depth varies by, scaled by scatter. */
    private static final float DEPTH_JITTER = 0.25f;
    /**
     * Vertical bob in blocks; the sine argument is time divided by BOB_PERIOD_MILLIS, so one full
     * cycle takes about 2π × 900 ≈ 5655 ms.
     */
    private static final float BOB_AMPLITUDE = 0.06f;
    private static final double BOB_PERIOD_MILLIS = 900.0;
    /**
     * Part of a line's duration over which word reveal times are spread; MAX_WORD_STEP_MILLIS per
     * word also caps that window.
     */
    private static final float REVEAL_WINDOW_RATIO = 0.7f;
    private static final long MAX_WORD_STEP_MILLIS = 420L;
    private static final long WORD_REVEAL_MILLIS = 360L;
    /** Words begin revealing this much before their reveal time. */
    private static final long WORD_REVEAL_LEAD_MILLIS = 250L;
    /**
     * The line index is looked up this far ahead of the playback position, so a line starts
     * slightly early.
     */
    private static final long LINE_LEAD_MILLIS = 300L;
    /**
     * Default fade length for a leaving phrase; off-screen phrases use the shorter
     * OFFSCREEN_LEAVE_MILLIS instead.
     */
    private static final long LEAVE_MILLIS = 900L;
    /**
     * A phrase starts leaving once playback is this far past the end of its line.
     */
    private static final long HOLD_AFTER_LINE_MILLIS = 350L;
    private static final double NANOS_PER_MILLI = 1_000_000.0;
    /**
     * Shader time wraps every minute and is passed in seconds, so it cycles through 0 to 60.
     */
    private static final double SHADER_TIME_PERIOD_MILLIS = 60_000.0;
    private static final double MILLIS_PER_SECOND = 1000.0;

    /**
     * Style values passed to WordRenderer3D for glow radius, main-pass glow, shadow and the bloom
     * composite's spread.
     */
    private static final float GLOW_RADIUS = 1.6f;
    private static final float GLOW_STRENGTH = 0.55f;
    private static final float SHADOW_STRENGTH = 0.8f;
    private static final float BLOOM_SPREAD = 2.5f;

    /** Bloom alpha of words neither being sung nor the line's emphasized word; full alpha otherwise. */
    private static final int QUIET_BLOOM_ALPHA = 112;
    /** Longest time the last word of a line is sung for. */
    private static final long MAX_LAST_WORD_MILLIS = 900L;
    private static final long MIN_WORD_MILLIS = 120L;

    /**
     * Shadow color before withAlpha adds a full alpha byte.
     */
    private static final int SHADOW_RGB = 0x000000;

    /**
     * Splits line text on runs of whitespace, so repeated spaces never create empty words between
     * tokens.
     */
    private static final String WORD_SPLIT = "\\s+";

    /** Floor on the duration of a live-recognized line. */
    private static final long MIN_LIVE_LINE_MILLIS = 2200L;

    /** Grace before a blank track key counts as a real end of track. */
    private static final long EMPTY_TRACK_GRACE_NANOS = 3_000_000_000L;
    /** Transcripts with fewer lines than this are not saved. */
    private static final int MIN_TRANSCRIPT_LINES = 4;

    /**
     * Status text metrics: an 8-unit font placed 62 GUI pixels above the bottom edge and centered
     * horizontally.
     */
    private static final float STATUS_FONT_SIZE = 8f;
    private static final float STATUS_BOTTOM_OFFSET = 62f;
    private static final int STATUS_COLOR = 0xD0FFFFFF;
    private static final float PERCENT = 100f;
    private static final String LANGUAGE_AUTO = "Auto";
    private static final String LANGUAGE_RUSSIAN = "Russian";
    private static final String LANGUAGE_ENGLISH = "English";
    /**
     * Language codes handed to the transcriber; languageCode maps the menu labels onto them.
     */
    private static final String CODE_AUTO = "auto";
    private static final String CODE_RUSSIAN = "ru";
    private static final String CODE_ENGLISH = "en";
    private static final String STATUS_DOWNLOADING = "Whisper: downloading model %d%%";
    private static final String STATUS_LOADING = "Whisper: loading model";
    private static final String STATUS_FAILED = "Whisper failed to start, see log";
    private static final String STATUS_UNSUPPORTED_CPU = "Speech recognition needs a CPU with AVX2";
    private static final String STATUS_UNSUPPORTED = "Speech recognition needs Windows or macOS 13+";
    private static final String STATUS_PERMISSION = "Allow Screen & System Audio Recording for Minecraft in System Settings";

    /**
     * User settings; each NumberSetting takes default, minimum, maximum and step in that order, so
     * Distance defaults to 7 within 3 to 14.
     */
    private final NumberSetting distanceSetting = (NumberSetting) new NumberSetting("Distance", 7f, 3f, 14f, 0.5f)
            .description("How far from you the words appear");
    private final NumberSetting sizeSetting = (NumberSetting) new NumberSetting("Size", 1.0f, 0.5f, 2.0f, 0.05f)
            .description("Text size");
    private final NumberSetting scatterSetting = (NumberSetting) new NumberSetting("Scatter", 0.7f, 0.0f, 1.0f, 0.05f)
            .description("How widely lines are spread around your view");
    private final NumberSetting offsetSetting = (NumberSetting) new NumberSetting("Sync offset", 0f, -1500f, 1500f, 50f)
            .description("Shift lyrics earlier or later, in milliseconds");
    private final BooleanSetting roadsideSetting = new BooleanSetting(
            "Roadside", "While running, lines appear ahead on the left and right of your path", true);
    private final BooleanSetting glowSetting = new BooleanSetting(
            "Glow", "Soft glow around the letters", true);
    /**
     * Only offered while Glow is on; its value is the composite strength passed to the bloom pass.
     */
    private final NumberSetting glowStrengthSetting = (NumberSetting) new NumberSetting(
            "Glow strength", 0.85f, 0.1f, 1.0f, 0.05f, glowSetting::isEnabled)
            .description("Brightness of the bloom around the words");
    private final BooleanSetting shadowSetting = new BooleanSetting(
            "Shadow", "Soft dark backdrop for bright skies", true);
    private final ButtonSetting yandexSetting = (ButtonSetting) new ButtonSetting(
            "Yandex Music", () -> YandexAuth.getInstance().toggle())
            .description("Sign in to load lyrics from your Yandex Music account, press again to sign out");
    private final BooleanSetting recognizeSetting = new BooleanSetting(
            "Recognize", "Recognize the words with Whisper when no lyrics are found", false);
    /**
     * Model and language choices are shown only while Recognize is enabled, and the labels come
     * from WhisperModel so byLabel can map them back.
     */
    private final ModeSetting modelSetting = new ModeSetting("Whisper model", recognizeSetting::isEnabled,
            new String[]{WhisperModel.BASE.label(), WhisperModel.SMALL.label()})
            .describe(WhisperModel.BASE.label(), "60 MB, fast")
            .describe(WhisperModel.SMALL.label(), "190 MB, more accurate, heavier on CPU");
    private final ModeSetting languageSetting = new ModeSetting("Language", recognizeSetting::isEnabled,
            new String[]{LANGUAGE_AUTO, LANGUAGE_RUSSIAN, LANGUAGE_ENGLISH});
    private final ColorSetting textColor = (ColorSetting) new ColorSetting("Text", new Color(255, 255, 255, 255))
            .description("Color of the words");
    private final ColorSetting accentColor = (ColorSetting) new ColorSetting("Accent", new Color(150, 96, 255, 255))
            .description("Color of the dissolve edge, shimmer and glow");

    /**
     * Single shared instance; the private constructor keeps it the only one.
     */
    public static final WorldLyricsModule INSTANCE = new WorldLyricsModule();

    /**
     * Live phrases in spawn order, oldest first; the capacity is one more than the cap because
     * spawnChunk adds before trimming.
     */
    private final List<Phrase> phrases = new ArrayList<>(MAX_PHRASES + 1);
    /**
     * One generator serves slot picks, jitter, word seeds and bob phases.
     */
    private final Random random = new Random();
    /**
     * Shared projector: setFrame runs once per frame, then setPlane is called per phrase before
     * any project call, so the last plane set is the one used.
     */
    private final ProjectingVertexConsumer projector = new ProjectingVertexConsumer();
    /**
     * Chunks of the current line waiting for their lead time; startLine replaces them and
     * releaseChunks drains them from the front.
     */
    private final List<Chunk> pendingChunks = new ArrayList<>();
    /** Scratch for the screen-fit test, reused so placement allocates nothing per phrase. */
    private final Vector3f fitRight = new Vector3f();
    /**
     * Also scratch for the fit tests; fitScreen receives each projected corner.
     */
    private final Vector3f fitDown = new Vector3f();
    private final Vector3f fitScreen = new Vector3f();
    /** Slot index of the previous spawn, so a new phrase never lands on the same spot twice in a row. */
    private int lastScreenSlot = -1;
    /**
     * Offscreen bloom target that the glow pass draws into before it is blurred and composited.
     */
    private final KawaseComposite bloom = new KawaseComposite("evo_lyrics_bloom");

    /** Lines recognized for the current track, stored when it ends. */
    private final List<LyricLine> transcript = new ArrayList<>();
    /**
     * Key of the track the phrases and transcript belong to; the empty string means no track.
     */
    private String trackKey = "";
    /**
     * Index of the lyric line last started, or -1 after a track change.
     */
    private int lineIndex = -1;
    /**
     * Parity flips the roadside side on every roadside spawn, alternating the phrases between the
     * two sides of the path.
     */
    private int roadsideCounter;
    /** When the key first went blank; cleared again the moment a real key reappears. */
    private long emptySinceNanos = -1L;
    /**
     * Sequence of the last transcript line consumed; it is handed to poll so each line is taken
     * once.
     */
    private long lastSegment;
    /** Lazily-built HUD font for the status line. */
    private SizedFont statusFont;

    /**
     * Private so INSTANCE stays the only instance.
     */
    private WorldLyricsModule() {
    }

    /**
     * The transcript is flushed before trackKey is cleared, because flushTranscript needs the key
     * to store it.
     */
    @Override
    public void onDisable() {
        super.onDisable();
        flushTranscript();
        phrases.clear();
        pendingChunks.clear();
        trackKey = "";
        lineIndex = -1;
    }

    /**
     * Runs every overlay frame: syncs the frame matrices, advances the track state, optionally
     * recognizes speech, then spawns due chunks and draws.
     */
    @EventTarget
    public void onRender(RenderOverlayEvent event) {
        if (!isEnabled() || mc.player == null || mc.level == null) {
            return;
        }
        // Without media support nothing is tracked or drawn, and existing phrases stay frozen
        // until support returns.
        MediaService mediaService = MediaService.getInstance();
        if (!mediaService.isSupported()) {
            return;
        }
        mediaService.requestPreciseUpdates();

        MediaSnapshot snapshot = mediaService.getSnapshot();
        long nowNanos = System.nanoTime();
        // Playback position shifted by the user sync offset; a setting of -500 makes every reveal
        // and end time fire half a second later.
        long positionMillis = mediaService.getInterpolatedPositionMillis() + (long) offsetSetting.getCurrent();

        // The frame matrices must be set before releaseChunks, because the spawn fit test projects
        // through this projector in the same frame.
        projector.setFrame(Render3D.getLastWorldSpaceMatrix(), Render3D.getLastProjMat(),
                MatrixScratch.toMatrix4f(event.getContext().pose()), mc.getWindow().getGuiScaledWidth(),
                mc.getWindow().getGuiScaledHeight());
        // A null or not-found result leaves lyrics null, so advance only tracks the key and fades
        // phrases.
        Lyrics lyrics = null;
        LyricsResult result = LyricsService.getInstance().lyricsFor(snapshot);
        if (result != null && result.found()) {
            lyrics = result.lyrics();
        }
        // advance runs before recognize so trackKey already names the current track when
        // transcript lines are matched against it.
        advance(snapshot, lyrics, positionMillis, nowNanos);

        // Recognition only takes hold once the service has reported that no lyrics were found.
        boolean needsRecognition = result != null && !result.found()
                && recognizeSetting.isEnabled() && snapshot.hasTrack() && snapshot.playing();
        // The status line is drawn only while recognition is needed, and renderStatus itself stays
        // silent in the ready state.
        if (needsRecognition) {
            recognize(snapshot, positionMillis, nowNanos);
            renderStatus(event);
        }

        // Chunks are released after any new line has been queued this frame, so a line whose lead
        // time has passed spawns on the same frame.
        releaseChunks(positionMillis, nowNanos);
        // Rendering is skipped while the list is empty, which also skips the bloom capture.
        if (!phrases.isEmpty()) {
            render(event, positionMillis, nowNanos);
        }
    }

    /**
     * Requests recognition for the current track and turns each newly recognized line into chunks
     * starting at the current position, like a synced lyric line.
     */
    private void recognize(MediaSnapshot snapshot, long positionMillis, long nowNanos) {
        // Recognition needs the audio capture to be available; without it no request is made.
        AudioSpectrum spectrum = AudioSpectrum.getInstance();
        if (!spectrum.isSupported()) {
            return;
        }
        WhisperTranscriber transcriber = WhisperTranscriber.getInstance();
        // Issued every frame; the transcriber receives the current key, model and language each
        // time.
        transcriber.request(snapshot.trackKey(), WhisperModel.byLabel(modelSetting.get()), languageCode());

        TranscriptLine line;
        // Drains every line newer than lastSegment, so several lines can start in one frame and
        // only the last stays queued, since startLine replaces pendingChunks.
        while ((line = transcriber.poll(lastSegment)) != null) {
            lastSegment = line.sequence();
            // The sequence advances even for lines of another track, so those are skipped for good.
            if (!line.trackKey().equals(trackKey)) {
                continue;
            }
            // Convert the segment's real-time bounds into track position.
            long startMillis = positionMillis - (long) ((nowNanos - line.startNanos()) / NANOS_PER_MILLI);
            // Example: at position 60000 with a segment that began 4000 ms and ended 1500 ms ago,
            // start is 56000 and end is 58500.
            long endMillis = positionMillis - (long) ((nowNanos - line.endNanos()) / NANOS_PER_MILLI);
            // Segments that would start before the track are left out of the transcript.
            if (startMillis >= 0L) {
                // flushTranscript trims overlapping segments when the track ends.
                transcript.add(new LyricLine(startMillis, Math.max(endMillis, startMillis + 1L),
                        line.text()));
            }
            // The live line starts now rather than at its real start, so lateness doesn't skip the
            // words; a 2500 ms segment keeps 2500, while a 900 ms one is stretched to 2200.
            long lineMillis = Math.max(endMillis - startMillis, MIN_LIVE_LINE_MILLIS);
            startLine(new LyricLine(positionMillis, positionMillis + lineMillis, line.text()));
        }
    }

    /** Status line near the bottom of the screen while the engine downloads or loads, or why it can't run. */
    private void renderStatus(RenderOverlayEvent event) {
        // Platform and permission problems take precedence over the engine state.
        AudioSpectrum spectrum = AudioSpectrum.getInstance();
        String status = null;
        if (!spectrum.isSupported()) {
            status = STATUS_UNSUPPORTED;
        } else if (spectrum.isPermissionDenied()) {
            status = STATUS_PERMISSION;
        } else {
            // Example: a download progress of 0.374 rounds to 37 and shows as a 37 percent
            // download message.
            status = switch (WhisperTranscriber.getInstance().state()) {
                case DOWNLOADING -> String.format(STATUS_DOWNLOADING,
                        Math.round(WhisperTranscriber.getInstance().downloadProgress() * PERCENT));
                case LOADING -> STATUS_LOADING;
                case FAILED -> STATUS_FAILED;
                case UNSUPPORTED_CPU -> STATUS_UNSUPPORTED_CPU;
                default -> null;
            };
        }
        if (status == null) {
            return;
        }
        // Created on first use and reused afterwards.
        if (statusFont == null) {
            statusFont = new SizedFont(Fonts.MEDIUM, STATUS_FONT_SIZE);
        }
        // Centers the text: on a 480-wide screen a 100-wide status starts at x = 190.
        float x = (mc.getWindow().getGuiScaledWidth() - statusFont.width(status)) * 0.5f;
        float y = mc.getWindow().getGuiScaledHeight() - STATUS_BOTTOM_OFFSET;
        event.getContext().drawText(statusFont, status, x, y, STATUS_COLOR);
    }

    /**
     * Auto or any unrecognized label maps to the automatic code.
     */
    private String languageCode() {
        String code = null;
        if (languageSetting.is(LANGUAGE_RUSSIAN)) {
            code = CODE_RUSSIAN;
        } else if (languageSetting.is(LANGUAGE_ENGLISH)) {
            code = CODE_ENGLISH;
        } else {
            code = CODE_AUTO;
        }
        return code;
    }

    /**
     * Saves the recognized lines of the track that just ended, trimming each line so it ends no
     * later than the next one starts.
     */
    private void flushTranscript() {
        // Short transcripts and a blank key are discarded; the list is cleared either way.
        if (transcript.size() >= MIN_TRANSCRIPT_LINES && !trackKey.isEmpty()) {
            List<LyricLine> ordered = new ArrayList<>(transcript);
            // Sorted on a copy because segments may be added out of start order.
            ordered.sort(Comparator.comparingLong(LyricLine::startMillis));

            List<LyricLine> clean = new ArrayList<>(ordered.size());
            for (int index = 0; index < ordered.size(); index++) {
                LyricLine line = ordered.get(index);
                long end = index + 1 < ordered.size()
                        ? Math.min(line.endMillis(), ordered.get(index + 1).startMillis())
                        : line.endMillis();
                // A line that starts when or after the next one does would be left with no length,
                // so it is dropped.
                if (end <= line.startMillis()) {
                    continue;
                }
                clean.add(new LyricLine(line.startMillis(), end, line.text()));
            }
            // Stored as an immutable copy under the key of the track that just ended.
            LyricsService.getInstance().storeTranscript(trackKey, new Lyrics(List.copyOf(clean)));
        }
        transcript.clear();
    }

    private void advance(MediaSnapshot snapshot, Lyrics lyrics, long positionMillis, long nowNanos) {
        // No track maps to the empty key, which the grace logic below treats as a possible gap.
        String key = snapshot.hasTrack() ? snapshot.trackKey() : "";
        // An empty key right after a real one keeps the old key for a grace window before the
        // track counts as over.
        if (key.isEmpty() && !trackKey.isEmpty()) {
            // The blank start time is recorded once; 3 s later the held key is released and the
            // change below fires.
            if (emptySinceNanos < 0L) {
                emptySinceNanos = nowNanos;
            }
            if (nowNanos - emptySinceNanos < EMPTY_TRACK_GRACE_NANOS) {
                key = trackKey;
            }
        } else {
            // Any real key, or a blank while already blank, clears the grace timer so the next
            // blank starts a fresh window.
            emptySinceNanos = -1L;
        }
        // On a track change the old transcript is stored under the old key before trackKey moves
        // on, and queued chunks are dropped while on-screen phrases fade instead of vanishing.
        if (!key.equals(trackKey)) {
            flushTranscript();
            trackKey = key;
            lineIndex = -1;
            pendingChunks.clear();
            leaveAll(nowNanos);
        }
        // Synced lyrics drive line starts only while a track is present.
        if (lyrics != null && !lyrics.isEmpty() && snapshot.hasTrack()) {
            int index = lyrics.indexAt(positionMillis + LINE_LEAD_MILLIS);
            // A line is started only when the index changes, so each line spawns once even though
            // this runs every frame.
            if (index >= 0 && index != lineIndex) {
                startLine(lyrics.lines().get(index));
            }
            // A negative index leaves lineIndex unchanged, so returning to the same line
            // afterwards does not start it again.
            lineIndex = index >= 0 ? index : lineIndex;
        }

        // Iterates backwards so remove(index) does not shift entries still to be visited.
        for (int index = phrases.size() - 1; index >= 0; index--) {
            Phrase phrase = phrases.get(index);
            // Example: a line ending at 10000 starts fading once the position passes 10350.
            if (!phrase.leaving() && positionMillis > phrase.endMillis + HOLD_AFTER_LINE_MILLIS) {
                phrase.leaveStartNanos = nowNanos;
            }
            // Leaving phrases are removed once their fade finishes.
            if (phrase.leaving() && leaveProgress(phrase, nowNanos) >= 1f) {
                // Removal happens only after the full fade, whether that was LEAVE_MILLIS or the
                // short off-screen fade.
                phrases.remove(index);
            }
        }
    }

    /** Starts the leave fade of every phrase that is not already leaving. */
    private void leaveAll(long nowNanos) {
        for (Phrase phrase : phrases) {
            if (!phrase.leaving()) {
                phrase.leaveStartNanos = nowNanos;
            }
        }
    }

    /**
     * Turns one lyric line into timed words and queues them as chunks, replacing any chunks not
     * yet released.
     */
    private void startLine(LyricLine line) {
        String[] tokens = line.text().split(WORD_SPLIT);
        // If the split yields no tokens, nothing is queued and pendingChunks keeps its contents.
        if (tokens.length == 0) {
            return;
        }
        int totalChars = 0;
        int emphasizedIndex = -1;
        // Starting at MIN_EMPHASIS_LENGTH - 1 means only words of 4 or more characters win, and
        // with a strict > the first of equally long words is kept.
        int bestLength = MIN_EMPHASIS_LENGTH - 1;
        for (int index = 0; index < tokens.length; index++) {
            totalChars += tokens[index].length();
            if (tokens[index].length() > bestLength) {
                bestLength = tokens[index].length();
                emphasizedIndex = index;
            }
        }
        // Example: a 4000 ms line of three words gives min(2800, 1260) = 1260 ms to spread the
        // reveals over.
        long activeMillis = Math.min((long) (line.durationMillis() * REVEAL_WINDOW_RATIO),
                MAX_WORD_STEP_MILLIS * tokens.length);

        Word[] words = new Word[tokens.length];
        int charsBefore = 0;
        for (int index = 0; index < tokens.length; index++) {
            // Reveal times are spread by character count. For "hello big world" (13 chars) over
            // 1260 ms they fall at +0, +484 and +775; integer division rounds down.
            long revealMillis = line.startMillis() + activeMillis * charsBefore / Math.max(totalChars, 1);
            charsBefore += tokens[index].length();
            // Each word is sung until the next one's reveal time. The last is sung until the line
            // ends or for at most 900 ms, so with a 4000 ms line "world" gets 775 to 1675.
            long endMillis = index + 1 < tokens.length
                    ? line.startMillis() + activeMillis * charsBefore / Math.max(totalChars, 1)
                    : Math.min(line.endMillis(), revealMillis + MAX_LAST_WORD_MILLIS);
            // Sung time is floored at MIN_WORD_MILLIS so the fill never divides by zero and very
            // short words still visibly fill; the seed is a per-word random value for the
            // renderer.
            words[index] = new Word(tokens[index], revealMillis,
                    Math.max(endMillis - revealMillis, MIN_WORD_MILLIS),
                    index == emphasizedIndex, random.nextFloat());
        }

        // A new line discards chunks of the previous line that were never released.
        pendingChunks.clear();
        int start = 0;
        int chunkChars = 0;
        for (int index = 0; index < words.length; index++) {
            chunkChars += words[index].text.length();
            // A chunk closes at two words, at 12 characters, or when the next word would push it
            // past 12. "hello big world" becomes [hello, big] and [world].
            boolean full = index - start + 1 >= MAX_CHUNK_WORDS || chunkChars >= MAX_CHUNK_CHARS
                    || index + 1 < words.length && chunkChars + words[index + 1].text.length() > MAX_CHUNK_CHARS;
            if (full || index == words.length - 1) {
                // Every chunk holds at least one word, and all chunks of a line share that line's
                // end time.
                pendingChunks.add(new Chunk(Arrays.copyOfRange(words, start, index + 1), line.endMillis()));
                start = index + 1;
                chunkChars = 0;
            }
        }
    }

    /** Spawns due chunks, keeping at most 2 chunk-phrases on screen that are not leaving. */
    private void releaseChunks(long positionMillis, long nowNanos) {
        // The queue is in reveal order, so checking only the head is enough; a chunk is released
        // 300 ms before its first word reveals.
        while (!pendingChunks.isEmpty()
                && pendingChunks.get(0).words[0].revealAtMillis - CHUNK_LEAD_MILLIS <= positionMillis) {
            Chunk chunk = pendingChunks.remove(0);
            // Counting from the newest phrase, the second and every older phrase that is not yet
            // leaving starts to fade, so with the new one at most two stay active.
            int onScreen = 0;
            for (int index = phrases.size() - 1; index >= 0; index--) {
                Phrase phrase = phrases.get(index);
                if (!phrase.leaving() && ++onScreen >= VISIBLE_CHUNKS) {
                    phrase.leaveStartNanos = nowNanos;
                }
            }
            spawnChunk(chunk);
        }
    }

    private void spawnChunk(Chunk chunk) {
        // Without a camera the chunk is dropped, because it was already removed from the queue.
        Camera camera = mc.gameRenderer.mainCamera();
        if (camera == null) {
            return;
        }
        float scatter = scatterSetting.getCurrent();
        Vec3 eye = camera.position();
        // A non-null value selects roadside placement when the setting allows it.
        Vec3 run = horizontalMotion();

        Vec3 lookDirection;
        float distance;
        float tilt;
        // The run direction is horizontal, so forward and side stay in the ground plane and the
        // height comes only from lift.
        if (roadsideSetting.isEnabled() && run != null) {
            // Running: put the phrase ahead along the path and out to one side, alternating sides.
            double speedPerSecond = run.length() * TICKS_PER_SECOND;
            Vec3 forward = run.normalize();
            // Perpendicular to forward in the horizontal plane; the counter's parity flips its
            // sign, so sides alternate spawn by spawn.
            Vec3 side = new Vec3(-forward.z, 0.0, forward.x)
                    .scale(roadsideCounter++ % 2 == 0 ? -1.0 : 1.0);
            // Example: sprinting at 0.28 blocks per tick is 5.6 blocks/s, so the phrase is placed
            // 5.6 × 2.4 + 4 = 17.44 blocks ahead, within the 5 to 28 range.
            double ahead = Mth.clamp(
                    speedPerSecond * ROADSIDE_LEAD_SECONDS + ROADSIDE_BASE_AHEAD,
                    ROADSIDE_MIN_AHEAD, ROADSIDE_MAX_AHEAD);
            double lateral = ROADSIDE_LATERAL * (1.0 + signedRandom() * ROADSIDE_LATERAL_JITTER);
            // Random height in a band around eye level.
            double lift = Mth.lerp(random.nextFloat(), ROADSIDE_MIN_LIFT, ROADSIDE_MAX_LIFT);
            // The offset is taken from the eye, so lookDirection and distance describe the same
            // point that the anchor is built from.
            Vec3 worldOffset = forward.scale(ahead).add(side.scale(lateral)).add(0, lift, 0);
            lookDirection = worldOffset.normalize();
            distance = (float) worldOffset.length();
            // Roadside tilt is 0.35 times scatter, keeping planes closer to upright than when
            // standing.
            tilt = scatter * ROADSIDE_TWIST_SCALE;
        } else {
            // Standing still: take one of the prearranged screen slots (never the one used last)
            // with only a small jitter, so phrases spread around the view instead of piling up.
            lookDirection = screenDirection(nextScreenSlot(scatter));
            // Example: distance 7 with scatter 0.7 varies the depth by up to ±17.5%, between about
            // 5.78 and 8.23 blocks.
            distance = distanceSetting.getCurrent() * (1f + signedRandom() * DEPTH_JITTER * scatter);
            tilt = scatter;
        }
        // Shorten the ray if it hits a block so the chunk sits just in front of it.
        float clearance = clearDistance(eye, lookDirection, distance);
        // Scale grows with distance so apparent size stays the same: at size 1 and 7 blocks,
        // 0.6/22 ≈ 0.0273 blocks per font unit, making a base-height word 0.6 blocks tall.
        float baseScale = WORLD_LINE_HEIGHT * sizeSetting.getCurrent() * (clearance / REFERENCE_DISTANCE) / BASE_FONT_SIZE;

        // Builds a plane basis facing along the view ray: right is perpendicular to the ray and
        // world up, and down completes it.
        Vector3f normal = new Vector3f((float) lookDirection.x, (float) lookDirection.y, (float) lookDirection.z);
        Vector3f right = new Vector3f(normal).cross(WORLD_UP);
        // Looking straight up or down leaves no horizontal axis; fall back to +X.
        if (right.lengthSquared() < MIN_BASIS_LENGTH) {
            right.set(1f, 0f, 0f);
        }
        // Normalizing is needed because the cross product of non-perpendicular vectors is shorter
        // than unit length.
        right.normalize();
        Vector3f down = new Vector3f(normal).cross(right).normalize();

        // Random yaw twists the plane's right axis around world up; pitch and roll stay small.
        Quaternionf orientation = new Quaternionf()
                .rotateAxis(signedRandom() * MAX_PLANE_YAW_DEGREES * tilt * (float) (Math.PI / 180.0), WORLD_UP)
                .rotateAxis(signedRandom() * MAX_PLANE_PITCH_DEGREES * tilt * (float) (Math.PI / 180.0), right)
                .rotateAxis(signedRandom() * MAX_PLANE_ROLL_DEGREES * tilt * (float) (Math.PI / 180.0), normal);
        // Rotated copies, so the unrotated right axis used for the pitch step is not changed.
        Vector3f right2 = orientation.transform(new Vector3f(right));
        Vector3f down2 = orientation.transform(new Vector3f(down));

        // Keep a phrase from spawning off-screen or clipped: pull its anchor toward the look
        // point, then shrink the plane once that runs out.
        float halfWidth = groupWidth(chunk.words) * 0.5f;
        // Anchor starts on the chosen ray, and lookPoint is the crosshair point at the same
        // clearance.
        Vec3 anchor = eye.add(lookDirection.scale(clearance));
        Vec3 lookPoint = eye.add(Vec3.directionFromRotation(camera.xRot(), camera.yRot()).scale(clearance));
        float finalScale = baseScale;
        // The fit is tested before each step. Steps 0–3 move the anchor 30% closer to the
        // crosshair point, steps 4–7 shrink the scale to at most 0.82⁴ ≈ 0.45, and if it still
        // fails the phrase spawns as it is.
        for (int attempt = 0; attempt < MAX_FIT_ATTEMPTS
                && !fitsOnScreen(eye, anchor, right2, down2, finalScale, halfWidth); attempt++) {
            if (attempt < MAX_FIT_ATTEMPTS / 2) {
                anchor = anchor.lerp(lookPoint, FIT_PULL);
            } else {
                finalScale *= FIT_SHRINK;
            }
        }
        // The chosen scale is stored in the axes, so one font unit along right equals finalScale
        // blocks at render time.
        right2.mul(finalScale);
        down2.mul(finalScale);

        // The bob phase is random in [0, 2π) so phrases bob out of step with each other.
        phrases.add(new Phrase(anchor, right2, down2, chunk.words, chunk.lineEndMillis,
                random.nextFloat() * (float) (2.0 * Math.PI)));
        // The oldest phrases are removed outright, without a fade, once the cap is exceeded.
        while (phrases.size() > MAX_PHRASES) {
            phrases.remove(0);
        }
    }

    /** Picks a screen slot (jittered) different from the previous spawn's, returning its position. */
    private float[] nextScreenSlot(float scatter) {
        // With more than one slot, the loop repeats until it gets a slot different from the last.
        int slot;
        do {
            slot = random.nextInt(SCREEN_SLOTS.length);
        } while (slot == lastScreenSlot && SCREEN_SLOTS.length > 1);
        lastScreenSlot = slot;
        // Scatter pulls the whole field toward the center: tight spacing when small, spread when large.
        float x = 0.5f + (SCREEN_SLOTS[slot][0] - 0.5f) * scatter + signedRandom() * 0.04f;
        float y = 0.5f + (SCREEN_SLOTS[slot][1] - 0.5f) * scatter + signedRandom() * 0.04f;
        return new float[]{x, y};
    }

    /** The world-space ray through a screen point (normalized 0..1), via projection unprojection. */
    private Vec3 screenDirection(float[] screen) {
        // Inverse of projection times world-space matrix maps clip space back to camera-relative
        // space, with no camera position involved.
        Matrix4f inverse = new Matrix4f(Render3D.getLastProjMat()).mul(Render3D.getLastWorldSpaceMatrix()).invert();
        // Screen y grows downward while NDC y grows upward, hence the flip; z = 1 picks the far
        // plane.
        Vector4f ndc = new Vector4f(screen[0] * 2f - 1f, 1f - screen[1] * 2f, 1f, 1f);
        inverse.transform(ndc);
        Vec3 point = new Vec3(ndc.x / ndc.w, ndc.y / ndc.w, ndc.z / ndc.w);
        // The unprojected point is an offset from the eye, so normalizing it gives the ray; a
        // degenerate result falls back to the direction for zero pitch and yaw.
        return point.lengthSqr() < MIN_BASIS_LENGTH ? Vec3.directionFromRotation(0f, 0f) : point.normalize();
    }

    /**
     * Whether a phrase, on the plane currently set on the projector, sits entirely inside the
     * on-screen margins: all four corners project in view with a clear gap from every edge.
     */
    private boolean insideScreen(Phrase phrase) {
        // Measures the plane as last set on the projector, including the current bob, using the
        // same box as fitsOnScreen with the looser 6% margin.
        float screenW = mc.getWindow().getGuiScaledWidth();
        float screenH = mc.getWindow().getGuiScaledHeight();
        float halfLocal = groupWidth(phrase.words) * 0.5f;
        float minOffsetX = -halfLocal;
        float maxOffsetX = halfLocal;
        // Vertical bounds: −22 × 1.4 × 0.95 = −29.26 units above and 22 × 0.7 = 15.4 units below
        // the plane origin.
        float minOffsetY = -BASE_FONT_SIZE * EMPHASIS_SCALE * FIT_TOP_RATIO;
        float maxOffsetY = BASE_FONT_SIZE * FIT_BOTTOM_RATIO;
        float[][] offsets = {
                {minOffsetX, minOffsetY}, {maxOffsetX, minOffsetY},
                {minOffsetX, maxOffsetY}, {maxOffsetX, maxOffsetY},
        };
        for (float[] offset : offsets) {
            // A corner that fails to project counts as out of view.
            if (!projector.project(offset[0], offset[1], fitScreen)) {
                return false;
            }
            if (fitScreen.x < screenW * VISIBLE_MARGIN || fitScreen.x > screenW * (1f - VISIBLE_MARGIN)
                    || fitScreen.y < screenH * VISIBLE_MARGIN || fitScreen.y > screenH * (1f - VISIBLE_MARGIN)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Projects the four corners of the phrase bounding box at {@code scale} and reports whether
     * they stay inside the on-screen margins.
     */
    private boolean fitsOnScreen(Vec3 eye, Vec3 anchor, Vector3f right, Vector3f down, float scale, float halfWidth) {
        // Scales copies into scratch vectors, so the caller's axes stay unscaled between attempts.
        fitRight.set(right).mul(scale);
        fitDown.set(down).mul(scale);
        // The plane is placed relative to the eye, as drawPhrases places it relative to the
        // camera.
        projector.setPlane((float) (anchor.x - eye.x), (float) (anchor.y - eye.y), (float) (anchor.z - eye.z),
                fitRight, fitDown);
        float screenW = mc.getWindow().getGuiScaledWidth();
        float screenH = mc.getWindow().getGuiScaledHeight();
        float minOffsetY = -BASE_FONT_SIZE * EMPHASIS_SCALE * FIT_TOP_RATIO;
        float maxOffsetY = BASE_FONT_SIZE * FIT_BOTTOM_RATIO;
        float[][] offsets = {
                {-halfWidth, minOffsetY}, {halfWidth, minOffsetY}, {-halfWidth, maxOffsetY}, {halfWidth, maxOffsetY},
        };
        for (float[] offset : offsets) {
            if (!projector.project(offset[0], offset[1], fitScreen)) {
                return false;
            }
            // Example: on a 480×270 GUI every corner must land within x 38.4 to 441.6 and y 27 to
            // 243.
            if (fitScreen.x < screenW * SCREEN_MARGIN_X || fitScreen.x > screenW * (1f - SCREEN_MARGIN_X)
                    || fitScreen.y < screenH * SCREEN_MARGIN_Y || fitScreen.y > screenH * (1f - SCREEN_MARGIN_Y)) {
                return false;
            }
        }
        return true;
    }

    /** Local-space width of one chunk, matching the word advance used at render time. */
    private static float groupWidth(Word[] words) {
        // Each word adds its width plus one gap, and the trailing gap is removed at the end;
        // chunks always hold a word, so the result is at least one word's width.
        float advance = BASE_FONT_SIZE * WORD_GAP_RATIO;
        float width = 0f;
        for (Word word : words) {
            width += fontFor(word).getWidth(word.text, sizeFor(word, BASE_FONT_SIZE)) + advance;
        }
        return width - advance;
    }

    /** Movement heading while running, or {@code null} when walking/standing (free placement). */
    private Vec3 horizontalMotion() {
        // Only horizontal velocity counts, so jumping or falling never triggers roadside
        // placement.
        Vec3 velocity = mc.player.getDeltaMovement();
        Vec3 horizontal = new Vec3(velocity.x, 0.0, velocity.z);
        // Sprinting counts as running even before the speed reaches the running threshold.
        if (horizontal.lengthSqr() < RUN_SPEED_PER_TICK * RUN_SPEED_PER_TICK && !mc.player.isSprinting()) {
            return null;
        }
        return horizontal.lengthSqr() < MIN_HEADING_SPEED * MIN_HEADING_SPEED ? null : horizontal;
    }

    /**
     * Distance along the ray that stops {@link #WALL_MARGIN} short of the first block hit, but no
     * closer than {@link #MIN_DISTANCE}. Returns {@code desired} untouched whenever the ray is clear.
     */
    private float clearDistance(Vec3 eye, Vec3 direction, float desired) {
        // The probe reaches the margin beyond the target, so a block right behind the chunk still
        // pulls it forward.
        Vec3 probe = eye.add(direction.scale(desired + WALL_MARGIN));
        HitResult hit = mc.level.clip(new ClipContext(
                eye, probe, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, mc.player));
        if (hit.getType() == HitResult.Type.MISS) {
            return desired;
        }
        // Example: a hit 4 blocks away gives 3.4; a hit 2 blocks away gives max(1.8, 1.4) = 1.8,
        // which can still be inside the margin.
        return (float) Math.max(MIN_DISTANCE, hit.getLocation().distanceTo(eye) - WALL_MARGIN);
    }

    /**
     * Draws all phrases, first into the bloom target when glow is on, then normally with the same
     * timing values.
     */
    private void render(RenderOverlayEvent event, long positionMillis, long nowNanos) {
        // drawPhrases reads this camera's position, so the frame is skipped without it.
        if (mc.getEntityRenderDispatcher().camera == null) {
            return;
        }
        double timeMillis = nowNanos / NANOS_PER_MILLI;
        float shaderTime = (float) (timeMillis % SHADER_TIME_PERIOD_MILLIS / MILLIS_PER_SECOND);
        int textArgb = textColor.getIntColor();
        int accentArgb = accentColor.getIntColor();
        // Main-pass glow amount; zero when glow is off, so the word style carries no glow.
        float glow = glowSetting.isEnabled() ? GLOW_STRENGTH : 0f;

        // Bloom pass: captured separately and composited with a blur before the main pass.
        if (glowSetting.isEnabled()) {
            // finally always ends the capture and composites, so a failure in drawing cannot leave
            // the bloom target bound.
            bloom.beginCapture();
            try {
                drawPhrases(positionMillis, nowNanos, timeMillis, shaderTime, textArgb, accentArgb, glow, true);
            } finally {
                bloom.endCaptureAndComposite(BLOOM_SPREAD, glowStrengthSetting.getCurrent());
            }
        }
        // Drawn after the bloom composite, so the sharp text lies on top of its blurred glow.
        drawPhrases(positionMillis, nowNanos, timeMillis, shaderTime, textArgb, accentArgb, glow, false);
    }

    private void drawPhrases(long positionMillis, long nowNanos, double timeMillis, float shaderTime,
                             int textArgb, int accentArgb, float glow, boolean glowPass) {
        // Planes are offset from the entity camera, with the same eye-relative layout spawnChunk
        // used.
        Vec3 camera = mc.getEntityRenderDispatcher().camera.position();
        float advance = BASE_FONT_SIZE * WORD_GAP_RATIO;

        for (Phrase phrase : phrases) {
            // The bob only shifts the plane vertically, within ±0.06 blocks of the stored anchor.
            double bob = Math.sin(timeMillis / BOB_PERIOD_MILLIS + phrase.bobPhase) * BOB_AMPLITUDE;
            projector.setPlane(
                    (float) (phrase.anchor.x - camera.x),
                    (float) (phrase.anchor.y + bob - camera.y),
                    (float) (phrase.anchor.z - camera.z),
                    phrase.right, phrase.down);

            // In the main pass, a phrase that drifted off-screen fades out quickly.
            if (!glowPass && !phrase.leaving() && !insideScreen(phrase)) {
                // The check runs only in the main pass, so the bloom pass picks the fade up on the
                // next frame; the shorter 250 ms fade replaces the default.
                phrase.leaveStartNanos = nowNanos;
                phrase.leaveMillis = OFFSCREEN_LEAVE_MILLIS;
            }
            // Leave progress rises from 0 to 1 over the fade and is passed to the renderer with
            // every word.
            float leave = phrase.leaving() ? leaveProgress(phrase, nowNanos) : 0f;
            // Same sum as groupWidth; the words are then laid out from −width/2, centering the
            // phrase on its anchor.
            float totalWidth = 0f;
            for (Word word : phrase.words) {
                totalWidth += fontFor(word).getWidth(word.text, sizeFor(word, BASE_FONT_SIZE)) + advance;
            }
            float x = -(totalWidth - advance) * 0.5f;
            for (Word word : phrase.words) {
                MsdfFont font = fontFor(word);
                float height = sizeFor(word, BASE_FONT_SIZE);
                float width = font.getWidth(word.text, height);
                // Reveal ramps from 0 to 1 from 250 ms before the word's time until 110 ms after
                // it, across 360 ms.
                float reveal = Mth.clamp((positionMillis + WORD_REVEAL_LEAD_MILLIS - word.revealAtMillis)
                        / (float) WORD_REVEAL_MILLIS, 0f, 1f);
                if (phrase.leaving() && reveal <= 0f) {
                    // A phrase leaving before a word was revealed shows that word in full while it dissolves.
                    reveal = 1f;
                }
                // Unrevealed words are skipped but still advance x, so the later words keep their
                // positions.
                if (reveal > 0f) {
                    // Words sit centered on the baseline; an emphasized word at 30.8 units also
                    // lifts by 5.544, giving −20.944.
                    float baseY = -height * 0.5f
                            - (word.emphasized ? height * EMPHASIS_LIFT_RATIO : 0f);
                    // Fill runs from 0 at the reveal time to 1 after sungMillis; it is negative
                    // before the reveal and is clamped to 0.
                    float fill = Mth.clamp(
                            (float) (positionMillis - word.revealAtMillis) / word.sungMillis, 0f, 1f);
                    float emphasis = word.emphasized ? 1f : 0f;
                    if (glowPass) {
                        // Bloom only. The word being sung and emphasized words glow at full
                        // strength; all other words use the quiet bloom alpha.
                        int current = fill > 0f && fill < 1f ? 1 : 0;
                        // Only a word strictly mid-fill counts as being sung; finished and
                        // upcoming words use alpha 112 unless emphasized.
                        int bloomAlpha = word.emphasized || current != 0 ? OPAQUE : QUIET_BLOOM_ALPHA;
                        WordRenderer3D.renderWord3D(font, word.text, height,
                                new WordRenderer3D.WordStyle(withAlpha(accentArgb, bloomAlpha), accentArgb,
                                        0.0f, GLOW_RADIUS, 0f, 0f, 0f),
                                reveal, leave, word.seed, shaderTime, projector, x, baseY);
                    } else {
                        if (shadowSetting.isEnabled()) {
                            // The shadow is drawn first so the text pass lands on top of it;
                            // shadow styles carry no fill or emphasis.
                            WordRenderer3D.renderWord3D(font, word.text, height,
                                    new WordRenderer3D.WordStyle(withAlpha(SHADOW_RGB, OPAQUE), accentArgb,
                                            SHADOW_STRENGTH, GLOW_RADIUS, 1f, 0f, 0f),
                                    reveal, leave, word.seed, shaderTime, projector, x, baseY);
                        }
                        WordRenderer3D.renderWord3D(font, word.text, height,
                                new WordRenderer3D.WordStyle(withAlpha(textArgb, OPAQUE), accentArgb,
                                        glow, GLOW_RADIUS, 0f, fill, emphasis),
                                reveal, leave, word.seed, shaderTime, projector, x, baseY);
                    }
                }
                // Advances by the word's width plus the same gap groupWidth uses, keeping
                // spawn-time fit and layout consistent.
                x += width + advance;
            }
        }
    }

    /**
     * Emphasized words use the bold font at 1.4 times the size; groupWidth and drawPhrases both go
     * through these two helpers.
     */
    private static MsdfFont fontFor(Word word) {
        return word.emphasized ? Fonts.BOLD : Fonts.MEDIUM;
    }

    private static float sizeFor(Word word, float base) {
        return word.emphasized ? base * EMPHASIS_SCALE : base;
    }

    /**
     * Replaces the top byte: withAlpha(0x123456, 112) gives 0x70123456, and any alpha already in
     * rgb is discarded.
     */
    private static int withAlpha(int rgb, int alpha) {
        return (alpha << ALPHA_SHIFT) | (rgb & RGB_MASK);
    }

    /**
     * Example: 450 ms into a 900 ms fade gives 0.5; a negative elapsed time clamps to 0.
     */
    private static float leaveProgress(Phrase phrase, long nowNanos) {
        return Mth.clamp((float) ((nowNanos - phrase.leaveStartNanos) / NANOS_PER_MILLI / phrase.leaveMillis), 0f, 1f);
    }

    /**
     * Uniform in [-1, 1), used for every symmetric jitter.
     */
    private float signedRandom() {
        return random.nextFloat() * 2f - 1f;
    }

    /**
     * A queued group of consecutive words, carrying the line end that its phrase later fades
     * after.
     */
    private record Chunk(Word[] words, long lineEndMillis) {
    }

    /**
     * Times are track positions in milliseconds; sungMillis is never below MIN_WORD_MILLIS.
     */
    private record Word(String text, long revealAtMillis, long sungMillis, boolean emphasized, float seed) {
    }

    /**
     * A spawned chunk: a fixed world anchor with scaled plane axes, plus mutable fade state.
     */
    private static final class Phrase {
        private final Vec3 anchor;
        private final Vector3f right;
        private final Vector3f down;
        private final Word[] words;
        private final long endMillis;
        private final double bobPhase;

        /**
         * -1 means not leaving; once set, it never goes back, because every writer checks
         * leaving() first.
         */
        private long leaveStartNanos = -1L;
        /**
         * Fade length; drawPhrases lowers it for phrases that drift off-screen.
         */
        private long leaveMillis = LEAVE_MILLIS;

        private Phrase(Vec3 anchor, Vector3f right, Vector3f down, Word[] words, long endMillis, double bobPhase) {
            this.anchor = anchor;
            this.right = right;
            this.down = down;
            this.words = words;
            this.endMillis = endMillis;
            this.bobPhase = bobPhase;
        }

        private boolean leaving() {
            return leaveStartNanos >= 0L;
        }
    }
}
