/*
 * Exposes GlProgram's map of uniforms keyed by name, so a compiled shader's uniforms can be looked
 * up directly.
 */
package evo.mixin;

import com.mojang.blaze3d.opengl.GlProgram;
import com.mojang.blaze3d.opengl.Uniform;

import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(GlProgram.class)
public interface ShaderProgramAccessor {
    @Accessor
    Map<String, Uniform> getUniformsByName();
}
