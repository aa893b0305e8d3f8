// Stand-in for the host's net.minecraft.client.renderer.fog.FogData: only what the mod calls (see README).
package net.minecraft.client.renderer.fog;

public class FogData {
}
