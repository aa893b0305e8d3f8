/*
 * Puts the boot splash in place of the loading overlay's own drawing: the splash is drawn where the
 * overlay fills its backdrop (after the screen it fades out over), and the overlay's logo and
 * progress bar are left out while the splash is shown. When the splash could not be prepared, the
 * overlay draws itself.
 */
package evo.mixin;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import evo.systems.client.BootSplash;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(LoadingOverlay.class)
public class LoadingOverlayBootSplashMixin {
    @Shadow
    private long fadeOutStart;

    @WrapWithCondition(method = "extractRenderState", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;fill(IIIII)V"))
    private boolean evo$splash(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, int color) {
        return !BootSplash.draw(graphics, fadeOutStart);
    }

    @WrapWithCondition(method = "extractRenderState", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;blit(Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lnet/minecraft/resources/Identifier;IIFFIIIIIII)V"))
    private boolean evo$hideLogo(GuiGraphicsExtractor graphics, RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
                                 int width, int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight, int color) {
        return !BootSplash.shown();
    }

    @WrapWithCondition(method = "extractRenderState", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/screens/LoadingOverlay;drawProgressBar(Lnet/minecraft/client/gui/GuiGraphicsExtractor;IIIIF)V"))
    private boolean evo$hideProgress(LoadingOverlay overlay, GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, float fade) {
        return !BootSplash.shown();
    }
}
