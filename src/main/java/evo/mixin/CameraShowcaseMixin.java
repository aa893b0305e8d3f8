/*
 * While the showcase flight runs, moves the camera to the pose the flight samples for this frame,
 * at the end of every alignWithEntity call; otherwise vanilla's view stays. With Show Player on, the
 * camera counts as detached during the flight, so the player is drawn in the shot.
 */
package evo.mixin;

import evo.systems.base.modules.impl.builders.ShowcaseModule;
import evo.systems.showcase.CameraFrame;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Camera.class)
public abstract class CameraShowcaseMixin {

    @Shadow
    protected abstract void setPosition(Vec3 position);

    @Shadow
    protected abstract void setRotation(float yRot, float xRot);

    @Inject(method = "alignWithEntity", at = @At("TAIL"))
    private void evo$showcaseFlight(float partialTick, CallbackInfo ci) {
        if (!ShowcaseModule.INSTANCE.isFlying()) {
            return;
        }
        CameraFrame frame = ShowcaseModule.INSTANCE.frame();
        setPosition(new Vec3(frame.getX(), frame.getY(), frame.getZ()));
        setRotation(frame.getYaw(), frame.getPitch());
    }

    @Inject(method = "isDetached", at = @At("RETURN"), cancellable = true)
    private void evo$showPlayer(CallbackInfoReturnable<Boolean> cir) {
        if (ShowcaseModule.INSTANCE.isFlying() && ShowcaseModule.INSTANCE.keepsPlayerVisible()) {
            cir.setReturnValue(true);
        }
    }
}
