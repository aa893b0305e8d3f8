// Stand-in for the host's net.minecraft.client.renderer.GameRenderer: only what the mod calls (see README).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.state.GameRenderState;

/**
 * Owns the main render target, the camera and the per-frame render state. The stand-in host
 * resizes the main target with the window and fills the state each frame; nothing is drawn.
 */
public class GameRenderer {
    private static final int DEFAULT_WIDTH = 854;
    private static final int DEFAULT_HEIGHT = 480;

    public final GlobalSettingsUniform globalSettingsUniform = new GlobalSettingsUniform();
    public final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();
    private final Camera mainCamera = new Camera();
    private final GameRenderState gameRenderState = new GameRenderState();
    private TextureTarget mainRenderTarget;
    private int blurPasses;
    private final net.minecraft.client.gui.render.GuiRenderer guiRenderer = new net.minecraft.client.gui.render.GuiRenderer();

    /** Draws one frame; the stand-in draws nothing itself, the mod hooks its start and end. */
    public void render(DeltaTracker deltaTracker, boolean tick) {
    }

    public RenderTarget mainRenderTarget() {
        if (mainRenderTarget == null) {
            mainRenderTarget = new TextureTarget("Main", DEFAULT_WIDTH, DEFAULT_HEIGHT, true, GpuFormat.RGBA8_UNORM);
        }
        return mainRenderTarget;
    }

    public Camera mainCamera() {
        return mainCamera;
    }

    public GameRenderState gameRenderState() {
        return gameRenderState;
    }

    /** Runs the menu-background blur over the main target with the current Globals; the stand-in counts the passes. */
    public void processBlurEffect() {
        blurPasses++;
    }

    public int blurPasses() {
        return blurPasses;
    }
}
