/*
 * Converts tightly packed RGBA frames to JPEG bytes and decodes JPEG bytes back into images or
 * ARGB int arrays. An instance holds one ImageIO writer, its write parameters, and a scratch BGR
 * image. encode fills the scratch image and writes it through an in-memory stream. The static
 * decode methods need no instance, and close only releases the writer.
 */
package evo.systems.replay;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/** JPEG encoder and decoder for captured clip frames. */
public final class JpegCodec implements AutoCloseable {
    private static final String FORMAT = "jpeg";
    private static final String NO_WRITER = "no jpeg encoder available";
    private static final String NO_READER = "clip frame is not a readable image";
    /**
     * Source pixels take four bytes in R, G, B, A order. Target pixels take three bytes in B, G, R
     * order, matching TYPE_3BYTE_BGR. Alpha is dropped.
     */
    private static final int SOURCE_STRIDE = 4;
    private static final int SOURCE_RED = 0;
    private static final int SOURCE_GREEN = 1;
    private static final int SOURCE_BLUE = 2;
    private static final int TARGET_STRIDE = 3;
    private static final int TARGET_BLUE = 0;
    private static final int TARGET_GREEN = 1;
    private static final int TARGET_RED = 2;
    private static final int INITIAL_CAPACITY = 128 * 1024;
    private static final int OPAQUE = 0xFF000000;
    private static final int RED_SHIFT = 16;
    private static final int GREEN_SHIFT = 8;
    private static final int BYTE_MASK = 0xFF;

    static {
        // Makes ImageIO streams buffer in memory instead of in temporary files.
        ImageIO.setUseCache(false);
    }

    // The writer and the scratch image are reused across encodes.
    private final ImageWriter writer;
    private final ImageWriteParam params;
    private BufferedImage scratch;
    /**
     * Holds the last quality sent to params, so the overload that takes a quality only changes the
     * writer when the value differs.
     */
    private float quality;

    /**
     * Throws IllegalStateException if ImageIO offers no JPEG writer. The quality is set explicitly
     * from the start.
     */
    public JpegCodec(float quality) {
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(FORMAT);
        if (!writers.hasNext()) {
            throw new IllegalStateException(NO_WRITER);
        }
        this.writer = writers.next();
        this.params = this.writer.getDefaultWriteParam();
        this.params.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        this.quality = quality;
        this.params.setCompressionQuality(quality);
    }

    public byte[] encode(byte[] rgba, int width, int height, float quality) throws IOException {
        if (quality != this.quality) {
            this.quality = quality;
            this.params.setCompressionQuality(quality);
        }
        return encode(rgba, width, height);
    }

    /**
     * rgba must hold at least width * height * 4 bytes. The scratch image is reused while the size
     * stays the same, so the copy overwrites every pixel.
     */
    public byte[] encode(byte[] rgba, int width, int height) throws IOException {
        BufferedImage image = scratch(width, height);
        byte[] bytes = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        // For pixel 2, the loop reads source bytes 8 to 10 and writes target bytes 6 to 8, with
        // red and blue swapped and alpha skipped.
        for (int p = 0, src = 0, dst = 0, end = width * height; p < end; p++, src += SOURCE_STRIDE, dst += TARGET_STRIDE) {
            bytes[dst + TARGET_BLUE] = rgba[src + SOURCE_BLUE];
            bytes[dst + TARGET_GREEN] = rgba[src + SOURCE_GREEN];
            bytes[dst + TARGET_RED] = rgba[src + SOURCE_RED];
        }
        // The stream is closed before toByteArray so all buffered output reaches the array.
        ByteArrayOutputStream out = new ByteArrayOutputStream(INITIAL_CAPACITY);
        try (MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(out)) {
            this.writer.setOutput(stream);
            this.writer.write(null, new IIOImage(image, null, null), this.params);
        }
        return out.toByteArray();
    }

    @Override
    public void close() {
        this.writer.dispose();
        this.scratch = null;
    }

    /**
     * ImageIO.read returns null when no reader accepts the data. That case becomes an IOException
     * here.
     */
    public static BufferedImage decode(byte[] jpeg) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        if (image == null) {
            throw new IOException(NO_READER);
        }
        return image;
    }

    /** Decodes into a smaller image, keeping every stride-th pixel in each direction. */
    public static BufferedImage decodeSubsampled(byte[] jpeg, int stride) throws IOException {
        try (ImageInputStream stream = ImageIO.createImageInputStream(new ByteArrayInputStream(jpeg))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
            if (!readers.hasNext()) {
                throw new IOException(NO_READER);
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(stream);
                ImageReadParam params = reader.getDefaultReadParam();
                // With a stride of 2, a 640x360 frame decodes to 320x180, starting from the
                // top-left pixel.
                params.setSourceSubsampling(stride, stride, 0, 0);
                return reader.read(0, params);
            } finally {
                reader.dispose();
            }
        }
    }

    public static int[] decodeArgb(byte[] jpeg, int[] out) throws IOException {
        return toArgb(decode(jpeg), out);
    }

    public static int[] toArgb(BufferedImage image, int[] out) {
        int width = image.getWidth();
        int height = image.getHeight();
        int count = width * height;
        // The caller's array is reused when it is large enough, and only the first width * height
        // entries are written. Otherwise a new array is returned, so callers should use the return
        // value.
        int[] result = out != null && out.length >= count ? out : new int[count];
        // The fast path reads the BGR raster directly and sets alpha to opaque. Other image types
        // go through getRGB.
        if (image.getType() == BufferedImage.TYPE_3BYTE_BGR) {
            byte[] bytes = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
            for (int p = 0, src = 0; p < count; p++, src += TARGET_STRIDE) {
                result[p] = OPAQUE
                        | (bytes[src + TARGET_RED] & BYTE_MASK) << RED_SHIFT
                        | (bytes[src + TARGET_GREEN] & BYTE_MASK) << GREEN_SHIFT
                        | bytes[src + TARGET_BLUE] & BYTE_MASK;
            }
            return result;
        }
        image.getRGB(0, 0, width, height, result, 0, width);
        return result;
    }

    /**
     * A new image is allocated only when the size changes. An unchanged size returns the same
     * image, which is then overwritten.
     */
    private BufferedImage scratch(int width, int height) {
        if (this.scratch == null || this.scratch.getWidth() != width || this.scratch.getHeight() != height) {
            this.scratch = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        }
        return this.scratch;
    }
}
