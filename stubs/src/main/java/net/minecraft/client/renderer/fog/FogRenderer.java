// Stand-in for the host's net.minecraft.client.renderer.fog.FogRenderer: only what the mod calls (see README).
package net.minecraft.client.renderer.fog;

/** Works out each frame's fog; the stand-in has plain distance fog only. */
public class FogRenderer {
    public FogData setupFog(net.minecraft.client.Camera camera, int blockViewDistance, net.minecraft.client.DeltaTracker deltaTracker,
                            float viewDistance, net.minecraft.client.multiplayer.ClientLevel level) {
        FogData fog = new FogData();
        fog.color.set(1.0F, 1.0F, 1.0F, 1.0F);
        fog.environmentalStart = Float.MAX_VALUE;
        fog.environmentalEnd = Float.MAX_VALUE;
        fog.renderDistanceStart = viewDistance - Math.min(viewDistance * 0.1F, 64.0F);
        fog.renderDistanceEnd = viewDistance;
        fog.skyEnd = viewDistance;
        fog.cloudEnd = viewDistance;
        return fog;
    }
}
