/*
 * Drops a lightning bolt as the client level adds it while WorldTweaks forces a weather other than
 * Thunder, so no bolt strikes under a forced clear sky or rain.
 */
package evo.mixin;

import evo.systems.base.modules.impl.render.WorldTweaksModule;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientLevel.class)
public class ClientLevelLightningMixin {
    @Inject(method = "addEntity", at = @At("HEAD"), cancellable = true)
    private void evo$dropLightning(Entity entity, CallbackInfo ci) {
        if (entity instanceof LightningBolt && WorldTweaksModule.INSTANCE.suppressesLightning()) {
            ci.cancel();
        }
    }
}
