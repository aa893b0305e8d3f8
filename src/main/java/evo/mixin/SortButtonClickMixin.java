/*
 * Hands every click on a container screen to the sort button first; a click the button takes goes
 * no further. Holding Shift sorts the player's own inventory from a container screen, as the
 * button's tooltip tells.
 */
package evo.mixin;

import evo.systems.base.inventory.SortButton;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractContainerScreen.class)
public abstract class SortButtonClickMixin {
    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void evo$clickSortButton(MouseButtonEvent event, boolean isDoubleClick, CallbackInfoReturnable<Boolean> cir) {
        boolean shift = (event.modifiers() & GLFW.GLFW_MOD_SHIFT) != 0;
        if (SortButton.click((AbstractContainerScreen<?>) (Object) this, event.x(), event.y(), event.button(), shift)) {
            cir.setReturnValue(true);
        }
    }
}
