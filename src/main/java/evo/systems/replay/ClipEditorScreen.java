/*
 * A full-screen editor for saved replay clips, with a second view that edits the replay module's
 * settings. Each render frame runs layout, which recomputes all panel geometry into fields, then
 * advancePlayback, then draws the header, the clip list and either the editor or the settings
 * pane, cross-fading the two with a spring. Mouse and key handlers read the geometry from the last
 * rendered frame, so hit tests always match what was drawn. Selecting a clip opens a ClipPreview
 * that the screen owns until another clip is selected, the clip is deleted or the screen is
 * removed. Trim points are stored as frame indices and turned into milliseconds through the
 * preview.
 */
package evo.systems.replay;

import evo.Evolution;
import evo.render.ClipStack;
import evo.render.CornerColors;
import evo.render.CornerRadii;
import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.render.anim.Spring;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.systems.base.modules.hud.HudMetrics;
import evo.systems.base.modules.hud.HudStyle;
import evo.systems.base.modules.impl.misc.ReplayModule;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.ButtonSetting;
import evo.systems.base.modules.settings.KeyBindSetting;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.systems.base.modules.settings.Setting;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.Theme;
import evo.systems.client.screens.menu.EvoScreen;
import evo.systems.client.screens.menu.HoverPlates;
import evo.systems.client.screens.menu.ScreenTransition;
import evo.systems.client.screens.menu.ScrollBar;
import evo.systems.client.screens.menu.SmoothScroll;
import evo.systems.client.screens.menu.rows.ActionButtonRow;
import evo.systems.client.screens.menu.rows.DropdownRow;
import evo.systems.client.screens.menu.rows.SettingRow;
import evo.systems.client.screens.menu.rows.SliderRow;
import evo.systems.client.screens.menu.rows.ToggleRow;
import evo.util.color.Color;
import evo.util.input.MouseButton;
import evo.util.math.MathUtil;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import org.lwjgl.glfw.GLFW;

/**
 * The screen is only created through the static open methods, and it closes itself with an
 * animation driven by the ScreenTransition field rather than being dismissed at once.
 */
public final class ClipEditorScreen extends EvoScreen {
    private static final String TITLE = "Clips";
    private static final String EMPTY_TITLE = "No clips yet";
    private static final String EMPTY_HINT = "Press the replay key to keep the last seconds";
    private static final String LOADING = "Loading";
    private static final String OPEN_FAILURE = "clip preview failed";
    private static final String CLOSE_GLYPH = "x";
    private static final String PLAY_LABEL = "Play";
    private static final String PAUSE_LABEL = "Pause";
    private static final String EXPORT_LABEL = "Export";
    private static final String SAVE_AS_LABEL = "Save as";
    private static final String FOLDER_LABEL = "Folder";
    private static final String DELETE_LABEL = "Delete";
    private static final String DELETE_CONFIRM = "Confirm";
    private static final String SHORTCUTS = "space play   i / o trim   enter export";
    private static final String SETTINGS_LABEL = "Settings";
    private static final String EDITOR_LABEL = "Editor";
    private static final String SETTINGS_EMPTY = "Enable the module to change these";
    private static final String SECTION_CAPTURE = "Capture";
    private static final String SECTION_BUFFER = "Instant replay";
    private static final String SECTION_AUDIO = "Audio";
    private static final String SECTION_OUTPUT = "Output";
    private static final String NOTE_NO_LOOPBACK = "Needs a loopback input (BlackHole, VB-Cable, Stereo Mix)";
    private static final String NOTE_SAME_DEVICE = "Same device as the microphone, game audio is skipped";
    private static final String RECORDING_PREFIX = "REC ";
    private static final String EXPORT_PREFIX = "Exporting ";
    private static final String SAVING_LABEL = "Saving";
    private static final String TIME_SEPARATOR = " / ";
    private static final String TRIM_PREFIX = "trim ";
    private static final String CLIP_SUFFIX = " clips";
    private static final String CLIP_SINGULAR = " clip";
    private static final String SIZE_SUFFIX = " MB";
    private static final String SEPARATOR = "   ";
    private static final String PERCENT = "%";
    private static final String LOGO_TEXTURE = "icons/logo.png";
    private static final String PLAY_TEXTURE = "icons/media_play.png";
    private static final String PAUSE_TEXTURE = "icons/media_pause.png";
    private static final String VOLUME_LABEL = "vol";

    private static final float MARGIN = 20.0f;
    private static final float PANEL_MAX_WIDTH = 560.0f;
    private static final float PANEL_MAX_HEIGHT = 330.0f;
    private static final float PADDING = 11.0f;
    private static final float HEADER_HEIGHT = 27.0f;
    private static final float LIST_WIDTH = 134.0f;
    private static final float ROW_HEIGHT = 30.0f;
    private static final float ROW_GAP = 3.0f;
    private static final float GAP = 9.0f;
    private static final float TIMELINE_HEIGHT = 32.0f;
    private static final float TIMELINE_MARGIN = 4.0f;
    private static final float BUTTON_HEIGHT = 17.0f;
    private static final float BUTTON_GAP = 6.0f;
    private static final float HANDLE_WIDTH = 3.5f;
    private static final float HANDLE_HOVER_WIDTH = 5.5f;
    private static final float HANDLE_GRAB = 6.0f;
    private static final float HANDLE_OVERSHOOT = 3.0f;
    private static final float PLAYHEAD_WIDTH = 1.8f;
    private static final float PLAYHEAD_KNOB = 5.5f;
    private static final float CLOSE_SIZE = 13.0f;
    private static final float TEXT_INSET = 8.0f;
    private static final float TITLE_Y = 8.0f;
    private static final float ROW_SLIDE = 14.0f;
    private static final float ROW_STAGGER = 0.055f;
    private static final float ROW_STAGGER_MAX = 0.4f;
    /**
     * Spring values at or below this count as fully hidden, so a pane or overlay stops being drawn
     * once its fade is nearly done.
     */
    private static final float CLOSE_EPSILON = 0.004f;
    private static final float DIM_ALPHA = 0.6f;
    private static final float SHADOW_SPREAD = 26.0f;
    private static final float SHADOW_ALPHA = 0.55f;
    private static final float PROGRESS_HEIGHT = 3.0f;
    private static final float PRESS_SCALE = 0.965f;
    private static final float HOVER_LIFT = 1.2f;
    private static final float SELECTION_ALPHA = 0.26f;
    private static final float ACCENT_BAR_WIDTH = 2.5f;
    private static final float ACCENT_BAR_INSET = 6.0f;
    private static final float OVERLAY_SIZE = 34.0f;
    private static final float OVERLAY_ICON_RATIO = 0.42f;
    private static final float OVERLAY_ALPHA = 0.35f;
    private static final float SCRUB_ALPHA = 0.45f;
    private static final float GLOSS_SIGMA = 0.22f;
    private static final float GLOSS_ALPHA = 0.35f;
    private static final float LOGO_SIZE = 22.0f;
    private static final float LOGO_GAP = 8.0f;
    private static final float PULSE_MIN = 0.55f;
    private static final float CHIP_PAD = 6.0f;
    private static final float CHIP_HEIGHT = 13.0f;
    private static final float DOT_SIZE = 5.0f;
    private static final float DOT_GAP = 4.0f;
    private static final float BORDER_ALPHA = 0.22f;
    private static final float PREVIEW_BORDER_ALPHA = 0.16f;
    private static final float TIME_GAP = 3.0f;
    private static final float VOLUME_WIDTH = 52.0f;
    private static final float VOLUME_TRACK = 2.5f;
    private static final float VOLUME_KNOB = 6.5f;
    private static final float VOLUME_LABEL_GAP = 4.0f;
    private static final float VOLUME_HIT_HEIGHT = 12.0f;
    private static final float SCROLLBAR_WIDTH = 3.5f;
    private static final float SETTINGS_ROW_GAP = 4.0f;
    private static final float SETTINGS_INSET = 10.0f;
    private static final float SETTINGS_TOP_PAD = 12.0f;
    private static final float SETTINGS_BAR_INSET = 2.0f;
    private static final float SETTINGS_COLUMN_GAP = 14.0f;
    private static final float SECTION_TITLE_HEIGHT = 11.0f;
    private static final float SECTION_GAP = 13.0f;
    private static final float SECTION_RULE_HEIGHT = 1.0f;
    private static final float SECTION_RULE_ALPHA = 0.12f;
    private static final float SECTION_TITLE_ALPHA = 0.8f;
    private static final float SECTION_RULE_GAP = 5.0f;
    private static final int SETTINGS_COLUMNS = 2;
    /**
     * Once the settings spring passes this value, the editor underneath is no longer drawn. This
     * avoids a last faint frame of overlapping content.
     */
    private static final float SETTLED_EPSILON = 0.995f;
    /**
     * While the pointer is outside the settings pane, rows are given this far-off negative
     * coordinate so that none of them reports a hover.
     */
    private static final float MISSED_POINTER = 1000.0f;
    /**
     * These are the relative widths of the five action buttons, in the order of the BUTTON_
     * indices below. Export and Save as get a quarter more room than the others, and layout splits
     * the free width by these weights.
     */
    private static final float[] BUTTON_WEIGHTS = {1.0f, 1.25f, 1.25f, 1.0f, 1.0f};

    /**
     * These indices must stay in step with BUTTON_WEIGHTS and with the switch in activate. Every
     * per-button array is sized by BUTTON_COUNT.
     */
    private static final int BUTTON_COUNT = 5;
    private static final int BUTTON_PLAY = 0;
    private static final int BUTTON_EXPORT = 1;
    private static final int BUTTON_SAVE_AS = 2;
    private static final int BUTTON_FOLDER = 3;
    private static final int BUTTON_DELETE = 4;

    /**
     * This is how long, in milliseconds, the first Delete press stays armed. A second press inside
     * this window deletes the clip.
     */
    private static final long DELETE_CONFIRM_MILLIS = 3000L;
    private static final long NANOS_PER_MILLI = 1000000L;
    private static final long SECOND_MILLIS = 1000L;
    /**
     * Without audio, the playhead advances by real frame time, capped at this many milliseconds. A
     * stalled frame therefore moves it by at most a quarter second.
     */
    private static final long MAX_STEP_MILLIS = 250L;
    private static final double PULSE_PERIOD_MS = 700.0;
    private static final double GLOSS_PERIOD_MS = 1400.0;
    /**
     * This equals 1024 × 1024. Byte counts are divided by it to show sizes in MB, rounded to whole
     * numbers.
     */
    private static final float BYTES_PER_MEGABYTE = 1.048576E06f;
    private static final int PERCENT_SCALE = 100;
    private static final float HALF = 0.5f;
    private static final float SEPARATOR_GAP = 8.0f;

    /**
     * This records what the current left-button drag controls. It is set on press by the click
     * handlers and reset to NONE on every release.
     */
    private enum Drag {NONE, PLAYHEAD, IN, OUT, VOLUME}

    /**
     * Clips from the library, excluding the one the manager is currently writing. The list order
     * is the display order of the rows.
     */
    private final List<ClipInfo> clips = new ArrayList<>();

    /**
     * settingWidgets and settingModels are parallel lists, so index i of one always pairs with
     * index i of the other. Input handlers walk them together to forward events to visible rows.
     */
    private final List<SettingRow> settingWidgets = new ArrayList<>();
    private final List<Setting> settingModels = new ArrayList<>();
    /**
     * This map is keyed by object identity, so a row is found only through the exact Setting
     * instance held by the module.
     */
    private final Map<Setting, SettingRow> settingLookup = new IdentityHashMap<>();
    /**
     * Each inner list is one column of the settings pane. buildSettings fills exactly two of them.
     */
    private final List<List<SettingSection>> settingColumns = new ArrayList<>();
    private final SmoothScroll settingsScroll = new SmoothScroll();
    private final ScrollBar settingsBar = new ScrollBar();
    private final Spring settingsSpring = Spring.transform(MotionRole.MEDIUM);
    private final Spring settingsHover = HoverPlates.spring();
    /**
     * This spring fades the settings rows between the disabled and enabled colour palettes as the
     * module is toggled.
     */
    private final Spring moduleEnabled = Spring.transform(MotionRole.MEDIUM);

    /**
     * One hover spring per clip, keyed by file path. The map is cleared whenever the library is
     * reloaded, so springs for removed clips do not linger.
     */
    private final Map<Path, Spring> rowHover = new HashMap<>();
    private final SmoothScroll listScroll = new SmoothScroll();
    private final ScrollBar listBar = new ScrollBar();
    private final ScreenTransition frame = new ScreenTransition();
    /**
     * The selection highlight glides to the selected row's current y, scroll offset included,
     * instead of jumping to it.
     */
    private final Spring selectionY = Spring.layout(MotionRole.MEDIUM);
    private final Spring selectionAlpha = Spring.transform(MotionRole.MEDIUM);
    /**
     * This is reset to 0 on every selection, so each newly opened preview fades in from
     * transparent.
     */
    private final Spring previewFade = Spring.transform(MotionRole.SLOW);
    private final Spring overlayHover = HoverPlates.spring();
    private final Spring timelineHover = HoverPlates.spring();
    private final Spring volumeHover = HoverPlates.spring();
    private final Spring closeHover = HoverPlates.spring();
    private final Spring inHandle = HoverPlates.spring();
    private final Spring outHandle = HoverPlates.spring();
    /**
     * These springs hold one value per action button. Hover drives the brightness, and press
     * drives a slight shrink while that button is held.
     */
    private final Spring[] buttonHover = new Spring[BUTTON_COUNT];
    private final Spring[] buttonPress = new Spring[BUTTON_COUNT];
    private final String[] buttonLabels = new String[BUTTON_COUNT];
    private final float[] buttonX = new float[BUTTON_COUNT];
    private final float[] buttonWidth = new float[BUTTON_COUNT];

    /**
     * A clip requested by the caller. init consumes it and then clears it to null.
     */
    private ClipInfo requested;

    /**
     * selected and preview are set and cleared together. A failed open leaves both null, and
     * delete clears both before the file is removed.
     */
    private ClipInfo selected;
    private ClipPreview preview;
    private Drag drag = Drag.NONE;
    /**
     * inFrame and outFrame are frame indices into the preview. Every path that changes them keeps
     * inFrame ≤ outFrame.
     */
    private int inFrame;
    private int outFrame;
    /**
     * The playhead position in the clip, in milliseconds. It is driven by audio position while
     * playing with sound, and by frame time otherwise.
     */
    private long playheadMillis;
    private boolean playing;
    /**
     * A value of 0 means no frame has been timed yet, so the first advancePlayback call adds no
     * elapsed time.
     */
    private long lastAdvanceNanos;
    /**
     * The wall-clock time of the first Delete press, or 0 when Delete is not armed.
     */
    private long deleteArmedAt;
    private boolean settingsOpen;
    /**
     * The index of the action button held down, or -1 when none is. It is cleared on mouse
     * release.
     */
    private int pressedButton = -1;
    private float settingsButtonX;
    private float settingsButtonWidth;
    /**
     * Every geometry field below is rewritten by layout or renderVolume on each render and then
     * read by the input handlers.
     */
    private float panelX;
    private float panelY;
    private float panelWidth;
    private float panelHeight;
    private float listX;
    private float listTop;
    private float listBottom;
    private float contentX;
    private float contentWidth;
    private float previewY;
    private float previewHeight;
    private float timelineY;
    private float buttonY;
    private float volumeX;
    private float volumeY;

    /**
     * The constructor creates one hover spring and one press spring per button. Press springs
     * start at scale 1.0 and move instantly, so a press shows on the same frame.
     */
    private ClipEditorScreen(ClipInfo requested) {
        this.requested = requested;
        for (int i = 0; i < BUTTON_COUNT; i++) {
            buttonHover[i] = HoverPlates.spring();
            // The MotionRole.INSTANT role with a start value of 1.0 means the buttons begin at
            // full size and snap to the press scale without easing.
            buttonPress[i] = Spring.transform(MotionRole.INSTANT, 1.0f);
        }
    }

    public static void open() {
        open(null);
    }

    /**
     * Replaces the current game screen. When clip is null, or no longer in the library, the first
     * listed clip is selected instead.
     */
    public static void open(ClipInfo clip) {
        mc.gui.setScreen(new ClipEditorScreen(clip));
    }

    /**
     * init can run more than once on the same instance, for example after a resize. The guards
     * below keep that from duplicating settings rows or resetting the current selection.
     */
    protected void init() {
        frame.open();
        frame.measure(width, height, PANEL_MAX_WIDTH, PANEL_MAX_HEIGHT);
        // buildSettings returns early once rows exist, so repeated init calls do not add a second
        // set of settings widgets.
        buildSettings();
        reloadLibrary();
        // A requested clip is matched by path against the freshly loaded list. Example: if the
        // requested file is missing, match falls back to the first clip, and an empty library
        // gives null.
        ClipInfo initial = requested != null
                ? match(requested)
                : clips.isEmpty() ? null : clips.getFirst();
        // Clearing the request means a later init only keeps the existing selection and does not
        // re-select the original clip.
        requested = null;
        // Selection is skipped when a clip is already selected, so re-running init leaves an open
        // preview and its playhead untouched.
        if (initial != null && selected == null) {
            select(initial);
        }
    }

    @Override
    public void removed() {
        // The preview is closed before the base class handles removal, so preview audio is paused
        // and its resources released however the screen goes away.
        closePreview();
        super.removed();
    }

    /**
     * Escape is handled in keyPressed instead. There it first leaves the settings view, and
     * otherwise starts the animated close.
     */
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public void tick() {
        // The editor starts closing whenever AutoTune reports that it is active.
        if (AutoTune.getInstance().isActive()) {
            startClose();
        }
        // The screen is only taken down after the close animation has fully finished.
        if (frame.isClosed()) {
            mc.gui.setScreen(null);
        }
    }

    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
    }

    /**
     * frame.push applies the open and close transform around the panel centre, so the mouse
     * position is mapped into that local space before any hit test. Every element's alpha is
     * multiplied by the transition value t.
     */
    @Override
    public void render(RenderContext ctx, float mouseX, float mouseY) {
        Color background;
        Theme theme = Evolution.getInstance().getThemeManager().getCurrentTheme();
        // The view is measured again every frame so that a window resize is reflected at once.
        frame.measure(width, height, PANEL_MAX_WIDTH, PANEL_MAX_HEIGHT);
        float t = frame.advance();
        // layout must run before advancePlayback and all drawing, because both read the geometry
        // and button labels it produces.
        layout();
        // Playback advances once per rendered frame, before the timeline draws the playhead.
        advancePlayback();

        // The pivot is the panel centre, so open and close animations scale around the middle of
        // the panel.
        frame.push(ctx, panelX + panelWidth * HALF, panelY + panelHeight * HALF);
        float mx = (float) frame.toLocalX(mouseX);
        float my = (float) frame.toLocalY(mouseY);

        CornerRadii rounding = RadiusFactory.all(RadiusRole.WINDOW);
        ShapeRenderer.drawShadow(ctx.pose(), panelX, panelY, panelWidth, panelHeight,
                SHADOW_SPREAD, rounding, theme.getColor().mulAlpha(t * SHADOW_ALPHA));
        background = theme.getBackgroundColor();
        ctx.drawSurface(SurfaceKind.WINDOW, panelX, panelY, panelWidth, panelHeight, rounding,
                background.withAlpha(t));
        ShapeRenderer.drawRoundedBorder(ctx.pose(), panelX, panelY, panelWidth, panelHeight,
                HudMetrics.borderRim(), rounding, theme.getWhite().mulAlpha(t * BORDER_ALPHA));

        // mode runs from 0 (editor) to 1 (settings). During a switch both panes are drawn, with
        // alphas t × (1 − mode) and t × mode. Example: at mode 0.3, the editor is drawn at 70% and
        // the settings at 30%.
        float mode = settingsSpring.update(settingsOpen);
        renderHeader(ctx, theme, t, mx, my);
        renderList(ctx, theme, t, mx, my);
        // The editor is skipped once the spring has nearly settled on settings, and settings are
        // skipped once it has nearly returned to 0.
        if (mode < SETTLED_EPSILON) {
            renderEditor(ctx, theme, t * (1.0f - mode), mx, my);
        }
        if (mode > CLOSE_EPSILON) {
            renderSettings(ctx, theme, t * mode, mx, my);
        }
        renderExportProgress(ctx, theme, t);

        frame.pop(ctx);
    }

    /**
     * layout derives every rectangle from the panel size. Example with a 560 × 330 panel: previewY
     * is panelY + 27, buttonY is panelY + 299, timelineY is panelY + 258, and previewHeight is 258
     * − 3 − 9 − 27 = 219.
     */
    private void layout() {
        panelWidth = Math.min(PANEL_MAX_WIDTH, frame.viewWidth() - MARGIN * 2.0f);
        panelHeight = Math.min(PANEL_MAX_HEIGHT, frame.viewHeight() - MARGIN * 2.0f);
        panelX = frame.centerX(panelWidth);
        panelY = frame.centerY(panelHeight);
        listX = panelX + PADDING;
        listTop = panelY + HEADER_HEIGHT;
        listBottom = panelY + panelHeight - PADDING;
        contentX = listX + LIST_WIDTH + GAP;
        contentWidth = panelX + panelWidth - PADDING - contentX;
        // The extra 3 px lifts the button row above the bottom edge. The export progress bar is
        // drawn in that strip.
        buttonY = panelY + panelHeight - PADDING - BUTTON_HEIGHT - 3.0f;
        timelineY = buttonY - GAP - TIMELINE_HEIGHT;
        previewY = listTop;
        // The preview fills the space between the header and the timeline, leaving room for the
        // time captions drawn above the timeline.
        previewHeight = timelineY - 3.0f - GAP - previewY;

        float totalWeight = 0.0f;
        for (float weight : BUTTON_WEIGHTS) {
            totalWeight += weight;
        }
        // The gaps between buttons are removed first, and what remains is split by weight.
        // Example: contentWidth 395 leaves 371, and with total weight 5.5 that gives widths of
        // about 67.5, 84.3, 84.3, 67.5 and 67.5.
        float available = contentWidth - (BUTTON_COUNT - 1) * BUTTON_GAP;
        float x = contentX;
        for (int i = 0; i < BUTTON_COUNT; i++) {
            // Each button's x is the running sum of the previous widths plus gaps, so the row
            // spans contentWidth exactly.
            buttonWidth[i] = available * BUTTON_WEIGHTS[i] / totalWeight;
            buttonX[i] = x;
            x += buttonWidth[i] + BUTTON_GAP;
        }

        // The header toggle is sized to the caption it shows, with 6 px of padding on each side.
        // It sits to the left of the close button.
        settingsButtonWidth = Fonts.MEDIUM.getFont(6.0f).width(settingsOpen ? EDITOR_LABEL : SETTINGS_LABEL) + 12.0f;
        settingsButtonX = panelX + panelWidth - PADDING - CLOSE_SIZE - BUTTON_GAP - settingsButtonWidth;
        buttonLabels[BUTTON_PLAY] = playing ? PAUSE_LABEL : PLAY_LABEL;
        buttonLabels[BUTTON_EXPORT] = EXPORT_LABEL;
        buttonLabels[BUTTON_SAVE_AS] = SAVE_AS_LABEL;
        buttonLabels[BUTTON_FOLDER] = FOLDER_LABEL;
        // Labels are chosen each frame, so Play becomes Pause while playing and Delete becomes
        // Confirm while armed.
        buttonLabels[BUTTON_DELETE] = deleteArmed() ? DELETE_CONFIRM : DELETE_LABEL;
    }

    private void renderHeader(RenderContext ctx, Theme theme, float t, float mx, float my) {
        SizedFont header = Fonts.SEMIBOLD.getFont(10.0f);
        SizedFont small = Fonts.MEDIUM.getFont(6.5f);
        float y = panelY + TITLE_Y;
        ctx.drawText(header, TITLE, panelX + PADDING, y, theme.getWhite().mulAlpha(t));

        // Sizes are summed as a long across all listed clips. Example: three clips totalling
        // 157286400 bytes show as "3 clips   150 MB".
        long bytes = 0L;
        for (ClipInfo entry : clips) {
            bytes += entry.sizeBytes();
        }
        String summary = clips.size() + (clips.size() == 1 ? CLIP_SINGULAR : CLIP_SUFFIX)
                + SEPARATOR + String.format(Locale.ROOT, "%.0f", bytes / BYTES_PER_MEGABYTE) + SIZE_SUFFIX;
        ctx.drawText(small, summary, panelX + PADDING + header.width(TITLE) + SEPARATOR_GAP,
                y + header.height() - small.height() - HALF, theme.getGrayLight().mulAlpha(t));

        // These close-button coordinates must match the ones onMouseClicked uses for its hit test.
        float closeX = panelX + panelWidth - PADDING - CLOSE_SIZE;
        float closeY = y - 1.0f;
        boolean closeHovered = MathUtil.isHovered(mx, my, closeX, closeY, CLOSE_SIZE, CLOSE_SIZE);
        float closeAmount = closeHover.update(closeHovered);
        ctx.drawSurface(SurfaceKind.CONTROL, closeX, closeY, CLOSE_SIZE, CLOSE_SIZE,
                RadiusFactory.all(RadiusRole.ROW),
                theme.getForegroundColor().mix(HudStyle.gaugeBad(), closeAmount * HALF)
                        .mulAlpha(t * (HALF + closeAmount * HALF)));
        SizedFont glyph = Fonts.MEDIUM.getFont(6.0f);
        ctx.drawText(glyph, CLOSE_GLYPH, closeX + (CLOSE_SIZE - glyph.width(CLOSE_GLYPH)) * HALF,
                closeY + (CLOSE_SIZE - glyph.height()) * HALF + HALF,
                theme.getWhite().mulAlpha(t * (0.6f + closeAmount * 0.4f)));

        SizedFont label = Fonts.MEDIUM.getFont(6.0f);
        boolean settingsHovered = MathUtil.isHovered(mx, my, settingsButtonX, closeY,
                settingsButtonWidth, CLOSE_SIZE);
        float settingsAmount = settingsHover.update(settingsHovered);
        String caption = settingsOpen ? EDITOR_LABEL : SETTINGS_LABEL;
        ctx.drawSurface(SurfaceKind.CONTROL, settingsButtonX, closeY, settingsButtonWidth,
                CLOSE_SIZE, RadiusFactory.pill(CLOSE_SIZE),
                (settingsOpen ? theme.getColor() : theme.getForegroundColor())
                        .mulAlpha(t * (HALF + settingsAmount * HALF)));
        ctx.drawText(label, caption, settingsButtonX + (settingsButtonWidth - label.width(caption)) * HALF,
                closeY + (CLOSE_SIZE - label.height()) * HALF + HALF,
                theme.getWhite().mulAlpha(t * (0.75f + settingsAmount * 0.25f)));

        // The status chip is right-aligned against the settings toggle, with the standard button
        // gap between them.
        renderStatusChip(ctx, theme, t, settingsButtonX - BUTTON_GAP);
    }

    /**
     * When the manager is idle, the keyboard shortcuts are shown instead of a chip. Otherwise the
     * chip width is text width + 2 × padding + dot + gap, and it grows leftwards from rightX.
     */
    private void renderStatusChip(RenderContext ctx, Theme theme, float t, float rightX) {
        SizedFont font = Fonts.MEDIUM.getFont(6.0f);
        ReplayStatus status = ReplayManager.getInstance().status();
        if (!status.active()) {
            ctx.drawText(font, SHORTCUTS,
                    rightX - font.width(SHORTCUTS), panelY + TITLE_Y + (CLOSE_SIZE - font.height()) * HALF,
                    theme.getGrayLight().mulAlpha(t * DIM_ALPHA));
            return;
        }
        // Each status kind gets its own caption. Example: an export at progress 0.426 shows
        // "Exporting 43%".
        String label = switch (status.kind()) {
            case RECORDING -> RECORDING_PREFIX + elapsedOf(status);
            case EXPORTING -> EXPORT_PREFIX + Math.round(status.progress() * PERCENT_SCALE) + PERCENT;
            case TUNING -> status.label();
            default -> SAVING_LABEL;
        };
        // Recording uses the warning colour and a pulsing dot. The pulse is 0.55 + 0.45 × |sin(ms
        // / 700)|, so it ranges from 0.55 to 1.0 and repeats about every 2.2 s.
        boolean recording = status.kind() == ReplayStatus.Kind.RECORDING;
        Color accent = recording ? HudStyle.gaugeBad() : theme.getColor();
        float chipWidth = font.width(label) + CHIP_PAD * 2 + DOT_SIZE + DOT_GAP;
        float chipX = rightX - chipWidth;
        float chipY = panelY + TITLE_Y + (CLOSE_SIZE - CHIP_HEIGHT) * HALF;
        ctx.drawRoundedRect(chipX, chipY, chipWidth, CHIP_HEIGHT, RadiusFactory.pill(CHIP_HEIGHT),
                accent.mulAlpha(t * 0.18f));
        // The recording dot pulses; every other state shows it solid
        float pulse = recording
                ? PULSE_MIN + 0.45f * (float) Math.abs(Math.sin(System.currentTimeMillis() / PULSE_PERIOD_MS))
                : 1.0f;
        ctx.drawRoundedRect(chipX + CHIP_PAD, chipY + (CHIP_HEIGHT - DOT_SIZE) * HALF, DOT_SIZE, DOT_SIZE,
                RadiusFactory.pill(DOT_SIZE), accent.mulAlpha(t * pulse));
        ctx.drawText(font, label, chipX + CHIP_PAD + DOT_SIZE + DOT_GAP,
                chipY + (CHIP_HEIGHT - font.height()) * HALF + 0.5f, theme.getWhite().mulAlpha(t));
    }

    /**
     * Returns the part of the status label after its first space, or the whole label when it has
     * no space. Example: a label "abc 1:05" yields "1:05".
     */
    private static String elapsedOf(ReplayStatus status) {
        String value = status.label();
        int sep = value.indexOf(' ');
        return sep < 0 ? value : value.substring(sep + 1);
    }

    /**
     * The clip list sits in a scroll region of rows 30 px tall with 3 px gaps. Only rows that
     * overlap the visible band are drawn, and the clip is popped before the scroll bar is drawn.
     */
    private void renderList(RenderContext ctx, Theme theme, float t, float mx, float my) {
        SizedFont name = Fonts.MEDIUM.getFont(7.0f);
        SizedFont meta = Fonts.MEDIUM.getFont(6.0f);
        float visible = listBottom - listTop;
        // With no clips, the scroll bar is still measured with zero range, so its hit testing
        // reflects the empty list.
        if (clips.isEmpty()) {
            listBar.measure(listX + LIST_WIDTH - SCROLLBAR_WIDTH, listTop, SCROLLBAR_WIDTH, visible, 0.0f, 0.0f);
            renderEmptyList(ctx, theme, t, name, meta);
            return;
        }
        // The last row has no gap after it. Example: 12 clips give 12 × 33 − 3 = 393 px of
        // content, and the scroll range is whatever exceeds the visible height.
        float total = clips.size() * (ROW_HEIGHT + ROW_GAP) - ROW_GAP;
        float maxScroll = Math.max(0.0f, total - visible);
        listScroll.setMax(maxScroll);
        listScroll.update();
        float offset = (float) listScroll.getValue();

        // The highlight spring only gets a new target while a selection is listed. When nothing is
        // selected, it keeps its last y as its alpha fades out.
        int active = indexOf(selected);
        if (active >= 0) {
            selectionY.update(listTop + active * (ROW_HEIGHT + ROW_GAP) - offset);
        }
        // The highlight's alpha rises toward 1 while a listed clip is selected and falls toward 0
        // otherwise.
        float highlight = selectionAlpha.update(active >= 0);
        // An edge fade appears only on sides where more content is scrolled away: top when offset
        // > 0, bottom when offset < maxScroll.
        ctx.clipScroll(listX, listTop, listX + LIST_WIDTH, listBottom,
                offset > 0.0f ? ClipStack.edgeFade() : 0.0f,
                offset < maxScroll ? ClipStack.edgeFade() : 0.0f);
        if (highlight > 0.0f) {
            float highlightY = selectionY.value();
            ctx.drawSurface(SurfaceKind.ROW, listX, highlightY, LIST_WIDTH, ROW_HEIGHT,
                    RadiusFactory.all(RadiusRole.ROW), theme.getColor().mulAlpha(t * highlight * SELECTION_ALPHA));
            ctx.drawRoundedRect(listX + ACCENT_BAR_INSET / 2.0f, highlightY + ACCENT_BAR_INSET,
                    ACCENT_BAR_WIDTH, ROW_HEIGHT - ACCENT_BAR_INSET * 2.0f, RadiusFactory.pill(ACCENT_BAR_WIDTH),
                    theme.getColor().mulAlpha(t * highlight));
        }
        for (int i = 0; i < clips.size(); i++) {
            ClipInfo clip = clips.get(i);
            float cy = listTop + i * (ROW_HEIGHT + ROW_GAP) - offset;
            // Rows lying fully above or below the visible band are skipped without drawing.
            if (cy + ROW_HEIGHT < listTop || cy > listBottom) {
                continue;
            }
            // Hover also requires the pointer to be inside the list band, so a row clipped off the
            // top or bottom cannot be hovered through the header or the panel edge.
            boolean hovered = MathUtil.isHovered(mx, my, listX, cy, LIST_WIDTH, ROW_HEIGHT)
                    && my >= listTop && my <= listBottom;
            float hover = hoverSpring(clip).update(hovered);
            boolean isSelected = selected != null && selected.path().equals(clip.path());

            // Rows enter one after another as the panel opens. Row i waits 0.055 × i of the
            // transition, capped at 0.4. Example: at t = 0.5, row 3 has progress (0.5 − 0.165) /
            // 0.835 ≈ 0.40 and still slides in from about 8.4 px left.
            float order = Math.min(i * ROW_STAGGER, ROW_STAGGER_MAX);
            float rowProgress = Mth.clamp((t - order) / (1.0f - order), 0.0f, 1.0f);
            float entryOffset = (1.0f - rowProgress) * ROW_SLIDE;
            float rowX = listX - entryOffset;
            float rowAlpha = t * rowProgress;

            // The selected row gets no plate of its own, because the animated highlight drawn
            // beforehand stands in for it.
            if (!isSelected) {
                ctx.drawSurface(SurfaceKind.ROW, rowX, cy, LIST_WIDTH, ROW_HEIGHT,
                        RadiusFactory.all(RadiusRole.ROW),
                        theme.getForegroundGray().mulAlpha(rowAlpha * (0.5f + hover * 0.45f)));
            }
            float textX = rowX + TEXT_INSET + hover * HOVER_LIFT + (isSelected ? 3.0f : 0.0f);
            ctx.drawText(name, ClipLibrary.label(clip.createdEpochMillis()), textX, cy + 6.0f,
                    theme.getWhite().mulAlpha(rowAlpha * (isSelected ? 1.0f : 0.82f + hover * 0.18f)));
            String sub = ReplayManager.elapsed(clip.durationMillis()) + SEPARATOR
                    + String.format(Locale.ROOT, "%.0f", clip.sizeBytes() / BYTES_PER_MEGABYTE) + SIZE_SUFFIX;
            float subY = cy + 6.0f + name.height() + 2.0f;
            ctx.drawText(meta, sub, textX, subY,
                    (isSelected ? theme.getColor() : theme.getGrayLight()).mulAlpha(rowAlpha));
            // A small accent dot after the size line marks clips that contain audio.
            if (clip.hasAudio()) {
                float dotX = textX + meta.width(sub) + DOT_GAP;
                ctx.drawRoundedRect(dotX, subY + (meta.height() - 2.5f) * HALF,
                        2.5f, 2.5f, RadiusFactory.pill(DOT_SIZE), theme.getColor().mulAlpha(rowAlpha));
            }
        }
        ctx.popClip();
        // The bar is measured after drawing so that it and pressScrollBar use this frame's range
        // and offset.
        listBar.measure(listX + LIST_WIDTH - SCROLLBAR_WIDTH, listTop, SCROLLBAR_WIDTH, visible, maxScroll, offset);
        listBar.render(ctx, theme, t, mx, my, listScroll.isSettled());
    }

    /**
     * The empty state shows a pulsing logo, a title and a centred hint, placed about a third of
     * the way down the list column.
     */
    private void renderEmptyList(RenderContext ctx, Theme theme, float t, SizedFont name, SizedFont meta) {
        float pulse = PULSE_MIN + 0.45f * (float) Math.abs(Math.sin(System.currentTimeMillis() / GLOSS_PERIOD_MS));
        float cx = listX + LIST_WIDTH * HALF;
        float cy = listTop + (listBottom - listTop) * 0.32f;
        ShapeRenderer.drawRoundedTexture(ctx.pose(), Evolution.id(LOGO_TEXTURE), cx - LOGO_SIZE * HALF, cy,
                LOGO_SIZE, LOGO_SIZE, RadiusFactory.uniform(RadiusRole.CARD.ordinal() + 1.0f),
                Color.WHITE.mulAlpha(t * pulse * 0.6f));
        ctx.drawText(name, EMPTY_TITLE, cx - name.width(EMPTY_TITLE) * HALF,
                cy + LOGO_SIZE + LOGO_GAP, theme.getWhite().mulAlpha(t));
        drawWrapped(ctx, meta, EMPTY_HINT, listX, cy + LOGO_SIZE + LOGO_GAP + name.height() + 3.0f,
                LIST_WIDTH, theme.getGrayLight().mulAlpha(t * 0.6f), true);
    }

    /**
     * Greedy word wrap that adds words to a line until the next one would exceed maxWidth. A
     * single word wider than maxWidth stays on its own line unbroken. The return value is the
     * total height used, so callers can advance their y.
     */
    private float drawWrapped(RenderContext ctx, SizedFont font, String text, float x, float y,
                              float maxWidth, Color color, boolean centered) {
        StringBuilder line = new StringBuilder();
        float cy = y;
        for (String word : text.split(" ")) {
            String trial = line.isEmpty() ? word : line + " " + word;
            // The non-empty check keeps a first over-wide word from producing an empty line.
            if (font.width(trial) > maxWidth && !line.isEmpty()) {
                cy = drawWrappedLine(ctx, font, line.toString(), x, cy, maxWidth, color, centered);
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(trial);
            }
        }
        if (!line.isEmpty()) {
            cy = drawWrappedLine(ctx, font, line.toString(), x, cy, maxWidth, color, centered);
        }
        // Each line advances by the font height plus 1.5 px. Example: two lines of a 6 px-tall
        // font return 15.
        return cy - y;
    }

    /**
     * Draws one wrapped line, centred within maxWidth when asked, and returns the y of the next
     * line.
     */
    private float drawWrappedLine(RenderContext ctx, SizedFont font, String text, float x, float y,
                                  float maxWidth, Color color, boolean centered) {
        float left = centered ? (maxWidth - font.width(text)) * HALF : 0.0f;
        ctx.drawText(font, text, x + left, y, color);
        return y + font.height() + 1.5f;
    }

    /**
     * The editor draws the preview frame fitted inside its box, then the timeline and the action
     * buttons. With no preview, only a centred message is drawn, and the timeline and buttons are
     * skipped.
     */
    private void renderEditor(RenderContext ctx, Theme theme, float t, float mx, float my) {
        CornerRadii rounding = RadiusFactory.all(RadiusRole.CARD);
        ctx.drawSurface(SurfaceKind.CONTROL, contentX, previewY, contentWidth, previewHeight,
                rounding, theme.getForegroundColor().mulAlpha(t * DIM_ALPHA));

        SizedFont hint = Fonts.MEDIUM.getFont(7.0f);
        // With no clips, the hint is shown. With clips but no preview (a failed open or nothing
        // selected), Loading is shown.
        if (preview == null) {
            String message = clips.isEmpty() ? EMPTY_HINT : LOADING;
            ctx.drawText(hint, message, contentX + (contentWidth - hint.width(message)) * HALF,
                    previewY + previewHeight * HALF - hint.height() * HALF, theme.getGrayLight().mulAlpha(t * DIM_ALPHA));
            return;
        }

        Identifier frameTexture = preview.frameTexture();
        // The fade only moves toward 1 once a frame texture exists. Until then the frame stays
        // invisible, while the timeline and buttons still draw.
        float loaded = previewFade.update(frameTexture != null);
        if (frameTexture != null) {
            // The frame is letterboxed to keep its aspect ratio. Example: 1920 × 1080 (1.778) in a
            // 395 × 219 box (1.804) is height-bound, giving about 389.3 × 219, centred with about
            // 2.85 px on each side.
            float frameRatio = (float) preview.width() / preview.height();
            float hostRatio = contentWidth / previewHeight;
            float fittedWidth = frameRatio > hostRatio ? contentWidth : previewHeight * frameRatio;
            float fittedHeight = frameRatio > hostRatio ? contentWidth / frameRatio : previewHeight;
            float drawX = contentX + (contentWidth - fittedWidth) * HALF;
            float drawY = previewY + (previewHeight - fittedHeight) * HALF;
            ShapeRenderer.drawRoundedTexture(ctx.pose(), frameTexture, drawX, drawY, fittedWidth, fittedHeight,
                    rounding, Color.WHITE.mulAlpha(t * loaded));
            ShapeRenderer.drawRoundedBorder(ctx.pose(), drawX, drawY, fittedWidth, fittedHeight,
                    HudMetrics.borderRim(), rounding, theme.getWhite().mulAlpha(t * loaded * PREVIEW_BORDER_ALPHA));
            // The play overlay covers only the fitted frame, not the letterboxed margins.
            renderPlayOverlay(ctx, theme, t * loaded, mx, my, drawX, drawY, fittedWidth, fittedHeight);
        }
        renderTimeline(ctx, theme, t, mx, my);
        renderButtons(ctx, theme, t, mx, my);
    }

    /**
     * Draws a round play or pause badge in the middle of the frame while hovered. It grows from
     * 85% to full size as its hover spring rises, and it is skipped entirely when the hover is
     * near zero.
     */
    private void renderPlayOverlay(RenderContext ctx, Theme theme, float t, float mx, float my,
                                   float areaX, float areaY, float areaWidth, float areaHeight) {
        boolean hovered = MathUtil.isHovered(mx, my, areaX, areaY, areaWidth, areaHeight);
        float hover = overlayHover.update(hovered);
        if (hover <= CLOSE_EPSILON) {
            return;
        }
        float diameter = OVERLAY_SIZE * (0.85f + hover * 0.15f);
        float cx = areaX + areaWidth * HALF;
        float cy = areaY + areaHeight * HALF;
        ctx.drawRoundedRect(cx - diameter * HALF, cy - diameter * HALF, diameter, diameter,
                RadiusFactory.pill(diameter), Color.BLACK.mulAlpha(t * hover * OVERLAY_ALPHA));
        ShapeRenderer.drawRoundedBorder(ctx.pose(), cx - diameter * HALF, cy - diameter * HALF, diameter, diameter,
                HudMetrics.borderRim(), RadiusFactory.pill(diameter), theme.getWhite().mulAlpha(t * hover * OVERLAY_ALPHA));
        float icon = diameter * OVERLAY_ICON_RATIO;
        ShapeRenderer.drawRoundedTexture(ctx.pose(),
                Evolution.id(playing ? PAUSE_TEXTURE : PLAY_TEXTURE),
                cx - icon * HALF, cy - icon * HALF, icon, icon, CornerRadii.ZERO,
                Color.WHITE.mulAlpha(t * hover));
    }

    /**
     * Draws the timeline, including thumbnails, dimmed regions outside the trim, the trim edges,
     * the handles, a hover scrub line, the playhead and the time captions. The hover band reaches
     * 4 px above and below the bar, matching clickedTimeline.
     */
    private void renderTimeline(RenderContext ctx, Theme theme, float t, float mx, float my) {
        CornerRadii rounding = RadiusFactory.all(RadiusRole.CONTROL);
        boolean hovered = MathUtil.isHovered(mx, my, contentX,
                timelineY - TIMELINE_MARGIN, contentWidth, TIMELINE_HEIGHT + TIMELINE_MARGIN * 2.0f);
        float hot = timelineHover.update(hovered || drag != Drag.NONE);
        ctx.drawSurface(SurfaceKind.CONTROL, contentX, timelineY, contentWidth, TIMELINE_HEIGHT,
                rounding, theme.getForegroundColor().mulAlpha(t));

        // Thumbnails are skipped until the preview supplies a strip texture. The trim, playhead
        // and captions still draw over the plain bar.
        Identifier strip = preview.stripTexture();
        if (strip != null) {
            int thumbs = preview.thumbnailCount();
            float thumbWidth = contentWidth / thumbs;
            float cellAspect = thumbWidth / TIMELINE_HEIGHT;
            float videoAspect = (float) preview.width() / preview.height();
            // The strip is treated as thumbs equal-width cells side by side, and each cell is
            // cropped to fill its slot without stretching. Example: 10 thumbs over 395 px give
            // 39.5 × 32 slots (aspect about 1.23). For 16:9 video, scaleU ≈ 0.69 and scaleV = 1,
            // so each cell is cropped horizontally.
            float scaleU = Math.min(1.0f, cellAspect / videoAspect);
            float scaleV = Math.min(1.0f, videoAspect / cellAspect);
            // halfU is half the cropped width in strip UV units, and padV trims equally from the
            // top and bottom of the strip.
            float halfU = scaleU / (2.0f * thumbs);
            float padV = (1.0f - scaleV) * HALF;
            ctx.pushClipBounds(contentX, timelineY, contentX + contentWidth, timelineY + TIMELINE_HEIGHT);
            for (int i = 0; i < thumbs; i++) {
                // Each slot samples around the centre of its own cell. Example: with 10 thumbs,
                // slot 0 uses u from about 0.015 to 0.085.
                float center = (i + HALF) / thumbs;
                ctx.drawRoundedTextureWithUV(strip, contentX + i * thumbWidth, timelineY, thumbWidth,
                        TIMELINE_HEIGHT, CornerRadii.ZERO, Color.WHITE.mulAlpha(t),
                        center - halfU, padV, center + halfU, 1.0f - padV);
            }
            ctx.popClip();
        }

        // Trim points are stored as frame indices and converted to milliseconds before being
        // mapped to x.
        float inX = timeToX(preview.positionMillis(inFrame));
        float outX = timeToX(preview.positionMillis(outFrame));
        Color dim = Color.BLACK.mulAlpha(t * DIM_ALPHA);
        // The areas before the in point and after the out point are darkened. The widths are
        // floored at 0 so a handle at an edge draws nothing.
        ctx.drawRoundedRect(contentX, timelineY, Math.max(0.0f, inX - contentX), TIMELINE_HEIGHT, rounding, dim);
        ctx.drawRoundedRect(outX, timelineY, Math.max(0.0f, contentX + contentWidth - outX), TIMELINE_HEIGHT, rounding, dim);

        Color accent = theme.getColor().mulAlpha(t);
        float selectionWidth = Math.max(0.0f, outX - inX);
        ctx.drawRoundedRect(inX, timelineY - 1.0f, selectionWidth, 1.5f, CornerRadii.ZERO, accent.mulAlpha(0.7f));
        ctx.drawRoundedRect(inX, timelineY + TIMELINE_HEIGHT - 0.5f, selectionWidth, 1.5f, CornerRadii.ZERO, accent.mulAlpha(0.7f));

        // A handle highlights while it is being dragged, or while the pointer is within the 6 px
        // grab distance and over the timeline.
        boolean inActive = drag == Drag.IN || Math.abs(mx - inX) <= HANDLE_GRAB && hovered;
        boolean outActive = drag == Drag.OUT || Math.abs(mx - outX) <= HANDLE_GRAB && hovered;
        drawHandle(ctx, inX, inHandle.update(inActive), t, accent);
        drawHandle(ctx, outX, outHandle.update(outActive), t, accent);

        // The scrub line only follows the pointer while nothing is being dragged.
        if (hot > CLOSE_EPSILON && drag == Drag.NONE && hovered) {
            float tickX = Mth.clamp(mx, contentX, contentX + contentWidth);
            ctx.drawRoundedRect(tickX - 0.5f, timelineY, 1.0f, TIMELINE_HEIGHT,
                    CornerRadii.ZERO, theme.getWhite().mulAlpha(t * hot * SCRUB_ALPHA));
        }

        // The playhead is drawn as a thin bar overshooting the timeline by 2 px on each side, with
        // a round knob at its top.
        float playhead = timeToX(playheadMillis);
        ctx.drawRoundedRect(playhead - PLAYHEAD_WIDTH * HALF, timelineY - 2.0f,
                PLAYHEAD_WIDTH, TIMELINE_HEIGHT + 4.0f,
                RadiusFactory.pill(PLAYHEAD_WIDTH), theme.getWhite().mulAlpha(t));
        ctx.drawRoundedRect(playhead - PLAYHEAD_KNOB * HALF, timelineY - 2.0f - PLAYHEAD_KNOB * HALF,
                PLAYHEAD_KNOB, PLAYHEAD_KNOB, RadiusFactory.pill(PLAYHEAD_KNOB), theme.getWhite().mulAlpha(t));

        SizedFont caption = Fonts.MEDIUM.getFont(6.0f);
        String position = ReplayManager.elapsed(playheadMillis) + TIME_SEPARATOR
                + ReplayManager.elapsed(preview.durationMillis());
        // The trim duration is the out position minus the in position, both measured at frame
        // starts.
        String duration = TRIM_PREFIX
                + ReplayManager.elapsed(preview.positionMillis(outFrame) - preview.positionMillis(inFrame));
        float captionY = timelineY - caption.height() - TIME_GAP;
        ctx.drawText(caption, position, contentX, captionY, theme.getWhite().mulAlpha(t));
        ctx.drawText(caption, duration, contentX + caption.width(position) + SEPARATOR_GAP,
                captionY, accent);

        renderVolume(ctx, theme, t, mx, my, captionY, caption);
    }

    /**
     * Draws the preview volume slider right-aligned on the caption line, and stores its x and
     * centre y for clickedVolume and updateVolume. The hover area includes the vol label.
     */
    private void renderVolume(RenderContext ctx, Theme theme, float t, float mx, float my,
                              float baseline, SizedFont font) {
        volumeX = contentX + contentWidth - VOLUME_WIDTH;
        volumeY = baseline + font.height() * HALF;
        float labelWidth = font.width(VOLUME_LABEL);
        // The hit box is 12 px tall and centred on the track's centre line.
        boolean hovered = MathUtil.isHovered(mx, my, volumeX - labelWidth - VOLUME_LABEL_GAP,
                volumeY - VOLUME_HIT_HEIGHT / 2.0f, VOLUME_WIDTH + labelWidth + VOLUME_LABEL_GAP, VOLUME_HIT_HEIGHT);
        float hot = volumeHover.update(hovered || drag == Drag.VOLUME);
        float gain = ReplayModule.INSTANCE.previewGain();

        ctx.drawText(font, VOLUME_LABEL, volumeX - labelWidth - VOLUME_LABEL_GAP, baseline,
                theme.getGrayLight().mulAlpha(t * (DIM_ALPHA + hot * (1.0f - DIM_ALPHA))));
        ctx.drawRoundedRect(volumeX, volumeY - VOLUME_TRACK / 2.0f, VOLUME_WIDTH, VOLUME_TRACK,
                RadiusFactory.pill(VOLUME_TRACK), theme.getWhite().mulAlpha(t * 0.16f));
        ctx.drawRoundedRect(volumeX, volumeY - VOLUME_TRACK / 2.0f, VOLUME_WIDTH * gain, VOLUME_TRACK,
                RadiusFactory.pill(VOLUME_TRACK), theme.getColor().mulAlpha(t));
        float knob = VOLUME_KNOB * (0.85f + hot * 0.15f);
        ctx.drawRoundedRect(volumeX + VOLUME_WIDTH * gain - knob / 2.0f, volumeY - knob / 2.0f,
                knob, knob, RadiusFactory.pill(knob), theme.getWhite().mulAlpha(t));
    }

    /**
     * Converts the pointer x into a 0 to 100 volume setting. Example: with a 52 px track, a
     * pointer 13 px past its left end stores 25.
     */
    private void updateVolume(double mx) {
        float ratio = Mth.clamp((float) ((mx - volumeX) / VOLUME_WIDTH), 0.0f, 1.0f);
        // The new value is written to the module setting, and the preview gain is then read back
        // from the module.
        ReplayModule.INSTANCE.previewVolume.setCurrent(Math.round(ratio * PERCENT_SCALE));
        // Audio gain is pushed to the preview only during playback. A paused preview picks up the
        // gain on the next playAudio call in setPlaying.
        if (preview != null && playing) {
            preview.setAudioGain(ReplayModule.INSTANCE.previewGain());
        }
    }

    /**
     * Draws one trim handle as a pill. It widens from 3.5 to 5.5 px and overshoots the bar by 1.5
     * to 3 px as its hover rises.
     */
    private void drawHandle(RenderContext ctx, float x, float hover, float t, Color color) {
        float width = HANDLE_WIDTH + (HANDLE_HOVER_WIDTH - HANDLE_WIDTH) * hover;
        float grip = HANDLE_OVERSHOOT * (0.5f + hover * 0.5f);
        ctx.drawRoundedRect(x - width * HALF, timelineY - grip,
                width, TIMELINE_HEIGHT + grip * 2.0f, RadiusFactory.pill(width), color.mulAlpha(t));
    }

    /**
     * Draws the five action buttons, each scaled about its own centre by its press spring. Export
     * is always filled with the accent colour, and Delete turns red while armed.
     */
    private void renderButtons(RenderContext ctx, Theme theme, float t, float mx, float my) {
        SizedFont label = Fonts.MEDIUM.getFont(6.5f);
        for (int i = 0; i < BUTTON_COUNT; i++) {
            boolean hovered = MathUtil.isHovered(mx, my, buttonX[i], buttonY, buttonWidth[i], BUTTON_HEIGHT);
            float hover = buttonHover[i].update(hovered);
            // A held button targets PRESS_SCALE; every other button returns to full size.
            float press = buttonPress[i].update(i == pressedButton ? PRESS_SCALE : 1.0f);

            boolean primary = i == BUTTON_EXPORT;
            boolean dangerous = i == BUTTON_DELETE && deleteArmed();
            float centerX = buttonX[i] + buttonWidth[i] * HALF;
            float centerY = buttonY + BUTTON_HEIGHT * HALF;
            // The translate, scale, translate sequence scales the button about its centre. The
            // matrix is pushed and popped per button so the scale does not carry over.
            ctx.pose().pushMatrix();
            ctx.pose().translate(centerX, centerY);
            ctx.pose().scale(press, press);
            ctx.pose().translate(-centerX, -centerY);

            CornerRadii rounding = RadiusFactory.all(RadiusRole.ROW);
            Color fill = dangerous ? HudStyle.gaugeBad()
                    : primary ? theme.getColor() : theme.getForegroundColor();
            // Filled buttons stay nearly opaque and brighten slightly on hover. Plain buttons go
            // from 50% to 95%.
            float fillAlpha = primary || dangerous ? 0.85f + hover * 0.15f : 0.5f + hover * 0.45f;
            ctx.drawSurface(SurfaceKind.CONTROL, buttonX[i], buttonY, buttonWidth[i], BUTTON_HEIGHT,
                    rounding, fill.mulAlpha(t * fillAlpha));
            if (!primary && !dangerous) {
                ShapeRenderer.drawRoundedBorder(ctx.pose(), buttonX[i], buttonY, buttonWidth[i], BUTTON_HEIGHT,
                        HudMetrics.borderRim(), rounding, theme.getWhite().mulAlpha(t * (0.08f + hover * 0.12f)));
            } else {
                ctx.drawRoundedRect(buttonX[i], buttonY, buttonWidth[i], BUTTON_HEIGHT, rounding,
                        CornerColors.of(Color.WHITE.mulAlpha(t * hover * 0.14f), Color.WHITE.mulAlpha(0.0f),
                                Color.WHITE.mulAlpha(t * hover * 0.14f), Color.WHITE.mulAlpha(0.0f)));
            }

            String caption = buttonLabels[i];
            float textWidth = label.width(caption);
            float iconSize = i == BUTTON_PLAY ? label.height() : 0.0f;
            float iconGap = iconSize > 0.0f ? DOT_GAP : 0.0f;
            // Icon and text are centred together as one group. Example: text 20 px wide plus a 6
            // px icon and a 4 px gap make 30 px, so the text starts at centerX − 5 and the icon at
            // centerX − 15.
            float captionX = centerX - (textWidth + iconSize + iconGap) * HALF + iconSize + iconGap;
            if (iconSize > 0.0f) {
                ShapeRenderer.drawRoundedTexture(ctx.pose(),
                        Evolution.id(playing ? PAUSE_TEXTURE : PLAY_TEXTURE),
                        captionX - iconSize - iconGap, centerY - iconSize * HALF,
                        iconSize, iconSize, CornerRadii.ZERO,
                        theme.getWhite().mulAlpha(t * (0.75f + hover * 0.25f)));
            }
            ctx.drawText(label, caption, captionX, centerY - label.height() * HALF + 0.5f,
                    theme.getWhite().mulAlpha(t * (0.8f + hover * 0.2f)));
            ctx.pose().popMatrix();
        }
    }

    /**
     * Lays out the module settings in two scrollable columns spanning from the preview top to the
     * bottom of the buttons. Colours blend toward a muted palette while the module is disabled.
     */
    private void renderSettings(RenderContext ctx, Theme theme, float t, float mx, float my) {
        ReplayModule module = ReplayModule.INSTANCE;
        float active = moduleEnabled.update(module.isEnabled());
        float top = previewY;
        float bottom = buttonY + BUTTON_HEIGHT;
        float height = bottom - top;
        ctx.drawSurface(SurfaceKind.CONTROL, contentX, top, contentWidth, height,
                RadiusFactory.all(RadiusRole.CARD), theme.getForegroundColor().mulAlpha(t * DIM_ALPHA));

        // Each column gets an equal share of the width left after the side insets and the gap
        // between columns.
        float paneWidth = (contentWidth - SETTINGS_INSET * 2.0f - SETTINGS_COLUMN_GAP) / SETTINGS_COLUMNS;
        float content = 0.0f;
        for (List<SettingSection> column : settingColumns) {
            content = Math.max(content, columnHeight(column));
        }
        // The scroll range uses the taller column plus 12 px of padding at the top and bottom.
        float maxScroll = Math.max(0.0f, content + SETTINGS_TOP_PAD * 2.0f - height);
        settingsScroll.setMax(maxScroll);
        settingsScroll.update();
        float offset = (float) settingsScroll.getValue();

        // Row colours fade between the disabled and enabled palette with the module state
        int accentRgba = Color.getRGBWithAlpha(Color.mixRGB(theme.getGray().getRGB(),
                theme.getColor().getRGB(), active, 1.0f), t);
        int labelRgba = Color.getRGBWithAlpha(Color.mixRGB(theme.getGrayLight().getRGB(),
                theme.getWhite().getRGB(), active, 1.0f), t);
        int mutedRgba = Color.getRGBWithAlpha(Color.mixRGB(theme.getWhiteGray().getRGB(),
                theme.getGrayLight().getRGB(), active, 1.0f), t);

        SizedFont heading = Fonts.MEDIUM.getFont(6.0f);
        // Pointer positions are passed to the rows only while the pointer is inside the pane, so
        // rows clipped under the edge fade cannot be hovered.
        boolean inside = my >= top && my <= bottom && mx >= contentX && mx <= contentX + contentWidth;
        float rowMx = inside ? mx : -MISSED_POINTER;
        float rowMy = inside ? my : -MISSED_POINTER;
        ctx.clipScroll(contentX, top, contentX + contentWidth, bottom,
                offset > 0.0f ? ClipStack.edgeFade() : 0.0f,
                offset < maxScroll ? ClipStack.edgeFade() : 0.0f);
        for (int column = 0; column < settingColumns.size(); column++) {
            float paneX = contentX + SETTINGS_INSET + column * (paneWidth + SETTINGS_COLUMN_GAP);
            float cy = top + SETTINGS_TOP_PAD - offset;
            for (SettingSection section : settingColumns.get(column)) {
                // Sections whose settings are all hidden or have no row are skipped entirely,
                // title included.
                if (!sectionVisible(section)) {
                    continue;
                }
                ctx.drawText(heading, section.title(), paneX, cy + (SECTION_TITLE_HEIGHT - heading.height()) * HALF,
                        theme.getWhite().mulAlpha(t * SECTION_TITLE_ALPHA));
                float ruleX = paneX + heading.width(section.title()) + SECTION_RULE_GAP;
                ctx.drawRoundedRect(ruleX, cy + SECTION_TITLE_HEIGHT / 2.0f, paneWidth - (ruleX - paneX), SECTION_RULE_HEIGHT,
                        RadiusFactory.all(RadiusRole.HAIRLINE), theme.getWhite().mulAlpha(t * SECTION_RULE_ALPHA));
                float ry = cy + SECTION_TITLE_HEIGHT + SETTINGS_ROW_GAP;
                for (Setting setting : section.settings()) {
                    SettingRow widget = settingLookup.get(setting);
                    if (widget == null || !settingVisible(setting)) {
                        continue;
                    }
                    float rowHeight = widget.getHeight();
                    // Rows outside the visible band are skipped when drawing, but their height
                    // still advances ry.
                    if (ry + rowHeight >= top && ry <= bottom) {
                        widget.render(ctx, rowMx, rowMy, paneX, ry, paneWidth, t, active,
                                accentRgba, labelRgba, mutedRgba, theme);
                    }
                    // ry advances for every visible row, even those not drawn, so positions stay
                    // consistent with columnHeight.
                    ry += rowHeight + SETTINGS_ROW_GAP;
                }
                // The note is fetched each frame, so it follows current setting values. A null
                // note draws nothing.
                String noteText = section.note().get();
                if (noteText != null) {
                    ry += drawWrapped(ctx, Fonts.MEDIUM.getFont(5.5f), noteText, paneX, ry,
                            paneWidth, HudStyle.gaugeWarn().mulAlpha(t * 0.8f), false);
                }
                cy = ry + SECTION_GAP;
            }
        }
        ctx.popClip();

        // A hint is drawn over the bottom of the pane while the module is off.
        if (!module.isEnabled()) {
            SizedFont use = Fonts.MEDIUM.getFont(6.0f);
            ctx.drawText(use, SETTINGS_EMPTY, contentX + (contentWidth - use.width(SETTINGS_EMPTY)) * HALF,
                    bottom - use.height() - SETTINGS_INSET, theme.getGrayLight().mulAlpha(t * DIM_ALPHA));
        }

        settingsBar.measure(contentX + contentWidth - SCROLLBAR_WIDTH - SETTINGS_BAR_INSET, top,
                SCROLLBAR_WIDTH, height, maxScroll, offset);
        settingsBar.render(ctx, theme, t, mx, my, settingsScroll.isSettled());
    }

    /**
     * Estimates a column's height for the scroll range using the same rules as renderSettings.
     * Each note is counted as two lines of the note font, and the gap after the last section is
     * removed.
     */
    private float columnHeight(List<SettingSection> column) {
        float height = 0.0f;
        for (SettingSection section : column) {
            if (!sectionVisible(section)) {
                continue;
            }
            height += SECTION_TITLE_HEIGHT + SETTINGS_ROW_GAP;
            for (Setting setting : section.settings()) {
                SettingRow widget = settingLookup.get(setting);
                if (widget != null && settingVisible(setting)) {
                    height += widget.getHeight() + SETTINGS_ROW_GAP;
                }
            }
            if (section.note().get() != null) {
                height += Fonts.MEDIUM.getFont(5.5f).height() * 2.0f;
            }
            height += SECTION_GAP;
        }
        // Floored at zero, so an empty column does not turn the trailing gap subtraction negative.
        return Math.max(0.0f, height - SECTION_GAP);
    }

    /**
     * A section is shown if at least one of its settings has a row and is currently visible.
     */
    private boolean sectionVisible(SettingSection section) {
        for (Setting setting : section.settings()) {
            if (settingLookup.containsKey(setting) && settingVisible(setting)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws a thin full-width progress bar along the bottom of the panel while the manager is
     * exporting, with a gloss highlight sweeping across the filled part.
     */
    private void renderExportProgress(RenderContext ctx, Theme theme, float t) {
        ReplayManager manager = ReplayManager.getInstance();
        if (!manager.isExporting()) {
            return;
        }
        float progress = Mth.clamp(manager.exportProgress(), 0.0f, 1.0f);
        float x = panelX + PADDING;
        float width = panelWidth - PADDING * 2.0f;
        float height = PROGRESS_HEIGHT;
        float y = panelY + panelHeight - PROGRESS_HEIGHT - 3.0f;
        CornerRadii bar = RadiusFactory.pill(height);
        ctx.drawRoundedRect(x, y, width, height, bar, theme.getWhite().mulAlpha(t * 0.12f));
        // The filled part is never narrower than its height, so the pill still shows at 0%
        // progress.
        float filled = Math.max(height, width * progress);
        ctx.drawRoundedRect(x, y, filled, height, bar, theme.getColor().mulAlpha(t));
        // The sweep position repeats every 1400 ms. Example: at a time of 700 ms into the period,
        // it is 0.5.
        float sweep = (float) (System.currentTimeMillis() % GLOSS_PERIOD_MS / GLOSS_PERIOD_MS);
        ctx.drawGlossSweep(x, y, filled, height, bar, sweep, GLOSS_SIGMA,
                Color.WHITE.mulAlpha(t * GLOSS_ALPHA));
    }

    /**
     * Creates a hover spring the first time a clip's path is seen.
     */
    private Spring hoverSpring(ClipInfo clip) {
        return rowHover.computeIfAbsent(clip.path(), ignored -> HoverPlates.spring());
    }

    /**
     * Finds the list index of a clip by path rather than by identity, so a ClipInfo from before a
     * reload still matches. Returns -1 for null or unlisted clips.
     */
    private int indexOf(ClipInfo target) {
        if (target == null) {
            return -1;
        }
        for (int i = 0; i < clips.size(); i++) {
            if (clips.get(i).path().equals(target.path())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Called once per render. It measures time since the last frame, moves the playhead while
     * playing, loops at the out point and asks the preview for the frame under the playhead.
     */
    private void advancePlayback() {
        long now = System.nanoTime();
        // Time is measured even when there is no preview, so the first frame after opening one
        // does not jump by the idle time.
        long elapsed = lastAdvanceNanos == 0L ? 0L : (now - lastAdvanceNanos) / NANOS_PER_MILLI;
        lastAdvanceNanos = now;
        if (preview == null) {
            return;
        }
        if (playing) {
            long outMillis = preview.positionMillis(outFrame);
            if (preview.hasAudio()) {
                // With audio, the audio position drives the playhead so picture and sound stay
                // together. Negative positions are clamped to 0.
                playheadMillis = Math.max(0L, preview.audioPositionMillis());
            } else {
                // Without audio, real elapsed time is added, capped at 250 ms per frame.
                playheadMillis += Math.min(elapsed, MAX_STEP_MILLIS);
            }
            // Reaching the out point wraps the playhead back to the in point and seeks the audio
            // there, so playback loops within the trim.
            if (playheadMillis >= outMillis) {
                playheadMillis = preview.positionMillis(inFrame);
                preview.seekAudio(playheadMillis);
            }
        }
        // A frame is requested every render, playing or not, so seeks and drags also update the
        // picture.
        preview.request(preview.indexAtMillis(playheadMillis));
    }

    /**
     * Changes the playing flag and starts or pauses preview audio to match. Audio starts at the
     * current playhead with the module's preview gain. Calls that do not change the state are
     * ignored.
     */
    private void setPlaying(boolean next) {
        if (playing == next) {
            return;
        }
        playing = next;
        // Without a preview, only the flag changes.
        if (preview == null) {
            return;
        }
        if (playing) {
            preview.playAudio(playheadMillis, ReplayModule.INSTANCE.previewGain());
        } else {
            preview.pauseAudio();
        }
    }

    /**
     * Builds one row per supported module setting, then arranges them into two fixed columns of
     * titled sections. Only the Audio section has a note supplier.
     */
    private void buildSettings() {
        // The guard makes this a one-time build per screen instance, even across repeated init
        // calls.
        if (!settingWidgets.isEmpty()) {
            return;
        }
        for (Setting setting : ReplayModule.INSTANCE.getSettings()) {
            SettingRow widget = widgetOf(setting);
            if (widget == null) {
                continue;
            }
            settingModels.add(setting);
            settingWidgets.add(widget);
            settingLookup.put(setting, widget);
        }
        ReplayModule module = ReplayModule.INSTANCE;
        // Settings listed here without a row (for example key binds) are left out by the
        // settingLookup checks when drawing.
        settingColumns.add(List.of(
                new SettingSection(SECTION_CAPTURE, List.of(module.resolution, module.framerate, module.autoTune)),
                new SettingSection(SECTION_BUFFER, List.of(
                        module.instantReplay, module.bufferSeconds, module.memoryLimit, module.storageLimit))));
        settingColumns.add(List.of(
                new SettingSection(SECTION_AUDIO, List.of(
                        module.gameAudio, module.gameAudioSource, module.microphone, module.microphoneSource),
                        ClipEditorScreen::audioNote),
                new SettingSection(SECTION_OUTPUT, List.of(
                        module.quality, module.exportFramerate, module.autoExport, module.openEditor))));
    }

    /**
     * Maps a setting type to its row widget. Key binds and any unknown types get no row and are
     * skipped by buildSettings.
     */
    private static SettingRow widgetOf(Setting setting) {
        if (setting instanceof KeyBindSetting) {
            return null;
        }
        if (setting instanceof NumberSetting number) {
            return new SliderRow(number);
        }
        if (setting instanceof ModeSetting mode) {
            return new DropdownRow(mode);
        }
        if (setting instanceof BooleanSetting toggle) {
            return new ToggleRow(toggle);
        }
        if (setting instanceof ButtonSetting button) {
            return new ActionButtonRow(button);
        }
        return null;
    }

    /**
     * Supplies the Audio section's warning. It returns null when game audio is off, the
     * no-loopback note when no game audio device is found, and the same-device note when game
     * audio and an enabled microphone share one device.
     */
    private static String audioNote() {
        String note = null;
        ReplayModule module = ReplayModule.INSTANCE;
        if (!module.gameAudio.isEnabled()) {
            return null;
        }
        String source = module.gameAudioDevice();
        if (source == null) {
            return NOTE_NO_LOOPBACK;
        }
        // The device string is compared with the microphone device only while the microphone is
        // enabled. Otherwise no note is shown.
        if (source.equals(module.microphoneDevice()) && module.microphone.isEnabled()) {
            note = NOTE_SAME_DEVICE;
        }
        return note;
    }

    /**
     * Hides settings that depend on a toggle that is off. Example: the buffer length and memory
     * limit appear only while instant replay is on. All other settings are always visible.
     */
    private boolean settingVisible(Setting setting) {
        ReplayModule module = ReplayModule.INSTANCE;
        if (setting == module.bufferSeconds || setting == module.memoryLimit) {
            return module.instantReplay.isEnabled();
        }
        if (setting == module.gameAudioSource) {
            return module.gameAudio.isEnabled();
        }
        if (setting == module.microphoneSource) {
            return module.microphone.isEnabled();
        }
        return true;
    }

    /**
     * Reloads the clip list from the library and drops all per-row hover springs. The clip the
     * manager is currently writing is left out.
     */
    private void reloadLibrary() {
        clips.clear();
        rowHover.clear();
        Path active = ReplayManager.getInstance().activeClipPath();
        for (ClipInfo clip : ReplayManager.getInstance().library().list()) {
            // A null active path means nothing is being written, so every clip is listed.
            if (active == null || !active.equals(clip.path())) {
                clips.add(clip);
            }
        }
    }

    /**
     * Returns the listed clip with the same path as target, falling back to the first clip, or
     * null when the list is empty.
     */
    private ClipInfo match(ClipInfo target) {
        for (ClipInfo clip : clips) {
            if (clip.path().equals(target.path())) {
                return clip;
            }
        }
        return clips.isEmpty() ? null : clips.getFirst();
    }

    /**
     * Switches the editor to another clip. It closes the old preview, resets the playhead, play
     * state and delete arming, then opens a new preview and sets the trim to cover all frames.
     */
    private void select(ClipInfo clip) {
        closePreview();
        selected = clip;
        playing = false;
        playheadMillis = 0L;
        deleteArmedAt = 0L;
        // Jumping to 0 instead of animating down makes the new clip's frame fade in from
        // transparent.
        previewFade.jumpTo(0.0f);
        try {
            preview = new ClipPreview(clip);
        } catch (IOException exception) {
            EvoLog.error(LogCategory.MEDIA, OPEN_FAILURE, exception);
            preview = null;
            selected = null;
            return;
        }
        inFrame = 0;
        // The out point is the last frame. For a preview reporting no frames it is clamped to 0.
        outFrame = Math.max(0, preview.frameCount() - 1);
    }

    /**
     * Pauses audio before closing, then clears the field so later calls do nothing.
     */
    private void closePreview() {
        if (preview != null) {
            preview.pauseAudio();
            preview.close();
            preview = null;
        }
    }

    /**
     * Maps a time to an x on the timeline. Example: 5000 ms of a 20000 ms clip with a 395 px bar
     * gives contentX + 98.75. With no preview or zero duration, it returns contentX.
     */
    private float timeToX(long millis) {
        long total = preview == null ? 0L : preview.durationMillis();
        float ratio = total <= 0L ? 0.0f : Mth.clamp((float) millis / total, 0.0f, 1.0f);
        return contentX + contentWidth * ratio;
    }

    /**
     * The inverse of timeToX, clamped to the bar. Example: x = contentX + 98.75 on a 395 px bar
     * over 20000 ms gives 5000. With no preview it returns 0.
     */
    private long xToTime(double mx) {
        long total = preview == null ? 0L : preview.durationMillis();
        float ratio = contentWidth <= 0.0f ? 0.0f : Mth.clamp((float) ((mx - contentX) / contentWidth), 0.0f, 1.0f);
        return (long) (total * ratio);
    }

    /**
     * The settings scroll bar only takes presses while settings are open. The list bar takes them
     * in either view.
     */
    private boolean pressScrollBar(double mouseX, double mouseY) {
        return listBar.press(mouseX, mouseY) || settingsOpen && settingsBar.press(mouseX, mouseY);
    }

    /**
     * Delete stays armed for 3000 ms after the first press, then disarms itself without any other
     * call.
     */
    private boolean deleteArmed() {
        return deleteArmedAt != 0L && System.currentTimeMillis() - deleteArmedAt < DELETE_CONFIRM_MILLIS;
    }

    /**
     * Only left clicks are handled, and only while the transition allows input. Hit tests run in
     * priority order: scroll bars, close, settings toggle, then the active pane. A click landing
     * outside the panel starts closing.
     */
    @Override
    public void onMouseClicked(double mouseX, double mouseY, MouseButton button) {
        // frame.isInteractive gates all clicks, so presses during the open or close animation are
        // ignored.
        if (!frame.isInteractive() || button.getButtonIndex() != 0) return;
        mouseX = frame.toLocalX(mouseX);
        mouseY = frame.toLocalY(mouseY);
        // Scroll bars come first so that grabbing a bar does not also select the row beneath it.
        if (pressScrollBar(mouseX, mouseY)) {
            return;
        }
        float closeX = panelX + panelWidth - PADDING - CLOSE_SIZE;
        float closeY = panelY + TITLE_Y - 1.0f;
        if (MathUtil.isHovered(mouseX, mouseY, closeX, closeY, CLOSE_SIZE, CLOSE_SIZE)) {
            startClose();
            return;
        }
        if (MathUtil.isHovered(mouseX, mouseY, settingsButtonX, closeY, settingsButtonWidth, CLOSE_SIZE)) {
            settingsOpen = !settingsOpen;
            playClick();
            return;
        }
        // In settings mode, clicks over the settings pane or the list are consumed. The editor's
        // timeline, volume and buttons are not reachable.
        if (settingsOpen) {
            if (clickedSettings(mouseX, mouseY, button) || clickedList(mouseX, mouseY)) {
                return;
            }
            // A click inside the panel that hits nothing is ignored. Only clicks outside the panel
            // close it.
            if (!MathUtil.isHovered(mouseX, mouseY, panelX, panelY, panelWidth, panelHeight)) {
                startClose();
            }
            return;
        }
        if (clickedList(mouseX, mouseY) || clickedVolume(mouseX, mouseY)
                || clickedTimeline(mouseX, mouseY) || clickedButton(mouseX, mouseY)
                || clickedPreview(mouseX, mouseY)) {
            return;
        }
        if (!MathUtil.isHovered(mouseX, mouseY, panelX, panelY, panelWidth, panelHeight)) {
            startClose();
        }
    }

    /**
     * Forwards a click inside the settings pane to every visible row, and each row decides whether
     * it was hit. Any click inside the pane counts as handled.
     */
    private boolean clickedSettings(double mouseX, double mouseY, MouseButton button) {
        if (!MathUtil.isHovered(mouseX, mouseY, contentX, previewY, contentWidth, buttonY + BUTTON_HEIGHT - previewY)) {
            return false;
        }
        for (int i = 0; i < settingWidgets.size(); i++) {
            if (settingVisible(settingModels.get(i))) {
                settingWidgets.get(i).onMouseClicked(mouseX, mouseY, button);
            }
        }
        return true;
    }

    /**
     * Clicking the preview area toggles playback, with the click sound.
     */
    private boolean clickedPreview(double mouseX, double mouseY) {
        if (preview != null && MathUtil.isHovered(mouseX, mouseY, contentX, previewY, contentWidth, previewHeight)) {
            setPlaying(!playing);
            playClick();
            return true;
        }
        return false;
    }

    /**
     * Selects the clicked row unless it is already selected. Clicks in the list band between or
     * below rows are still consumed, so they never fall through.
     */
    private boolean clickedList(double mouseX, double mouseY) {
        if (!MathUtil.isHovered(mouseX, mouseY, listX, listTop, LIST_WIDTH, listBottom - listTop)) {
            return false;
        }
        float offset = (float) listScroll.getValue();
        for (int i = 0; i < clips.size(); i++) {
            float cy = listTop + i * (ROW_HEIGHT + ROW_GAP) - offset;
            if (MathUtil.isHovered(mouseX, mouseY, listX, cy, LIST_WIDTH, ROW_HEIGHT)) {
                ClipInfo clip = clips.get(i);
                if (selected == null || !selected.path().equals(clip.path())) {
                    select(clip);
                    playClick();
                }
                return true;
            }
        }
        return true;
    }

    /**
     * The press area extends one knob width past each end of the track, so the ends are easy to
     * grab. A press starts a volume drag and sets the volume at once.
     */
    private boolean clickedVolume(double mouseX, double mouseY) {
        if (preview != null && MathUtil.isHovered(mouseX, mouseY, volumeX - VOLUME_KNOB,
                volumeY - VOLUME_HIT_HEIGHT / 2.0f, VOLUME_WIDTH + VOLUME_KNOB * 2.0f, VOLUME_HIT_HEIGHT)) {
            drag = Drag.VOLUME;
            updateVolume(mouseX);
            return true;
        }
        return false;
    }

    /**
     * A press within 6 px of a trim handle starts dragging that handle. Otherwise the press seeks
     * and starts a playhead drag.
     */
    private boolean clickedTimeline(double mouseX, double mouseY) {
        if (preview != null && MathUtil.isHovered(mouseX, mouseY, contentX,
                timelineY - TIMELINE_MARGIN, contentWidth, TIMELINE_HEIGHT + TIMELINE_MARGIN * 2.0f)) {
            float inX = timeToX(preview.positionMillis(inFrame));
            float outX = timeToX(preview.positionMillis(outFrame));
            // The in handle is tested first, so when the two handles are closer than the grab
            // distance, the in handle wins.
            if (Math.abs(mouseX - inX) <= HANDLE_GRAB) {
                drag = Drag.IN;
            } else if (Math.abs(mouseX - outX) <= HANDLE_GRAB) {
                drag = Drag.OUT;
            } else {
                drag = Drag.PLAYHEAD;
                seek(xToTime(mouseX));
            }
            return true;
        }
        return false;
    }

    /**
     * Marks the button as pressed for its shrink animation and runs its action right away, on
     * press rather than on release.
     */
    private boolean clickedButton(double mouseX, double mouseY) {
        for (int i = 0; i < BUTTON_COUNT; i++) {
            if (MathUtil.isHovered(mouseX, mouseY, buttonX[i], buttonY, buttonWidth[i], BUTTON_HEIGHT)) {
                pressedButton = i;
                activate(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the action for a button index and always plays the click sound, even when the action
     * has nothing to do.
     */
    private void activate(int index) {
        playClick();
        switch (index) {
            case BUTTON_PLAY -> setPlaying(preview != null && !playing);
            case BUTTON_EXPORT -> exportSelection();
            case BUTTON_SAVE_AS -> exportSelectionAs();
            case BUTTON_FOLDER -> Util.getPlatform().openPath(ReplayManager.getInstance().library().root());
            case BUTTON_DELETE -> deleteSelection();
            default -> {
            }
        }
    }

    /**
     * Hands the selected clip and the trim frames to the manager. It does nothing without both a
     * selection and an open preview.
     */
    private void exportSelection() {
        if (selected == null || preview == null) {
            return;
        }
        ReplayManager.getInstance().export(selected, inFrame, outFrame);
    }

    /**
     * Like Export, but through the manager's exportAs. In fullscreen it falls back to a plain
     * export.
     */
    private void exportSelectionAs() {
        if (selected == null || preview == null) {
            return;
        }
        if (mc.getWindow().isFullscreen()) {
            exportSelection();
            return;
        }
        ReplayManager.getInstance().exportAs(selected, inFrame, outFrame);
    }

    /**
     * Two-step delete: the first call arms, and a second call within 3000 ms removes the clip. The
     * list is then reloaded, and the first remaining clip is selected if there is one.
     */
    private void deleteSelection() {
        if (selected == null) {
            return;
        }
        // An expired arming counts as unarmed, so a late second press arms again instead of
        // deleting.
        if (!deleteArmed()) {
            deleteArmedAt = System.currentTimeMillis();
            return;
        }
        deleteArmedAt = 0L;
        ClipInfo target = selected;
        // The preview is closed and the selection cleared before the library delete, so nothing on
        // this screen still refers to the removed clip.
        closePreview();
        selected = null;
        ReplayManager.getInstance().library().delete(target);
        reloadLibrary();
        if (!clips.isEmpty()) {
            select(clips.getFirst());
        }
    }

    /**
     * Clamps the time to the range 0 to the clip duration and moves preview audio there. Without a
     * preview, only the lower bound applies.
     */
    private void seek(long millis) {
        playheadMillis = Math.max(0L, millis);
        if (preview != null) {
            playheadMillis = Math.min(playheadMillis, preview.durationMillis());
            preview.seekAudio(playheadMillis);
        }
    }

    /**
     * Drags are routed to a scroll bar being dragged, then to settings rows while that view is
     * open, and otherwise to whatever the press started in the Drag state.
     */
    @Override
    public void onMouseDragged(double mouseX, double mouseY, MouseButton button, double deltaX, double deltaY) {
        mouseX = frame.toLocalX(mouseX);
        mouseY = frame.toLocalY(mouseY);
        // ScrollBar.dragTo is negated before it reaches the smooth scroll.
        if (listBar.isDragging()) {
            listScroll.jumpTo(-listBar.dragTo(mouseY));
            return;
        }
        if (settingsBar.isDragging()) {
            settingsScroll.jumpTo(-settingsBar.dragTo(mouseY));
            return;
        }
        // While settings are open, every drag goes to the visible rows, and the editor drag state
        // is not used.
        if (settingsOpen) {
            for (int i = 0; i < settingWidgets.size(); i++) {
                if (settingVisible(settingModels.get(i))) {
                    settingWidgets.get(i).onMouseDragged(mouseX, mouseY, button, deltaX, deltaY);
                }
            }
            return;
        }
        // With no preview there is nothing to drag, which also covers a preview closed in the
        // middle of a drag.
        if (preview == null || drag == Drag.NONE) {
            return;
        }
        if (drag == Drag.VOLUME) {
            updateVolume(mouseX);
            return;
        }
        long hit = xToTime(mouseX);
        switch (drag) {
            case PLAYHEAD -> seek(hit);
            case IN -> {
                // The in point is clamped so it never passes the out point, and the playhead
                // follows the handle to show the new first frame.
                inFrame = Math.min(preview.indexAtMillis(hit), outFrame);
                seek(preview.positionMillis(inFrame));
            }
            // The out point is clamped so it never precedes the in point. The playhead stays where
            // it is.
            case OUT -> outFrame = Math.max(preview.indexAtMillis(hit), inFrame);
            default -> {
            }
        }
    }

    /**
     * Every release ends scroll-bar drags, timeline and volume drags, and the pressed button,
     * whichever view is showing.
     */
    @Override
    public void onMouseReleased(double mouseX, double mouseY, MouseButton button) {
        mouseX = frame.toLocalX(mouseX);
        mouseY = frame.toLocalY(mouseY);
        listBar.release();
        settingsBar.release();
        // Drag is cleared before the settings forwarding, so a release never leaves the editor
        // mid-drag.
        drag = Drag.NONE;
        pressedButton = -1;
        if (settingsOpen) {
            for (int i = 0; i < settingWidgets.size(); i++) {
                if (settingVisible(settingModels.get(i))) {
                    settingWidgets.get(i).onMouseReleased(mouseX, mouseY, button);
                }
            }
        }
    }

    /**
     * The wheel scrolls the settings pane while it is open and under the pointer, unless a row
     * handles the scroll first. Otherwise it scrolls the clip list. Scroll events are always
     * reported as handled.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double hAmount, double vAmount) {
        mouseX = frame.toLocalX(mouseX);
        mouseY = frame.toLocalY(mouseY);
        // This area check covers the same rectangle as clickedSettings.
        if (settingsOpen && MathUtil.isHovered(mouseX, mouseY, contentX, previewY,
                contentWidth, buttonY + BUTTON_HEIGHT - previewY)) {
            for (int i = 0; i < settingWidgets.size(); i++) {
                if (settingVisible(settingModels.get(i))
                        && settingWidgets.get(i).mouseScrolled(mouseX, mouseY, hAmount, vAmount)) {
                    return true;
                }
            }
            settingsScroll.scroll(vAmount);
            settingsBar.notifyScrolled();
            return true;
        }
        // Scrolling anywhere else, including over the editor, moves the clip list.
        listScroll.scroll(vAmount);
        listBar.notifyScrolled();
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While settings are open, all keys are consumed, so the editor shortcuts cannot fire
        // behind the pane.
        if (settingsOpen) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                settingsOpen = false;
                playClose();
                return true;
            }
            for (int i = 0; i < settingWidgets.size(); i++) {
                if (settingVisible(settingModels.get(i))
                        && settingWidgets.get(i).keyPressed(keyCode, scanCode, modifiers)) {
                    return true;
                }
            }
            // Keys that no row handles are still consumed while settings are open.
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            startClose();
            return true;
        }
        // Without a preview, every key other than Escape goes to the base screen.
        if (preview == null) {
            return super.keyPressed(keyCode, scanCode, modifiers);
        }
        boolean shift = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
        switch (keyCode) {
            case GLFW.GLFW_KEY_SPACE -> setPlaying(!playing);
            case GLFW.GLFW_KEY_I -> inFrame = Math.min(preview.indexAtMillis(playheadMillis), outFrame);
            case GLFW.GLFW_KEY_O -> outFrame = Math.max(preview.indexAtMillis(playheadMillis), inFrame);
            // Shift-arrows step by one second. Plain arrows step by one frame, as computed in
            // frameStep.
            case GLFW.GLFW_KEY_LEFT -> step(shift ? -SECOND_MILLIS : -frameStep());
            case GLFW.GLFW_KEY_RIGHT -> step(shift ? SECOND_MILLIS : frameStep());
            case GLFW.GLFW_KEY_ENTER -> exportSelection();
            case GLFW.GLFW_KEY_DELETE -> deleteSelection();
            default -> {
                return super.keyPressed(keyCode, scanCode, modifiers);
            }
        }
        return true;
    }

    /**
     * While settings are open, typed characters go to the first visible row that accepts them and
     * are otherwise swallowed.
     */
    @Override
    public boolean charTyped(char character, int modifiers) {
        if (settingsOpen) {
            for (int i = 0; i < settingWidgets.size(); i++) {
                if (settingVisible(settingModels.get(i))
                        && settingWidgets.get(i).charTyped(character, modifiers)) {
                    return true;
                }
            }
            return true;
        }
        return super.charTyped(character, modifiers);
    }

    /**
     * The length of one frame in whole milliseconds, never less than 1. Example: 30 fps gives 1000
     * / 30 = 33 ms. A rate of 0 is treated as 1, which gives a full second.
     */
    private long frameStep() {
        return preview == null ? SECOND_MILLIS : Math.max(1L, SECOND_MILLIS / Math.max(1, preview.framesPerSecond()));
    }

    /**
     * Stepping always pauses first, so the step is not overwritten by the next playback advance.
     */
    private void step(long millis) {
        setPlaying(false);
        seek(playheadMillis + millis);
    }

    /**
     * Starts the close animation once. It stops playback and plays the close sound. Repeated calls
     * while closing do nothing, and tick removes the screen when the animation ends.
     */
    private void startClose() {
        if (!frame.isClosing()) {
            frame.beginClose();
            setPlaying(false);
            playClose();
        }
    }

    /**
     * The click sound is skipped when no sound manager exists.
     */
    private void playClick() {
        if (Evolution.getInstance().getSoundManager() != null) {
            Evolution.getInstance().getSoundManager().playClick();
        }
    }

    private void playClose() {
        if (Evolution.getInstance().getSoundManager() != null) {
            Evolution.getInstance().getSoundManager().playClose();
        }
    }

    /**
     * A titled group of settings shown together in one settings column. The note supplier is
     * queried on every frame and returns null when there is nothing to show. The two-argument
     * constructor supplies a note that is always null.
     */
    private record SettingSection(String title, List<Setting> settings, Supplier<String> note) {
        SettingSection(String title, List<Setting> settings) {
            this(title, settings, () -> null);
        }
    }
}
