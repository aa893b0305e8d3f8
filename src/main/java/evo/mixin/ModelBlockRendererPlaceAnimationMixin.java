/*
 * Leaves out of the block model pass each block whose place animation draws a moving copy of it.
 */
package evo.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import evo.systems.base.animations.BlockAnimationManager;

import java.util.List;

import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ModelBlockRenderer.class)
public class ModelBlockRendererPlaceAnimationMixin {
    @Inject(method = "tesselateBlock", at = @At("HEAD"), cancellable = true)
    private void evo$hideAnimated(BlockAndTintGetter level, List<BlockStateModelPart> parts, BlockState state, BlockPos pos,
                                  PoseStack poseStack, VertexConsumer buffer, boolean cull, int overlay, CallbackInfo ci) {
        if (BlockAnimationManager.isHidden(pos)) {
            ci.cancel();
        }
    }
}
