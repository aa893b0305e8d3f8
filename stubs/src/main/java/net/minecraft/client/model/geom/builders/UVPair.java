// Stand-in for the host's net.minecraft.client.model.geom.builders.UVPair: only what the mod calls (see README).
package net.minecraft.client.model.geom.builders;

public record UVPair(float u, float v) {
}
