/*
 * Draws the storage tracker's glow over each container slot once the slot's stack is drawn.
 */
package evo.mixin;

import evo.systems.base.modules.impl.misc.StorageTrackerModule;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerScreen.class)
public abstract class StorageSlotGlowMixin {
    @Inject(method = "extractSlot", at = @At("TAIL"))
    private void evo$glowTrackedSlot(GuiGraphicsExtractor graphics, Slot slot, int mouseX, int mouseY, CallbackInfo ci) {
        StorageTrackerModule.INSTANCE.renderSlotHighlight(graphics, slot, mouseX, mouseY);
    }
}
