/*
 * Leaves the sky and the clouds out of the level frame while the showcase flight hides them.
 */
package evo.mixin;

import evo.systems.base.modules.impl.builders.ShowcaseModule;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public class LevelRendererShowcaseMixin {
    @Inject(method = "addSkyPass", at = @At("HEAD"), cancellable = true)
    private void evo$hideSky(CallbackInfo ci) {
        if (ShowcaseModule.INSTANCE.hidesSky()) {
            ci.cancel();
        }
    }

    @Inject(method = "addCloudsPass", at = @At("HEAD"), cancellable = true)
    private void evo$hideClouds(CallbackInfo ci) {
        if (ShowcaseModule.INSTANCE.hidesClouds()) {
            ci.cancel();
        }
    }
}
