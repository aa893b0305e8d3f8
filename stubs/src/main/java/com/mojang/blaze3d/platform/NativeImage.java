// Stand-in for the host's com.mojang.blaze3d.platform.NativeImage: only what the mod calls (see README).
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/** An image held as ARGB ints in heap memory instead of native memory. */
public class NativeImage implements AutoCloseable {
    private final Format format;
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean calloc) {
        this(Format.RGBA, width, height, calloc);
    }

    public NativeImage(Format format, int width, int height, boolean calloc) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** Decodes a PNG (or any format ImageIO reads). */
    public static NativeImage read(InputStream stream) throws IOException {
        BufferedImage decoded = ImageIO.read(stream);
        if (decoded == null) {
            throw new IOException("not a readable image");
        }
        NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
        decoded.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
        return image;
    }

    /** Native memory of width x height RGBA texels, made on first use for callers that write pixels in bulk. */
    private java.nio.ByteBuffer nativePixels;

    public long getPointer() {
        if (nativePixels == null) nativePixels = java.nio.ByteBuffer.allocateDirect(width * height * Integer.BYTES);
        return org.lwjgl.system.MemoryUtil.memAddress(nativePixels);
    }

    public Format format() {
        return format;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The pixel as ARGB. */
    public int getPixel(int x, int y) {
        return pixels()[y * width + x];
    }

    /** Sets the pixel from ARGB. */
    public void setPixel(int x, int y, int argb) {
        pixels()[y * width + x] = argb;
    }

    /** Copies every pixel of an image of the same size. */
    public void copyFrom(NativeImage other) {
        if (other.width != width || other.height != height) {
            throw new IllegalArgumentException("image sizes differ");
        }
        System.arraycopy(other.pixels(), 0, pixels(), 0, pixels.length);
    }

    private int[] pixels() {
        if (pixels == null) {
            throw new IllegalStateException("image is closed");
        }
        return pixels;
    }

    @Override
    public void close() {
        pixels = null;
    }

    public enum Format {
        RGBA
    }
}
