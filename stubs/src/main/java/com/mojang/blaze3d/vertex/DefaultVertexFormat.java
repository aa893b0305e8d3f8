// Stand-in for the host's com.mojang.blaze3d.vertex.DefaultVertexFormat: only what the mod calls (see README).
package com.mojang.blaze3d.vertex;

/** The vertex layouts the mod names. */
public class DefaultVertexFormat {
    public static final VertexFormat POSITION_COLOR = new VertexFormat(16);
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat(24);
    public static final VertexFormat ENTITY = new VertexFormat(36);
}
