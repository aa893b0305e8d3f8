/*
 * Runs a bug-report panel with three views: the ticket list, a compose form, and one ticket's
 * conversation. Each frame, render clears the hit registry and reads fresh state from
 * TicketService. It then draws the current view, which records every clickable box
 * (regionBounds/regionActions/regionPayloads plus the three field bounds), and returns the content
 * height for the host's scroll. handleMouseClicked and keyPressed test those boxes and the focused
 * field, so input is always resolved against what the last render drew. trackOperation and
 * advanceAfterOperation follow the service's operation phase to clear or advance the form after a
 * Send click. Springs and millisecond timestamps drive every entrance, hover and pop, and the
 * consume* methods hand one-shot scroll requests to the host.
 */
package evo.systems.client.screens.menu;

import evo.Evolution;
import evo.render.CornerRadii;
import evo.render.IconPlate;
import evo.render.LoadingDots;
import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.render.TextLayout;
import evo.render.TextRenderer;
import evo.render.TextureRef;
import evo.render.anim.Spring;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.hud.HudMetrics;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.TextRole;
import evo.systems.base.theme.Theme;
import evo.systems.report.AttachmentPicker;
import evo.systems.report.ReportAttachment;
import evo.systems.report.ReportAttachmentInfo;
import evo.systems.report.ticket.TicketAuthor;
import evo.systems.report.ticket.TicketDetail;
import evo.systems.report.ticket.TicketMessage;
import evo.systems.report.ticket.TicketOperation;
import evo.systems.report.ticket.TicketService;
import evo.systems.report.ticket.TicketStatus;
import evo.systems.report.ticket.TicketSummary;
import evo.util.color.Color;
import evo.util.input.MouseButton;
import evo.util.math.MathUtil;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.model.geom.builders.UVPair;

/**
 * The bug report page: open a ticket, or follow and answer the reports
 * already sent.
 *
 * Three views share this panel - the list of tickets, a compose form, and
 * one ticket's conversation - and they move as one surface: opening a view
 * slides the page in from one side, going back slides it in from the other.
 * Everything is laid out from the theme roles and drawn with the shared
 * primitives - HoverPlates for buttons and rows, Spring for state changes,
 * SurfaceKind for the cards, IconPlate / LoadingDots for the empty and
 * loading states.
 */
public class ReportsPage {

    /* Corner radii */

    private static CornerRadii panelRadius() {
        // Text fields use the PANEL radius role, which sets them apart from cards (CARD) and
        // buttons (ROW); only drawField calls this.
        return RadiusFactory.all(RadiusRole.PANEL);
    }

    /**
     * Every card surface goes through drawCard with this radius: the intro card, list rows, the
     * back bar and the tracker.
     */
    private static CornerRadii rowRadius() {
        return RadiusFactory.all(RadiusRole.CARD);
    }

    /**
     * Shared by the primary and secondary buttons, and by the hover halo drawn around a primary
     * button.
     */
    private static CornerRadii buttonRadius() {
        return RadiusFactory.all(RadiusRole.ROW);
    }

    /**
     * Used by relative() once a ticket is a day or more old. Locale.ENGLISH keeps the month
     * abbreviation in English whatever the system locale is, matching the English labels elsewhere
     * on the page.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("MMM d", Locale.ENGLISH);
    /**
     * timestamp() picks this 24-hour form when the instant falls on the same local day as now.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH);
    /**
     * timestamp() falls back to this form for any other day, so older messages and tracker steps
     * also show their date.
     */
    private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("MMM d, HH:mm", Locale.ENGLISH);

    /* Assets */

    private static final TextureRef BUG_ICON = new TextureRef("icons/bug.png");

    /* Colors */

    private static final Color STATUS_PROGRESS = new Color(0xF0, 0xB2, 0x46, 255);
    /**
     * Also the color of the status line when an operation reaches DONE, so a successful send reads
     * the same as a closed ticket.
     */
    private static final Color STATUS_CLOSED = new Color(0x58, 0xC2, 0x7D, 255);
    /**
     * Used for the list-refresh error, a FAILED status line, and a chip's remove glyph while the
     * pointer is over it.
     */
    private static final Color DANGER = new Color(0xE2, 0x60, 0x60, 255);

    /* Metrics */

    private static final float BUG_SIZE = 14f;

    /**
     * Added above the first element in render and, as BOTTOM_PAD, below the last element in the
     * height render returns.
     */
    private static final float TOP_PAD = 6f;
    private static final float BOTTOM_PAD = 12f;

    /**
     * Vertical space between blocks; the empty-state height subtracts it together with the intro
     * card and the bottom pad.
     */
    private static final float SECTION_GAP = 10f;
    /**
     * Space between a section label and the control under it, and after a list error or the
     * loading dots.
     */
    private static final float LABEL_GAP = 5f;
    /**
     * Section labels and hint text sit this far right of the content's left edge; alignX doubles
     * it as the card inset for tracker labels.
     */
    private static final float LABEL_INSET = 2f;

    /**
     * Space under each list row and under the last conversation message; renderRow advances by
     * ROW_HEIGHT plus this.
     */
    private static final float ROW_GAP = 4f;
    private static final float ROW_HEIGHT = 34f;
    /**
     * The intro card is exactly one row tall, so the bug, title and hint use the same vertical
     * metrics as a ticket row.
     */
    private static final float INTRO_HEIGHT = ROW_HEIGHT;

    /**
     * Height of the single-line title box; the text inside it is centered vertically using the
     * field font's height.
     */
    private static final float FIELD_HEIGHT = 24f;
    /**
     * Horizontal padding inside fields and cards; renderArea subtracts it twice from the width to
     * get the wrapping width.
     */
    private static final float FIELD_INSET = 9f;
    private static final float AREA_PAD_Y = 7f;
    private static final float LINE_GAP = 2.5f;
    /**
     * renderArea grows the description box with its wrapped text but never below this many lines,
     * so an empty box still looks writable.
     */
    private static final int BODY_MIN_LINES = 4;
    private static final int REPLY_MIN_LINES = 2;

    /**
     * Shared by the New report, Send and Reply buttons; the back bar derives its own button height
     * from HEADER_HEIGHT instead.
     */
    private static final float BUTTON_HEIGHT = 18f;
    private static final float BUTTON_PAD = 12f;
    private static final float BUTTON_INSET = 8f;

    /**
     * Height of attachment chips and of the add-files button that follows them in the same strip.
     */
    private static final float CHIP_HEIGHT = 16f;
    private static final float CHIP_PAD = 6f;
    private static final float CHIP_GAP = 4f;
    private static final float CHIP_ICON_GAP = 4f;
    /**
     * Side of the square hit box around a chip's remove glyph; that box is also registered as a
     * REGION_REMOVE region.
     */
    private static final float REMOVE_SIZE = 9f;

    private static final float DOT_RADIUS = 3f;
    private static final float DOT_INSET = 11f;
    /**
     * Row text starts past the status dot, which is centered DOT_INSET from the row's left edge.
     */
    private static final float ROW_TEXT_INSET = 22f;
    private static final float ROW_TEXT_TOP = 7f;
    private static final float SUB_GAP = 3f;

    /**
     * The unread badge is never narrower than its height: renderRow takes the max of this and the
     * text width plus BADGE_PAD on each side.
     */
    private static final float BADGE_HEIGHT = 9f;
    private static final float BADGE_PAD = 3f;

    private static final float PILL_HEIGHT = 12f;
    private static final float PILL_PAD = 6f;

    /**
     * Height of the bar holding Back, the ticket number and title, and the status pill.
     */
    private static final float HEADER_HEIGHT = 26f;
    /**
     * Fixed height of the tracker card, which holds the track, the nodes, the step labels and
     * their times.
     */
    private static final float TRACKER_HEIGHT = 40f;
    private static final float TRACKER_PAD = 14f;
    private static final float NODE_SIZE = 10f;
    private static final float NODE_TOP = 8f;
    /**
     * A node grows by up to 35% mid-transition: size = NODE_SIZE * (1 + 0.35 * sin(pi * lit)), so
     * lit 0.5 gives 13.5 and lit 0 or 1 gives 10.
     */
    private static final float NODE_POP = 0.35f;
    private static final float TRACK_THICKNESS = 2f;

    private static final float HALO_GROW = 4f;
    private static final float HALO_ALPHA = 0.25f;

    /**
     * Bubble text wraps at this share of the content width minus both horizontal paddings; a
     * 300-wide page gives 300 * 0.78 - 14 = 220.
     */
    private static final float BUBBLE_WIDTH_RATIO = 0.78f;
    private static final float BUBBLE_PAD_X = 7f;
    private static final float BUBBLE_PAD_Y = 5f;
    private static final float BUBBLE_GAP = 6f;
    private static final float BUBBLE_ALPHA = 0.92f;
    /**
     * User bubbles are tinted by the accent at this low alpha, while developer bubbles use the
     * foreground color at BUBBLE_ALPHA.
     */
    private static final float USER_BUBBLE_ALPHA = 0.3f;
    private static final float AUTHOR_GAP = 3f;
    private static final float VERIFIED_GAP = 2.5f;
    private static final float TICK_SPACING = 2.5f;

    /**
     * Diameter of the round dot drawSeparator puts between inline labels such as status and time.
     */
    private static final float SEPARATOR_DOT = 2f;
    private static final float SEPARATOR_GAP = 4f;
    /**
     * 2 + 4 * 2 = 10: the x advance drawSeparator returns, and the width every inline-label
     * measurement reserves for one separator.
     */
    private static final float SEPARATOR_ADVANCE = SEPARATOR_DOT + SEPARATOR_GAP * 2f;
    private static final float WORD_GAP = 4f;
    /**
     * Height of the upload or sending bar under the status text in the send row.
     */
    private static final float PROGRESS_HEIGHT = 3f;

    /* Opacity */

    private static final float CARD_ALPHA = 0.60f;
    /**
     * Secondary text such as hints, previews and times is dimmed by this factor on top of the
     * view's alpha.
     */
    private static final float SUB_ALPHA = 0.75f;
    private static final float FAINT_ALPHA = 0.35f;
    /**
     * A primary button's fill runs from this alpha at rest to 1 at full hover.
     */
    private static final float PRIMARY_IDLE_ALPHA = 0.85f;
    /**
     * A secondary button's fill alpha interpolates from this idle value to SECONDARY_HOVER_ALPHA
     * as its hover spring rises.
     */
    private static final float SECONDARY_IDLE_ALPHA = FAINT_ALPHA;
    private static final float SECONDARY_HOVER_ALPHA = 0.60f;
    /**
     * The disabled send button is multiplied by this; the sendReady spring blends from here up to
     * 1.
     */
    private static final float DISABLED_ALPHA = FAINT_ALPHA;

    /* Tolerances */

    /** A click this far above or below the visible page still counts as on it. */
    private static final float VIEW_SLOP = 2f;

    /**
     * The caret is one unit wide and reaches CARET_OVERHANG above and below the font height, so it
     * stands slightly taller than the text.
     */
    private static final float CARET_WIDTH = 1f;
    private static final float CARET_OVERHANG = 1f;
    /** A glyph's ink reaching past its advance, at either edge. */
    private static final float GLYPH_BLEED = 2f;

    /**
     * Fallback width for measuring multi-line input before the first layout
     * pass knows the real one.
     */
    private static final float FIELD_WIDTH_FALLBACK = 120f;

    /**
     * Half a unit is added under a message's wrapped text, before its attachment lines start.
     */
    private static final float HALF = 0.5f;

    /** Entrance progress a row must pass before its hit region is live. */
    private static final float REGION_VISIBLE = HALF;

    /* Entrance motion */

    /** How far a view slides in when it opens. */
    private static final float VIEW_SLIDE = 26f;
    /**
     * Rows, compose sections, the empty plate and the tracker start this far lower and rise into
     * place as their entrance goes from 0 to 1; the status line and bubbles use half of it
     * vertically.
     */
    private static final float ENTER_SHIFT = 10f;
    /** Chat bubbles move further, because they also arrive from a side. */
    private static final float BUBBLE_SHIFT = 14f;
    /**
     * Where a chip starts its scale-up: enough that growing is visible, not so
     * much that it looks like it fell from somewhere.
     */
    private static final float CHIP_ENTER_SCALE = 0.6f;
    /** How far past full size a status pill overshoots before settling. */
    private static final float PILL_POP = 0.18f;
    /** How far the unread badge's halo swells with the pulse. */
    private static final float BADGE_BREATH = 0.35f;
    /** How far a status dot's ring grows past the dot. */
    private static final float DOT_RING_GROW = 7f;
    /** Maximum tilt of the intro bug, in radians. */
    private static final float WOBBLE_ANGLE = 0.16f;
    /** Length of the travelling segment on the sending bar, as a share of the bar. */
    private static final float SWEEP_FRACTION = 0.25f;
    /**
     * The bug's tilt is sin(now / 900) * WOBBLE_ANGLE, so one full wobble takes 2 * pi * 900,
     * about 5.65 seconds.
     */
    private static final double WOBBLE_PERIOD = 900.0;
    /**
     * pulse() is sin(now / 420) mapped to 0..1, giving a cycle of about 2.64 seconds for the badge
     * halo and the tracker halo.
     */
    private static final double PULSE_PERIOD = 420.0;
    /**
     * Each staggered entrance, message appearance and chip-free ease lasts this long; with
     * STAGGER_MILLIS, the fourth item (index 3) starts 165 ms after the view opened.
     */
    private static final long ENTER_MILLIS = 360L;
    private static final long STAGGER_MILLIS = 55L;

    /**
     * Past this many, staggered entrances overlap anyway; waiting longer would
     * only make the last message arrive late.
     */
    private static final int STAGGER_CAP = 8;
    /**
     * A chip eases from CHIP_ENTER_SCALE to full size over this time, counted from its addedAt.
     */
    private static final long CHIP_ENTER_MILLIS = 260L;
    /**
     * The status pill's overshoot decays to full size over this time after its status changes.
     */
    private static final long PILL_POP_MILLIS = 420L;
    /**
     * The send-row status fades and slides in over this time after each phase change.
     */
    private static final long STATUS_FADE_MILLIS = 300L;
    /**
     * Both the in-progress ring around a status dot and the indeterminate sending sweep repeat on
     * this period.
     */
    private static final long RING_MILLIS = 1600L;

    /**
     * Point size for every Fonts.ICONS glyph on the page: chevrons, checks, chip icons and remove
     * marks.
     */
    private static final int SMALL_ICON_FONT_SIZE = 5;

    /* Input limits */

    private static final int TITLE_MAX_LENGTH = 80;
    /**
     * ready() requires at least this many characters after trimming, so "  ab " does not enable
     * Send.
     */
    private static final int TITLE_MIN_LENGTH = 3;
    /**
     * Applied to both the description and the reply field; only the title has the shorter
     * TITLE_MAX_LENGTH.
     */
    private static final int TEXT_MAX_LENGTH = 4000;
    /**
     * Caret alpha is cos(t / 530 * pi) mapped to 0..1, so it is fully opaque every 1060 ms and
     * invisible halfway between.
     */
    private static final double CARET_BLINK_MILLIS = 530.0;
    /**
     * A cached row label is rebuilt after this age even if the ticket object did not change, so
     * "5m ago" keeps advancing.
     */
    private static final long LABEL_REFRESH_MILLIS = 30000L;

    /* Content */

    private static final String INTRO_TITLE = "Found a bug?";
    private static final String INTRO_HINT = "Describe it, attach screenshots or a clip, and track the fix here";
    private static final String NEW_LABEL = "New report";

    private static final String SECTION_REPORTS = "MY REPORTS";
    private static final String SECTION_TITLE = "TITLE";
    private static final String SECTION_DESCRIPTION = "WHAT HAPPENED";
    private static final String SECTION_ATTACHMENTS = "SCREENSHOTS & VIDEOS";
    private static final String SECTION_CONVERSATION = "CONVERSATION";

    private static final String TITLE_PLACEHOLDER = "Short summary, e.g. Hotbar flickers in the Nether";
    private static final String BODY_PLACEHOLDER = "Steps to reproduce, what you expected and what happened instead";
    private static final String REPLY_PLACEHOLDER = "Write a reply";

    private static final String ATTACH_LABEL = "+ Add files";
    /**
     * Shown under the chips in the compose form only; the reply form draws its chips without this
     * hint.
     */
    private static final String ATTACH_HINT = "PNG, JPG, MP4, logs, up to 45 MB each. Your latest.log is attached automatically.";
    private static final String SEND_LABEL = "Send report";
    private static final String REPLY_LABEL = "Reply";
    private static final String BACK_LABEL = "Back";
    private static final String CLOSED_HINT = "This ticket is closed. Open a new report if the bug comes back.";

    /**
     * Passed to IconPlate.draw together with EMPTY_TITLE and EMPTY_HINT for the no-tickets state.
     */
    private static final String EMPTY_GLYPH = "o";
    private static final String EMPTY_TITLE = "No reports yet";
    private static final String EMPTY_HINT = "Every report becomes a ticket you can follow until it's fixed";

    private static final String DEVELOPER_NAME = "EvoVisuals";
    private static final String YOU_PREFIX = "You: ";
    /**
     * Prefixes a list preview whose latest author is DEVELOPER; USER previews get YOU_PREFIX and
     * SYSTEM previews get none.
     */
    private static final String DEVELOPER_PREFIX = DEVELOPER_NAME + ": ";
    /**
     * Prepended to a ticket number both in list rows and in the detail header.
     */
    private static final String NUMBER_PREFIX = "#";

    private static final String JUST_NOW = "just now";
    /**
     * Filled with whole minutes by integer division, so an age of 119 seconds shows as "1m ago".
     */
    private static final String MINUTES_AGO = "%dm ago";
    private static final String HOURS_AGO = "%dh ago";

    private static final String KILOBYTES = "%d KB";
    /**
     * sizeLabel formats this with Locale.ROOT, so the decimal separator is always a dot whatever
     * the system locale.
     */
    private static final String MEGABYTES = "%.1f MB";

    /* Glyphs */

    private static final String GLYPH_CHECK = "S";
    /**
     * Drawn after the developer name in non-user bubbles, in the accent color, vertically centered
     * on the name.
     */
    private static final String GLYPH_VERIFIED = "C";
    private static final String GLYPH_REMOVE = "M";
    /**
     * Chip and attachment-line glyphs are chosen between this and GLYPH_FILE by
     * AttachmentPicker.isImage on the file name.
     */
    private static final String GLYPH_IMAGE = "3";
    private static final String GLYPH_FILE = "G";

    /**
     * Drawn at the right end of every list row and nudged by HoverPlates.iconShift with the row's
     * hover amount.
     */
    private static final String GLYPH_CHEVRON = "A";

    /* Time and size units */

    private static final long MINUTE_MILLIS = 60_000L;
    /**
     * Thresholds for relative(): under a minute is "just now", under an hour counts minutes, under
     * a day counts hours.
     */
    private static final long HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final long DAY_MILLIS = 24 * HOUR_MILLIS;

    private static final long KILOBYTE = 1024L;
    /**
     * Binary units: 1,572,864 bytes format as "1.5 MB", and anything under 1,048,576 bytes is
     * shown in KB.
     */
    private static final long MEGABYTE = 1024L * 1024L;

    /**
     * Newlines in a list preview are replaced with spaces, so a multi-line message still fits on a
     * row's single second line.
     */
    private static final char NEWLINE = '\n';
    private static final char SPACE = ' ';

    /* Views */

    private enum View {
        /**
         * LIST is the starting view; COMPOSE and DETAIL both draw the back bar, and Escape with no
         * field focused returns from either of them to LIST.
         */
        LIST,
        COMPOSE,
        DETAIL
    }

    /* State */

    private TextField titleField() {
        // The fields are created on first use, so every access goes through these getters,
        // including unfocusAll and focusedField. The shared width fallback stands in until a real
        // width is set.
        if (this.titleField == null) {
            this.titleField = new TextField(new UVPair(0, 0), TextRenderer.font(TextRole.BODY), TITLE_PLACEHOLDER, FIELD_WIDTH_FALLBACK);
            // A title accepts at most 80 characters, while ready() asks for at least
            // TITLE_MIN_LENGTH once trimmed.
            this.titleField.setMaxLength(TITLE_MAX_LENGTH);
        }
        return this.titleField;
    }

    private TextField bodyField() {
        if (this.bodyField == null) {
            // The description uses the CAPTION font while the title uses BODY; renderArea reads
            // the font back from the field for wrapping and line height.
            this.bodyField = new TextField(new UVPair(0, 0), TextRenderer.font(TextRole.CAPTION), BODY_PLACEHOLDER, FIELD_WIDTH_FALLBACK);
            this.bodyField.setMaxLength(TEXT_MAX_LENGTH);
        }
        return this.bodyField;
    }

    private TextField replyField() {
        if (this.replyField == null) {
            // Same setup as the description field, with a shorter placeholder; renderArea draws it
            // with at least REPLY_MIN_LINES lines.
            this.replyField = new TextField(new UVPair(0, 0), TextRenderer.font(TextRole.CAPTION), REPLY_PLACEHOLDER, FIELD_WIDTH_FALLBACK);
            this.replyField.setMaxLength(TEXT_MAX_LENGTH);
        }
        return this.replyField;
    }

    /**
     * A list row's strings, formatted once. Rebuilt only when the row's data
     * changes or its relative time may have moved on.
     */
    private static final class RowLabels {
        /**
         * Compared by reference in rowLabels, so a refresh that hands over a new summary object
         * rebuilds the row even if its values are unchanged.
         */
        private TicketSummary source;
        /**
         * Time of the last rebuild, checked against LABEL_REFRESH_MILLIS so relative times do not
         * go stale.
         */
        private long builtAt;
        private String number;
        private String title;
        private String status;
        private String time;
        private String preview;
        /**
         * Null when the ticket has no unread messages; renderRow then skips the badge and the
         * title keeps the full width.
         */
        private String unread;
    }

    /** An attachment with its name, size label and glyph formatted once. */
    private record Chip(ReportAttachment file, String name, String size, String glyph, long addedAt) {
    }

    /** One message with its body already wrapped and its attachment labels formatted. */
    private static final class MessageLayout {
        /**
         * The source message; renderMessage reads its author, text and seen flag directly from it
         * every frame.
         */
        private final TicketMessage message;
        /**
         * Filled by layoutDetail with the wrapped body at the bubble text width; it is empty for a
         * message whose text is empty.
         */
        private final TextLayout text = new TextLayout();
        private final String time;
        /**
         * Absolute epoch millis when the bubble's entrance starts. It is taken from messageAppear,
         * so rebuilding the layout keeps the original time.
         */
        private final long appearAt;
        /**
         * names, sizes and glyphs are parallel arrays with one slot per attachment, in the
         * message's own attachment order.
         */
        private final String[] names;
        private final String[] sizes;
        private final String[] glyphs;

        /**
         * Formats every attachment label once here, so renderMessage only measures and draws
         * strings each frame.
         */
        private MessageLayout(TicketMessage message, String time, long appearAt) {
            this.message = message;
            this.time = time;
            this.appearAt = appearAt;
            List<ReportAttachmentInfo> files = message.attachments();
            this.names = new String[files.size()];
            this.sizes = new String[files.size()];
            this.glyphs = new String[files.size()];
            for (int i = 0; i < files.size(); i++) {
                ReportAttachmentInfo file = files.get(i);
                this.names[i] = file.name();
                this.sizes[i] = sizeLabel(file.size());
                // The glyph depends only on the file name, through AttachmentPicker.isImage, and
                // not on its content.
                this.glyphs[i] = AttachmentPicker.isImage(file.name()) ? GLYPH_IMAGE : GLYPH_FILE;
            }
        }
    }

    /*
     * Hit boxes. Flat 4-float tuples in registration order: the build loop
     * makes no hit-test objects, and the registry grows if a view outgrows it.
     */
    private static final int REGION_STRIDE = 4;
    /**
     * Initial capacity of the registry; addRegion doubles all three arrays together when it fills.
     */
    private static final int REGION_CAPACITY = 32;

    /**
     * Action codes stored in regionActions; runRegion maps each code to its handler, and
     * REGION_OPEN and REGION_REMOVE also need a payload.
     */
    private static final int REGION_NEW = 0;
    private static final int REGION_OPEN = 1;
    private static final int REGION_BACK = 2;
    private static final int REGION_ATTACH = 3;
    private static final int REGION_REMOVE = 4;
    private static final int REGION_SEND = 5;

    /**
     * Region i occupies indices i*4 to i*4+3 as x, y, width and height, in screen coordinates from
     * the last render.
     */
    private float[] regionBounds = new float[REGION_CAPACITY * REGION_STRIDE];
    private int[] regionActions = new int[REGION_CAPACITY];
    private String[] regionPayloads = new String[REGION_CAPACITY];
    /**
     * Number of live regions. clearRegions resets it at the start of render, and
     * handleMouseClicked scans only up to it.
     */
    private int regionCount;

    /** Ticket id to its formatted row. */
    private final Map<String, RowLabels> rowLabels = new HashMap<>();
    /** Ticket id to the hover spring of its row. */
    private final Map<String, Spring> rowHovers = new HashMap<>();
    /** Message id to when its entrance starts, so a rebuilt layout does not replay it. */
    private final Map<String, Long> messageAppear = new HashMap<>();

    /**
     * One hover spring per button. backHover is shared by the compose and detail back bars, and
     * attachHover by both chip strips, since only one view draws at a time.
     */
    private final Spring newHover = HoverPlates.spring();
    private final Spring backHover = HoverPlates.spring();
    private final Spring attachHover = HoverPlates.spring();
    private final Spring sendHover = HoverPlates.spring();

    /** Send button enabling: changing its ARGB on/off would recolor, not fade. */
    private final Spring sendReady = Spring.layout(MotionRole.MEDIUM, 0f);
    /** Full-page slide between the list, the compose form, and one ticket. */
    private final Spring viewSpring = Spring.layout(MotionRole.SETTLED, 1f);
    /** Tracker fill, from the first node to the current one. */
    private final Spring trackerFill = Spring.layout(MotionRole.DELIBERATE, 0f);
    /**
     * Jumped to 0 by trackOperation when SENDING begins, then eased toward the operation's
     * reported progress while UPLOADING.
     */
    private final Spring uploadProgress = Spring.layout(MotionRole.SLOW, 0f);
    /**
     * Each field's focus spring feeds drawField, which tints the stroke and grows the halo as the
     * value rises.
     */
    private final Spring titleFocus = Spring.layout(MotionRole.MEDIUM, 0f);
    private final Spring bodyFocus = Spring.layout(MotionRole.MEDIUM, 0f);
    private final Spring replyFocus = Spring.layout(MotionRole.MEDIUM, 0f);

    /**
     * Separate lists keep a reply's attachments out of a new report and the other way round;
     * attach and removeChip choose the list by the current view.
     */
    private final List<Chip> composeFiles = new ArrayList<>();
    /**
     * The sent files are removed when a reply is DONE, and all are cleared when Back leaves the
     * detail view; a failed reply keeps its files.
     */
    private final List<Chip> replyFiles = new ArrayList<>();
    /** Text and files of the reply in flight, so only those are removed once it is delivered. */
    private String sentReply = "";
    private final List<Chip> sentReplyFiles = new ArrayList<>();

    /* Reused measured wraps. */
    private final TextLayout bodyLayout = new TextLayout();
    /**
     * Rewrapped each frame by renderArea from the reply text, then used for drawing and for
     * placing the caret.
     */
    private final TextLayout replyLayout = new TextLayout();
    /**
     * Wraps CLOSED_HINT to the current width each frame, only while the open ticket is CLOSED.
     */
    private final TextLayout closedHintLayout = new TextLayout();
    /**
     * Rebuilt completely by layoutDetail whenever the detail object or the content width changes.
     */
    private final List<MessageLayout> threadLayout = new ArrayList<>();
    /** Formatted time under each tracker step, rebuilt when the detail does. */
    private final String[] trackerTimes = new String[TicketStatus.values().length];

    private TextField titleField;
    private TextField bodyField;
    private TextField replyField;

    /**
     * Read by render to dispatch, by ready(), attach and removeChip to choose their form, and by
     * click handling to decide which field bounds count.
     */
    private View view = View.LIST;
    /**
     * +1 or -1, multiplied by VIEW_SLIDE: a forward switch starts the page 26 units to the right,
     * Back starts it 26 to the left.
     */
    private int viewDirection = 1;
    /** When the current view appeared; per-view entrances count from here. */
    private long viewOpenedAt;
    /** Last seen loading state, to restart the entrance when the list first lands. */
    private boolean listWasLoaded;
    /** Detail the layouts below were built from, so they rebuild only on change. */
    private TicketDetail laidOutDetail;
    /**
     * -1 never equals a real width, so the first layoutDetail call always builds.
     */
    private float laidOutWidth = -1f;
    /**
     * Thread size at the last layout. A larger thread means a message arrived, which requests a
     * scroll to the bottom.
     */
    private int laidOutMessages;
    /**
     * The header strings are cached with the layout, so the back bar does not concatenate them
     * every frame.
     */
    private String headerNumber = "";
    private String headerTitle = "";

    /* Last status shown in the pill and when it changed, for the pill's pop. */
    private TicketStatus pillStatus;
    /**
     * Zero makes the pop already finished, because now minus zero is far beyond PILL_POP_MILLIS.
     */
    private long pillChangedAt;

    /* Last seen phase of the current operation and when it changed. */
    private TicketOperation.Phase lastPhase = TicketOperation.Phase.IDLE;
    /**
     * Start time for the send row's status fade; it changes only when trackOperation sees a new
     * phase.
     */
    private long phaseChangedAt;
    /** Whether a Send was clicked, so its outcome - not some earlier one - is the one acted on. */
    private boolean awaitingCompose;
    /**
     * Set by send() only when TicketService.reply accepts the request, and cleared on the first
     * DONE or FAILED phase afterwards.
     */
    private boolean awaitingReply;
    /** Pending reset for the scroll the category is showing. */
    private boolean scrollReset;

    /**
     * The visible vertical span from the last render. hovered() ignores the pointer outside it,
     * and clicks outside it plus VIEW_SLOP hit nothing.
     */
    private float viewTop;
    private float viewBottom;

    /** Clickable areas of the current view, recorded by the build pass. */
    private final float[] titleBounds = new float[4];
    /**
     * Each holds x, y, width and height; invalidate zeroes the width at the start of render, so a
     * field that is not drawn cannot be focused.
     */
    private final float[] bodyBounds = new float[4];
    private final float[] replyBounds = new float[4];
    /** Pending request to pin the scroll to the newest message. */
    private boolean scrollToBottom;

    /* Lifecycle */

    public void onCategoryOpened() {
        // Reopens the conversation if the service still has a ticket open; otherwise the list.
        // Either way the view slides in from the right.
        switchView(TicketService.openTicketId() != null ? View.DETAIL : View.LIST, 1);
        // The host reads this through consumeScrollReset and returns its scroll to the top.
        this.scrollReset = true;
        // Only the conversation asks to start at the newest message.
        this.scrollToBottom = this.view == View.DETAIL;
        // Requests fresh data each time the category is shown; the list shows loading dots until
        // TicketService.loaded() is true.
        TicketService.refresh();
    }

    /**
     * With no field selected, keyPressed and charTyped stop taking input.
     */
    public void onClosed() {
        unfocusAll();
    }

    /**
     * Returns true once per request and clears the flag, so the host can poll every frame without
     * resetting the scroll twice.
     */
    public boolean consumeScrollReset() {
        if (this.scrollReset) {
            this.scrollReset = false;
            return true;
        }
        return false;
    }

    /** True once after the page asked for the scroll to be pinned to the newest message. */
    public boolean consumeScrollToBottom() {
        // Set by opening a ticket, a new message arriving, or a delivered reply; cleared here the
        // first time it is read.
        if (this.scrollToBottom) {
            this.scrollToBottom = false;
            return true;
        }
        return false;
    }


    /**
     * Build the current view into the hit registry and draw it. Returns the
     * height of the content, measured from the scrolled top.
     */
    public float render(RenderContext context, float x, float viewTop, float width, float viewHeight, float scrollY, float alpha, Theme theme, float mouseX, float mouseY) {
        // The hit registry is rebuilt during this draw, so a click later is tested only against
        // what this frame actually showed.
        clearRegions();
        // Stored before drawing because hovered() needs these bounds while the rows are being
        // drawn.
        this.viewTop = viewTop;
        this.viewBottom = viewTop + viewHeight;
        /* A field registers its bounds again below; any field not drawn this
           frame stays off the click path. */
        invalidate(this.titleBounds);
        invalidate(this.bodyBounds);
        invalidate(this.replyBounds);

        /* Keep the ticket data fresh and react to the in-flight operation
           before drawing. */
        TicketService.keepFresh();
        // trackOperation runs first, so the phase timestamp is set before advanceAfterOperation
        // acts on a finished operation in the same frame.
        trackOperation();
        advanceAfterOperation();
        // The view spring's current value: 0 right after switchView, moving to 1 as the new view
        // settles.
        float enter = this.viewSpring.update();
        /* The whole page slides as one sheet, from the side given by the
           direction of the switch. */
        x += (1f - enter) * VIEW_SLIDE * this.viewDirection;
        // The fade from the view switch multiplies into every alpha below, because each draw
        // derives its colors from this value.
        alpha *= enter;
        // Sampled once, so every entrance, pulse and label in the frame agrees on the same
        // instant.
        long now = System.currentTimeMillis();
        // Screen-space top of the content: the view's top moved up by the scroll, then padded.
        float cursorY = viewTop - scrollY + TOP_PAD;
        cursorY = switch (this.view) {
            case LIST -> renderList(context, x, cursorY, width, viewHeight, alpha, theme, mouseX, mouseY, now);
            case COMPOSE -> renderCompose(context, x, cursorY, width, alpha, theme, mouseX, mouseY, now);
            case DETAIL -> renderDetail(context, x, cursorY, width, alpha, theme, mouseX, mouseY, now);
        };

        // Height of the content: the last y minus the scrolled origin, plus the bottom pad. With
        // viewTop 100, scrollY 40 and a view ending at 300, that gives 300 - 60 + 12 = 252.
        return cursorY - (viewTop - scrollY) + BOTTOM_PAD;
    }

    /* View switch */

    /**
     * Move to another view, animating the page into position. Entrances are
     * timed from now, so the new view's rows cascade from the click.
     */
    private void switchView(View next, int direction) {
        // Set before the early return, so asking for the view already shown restarts its entrance
        // cascade without sliding the page again.
        this.viewOpenedAt = System.currentTimeMillis();
        // The target is 1 once the page has been placed, so re-selecting the same view does not
        // reset the slide.
        if (next == this.view && this.viewSpring.target() > 0f) {
            return;
        }
        this.view = next;
        this.viewDirection = direction;
        // Jumping to 0 and then animating to 1 replays the slide from the side given by
        // viewDirection, even if the last slide had not finished.
        this.viewSpring.jumpTo(0f);
        this.viewSpring.animateTo(1f);
    }


    /* The view follows the operation by phase */

    /**
     * Record when the phase changes, so the status line can fade in on each
     * step. The upload bar restarts from zero when a send begins.
     */
    private void trackOperation() {
        // Polled every frame; only a change of phase is recorded.
        TicketOperation operation = TicketService.operation();
        TicketOperation.Phase phase = operation.phase();
        // Without this check, phaseChangedAt would move every frame and the status line would
        // never finish fading in.
        if (phase == this.lastPhase) {
            return;
        }
        this.lastPhase = phase;
        this.phaseChangedAt = System.currentTimeMillis();

        // A new send begins its bar at zero instead of easing down from the previous upload's
        // final value.
        if (phase == TicketOperation.Phase.SENDING) {
            this.uploadProgress.jumpTo(0f);
        }
    }

    /**
     * Move on once the operation a click started has finished: into the new
     * ticket's conversation after Send, a cleared reply once it is delivered.
     * The click flags make sure only an operation started here is acted on.
     */
    private void advanceAfterOperation() {
        // Runs every frame; it does nothing until the operation reaches a final phase.
        TicketOperation operation = TicketService.operation();
        // SENDING, UPLOADING and IDLE return here, and the awaiting flags stay set until DONE or
        // FAILED.
        if (operation.phase() != TicketOperation.Phase.DONE && operation.phase() != TicketOperation.Phase.FAILED) {
            return;
        }

        if (this.awaitingCompose) {
            this.awaitingCompose = false;
            // Success is judged by this operation reaching DONE with a ticket open: the form is
            // emptied only when the new ticket exists.
            if (operation.phase() == TicketOperation.Phase.DONE && TicketService.openTicketId() != null) {
                titleField().setText("");
                titleField().setCursor(0);
                bodyField().setText("");
                bodyField().setCursor(0);
                this.composeFiles.clear();
                // The user may have left the form while the send ran; then the fields are still
                // cleared, but the view is not changed.
                if (this.view == View.COMPOSE) {
                    switchView(View.DETAIL, 1);
                    this.scrollToBottom = true;
                }
            }
            /* On failure nothing opened: the form keeps what was typed and the
               status line already said why. */
        }

        // Handled separately from the compose flag, since a reply can only be sent from the detail
        // view.
        if (this.awaitingReply) {
            this.awaitingReply = false;
            if (operation.phase() == TicketOperation.Phase.DONE) {
                // Only what was sent is removed; text typed and files added since then stay.
                String text = replyField().getText();
                if (text.startsWith(this.sentReply)) {
                    int cursor = replyField().getCursor();
                    replyField().setText(text.substring(this.sentReply.length()));
                    replyField().setCursor(Math.max(0, cursor - this.sentReply.length()));
                }
                this.replyFiles.removeAll(this.sentReplyFiles);
                /* The reply sits at the end of the thread: bring it into view. */
                this.scrollToBottom = true;
            }
            /* A failed reply keeps its text for the retry, same as the compose
               form does above. */
        }
    }


    /* The report list */

    private float renderList(RenderContext context, float startX, float cursorY, float width, float viewHeight, float alpha, Theme theme, float mouseX, float mouseY, long now) {
        // LABEL_STRONG is used for the button and the section label, BODY for the intro title,
        // MICRO for hints and errors.
        SizedFont body = TextRenderer.font(TextRole.BODY);
        SizedFont micro = TextRenderer.font(TextRole.MICRO);
        SizedFont small = TextRenderer.font(TextRole.LABEL_STRONG);

        Color textColor = theme.getWhite().mulAlpha(alpha);
        Color textSecondary = theme.getGrayLight().mulAlpha(alpha);
        Color accentColor = theme.getColor().mulAlpha(alpha);

        /* Intro card: a bug, the pitch, and the action that starts a report. */
        drawCard(context, theme, startX, cursorY, width, INTRO_HEIGHT, alpha, 0f);

        // The button is its label plus BUTTON_PAD on both sides.
        float buttonWidth = small.width(NEW_LABEL) + BUTTON_PAD * 2;
        // Right-aligned inside the intro card, BUTTON_INSET from its right edge.
        float buttonX = startX + width - buttonWidth - BUTTON_INSET;
        // Centered vertically: (34 - 18) / 2 = 8 below the card's top.
        float buttonY = cursorY + (INTRO_HEIGHT - BUTTON_HEIGHT) / 2f;

        /* The bug wobbles slowly, and harder while New report is hovered. */
        float iconX = startX + FIELD_INSET;
        // Centered vertically in the card: (34 - 14) / 2 = 10.
        float iconY = cursorY + (INTRO_HEIGHT - BUG_SIZE) / 2f;
        // tilt is a sine of the clock, between -WOBBLE_ANGLE and +WOBBLE_ANGLE radians.
        float tilt = (float) (Math.sin(now / WOBBLE_PERIOD) * WOBBLE_ANGLE);
        // The tilt is scaled by 1 plus the New report hover value, so at a hover value of 1 the
        // swing is twice as wide.
        drawRotatedSprite(context, BUG_ICON, iconX, iconY, BUG_SIZE, tilt * (1f + this.newHover.value()), accentColor);

        float textX = iconX + BUG_SIZE + BUTTON_INSET;
        context.drawText(body, INTRO_TITLE, textX, cursorY + ROW_TEXT_TOP, textColor);
        context.drawText(micro, INTRO_HINT, textX, cursorY + ROW_TEXT_TOP + body.height() + SUB_GAP, textSecondary.mulAlpha(SUB_ALPHA));

        drawPrimaryButton(context, theme, this.newHover, buttonX, buttonY, buttonWidth, BUTTON_HEIGHT, NEW_LABEL, accentColor, textColor, alpha, mouseX, mouseY);
        // Registered before any row, so this button wins where regions overlap, because
        // handleMouseClicked runs the first match.
        addRegion(buttonX, buttonY, buttonWidth, BUTTON_HEIGHT, REGION_NEW, null);
        // Everything below starts after the intro card and one section gap.
        cursorY += INTRO_HEIGHT + SECTION_GAP;

        // Read before the error check, but used only once the list has loaded.
        List<TicketSummary> tickets = TicketService.tickets();

        /*
         * A failed refresh is reported, never masked: without tickets an
         * unknown answer and a failure look identical.
         */
        String listError = TicketService.listError();
        // An empty string means no error; any other text is shown above the dots or the rows in
        // DANGER.
        if (!listError.isEmpty()) {
            context.drawText(micro, listError, startX + LABEL_INSET, cursorY, DANGER.mulAlpha(alpha));
            cursorY += micro.height() + LABEL_GAP;
        }

        // Checked every frame against the previous value to detect the moment the data arrives.
        boolean listLoaded = TicketService.loaded();
        // When the data arrives, the cascade restarts from now, so rows that appear after loading
        // still animate in rather than showing up already finished.
        if (listLoaded && !this.listWasLoaded) {
            this.viewOpenedAt = now;
        }
        this.listWasLoaded = listLoaded;

        // While loading, the page returns early: no section label and no rows, and the dots are
        // shown only if no error is on screen.
        if (!listLoaded) {
            if (listError.isEmpty()) {
                LoadingDots.render(context, startX + LABEL_INSET, cursorY + micro.height() / 2f, theme.getColor(), alpha);
                cursorY += micro.height() + LABEL_GAP;
            }
            return cursorY;
        }

        // With no tickets, the empty plate replaces the section label and rows.
        if (tickets.isEmpty()) {
            // Fills the rest of the viewport below the intro card. A viewHeight of 300 gives 300 -
            // 34 - 10 - 12 = 244, and it never goes below zero.
            float emptyHeight = Math.max(0f, viewHeight - INTRO_HEIGHT - SECTION_GAP - BOTTOM_PAD);
            // Index 0, so the plate uses the first slot of the cascade.
            float emptyEnter = enter(now, this.viewOpenedAt, 0);
            IconPlate.draw(context, theme, EMPTY_GLYPH, EMPTY_TITLE, EMPTY_HINT, startX, cursorY + (1f - emptyEnter) * ENTER_SHIFT, width, emptyHeight, alpha * emptyEnter);
            return cursorY + emptyHeight;
        }

        // Drawn at textSecondary without its own entrance; only the rows below it cascade.
        context.drawText(small, SECTION_REPORTS, startX + LABEL_INSET, cursorY, textSecondary);
        cursorY += small.height() + LABEL_GAP;

        // Row i starts its entrance i * 55 ms after the list opened. The index is capped at
        // STAGGER_CAP, so rows from the ninth on all start 440 ms in.
        for (int i = 0; i < tickets.size(); i++) {
            cursorY = renderRow(context, startX, cursorY, width, alpha, enter(now, this.viewOpenedAt, i), theme, mouseX, mouseY, tickets.get(i), now);
        }
        return cursorY;
    }

    /**
     * Draws one ticket row and returns the next row's y. That y comes from the unshifted cursorY,
     * so a row still rising does not push the rows below it down.
     */
    private float renderRow(RenderContext context, float startX, float cursorY, float width, float alpha, float enter, Theme theme, float mouseX, float mouseY, TicketSummary ticket, long now) {
        // A row fades in together with its rise; every color below is derived from this alpha.
        alpha *= enter;

        /* Each row reveals from just below, the cascade's one grammar. */
        float rowY = cursorY + (1f - enter) * ENTER_SHIFT;

        // Cached strings; they are rebuilt only when the summary object changes or the labels are
        // older than LABEL_REFRESH_MILLIS.
        RowLabels labels = rowLabels(ticket, now);

        SizedFont body = TextRenderer.font(TextRole.BODY);
        SizedFont micro = TextRenderer.font(TextRole.MICRO);
        // Used for the chevron; a fresh sized font is requested per row at SMALL_ICON_FONT_SIZE.
        SizedFont icons = Fonts.ICONS.getFont(SMALL_ICON_FONT_SIZE);

        Color textColor = theme.getWhite().mulAlpha(alpha);
        Color textSecondary = theme.getGrayLight().mulAlpha(alpha);
        // The number, status word, dot and ring all use this color, so a row's state is visible
        // from several places at once.
        Color statusColor = statusColor(ticket.status(), theme).mulAlpha(alpha);

        /*
         * Hover is gated to a row that is far enough in: regions are only
         * registered while reveal exceeds 0.5, and the spring must not
         * animate toward lit for a row that cannot be clicked.
         */
        boolean hovered = enter > 0.5f && hovered(mouseX, mouseY, startX, rowY, width, ROW_HEIGHT);
        // A spring per ticket id, kept across frames, so hover fades survive the list being
        // rebuilt by a refresh.
        Spring hover = this.rowHovers.computeIfAbsent(ticket.id(), id -> HoverPlates.cardSpring());
        // Each frame moves the spring toward lit or dark and returns its current amount, which
        // drives the plate, push, border and icon shift.
        float amount = hover.update(hovered ? 1f : 0f);

        // The plate is drawn before push, so it stays in place while the row content is shifted on
        // top of it.
        HoverPlates.plateRow(context, startX, rowY, width, ROW_HEIGHT, HoverPlates.plateColor(theme), alpha, amount);
        // shifted records whether push changed the transform; the matching HoverPlates.pop below
        // must receive it.
        boolean shifted = HoverPlates.push(context, startX, rowY, width, ROW_HEIGHT, amount, HoverPlates.cardAmount(width));

        // A row with unread messages keeps its border fully accent-tinted; otherwise the tint
        // follows half the hover amount.
        drawCard(context, theme, startX, rowY, width, ROW_HEIGHT, alpha, ticket.unread() > 0 ? 1f : amount * 0.5f);

        /* The dot carries the status color, with a growing ring while the
           ticket is being worked on. */
        float dotCenterX = startX + DOT_INSET;
        float dotCenterY = rowY + ROW_HEIGHT / 2f;
        // Only IN_PROGRESS tickets get the ring, so work in progress stands out from delivered and
        // closed rows.
        if (ticket.status() == TicketStatus.IN_PROGRESS) {
            // ring goes 0 to 1 every RING_MILLIS. The ring grows from 6 to 13 units across while
            // its alpha falls from 0.5 to 0.
            float ring = (now % RING_MILLIS) / (float) RING_MILLIS;
            float ringSize = DOT_RADIUS * 2 + (DOT_RING_GROW * ring);
            context.drawRoundedRect(dotCenterX - ringSize / 2f, dotCenterY - ringSize / 2f, ringSize, ringSize, RadiusFactory.dot(ringSize), statusColor.mulAlpha((1f - ring) * HALO_ALPHA * 2f));
        }
        // The solid dot is drawn over the ring, centered on the same point.
        context.drawRoundedRect(dotCenterX - DOT_RADIUS, dotCenterY - DOT_RADIUS, DOT_RADIUS * 2, DOT_RADIUS * 2, RadiusFactory.dot(DOT_RADIUS * 2), statusColor);

        // Title and subline slide right with the hover amount, together with the chevron.
        float textAreaX = startX + ROW_TEXT_INSET + HoverPlates.iconShift(amount);
        float chevronX = startX + width - FIELD_INSET - icons.width(GLYPH_CHEVRON) + HoverPlates.iconShift(amount);
        // The right limit of the text excludes the chevron and a word gap, without the hover
        // shift, so text never runs under the chevron.
        float textAreaRight = startX + width - FIELD_INSET - icons.width(GLYPH_CHEVRON) - WORD_GAP;

        context.drawText(icons, GLYPH_CHEVRON, chevronX, rowY + (ROW_HEIGHT - icons.height()) / 2f, HoverPlates.liftText(textSecondary, theme, amount));

        if (labels.unread != null) {
            // Badge width for a count such as "3": the narrow text plus 6 is below 9, so the badge
            // becomes a 9-wide pill.
            float badgeWidth = Math.max(BADGE_HEIGHT, micro.width(labels.unread) + BADGE_PAD * 2);
            float badgeX = textAreaRight - badgeWidth;
            float badgeY = rowY + (ROW_HEIGHT - BADGE_HEIGHT) / 2f;

            /* A breathing halo around the unread count. */
            float pulse = 1f + (BADGE_BREATH * pulse(now));
            // The halo grows by BADGE_HEIGHT * (pulse - 1) in each dimension and is offset by half
            // of that, so it swells evenly around the badge; at the top of the pulse that is 9 *
            // 0.35 = 3.15 units.
            context.drawRoundedRect(badgeX - (BADGE_HEIGHT * (pulse - 1f)) / 2f, badgeY - (BADGE_HEIGHT * (pulse - 1f)) / 2f, badgeWidth + (BADGE_HEIGHT * (pulse - 1f)), BADGE_HEIGHT * pulse, RadiusFactory.pill(BADGE_HEIGHT * pulse), theme.getColor().mulAlpha(alpha * 0.25f));
            context.drawRoundedRect(badgeX, badgeY, badgeWidth, BADGE_HEIGHT, RadiusFactory.pill(BADGE_HEIGHT), theme.getColor().mulAlpha(alpha));
            context.drawText(micro, labels.unread, badgeX + (badgeWidth - micro.width(labels.unread)) / 2f, badgeY + (BADGE_HEIGHT - micro.height()) / 2f, textColor);

            // The text area ends before the badge, so the title clips ahead of the count instead
            // of under it.
            textAreaRight = badgeX - WORD_GAP;
        }

        /* Status, updated-at and the latest preview start where the title does. */
        context.pushClipBounds(textAreaX - LABEL_INSET, rowY, Math.max(textAreaX, textAreaRight), rowY + ROW_HEIGHT);

        // Title line; the subline sits one body-font height plus SUB_GAP below it.
        float titleY = rowY + ROW_TEXT_TOP;
        // The number keeps the status color, and the title follows after its width plus a word
        // gap.
        context.drawText(body, labels.number, textAreaX, titleY, statusColor);
        context.drawText(body, labels.title, textAreaX + body.width(labels.number) + WORD_GAP, titleY, HoverPlates.liftText(textColor, theme, amount));

        float secondY = titleY + body.height() + SUB_GAP;
        context.drawText(micro, labels.status, textAreaX, secondY, statusColor);
        // drawSeparator returns the x after its dot, where the next label starts.
        float afterSeparator = drawSeparator(context, textAreaX + micro.width(labels.status), secondY, micro, textSecondary);
        context.drawText(micro, labels.time, afterSeparator, secondY, textSecondary);

        // An empty preview adds no second separator, so the subline ends after the time.
        if (!labels.preview.isEmpty()) {
            afterSeparator = drawSeparator(context, afterSeparator + micro.width(labels.time), secondY, micro, textSecondary);
            context.drawText(micro, labels.preview, afterSeparator, secondY, textSecondary.mulAlpha(SUB_ALPHA));
        }
        // Closes the clip opened for the text area, before the row's push is undone.
        context.popClip();

        HoverPlates.pop(context, shifted);

        // The region is registered only when the row's entrance is past 0.5, the same threshold
        // used for hover above.
        if (enter > 0.5f) {
            addRegion(startX, rowY, width, ROW_HEIGHT, REGION_OPEN, ticket.id());
        }
        // Advance by the full row plus its gap, from cursorY, independent of the entrance shift.
        return cursorY + ROW_HEIGHT + ROW_GAP;
    }

    /**
     * A row's text, rebuilt only when that ticket refreshed or the labels are
     * old enough for the relative timestamp to have changed.
     */
    private RowLabels rowLabels(TicketSummary ticket, long now) {
        // One cached entry per ticket id, created empty the first time the id is seen.
        RowLabels labels = this.rowLabels.computeIfAbsent(ticket.id(), key -> new RowLabels());
        // Reused only when it is the same summary object and the labels are younger than 30
        // seconds.
        if (labels.source == ticket && now - labels.builtAt < LABEL_REFRESH_MILLIS) {
            return labels;
        }

        labels.source = ticket;
        labels.builtAt = now;
        // "#" plus the ticket's number as Java formats it.
        labels.number = NUMBER_PREFIX + ticket.number();
        labels.title = ticket.title();
        labels.status = ticket.status().label();
        // The relative time is taken at build time; a fresh ticket showing "just now" is rebuilt
        // within 30 seconds.
        labels.time = relative(ticket.updatedAt(), now);

        // Exhaustive over the three authors, so a new author value would have to be handled here.
        String prefix = switch (ticket.previewAuthor()) {
            case USER -> YOU_PREFIX;
            case DEVELOPER -> DEVELOPER_PREFIX;
            /* A system line names nobody. */
            case SYSTEM -> "";
        };
        String preview = ticket.preview();
        // An empty preview stays empty so renderRow can skip it; otherwise prefix plus text, with
        // newlines flattened to spaces.
        labels.preview = preview.isEmpty() ? "" : prefix + preview.replace(NEWLINE, SPACE);
        // A count of zero or less gives null, meaning no badge.
        labels.unread = ticket.unread() > 0 ? String.valueOf(ticket.unread()) : null;
        return labels;
    }

    /* Compose form */

    private float renderCompose(RenderContext context, float startX, float cursorY, float width, float alpha, Theme theme, float mouseX, float mouseY, long now) {
        // Fonts for section labels (LABEL_STRONG) and for hints (MICRO); the fields bring their
        // own fonts.
        SizedFont small = TextRenderer.font(TextRole.LABEL_STRONG);
        SizedFont micro = TextRenderer.font(TextRole.MICRO);

        Color textColor = theme.getWhite().mulAlpha(alpha);
        Color textSecondary = theme.getGrayLight().mulAlpha(alpha);
        Color accentColor = theme.getColor().mulAlpha(alpha);

        /* Same bar as the detail view: Back works the same here, and the
           label stands where a ticket's title would. */
        cursorY = renderBackBar(context, startX, cursorY, width, alpha, theme, mouseX, mouseY, "", NEW_LABEL, null, now);

        /* Each section reveals on its own step, top to bottom. */
        float introEnter = enter(now, this.viewOpenedAt, 0);
        // The entrance offset is added to cursorY itself, so every section below also sits lower
        // until the intro entrance completes.
        cursorY += (1f - introEnter) * ENTER_SHIFT;

        // The section label fades with the same step as its field.
        context.drawText(small, SECTION_TITLE, startX + LABEL_INSET, cursorY, textSecondary.mulAlpha(introEnter));
        cursorY += small.height() + LABEL_GAP;

        // Read once and reused for the focus spring and the placeholder color, so both agree
        // within the frame.
        boolean titleActive = titleField().isSelected();
        // The focus spring is updated every frame toward 1 or 0, and drawField gets its current
        // value.
        drawField(context, theme, startX, cursorY, width, FIELD_HEIGHT, alpha * introEnter, this.titleFocus.update(titleActive ? 1f : 0f));
        // The field width is refreshed from the current content width each frame, minus the inner
        // padding on both sides.
        titleField().setWidth(Math.max(0f, width - FIELD_INSET * 2));
        SizedFont fieldFont = titleField().getFont();
        // The second color drops to zero while the field is focused, so the placeholder is hidden
        // as soon as the title is focused.
        titleField().render(context, startX + FIELD_INSET, cursorY + (FIELD_HEIGHT - fieldFont.height()) / 2f, textColor.mulAlpha(introEnter), textSecondary.mulAlpha(titleActive ? 0f : SUB_ALPHA * introEnter));
        // Recorded after drawing; handleMouseClicked uses these bounds to focus the title in
        // COMPOSE.
        setBounds(this.titleBounds, startX, cursorY, width, FIELD_HEIGHT);

        cursorY += FIELD_HEIGHT + SECTION_GAP;

        // The second step in the cascade, 55 ms after the title section. It scales alpha only and
        // does not move the layout.
        float bodyEnter = enter(now, this.viewOpenedAt, 1);
        context.drawText(small, SECTION_DESCRIPTION, startX + LABEL_INSET, cursorY, textSecondary.mulAlpha(bodyEnter));
        cursorY += small.height() + LABEL_GAP;

        // Returns the box height, which grows with the wrapped text but never below
        // BODY_MIN_LINES.
        float bodyHeight = renderArea(context, theme, bodyField(), this.bodyLayout, startX, cursorY, width, BODY_MIN_LINES, alpha * bodyEnter, this.bodyFocus);
        // The whole grown box is clickable for focus, including the empty lines.
        setBounds(this.bodyBounds, startX, cursorY, width, bodyHeight);
        cursorY += bodyHeight + SECTION_GAP;

        // The third step: label, chips, add button and hint fade together.
        float attachEnter = enter(now, this.viewOpenedAt, 2);
        context.drawText(small, SECTION_ATTACHMENTS, startX + LABEL_INSET, cursorY, textSecondary.mulAlpha(attachEnter));
        cursorY += small.height() + LABEL_GAP;

        // Returns the y below the chip strip, which may be several rows tall once chips wrap.
        cursorY = renderChips(context, theme, this.composeFiles, startX, cursorY, width, alpha * attachEnter, mouseX, mouseY, now);
        // The hint sits under the chips, so it moves down as files are added.
        context.drawText(micro, ATTACH_HINT, startX + LABEL_INSET, cursorY, textSecondary.mulAlpha(SUB_ALPHA * attachEnter));
        cursorY += micro.height() + SECTION_GAP;

        // The last step of the cascade; it fades both the button and its colors.
        float sendEnter = enter(now, this.viewOpenedAt, 3);
        // ready() decides whether the button can be pressed; renderSendRow also disables it while
        // an operation is busy.
        return renderSendRow(context, theme, startX, cursorY, width, alpha * sendEnter, mouseX, mouseY, SEND_LABEL, ready(), accentColor.mulAlpha(sendEnter), textColor.mulAlpha(sendEnter), now);
    }

    /* Ticket conversation */

    private float renderDetail(RenderContext context, float startX, float cursorY, float width, float alpha, Theme theme, float mouseX, float mouseY, long now) {
        // Null while the service has not delivered the open ticket yet.
        TicketDetail detail = TicketService.current();
        SizedFont small = TextRenderer.font(TextRole.LABEL_STRONG);
        SizedFont micro = TextRenderer.font(TextRole.MICRO);

        Color textColor = theme.getWhite().mulAlpha(alpha);
        Color textSecondary = theme.getGrayLight().mulAlpha(alpha);
        Color accentColor = theme.getColor().mulAlpha(alpha);

        // While loading, only the back bar, with no number, title or pill, and the dots are drawn,
        // so Back still works.
        if (detail == null) {
            cursorY = renderBackBar(context, startX, cursorY, width, alpha, theme, mouseX, mouseY, "", "", null, now);
            LoadingDots.render(context, startX + LABEL_INSET, cursorY + micro.height() / 2f, theme.getColor(), alpha);
            return cursorY + micro.height();
        }

        // Runs before the back bar, so headerNumber and headerTitle match the detail that is about
        // to be drawn.
        layoutDetail(detail, width, now);
        TicketSummary summary = detail.summary();

        // Passing the status shows the pill; the compose view passes null and gets no pill.
        cursorY = renderBackBar(context, startX, cursorY, width, alpha, theme, mouseX, mouseY, this.headerNumber, this.headerTitle, summary.status(), now);

        /*
         * The tracker enters as one block; the messages below keep their
         * individual cascade.
         */
        float blockEnter = enter(now, this.viewOpenedAt, 0);
        // The tracker's entrance offset stays in cursorY, so the whole conversation below also
        // starts lower and rises with it.
        cursorY += (1f - blockEnter) * ENTER_SHIFT;
        float blockAlpha = alpha * blockEnter;

        // Drawn with the block's alpha; the label and messages below keep the view's alpha and
        // their own timing.
        cursorY = renderTracker(context, theme, detail, startX, cursorY, width, blockAlpha, now);
        cursorY += SECTION_GAP;

        // Not faded by the block entrance; only the tracker above takes that step.
        context.drawText(small, SECTION_CONVERSATION, startX + LABEL_INSET, cursorY, textSecondary);
        cursorY += small.height() + LABEL_GAP;

        // Each message fades on its own appearAt from layoutDetail, not on viewOpenedAt.
        for (int i = 0; i < this.threadLayout.size(); i++) {
            cursorY = renderMessage(context, theme, this.threadLayout.get(i), startX, cursorY, width, alpha, now);
        }

        // Extra room between the last bubble and the reply box or the closed hint.
        cursorY += ROW_GAP;

        // A closed ticket replaces the reply box with a hint and returns early. replyBounds then
        // stays invalidated, so a click cannot focus the hidden reply field.
        if (summary.status() == TicketStatus.CLOSED) {
            // Wrapped to the width minus the label inset on both sides, so it follows width
            // changes.
            this.closedHintLayout.update(micro, CLOSED_HINT, width - LABEL_INSET * 2);
            for (int i = 0; i < this.closedHintLayout.lineCount(); i++) {
                context.drawText(micro, this.closedHintLayout.line(i), startX + LABEL_INSET, cursorY, textSecondary);
                cursorY += micro.height() + LINE_GAP;
            }
            return cursorY;
        }

        // The reply box grows with its text, starting at REPLY_MIN_LINES.
        float replyHeight = renderArea(context, theme, replyField(), this.replyLayout, startX, cursorY, width, REPLY_MIN_LINES, alpha, this.replyFocus);
        // Lets a click focus the reply field; this bounds is only checked while the view is
        // DETAIL.
        setBounds(this.replyBounds, startX, cursorY, width, replyHeight);
        cursorY += replyHeight + LABEL_GAP;
        cursorY = renderChips(context, theme, this.replyFiles, startX, cursorY, width, alpha, mouseX, mouseY, now);

        // The button label is REPLY_LABEL, and ready() in DETAIL requires reply text that is not
        // blank.
        return renderSendRow(context, theme, startX, cursorY, width, alpha, mouseX, mouseY, REPLY_LABEL, ready(), accentColor, textColor, now);
    }

    /**
     * Build the detail view's measured content - tracker times, message
     * bubbles - only when the detail object or the width changed.
     */
    private void layoutDetail(TicketDetail detail, float contentWidth, long now) {
        // Reference equality on the detail: a refresh that returns a new object rebuilds, while
        // the same object at the same width is reused.
        if (detail == this.laidOutDetail && contentWidth == this.laidOutWidth) {
            return;
        }
        /*
         * A different ticket starts fresh: its first messages must not be
         * staggered behind the previous one's already-played entrances.
         */
        boolean reset = this.laidOutDetail == null || !this.laidOutDetail.summary().id().equals(detail.summary().id());
        /*
         * A refresh that added nothing keeps the reader's place; a new ticket
         * or a new message pins the scroll to the newest.
         */
        boolean arrived = reset || detail.thread().size() > this.laidOutMessages;
        /*
         * A new ticket's entrances must not replay: without this, the nodes
         * fill upward from wherever the last-seen ticket left them.
         */
        if (reset) {
            // Forgetting the old message times lets the new ticket's first messages start at the
            // front of the stagger.
            this.messageAppear.clear();
            // The fill restarts at the first node, and renderTracker then animates it up to the
            // current status.
            this.trackerFill.jumpTo(0f);
        }
        // Recorded before the build, so the cache check above matches on the next frame.
        this.laidOutDetail = detail;
        this.laidOutWidth = contentWidth;
        // The new count becomes the baseline that the next refresh compares against.
        this.laidOutMessages = detail.thread().size();
        this.headerNumber = NUMBER_PREFIX + detail.summary().number();
        this.headerTitle = detail.summary().title();

        this.threadLayout.clear();
        SizedFont caption = TextRenderer.font(TextRole.CAPTION);
        // Wrapping width inside a bubble: 78% of the content width less the bubble's side padding.
        float bubbleTextWidth = contentWidth * BUBBLE_WIDTH_RATIO - BUBBLE_PAD_X * 2;

        /*
         * Entrances are assigned in thread order to messages not seen before.
         * The cap keeps a long thread's last entry from arriving late.
         */
        int placed = 0;
        // Walks the thread in order, so earlier messages get earlier entrance times.
        for (TicketMessage message : detail.thread()) {
            // A message that already has a time keeps it, so a rebuild from a refresh or a resize
            // does not replay its entrance.
            Long appearAt = this.messageAppear.get(message.id());
            if (appearAt == null) {
                // Each new message starts 55 ms after the previous one, capped at eight steps; the
                // third new message (placed 2) starts at now + 110 ms.
                appearAt = now + (long) Math.min(placed, STAGGER_CAP) * STAGGER_MILLIS;
                this.messageAppear.put(message.id(), appearAt);
                placed++;
            }

            // The time label is formatted at layout time, so the choice between time-only and
            // date-and-time holds until the next rebuild.
            MessageLayout layout = new MessageLayout(message, timestamp(message.at(), now), appearAt);
            // Wraps the message body with the CAPTION font, the same font renderMessage uses to
            // draw it.
            layout.text.update(caption, message.text(), bubbleTextWidth);
            this.threadLayout.add(layout);
        }

        // One entry per status ordinal; a reachedAt of zero or less leaves the time empty, so no
        // time line is drawn for that step.
        for (TicketStatus status : TicketStatus.values()) {
            long at = detail.reachedAt(status);
            this.trackerTimes[status.ordinal()] = at > 0 ? timestamp(at, now) : "";
        }

        // Set only when something arrived, so an unchanged refresh does not move the reader's
        // scroll.
        if (arrived) {
            this.scrollToBottom = true;
        }
    }

    /* Shared pieces */

    /*
     * The bar at the top of the compose and detail views: Back, an optional
     * number and title, and, when pillStatus is non-null, the status pill.
     * Returns the y below the bar.
     */
    private float renderBackBar(RenderContext context, float startX, float cursorY, float width, float alpha, Theme theme, float mouseX, float mouseY, String number, String title, TicketStatus pillStatus, long now) {
        // LABEL_STRONG for Back, BODY for number and title, MICRO for the pill text.
        SizedFont small = TextRenderer.font(TextRole.LABEL_STRONG);
        SizedFont body = TextRenderer.font(TextRole.BODY);
        SizedFont micro = TextRenderer.font(TextRole.MICRO);

        Color textColor = theme.getWhite().mulAlpha(alpha);

        drawCard(context, theme, startX, cursorY, width, HEADER_HEIGHT, alpha, 0f);

        // Back is its label plus one BUTTON_PAD in total, narrower than primary buttons, which get
        // a pad on each side.
        float backWidth = small.width(BACK_LABEL) + BUTTON_PAD;
        // 26 - 8 = 18, the same height as BUTTON_HEIGHT, leaving 4 units above and below.
        float backHeight = HEADER_HEIGHT - BUTTON_INSET;
        // Half an inset from the left edge, because the Back button sits tight in the corner of
        // the bar.
        float backX = startX + BUTTON_INSET / 2f;
        // Centered vertically: (26 - 18) / 2 = 4.
        float backY = cursorY + (HEADER_HEIGHT - backHeight) / 2f;

        drawSecondaryButton(context, theme, this.backHover, backX, backY, backWidth, backHeight, BACK_LABEL, alpha, mouseX, mouseY);
        // Registered in both COMPOSE and DETAIL, including the loading state, so Back always
        // works.
        addRegion(backX, backY, backWidth, backHeight, REGION_BACK, null);

        /* Whatever text the bar carries cannot reach the pill, and a title
           longer than the room left clips at it instead of running under it. */
        float reservedRight = startX + width - FIELD_INSET;

        // A null status means the bar has no pill; the title then gets the room up to the right
        // inset.
        if (pillStatus != null) {
            /*
             * Only a status change that happened while this ticket was on
             * screen pops the pill: its color on first reveal is the ticket's,
             * not something that just changed.
             */
            if (pillStatus != this.pillStatus) {
                // The first status seen for a ticket sets the time to 0, which means no pop;
                // openTicket resets pillStatus to null for this reason.
                this.pillChangedAt = this.pillStatus == null ? 0 : now;
                this.pillStatus = pillStatus;
            }
            // The scale starts at 1.18 and eases to 1 over 420 ms. Halfway, ease(0.5) = 0.875, so
            // the scale is 1 + 0.18 * 0.125 = 1.0225.
            float popScale = 1f + PILL_POP * (1f - ease(clamp01((now - this.pillChangedAt) / (float) PILL_POP_MILLIS)));

            String pillText = pillStatus.label();
            float pillWidth = micro.width(pillText) + PILL_PAD * 2;
            // Right-aligned to the reserved edge, FIELD_INSET from the bar's right side.
            float pillX = reservedRight - pillWidth;
            float pillY = cursorY + (HEADER_HEIGHT - PILL_HEIGHT) / 2f;

            /*
             * Scaling about the pill's own centre keeps it seated where the
             * reserved space put it.
             */
            float centerX = pillX + pillWidth / 2f;
            // The scale is applied about this point, so the pill grows around its own middle.
            float centerY = pillY + PILL_HEIGHT / 2f;
            Color pillColor = statusColor(pillStatus, theme);
            // Every push here has a matching popMatrix after the pill is drawn, so the scale does
            // not reach the title.
            context.pushMatrix();
            context.pose().translate(centerX, centerY);
            context.pose().scale(popScale, popScale);
            context.pose().translate(-centerX, -centerY);
            // The pill's fill is its status color at a quarter of the alpha; the label uses the
            // full alpha of the same color.
            context.drawRoundedRect(pillX, pillY, pillWidth, PILL_HEIGHT, RadiusFactory.pill(PILL_HEIGHT), pillColor.mulAlpha(alpha * 0.25f));
            context.drawText(micro, pillText, pillX + PILL_PAD, pillY + (PILL_HEIGHT - micro.height()) / 2f, pillColor.mulAlpha(alpha));
            context.popMatrix();

            // The title may extend only up to a word gap before the pill.
            reservedRight = pillX - WORD_GAP;
        }

        /* The title gets exactly the room the bar has left. */
        float titleStart = backX + backWidth + BUTTON_INSET;
        // Skipped when the pill and Back leave no room, or when there is neither number nor title,
        // as in the loading state.
        if (reservedRight > titleStart && (!number.isEmpty() || !title.isEmpty())) {
            // The title is centered vertically in the bar with the BODY font.
            float titleY = cursorY + (HEADER_HEIGHT - body.height()) / 2f;
            // The clip ends at the reserved edge, so a long title is cut off before the pill.
            context.pushClipBounds(titleStart - LABEL_INSET, cursorY, reservedRight, cursorY + HEADER_HEIGHT);
            // Drawing moves right from the start: number first, then the title after a word gap.
            float textEndX = titleStart;
            if (!number.isEmpty()) {
                context.drawText(body, number, textEndX, titleY, theme.getColor().mulAlpha(alpha));
                textEndX += body.width(number) + WORD_GAP;
            }
            // Drawn even when only the number is set; an empty title then draws nothing visible.
            context.drawText(body, title, textEndX, titleY, textColor);
            context.popClip();
        }

        // Returns the y below the bar and a section gap, where the view's content begins.
        return cursorY + HEADER_HEIGHT + SECTION_GAP;
    }

    /*
     * The stages as a line: where the ticket stands is visible as shape,
     * not only as a word. The fill reaches the current node along the line
     * via the tracker spring, and the node at the current status carries a
     * pulsing halo until the ticket is closed.
     */
    private float renderTracker(RenderContext context, Theme theme, TicketDetail detail, float startX, float cursorY, float width, float alpha, long now) {
        // MICRO for step labels and times; the icon font draws the check inside lit nodes.
        SizedFont micro = TextRenderer.font(TextRole.MICRO);
        SizedFont icons = Fonts.ICONS.getFont(SMALL_ICON_FONT_SIZE);

        Color textSecondary = theme.getGrayLight().mulAlpha(alpha);
        Color textColor = theme.getWhite().mulAlpha(alpha);
        // The unfilled track and the unlit borders use the theme gray at a faint alpha.
        Color inactive = theme.getGray().mulAlpha(alpha * FAINT_ALPHA);

        // The ticket's stored status, which sets the fill target, the halo node and which steps
        // show times.
        TicketStatus current = detail.summary().status();
        // The ordinal order of the enum is the order of the steps along the line.
        TicketStatus[] statuses = TicketStatus.values();

        /*
         * A new ticket animates its own fill from the line's start instead of
         * jumping there, and a re-entered one eases to its actual status.
         */
        float fill = this.trackerFill.update(current.ordinal());
        // The tracker card has the plain border, with settled 0, unlike unread list rows.
        drawCard(context, theme, startX, cursorY, width, TRACKER_HEIGHT, alpha, 0f);

        // The line is inset by TRACKER_PAD on both sides of the card.
        float lineLeft = startX + TRACKER_PAD;
        float lineWidth = width - TRACKER_PAD * 2;
        // statusColor's switch covers exactly three statuses, so there are two gaps; a 300-wide
        // page gives a 272-wide line and nodes 136 apart.
        float stepGap = lineWidth / (statuses.length - 1);

        // Top of the node row inside the card.
        float nodeTop = cursorY + NODE_TOP;
        // The track's middle lines up with the nodes' middle.
        float lineY = nodeTop + NODE_SIZE / 2f - TRACK_THICKNESS / 2f;
        Color statusColor = statusColor(current, theme).mulAlpha(alpha);

        // The full track is drawn first, and the filled part is drawn on top of it.
        context.drawRoundedRect(lineLeft, lineY, lineWidth, TRACK_THICKNESS, RadiusFactory.pill(TRACK_THICKNESS), inactive);

        // fill is in steps: IN_PROGRESS settles at 1, filling 136 units in the example above, and
        // CLOSED at 2 fills the whole line.
        float filledWidth = stepGap * fill;
        // At fill 0 nothing is drawn, so a new DELIVERED ticket shows only the empty track.
        if (filledWidth > 0f) {
            context.drawRoundedRect(lineLeft, lineY, filledWidth, TRACK_THICKNESS, RadiusFactory.pill(TRACK_THICKNESS), statusColor);
        }

        // A closed ticket's halo stops breathing; pulse 0 leaves a steady halo.
        float pulse = current == TicketStatus.CLOSED ? 0f : pulse(now);

        // Each step draws its node, check or border, label and optional time.
        for (TicketStatus node : statuses) {
            /*
             * A node lights as the fill passes it, not as the record stamps it:
             * the player can watch the ticket move.
             */
            float lit = node.ordinal() == 0 ? 1f : clamp01(fill - node.ordinal() + 1f);

            // Node centers are evenly spaced along the line by ordinal.
            float centerX = lineLeft + stepGap * node.ordinal();
            // The vertical center is shared with the track line.
            float centerY = nodeTop + NODE_SIZE / 2f;
            // lit is 0 or 1 at rest and passes 0.5 only while the fill is moving, so a node pops
            // as the fill reaches it.
            float size = NODE_SIZE * (1f + NODE_POP * (float) Math.sin(Math.PI * lit));

            // Only the current node, and only once fully lit, gets a halo, so it waits until the
            // fill has arrived.
            if (node == current && lit >= 1f) {
                // The halo is the node size plus HALO_GROW, and up to twice that at the top of the
                // pulse.
                float halo = size + HALO_GROW * (1f + pulse);
                // The halo's alpha falls as it grows: 0.25 at pulse 0 and 0.125 at pulse 1.
                context.drawRoundedRect(centerX - halo / 2f, centerY - halo / 2f, halo, halo, RadiusFactory.dot(halo), statusColor.mulAlpha(HALO_ALPHA * (1f - pulse * 0.5f)));
            }

            // Mixes from the foreground color to the status color by lit, so an unlit node stays
            // neutral.
            Color nodeColor = theme.getForegroundColor().mulAlpha(alpha).mix(statusColor, lit);
            context.drawRoundedRect(centerX - size / 2f, centerY - size / 2f, size, size, RadiusFactory.dot(size), nodeColor);

            // The check fades in with lit and is not drawn at all while lit is 0.
            if (lit > 0f) {
                context.drawText(icons, GLYPH_CHECK, centerX - icons.width(GLYPH_CHECK) / 2f, centerY - icons.height() / 2f, textColor.mulAlpha(lit));
            }
            // The hairline outline marks a node that is not yet reached and fades out as it
            // lights.
            if (lit < 1f) {
                ShapeRenderer.drawRoundedBorder(context.pose(), centerX - size / 2f, centerY - size / 2f, size, size, HudMetrics.borderHairline(), RadiusFactory.dot(size), textSecondary.mulAlpha(FAINT_ALPHA * (1f - lit)));
            }

            // Every step shows its label whether or not it has been reached.
            String label = node.label();
            // Times are shown only up to the current status, even if a later step still has a time
            // stored.
            String time = node.ordinal() <= current.ordinal() ? this.trackerTimes[node.ordinal()] : "";

            /* Labels hang below, centered under their node but clamped to the
               card so the first and last step's labels don't clip. */
            float labelY = nodeTop + NODE_SIZE + SUB_GAP;
            // The label color goes from dimmed secondary to full text as the node lights.
            context.drawText(micro, label, alignX(micro, label, centerX, node, statuses.length, startX, width), labelY, textSecondary.mulAlpha(SUB_ALPHA).mix(textColor, lit));

            // An empty time draws nothing, so unreached steps have only a label.
            if (!time.isEmpty()) {
                context.drawText(micro, time, alignX(micro, time, centerX, node, statuses.length, startX, width), labelY + micro.height() + TICK_SPACING, textSecondary.mulAlpha(SUB_ALPHA * lit));
            }
        }

        // Returns the y below the card's fixed height, regardless of how far the labels reach.
        return cursorY + TRACKER_HEIGHT;
    }

    /**
     * The first label starts at its node's left edge but never left of the card inset. The last
     * label ends at its node's right edge but never past the inset on the other side. Middle
     * labels are centered on their node.
     */
    private static float alignX(SizedFont font, String label, float centerX, TicketStatus node, int count, float startX, float width) {
        // Measured once for the right-edge clamp and for centering.
        float labelWidth = font.width(label);
        if (node.ordinal() == 0) {
            // The first step is left-aligned, so its label extends rightward from the node.
            return Math.max(startX + LABEL_INSET * 2, centerX - NODE_SIZE / 2f);
        }
        if (node.ordinal() == count - 1) {
            // The last step is right-aligned, so a long label extends leftward instead of
            // clipping.
            return Math.min(startX + width - LABEL_INSET * 2 - labelWidth, centerX + NODE_SIZE / 2f - labelWidth);
        }
        return centerX - labelWidth / 2f;
    }

    /**
     * Draws one message and returns the y below it. System lines take one text height; bubbles
     * take their computed box height plus BUBBLE_GAP.
     */
    private float renderMessage(RenderContext context, Theme theme, MessageLayout layout, float startX, float cursorY, float width, float alpha, long now) {
        TicketMessage message = layout.message;
        // The entrance is timed from the message's own appearAt; before that time appear is 0 and
        // the message is invisible.
        float appear = ease(clamp01((now - layout.appearAt) / (float) ENTER_MILLIS));
        // Every color below is derived from this alpha, so the whole bubble fades in together.
        alpha *= appear;

        SizedFont caption = TextRenderer.font(TextRole.CAPTION);
        SizedFont micro = TextRenderer.font(TextRole.MICRO);
        SizedFont small = TextRenderer.font(TextRole.LABEL_STRONG);
        SizedFont icons = Fonts.ICONS.getFont(SMALL_ICON_FONT_SIZE);

        Color textColor = theme.getWhite().mulAlpha(alpha);
        Color textSecondary = theme.getGrayLight().mulAlpha(alpha);
        Color accentColor = theme.getColor().mulAlpha(alpha);

        // A SYSTEM message is drawn as a centered line of text with its time, and no bubble.
        if (message.author() == TicketAuthor.SYSTEM) {
            /*
             * An event speaks no one's voice: centered, with no bubble for
             * anyone to have said it.
             */
            float lineWidth = micro.width(message.text()) + SEPARATOR_ADVANCE + micro.width(layout.time);
            // The line is centered by the combined width of text, separator and time.
            float lineX = startX + (width - lineWidth) / 2f;
            // Rises into place like the rows, by the full ENTER_SHIFT.
            float lineY = cursorY + (1f - appear) * ENTER_SHIFT;

            context.drawText(micro, message.text(), lineX, lineY, textSecondary.mulAlpha(SUB_ALPHA));
            float afterText = drawSeparator(context, lineX + micro.width(message.text()), lineY, micro, textSecondary);
            context.drawText(micro, layout.time, afterText, lineY, textSecondary.mulAlpha(SUB_ALPHA));

            // Advances by one MICRO line plus the bubble gap.
            return cursorY + micro.height() + BUBBLE_GAP;
        }

        // Anything that is neither SYSTEM nor USER is drawn as a developer bubble, with the name
        // header on the left.
        boolean isUser = message.author() == TicketAuthor.USER;

        // Distance from one wrapped line to the next inside a bubble.
        float lineAdvance = caption.height() + LINE_GAP;
        // An empty text counts as zero lines, whatever the layout holds.
        int textLines = message.text().isEmpty() ? 0 : layout.text.lineCount();
        // The bubble starts as wide as its widest wrapped line and then grows to fit attachments
        // and the meta line.
        float textWidth = layout.text.widest();

        // Each attachment line needs its glyph, name, separator and size side by side.
        for (int i = 0; i < layout.names.length; i++) {
            textWidth = Math.max(textWidth, icons.width(layout.glyphs[i]) + CHIP_ICON_GAP + micro.width(layout.names[i]) + SEPARATOR_ADVANCE + micro.width(layout.sizes[i]));
        }

        // A user's meta line also reserves room for the read receipt after the time.
        float metaWidth = micro.width(layout.time) + (isUser ? icons.width(GLYPH_CHECK) + VERIFIED_GAP + CHIP_ICON_GAP : 0f);
        // A developer bubble must also fit the name and its glyph. The padding is added last, so
        // textWidth becomes the bubble's outer width.
        textWidth = Math.max(textWidth, Math.max(metaWidth, isUser ? 0f : small.width(DEVELOPER_NAME) + VERIFIED_GAP + icons.width(GLYPH_VERIFIED)))
            + BUBBLE_PAD_X * 2;

        // Only developer bubbles have a header line for the name.
        float headerHeight = isUser ? 0f : small.height() + AUTHOR_GAP;
        // Text lines minus the last gap plus SUB_GAP, then one MICRO line per attachment, then the
        // time line. With a caption height of 8, two lines give 2 * 10.5 - 2.5 + 3 = 21.5 before
        // attachments.
        float bodyHeight = (textLines > 0 ? textLines * lineAdvance - LINE_GAP + SUB_GAP : 0f) + (layout.names.length * (micro.height() + LINE_GAP)) + micro.height();
        // Box height is the vertical padding plus the header plus the body.
        float boxHeight = BUBBLE_PAD_Y * 2 + headerHeight + bodyHeight;

        // User bubbles hug the right edge and developer bubbles the left; both are as wide as
        // computed above.
        float boxX = isUser ? startX + width - textWidth : startX;
        /* Bubbles arrive from their own side. */
        boxX += (1f - appear) * BUBBLE_SHIFT * (isUser ? 1f : -1f);
        // Half of the vertical shift, so bubbles mostly slide in from their side.
        float boxY = cursorY + (1f - appear) * ENTER_SHIFT * 0.5f;

        /* Alignment carries the speaker; the tint only reinforces it. */
        Color bubbleColor = isUser ? theme.getColor().mulAlpha(alpha * USER_BUBBLE_ALPHA) : theme.getForegroundColor().mulAlpha(alpha * BUBBLE_ALPHA);
        // User bubbles are tinted with the accent; developer bubbles use the foreground color.
        context.drawRoundedRect(boxX, boxY, textWidth, boxHeight, RadiusFactory.all(RadiusRole.ROW), bubbleColor);
        // The user's border is accent at half alpha; a developer's uses the theme's foreground
        // stroke.
        ShapeRenderer.drawRoundedBorder(context.pose(), boxX, boxY, textWidth, boxHeight, HudMetrics.borderHairline(), RadiusFactory.all(RadiusRole.ROW), isUser ? theme.getColor().mulAlpha(alpha * HALO_ALPHA * 2) : theme.getForegroundStroke().mulAlpha(alpha));

        // Content starts inside the bubble's padding on both axes.
        float contentX = boxX + BUBBLE_PAD_X;
        float contentY = boxY + BUBBLE_PAD_Y;

        // The developer's name and its glyph come first, in the accent color.
        if (!isUser) {
            context.drawText(small, DEVELOPER_NAME, contentX, contentY, accentColor);
            context.drawText(icons, GLYPH_VERIFIED, contentX + small.width(DEVELOPER_NAME) + VERIFIED_GAP, contentY + (small.height() - icons.height()) / 2f, accentColor);
            // Moves past the header, including AUTHOR_GAP, before the text lines.
            contentY += headerHeight;
        }

        // Draws only the counted lines, so an empty text draws nothing even if the layout still
        // holds lines.
        for (int i = 0; i < textLines; i++) {
            context.drawText(caption, layout.text.line(i), contentX, contentY, textColor);
            contentY += lineAdvance;
        }

        if (textLines > 0) {
            // Applied only when text was drawn, so attachments in a text-less bubble start at the
            // content top.
            contentY += HALF;
        }

        // One line per attachment: glyph, name, separator, size.
        for (int i = 0; i < layout.names.length; i++) {
            context.drawText(icons, layout.glyphs[i], contentX, contentY + (micro.height() - icons.height()) / 2f, accentColor);
            float afterName = contentX + icons.width(layout.glyphs[i]) + CHIP_ICON_GAP;
            context.drawText(micro, layout.names[i], afterName, contentY, textColor.mulAlpha(SUB_ALPHA));
            float afterSeparator = drawSeparator(context, afterName + micro.width(layout.names[i]), contentY, micro, textSecondary);
            context.drawText(micro, layout.sizes[i], afterSeparator, contentY, textSecondary.mulAlpha(SUB_ALPHA));
            contentY += micro.height() + LINE_GAP;
        }

        // The time is right-aligned inside the bubble, leaving metaWidth for the time and, for the
        // user, the receipt.
        float timeX = boxX + textWidth - BUBBLE_PAD_X - metaWidth;
        context.drawText(micro, layout.time, timeX, contentY, textSecondary.mulAlpha(SUB_ALPHA));

        if (isUser) {
            // The receipt starts a chip gap after the time.
            float receiptX = timeX + micro.width(layout.time) + CHIP_ICON_GAP;
            float receiptY = contentY + (micro.height() - icons.height()) / 2f;
            // A seen message gets the accent color and a second check offset by TICK_SPACING; an
            // unseen one gets one dimmed check.
            Color receiptColor = message.seen() ? accentColor : textSecondary.mulAlpha(SUB_ALPHA);
            context.drawText(icons, GLYPH_CHECK, receiptX, receiptY, receiptColor);
            if (message.seen()) {
                context.drawText(icons, GLYPH_CHECK, receiptX + TICK_SPACING, receiptY, receiptColor);
            }
        }

        // Advances by the box height and the gap between bubbles.
        return cursorY + boxHeight + BUBBLE_GAP;
    }

    /*
     * A multi-line text box: lays the text out, grows the box with its
     * content down to a minimum number of lines, and reports the box's height
     * so the caller can stack below it.
     */
    private float renderArea(RenderContext context, Theme theme, TextField field, TextLayout layout, float startX, float cursorY, float width, int minLines, float alpha, Spring focus) {
        // The box's font is the field's own, so the title and description keep different text
        // sizes.
        SizedFont font = field.getFont();
        // Distance from one wrapped line to the next, shared by the height, the drawn lines and
        // the caret.
        float lineHeight = font.height() + LINE_GAP;
        // Text wraps inside the padding on both sides and never at a negative width.
        float textWidth = Math.max(0f, width - FIELD_INSET * 2);

        // Rewrapped every frame from the current text, so typing immediately changes the line
        // count and the box height.
        layout.update(font, field.getText(), textWidth);

        // With minLines 4 and a font height of 8: 14 + 4 * 10.5 - 2.5 = 53.5. Each extra wrapped
        // line adds 10.5.
        float height = AREA_PAD_Y * 2 + Math.max(minLines, layout.lineCount()) * lineHeight - LINE_GAP;

        // Read once for the focus spring, the placeholder and the caret.
        boolean active = field.isSelected();
        // The focus spring is updated here, so the halo and stroke follow the selection smoothly.
        drawField(context, theme, startX, cursorY, width, height, alpha, focus.update(active ? 1f : 0f));

        Color textColor = theme.getWhite().mulAlpha(alpha);
        float textStartX = startX + FIELD_INSET;
        float textStartY = cursorY + AREA_PAD_Y;

        // The placeholder appears only when the field is empty and not focused; a focused empty
        // field shows just the caret.
        if (field.getText().isEmpty()) {
            if (!active) {
                context.drawText(font, field.getEmptyText(), textStartX, textStartY, theme.getGrayLight().mulAlpha(alpha * SUB_ALPHA));
            }
        } else {
            for (int i = 0; i < layout.lineCount(); i++) {
                context.drawText(font, layout.line(i), textStartX, textStartY + i * lineHeight, textColor);
            }
        }

        if (active) {
            // Blinks smoothly with a cosine instead of switching on and off, reaching full alpha
            // every 1060 ms.
            float caret = (float) (Math.cos((System.currentTimeMillis() / CARET_BLINK_MILLIS) * Math.PI) * 0.5 + 0.5);
            int cursor = field.getCursor();
            // caretX and caretLine map the field's character index onto the wrapped layout, so the
            // caret follows wrapping and newlines.
            context.drawRect(textStartX + layout.caretX(cursor), textStartY + layout.caretLine(cursor) * lineHeight - CARET_OVERHANG, CARET_WIDTH, font.height() + CARET_OVERHANG * 2, theme.getColor().mulAlpha(alpha * caret));
        }

        // The caller stacks the next element below this height.
        return height;
    }

    /**
     * The attachment chips plus the add button, wrapping instead of widening
     * - up to eight files can be queued. Returns the y below everything.
     */
    private float renderChips(RenderContext context, Theme theme, List<Chip> files, float startX, float cursorY, float width, float alpha, float mouseX, float mouseY, long now) {
        // MICRO for names and sizes, the icon font for chip glyphs and remove marks.
        SizedFont micro = TextRenderer.font(TextRole.MICRO);
        SizedFont icons = Fonts.ICONS.getFont(SMALL_ICON_FONT_SIZE);

        // Chips flow left to right and wrap back to startX when the next one would cross the
        // strip's right edge.
        float cursorX = startX;
        float stripRight = startX + width;

        // The index i becomes the remove payload, so it must match the list order at click time.
        for (int i = 0; i < files.size(); i++) {
            Chip file = files.get(i);
            /* A chip arrives with a short ease: a pop, without bounce curves. */
            float pop = ease(clamp01((now - file.addedAt()) / (float) CHIP_ENTER_MILLIS));
            // Chip alpha and scale both follow the same eased pop.
            float chipAlpha = alpha * pop;

            Color chipText = theme.getWhite().mulAlpha(chipAlpha);
            Color chipSecondary = theme.getGrayLight().mulAlpha(chipAlpha);

            // Padding, glyph, gap, name, separator, size, gap and remove box, all measured for
            // this chip.
            float chipWidth = CHIP_PAD * 2 + icons.width(file.glyph()) + CHIP_ICON_GAP + micro.width(file.name()) + SEPARATOR_ADVANCE + micro.width(file.size()) + CHIP_ICON_GAP + REMOVE_SIZE;

            // Wraps only when the chip is not already first on its line, so a chip wider than the
            // strip still gets a line of its own.
            if (cursorX + chipWidth > stripRight && cursorX > startX) {
                cursorX = startX;
                cursorY += CHIP_HEIGHT + BUTTON_INSET / 2f;
            }

            /* Pop as a scale about the chip's own center. */
            float popScale = CHIP_ENTER_SCALE + (1f - CHIP_ENTER_SCALE) * pop;
            // Scaling is about the chip's center, so it grows in place.
            float centerX = cursorX + chipWidth / 2f;
            float centerY = cursorY + CHIP_HEIGHT / 2f;
            // Everything up to the remove glyph is drawn under this matrix and restored by the
            // popMatrix below.
            context.pushMatrix();
            context.pose().translate(centerX, centerY);
            context.pose().scale(popScale, popScale);
            context.pose().translate(-centerX, -centerY);

            context.drawRoundedRect(cursorX, cursorY, chipWidth, CHIP_HEIGHT, RadiusFactory.pill(CHIP_HEIGHT), theme.getForegroundColor().mulAlpha(chipAlpha));
            ShapeRenderer.drawRoundedBorder(context.pose(), cursorX, cursorY, chipWidth, CHIP_HEIGHT, HudMetrics.borderHairline(), RadiusFactory.pill(CHIP_HEIGHT), theme.getColor().mulAlpha(chipAlpha * HALO_ALPHA * 2));

            float iconX = cursorX + CHIP_PAD;
            float textY = cursorY + (CHIP_HEIGHT - micro.height()) / 2f;

            context.drawText(icons, file.glyph(), iconX, cursorY + (CHIP_HEIGHT - icons.height()) / 2f, theme.getColor().mulAlpha(chipAlpha));
            iconX += icons.width(file.glyph()) + CHIP_ICON_GAP;

            context.drawText(micro, file.name(), iconX, textY, chipText);
            float afterSeparator = drawSeparator(context, iconX + micro.width(file.name()), textY, micro, chipSecondary);
            context.drawText(micro, file.size(), afterSeparator, textY, chipSecondary);

            // GLYPH_BLEED moves the remove box two units right, into the chip's end padding.
            float removeX = cursorX + chipWidth - CHIP_PAD - REMOVE_SIZE + GLYPH_BLEED;
            float removeY = cursorY + (CHIP_HEIGHT - REMOVE_SIZE) / 2f;
            // Hover is tested against the unscaled box, the same box that is registered as the
            // click region below.
            boolean removeHovered = hovered(mouseX, mouseY, removeX, removeY, REMOVE_SIZE, REMOVE_SIZE);
            context.drawText(icons, GLYPH_REMOVE, removeX + (REMOVE_SIZE - icons.width(GLYPH_REMOVE)) / 2f, removeY + (REMOVE_SIZE - icons.height()) / 2f, removeHovered ? DANGER.mulAlpha(chipAlpha) : chipSecondary);
            // Restores the transform before the region is recorded, so regions stay in plain
            // screen coordinates.
            context.popMatrix();

            // The list index is passed as text; removeChip parses it and checks it against the
            // list again.
            addRegion(removeX, removeY, REMOVE_SIZE, REMOVE_SIZE, REGION_REMOVE, String.valueOf(i));

            // The next chip starts one chip gap after this one on the same line.
            cursorX += chipWidth + CHIP_GAP;
        }

        // The add button is hidden once eight files are queued, matching the limit attach
        // enforces.
        if (files.size() < 8) {
            // The add button is its label plus one BUTTON_PAD in total, like Back.
            float addWidth = TextRenderer.font(TextRole.LABEL_STRONG).width(ATTACH_LABEL) + BUTTON_PAD;

            // The same wrap rule as the chips.
            if (cursorX + addWidth > stripRight && cursorX > startX) {
                cursorX = startX;
                cursorY += CHIP_HEIGHT + BUTTON_INSET / 2f;
            }
            drawSecondaryButton(context, theme, this.attachHover, cursorX, cursorY, addWidth, CHIP_HEIGHT, ATTACH_LABEL, alpha, mouseX, mouseY);
            addRegion(cursorX, cursorY, addWidth, CHIP_HEIGHT, REGION_ATTACH, null);
        }

        // Returns the y below the last line of chips or the add button.
        return cursorY + CHIP_HEIGHT + LABEL_GAP;
    }

    /**
     * The send row: an operation status on the left (sending, uploading with
     * a bar, done, failed) and the primary button on the right, faded by a
     * spring while it is disabled. Returns the y below the row.
     */
    private float renderSendRow(RenderContext context, Theme theme, float startX, float cursorY, float width, float alpha, float mouseX, float mouseY, String label, boolean ready, Color fillColor, Color textColor, long now) {
        // LABEL_STRONG for the button, MICRO for the status line.
        SizedFont small = TextRenderer.font(TextRole.LABEL_STRONG);
        SizedFont micro = TextRenderer.font(TextRole.MICRO);

        // The same operation object drives enabling, the status text and the progress bar.
        TicketOperation operation = TicketService.operation();
        // The button needs valid input and no operation in flight, so a second Send cannot start
        // while one is running.
        boolean enabled = ready && !operation.busy();

        // Eases between disabled and enabled; changing its value does not affect whether the
        // region below is registered.
        float enabledAmount = sendReady.update(enabled ? 1f : 0f);
        // From 0.35 when disabled to 1 when enabled; a half-settled spring gives 0.35 + 0.65 * 0.5
        // = 0.675.
        float dim = DISABLED_ALPHA + (1f - DISABLED_ALPHA) * enabledAmount;

        float buttonWidth = small.width(label) + BUTTON_PAD * 2;
        // Right-aligned to the content edge.
        float buttonX = startX + width - buttonWidth;
        drawPrimaryButton(context, theme, this.sendHover, buttonX, cursorY, buttonWidth, BUTTON_HEIGHT, label, fillColor.mulAlpha(dim), textColor.mulAlpha(dim), alpha, mouseX, mouseY);
        // A disabled button registers no region, so a click on it falls through to the field
        // checks.
        if (enabled) {
            addRegion(buttonX, cursorY, buttonWidth, BUTTON_HEIGHT, REGION_SEND, null);
        }

        // The status text and bar end a button inset before the button.
        float statusRight = buttonX - BUTTON_INSET;
        // The status text is centered on the button's height.
        float statusY = cursorY + (BUTTON_HEIGHT - micro.height()) / 2f;

        /* The status fades and slides in each time the phase changes. */
        float appear = ease(clamp01((now - this.phaseChangedAt) / (float) STATUS_FADE_MILLIS));
        // Slides in from the right by half the entrance shift as it fades.
        float left = startX + LABEL_INSET + (1f - appear) * ENTER_SHIFT * 0.5f;
        float statusAlpha = alpha * appear;

        // IDLE and any other phase fall to default and draw nothing.
        switch (operation.phase()) {
            case SENDING, UPLOADING -> {
                // Raised by SUB_GAP to make room for the bar under it.
                context.drawText(micro, operation.message(), left, statusY - SUB_GAP, theme.getGrayLight().mulAlpha(statusAlpha));
                float barX = startX + LABEL_INSET;
                // The bar sits directly below the text.
                float barY = statusY + micro.height();
                // The bar spans from the label inset to the status edge, and never becomes
                // negative.
                float barWidth = Math.max(0f, statusRight - barX);

                // The bar's track is drawn in both phases; the fill differs below.
                context.drawRoundedRect(barX, barY, barWidth, PROGRESS_HEIGHT, RadiusFactory.pill(PROGRESS_HEIGHT), theme.getGray().mulAlpha(statusAlpha * FAINT_ALPHA));
                if (operation.phase() == TicketOperation.Phase.UPLOADING) {
                    // Eases toward the operation's progress; trackOperation resets it when SENDING
                    // begins.
                    float progress = this.uploadProgress.update(operation.progress());
                    context.drawRoundedRect(barX, barY, barWidth * progress, PROGRESS_HEIGHT, RadiusFactory.pill(PROGRESS_HEIGHT), fillColor.mulAlpha(appear));
                } else {
                    /* Sending has no measurable progress, so a segment travels
                       along the bar instead of showing a number. */
                    float sweep = (now % RING_MILLIS) / (float) RING_MILLIS;
                    float segment = barWidth * SWEEP_FRACTION;
                    // travel runs from -segment to barWidth. With a 200-wide bar the segment is
                    // 50: at sweep 0 it is fully off the left end, at 0.5 the segment covers 75 to
                    // 125.
                    float travel = sweep * (barWidth + segment) - segment;
                    float segmentX = Math.max(0f, travel);
                    float segmentRight = Math.min(barWidth, travel + segment);
                    // Clipping to the bar can leave nothing, at the very start and end of the
                    // sweep.
                    if (segmentRight > segmentX) {
                        context.drawRoundedRect(barX + segmentX, barY, segmentRight - segmentX, PROGRESS_HEIGHT, RadiusFactory.pill(PROGRESS_HEIGHT), fillColor.mulAlpha(appear));
                    }
                }
            }
            // The service's message in the success color.
            case DONE ->
                context.drawText(micro, operation.message(), left, statusY, STATUS_CLOSED.mulAlpha(statusAlpha));
            // The service's message in DANGER; the form keeps its input, as advanceAfterOperation
            // shows.
            case FAILED ->
                context.drawText(micro, operation.message(), left, statusY, DANGER.mulAlpha(statusAlpha));
            default -> {
            }
        }

        return cursorY + BUTTON_HEIGHT;
    }

    /* State and input */

    private boolean ready() {
        // ready() depends only on the view's own fields, and LIST always returns false.
        if (this.view == View.COMPOSE) {
            // A title such as " ab " fails the trimmed length check, and a description of only
            // spaces fails isBlank.
            return titleField().getText().trim().length() >= TITLE_MIN_LENGTH && !bodyField().getText().isBlank();
        }
        if (this.view == View.DETAIL) {
            // Any non-blank reply text is enough; attachments alone do not enable Reply.
            return !replyField().getText().isBlank();
        }
        return false;
    }

    /**
     * Draws the dot SEPARATOR_GAP after x, centered on the font height, and returns x + 10, where
     * the next label starts.
     */
    private float drawSeparator(RenderContext context, float x, float y, SizedFont font, Color color) {
        context.drawRoundedRect(x + SEPARATOR_GAP, y + (font.height() - SEPARATOR_DOT) / 2f, SEPARATOR_DOT, SEPARATOR_DOT, RadiusFactory.dot(SEPARATOR_DOT), color.mulAlpha(SUB_ALPHA));
        return x + SEPARATOR_ADVANCE;
    }

    /** A sprite rotated about its own center. */
    private void drawRotatedSprite(RenderContext context, TextureRef sprite, float x, float y, float size, float rotation, Color color) {
        // Rotation is about the sprite's center, so the bug tilts in place inside the intro card.
        float centerX = x + size / 2f;
        float centerY = y + size / 2f;
        context.pushMatrix();
        context.pose().translate(centerX, centerY);
        context.pose().rotate(rotation);
        context.pose().translate(-centerX, -centerY);
        context.drawSprite(sprite, x, y, size, size, color);
        context.popMatrix();
    }

    /* The surfaces, each through its own primitive */

    private void drawCard(RenderContext context, Theme theme, float x, float y, float width, float height, float alpha, float settled) {
        // settled blends the border from the foreground stroke to the accent: 0 gives a plain
        // card, 1 a fully tinted one.
        context.drawSurface(SurfaceKind.CARD, x, y, width, height, rowRadius(), theme.getForegroundColor().mulAlpha(CARD_ALPHA * alpha));
        ShapeRenderer.drawRoundedBorder(context.pose(), x, y, width, height, HudMetrics.borderHairline(), rowRadius(), theme.getForegroundStroke().mulAlpha(alpha).mix(theme.getColor().mulAlpha(alpha), settled));
    }

    /**
     * A text field: translucent surface, a stroke that tints toward the
     * accent and a halo that grows as it gains focus.
     */
    private void drawField(RenderContext context, Theme theme, float x, float y, float width, float height, float alpha, float focus) {
        // Fields use the panel radius, while cards use the card radius.
        context.drawSurface(SurfaceKind.CARD, x, y, width, height, panelRadius(), theme.getForegroundColor().mulAlpha(CARD_ALPHA * alpha));
        // The halo is skipped entirely while focus is 0.
        if (focus > 0f) {
            float grow = HALO_GROW * focus;
            // Grows by HALO_GROW * focus in total, half on each side, with alpha rising with
            // focus.
            ShapeRenderer.drawRoundedBorder(context.pose(), x - grow / 2f, y - grow / 2f, width + grow, height + grow, HudMetrics.borderHairline(), panelRadius(), theme.getColor().mulAlpha(alpha * HALO_ALPHA * focus));
        }
        // The border tints toward the accent by the same focus amount.
        ShapeRenderer.drawRoundedBorder(context.pose(), x, y, width, height, HudMetrics.borderHairline(), panelRadius(), theme.getForegroundStroke().mulAlpha(alpha).mix(theme.getColor().mulAlpha(alpha), focus));
    }

    /**
     * Hover is computed from the spring passed in, so each button keeps its own fade across
     * frames.
     */
    private void drawPrimaryButton(RenderContext context, Theme theme, Spring hover, float x, float y, float width, float height, String label, Color fillColor, Color textColor, float alpha, float mouseX, float mouseY) {
        float amount = hover.update(hovered(mouseX, mouseY, x, y, width, height) ? 1f : 0f);

        HoverPlates.plateControl(context, x, y, width, height, HoverPlates.plateColor(theme), alpha, amount);
        // The push strength is fixed at 0.05 for controls, while rows pass cardAmount(width).
        boolean shifted = HoverPlates.push(context, x, y, width, height, amount, 0.05f);

        /* Hover shows as a halo and a brighter fill, not as a size change. */
        if (amount > 0f) {
            // The halo is the button plus HALO_GROW * amount, offset by half of that, so it grows
            // evenly around the button.
            float halo = height + HALO_GROW * amount;
            context.drawRoundedRect(x - HALO_GROW * amount / 2f, y - HALO_GROW * amount / 2f, width + HALO_GROW * amount, halo, buttonRadius(), fillColor.mulAlpha(HALO_ALPHA * amount));
        }
        // The fill alpha goes from 0.85 at rest to 1 at full hover; the halo and fill are the only
        // hover cues.
        context.drawRoundedRect(x, y, width, height, buttonRadius(), fillColor.mulAlpha(PRIMARY_IDLE_ALPHA + (1 - PRIMARY_IDLE_ALPHA) * amount));

        SizedFont font = TextRenderer.font(TextRole.LABEL_STRONG);
        context.drawText(font, label, x + (width - font.width(label)) / 2f, y + (height - font.height()) / 2f, textColor);
        HoverPlates.pop(context, shifted);
    }

    /**
     * Used for Back and for adding files; only the fill changes with hover.
     */
    private void drawSecondaryButton(RenderContext context, Theme theme, Spring hover, float x, float y, float width, float height, String label, float alpha, float mouseX, float mouseY) {
        float amount = hover.update(hovered(mouseX, mouseY, x, y, width, height) ? 1f : 0f);
        HoverPlates.plateControl(context, x, y, width, height, HoverPlates.plateColor(theme), alpha, amount);
        boolean shifted = HoverPlates.push(context, x, y, width, height, amount, 0.05f);

        /* The fill brightens and tints toward the accent as hover rises. */
        context.drawSurface(SurfaceKind.CONTROL, x, y, width, height, buttonRadius(), theme.getGray().mix(theme.getColor(), amount).mulAlpha(alpha * (SECONDARY_IDLE_ALPHA + (SECONDARY_HOVER_ALPHA - SECONDARY_IDLE_ALPHA) * amount)));

        SizedFont font = TextRenderer.font(TextRole.LABEL_STRONG);
        context.drawText(font, label, x + (width - font.width(label)) / 2f, y + (height - font.height()) / 2f, theme.getWhite().mulAlpha(alpha));
        HoverPlates.pop(context, shifted);
    }

    /* Colors */

    private static Color statusColor(TicketStatus status, Theme theme) {
        // The switch is exhaustive over TicketStatus, so adding a status needs a color here.
        // DELIVERED takes the theme accent, and the other two have fixed colors.
        return switch (status) {
            case DELIVERED -> theme.getColor();
            case IN_PROGRESS -> STATUS_PROGRESS;
            case CLOSED -> STATUS_CLOSED;
        };
    }

    /* Motion helpers */

    private static float enter(long now, long openedAt, int index) {
        // Time since the view opened, minus this item's stagger. At index 2, 200 ms after opening
        // gives 90 / 360 = 0.25, eased to 1 - 0.75^3 ≈ 0.578. Before its delay the value is 0.
        long elapsed = now - openedAt - (long) Math.min(index, STAGGER_CAP) * STAGGER_MILLIS;
        return ease(clamp01(elapsed / (float) ENTER_MILLIS));
    }

    /** A 0-1 sine pulse. */
    private static float pulse(long now) {
        // A sine of the clock mapped to 0..1, shared by every pulsing element, so they breathe in
        // step.
        return (float) (Math.sin(now / PULSE_PERIOD) * 0.5 + 0.5);
    }

    /**
     * Cubic ease-out: fast at first, then settling; ease(0.5) = 0.875 and ease(1) = 1.
     */
    private static float ease(float t) {
        float inv = 1f - t;
        return 1f - inv * inv * inv;
    }

    /**
     * Keeps progress values in 0..1 before easing, so late and future timestamps are handled the
     * same way.
     */
    private static float clamp01(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    /* Formatting */

    private static String relative(long at, long now) {
        // A timestamp in the future counts as zero age and shows "just now".
        long age = Math.max(0, now - at);

        if (age < MINUTE_MILLIS) {
            return JUST_NOW;
        }
        if (age < HOUR_MILLIS) {
            // Minutes are truncated: 119,999 ms is "1m ago" and 59 minutes is "59m ago".
            return MINUTES_AGO.formatted(age / MINUTE_MILLIS);
        }
        if (age < DAY_MILLIS) {
            return HOURS_AGO.formatted(age / HOUR_MILLIS);
        }
        // From one day on, the month and day are shown in the system time zone.
        return DATE_FORMAT.format(Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()));
    }

    /**
     * Compares local calendar days in the system zone, so a message from 23:50 shown at 00:10 gets
     * the date form.
     */
    private static String timestamp(long at, long now) {
        ZoneId zone = ZoneId.systemDefault();
        boolean sameDay = Instant.ofEpochMilli(at).atZone(zone).toLocalDate().equals(Instant.ofEpochMilli(now).atZone(zone).toLocalDate());
        return (sameDay ? TIME_FORMAT : DATE_TIME_FORMAT).format(Instant.ofEpochMilli(at).atZone(zone));
    }

    /**
     * Below 1 MiB the size is in whole KB, never below 1: 500 bytes show as "1 KB" and 1,536 bytes
     * as "1 KB" by integer division.
     */
    private static String sizeLabel(long bytes) {
        if (bytes < MEGABYTE) {
            return KILOBYTES.formatted(Math.max(1L, bytes / KILOBYTE));
        }
        // From 1 MiB the size is in MB with one decimal; 1,572,864 bytes show as "1.5 MB".
        return String.format(Locale.ROOT, MEGABYTES, (double) bytes / MEGABYTE);
    }

    private static Chip chip(ReportAttachment file) {
        // addedAt is taken at creation, so a new chip starts its pop on the next frame.
        return new Chip(file, file.name(), sizeLabel(file.size()), AttachmentPicker.isImage(file.name()) ? GLYPH_IMAGE : GLYPH_FILE, System.currentTimeMillis());
    }

    /* Hit testing */

    private boolean hovered(float mouseX, float mouseY, float startX, float cursorY, float width, float height) {
        // Anything scrolled outside the visible span cannot be hovered, even if the mouse is over
        // its unclipped position.
        if (mouseY < this.viewTop || mouseY > this.viewBottom) {
            return false;
        }
        return MathUtil.isHovered(mouseX, mouseY, startX, cursorY, width, height);
    }

    private void addRegion(float startX, float cursorY, float width, float height, int action, String payload) {
        // When full, all three arrays double together (32 to 64 slots), so their indices stay
        // aligned.
        if (this.regionCount == this.regionActions.length) {
            int grown = this.regionActions.length * 2;
            this.regionBounds = Arrays.copyOf(this.regionBounds, grown * REGION_STRIDE);
            this.regionActions = Arrays.copyOf(this.regionActions, grown);
            this.regionPayloads = Arrays.copyOf(this.regionPayloads, grown);
        }

        // Region i starts at i * 4 in the bounds array.
        int base = this.regionCount * REGION_STRIDE;
        this.regionBounds[base] = startX;
        this.regionBounds[base + 1] = cursorY;
        this.regionBounds[base + 2] = width;
        this.regionBounds[base + 3] = height;
        this.regionActions[this.regionCount] = action;
        this.regionPayloads[this.regionCount] = payload;
        this.regionCount++;
    }

    private void clearRegions() {
        /* Payload strings are dropped so last frame's chips and tickets do not
           stay reachable from the array. */
        Arrays.fill(this.regionPayloads, 0, this.regionCount, null);
        // Resetting the count is enough for hit testing, because handleMouseClicked scans only
        // below it.
        this.regionCount = 0;
    }

    private static void setBounds(float[] bounds, float startX, float cursorY, float width, float height) {
        // The order matches what inside() and MathUtil.isHovered expect: x, y, width, height.
        bounds[0] = startX;
        bounds[1] = cursorY;
        bounds[2] = width;
        bounds[3] = height;
    }

    /** Make a clickable area stop catching clicks without moving it. */
    private static void invalidate(float[] bounds) {
        // inside() rejects a zero width, so the stored position no longer matters.
        bounds[2] = 0f;
    }

    private static boolean inside(float[] bounds, double mouseX, double mouseY) {
        // Width must be positive before the hover test is even tried.
        return bounds[2] > 0f && MathUtil.isHovered(mouseX, mouseY, bounds[0], bounds[1], bounds[2], bounds[3]);
    }

    private void runRegion(int action, String payload) {
        // Codes outside the known set do nothing.
        switch (action) {
            case REGION_NEW -> openCompose();
            case REGION_OPEN -> openTicket(payload);
            case REGION_BACK -> back();
            case REGION_ATTACH -> attach();
            case REGION_REMOVE -> removeChip(payload);
            case REGION_SEND -> send();
            default -> {
            }
        }
    }

    private void openCompose() {
        // Dismisses the last operation's status, so an old result is not shown in the fresh form.
        TicketService.acknowledgeOperation();
        switchView(View.COMPOSE, 1);
        this.scrollReset = true;
        unfocusAll();
        // The title field takes focus immediately, so typing can start right after the click.
        titleField().setSelected(true);
    }

    private void openTicket(String id) {
        TicketService.acknowledgeOperation();
        // The service loads the ticket; until it arrives, renderDetail shows the loading bar.
        TicketService.open(id);
        // Forces layoutDetail to rebuild, even if the service hands back the same object.
        this.laidOutDetail = null;
        // Makes the pill's first status for this ticket appear without a pop.
        this.pillStatus = null;
        switchView(View.DETAIL, 1);
        this.scrollToBottom = true;
        unfocusAll();
    }

    private void back() {
        // Fields are unfocused first, so keys do not keep reaching a view that is going away.
        unfocusAll();
        TicketService.acknowledgeOperation();
        // Leaving a ticket closes it in the service and drops the cached layout and the reply's
        // attachments; the reply text itself is kept.
        if (this.view == View.DETAIL) {
            TicketService.closeDetail();
            this.laidOutDetail = null;
            this.replyFiles.clear();
        }
        // Direction -1 slides the list in from the left, the reverse of opening.
        switchView(View.LIST, -1);
        this.scrollReset = true;
        // The list is refreshed, so changes made in the detail view show up.
        TicketService.refresh();
    }

    private void attach() {
        // The target list is chosen when the picker opens, so files are added to the form that was
        // showing at the time, whenever the callback runs.
        List<Chip> target = this.view == View.COMPOSE ? this.composeFiles : this.replyFiles;

        TicketService.pickAttachments(picked -> {
            for (ReportAttachment file : picked) {
                // Stops at eight files; the remaining picked files are dropped, matching the add
                // button being hidden at eight.
                if (target.size() >= 8) {
                    return;
                }
                /* The same file twice is never useful. */
                boolean duplicate = false;
                for (Chip chip : target) {
                    // Files are compared by path, so picking the same file twice adds it only
                    // once.
                    if (chip.file().path().equals(file.path())) {
                        duplicate = true;
                        break;
                    }
                }
                if (!duplicate) {
                    target.add(chip(file));
                }
            }
        });
    }

    private void removeChip(String payload) {
        List<Chip> target = this.view == View.COMPOSE ? this.composeFiles : this.replyFiles;
        // The payload is the list index renderChips stored; the range check guards against the
        // list having changed since that frame.
        int index = Integer.parseInt(payload);
        if (index >= 0 && index < target.size()) {
            target.remove(index);
        }
    }

    private void send() {
        if (this.view == View.COMPOSE) {
            // The flag is set only when the service accepts the request, so an attempt it refuses
            // leaves nothing waiting for a result.
            if (TicketService.create(titleField().getText(), bodyField().getText(), files(this.composeFiles))) {
                this.awaitingCompose = true;
                // Unfocusing stops typing into a form that is being sent.
                unfocusAll();
            }
        } else if (this.view == View.DETAIL) {
            // The reply field keeps focus, so the user can go on typing while the reply is sent.
            if (TicketService.reply(replyField().getText(), files(this.replyFiles))) {
                this.awaitingReply = true;
                this.sentReply = replyField().getText();
                this.sentReplyFiles.clear();
                this.sentReplyFiles.addAll(this.replyFiles);
            }
        }
    }

    private static List<ReportAttachment> files(List<Chip> chips) {
        // Pre-sized, and the file order follows the chip order.
        List<ReportAttachment> files = new ArrayList<>(chips.size());
        for (Chip chip : chips) {
            files.add(chip.file());
        }
        return files;
    }

    /* Input and focus */

    private void unfocusAll() {
        // Each getter creates its field if needed, so this also works before the first render.
        titleField().setSelected(false);
        bodyField().setSelected(false);
        replyField().setSelected(false);
    }

    private TextField focusedField() {
        // At most one field should be selected; if more were, title takes priority over body, and
        // body over reply.
        if (titleField().isSelected()) {
            return titleField();
        }
        if (bodyField().isSelected()) {
            return bodyField();
        }
        return replyField().isSelected() ? replyField() : null;
    }

    public boolean handleMouseClicked(double mouseX, double mouseY, MouseButton button) {
        // Only the left button is handled; every other button returns false.
        if (button.getButtonIndex() != MouseButton.LEFT.getButtonIndex()) {
            return false;
        }
        /* Outside the visible page (plus a small slop) nothing is hit, but a
           focused field still keeps the click. */
        if (mouseY < this.viewTop - VIEW_SLOP || mouseY > this.viewBottom + VIEW_SLOP) {
            // Outside the page nothing is hit, but the click is still reported as handled while a
            // field is focused.
            return this.focusedField() != null;
        }

        // Regions are tested in registration order and the first match runs, so buttons registered
        // earlier win overlaps.
        for (int i = 0; i < this.regionCount; i++) {
            int base = i * REGION_STRIDE;
            if (MathUtil.isHovered(mouseX, mouseY, this.regionBounds[base], this.regionBounds[base + 1], this.regionBounds[base + 2], this.regionBounds[base + 3])) {
                // The action runs on the regions recorded by the last render; it may switch the
                // view before the next frame draws.
                runRegion(this.regionActions[i], this.regionPayloads[i]);
                /* Only buttons click audibly; focusing a field stays silent. */
                if (Evolution.getInstance().getSoundManager() != null) {
                    Evolution.getInstance().getSoundManager().playClick();
                }
                return true;
            }
        }

        // Field bounds count only in the view that draws them, even if stale bounds survived a
        // view switch.
        boolean onTitle = this.view == View.COMPOSE && inside(this.titleBounds, mouseX, mouseY);
        boolean onBody = this.view == View.COMPOSE && inside(this.bodyBounds, mouseX, mouseY);
        boolean onReply = this.view == View.DETAIL && inside(this.replyBounds, mouseX, mouseY);

        // Setting all three at once means a click anywhere else on the page unfocuses every field.
        titleField().setSelected(onTitle);
        bodyField().setSelected(onBody);
        replyField().setSelected(onReply);

        // With no field focused the click is left unhandled.
        TextField field = focusedField();
        if (field == null) {
            return false;
        }
        // Clicking a field clears any select-all and places the cursor at the end of the text.
        field.setSelectAll(false);
        field.setCursor(field.getText().length());
        /* Focusing a field dismisses the last operation's status. */
        TicketService.acknowledgeOperation();
        // Focusing a field counts as handled, even though no sound is played.
        return true;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Without a focused field, only Escape is handled, and only outside the list view.
        TextField field = focusedField();
        if (field == null) {
            // With no field focused, Escape acts like Back in the compose and detail views.
            if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE && this.view != View.LIST) {
                back();
                return true;
            }
            return false;
        }

        // Both Enter and the keypad's Enter are treated the same way.
        boolean enter = keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER;
        boolean shift = (modifiers & org.lwjgl.glfw.GLFW.GLFW_MOD_SHIFT) != 0;
        // Control or Super counts as the command modifier, covering both Ctrl and Cmd keyboards.
        boolean commandKey = (modifiers & (org.lwjgl.glfw.GLFW.GLFW_MOD_CONTROL | org.lwjgl.glfw.GLFW.GLFW_MOD_SUPER)) != 0;

        // Escape in a field only unfocuses it, so a second Escape is needed to go back.
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
            field.setSelected(false);
            return true;
        }

        // In the title, Enter and Tab both move to the description, with the cursor at its end.
        if (field == titleField() && (enter || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_TAB)) {
            titleField().setSelected(false);
            bodyField().setSelected(true);
            bodyField().setCursor(bodyField().getText().length());
            return true;
        }

        /*
         * Ctrl/Cmd+Enter sends from any field; in the reply box plain Enter
         * sends too and Shift+Enter inserts a newline.
         */
        if (enter && (commandKey || (field == replyField() && !shift))) {
            // send() decides which form is sent from the current view; the send row's enabled
            // state is not checked here.
            send();
            return true;
        }

        if (enter) {
            // Any other Enter, including Shift+Enter in the reply and plain Enter in the
            // description, inserts a newline through charTyped, so the field's limits still apply.
            field.charTyped('\n', modifiers);
            return true;
        }

        // All other keys, such as arrows, Backspace and shortcuts, are left to the field itself.
        return field.keyPressed(keyCode, scanCode, modifiers);
    }

    public boolean charTyped(char typed, int modifiers) {
        // Typed characters reach only the focused field; with none focused they are not consumed.
        TextField field = focusedField();
        return field != null && field.charTyped(typed, modifiers);
    }
}
