// Stand-in for the host's net.fabricmc.fabric.api.event.player.AttackEntityCallback: fired by the stand-in host when the player attacks.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

@FunctionalInterface
public interface AttackEntityCallback {
    Event<AttackEntityCallback> EVENT = Event.create(AttackEntityCallback.class, handlers -> (player, world, hand, entity, hit) -> {
        for (AttackEntityCallback handler : handlers) {
            InteractionResult result = handler.interact(player, world, hand, entity, hit);
            if (result != InteractionResult.PASS) return result;
        }
        return InteractionResult.PASS;
    });

    InteractionResult interact(Player player, Level world, InteractionHand hand, Entity entity, EntityHitResult hitResult);
}
