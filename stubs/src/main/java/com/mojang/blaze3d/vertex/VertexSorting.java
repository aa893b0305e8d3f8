// Stand-in for the host's com.mojang.blaze3d.vertex.VertexSorting: only what the mod calls (see README).
package com.mojang.blaze3d.vertex;

public class VertexSorting {
    /** Farthest quads first, measured from the camera at the origin. */
    public static final VertexSorting DISTANCE_TO_ORIGIN = new VertexSorting();
}
