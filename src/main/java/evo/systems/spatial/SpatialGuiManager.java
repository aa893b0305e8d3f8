/*
 * Runs the spatial GUI. Each client tick it watches the open screen: when the module is on and its
 * settings select that kind of screen (inventory, other containers, pause menu, any other screen),
 * it copies the settings into SpatialGui.config, takes the screen over and starts the open
 * animation; when the screen goes away it plays the close animation, if enabled, before letting go.
 * Each frame it feeds the animation the cursor position and the recipe-book zoom and, when asked,
 * runs the world blur. The owned screen is drawn scaled about its centre by the open style's
 * entrance scale. skipWindowOverride is raised by overlays that must be laid out against the
 * real window while a panel is up.
 */
package evo.systems.spatial;

import evo.systems.base.modules.impl.render.SpatialGUIModule;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;

import org.joml.Matrix3x2fStack;

public class SpatialGuiManager {
    public static boolean skipWindowOverride;

    private final InventoryRenderer inventoryRenderer = new InventoryRenderer();
    private final SpatialOpenAnimation animation = new SpatialOpenAnimation();
    private Screen owned;

    void register() {
        ClientTickEvents.END_CLIENT_TICK.register(this::tick);
        LevelRenderEvents.END_MAIN.register(context -> frame(Minecraft.getInstance()));
    }

    public InventoryRenderer getInventoryRenderer() {
        return inventoryRenderer;
    }

    public boolean owns(Screen screen) {
        return screen != null && screen == owned;
    }

    private void tick(Minecraft mc) {
        Screen screen = mc.gui.screen();
        if (owned != null && screen != owned && !animation.isClosing()) {
            if (SpatialGUIModule.INSTANCE.closeAnimationEnabled()) {
                animation.beginClose();
            } else {
                owned = null;
            }
        }
        if (animation.closeFinished()) {
            animation.finishClose();
            owned = null;
        }
        if (owned != null || screen == null || mc.level == null || !SpatialGUIModule.INSTANCE.isEnabled()) {
            return;
        }
        SpatialGUIModule.INSTANCE.applyTo(SpatialGui.config);
        if (selects(SpatialGui.config, screen)) {
            owned = screen;
            inventoryRenderer.setRecipeBookOpen(false);
            animation.beginOpen();
            animation.snapRecipeScale(inventoryRenderer.targetScale());
        }
    }

    private void frame(Minecraft mc) {
        if (owned == null) {
            return;
        }
        float width = mc.getWindow().getScreenWidth();
        float height = mc.getWindow().getScreenHeight();
        float pointerX = width > 0 ? (float) (mc.mouseHandler.xpos() / width) : Float.NaN;
        float pointerY = height > 0 ? (float) (mc.mouseHandler.ypos() / height) : Float.NaN;
        animation.update(pointerX, pointerY, inventoryRenderer.targetScale());
        if (SpatialGui.config.blurWorldBackground) {
            SpatialBlurState.applyBlur(SpatialGui.config.worldBlurStrength);
        }
    }

    /** Draws the screen through draw; the owned one grows in with the open style's entrance scale. */
    public void extractScreen(Screen screen, GuiGraphicsExtractor graphics, Runnable draw) {
        float scale = animation.styleScale();
        if (screen != owned || scale == 1f) {
            draw.run();
            return;
        }
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        pose.translate(screen.width / 2f, screen.height / 2f).scale(scale).translate(-screen.width / 2f, -screen.height / 2f);
        try {
            draw.run();
        } finally {
            pose.popMatrix();
        }
    }

    private static boolean selects(SpatialGuiConfig config, Screen screen) {
        if (screen instanceof InventoryScreen) return config.inventory;
        if (screen instanceof AbstractContainerScreen<?>) return config.containers;
        if (screen instanceof PauseScreen) return config.pauseScreen;
        return config.allScreens;
    }

    /** Panel state of the inventory screen; an open recipe book zooms the panel out to fit it. */
    public static class InventoryRenderer {
        private static final float RECIPE_BOOK_SCALE = 0.8f;
        private boolean recipeBookOpen;

        public void setRecipeBookOpen(boolean recipeBookOpen) {
            this.recipeBookOpen = recipeBookOpen;
        }

        float targetScale() {
            return recipeBookOpen ? RECIPE_BOOK_SCALE : 1f;
        }
    }
}
