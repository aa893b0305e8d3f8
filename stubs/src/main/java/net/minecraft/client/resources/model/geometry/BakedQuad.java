// Stand-in for the host's net.minecraft.client.resources.model.geometry.BakedQuad: only what the mod calls (see README).
package net.minecraft.client.resources.model.geometry;

public class BakedQuad {
}
