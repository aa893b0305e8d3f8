/*
 * Fires an EntityActionEvent around every attack the local player makes: PRE before the attack
 * is sent and POST once vanilla has handled it, both with the attacked entity as the target.
 */
package evo.mixin;

import com.evo.eventapi.EventManager;

import evo.systems.base.events.impl.entity.EntityActionEvent;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MultiPlayerGameMode.class)
public class MultiPlayerGameModeMixin {
    @Inject(method = "attack", at = @At("HEAD"))
    private void evo$beforeAttack(Player player, Entity target, CallbackInfo ci) {
        EventManager.call(new EntityActionEvent(EntityActionEvent.Action.PRE, target));
    }

    @Inject(method = "attack", at = @At("TAIL"))
    private void evo$afterAttack(Player player, Entity target, CallbackInfo ci) {
        EventManager.call(new EntityActionEvent(EntityActionEvent.Action.POST, target));
    }
}
