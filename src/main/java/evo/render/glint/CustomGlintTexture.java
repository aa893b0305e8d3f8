/*
 * Keeps one 128x128 RGBA texture, registered under a fixed id, in step with the chosen glint style
 * and colours. ensure folds the style ordinal and the colour signature into one int and compares
 * it with the last uploaded value. Only on a change does it call allocate, let the style paint the
 * heap pixel array, bulk-copy that into the native image and upload. allocate builds the image,
 * its buffer view and the texture once, and registers the texture. All state is static and shared,
 * and any failure sets a permanent flag.
 */
package evo.render.glint;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;

import java.nio.IntBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.lwjgl.system.MemoryUtil;

/**
 * Rasterises a generated glyph into the single texture the custom glint render types sample.
 *
 * <p>Reuploads lazily, keyed on the style's ordinal plus the colour signature: re-selecting the same style or
 * re-picking the same colour neither re-rasterises nor touches the GPU. GPU work only happens on the render thread.
 */
public final class CustomGlintTexture {

    /** Pixels per side. */
    public static final int SIZE = 128;

    private static final String NAMESPACE = "evolution";
    private static final String TEXTURE_PATH = "glint/custom";
    private static final String TEXTURE_LABEL = "evolution_glint_custom";
    private static final String TEXTURE_FAILURE = "glint texture upload failed";

    /** Matches no signature, so the first {@link #ensure} always uploads. */
    private static final int NO_SIGNATURE = 0;

    private static final Identifier TEXTURE_ID = Identifier.fromNamespaceAndPath(NAMESPACE, TEXTURE_PATH);

    /**
     * Heap scratch the style paints into, SIZE ints per row, 16384 in all; reused for every
     * repaint.
     */
    private static final int[] PIXELS = new int[SIZE * SIZE];

    /**
     * texture, image and buffer are set together by allocate and cleared together on its failure;
     * buffer views image's native memory, so writing it changes the texture's pixels.
     */
    private static DynamicTexture texture;
    private static NativeImage image;
    private static IntBuffer buffer;

    /**
     * The signature of the last successful upload; it stays NO_SIGNATURE until one happens.
     */
    private static int signature = NO_SIGNATURE;
    /**
     * Once set, ensure returns false on every later call and allocate is never retried.
     */
    private static boolean failed;

    private CustomGlintTexture() {
    }

    /** The texture every glint render type samples. Registered with the texture manager on first allocation. */
    public static Identifier textureId() {
        return TEXTURE_ID;
    }

    /**
     * Re-rasterises the glyph if the style or colour changed since the last call.
     *
     * <p>A failure is never retried; callers gate on the returned flag.
     *
     * @return whether the texture holds a valid glyph
     */
    public static boolean ensure(final GlintStyle style, final GlintColors colors) {
        // Off the render thread no GPU work may happen, so this only reports whether some earlier
        // upload succeeded.
        if (failed || !RenderSystem.isOnRenderThread()) {
            return !failed && signature != NO_SIGNATURE;
        }

        final int next = signatureOf(style, colors);
        // Unchanged style and colours: the texture already holds this glyph, so neither painting
        // nor uploading happens.
        if (signature == next) {
            return true;
        }

        if (!allocate()) {
            return false;
        }

        style.paint(PIXELS, SIZE, colors);
        // An absolute bulk put at index 0, so the buffer's position never moves and every repaint
        // overwrites the same memory.
        buffer.put(0, PIXELS, 0, PIXELS.length);

        try {
            texture.upload();
        } catch (final Throwable throwable) {
            EvoLog.warn(LogCategory.RENDER, TEXTURE_FAILURE, throwable);
            failed = true;
            return false;
        }

        // Recorded only after a successful upload, so a failed attempt never marks the glyph as
        // current.
        signature = next;
        return true;
    }

    private static int signatureOf(final GlintStyle style, final GlintColors colors) {
        // The +1 keeps ordinal 0 from dropping out: ordinal 0 with colour signature s gives 31 +
        // s, ordinal 1 gives 62 + s.
        int result = style.ordinal() + 1;
        result = 31 * result + colors.signature();
        // A combination that happens to hash to NO_SIGNATURE is moved to 1, so an uploaded glyph
        // is never taken for "none uploaded".
        return result == NO_SIGNATURE ? 1 : result;
    }

    private static boolean allocate() {
        // Both must be present; after a failed allocation they are null, but failed already stops
        // ensure before reaching here.
        if (texture != null && buffer != null) {
            return true;
        }

        try {
            image = new NativeImage(NativeImage.Format.RGBA, SIZE, SIZE, false);

            // A view over the image's native pixel memory, so a refill is one bulk put.
            buffer = MemoryUtil.memIntBuffer(image.getPointer(), SIZE * SIZE);

            texture = new DynamicTexture(() -> TEXTURE_LABEL, image);

            // Registering under TEXTURE_ID is what lets the glint render types, which sample that
            // id, see this texture.
            Minecraft.getInstance().getTextureManager().register(TEXTURE_ID, texture);
            return true;
        } catch (final Throwable throwable) {
            EvoLog.warn(LogCategory.RENDER, TEXTURE_FAILURE, throwable);

            // The native image is the only resource needing release; the other fields are simply
            // dropped.
            if (image != null) {
                image.close();
                image = null;
            }

            buffer = null;
            texture = null;
            failed = true;
            return false;
        }
    }
}
