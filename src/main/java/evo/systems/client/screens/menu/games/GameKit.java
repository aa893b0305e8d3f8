/*
 * Paints each minigame frame and routes mouse clicks back to the actions registered during
 * painting. applyTheme derives the palette, begin resets per-frame state, and layout fixes the
 * table geometry. The draw helpers then fade colours by the frame alpha and record hit regions in
 * draw order. click later searches those regions, so it only sees what the most recent frame drew.
 */
package evo.systems.client.screens.menu.games;

import evo.render.CornerRadii;
import evo.render.RenderContext;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.theme.Theme;
import evo.util.color.Color;

import java.util.function.IntConsumer;

import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

/**
 * Shared drawing toolkit for every minigame: palette, table layout, buttons,
 * clickable hit regions and overlays.
 */
public final class GameKit {

	static final String NAMESPACE = "evolution";
	static final Identifier CARDS = Identifier.fromNamespaceAndPath(NAMESPACE, "textures/gui/minigame/cards.png");
	static final Identifier PIECES = Identifier.fromNamespaceAndPath(NAMESPACE, "textures/gui/minigame/pieces.png");

	static final float TABLE_W = 500f, TABLE_H = 290f;
	static final float STATUS_SPACE = 18f;
	static final float NOMINAL_W = 520f, NOMINAL_H = 316f;

	static final float FRAME_INSET = 0f;
	static final float HEADER_H = 24f;
	static final float PLAY_INSET = 8f;
	static final float BUTTON_W = 70f, BUTTON_H = 18f, BUTTON_RADIUS = 9f;
	static final float SMALL_BUTTON_W = 54f, SMALL_BUTTON_H = 14f;
	static final float OVERLAY_W = 220f, OVERLAY_H = 96f, OVERLAY_RADIUS = 10f;

	static final float TITLE_SIZE = 9f, TEXT_SIZE = 7.5f, SMALL_SIZE = 6.5f, BIG_SIZE = 12f;

	/**
	 * Colours are packed ARGB ints, with the alpha in the top byte.
	 */
	static final int SHADOW = 0x66000000;
	static final int DANGER = 0xFFE5534B;
	static final int SUCCESS = 0xFF5EE0A0;
	static final int GHOST = 0x12FFFFFF;
	static final int GHOST_HOVER = 0x24FFFFFF;

	private static final int DARK_TEXT = 0xFF15111F;
	private static final int LIGHT_TEXT = 0xFFFFFFFF;
	private static final float LIGHT_ACCENT_LUMA = 0.62f;
	private static final int OVERLAY_ALPHA = 238;
	private static final int OVERLAY_EDGE_ALPHA = 102;
	private static final int RGB_MASK = 0x00FFFFFF;
	static final CornerRadii OVERLAY_SHAPE = CornerRadii.all(OVERLAY_RADIUS);
	static final CornerRadii BUTTON_SHAPE = CornerRadii.all(BUTTON_RADIUS);
	static final CornerRadii SMALL_BUTTON_SHAPE = CornerRadii.all(7f);

	/**
	 * At most this many clickable regions are kept per frame; region ignores any beyond it.
	 */
	private static final int MAX_HITS = 48;
	/**
	 * Alphas at or above this count as opaque, so white returns the shared constant instead of
	 * calling mulAlpha.
	 */
	private static final float FULL = 0.999f;
	private static final float HOVER_DIM = 0.88f;

	/**
	 * Pooled hit region; its fields are overwritten whenever a frame reuses the slot.
	 */
	private static final class Hit {
		float x, y, w, h;
		Runnable action;
		IntConsumer indexed;
		int index;

		boolean contains(double mouseX, double mouseY) {
			return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
		}
	}

	/**
	 * Only the first hitCount entries belong to the current frame; later entries hold old data and
	 * are never read.
	 */
	private final Hit[] hits = new Hit[MAX_HITS];
	private int hitCount;

	int text;
	int muted;
	int accent;
	int accentText;
	int overlayFill;
	int overlayEdge;
	int background;

	RenderContext ctx;
	Matrix3x2fStack matrices;
	float alpha;
	float mouseX;
	float mouseY;
	boolean interactive;

	float tableX;
	float tableY;

	float feltX;
	float feltY;
	float feltW;
	float feltH;

	float playX;
	float playY;
	float playW;
	float playH;

	float centerX;
	float centerY;

	/**
	 * Fills the pool up front so region never allocates while drawing.
	 */
	GameKit() {
		for (int i = 0; i < hits.length; i++) {
			hits[i] = new Hit();
		}
	}

	void applyTheme(Theme theme) {
		// The accent is forced opaque, and the background keeps only its RGB so OVERLAY_ALPHA can
		// be applied to it.
		accent = theme.getColor().getRGB() | 0xFF000000;
		text = theme.getWhite().getRGB();
		muted = theme.getGrayLight().getRGB();
		background = theme.getBackgroundColor().getRGB() & RGB_MASK;
		overlayFill = OVERLAY_ALPHA << 24 | background;
		overlayEdge = OVERLAY_EDGE_ALPHA << 24 | accent & RGB_MASK;
		// For example, a white accent has luma 1.0 > 0.62 and gets dark text, while pure blue has
		// luma about 0.07 and gets white text.
		accentText = luma(accent) > LIGHT_ACCENT_LUMA ? DARK_TEXT : LIGHT_TEXT;
	}

	/**
	 * Uses Rec. 709 weights on channels scaled to 0–1 and ignores alpha.
	 */
	private static float luma(int color) {
		return 0.2126f * ((color >> 16 & 0xFF) / 255f)
				+ 0.7152f * ((color >> 8 & 0xFF) / 255f)
				+ 0.0722f * ((color & 0xFF) / 255f);
	}

	/**
	 * Interpolates each byte separately: t=0 yields from, t=1 yields to, and 0xFF000000→0xFFFFFFFF
	 * at 0.5 gives round(127.5)=128 per channel, i.e. 0xFF808080.
	 */
	static int mix(int from, int to, float t) {
		return Math.round((from >>> 24 & 0xFF) + ((to >>> 24 & 0xFF) - (from >>> 24 & 0xFF)) * t) << 24
				| Math.round((from >> 16 & 0xFF) + ((to >> 16 & 0xFF) - (from >> 16 & 0xFF)) * t) << 16
				| Math.round((from >> 8 & 0xFF) + ((to >> 8 & 0xFF) - (from >> 8 & 0xFF)) * t) << 8
				| Math.round((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * t);
	}

	/**
	 * Must run before any drawing in a frame; resetting hitCount discards the previous frame's
	 * regions.
	 */
	void begin(RenderContext ctx, float alpha, float mouseX, float mouseY, boolean interactive) {
		this.ctx = ctx;
		this.matrices = ctx.pose();
		this.alpha = alpha;
		this.mouseX = mouseX;
		this.mouseY = mouseY;
		this.interactive = interactive;
		this.hitCount = 0;
	}

	/**
	 * With origin (0,0) the play area is (8,24) at 484×258, so centerX is 250 and centerY is
	 * 24+258×0.47≈145.3.
	 */
	void layout(float originX, float originY) {
		tableX = originX;
		tableY = originY;
		feltX = tableX + FRAME_INSET;
		feltY = tableY + FRAME_INSET;
		feltW = TABLE_W;
		feltH = TABLE_H;
		playX = feltX + PLAY_INSET;
		playY = feltY + HEADER_H;
		playW = feltW - PLAY_INSET * 2;
		playH = feltH - HEADER_H - PLAY_INSET;
		centerX = tableX + TABLE_W / 2f;
		centerY = playY + playH * 0.47f;
	}

	/**
	 * The first matching region wins, so a region drawn earlier beats an overlapping later one. An
	 * indexed action takes precedence over a plain one. A hit with neither still returns true,
	 * which consumes the click.
	 */
	boolean click(double mouseX, double mouseY) {
		Hit hit = null;
		for (int i = 0; i < hitCount; i++) {
			Hit candidate = hits[i];
			if (candidate.contains(mouseX, mouseY)) {
				hit = candidate;
				break;
			}
		}
		if (hit == null) {
			return false;
		}
		if (hit.indexed != null) {
			hit.indexed.accept(hit.index);
		} else if (hit.action != null) {
			hit.action.run();
		}
		return true;
	}

	int fade(int color) {
		return fade(color, alpha);
	}

	/**
	 * Scales the colour's own alpha by the clamped frame alpha, e.g. 0x66 at 0.5 becomes
	 * round(102×0.5)=51, giving 0x33.
	 */
	static int fade(int color, float alpha) {
		int alphaByte = Math.round((color >>> 24) * Math.max(0f, Math.min(1f, alpha)));
		return alphaByte << 24 | color & RGB_MASK;
	}

	Color white(float a) {
		return a >= FULL ? Color.WHITE : Color.WHITE.mulAlpha(a);
	}

	/**
	 * Edges are inclusive, and nothing counts as hovered when the frame is not interactive.
	 */
	boolean hovered(float x, float y, float w, float h) {
		return interactive && mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
	}

	void text(SizedFont font, String value, float x, float y, int color) {
		ctx.drawText(font, value, x, y, fade(color));
	}

	void centered(SizedFont font, String value, float centerXValue, float y, int color) {
		ctx.drawText(font, value, centerXValue - font.width(value) / 2f, y, fade(color));
	}

	void button(String label, float x, float y, float w, boolean primary, Runnable action) {
		pill(label, x, y, w, BUTTON_H, Fonts.SEMIBOLD.getFont(TEXT_SIZE), primary, action, null, 0);
	}

	void smallButton(String label, float x, float y, boolean selected, IntConsumer action, int index) {
		pill(label, x, y, SMALL_BUTTON_W, SMALL_BUTTON_H, Fonts.SEMIBOLD.getFont(SMALL_SIZE), selected, null, action, index);
	}

	void pill(String label, float x, float y, float w, float h, SizedFont font,
			  boolean selected, Runnable action, IntConsumer indexedAction, int index) {
		boolean hovered = hovered(x, y, w, h);
		// A selected pill always uses the accent and is dimmed to 0.88 alpha while hovered;
		// unselected pills only brighten their ghost fill.
		int fill = selected ? accent : hovered ? GHOST_HOVER : GHOST;
		float subtleAlpha = selected && hovered ? HOVER_DIM : 1f;
		// Any height from BUTTON_H up gets the large radius, and anything shorter gets the 7-unit
		// one.
		ctx.drawRoundedRect(x, y, w, h, h >= BUTTON_H ? BUTTON_SHAPE : SMALL_BUTTON_SHAPE,
				fade(fill, alpha * subtleAlpha));
		ctx.drawText(font, label, x + (w - font.width(label)) / 2f, y + (h - font.height()) / 2f,
				fade(selected ? accentText : text));
		// The region is registered after painting, so hit order follows draw order.
		region(x, y, w, h, action, indexedAction, index);
	}

	void region(float x, float y, float w, float h, Runnable action, IntConsumer indexedAction, int index) {
		// Once the pool is full, further regions are dropped silently and cannot be clicked this
		// frame.
		if (hitCount >= hits.length) {
			return;
		}
		Hit hit = hits[hitCount++];
		hit.x = x;
		hit.y = y;
		hit.w = w;
		hit.h = h;
		hit.action = action;
		hit.indexed = indexedAction;
		hit.index = index;
	}

	void overlay(float x, float y, float w, float h) {
		// The shadow sits 3 units below the panel with an 18-unit spread; the fill and the
		// 0.8-wide accent border are drawn over it.
		ShapeRenderer.drawShadow(this.matrices, x, y + 3f, w, h, 18f, OVERLAY_SHAPE, fade(SHADOW));
		ctx.drawRoundedRect(x, y, w, h, OVERLAY_SHAPE, fade(overlayFill));
		ShapeRenderer.drawRoundedBorder(this.matrices, x, y, w, h, 0.8f, OVERLAY_SHAPE, fade(overlayEdge));
	}
}
