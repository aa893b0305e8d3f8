// Stand-in for the host's com.mojang.blaze3d.shaders.UniformType: only what the mod calls (see README).
package com.mojang.blaze3d.shaders;

public enum UniformType {
    UNIFORM_BUFFER,
    TEXEL_BUFFER
}
