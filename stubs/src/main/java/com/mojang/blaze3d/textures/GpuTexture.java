// Stand-in for the host's com.mojang.blaze3d.textures.GpuTexture: only what the mod calls (see README).
package com.mojang.blaze3d.textures;

import com.mojang.blaze3d.GpuFormat;

/** A texture's size, format and mip count; the stand-in keeps no pixels, only the GUI elements drawn into it. */
public class GpuTexture implements AutoCloseable {
    public static final int USAGE_COPY_DST = 1;
    public static final int USAGE_COPY_SRC = 2;
    public static final int USAGE_TEXTURE_BINDING = 4;
    public static final int USAGE_RENDER_ATTACHMENT = 8;

    private final String label;
    private final int usage;
    private final GpuFormat format;
    private final int width;
    private final int height;
    private final int depth;
    private final int mipLevels;
    private boolean closed;
    /** The GUI elements drawn into it since it was last cleared, for the stand-in host to report. */
    private final java.util.List<Object> guiDrawn = new java.util.ArrayList<>();

    public GpuTexture(String label, int usage, GpuFormat format, int width, int height, int depth, int mipLevels) {
        this.label = label;
        this.usage = usage;
        this.format = format;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.mipLevels = mipLevels;
    }

    public String getLabel() {
        return label;
    }

    public GpuFormat getFormat() {
        return format;
    }

    public int getWidth(int mipLevel) {
        return Math.max(1, width >> mipLevel);
    }

    public int getHeight(int mipLevel) {
        return Math.max(1, height >> mipLevel);
    }

    public int getMipLevels() {
        return mipLevels;
    }

    public java.util.List<Object> guiDrawn() {
        return guiDrawn;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
