/*
 * Hosts the FeatureSearch overlay in a screen that draws no content or background and keeps HUD
 * overlays visible. Keys, typed characters, clicks, drags, releases and scrolling all go to the
 * FeatureSearch singleton. Keys, characters and scrolling fall back to the base screen when the
 * search does not consume them. Removing the screen closes the search quietly.
 */
package evo.systems.client.screens.menu;

import evo.render.RenderContext;
import evo.systems.base.modules.hud.FeatureSearch;
import evo.systems.base.modules.impl.misc.InterfaceModule;
import evo.util.MouseUtil;
import evo.util.input.MouseButton;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.model.geom.builders.UVPair;

/// A bare screen hosting the [FeatureSearch] overlay. It draws nothing itself
/// and routes keyboard and mouse input to the search first.
public final class OverlayScreen extends EvoScreen {

    private OverlayScreen() {}

    /// Opens the overlay unless it is already showing.
    public static void show() {
        // Returns early so a second call does not replace the showing overlay with a new instance.
        if (mc.gui.screen() instanceof OverlayScreen) return;
        mc.gui.setScreen(new OverlayScreen());
    }

    /// Closes the overlay only if it is the current screen.
    public static void dismiss() {
        if (mc.gui.screen() instanceof OverlayScreen) mc.gui.setScreen(null);
    }

    public static boolean isActive() {
        return mc.gui.screen() instanceof OverlayScreen;
    }

    /// Draws nothing itself.
    @Override
    public void render(RenderContext ctx, float mouseX, float mouseY) {}

    // No background is drawn.
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {}

    @Override
    public boolean showsHudOverlays() {
        return true;
    }

    /// Esc is left to the search rather than closing the screen.
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        return FeatureSearch.getInstance().keyPressed(key, modifiers)
                || super.keyPressed(key, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        return FeatureSearch.getInstance().charTyped(codePoint)
                || super.charTyped(codePoint, modifiers);
    }

    @Override
    public void onMouseClicked(double mouseX, double mouseY, MouseButton button) {
        // Click coordinates are recomputed from MouseUtil at the HUD scale instead of taken from
        // the parameters, so the search receives HUD-scaled units.
        UVPair mouse = MouseUtil.getMouse(InterfaceModule.hudScale());
        FeatureSearch.getInstance().mouseClicked(mouse.u(), mouse.v(), button.getButtonIndex());
    }

    @Override
    public void onMouseDragged(double mouseX, double mouseY, MouseButton button,
                               double deltaX, double deltaY) {
        UVPair mouse = MouseUtil.getMouse(InterfaceModule.hudScale());
        // Only the scaled vertical position is passed on for a drag.
        FeatureSearch.getInstance().mouseDragged(mouse.v());
    }

    @Override
    public void onMouseReleased(double mouseX, double mouseY, MouseButton button) {
        // The release is forwarded whatever the button or position.
        FeatureSearch.getInstance().mouseReleased();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return FeatureSearch.getInstance().mouseScrolled(scrollY)
                || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void removed() {
        // Closes the search before the base removal runs, so it does not stay open once the screen
        // is gone.
        FeatureSearch.getInstance().closeQuietly();
        super.removed();
    }
}
