// Stand-in for the host's com.mojang.blaze3d.PrimitiveTopology: only what the mod calls (see README).
package com.mojang.blaze3d;

/** How a run of vertices forms primitives. */
public enum PrimitiveTopology {
    QUADS
}
