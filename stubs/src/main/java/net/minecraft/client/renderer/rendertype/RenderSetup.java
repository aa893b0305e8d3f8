// Stand-in for the host's net.minecraft.client.renderer.rendertype.RenderSetup: only what the mod calls (see README).
package net.minecraft.client.renderer.rendertype;

public class RenderSetup {
}
