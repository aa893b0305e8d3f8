/*
 * Leaves vanilla's clouds out of the level frame while WorldTweaks' custom sky is drawn, unless its
 * Show Clouds keeps them.
 */
package evo.mixin;

import evo.render.sky.CustomSky;
import evo.systems.base.modules.impl.render.WorldTweaksModule;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public class LevelRendererCustomSkyMixin {
    @Inject(method = "addCloudsPass", at = @At("HEAD"), cancellable = true)
    private void evo$cloudsUnderCustomSky(CallbackInfo ci) {
        if (CustomSky.isCustomSkyActive() && !WorldTweaksModule.INSTANCE.showClouds.isEnabled()) {
            ci.cancel();
        }
    }
}
