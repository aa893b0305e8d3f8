// Stand-in for the host's com.mojang.blaze3d.pipeline.CompiledRenderPipeline: only what the mod calls (see README).
package com.mojang.blaze3d.pipeline;

/** The outcome of compiling a pipeline's shaders. */
public record CompiledRenderPipeline(RenderPipeline pipeline, boolean isValid) {
}
