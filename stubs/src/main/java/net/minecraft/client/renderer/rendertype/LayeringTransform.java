// Stand-in for the host's net.minecraft.client.renderer.rendertype.LayeringTransform: only what the mod calls (see README).
package net.minecraft.client.renderer.rendertype;

public class LayeringTransform {
}
