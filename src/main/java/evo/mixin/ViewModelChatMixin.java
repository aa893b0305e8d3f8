/*
 * Hands the chat screen's mouse to ViewModelModule, which moves and resizes the first-person hands
 * while chat is open: a click picks a hand, a drag moves it, a release ends the drag and a scroll
 * resizes it. Input the module takes goes no further. Vanilla's chat screen has no drag or release
 * of its own, so those two are added here over the screen's.
 */
package evo.mixin;

import evo.systems.base.modules.impl.render.ViewModelModule;

import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChatScreen.class)
public abstract class ViewModelChatMixin extends Screen {
    protected ViewModelChatMixin(Component title) {
        super(title);
    }

    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void evo$pickHand(MouseButtonEvent event, boolean isDoubleClick, CallbackInfoReturnable<Boolean> cir) {
        if (ViewModelModule.INSTANCE.click(event, width, height)) cir.setReturnValue(true);
    }

    @Inject(method = "mouseScrolled", at = @At("HEAD"), cancellable = true)
    private void evo$resizeHand(double mouseX, double mouseY, double scrollX, double scrollY, CallbackInfoReturnable<Boolean> cir) {
        if (ViewModelModule.INSTANCE.scroll(scrollY)) cir.setReturnValue(true);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return ViewModelModule.INSTANCE.drag(event, height) || super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return ViewModelModule.INSTANCE.release(event) || super.mouseReleased(event);
    }
}
