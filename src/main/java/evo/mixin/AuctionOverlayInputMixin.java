/*
 * Hands every click, scroll and key press on a container screen to the auction helper's planner
 * block first; input the block takes goes no further. Holding Shift makes a click on a step button
 * a large step.
 */
package evo.mixin;

import evo.systems.base.modules.impl.auction.AuctionOverlay;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractContainerScreen.class)
public abstract class AuctionOverlayInputMixin {
    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void evo$clickAuctionPlanner(MouseButtonEvent event, boolean isDoubleClick, CallbackInfoReturnable<Boolean> cir) {
        boolean shift = (event.modifiers() & GLFW.GLFW_MOD_SHIFT) != 0;
        if (AuctionOverlay.mouseClicked((AbstractContainerScreen<?>) (Object) this, event.x(), event.y(), event.button(), shift)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "mouseScrolled", at = @At("HEAD"), cancellable = true)
    private void evo$scrollAuctionPlanner(double mouseX, double mouseY, double scrollX, double scrollY, CallbackInfoReturnable<Boolean> cir) {
        if (AuctionOverlay.mouseScrolled((AbstractContainerScreen<?>) (Object) this, mouseX, mouseY, scrollY)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true)
    private void evo$typeAuctionNeed(KeyEvent event, CallbackInfoReturnable<Boolean> cir) {
        if (AuctionOverlay.keyPressed((AbstractContainerScreen<?>) (Object) this, event.key())) {
            cir.setReturnValue(true);
        }
    }
}
