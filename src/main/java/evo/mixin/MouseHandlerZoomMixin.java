/*
 * While zooming, the mouse turns the player more slowly by Zoom's Relative Sensitivity, and with
 * its Cinematic Camera through vanilla's smooth camera.
 */
package evo.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import evo.systems.base.modules.impl.misc.ZoomModule;

import net.minecraft.client.MouseHandler;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(MouseHandler.class)
public class MouseHandlerZoomMixin {
    @ModifyExpressionValue(method = "turnPlayer", at = @At(value = "FIELD", target = "Lnet/minecraft/client/Options;smoothCamera:Z"))
    private boolean evo$cinematicZoom(boolean smoothCamera) {
        return smoothCamera || ZoomModule.INSTANCE.isZooming && ZoomModule.INSTANCE.cinematicCamera.isEnabled();
    }

    @WrapOperation(method = "turnPlayer", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;turn(DD)V"))
    private void evo$relativeSensitivity(LocalPlayer player, double yRot, double xRot, Operation<Void> original) {
        double scale = ZoomModule.INSTANCE.sensitivityScale();
        original.call(player, yRot * scale, xRot * scale);
    }
}
