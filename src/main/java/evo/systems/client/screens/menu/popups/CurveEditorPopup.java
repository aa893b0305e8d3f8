/*
 * Draws a popup that edits a curve setting: a header with icon, close glyph and title, a grid
 * where control points are shown and moved, a preview marker with a progress track, and a footer
 * reset label. Before each render and click, resolveLayout recomputes the grid, track and footer
 * positions from the current bounds and fixes the popup height. Clicks grab, add or remove points.
 * Dragging is applied during render by moving the held point to the cursor's curve coordinates,
 * and any release ends it. Curve space runs 0..1 on both axes, with y increasing upward.
 */
package evo.systems.client.screens.menu.popups;

import evo.Evolution;
import evo.render.CornerRadii;
import evo.render.RadiusFactory;
import evo.render.Rect;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.hud.HudMetrics;
import evo.systems.base.modules.settings.CurveSetting;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.Theme;
import evo.systems.client.screens.menu.rows.CurveRow;
import evo.util.color.Color;
import evo.util.input.MouseButton;
import evo.util.math.MathUtil;

import java.util.Objects;

import lombok.Getter;

import net.minecraft.util.Mth;

/**
 * A popup window containing the visual editor for a curve setting.
 */
public class CurveEditorPopup extends Popup {
    private static final String CLOSE_GLYPH = "M";
    private static final String ICON_GLYPH = "D";
    private static final String RESET_LABEL = "Reset";
    private static final String HINT_LABEL = "RMB add / remove";

    /**
     * Used both as the horizontal inset of the grid, track and footer and as the vertical gap
     * between each stacked section.
     */
    private static final float PADDING = 6.0F;
    private static final float HEADER_HEIGHT = 18.0F;
    private static final float GRID_HEIGHT = 84.0F;
    private static final float TRACK_HEIGHT = 6.0F;
    private static final float FOOTER_HEIGHT = 10.0F;
    private static final float TITLE_INSET = 16.0F;
    /**
     * Height of the close button's click box, set apart from the icon font height.
     */
    private static final float CLOSE_HIT_HEIGHT = 6.0F;

    private static final float POINT_SIZE = 4.5F;
    /**
     * Pick radius in pixels around a point's centre; pointAt compares against its square.
     */
    private static final float POINT_HIT = 6.0F;
    private static final float POINT_HOVER_GROWTH = 1.5F;
    private static final float CURVE_THICKNESS = 1.4F;

    private static final float MARKER_SIZE = 3.5F;
    private static final float TRACK_DOT_SIZE = 5.0F;

    private static final int GRID_CELLS = 4;
    private static final float GRID_LINE_THICKNESS = 1.0F;
    private static final float GRID_LINE_ALPHA = 0.16F;
    private static final float GRID_FILL_ALPHA = 0.45F;

    /**
     * A method rather than a cached constant, so each draw takes whatever RadiusFactory returns
     * for the role at that moment.
     */
    private static CornerRadii POPUP_RADIUS() {
        return RadiusFactory.all(RadiusRole.CONTROL);
    }

    private static CornerRadii POPUP_TOP_RADIUS() {
        return RadiusFactory.top(RadiusRole.CONTROL);
    }

    private static CornerRadii GRID_RADIUS() {
        return RadiusFactory.all(RadiusRole.CHIP);
    }

    /**
     * Progress rises from 0 to 1 over the first 1000 ms of each 1600 ms cycle and then holds at 1.
     * For example, 1300 ms into a cycle gives 1.3, which clamps to 1.
     */
    private static final long PREVIEW_PERIOD_MS = 1600L;
    private static final long PREVIEW_TRAVEL_MS = 1000L;

    @Getter
    private final CurveSetting setting;

    /**
     * These layout fields are written only by resolveLayout and are read by drawing, hit testing
     * and coordinate mapping.
     */
    private float gridX;
    private float gridY;
    private float gridWidth;
    private float trackY;
    private float footerY;

    /**
     * Point currently held by the left button, or null. It is cleared on release, on right-click
     * removal and on reset.
     */
    private CurveSetting.CurvePoint dragged;

    public CurveEditorPopup(Rect bounds, CurveSetting setting) {
        super(bounds);
        this.setting = setting;
        
        // Called here so the height is already correct before the first render.
        resolveLayout();
        
        animationScale.update(1.0f); // Start fully opened
    }

    @Override
    public void render(RenderContext context, float mouseX, float mouseY, float partialTicks, Theme theme) {
        animationScale.update();

        // Redone every frame so the sections follow the bounds' current position and width.
        resolveLayout();

        context.pushMatrix();

        // Scales about the left edge at the popup's vertical middle, so the open/close animation
        // grows from that point.
        context.pose().translate(bounds.getX(), bounds.getY() + (bounds.getHeight() / 2));
        context.pose().scale(animationScale.value(), animationScale.value());
        context.pose().translate(-bounds.getX(), -(bounds.getY() + (bounds.getHeight() / 2)));

        // Body — full rounded popup background
        context.drawSurface(SurfaceKind.POPUP, bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight(),
                POPUP_RADIUS(), theme.getForegroundColor().getRGBWithAlpha(1.0F));

        // Header strip with top-rounded corners
        context.drawSurface(SurfaceKind.CONTROL, bounds.getX(), bounds.getY(), bounds.getWidth(), HEADER_HEIGHT,
                POPUP_TOP_RADIUS(), theme.getForegroundLight().getRGBWithAlpha(1.0F));

        // The footer and icon sizes must match those used in onMouseClicked, or the reset and
        // close hit boxes will not line up with the drawn text.
        SizedFont titleFont = Fonts.MEDIUM.getFont(7);
        SizedFont footerFont = Fonts.MEDIUM.getFont(5.5F);
        SizedFont iconFont = Fonts.ICONS.getFont(6);

        // Header icon
        context.drawText(iconFont, ICON_GLYPH, bounds.getX() + PADDING,
                bounds.getY() + (HEADER_HEIGHT - iconFont.height()) / 2.0F, theme.getColor());

        // Close button
        context.drawText(iconFont, CLOSE_GLYPH,
                bounds.getX() + bounds.getWidth() - PADDING - iconFont.width(CLOSE_GLYPH),
                bounds.getY() + (HEADER_HEIGHT - iconFont.height()) / 2.0F, theme.getWhiteGray());

        // Setting name
        context.drawText(titleFont, setting.getName(), bounds.getX() + TITLE_INSET,
                bounds.getY() + (HEADER_HEIGHT - titleFont.height()) / 2.0F, theme.getWhite());

        // Move point if being dragged
        if (dragged != null) {
            // curveX and curveY clamp to 0..1, so dragging past the grid pins the point to its
            // edge.
            setting.movePoint(dragged, curveX(mouseX), curveY(mouseY));
        }

        // Render grid
        drawGrid(context, theme);

        // Render curve
        CurveRow.drawCurve(context, setting, gridX, gridY, gridWidth, GRID_HEIGHT, CURVE_THICKNESS, theme.getColor());

        // Render control points
        drawPoints(context, mouseX, mouseY, theme);

        // Render progress preview
        drawPreview(context, theme);

        // Footer text (hints)
        context.drawText(footerFont, RESET_LABEL, gridX, footerY, theme.getWhiteGray());
        // Right-aligned to the grid by subtracting the label's own width.
        context.drawText(footerFont, HINT_LABEL,
                gridX + gridWidth - footerFont.width(HINT_LABEL),
                footerY, theme.getGray());

        context.popMatrix();
    }

    @Override
    public void onMouseClicked(double mouseX, double mouseY, MouseButton button) {
        // Brings the geometry up to date so hit tests match what was last drawn.
        resolveLayout();

        // Check point grabbing/removal before handling other areas
        CurveSetting.CurvePoint point = pointAt(mouseX, mouseY);
        
        // Right clicks either remove the point under the cursor or add one inside the grid. They
        // always return, so they never reach reset or close.
        if (button == MouseButton.RIGHT) {
            if (point != null) {
                setting.removePoint(point);
                // Cleared so render does not keep moving a point that was removed.
                dragged = null;
                playClick();
            } else if (insideGrid(mouseX, mouseY) && setting.addPoint(curveX(mouseX), curveY(mouseY))) {
                playClick();
            }
            return;
        }

        if (button != MouseButton.LEFT) return;

        // An existing point under the cursor takes priority over adding a new one.
        if (point != null) {
            dragged = point;
            playClick();
            return;
        }

        if (insideGrid(mouseX, mouseY)) {
            if (setting.addPoint(curveX(mouseX), curveY(mouseY))) {
                // The point is looked up again by screen position so the same click that created
                // it also starts dragging it. pointAt takes whichever point is nearest within the
                // hit radius.
                dragged = pointAt(mouseX, mouseY);
                playClick();
            }
            return;
        }

        // Footer reset button
        SizedFont resetFont = Fonts.MEDIUM.getFont(5.5F);
        // The reset hit box is as wide as the label and FOOTER_HEIGHT tall, starting at footerY.
        if (MathUtil.isHovered(mouseX, mouseY, gridX, footerY, resetFont.width(RESET_LABEL), FOOTER_HEIGHT)) {
            setting.reset();
            dragged = null;
            playClick();
            return;
        }

        // Header close button
        SizedFont iconFont = Fonts.ICONS.getFont(6);
        if (MathUtil.isHovered(mouseX, mouseY,
                bounds.getX() + bounds.getWidth() - PADDING - iconFont.width(CLOSE_GLYPH),
                bounds.getY() + (HEADER_HEIGHT - iconFont.height()) / 2.0F,
                iconFont.width(CLOSE_GLYPH), CLOSE_HIT_HEIGHT)) {
            // Acts only if not already closing, so repeated clicks do not restart the close or
            // replay the sound.
            if (animationScale.target() != 0.0F) {
                animationScale.animateTo(0.0F);
                playClick();
            }
        }
    }

    @Override
    public void onMouseReleased(double mouseX, double mouseY, MouseButton button) {
        // Any button release ends a drag, whatever the button or position.
        dragged = null;
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        // Takes no text input and reports every character as not handled.
        return false;
    }

    @Override
    public float getWidth() {
        return bounds.getWidth();
    }

    @Override
    public float getHeight() {
        return bounds.getHeight();
    }

    @Override
    public boolean isVisible() {
        // Reports visible even while the scale animates toward zero.
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CurveEditorPopup)) return false;
        CurveEditorPopup that = (CurveEditorPopup) o;
        // Two popups are equal when they edit the same setting instance, whatever their bounds or
        // drag state. Hashing the setting keeps this consistent.
        return setting == that.setting;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(setting);
    }



    private void drawGrid(RenderContext context, Theme theme) {
        // Background
        context.drawRoundedRect(gridX, gridY, gridWidth, GRID_HEIGHT, GRID_RADIUS(),
                theme.getForegroundLight().mulAlpha(GRID_FILL_ALPHA));

        // Grid lines
        for (int line = 1; line < GRID_CELLS; line++) {
            // With 4 cells this draws interior lines at 1/4, 2/4 and 3/4. For a 120 px grid the
            // vertical lines fall 30, 60 and 90 px in, and the outer edges are left to the border.
            float position = line / (float) GRID_CELLS;
            context.drawRect(gridX + gridWidth * position, gridY, GRID_LINE_THICKNESS, GRID_HEIGHT,
                    theme.getWhite().mulAlpha(GRID_LINE_ALPHA));
            context.drawRect(gridX, gridY + GRID_HEIGHT * position, gridWidth, GRID_LINE_THICKNESS,
                    theme.getWhite().mulAlpha(GRID_LINE_ALPHA));
        }

        context.drawRoundedBorder(gridX, gridY, gridWidth, GRID_HEIGHT, HudMetrics.borderFine(), GRID_RADIUS(),
                theme.getForegroundLightStroke());
    }

    private void drawPoints(RenderContext context, float mouseX, float mouseY, Theme theme) {
        // The dragged point stays highlighted even when the cursor moves away from it. Otherwise
        // the hovered point is highlighted.
        CurveSetting.CurvePoint active = dragged != null ? dragged : pointAt(mouseX, mouseY);
        for (CurveSetting.CurvePoint point : setting.getPoints()) {
            // The highlighted point grows from 4.5 to 6.0 px and stays centred on its position.
            float size = POINT_SIZE + (point == active ? POINT_HOVER_GROWTH : 0.0F);
            Color color = point == active ? theme.getWhite() : theme.getSecondColor();

            context.drawRoundedRect(pointX(point) - size / 2.0F, pointY(point) - size / 2.0F, size, size,
                    RadiusFactory.pill(size), color);
        }
    }

    private void drawPreview(RenderContext context, Theme theme) {
        float progress = Mth.clamp((System.currentTimeMillis() % PREVIEW_PERIOD_MS) / (float) PREVIEW_TRAVEL_MS, 0.0F, 1.0F);
        // Clamped so the marker stays inside the grid even if the curve evaluates outside 0..1.
        float value = Mth.clamp(setting.evaluate(progress), 0.0F, 1.0F);
        
        // Moving dot on curve
        context.drawRoundedRect(
                gridX + gridWidth * progress - MARKER_SIZE / 2.0F,
                gridY + GRID_HEIGHT - GRID_HEIGHT * value - MARKER_SIZE / 2.0F,
                MARKER_SIZE,
                MARKER_SIZE,
                RadiusFactory.pill(MARKER_SIZE),
                theme.getWhite());

        // Progress track with dot
        context.drawRoundedRect(gridX, trackY, gridWidth, TRACK_HEIGHT, RadiusFactory.pill(TRACK_HEIGHT),
                theme.getForegroundLight());
        // The track dot follows the evaluated value rather than raw progress. Scaling by
        // (gridWidth - dot size) keeps the dot fully on the track, so value 1 puts its right edge
        // at the track's end.
        context.drawRoundedRect(gridX + (gridWidth - TRACK_DOT_SIZE) * value, trackY + (TRACK_HEIGHT - TRACK_DOT_SIZE) / 2.0F,
                TRACK_DOT_SIZE, TRACK_DOT_SIZE, RadiusFactory.pill(TRACK_DOT_SIZE), theme.getColor());
    }


    /**
     * Returns the point closest to the cursor within POINT_HIT (a 36 px² limit), or null. Because
     * the test is <=, a later point wins a tie.
     */
    private CurveSetting.CurvePoint pointAt(double mouseX, double mouseY) {
        CurveSetting.CurvePoint closest = null;
        float best = POINT_HIT * POINT_HIT;
        for (CurveSetting.CurvePoint point : setting.getPoints()) {
            float dx = (float) (mouseX - pointX(point));
            float dy = (float) (mouseY - pointY(point));
            float distanceSq = dx * dx + dy * dy;
            if (distanceSq <= best) {
                best = distanceSq;
                closest = point;
            }
        }
        return closest;
    }

    private boolean insideGrid(double mouseX, double mouseY) {
        return MathUtil.isHovered(mouseX, mouseY, gridX, gridY, gridWidth, GRID_HEIGHT);
    }

    /**
     * Inverse of curveX, mapping curve x 0..1 across the grid width.
     */
    private float pointX(CurveSetting.CurvePoint point) {
        return gridX + gridWidth * point.getX();
    }

    /**
     * Flips y so 0 sits at the grid bottom. For example, with gridY 30 and y 0.25 this gives 30 +
     * 84 - 21 = 93.
     */
    private float pointY(CurveSetting.CurvePoint point) {
        return gridY + GRID_HEIGHT - GRID_HEIGHT * point.getY();
    }

    /**
     * For example, with gridX 10 and width 120, a screen x of 70 maps to 0.5, and anything left of
     * the grid clamps to 0.
     */
    private float curveX(double screenX) {
        return Mth.clamp((float) ((screenX - gridX) / gridWidth), 0.0F, 1.0F);
    }

    private float curveY(double screenY) {
        // Inverse of pointY: the top of the grid maps to 1 and the bottom to 0, clamped.
        return Mth.clamp(1.0F - (float) ((screenY - gridY) / GRID_HEIGHT), 0.0F, 1.0F);
    }

    private void playClick() {
        // The sound is skipped silently when there is no sound manager.
        if (Evolution.getInstance().getSoundManager() != null) {
            Evolution.getInstance().getSoundManager().playClick();
        }
    }

    /**
     * Stacks the header, grid, track and footer with PADDING between them. The height always
     * becomes 18+6+84+6+6+6+10+6 = 142, overriding any height passed in.
     */
    private void resolveLayout() {
        gridX = bounds.getX() + PADDING;
        gridWidth = bounds.getWidth() - PADDING * 2.0F;
        gridY = bounds.getY() + HEADER_HEIGHT + PADDING;
        trackY = gridY + GRID_HEIGHT + PADDING;
        footerY = trackY + TRACK_HEIGHT + PADDING;

        bounds.setHeight(footerY + FOOTER_HEIGHT + PADDING - bounds.getY());
    }
}
