/*
 * Exposes two render pipelines, customP and custom_solidP, from the implementing object.
 */
package evo.render;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public interface CustomPipelineAccess {
    RenderPipeline customP();

    RenderPipeline custom_solidP();
}
