/*
 * Prepares, at most once per run, everything the boot splash needs to draw: a render pipeline
 * compiled from shader text read out of the mod's own files, a white logo texture with a
 * hand-built mip chain, and a three-texel palette texture. prepare runs these three steps in that
 * order and stops at the first failure, caching the combined result so later calls return it
 * without retrying. logo and palette expose the resulting texture setups, which stay null unless
 * their step succeeded. Every asset lookup goes through resolve, which reads from the mod
 * container, and every failure is logged and turned into false rather than thrown.
 */
package evo.systems.client;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.shaders.ShaderType;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/** Pipeline, shader source, logo, and palette for the boot splash. */
final class BootSplashPipeline {
    private static final String NAMESPACE = "evolution";
    private static final String ASSETS_ROOT = "assets";
    private static final String INCLUDE_DIR = "shaders/include/";
    private static final String IMPORT_PREFIX = "#moj_import <";
    private static final String IMPORT_SUFFIX = ">";
    private static final String LINE_BREAK = "\n";
    /**
     * Resolved inside the mod container by resolve, so it is a path relative to the container
     * root.
     */
    private static final String LOGO_FILE = ASSETS_ROOT + "/" + NAMESPACE + "/icons/logo.png";
    private static final String LOGO_LABEL = "evolution_boot_logo";
    private static final String PALETTE_LABEL = "evolution_boot_palette";
    private static final int PALETTE_HEIGHT = 1;
    private static final int PALETTE_ROW = 0;
    private static final int OPAQUE_ALPHA = 0xFF000000;
    private static final int ALPHA_SHIFT = 24;
    /**
     * Number of source pixels in one 2x2 block averaged by halve.
     */
    private static final int SAMPLES = 4;
    /**
     * Used both as the halving divisor and as the rounding bias added before dividing by SAMPLES,
     * which makes the average round to nearest.
     */
    private static final int ROUNDING = 2;
    private static final int SINGLE_LAYER = 1;
    private static final int BASE_LEVEL = 0;
    private static final int BASE_LAYER = 0;
    private static final int ORIGIN = 0;
    private static final Identifier SHADER =
            Identifier.fromNamespaceAndPath(NAMESPACE, "core/boot_splash");
    private static final Identifier PIPELINE_LOCATION =
            Identifier.fromNamespaceAndPath(NAMESPACE, "pipeline/boot_splash");
    private static final int RGB_WHITE = 0x00FF_FFFF;
    private static final int ALPHA_MASK = 0xFF00_0000;
    private static final String SHADER_MISSING =
            "Boot splash shader source {} is missing";
    private static final String SHADER_INVALID =
            "Boot splash pipeline failed to compile";
    private static final String SHADER_FAILURE =
            "Boot splash pipeline could not be prepared";
    private static final String LOGO_MISSING =
            "Boot splash logo {} is missing";
    private static final String LOGO_FAILURE =
            "Boot splash logo could not be loaded";
    private static final String PALETTE_FAILURE =
            "Boot splash palette could not be created";
    /**
     * Differs from NAMESPACE: this identifies the mod container to search, while NAMESPACE is the
     * asset folder and identifier namespace inside it.
     */
    private static final String MOD_ID = "evolutiondlc";

    /**
     * Declares a projection-matrix binding and one sampler, translucent blending and textured,
     * coloured quads; its shader text is not loaded here but supplied by shaderSource when
     * compileBackdrop precompiles it.
     */
    static final RenderPipeline BACKDROP = RenderPipeline.builder()
            .withLocation(PIPELINE_LOCATION)
            .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withVertexShader(SHADER)
            .withFragmentShader(SHADER)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .build();

    /**
     * attempted makes the work in prepare run only once, and usable keeps its outcome for every
     * later call.
     */
    private static boolean attempted;
    private static boolean usable;
    private static GpuTexture logoTexture;
    private static GpuTextureView logoView;
    private static TextureSetup logoSetup;
    private static DynamicTexture palette;
    private static TextureSetup paletteSetup;

    private BootSplashPipeline() {
    }

    /**
     * attempted is set before the work, so a failed preparation is never retried. The && chain
     * short-circuits: if compilation fails, the logo and palette are never loaded and their setups
     * stay null.
     */
    static boolean prepare() {
        if (!attempted) {
            attempted = true;
            usable = compileBackdrop() && loadLogo() && loadPalette();
        }
        return usable;
    }

    /**
     * Null until prepare has succeeded at least through loadLogo, so callers should check prepare
     * first.
     */
    static TextureSetup logo() {
        return logoSetup;
    }

    static TextureSetup palette() {
        return paletteSetup;
    }

    /**
     * Passes shaderSource as the source callback; an invalid pipeline and a thrown runtime
     * exception are logged with different messages but both give false.
     */
    private static boolean compileBackdrop() {
        try {
            if (!RenderSystem.getDevice()
                    .precompilePipeline(BACKDROP, BootSplashPipeline::shaderSource).isValid()) {
                EvoLog.warn(LogCategory.SHADER, SHADER_INVALID);
                return false;
            }
            return true;
        } catch (RuntimeException exception) {
            EvoLog.warn(LogCategory.SHADER, SHADER_FAILURE, exception);
            return false;
        }
    }

    /** Reads a shader from the mod assets and inlines its {@code #moj_import} includes. */
    private static String shaderSource(Identifier location, ShaderType type) {
        Identifier importLocation = null;
        String source = null;
        StringBuilder patched = null;
        String modImport = null;
        String trimmed = null;
        // The shader type's id converter maps the pipeline's shader identifier to a file
        // identifier; a null result was already logged by readAsset.
        if ((source = readAsset(type.idConverter().idToFile(location))) == null) {
            return null;
        }
        patched = new StringBuilder(source.length());
        // The -1 limit keeps trailing empty pieces, so a source ending in a line break gives a
        // final empty piece and the output gains one extra trailing break, e.g. "a\nb\n" becomes
        // "a\nb\n\n".
        for (String line : source.split(LINE_BREAK, -1)) {
            // An import is a line whose trimmed text starts with the prefix and ends with ">";
            // "#moj_import <evolution:foo.glsl>" yields "evolution:foo.glsl", read from
            // assets/evolution/shaders/include/foo.glsl. Included text is appended as-is, so
            // imports inside it are not expanded.
            if ((trimmed = line.trim()).startsWith(IMPORT_PREFIX) && trimmed.endsWith(IMPORT_SUFFIX)) {
                modImport = trimmed.substring(IMPORT_PREFIX.length(),
                        trimmed.length() - IMPORT_SUFFIX.length());
                String included;
                if ((included = readAsset(Identifier.fromNamespaceAndPath(
                        (importLocation = Identifier.parse(modImport)).getNamespace(),
                        INCLUDE_DIR + importLocation.getPath()))) == null) {
                    // One missing include aborts the whole source, which makes precompilation
                    // fail.
                    return null;
                }
                patched.append(included);
            } else {
                patched.append(line);
            }
            patched.append(LINE_BREAK);
        }
        return patched.toString();
    }

    /**
     * Builds assets/<namespace>/<path> and reads the whole file as UTF-8; a missing and an
     * unreadable file both log the same message and return null.
     */
    private static String readAsset(Identifier location) {
        String assetPath = ASSETS_ROOT + "/" + location.getNamespace() + "/" + location.getPath();
        Path path = null;
        if ((path = resolve(assetPath).orElse(null)) == null) {
            EvoLog.warn(LogCategory.SHADER, SHADER_MISSING, assetPath);
            return null;
        }
        try {
            return Files.readString(path, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            EvoLog.warn(LogCategory.SHADER, SHADER_MISSING, assetPath, exception);
            return null;
        }
    }

    /**
     * The try-with-resources closes the stream and decoded image after upload, so uploadLogo must
     * finish all copying before returning. The outer catch turns decode errors and runtime
     * failures during upload into false.
     */
    private static boolean loadLogo() {
        Path path = null;
        if ((path = resolve(LOGO_FILE).orElse(null)) == null) {
            EvoLog.warn(LogCategory.RENDER, LOGO_MISSING, LOGO_FILE);
            return false;
        }
        try {
            try (InputStream input = Files.newInputStream(path);
                 NativeImage source = NativeImage.read(input)) {
                // Whitening before upload means only alpha carries the logo's shape at every mip
                // level.
                whiten(source);
                uploadLogo(source);
                logoSetup = TextureSetup.singleTexture(logoView, RenderSystem.getSamplerCache()
                        .getClampToEdge(FilterMode.LINEAR, true));
                return true;
            }
        } catch (IOException | RuntimeException exception) {
            EvoLog.warn(LogCategory.RENDER, LOGO_FAILURE, exception);
            return false;
        }
    }

    /** Uploads the logo with a full chain of alpha-averaged mip levels. */
    private static void uploadLogo(NativeImage source) {
        // mipLevels is the bit length of the smaller side: a 256x128 logo gives 32 - 24 = 8
        // levels, ending at 2x1. Level 0 is the source itself; each later level halves the one
        // before, and each intermediate image is closed once its successor exists, except the
        // caller's source, which loadLogo closes.
        NativeImage image = null;
        NativeImage next = null;
        int width = ORIGIN;
        int height = ORIGIN;
        int mipLevels = ORIGIN;
        GpuDevice device = null;
        CommandEncoder encoder = null;
        width = source.getWidth();
        height = source.getHeight();
        mipLevels = 32 - Integer.numberOfLeadingZeros(Math.min(width, height));
        device = RenderSystem.getDevice();
        logoTexture = device.createTexture(() -> LOGO_LABEL, 5,
                GpuFormat.RGBA8_UNORM, width, height, SINGLE_LAYER, mipLevels);
        encoder = device.createCommandEncoder();
        encoder.writeToTexture(logoTexture, source, BASE_LEVEL, BASE_LAYER, ORIGIN, ORIGIN);
        image = source;
        // Starts at level 1 because level 0 was written just above.
        for (int level = SINGLE_LAYER; level < mipLevels; level++) {
            next = halve(image);
            encoder.writeToTexture(logoTexture, next, level, BASE_LAYER, ORIGIN, ORIGIN);
            if (image != source) {
                image.close();
            }
            image = next;
        }
        // The loop leaves the last halved image open, so it is closed here.
        if (image != source) {
            image.close();
        }
        logoView = device.createTextureView(logoTexture);
    }

    /**
     * Each output pixel is the rounded average alpha of its 2x2 source block, e.g. alphas 255,
     * 255, 0, 0 give (510 + 2) / 4 = 128, with colour forced to white. An odd width such as 5
     * gives 2 columns and ignores the last source column; a width of 1 stays 1, and alphaOf clamps
     * the second sample onto the same column.
     */
    private static NativeImage halve(NativeImage source) {
        NativeImage result = null;
        int width = ORIGIN;
        int height = ORIGIN;
        int x = ORIGIN;
        int y = ORIGIN;
        int sourceX = ORIGIN;
        int sourceY = ORIGIN;
        int alpha = ORIGIN;
        width = Math.max(SINGLE_LAYER, source.getWidth() / ROUNDING);
        height = Math.max(SINGLE_LAYER, source.getHeight() / ROUNDING);
        result = new NativeImage(width, height, false);
        for (y = ORIGIN; y < height; y++) {
            for (x = ORIGIN; x < width; x++) {
                sourceX = x * ROUNDING;
                sourceY = y * ROUNDING;
                alpha = (alphaOf(source, sourceX, sourceY)
                        + alphaOf(source, sourceX + SINGLE_LAYER, sourceY)
                        + alphaOf(source, sourceX, sourceY + SINGLE_LAYER)
                        + alphaOf(source, sourceX + SINGLE_LAYER, sourceY + SINGLE_LAYER)
                        + ROUNDING) / SAMPLES;
                result.setPixel(x, y, alpha << ALPHA_SHIFT | RGB_WHITE);
            }
        }
        return result;
    }

    /**
     * Clamping reuses the last row or column for samples past the edge; the unsigned shift keeps
     * alpha in 0..255 instead of sign-extending.
     */
    private static int alphaOf(NativeImage image, int x, int y) {
        return image.getPixel(
                Math.min(x, image.getWidth() - SINGLE_LAYER),
                Math.min(y, image.getHeight() - SINGLE_LAYER)
        ) >>> ALPHA_SHIFT;
    }

    /**
     * Takes the first three ints from SplashPalette.load as texels 0..2 of a 3x1 image; OR-ing the
     * opaque mask only sets the alpha bits. A payload shorter than three throws an index
     * exception, which the RuntimeException catch reports as a palette failure. Nearest filtering
     * keeps each texel from blending with its neighbours.
     */
    private static boolean loadPalette() {
        int[] payload = null;
        NativeImage image = null;
        try {
            payload = SplashPalette.load();
            image = new NativeImage(3, PALETTE_HEIGHT, false);
            for (int index = ORIGIN; index < 3; index++) {
                image.setPixel(index, PALETTE_ROW, OPAQUE_ALPHA | payload[index]);
            }
            palette = new DynamicTexture(() -> PALETTE_LABEL, image);
            paletteSetup = TextureSetup.singleTexture(palette.getTextureView(),
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
            return true;
        } catch (RuntimeException exception) {
            EvoLog.warn(LogCategory.RENDER, PALETTE_FAILURE, exception);
            if (image != null && palette == null) {
                image.close();
            }
            return false;
        }
    }

    /**
     * Keeps each pixel's alpha and replaces its colour bits with white, turning the logo into a
     * white silhouette.
     */
    private static void whiten(NativeImage image) {
        int width = ORIGIN;
        int height = ORIGIN;
        int y = ORIGIN;
        width = image.getWidth();
        height = image.getHeight();
        for (y = ORIGIN; y < height; y++) {
            for (int x = ORIGIN; x < width; x++) {
                image.setPixel(x, y,
                        (image.getPixel(x, y) & ALPHA_MASK) | RGB_WHITE);
            }
        }
    }

    /**
     * Empty when the mod container is absent, the path is not inside it, or the path is not a
     * regular file, such as a directory.
     */
    private static Optional<Path> resolve(String path) {
        return FabricLoader.getInstance().getModContainer(MOD_ID)
                .flatMap(container -> container.findPath(path))
                .filter(Files::isRegularFile);
    }
}
