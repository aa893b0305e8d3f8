/*
 * Holds the cover art of the playing track as one dynamic texture. prepare runs on the media
 * artwork worker: it decodes the image bytes with ImageIO, which reads both JPEG and PNG covers,
 * and hands the pixels to the client thread, which writes them into a texture registered under a
 * fixed id. resolve answers that id only for the track key the texture was made for, and clear
 * forgets the key and releases the texture.
 */
package evo.systems.base.media;

import com.mojang.blaze3d.platform.NativeImage;

import evo.Evolution;
import evo.render.EvoDynamicTexture;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

public final class ArtworkTexture {
    private static final String TEXTURE_NAME = "media_artwork";
    private static final String UNREADABLE = "artwork is not a readable image";
    private static final Identifier TEXTURE_ID = Evolution.id(TEXTURE_NAME);

    /** Key of the track whose pixels are uploaded; empty while there is none. */
    private static volatile String readyKey = "";
    /**
     * Bumped by every prepare and clear, so an upload queued before a clear or a newer prepare
     * is dropped when it finally runs.
     */
    private static volatile int generation;
    /** Touched only on the client thread. */
    private static EvoDynamicTexture texture;

    private ArtworkTexture() {
    }

    /**
     * Decodes {@code bytes} and queues the upload for {@code key}. Null bytes leave nothing to
     * show; unreadable bytes throw, so the caller does not mark the track as ready.
     */
    public static void prepare(String key, byte[] bytes) {
        if (bytes == null) {
            return;
        }
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (image == null) {
            throw new IllegalArgumentException(UNREADABLE);
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int[] argb = image.getRGB(0, 0, width, height, null, 0, width);
        int ticket = ++generation;
        Minecraft.getInstance().execute(() -> upload(key, ticket, argb, width, height));
    }

    /** The texture for {@code key}, or null when that track's artwork is not uploaded. */
    public static Identifier resolve(String key) {
        return !readyKey.isEmpty() && readyKey.equals(key) ? TEXTURE_ID : null;
    }

    public static void clear() {
        generation++;
        readyKey = "";
        Minecraft.getInstance().execute(ArtworkTexture::release);
    }

    private static void upload(String key, int ticket, int[] argb, int width, int height) {
        if (ticket != generation) {
            return;
        }
        release();
        NativeImage image = new NativeImage(width, height, false);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setPixel(x, y, argb[y * width + x]);
            }
        }
        texture = new EvoDynamicTexture(() -> TEXTURE_NAME, image);
        Minecraft.getInstance().getTextureManager().register(TEXTURE_ID, texture);
        texture.upload();
        readyKey = key;
    }

    private static void release() {
        if (texture != null) {
            Minecraft.getInstance().getTextureManager().release(TEXTURE_ID);
            texture = null;
        }
    }
}
