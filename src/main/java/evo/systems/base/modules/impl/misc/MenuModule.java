/*
 * Links a key-toggled module to the client menu screen. Enabling the module opens the menu, and
 * switching it off asks the menu to close rather than turning off at once. While the module is
 * enabled, each HUD render draws the menu's top layer when the menu is not the current screen.
 * Once the menu reports isFinish, the module toggles itself off.
 */
package evo.systems.base.modules.impl.misc;

import com.evo.eventapi.EventTarget;

import evo.Evolution;
import evo.render.RenderContext;
import evo.systems.base.events.impl.other.RenderHudEvent;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.client.screens.menu.EvoScreen;

import org.lwjgl.glfw.GLFW;

@ModuleInfo(
        name = "Menu",
        category = Category.MISC,
        description = "Opens the Evolution menu on the bound key"
)
public final class MenuModule extends evo.systems.base.modules.Module {
    public static final MenuModule INSTANCE = new MenuModule();

    private MenuModule() {
        // Right Shift is the default key. The setKeyCode override refuses -1, so the default
        // binding cannot be cleared to -1.
        setKeyCode(GLFW.GLFW_KEY_RIGHT_SHIFT);
    }

    @Override
    public void onEnable() {
        // Without a loaded level, no menu is opened and the module switches back off.
        if (mc.level == null) {
            setEnabled(false);
            return;
        }
        // If the menu is already showing, this returns before super.onEnable.
        if (mc.gui.screen() == Evolution.getInstance().getMenuScreen()) return;
        mc.gui.setScreen(Evolution.getInstance().getMenuScreen());
        super.onEnable();
    }

    @Override
    public boolean emitsToggleSound() {
        return false;
    }

    @Override
    public void setToggled(boolean enabled) {
        // Switching off while the menu is open and not already closing only starts the close. The
        // module stays enabled until render2d sees isFinish and toggles again.
        if (!enabled && Evolution.getInstance().getMenuScreen() != null
                && !Evolution.getInstance().getMenuScreen().isClosing()) {
            Evolution.getInstance().getMenuScreen().onClose();
            return;
        }
        super.setToggled(enabled);
    }

    @Override
    public void toggle() {
        // Turning off goes through setToggled, so the close path above is used.
        if (isEnabled()) {
            setToggled(false);
        } else {
            super.toggle();
        }
    }

    @Override
    public void onDisable() {
        super.onDisable();
    }

    @Override
    public void setKeyCode(int keyCode) {
        if (keyCode == -1) {
            return;
        }
        super.setKeyCode(keyCode);
    }

    @EventTarget(4)
    public void render2d(RenderHudEvent event) {
        int w = mc.getWindow().getGuiScaledWidth();
        int h = mc.getWindow().getGuiScaledHeight();
        var screenWidth = mc.getWindow().getScreenWidth();
        var screenHeight = mc.getWindow().getScreenHeight();

        // Scales raw window pixels to GUI units; for example, x 960 in a 1920-pixel-wide window
        // with a scaled width of 960 gives 480.
        var mouseX = (int) (mc.mouseHandler.xpos() * w / screenWidth);
        var mouseY = (int) (mc.mouseHandler.ypos() * h / screenHeight);
        var context = RenderContext.of(event.getContext(), mouseX, mouseY, event.getTickDelta());

        if (mc.gui.screen() != Evolution.getInstance().getMenuScreen()) {
            Evolution.getInstance().getMenuScreen().renderTop(context, EvoScreen.exactMouseX(mouseX),
                    EvoScreen.exactMouseY(mouseY));
        }

        if (Evolution.getInstance().getMenuScreen().isFinish()) toggle();
    }
}
