// Stand-in for the host's com.mojang.blaze3d.opengl.GlProgram: only what the mod calls (see README).
package com.mojang.blaze3d.opengl;

public class GlProgram {
}
