/*
 * Draws a live preview of a theme inside a rounded, scrollable window: a widget card, a mock
 * keybinds HUD panel, and an Apply/Discard strip with a save-status pill. Each render call first
 * lays out the strip and updates its hover and fade values, then draws the scene, then shows
 * tooltips, and finally ends the motion frame. Drawing, tooltips and click regions all reuse the
 * strip bounds computed during layout, so layout must run first. A spring shrinks the HUD from
 * full size to one row when the scene does not fit the given height, and that choice also sets the
 * scroll range. The Commit passed in each frame decides whether the buttons are active and
 * receives their clicks.
 */
package evo.systems.client.screens.menu.appearance;

import evo.render.BoundsCache;
import evo.render.CornerRadii;
import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.render.anim.Spring;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.hud.HudMetrics;
import evo.systems.base.modules.hud.HudStyle;
import evo.systems.base.theme.ColorRole;
import evo.systems.base.theme.ColorVision;
import evo.systems.base.theme.Elevation;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.TextRole;
import evo.systems.base.theme.Theme;
import evo.systems.client.screens.menu.ClickRegions;
import evo.systems.client.screens.menu.Tooltips;
import evo.util.color.Color;

/**
 * Holds per-frame layout and animation state, so one instance should back one on-screen stage.
 */
public final class ThemeStage {

    private static final float CARD_MAX_WIDTH = 172F;
    private static final float SCENE_PAD = 6F;
    private static final float STACK_GAP = 7F;
    private static final float SCROLL_FADE = 6F;
    private static final float SCROLL_STEP = 22F;
    private static final float HALF = 0.5F;
    private static final float FRAME_THICKNESS = 1.5F;
    /**
     * Keeps a spring value just above a whole number from counting as an extra partly visible row:
     * ceil(1.004 - 0.01) gives 1, not 2.
     */
    private static final float ROW_EPSILON = 0.01F;
    private static final String HUD_ICON = "k";
    private static final String HUD_TITLE = "Keybinds";
    /**
     * HUD_ROWS, HUD_ICONS and HUD_KEYS are parallel arrays indexed by row, so they must have the
     * same length.
     */
    private static final String[] HUD_ROWS = {"Interface", "Zoom"};
    private static final String[] HUD_ICONS = {"r", "s"};
    private static final String[] HUD_KEYS = {"R", "C"};
    /**
     * Indexed by the rounded row count, clamped to HUD_ROWS.length, so it needs one more entry
     * than HUD_ROWS.
     */
    private static final String[] HUD_COUNTS = {"0", "1", "2"};
    private static final String HUD_DOT = ".";
    private static final float HUD_HEADER_HEIGHT = 18F;
    private static final float HUD_ROW_HEIGHT = 18F;
    /**
     * The last row's tint is drawn this much shorter than a normal row.
     */
    private static final float HUD_LAST_TRIM = 2F;
    private static final float HUD_ROW_INSET = 2F;
    private static final int HUD_ROW_TINT_ALPHA = 20;
    private static final float HUD_PAD = 8F;
    private static final float HUD_DOT_OFFSET = 10F;
    private static final float HUD_DOT_BASELINE = 4F;
    private static final float HUD_NAME_OFFSET = 16F;
    private static final float HUD_ICON_SIZE = 6F;
    private static final float HUD_TEXT_SIZE = 6F;
    private static final float HUD_DOT_SIZE = 8F;

    private static final float STRIP_HEIGHT = 20F;
    private static final float STRIP_GAP = 5F;
    private static final float STRIP_PAD_X = 8F;
    private static final float STRIP_ICON_SIZE = 5.5F;
    private static final float STATUS_PAD_X = 6F;
    private static final float STATUS_HEIGHT = 12F;
    private static final float STATUS_DOT = 3.5F;
    private static final float STATUS_GAP = 4F;
    private static final float STATUS_PLATE_ALPHA = 0.22F;
    private static final float STATUS_IDLE_PLATE_ALPHA = 0.08F;
    private static final float GHOST_PLATE_ALPHA = 0.10F;
    private static final float DISABLED_ALPHA = 0.38F;

    private static final String APPLY_LABEL = "Apply";
    private static final String DISCARD_LABEL = "Discard";
    private static final String STATUS_PENDING = "Unsaved";
    private static final String STATUS_SAVED = "Saved";
    private static final String APPLY_TOOLTIP = "Save your changes to this theme - Ctrl+S";
    private static final String DISCARD_TOOLTIP = "Throw away every change since the last Apply";
    private static final String IDLE_TOOLTIP = "Nothing to apply yet - change something first";
    private static final String STATUS_PENDING_TOOLTIP = "These changes are live but not saved yet";
    private static final String STATUS_SAVED_TOOLTIP = "Every change is saved";

    /**
     * Keys for the hover and fade state in the HoverTracker and for Tooltips; they must stay
     * distinct because state is looked up by key.
     */
    private static final String KEY_APPLY = "stage.apply";
    private static final String KEY_DISCARD = "stage.discard";
    private static final String KEY_IDLE = "stage.idle";
    private static final String KEY_STATUS = "stage.status";
    private static final String KEY_ENABLED = "stage.enabled";

    /**
     * pending() decides whether the buttons accept clicks and which status is shown; apply() and
     * discard() run from the click regions.
     */
    public interface Commit {

        boolean pending();

        void apply();

        void discard();
    }

    private final PreviewPalette paint = new PreviewPalette();
    private final WidgetPreviewPanel card = new WidgetPreviewPanel();
    private final HoverTracker motion = new HoverTracker();
    /**
     * Whole stage rectangle, set each render and used by mouseScrolled to hit-test the wheel.
     */
    private final BoundsCache bounds = new BoundsCache();

    /**
     * Filled by layoutStrip each frame; statusBounds is invalidated when the pill has no room.
     */
    private final BoundsCache applyBounds = new BoundsCache();
    private final BoundsCache discardBounds = new BoundsCache();
    private final BoundsCache statusBounds = new BoundsCache();

    /**
     * Replaced on every render, and the click lambdas read it when a click happens, so they always
     * act on the latest Commit.
     */
    private Commit commit;

    /**
     * Returns true even when commit is null, so the click is consumed; regions are only registered
     * while changes are pending.
     */
    private final ClickRegions.Hit applyHit = (x, y) -> {
        if (commit != null) commit.apply();
        return true;
    };
    private final ClickRegions.Hit discardHit = (x, y) -> {
        if (commit != null) commit.discard();
        return true;
    };

    /**
     * Scroll offset in pixels, kept within 0..scrollMax.
     */
    private float scroll;
    private float scrollMax;

    /**
     * The spring starts at the full row count; hudRows mirrors its value and can be fractional
     * while it animates.
     */
    private final Spring hudRowSpring = Spring.layout(MotionRole.DELIBERATE, HUD_ROWS.length);
    private float hudRows = HUD_ROWS.length;
    /**
     * False until the first render, which snaps the spring to its target instead of animating from
     * the full count.
     */
    private boolean hudPlaced;

    /**
     * Cached from commit.pending() in layoutStrip; the fades run from 0 to 1 and drive the button
     * and status animations.
     */
    private boolean pending;
    private float enabledFade;
    private float applyHover;
    private float discardHover;
    private float pendingFade;

    public void render(RenderContext context, ClickRegions regions, float x, float y, float w, float h, float dpi, Theme theme, float mouseX, float mouseY, Commit commit) {

        this.commit = commit;
        bounds.set(x, y, w, h);

        // Collapse the HUD preview to a single row when the full scene does not fit
        int target = sceneHeight(HUD_ROWS.length) <= h ? HUD_ROWS.length : 1;
        // On the first frame there is no earlier size to animate from, so the spring jumps
        // straight to the target.
        if (!hudPlaced) {
            hudPlaced = true;
            hudRowSpring.jumpTo(target);
        }
        hudRows = hudRowSpring.update(target);

        // If the scene is 210 tall and h is 180, scrollMax is 30; the clamp below corrects scroll
        // when the stage grows or the HUD collapses.
        scrollMax = Math.max(sceneHeight(hudRows) - h, 0F);
        scroll = Math.max(0F, Math.min(scroll, scrollMax));

        // Bound before layoutStrip because the strip fonts and widths come from paint.
        paint.bind(theme, ColorVision.NORMAL, dpi);

        // Must run before drawScene, which reads the bounds and hover values computed here.
        layoutStrip(x, y, w, h, mouseX, mouseY, regions);

        // The clip is only pushed when there is something to scroll, and it is popped under the
        // same condition.
        if (scrollMax > 0F) {
            context.clipScroll(x, y, x + w, y + h, SCENE_PAD);
        }
        drawScene(context, paint, x, y, w, h, mouseX, mouseY);
        if (scrollMax > 0F) {
            context.popClip();
        }

        // Uses this frame's bounds and hover values; at most one tooltip is shown.
        drawStripTooltips();

        // Closes the frame after every hover and select call for this frame.
        motion.endFrame();
    }

    /**
     * Adds the pads, card, HUD and strip with their gaps: with two rows the HUD is 18 + 36 = 54,
     * so the total is card height + 12 + 7 + 54 + 7 + 20.
     */
    private float sceneHeight(float rows) {
        return SCENE_PAD * 2F + card.height() + STACK_GAP + hudHeight(rows) + STACK_GAP + STRIP_HEIGHT;
    }

    private void layoutStrip(float x, float y, float w, float h, float mouseX, float mouseY, ClickRegions regions) {
        SizedFont label = paint.font(TextRole.LABEL);
        SizedFont icon = Fonts.ICONS.getFont(STRIP_ICON_SIZE);

        float left = x + SCENE_PAD;
        // Repeats the vertical stacking used in drawScene, so the strip lines up with the drawn
        // HUD; change both together.
        float top = y + SCENE_PAD - scroll + card.height() + STACK_GAP + hudHeight(hudRows) + STACK_GAP;

        float applyWidth = buttonWidth(label, icon, APPLY_LABEL, "S");
        float discardWidth = buttonWidth(label, icon, DISCARD_LABEL, "G");
        applyBounds.set(left, top, applyWidth, STRIP_HEIGHT);
        discardBounds.set(left + applyWidth + STRIP_GAP, top, discardWidth, STRIP_HEIGHT);

        pending = commit != null && commit.pending();
        // Uses the wider of the two labels, so the pill keeps its size when the text switches.
        float statusWidth = Math.max(statusWidth(label, STATUS_PENDING), statusWidth(label, STATUS_SAVED));
        float statusLeft = x + w - SCENE_PAD - statusWidth;
        // The status pill is only shown when it fits to the right of the buttons
        if (statusLeft > discardBounds.x() + discardWidth + STRIP_GAP) {
            statusBounds.set(statusLeft, top + (STRIP_HEIGHT - STATUS_HEIGHT) * HALF, statusWidth, STATUS_HEIGHT);
        } else {
            statusBounds.invalidate();
        }

        // Moves toward 1 while changes are pending and back toward 0 once they are not.
        enabledFade = motion.select(KEY_ENABLED, MotionRole.FAST, pending);

        // A pointer above or below the stage counts as not hovering, so buttons scrolled out of
        // view do not react.
        boolean visible = mouseY >= y && mouseY <= y + h;
        applyHover = updateHover(KEY_APPLY, applyBounds, mouseX, mouseY, visible);
        discardHover = updateHover(KEY_DISCARD, discardBounds, mouseX, mouseY, visible);
        pendingFade = motion.select(KEY_STATUS, MotionRole.MEDIUM, pending);

        // Without pending changes no regions are added, so the buttons cannot be clicked.
        if (pending && regions != null) {
            regions.add(applyBounds.x(), applyBounds.y(), applyBounds.width(), applyBounds.height(), applyHit);
            regions.add(discardBounds.x(), discardBounds.y(), discardBounds.width(), discardBounds.height(), discardHit);
        }

        // Hovering either button with nothing pending drives the idle tooltip instead of the
        // button hover.
        motion.hover(KEY_IDLE, !pending && visible
                && (applyBounds.contains(mouseX, mouseY) || discardBounds.contains(mouseX, mouseY)));
        motion.hover(KEY_STATUS, visible && statusBounds.isValid() && statusBounds.contains(mouseX, mouseY));
    }

    /**
     * Passes the previous hover value and 5F to ButtonDrawer.hits, so the hit test can depend on
     * the current hover; hover is always false when nothing is pending, and the smoothed value is
     * returned.
     */
    private float updateHover(Object key, BoundsCache box, float mouseX, float mouseY, boolean visible) {
        boolean hovered = pending && visible && ButtonDrawer.hits(mouseX, mouseY, box.x(), box.y(), box.width(), box.height(), motion.peekHover(key), 5F);
        return motion.hover(key, hovered);
    }

    /**
     * Priority is apply, discard, idle, then status; each takes effect once its hover value passes
     * 0.5.
     */
    private void drawStripTooltips() {
        if (applyHover > HALF) {
            Tooltips.tooltip(KEY_APPLY, APPLY_TOOLTIP, applyBounds.x(), applyBounds.y(), applyBounds.width(), applyBounds.height(), Tooltips.Anchor.ABOVE);
            return;
        }
        if (discardHover > HALF) {
            Tooltips.tooltip(KEY_DISCARD, DISCARD_TOOLTIP, discardBounds.x(), discardBounds.y(), discardBounds.width(), discardBounds.height(), Tooltips.Anchor.ABOVE);
            return;
        }
        if (motion.peekHover(KEY_IDLE) > HALF) {
            // The idle tooltip spans both buttons, from the left edge of apply to the right edge
            // of discard.
            Tooltips.tooltip(KEY_IDLE, IDLE_TOOLTIP, applyBounds.x(), applyBounds.y(), discardBounds.x() + discardBounds.width() - applyBounds.x(), applyBounds.height(), Tooltips.Anchor.ABOVE);
            return;
        }
        if (motion.peekHover(KEY_STATUS) > HALF && statusBounds.isValid()) {
            Tooltips.tooltip(KEY_STATUS, pending ? STATUS_PENDING_TOOLTIP : STATUS_SAVED_TOOLTIP, statusBounds.x(), statusBounds.y(), statusBounds.width(), statusBounds.height(), Tooltips.Anchor.ABOVE);
        }
    }

    private void drawScene(RenderContext context, PreviewPalette paint, float x, float y, float w, float h, float mouseX, float mouseY) {
        drawWindowBackground(context, paint, x, y, w, h);

        float left = x + SCENE_PAD;
        float width = w - SCENE_PAD * 2F;
        float top = y + SCENE_PAD - scroll;

        // The card is centred and at most 172 wide: with w = 200 the inner width is 188, so the
        // card is 172 wide and starts 14 in.
        float cardWidth = Math.min(CARD_MAX_WIDTH, width);
        card.render(context, x + (w - cardWidth) * HALF, top, cardWidth, paint.alpha(), paint.theme(), mouseX, mouseY);
        top += card.height() + STACK_GAP;

        drawHud(context, paint, left, top, width);

        drawControlStrip(context, paint);
    }

    private void drawWindowBackground(RenderContext context, PreviewPalette paint, float x, float y, float w, float h) {
        CornerRadii window = paint.round(RadiusRole.WINDOW);
        context.drawRoundedRect(x, y, w, h, window, paint.opaque(ColorRole.BACKGROUND));
        // The backdrop is drawn only when active, on top of the opaque background and under the
        // border.
        if (paint.theme().getBackdrop().isActive()) {
            ShapeRenderer.drawThemeBackdrop(context.pose(), x, y, w, h, window, paint.theme().getBackdrop(), paint.theme().getAccent(), paint.alpha());
        }
        // The accent frame is 1.5 times the theme border thickness.
        context.drawRoundedBorder(x, y, w, h, paint.borderThickness() * FRAME_THICKNESS, window, paint.accent());
    }

    private float hudHeight(float rows) {
        return HUD_HEADER_HEIGHT + HUD_ROW_HEIGHT * rows;
    }

    private void drawHud(RenderContext context, PreviewPalette paint, float x, float y, float w) {
        float height = hudHeight(hudRows);
        HudStyle.surface(context, x, y, w, height, RadiusFactory.uniform(HudMetrics.radiusPanel()), Elevation.LOW, paint.alpha());

        // The header count uses the rounded row count: with hudRows at 1.6 it shows "2".
        int shown = Math.min(Math.round(hudRows), HUD_ROWS.length);
        HudStyle.header(context, HUD_ICON, HUD_TITLE, HUD_COUNTS[shown], x, y, w, paint.theme(), paint.alpha());

        SizedFont icon = Fonts.ICONS.getFont(HUD_ICON_SIZE);
        SizedFont value = Fonts.MEDIUM.getFont(HUD_TEXT_SIZE);
        SizedFont mark = Fonts.BOLD.getFont(HUD_DOT_SIZE);

        float rowTop = y + HUD_HEADER_HEIGHT;
        // Draws every row that is even partly visible: hudRows 1.6 gives ceil(1.59) = 2 rows.
        int rows = Math.min((int) Math.ceil(hudRows - ROW_EPSILON), HUD_ROWS.length);
        // Clipping to the animated panel height cuts off rows as they collapse.
        context.pushClipBounds(x, y, x + w, y + height);
        for (int row = 0; row < rows; row++) {
            // Rows that are partially collapsed fade out with a cubic ease
            float strength = Math.max(0F, Math.min(1F, hudRows - row));
            // With hudRows at 1.6, row 1 has strength 0.6 and fade 0.216, so it dims faster than
            // it shrinks.
            float fade = strength * strength * strength;
            boolean last = row == rows - 1;
            float rowHeight = last ? HUD_ROW_HEIGHT - HUD_LAST_TRIM : HUD_ROW_HEIGHT;

            // Only even rows get a tint, which stripes the rows; the last row's tint rounds its
            // bottom corners.
            if (row % 2 == 0) {
                context.drawSurface(SurfaceKind.ROW, x + HUD_ROW_INSET, rowTop, w - HUD_ROW_INSET * 2F, rowHeight,
                        last ? RadiusFactory.bottom(RadiusRole.CHIP) : CornerRadii.ZERO,
                        paint.accent().withAlpha(Math.round(HUD_ROW_TINT_ALPHA * paint.alpha() * fade)));
            }

            context.drawText(icon, HUD_ICONS[row], x + HUD_PAD, rowTop + (HUD_ROW_HEIGHT - icon.height()) * HALF, paint.color(ColorRole.ON_SURFACE, fade));
            context.drawText(mark, HUD_DOT, x + HUD_PAD + HUD_DOT_OFFSET, rowTop + HUD_DOT_BASELINE, paint.color(ColorRole.ICON_INACTIVE, fade));
            context.drawText(value, HUD_ROWS[row], x + HUD_PAD + HUD_NAME_OFFSET, rowTop + (HUD_ROW_HEIGHT - value.height()) * HALF, paint.color(ColorRole.ON_SURFACE, fade));

            String key = HUD_KEYS[row];
            // The key label is right-aligned against the panel's inner padding.
            context.drawText(value, key, x + w - HUD_PAD - value.width(key), rowTop + (HUD_ROW_HEIGHT - value.height()) * HALF, paint.accent().mulAlpha(fade));

            // Advances by the full row height even for the trimmed last row.
            rowTop += HUD_ROW_HEIGHT;
        }
        context.popClip();
    }

    private void drawControlStrip(RenderContext context, PreviewPalette paint) {
        SizedFont label = paint.font(TextRole.LABEL);
        SizedFont icon = Fonts.ICONS.getFont(STRIP_ICON_SIZE);
        // Maps enabledFade onto 0.38..1: at enabledFade 0.5 the buttons draw at 0.69 opacity.
        float fade = DISABLED_ALPHA + (1F - DISABLED_ALPHA) * enabledFade;

        drawButton(context, paint, label, icon, true, APPLY_LABEL, "S", applyBounds, applyHover, fade);
        drawButton(context, paint, label, icon, false, DISCARD_LABEL, "G", discardBounds, discardHover, fade);
        if (statusBounds.isValid()) {
            drawStatus(context, paint, label, icon);
        }
    }

    private void drawButton(RenderContext context, PreviewPalette paint, SizedFont label, SizedFont icon, boolean primary, String text, String glyph, BoundsCache box, float hover, float fade) {
        float x = box.x();
        float y = box.y();
        float width = box.width();
        float height = box.height();
        // The lift value from begin must be handed to end after the content is drawn.
        boolean lift = ButtonDrawer.begin(context, x, y, width, height, hover, 5F);

        CornerRadii radius = paint.round(RadiusRole.CONTROL);
        Color labelColor;
        if (primary) {
            // The glow grows with enabledFade, and the shadow is skipped entirely at zero.
            float glow = paint.neonFor(SurfaceKind.CONTROL) * enabledFade;
            if (glow > 0F) {
                ShapeRenderer.drawShadow(context.pose(), x, y, width, height, paint.shadowSoftness(Elevation.LOW), radius, paint.accent().mulAlpha(Math.min(glow, 1F)));
            }
            context.drawSurface(SurfaceKind.CONTROL, x, y, width, height, radius, paint.accent().mulAlpha(fade));
            context.drawRoundedRect(x, y, width, height, radius, paint.accentGradient().mulAlpha(fade));
            ButtonDrawer.primaryHighlight(context, x, y, width, height, radius, paint.color(ColorRole.ON_SURFACE), paint.alpha(), hover);
            // The primary label uses the sunken surface color, so it stands out against the accent
            // fill.
            labelColor = paint.color(ColorRole.SURFACE_SUNKEN, fade);
        } else {
            // As settle rises, the faint ghost plate fades out and a raised surface fades in.
            float settle = ButtonDrawer.settled(hover);
            context.drawSurface(SurfaceKind.CONTROL, x, y, width, height, radius, paint.color(ColorRole.ON_SURFACE, GHOST_PLATE_ALPHA * fade * (1F - settle)));
            if (settle > 0.001F) {
                context.drawSurface(SurfaceKind.ROW, x, y, width, height, radius, paint.color(ColorRole.SURFACE_RAISED, 0.55F * settle));
            }
            context.drawRoundedBorder(x, y, width, height, paint.borderThickness(), radius, paint.color(ColorRole.OUTLINE_STRONG, fade));
            labelColor = paint.color(ColorRole.ON_SURFACE, fade);
        }

        ButtonDrawer.content(context, label, icon, glyph, text, x, y, width, height, labelColor, labelColor, hover);
        ButtonDrawer.end(context, lift);
    }

    private void drawStatus(RenderContext context, PreviewPalette paint, SizedFont label, SizedFont icon) {
        float x = statusBounds.x();
        float y = statusBounds.y();
        float width = statusBounds.width();
        // The status color moves from muted text to the accent as pendingFade rises.
        Color strong = Color.lerp(paint.color(ColorRole.ON_SURFACE_MUTED, 1F), paint.accent(), pendingFade);
        // Plate opacity runs from 0.08 to 0.22: at pendingFade 0.5 it is 0.15.
        float plate = STATUS_IDLE_PLATE_ALPHA + (STATUS_PLATE_ALPHA - STATUS_IDLE_PLATE_ALPHA) * pendingFade;
        context.drawRoundedRect(x, y, width, STATUS_HEIGHT, RadiusFactory.pill(STATUS_HEIGHT), strong.mulAlpha(plate));

        // The saved and unsaved labels cross-fade inside the same pill
        drawStatusIcon(context, paint, label, icon, strong);
        drawStatusLabel(context, paint, label, strong);
    }

    private void drawStatusIcon(RenderContext context, PreviewPalette paint, SizedFont label, SizedFont icon, Color base) {
        // The saved icon and label fade out as pendingFade rises; hover is fixed at 0.
        ButtonDrawer.content(context, label, icon, "S", STATUS_SAVED, statusBounds.x(), statusBounds.y(), statusBounds.width(), STATUS_HEIGHT, base.mulAlpha(1F - pendingFade), base.mulAlpha(1F - pendingFade), 0F);
    }

    private void drawStatusLabel(RenderContext context, PreviewPalette paint, SizedFont label, Color base) {
        // Centres the dot plus text inside the pill: a 40-wide pill with a 30-wide group starts 5
        // in.
        float group = STATUS_DOT + STATUS_GAP + label.width(STATUS_PENDING);
        float startX = statusBounds.x() + (statusBounds.width() - group) * HALF;
        // Nothing is drawn while the unsaved label is fully faded out.
        if (pendingFade <= 0.001F) return;
        context.drawRoundedRect(startX, statusBounds.y() + (STATUS_HEIGHT - STATUS_DOT) * HALF, STATUS_DOT, STATUS_DOT, RadiusFactory.pill(STATUS_DOT), base.mulAlpha(pendingFade));
        context.drawText(label, STATUS_PENDING, startX + STATUS_DOT + STATUS_GAP, statusBounds.y() + (STATUS_HEIGHT - label.height()) * HALF, base.mulAlpha(pendingFade));
    }

    private static float buttonWidth(SizedFont label, SizedFont icon, String text, String glyph) {
        // Adds 8 px of padding on each side to the glyph and text width measured by ButtonDrawer.
        return STRIP_PAD_X * 2F + ButtonDrawer.contentWidth(label, icon, glyph, text);
    }

    private float statusWidth(SizedFont label, String text) {
        // The unsaved text is preceded by the dot, while the saved text is preceded by the "S"
        // icon glyph.
        float icon = text.equals(STATUS_PENDING) ? STATUS_DOT + STATUS_GAP : Fonts.ICONS.getFont(STRIP_ICON_SIZE).width("S") + STATUS_GAP;
        return STATUS_PAD_X * 2F + icon + label.width(text);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double amount) {
        // Reports the event as not handled when there is nothing to scroll or the pointer is
        // outside the stage.
        if (scrollMax <= 0F || !bounds.isValid() || !bounds.contains(mouseX, mouseY)) {
            return false;
        }
        // A positive amount scrolls up: amount 1 at scroll 30 gives 30 - 22 = 8, and the result is
        // clamped to 0..scrollMax.
        scroll = Math.max(0F, Math.min(scroll - (float) amount * SCROLL_STEP, scrollMax));
        return true;
    }
}
