// Stand-in for the host's com.mojang.blaze3d.pipeline.BlendFunction: only what the mod calls (see README).
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.BlendFactor;

/** Source and destination blend factors. */
public record BlendFunction(BlendFactor source, BlendFactor destination) {
    public static final BlendFunction TRANSLUCENT = new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA);
    public static final BlendFunction ADDITIVE = new BlendFunction(BlendFactor.ONE, BlendFactor.ONE);
    public static final BlendFunction TRANSLUCENT_PREMULTIPLIED_ALPHA = new BlendFunction(BlendFactor.ONE, BlendFactor.ONE_MINUS_SRC_ALPHA);
}
