/*
 * Fires a WindowResizeEvent through EventManager after every window resize. The event carries no
 * width or height, so the new size is not passed along with it.
 */
package evo.mixin;

import com.evo.eventapi.EventManager;
import com.mojang.blaze3d.platform.Window;

import evo.systems.base.events.impl.other.WindowResizeEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Window.class)
public class WindowResizeMixin {
    @Inject(method = "onResize", at = @At("TAIL"))
    private void onWindowSizeChanged(long window, int width, int height, CallbackInfo ci) {
        // TAIL means the event fires only after vanilla's onResize body has finished.
        EventManager.call(new WindowResizeEvent());
    }
}
