/*
 * Starts ViewModelModule's frame with the hands' projection, as the hand pass hands it to the GPU
 * and before any hand is drawn, so the module projects the hands it moves with the same matrix.
 */
package evo.mixin;

import evo.systems.base.modules.impl.render.ViewModelModule;

import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(GameRenderer.class)
public abstract class ViewModelFrameMixin {
    @ModifyArg(method = "renderItemInHand", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/ProjectionMatrixBuffer;getBuffer(Lorg/joml/Matrix4f;)Lcom/mojang/blaze3d/buffers/GpuBufferSlice;"))
    private Matrix4f evo$beginHandFrame(Matrix4f projection) {
        ViewModelModule.INSTANCE.beginFrame(projection);
        return projection;
    }
}
