// Stand-in for the host's com.mojang.blaze3d.pipeline.ColorTargetState: only what the mod calls (see README).
package com.mojang.blaze3d.pipeline;

public class ColorTargetState {
}
