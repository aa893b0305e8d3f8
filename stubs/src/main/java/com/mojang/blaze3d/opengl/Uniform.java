// Stand-in for the host's com.mojang.blaze3d.opengl.Uniform: only what the mod calls (see README).
package com.mojang.blaze3d.opengl;

public class Uniform {
}
