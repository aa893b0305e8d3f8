// Stand-in for the host's net.minecraft.client.renderer.SubmitNodeCollector: only what the mod calls (see README).
package net.minecraft.client.renderer;

public interface SubmitNodeCollector {
}
