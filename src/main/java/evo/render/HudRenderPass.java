/*
 * Draws one frame of the client overlay, but only after markResourcesReady has been called. render
 * brackets all work in a GlassBackdrop frame. When a player and level exist and the HUD is not
 * hidden, it runs the world, hand and view-model composites, then the blur, then opens the shape
 * and GUI batches. Inside those batches it fires the overlay and HUD events with one shared
 * EvoGraphics, and then drains the queued HUD text. After that it draws the vanilla screen
 * background, a container screen's sort button, eating order, auction helper and reissue cooldown,
 * any deferred EvoScreen content and the title menu. Each begin call is paired with its end call in
 * a finally block, so a throwing listener cannot leave a batch or the backdrop frame open.
 */
package evo.render;

import com.evo.eventapi.EventManager;

import evo.render.shader.GuiBatchRenderer;
import evo.render.shader.HandShaderTarget;
import evo.render.shader.ShapeRenderer;
import evo.render.shader.ViewModelGridPass;
import evo.render.shader.WorldShaderTarget;
import evo.systems.base.events.impl.other.RenderHudEvent;
import evo.systems.base.events.impl.other.RenderOverlayEvent;
import evo.systems.base.food.EatOrderOverlay;
import evo.systems.base.inventory.SortButton;
import evo.systems.base.modules.hud.HudTextQueue;
import evo.systems.base.modules.impl.auction.AuctionOverlay;
import evo.systems.base.modules.impl.misc.AutoReissueModule;
import evo.systems.client.MenuBackgroundManager;
import evo.systems.client.screens.menu.EvoScreen;
import evo.systems.client.screens.title.TitleMenuRenderer;
import evo.util.MinecraftAccess;
import evo.util.time.FrameClock;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

// Drives the in-game frame: the glass backdrop, HUD modules, overlays, deferred screens and the title menu.
public final class HudRenderPass implements MinecraftAccess {

    /**
     * Volatile so that a write from markResourcesReady on one thread is seen by render on another;
     * while it is false, render returns before touching any renderer.
     */
    private static volatile boolean resourcesReady;

    private HudRenderPass() {
    }

    /**
     * The flag only ever goes from false to true; nothing here resets it.
     */
    public static void markResourcesReady() {
        resourcesReady = true;
    }

    public static boolean resourcesReady() {
        return resourcesReady;
    }

    public static void render(DeltaTracker delta) {
        // Once a frame, the clock that every tween and spring reads.
        FrameClock.advance();
        if (!resourcesReady) {
            return;
        }
        // The same partial tick value goes to both events, so overlay and HUD listeners
        // interpolate against one instant.
        float partialTick = delta.getGameTimeDeltaPartialTick(false);

        // Paired with endFrame in the outer finally, so the backdrop frame closes even if any
        // later step throws.
        GlassBackdrop.beginFrame();
        try {
            // Only the HUD block depends on this check; the vanilla screen, deferred screen and
            // title menu below still run in menus or with the HUD hidden.
            if (mc.player != null && mc.level != null && !mc.gui.hud.isHidden()) {
                GuiRenderState guiState = mc.gameRenderer.gameRenderState().guiRenderState;
                // The three composites run in this fixed order, all ahead of the blur and the GUI
                // batches.
                WorldShaderTarget.composite();
                HandShaderTarget.compositeHand();
                ViewModelGridPass.composite();
                // Backdrop blur first, before any GUI shapes are drawn.
                ShapeRenderer.blurProgram.draw();
                // Opened shape batch first, then GUI batch; the finally closes them in reverse
                // order.
                ShapeRenderer.beginGui();
                GuiBatchRenderer.begin();
                try {
                    // One EvoGraphics over the frame's GuiRenderState is shared by both events,
                    // and the overlay event is always fired before the HUD event.
                    EvoGraphics graphics = new EvoGraphics(guiState);
                    EventManager.call(new RenderOverlayEvent(graphics, partialTick));
                    EventManager.call(new RenderHudEvent(graphics, partialTick));
                } finally {
                    GuiBatchRenderer.end();
                    ShapeRenderer.endGui();
                }
                HudTextQueue.drain();
            }
            // Runs whether or not the HUD block above ran.
            MenuBackgroundManager.renderVanillaScreen();
            SortButton.render();
            EatOrderOverlay.render();
            AuctionOverlay.render();
            AutoReissueModule.INSTANCE.renderOverlay();
            // Only screens that are EvoScreen instances get the deferred pass; other screens skip
            // it.
            if (mc.gui.screen() instanceof EvoScreen evoScreen) {
                evoScreen.renderDeferred();
            }
            // The title menu is drawn last.
            TitleMenuRenderer.render();
        } finally {
            GlassBackdrop.endFrame();
        }
    }
}
