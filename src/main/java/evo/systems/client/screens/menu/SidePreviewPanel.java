/*
 * Animates a side preview panel that grows out of a small bud beside an origin element into a
 * fixed-width card, then fades in a title, a caption and a square stage that a SidePreviewRenderer
 * draws into. Each frame, beginFrame clears the request, callers may call request, update advances
 * two springs, and render draws. The open spring drives the bud-to-panel morph. The content spring
 * starts only once the panel is mostly open, and it staggers the inner elements. The active source
 * and title outlive the request so the closing animation still has content, and they are dropped
 * once the panel has nearly vanished.
 */
package evo.systems.client.screens.menu;

import evo.render.CornerColors;
import evo.render.CornerRadii;
import evo.render.OverlayDrawer;
import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.render.TextRenderer;
import evo.render.anim.Spring;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.FontRenderer;
import evo.systems.base.modules.hud.HudMetrics;
import evo.systems.base.modules.impl.misc.InterfaceModule;
import evo.systems.base.theme.ColorRole;
import evo.systems.base.theme.Elevation;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.ResolvedTheme;
import evo.systems.base.theme.SpacingStep;
import evo.systems.base.theme.TextRole;
import evo.systems.base.theme.Theme;
import evo.util.color.Color;

import net.minecraft.util.Mth;

public final class SidePreviewPanel {
	private static final float PANEL_WIDTH = 124.0F;
	private static final float PANEL_GAP = 15.0F;
	private static final float SCREEN_MARGIN = 6.0F;
	private static final float BUD_WIDTH = 9.0F;
	private static final float BUD_HEIGHT = 22.0F;
	private static final float ORIGIN_INSET = 2.0F;
	/**
	 * Fraction of open progress before the height starts filling from bud height to panel height.
	 */
	private static final float FILL_DELAY = 0.18F;
	/**
	 * The left edge stays at the bud until open progress passes this point, so the panel first
	 * stretches rightward and then detaches.
	 */
	private static final float RELEASE_START = 0.42F;
	private static final float TRAILING_RADIUS_RATIO = 0.35F;
	/**
	 * Open progress the panel must reach before the content spring targets full.
	 */
	private static final float CONTENT_TRIGGER = 0.62F;
	private static final float TITLE_DELAY = 0.00F;
	private static final float DOT_DELAY = 0.10F;
	private static final float CAPTION_DELAY = 0.14F;
	private static final float AXES_DELAY = 0.06F;
	private static final float CROSS_DELAY = 0.26F;
	private static final float TEXT_SLIDE = 7.0F;
	private static final float STAGE_ENTER_SCALE = 0.93F;
	private static final float ACCENT_GLOW_SOFTNESS = 10.0F;
	private static final float ACCENT_GLOW_ALPHA = 0.22F;
	private static final float MORPH_GLOSS_LEAD = 0.35F;
	private static final float MORPH_GLOSS_SIGMA = 0.26F;
	private static final float MORPH_GLOSS_ALPHA = 0.50F;
	private static final float STAGE_WASH_ALPHA = 0.16F;
	private static final int OPAQUE = 255;
	private static final float GRID_ALPHA = 0.09F;
	private static final float GRID_THICKNESS = 0.5F;
	private static final float GRID_INSET = 5.0F;
	private static final float TITLE_DOT_SIZE = 3.5F;
	private static final float TITLE_DOT_GAP = 5.0F;
	/**
	 * Below this, progress values are treated as invisible, so drawing is skipped and the active
	 * content is released.
	 */
	private static final float MIN_VISIBLE = 0.004F;
	private static final float FULL = 1.0F;
	private static final float HALF = 0.5F;
	private static final String CAPTION = "Preview";

	private final Spring openAnimation = Spring.layout(MotionRole.DELIBERATE, 0.0F);
	private final Spring contentAnimation = Spring.layout(MotionRole.SLOW, 0.0F);

	/**
	 * The requested pair lives for one frame only; the active pair keeps the last non-null request
	 * so it can be drawn while closing.
	 */
	private SidePreviewRenderer requestedSource;
	private String requestedTitle;
	private SidePreviewRenderer activeSource;
	private String activeTitle;
	private boolean open;
	private float openValue;
	private float contentValue;

	/**
	 * Uses jumpTo rather than animating, so the next open starts again from the bud.
	 */
	public void reset() {
		this.requestedSource = null;
		this.requestedTitle = null;
		this.activeSource = null;
		this.activeTitle = null;
		this.open = false;
		this.openValue = 0.0F;
		this.contentValue = 0.0F;
		this.openAnimation.jumpTo(0.0F);
		this.contentAnimation.jumpTo(0.0F);
	}

	/**
	 * Any request made before this call is discarded, so request must come after beginFrame and
	 * before update in the same frame.
	 */
	public void beginFrame() {
		this.requestedSource = null;
		this.requestedTitle = null;
	}

	/**
	 * Null arguments are ignored, and the last valid call in a frame wins.
	 */
	public void request(SidePreviewRenderer source, String title) {
		if (source == null || title == null) {
			return;
		}
		this.requestedSource = source;
		this.requestedTitle = title;
	}

	public void update() {
		this.open = this.requestedSource != null;
		if (this.open) {
			this.activeSource = this.requestedSource;
			this.activeTitle = this.requestedTitle;
		}

		this.openValue = this.openAnimation.update(this.open ? FULL : 0.0F);
		// While closing, contentOpen is false at once, and the FAST role makes the content fade
		// quicker than the panel collapses.
		boolean contentOpen = this.open && this.openValue >= CONTENT_TRIGGER;
		this.contentAnimation.setRole(contentOpen ? MotionRole.SLOW : MotionRole.FAST);
		this.contentValue = this.contentAnimation.update(contentOpen ? FULL : 0.0F);

		// Released only after the close animation has settled, because render returns early on a
		// null source.
		if (!this.open && this.openValue <= MIN_VISIBLE) {
			this.activeSource = null;
			this.activeTitle = null;
		}
	}

	/**
	 * Example: originX 100, originWidth 80, minX 0, maxX 400 give originRight 180, leftLimit 6,
	 * rightLimit 270, so panelX = min(195, 270) = 195. If maxX were 120, rightLimit -10 is below
	 * leftLimit, so the panel is pinned at 6.
	 */
	public void render(RenderContext context, Theme theme, float alpha, float originX, float originY, float panelTop, float originWidth, float minX, float maxX) {
		if (this.activeSource == null) {
			return;
		}

		// The open value is capped at 1, so alpha never exceeds the caller's value.
		float stageAlpha = alpha * Math.min(this.openValue, FULL);
		if (stageAlpha <= MIN_VISIBLE) {
			return;
		}

		float panelHeight = panelHeight();
		float originRight = originX + originWidth;
		float leftLimit = minX + SCREEN_MARGIN;
		float rightLimit = maxX - SCREEN_MARGIN - PANEL_WIDTH;
		float panelX = rightLimit < leftLimit
			? leftLimit
			: Math.min(originRight + PANEL_GAP, rightLimit);
		float openProgress = Mth.clamp(this.openValue, 0.0F, FULL);
		float widthProgress = ease(openProgress);
		// Example: openProgress 0.59 gives (0.59 - 0.18) / 0.82 = 0.5, and ease(0.5) = 0.5, so the
		// height is halfway between bud and panel.
		float fillProgress = ease(Mth.clamp((openProgress - FILL_DELAY) / (FULL - FILL_DELAY), 0.0F, FULL));
		float releaseProgress = smoothRamp(openProgress, RELEASE_START, FULL);

		// The panel grows out of a small bud next to the origin, then detaches towards its final slot
		float budX = originRight - ORIGIN_INSET;
		float rightX = Mth.lerp(widthProgress, budX + BUD_WIDTH, panelX + PANEL_WIDTH);
		// The min keeps the blob at least BUD_WIDTH wide, even when the eased right edge lags the
		// left edge.
		float leftX = Math.min(Mth.lerp(releaseProgress, budX, panelX), rightX - BUD_WIDTH);
		float blobWidth = rightX - leftX;
		float blobHeight = Mth.lerp(fillProgress, BUD_HEIGHT, panelHeight);
		// The blob grows vertically around the centre of the final panel box.
		float blobY = panelTop + (panelHeight - blobHeight) * HALF;
		CornerRadii panelRadius = blobRadius(blobWidth, blobHeight, fillProgress);

		// Order matters: shadow and glow go behind the surface, and the content is drawn last on
		// top.
		drawChrome(context, theme, leftX, blobY, blobWidth, blobHeight, panelRadius, stageAlpha);
		drawSurfaceStack(context, theme, leftX, blobY, blobWidth, blobHeight, panelRadius, stageAlpha, openProgress);
		// Content is laid out at its final position and clipped to the current blob, so the blob
		// reveals it instead of resizing it.
		drawContent(context, theme, panelX, panelTop, panelHeight, leftX, blobY, blobWidth, blobHeight, stageAlpha);
	}

	private void drawChrome(RenderContext context, Theme theme, float x, float y, float w, float h, CornerRadii radius, float alpha) {
		OverlayDrawer.shadow(context, x, y, w, h, radius, Elevation.FLOATING, alpha);
		ShapeRenderer.drawShadow(context.pose(), x, y, w, h, ACCENT_GLOW_SOFTNESS * HudMetrics.shadowSoftScale(), radius, glowColor(theme).mulAlpha(alpha * ACCENT_GLOW_ALPHA * HudMetrics.shadowAlphaScale()));
	}

	private void drawSurfaceStack(RenderContext context, Theme theme, float x, float y, float w, float h, CornerRadii radius, float alpha, float openProgress) {
		context.drawSurface(SurfaceKind.POPUP, x, y, w, h, radius, theme.getForegroundColor().mulAlpha(alpha));
		ShapeRenderer.drawThemeBackdrop(context.pose(), x, y, w, h, radius, theme.getBackdrop(), theme.getAccent(), alpha);
		// With an active backdrop, the border uses the accent's corner colours; otherwise it uses
		// the theme's single colour.
		if (theme.getBackdrop().isActive()) {
			ShapeRenderer.drawRoundedBorder(context.pose(), x, y, w, h, HudMetrics.borderRim(), radius, theme.getAccent().corners().mulAlpha(alpha));
		} else {
			ShapeRenderer.drawRoundedBorder(context.pose(), x, y, w, h, HudMetrics.borderRim(), radius, theme.getColor().mulAlpha(alpha));
		}
		if (InterfaceModule.INSTANCE.isShimmer()) {
			ShapeRenderer.drawAnimatedGloss(context.pose(), x, y, w, h, radius, alpha);
		}

		// While opening, a soft highlight sweeps from position -0.35 to 1.35 and fades as progress
		// nears 1. At full progress it is not drawn.
		if (openProgress < FULL) {
			float glossPosition = Mth.lerp(openProgress, -MORPH_GLOSS_LEAD, FULL + MORPH_GLOSS_LEAD);
			ShapeRenderer.drawGlossSweep(context.pose(), x, y, w, h, radius, glossPosition, MORPH_GLOSS_SIGMA, Color.WHITE.mulAlpha(alpha * MORPH_GLOSS_ALPHA * (FULL - openProgress)));
		}
	}

	private void drawContent(RenderContext context, Theme theme, float x, float y, float h, float clipX, float clipY, float clipW, float clipH, float alpha) {
		if (this.contentValue <= MIN_VISIBLE) {
			return;
		}

		ResolvedTheme resolved = ResolvedTheme.current();
		float pad = padding();
		float titleH = TextRenderer.height(TextRole.LABEL_STRONG);
		// Layout must match panelHeight: padding, title row, header gap, then a square stage.
		float headerBottom = y + pad + titleH + headerGap();
		float stageX = x + pad;
		float stageY = headerBottom;
		float stageW = PANEL_WIDTH - pad * 2.0F;
		float stageH = stageW;
		float cx = stageX + stageW * HALF;
		float cy = stageY + stageH * HALF;
		float enter = stagger(this.contentValue, 0.0F);
		float axesGain = stagger(this.contentValue, AXES_DELAY);
		float spriteGain = stagger(this.contentValue, CROSS_DELAY);
		float titleGain = stagger(this.contentValue, TITLE_DELAY);
		float dotGain = stagger(this.contentValue, DOT_DELAY);
		float captionGain = stagger(this.contentValue, CAPTION_DELAY);

		// Outer clip to the morphing blob; it is popped at the end of this method.
		context.pushClipBounds(clipX, clipY, clipX + clipW, clipY + clipH);

		// Translating to the centre, scaling, then translating back scales the stage about its
		// centre, from 0.93 up to 1.
		float scale = Mth.lerp(enter, STAGE_ENTER_SCALE, FULL);
		context.pushMatrix();
		context.pose().translate(cx, cy);
		context.pose().scale(scale, scale);
		context.pose().translate(-cx, -cy);

		float stageAlpha = alpha * enter;
		Color wash;
		// withAlpha(OPAQUE) drops the theme colour's own alpha, so only the stage fade controls
		// opacity.
		context.drawSurface(SurfaceKind.CONTROL, stageX, stageY, stageW, stageH, stageRadius(), resolved.color(ColorRole.SURFACE_SUNKEN).withAlpha(OPAQUE).mulAlpha(stageAlpha));
		wash = theme.getColor().mulAlpha(stageAlpha * STAGE_WASH_ALPHA);
		context.drawRoundedRect(stageX, stageY, stageW, stageH, stageRadius(), CornerColors.of(wash, wash.withAlpha(0), wash, wash.withAlpha(0)));
		OverlayDrawer.border(context, stageX, stageY, stageW, stageH, stageRadius(), resolved.color(ColorRole.OUTLINE).mulAlpha(stageAlpha));

		// Axes grow outward from the stage centre as axesGain rises; at zero gain nothing is
		// drawn.
		float axisLength = (stageW - GRID_INSET * 2.0F) * axesGain;
		if (axisLength > 0.0F) {
			float line = GRID_THICKNESS;
			Color axis = resolved.color(ColorRole.ON_SURFACE).mulAlpha(stageAlpha * GRID_ALPHA);
			context.drawRect(cx - axisLength * HALF, cy - line * HALF, axisLength, line, axis);
			context.drawRect(cx - line * HALF, cy - axisLength * HALF, line, axisLength, axis);
		}

		// The inner clip confines the renderer to the stage. It is popped before popMatrix so
		// pushes and pops stay nested.
		context.pushClipBounds(stageX, stageY, stageX + stageW, stageY + stageH);
		this.activeSource.renderSidePreview(context, stageX, stageY, stageW, stageH, stageAlpha, spriteGain);
		context.popClip();
		context.popMatrix();

		float dot = TITLE_DOT_SIZE * dotGain;
		// Offsetting by half the size difference keeps the dot centred in its slot while it grows;
		// at dotGain 0.5 the dot is 1.75 wide and offset by 0.875.
		float dotY = y + pad + (titleH - dot) * HALF;
		float dotX = stageX + (TITLE_DOT_SIZE - dot) * HALF;
		if (dot > 0.0F) {
			context.drawSurface(SurfaceKind.ACCENT, dotX, dotY, dot, dot, RadiusFactory.pill(dot), theme.getColor().mulAlpha(alpha * dotGain));
		}

		FontRenderer.beginBatch();
		// The title starts 7 units to the left and slides into place as titleGain reaches 1.
		TextRenderer.draw(context, TextRole.LABEL_STRONG, this.activeTitle, stageX + TITLE_DOT_SIZE + TITLE_DOT_GAP - TEXT_SLIDE * (FULL - titleGain), y + pad, resolved.color(ColorRole.ON_SURFACE).mulAlpha(alpha * titleGain));

		// The caption is right-aligned to the stage edge and slides in from 7 units to the right.
		TextRenderer.drawRight(context, TextRole.MICRO, CAPTION, stageX + stageW + TEXT_SLIDE * (FULL - captionGain), y + pad + (titleH - TextRenderer.height(TextRole.MICRO)) * HALF, resolved.color(ColorRole.ON_SURFACE_FAINT).mulAlpha(alpha * captionGain));

		FontRenderer.endBatch();

		context.popClip();
	}

	/**
	 * t 0 gives a pill on the leading corners (second and third arguments) and 0.35 of that on the
	 * trailing ones. Both move toward the window radius, always capped at half the smaller side.
	 * Example: a 9 by 22 bud gives leading 4.5 and trailing 1.575.
	 */
	private static CornerRadii blobRadius(float w, float h, float t) {
		float full = RadiusFactory.of(RadiusRole.WINDOW);
		float smallSide = Math.min(w, h) * HALF;
		float leading = Math.min(Mth.lerp(t, smallSide, full), smallSide);
		float trailing = Math.min(Mth.lerp(t, smallSide * TRAILING_RADIUS_RATIO, full), smallSide);
		return new CornerRadii(trailing, leading, leading, trailing);
	}

	private static CornerRadii stageRadius() {
		return RadiusFactory.all(RadiusRole.CARD);
	}

	/**
	 * Remaps value so it starts at delay and still ends at 1; for example, delay 0.26 and value
	 * 0.63 give 0.37 / 0.74 = 0.5.
	 */
	private static float stagger(float value, float delay) {
		return Mth.clamp((value - delay) / (FULL - delay), 0.0F, FULL);
	}

	/**
	 * Smoothstep curve: 0 and 1 are fixed, 0.5 maps to 0.5, and 0.25 maps to 0.15625.
	 */
	private static float ease(float value) {
		return value * value * (3.0F - 2.0F * value);
	}

	/**
	 * An empty or inverted range becomes a step at to, which avoids dividing by zero.
	 */
	private static float smoothRamp(float value, float from, float to) {
		if (to <= from) {
			return value >= to ? FULL : 0.0F;
		}

		float span = to - from;
		float local = Mth.clamp((value - from) / span, 0.0F, FULL);
		return ease(local);
	}

	private static Color glowColor(Theme theme) {
		Color result;
		if (theme.getBackdrop().isActive()) {
			result = theme.getMiddleColor();
		} else {
			result = theme.getColor();
		}

		return result;
	}

	private static float padding() {
		return ResolvedTheme.current().spacing(SpacingStep.XL);
	}

	private static float headerGap() {
		return ResolvedTheme.current().spacing(SpacingStep.LG);
	}

	/**
	 * Two paddings, the title line and the header gap, plus a square stage whose side equals the
	 * inner width.
	 */
	private static float panelHeight() {
		float pad = padding();
		return pad * 2.0F + TextRenderer.height(TextRole.LABEL_STRONG) + headerGap() + (PANEL_WIDTH - pad * 2.0F);
	}
}
