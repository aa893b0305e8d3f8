/*
 * Copies a rectangle of packed RGB bytes into a NativeImage, starting at the image's top-left
 * corner. Each byte is shifted by 128 before packing, and alpha is always set to opaque.
 */
package evo.render;

import com.mojang.blaze3d.platform.NativeImage;

public final class PixelFill {
    /**
     * Maps a Java signed byte from -128..127 to 0..255; for example -128 becomes 0 and 127 becomes
     * 255.
     */
    private static final int RGB_OFFSET = 128;
    private static final int OPAQUE = 0xFF000000;
    private static final int RED_SHIFT = 16;
    private static final int GREEN_SHIFT = 8;
    private static final int CHANNELS = 3;

    private PixelFill() {
    }

    // Copies signed-byte RGB pixels from a sub-rect of the source buffer into the image, alpha forced opaque.
    public static void fill(NativeImage image, byte[] rgb, int width, int x, int y, int viewportWidth, int viewportHeight) {
        for (int row = 0; row < viewportHeight; row++) {
            // Row-major source with three bytes per pixel; for example width 100, x 10, row y 2
            // starts at (2 * 100 + 10) * 3 = 630.
            int source = ((y + row) * width + x) * CHANNELS;
            for (int column = 0; column < viewportWidth; column++) {
                int red = rgb[source++] + RGB_OFFSET;
                int green = rgb[source++] + RGB_OFFSET;
                int blue = rgb[source++] + RGB_OFFSET;
                // Packs alpha in the top byte, then red, green and blue, and writes at the target
                // position counted from the image origin, not from x and y.
                image.setPixel(column, row, OPAQUE | red << RED_SHIFT | green << GREEN_SHIFT | blue);
            }
        }
    }
}
