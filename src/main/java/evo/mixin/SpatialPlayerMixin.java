/*
 * Holds the local player's render state back from the level's entity pass while the spatial GUI
 * blurs the world behind its panel; the spatial GUI draws it after the blur.
 */
package evo.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import evo.systems.spatial.SpatialGuiManager;
import evo.systems.spatial.SpatialGuiState;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntityRenderDispatcher.class)
public class SpatialPlayerMixin {
    @Inject(method = "submit", at = @At("HEAD"), cancellable = true)
    private void evo$deferPlayer(EntityRenderState state, CameraRenderState camera, double x, double y, double z, PoseStack poseStack,
                                 SubmitNodeCollector collector, CallbackInfo ci) {
        SpatialGuiManager manager = SpatialGuiState.renderer();
        if (manager != null && manager.defersPlayer(state)) ci.cancel();
    }
}
