/*
 * Optimization's Item LOD: a dropped item farther from the camera than the Item LOD distance is
 * submitted with only its front and back faces, its thin side strips left out (QuadFlattener).
 */
package evo.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import evo.render.QuadFlattener;
import evo.systems.base.modules.impl.render.OptimizationModule;

import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.ItemEntityRenderer;
import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.resources.model.geometry.BakedQuad;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemEntityRenderer.class)
public class ItemEntityRendererLodMixin {
    @Inject(method = "submit(Lnet/minecraft/client/renderer/entity/state/ItemEntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V", at = @At("HEAD"))
    private void evo$itemLod(ItemEntityRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera,
                             CallbackInfo ci) {
        OptimizationModule lod = OptimizationModule.INSTANCE;
        if (!lod.itemLodActive() || state.distanceToCameraSq <= lod.itemLodDistanceSq()) {
            return;
        }
        // The state is extracted anew each frame, so its quad lists may be cut down in place.
        ItemStackRenderStateAccessor item = (ItemStackRenderStateAccessor) state.item;
        for (int i = 0; i < item.evo$getActiveLayerCount(); i++) {
            List<BakedQuad> quads = item.evo$getLayers()[i].prepareQuadList();
            List<BakedQuad> faces = QuadFlattener.flatten(quads);
            if (faces != quads) {
                quads.clear();
                quads.addAll(faces);
            }
        }
    }
}
