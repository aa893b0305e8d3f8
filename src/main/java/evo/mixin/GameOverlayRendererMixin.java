/*
 * Hides the fire screen effect while NoRenderModule's remove-fire option is on.
 */
package evo.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import evo.systems.base.modules.impl.misc.NoRenderModule;

import net.minecraft.client.renderer.ScreenEffectRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ScreenEffectRenderer.class)
public class GameOverlayRendererMixin {
    @Inject(method = "submitFire", at = @At("HEAD"), cancellable = true)
    private static void removeFireOverlay(PoseStack matrices, SubmitNodeCollector collector, TextureAtlasSprite sprite, CallbackInfo callbackInfo) {
        // Cancelling at HEAD skips the whole fire overlay submit for that frame, while other
        // screen effects handled by the renderer still run.
        if (NoRenderModule.INSTANCE.isRemoveFire()) callbackInfo.cancel();
    }
}
