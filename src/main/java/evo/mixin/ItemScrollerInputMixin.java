/*
 * Hands a container screen's scrolls, clicks, drags and releases to ItemScroller. A scroll over a
 * slot or a Shift click that ItemScroller takes goes no further; a drag it owns is not handed on
 * either. A release always ends its drag and still reaches the screen.
 */
package evo.mixin;

import evo.systems.base.modules.impl.misc.ItemScrollerModule;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractContainerScreen.class)
public abstract class ItemScrollerInputMixin {
    @Inject(method = "mouseScrolled", at = @At("HEAD"), cancellable = true)
    private void evo$scrollItems(double mouseX, double mouseY, double scrollX, double scrollY, CallbackInfoReturnable<Boolean> cir) {
        if (ItemScrollerModule.INSTANCE.onScroll((AbstractContainerScreen<?>) (Object) this, mouseX, mouseY, scrollY)) {
            cir.setReturnValue(true);
        }
    }

    // A drag move is started with Shift held, as the Drag Move setting tells.
    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void evo$startItemDrag(MouseButtonEvent event, boolean isDoubleClick, CallbackInfoReturnable<Boolean> cir) {
        boolean shift = (event.modifiers() & GLFW.GLFW_MOD_SHIFT) != 0;
        if (shift && ItemScrollerModule.INSTANCE.onDragStart((AbstractContainerScreen<?>) (Object) this, event.x(), event.y(), event.button(), true)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "mouseDragged", at = @At("HEAD"), cancellable = true)
    private void evo$dragItems(MouseButtonEvent event, double dragX, double dragY, CallbackInfoReturnable<Boolean> cir) {
        if (ItemScrollerModule.INSTANCE.onDrag((AbstractContainerScreen<?>) (Object) this, event.x(), event.y())) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "mouseReleased", at = @At("HEAD"))
    private void evo$endItemDrag(MouseButtonEvent event, CallbackInfoReturnable<Boolean> cir) {
        ItemScrollerModule.INSTANCE.endDrag();
    }
}
