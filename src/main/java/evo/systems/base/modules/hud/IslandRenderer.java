/*
 * Draws a HUD watermark every frame: a rounded surface centred over the resting card, with a clock
 * on its left and fps and latency bars on its right, which can grow into a media player or a
 * navigation panel. render first pulls fresh media, replay and navigation state. It then lets
 * advance pick the card to show, a queued one from IslandCardQueue or else the resting card from
 * baseCard, steps its springs, and paints the surface, side readouts, cards and panel. Card swaps
 * cross-fade through swapSpring using current and outgoing, and bumpSpring briefly swells the
 * surface for transient cards. handleClick tests against the geometry render stored (pill hit box,
 * panel rectangle, button positions), so clicks act on the layout of the last drawn frame.
 */
package evo.systems.base.modules.hud;

import evo.Evolution;
import evo.render.CornerColors;
import evo.render.CornerRadii;
import evo.render.EvoGraphics;
import evo.render.RadiusFactory;
import evo.render.anim.Spring;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.SizedFont;
import evo.systems.base.media.ArtworkTexture;
import evo.systems.base.media.AudioSpectrum;
import evo.systems.base.media.MediaCommand;
import evo.systems.base.media.MediaService;
import evo.systems.base.media.MediaSnapshot;
import evo.systems.base.media.TimeFormat;
import evo.systems.base.media.lyrics.LyricsLookup;
import evo.systems.base.modules.impl.misc.InterfaceModule;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.TextRole;
import evo.systems.base.theme.Theme;
import evo.systems.replay.ReplayManager;
import evo.systems.replay.ReplayStatus;
import evo.util.color.Color;
import evo.util.math.MathUtil;

import java.time.LocalTime;

import lombok.Getter;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * Draws the top-center watermark as a single island surface whose content
 * swaps between cards: brand, media, recording, toggles, events and
 * navigation. A clock sits to its left and the fps and signal readouts to its
 * right. With lyrics enabled, a media card shows the current lyric line with
 * its sung part swept in.
 *
 * <p>The surface can also expand into a panel anchored to the pill: the
 * navigator's panel when it has one, otherwise a media player with artwork,
 * progress and transport buttons.
 */
public final class IslandRenderer {

    /**
     * Labels the brand card, and doubles as the artist line of the player panel when no track is
     * loaded.
     */
    private static final String BRAND_LABEL = "Evolution";
    private static final String LOGO_TEXTURE = "icons/logo.png";

    /** The player panel's artwork and transport icons. */
    private static final String NOTE_TEXTURE = "icons/media_note.png";
    private static final String PREVIOUS_TEXTURE = "icons/media_prev.png";
    private static final String PLAY_TEXTURE = "icons/media_play.png";
    private static final String PAUSE_TEXTURE = "icons/media_pause.png";
    private static final String NEXT_TEXTURE = "icons/media_next.png";

    /** Icon-font glyph drawn in front of the fps number. */
    private static final String FPS_GLYPH = "f";

    /**
     * One shared brand card, the last fallback of baseCard, so the surface always has a card to
     * show.
     */
    private static final IslandCard BRAND_CARD = IslandCard.brand(BRAND_LABEL);

    /** The bar height over this is the pill's corner radius. */
    private static final float PILL_DIVISOR = 2.0f;

    /**
     * Width and height of the leading icon slot in every card; cardWidth and drawCard both reserve
     * it, so card text always starts at inset plus this plus the gap.
     */
    private static final float ICON_SIZE = 10.0f;
    private static final float LOGO_RADIUS = 2.0f;
    private static final float ART_RADIUS = 2.5f;
    /**
     * OUTER_GAP separates the clock and the fps readout from the surface; RIGHT_PAD_EXTRA widens a
     * card's right padding; MIN_PILL_WIDTH floors cardWidth, so even a very short label yields a
     * pill 54 wide.
     */
    private static final float OUTER_GAP = 7.0f;
    private static final float RIGHT_PAD_EXTRA = 3.0f;
    private static final float MIN_PILL_WIDTH = 54.0f;

    /** Alpha of the accent wash at the left end of the surface. */
    private static final float WASH_ALPHA = 0.36f;
    /** How much of the pill width the wash may cover. */
    private static final float WASH_MAX_RATIO = 0.62f;
    /** Cap on the wash width as a multiple of the surface height. */
    private static final float WASH_MAX_SPAN = 3.2f;
    /**
     * Alpha of the white rim traced around the surface, further scaled by the caller's alpha.
     */
    private static final float RIM_ALPHA = 0.12f;

    /** Vertical drift as a card glides in or out, in logical pixels. */
    private static final float CONTENT_DRIFT = 3.0f;
    /** A card enters from this scale factor, not from zero. */
    private static final float CONTENT_MIN_SCALE = 0.8f;
    /** Below this alpha a card or the outgoing card is not worth drawing at all. */
    private static final float VISIBLE_EPSILON = 0.01f;
    /** The settled end of every 0-to-1 animation this renderer drives. */
    private static final float SETTLED = 1.0f;
    /**
     * Tension of backOut's overshoot: at progress 0.5 the curve already gives about 1.088, so
     * scales built from it pass their target before settling back.
     */
    private static final float BACK_OUT_TENSION = 1.70158f;

    // The toggle mark's stroke weight and tilt.
    private static final float MARK_THICKNESS = 1.1f;
    /**
     * Checks are drawn tilted by -45 degrees and crosses by +45, both turning about the disc
     * centre.
     */
    private static final float MARK_ROTATION_DEG = 45.0f;

    // A checkmark: a long and a short stroke meeting at the left end.
    private static final float CHECK_LONG_X = -2.4f;
    /**
     * Offsets are relative to the disc centre before rotation: the long stroke runs 4.8 to the
     * right from x -2.4, and the short stroke rises 2.6 from y -1.8, so the two share the left
     * edge at x -2.4.
     */
    private static final float CHECK_LONG_Y = 0.4f;
    private static final float CHECK_LONG_SPAN = 4.8f;
    private static final float CHECK_SHORT_Y = -1.8f;
    private static final float CHECK_SHORT_SPAN = 2.6f;

    // A cross: two bars meeting at their centres.
    private static final float CROSS_HALF = 2.6f;
    /**
     * Each cross bar spans 5.2 centred on the origin, from -2.6 to 2.6, so the two bars cross at
     * the disc centre.
     */
    private static final float CROSS_SPAN = 5.2f;

    /** A queued card waits at least this long after the last swap. */
    private static final long MIN_CARD_MS = 900L;
    /** The outgoing card fades over this share of the timeline. */
    private static final float SWAP_OUT_SHARE = 0.42f;
    /** Where the incoming card starts arriving, so the two overlap. */
    private static final float SWAP_IN_START = 0.30f;
    /** The outgoing card shrinks a little as it leaves, the counterpart to the enter scale. */
    private static final float OUTGOING_MIN_SCALE = 0.92f;
    /** How much the surface swells on every change: 0.07 means it reaches 1.07x. */
    private static final float BUMP_AMOUNT = 0.07f;
    /**
     * With BUMP_CURVE at 4, the factor 4p(1-p) peaks at one when p is 0.5, so the peak scale is
     * exactly 1 + BUMP_AMOUNT.
     */
    private static final float BUMP_CURVE = 4.0f;

    // Smoothstep's cubic coefficients.
    private static final float SMOOTH_RISE = 3.0f;
    /**
     * smoothstep evaluates x*x*(3 - 2x), giving 0 at 0, 0.5 at 0.5 and 1 at 1, with zero slope at
     * both ends.
     */
    private static final float SMOOTH_BEND = 2.0f;

    /** Key of the recording card. */
    private static final String RECORD_KEY = "record";
    /** The recording dot: a breathing circle while a take is live. */
    private static final float RECORD_DOT_SIZE = 6.5f;
    /**
     * A live dot's alpha swings between 0.35 and 1 following |sin(t / 520)|, which completes one
     * full swing about every 1634 ms.
     */
    private static final float RECORD_DOT_MIN_ALPHA = 0.35f;
    private static final double RECORD_PULSE_MS = 520.0;

    /** Four bars rising left to right. */
    private static final int SIGNAL_BARS = 4;
    /**
     * Bars are 1.5 wide with 1.2 gaps, so signalWidth is 9.6; heights grow by 1.5 from 2.4, giving
     * 2.4, 3.9, 5.4 and 6.9.
     */
    private static final float SIGNAL_BAR_WIDTH = 1.5f;
    private static final float SIGNAL_BAR_GAP = 1.2f;
    private static final float SIGNAL_BAR_RADIUS = 0.6f;
    private static final float SIGNAL_MIN_HEIGHT = 2.4f;
    private static final float SIGNAL_STEP = 1.5f;
    /**
     * Unearned bars stay at 26% of the readout color rather than vanishing, so the four-bar shape
     * always reads.
     */
    private static final float SIGNAL_DIM_ALPHA = 0.26f;
    /** Latency boundaries that earn each bar. */
    private static final int[] SIGNAL_THRESHOLDS = { 60, 130, 240 };

    // The watermark's own equalizer: evenly spaced bars next to the media text.
    private static final int EQ_BARS = 5;
    /**
     * Five 1.4-wide bars with 1.1 gaps make equalizerWidth 11.4; a bar's height runs from 1.6 at
     * level 0 to 8 at level 1.
     */
    private static final float EQ_BAR_WIDTH = 1.4f;
    private static final float EQ_BAR_GAP = 1.1f;
    private static final float EQ_MIN_HEIGHT = 1.6f;
    private static final float EQ_MAX_HEIGHT = 8.0f;
    /**
     * Each bar's sine is offset 1.05 radians from its neighbour's, so the synthetic bars never
     * move in step.
     */
    private static final float EQ_PHASE_STEP = 1.05f;
    /** A paused track still shows its bars, just quiet. */
    private static final float EQ_IDLE_ALPHA = 0.45f;
    /** Period of the synthetic envelope, in milliseconds. */
    private static final double EQ_PERIOD_MS = 260.0;
    /** Per-bar ceiling, so the middle bars move furthest. */
    private static final float[] EQ_ENVELOPE = { 0.42f, 0.74f, 1.0f, 0.78f, 0.5f };

    // Smoothed display levels: the bars attack quick and decay slow.
    private static final float EQ_VISUAL_RISE = 0.42f;
    /**
     * These are per-frame easing shares: a rising bar closes 42% of its gap each frame and a
     * falling one 16%. Rising from 0 toward 1 it reads 0.42 then 0.66; falling from 1 toward 0 it
     * reads 0.84 then 0.71.
     */
    private static final float EQ_VISUAL_FALL = 0.16f;

    /** The widest a media title may print. */
    private static final float MEDIA_TITLE_MAX_WIDTH = 74.0f;
    /**
     * Space between the media text and the equalizer; cardWidth and drawCard both count it, so the
     * measured and drawn layouts agree.
     */
    private static final float MEDIA_EQ_GAP = 5.0f;

    // Marks that no timed lyric line is on stage.
    private static final int NO_LYRIC = -1;

    /** The widest a lyric may make the pill. */
    private static final float LYRIC_MAX_WIDTH = 150.0f;
    /** Lyrics are looked up this far ahead of the playback position. */
    private static final long LYRIC_LEAD_MS = 150L;
    /** Fallback length of a line with no known end. */
    private static final long LYRIC_LAST_LINE_MS = 4000L;
    /** Sweep time per character of a line, with a floor below. */
    private static final float LYRIC_SWEEP_MS_PER_CHAR = 90.0f;
    /**
     * A line of 11 characters gets max(400, 990) = 990 ms; a line of 3 characters would get 270
     * and is raised to the 400 floor.
     */
    private static final float LYRIC_SWEEP_MIN_MS = 400.0f;
    /** Where the leading edge settles, as a share of the viewport. */
    private static final float LYRIC_FOCUS_RATIO = 0.6f;
    /** The in-place lyric rolls in; this is how long it takes end to end. */
    private static final float LYRIC_SWAP_MS = 720.0f;
    /** The line leaves faster than it arrives. */
    private static final float LYRIC_LEAVE_SPEED = 1.7f;
    /** The entering line brushes in once the old one is already moving out. */
    private static final float LYRIC_ENTER_DELAY = 0.14f;

    /** How often the fps readout is sampled. */
    private static final long FPS_SAMPLE_MS = 500L;
    private static final float FPS_ICON_GAP = 2.5f;
    /**
     * FPS_ICON_GAP sits between the fps glyph and its number; FPS_GAP sits between the fps number
     * and the signal bars.
     */
    private static final float FPS_GAP = 5.0f;

    /** The fps glyph sits quieter than the number it labels. */
    private static final float FPS_ICON_ALPHA = 0.7f;

    /**
     * Epoch milliseconds divided by this give the minute number that updateClock compares to
     * decide when to rebuild the text.
     */
    private static final long MINUTE_MS = 60_000L;
    private static final String CLOCK_SEPARATOR = ":";
    /** Zero pad for hours and minutes under ten. */
    private static final String CLOCK_LEADING_ZERO = "0";
    /**
     * padded prepends the zero below this limit, so 7 prints as 07 and 12 stays 12.
     */
    private static final int CLOCK_PAD_LIMIT = 10;

    /** The panel's three transport buttons, left to right. */
    private static final MediaCommand[] PLAYER_ACTIONS = {
            MediaCommand.PREVIOUS, MediaCommand.PLAY_PAUSE, MediaCommand.NEXT,
    };
    /**
     * The indices follow PLAYER_ACTIONS: 0 is previous, 1 is play or pause, and the remaining
     * index 2 is next, which buttonTexture and buttonSize rely on.
     */
    private static final int PLAYER_BUTTON_COUNT = PLAYER_ACTIONS.length;
    private static final int PREVIOUS_INDEX = 0;
    private static final int PLAY_PAUSE_INDEX = 1;

    /** Only the primary button clicks the surface. */
    private static final int LEFT_MOUSE_BUTTON = 0;
    /**
     * buttonIndexAt returns this when no button is under the pointer, and drawPlayerControls uses
     * it as the hovered index whenever the surface is not interactive.
     */
    private static final int NO_BUTTON = -1;

    /** Shown in the player panel when nothing is playing. */
    private static final String IDLE_TITLE = "Nothing playing";
    /**
     * Fallback text: an empty artist string prints UNKNOWN_ARTIST, and both time readouts print
     * ZERO_TIME when the track has no known progress.
     */
    private static final String UNKNOWN_ARTIST = "Unknown artist";
    private static final String ZERO_TIME = "0:00";
    private static final String REMAINING_PREFIX = "-";

    /** The panel widens with the title rather than holding one width for every song. */
    private static final float PANEL_MIN_WIDTH = 152.0f;
    /**
     * layoutPlayer clamps the panel's content width between these two bounds and adds PANEL_PAD on
     * every side. The artwork is at least 30 square, has 5 corners and sits 8 from the text.
     */
    private static final float PANEL_MAX_WIDTH = 208.0f;
    private static final float PANEL_PAD = 9.0f;
    private static final float PANEL_RADIUS = 11.0f;
    private static final float PANEL_ART_SIZE = 30.0f;
    private static final float PANEL_ART_RADIUS = 5.0f;
    private static final float PANEL_ART_GAP = 8.0f;

    /** The note glyph's size relative to the artwork placeholder. */
    private static final float PANEL_ART_NOTE_RATIO = 0.46f;
    /**
     * Vertical rhythm of the panel as layoutPlayer stacks it: title and artist 1.5 apart, then an
     * 8 gap, a 3-high progress bar, 2.5 down to the times, and 6 more to the button row.
     */
    private static final float PANEL_TITLE_GAP = 1.5f;
    private static final float PANEL_EQ_GAP = 6.0f;
    private static final float PANEL_ROW_GAP = 8.0f;
    private static final float PANEL_BAR_HEIGHT = 3.0f;
    private static final float PANEL_BAR_TIME_GAP = 2.5f;
    private static final float PANEL_CONTROLS_GAP = 6.0f;
    private static final float PANEL_BUTTON_SIZE = 15.0f;
    /**
     * Side buttons are 15 square with 11 between them; the middle one is 15 × 1.3 = 19.5, so the
     * whole row is 71.5 wide.
     */
    private static final float PANEL_BUTTON_GAP = 11.0f;
    /** The middle button is the one you reach for, so it is larger. */
    private static final float PANEL_MAIN_BUTTON_SCALE = 1.3f;

    /** A glyph sits a little inside the button rather than filling it edge to edge. */
    private static final float PANEL_ICON_RATIO = 0.52f;
    /**
     * Alpha multipliers for the panel's secondary elements, applied on top of the panel's fade
     * alpha.
     */
    private static final float PANEL_ARTIST_ALPHA = 0.58f;
    private static final float PANEL_TIME_ALPHA = 0.52f;
    private static final float PANEL_TRACK_ALPHA = 0.22f;
    /** The hovered button wears the theme color. */
    private static final float PANEL_HOVER_ALPHA = 0.20f;
    private static final float PANEL_ART_PLACEHOLDER_ALPHA = 0.14f;
    /** The panel content eases in from this scale. */
    private static final float PANEL_CONTENT_MIN_SCALE = 0.94f;
    /** The pill's content retires over the first stretch of the open, not the last. */
    private static final float PILL_FADE_SPAN = 0.34f;
    /**
     * Open-progress landmarks: the side readouts are gone at 0.5, the pill content at 0.34, and
     * panel content only starts at 0.44. Between 0.34 and 0.44 the surface morphs with neither
     * showing.
     */
    private static final float SIDE_FADE_SPAN = 0.5f;
    private static final float PANEL_FADE_START = 0.44f;
    /** Panel clicks count only once the expansion has passed this. */
    private static final float EXPAND_INTERACTIVE = 0.6f;

    /**
     * pillSpring eases the surface width toward the current card's width. swapSpring runs 0 to 1
     * across a card swap, bumpSpring across a transient card's swell, and expandSpring moves
     * between the pill (0) and the panel (1).
     */
    private final Spring pillSpring = Spring.transform(MotionRole.SETTLED, 0.0f);
    private final Spring swapSpring = Spring.layout(MotionRole.SLOW, SETTLED);
    private final Spring bumpSpring = Spring.layout(MotionRole.SLOW, SETTLED);
    private final Spring expandSpring = Spring.transform(MotionRole.SETTLED, 0.0f);

    /**
     * current is the card shown now; outgoing is the one fading out during a swap, and it is
     * cleared once swapSpring settles.
     */
    private IslandCard current = BRAND_CARD;
    private IslandCard outgoing;
    /** The outgoing card's alpha at the instant the swap began. */
    private float outgoingStrength;
    /**
     * lastSwapAt gates the queue to one swap per MIN_CARD_MS; expiresAt is when a non-persistent
     * current card gives way to the resting card.
     */
    private long lastSwapAt;
    private long expiresAt;
    /**
     * False until the first render, which snaps pillSpring to its target instead of growing the
     * pill from zero width.
     */
    private boolean primed;

    /**
     * The recording card and the status values it was built from, compared each frame so the card
     * is rebuilt only on a change.
     */
    private IslandCard recordCard;
    private String recordLabel = "";
    private ReplayStatus.Kind recordKind = ReplayStatus.Kind.NONE;

    /**
     * The media card with the key, title and play state it was built from. mediaSnapshot holds the
     * latest snapshot, which the panel and equalizer read even between card rebuilds.
     */
    private IslandCard mediaCard;
    private MediaSnapshot mediaSnapshot = MediaSnapshot.EMPTY;
    private String mediaKey = "";

    /**
     * The snapshot {@link #cachedTrackKey} was computed from. Compared by
     * identity, so the key is only rebuilt when a new snapshot arrives.
     */
    private MediaSnapshot trackKeySnapshot;
    private String cachedTrackKey = "";

    private String mediaLabel = "";
    private boolean mediaPlaying;

    /** Ease for the lyric's horizontal scroll toward the sung part. */
    private final Spring lyricScrollSpring = Spring.transform(MotionRole.MEDIUM, 0.0f);

    /**
     * The line the media card prints now, laid out with the label font; it is either the song
     * title or a timed lyric.
     */
    private LyricsLine lyricLine = LyricsLine.EMPTY;
    /** What the last in-place lyric change is leaving behind, drawn while it rolls out. */
    private LyricsLine lyricPrevLine = LyricsLine.EMPTY;
    /** Which track {@link #lyricLine} was built for, to tell a change of line from a change of song. */
    private String lyricTrackKey = "";
    /** The timestamped line on stage, so a repeated lyric is still a change. */
    private int lyricIndex = NO_LYRIC;
    /**
     * lyricSweep is the share of the current line already sung, 0 to 1. lyricPrevActive and
     * lyricPrevScroll record whether the departing line was timed and how far it was scrolled.
     * lyricSwapAt is when the last roll began; 0 means long settled.
     */
    private float lyricSweep = 1.0f;
    private boolean lyricPrevActive;
    private float lyricPrevScroll;
    private long lyricSwapAt;
    /** The text room the current media card gave the lyric on its last draw. */
    private float lyricViewWidth = LYRIC_MAX_WIDTH;

    /**
     * eqPlaySpring fades the bars between idle (0) and playing (1); eqVisualLevels holds each
     * bar's smoothed level; eqPlayProgress is that fade read back for drawEqualizer.
     */
    private final Spring eqPlaySpring = Spring.layout(MotionRole.MEDIUM, 0.0f);
    private final float[] eqVisualLevels = new float[EQ_BARS];
    private float eqPlayProgress;

    /**
     * Source of navigation cards; it also draws their pill, lays out their panel and handles
     * clicks in it.
     */
    private final NavigationCard navigator = new NavigationCard();
    /**
     * navigationPanelActive is refreshed on every render and chooses whether the expanded panel is
     * the navigator's or the media player. expanded is the open request that drives expandSpring.
     */
    private boolean navigationPanelActive;
    private boolean expanded;
    /**
     * Pill and panel rectangles from the last render, which handleClick uses to hit-test.
     */
    private float pillHitX;
    private float pillHitY;
    private float pillHitWidth;
    private float pillHitHeight;
    private float panelX;
    private float panelY;
    private float panelWidth;
    private float panelHeight;
    /**
     * Player panel layout cached by layoutPlayer for drawPlayer, its helpers and buttonIndexAt.
     */
    private float panelArtSize;
    private float panelTextX;
    private float panelTextWidth;
    private float panelBarY;
    private float panelTimeY;
    private float panelControlsCenterY;
    /**
     * clockMinute starts at -1 so the first render always builds the clock text; sampledFps starts
     * at -1 so the first fps sample always happens.
     */
    private long clockMinute = -1L;
    private String clockText = "";
    private long lastFpsSampleAt;
    private int sampledFps = -1;
    private String fpsText = "";

    /**
     * width is the resting layout width: clock, resting card, fps readout and signal bars with
     * their gaps. It is measured from baseCard, so transient cards do not shift it. height grows
     * from the bar height to the panel height as the panel opens.
     */
    @Getter
    private float width;
    @Getter
    private float height;
    @Getter
    private float visualX;
    @Getter
    private float visualY;
    /**
     * The visual fields bound everything drawn, side readouts included while at rest, and narrow
     * to the surface itself once fully open; the shape fields are the surface rectangle and corner
     * radius alone.
     */
    @Getter
    private float visualWidth;
    @Getter
    private float visualHeight;
    @Getter
    private float shapeX;
    @Getter
    private float shapeY;
    @Getter
    private float shapeWidth;
    @Getter
    private float shapeHeight;
    @Getter
    private float shapeRadius;

    /**
     * Advances every animation by one frame and paints the watermark at (x, y); alpha scales
     * everything drawn, and interactive enables hover and keeps the panel open.
     */
    public void render(EvoGraphics graphics, float x, float y, float mouseX, float mouseY,
                       boolean interactive, float alpha) {
        long now = System.currentTimeMillis();
        Theme theme = Evolution.getInstance().getThemeManager().getCurrentTheme();
        SizedFont labelStrongFont = HudMetrics.font(TextRole.LABEL_STRONG);
        SizedFont labelFont = HudMetrics.font(TextRole.LABEL);
        SizedFont numericFont = HudMetrics.font(TextRole.NUMERIC);
        SizedFont iconFont = HudStyle.iconFont();
        SizedFont titleFont = HudMetrics.font(TextRole.HEADING);
        SizedFont metaFont = HudMetrics.font(TextRole.CAPTION);
        SizedFont timeFont = HudMetrics.font(TextRole.MICRO);
        // These updates run before advance so that baseCard sees this frame's media, recording and
        // navigation cards.
        updateMedia();
        updateRecording();
        navigator.update(now);
        // Close a navigation panel that no longer has anything to show.
        if (expanded && navigationPanelActive && !navigator.hasPanel()) expanded = false;
        advance(now);
        updateClock(now);
        updateFps(now);
        updateEqualizer(now);

        float height = HudStyle.barHeight();
        float inset = HudStyle.pad();
        float gap = HudStyle.gap();
        // The pill follows the width of the card being shown, while the layout below is centred on
        // the resting card's width.
        float target = cardWidth(current, labelStrongFont, labelFont, inset, gap);
        if (!primed) {
            pillSpring.jumpTo(target);
            primed = true;
        }
        float surfaceWidth = pillSpring.update(target);

        // The clock sits left of the resting card, the fps and signal readouts
        // to its right; the pill is centred where the resting card would sit.
        float clockWidth = numericFont.width(clockText);
        float fpsGlyphWidth = iconFont.width(FPS_GLYPH);
        float fpsWidth = fpsGlyphWidth + FPS_ICON_GAP + numericFont.width(fpsText);
        float baseWidth = cardWidth(baseCard(), labelStrongFont, labelFont, inset, gap);
        // Example: a 24-wide clock and an 80-wide resting card put contentCenter at x + 24 + 7 +
        // 40 = x + 71, whatever width the pill is currently animating through.
        this.width = clockWidth + OUTER_GAP + baseWidth + OUTER_GAP + fpsWidth + FPS_GAP + signalWidth();
        float contentCenter = x + clockWidth + OUTER_GAP + baseWidth / 2.0f;
        float surfaceX = contentCenter - surfaceWidth / 2.0f;
        float surfaceY = y;
        // The hit box is the pill alone, not the expanded panel, so clicking the pill area toggles
        // the panel even while it is open.
        pillHitX = surfaceX;
        pillHitY = surfaceY;
        pillHitWidth = surfaceWidth;
        pillHitHeight = height;
        // The navigator's panel is used only while a navigation card is current. Otherwise the
        // player is laid out every frame, so its geometry is ready the moment the panel starts
        // opening.
        navigationPanelActive = current.kind() == IslandCard.Kind.NAVIGATION && navigator.hasPanel();
        if (navigationPanelActive) {
            navigator.layout(contentCenter, surfaceY, height);
            panelX = navigator.panelX();
            panelY = navigator.panelY();
            panelWidth = navigator.panelWidth();
            panelHeight = navigator.panelHeight();
        } else layoutPlayer(contentCenter, surfaceY, titleFont, metaFont, timeFont);
        // Losing interactivity closes the panel, since its buttons could no longer be clicked.
        if (expanded && !interactive) expanded = false;
        // The expansion may overshoot one for geometry; fades use the value capped at one.
        float opening = Math.max(expandSpring.update(expanded ? 1.0f : 0.0f), 0.0f);
        float openProgress = Math.min(opening, 1.0f);
        // Example: with a 16 bar and a 100 panel, openProgress 0.5 reports a height of 58.
        this.height = height + (panelHeight - height) * openProgress;

        // swapProgress runs from 0 to 1 after beginSwap; the incoming alpha stays 0 until 0.30,
        // and the outgoing alpha reaches 0 at 0.42.
        float swapProgress = Mth.clamp(swapSpring.update(SETTLED), 0.0f, 1.0f);
        float inStrength = incomingAlpha(swapProgress);
        float outStrength = outgoingAlpha(swapProgress);

        Color white = theme.getWhite();
        // With no outgoing card, accentOf returns the theme color, so the blend starts from there.
        Color accent = Color.lerp(accentOf(outgoing, theme), accentOf(current, theme), inStrength);
        // Size uses opening rather than openProgress, so a spring overshoot past one extrapolates
        // the surface slightly beyond the panel size.
        float renderedWidth = Mth.lerp(opening, surfaceWidth, panelWidth);
        float renderedHeight = Mth.lerp(opening, height, panelHeight);

        float shapeLeft = contentCenter - renderedWidth / 2.0f;
        float shapeRadius = Mth.lerp(openProgress, height / PILL_DIVISOR, PANEL_RADIUS);
        // The side readouts sit outside whichever is wider, the pill or the growing shape, so they
        // are pushed aside as it opens.
        float outerLeft = Math.min(surfaceX, shapeLeft);
        float outerRight = Math.max(surfaceX + surfaceWidth, shapeLeft + renderedWidth);
        float clockX = outerLeft - OUTER_GAP - clockWidth;
        float fpsX = outerRight + OUTER_GAP;
        float sideRight = fpsX + fpsWidth + FPS_GAP + signalWidth();
        // visualX and visualWidth slide from the full readout row at rest to the shape's own edges
        // when fully open.
        visualX = Mth.lerp(openProgress, clockX, shapeLeft);
        visualY = surfaceY;
        visualWidth = Mth.lerp(openProgress, sideRight, shapeLeft + renderedWidth) - visualX;
        visualHeight = renderedHeight;
        shapeX = shapeLeft;
        shapeY = surfaceY;
        shapeWidth = renderedWidth;
        shapeHeight = renderedHeight;
        this.shapeRadius = shapeRadius;

        // Example at openProgress 0.25: the side readouts are at 0.5 alpha, the pill content at
        // 0.26, and the panel content still at 0.
        float sideAlpha = Mth.clamp(1.0f - openProgress / SIDE_FADE_SPAN, 0.0f, 1.0f) * alpha;
        if (sideAlpha > VISIBLE_EPSILON) {
            // The clock and the fps number share this top edge, centred in the bar height.
            float readoutY = surfaceY + (height - numericFont.height()) / 2.0f;
            graphics.drawText(numericFont, clockText, clockX, readoutY, white.mulAlpha(sideAlpha));
            graphics.drawText(iconFont, FPS_GLYPH, fpsX, surfaceY + (height - iconFont.height()) / 2.0f,
                    white.mulAlpha(FPS_ICON_ALPHA * sideAlpha));
            graphics.drawText(numericFont, fpsText, fpsX + fpsGlyphWidth + FPS_ICON_GAP, readoutY,
                    white.mulAlpha(sideAlpha));
            drawSignal(graphics, fpsX + fpsWidth + FPS_GAP, surfaceY, height, white.mulAlpha(sideAlpha));
        }

        CornerRadii radii = RadiusFactory.uniform(shapeRadius);
        float pillAlpha = Mth.clamp((PILL_FADE_SPAN - openProgress) / PILL_FADE_SPAN, 0.0f, 1.0f) * alpha;
        float panelAlpha = Mth.clamp((openProgress - PANEL_FADE_START)
                / (1.0f - PANEL_FADE_START), 0.0f, 1.0f) * alpha;

        // The surface swells briefly around its centre after a transient swap.
        float pop = bumpScale();
        boolean popped = pop != 1.0f;
        // The matrix is pushed only when scaling, and popped further down under the same flag, so
        // the stack stays balanced.
        if (popped) {
            float popCenterY = surfaceY + renderedHeight / 2.0f;
            graphics.pose().pushMatrix();
            graphics.pose().translate(contentCenter, popCenterY);
            graphics.pose().scale(pop, pop);
            graphics.pose().translate(-contentCenter, -popCenterY);
        }

        // Layering: surface fill first, the accent wash over it, then the rim, all before any
        // content.
        HudStyle.surface(graphics, shapeLeft, surfaceY, renderedWidth, renderedHeight, radii,
                Color.WHITE.mulAlpha(alpha));
        drawAccentWash(graphics, shapeLeft, surfaceY, renderedWidth, renderedHeight, shapeRadius, accent, pillAlpha);
        ShapeRenderer.drawRoundedBorder(graphics.pose(), shapeLeft, surfaceY, renderedWidth, renderedHeight,
                HudMetrics.borderRim(), radii, white.mulAlpha(RIM_ALPHA * alpha));

        // Card and panel content stays inside the surface.
        graphics.pushClipBounds(shapeLeft, surfaceY, shapeLeft + renderedWidth, surfaceY + renderedHeight);
        // The outgoing card is drawn first, so the incoming card paints over it.
        if (pillAlpha > VISIBLE_EPSILON) {
            if (outStrength > VISIBLE_EPSILON) {
                // The outgoing card drifts up and shrinks while the incoming
                // one rises into place and pops to full size.
                float outDepth = SETTLED - outStrength / Math.max(outgoingStrength, VISIBLE_EPSILON);
                drawCard(graphics, outgoing, surfaceX, surfaceY, surfaceWidth, height, inset, gap,
                        outStrength * pillAlpha, -CONTENT_DRIFT * outDepth, Mth.lerp(outDepth, SETTLED, OUTGOING_MIN_SCALE),
                        theme, labelStrongFont, labelFont, now);
            }
            // Example: at inStrength 0.5 the card sits 1.5 below its place and is scaled 0.8 + 0.2
            // × backOut(0.5) ≈ 1.018, already past full size before it settles at 1.
            float inDepth = SETTLED - inStrength;
            drawCard(graphics, current, surfaceX, surfaceY, surfaceWidth, height, inset, gap,
                    inStrength * pillAlpha, CONTENT_DRIFT * inDepth, CONTENT_MIN_SCALE +
                            (SETTLED - CONTENT_MIN_SCALE) * backOut(inStrength),
                    theme, labelStrongFont, labelFont, now);
        }
        // Panel content is drawn inside the same clip, so it stays within the morphing shape.
        if (panelAlpha > VISIBLE_EPSILON) {
            if (navigationPanelActive) navigator.drawPanel(graphics, theme, panelAlpha, mouseX,
                    mouseY, interactive, now);
            else drawPlayer(graphics, theme, titleFont, metaFont, timeFont, panelAlpha, mouseX, mouseY,
                    interactive, now);
        }
        graphics.popClip();

        if (popped) graphics.pose().popMatrix();
        // Forget the outgoing card once the swap has settled.
        if (swapSpring.isSettled()) outgoing = null;
    }

    /** @return whether the click was consumed by the surface. */
    public boolean handleClick(double mouseX, double mouseY, int button) {
        if (button != LEFT_MOUSE_BUTTON) return false;
        // Panel controls respond only while the panel is open and expandSpring has passed 0.6. A
        // panel click the navigator does not consume, or a miss on the player buttons, falls
        // through to the checks below.
        if (expanded && expandSpring.value() >= EXPAND_INTERACTIVE) {
            if (navigationPanelActive) {
                if (navigator.handlePanelClick((float) mouseX, (float) mouseY)) return true;
            } else {
                int target = buttonIndexAt((float) mouseX, (float) mouseY);
                if (target >= 0) {
                    // The button index maps straight into PLAYER_ACTIONS.
                    MediaService.getInstance().dispatch(PLAYER_ACTIONS[target]);
                    return true;
                }
            }
        }
        // A click on the pill toggles the panel only when it is already open or has something to
        // open; otherwise the click is not consumed, for example over the brand or a recording
        // card alone.
        if (MathUtil.isHovered(mouseX, mouseY, pillHitX, pillHitY, pillHitWidth, pillHitHeight)) {
            if (expanded || mediaCard != null || navigationPanelActive) {
                expanded = !expanded;
                return true;
            }
            return false;
        }
        // An open panel swallows clicks anywhere inside its rectangle, even between buttons.
        return expanded && MathUtil.isHovered(mouseX, mouseY, panelX, panelY,
                panelWidth, panelHeight);
    }

    /**
     * Keep the media session's latest state, while rebuilding the media card
     * only when the track, title, or play state changes.
     */
    private void updateMedia() {
        MediaService service = MediaService.getInstance();
        service.requestUpdates();
        MediaSnapshot snapshot = service.getSnapshot();
        mediaSnapshot = snapshot;
        // With no track, the media card disappears, the player panel is forced shut and lyric
        // state is cleared, so the next track's first line enters fresh.
        if (!snapshot.hasTrack()) {
            mediaCard = null;
            mediaKey = "";
            if (!navigationPanelActive) expanded = false;
            resetLyrics();
            return;
        }

        // The spectrum only needs updates while the track plays.
        if (snapshot.playing()) AudioSpectrum.getInstance().requestUpdates();

        String key = trackKeyOf(snapshot);
        String label = snapshot.title();
        // Comparing key, title and play state keeps the same card object across frames, so advance
        // sees a new card only when one of them differs.
        if (mediaCard == null || !key.equals(mediaKey) || !label.equals(mediaLabel)
                || snapshot.playing() != mediaPlaying) {
            mediaKey = key;
            mediaLabel = label;
            mediaPlaying = snapshot.playing();
            mediaCard = IslandCard.media(key, label, snapshot.playing());
        }
        updateLyrics(service, snapshot);
    }

    /** {@link MediaSnapshot#trackKey}, recomputed only when the snapshot changes. */
    private String trackKeyOf(MediaSnapshot snapshot) {
        if (snapshot != trackKeySnapshot) {
            trackKeySnapshot = snapshot;
            cachedTrackKey = snapshot.trackKey();
        }
        return cachedTrackKey;
    }

    /** Track the current lyric line, how far it has been sung, and its scroll. */
    private void updateLyrics(MediaService service, MediaSnapshot snapshot) {
        // Defaults are the song title, index NO_LYRIC and a full sweep; they stand when lyrics are
        // off, unavailable or between lines.
        String text = snapshot.title();
        int index = NO_LYRIC;
        float sweep = SETTLED;

        // Lyrics are only looked up when the watermark option is on and a track is loaded.
        LyricsLookup.Lyrics lyrics = InterfaceModule.INSTANCE.isWatermarkLyricsEnabled() && snapshot.hasTrack()
                ? LyricsLookup.getInstance().lookup(snapshot) : null;
        if (lyrics != null) {
            // Look slightly ahead of playback so the line is on screen when it is sung.
            long now = service.getInterpolatedPositionMillis() + LYRIC_LEAD_MS;
            // A negative index or an empty line keeps the title in place.
            int lineIndex = lyrics.indexAt(now);
            if (lineIndex >= 0 && !lyrics.line(lineIndex).isEmpty()) {
                text = lyrics.line(lineIndex);
                long start = lyrics.start(lineIndex);
                // Short lines get a minimum sweep time so the progress reads as motion.
                float duration = Math.max(LYRIC_SWEEP_MIN_MS, text.length() * LYRIC_SWEEP_MS_PER_CHAR);
                long end = lyrics.end(lineIndex, LYRIC_LAST_LINE_MS);
                // Example: an 11-character line gets a 990 ms sweep, and if the line lasts 3000 ms
                // its sweep reads 0.5 at 495 ms past its start (lead included). A 500 ms line
                // sweeps over its own 500 ms instead; the max with 1 guards a zero-length line.
                sweep = Mth.clamp((now - start) / Math.max(1.0f, Math.min(end - start, duration)), 0.0f, SETTLED);
                index = lineIndex;
            }
        }

        SizedFont font = HudMetrics.font(TextRole.LABEL);
        String trackKey = trackKeyOf(snapshot);
        // A new track key wins over every other check. Within the same track, a change of index
        // counts as a new line even when the text repeats, so a chorus sung twice still rolls.
        if (!trackKey.equals(lyricTrackKey)) {
            // A new track replaces the line without rolling the old one out.
            lyricTrackKey = trackKey;
            lyricLine = LyricsLine.layout(font, text);
            lyricIndex = index;
            lyricPrevLine = LyricsLine.EMPTY;
            // A zero swap time makes lyricTransition read 1 at once, so nothing rolls.
            lyricSwapAt = 0L;
            lyricScrollSpring.jumpTo(0.0f);
        } else if (index != lyricIndex || !lyricLine.matches(font, text)) {
            // A changed line rolls the old one out; a relayout of the same text does not.
            if (index != lyricIndex || !lyricLine.text().equals(text)) {
                // Keep the outgoing line's scroll so it leaves from where it was.
                lyricPrevLine = lyricLine;
                // The departing line remembers whether it was a timed lyric, which later picks its
                // viewport and drawing mode.
                lyricPrevActive = lyricIndex != NO_LYRIC;
                lyricPrevScroll = lyricScrollSpring.value();
                lyricSwapAt = System.currentTimeMillis();
                lyricScrollSpring.jumpTo(0.0f);
            }
            // Both a real change and a relayout of the same text under a new font take a fresh
            // layout here.
            lyricLine = LyricsLine.layout(font, text);
            lyricIndex = index;
        }
        lyricSweep = sweep;
        // lyricViewWidth comes from the previous frame's draw. Example: a 250-wide line in a 150
        // view with its sung edge at 180 targets 180 − 90 = 90 of scroll, within the 100
        // available; with the edge at 50 the target is negative and clamps to 0.
        float over = Math.max(0.0f, lyricLine.width() - lyricViewWidth);
        float lead = lyricLine.sweepFocus(sweep);
        float targetScroll = lead - lyricViewWidth * LYRIC_FOCUS_RATIO;
        // Only a timed lyric scrolls toward its sung part.
        float scroll = lyricIndex == NO_LYRIC ? 0.0f : Mth.clamp(targetScroll, 0.0f, over);
        lyricScrollSpring.update(scroll);
    }

    /** Forget the current view, so the next lyric line enters rather than switches. */
    private void resetLyrics() {
        // lyricPrevActive and lyricPrevScroll are left as they were; with lyricPrevLine empty,
        // nothing reads them until the next roll sets them again.
        lyricLine = LyricsLine.EMPTY;
        lyricPrevLine = LyricsLine.EMPTY;
        lyricTrackKey = "";
        lyricIndex = NO_LYRIC;
        lyricSweep = SETTLED;
        lyricSwapAt = 0L;
        lyricScrollSpring.jumpTo(0.0f);
    }

    /** 0 the moment a line arrives, 1 once it has settled in place. */
    private float lyricTransition(long now) {
        // Example: 360 ms after a roll begins this reads 0.5, and a lyricSwapAt of 0 reads 1.
        return Mth.clamp((now - lyricSwapAt) / LYRIC_SWAP_MS, 0.0f, SETTLED);
    }

    /** Whether the surface is showing a timed lyric line rather than the song title. */
    private boolean lyricsShowing() {
        return lyricIndex != NO_LYRIC;
    }

    /** Mirror the replay recorder's state into the recording card. */
    private void updateRecording() {
        ReplayStatus status = ReplayManager.getInstance().status();
        if (!status.active()) {
            recordCard = null;
            recordLabel = "";
            recordKind = ReplayStatus.Kind.NONE;
            return;
        }
        // Rebuild the card whenever the kind or the label changes.
        if (recordCard == null || status.kind() != recordKind || !status.label().equals(recordLabel)) {
            recordLabel = status.label();
            recordKind = status.kind();
            // The card's positive flag is true only while recording; accentOf and drawRecordDot
            // read it as a live take.
            recordCard = IslandCard.record(RECORD_KEY, status.label(),
                    status.kind() == ReplayStatus.Kind.RECORDING);
        }
    }

    /** The card with no event behind it, so the surface is never caught empty. */
    private IslandCard baseCard() {
        // An active recording owns the resting surface, then navigation, then
        // the playing track, then the brand.
        if (recordCard != null) return recordCard;
        IslandCard panel = navigator.card();
        if (panel != null) return panel;
        return mediaCard != null ? mediaCard : BRAND_CARD;
    }

    /** Swap in a queued card, or settle back to the resting card when the current one is done. */
    private void advance(long now) {
        // Queued cards are polled only once MIN_CARD_MS has passed since the last swap, so a burst
        // of events shows at most one new card per 900 ms.
        if (now - lastSwapAt >= MIN_CARD_MS) {
            IslandCard next = IslandCardQueue.poll(now);
            if (next != null) {
                beginSwap(next, now);
                return;
            }
        }
        IslandCard base = baseCard();
        // Persistent cards follow live state: a new key swaps, the same key
        // just adopts the newer card.
        if (current.isPersistent()) {
            if (!current.key().equals(base.key())) beginSwap(base, now);
            else if (current != base) current = base;
            return;
        }
        // A transient card holds until its own duration ends, even if the resting card changes
        // meanwhile.
        if (now >= expiresAt) beginSwap(base, now);
    }

    /**
     * Hands the surface to next and decides which of the two visible cards keeps fading out. If an
     * interrupted swap's outgoing card is still brighter than the arriving one, it keeps fading
     * from its present alpha and the arriving card is dropped unseen; otherwise the current card
     * becomes outgoing at its present alpha. Example: interrupted at progress 0.1, the incoming
     * alpha is 0, so an older outgoing card keeps the stage.
     */
    private void beginSwap(IslandCard next, long now) {
        float incoming = incomingAlpha(Mth.clamp(swapSpring.value(), 0.0f, 1.0f));
        float retiring = outgoing == null ? 0.0f : outgoingAlpha(Mth.clamp(swapSpring.value(), 0.0f, 1.0f));
        if (retiring <= incoming) {
            outgoing = current;
            outgoingStrength = incoming;
        } else {
            outgoingStrength = retiring;
        }
        current = next;
        lastSwapAt = now;
        expiresAt = now + next.durationMs();
        // The timeline restarts from 0 every time, even mid-swap, which is why the starting
        // strengths above are captured first.
        swapSpring.jumpTo(0.0f);
        swapSpring.animateTo(1.0f);
        // Persistent cards swap without the swell.
        if (!next.isPersistent()) {
            bumpSpring.jumpTo(0.0f);
            bumpSpring.animateTo(1.0f);
        }
    }

    /** The incoming card starts at SWAP_IN_START, overlapping the outgoing fade. */
    private float incomingAlpha(float progress) {
        // Example: progress 0.65 maps to (0.65 − 0.3) / 0.7 = 0.5, and smoothstep(0.5) = 0.5.
        return smoothstep((progress - SWAP_IN_START) / (SETTLED - SWAP_IN_START));
    }

    /** The outgoing card fades from its starting strength over SWAP_OUT_SHARE of the timeline. */
    private float outgoingAlpha(float progress) {
        // Example: progress 0.21 is halfway through 0.42, giving half the starting strength; from
        // 0.42 on the result is 0.
        return outgoingStrength * (SETTLED - smoothstep(progress / SWAP_OUT_SHARE));
    }

    // Scale one at rest, 1 + BUMP_AMOUNT at the midpoint, one again at the end
    private float bumpScale() {
        float progress = Mth.clamp(bumpSpring.update(SETTLED), 0.0f, 1.0f);
        // Example: at progress 0.25 the scale is 1 + 0.07 × 4 × 0.1875 = 1.0525.
        return SETTLED + BUMP_AMOUNT * BUMP_CURVE * progress * (SETTLED - progress);
    }

    private static float smoothstep(float value) {
        float x = Mth.clamp(value, 0.0f, SETTLED);
        return x * x * (SMOOTH_RISE - SMOOTH_BEND * x);
    }

    /** The clock text, rebuilt once per minute. */
    private void updateClock(long now) {
        // The epoch minute serves only as a change trigger; the hours and minutes shown come from
        // LocalTime.now in the default time zone.
        long minute = now / MINUTE_MS;
        if (minute == clockMinute) return;
        clockMinute = minute;
        LocalTime time = LocalTime.now();
        clockText = padded(time.getHour()) + CLOCK_SEPARATOR + padded(time.getMinute());
    }

    /** Resample the frame rate on a coarse cadence so the readout does not flicker. */
    private void updateFps(long now) {
        // Between samples the readout keeps its text, and the string is rebuilt only when the
        // sampled value actually changes.
        if (sampledFps >= 0 && now - lastFpsSampleAt < FPS_SAMPLE_MS) return;
        lastFpsSampleAt = now;
        int current = Minecraft.getInstance().getFps();
        if (current == sampledFps) return;
        sampledFps = current;
        fpsText = Integer.toString(current);
    }

    private static String padded(int value) {
        return value < CLOCK_PAD_LIMIT ? CLOCK_LEADING_ZERO + value : Integer.toString(value);
    }

    /**
     * Measures the pill a card needs: inset, icon slot, gap, text, inset and the extra right pad,
     * floored at 54. Brand cards measure with the strong label font, other cards with the label
     * font, and navigation cards through the navigator. Example: a media card showing a 200-wide
     * lyric measures 150 + 5 + 11.4 = 166.4 of text.
     */
    private float cardWidth(IslandCard card, SizedFont titleFont, SizedFont labelFont, float inset, float gap) {
        if (card.kind() == IslandCard.Kind.NAVIGATION) return navigator.pillWidth(card, labelFont, inset, gap);
        SizedFont font = card.kind() == IslandCard.Kind.BRAND ? titleFont : labelFont;
        float textWidth = font.width(card.label());
        // Measure a media card by the text it will actually print, plus its equalizer.
        if (card.kind() == IslandCard.Kind.MEDIA) {
            float span = lyricsShowing() ? Math.min(lyricLine.width(), LYRIC_MAX_WIDTH)
                    : Math.min(textWidth, MEDIA_TITLE_MAX_WIDTH);
            textWidth = span + (MEDIA_EQ_GAP + equalizerWidth());
        }
        return Math.max(MIN_PILL_WIDTH, inset + ICON_SIZE + gap + textWidth + inset + RIGHT_PAD_EXTRA);
    }

    /**
     * Toggles use the HUD's good and bad hues, a live recording the bad hue and
     * navigation its own accent; everything else takes the theme accent.
     */
    private Color accentOf(IslandCard card, Theme theme) {
        if (card == null) return theme.getColor();
        if (card.kind() == IslandCard.Kind.NAVIGATION) return navigator.accent();
        // A recording card's positive flag marks a live take; any other active status keeps the
        // theme accent.
        if (card.kind() == IslandCard.Kind.RECORD)
            return card.positive() ? HudStyle.gaugeBad() : theme.getColor();
        if (card.kind() != IslandCard.Kind.TOGGLE) return theme.getColor();
        return card.positive() ? HudStyle.gaugeGood() : HudStyle.gaugeBad();
    }

    /** Overshoots one, so a card presses into its place and settles. */
    private static float backOut(float progress) {
        // Inputs at or outside 0 and 1 clamp to the ends. In between, the curve passes one before
        // settling; for example, 0.5 maps to about 1.088.
        if (progress <= 0.0f) return 0.0f;
        if (progress >= SETTLED) return SETTLED;
        float rest = progress - SETTLED;
        return SETTLED + rest * rest * ((BACK_OUT_TENSION + SETTLED) * rest + BACK_OUT_TENSION);
    }

    /** Tints the left end of the surface with the accent, fading out to the right. */
    private void drawAccentWash(EvoGraphics graphics, float x, float y, float width, float height,
                                float radius, Color color, float alpha) {
        if (alpha <= VISIBLE_EPSILON) return;
        // Example: a surface 100 wide and 18 high gets min(62, 57.6) = 57.6 of wash.
        float washWidth = Math.min(width, Math.min(width * WASH_MAX_RATIO, height * WASH_MAX_SPAN));
        Color washColor = color.mulAlpha(WASH_ALPHA * alpha);
        // The fade target is the same color at zero alpha, so the gradient changes only in
        // opacity, not in hue.
        Color transparent = color.mulAlpha(0.0f);
        graphics.drawRoundedRect(x, y, washWidth, height, CornerRadii.left(radius, radius),
                CornerColors.of(washColor, washColor, transparent, transparent));
    }

    /**
     * Sizes and places the player panel under the pill's centre, recording the rows that
     * drawPlayer and buttonIndexAt read back. Example: a 100-wide title gives 9 + 30 + 8 + 100 + 6
     * + 11.4 + 9 = 173.4, inside the 152 to 208 clamp; a longer title is capped at 208 and scrolls
     * within panelTextWidth.
     */
    private void layoutPlayer(float centerX, float y, SizedFont titleFont, SizedFont metaFont, SizedFont timeFont) {
        // The artwork grows past 30 only if the title and artist lines together are taller than
        // that.
        panelArtSize = Math.max(PANEL_ART_SIZE, titleFont.height() + PANEL_TITLE_GAP
                + metaFont.height());
        float textWidth = Math.max(titleFont.width(playerTitle()), metaFont.width(playerArtist()));
        float contentWidth = PANEL_PAD + panelArtSize + PANEL_ART_GAP + textWidth
                + PANEL_EQ_GAP + equalizerWidth() + PANEL_PAD;
        panelWidth = Mth.clamp(contentWidth, PANEL_MIN_WIDTH, PANEL_MAX_WIDTH);
        panelHeight = PANEL_PAD + panelArtSize + PANEL_ROW_GAP + PANEL_BAR_HEIGHT
                + PANEL_BAR_TIME_GAP + timeFont.height() + PANEL_CONTROLS_GAP
                + mainButtonSize() + PANEL_PAD;
        panelX = centerX - panelWidth / 2.0f;
        panelY = y;
        panelTextX = panelX + PANEL_PAD + panelArtSize + PANEL_ART_GAP;
        // The text column is whatever lies between the artwork and the equalizer, so a clamped
        // width shrinks the text room, not the margins.
        panelTextWidth = panelX + panelWidth - PANEL_PAD - equalizerWidth()
                - PANEL_EQ_GAP - panelTextX;
        panelBarY = panelY + PANEL_PAD + panelArtSize + PANEL_ROW_GAP;
        panelTimeY = panelBarY + PANEL_BAR_HEIGHT + PANEL_BAR_TIME_GAP;
        panelControlsCenterY = panelTimeY + timeFont.height() + PANEL_CONTROLS_GAP
                + mainButtonSize() / 2.0f;
    }

    /**
     * Draws the panel content scaled about the panel centre, from 0.94 up to 1 as alpha rises, so
     * the content grows in with the fade.
     */
    private void drawPlayer(EvoGraphics graphics, Theme theme, SizedFont titleFont,
                            SizedFont metaFont, SizedFont timeFont, float alpha,
                            float mouseX, float mouseY, boolean interactive, long now) {
        float contentScale = PANEL_CONTENT_MIN_SCALE + (SETTLED - PANEL_CONTENT_MIN_SCALE) * alpha;
        float panelCenterX = panelX + panelWidth / 2.0f;
        float panelCenterY = panelY + panelHeight / 2.0f;
        graphics.pose().pushMatrix();
        graphics.pose().translate(panelCenterX, panelCenterY);
        graphics.pose().scale(contentScale, contentScale);
        graphics.pose().translate(-panelCenterX, -panelCenterY);

        Color contentColor = theme.getWhite();
        float leftX = panelX + PANEL_PAD;
        float topY = panelY + PANEL_PAD;
        drawPlayerArtwork(graphics, leftX, topY, alpha, theme);

        float blockHeight = titleFont.height() + PANEL_TITLE_GAP + metaFont.height();
        // The title and artist block is centred against the artwork height.
        float textTopY = topY + (panelArtSize - blockHeight) / 2.0f;
        graphics.drawScrollingText(titleFont, playerTitle(), panelTextX, textTopY,
                panelTextWidth, contentColor.mulAlpha(alpha));
        graphics.drawScrollingText(metaFont, playerArtist(), panelTextX,
                textTopY + titleFont.height() + PANEL_TITLE_GAP, panelTextWidth,
                contentColor.mulAlpha(alpha * PANEL_ARTIST_ALPHA));

        drawEqualizer(graphics, panelX + panelWidth - PANEL_PAD - equalizerWidth(),
                topY + panelArtSize / 2.0f, theme.getColor().mulAlpha(alpha),
                mediaSnapshot.playing(), now);
        drawPlayerProgress(graphics, theme, timeFont, alpha);
        drawPlayerControls(graphics, theme, alpha, mouseX, mouseY, interactive);
        graphics.pose().popMatrix();
    }

    /**
     * Draws the track's artwork when ArtworkTexture resolves one for the track key. Otherwise it
     * draws a tinted placeholder with the note glyph centred at 46% size, which for 30-square
     * artwork is 13.8 square inset by 8.1.
     */
    private void drawPlayerArtwork(EvoGraphics graphics, float x, float y, float alpha, Theme theme) {
        CornerRadii radii = RadiusFactory.uniform(PANEL_ART_RADIUS);
        Identifier artwork = mediaSnapshot.hasTrack()
                ? ArtworkTexture.resolve(trackKeyOf(mediaSnapshot)) : null;
        if (artwork != null) {
            ShapeRenderer.drawRoundedTexture(graphics.pose(), artwork, x, y, panelArtSize,
                    panelArtSize, radii, Color.WHITE.mulAlpha(alpha));
            return;
        }
        graphics.drawRoundedRect(x, y, panelArtSize, panelArtSize, radii, theme.getWhite()
                .mulAlpha(alpha * PANEL_ART_PLACEHOLDER_ALPHA));
        float glyphSize = panelArtSize * PANEL_ART_NOTE_RATIO;
        float glyphInset = (panelArtSize - glyphSize) / 2.0f;
        ShapeRenderer.drawRoundedTexture(graphics.pose(), Evolution.id(NOTE_TEXTURE),
                x + glyphInset, y + glyphInset, glyphSize, glyphSize, CornerRadii.ZERO,
                theme.getWhite().mulAlpha(alpha));
    }

    /**
     * Draws the track bar, its fill, and the elapsed and remaining times under the artwork row.
     */
    private void drawPlayerProgress(EvoGraphics graphics, Theme theme, SizedFont timeFont,
                                    float alpha) {
        float trackX = panelX + PANEL_PAD;
        float trackWidth = panelWidth - PANEL_PAD - PANEL_PAD;
        CornerRadii radii = RadiusFactory.pill(PANEL_BAR_HEIGHT);
        graphics.drawRoundedRect(trackX, panelBarY, trackWidth, PANEL_BAR_HEIGHT, radii,
                theme.getWhite().mulAlpha(alpha * PANEL_TRACK_ALPHA));

        // Without known progress the bar stays empty and both times show ZERO_TIME.
        boolean known = mediaSnapshot.hasProgress();
        long duration = mediaSnapshot.durationMillis();
        long elapsed = known ? MediaService.getInstance().getInterpolatedPositionMillis() : 0L;
        if (known) {
            float progress = Mth.clamp((float) elapsed / duration, 0.0f, SETTLED);
            // The fill never drops below the bar height, so at zero it is still a round dot rather
            // than a sliver. Example: 90 s into a 180 s track fills half the track width.
            float fillWidth = Math.max(PANEL_BAR_HEIGHT, trackWidth * progress);
            graphics.drawRoundedRect(trackX, panelBarY, fillWidth, PANEL_BAR_HEIGHT, radii,
                    theme.getColor().mulAlpha(alpha));
        }
        Color textColor = theme.getWhite().mulAlpha(alpha * PANEL_TIME_ALPHA);
        String elapsedText = known ? TimeFormat.format(elapsed) : ZERO_TIME;
        String remainingText = known ? REMAINING_PREFIX + TimeFormat.format(duration - elapsed)
                : ZERO_TIME;
        graphics.drawText(timeFont, elapsedText, trackX, panelTimeY, textColor);
        graphics.drawText(timeFont, remainingText,
                trackX + trackWidth - timeFont.width(remainingText), panelTimeY, textColor);
    }

    private void drawPlayerControls(EvoGraphics graphics, Theme theme, float alpha,
                                    float mouseX, float mouseY, boolean interactive) {
        // Hover is tested only while interactive. A hovered button gets a pill of the theme color
        // behind its icon, and every icon is 52% of its button's size.
        int hovered = interactive ? buttonIndexAt(mouseX, mouseY) : NO_BUTTON;
        for (int index = 0; index < PLAYER_BUTTON_COUNT; index++) {
            float size = buttonSize(index);
            float x = buttonLeft(index);
            float y = panelControlsCenterY - size / 2.0f;
            if (hovered == index) graphics.drawRoundedRect(x, y, size, size,
                    RadiusFactory.pill(size), theme.getColor().mulAlpha(alpha * PANEL_HOVER_ALPHA));
            float icon = size * PANEL_ICON_RATIO;
            float iconInset = (size - icon) / 2.0f;
            ShapeRenderer.drawRoundedTexture(graphics.pose(), Evolution.id(buttonTexture(index)),
                    x + iconInset, y + iconInset, icon, icon, CornerRadii.ZERO,
                    theme.getWhite().mulAlpha(alpha));
        }
    }

    /**
     * Tests each button square, centred on the controls row, in order, and returns the first hit.
     */
    private int buttonIndexAt(float mouseX, float mouseY) {
        for (int index = 0; index < PLAYER_BUTTON_COUNT; index++) {
            float size = buttonSize(index);
            if (MathUtil.isHovered(mouseX, mouseY, buttonLeft(index),
                    panelControlsCenterY - size / 2.0f, size, size)) return index;
        }
        return NO_BUTTON;
    }

    /** The row is centred in the panel. */
    private float buttonLeft(int index) {
        // Example: with the row 71.5 wide, button 0 starts at the left edge, button 1 at +26 and
        // button 2 at +56.5.
        float left = panelX + (panelWidth - controlsWidth()) / 2.0f;
        for (int step = 0; step < index; step++) left += buttonSize(step) + PANEL_BUTTON_GAP;
        return left;
    }

    private static float controlsWidth() {
        float width = PANEL_BUTTON_GAP * (PLAYER_BUTTON_COUNT - 1);
        for (int index = 0; index < PLAYER_BUTTON_COUNT; index++) width += buttonSize(index);
        return width;
    }

    private static float buttonSize(int index) {
        return index == PLAY_PAUSE_INDEX ? mainButtonSize() : PANEL_BUTTON_SIZE;
    }

    private static float mainButtonSize() {
        return PANEL_BUTTON_SIZE * PANEL_MAIN_BUTTON_SCALE;
    }

    /**
     * The middle button shows pause while playing and play otherwise, so its glyph mirrors the
     * snapshot.
     */
    private String buttonTexture(int index) {
        if (index == PLAY_PAUSE_INDEX)
            return mediaSnapshot.playing() ? PAUSE_TEXTURE : PLAY_TEXTURE;
        return index == PREVIOUS_INDEX ? PREVIOUS_TEXTURE : NEXT_TEXTURE;
    }

    private String playerTitle() {
        return mediaSnapshot.hasTrack() ? mediaSnapshot.title() : IDLE_TITLE;
    }

    private String playerArtist() {
        // With no track, the artist line shows BRAND_LABEL under IDLE_TITLE.
        if (!mediaSnapshot.hasTrack()) return BRAND_LABEL;
        return mediaSnapshot.artist().isEmpty() ? UNKNOWN_ARTIST : mediaSnapshot.artist();
    }

    /**
     * Draws one card's icon and text inside the pill, scaled about the left content edge at mid
     * height so the card grows out of its icon side. drift moves only the text vertically.
     * Navigation cards are handed to the navigator entirely.
     */
    private void drawCard(EvoGraphics graphics, IslandCard card, float x, float y, float width,
                          float height, float inset, float gap, float alpha, float drift,
                          float contentScale, Theme theme, SizedFont titleFont, SizedFont labelFont,
                          long now) {
        if (card == null || alpha <= VISIBLE_EPSILON) return;
        if (card.kind() == IslandCard.Kind.NAVIGATION) {
            navigator.drawPill(graphics, theme, card, x, y, width, height, inset, gap, alpha,
                    drift, contentScale);
            return;
        }
        SizedFont font = card.kind() == IslandCard.Kind.BRAND ? titleFont : labelFont;
        float contentX = x + inset;
        float centerY = y + height / 2.0f;
        graphics.pose().pushMatrix();
        graphics.pose().translate(contentX, centerY);
        graphics.pose().scale(contentScale, contentScale);
        graphics.pose().translate(-contentX, -centerY);

        drawCardIcon(graphics, card, contentX, centerY, alpha, theme);

        float textX = contentX + ICON_SIZE + gap;
        float textY = y + (height - font.height()) / 2.0f + drift;
        Color textColor = theme.getWhite().mulAlpha(alpha);
        if (card.kind() == IslandCard.Kind.MEDIA) {
            // The equalizer sits at the right end; the text takes the room left of it.
            float equalizerX = x + width - inset - RIGHT_PAD_EXTRA - equalizerWidth();
            // The text gets everything from textX up to 5 short of the equalizer, and never less
            // than zero.
            float textWidth = Math.max(0.0f, equalizerX - MEDIA_EQ_GAP - textX);
            // Only the current card sets the lyric viewport; a retiring card must not.
            if (card == current) lyricViewWidth = textWidth;
            drawMediaLines(graphics, font, card, textX, textY, textWidth, theme, alpha, now);
            drawEqualizer(graphics, equalizerX, centerY, theme.getColor().mulAlpha(alpha),
                    card.positive(), now);
        } else {
            graphics.drawText(font, card.label(), textX, textY, textColor);
        }
        graphics.pose().popMatrix();
    }

    /** A timed lyric gets the full view width; anything else is capped at the title width. */
    private static float lyricViewport(float viewWidth, boolean showing) {
        return showing ? viewWidth : Math.min(viewWidth, MEDIA_TITLE_MAX_WIDTH);
    }

    /**
     * Print the surface's one media line: the live lyric when one is on stage,
     * the title otherwise, and the departing lyric on top of both while it rolls
     * away.
     */
    private void drawMediaLines(EvoGraphics graphics, SizedFont font, IslandCard card, float x, float y,
                                float viewWidth, Theme theme, float alpha, long now) {
        Color white = theme.getWhite();
        // Without a laid-out line, the card's title scrolls in the title room.
        if (lyricLine.isEmpty()) {
            // This path uses the fixed title room rather than viewWidth.
            graphics.drawScrollingText(font, card.label(), x, y,
                    MEDIA_TITLE_MAX_WIDTH, white.mulAlpha(alpha));
            return;
        }
        Color sung = theme.getColor();
        float rolling = lyricTransition(now);
        // The previous line is drawn only while the roll runs, passing a full sweep and its saved
        // scroll and viewport.
        if (rolling < SETTLED && !lyricPrevLine.isEmpty()) {
            // The departing line rolls out faster than the new one comes in.
            float exit = Math.min(SETTLED, rolling * LYRIC_LEAVE_SPEED);
            // At a leave speed of 1.7 the exit completes when rolling reaches about 0.59, roughly
            // 424 ms into the 720 ms roll.
            lyricPrevLine.draw(graphics, x, y, lyricViewport(viewWidth, lyricPrevActive), lyricPrevScroll,
                    1.0f, exit, true, lyricPrevActive,
                    white, sung, alpha, now);
        }
        boolean showing = lyricsShowing();
        float viewport = lyricViewport(viewWidth, showing);
        // A settled line that is not a timed lyric and is too wide scrolls on its own.
        if (rolling >= SETTLED && !showing && lyricLine.width() > viewport) {
            graphics.drawScrollingText(font, lyricLine.text(), x, y, viewport, white.mulAlpha(alpha));
            return;
        }
        // The entering line waits until rolling passes 0.14, about 101 ms, then settles over the
        // rest of the roll; a lyricSwapAt of 0 leaves it settled.
        float settle = Mth.clamp((rolling - LYRIC_ENTER_DELAY) / (SETTLED - LYRIC_ENTER_DELAY), 0.0f, SETTLED);
        // Only a timed lyric uses the scroll spring; the title is drawn from its start.
        lyricLine.draw(graphics, x, y, viewport, showing ? lyricScrollSpring.value() : 0.0f,
                lyricSweep, settle, false, showing, white, sung, alpha, now);
    }

    /**
     * The checks run in order: toggle mark, media artwork, recording dot, event glyph, and finally
     * the logo for brand cards, events without a glyph, or anything unmatched.
     */
    private void drawCardIcon(EvoGraphics graphics, IslandCard card,
                              float x, float centerY, float alpha, Theme theme) {
        float artworkY = centerY - ICON_SIZE / 2.0f;
        if (card.kind() == IslandCard.Kind.TOGGLE) {
            drawToggleMark(graphics, x + ICON_SIZE / 2.0f, centerY, accentOf(card, theme)
                    .mulAlpha(alpha), card.positive(), alpha);
            return;
        }
        if (card.kind() == IslandCard.Kind.MEDIA) {
            drawArtwork(graphics, card, x, artworkY, alpha, theme);
            return;
        }
        if (card.kind() == IslandCard.Kind.RECORD) {
            // A live take breathes in the HUD's bad hue; otherwise the dot
            // holds steady in the theme accent.
            drawRecordDot(graphics, x + ICON_SIZE / 2.0f, centerY, accentOf(card, theme),
                    card.positive(), alpha);
            return;
        }
        String glyph = card.glyph();
        if (card.kind() == IslandCard.Kind.EVENT && glyph != null && !glyph.isEmpty()) {
            // Event cards with a glyph draw it from the icon font in the theme accent.
            SizedFont iconFont = HudStyle.iconFont();
            graphics.drawText(iconFont, glyph, x + (ICON_SIZE - iconFont.width(glyph)) / 2.0f,
                    centerY - iconFont.height() / 2.0f, theme.getColor().mulAlpha(alpha));
            return;
        }
        // Everything else shows the logo.
        ShapeRenderer.drawRoundedTexture(graphics.pose(), Evolution.id(LOGO_TEXTURE),
                x, artworkY, ICON_SIZE, ICON_SIZE, RadiusFactory.uniform(LOGO_RADIUS),
                Color.WHITE.mulAlpha(alpha));
    }

    private void drawRecordDot(EvoGraphics graphics, float centerX, float centerY,
                               Color hue, boolean live, float alpha) {
        float breath = live
                ? RECORD_DOT_MIN_ALPHA
                  + (SETTLED - RECORD_DOT_MIN_ALPHA)
                    * (float) Math.abs(Math.sin(System.currentTimeMillis() / RECORD_PULSE_MS))
                : SETTLED;
        float half = RECORD_DOT_SIZE / 2.0f;
        graphics.drawRoundedRect(centerX - half, centerY - half, RECORD_DOT_SIZE, RECORD_DOT_SIZE,
                RadiusFactory.pill(RECORD_DOT_SIZE), hue.mulAlpha(alpha * breath));
    }

    private void drawArtwork(EvoGraphics graphics, IslandCard card, float x, float y,
                             float alpha, Theme theme) {
        CornerRadii radii = RadiusFactory.uniform(ART_RADIUS);
        // The media card's glyph is the key handed to ArtworkTexture; when nothing resolves, the
        // note icon is drawn in the same 10-square slot.
        Identifier texture = ArtworkTexture.resolve(card.glyph());
        if (texture != null) {
            ShapeRenderer.drawRoundedTexture(graphics.pose(), texture, x, y, ICON_SIZE, ICON_SIZE,
                    radii, Color.WHITE.mulAlpha(alpha));
            return;
        }
        ShapeRenderer.drawRoundedTexture(graphics.pose(), Evolution.id(NOTE_TEXTURE), x, y,
                ICON_SIZE, ICON_SIZE, radii, theme.getWhite().mulAlpha(alpha));
    }

    private void drawToggleMark(EvoGraphics graphics, float centerX, float centerY,
                                Color hue, boolean on, float alpha) {
        // The disc scales by backOut of the card alpha, so it overshoots slightly as the card
        // fades in. The hue arrives already alpha-scaled, while the mark takes the alpha here.
        float pop = backOut(alpha);
        if (pop <= VISIBLE_EPSILON) return;
        float disc = ICON_SIZE;
        float half = disc / 2.0f;
        // The mark is white on the coloured disc.
        Color mark = Color.WHITE.mulAlpha(alpha);
        graphics.pose().pushMatrix();
        // Everything below is drawn around the origin after translating to the centre, so the
        // rotation turns the strokes about the disc centre.
        graphics.pose().translate(centerX, centerY);
        graphics.pose().scale(pop, pop);
        graphics.drawRoundedRect(-half, -half, disc, disc, RadiusFactory.pill(disc), hue);
        // On draws a check, off draws a cross, both from two rotated strokes.
        if (on) {
            graphics.pose().rotate((float) Math.toRadians(-MARK_ROTATION_DEG));
            graphics.drawRoundedRect(CHECK_LONG_X, CHECK_LONG_Y, CHECK_LONG_SPAN, MARK_THICKNESS,
                    RadiusFactory.pill(MARK_THICKNESS), mark);
            graphics.drawRoundedRect(CHECK_LONG_X, CHECK_SHORT_Y, MARK_THICKNESS, CHECK_SHORT_SPAN,
                    RadiusFactory.pill(MARK_THICKNESS), mark);
        } else {
            graphics.pose().rotate((float) Math.toRadians(MARK_ROTATION_DEG));
            graphics.drawRoundedRect(-CROSS_HALF, -MARK_THICKNESS / 2.0f, CROSS_SPAN, MARK_THICKNESS,
                    RadiusFactory.pill(MARK_THICKNESS), mark);
            graphics.drawRoundedRect(-MARK_THICKNESS / 2.0f, -CROSS_HALF, MARK_THICKNESS, CROSS_SPAN,
                    RadiusFactory.pill(MARK_THICKNESS), mark);
        }
        graphics.pose().popMatrix();
    }

    /**
     * Ease the bar levels and the playing fade toward their targets every
     * frame: live spectrum levels while capturing, a synthetic envelope while
     * playing without capture, and zero otherwise.
     */
    private void updateEqualizer(long now) {
        boolean active = mediaCard != null && mediaSnapshot.playing();
        float targetPlay = active ? SETTLED : 0.0f;
        float play = Mth.clamp(eqPlaySpring.update(targetPlay), 0.0f, SETTLED);
        eqPlayProgress = play;

        AudioSpectrum spectrum = AudioSpectrum.getInstance();

        float[] magnitudes = spectrum.getLevels();
        // Live spectrum levels take precedence whenever capture is running. The result is still
        // multiplied by the play fade, so paused bars sink to zero either way.
        boolean live = magnitudes != null && spectrum.isCapturing();

        for (int bar = 0; bar < EQ_BARS; bar++) {
            float target;
            if (live) {
                target = magnitudes[bar];
            } else if (active) {
                // Example: bar 2 peaks at 1.0 and bar 0 at 0.42, each following |sin| with its own
                // phase.
                double phase = now / EQ_PERIOD_MS + bar * EQ_PHASE_STEP;
                target = (float) Math.abs(Math.sin(phase)) * EQ_ENVELOPE[bar];
            } else {
                target = 0.0f;
            }
            target *= play;
            float cur = eqVisualLevels[bar];
            float delta = target - cur;
            cur += delta * (delta > 0.0f ? EQ_VISUAL_RISE : EQ_VISUAL_FALL);
            eqVisualLevels[bar] = cur;
        }
    }

    private void drawEqualizer(EvoGraphics graphics, float x, float centerY,
                               Color hue, boolean playing, long now) {
        // Paused bars are muted, not gone.
        float brightness = Mth.lerp(eqPlayProgress, EQ_IDLE_ALPHA, SETTLED);
        Color barColor = hue.mulAlpha(brightness);

        float barX = x;
        for (int bar = 0; bar < EQ_BARS; bar++) {
            float level = eqVisualLevels[bar];
            // Example: a level of 0.5 draws a bar 4.8 high, centred on centerY.
            float barHeight = EQ_MIN_HEIGHT + (EQ_MAX_HEIGHT - EQ_MIN_HEIGHT) * level;
            graphics.drawRoundedRect(barX, centerY - barHeight / 2.0f, EQ_BAR_WIDTH, barHeight,
                    RadiusFactory.pill(EQ_BAR_WIDTH), barColor);
            barX += EQ_BAR_WIDTH + EQ_BAR_GAP;
        }
    }

    private static float equalizerWidth() {
        return EQ_BARS * EQ_BAR_WIDTH + (EQ_BARS - 1) * EQ_BAR_GAP;
    }

    private void drawSignal(EvoGraphics graphics, float x, float y, float height, Color color) {
        int level = signalStrength();
        // The tallest bar is vertically centred on the readout row.
        float baseline = y + (height + (SIGNAL_MIN_HEIGHT + (SIGNAL_BARS - 1) * SIGNAL_STEP)) / 2.0f;
        float barX = x;
        for (int bar = 0; bar < SIGNAL_BARS; bar++) {
            float barHeight = SIGNAL_MIN_HEIGHT + bar * SIGNAL_STEP;
            // Bars below level are drawn in full color and the rest dimmed, so level 2 lights the
            // two shortest bars.
            Color barColor = bar < level ? color : color.mulAlpha(SIGNAL_DIM_ALPHA);
            graphics.drawRoundedRect(barX, baseline - barHeight, SIGNAL_BAR_WIDTH, barHeight,
                    RadiusFactory.uniform(SIGNAL_BAR_RADIUS), barColor);
            barX += SIGNAL_BAR_WIDTH + SIGNAL_BAR_GAP;
        }
    }

    private static float signalWidth() {
        return SIGNAL_BARS * SIGNAL_BAR_WIDTH + (SIGNAL_BARS - 1) * SIGNAL_BAR_GAP;
    }

    private static int signalStrength() {
        // Example: 50 or 60 ms gives 4 bars, 100 gives 3, 200 gives 2, and anything over 240 gives
        // 1. An unknown latency of 0 or less shows all 4.
        int ping = latency();
        if (ping <= 0) return SIGNAL_BARS;
        for (int bar = 0; bar < SIGNAL_THRESHOLDS.length; bar++) {
            if (ping <= SIGNAL_THRESHOLDS[bar]) return SIGNAL_BARS - bar;
        }
        return 1;
    }

    private static int latency() {
        Minecraft client = Minecraft.getInstance();
        // Returns 0 when there is no player, connection or player-list entry, which signalStrength
        // reads as full strength.
        if (client.player == null || client.player.connection == null) return 0;
        PlayerInfo info = client.player.connection.getPlayerInfo(client.player.getUUID());
        return info == null ? 0 : info.getLatency();
    }
}
