/*
 * Drives a wrist dial for picking skins by routing input and render events to the shared
 * WatchController. The open key toggles the dial, scrolling spins it while it accepts input, left
 * click confirms and right click closes, and each player tick advances the controller. The overlay
 * draws the highlighted skin name, faded by how far the dial is open. All sounds go through a
 * helper gated by the Sounds setting, and the constructor registers onSlam as the controller's
 * listener.
 */
package evo.systems.base.modules.impl.cosmetics;

import com.evo.eventapi.EventTarget;

import evo.Evolution;
import evo.render.EvoGraphics;
import evo.render.RadiusFactory;
import evo.systems.base.events.impl.input.KeyEvent;
import evo.systems.base.events.impl.input.MouseButtonEvent;
import evo.systems.base.events.impl.input.ScrollEvent;
import evo.systems.base.events.impl.other.PlayerTickEvent;
import evo.systems.base.events.impl.other.RenderOverlayEvent;
import evo.systems.base.font.Fonts;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.KeyBindSetting;
import evo.systems.base.theme.RadiusRole;
import evo.systems.cosmetic.watch.WatchController;
import evo.systems.cosmetic.watch.WatchSounds;
import evo.util.color.Color;

import org.lwjgl.glfw.GLFW;

@ModuleInfo(name = "Skin Wheel", description = "Raise a wrist dial to spin through skins and swap with a flash", category = Category.COSMETICS)
public final class SkinWheelModule extends evo.systems.base.modules.Module {

    /**
     * Creating this instance also registers the slam listener.
     */
    public static final SkinWheelModule INSTANCE = new SkinWheelModule();

    private static final float OPEN_VOLUME = 0.5f;
    private static final float CLOSE_VOLUME = 0.45f;
    private static final float SCROLL_VOLUME = 0.6f;
    private static final float CONFIRM_VOLUME = 0.55f;

    //cycle ticks rise a touch when spinning up and settle back when spinning down
    private static final float NEUTRAL_PITCH = 1f;
    /**
     * The scroll pitch is 6% above neutral when spinning up and 6% below when spinning down.
     */
    private static final float SCROLL_PITCH_UP = 1.06f;
    private static final float SCROLL_PITCH_DOWN = 0.94f;
    private static final int LABEL_SIZE = 10;
    private static final float LABEL_PADDING_X = 6f;
    private static final float LABEL_PADDING_Y = 3.5f;
    /**
     * The label's top edge sits at 60% of the scaled screen height.
     */
    private static final float LABEL_HEIGHT_FRACTION = 0.6f;
    private static final float LABEL_BACKDROP_ALPHA = 0.45f;

    public final KeyBindSetting openSetting = new KeyBindSetting("Open", GLFW.GLFW_KEY_R)
            .description("Raise the wrist dial");
    public final BooleanSetting soundSetting = new BooleanSetting("Sounds", true)
            .description("Play dial clicks and the swap chime");
    public final BooleanSetting labelSetting = new BooleanSetting("Name label", true)
            .description("Show the highlighted skin name on screen");

    private SkinWheelModule() {
        WatchController.getInstance().setListener(this::onSlam);
    }

    /**
     * Called back by WatchController; the close sound uses OPEN_VOLUME, 0.5, not CLOSE_VOLUME.
     */
    private void onSlam() {
        var watch = WatchController.getInstance();
        //the arm closes, then the transform or detransform sound depending on whether a skin is selected
        sound("watch.arm_close", OPEN_VOLUME, NEUTRAL_PITCH);
        sound(watch.selectedSkin() == null
                        ? "watch.detransform"
                        : "watch.transform",
                CONFIRM_VOLUME, NEUTRAL_PITCH);
    }

    public static boolean rendersHands() {
        // Both static queries return false while the module is off, even if the controller is
        // still active.
        return INSTANCE.isEnabled() && WatchController.getInstance().isActive();
    }

    public static boolean blocksInteraction() {
        return INSTANCE.isEnabled() && WatchController.getInstance().blocksInteraction();
    }

    @EventTarget
    public void onKey(KeyEvent event) {
        if (event.getAction() != GLFW.GLFW_PRESS || mc.gui.screen() != null || mc.player == null) {
            return;
        }

        // The -1 check keeps an unbound key from matching.
        if (event.is(openSetting.getKeyCode()) && openSetting.getKeyCode() != -1) {
            var watch = WatchController.getInstance();
            // Read before toggle, because toggling changes acceptsInput; if the dial was not
            // accepting input, the press opens it.
            boolean opening = !watch.acceptsInput();
            watch.toggle();
            sound(opening ? "watch.arm_open" : "watch.arm_close", opening ? OPEN_VOLUME : CLOSE_VOLUME, NEUTRAL_PITCH);
            sound(opening ? "watch.activate" : "watch.deactivate", opening ? OPEN_VOLUME : CLOSE_VOLUME, NEUTRAL_PITCH);
        }
    }

    @EventTarget
    public void onScroll(ScrollEvent event) {
        var watch = WatchController.getInstance();
        // Scroll events pass through untouched while the dial is not taking input, so the hotbar
        // keeps working.
        if (!watch.acceptsInput()) {
            return;
        }

        //scrolling spins the wheel, not the hotbar
        event.setCancelled(true);

        // The cycle click plays only when scroll reports a change; a positive vertical amount
        // picks the higher pitch.
        if (watch.scroll(event.getVertical()) && soundSetting.isEnabled()) {
            WatchSounds.playCycle(SCROLL_VOLUME, event.getVertical() > 0 ? SCROLL_PITCH_UP : SCROLL_PITCH_DOWN);
        }
    }

    @EventTarget
    public void onMouse(MouseButtonEvent event) {
        if (event.getAction() != GLFW.GLFW_PRESS || mc.gui.screen() != null) {
            return;
        }

        var watch = WatchController.getInstance();
        if (!watch.acceptsInput()) {
            return;
        }

        if (event.getButton() == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            // The open sound plays only when confirm returns true.
            if (watch.confirm()) {
                sound("watch.arm_open", OPEN_VOLUME, NEUTRAL_PITCH);
            }
        } else if (event.getButton() == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            watch.close();
            sound("watch.arm_close", CLOSE_VOLUME, NEUTRAL_PITCH);
            sound("watch.deactivate", CLOSE_VOLUME, NEUTRAL_PITCH);
        }
    }

    @EventTarget
    public void onUpdate(PlayerTickEvent event) {
        WatchController.getInstance().update();
    }

    @EventTarget
    public void onRender(RenderOverlayEvent event) {
        if (!labelSetting.isEnabled()) {
            return;
        }

        var watch = WatchController.getInstance();
        float openAmount = watch.openAmount();
        // An open amount of zero or less means the dial is hidden; above zero it scales both
        // alphas, so the label fades in with the dial.
        if (openAmount <= 0f) {
            return;
        }

        var theme = Evolution.getInstance().getThemeManager().getCurrentTheme();
        EvoGraphics graphics = event.getContext();
        var font = Fonts.BOLD.getFont(LABEL_SIZE);

        String label = watch.selectedLabel();
        float textWidth = font.width(label);
        float textHeight = font.height();

        // Ten units of text width give a 22-unit box, because the 6-unit padding is added on both
        // sides.
        float boxWidth = textWidth + LABEL_PADDING_X * 2;
        float boxHeight = textHeight + LABEL_PADDING_Y * 2;
        float centerX = mc.getWindow().getGuiScaledWidth() / 2f;
        // Subtracting half the box width from the screen center centers the box horizontally.
        float boxX = centerX - boxWidth / 2f;
        float boxY = mc.getWindow().getGuiScaledHeight() * LABEL_HEIGHT_FRACTION;

        // At half open, the backdrop alpha is 0.45 × 0.5 = 0.225.
        graphics.drawRoundedRect(boxX, boxY, boxWidth, boxHeight, RadiusFactory.all(RadiusRole.INNER),
                Color.BLACK.mulAlpha(LABEL_BACKDROP_ALPHA * openAmount));
        graphics.drawText(font, label, boxX + LABEL_PADDING_X,
                boxY + LABEL_PADDING_Y, theme.getWhite().mulAlpha(openAmount));
    }

    @Override
    public void onDisable() {
        // Resets the controller so the dial does not stay raised after disabling.
        WatchController.getInstance().reset();
        super.onDisable();
    }

    private void sound(String name, float volume, float pitch) {
        if (soundSetting.isEnabled()) {
            WatchSounds.play(name, volume, pitch);
        }
    }
}
