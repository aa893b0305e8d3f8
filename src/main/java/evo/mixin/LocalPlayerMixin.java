/*
 * Fires a PlayerTickEvent at the start of every local player tick, and a CloseScreenEvent when
 * the player closes a container, while the container's menu is still open.
 */
package evo.mixin;

import com.evo.eventapi.EventManager;

import evo.systems.base.events.impl.other.CloseScreenEvent;
import evo.systems.base.events.impl.other.PlayerTickEvent;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LocalPlayer.class)
public class LocalPlayerMixin {
    @Inject(method = "tick", at = @At("HEAD"))
    private void evo$onTick(CallbackInfo ci) {
        EventManager.call(new PlayerTickEvent());
    }

    @Inject(method = "closeContainer", at = @At("HEAD"))
    private void evo$onCloseContainer(CallbackInfo ci) {
        EventManager.call(new CloseScreenEvent());
    }
}
