/*
 * While the photo camera on a tripod is aimed, the mouse turns the mounted camera
 * (CameraController.consumeLook) instead of the player.
 */
package evo.mixin;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;

import evo.systems.photo.CameraController;

import net.minecraft.client.MouseHandler;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(MouseHandler.class)
public class CameraLookMixin {
    @WrapWithCondition(method = "turnPlayer", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;turn(DD)V"))
    private boolean evo$aimCamera(LocalPlayer player, double yRot, double xRot) {
        return !CameraController.getInstance().consumeLook(yRot, xRot);
    }
}
