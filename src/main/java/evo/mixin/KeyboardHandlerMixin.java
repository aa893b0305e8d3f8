/*
 * Fires a KeyEvent through EventManager for every key press, repeat and release the window
 * reports, before vanilla handles it. Listeners decide for themselves whether a screen is open.
 */
package evo.mixin;

import com.evo.eventapi.EventManager;

import evo.systems.base.events.impl.input.KeyEvent;

import net.minecraft.client.KeyboardHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardHandler.class)
public class KeyboardHandlerMixin {
    @Inject(method = "keyPress", at = @At("HEAD"))
    private void evo$onKey(long window, int action, net.minecraft.client.input.KeyEvent key, CallbackInfo ci) {
        EventManager.call(new KeyEvent(key.key(), action));
    }
}
