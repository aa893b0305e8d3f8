/*
 * Shader program with the position/texture/color format, whose updateUniforms sets the pass offset
 * and texel size and resets saturation to 1 and the tint to zero intensity and white.
 */
package evo.render.shader;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import evo.util.WindowAccess;

import net.minecraft.resources.Identifier;

public class KawaseProgram extends ShaderProgram implements WindowAccess {
    public KawaseProgram(Identifier id) {
        super(id, DefaultVertexFormat.POSITION_TEX_COLOR);
    }

    /**
     * pixelX and pixelY are reciprocals of the source size, as both blur classes pass them.
     */
    public void updateUniforms(float offset, float pixelX, float pixelY) {
        setOffset(offset);
        setResolution(pixelX, pixelY);
        setSaturation(1.0f);
        setTintIntensity(0f);
        setTintColor(1f, 1f, 1f);
    }
}
