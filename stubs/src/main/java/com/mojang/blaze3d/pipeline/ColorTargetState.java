// Stand-in for the host's com.mojang.blaze3d.pipeline.ColorTargetState: only what the mod calls (see README).
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;

import java.util.Optional;

/** Blending, color format and write mask of a pipeline's color target. */
public record ColorTargetState(Optional<BlendFunction> blendFunction, GpuFormat format, int writeMask) {
    private static final int WRITE_ALL = 15;

    public ColorTargetState(BlendFunction blendFunction) {
        this(Optional.ofNullable(blendFunction), GpuFormat.RGBA8_UNORM, WRITE_ALL);
    }
}
