/*
 * Draws a replacement sky into the world's main color target after opaque terrain, driven by the
 * WorldTweaksModule settings. Each frame, onWorldDraw either passes the Black Hole, Starfall,
 * Aurora and End Beams shaders to SkyRenderer through one reused SkyParams, or runs a composite
 * ShaderProgram. For shaders that have a backdrop, the composite first renders that backdrop at
 * quarter resolution. Both paths use four camera-relative corner rays, cached until the projection
 * or view rotation changes, and a shared clock advanced once per drawn frame. Unless the full dome
 * is on, a scissor limits drawing to the screen area above the horizon. customSkyFogColor derives
 * a matching horizon fog color from the same settings, and init must run first to build the
 * programs and register the draw hook. With Show Sun & Moon, vanilla's sun and moon are drawn again
 * over the custom sky, which covers the ones the sky pass drew.
 */
package evo.render.sky;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;

import evo.Evolution;
import evo.compat.IrisHandCompat;
import evo.mixin.LevelRendererAccessor;
import evo.render.EvoRenderTypes;
import evo.render.shader.ShaderProgram;
import evo.systems.base.modules.impl.render.WorldTweaksModule;
import evo.systems.base.notify.NotificationManager;
import evo.systems.base.theme.AccentRamp;
import evo.systems.base.theme.Theme;
import evo.systems.client.MenuBackgroundStyle;
import evo.util.MinecraftAccess;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelTerrainRenderContext;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector4f;

public class CustomSky {
    private static final String NAMESPACE = "evolution";
    private static final String MODE_GRADIENT = "Gradient";
    private static final String MODE_SHADER = "Shader";
    private static final String SHADER_AURORA = "Aurora";
    private static final String SHADER_GALAXY = "Galaxy";

    private static final String SHADER_NEBULA = "Nebula";
    private static final String SHADER_CLOUDS = "Clouds";

    private static final String SHADER_BLACK_HOLE = "Black Hole";

    private static final String SHADER_STARFALL = "Starfall";

    private static final String SHADER_CAUSTICS = "Caustics";

    private static final String SHADER_STORM = "Storm";

    private static final String SHADER_END_BEAMS = "End Beams";

    private static final String SHADER_DREAMSCAPE = "Dreamscape";

    // Used when the selected menu style label matches no known style.
    private static final MenuBackgroundStyle MENU_FALLBACK_STYLE = MenuBackgroundStyle.EMBER;

    /**
     * menuTime wraps at this many seconds, and the same value is passed to the menu shader as its
     * loop length, so the shader and the clock share one period.
     */
    private static final float MENU_LOOP_SECONDS = 300f;
    // Horizon fog brightness of the menu sky, relative to its start color.
    private static final float MENU_HORIZON_LEVEL = 0.07f;
    /**
     * menuTime runs at this fraction of the sky speed: at speed 1 it gains 0.12 seconds per real
     * second.
     */
    private static final float MENU_TIME_SCALE = 0.12f;

    /**
     * Position of the custom sky entry in the module's modeSetting, checked with isEnable.
     */
    private static final int SKY_SETTING_INDEX = 3;

    // Sentinel meaning “no custom fog color”.
    public static final int NO_CUSTOM_SKY_FOG = -1;

    private static final float FULL_DOME_ON = 1f;
    private static final float FULL_DOME_OFF = 0f;

    /**
     * These three strings form the notification shown once each time a shaderpack conflict begins.
     */
    private static final String CONFLICT_ICON = "V";
    private static final String CONFLICT_TITLE = "Custom Sky";
    private static final String CONFLICT_STATUS = "off while a shaderpack is loaded";

    private static final float CAUSTICS_HORIZON_SCALE = 0.55f;
    private static final int STORM_HORIZON_TONE = 0x262A2D;
    private static final float STORM_HORIZON_TINT = 0.3f;
    private static final float GALAXY_DEEP_LEVEL = 0.045f;
    private static final float NEBULA_DEEP_LEVEL = 0.05f;
    private static final int END_BEAMS_HORIZON_TONE = 0x1A1A1A;
    private static final float END_BEAMS_HORIZON_TINT = 0.85f;

    /**
     * finishColor doubles every channel by this factor before tonemapping, so a mid-grey setting
     * lands near the middle of the output range.
     */
    private static final float SKY_EXPOSURE = 2f;

    private static final float SKY_SATURATION = 1.14f;

    private static final float SKY_CONTRAST_BLEND = 0.22f;

    /**
     * Weights that turn red, green and blue into a single luminance value in finishColor; they sum
     * to 1, so a grey color's luminance equals its channel value.
     */
    private static final float LUMA_RED = 0.2126f;
    private static final float LUMA_GREEN = 0.7152f;
    private static final float LUMA_BLUE = 0.0722f;

    /**
     * Used as x*x*(3-2x), the smoothstep curve that gradeChannel blends in for contrast.
     */
    private static final float CURVE_SCALE = 3f;
    private static final float CURVE_SLOPE = 2f;

    private static final String DEPTH_SAMPLER = "DepthTex";
    private static final String BACKDROP_TARGET_NAME = "evo_sky_backdrop";
    private static final GpuFormat BACKDROP_FORMAT = GpuFormat.RGBA16_FLOAT;
    /**
     * The backdrop is drawn at 1/DIVISOR of the window in each axis: a 1920x1080 window gives a
     * 480x270 target.
     */
    private static final int BACKDROP_DIVISOR = 4;
    private static final int MIN_TARGET_SIZE = 1;
    private static final int SCISSOR_PADDING = 1;
    /**
     * The backdrop scissor is widened by 3 pixels instead of 1, on the smaller target.
     */
    private static final int BACKDROP_SCISSOR_PADDING = BACKDROP_DIVISOR - 1;
    private static final int CORNER_COUNT = 4;
    /**
     * Corners in order top-left, bottom-left, bottom-right, top-right; the same index selects a
     * corner's ray in CORNER_RAYS and its vertex in drawSkyQuad, and stepping 0 to 3 and back to 0
     * walks the screen edge.
     */
    private static final float[] CORNER_NDC_X = {-1f, -1f, 1f, 1f};
    private static final float[] CORNER_NDC_Y = {1f, -1f, -1f, 1f};
    private static final float FAR_PLANE_NDC_Z = 0f;
    /**
     * Below this magnitude a w component is not divided by, and a horizon edge whose endpoints
     * have nearly equal heights is skipped.
     */
    private static final float HOMOGENEOUS_EPSILON = 1e-6f;
    private static final float GALAXY_ROTATION_RATE = 0.02f;
    private static final float TIME_WRAP_SECONDS = 3141.5928f;
    /**
     * Caps one frame's time step so a stall or pause cannot make the animation jump.
     */
    private static final float MAX_FRAME_DELTA_SECONDS = 0.1f;
    private static final float MILLIS_PER_SECOND = 1000f;
    private static final int COLOR_CHANNEL_MAX = 255;

    /**
     * Built once by init; a non-null colorProgram marks that setup already ran.
     */
    private static ShaderProgram colorProgram;
    private static ShaderProgram galaxyProgram;
    private static ShaderProgram causticsProgram;
    private static ShaderProgram stormProgram;
    private static ShaderProgram menuProgram;
    private static ShaderProgram upsampleProgram;
    private static ShaderProgram galaxyBackdrop;
    private static ShaderProgram nebulaBackdrop;
    private static ShaderProgram cloudsBackdrop;

    /**
     * Created lazily at backdrop size, resized on window changes, and destroyed whenever a frame
     * does not need a backdrop.
     */
    private static TextureTarget backdropTarget;

    /**
     * Starts at class load; the first frame's long gap is cut to MAX_FRAME_DELTA_SECONDS by
     * advanceTime.
     */
    private static long lastRenderTime = System.currentTimeMillis();
    private static float accumulatedTime = 0f;
    private static float menuTime = 0f;

    /**
     * One instance reused for every post-sky frame; renderPostSky overwrites all of its inputs
     * before each render.
     */
    private static final SkyParams POST_SKY_FRAME = new SkyParams();

    // Camera frustum cache.
    private static final float[] CORNER_RAYS = new float[CORNER_COUNT * 3];
    /**
     * Copies of the last camera matrices, compared by value so the corner rays are recomputed only
     * when the camera's projection or rotation actually changes.
     */
    private static final Matrix4f CACHED_PROJECTION = new Matrix4f();
    private static final Matrix4f CACHED_VIEW_ROTATION = new Matrix4f();
    private static final Matrix4f INVERSE_PROJECTION = new Matrix4f();
    private static final Matrix4f INVERSE_VIEW_ROTATION = new Matrix4f();
    private static final Vector4f CORNER_SCRATCH = new Vector4f();
    /**
     * False until the first updateCornerRays call fills CORNER_RAYS; onWorldDraw draws nothing
     * while it is false.
     */
    private static boolean cornerRaysValid;
    /**
     * Conflict state seen on the previous frame, so the notification fires only on the change from
     * no conflict to conflict.
     */
    private static boolean shaderPackConflict;
    /**
     * NDC bounding box of the visible sky written by updateSkyBounds; min greater than max means
     * no sky point was found.
     */
    private static float skyMinNdcX;
    private static float skyMinNdcY;
    private static float skyMaxNdcX;
    private static float skyMaxNdcY;

    /**
     * Safe to call repeatedly: later calls return at once, so programs are not rebuilt and the
     * event handler is registered only once.
     */
    public static void init() {
        if (colorProgram != null) {
            return;
        }

        colorProgram = createCompositeProgram("sky_color/data");
        galaxyProgram = createCompositeProgram("sky_galaxy/data");
        causticsProgram = createCompositeProgram("sky_caustics/data");
        stormProgram = createCompositeProgram("sky_storm/data");
        menuProgram = createCompositeProgram("sky_dreamscape/data");
        upsampleProgram = createCompositeProgram("sky_upsample/data");
        galaxyBackdrop = createBackdropProgram("sky_backdrop_galaxy/data");
        nebulaBackdrop = createBackdropProgram("sky_backdrop_nebula/data");
        cloudsBackdrop = createBackdropProgram("sky_backdrop_clouds/data");

        LevelRenderEvents.AFTER_OPAQUE_TERRAIN.register(CustomSky::onWorldDraw);
        LevelRenderEvents.AFTER_OPAQUE_TERRAIN.register(CustomSky::drawSunAndMoon);
    }

    /**
     * Registered after onWorldDraw, so the sun and moon of the frame's sky state come over the
     * custom sky; only while it is active with Show Sun & Moon.
     */
    private static void drawSunAndMoon(LevelTerrainRenderContext context) {
        if (!isCustomSkyActive() || !WorldTweaksModule.INSTANCE.showSunMoon.isEnabled()) return;
        SkyRenderState sky = context.levelState().skyRenderState;
        ((LevelRendererAccessor) MinecraftAccess.mc.levelRenderer).evo$getSkyRenderer().renderSunMoonAndStars(new PoseStack(),
                sky.sunAngle, sky.moonAngle, sky.starAngle, sky.moonPhase, sky.rainBrightness, sky.starBrightness);
    }

    /**
     * Composite programs draw straight into the world color target with default blending.
     */
    private static ShaderProgram createCompositeProgram(String path) {
        return new ShaderProgram(
                Identifier.fromNamespaceAndPath(NAMESPACE, path),
                DefaultVertexFormat.POSITION_TEX_COLOR,
                false,
                false
        );
    }

    /**
     * Backdrop programs use translucent blending and output BACKDROP_FORMAT, the same float format
     * as backdropTarget.
     */
    private static ShaderProgram createBackdropProgram(String path) {
        return new ShaderProgram(
                Identifier.fromNamespaceAndPath(NAMESPACE, path),
                DefaultVertexFormat.POSITION_TEX_COLOR,
                false,
                false,
                BlendFunction.TRANSLUCENT,
                true,
                BACKDROP_FORMAT
        );
    }

    /**
     * True only when the sky is chosen in WorldTweaksModule and no shaderpack is in use; every
     * draw and the fog color check this first.
     */
    public static boolean isCustomSkyActive() {
        return isCustomSkySelected() && !IrisHandCompat.shaderPackInUse();
    }

    private static boolean isCustomSkySelected() {
        WorldTweaksModule module = WorldTweaksModule.INSTANCE;
        return module.isEnabled() && module.modeSetting.isEnable(SKY_SETTING_INDEX);
    }

    /**
     * Compares this frame's conflict with the stored one and notifies only on the rising edge, so
     * a shaderpack left loaded produces one message, not one per frame.
     */
    private static void updateShaderPackConflict() {
        boolean conflictNow = isCustomSkySelected() && IrisHandCompat.shaderPackInUse();
        if (conflictNow == shaderPackConflict) {
            return;
        }

        shaderPackConflict = conflictNow;
        if (conflictNow) {
            NotificationManager.getInstance().addCustomNotification(
                    CONFLICT_ICON,
                    CONFLICT_TITLE,
                    CONFLICT_STATUS
            );
        }
    }

    public static void onWorldDraw(LevelTerrainRenderContext context) {
        updateShaderPackConflict();
        if (!isCustomSkyActive()) {
            // Both renderers hold GPU resources, so switching the sky off frees them instead of
            // keeping them until the next use.
            releaseBackdropTarget();
            SkyRenderer.release();
            return;
        }

        int postSkyType = selectPostSkyType();
        // A composite program is looked up only when no post-sky type matched; if neither path
        // applies, the frame is skipped.
        ShaderProgram composite = postSkyType < 0 ? selectComposite() : null;
        if (composite == null && postSkyType < 0) return;

        LevelRenderState levelState = context.levelState();
        if (levelState == null) return;

        CameraRenderState cameraState = levelState.cameraRenderState;
        if (cameraState == null || !cameraState.initialized
                || cameraState.projectionMatrix == null
                || cameraState.viewRotationMatrix == null) {
            return;
        }

        RenderTarget mainTarget = MinecraftAccess.mc.gameRenderer.mainRenderTarget();
        // The composite pass samples depth as DepthTex, so a target without a depth view cannot be
        // drawn over.
        if (mainTarget.getDepthTextureView() == null) return;

        updateCornerRays(cameraState);
        if (!cornerRaysValid) return;

        WorldTweaksModule module = WorldTweaksModule.INSTANCE;
        float time = advanceTime(module.skyShaderSpeed.getCurrent());
        int width = MinecraftAccess.mc.getWindow().getWidth();
        int height = MinecraftAccess.mc.getWindow().getHeight();
        // The alpha setting becomes a 0..255 vertex alpha, truncated: 0.5 gives 127.
        int alpha = (int) (module.skyShaderAlpha.getCurrent() * COLOR_CHANNEL_MAX);

        if (postSkyType >= 0) {
            // Each path releases the other path's resources, so only one of SkyRenderer and the
            // backdrop target is held at a time.
            releaseBackdropTarget();
            renderPostSky(module, cameraState, mainTarget, postSkyType, time);
            return;
        }

        SkyRenderer.release();

        boolean fullDome = module.skyFullSky.isEnabled();
        // With the full dome off, a camera that sees no sky above the horizon skips the frame
        // entirely.
        if (!fullDome && !updateSkyBounds()) return;

        ShaderProgram backdrop = selectBackdrop();

        try {
            if (backdrop != null) {
                // Integer division with a floor of 1 keeps tiny windows valid: a 3x2 window still
                // gets a 1x1 backdrop.
                int backdropWidth = Math.max(width / BACKDROP_DIVISOR, MIN_TARGET_SIZE);
                int backdropHeight = Math.max(height / BACKDROP_DIVISOR, MIN_TARGET_SIZE);
                ensureBackdropTarget(backdropWidth, backdropHeight);

                // The backdrop pass retargets world drawing, and the finally block puts the
                // previous color and depth targets back even if drawing throws.
                GpuTextureView savedColor = ShaderProgram.getWorldColorTarget();
                GpuTextureView savedDepth = ShaderProgram.getWorldDepthTarget();

                try {
                    // No depth target is attached, so the backdrop fills its whole target
                    // regardless of scene depth.
                    ShaderProgram.setWorldTarget(backdropTarget.getColorTextureView(), null);
                    backdrop.use();
                    applyUniforms(backdrop, module, time, backdropWidth, backdropHeight, fullDome);
                    applySkyBounds(fullDome, backdropWidth, backdropHeight, BACKDROP_SCISSOR_PADDING);
                    // The backdrop is written at full alpha; the user's alpha is applied only
                    // once, in the composite.
                    drawSkyQuad(backdrop, COLOR_CHANNEL_MAX);
                } finally {
                    ShaderProgram.setWorldTarget(savedColor, savedDepth);
                }
            } else {
                releaseBackdropTarget();
            }

            composite.use();
            applyUniforms(composite, module, time, width, height, fullDome);
            // Menu-style uniforms are set after applyUniforms, so its shared color values are
            // overwritten for this program.
            if (composite == menuProgram) applyMenuUniforms(module);

            if (backdrop != null) {
                // The composite reads the backdrop just rendered, which is why the backdrop pass
                // must run first.
                ShaderProgram.bindTexture(backdropTarget.getColorTextureView(), true);
            }
            ShaderProgram.bindTexture(
                    DEPTH_SAMPLER,
                    mainTarget.getDepthTextureView(),
                    false
            );

            // The scissor is rebuilt here in full-resolution pixels with 1-pixel padding,
            // replacing the backdrop's smaller one.
            applySkyBounds(fullDome, width, height, SCISSOR_PADDING);
            drawDepthGatedComposite(composite, mainTarget, alpha);
        } finally {
            // Always disables the scissor, so later render-type draws in the frame are not clipped
            // to the sky area.
            RenderSystem.disableScissorForRenderTypeDraws();
        }
    }

    /**
     * Returns a packed 0xRRGGBB color or NO_CUSTOM_SKY_FOG; packColor never sets the top byte, so
     * its results cannot collide with the -1 sentinel.
     */
    public static int customSkyFogColor() {
        if (!isCustomSkyActive()) {
            return NO_CUSTOM_SKY_FOG;
        }

        WorldTweaksModule module = WorldTweaksModule.INSTANCE;
        int postSkyType = selectPostSkyType();
        // End Beams (type 3) fog is derived here from a fixed tone and the first sky color, not
        // taken from SkyRenderer.
        if (postSkyType == 3) {
            return tintColor(
                    END_BEAMS_HORIZON_TONE,
                    module.skyColor1.getIntColor(),
                    END_BEAMS_HORIZON_TINT
            );
        }
        if (postSkyType >= 0) {
            return SkyRenderer.horizonColor(postSkyType);
        }

        if (module.isMenuSkyShader()) {
            // The menu horizon is the start color scaled by 0.07 times brightness: at brightness 1
            // a white start color gives roughly 0x121212.
            return scaleColor(menuStartColor(module), MENU_HORIZON_LEVEL * module.skyShaderBrightness.getCurrent());
        }
        return finishColor(compositeHorizonColor(module));
    }

    /**
     * Sets menu time, style, brightness, loop length and size, then colors from the theme accent
     * when enabled and present, otherwise from the three sky color settings.
     */
    private static void applyMenuUniforms(WorldTweaksModule module) {
        menuProgram.setTime(menuTime);
        menuProgram.setBackdrop(
                menuStyle(module).shaderId(),
                module.skyShaderBrightness.getCurrent(),
                MENU_LOOP_SECONDS,
                module.skyMenuSize.getCurrent()
        );

        AccentRamp accent = menuThemeAccent(module);
        if (accent != null) {
            applyMenuColors(accent.start().getRGB(), accent.middle().getRGB(), accent.end().getRGB());
            return;
        }

        applyMenuColors(
                module.skyColor1.getIntColor(),
                module.skyColor2.getIntColor(),
                module.skyColor3.getIntColor()
        );
    }

    /**
     * Start maps to the top-left color, middle to bottom-left and end to top-right; alpha is
     * always 1.
     */
    private static void applyMenuColors(int cornerA, int center, int cornerB) {
        menuProgram.setTopLeftColor(red(cornerA), green(cornerA), blue(cornerA), 1f);
        menuProgram.setBottomLeftColor(red(center), green(center), blue(center), 1f);
        menuProgram.setTopRightColor(red(cornerB), green(cornerB), blue(cornerB), 1f);
    }

    // Start color of the theme accent, or the first sky color when theme colors are off or no theme is set.
    private static int menuStartColor(WorldTweaksModule module) {
        AccentRamp accent = menuThemeAccent(module);
        return accent == null ? module.skyColor1.getIntColor() : accent.start().getRGB();
    }

    /**
     * Null when theme colors are switched off or the theme manager has no current theme, so
     * callers fall back to the sky color settings.
     */
    @Nullable
    private static AccentRamp menuThemeAccent(WorldTweaksModule module) {
        if (!module.skyMenuThemeColors.isEnabled()) return null;

        Theme current = Evolution.getInstance().getThemeManager().getCurrentTheme();
        return current == null ? null : current.getAccent();
    }

    /**
     * Linear search by display label; an unknown label gives MENU_FALLBACK_STYLE instead of
     * failing.
     */
    private static MenuBackgroundStyle menuStyle(WorldTweaksModule module) {
        for (MenuBackgroundStyle style : MenuBackgroundStyle.values()) {
            if (module.skyMenuStyle.is(style.getLabel())) {
                return style;
            }
        }
        return MENU_FALLBACK_STYLE;
    }

    /**
     * Picks the fog base for composite skies: Gradient and unlisted shaders use the second sky
     * color, while Caustics, Storm, Galaxy and Nebula darken or tint a setting.
     */
    private static int compositeHorizonColor(WorldTweaksModule module) {
        if (!module.skyMode.is(MODE_SHADER)) {
            return module.skyColor2.getIntColor();
        }
        if (module.skyShader.is(SHADER_CAUSTICS)) {
            return scaleColor(module.skyColor1.getIntColor(), CAUSTICS_HORIZON_SCALE);
        }
        if (module.skyShader.is(SHADER_STORM)) {
            return tintColor(STORM_HORIZON_TONE, module.skyColor1.getIntColor(), STORM_HORIZON_TINT);
        }
        if (module.skyShader.is(SHADER_GALAXY)) {
            return scaleColor(module.skyColor2.getIntColor(), GALAXY_DEEP_LEVEL);
        }
        if (module.skyShader.is(SHADER_NEBULA)) {
            return scaleColor(module.skyColor2.getIntColor(), NEBULA_DEEP_LEVEL);
        }
        return module.skyColor2.getIntColor();
    }

    /**
     * Worked example: grey 0x808080 gives 0.502, exposed to 1.004; tonemap yields about 0.501,
     * grading leaves grey almost unchanged, and packing returns 0x808080 again.
     */
    private static int finishColor(int color) {
        float r = red(color) * SKY_EXPOSURE;
        float g = green(color) * SKY_EXPOSURE;
        float b = blue(color) * SKY_EXPOSURE;

        float luminance = r * LUMA_RED + g * LUMA_GREEN + b * LUMA_BLUE;
        r = tonemapChannel(r, luminance);
        g = tonemapChannel(g, luminance);
        b = tonemapChannel(b, luminance);
        luminance = r * LUMA_RED + g * LUMA_GREEN + b * LUMA_BLUE;

        r = gradeChannel(r, luminance);
        g = gradeChannel(g, luminance);
        b = gradeChannel(b, luminance);
        return packColor(r, g, b);
    }

    /**
     * Blends a luminance-based curve toward per-channel Reinhard, weighted by the Reinhard value
     * itself, so bright channels lean more on Reinhard; both terms stay below 1 for positive
     * input.
     */
    private static float tonemapChannel(float channel, float luminance) {
        float reinhard = channel / (1f + channel);
        float filmic = channel / (1f + luminance);
        return filmic + (reinhard - filmic) * reinhard;
    }

    /**
     * Pushes the channel away from luminance by SKY_SATURATION, clamps it to 0..1, then mixes in
     * 22% of a smoothstep curve; 0 and 1 map to themselves.
     */
    private static float gradeChannel(float channel, float luminance) {
        channel = luminance + (channel - luminance) * SKY_SATURATION;
        channel = Math.clamp(channel, 0f, 1f);
        float eased = channel * channel * (CURVE_SCALE - CURVE_SLOPE * channel);
        return channel + (eased - channel) * SKY_CONTRAST_BLEND;
    }

    /**
     * Multiplies each channel by scale; packColor clamps any result above 1 to 255.
     */
    private static int scaleColor(int color, float scale) {
        return packColor(red(color) * scale, green(color) * scale, blue(color) * scale);
    }

    /**
     * Scales each channel of tone by a mix of 1 and the accent channel: a white accent leaves tone
     * unchanged, and a black accent leaves tone times (1 - amount).
     */
    private static int tintColor(int tone, int accent, float amount) {
        float keep = 1f - amount;
        return packColor(
                red(tone) * (keep + red(accent) * amount),
                green(tone) * (keep + green(accent) * amount),
                blue(tone) * (keep + blue(accent) * amount)
        );
    }

    private static int packColor(float r, float g, float b) {
        // Packs into 0xRRGGBB with the top byte always zero.
        return channel(r) << 16 | channel(g) << 8 | channel(b);
    }

    private static int channel(float color) {
        // Rounds to the nearest step and clamps: 1.2 gives 306, stored as 255, and negative values
        // give 0.
        return Math.clamp(Math.round(color * COLOR_CHANNEL_MAX), 0, COLOR_CHANNEL_MAX);
    }

    /**
     * Maps the post-sky shaders to SkyRenderer type numbers 0 to 3 and returns -1 for anything
     * drawn by a composite; customSkyFogColor relies on 3 meaning End Beams.
     */
    private static int selectPostSkyType() {
        WorldTweaksModule module = WorldTweaksModule.INSTANCE;
        if (!module.skyMode.is(MODE_SHADER)) return -1;
        if (module.skyShader.is(SHADER_BLACK_HOLE)) return 0;
        if (module.skyShader.is(SHADER_STARFALL)) return 1;
        if (module.skyShader.is(SHADER_AURORA)) return 2;
        if (module.skyShader.is(SHADER_END_BEAMS)) return 3;
        return -1;
    }

    /**
     * Fills the shared SkyParams with targets, the main target's size, effect settings, colors,
     * camera matrices and the four cached corner rays, then hands it to SkyRenderer.
     */
    private static void renderPostSky(WorldTweaksModule module, CameraRenderState cameraState,
                                      RenderTarget mainTarget, int skyType, float time) {
        POST_SKY_FRAME.targets(mainTarget.getColorTextureView(), mainTarget.getDepthTextureView());
        POST_SKY_FRAME.dimensions(mainTarget.width, mainTarget.height);
        POST_SKY_FRAME.effect(
                skyType,
                time,
                module.skyShaderBrightness.getCurrent(),
                module.skyShaderAlpha.getCurrent(),
                module.skyFullSky.isEnabled() ? FULL_DOME_ON : FULL_DOME_OFF
        );
        POST_SKY_FRAME.colors(
                module.skyColor1.getIntColor(),
                module.skyColor2.getIntColor(),
                module.skyDualColor.isEnabled() ? FULL_DOME_ON : FULL_DOME_OFF
        );
        POST_SKY_FRAME.viewProjection(cameraState.projectionMatrix, cameraState.viewRotationMatrix);
        for (int i = 0; i < CORNER_COUNT; i++) {
            int offset = i * 3;
            POST_SKY_FRAME.corner(i, CORNER_RAYS[offset], CORNER_RAYS[offset + 1], CORNER_RAYS[offset + 2]);
        }
        SkyRenderer.render(POST_SKY_FRAME);
    }

    /**
     * Computes the NDC box of the screen area whose view rays point upward (positive y): the
     * corners above the horizon plus the points where screen edges cross it. It returns false when
     * nothing was found, unless the corner heights of indices 0, 1 and 2 are equal and positive.
     */
    private static boolean updateSkyBounds() {
        // Index i*3+1 is a corner's y, so 1, 4 and 7 are the heights of corners 0, 1 and 2.
        float pitchHalfSpan = (CORNER_RAYS[7] - CORNER_RAYS[4]) * 0.5f;
        float yawHalfSpan = (CORNER_RAYS[1] - CORNER_RAYS[4]) * 0.5f;
        float centerY = CORNER_RAYS[4] + pitchHalfSpan + yawHalfSpan;

        skyMinNdcX = Float.MAX_VALUE;
        skyMinNdcY = Float.MAX_VALUE;
        skyMaxNdcX = -Float.MAX_VALUE;
        skyMaxNdcY = -Float.MAX_VALUE;

        for (int i = 0; i < CORNER_COUNT; i++) {
            if (CORNER_RAYS[i * 3 + 1] > 0f) includeNdcPoint(CORNER_NDC_X[i], CORNER_NDC_Y[i]);
        }

        // Each screen edge whose two corners lie on opposite sides of the horizon contributes the
        // point where it crosses it.
        for (int i = 0; i < CORNER_COUNT; i++) {
            int next = (i + 1) % CORNER_COUNT;
            float aboveY = CORNER_RAYS[i * 3 + 1];
            float nextY = CORNER_RAYS[next * 3 + 1];
            if ((aboveY > 0f) == (nextY > 0f)) continue;

            float horizonDenominator = aboveY - nextY;
            if (Math.abs(horizonDenominator) < HOMOGENEOUS_EPSILON) continue;

            // Linear interpolation to where y reaches zero: aboveY 0.3 and nextY -0.1 give alpha
            // 0.75, three quarters of the way along the edge.
            float alpha = aboveY / horizonDenominator;
            includeNdcPoint(
                    CORNER_NDC_X[i] + (CORNER_NDC_X[next] - CORNER_NDC_X[i]) * alpha,
                    CORNER_NDC_Y[i] + (CORNER_NDC_Y[next] - CORNER_NDC_Y[i]) * alpha
            );
        }

        if (skyMinNdcX > skyMaxNdcX) {
            return pitchHalfSpan == 0f && yawHalfSpan == 0f && centerY > 0f;
        }
        return true;
    }

    private static void includeNdcPoint(float ndcX, float ndcY) {
        skyMinNdcX = Math.min(skyMinNdcX, ndcX);
        skyMaxNdcX = Math.max(skyMaxNdcX, ndcX);
        skyMinNdcY = Math.min(skyMinNdcY, ndcY);
        skyMaxNdcY = Math.max(skyMaxNdcY, ndcY);
    }

    /**
     * The full dome draws everywhere, so it clears any scissor instead of clipping to the horizon
     * box.
     */
    private static void applySkyBounds(boolean fullDome, int targetWidth, int targetHeight, int padding) {
        if (fullDome) {
            RenderSystem.disableScissorForRenderTypeDraws();
            return;
        }

        applySkyScissor(targetWidth, targetHeight, padding);
    }

    /**
     * Converts the NDC box to pixels with x*0.5+0.5 scaled by the size, rounding outward and
     * padding. With width 1920 and min x -0.5, left is 480-1=479; results are clamped to the
     * target so width and height never go negative.
     */
    private static void applySkyScissor(int targetWidth, int targetHeight, int padding) {
        if (skyMinNdcX > skyMaxNdcX) {
            RenderSystem.disableScissorForRenderTypeDraws();
            return;
        }

        int left = (int) Math.floor((skyMinNdcX * 0.5f + 0.5f) * targetWidth) - padding;
        int right = (int) Math.ceil((skyMaxNdcX * 0.5f + 0.5f) * targetWidth) + padding;
        int bottom = (int) Math.floor((skyMinNdcY * 0.5f + 0.5f) * targetHeight) - padding;
        int top = (int) Math.ceil((skyMaxNdcY * 0.5f + 0.5f) * targetHeight) + padding;
        int scissorLeft = Math.max(left, 0);
        int scissorBottom = Math.max(bottom, 0);
        int scissorRight = Math.min(right, targetWidth);
        int scissorTop = Math.min(top, targetHeight);

        RenderSystem.enableScissorForRenderTypeDraws(
                scissorLeft,
                scissorBottom,
                Math.max(scissorRight - scissorLeft, 0),
                Math.max(scissorTop - scissorBottom, 0)
        );
    }

    /**
     * Draws into the main color target with no depth attachment; depth reaches the shader only
     * through the DepthTex sampler bound earlier. The previous world targets are restored
     * afterwards.
     */
    private static void drawDepthGatedComposite(ShaderProgram program, RenderTarget mainTarget, int alpha) {
        GpuTextureView savedColor = ShaderProgram.getWorldColorTarget();
        GpuTextureView savedDepth = ShaderProgram.getWorldDepthTarget();

        try {
            ShaderProgram.setWorldTarget(mainTarget.getColorTextureView(), null);
            drawSkyQuad(program, alpha);
        } finally {
            ShaderProgram.setWorldTarget(savedColor, savedDepth);
        }
    }

    /**
     * The quad's positions are the camera-relative corner rays, its UVs the matching NDC corners,
     * and its color is white carrying the given alpha.
     */
    private static void drawSkyQuad(ShaderProgram program, int alpha) {
        RenderType layer = EvoRenderTypes.positionColor();

        BufferBuilder builder = EvoRenderTypes.begin(
                PrimitiveTopology.QUADS,
                DefaultVertexFormat.POSITION_TEX_COLOR
        );

        for (int i = 0; i < CORNER_COUNT; i++) {
            int offset = i * 3;
            builder.addVertex(CORNER_RAYS[offset], CORNER_RAYS[offset + 1], CORNER_RAYS[offset + 2])
                    .setUv(CORNER_NDC_X[i], CORNER_NDC_Y[i])
                    .setColor(COLOR_CHANNEL_MAX, COLOR_CHANNEL_MAX, COLOR_CHANNEL_MAX, alpha);
        }

        program.draw(layer, builder.buildOrThrow());
    }

    /**
     * Sets the uniforms shared by backdrop and composite programs: time, target size, dome flag,
     * the two sky colors, a slow rotation and the camera's world position, which is (0,0,0) when
     * there is no camera entity.
     */
    private static void applyUniforms(ShaderProgram program, WorldTweaksModule module,
                                      float time, int targetWidth, int targetHeight, boolean fullDome) {
        program.setTime(time);
        program.setResolution(targetWidth, targetHeight);
        program.setSkyFullDome(fullDome ? FULL_DOME_ON : FULL_DOME_OFF);

        int topLeftColor = module.skyColor1.getIntColor();
        int bottomRightColor = module.skyColor2.getIntColor();
        program.setTopLeftColor(red(topLeftColor), green(topLeftColor), blue(topLeftColor), 1f);
        program.setBottomRightColor(red(bottomRightColor), green(bottomRightColor), blue(bottomRightColor), 1f);

        // Rotation phase is time times 0.02, so 100 seconds of sky time turns it 2 radians.
        float rotationPhase = time * GALAXY_ROTATION_RATE;
        program.setSkyRotation((float) Math.sin(rotationPhase), (float) Math.cos(rotationPhase));

        Entity camera = MinecraftAccess.mc.getCameraEntity();
        if (camera == null) {
            program.setCameraPos(0f, 0f, 0f);
        } else {
            program.setCameraPos(
                    (float) camera.getX(),
                    (float) camera.getY(),
                    (float) camera.getZ()
            );
        }
    }

    /**
     * Reuses the existing target and resizes it only when the requested size differs, avoiding a
     * reallocation every frame.
     */
    private static void ensureBackdropTarget(int targetWidth, int targetHeight) {
        if (backdropTarget == null) {
            backdropTarget = new TextureTarget(
                    BACKDROP_TARGET_NAME,
                    targetWidth,
                    targetHeight,
                    false,
                    BACKDROP_FORMAT
            );
            return;
        }

        if (backdropTarget.width != targetWidth || backdropTarget.height != targetHeight) {
            backdropTarget.resize(targetWidth, targetHeight);
        }
    }

    /**
     * Destroys the GPU buffers and clears the field, so the next backdrop frame creates a fresh
     * target.
     */
    private static void releaseBackdropTarget() {
        if (backdropTarget == null) return;

        backdropTarget.destroyBuffers();
        backdropTarget = null;
    }

    /**
     * Nebula and Clouds share the upsample composite, which draws their backdrop onto the screen;
     * Galaxy has its own composite on top of its backdrop.
     */
    private static ShaderProgram selectComposite() {
        WorldTweaksModule module = WorldTweaksModule.INSTANCE;
        if (module.skyMode.is(MODE_GRADIENT)) return colorProgram;
        if (!module.skyMode.is(MODE_SHADER)) return null;

        if (module.skyShader.is(SHADER_DREAMSCAPE)) return menuProgram;
        if (module.skyShader.is(SHADER_GALAXY)) return galaxyProgram;
        if (module.skyShader.is(SHADER_CAUSTICS)) return causticsProgram;
        if (module.skyShader.is(SHADER_STORM)) return stormProgram;
        if (module.skyShader.is(SHADER_NEBULA) || module.skyShader.is(SHADER_CLOUDS)) {
            return upsampleProgram;
        }
        return null;
    }

    /**
     * Only Galaxy, Nebula and Clouds render a backdrop; every other mode gets null and the
     * backdrop target is released.
     */
    private static ShaderProgram selectBackdrop() {
        WorldTweaksModule module = WorldTweaksModule.INSTANCE;
        if (!module.skyMode.is(MODE_SHADER)) return null;

        if (module.skyShader.is(SHADER_GALAXY)) return galaxyBackdrop;
        if (module.skyShader.is(SHADER_NEBULA)) return nebulaBackdrop;
        if (module.skyShader.is(SHADER_CLOUDS)) return cloudsBackdrop;
        return null;
    }

    /**
     * Unprojects each screen corner at NDC depth FAR_PLANE_NDC_Z through the inverse projection
     * and the inverse view rotation. Because only rotation is used, the results are directions
     * relative to the camera, not world positions.
     */
    private static void updateCornerRays(CameraRenderState cameraState) {
        if (cornerRaysValid
                && CACHED_PROJECTION.equals(cameraState.projectionMatrix)
                && CACHED_VIEW_ROTATION.equals(cameraState.viewRotationMatrix)) {
            return;
        }

        CACHED_PROJECTION.set(cameraState.projectionMatrix);
        CACHED_VIEW_ROTATION.set(cameraState.viewRotationMatrix);

        CACHED_PROJECTION.invert(INVERSE_PROJECTION);
        CACHED_VIEW_ROTATION.invert(INVERSE_VIEW_ROTATION);

        for (int i = 0; i < CORNER_COUNT; i++) {
            CORNER_SCRATCH.set(CORNER_NDC_X[i], CORNER_NDC_Y[i], FAR_PLANE_NDC_Z, 1f);
            CORNER_SCRATCH.mul(INVERSE_PROJECTION);
            CORNER_SCRATCH.mul(INVERSE_VIEW_ROTATION);

            // The perspective divide is skipped when w is near zero, leaving the unscaled vector
            // instead of dividing by almost nothing.
            if (Math.abs(CORNER_SCRATCH.w) > HOMOGENEOUS_EPSILON) {
                CORNER_SCRATCH.div(CORNER_SCRATCH.w);
            }

            int offset = i * 3;
            CORNER_RAYS[offset] = CORNER_SCRATCH.x;
            CORNER_RAYS[offset + 1] = CORNER_SCRATCH.y;
            CORNER_RAYS[offset + 2] = CORNER_SCRATCH.z;
        }

        cornerRaysValid = true;
    }

    /**
     * Measures wall-clock time since the last call, clamps it to 0..0.1 seconds and advances both
     * clocks by it times speed: a 2-second stall at speed 1 adds only 0.1. A backwards clock step
     * adds nothing.
     */
    private static float advanceTime(float speed) {
        long now = System.currentTimeMillis();
        float frameDelta = (now - lastRenderTime) / MILLIS_PER_SECOND;
        lastRenderTime = now;
        if (frameDelta < 0f) {
            frameDelta = 0f;
        } else if (frameDelta > MAX_FRAME_DELTA_SECONDS) {
            frameDelta = MAX_FRAME_DELTA_SECONDS;
        }
        // Both clocks wrap by modulo so they stay bounded however long the game runs; menuTime
        // wraps at the menu loop length.
        accumulatedTime = (accumulatedTime + frameDelta * speed) % TIME_WRAP_SECONDS;
        menuTime = (menuTime + frameDelta * speed * MENU_TIME_SCALE) % MENU_LOOP_SECONDS;
        return accumulatedTime;
    }

    /**
     * These three extract one 8-bit channel from 0xRRGGBB as a 0..1 float, ignoring any top byte.
     */
    private static float red(int color) {
        return ((color >> 16) & 0xFF) / (float) COLOR_CHANNEL_MAX;
    }

    private static float green(int color) {
        return ((color >> 8) & 0xFF) / (float) COLOR_CHANNEL_MAX;
    }

    private static float blue(int color) {
        return (color & 0xFF) / (float) COLOR_CHANNEL_MAX;
    }
}
