// Stand-in for the host's com.mojang.blaze3d.GpuFormat: only what the mod calls (see README).
package com.mojang.blaze3d;

/** Texel formats, with their size in bytes. */
public enum GpuFormat {
    R8_UNORM(1),
    RG8_UNORM(2),
    RGBA8_UNORM(4),
    RGBA16_FLOAT(8),
    DEPTH32_FLOAT(4);

    private final int pixelSize;

    GpuFormat(int pixelSize) {
        this.pixelSize = pixelSize;
    }

    public int pixelSize() {
        return pixelSize;
    }
}
