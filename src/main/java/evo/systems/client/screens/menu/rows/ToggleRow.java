/*
 * Settings row that shows a boolean setting as a sliding switch. The row frame, icon and label
 * come from the SettingRow helpers, while a spring moving between 0 (off) and 1 (on) drives the
 * thumb position, track tint, glows and thumb glyph. render records the switch track into bounds,
 * and onMouseClicked hit-tests only that rectangle before flipping the setting and playing a
 * toggle sound. Visibility follows the setting's own visibility supplier.
 */
package evo.systems.client.screens.menu.rows;

import evo.Evolution;
import evo.render.BoundsCache;
import evo.render.CornerRadii;
import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.render.anim.Spring;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.Theme;
import evo.util.color.Color;
import evo.util.input.MouseButton;

import lombok.Getter;

public class ToggleRow extends SettingRow {

    private static final float TOGGLE_WIDTH = 18f;
    private static final float TOGGLE_HEIGHT = 10f;
    private static final float ROW_HEIGHT = 8f;
    private static final String ICON_GLYPH = "S";
    private static final String THUMB_GLYPH = "S";
    private static final float THUMB_INSET = 1.5f;
    private static final float TRACK_GLOW_SOFTNESS = 6f;
    private static final float TRACK_GLOW_ALPHA = 0.16f;
    private static final float THUMB_SHADOW_SOFTNESS = 4f;
    private static final float THUMB_SHADOW_ALPHA = 0.16f;
    private static final float THUMB_GLYPH_SIZE = 4.5f;
    // the track shadow is skipped while the animation progress is at or below this
    private static final float ACTIVE_MIN = 0.05f;
    private static CornerRadii TOGGLE_RADIUS() { return RadiusFactory.all(RadiusRole.ROW); }
    private static CornerRadii THUMB_RADIUS() { return RadiusFactory.all(RadiusRole.CONTROL); }

    @Getter
    private final BooleanSetting setting;
    /**
     * The spring state persists across frames and is retargeted every render, so a change made to
     * the setting anywhere else is also animated.
     */
    private final Spring animation = Spring.layout(MotionRole.SLOW);
    /**
     * Holds the switch track rectangle from the most recent render; clicks are tested against it.
     */
    private final BoundsCache bounds = new BoundsCache();

    public ToggleRow(BooleanSetting setting) {
        this.setting = setting;
    }

    @Override
    public void render(RenderContext context, float mouseX, float mouseY, float x, float y, float width, float alpha, float slide, int accent, int textColor, int secondaryColor, Theme theme) {
        float toggleWidth = TOGGLE_WIDTH;
        float toggleHeight = TOGGLE_HEIGHT;

        // beginRow opens the row here and endRow closes it as the last step, so all switch drawing
        // happens between them.
        beginRow(context, mouseX, mouseY, x, y, width, alpha, theme);

        // The switch is anchored at the trailing edge, and the same trailingX bounds the label
        // width limit below.
        float trailingX = rowTrailingX(x, width, toggleWidth);
        float centerY = rowCenterY(y);
        float toggleX = trailingX;
        // Centres the 10-unit track on the row, e.g. centerY 40 gives toggleY 35.
        float toggleY = centerY - toggleHeight / 2f;

        drawRowIcon(context, ICON_GLYPH, x, y, accent);

        drawRowLabel(context, setting.getName(), x, y, rowLabelLimit(x, trailingX, 6f), textColor, theme);

        // Retargeted from the live setting every frame; update() advances the spring and returns
        // its current position.
        animation.animateTo(setting.isEnabled() ? 1f : 0f);
        float value = animation.update();

        // track colours: accent blended with the theme's white-gray, then with the foreground by the animation
        int trackAccent = Color.mixRGB(theme.getWhiteGray().getRGB(), accent, slide, 1f);
        int trackTint = Color.mixRGB(theme.getForegroundColor().getRGB(), Color.getRGBWithAlpha(trackAccent, 0.6f), value, 1f);
        int trackColor = Color.mixRGB(theme.getWhite().getRGB(), trackTint, 0.5f, alpha * 0.5f);

        drawToggleGlow(context, toggleX, toggleY, toggleWidth, toggleHeight, alpha, value, trackAccent);
        context.drawSurface(SurfaceKind.CONTROL, toggleX, toggleY, toggleWidth, toggleHeight, TOGGLE_RADIUS(), trackColor);

        // Example: an 18×10 track with inset 1.5 gives a 7×7 thumb that travels 18 − 7 − 3 = 8
        // units. It runs from toggleX + 1.5 when off to toggleX + 9.5 when on, which leaves a 1.5
        // gap at both ends.
        float thumbSize = toggleHeight - THUMB_INSET * 2f;
        float thumbX = toggleX + THUMB_INSET + value * (toggleWidth - thumbSize - THUMB_INSET * 2f);
        float thumbY = toggleY + THUMB_INSET;

        // thumb shadow, glow and body
        ShapeRenderer.drawShadow(context.pose(), thumbX, thumbY, thumbSize, thumbSize, THUMB_SHADOW_SOFTNESS, THUMB_RADIUS(), theme.getWhite().getRGBWithAlpha(THUMB_SHADOW_ALPHA * alpha));
        // The glow strength is value × alpha, so only the glow grows with the on state; the shadow
        // and body depend on alpha alone.
        ShapeRenderer.drawActiveGlow(context.pose(), thumbX, thumbY, thumbSize, thumbSize, THUMB_RADIUS(), value * alpha, theme.getWhite().getRGBWithAlpha(alpha));
        context.drawRoundedRect(thumbX, thumbY, thumbSize, thumbSize, THUMB_RADIUS(), theme.getWhite().getRGBWithAlpha(alpha));

        // glyph centred in the thumb, fading in as the toggle turns on
        SizedFont thumbFont = Fonts.ICONS.getFont(THUMB_GLYPH_SIZE);
        float thumbGlyphX = thumbFont.glyphCenterX(THUMB_GLYPH, thumbX, thumbSize);
        float thumbGlyphY = thumbFont.glyphCenterY(THUMB_GLYPH, thumbY, thumbSize);
        // The glyph alpha is alpha × value, so the glyph is invisible when off and fully drawn
        // when on.
        context.drawText(thumbFont, THUMB_GLYPH, thumbGlyphX, thumbGlyphY, Color.getRGBWithAlpha(accent, alpha * value));

        // Only the track, not the whole row, is clickable. It is recorded after drawing so the
        // next click uses this frame's layout.
        bounds.set(trailingX, toggleY, toggleWidth, toggleHeight);

        endRow(context);
    }

    // track shadow and active glow that build and fade with the toggle animation
    private void drawToggleGlow(RenderContext context, float toggleX, float toggleY, float toggleWidth, float toggleHeight, float alpha, float value, int trackAccent) {
        // Below ACTIVE_MIN the shadow would be nearly invisible and is skipped. The active glow
        // still draws, but its strength value × alpha falls to zero when off.
        if (value > ACTIVE_MIN) {
            ShapeRenderer.drawShadow(context.pose(), toggleX, toggleY, toggleWidth, toggleHeight, TRACK_GLOW_SOFTNESS, TOGGLE_RADIUS(), Color.getRGBWithAlpha(trackAccent, value * alpha * TRACK_GLOW_ALPHA));
        }

        ShapeRenderer.drawActiveGlow(context.pose(), toggleX, toggleY, toggleWidth, toggleHeight, TOGGLE_RADIUS(), value * alpha, Color.getRGBWithAlpha(trackAccent, alpha));
    }

    @Override
    public float getWidth() {
        return 0f;
    }

    @Override
    public float getHeight() {
        return ROW_HEIGHT;
    }

    @Override
    public void onMouseClicked(double mouseX, double mouseY, MouseButton button) {
        // Converted with the row's scaling helpers so the point can be compared with the rectangle
        // stored during render.
        mouseX = scaleMouseX(mouseX);
        mouseY = scaleMouseY(mouseY);

        // Only a left click inside the track flips the setting; a click elsewhere in the row does
        // nothing here.
        if (bounds.contains(mouseX, mouseY) && button == MouseButton.LEFT) {
            setting.toggle();
            // Without a sound manager the setting still toggles, only silently. playToggle
            // receives the state read after toggle().
            if (Evolution.getInstance().getSoundManager() != null) {
                Evolution.getInstance().getSoundManager().playToggle(setting.isEnabled());
            }
        }
    }

    @Override
    public boolean isVisible() {
        // The supplier is read on every call, so the row can appear or disappear as its result
        // changes.
        return setting.getVisible().get();
    }
}
