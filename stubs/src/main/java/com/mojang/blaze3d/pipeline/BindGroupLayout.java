// Stand-in for the host's com.mojang.blaze3d.pipeline.BindGroupLayout: only what the mod calls (see README).
package com.mojang.blaze3d.pipeline;

public class BindGroupLayout {
}
