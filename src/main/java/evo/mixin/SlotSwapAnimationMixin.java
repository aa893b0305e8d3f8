/*
 * Lets the item swap animation draw a container screen's slots. Each frame it first updates the
 * animator with the mouse and the image's top left corner; a slot or carried stack that flights
 * are still landing on is drawn by the animator, less the amount in flight, and the flights are
 * drawn after the slots, in the image's own space.
 */
package evo.mixin;

import evo.systems.base.modules.impl.bettermc.SlotSwapAnimator;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerScreen.class)
public abstract class SlotSwapAnimationMixin {
    @Shadow @Final protected AbstractContainerMenu menu;
    @Shadow protected int imageWidth;
    @Shadow protected int leftPos;
    @Shadow protected int topPos;

    @Inject(method = "extractContents", at = @At("HEAD"))
    private void evo$updateSwaps(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        SlotSwapAnimator.INSTANCE.update((AbstractContainerScreen<?>) (Object) this, mouseX, mouseY, leftPos, topPos);
    }

    @Inject(method = "extractSlot", at = @At("HEAD"), cancellable = true)
    private void evo$extractPendingSlot(GuiGraphicsExtractor graphics, Slot slot, int mouseX, int mouseY, CallbackInfo ci) {
        if (SlotSwapAnimator.INSTANCE.extractPendingSlot(graphics, slot, imageWidth)) {
            ci.cancel();
        }
    }

    @Inject(method = "extractSlots", at = @At("TAIL"))
    private void evo$extractFlights(GuiGraphicsExtractor graphics, int mouseX, int mouseY, CallbackInfo ci) {
        SlotSwapAnimator.INSTANCE.render(graphics);
    }

    @Inject(method = "extractCarriedItem", at = @At("HEAD"), cancellable = true)
    private void evo$extractPendingCarried(GuiGraphicsExtractor graphics, int mouseX, int mouseY, CallbackInfo ci) {
        if (SlotSwapAnimator.INSTANCE.extractPendingCarried(graphics, menu.getCarried(), mouseX, mouseY)) {
            ci.cancel();
        }
    }
}
