// Stand-in for the host's com.mojang.blaze3d.vertex.BufferBuilder: only what the mod calls (see README).
package com.mojang.blaze3d.vertex;

public class BufferBuilder {
}
