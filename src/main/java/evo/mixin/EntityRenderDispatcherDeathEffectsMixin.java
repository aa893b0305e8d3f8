/*
 * Leaves out of the frame a dying body that DeathEffects replaces with its own effect.
 */
package evo.mixin;

import evo.systems.base.modules.impl.render.DeathEffectsModule;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityRenderDispatcher.class)
public class EntityRenderDispatcherDeathEffectsMixin {
    @Inject(method = "shouldRender", at = @At("HEAD"), cancellable = true)
    private void evo$hideDyingBody(Entity entity, Frustum frustum, double camX, double camY, double camZ, CallbackInfoReturnable<Boolean> cir) {
        if (DeathEffectsModule.INSTANCE.shouldHideEntity(entity.getId())) {
            cir.setReturnValue(false);
        }
    }
}
