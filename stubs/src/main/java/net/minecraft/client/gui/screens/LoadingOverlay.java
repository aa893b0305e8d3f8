// Stand-in for the host's net.minecraft.client.gui.screens.LoadingOverlay: only what the mod calls (see README).
package net.minecraft.client.gui.screens;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ReloadInstance;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

/**
 * Covers the window while a resource reload runs: its backdrop, the studio logo and the progress bar. Once the reload
 * is done it reports the outcome and re-inits the screen; a second later it fades out over a second, drawing the
 * screen under it, and then removes itself.
 */
public class LoadingOverlay extends Overlay {
    private static final int BRAND_BACKGROUND = 0xEF323D;
    private static final Identifier MOJANG_STUDIOS_LOGO_LOCATION = Identifier.withDefaultNamespace("textures/gui/title/mojangstudios.png");
    private final Minecraft minecraft;
    private final ReloadInstance reload;
    private final Consumer<Optional<Throwable>> onFinish;
    private float currentProgress;
    private long fadeOutStart = -1L;

    public LoadingOverlay(Minecraft minecraft, ReloadInstance reload, Consumer<Optional<Throwable>> onFinish) {
        this.minecraft = minecraft;
        this.reload = reload;
        this.onFinish = onFinish;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        float fadeOutAnim = fadeOutStart > -1L ? (Util.getMillis() - fadeOutStart) / 1000.0F : -1.0F;
        float alpha = 1.0F;
        if (fadeOutAnim >= 1.0F) {
            Screen screen = minecraft.gui.screen();
            if (screen != null) screen.extractRenderState(graphics, 0, 0, a);
            alpha = 1.0F - Mth.clamp(fadeOutAnim - 1.0F, 0.0F, 1.0F);
            graphics.nextStratum();
        }
        graphics.fill(0, 0, width, height, ARGB.color(Mth.ceil(alpha * 255.0F), BRAND_BACKGROUND));
        int logoHeight = (int) (Math.min(width * 0.75, height) * 0.25);
        graphics.blit(RenderPipelines.GUI_TEXTURED, MOJANG_STUDIOS_LOGO_LOCATION, width / 2 - logoHeight * 2, height / 2 - logoHeight / 2,
                0.0F, 0.0F, logoHeight * 4, logoHeight, 120, 60, 120, 120, ARGB.color(Mth.ceil(alpha * 255.0F), 0xFFFFFF));
        currentProgress = Mth.clamp(currentProgress * 0.95F + reload.getActualProgress() * 0.050000012F, 0.0F, 1.0F);
        int barY = (int) (height * 0.8325);
        if (fadeOutAnim < 1.0F) {
            drawProgressBar(graphics, width / 2 - logoHeight * 2, barY - 5, width / 2 + logoHeight * 2, barY + 5, 1.0F - Mth.clamp(fadeOutAnim, 0.0F, 1.0F));
        }
        if (fadeOutAnim >= 2.0F) minecraft.setOverlay(null);
        if (fadeOutStart == -1L && reload.isDone()) {
            try {
                reload.checkExceptions();
                onFinish.accept(Optional.empty());
            } catch (Throwable failure) {
                onFinish.accept(Optional.of(failure));
            }
            fadeOutStart = Util.getMillis();
            Screen screen = minecraft.gui.screen();
            if (screen != null) screen.init(width, height);
        }
    }

    /** The bar's frame and its filled part, at the progress so far. */
    private void drawProgressBar(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, float fade) {
        int color = ARGB.color(Math.round(fade * 255.0F), 0xFFFFFF);
        graphics.fill(x0, y0, x1, y1, color);
        graphics.fill(x0 + 2, y0 + 2, x0 + 2 + Mth.ceil((x1 - x0 - 4) * currentProgress), y1 - 2, color);
    }
}
