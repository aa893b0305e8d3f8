/*
 * Moves the camera to the view the spatial GUI gives for the frame (gliding to the panel's view
 * and back after the close) at the end of every alignWithEntity call, and counts it as detached
 * meanwhile so the player is drawn beside the panel; otherwise vanilla's view stays.
 */
package evo.mixin;

import evo.systems.spatial.CameraSnapshot;
import evo.systems.spatial.SpatialGuiManager;
import evo.systems.spatial.SpatialGuiState;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Camera.class)
public abstract class SpatialCameraMixin {

    @Shadow
    protected abstract void setPosition(Vec3 position);

    @Shadow
    protected abstract void setRotation(float yRot, float xRot);

    @Inject(method = "alignWithEntity", at = @At("TAIL"))
    private void evo$spatialView(float partialTick, CallbackInfo ci) {
        SpatialGuiManager manager = SpatialGuiState.renderer();
        if (manager == null) {
            return;
        }
        Camera camera = (Camera) (Object) this;
        CameraSnapshot view = manager.cameraView(new CameraSnapshot(camera.position(), camera.yRot(), camera.xRot()));
        if (view == null) {
            return;
        }
        setPosition(view.pos());
        setRotation(view.yaw(), view.pitch());
    }

    @Inject(method = "isDetached", at = @At("RETURN"), cancellable = true)
    private void evo$spatialShowPlayer(CallbackInfoReturnable<Boolean> cir) {
        SpatialGuiManager manager = SpatialGuiState.renderer();
        if (manager != null && manager.movesCamera()) {
            cir.setReturnValue(true);
        }
    }
}
