// Stand-in for the host's net.minecraft.client.renderer.fog.FogRenderer: only what the mod calls (see README).
package net.minecraft.client.renderer.fog;

public class FogRenderer {
}
