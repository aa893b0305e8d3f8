// Stand-in for the host's com.mojang.blaze3d.opengl.GlProgram: only what the mod calls (see README).
package com.mojang.blaze3d.opengl;

public class GlProgram {
    /** The program's uniforms by their names in the shader source. */
    private final java.util.Map<String, Uniform> uniformsByName = new java.util.HashMap<>();
}
