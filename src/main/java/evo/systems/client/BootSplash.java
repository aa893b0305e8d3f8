/*
 * The boot splash covers the game while its resources load. While the loading overlay is shown,
 * draw puts the splash in place of the overlay's own drawing, once BootSplashPipeline has been
 * prepared: the backdrop over the window in the palette texture and the white logo in the middle,
 * both as SplashQuadState quads through the BACKDROP pipeline. As the overlay fades out, the
 * backdrop fades with it and the logo settles on the title menu's brand tile, where the menu draws
 * its own logo. The title menu asks holdsMenu to know whether the splash still covers it, so that
 * its intro only starts once the loading overlay has gone.
 */
package evo.systems.client;

import evo.mixin.DrawContextAccessor;
import evo.render.SplashQuadState;
import evo.render.anim.EasingCurve;
import evo.systems.client.screens.title.TitleMenuLayout;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

public final class BootSplash {

    /**
     * The loading overlay holds for this long once the reload is done, then fades out over the
     * same time; the splash fades and settles during the fade.
     */
    private static final float FADE_MILLIS = 1000F;
    /** The logo's side in the middle of the window, as a share of the window's smaller side. */
    private static final float LOGO_RATIO = 0.25F;
    private static final int WHITE = 0xFFFFFF;
    private static final int OPAQUE = 255;

    private BootSplash() {
    }

    /**
     * True while the loading overlay is still shown over the screen.
     */
    public static boolean holdsMenu() {
        return Minecraft.getInstance().getOverlay() != null;
    }

    /**
     * True when the splash draws in place of the loading overlay, that is once its pipeline,
     * logo and palette are prepared; false leaves the overlay its own drawing.
     */
    public static boolean shown() {
        return BootSplashPipeline.prepare();
    }

    /**
     * Draws the splash for one frame of the loading overlay, whose fade out started at
     * fadeOutStart (in Util.getMillis time, -1 while the resources still load), and answers
     * whether it drew. The logo heads for the brand tile only while the title menu lays out the
     * open screen; otherwise it stays in the middle and fades with the backdrop.
     */
    public static boolean draw(GuiGraphicsExtractor graphics, long fadeOutStart) {
        if (!shown()) {
            return false;
        }
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        float fade = fadeOutStart < 0L ? 0F
                : Mth.clamp((Util.getMillis() - fadeOutStart) / FADE_MILLIS - 1F, 0F, 1F);
        GuiRenderState state = ((DrawContextAccessor) graphics).getState();
        state.submitGuiElement(SplashQuadState.of(BootSplashPipeline.BACKDROP, BootSplashPipeline.palette(),
                0F, 0F, width, height, 0F, 0F, 1F, 1F, ARGB.color(Math.round((1F - fade) * OPAQUE), WHITE)));

        float x = width * 0.5F;
        float y = height * 0.5F;
        float size = Math.min(width, height) * LOGO_RATIO;
        int alpha = Math.round((1F - fade) * OPAQUE);
        Screen screen = Minecraft.getInstance().gui.screen();
        TitleMenuLayout layout = TitleMenuLayout.INSTANCE;
        if (screen != null && layout.matches(screen)) {
            float settle = EasingCurve.BAKEK_SIZE.ease(fade, 0F, 1F, 1F);
            x = Mth.lerp(settle, x, layout.brandLogoCenterX());
            y = Mth.lerp(settle, y, layout.brandLogoCenterY());
            size = Mth.lerp(settle, size, layout.brandLogoSize());
            alpha = OPAQUE;
        }
        float half = size * 0.5F;
        state.submitGuiElement(SplashQuadState.of(BootSplashPipeline.BACKDROP, BootSplashPipeline.logo(),
                x - half, y - half, x + half, y + half, 0F, 0F, 1F, 1F, ARGB.color(alpha, WHITE)));
        return true;
    }
}
