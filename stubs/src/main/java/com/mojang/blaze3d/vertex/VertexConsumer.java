// Stand-in for the host's com.mojang.blaze3d.vertex.VertexConsumer: only what the mod calls (see README).
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
}
