/*
 * Each hook adjusts a value that Camera has already computed: the world FOV through the FOV event
 * and then zoom, the hand FOV through zoom only when that option is on, and the projection width
 * through the aspect ratio module.
 */
package evo.mixin;

import com.evo.eventapi.EventManager;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import evo.systems.base.events.impl.other.FovEvent;
import evo.systems.base.modules.impl.misc.ZoomModule;
import evo.systems.base.modules.impl.render.AspectRatioModule;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

/**
 * Camera-level FOV and projection tweaks: the world FOV, the hand FOV, and the
 * aspect ratio of the perspective projection.
 */
@Mixin(Camera.class)
public abstract class CameraFovMixin {

    /**
     * Applies the FOV event override, if any, and then the zoom divisor to the world FOV.
     */
    @ModifyReturnValue(method = "calculateFov", at = @At("RETURN"))
    private float evo$modifyWorldFov(float originalFov, @Local(argsOnly = true) float tickDelta) {
        FovEvent event = new FovEvent();
        EventManager.call(event);
        // A cancelled event means a listener supplied its own FOV; for example, a base of 70 with
        // a zoom divisor of 2 yields 35.
        float baseFov = event.isCancelled() ? event.getFov() : originalFov;
        return (float) (baseFov / ZoomModule.INSTANCE.getZoomDivisor(tickDelta));
    }

    /** Applies zoom to the hand FOV only when the zoom module is set to affect the hand. */
    @ModifyReturnValue(method = "calculateHudFov", at = @At("RETURN"))
    private float evo$keepHandFov(float original, @Local(argsOnly = true) float tickDelta) {
        // With hand zoom off, the hand keeps its vanilla FOV, so zooming narrows only the world
        // view.
        if (!ZoomModule.INSTANCE.affectHandFov.isEnabled()) return original;
        return (float) (original / ZoomModule.INSTANCE.getZoomDivisor(tickDelta));
    }

    /** Replaces the projection width with the one stretched by {@link AspectRatioModule}. */
    @ModifyArgs(
            method = "setupPerspective",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/Projection;setupPerspective(FFFFF)V"))
    private void evo$applyAspectRatio(Args args) {
        // Arguments 3 and 4 of Projection.setupPerspective are read as width and height; only the
        // width is replaced, so the height passes through unchanged.
        float width = args.get(3);
        float height = args.get(4);
        args.set(3, AspectRatioModule.INSTANCE.stretchWidth(width, height));
    }
}
