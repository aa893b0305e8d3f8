// Stand-in for the host's com.mojang.blaze3d.pipeline.DepthStencilState: only what the mod calls (see README).
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.CompareOp;

/** The depth test and whether depth is written. */
public record DepthStencilState(CompareOp depthTest, boolean writeDepth) {
    public static final DepthStencilState DEFAULT = new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, true);
}
