/*
 * Draws a popup that edits a colour setting: a saturation/brightness square for the current hue
 * and a vertical hue strip beside it. A left click inside either area grabs it, and while held each
 * render moves the colour to the cursor, clamped to the area; any release lets go. The setting's
 * alpha is kept, only hue, saturation and brightness change.
 */
package evo.systems.client.screens.menu.popups;

import evo.Evolution;
import evo.render.CornerColors;
import evo.render.CornerRadii;
import evo.render.RadiusFactory;
import evo.render.Rect;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.systems.base.modules.settings.ColorSetting;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.Theme;
import evo.util.color.Color;
import evo.util.input.MouseButton;
import evo.util.math.MathUtil;

import java.util.Objects;

import lombok.Getter;

import net.minecraft.util.Mth;

/**
 * A popup window with a hue strip and a saturation/brightness square for a colour setting.
 */
public class ColorPickerPopup extends Popup {
    private static final float PADDING = 4.0F;
    private static final float HUE_WIDTH = 6.0F;
    private static final float HUE_STEPS = 6.0F;
    private static final float KNOB_SIZE = 4.0F;
    private static final float HUE_KNOB_HEIGHT = 2.0F;

    private enum Grab { NONE, SQUARE, HUE }

    @Getter
    private final ColorSetting setting;

    private float hue;
    private float saturation;
    private float brightness;
    private Grab grab = Grab.NONE;

    public ColorPickerPopup(Rect bounds, ColorSetting setting) {
        super(bounds);
        this.setting = setting;
        Color color = setting.getColor();
        float[] hsb = java.awt.Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
        hue = hsb[0];
        saturation = hsb[1];
        brightness = hsb[2];
        animationScale.update(1.0f);
    }

    @Override
    public void render(RenderContext context, float mouseX, float mouseY, float partialTicks, Theme theme) {
        animationScale.update();

        if (grab == Grab.SQUARE) {
            saturation = Mth.clamp((mouseX - squareX()) / squareWidth(), 0.0F, 1.0F);
            brightness = 1.0F - Mth.clamp((mouseY - areaY()) / areaHeight(), 0.0F, 1.0F);
            apply();
        } else if (grab == Grab.HUE) {
            hue = Mth.clamp((mouseY - areaY()) / areaHeight(), 0.0F, 1.0F);
            apply();
        }

        context.pushMatrix();
        // Scales about the left edge at the popup's vertical middle, which Popup.toPopupX and
        // toPopupY undo for the cursor.
        context.pose().translate(bounds.getX(), bounds.getY() + bounds.getHeight() / 2);
        context.pose().scale(animationScale.value(), animationScale.value());
        context.pose().translate(-bounds.getX(), -(bounds.getY() + bounds.getHeight() / 2));

        context.drawSurface(SurfaceKind.POPUP, bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight(),
                RadiusFactory.all(RadiusRole.CONTROL), theme.getForegroundColor().getRGBWithAlpha(partialTicks));

        // White to the pure hue across, then transparent to black downwards.
        Color pure = Color.fromHSB(hue, 1.0F, 1.0F).mulAlpha(partialTicks);
        Color white = Color.WHITE.mulAlpha(partialTicks);
        Color black = new Color(0xFF000000).mulAlpha(partialTicks);
        Color clear = new Color(0x00000000);
        context.drawRoundedRect(squareX(), areaY(), squareWidth(), areaHeight(), RadiusFactory.all(RadiusRole.CHIP),
                CornerColors.of(white, white, pure, pure));
        context.drawRoundedRect(squareX(), areaY(), squareWidth(), areaHeight(), RadiusFactory.all(RadiusRole.CHIP),
                CornerColors.of(clear, black, clear, black));

        // The hue strip is drawn as six stacked gradients between the primary and secondary hues.
        float stepHeight = areaHeight() / HUE_STEPS;
        for (int step = 0; step < HUE_STEPS; step++) {
            Color top = Color.fromHSB(step / HUE_STEPS, 1.0F, 1.0F).mulAlpha(partialTicks);
            Color bottom = Color.fromHSB((step + 1) / HUE_STEPS, 1.0F, 1.0F).mulAlpha(partialTicks);
            context.drawRoundedRect(hueX(), areaY() + step * stepHeight, HUE_WIDTH, stepHeight,
                    CornerRadii.all(0.0F), CornerColors.of(top, bottom, top, bottom));
        }

        float knobX = squareX() + squareWidth() * saturation - KNOB_SIZE / 2;
        float knobY = areaY() + areaHeight() * (1.0F - brightness) - KNOB_SIZE / 2;
        context.drawRoundedRect(knobX, knobY, KNOB_SIZE, KNOB_SIZE, RadiusFactory.pill(KNOB_SIZE), white);
        context.drawRect(hueX() - 1.0F, areaY() + areaHeight() * hue - HUE_KNOB_HEIGHT / 2,
                HUE_WIDTH + 2.0F, HUE_KNOB_HEIGHT, white);

        context.popMatrix();
    }

    @Override
    public void onMouseClicked(double mouseX, double mouseY, MouseButton button) {
        if (button != MouseButton.LEFT) return;
        if (MathUtil.isHovered(mouseX, mouseY, squareX(), areaY(), squareWidth(), areaHeight())) {
            grab = Grab.SQUARE;
        } else if (MathUtil.isHovered(mouseX, mouseY, hueX(), areaY(), HUE_WIDTH, areaHeight())) {
            grab = Grab.HUE;
        } else {
            return;
        }
        if (Evolution.getInstance().getSoundManager() != null) {
            Evolution.getInstance().getSoundManager().playClick();
        }
    }

    @Override
    public void onMouseReleased(double mouseX, double mouseY, MouseButton button) {
        grab = Grab.NONE;
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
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
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ColorPickerPopup that)) return false;
        // One picker per setting instance, like the curve editor.
        return setting == that.setting;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(setting);
    }

    private void apply() {
        int rgb = Color.fromHSB(hue, saturation, brightness).getRGB();
        int alpha = setting.getColor().getRGB() & 0xFF000000;
        setting.setColor(new Color(alpha | (rgb & 0x00FFFFFF)));
    }

    private float areaY() {
        return bounds.getY() + PADDING;
    }

    private float areaHeight() {
        return bounds.getHeight() - PADDING * 2;
    }

    private float squareX() {
        return bounds.getX() + PADDING;
    }

    private float squareWidth() {
        return bounds.getWidth() - PADDING * 3 - HUE_WIDTH;
    }

    private float hueX() {
        return bounds.getX() + bounds.getWidth() - PADDING - HUE_WIDTH;
    }
}
