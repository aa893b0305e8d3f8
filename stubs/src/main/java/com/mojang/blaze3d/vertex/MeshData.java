// Stand-in for the host's com.mojang.blaze3d.vertex.MeshData: only what the mod calls (see README).
package com.mojang.blaze3d.vertex;

public class MeshData {
}
