/*
 * Draws a row for a curve setting with a small live plot of the curve at its trailing edge, and
 * toggles a curve editor popup when the plot is left-clicked. drawCurve is static so any
 * CurveSetting can be plotted into a box; it samples evaluate across 0 to 1 and joins neighbouring
 * samples with filled rectangles. render sizes the preview from the hover amount, draws its frame
 * and curve, and caches the padded preview rectangle as the hit box. It also re-anchors the shared
 * popup rectangle. Click and hover handling only read that cache.
 */
package evo.systems.client.screens.menu.rows;

import evo.Evolution;
import evo.render.BoundsCache;
import evo.render.RadiusFactory;
import evo.render.Rect;
import evo.render.RenderContext;
import evo.systems.base.modules.hud.HudMetrics;
import evo.systems.base.modules.settings.CurveSetting;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.Theme;
import evo.systems.client.screens.menu.ClickGuiScreen;
import evo.systems.client.screens.menu.popups.CurveEditorPopup;
import evo.util.MinecraftAccess;
import evo.util.color.Color;
import evo.util.input.MouseButton;

import lombok.Getter;

import net.minecraft.util.Mth;

public class CurveRow extends SettingRow {
    @Getter
    private final CurveSetting setting;
    private final BoundsCache bounds = new BoundsCache();
    /**
     * Fixed 132 by 150 rectangle, re-anchored to the right of the preview every frame and passed
     * to each CurveEditorPopup this row opens.
     */
    private final Rect popupBounds;

    private static final String CURVE_HINT = "Click to shape the animation curve";
    private static final String ICON_GLYPH = "D";
    private static final float POPUP_GAP = 22f;

    private static final float POPUP_WIDTH = 132f;
    private static final float POPUP_HEIGHT = 150f;

    private static final float ROW_HEIGHT = 8.0f;
    private static final float PREVIEW_WIDTH = 24.0f;
    private static final float PREVIEW_HEIGHT = 11.0f;
    private static final float PREVIEW_INSET = 1.5f;
    private static final float PREVIEW_HIT_PAD = 1.5f;
    private static final float PREVIEW_GROWTH = 0.14f;
    private static final float PREVIEW_CURVE_THICKNESS = 1.0f;
    private static final float PREVIEW_BACKGROUND_ALPHA = 0.35f;

    /**
     * Curves are sampled once per unit of width. The step shrinks for plots narrower than one unit
     * but never goes below 0.25.
     */
    private static final float CURVE_SAMPLE_STEP = 1.0f;
    private static final float MIN_SAMPLE_STEP = 0.25f;

    public CurveRow(CurveSetting setting) {
        this.setting = setting;
        this.popupBounds = new Rect(0, 0, POPUP_WIDTH, POPUP_HEIGHT);
    }

    /**
     * Each step draws one rectangle covering the step's horizontal span and the vertical range
     * between the two samples, widened by thickness. Steep stretches therefore become tall bars
     * with no gaps. For example, a width of 21 gives 21 rectangles.
     */
    public static void drawCurve(RenderContext context, CurveSetting setting,
                                 float x, float y, float width, float height,
                                 float thickness, Color color) {
        // For a width of 0.5 the step becomes 0.5 and one segment is drawn. For widths below 0.25
        // the step exceeds the width, so the loop never runs and nothing is drawn.
        float sampleStep = Math.max(MIN_SAMPLE_STEP, Math.min(CURVE_SAMPLE_STEP, width));
        float prevY = plotY(setting, y, height, 0.0f);
        // The first sample is taken at x = 0 before the loop, so the first rectangle joins the
        // left edge to the first step.
        for (float sampleX = sampleStep; sampleX <= width; sampleX += sampleStep) {
            // Inside the loop width is at least sampleStep, which is at least 0.25, so this
            // division always gets a positive divisor and maps the position into 0 to 1.
            float curY = plotY(setting, y, height, sampleX / width);
            float minimumY = Math.min(prevY, curY);
            float maximumY = Math.max(prevY, curY);
            context.drawRect(x + sampleX - sampleStep, minimumY - thickness / 2.0f,
                    sampleStep, maximumY - minimumY + thickness, color);
            prevY = curY;
        }
    }

    /**
     * Curve values are clamped to 0 to 1 so overshooting curves stay inside the box. 0 maps to the
     * bottom and 1 to the top; with a height of 8, a value of 0.25 lands at y + 6.
     */
    private static float plotY(CurveSetting setting, float y, float height, float x) {
        float value = Mth.clamp(setting.evaluate(x), 0.0f, 1.0f);
        return y + height - value * height;
    }

    @Override
    public void render(RenderContext context,
                       float mouseX, float mouseY,
                       float visibleX, float visibleY, float visibleWidth,
                       float stateAlpha, float rowAlpha,
                       int labelColor, int valueTextColor, int accentColor,
                       Theme theme) {
        float valueHover = beginRow(context, mouseX, mouseY, visibleX, visibleY, visibleWidth, stateAlpha, theme);
        float rowCenterY = rowCenterY(visibleY);
        drawRowIcon(context, ICON_GLYPH, visibleX, visibleY, labelColor);

        // At full hover the preview grows 14 percent, from 24 by 11 to 27.36 by 12.54.
        float previewScale = 1.0f + PREVIEW_GROWTH * valueHover;
        float previewWidth = PREVIEW_WIDTH * previewScale;
        float previewHeight = PREVIEW_HEIGHT * previewScale;
        // Despite its name, this value is used as the preview's left x for drawing and hit
        // testing.
        float previewRight = rowTrailingX(visibleX, visibleWidth, previewWidth);
        float previewY = rowCenterY - previewHeight / 2.0f;

        drawRowLabel(context, setting.getName(), visibleX, visibleY,
                rowLabelLimit(visibleX, previewRight, 6.0f), valueTextColor, theme);

        context.drawRoundedRect(previewRight, previewY, previewWidth, previewHeight,
                RadiusFactory.all(RadiusRole.CHIP),
                theme.getForegroundLight().mulAlpha(stateAlpha * PREVIEW_BACKGROUND_ALPHA));
        context.drawRoundedBorder(previewRight, previewY, previewWidth, previewHeight,
                HudMetrics.borderFine(), RadiusFactory.all(RadiusRole.CHIP),
                theme.getForegroundLightStroke().mulAlpha(stateAlpha));

        // The curve is inset 1.5 inside the frame, giving a 21 by 8 plot area at rest.
        drawCurve(context, setting,
                previewRight + PREVIEW_INSET, previewY + PREVIEW_INSET,
                previewWidth - PREVIEW_INSET * 2.0f, previewHeight - PREVIEW_INSET * 2.0f,
                PREVIEW_CURVE_THICKNESS, theme.getColor().mulAlpha(stateAlpha));

        bounds.set(previewRight - PREVIEW_HIT_PAD, previewY - PREVIEW_HIT_PAD,
                previewWidth + PREVIEW_HIT_PAD * 2.0f, previewHeight + PREVIEW_HIT_PAD * 2.0f);
        // The popup is anchored at the preview's right edge, level with the row centre.
        anchorPopup(popupBounds, previewRight + previewWidth, rowCenterY, POPUP_GAP);
        endRow(context);
    }

    @Override
    public void onMouseClicked(double mouseX, double mouseY, MouseButton mouseButton) {
        // Right or middle clicks and clicks outside the cached preview box are ignored.
        if (mouseButton != MouseButton.LEFT || !bounds.contains(scaleMouseX(mouseX), scaleMouseY(mouseY))) return;

        if (MinecraftAccess.mc.gui.screen() instanceof ClickGuiScreen current) {
            // Open editors are matched by setting identity, and only the first match is used.
            CurveEditorPopup existing = current.getPopupSettings().stream()
                    .filter(popup -> popup instanceof CurveEditorPopup && ((CurveEditorPopup) popup).getSetting() == setting)
                    .map(CurveEditorPopup.class::cast)
                    .findFirst()
                    .orElse(null);
            if (existing == null) {
                current.addPopupMenuSetting(new CurveEditorPopup(popupBounds, setting));
                if (Evolution.getInstance().getSoundManager() != null) Evolution.getInstance().getSoundManager().playDropdown();
            } else {
                // An open editor is closed by animating its scale to 0 instead of being removed
                // here.
                existing.getAnimationScale().animateTo(0.0f);
                if (Evolution.getInstance().getSoundManager() != null) Evolution.getInstance().getSoundManager().playClick();
            }
        }
    }

    @Override
    public String getHoverDescription(double mouseX, double mouseY) {
        // The hint shows only over the preview's hit box.
        if (bounds.contains(scaleMouseX(mouseX), scaleMouseY(mouseY))) return CURVE_HINT;
        return super.getHoverDescription(mouseX, mouseY);
    }

    @Override
    public float getWidth() { return 0.0f; }

    @Override
    public float getHeight() { return ROW_HEIGHT; }

    @Override
    public boolean isVisible() { return setting.getVisible().get(); }
}
