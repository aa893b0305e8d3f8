// Stand-in for the host's com.mojang.blaze3d.shaders.ShaderType: only what the mod calls (see README).
package com.mojang.blaze3d.shaders;

public class ShaderType {
}
