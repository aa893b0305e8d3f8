/*
 * Static state shared by the Spatial GUI rendering. applyBlur saves the current global settings
 * buffer, refreshes a lazily created GlobalSettingsUniform with the caller's blur strength, runs
 * the game renderer's blur effect, and then restores the saved buffer. While the pass runs, a flag
 * is raised for other code to query. A deferred player render state is only stored and returned.
 */
package evo.systems.spatial;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlobalSettingsUniform;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.phys.Vec3;

/**
 * Holds Spatial GUI-driven blur state and a deferred player render state.
 */
public class SpatialBlurState {
    private static GlobalSettingsUniform blurGlobals;
    private static EntityRenderState deferredPlayerRenderState;

    /**
     * Set to true while {@link #applyBlur(int)} runs the vanilla blur pass.
     */
    private static boolean applyingBlur = false;

    public static void applyBlur(int blurStrength) {
        Minecraft mc = Minecraft.getInstance();
        // Created on first use and reused on later calls.
        if (blurGlobals == null) {
            blurGlobals = new GlobalSettingsUniform();
        }
        GpuBuffer prevGlobals = RenderSystem.getGlobalSettingsUniform();
        applyingBlur = true;
        try {
            // Only blurStrength varies; every other argument is fixed.
            blurGlobals.update(0, 0, 0.0, 0L, mc.getDeltaTracker(), blurStrength, Vec3.ZERO, false);
            mc.gameRenderer.processBlurEffect();
        } finally {
            RenderSystem.setGlobalSettingsUniform(prevGlobals);
            applyingBlur = false;
        }
    }

    public static boolean isApplyingBlur() {
        return applyingBlur;
    }

    public static EntityRenderState getDeferredPlayerRenderState() {
        return deferredPlayerRenderState;
    }

    public static void setDeferredPlayerRenderState(EntityRenderState state) {
        deferredPlayerRenderState = state;
    }
}
