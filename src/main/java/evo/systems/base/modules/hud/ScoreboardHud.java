/*
 * Draws the scoreboard sidebar as a themed HUD card. Each frame, render picks an objective or
 * shrinks the card to nothing, and renderSidebar then calls collectRows to fill three reused lists
 * that stay index-aligned. It sizes the card from the widest row and the title, and feeds the
 * target size through two springs. It then draws a title, a rule and shaded rows inside a clip
 * that is popped at the end. The lists are rebuilt on every draw, so they are valid only within
 * one render call.
 */
package evo.systems.base.modules.hud;

import evo.Evolution;
import evo.render.CornerRadii;
import evo.render.EvoGraphics;
import evo.render.RadiusFactory;
import evo.render.SurfaceKind;
import evo.render.anim.Spring;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.impl.misc.NoRenderModule;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.TextRole;
import evo.systems.base.theme.Theme;
import evo.util.color.Color;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;
import net.minecraft.network.chat.numbers.StyledFormat;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

/**
 * Draws the scoreboard sidebar objective as a themed HUD panel.
 *
 * <p>The objective shown for the player's team color is preferred; otherwise the
 * default sidebar slot is used.
 */
public class ScoreboardHud extends HudElement {

	/**
	 * Sorts by score from highest to lowest, with ties ordered by owner name ignoring case. For
	 * example, scores bob=5, Alice=5 and carl=3 sort as Alice, bob, carl.
	 */
	private static final Comparator<PlayerScoreEntry> SCORE_DISPLAY_ORDER = Comparator.comparing(
			PlayerScoreEntry::value, Comparator.reverseOrder())
			.thenComparing(PlayerScoreEntry::owner, String.CASE_INSENSITIVE_ORDER);

	// Upper bound on the number of rows drawn.
	private static final int MAX_ROWS = 15;

	// Team color ordinals are mapped onto display slot ids starting at this offset.
	private static final int TEAM_SLOT_OFFSET = 3;

	private static final float PAD_X = 12f;
	private static final float PAD_Y = 6f;
	private static final float ROW_HEIGHT = 10f;
	private static final float ROW_INSET = 2f;
	private static final float NAME_SCORE_GAP = 10f;
	private static final float TITLE_HEIGHT = 14f;
	private static final float TITLE_RULE_HEIGHT = 1f;
	private static final float TITLE_RULE_GAP = 3f;
	private static final float TITLE_RULE_PAD = 5f;
	private static final float MARKER_WIDTH = 1.6f;
	private static final float MARKER_INSET = 2f;

	private static final float MIN_CONTENT_WIDTH = 100f;
	private static final float ROW_SHADE_ALPHA = 0.045f;
	private static final float SELF_SHADE_ALPHA = 0.11f;
	private static final float RULE_ALPHA = 0.55f;

	private final Spring animWidth = Spring.layout(MotionRole.MEDIUM);
	private final Spring animHeight = Spring.layout(MotionRole.MEDIUM);

	// Row buffers reused every frame.
	private final List<PlayerScoreEntry> visibleEntries = new ArrayList<>(MAX_ROWS);
	private final List<Component> rowNames = new ArrayList<>(MAX_ROWS);
	private final List<Component> rowScores = new ArrayList<>(MAX_ROWS);

	/**
	 * The constructor only forwards the position, size and alignment values to HudElement.
	 */
	public ScoreboardHud(String id, float x, float y, float w, float h, float mx, float my, Align align) {
		super(id, x, y, w, h, mx, my, align);
	}

	@Override
	public void render(EvoGraphics g) {
		// The objective is assigned inside the condition, so resolveObjective runs only when a
		// level and player exist and the scoreboard is not removed by NoRenderModule.
		Objective objective = null;
		if (mc.level == null || mc.player == null
				|| NoRenderModule.INSTANCE.isRemoveScoreboard()
				|| (objective = resolveObjective()) == null) {
			// With nothing to show, the springs get a target of 0, so the card collapses instead
			// of keeping its last size.
			width = animWidth.update(0);
			height = animHeight.update(0);
			return;
		}
		renderSidebar(g, objective);
	}

	private Objective resolveObjective() {
		Objective objective = null;
		DisplaySlot slot = null;
		Scoreboard scoreboard = mc.level.getScoreboard();
		PlayerTeam playersTeam = scoreboard.getPlayersTeam(mc.player.getScoreboardName());
		if (playersTeam != null) {
			// Team colors map to per-color sidebar slots, where slot id is the offset plus the
			// color ordinal. A team with no color yields no slot.
			slot = playersTeam.getColor()
					.map(color -> DisplaySlot.BY_ID.apply(TEAM_SLOT_OFFSET + color.ordinal()))
					.orElse(null);
			if (slot != null) {
				objective = scoreboard.getDisplayObjective(slot);
				if (objective != null) {
					return objective;
				}
			}
		}
		// The general sidebar slot is used when the player has no team, the team has no color, or
		// nothing is shown in the color slot.
		return scoreboard.getDisplayObjective(DisplaySlot.SIDEBAR);
	}

	private void renderSidebar(EvoGraphics g, Objective objective) {
		Theme theme = Evolution.getInstance().getThemeManager().getCurrentTheme();
		Scoreboard scoreboard = objective.getScoreboard();
		NumberFormat format = objective.numberFormatOrDefault(StyledFormat.SIDEBAR_DEFAULT);

		// Semantic HUD roles, not raw renderer fonts.
		SizedFont title = HudMetrics.font(TextRole.HEADING);
		SizedFont nameFont = HudMetrics.font(TextRole.LABEL);
		SizedFont scoreFont = HudMetrics.font(TextRole.NUMERIC);

		// This must run before the sizing loop, because both the loop and drawing read the lists
		// it fills.
		collectRows(scoreboard, objective, format);
		Component titleComponent = objective.getDisplayName();
		float titleWidth = title.width(titleComponent);
		// Starting from the minimum width keeps short boards at least 100 wide. For example, a row
		// with an 80-wide name and a 12-wide score needs 80+10+12=102, so targetWidth is
		// 102+24=126.
		float maxRow = MIN_CONTENT_WIDTH;

		// Card width fits the longest row (name, gap, score).
		for (int i = 0; i < rowNames.size(); i++) {
			Component score = rowScores.get(i);
			float scoreWidth = scoreFont.width(score);
			float rowW = nameFont.width(rowNames.get(i))
					+ (scoreWidth > 0 ? NAME_SCORE_GAP + scoreWidth : 0);
			maxRow = Math.max(maxRow, rowW);
		}
		maxRow = Math.max(maxRow, titleWidth);

		float targetWidth = maxRow + PAD_X * 2;
		// Three rows give 14+1+3+30+6=54. There is no top padding term, because the title band
		// sits at the top.
		float targetHeight = TITLE_HEIGHT + TITLE_RULE_HEIGHT + TITLE_RULE_GAP
				+ rowNames.size() * ROW_HEIGHT + PAD_Y;
		width = animWidth.update(targetWidth);
		height = animHeight.update(targetHeight);

		float x = this.x;
		float y = this.y;

		float w = width;
		float h = height;
		// This skips drawing while the springs are still near zero, for example during the
		// collapse animation.
		if (w <= 1f || h <= 1f)
			return;

		HudStyle.surface(
				g,
				x,
				y,
				w,
				h,
				RadiusFactory.all(RadiusRole.PANEL),
				Color.WHITE);
		// The clip keeps rows and text inside the animated bounds while the width or height is
		// still smaller than its target. It is released by popClip at the end.
		g.clipHard(x, y, x + w, y + h);

		Color text = theme.getWhite();
		g.drawText(title, titleComponent,
				x + (w - titleWidth) / 2f,
				y + TITLE_HEIGHT / 2f - title.height() / 2f,
				text);
		g.drawRoundedRect(
				x + TITLE_RULE_PAD,
				y + TITLE_HEIGHT + TITLE_RULE_GAP / 2f,
				w - TITLE_RULE_PAD * 2,
				TITLE_RULE_HEIGHT,
				RadiusFactory.pill(TITLE_RULE_HEIGHT),
				theme.getColor().mulAlpha(RULE_ALPHA));

		float rowY = y + TITLE_HEIGHT + TITLE_RULE_HEIGHT + TITLE_RULE_GAP;

		String selfName = mc.player.getScoreboardName();
		for (int i = 0; i < rowNames.size(); i++) {
			// Reading visibleEntries by the row index relies on collectRows truncating it to the
			// same length as rowNames.
			boolean isSelf = visibleEntries.get(i).owner().equals(selfName);
			boolean lastRow = i == rowNames.size() - 1;

			// Only alternate rows and the player's own row are shaded.
			if (isSelf || (i & 1) == 0) {
				// Only the last row gets rounded bottom corners, so its shading follows the card's
				// lower edge.
				CornerRadii rowRadius = lastRow
						? RadiusFactory.bottom(RadiusRole.INNER)
						: CornerRadii.ZERO;
				Color shade = isSelf ? theme.getColor() : theme.getWhite();
				g.drawSurface(
						SurfaceKind.ROW,
						x + ROW_INSET,
						rowY,
						w - ROW_INSET * 2,
						ROW_HEIGHT,
						rowRadius,
						shade.withAlpha(isSelf ? SELF_SHADE_ALPHA : ROW_SHADE_ALPHA));
			}

			if (isSelf) {
				// Accent marker on the left edge of the player's own row.
				g.drawRoundedRect(
						x + ROW_INSET,
						rowY + MARKER_INSET,
						MARKER_WIDTH,
						ROW_HEIGHT - MARKER_INSET * 2,
						RadiusFactory.pill(MARKER_WIDTH),
						theme.getColor());
			}

			float rowCenterY = rowY + (ROW_HEIGHT - nameFont.height()) / 2f;
			g.drawText(nameFont, rowNames.get(i), x + PAD_X, rowCenterY, text);

			Component score = rowScores.get(i);
			float scoreWidth = scoreFont.width(score);
			if (scoreWidth > 0) {
				float scoreY = rowY + (ROW_HEIGHT - scoreFont.height()) / 2f;
				// Scores are right-aligned against the padding, using the theme accent color.
				g.drawText(scoreFont, score, x + w - PAD_X - scoreWidth, scoreY, theme.getColor());
			}

			rowY += ROW_HEIGHT;
		}

		g.popClip();
	}

	/**
	 * Fills the three lists in parallel: hidden entries are dropped, the rest are sorted, and the
	 * list is cut to MAX_ROWS. Names are formatted with each owner's team, and values use the
	 * objective's number format.
	 */
	private void collectRows(Scoreboard scoreboard, Objective objective, NumberFormat format) {
		visibleEntries.clear();
		rowNames.clear();
		rowScores.clear();

		for (PlayerScoreEntry entry : scoreboard.listPlayerScores(objective)) {
			if (!entry.isHidden())
				visibleEntries.add(entry);
		}
		visibleEntries.sort(SCORE_DISPLAY_ORDER);

		int visibleCount = Math.min(visibleEntries.size(), MAX_ROWS);
		if (visibleEntries.size() > visibleCount)
			visibleEntries.subList(visibleCount, visibleEntries.size()).clear();

		for (int i = 0; i < visibleCount; i++) {
			PlayerScoreEntry entry = visibleEntries.get(i);
			PlayerTeam team = scoreboard.getPlayersTeam(entry.owner());
			rowNames.add(PlayerTeam.formatNameForTeam(team, entry.ownerName()));
			rowScores.add(entry.formatValue(format));
		}
	}
}
