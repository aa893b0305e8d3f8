/*
 * Moves the camera to the viewpoint PhotoModeFlag picks for the frame (a pending photo's, or the
 * mounted camera's while aiming) at the end of every alignWithEntity call; with none, vanilla's
 * view stays.
 */
package evo.mixin;

import evo.systems.photo.PhotoModeFlag;
import evo.systems.photo.Viewpoint;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class CameraPhotoViewpointMixin {

    @Shadow
    protected abstract void setPosition(Vec3 position);

    @Shadow
    protected abstract void setRotation(float yRot, float xRot);

    @Inject(method = "alignWithEntity", at = @At("TAIL"))
    private void evo$photoViewpoint(float partialTick, CallbackInfo ci) {
        Viewpoint viewpoint = PhotoModeFlag.active();
        if (viewpoint == null) {
            return;
        }
        setPosition(viewpoint.position());
        setRotation(viewpoint.yaw(), viewpoint.pitch());
    }
}
