/*
 * Lets FogEvent listeners recolour the fog that FogRenderer computed and optionally push it out of
 * sight, then hands the result to BlizzardModule. Both steps mutate the returned FogData in place,
 * so the blizzard call always receives the event's changes.
 */
package evo.mixin;

import com.evo.eventapi.EventManager;

import evo.systems.base.events.impl.other.FogEvent;
import evo.systems.base.modules.impl.render.BlizzardModule;
import evo.util.color.ColorUtil;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.FogRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = FogRenderer.class, priority = 500)
public class BackGroundRendererMixin {
    // A finite distance far enough away that fog is effectively disabled.
    private static final float EVO_NO_FOG_DISTANCE = 1.0E9F;

    @Inject(method = "setupFog", at = @At("RETURN"))
    private void evo$applyFogOverride(Camera camera, int blockViewDistance, DeltaTracker tickCounter, float viewDistance, ClientLevel clientLevel, CallbackInfoReturnable<FogData> cir) {
        FogData baseFog = cir.getReturnValue();
        evo$applyFogEvent(viewDistance, baseFog);
        // This is called after the event override, so it gets the FogData as already modified by
        // it.
        BlizzardModule.INSTANCE.applyFog(camera, baseFog);
    }

    private void evo$applyFogEvent(float distance, FogData baseFog) {
        FogEvent event = new FogEvent();
        event.setDistance(distance);
        EventManager.call(event);

        // A cancelled event is the signal to override; an uncancelled one, or a missing FogData,
        // leaves vanilla fog untouched.
        if (!event.isCancelled() || baseFog == null) {
            return;
        }

        int color = event.getColor();
        // ColorUtil splits the packed int colour into float channels before they are written into
        // the fog colour vector.
        baseFog.color.set(
                ColorUtil.redf(color),
                ColorUtil.greenf(color),
                ColorUtil.bluef(color),
                ColorUtil.alphaf(color)
        );

        if (!event.isFogDisabled()) {
            return;
        }

        // Every fog start and end is set to the same huge distance, so no fog band is left within
        // the view range.
        baseFog.environmentalStart = EVO_NO_FOG_DISTANCE;
        baseFog.environmentalEnd = EVO_NO_FOG_DISTANCE;
        baseFog.renderDistanceStart = EVO_NO_FOG_DISTANCE;
        baseFog.renderDistanceEnd = EVO_NO_FOG_DISTANCE;
        baseFog.skyEnd = EVO_NO_FOG_DISTANCE;
        baseFog.cloudEnd = EVO_NO_FOG_DISTANCE;
    }
}
