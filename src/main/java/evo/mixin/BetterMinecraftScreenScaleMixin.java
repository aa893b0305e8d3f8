/*
 * The caller of BetterMinecraftScreenMixin's scale: brackets each container screen's drawing with
 * evo$pushGuiScale and evo$popGuiScale, and polls evo$finishClosing every tick, so the screen
 * scales open and, once its shrink has played, really closes.
 */
package evo.mixin;

import evo.access.GuiScaleAccess;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerScreen.class)
public abstract class BetterMinecraftScreenScaleMixin {
    @Inject(method = "extractRenderState", at = @At("HEAD"))
    private void evo$pushScale(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        ((GuiScaleAccess) this).evo$pushGuiScale(graphics);
    }

    @Inject(method = "extractRenderState", at = @At("RETURN"))
    private void evo$popScale(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        ((GuiScaleAccess) this).evo$popGuiScale(graphics);
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void evo$finishClosing(CallbackInfo ci) {
        ((GuiScaleAccess) this).evo$finishClosing();
    }
}
