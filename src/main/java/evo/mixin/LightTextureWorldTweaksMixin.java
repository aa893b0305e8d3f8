/*
 * While WorldTweaks takes over Lighting, the lightmap update uses its Lighting value in place of
 * the game's brightness option.
 */
package evo.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import evo.systems.base.modules.impl.render.WorldTweaksModule;

import net.minecraft.client.renderer.LightTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Slice;

@Mixin(LightTexture.class)
public class LightTextureWorldTweaksMixin {
    @ModifyExpressionValue(method = "updateLightTexture",
            slice = @Slice(from = @At(value = "INVOKE", target = "Lnet/minecraft/client/Options;gamma()Lnet/minecraft/client/OptionInstance;")),
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/OptionInstance;get()Ljava/lang/Object;", ordinal = 0))
    private Object evo$lighting(Object gamma) {
        WorldTweaksModule module = WorldTweaksModule.INSTANCE;
        return module.isEnabled() && module.modeSetting.isEnable(0) ? (Object) (double) module.brightSetting.getCurrent() : gamma;
    }
}
