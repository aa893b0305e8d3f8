/*
 * Converts packed RGB pixels into the planes of an existing jcodec Picture, writing one luma value
 * per pixel and one U and V value per 2x2 block. All values are stored as signed bytes centered on
 * zero, and fixed-point weights scaled by 256 avoid floating point.
 */
package evo.systems.replay;

import org.jcodec.common.model.Picture;

public final class YuvConverter {

    private static final int RED_SHIFT = 16;
    private static final int GREEN_SHIFT = 8;
    private static final int BYTE_MASK = 0xFF;
    private static final int FIXED_POINT = 8;
    private static final int LUMA_RED = 77;
    private static final int LUMA_GREEN = 150;
    private static final int LUMA_BLUE = 29;
    private static final int CHROMA_BLUE_RED = -43;
    private static final int CHROMA_BLUE_GREEN = -85;
    private static final int CHROMA_BLUE_BLUE = 128;
    private static final int CHROMA_RED_RED = 128;
    private static final int CHROMA_RED_GREEN = -107;
    private static final int CHROMA_RED_BLUE = -21;
    private static final int LUMA_BIAS = 128;
    private static final int BLOCK = 2;
    private static final int SIGNED_MIN = -128;
    private static final int SIGNED_MAX = 127;

    private YuvConverter() {
    }

    /**
     * rgb holds width * height pixels in row-major order as 0xRRGGBB ints; the picture's planes
     * must already be allocated.
     */
    public static void fill(int[] rgb, Picture frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        byte[] y = frame.getPlaneData(0);
        byte[] u = frame.getPlaneData(1);
        byte[] v = frame.getPlaneData(2);
        int chromaWidth = (width + BLOCK - 1) / BLOCK;

        // Steps through 2x2 blocks; at an odd edge the block shrinks to the pixels that exist.
        for (int top = 0; top < height; top += BLOCK) {
            int bottom = Math.min(top + BLOCK - 1, height - 1);
            for (int left = 0; left < width; left += BLOCK) {
                int right = Math.min(left + BLOCK - 1, width - 1);
                int uAccumulator = 0;
                int vAccumulator = 0;
                for (int row = top; row <= bottom; row++) {
                    for (int column = left; column <= right; column++) {
                        int color = rgb[row * width + column];
                        int red = color >> RED_SHIFT & BYTE_MASK;
                        int green = color >> GREEN_SHIFT & BYTE_MASK;
                        int blue = color & BYTE_MASK;

                        // The luma weights add up to 256, so white gives (256 * 255) >> 8 = 255
                        // and black gives 0.
                        int luma = (LUMA_RED * red + LUMA_GREEN * green + LUMA_BLUE * blue) >> FIXED_POINT;
                        // Subtracting 128 moves luma into the signed range: white becomes 127 and
                        // black becomes -128.
                        y[row * width + column] = clamp(luma - LUMA_BIAS);

                        // Each set of chroma weights adds up to zero, so any gray gives zero
                        // chroma and needs no bias.
                        uAccumulator += CHROMA_BLUE_RED * red + CHROMA_BLUE_GREEN * green + CHROMA_BLUE_BLUE * blue;
                        vAccumulator += CHROMA_RED_RED * red + CHROMA_RED_GREEN * green + CHROMA_RED_BLUE * blue;
                    }
                }
                int chromaIndex = top / BLOCK * chromaWidth + left / BLOCK;
                // The block sum is averaged over the block's pixels and scaled down by 256. A pure red
                // block gives U = -10965 >> 8 = -43 (arithmetic shift rounds down) and V = 32640
                // >> 8 = 127.
                int blockPixels = (bottom - top + 1) * (right - left + 1);
                u[chromaIndex] = clamp((uAccumulator / blockPixels >> FIXED_POINT));
                v[chromaIndex] = clamp((vAccumulator / blockPixels >> FIXED_POINT));
            }
        }
    }

    /**
     * Saturates to the signed byte range instead of letting the cast wrap, so 200 becomes 127
     * rather than -56.
     */
    private static byte clamp(int value) {
        if (value < SIGNED_MIN) {
            return (byte) SIGNED_MIN;
        }
        return value > SIGNED_MAX ? (byte) SIGNED_MAX : (byte) value;
    }
}
