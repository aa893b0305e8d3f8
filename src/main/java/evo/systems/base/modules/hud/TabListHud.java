/*
 * Draws a themed replacement for the player list while the list key is held, using the vanilla tab
 * overlay's entries, display names, header and footer and the scoreboard's LIST objective. render
 * decides visibility each frame and drives a spring toward 1 or 0, so the panel scales and fades
 * in, and keeps drawing while it closes until progress drops below a small threshold. drawOverlay
 * refills the parallel player, name and score buffers through collectPlayers, measures columns,
 * and wraps the header and footer through two cached WrappedText instances. It then draws the
 * panel, count line, header, table and footer top to bottom with one running y.
 */
package evo.systems.base.modules.hud;

import com.mojang.authlib.GameProfile;

import evo.Evolution;
import evo.render.CornerRadii;
import evo.render.EvoGraphics;
import evo.render.GlassBackdrop;
import evo.render.OverlayDrawer;
import evo.render.RadiusFactory;
import evo.render.SurfaceKind;
import evo.render.anim.Spring;
import evo.systems.base.font.SizedFont;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.TextRole;
import evo.systems.base.theme.Theme;
import evo.util.MinecraftAccess;
import evo.util.color.Color;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.numbers.StyledFormat;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.GameType;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.ReadOnlyScoreInfo;
import net.minecraft.world.scores.ScoreHolder;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

/** Client-local Evolution-styled tab overlay that preserves server header/footer and display slots. */
public final class TabListHud implements MinecraftAccess {

	/**
	 * Rows per column before the table wraps into another column; also one factor of the rawScores
	 * capacity.
	 */
	private static final int MAX_ROWS_PER_COLUMN = 20;
	private static final float PAD = 7.0f;
	private static final float TOP_MARGIN = 12.0f;
	private static final float SIDE_MARGIN = 24.0f;
	private static final float ROW_HEIGHT = 11.0f;
	private static final float ROW_PAD = 4.0f;
	private static final float ROW_GAP = 1.0f;
	private static final float COLUMN_GAP = 5.0f;
	private static final float HEAD_SIZE = 8.0f;
	private static final float HEAD_GAP = 5.0f;
	private static final float NAME_SCORE_GAP = 8.0f;
	private static final float SCORE_PING_GAP = 7.0f;
	private static final float MIN_NAME_WIDTH = 44.0f;
	private static final float PING_BARS = 4.0f;
	private static final float PING_BAR_WIDTH = 1.6f;
	private static final float PING_BAR_GAP = 1.0f;
	private static final float PING_BAR_STEP = 1.7f;
	private static final float PING_BAR_BASE = 2.0f;
	/**
	 * Total width of the four ping bars: 4 bars of 1.6 plus 3 gaps of 1.0 gives 9.4.
	 */
	private static final float PING_WIDTH = 9.4f;
	/**
	 * Height of the tallest ping bar, 2.0 + 3 * 1.7 = 7.1, used to place the bars' shared bottom
	 * edge inside a row.
	 */
	private static final float PING_HEIGHT = 7.1000004f;
	private static final float HEARTS_WIDTH = 26.0f;
	private static final float HEARTS_HEIGHT = 2.6f;
	/**
	 * Score that fills the hearts bar completely; larger scores are clamped to a full bar.
	 */
	private static final float HEARTS_FULL = 20.0f;
	private static final float LINE_HEIGHT = 9.0f;
	private static final float LINE_PADDING = 4.0f;
	private static final float DIVIDER_GAP = 4.0f;
	private static final float TITLE_GAP = 4.0f;
	private static final float ROW_SHADE_ALPHA = 0.05f;
	private static final float SELF_SHADE_ALPHA = 0.13f;
	private static final float FRIEND_SHADE_ALPHA = 0.11f;
	private static final float SPECTATOR_ALPHA = 0.45f;
	private static final float PING_TRACK_ALPHA = 0.16f;
	private static final float MARKER_WIDTH = 1.6f;
	private static final float MARKER_INSET = 2.5f;
	/**
	 * Scale the panel starts from at progress 0; it grows linearly to 1.0 as progress reaches 1.
	 */
	private static final float OPEN_SCALE = 0.94f;
	/**
	 * Progress at or below this counts as closed, so nothing is drawn once the close animation has
	 * effectively finished.
	 */
	private static final float VISIBILITY_EPSILON = 0.004f;
	/**
	 * Latency thresholds in milliseconds: below 60 lights four bars, below 150 three, below 300
	 * two, otherwise one; 150 and 600 also anchor the colour gradient.
	 */
	private static final int PING_EXCELLENT = 60;
	private static final int PING_GOOD = 150;
	private static final int PING_FAIR = 300;
	private static final int PING_POOR = 600;
	private static final Color PING_BEST = new Color(94, 200, 120, 255);
	private static final Color PING_MID = new Color(232, 186, 74, 255);
	private static final Color PING_WORST = new Color(228, 92, 92, 255);
	private static final Color HEARTS_COLOR = new Color(228, 92, 92, 255);
	/**
	 * Texture coordinates as fractions of the skin texture size, for the face layer and the hat
	 * layer drawn over it.
	 */
	private static final float SKIN_HEAD_MIN = 8.0f / 64.0f;
	private static final float SKIN_HEAD_MAX = 16.0f / 64.0f;
	private static final float SKIN_HAT_MIN = 40.0f / 64.0f;
	private static final float SKIN_HAT_MAX = 48.0f / 64.0f;
	private static final String COUNT_SEPARATOR = " online";

	/**
	 * Open progress between 0 and 1; its target is set every frame in render.
	 */
	private final Spring openAnimation = Spring.layout(MotionRole.MEDIUM);
	/**
	 * players, names and scores are parallel lists refilled together by collectPlayers, so index i
	 * in each refers to the same entry.
	 */
	private final List<PlayerInfo> players = new ArrayList<>();
	private final List<net.minecraft.network.chat.Component> names = new ArrayList<>();
	private final List<net.minecraft.network.chat.Component> scores = new ArrayList<>();
	/**
	 * Raw hearts values by entry index; its length of 400 also caps how many entries
	 * collectPlayers copies.
	 */
	private final int[] rawScores = new int[MAX_ROWS_PER_COLUMN * 20];
	/**
	 * Separate caches, so the header and footer each keep their own wrapped lines between frames.
	 */
	private final WrappedText headerText = new WrappedText();
	private final WrappedText footerText = new WrappedText();

	public void render(final EvoGraphics g) {
		// With no player, level or connection there is nothing to list; the spring is snapped to 0
		// so the next open starts from the small scale rather than a stale position.
		if (this.mc.player == null || this.mc.level == null || this.mc.player.connection == null) {
			this.openAnimation.jumpTo(0.0f);
			return;
		}

		final Scoreboard scoreboard = this.mc.level.getScoreboard();
		final Objective objective = scoreboard.getDisplayObjective(DisplaySlot.LIST);
		final boolean visible = this.shouldBeVisible(objective);
		this.mc.gui.hud.getTabList().setVisible(visible);
		// The spring moves toward 1 while visible and toward 0 otherwise; the returned value
		// drives alpha and scale, so the panel keeps rendering during the close.
		final float progress = this.openAnimation.update(visible ? 1.0f : 0.0f);
		if (progress <= VISIBILITY_EPSILON) {return;}
		this.drawOverlay(g, scoreboard, objective, progress);
	}

	private boolean shouldBeVisible(final Objective objective) {
		// The list key must be held; on a remote server that alone is enough.
		if (!this.mc.options.keyPlayerList.isDown()) {return false;}
		if (!this.mc.isLocalServer()) {return true;}
		// On the local server the list opens only when another listed player is present or a LIST
		// objective exists, so a lone single-player session shows nothing.
		return this.mc.player.connection.getListedOnlinePlayers().size() > 1 || objective != null;
	}

	private void drawOverlay(
			final EvoGraphics g,
			final Scoreboard scoreboard,
			final Objective objective,
			final float progress) {
		final Theme theme = Evolution.getInstance().getThemeManager().getCurrentTheme();
		final SizedFont font = HudMetrics.font(TextRole.LABEL);
		final SizedFont scoreFont = HudMetrics.font(TextRole.NUMERIC);
		final SizedFont titleFont = HudMetrics.font(TextRole.BODY);
		final SizedFont countFont = HudMetrics.font(TextRole.MICRO);
		// A hearts objective draws a bar from the raw score, any other objective shows the
		// formatted score text, and with no objective neither is drawn.
		final boolean hearts = objective != null && objective.getRenderType() == ObjectiveCriteria.RenderType.HEARTS;
		final boolean showScore = objective != null && !hearts;
		this.collectPlayers(scoreboard, objective, showScore, hearts);

		final int count = this.players.size();
		// With no entries no panel is drawn at all, not even the header or footer.
		if (count == 0) {return;}

		final float screenW = g.guiWidth();
		final float screenH = g.guiHeight();
		// The floor of 44 keeps the usable width positive on very narrow screens.
		final float maxContentWidth = Math.max(44.0f, screenW - SIDE_MARGIN * 2.0f - PAD * 2.0f);
		float nameWidth = MIN_NAME_WIDTH;
		float scoreWidth = 0.0f;
		// The name column is at least MIN_NAME_WIDTH and grows to the widest display name; the
		// score column is the widest formatted score, or 0 when scores are hidden.
		for (int i = 0; i < count; i++) {
			nameWidth = Math.max(nameWidth, font.width(this.names.get(i)));
			if (showScore) {scoreWidth = Math.max(scoreWidth, scoreFont.width(this.scores.get(i)));}
		}
		int columns = 1;
		int rows = count;
		// Adds columns until each holds at most 20 rows, with rows the ceiling of count / columns;
		// for 45 entries, 2 columns give 23 rows, so a third column brings rows to 15.
		while (rows > MAX_ROWS_PER_COLUMN) {
			columns++;
			rows = (count + columns - 1) / columns;
		}
		final float effectiveScoreWidth = hearts ? HEARTS_WIDTH : scoreWidth;
		// One column holds padding, marker, head, gap, name, an optional score block and the ping
		// bars; the score block and its gap vanish when neither score nor hearts are shown.
		float columnWidth = ROW_PAD * 2.0f
				+ MARKER_WIDTH
				+ HEAD_SIZE
				+ HEAD_GAP
				+ nameWidth
				+ (effectiveScoreWidth > 0.0f ? NAME_SCORE_GAP + effectiveScoreWidth : 0.0f)
				+ SCORE_PING_GAP
				+ PING_WIDTH;
		float tableWidth = columnWidth * columns + COLUMN_GAP * (columns - 1);
		// If the table would exceed the usable width, every column is narrowed equally; names are
		// then clipped in drawTable rather than wrapped.
		if (tableWidth > maxContentWidth) {
			columnWidth = (maxContentWidth - COLUMN_GAP * (columns - 1)) / columns;
			tableWidth = maxContentWidth;
		}

		// The result is reused until the component instance, the width or the font size changes.
		final List<net.minecraft.network.chat.Component> header = this.headerText.resolve(
				this.mc.gui.hud.getTabList().header,
				titleFont,
				maxContentWidth);
		final List<net.minecraft.network.chat.Component> footer = this.footerText.resolve(
				this.mc.gui.hud.getTabList().footer,
				titleFont,
				maxContentWidth);
		// The panel is as wide as the table or the widest header or footer line, whichever is
		// larger, plus padding on both sides.
		final float panelWidth = Math.max(tableWidth, Math.max(this.widestLine(header, titleFont), this.widestLine(footer, titleFont)))
				+ PAD * 2.0f;
		final String countText = this.players.size() + COUNT_SEPARATOR;
		final float titleHeight = lineHeight(titleFont);
		final float countHeight = lineHeight(countFont);
		final float metadataHeight = countHeight + LINE_PADDING;
		// A non-empty header or footer reserves its lines plus TITLE_GAP, which equals the
		// LINE_PADDING or DIVIDER_GAP added while drawing, so the reserved height matches the
		// drawn one.
		final float headerHeight = header.isEmpty() ? 0.0f : header.size() * titleHeight + TITLE_GAP;
		final float footerHeight = footer.isEmpty() ? 0.0f : footer.size() * titleHeight + TITLE_GAP;
		// For 15 rows: 15 * 11 + 14 * 1 = 179.
		final float tableHeight = rows * ROW_HEIGHT + Math.max(0, rows - 1) * ROW_GAP;
		final float panelHeight = PAD * 2.0f + metadataHeight + headerHeight + tableHeight + footerHeight;
		final float panelX = (screenW - panelWidth) / 2.0f;
		float panelY = TOP_MARGIN;
		// If the panel cannot fit with TOP_MARGIN above and below, it is centred vertically
		// instead, clamped to 0 so its top never leaves the screen.
		if (panelHeight + TOP_MARGIN * 2.0f > screenH) {
			panelY = Math.max(0.0f, (screenH - panelHeight) / 2.0f);
		}

		final float centerX = panelX + panelWidth / 2.0f;
		final float centerY = panelY + panelHeight / 2.0f;
		// Scales around the panel centre: progress 0 gives 0.94, 0.5 gives 0.97, 1 gives 1.0.
		final float scale = OPEN_SCALE + (1.0f - OPEN_SCALE) * progress;
		// The matrix pushed here and the clip set below are both popped at the end of the method,
		// in reverse order.
		g.pose().pushMatrix();
		g.pose().translate(centerX, centerY);
		g.pose().scale(scale, scale);
		g.pose().translate(-centerX, -centerY);
		GlassBackdrop.invalidateScene();
		HudStyle.surface(g, panelX, panelY, panelWidth, panelHeight, RadiusFactory.all(RadiusRole.PANEL),
				Color.WHITE.mulAlpha(progress));
		// NOTE: scissor every child primitive to the panel.
		g.clipHard(panelX, panelY, panelX + panelWidth, panelY + panelHeight);

		float y = panelY + PAD;
		final Color textColor = theme.getWhite().mulAlpha(progress);
		g.drawText(countFont, countText,
				panelX + (panelWidth - countFont.width(countText)) / 2.0f,
				y + (countHeight - countFont.height()) / 2.0f,
				theme.getGrayLight().mulAlpha(progress));
		y += metadataHeight;
		if (!header.isEmpty()) {
			y = this.drawLines(g, header, titleFont, titleHeight, panelX, panelWidth, y, textColor);
			// The divider sits halfway into the padding that drawLines left below the header
			// lines.
			OverlayDrawer.divider(g, panelX + PAD, y - TITLE_GAP / 2.0f, panelWidth - PAD * 2.0f);
		}

		// Centres the table when the header or footer makes the panel wider than the table.
		final float tableX = panelX + (panelWidth - tableWidth) / 2.0f;
		this.drawTable(g, theme, font, scoreFont, tableX, y, columnWidth,
				columns, rows, effectiveScoreWidth, hearts, showScore, progress);
		y += tableHeight;

		if (!footer.isEmpty()) {
			// The footer starts DIVIDER_GAP below the table, with the divider centred in that gap.
			y += DIVIDER_GAP;
			OverlayDrawer.divider(g, panelX + PAD, y - TITLE_GAP / 2.0f, panelWidth - PAD * 2.0f);
			this.drawLines(g, footer, titleFont, titleHeight, panelX, panelWidth, y, textColor);
		}
		g.popClip();
		g.pose().popMatrix();
	}

	private void drawTable(
			final EvoGraphics g,
			final Theme theme,
			final SizedFont font,
			final SizedFont scoreFont,
			final float tableX,
			final float tableY,
			final float columnWidth,
			final int columns,
			final int rows,
			final float scoreWidth,
			final boolean hearts,
			final boolean showScore,
			final float progress) {
		final UUID selfId = this.mc.player.getUUID();
		for (int i = 0; i < this.players.size(); i++) {
			// Entries fill columns top to bottom: with 15 rows, entry 17 lands in column 1, row 2.
			final int column = i / rows;
			final int row = i % rows;
			// Stops at any index past the last column, so no entry is drawn outside the table.
			if (column >= columns) {break;}
			final float columnX = tableX + column * (columnWidth + COLUMN_GAP);
			final float rowY = tableY + row * (ROW_HEIGHT + ROW_GAP);
			final PlayerInfo info = this.players.get(i);
			final GameProfile profile = info.getProfile();
			final boolean self = profile.id().equals(selfId);
			final boolean friend = !self
					&& Evolution.getInstance().getFriendManager().isFriend(profile.name());
			// Spectators are drawn at 45% of the current opacity; the row background and marker
			// still use full progress.
			final float alpha = progress * (info.getGameMode() == GameType.SPECTATOR ? SPECTATOR_ALPHA : 1.0f);

			// Highlight priority is the local player, then friends, then a faint stripe on even
			// rows; odd rows of other players get no background.
			final Color fill = self
					? theme.getColor().withAlpha(SELF_SHADE_ALPHA)
					: friend
							? theme.getFriendColor().withAlpha(FRIEND_SHADE_ALPHA)
							: (row & 1) == 0 ? theme.getWhite().withAlpha(ROW_SHADE_ALPHA) : null;
			if (fill != null) {
				g.drawSurface(SurfaceKind.ROW, columnX, rowY, columnWidth, ROW_HEIGHT,
						RadiusFactory.all(RadiusRole.INNER), fill.mulAlpha(progress));
			}
			// A thin accent bar at the left edge marks the local player or a friend.
			if (self || friend) {
				g.drawRoundedRect(columnX + MARKER_INSET, rowY + MARKER_INSET,
						MARKER_WIDTH, ROW_HEIGHT - MARKER_INSET * 2.0f, RadiusFactory.pill(MARKER_WIDTH),
						(self ? theme.getColor() : theme.getFriendColor()).mulAlpha(progress));
			}

			// Content starts after the row padding and the marker's width, whether or not a marker
			// is drawn.
			float x = columnX + ROW_PAD + MARKER_WIDTH;
			this.drawHead(g, info, x, rowY + (ROW_HEIGHT - HEAD_SIZE) / 2.0f, alpha);
			x += HEAD_SIZE + HEAD_GAP;
			// Ping bars are anchored at the right edge, score or hearts end SCORE_PING_GAP to
			// their left, and the name gets whatever remains.
			final float pingRight = columnX + columnWidth - ROW_PAD - PING_WIDTH;
			final float rightInset = pingRight - SCORE_PING_GAP;
			final float nameRight = scoreWidth > 0.0f ? rightInset - scoreWidth - NAME_SCORE_GAP : rightInset;
			// The clip width is clamped to 0, so in a narrowed column the name is hidden rather
			// than given a negative size.
			g.pushClip(x, rowY, Math.max(0.0f, nameRight - x), ROW_HEIGHT);
			g.drawText(font, this.names.get(i), x, rowY + (ROW_HEIGHT - font.height()) / 2.0f,
					theme.getWhite().mulAlpha(alpha));
			g.popClip();
			if (hearts) {
				this.drawHearts(g, theme, rightInset - HEARTS_WIDTH, rowY, this.rawScores[i], alpha);
			} else if (showScore) {
				net.minecraft.network.chat.Component text = this.scores.get(i);
				float score = scoreFont.width(text);
				// An entry with no score holds an empty component of width 0 and draws nothing.
				if (score > 0) {
					g.drawText(scoreFont, text, rightInset - score, rowY + (ROW_HEIGHT - scoreFont.height()) / 2.0f,
							theme.getColor().mulAlpha(alpha));
				}
			}
			this.drawPing(g, theme, pingRight, rowY, info.getLatency(), alpha);
		}
	}

	private void drawHead(final EvoGraphics g, final PlayerInfo info, final float x, final float y, final float alpha) {
		// Draws the face layer first, then the hat layer at the same spot when the player shows
		// it, both with the same rounded corners and alpha.
		final Identifier texture = info.getSkin().body().texturePath();
		final Color color = Color.WHITE.mulAlpha(alpha);
		final CornerRadii radii = RadiusFactory.all(RadiusRole.CHIP);
		g.drawRoundedTextureWithUV(texture, x, y, HEAD_SIZE, HEAD_SIZE, radii, color,
				SKIN_HEAD_MIN, SKIN_HEAD_MIN, SKIN_HEAD_MAX, SKIN_HEAD_MAX);
		if (info.showHat()) {
			g.drawRoundedTextureWithUV(texture, x, y, HEAD_SIZE, HEAD_SIZE, radii, color,
					SKIN_HAT_MIN, SKIN_HAT_MIN, SKIN_HAT_MAX, SKIN_HAT_MAX);
		}
	}

	private void drawPing(final EvoGraphics g, final Theme theme, final float x, final float y,
			final int latency, final float alpha) {
		// Bars light from the shortest up: 4 below 60 ms, down to 1 at 300 ms or more, and none
		// for a negative latency.
		final int fill = pingLevel(latency);
		final Color active = pingColor(latency).mulAlpha(alpha);
		final Color idle = theme.getWhite().withAlpha(PING_TRACK_ALPHA).mulAlpha(alpha);
		final float bottom = y + (ROW_HEIGHT + PING_HEIGHT) / 2.0f;
		for (int i = 0; i < PING_BARS; i++) {
			// Bar heights step 2.0, 3.7, 5.4 and 7.1; all share one bottom edge, centred in the
			// row using PING_HEIGHT.
			final float height = PING_BAR_BASE + i * PING_BAR_STEP;
			g.drawRoundedRect(x + i * (PING_BAR_WIDTH + PING_BAR_GAP), bottom - height,
					PING_BAR_WIDTH, height, RadiusFactory.pill(PING_BAR_WIDTH),
					i < fill ? active : idle);
		}
	}

	private void drawHearts(final EvoGraphics g, final Theme theme, final float x, final float y,
			final int score, final float alpha) {
		// Score as a fraction of 20, clamped to 0..1; a score of 10 fills half the 26-wide bar, 13
		// units.
		final float percent = Math.min(1.0f, Math.max(0.0f, score / HEARTS_FULL));
		final float barY = y + (ROW_HEIGHT - HEARTS_HEIGHT) / 2.0f;
		final CornerRadii radii = RadiusFactory.pill(HEARTS_HEIGHT);
		g.drawSurface(SurfaceKind.CONTROL, x, barY, HEARTS_WIDTH, HEARTS_HEIGHT, radii,
				theme.getWhite().withAlpha(PING_TRACK_ALPHA).mulAlpha(alpha));
		if (percent > 0.0f) {
			// The fill is never narrower than its height, so a small value still renders as a
			// round pill.
			g.drawRoundedRect(x, barY, Math.max(HEARTS_HEIGHT, HEARTS_WIDTH * percent), HEARTS_HEIGHT,
					radii, HEARTS_COLOR.mulAlpha(alpha));
		}
	}

	private float drawLines(final EvoGraphics g, final List<net.minecraft.network.chat.Component> lines,
			final SizedFont font, final float lineHeight, final float x, final float width, float y, final Color color) {
		// Centres each line horizontally in the width and vertically in its slot; the returned y
		// sits LINE_PADDING below the last line, where callers continue.
		for (int i = 0; i < lines.size(); i++) {
			final net.minecraft.network.chat.Component line = lines.get(i);
			g.drawText(font, line, x + (width - font.width(line)) / 2.0f,
					y + (lineHeight - font.height()) / 2.0f, color);
			y += lineHeight;
		}
		return y + LINE_PADDING;
	}

	private static float lineHeight(final SizedFont font) {
		// A slot is at least 9 units, or the font height plus padding if that is larger.
		return Math.max(LINE_HEIGHT, font.height() + LINE_PADDING);
	}

	private float widestLine(final List<net.minecraft.network.chat.Component> lines, final SizedFont font) {
		// Returns 0 for an empty list, so an absent header or footer never widens the panel.
		float width = 0.0f;
		for (int i = 0; i < lines.size(); i++) {width = Math.max(width, font.width(lines.get(i)));}
		return width;
	}

	private void collectPlayers(
			final Scoreboard scoreboard,
			final Objective objective,
			final boolean showScore,
			final boolean hearts) {
		// Clearing all three lists together keeps their indices aligned.
		this.players.clear();
		this.names.clear();
		this.scores.clear();
		final List<PlayerInfo> source = this.mc.gui.hud.getTabList().getPlayerInfos();
		// Copies at most rawScores.length entries, so past 400 players the rest are dropped.
		final int count = Math.min(source.size(), this.rawScores.length);
		// showScore implies a non-null objective here, so the format is only looked up when scores
		// are shown.
		final net.minecraft.network.chat.numbers.NumberFormat format = showScore
				? objective.numberFormatOrDefault(StyledFormat.PLAYER_LIST_DEFAULT)
				: null;
		for (int i = 0; i < count; i++) {
			final PlayerInfo info = source.get(i);
			this.players.add(info);
			this.names.add(this.mc.gui.hud.getTabList().getNameForDisplay(info));
			// Defaults kept when there is no objective or the player has no score: raw 0 and an
			// empty component.
			int raw = 0;
			MutableComponent value = Component.empty();
			if (objective != null) {
				final ReadOnlyScoreInfo score = scoreboard.getPlayerScoreInfo(
						ScoreHolder.fromGameProfile(info.getProfile()), objective);
				if (score != null) {
					raw = score.value();
					if (showScore) {value = score.formatValue(format);}
				}
			}
			// Raw values are kept only for hearts; for text scores the slot is zeroed.
			this.rawScores[i] = hearts ? raw : 0;
			this.scores.add(value);
		}
	}

	private static int pingLevel(final int latency) {
		if (latency < 0) {return 0;}
		if (latency < PING_EXCELLENT) {return 4;}
		if (latency < PING_GOOD) {return 3;}
		if (latency < PING_FAIR) {return 2;}
		return 1;
	}

	private static Color pingColor(final int latency) {
		// Blends PING_BEST to PING_MID over 0 to 150 ms, then PING_MID to PING_WORST over 150 to
		// 600 ms, so 375 ms uses t = 0.5; negative latencies or 600 and above give PING_WORST.
		if (latency < 0) {return PING_WORST;}
		if (latency <= PING_GOOD) {
			return Color.lerp(PING_BEST, PING_MID, latency / (float) PING_GOOD);
		}
		if (latency >= PING_POOR) {return PING_WORST;}
		return Color.lerp(
				PING_MID,
				PING_WORST,
				(latency - PING_GOOD) / (float) (PING_POOR - PING_GOOD));
	}

	/** Wraps header/footer text to a width while preserving its styling. */
	private static final class WrappedText {
		private static final char LINE_BREAK = '\n';
		/**
		 * lines holds the wrapped output handed to callers; runs is scratch space emptied after
		 * each rebuild.
		 */
		private final List<net.minecraft.network.chat.Component> lines = new ArrayList<>();
		private final List<Run> runs = new ArrayList<>();
		/**
		 * source, maxWidth and fontSize form the cache key; the -1 starting values make the first
		 * non-null value always rebuild.
		 */
		private net.minecraft.network.chat.Component source;
		private float maxWidth = -1.0f;
		private float fontSize = -1.0f;

		private List<net.minecraft.network.chat.Component> resolve(
				final net.minecraft.network.chat.Component value,
				final SizedFont font,
				final float width) {
			// A null component yields an empty list, clearing earlier lines only once.
			if (value == null) {
				if (this.source != null) {
					this.source = null;
					this.lines.clear();
				}
				return this.lines;
			}
			// Compared by identity, so a new but equal component still triggers a rebuild.
			if (value == this.source && width == this.maxWidth && font.getSize() == this.fontSize) {
				return this.lines;
			}
			this.source = value;
			this.maxWidth = width;
			this.fontSize = font.getSize();
			this.rebuild(value, font, width);
			return this.lines;
		}

		private void rebuild(
				final net.minecraft.network.chat.Component value,
				final SizedFont font,
				final float width) {
			this.lines.clear();
			this.runs.clear();
			// Flattens the component tree into styled runs, skipping empty text; returning empty
			// keeps the visit going to the end.
			value.visit((style, text) -> {
				if (!text.isEmpty()) {this.runs.add(new Run(text, style));}
				return Optional.empty();
			}, net.minecraft.network.chat.Style.EMPTY);

			MutableComponent current = Component.empty();
			float currentWidth = 0.0f;
			boolean emptyLine = true;
			for (final Run run : this.runs) {
				final String text = run.text();
				int start = 0;
				// Each run is split at line breaks; the <= bound lets a break at the very end
				// yield a final empty segment, and the loop then ends through break_ < 0.
				while (start <= text.length()) {
					final int break_ = text.indexOf(LINE_BREAK, start);
					final String segment = break_ < 0 ? text.substring(start) : text.substring(start, break_);
					if (!segment.isEmpty()) {
						final float segmentWidth = font.getFont().getWidth(segment, font.getSize());
						// Wraps only between segments: an overflowing segment starts a new line
						// unless the line is still empty, so one long segment is never split and
						// may exceed the width. A width of 0 or less disables wrapping.
						if (!emptyLine && width > 0.0f && currentWidth + segmentWidth > width) {
							this.lines.add(current);
							current = Component.empty();
							currentWidth = 0.0f;
						}
						current.append(Component.literal(segment).withStyle(run.style()));
						currentWidth += segmentWidth;
						emptyLine = false;
					}
					// Each line break ends the current line even if it is empty, so for A\n\nB the
					// lines are A, an empty line and B.
					if (break_ < 0) {break;}
					this.lines.add(current);
					current = Component.empty();
					currentWidth = 0.0f;
					emptyLine = true;
					start = break_ + 1;
				}
			}
			// A trailing line is kept only if it has text, so text ending in a break adds no extra
			// empty line.
			if (!emptyLine) {this.lines.add(current);}
			this.runs.clear();
		}

		/**
		 * One contiguous piece of text with the style in effect for it.
		 */
		private record Run(String text, net.minecraft.network.chat.Style style) {}
	}
}
