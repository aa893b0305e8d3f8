/*
 * Adds the death-effect shake to the camera at the end of every alignWithEntity call, after
 * vanilla has written the base yaw and pitch. The shadowed members reach Camera's own rotation
 * fields and setter.
 */
package evo.mixin;

import evo.systems.base.modules.impl.render.DeathEffectsModule;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Camera shake from {@link DeathEffectsModule}.
 *
 * <p>After {@code alignWithEntity} has set the camera rotation, the module's
 * yaw / pitch offsets are added on top through {@code setRotation}. When both
 * offsets are zero the rotation is left untouched.</p>
 */
@Mixin(Camera.class)
public abstract class CameraShakeMixin {

    @Shadow
    public abstract float yRot();

    @Shadow
    public abstract float xRot();

    @Shadow
    protected abstract void setRotation(final float yRot, final float xRot);

    @Inject(method = "alignWithEntity", at = @At("TAIL"))
    private void evo$lightningShake(final float tickDelta, final CallbackInfo ci) {
        final float yaw = DeathEffectsModule.INSTANCE.cameraShakeYaw();
        final float pitch = DeathEffectsModule.INSTANCE.cameraShakePitch();
        // The comparison is exact, so any nonzero offset, however small, causes a setRotation
        // call.
        if (yaw == 0.0f && pitch == 0.0f) {
            return;
        }
        // For example, yaw 90 with an offset of 2 becomes 92. Pitch gets its own offset in the
        // same way.
        setRotation(yRot() + yaw, xRot() + pitch);
    }
}
