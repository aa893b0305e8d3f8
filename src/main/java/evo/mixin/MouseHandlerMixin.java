/*
 * Fires a MouseButtonEvent for every mouse button press and release, and a ScrollEvent for every
 * wheel turn, before vanilla handles them. A listener that cancels the ScrollEvent keeps the turn
 * from vanilla (hotbar scrolling, zoom); otherwise a turn that changes the zoom keeps the hotbar
 * still.
 */
package evo.mixin;

import com.evo.eventapi.EventManager;

import evo.systems.base.events.impl.input.MouseButtonEvent;
import evo.systems.base.events.impl.input.ScrollEvent;
import evo.systems.base.modules.impl.misc.ZoomModule;

import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.MouseButtonInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public class MouseHandlerMixin {
    @Inject(method = "onButton", at = @At("HEAD"))
    private void evo$onButton(long window, MouseButtonInfo info, int action, CallbackInfo ci) {
        EventManager.call(new MouseButtonEvent(info.button(), action));
    }

    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void evo$onScroll(long window, double horizontal, double vertical, CallbackInfo ci) {
        ScrollEvent event = new ScrollEvent(vertical);
        EventManager.call(event);
        if (event.isCancelled() || ZoomModule.INSTANCE.handleScroll(vertical)) ci.cancel();
    }
}
