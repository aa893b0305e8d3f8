/*
 * Holds a photo as row-major ARGB ints and converts it to and from tightly packed RGBA bytes, AWT
 * images and PNG bytes. cropToAspect and scaledTo return a new image, or this image itself when
 * nothing changes. Alpha is always discarded: fromRgba and decode force opaque pixels, toRgba
 * writes opaque bytes, and the AWT image uses an RGB type. The constructor keeps the given array
 * and argb returns it directly, so changes to that array change the image.
 */
package evo.systems.photo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Raw ARGB pixels of a photo.
 */
public final class PhotoImage {
    private static final String PNG_FORMAT = "png";
    private static final int BYTES_PER_PIXEL = 4;
    private static final int RED_OFFSET = 0;
    private static final int GREEN_OFFSET = 1;
    private static final int BLUE_OFFSET = 2;
    private static final int ALPHA_OFFSET = 3;
    private static final int RED_SHIFT = 16;
    private static final int GREEN_SHIFT = 8;
    private static final int OPAQUE = 0xFF000000;
    private static final int BYTE_MASK = 0xFF;
    private static final int INITIAL_CAPACITY = 64 * 1024;

    /**
     * ARGB pixels, row by row.
     */
    private final int[] argb;
    private final int width;
    private final int height;

    public PhotoImage(int[] argb, int width, int height) {
        this.argb = argb;
        this.width = width;
        this.height = height;
    }

    /**
     * @param rgba tightly packed red, green, blue, alpha bytes; the alpha byte is ignored
     */
    public static PhotoImage fromRgba(byte[] rgba, int width, int height) {
        // rgba must hold at least width * height * 4 bytes; the alpha byte of each pixel is
        // skipped.
        int[] argb = new int[width * height];
        for (int pixel = 0, source = 0; pixel < argb.length; pixel++, source += BYTES_PER_PIXEL) {
            // The masks undo Java's signed bytes: byte -1 becomes 255 before shifting into place.
            argb[pixel] = OPAQUE
                    | (rgba[source + RED_OFFSET] & BYTE_MASK) << RED_SHIFT
                    | (rgba[source + GREEN_OFFSET] & BYTE_MASK) << GREEN_SHIFT
                    | (rgba[source + BLUE_OFFSET] & BYTE_MASK);
        }
        return new PhotoImage(argb, width, height);
    }

    public int[] argb() {
        return argb;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /**
     * Takes the centred slice matching the target aspect ratio.
     */
    public PhotoImage cropToAspect(float targetAspect) {
        // For 1920x1080 at aspect 1.0 this gives 1080x1080 with originX 420; at aspect 2.0 the
        // width stays 1920 and the height becomes round(1920 / 2) = 960, with originY 60.
        int cropWidth = Math.min(width, Math.max(1, Math.round(height * targetAspect)));
        int cropHeight = Math.min(height, Math.max(1, Math.round(cropWidth / targetAspect)));
        if (cropWidth == width && cropHeight == height) return this;

        int originX = (width - cropWidth) / 2;
        int originY = (height - cropHeight) / 2;
        int[] cropped = new int[cropWidth * cropHeight];
        for (int row = 0; row < cropHeight; row++) {
            // Copies one cropped row at a time from the source offset (originY + row) * width +
            // originX.
            System.arraycopy(argb, (originY + row) * width + originX,
                    cropped, row * cropWidth, cropWidth);
        }
        return new PhotoImage(cropped, cropWidth, cropHeight);
    }

    /**
     * @return tightly packed red, green, blue, alpha bytes with alpha always opaque
     */
    public byte[] toRgba() {
        byte[] rgba = new byte[argb.length * BYTES_PER_PIXEL];
        for (int pixel = 0, destination = 0; pixel < argb.length; pixel++, destination += BYTES_PER_PIXEL) {
            int value = argb[pixel];
            // Shifting and masking drops the alpha bits, and the fixed alpha byte is written
            // below.
            rgba[destination + RED_OFFSET] = (byte) (value >> RED_SHIFT & BYTE_MASK);
            rgba[destination + GREEN_OFFSET] = (byte) (value >> GREEN_SHIFT & BYTE_MASK);
            rgba[destination + BLUE_OFFSET] = (byte) (value & BYTE_MASK);
            rgba[destination + ALPHA_OFFSET] = (byte) BYTE_MASK;
        }
        return rgba;
    }

    /**
     * Shrinks the image by nearest-neighbour sampling so its longest side is at most
     * {@code maxDimension}; smaller images are returned as they are.
     */
    public PhotoImage scaledTo(int maxDimension) {
        int largest = Math.max(width, height);
        if (largest <= maxDimension) return this;

        // For 4000x3000 and a limit of 1000 this gives round(4000000 / 4000) = 1000 by
        // round(3000000 / 4000) = 750, keeping the aspect ratio; Math.max keeps very thin images
        // at least one pixel wide.
        int targetWidth = Math.max(1, Math.round((float) (width * maxDimension) / largest));
        int targetHeight = Math.max(1, Math.round((float) (height * maxDimension) / largest));
        int[] rescaled = new int[targetWidth * targetHeight];

        for (int row = 0; row < targetHeight; row++) {
            // Integer division picks the floor source row (row 1 maps to 1 * 3000 / 750 = 4), and
            // Math.min guards against stepping past the last row or column.
            int sourceRow = Math.min(height - 1, row * height / targetHeight);
            int sourceBase = sourceRow * width;
            int destinationBase = row * targetWidth;
            for (int col = 0; col < targetWidth; col++) {
                rescaled[destinationBase + col] = argb[sourceBase + Math.min(width - 1, col * width / targetWidth)];
            }
        }
        return new PhotoImage(rescaled, targetWidth, targetHeight);
    }

    public BufferedImage toBufferedImage() {
        // TYPE_INT_RGB ignores the alpha bits of the stored pixels.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, argb, 0, width);
        return image;
    }

    public byte[] encodePng() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(INITIAL_CAPACITY);
        // ImageIO.write returns false when no writer handles the format; that case becomes an
        // IOException.
        if (!ImageIO.write(toBufferedImage(), PNG_FORMAT, buffer)) throw new IOException(PNG_FORMAT);
        return buffer.toByteArray();
    }

    public static PhotoImage decode(byte[] png) throws IOException {
        // ImageIO.read returns null when no installed reader recognises the bytes, which is
        // reported as an IOException.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        if (image == null) throw new IOException(PNG_FORMAT);

        int width = image.getWidth();
        int height = image.getHeight();
        int[] argb = new int[width * height];
        // getRGB converts any source colour model into packed ARGB ints in the row-major order
        // this class uses.
        image.getRGB(0, 0, width, height, argb, 0, width);

        // Force every pixel opaque, dropping any alpha stored in the file.
        for (int i = 0; i < argb.length; i++) argb[i] |= 0xFF000000;
        return new PhotoImage(argb, width, height);
    }
}
