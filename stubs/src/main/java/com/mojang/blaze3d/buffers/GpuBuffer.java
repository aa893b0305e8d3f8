// Stand-in for the host's com.mojang.blaze3d.buffers.GpuBuffer: only what the mod calls (see README).
package com.mojang.blaze3d.buffers;

public class GpuBuffer {
}
