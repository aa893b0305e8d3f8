// Stand-in for the host's net.minecraft.client.renderer.SkyRenderer: only what the mod calls (see README).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

/** Draws the sky's bodies; the stand-in draws nothing and counts the frame's sun and moon for the stand-in host. */
public class SkyRenderer {
    /** The sun, the moon in its phase and the stars, each at its turn in radians, dimmed by the rain and the day. */
    public void renderSunMoonAndStars(PoseStack poseStack, float sunAngle, float moonAngle, float starAngle, int moonPhase,
            float rainBrightness, float starBrightness) {
        net.minecraft.client.Minecraft.getInstance().levelRenderer.sunAndMoonDraws++;
    }
}
