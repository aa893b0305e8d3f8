/*
 * Each render measures how well four text colours of the displayed theme contrast with four of its
 * surfaces, and grades every pair as easy, okay or hard. The result feeds a collapsible strip with
 * a verdict line and a Fix button, and a grid of sample cells that slides open beneath it.
 * `render` stores the edited theme; the toggle, Fix and per-row click handlers act on that stored
 * theme, so they do nothing until the first render. Both fix paths move an ink's lightness by
 * bisection, lock it where the palette is generated, and re-run `PaletteGenerator`. The `ratios`
 * and `grades` arrays are filled by `measure` and read by the summary, the grid and the tooltips,
 * so `measure` must run first.
 */
package evo.systems.client.screens.menu.appearance;

import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.render.TextRenderer;
import evo.render.anim.Spring;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.theme.ColorRole;
import evo.systems.base.theme.LchColor;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.PaletteGenerator;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.TextRole;
import evo.systems.base.theme.Theme;
import evo.systems.client.screens.menu.ClickRegions;
import evo.systems.client.screens.menu.Tooltips;
import evo.util.color.Color;
import evo.util.math.MathUtil;

import java.util.Locale;

/**
 * The "Readability" section of the Appearance tab, telling the user whether
 * their text colours stand out from their surfaces, and fixing any that do not
 * - either one ink at a time by clicking a bad cell, or all of them at once
 * with the Fix button.
 *
 * <p>The panel closes to a single summary line. A fix moves only the ink's
 * lightness, locks that colour in a generated palette, and then re-runs
 * {@link PaletteGenerator} so the rest of the theme follows it.
 */
public final class ReadabilityPanel {

	// Surfaces a theme's text actually has to stand on. Every ink is checked
	// against each of them.
	private static final ColorRole[] SURFACES = {ColorRole.BACKGROUND, ColorRole.SURFACE, ColorRole.SURFACE_RAISED, ColorRole.SURFACE_MUTED};
	/**
	 * Column headers, indexed in the same order as SURFACES.
	 */
	private static final String[] SURFACE_NAMES = {"Window", "Panel", "Raised", "Muted"};
	/**
	 * Tooltip wording for each surface, also in SURFACES order.
	 */
	private static final String[] SURFACE_PHRASES = {"the window background", "a panel", "a raised card", "an inactive control"};

	// Every ink drawn over a surface, with its names for the grid and tooltips.
	private static final ColorRole[] INKS = {ColorRole.ON_SURFACE, ColorRole.ON_SURFACE_MUTED, ColorRole.ON_SURFACE_FAINT, ColorRole.ACCENT};
	/**
	 * Row labels in INKS order. INK_PHRASES, INK_MINIMUM and INK_EASY use the same index, so all
	 * five arrays must be reordered together.
	 */
	private static final String[] INK_NAMES = {"Text", "Muted", "Hints", "Accent"};
	private static final String[] INK_PHRASES = {"Main text", "Secondary text", "Hint text", "Accent text"};

	/** The contrast an ink needs to be readable. */
	private static final float[] INK_MINIMUM = {4.5F, 4.5F, 3.0F, 3.0F};
	/** The contrast an ink needs for the cell to count as easy. */
	private static final float[] INK_EASY = {7.0F, 7.0F, 4.5F, 4.5F};

	/** Cell grades. */
	private static final int GRADE_EASY = 0;
	/**
	 * Grades double as indexes into GRADE_PHRASES, and match the order of LEGEND_TONES and
	 * LEGEND_LABELS, so these values must stay 0, 1 and 2.
	 */
	private static final int GRADE_OKAY = 1;
	private static final int GRADE_HARD = 2;

	/**
	 * Sixteen ink-surface pairs, stored ink-major: pair = ink * 4 + surface. For example, Hints
	 * (ink 2) on Panel (surface 1) is pair 9.
	 */
	private static final int PAIRS = INKS.length * SURFACES.length;
	/** At or above this many hard cells the verdict dot turns red. */
	private static final int MANY_PROBLEMS = 4;

	/** A fix aims this far past the ink's minimum contrast. */
	private static final float FIX_MARGIN = 0.35F;

	/** The lightness the contrast search spans, clear of pure black and white. */
	private static final float LIGHTNESS_FLOOR = 0.02F;
	/**
	 * The Fix search never produces lightness 0 or 1; these two bounds are the ends it tests.
	 */
	private static final float LIGHTNESS_CEILING = 0.99F;
	/** Bisection steps for the lightness search. */
	private static final int SEARCH_STEPS = 18;

	/** Alpha of a fixed ink. */
	private static final int OPAQUE = 255;

	/**
	 * One tone per grade, shared by the verdict dot, the cell corner dots and the legend.
	 */
	private static final Color GOOD = new Color(95, 212, 105);
	private static final Color WARN = new Color(226, 186, 92);
	private static final Color BAD = new Color(226, 96, 96);

	/**
	 * The legend in grade order: easy, okay, hard.
	 */
	private static final Color[] LEGEND_TONES = {GOOD, WARN, BAD};
	private static final String[] LEGEND_LABELS = {"Easy", "Okay", "Hard to read"};

	// The collapsed header strip, and the detail block it reveals below.
	private static final float SUMMARY_HEIGHT = 30F;
	private static final float SUMMARY_PAD = 7F;
	private static final float TITLE_LINE = 12F;
	private static final float VERDICT_LINE = 10F;
	private static final float ICON_SIZE = 7F;
	private static final float ICON_GAP = 6F;
	private static final float DOT = 3.5F;
	private static final float DOT_GAP = 4F;
	private static final float TOGGLE_ICON_SIZE = 5F;

	private static final float ROW_GAP = 9F;

	private static final float FIX_HEIGHT = 14F;
	private static final float FIX_PAD = 6F;
	private static final float FIX_ICON_SIZE = 5F;
	private static final float FIX_GAP = 5F;

	private static final float DETAIL_GAP = 6F;
	/**
	 * Holds the two intro lines, each TEN tall, that drawDetails stacks; change both together.
	 */
	private static final float INTRO_HEIGHT = 20F;
	private static final float HEADER_HEIGHT = 11F;
	private static final float LABEL_COLUMN = 30F;
	private static final float CELL_HEIGHT = 15F;
	private static final float CELL_GAP = 2F;
	private static final float CELL_DOT = 3F;
	private static final float CELL_DOT_INSET = 2.5F;
	private static final float HARD_BORDER = 1.2F;
	private static final float BORDER = 1F;
	private static final float LEGEND_HEIGHT = 14F;
	private static final float LEGEND_GAP = 8F;

	/** Centres content within a line. */
	private static final float HALF = 0.5F;
	/**
	 * Height of one intro line in drawDetails.
	 */
	private static final float TEN = 10F;

	/** Separates the pair index from the rounded ratio in the tooltip cache key. */
	private static final int TOOLTIP_KEY_STRIDE = 1000;

	private static final String TITLE = "Readability";
	private static final String VERDICT_ALL_GOOD = "All text is easy to read";
	private static final String VERDICT_ONE = "Hard to read in 1 place";
	/**
	 * For two or more problems the verdict reads prefix, count, suffix. This string is rebuilt
	 * only when the count changes.
	 */
	private static final String VERDICT_MANY_PREFIX = "Hard to read in ";
	private static final String VERDICT_MANY_SUFFIX = " places";

	private static final String FIX_LABEL = "Fix";

	private static final String INTRO_FIRST = "Each cell is a text colour on a background of this theme.";
	private static final String INTRO_SECOND = "Click a red cell, or press Fix, to make it readable.";

	/** Drawn in each cell in the ink being checked. */
	private static final String SAMPLE = "Aa";

	private static final String SUMMARY_TOOLTIP =
		"Checks that every text colour stands out from every background - click to see where";
	private static final String FIX_TOOLTIP =
		"Brighten or darken only the hard-to-read text colours, just enough to read - Ctrl+Z undoes it";

	// Tooltip parts:
	//   "<what>" + " on " + "<surface>" + ": contrast " + "<ratio>" + " to 1 - " + "<reading>".
	private static final String TOOLTIP_ON = " on ";
	private static final String TOOLTIP_CONTRAST = ": contrast ";
	private static final String TOOLTIP_TO_ONE = " to 1 - ";
	private static final String[] GRADE_PHRASES = {"easy to read", "readable", "hard to read, click to fix it"};

	/**
	 * One decimal place, formatted with Locale.US so the separator is always a dot, whatever the
	 * default locale.
	 */
	private static final String RATIO_FORMAT = "%.1f";

	/**
	 * Hover and tooltip identities for the strip and the Fix button, kept apart so each fades on
	 * its own.
	 */
	private static final String KEY_SUMMARY = "readability.summary";
	private static final String KEY_FIX = "readability.fix";

	/**
	 * Goes from 0 when closed to 1 when open, easing toward the target that `expanded` sets. It
	 * scales the panel height, the clip and the detail alpha.
	 */
	private final Spring openness = Spring.layout(MotionRole.MEDIUM, 0F);
	/** The Fix button's reveal, so it eases in instead of snapping. */
	private final Spring fixReveal = Spring.layout(MotionRole.MEDIUM, 0F);
	/**
	 * Filled by measure on every render, indexed by pair.
	 */
	private final float[] ratios = new float[PAIRS];
	private final int[] grades = new int[PAIRS];

	/**
	 * Flipped only by a click on the strip; the openness spring animates the change.
	 */
	private boolean expanded;

	/** The theme the fix controls write to; null until drawn. */
	private Theme edited;
	/**
	 * Number of hard cells from the last measure. It drives the verdict, the dot colour and
	 * whether Fix is shown and clickable.
	 */
	private int problems;
	/**
	 * -1 never equals a real count, so the first count of two or more always builds verdictMany.
	 */
	private int verdictCount = -1;
	private String verdictMany = "";
	/**
	 * -1 never matches a stamp, because stamps are non-negative, so the first hovered cell always
	 * builds its text.
	 */
	private int tooltipKey = -1;
	private String tooltipText = "";

	/**
	 * Flips expanded. The height and clip follow the spring on later frames, not at once.
	 */
	private final ClickRegions.Hit toggle = (x, y) -> {
		expanded = !expanded;
		return true;
	};

	/**
	 * Fixes every ink row against the theme stored by the last render.
	 */
	private final ClickRegions.Hit fixAll = (x, y) -> {
		fixEverything();
		return true;
	};

	/** One per grid row, each fixing its own ink. */
	private final ClickRegions.Hit[] rowFixes;

	/**
	 * Builds one handler per ink row up front, so drawDetails can register the same objects every
	 * frame.
	 */
	public ReadabilityPanel() {
		rowFixes = new ClickRegions.Hit[INKS.length];
		for (var row = 0; row < INKS.length; row++) {
			// The loop counter changes on each pass, so the lambda needs its own effectively final
			// copy.
			final var rowIndex = row;
			rowFixes[row] = (x, y) -> {
				// Before the first render there is no edited theme, and the click does nothing.
				if (edited != null) fixRow(edited, rowIndex);
				return true;
			};
		}
	}

	/**
	 * The strip is always present; the details grow with the spring. Fully open the panel is 30 +
	 * 119 = 149, and half open it is 30 + 59.5 = 89.5.
	 */
	public float height() {
		return SUMMARY_HEIGHT + openness.value() * detailsHeight();
	}

	/**
	 * Must match how far drawDetails advances: 6 + 20 + 11 + (15 + 2) * 4 + 14 = 119.
	 */
	private static float detailsHeight() {
		return DETAIL_GAP + INTRO_HEIGHT + HEADER_HEIGHT + (CELL_HEIGHT + CELL_GAP) * INKS.length + LEGEND_HEIGHT;
	}

	public void render(RenderContext context, ClickRegions regions, float x, float y, float width,
			float alpha, Theme displayed, Theme edited,
			float mouseX, float mouseY, HoverTracker hovers) {

		// The displayed theme is measured; the controls act on the edited one.
		this.edited = edited;
		// Must run before drawSummary, since the Fix reveal, verdict and dot colour read the fresh
		// problem count.
		measure(displayed);

		// Each spring is advanced once per render toward its target, and open is its value for
		// this frame.
		var open = openness.update(expanded ? 1F : 0F);
		var fixShown = fixReveal.update(problems > 0 ? 1F : 0F);
		drawSummary(context, regions, x, y, width, alpha, displayed, mouseX, mouseY, hovers, fixShown);
		// Nearly closed, the detail grid is skipped entirely, so no cell regions or tooltips are
		// registered.
		if (open <= 0.001F) return;

		var detailsTop = y + SUMMARY_HEIGHT;
		// Clipped to the part revealed so far, so the grid slides out from under the strip. It is
		// widened by a pixel on each side so cell borders at the edges are not cut off.
		context.pushClipBounds(x - 1F, detailsTop, x + width + 1F, detailsTop + open * detailsHeight());
		// Detail alpha also scales with openness, so the grid fades in as it opens.
		drawDetails(context, regions, x, detailsTop + DETAIL_GAP, width, alpha * open, displayed, mouseX, mouseY, open);
		context.popClip();
	}

	/**
	 * Grade every pair once, both for the verdict and because the detail grid
	 * redraws from the same numbers.
	 */
	private void measure(Theme theme) {
		// Reset, because measure runs on every render and recounts from scratch.
		problems = 0;
		for (var ink = 0; ink < INKS.length; ink++) {
			var inkColor = INKS[ink].raw(theme);
			for (var surface = 0; surface < SURFACES.length; surface++) {
				var pair = ink * SURFACES.length + surface;
				var ratio = LchColor.contrastRatio(inkColor, SURFACES[surface].raw(theme));
				ratios[pair] = ratio;
				// Two thresholds per ink. Main text (minimum 4.5, easy 7.0) at a ratio of 5.2
				// grades okay; at 3.9 it grades hard and counts as a problem.
				grades[pair] = ratio >= INK_EASY[ink] ? GRADE_EASY : ratio >= INK_MINIMUM[ink] ? GRADE_OKAY : GRADE_HARD;
				if (grades[pair] == GRADE_HARD) problems++;
			}
		}
	}

	// -- Summary header ------------------------------------------------------------

	private void drawSummary(RenderContext context, ClickRegions regions, float x, float y, float width,
			float alpha, Theme theme, float mouseX, float mouseY, HoverTracker hovers, float fixShown) {

		var smallFont = TextRenderer.font(TextRole.MICRO);
		var buttonFont = Fonts.ICONS.getFont(FIX_ICON_SIZE);
		// Measured even while Fix is hidden, because the chevron and the Fix hit box are both
		// placed from this width.
		var fixWidth = FIX_PAD * 2F + ButtonDrawer.contentWidth(smallFont, buttonFont, "S", FIX_LABEL);

		var chevronFont = Fonts.ICONS.getFont(TOGGLE_ICON_SIZE);
		// The chevron glyph swaps with `expanded`, straight away rather than with the spring.
		var chevron = expanded ? "R" : "Q";
		var chevronWidth = chevronFont.width(chevron);
		// The strip is laid out right to left: the chevron sits inside the right padding, and Fix
		// sits one gap to its left.
		var chevronLeft = x + width - SUMMARY_PAD - chevronWidth;
		var fixLeft = chevronLeft - FIX_GAP - fixWidth;
		// Fix is centred vertically: (30 - 14) / 2 = 8 below the strip top.
		var fixTop = y + (SUMMARY_HEIGHT - FIX_HEIGHT) / 2F;

		// The Fix button sits on the strip, so hovering it must not also hover the toggle.
		var overFix = fixShown > 0.001F && MathUtil.isHovered(mouseX, mouseY, fixLeft, fixTop, fixWidth, FIX_HEIGHT);
		// Strip hover is suppressed while the pointer is over a visible Fix button.
		var stripHover = hovers.hover(KEY_SUMMARY, !overFix
			&& ButtonDrawer.hits(mouseX, mouseY, x, y, width, SUMMARY_HEIGHT, hovers.peekHover(KEY_SUMMARY), ROW_GAP));
		var began = ButtonDrawer.begin(context, x, y, width, SUMMARY_HEIGHT, stripHover, ROW_GAP);
		ButtonDrawer.ghost(context, x, y, width, SUMMARY_HEIGHT, RadiusFactory.all(RadiusRole.CONTROL), theme, alpha, stripHover);

		// The icon takes the theme colour, not the body ink.
		var iconFont = Fonts.ICONS.getFont(ICON_SIZE);
		var iconWidth = iconFont.width("r");
		var iconLeft = x + SUMMARY_PAD;
		context.drawText(iconFont, "r", iconFont.glyphCenterX("r", iconLeft, iconWidth),
			iconFont.glyphCenterY("r", y, SUMMARY_HEIGHT), theme.getColor().mulAlpha(alpha));

		var chevronInk = ButtonDrawer.lift(theme.getGrayLight(), theme, stripHover).mulAlpha(alpha);
		context.drawText(chevronFont, chevron, chevronFont.glyphCenterX(chevron, chevronLeft, chevronWidth),
			chevronFont.glyphCenterY(chevron, y, SUMMARY_HEIGHT), chevronInk);

		var textLeft = iconLeft + iconWidth + ICON_GAP;
		// The title's space shrinks by the Fix button width plus gap, scaled by its reveal. At
		// fixShown 0.5 it gives up half of that, and it never drops below zero.
		var titleWidth = Math.max(chevronLeft - ICON_GAP - (fixWidth + FIX_GAP) * fixShown - textLeft, 0F);
		var titleFont = TextRenderer.font(TextRole.LABEL_STRONG);
		// Title and verdict lines are stacked and centred together: (30 - (12 + 10)) / 2 = 4 below
		// the top.
		var titleY = y + (SUMMARY_HEIGHT - (TITLE_LINE + VERDICT_LINE)) / 2F;

		context.drawScrollingText(titleFont, TITLE, textLeft, titleY + (TITLE_LINE - titleFont.height()) * HALF,
			titleWidth, ButtonDrawer.lift(theme.getWhite(), theme, stripHover).mulAlpha(alpha), true);

		// Dot colour: no problems is GOOD, one to three is WARN, four or more is BAD. The verdict
		// text uses the same colour.
		var dot = problems == 0 ? GOOD : problems >= MANY_PROBLEMS ? BAD : WARN;
		var verdictY = titleY + TITLE_LINE;
		context.drawRoundedRect(textLeft, verdictY + (VERDICT_LINE - DOT) * HALF, DOT, DOT, RadiusFactory.pill(DOT), dot.mulAlpha(alpha));
		context.drawScrollingText(smallFont, verdict(), textLeft + DOT + DOT_GAP, verdictY + (VERDICT_LINE - smallFont.height()) * HALF,
			Math.max(titleWidth - DOT - DOT_GAP, 0F), dot.mulAlpha(alpha), true);
		ButtonDrawer.end(context, began);
		// The strip tooltip is requested only once hover is past halfway, so a brief pass does not
		// pop it up.
		if (stripHover > 0.5F) Tooltips.tooltip(KEY_SUMMARY, SUMMARY_TOOLTIP, x, y, width, SUMMARY_HEIGHT, Tooltips.Anchor.ABOVE);

		regions.add(x, y, width, SUMMARY_HEIGHT, toggle);

		// Fix keeps drawing while it fades out after the last problem is fixed. With problems at
		// zero it cannot be hovered and has no click region.
		if (fixShown > 0.001F)
			drawFixButton(context, regions, fixLeft, fixTop, fixWidth, alpha * fixShown, theme, mouseX, mouseY, hovers, smallFont, buttonFont);
	}

	/**
	 * The one-click fix, drawn as a primary-tinted chip.
	 */
	private void drawFixButton(RenderContext context, ClickRegions regions, float x, float y, float width,
			float alpha, Theme theme, float mouseX, float mouseY, HoverTracker hovers,
			SizedFont font, SizedFont iconFont) {

		// Hover requires open problems, so a button that is fading out does not light up.
		var hover = hovers.hover(KEY_FIX, problems > 0
			&& ButtonDrawer.hits(mouseX, mouseY, x, y, width, FIX_HEIGHT, hovers.peekHover(KEY_FIX), FIX_GAP));
		var began = ButtonDrawer.begin(context, x, y, width, FIX_HEIGHT, hover, FIX_GAP);
		context.drawSurface(SurfaceKind.CONTROL, x, y, width, FIX_HEIGHT, RadiusFactory.all(RadiusRole.CHIP),
			theme.getColor().mulAlpha(alpha));
		ButtonDrawer.primaryHighlight(context, x, y, width, FIX_HEIGHT, RadiusFactory.all(RadiusRole.CHIP),
			theme.getWhite(), alpha, hover);
		var ink = theme.getForegroundDark().mulAlpha(alpha);
		ButtonDrawer.content(context, font, iconFont, "S", FIX_LABEL, x, y, width, FIX_HEIGHT, ink, ink, hover);
		ButtonDrawer.end(context, began);
		if (hover > 0.5F) Tooltips.tooltip(KEY_FIX, FIX_TOOLTIP, x, y, width, FIX_HEIGHT, Tooltips.Anchor.ABOVE);

		// The click region is registered only while there is something to fix.
		if (problems > 0) regions.add(x, y, width, FIX_HEIGHT, fixAll);
	}

	/**
	 * Zero and one problem have fixed wording. Five problems yields "Hard to read in 5 places",
	 * and that string is reused until the count changes.
	 */
	private String verdict() {
		if (problems == 0) return VERDICT_ALL_GOOD;
		if (problems == 1) return VERDICT_ONE;
		if (problems != verdictCount) {
			verdictCount = problems;
			verdictMany = VERDICT_MANY_PREFIX + problems + VERDICT_MANY_SUFFIX;
		}
		return verdictMany;
	}

	// -- Details -------------------------------------------------------------------

	private void drawDetails(RenderContext context, ClickRegions regions, float x, float y, float width,
			float alpha, Theme theme, float mouseX, float mouseY, float open) {

		var font = TextRenderer.font(TextRole.MICRO);
		// Intro text is drawn in the theme's muted grey.
		var muted = theme.getGray().mulAlpha(alpha);
		var rowY = y;

		// Each intro line is centred in a TEN-tall line and scrolls if it is wider than the panel.
		context.drawScrollingText(font, INTRO_FIRST, x, rowY + (TEN - font.height()) * HALF, width, muted, true);
		rowY += TEN;
		context.drawScrollingText(font, INTRO_SECOND, x, rowY + (TEN - font.height()) * HALF, width, muted, true);
		rowY += TEN;

		// Header and cells share one column layout, for drawing and hit tests alike.
		var left = x + LABEL_COLUMN;
		// Four equal columns after the label column and three gaps. At width 200 each cell is (200
		// - 30 - 6) / 4 = 41.
		var cellWidth = (width - LABEL_COLUMN - CELL_GAP * (SURFACES.length - 1)) / SURFACES.length;
		var label = theme.getGrayLight().mulAlpha(alpha);
		for (var surface = 0; surface < SURFACES.length; surface++) {
			var cellX = left + surface * (cellWidth + CELL_GAP);

			var surfaceLabel = SURFACE_NAMES[surface];
			// The header is centred over its cell. A label wider than the cell starts at the
			// cell's left edge and scrolls instead.
			context.drawScrollingText(font, surfaceLabel, cellX + (cellWidth - Math.min(font.width(surfaceLabel), cellWidth)) * HALF,
				rowY + (HEADER_HEIGHT - font.height()) * HALF, cellWidth, label, true);
		}

		rowY += HEADER_HEIGHT;

		var sampleFont = TextRenderer.font(TextRole.LABEL_STRONG);
		// Tooltips and fix regions wait until the panel is fully open, because cell positions keep
		// moving while the clip grows.
		var panelDrawn = open >= 0.999F;

		for (var ink = 0; ink < INKS.length; ink++) {
			// The row label stops one gap short of the first cell.
			context.drawScrollingText(font, INK_NAMES[ink], x, rowY + (CELL_HEIGHT - font.height()) * HALF, LABEL_COLUMN - CELL_GAP,
				label, true);

			var inkColor = INKS[ink].raw(theme);
			for (var surface = 0; surface < SURFACES.length; surface++) {
				var pair = ink * SURFACES.length + surface;
				// Same column formula as the header loop; both must change together, or the cells
				// and their hit areas will not line up with the headers.
				var cellX = left + surface * (cellWidth + CELL_GAP);
				// Grades come from this frame's measure of the same displayed theme, so the cells
				// always agree with the verdict.
				drawCell(context, cellX, rowY, cellWidth, alpha, theme, inkColor, SURFACES[surface].raw(theme), grades[pair], sampleFont);

				// Nothing to point at until the clip has finished opening.
				if (!panelDrawn) continue;

				// Every cell tooltip is keyed by the panel itself, so moving between cells
				// replaces one tooltip rather than stacking several.
				if (MathUtil.isHovered(mouseX, mouseY, cellX, rowY, cellWidth, CELL_HEIGHT))
					Tooltips.tooltip(this, cellTooltip(ink, surface, pair), cellX, rowY, cellWidth, CELL_HEIGHT,
						Tooltips.Anchor.ABOVE);

				// Only hard-to-read cells are a fix target.
				if (grades[pair] == GRADE_HARD) regions.add(cellX, rowY, cellWidth, CELL_HEIGHT, rowFixes[ink]);
			}

			// Advance one cell row plus its gap, matching detailsHeight.
			rowY += CELL_HEIGHT + CELL_GAP;
		}

		drawLegend(context, x, rowY, alpha, font);
	}

	private void drawCell(RenderContext context, float x, float y, float width, float alpha, Theme theme,
			Color inkColor, Color surfaceColor, int grade, SizedFont sampleFont) {

		// Cells are drawn back to front: surface fill, border, ink sample, then the grade dot on
		// top.
		context.drawRoundedRect(x, y, width, CELL_HEIGHT, RadiusFactory.all(RadiusRole.CHIP), surfaceColor.mulAlpha(alpha));

		var hard = grade == GRADE_HARD;
		// A hard cell gets a thicker red border, on top of its red corner dot.
		context.drawRoundedBorder(x, y, width, CELL_HEIGHT, hard ? HARD_BORDER : BORDER, RadiusFactory.all(RadiusRole.CHIP),
			(hard ? BAD : theme.getForegroundLightStroke()).mulAlpha(alpha));

		// The sample keeps the ink's colour even in a failing cell - the grade
		// lives in the corner dot.
		context.drawText(sampleFont, SAMPLE, x + (width - sampleFont.width(SAMPLE)) * HALF,
			y + (CELL_HEIGHT - sampleFont.height()) * HALF, inkColor.mulAlpha(alpha));

		// The grade dot sits in the top-right corner, inset equally from both edges.
		context.drawRoundedRect(x + width - CELL_DOT - CELL_DOT_INSET, y + CELL_DOT_INSET, CELL_DOT, CELL_DOT, RadiusFactory.pill(CELL_DOT),
			toneOf(grade).mulAlpha(alpha));
	}

	private void drawLegend(RenderContext context, float x, float y, float alpha, SizedFont font) {
		var dotY = y + (LEGEND_HEIGHT - DOT) * HALF;
		var textY = y + (LEGEND_HEIGHT - font.height()) * HALF;

		// Legend entries run left to right and are sized by their label widths, not by the grid
		// columns.
		var cursor = x;
		for (var index = 0; index < LEGEND_LABELS.length; index++) {
			context.drawRoundedRect(cursor, dotY, DOT, DOT, RadiusFactory.pill(DOT), LEGEND_TONES[index].mulAlpha(alpha));
			context.drawText(font, LEGEND_LABELS[index], cursor + DOT + DOT_GAP, textY, LEGEND_TONES[index].mulAlpha(alpha));

			// Advance past the dot, the label and a gap before the next entry.
			cursor += DOT + DOT_GAP + font.width(LEGEND_LABELS[index]) + LEGEND_GAP;
		}
	}

	// -- Fix -----------------------------------------------------------------------

	private void fixEverything() {
		// Nothing has been rendered yet, so there is no edited theme to change.
		if (edited == null) return;
		// Rows are fixed in order, and each one re-runs the palette generator, so later rows are
		// judged against surfaces the earlier fixes may have changed.
		for (var row = 0; row < INKS.length; row++) fixRow(edited, row);
	}

	/**
	 * Moves only this ink's lightness, keeping its chroma and hue, to the
	 * nearest level that clears its minimum contrast plus {@link #FIX_MARGIN}
	 * over every surface. If neither end of the lightness range clears it, the
	 * end with the better worst-case contrast is used.
	 */
	private static void fixRow(Theme theme, int row) {
		var errorRole = INKS[row];
		var error = errorRole.raw(theme);

		// Target contrast: Main text needs 4.5 + 0.35 = 4.85, and Hints needs 3.35. It is checked
		// against the worst surface, so an okay ink whose worst ratio is 4.6 is still moved.
		var minimum = INK_MINIMUM[row] + FIX_MARGIN;
		// Rows that already clear the target are left untouched, and the palette is not
		// regenerated for them.
		if (worstContrast(theme, error) >= minimum) return;

		var wanted = LchColor.lightness(error);
		var chroma = LchColor.chroma(error);
		var hue = LchColor.hue(error);

		float fixed;
		{
			// Both extremes are tried with the ink's chroma and hue kept. The better worst case
			// picks the direction, and a tie goes to the light end.
			var lightest = worstContrast(theme, LchColor.of(LIGHTNESS_CEILING, chroma, hue, OPAQUE));
			var darkest = worstContrast(theme, LchColor.of(LIGHTNESS_FLOOR, chroma, hue, OPAQUE));
			var clamp = lightest >= darkest ? LIGHTNESS_CEILING : LIGHTNESS_FLOOR;

			// Bisection bounds: `reaches` starts at the chosen extreme, `misses` at the current
			// lightness.
			var reaches = clamp;
			var misses = wanted;

			// Bisect between the current lightness, which misses, and the far
			// end, which reaches.
			if (Math.max(lightest, darkest) >= minimum) {
				// Eighteen halvings shrink a span of up to 0.97 to about 0.97 / 262144, roughly
				// 4e-6. `reaches` always stays on the side that meets the target. If neither
				// extreme meets it, the loop is skipped and the extreme itself is used.
				for (var step = 0; step < SEARCH_STEPS; step++) {
					var middle = (misses + reaches) * HALF;
					// A midpoint that clears the target becomes the new reaching bound, which
					// pulls the result back toward the original lightness.
					if (worstContrast(theme, LchColor.of(middle, chroma, hue, OPAQUE)) >= minimum) reaches = middle;
					else misses = middle;
				}
			}

			// The reaching bound is the lightness closest to the original that was shown to clear
			// the target, or the better extreme.
			fixed = reaches;
		}

		// The fixed ink is written fully opaque, whatever alpha it had before.
		errorRole.apply(theme, LchColor.of(fixed, chroma, hue, OPAQUE));
		// Only a generated palette is locked, and never the accent, so the accent still follows
		// regeneration.
		if (errorRole != ColorRole.ACCENT && theme.getPalette().generated()) {
			// Locked before re-deriving, so the generator keeps the fixed colour.
			theme.setPalette(theme.getPalette().withLock(errorRole, true));
		}
		// Regenerated last, so colours derived from this ink follow the new lightness.
		PaletteGenerator.apply(theme);
	}

	/**
	 * The lowest ratio against the four surfaces. It starts at MAX_VALUE so the first surface
	 * always sets it.
	 */
	private static float worstContrast(Theme theme, Color ink) {
		var worst = Float.MAX_VALUE;
		for (var surface : SURFACES)
			worst = Math.min(worst, LchColor.contrastRatio(ink, surface.raw(theme)));
		return worst;
	}

	/**
	 * A full reading, because the cell is too small to carry it: the ratio,
	 * which two colours produced it, and what follows from it. The string is
	 * cached on the pair and the contrast it was built for, since the hover
	 * re-registers every frame it sits on a cell.
	 */
	private String cellTooltip(int ink, int surface, int pair) {
		// Pair 9 at ratio 4.27 gives 9 * 1000 + 43 = 9043. Pairs stay distinct while the rounded
		// ratio times ten is below 1000, and a change in the shown tenth rebuilds the text.
		var stamp = pair * TOOLTIP_KEY_STRIDE + Math.round(ratios[pair] * 10F);
		if (stamp == tooltipKey) return tooltipText;

		tooltipKey = stamp;
		// Builds, for example, "Hint text on a panel: contrast 4.3 to 1 - readable". The grade
		// phrase is indexed by the stored grade.
		tooltipText = INK_PHRASES[ink] + TOOLTIP_ON + SURFACE_PHRASES[surface] + TOOLTIP_CONTRAST
			+ String.format(Locale.US, RATIO_FORMAT, ratios[pair]) + TOOLTIP_TO_ONE + GRADE_PHRASES[grades[pair]];
		return tooltipText;
	}

	/**
	 * Any value other than easy or okay maps to BAD.
	 */
	private static Color toneOf(int grade) {
		return grade == GRADE_EASY ? GOOD : grade == GRADE_OKAY ? WARN : BAD;
	}
}
