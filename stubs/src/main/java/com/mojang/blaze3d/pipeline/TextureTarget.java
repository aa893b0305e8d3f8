// Stand-in for the host's com.mojang.blaze3d.pipeline.TextureTarget: only what the mod calls (see README).
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;

/** A render target created at a given size. */
public class TextureTarget extends RenderTarget {

    public TextureTarget(String label, int width, int height, boolean useDepth, GpuFormat format) {
        super(label, useDepth, format);
        createBuffers(width, height);
    }
}
