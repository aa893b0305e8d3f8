// Stand-in for the host's com.mojang.blaze3d.GpuFormat: only what the mod calls (see README).
package com.mojang.blaze3d;

public class GpuFormat {
}
