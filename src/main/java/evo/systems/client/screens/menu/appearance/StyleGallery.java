/*
 * Lays out and draws a grid of clickable style tiles, one titled row per StyleGroup, where each
 * tile previews how the theme would look with one StyleVariant applied. height measures the same
 * layout that render draws, as both go through columnsFor, tileWidthFor and rowHeight, so a caller
 * can size a scroll area before drawing. For each tile, drawTile copies the working theme into the
 * shared scratch theme, applies the variant to it and binds the PreviewPalette to it. drawPreview
 * then dispatches to one small sample painter that reads colours, radii, fonts and effects from
 * that palette and scratch. Hover and selection blends come from the HoverTracker, and each tile
 * registers a click region that applies its variant to the active theme.
 */
package evo.systems.client.screens.menu.appearance;

import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.TextRenderer;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.theme.ColorRole;
import evo.systems.base.theme.ColorVision;
import evo.systems.base.theme.Elevation;
import evo.systems.base.theme.LchColor;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.SpacingStep;
import evo.systems.base.theme.TextRole;
import evo.systems.base.theme.Theme;
import evo.systems.base.theme.ThemeBackdrop;
import evo.systems.base.theme.style.StyleGroup;
import evo.systems.base.theme.style.StyleVariant;
import evo.systems.client.screens.menu.ClickRegions;
import evo.systems.client.screens.menu.Tooltips;
import evo.util.color.Color;
import evo.util.time.FrameClock;

import java.util.List;

/**
 * The only state kept between calls is the scratch theme and the palette, and every tile reuses
 * both in turn, so a tile's preview must finish before the next tile rebinds them.
 */
public final class StyleGallery {
    private static final float TITLE_HEIGHT = 14F;
    private static final float TILE_GAP = 4F;
    private static final float ROW_GAP = 11F;
    private static final float TILE_ASPECT = 0.66F;
    private static final float LABEL_HEIGHT = 11F;
    private static final float TILE_PAD = 4F;

    /**
     * TARGET_TILE_WIDTH decides how many columns fit, while MAX_TILE_WIDTH caps tile width so that
     * wide panels spread tiles apart with larger gaps instead of enlarging them.
     */
    private static final float TARGET_TILE_WIDTH = 46F;
    private static final float MAX_TILE_WIDTH = 74F;
    private static final int MIN_COLUMNS = 2;

    private static final float BORDER = 1F;
    private static final float SELECTED_BORDER = 1.8F;
    /**
     * drawTile blends the plate alphas additively: the idle base, plus the hover and active
     * increments each scaled by its blend factor.
     */
    private static final float IDLE_PLATE_ALPHA = 0.08F;
    private static final float HOVER_PLATE_ALPHA = 0.13F;
    private static final float ACTIVE_PLATE_ALPHA = 0.28F;
    private static final float HOVER_LIFT = 2F;
    private static final float HOVER_SHADOW_SOFTNESS = 5F;
    private static final float HOVER_SHADOW_ALPHA = 0.30F;

    private static final float SELECT_GLOW_SOFTNESS = 6F;
    private static final float SELECT_GLOW_ALPHA = 0.30F;
    private static final float BORDER_HOVER_MIX = 0.55F;

    private static final float CHECK_GLYPH = 4.5F;
    private static final float CHECK_GAP = 2.5F;

    private static final float TITLE_RULE_GAP = 5F;
    private static final float TITLE_RULE_HEIGHT = 1F;

    private static final float HALF = 0.5F;
    private static final float IDENTITY_DELTA = 1F;
    private static final float SHADOW_SAMPLE_INSET = 3F;

    private static final Color DEPTH_TABLE = new Color(226, 226, 232);
    private static final float DEPTH_SHADOW_DROP = 1.5F;
    private static final float DEPTH_SHADOW_GAIN = 1.6F;
    private static final float GLOW_SOFTNESS_SCALE = 1.8F;
    private static final float GLOW_ALPHA_SCALE = 0.55F;
    private static final float SWEEP_BAR_RATIO = 0.28F;
    private static final float SWEEP_PERIOD_MILLIS = 2200F;

    private static final float MOTION_PERIOD_MILLIS = 1800F;
    private static final float BAR_HEIGHT = 2.5F;
    private static final int BAR_COUNT = 3;

    private static final float DOT_SIZE = 4F;
    private static final float HARMONY_RING = 0.74F;
    private static final float HARMONY_DOT = 5F;
    private static final float DEGREES = 57.295776F;

    private static final float BACKDROP_PREVIEW_INTENSITY = 1F;

    private static final int GLASS_STRIPES = 3;
    private static final float GLASS_STRIPE_ALPHA = 0.55F;
    private static final float GLASS_PANE_INSET_RATIO = 0.12F;
    private static final float GLASS_PANE_TOP_RATIO = 0.20F;
    private static final float GLASS_PANE_HEIGHT_RATIO = 0.60F;
    private static final float GLASS_REFRACT_SHIFT = 6F;
    private static final float GLASS_FROST_FADE = 0.75F;
    private static final float GLASS_SPECULAR_RATIO = 0.42F;

    private static final float MOTION_TRACK_ALPHA = 0.18F;
    private static final float OUTLINE_SAMPLE_ALPHA = 0.82F;
    private static final float TEXT_BODY_ALPHA = 1F;
    private static final String SAMPLE_TEXT = "Aa";
    private static final String SAMPLE_BODY = "body";

    /**
     * Rebound to the scratch theme for every tile in drawTile, so what it returns reflects the
     * variant currently being previewed.
     */
    private final PreviewPalette paint = new PreviewPalette();
    /**
     * Null until the first render, then reused and overwritten by copyFrom for each tile.
     */
    private Theme scratch;

    /**
     * Sums row heights and adds ROW_GAP only between rows, so there is no trailing gap and an
     * empty list gives 0. It must stay in step with render, which advances by the same rowHeight.
     */
    public float height(List<StyleGroup> groups, float width) {
        float total = 0F;
        for (int i = 0; i < groups.size(); i++) {
            total += rowHeight(groups.get(i), width);
            if (i < groups.size() - 1)
                total += ROW_GAP;
        }
        return total;
    }

    private int columnsFor(StyleGroup group, float width) {
        // Counts how many target-width tiles fit with gaps between them; e.g. width 200 gives
        // floor(204 / 50) = 4. This is then limited by the group's own column count and raised to
        // at least two, except that a group with fewer variants gets one column per variant.
        int fit = (int) Math.floor((width + TILE_GAP) / (TARGET_TILE_WIDTH + TILE_GAP));
        int columns = Math.min(group.columns(), Math.max(fit, MIN_COLUMNS));
        return Math.min(Math.max(MIN_COLUMNS, columns), group.variants().size());
    }

    /**
     * Splits the width minus the gaps evenly, capped at MAX_TILE_WIDTH; e.g. width 200 with 4
     * columns gives (200 - 12) / 4 = 47.
     */
    private float tileWidthFor(int columns, float width) {
        return Math.min(MAX_TILE_WIDTH, (width - TILE_GAP * (columns - 1)) / columns);
    }

    /**
     * When the tile width was capped, the spare width goes into the gaps so the row still spans
     * the full width. E.g. width 400 with 3 tiles of 74 gives (400 - 222) / 2 = 89. The gap is
     * never below TILE_GAP.
     */
    private float gapFor(int columns, float tileWidth, float width) {
        if (columns <= 1)
            return TILE_GAP;
        return Math.max(TILE_GAP, (width - tileWidth * columns) / (columns - 1));
    }

    private float rowHeight(StyleGroup group, float width) {
        int columns = columnsFor(group, width);
        // Rows round up, so 5 variants in 4 columns give 2 rows. Each tile row is preview height
        // plus label strip, with TILE_GAP between tile rows. For tile width 47 that is 31.02 + 11
        // = 42.02 per row, so the group takes 14 + 84.04 + 4 = 102.04 in total.
        int rows = (group.variants().size() + columns - 1) / columns;
        float tileWidth = tileWidthFor(columns, width);
        float tileHeight = tileWidth * TILE_ASPECT + LABEL_HEIGHT;
        return TITLE_HEIGHT + rows * tileHeight + TILE_GAP * (rows - 1);
    }

    /**
     * Draws rows top to bottom from y, using the same layout as rowHeight. Previews and colours
     * come from the working theme, while selection is tested against, and clicks applied to, the
     * active theme.
     */
    public void render(RenderContext context, ClickRegions regions, List<StyleGroup> groups,
            float x, float y, float width, float alpha, Theme working, Theme active,
            float pointerX, float pointerY, HoverTracker tracker) {
        // Must run before any tile is drawn, since drawTile writes into scratch.
        ensureScratch(working);
        float cursor = y;
        for (StyleGroup group : groups) {
            drawRowTitle(context, group, x, cursor, width, alpha, working);
            float rowY = cursor + TITLE_HEIGHT;
            int columns = columnsFor(group, width);
            float tileWidth = tileWidthFor(columns, width);
            float gap = gapFor(columns, tileWidth, width);
            float tileHeight = tileWidth * TILE_ASPECT;
            float labelBase = tileHeight + LABEL_HEIGHT;
            List<StyleVariant> variants = group.variants();
            for (int i = 0; i < variants.size(); i++) {
                // The index fills rows left to right, and the vertical stride labelBase + TILE_GAP
                // matches the per-row height counted in rowHeight.
                float tileX = x + (i % columns) * (tileWidth + gap);
                float tileY = rowY + (i / columns) * (labelBase + TILE_GAP);
                StyleVariant variant = variants.get(i);
                boolean selected = variant.isActive(active);
                drawTile(context, variant, tileX, tileY, tileWidth, tileHeight, labelBase, alpha, working,
                        selected, pointerX, pointerY, tracker);
                // The click area covers both the preview and its label at the unlifted position,
                // and the lambda captures this tile's variant.
                regions.add(tileX, tileY, tileWidth, labelBase, () -> variant.apply(active));
            }
            // Advances past every row, including the last; that trailing gap is not counted by
            // height.
            cursor += rowHeight(group, width) + ROW_GAP;
        }
    }

    /**
     * Centres the micro-size title vertically in TITLE_HEIGHT, then draws a thin rule from
     * TITLE_RULE_GAP after the title to the right edge. When the title fills the row, the rule
     * width clamps to zero and the rule is skipped.
     */
    private void drawRowTitle(RenderContext context, StyleGroup group, float x, float y, float width,
            float alpha, Theme working) {
        SizedFont font = TextRenderer.font(TextRole.MICRO);
        float baseline = y + (TITLE_HEIGHT - font.height()) * HALF;
        float cursorX = x;
        context.drawText(font, group.title(), x, baseline, working.getGrayLight().mulAlpha(alpha));
        cursorX += font.width(group.title()) + TITLE_RULE_GAP;
        float ruleWidth = Math.max(x + width - cursorX, 0F);
        if (ruleWidth > 0F) {
            float ruleY = y + TITLE_HEIGHT * HALF - TITLE_RULE_HEIGHT * HALF;
            context.drawRect(cursorX, ruleY, ruleWidth, TITLE_RULE_HEIGHT, working.getForegroundStroke().mulAlpha(alpha));
        }
    }

    private void drawTile(RenderContext context, StyleVariant variant, float x, float y, float width, float height, float labelBase,
            float alpha, Theme working, boolean selected, float pointerX, float pointerY, HoverTracker tracker) {
        // The hit test covers the tile and its label strip at the unlifted y, so the tested area
        // does not move as the tile lifts.
        boolean hovered = pointerX >= x && pointerX <= x + width && pointerY >= y && pointerY <= y + labelBase;
        // Both blends are used as fractions from 0 to 1. Hover scales the lift, shadow, plate and
        // border, while select scales the glow, tint, border thickness and check mark.
        float hover = tracker.hover(variant, hovered);
        float select = tracker.select(variant, MotionRole.FAST, selected);
        // A full hover raises the tile by HOVER_LIFT. The hover shadow is drawn at lift +
        // HOVER_LIFT, so it always sits that far below the tile, and its alpha fades in with
        // hover.
        float lift = y - hover * HOVER_LIFT;

        if (hover > 0F)
            ShapeRenderer.drawShadow(context.pose(), x, lift + HOVER_LIFT, width, height, HOVER_SHADOW_SOFTNESS,
                    RadiusFactory.all(RadiusRole.CARD), Color.BLACK.withAlpha(alpha * HOVER_SHADOW_ALPHA * hover));
        if (select > 0F)
            ShapeRenderer.drawShadow(context.pose(), x, lift, width, height, SELECT_GLOW_SOFTNESS,
                    RadiusFactory.all(RadiusRole.CARD), working.getColor().mulAlpha(alpha * SELECT_GLOW_ALPHA * select));

        // The base fill goes down first, and the translucent plate drawn over it tints it.
        context.drawRoundedRect(x, lift, width, height, RadiusFactory.all(RadiusRole.CARD),
                working.getForegroundLight().mulAlpha(alpha));

        // The plate colour slides from white to the accent with select. Its alpha is 0.08 idle,
        // 0.13 at full hover, 0.28 at full selection and 0.33 when both are full, all multiplied
        // by the caller's alpha.
        Color plate = Color.lerp(working.getWhite(), working.getColor(), select)
                .mulAlpha(alpha * (IDLE_PLATE_ALPHA + (HOVER_PLATE_ALPHA - IDLE_PLATE_ALPHA) * hover
                        + (ACTIVE_PLATE_ALPHA - IDLE_PLATE_ALPHA) * select));
        context.drawRoundedRect(x, lift, width, height, RadiusFactory.all(RadiusRole.CARD), plate);

        // Order matters: copy the working theme, apply this variant, then bind the palette.
        // Previews then read the theme as it would be with this variant, and working is never
        // changed.
        scratch.copyFrom(working);
        variant.apply(scratch);
        paint.bind(scratch, ColorVision.NORMAL, alpha);
        float inset = TILE_PAD;
        // Clipped to the lifted tile so that sample painters cannot spill outside it; the inset
        // leaves TILE_PAD on every side.
        context.pushClipBounds(x, lift, x + width, lift + height);
        drawPreview(context, variant, x + inset, lift + inset, width - inset * 2F, height - inset * 2F);
        context.popClip();

        // The border leans fully toward the accent with select, or up to 55% with hover alone. It
        // thickens from 1 to 1.8 with select, so select 0.5 gives 1.4.
        float borderMix = Math.max(select, hover * BORDER_HOVER_MIX);
        float thickness = BORDER + (SELECTED_BORDER - BORDER) * select;
        context.drawRoundedBorder(x, lift, width, height, thickness, RadiusFactory.all(RadiusRole.CARD),
                Color.lerp(working.getForegroundStroke(), working.getColor(), borderMix).mulAlpha(alpha));

        SizedFont font = TextRenderer.font(TextRole.MICRO);
        float labelBaseline = lift + height;
        float labelX = x;
        // The check glyph appears once select exceeds 0.001 and fades with it. Meanwhile the label
        // slides right by the glyph width plus CHECK_GAP in proportion to select, so the label
        // moves smoothly while selection animates.
        if (select > IDENTITY_DELTA * 0.001F) {
            SizedFont iconFont = Fonts.ICONS.getFont(CHECK_GLYPH);
            float checkWidth = iconFont.width("S");
            float glyphX = iconFont.glyphCenterX("S", x, checkWidth);
            float glyphY = iconFont.glyphCenterY("S", labelBaseline, LABEL_HEIGHT);
            context.drawText(iconFont, "S", glyphX, glyphY, working.getColor().mulAlpha(alpha * select));
            labelX += (checkWidth + CHECK_GAP) * select;
        }
        float labelY = labelBaseline + (LABEL_HEIGHT - font.height()) * HALF;
        Color labelColor = Color.lerp(working.getGrayLight(), working.getWhite(), select).mulAlpha(alpha);
        // The label gets whatever width remains up to the tile's right edge, never negative.
        context.drawScrollingText(font, variant.label(), labelX, labelY, Math.max(x + width - labelX, 0F),
                labelColor, true);

        // The tooltip appears only once hover is past halfway.
        if (hover > HALF)
            Tooltips.tooltip(variant, variant.description(), x, lift, width, height, Tooltips.Anchor.LEFT);
    }

    /**
     * Dispatches on the variant's preview kind, and DENSITY and SPACING share one sample. BACKDROP
     * always shows the backdrop at full intensity, while INTENSITY uses the scratch backdrop's own
     * intensity. Unlisted kinds draw nothing.
     */
    private void drawPreview(RenderContext context, StyleVariant variant, float x, float y, float width, float height) {
        switch (variant.preview()) {
            case CORNER -> drawCorner(context, x, y, width, height);
            case BORDER -> drawBorder(context, x, y, width, height);
            case DIVIDER -> drawDivider(context, x, y, width, height);
            case DEPTH -> drawDepth(context, x, y, width, height);
            case GLOW -> drawGlow(context, x, y, width, height);
            case SWEEP -> drawSweep(context, x, y, width, height);
            case GLASS -> drawGlass(context, x, y, width, height);
            case MOTION -> drawMotion(context, variant, x, y, width, height);
            case TEXT_SCALE -> drawTextScale(context, x, y, width, height);
            case FONT -> drawFont(context, x, y, width, height);
            case DENSITY, SPACING -> drawStack(context, x, y, width, height);
            case POLARITY -> drawPolarity(context, x, y, width, height);
            case HARMONY -> drawHarmony(context, x, y, width, height);
            case BACKDROP -> drawBackdrop(context, x, y, width, height, BACKDROP_PREVIEW_INTENSITY);
            case INTENSITY -> drawBackdrop(context, x, y, width, height, scratch.getBackdrop().intensity());
            default -> {
            }
        }
    }

    /**
     * Draws the largest square that fits, centred, using the palette's card radius so the corner
     * style is visible.
     */
    private void drawCorner(RenderContext context, float x, float y, float width, float height) {
        float side = Math.min(width, height);
        context.drawRoundedRect(x + (width - side) * HALF, y + (height - side) * HALF, side, side,
                paint.round(RadiusRole.CARD), paint.accentGradient());
    }

    /**
     * The outline uses the palette's border thickness at OUTLINE_SAMPLE_ALPHA over a surface fill.
     */
    private void drawBorder(RenderContext context, float x, float y, float width, float height) {
        context.drawRoundedRect(x, y, width, height, paint.round(RadiusRole.CARD), paint.opaque(ColorRole.SURFACE));
        context.drawRoundedBorder(x, y, width, height, paint.borderThickness(), paint.round(RadiusRole.CARD),
                paint.color(ColorRole.ON_SURFACE, OUTLINE_SAMPLE_ALPHA));
    }

    /**
     * Two equal panels with the rule between them; e.g. height 23 and rule 1 give panels of 11 and
     * place the rule at y + 11.
     */
    private void drawDivider(RenderContext context, float x, float y, float width, float height) {
        float rule = paint.borderThickness();
        float panel = (height - rule) * HALF;
        context.drawRoundedRect(x, y, width, panel, paint.round(RadiusRole.CHIP), paint.opaque(ColorRole.SURFACE_MUTED));
        context.drawRoundedRect(x, y + panel + rule, width, panel, paint.round(RadiusRole.CHIP),
                paint.opaque(ColorRole.SURFACE_MUTED));
        context.drawRect(x, y + panel, width, rule, paint.color(ColorRole.ON_SURFACE, paint.dividerAlpha()));
    }

    /**
     * Uses the same fixed light table colour under every theme. The panel is inset 3 at the sides
     * and 1.5 at the top, leaving 4.5 below, and its shadow is drawn 1.5 lower than the panel.
     */
    private void drawDepth(RenderContext context, float x, float y, float width, float height) {
        context.drawRoundedRect(x, y, width, height, paint.round(RadiusRole.CHIP), DEPTH_TABLE.mulAlpha(paint.alpha()));
        float inset = SHADOW_SAMPLE_INSET;
        float px = x + inset;
        float py = y + inset * HALF;
        float panelWidth = width - inset * 2F;
        float panelHeight = height - inset * 2F;
        float softness = paint.shadowSoftness(Elevation.RAISED);
        float alpha = paint.shadowAlpha(Elevation.RAISED);
        // Skipped when the raised elevation has no softness or no alpha. Otherwise the alpha is
        // multiplied by 1.6 and capped at 1.
        if (softness > 0F && alpha > 0F)
            ShapeRenderer.drawShadow(context.pose(), px, py + inset * HALF, panelWidth, panelHeight, softness,
                    paint.round(RadiusRole.CARD), Color.BLACK.withAlpha(Math.min(alpha * DEPTH_SHADOW_GAIN, IDENTITY_DELTA)));
        context.drawRoundedRect(px, py, panelWidth, panelHeight, paint.round(RadiusRole.CARD), paint.opaque(ColorRole.SURFACE));
    }

    private void drawGlow(RenderContext context, float x, float y, float width, float height) {
        float inset = SHADOW_SAMPLE_INSET;
        float px = x + inset;
        float py = y + inset;
        float panelWidth = width - inset * 2F;
        float panelHeight = height - inset * 2F;
        // Neon settings come straight from scratch. With zero intensity or radius no glow is
        // drawn, and with zero intensity the accent border is fully transparent as well.
        float intensity = scratch.getEffects().neonIntensity();
        float radius = scratch.getEffects().neonRadius();
        // The glow spread is 1.8 times the neon radius, and its alpha is 0.55 times intensity,
        // capped at 1.
        if (intensity > 0F && radius > 0F)
            ShapeRenderer.drawShadow(context.pose(), px, py, panelWidth, panelHeight, radius * GLOW_SOFTNESS_SCALE,
                    paint.round(RadiusRole.CARD), paint.accent().mulAlpha(Math.min(intensity * GLOW_ALPHA_SCALE, IDENTITY_DELTA)));
        context.drawRoundedRect(px, py, panelWidth, panelHeight, paint.round(RadiusRole.CARD), paint.opaque(ColorRole.SURFACE));
        context.drawRoundedBorder(px, py, panelWidth, panelHeight, paint.borderThickness(), paint.round(RadiusRole.CARD),
                paint.accent().mulAlpha(Math.min(intensity, IDENTITY_DELTA)));
    }

    private void drawSweep(RenderContext context, float x, float y, float width, float height) {
        context.drawRoundedRect(x, y, width, height, paint.round(RadiusRole.CARD), paint.opaque(ColorRole.SURFACE));
        context.drawRoundedBorder(x, y, width, height, paint.borderThickness(), paint.round(RadiusRole.CARD),
                paint.opaque(ColorRole.OUTLINE_STRONG));
        float speed = scratch.getEffects().sweepSpeed();
        float bar = width * SWEEP_BAR_RATIO;
        float travel = width - bar;
        // Phase is the fraction of the current SWEEP_PERIOD_MILLIS cycle, scaled by speed. E.g.
        // speed 1 at 3300 ms gives 1100 / 2200 = 0.5, which puts the bar halfway along its travel.
        // Zero or negative speed parks the bar at the left edge.
        float phase = speed <= 0F ? 0F : (float) (FrameClock.elapsedMillis() * speed % SWEEP_PERIOD_MILLIS)
                / SWEEP_PERIOD_MILLIS;
        float barWidth = bar;
        float barHeight = paint.borderThickness() * 2F;
        // The bar alpha has a floor of 0.25, so the bar stays visible even at zero sweep
        // intensity.
        context.drawRoundedRect(x + travel * phase, y, barWidth, barHeight,
                RadiusFactory.pill(barHeight),
                paint.accent().mulAlpha(Math.max(scratch.getEffects().sweepIntensity(), 0.25F)));
    }

    /**
     * Paints the plain stripes on the accent gradient, then a pane covering the middle 76% of the
     * width and 20% to 80% of the height. Inside the pane the same stripes are redrawn shifted by
     * refraction times 6 and dimmed by frost, so they look displaced through the glass.
     */
    private void drawGlass(RenderContext context, float x, float y, float width, float height) {
        context.drawRoundedRect(x, y, width, height, paint.round(RadiusRole.CHIP), paint.accentGradient());
        drawGlassStripes(context, x, y, width, height, 0F, IDENTITY_DELTA);

        float paneX = x + width * GLASS_PANE_INSET_RATIO;
        float paneY = y + height * GLASS_PANE_TOP_RATIO;
        float paneWidth = width * (IDENTITY_DELTA - GLASS_PANE_INSET_RATIO * 2F);
        float paneHeight = height * GLASS_PANE_HEIGHT_RATIO;
        float frost = paint.glassFrost();
        float refraction = paint.glassRefraction() * GLASS_REFRACT_SHIFT;
        // The clip keeps the shifted stripes inside the pane's rectangle, and the background fill
        // beneath them covers the plain stripes there.
        context.pushClipBounds(paneX, paneY, paneX + paneWidth, paneY + paneHeight);
        context.drawRoundedRect(paneX, paneY, paneWidth, paneHeight, paint.round(RadiusRole.CHIP),
                paint.opaque(ColorRole.BACKGROUND));
        // Frost 1 gives an alpha scale of 0.25, and frost of 4/3 or more brings it to zero or
        // below, so the stripes are skipped.
        drawGlassStripes(context, x, y, width, height, refraction, IDENTITY_DELTA - frost * GLASS_FROST_FADE);
        context.popClip();
        // The pane's opacity layer, tint, a specular highlight over the top 42% and the rim are
        // then layered on top, in that order.
        context.drawRoundedRect(paneX, paneY, paneWidth, paneHeight, paint.round(RadiusRole.CHIP),
                paint.color(ColorRole.SURFACE_RAISED, paint.glassPaneOpacity()));
        context.drawRoundedRect(paneX, paneY, paneWidth, paneHeight, paint.round(RadiusRole.CHIP), paint.glassTint());
        context.drawRoundedRect(paneX, paneY, paneWidth, paneHeight * GLASS_SPECULAR_RATIO, paint.round(RadiusRole.CHIP),
                paint.glassSpecular());
        context.drawRoundedBorder(paneX, paneY, paneWidth, paneHeight, paint.borderThickness(),
                paint.round(RadiusRole.CHIP), paint.glassRim());
    }

    /**
     * Splits the height into seven slots and fills slots 1, 3 and 5, so stripes and gaps are
     * equal. Each lower stripe is indented half a stripe more on both sides. E.g. height 21 gives
     * stripes of 3 at y + 3, 9 and 15, with indents 0, 1.5 and 3.
     */
    private void drawGlassStripes(RenderContext context, float x, float y, float width, float height,
            float shift, float alphaScale) {
        if (alphaScale <= 0F)
            return;
        float stripe = height / 7F;
        Color color = paint.color(ColorRole.ON_SURFACE, GLASS_STRIPE_ALPHA * alphaScale);
        for (int i = 0; i < GLASS_STRIPES; i++) {
            float top = y + stripe * (i * 2F + 1F);
            float indent = i * stripe * HALF;
            context.drawRoundedRect(x + indent + shift, top, width - indent * 2F, stripe,
                    RadiusFactory.pill(stripe), color);
        }
    }

    private void drawMotion(RenderContext context, StyleVariant variant, float x, float y, float width, float height) {
        float center = y + (height - BAR_HEIGHT) * HALF;
        context.drawRoundedRect(x, center, width, BAR_HEIGHT, RadiusFactory.pill(BAR_HEIGHT),
                paint.color(ColorRole.ON_SURFACE, MOTION_TRACK_ALPHA));
        float speed = variant.strength();
        // The period shrinks as strength grows: strength 2 gives 900 ms, and strength at or below
        // 0.1 is held at 18000 ms.
        float period = MOTION_PERIOD_MILLIS / Math.max(speed, 0.1F);
        float t = (float) (FrameClock.elapsedMillis() % (long) period) / period;
        // triangle wave: goes 0 -> 1 -> 0 over one period
        float ping = t < HALF ? t * 2F : (IDENTITY_DELTA - t) * 2F;
        float knob = DOT_SIZE;
        float knobX = x + (width - knob) * ping;
        float knobY = y + (height - knob) * HALF;
        // The accent fill runs from the left to 2 past the knob's left edge, so it reaches under
        // the knob.
        context.drawRoundedRect(x, center, (width - knob) * ping + 2F, BAR_HEIGHT, RadiusFactory.pill(BAR_HEIGHT),
                paint.accent());
        context.drawRoundedRect(knobX, knobY, knob, knob, RadiusFactory.pill(knob), paint.color(ColorRole.ON_SURFACE, TEXT_BODY_ALPHA));
    }

    /**
     * Fonts come from the palette, so the heading and body samples take the sizes the scratch
     * theme gives them. The two-line block is centred vertically and each line horizontally.
     */
    private void drawTextScale(RenderContext context, float x, float y, float width, float height) {
        SizedFont title = paint.font(TextRole.HEADING);
        SizedFont body = paint.font(TextRole.MICRO);
        float block = title.height() + body.height();
        float top = y + (height - block) * HALF;
        context.drawText(title, SAMPLE_TEXT, x + (width - title.width(SAMPLE_TEXT)) * HALF, top,
                paint.color(ColorRole.ON_SURFACE, TEXT_BODY_ALPHA));
        context.drawText(body, SAMPLE_BODY, x + (width - body.width(SAMPLE_BODY)) * HALF, top + title.height(),
                paint.color(ColorRole.ON_SURFACE_MUTED, TEXT_BODY_ALPHA));
    }

    /**
     * Same layout as drawTextScale, but with a body-role reference line under the heading sample.
     */
    private void drawFont(RenderContext context, float x, float y, float width, float height) {
        SizedFont shown = paint.font(TextRole.HEADING);
        SizedFont reference = paint.font(TextRole.BODY);
        float block = shown.height() + reference.height();
        float top = y + (height - block) * HALF;
        context.drawText(shown, SAMPLE_TEXT, x + (width - shown.width(SAMPLE_TEXT)) * HALF, top,
                paint.color(ColorRole.ON_SURFACE, TEXT_BODY_ALPHA));
        context.drawText(reference, SAMPLE_BODY, x + (width - reference.width(SAMPLE_BODY)) * HALF, top + shown.height(),
                paint.color(ColorRole.ON_SURFACE_MUTED, TEXT_BODY_ALPHA));
    }

    /**
     * Three bars separated by the palette's XS spacing, at least 1, and centred as a block; e.g.
     * XS 2 gives a block of 7.5 + 4 = 11.5.
     */
    private void drawStack(RenderContext context, float x, float y, float width, float height) {
        int bars = BAR_COUNT;
        float thickness = BAR_HEIGHT;
        float gap = Math.max(paint.space(SpacingStep.XS), IDENTITY_DELTA);
        float block = thickness * bars + gap * (bars - 1);
        float top = y + (height - block) * HALF;
        for (int i = 0; i < bars; i++)
            context.drawRoundedRect(x, top + i * (thickness + gap), width, thickness,
                    RadiusFactory.pill(thickness), paint.opaque(ColorRole.SURFACE_MUTED));
    }

    /**
     * Layers the background, a raised panel from 20% of the height down to 2 above the bottom, an
     * accent bar at 74% of the inner width, and on-surface text at the top left, so the sample
     * shows how those roles contrast. The inset is 3 * 2 / 3 = 2.
     */
    private void drawPolarity(RenderContext context, float x, float y, float width, float height) {
        context.drawRoundedRect(x, y, width, height, paint.round(RadiusRole.CHIP), paint.opaque(ColorRole.BACKGROUND));
        float inset = SHADOW_SAMPLE_INSET * 2F / 3F;
        float panelY = y + height * 0.2F;
        context.drawRoundedRect(x + inset, panelY, width - inset * 2F, height - (panelY - y) - inset,
                paint.round(RadiusRole.CHIP), paint.opaque(ColorRole.SURFACE_RAISED));
        float px = x + inset * 2F;
        float py = panelY + inset;
        float barWidth = (width - inset * 4F) * 0.74F;
        float barHeight = BAR_HEIGHT;
        context.drawRoundedRect(px, py, barWidth, barHeight, RadiusFactory.pill(barHeight),
                paint.accent());
        context.drawText(paint.font(TextRole.MICRO), SAMPLE_TEXT, x + inset * 2F, y + inset,
                paint.color(ColorRole.ON_SURFACE, TEXT_BODY_ALPHA));
    }

    /**
     * The ring's diameter is 74% of the shorter side, so a 40 by 26 area gives a radius of 9.62.
     * One dot is placed for each of the three theme colours at its hue angle.
     */
    private void drawHarmony(RenderContext context, float x, float y, float width, float height) {
        float size = Math.min(width, height);
        float centerX = x + width * HALF;
        float centerY = y + height * HALF;
        float ring = size * HALF * HARMONY_RING;
        context.drawRoundedBorder(centerX - ring, centerY - ring, ring * 2F, ring * 2F, BORDER,
                RadiusFactory.pill(ring * 2F), paint.color(ColorRole.OUTLINE_STRONG, TEXT_BODY_ALPHA));
        plotHue(context, centerX, centerY, ring, scratch.getColor());
        plotHue(context, centerX, centerY, ring, scratch.getMiddleColor());
        plotHue(context, centerX, centerY, ring, scratch.getSecondColor());
    }

    private void plotHue(RenderContext context, float centerX, float centerY, float ring, Color color) {
        // DEGREES is degrees per radian, so this turns the hue into radians. Sine is subtracted
        // because screen y grows downward, which puts 0 degrees at the right with larger hues
        // going counter-clockwise.
        float radians = LchColor.hue(color) / DEGREES;
        float dotSize = HARMONY_DOT;
        float dotX = centerX + (float) Math.cos(radians) * ring - dotSize * HALF;
        float dotY = centerY - (float) Math.sin(radians) * ring - dotSize * HALF;
        // The dot colour passes through the palette's simulate before it is faded by the palette
        // alpha.
        context.drawRoundedRect(dotX, dotY, dotSize, dotSize, RadiusFactory.pill(dotSize),
                paint.simulate(color).mulAlpha(paint.alpha()));
    }

    /**
     * The background fill is always drawn, and a NONE backdrop or non-positive intensity stops
     * there. Otherwise the backdrop returned by withIntensity is drawn, tinted by the scratch
     * accent.
     */
    private void drawBackdrop(RenderContext context, float x, float y, float width, float height, float intensity) {
        context.drawRoundedRect(x, y, width, height, paint.round(RadiusRole.CHIP), paint.opaque(ColorRole.BACKGROUND));
        ThemeBackdrop backdrop = scratch.getBackdrop();
        if (backdrop.mode() == ThemeBackdrop.Mode.NONE || intensity <= 0F)
            return;
        ThemeBackdrop sample = backdrop.withIntensity(intensity);
        ShapeRenderer.drawThemeBackdrop(context.pose(), x, y, width, height, paint.round(RadiusRole.CHIP),
                sample, scratch.getAccent(), paint.alpha());
    }

    /**
     * Creates scratch only once, from working interpolated with itself at factor 1. Later frames
     * keep it, and drawTile refreshes its contents for each tile with copyFrom.
     */
    private void ensureScratch(Theme working) {
        if (scratch == null)
            scratch = working.interpolateTheme(working, IDENTITY_DELTA);
    }

}
