/*
 * Draws the client's rounded GUI shapes (fills, borders, shadows, glows, rings, textured and
 * masked quads) with signed-distance-field shader programs, and owns every other shader program
 * the client uses (world effects, capes, smoke, transitions, blur). Each GUI shape sets the
 * program's uniforms and records a shape quad into the GUI batch, a batch of its own when none is
 * recording; a textured quad is built and drawn. The scroll mask set by ClipStack is copied into
 * each GUI program before it draws. beginGui and endGui bracket GUI drawing and may nest.
 */
package evo.render.shader;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import evo.Evolution;
import evo.render.CornerColors;
import evo.render.CornerRadii;
import evo.render.EvoRenderTypes;
import evo.render.GlassBackdrop;
import evo.render.RectF;
import evo.render.SurfaceKind;
import evo.render.TextureRef;
import evo.systems.base.theme.AccentRamp;
import evo.systems.base.theme.ThemeBackdrop;
import evo.systems.base.theme.ThemeResolver;
import evo.util.MinecraftAccess;
import evo.util.color.Color;

import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec2;

import org.joml.Matrix3x2f;
import org.joml.Matrix4f;
import org.joml.Vector2f;

public final class ShapeRenderer implements MinecraftAccess {

    // Shape kinds, passed to the batch so the shared shape shader picks its distance function.
    private static final float KIND_FILL = 0f;
    private static final float KIND_BORDER = 1f;
    private static final float KIND_SHADOW = 2f;
    private static final float KIND_SWEEP = 3f;
    private static final float KIND_RING = 4f;
    private static final float KIND_GLOW = 5f;
    private static final float KIND_GLOSS = 6f;
    private static final float KIND_SQUIRCLE = 7f;
    private static final float KIND_SURFACE = 8f;
    private static final float KIND_LINE = 9f;

    private static final float DISABLED = -1f;
    private static final float NO_FADE = 0f;
    private static final float EDGE_SMOOTHNESS = 1f;
    private static final float FULL_CIRCLE = 1f;
    private static final int WHITE = 0xFFFFFFFF;
    // The HUD head quad samples the face (8..16, 8..16) and hat layer of a 64x64 skin.
    private static final float HEAD_U0 = 8f / 64f;
    private static final float HEAD_U1 = 16f / 64f;
    private static final float HAT_U0 = 40f / 64f;
    private static final float HAT_U1 = 48f / 64f;
    private static final float SKIN_ROW = 8f / 64f;
    private static final float GLOSS_WIDTH = 0.35f;
    private static final float GLOSS_PERIOD_MS = 3200f;

    public static ShaderProgram rectProgram;
    public static ShaderProgram borderProgram;
    public static ShaderProgram shadowProgram;
    public static ShaderProgram textureProgram;
    public static ShaderProgram ringProgram;
    public static ShaderProgram glowProgram;
    public static ShaderProgram glossProgram;
    public static ShaderProgram glassProgram;
    public static ShaderProgram backdropProgram;
    public static ShaderProgram wipeProgram;
    public static ShaderProgram fboBlurProgram;
    public static ShaderProgram blitProgram;

    public static ShaderProgram worldStarfieldProgram;
    public static ShaderProgram worldPlasmaProgram;
    public static ShaderProgram worldNebulaProgram;
    public static ShaderProgram worldCobwebProgram;
    public static ShaderProgram worldMatrixProgram;
    public static ShaderProgram worldLivingArmorProgram;
    public static ShaderProgram worldAlienNebulaProgram;
    public static ShaderProgram worldWetGroundProgram;
    public static ShaderProgram worldSnowCoverProgram;
    public static ShaderProgram trailGlassProgram;
    public static ShaderProgram smokeKawaseUpProgram;
    public static ShaderProgram smokeKawaseDownProgram;
    public static ShaderProgram smokeTrailProgram;
    public static ShaderProgram smokeCompositeProgram;
    public static ShaderProgram smokeResidualProgram;
    public static ShaderProgram smokeFlameProgram;
    public static ShaderProgram deathBlastProgram;
    public static ShaderProgram handProgram;
    public static ShaderProgram themeWipeProgram;
    public static ShaderProgram capeStarfieldProgram;
    public static ShaderProgram capeLogoProgram;
    public static ShaderProgram capeHolyProgram;
    public static ShaderProgram blockStarfieldProgram;
    public static ShaderProgram blockHolyProgram;
    public static final KawaseBlur blurProgram = new KawaseBlur();

    private static int guiDepth;

    // The scroll mask set by ClipStack, plus a temporary override of its top fade.
    private static float maskTopY = DISABLED;
    private static float maskBottomY = DISABLED;
    private static float maskFadeTop = NO_FADE;
    private static float maskFadeBottom = NO_FADE;
    private static float maskLeftX = DISABLED;
    private static float maskRightX = DISABLED;
    private static float maskFadeLeft = NO_FADE;
    private static float maskFadeRight = NO_FADE;
    private static float fadeTopOverride = Float.NaN;
    private static boolean maskBypass;

    private static TextureTarget screenSnapshot;
    private static ShaderProgram batchedShader;

    private ShapeRenderer() {
    }

    /**
     * Creates every program once. Each program registers its own setup, which the resource
     * reload runs through ShaderProgram.loadAndSetupPrograms.
     */
    public static void initializeShaders() {
        if (rectProgram != null) return;
        rectProgram = shapes("rectangle");
        borderProgram = shapes("border");
        shadowProgram = shapes("shadow");
        textureProgram = gui("texture");
        ringProgram = shapes("ring");
        glowProgram = shapes("glow");
        glossProgram = shapes("gloss");
        glassProgram = gui("glass");
        backdropProgram = shapes("backdrop");
        wipeProgram = gui("screen_wipe");
        fboBlurProgram = gui("fbo_blur");
        blitProgram = new ShaderProgram(Evolution.id("blit/data"), DefaultVertexFormat.POSITION_TEX_COLOR,
                BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA, false);

        worldStarfieldProgram = world("world_starfield");
        worldPlasmaProgram = world("world_plasma");
        worldNebulaProgram = world("world_nebula");
        worldCobwebProgram = world("world_cobweb");
        worldMatrixProgram = world("world_matrix");
        worldLivingArmorProgram = world("world_living_armor");
        worldAlienNebulaProgram = world("world_alien_nebula");
        worldWetGroundProgram = world("world_wet_ground");
        worldSnowCoverProgram = world("world_snow_cover");
        trailGlassProgram = world("trail_glass");
        deathBlastProgram = world("death_blast");
        capeStarfieldProgram = world("cape_starfield");
        capeLogoProgram = new ShaderProgram(Evolution.id("cape_logo/data"), DefaultVertexFormat.POSITION_TEX_COLOR, true, false);
        capeHolyProgram = world("cape_holy");
        blockStarfieldProgram = gui("block_starfield");
        blockHolyProgram = gui("block_holy");
        handProgram = gui("hand");
        themeWipeProgram = gui("theme_wipe");
        smokeKawaseUpProgram = gui("smoke_kawase_up");
        smokeKawaseDownProgram = gui("smoke_kawase_down");
        smokeTrailProgram = gui("smoke_trail");
        smokeCompositeProgram = gui("smoke_composite");
        smokeResidualProgram = gui("smoke_residual");
        smokeFlameProgram = gui("smoke_flame");
        blurProgram.initShaders();
    }

    private static ShaderProgram gui(String name) {
        return new ShaderProgram(Evolution.id(name + "/data"), DefaultVertexFormat.POSITION_TEX_COLOR);
    }

    /** A program drawn only through shape: its shader reads the GUI batch's shape slots (the EvoShapes block). */
    private static ShaderProgram shapes(String name) {
        return new ShaderProgram(Evolution.id(name + "/data"), DefaultVertexFormat.POSITION_TEX_COLOR, GuiBatchRenderer.SHAPE_UNIFORMS_NAME);
    }

    /** A depth-tested effect drawn over world geometry given as position-and-colour quads. */
    private static ShaderProgram world(String name) {
        return new ShaderProgram(Evolution.id(name + "/data"), DefaultVertexFormat.POSITION_COLOR, true, false);
    }

    // ── GUI bracket and mask ──

    public static void beginGui() {
        if (guiDepth++ == 0) ShaderProgram.beginSharedTransform();
    }

    public static void endGui() {
        if (guiDepth > 0 && --guiDepth == 0) ShaderProgram.endSharedTransform();
    }

    public static void setMask(float topY, float bottomY, float fadeTop, float fadeBottom,
                               float leftX, float rightX, float fadeLeft, float fadeRight) {
        maskTopY = topY;
        maskBottomY = bottomY;
        maskFadeTop = fadeTop;
        maskFadeBottom = fadeBottom;
        maskLeftX = leftX;
        maskRightX = rightX;
        maskFadeLeft = fadeLeft;
        maskFadeRight = fadeRight;
    }

    public static void setMaskBypass(boolean bypass) {
        maskBypass = bypass;
    }

    /** The top fade of the mask ClipStack set, ignoring any override. */
    public static float maskFadeTop() {
        return maskFadeTop;
    }

    public static void overrideMaskFadeTop(float fadeTop) {
        fadeTopOverride = fadeTop;
    }

    public static void resumeMask() {
        fadeTopOverride = Float.NaN;
    }

    private static void applyMask(ShaderProgram program) {
        program.setMaskTopY(maskTopY);
        program.setMaskBottomY(maskBottomY);
        program.setMaskFadeTop(Float.isNaN(fadeTopOverride) ? maskFadeTop : fadeTopOverride);
        program.setMaskFadeBottom(maskFadeBottom);
        program.setMaskLeftX(maskLeftX);
        program.setMaskRightX(maskRightX);
        program.setMaskFadeLeft(maskFadeLeft);
        program.setMaskFadeRight(maskFadeRight);
        program.setMaskBypass(maskBypass ? 1f : 0f);
    }

    // ── Plain shapes ──

    public static void drawRect(Matrix3x2f pose, float x, float y, float width, float height, Color color) {
        drawRoundedRect(pose, x, y, width, height, CornerRadii.ZERO, color.getRGB());
    }

    public static void drawRoundedRect(Matrix3x2f pose, float x, float y, float width, float height, CornerRadii radii, Color color) {
        drawRoundedRect(pose, x, y, width, height, radii, color.getRGB());
    }

    public static void drawRoundedRect(Matrix3x2f pose, float x, float y, float width, float height, CornerRadii radii, int color) {
        shape(rectProgram, KIND_FILL, pose, x, y, width, height, radii, 0f, color, color, color, color);
    }

    public static void drawRoundedRect(Matrix3x2f pose, float x, float y, float width, float height, CornerRadii radii, CornerColors colors) {
        shape(rectProgram, KIND_FILL, pose, x, y, width, height, radii, 0f, colors.getTopLeftColor().getRGB(),
                colors.getBottomLeftColor().getRGB(), colors.getTopRightColor().getRGB(), colors.getBottomRightColor().getRGB());
    }

    public static void drawRoundedRect(Matrix3x2f pose, float x, float y, float width, float height,
                                       float topLeft, float topRight, float bottomRight, float bottomLeft, int color) {
        drawRoundedRect(pose, x, y, width, height, new CornerRadii(topLeft, topRight, bottomRight, bottomLeft), color);
    }

    public static void drawRoundedBorder(Matrix3x2f pose, float x, float y, float width, float height, float thickness, CornerRadii radii, Color color) {
        drawRoundedBorder(pose, x, y, width, height, thickness, radii, color.getRGB());
    }

    public static void drawRoundedBorder(Matrix3x2f pose, float x, float y, float width, float height, float thickness, CornerRadii radii, int color) {
        shape(borderProgram, KIND_BORDER, pose, x, y, width, height, radii, thickness, color, color, color, color);
    }

    public static void drawRoundedBorder(Matrix3x2f pose, float x, float y, float width, float height, float thickness, CornerRadii radii, CornerColors colors) {
        shape(borderProgram, KIND_BORDER, pose, x, y, width, height, radii, thickness, colors.getTopLeftColor().getRGB(),
                colors.getBottomLeftColor().getRGB(), colors.getTopRightColor().getRGB(), colors.getBottomRightColor().getRGB());
    }

    /**
     * The quad grows by softness on every side, and the shader fades the shape's distance field
     * over that margin.
     */
    public static void drawShadow(Matrix3x2f pose, float x, float y, float width, float height, float softness, CornerRadii radii, Color color) {
        drawShadow(pose, x, y, width, height, softness, radii, color.getRGB());
    }

    public static void drawShadow(Matrix3x2f pose, float x, float y, float width, float height, float softness, CornerRadii radii, int color) {
        if (color >>> 24 == 0 || softness <= 0f) return;
        ShaderProgram program = shadowProgram;
        if (program == null) return;
        program.use();
        program.setSmoothness(softness, softness);
        shape(program, KIND_SHADOW, pose, x - softness, y - softness, width + softness * 2f, height + softness * 2f,
                radii, softness, color, color, color, color);
    }

    /** A fill whose corners all take the given radius (its callers round dots and discs with it). */
    public static void drawCoverageRect(Matrix3x2f pose, float x, float y, float width, float height, float radius, int color) {
        shape(rectProgram, KIND_FILL, pose, x, y, width, height, CornerRadii.all(radius), 0f, color, color, color, color);
    }

    public static void drawSquircle(Matrix3x2f pose, float x, float y, float width, float height, float exponent, CornerRadii radii, Color color) {
        ShaderProgram program = rectProgram;
        if (program == null) return;
        program.use();
        program.setShapeExtra(exponent);
        int c = color.getRGB();
        shape(program, KIND_SQUIRCLE, pose, x, y, width, height, radii, 0f, c, c, c, c);
        program.setShapeExtra(0f);
    }

    /** An arc around (centerX, centerY); progress 1 closes the ring. */
    public static void drawRing(Matrix3x2f pose, float centerX, float centerY, float radius, float thickness, float progress, Color color) {
        drawRing(pose, centerX, centerY, radius, thickness, progress, color.getRGB());
    }

    public static void drawRing(Matrix3x2f pose, float centerX, float centerY, float radius, float thickness, float progress, int color) {
        ShaderProgram program = ringProgram;
        if (program == null || radius <= 0f) return;
        program.use();
        program.setProgress(Math.min(progress, FULL_CIRCLE));
        float size = radius * 2f;
        shape(program, KIND_RING, pose, centerX - radius, centerY - radius, size, size, CornerRadii.all(radius), thickness,
                color, color, color, color);
    }

    public static void drawLine(Matrix3x2f pose, Vec2 from, Vec2 to, Color color) {
        ShaderProgram program = rectProgram;
        if (program == null) return;
        program.use();
        float dx = to.x - from.x;
        float dy = to.y - from.y;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        if (length <= 0f) return;
        Matrix3x2f rotated = new Matrix3x2f(pose).translate(from.x, from.y).rotate((float) Math.atan2(dy, dx));
        int c = color.getRGB();
        shape(program, KIND_LINE, rotated, 0f, -0.5f, length, 1f, CornerRadii.ZERO, 0f, c, c, c, c);
    }

    // ── Glows and gloss ──

    public static void drawActiveGlow(Matrix3x2f pose, float x, float y, float width, float height, CornerRadii radii, float amount, Color color) {
        drawActiveGlow(pose, x, y, width, height, radii, amount, color.getRGB());
    }

    public static void drawActiveGlow(Matrix3x2f pose, float x, float y, float width, float height, CornerRadii radii, float amount, int color) {
        ShaderProgram program = glowProgram;
        if (program == null || amount <= 0f) return;
        float spread = ThemeResolver.current().activeGlowRadius() * amount;
        // A glow fades over the spread it is handed as its thickness; its intensity is in the colour's alpha.
        int c = Color.getRGBWithAlpha(color, alpha(color) * amount);
        shape(program, KIND_GLOW, pose, x - spread, y - spread, width + spread * 2f, height + spread * 2f, radii, spread, c, c, c, c);
    }

    public static void drawNeonBorder(Matrix3x2f pose, float x, float y, float width, float height, CornerRadii radii,
                                      float thickness, float glowRadius, float glowIntensity, float glowExponent, Color color) {
        ShaderProgram program = glowProgram;
        if (program == null) return;
        int c = color.getRGB();
        drawRoundedBorder(pose, x, y, width, height, thickness, radii, c);
        program.use();
        program.setShapeExtra(glowExponent);
        int glow = Color.getRGBWithAlpha(c, alpha(c) * glowIntensity);
        shape(program, KIND_GLOW, pose, x - glowRadius, y - glowRadius, width + glowRadius * 2f, height + glowRadius * 2f,
                radii, glowRadius, glow, glow, glow, glow);
        // The glow program is shared, so its exponent goes back to the default for later glows.
        program.setShapeExtra(0f);
    }

    /** A soft white band across the shape, centred at position (0..1 along the diagonal) with the given width. */
    public static void drawGlossSweep(Matrix3x2f pose, float x, float y, float width, float height, CornerRadii radii,
                                      float position, float spread, Color color) {
        ShaderProgram program = glossProgram;
        if (program == null) return;
        program.use();
        program.setProgress(position);
        program.setFade(spread);
        program.setGlossDirection(1f, 1f);
        int c = color.getRGB();
        shape(program, KIND_GLOSS, pose, x, y, width, height, radii, 0f, c, c, c, c);
    }

    /** A gloss sweep that loops by itself over time. */
    public static void drawAnimatedGloss(Matrix3x2f pose, float x, float y, float width, float height, CornerRadii radii, float alpha) {
        float phase = (System.currentTimeMillis() % (long) GLOSS_PERIOD_MS) / GLOSS_PERIOD_MS;
        drawGlossSweep(pose, x, y, width, height, radii, phase * (1f + GLOSS_WIDTH * 2f) - GLOSS_WIDTH, GLOSS_WIDTH,
                Color.WHITE.mulAlpha(alpha * 0.12f));
    }

    // ── Surfaces ──

    /**
     * A HUD panel: a translucent acrylic fill that drawSurface fades to the theme's glass fill, over
     * the liquid-glass surface while the glass backdrop is shown. The tint's alpha scales the whole
     * panel.
     */
    public static void drawAcrylicHud(Matrix3x2f pose, float x, float y, float width, float height, CornerRadii radii, Color tint) {
        float alpha = tint.getAlpha() / 255f;
        float glass = GlassBackdrop.progress();
        if (glass > 0f) drawGlassOverlay(pose, SurfaceKind.WINDOW, x, y, width, height, radii, glass * alpha);
        int fill = Color.getRGBWithAlpha(0xFF101014, 0.55f * alpha);
        drawSurface(pose, SurfaceKind.WINDOW, x, y, width, height, radii, fill);
    }

    public static void drawBlurHudBooleanCheck(Matrix3x2f pose, float x, float y, float width, float height, float blurRadius,
                                               CornerRadii radii, Color tint, boolean blur) {
        ShaderProgram program = textureProgram;
        GpuTextureView blurred = blur ? KawaseBlur.getTexture() : null;
        if (program == null || blurred == null) {
            drawRoundedRect(pose, x, y, width, height, radii, tint.mulAlpha(0.5f));
            return;
        }
        program.setBlurRadius(blurRadius);
        RectF uv = screenUvRect(pose, x, y, width, height);
        ShaderProgram.bindTexture(blurred, true);
        int c = tint.getRGB();
        textured(program, null, pose, x, y, width, height, radii, uv.x(), uv.y() + uv.height(), uv.x() + uv.width(), uv.y(), c);
    }

    /**
     * A fill shaped by the theme's glass tier and squircle exponent for the kind (its radii come
     * already scaled by the theme). Under the glass backdrop the fill's alpha moves toward the theme's
     * glass fill and a border of the theme's glass border alpha fades in; a kind with neon gets its
     * rim glow in the rim colours. The theme's sweep runs around that border's line, glass or not.
     */
    public static void drawSurface(Matrix3x2f pose, SurfaceKind kind, float x, float y, float width, float height, CornerRadii radii, int fill) {
        ShaderProgram program = rectProgram;
        if (program == null) return;
        ThemeResolver r = ThemeResolver.current();
        float alpha = alpha(fill);
        float glass = r.glassTier(kind) == SurfaceKind.GlassTier.NONE ? 0f : GlassBackdrop.progress();
        int color = Color.getRGBWithAlpha(fill, alpha * (1f + (r.fillAlpha(kind) - 1f) * glass));
        program.use();
        program.setShapeExtra(r.squircleExponent());
        shape(program, KIND_SURFACE, pose, x, y, width, height, radii, 0f, color, color, color, color);
        program.setShapeExtra(0f);
        // The glass border and the sweep along its line take the fill's squircle exponent.
        ShaderProgram border = borderProgram;
        border.setShapeExtra(r.squircleExponent());
        if (glass > 0f) {
            drawRoundedBorder(pose, x, y, width, height, r.borderThickness(), radii, Color.getRGBWithAlpha(WHITE, alpha * r.borderAlpha(kind) * glass));
        }
        if (r.sweepIntensity() > 0f) {
            int sweep = Color.getRGBWithAlpha(WHITE, alpha * r.sweepIntensity());
            border.setProgress(r.sweepPhase());
            border.setStripeWidth(r.sweepLength());
            shape(border, KIND_SWEEP, pose, x, y, width, height, radii, r.borderThickness(), sweep, sweep, sweep, sweep);
            border.setProgress(0f);
            border.setStripeWidth(0f);
        }
        border.setShapeExtra(0f);
        ShaderProgram glow = glowProgram;
        if (glow == null || r.neonIntensity(kind) <= 0f) return;
        float spread = r.neonRadius(kind);
        glow.use();
        glow.setShapeExtra(r.glowExponent());
        shape(glow, KIND_GLOW, pose, x - spread, y - spread, width + spread * 2f, height + spread * 2f, radii, spread,
                rim(r, kind, ThemeResolver.CORNER_TOP_LEFT, alpha), rim(r, kind, ThemeResolver.CORNER_BOTTOM_LEFT, alpha),
                rim(r, kind, ThemeResolver.CORNER_TOP_RIGHT, alpha), rim(r, kind, ThemeResolver.CORNER_BOTTOM_RIGHT, alpha));
        glow.setShapeExtra(0f);
    }

    /** The theme's rim colour at that corner of the kind, faded with the surface. */
    private static int rim(ThemeResolver r, SurfaceKind kind, int corner, float alpha) {
        int color = r.rimColor(kind, corner);
        return Color.getRGBWithAlpha(color, alpha(color) * alpha);
    }

    /**
     * Refracts the scene snapshot inside the shape with the theme's glass for the kind: refraction
     * by its tier, frost and tint scaled by the strength, and the bevel, rim, contrast, specular,
     * dispersion and depth as they are.
     */
    public static void drawGlassOverlay(Matrix3x2f pose, SurfaceKind kind, float x, float y, float width, float height, CornerRadii radii, float strength) {
        ShaderProgram program = glassProgram;
        ThemeResolver r = ThemeResolver.current();
        SurfaceKind.GlassTier tier = r.glassTier(kind);
        if (program == null || strength <= 0f || tier == SurfaceKind.GlassTier.NONE) return;
        program.use();
        GpuTextureView scene = sceneSnapshot();
        if (scene == null) return;
        program.setRefraction(r.refraction() * (tier == SurfaceKind.GlassTier.REFRACTIVE ? strength : strength * 0.5f));
        program.setFrost(r.frost() * strength);
        program.setTint(r.tint() * strength);
        program.setBevelDepth(r.bevelDepth());
        program.setBevelWidth(r.bevelWidth());
        program.setGlassRimGain(r.rimGain());
        program.setGlassContrast(r.glassContrast(), r.glassTextLuma());
        program.setGlassSpecular(r.glassSpecular(), r.glassLightX(), r.glassLightY());
        program.setGlassDispersion(r.glassDispersion());
        program.setGlassDepth(r.glassDepth());
        RectF uv = screenUvRect(pose, x, y, width, height);
        program.setGlassSpan(uv.width(), uv.height());
        ShaderProgram.bindTexture(scene, true);
        textured(program, null, pose, x, y, width, height, radii, 0f, 0f, 1f, 1f, Color.getRGBWithAlpha(WHITE, strength));
    }

    public static void drawThemeBackdrop(Matrix3x2f pose, float x, float y, float width, float height, CornerRadii radii,
                                         ThemeBackdrop backdrop, AccentRamp accent, float alpha) {
        if (backdrop == null || !backdrop.isActive() || accent == null) return;
        drawBackdrop(pose, x, y, width, height, radii, backdrop.mode().shaderId(), backdrop.intensity(), backdrop.speed(),
                backdrop.scale(), accent, alpha);
    }

    public static boolean isMenuBackdropReady() {
        return backdropProgram != null && ShaderProgram.areProgramsReady();
    }

    public static void drawMenuBackdrop(Matrix3x2f pose, float x, float y, float width, float height, CornerRadii radii,
                                        float shaderId, AccentRamp accent, int screenWidth, int screenHeight, float alpha) {
        ShaderProgram program = backdropProgram;
        if (program == null) return;
        program.use();
        program.setResolution(screenWidth, screenHeight);
        drawBackdrop(pose, x, y, width, height, radii, shaderId, 1f, 1f, 1f, accent, alpha);
    }

    private static void drawBackdrop(Matrix3x2f pose, float x, float y, float width, float height, CornerRadii radii,
                                     float mode, float intensity, float speed, float scale, AccentRamp accent, float alpha) {
        ShaderProgram program = backdropProgram;
        if (program == null || alpha <= 0f) return;
        program.use();
        program.setTime((float) (System.nanoTime() / 1.0e9) * speed);
        program.setBackdrop(mode, intensity, 60f, scale);
        int start = accent.start().mulAlpha(alpha).getRGB();
        int middle = accent.middle().mulAlpha(alpha).getRGB();
        int end = accent.end().mulAlpha(alpha).getRGB();
        shape(program, KIND_FILL, pose, x, y, width, height, radii, 0f, start, middle, middle, end);
    }

    // ── Textures ──

    public static void drawTexture(Matrix3x2f pose, Identifier texture, float x, float y, float width, float height, Color color) {
        drawRoundedTexture(pose, texture, x, y, width, height, CornerRadii.ZERO, color);
    }

    public static void drawTexture(Matrix3x2f pose, Identifier texture, float x, float y, float width, float height,
                                   float u0, float u1, float v0, float v1, Color color) {
        textured(textureProgram, texture, pose, x, y, width, height, CornerRadii.ZERO, u0, v0, u1, v1, color.getRGB());
    }

    public static void drawTexture(Matrix3x2f pose, Identifier texture, float x, float y, float width, float height,
                                   float u0, float u1, float v0, float v1, int color) {
        textured(textureProgram, texture, pose, x, y, width, height, CornerRadii.ZERO, u0, v0, u1, v1, color);
    }

    public static void drawSprite(Matrix3x2f pose, TextureRef sprite, float x, float y, float width, float height, Color color) {
        if (sprite == null) return;
        textured(textureProgram, sprite.getTexture(), pose, x, y, width, height, CornerRadii.ZERO, 0f, 0f, 1f, 1f, color.getRGB());
    }

    public static void drawRoundedTexture(Matrix3x2f pose, Identifier texture, float x, float y, float width, float height,
                                          CornerRadii radii, Color color) {
        if (texture == null) return;
        textured(textureProgram, texture, pose, x, y, width, height, radii, 0f, 0f, 1f, 1f, color.getRGB());
    }

    public static void drawRoundedTextureWithUV(Matrix3x2f pose, Identifier texture, float x, float y, float width, float height,
                                                CornerRadii radii, Color color, float u0, float v0, float u1, float v1) {
        if (texture == null) return;
        textured(textureProgram, texture, pose, x, y, width, height, radii, u0, v0, u1, v1, color.getRGB());
    }

    /** The face of a skin with its hat layer on top, both clipped to the radii. */
    public static void drawPlayerHeadWithRoundedShader(Matrix3x2f pose, Identifier skin, float x, float y, float size,
                                                       CornerRadii radii, Color color) {
        if (skin == null) return;
        int c = color.getRGB();
        textured(textureProgram, skin, pose, x, y, size, size, radii, HEAD_U0, SKIN_ROW, HEAD_U1, SKIN_ROW * 2f, c);
        textured(textureProgram, skin, pose, x, y, size, size, radii, HAT_U0, SKIN_ROW, HAT_U1, SKIN_ROW * 2f, c);
    }

    // ── Batched textured quads (cosmetics previews) ──

    public static BufferBuilder beginBatchedTexturedQuads(Identifier texture) {
        textureProgram.use();
        EvoRenderTypes.setCurrentLayer(EvoRenderTypes.guiTextured(texture));
        resetShape(textureProgram);
        return EvoRenderTypes.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
    }

    public static void endBatchedTexturedQuads(BufferBuilder builder) {
        textureProgram.use();
        EvoRenderTypes.drawCurrent(builder);
    }

    public static BufferBuilder beginBatchedShaderQuads(ShaderProgram program, float alpha) {
        batchedShader = program;
        program.use();
        program.setTime((float) (System.nanoTime() / 1.0e9));
        program.setFade(alpha);
        EvoRenderTypes.setCurrentLayer(EvoRenderTypes.guiTexturedNoTexture());
        return EvoRenderTypes.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
    }

    public static void endBatchedShaderQuads(BufferBuilder builder) {
        if (batchedShader != null) batchedShader.use();
        batchedShader = null;
        EvoRenderTypes.drawCurrent(builder);
    }

    // ── Screen captures and full-screen passes ──

    /** The blurred half-size scene that glass surfaces and trails refract. */
    public static GpuTextureView sceneSnapshot() {
        return blurProgram.captureHalfScene();
    }

    /** Copies the current frame so a transition can keep showing it; null when nothing can be copied. */
    public static GpuTextureView captureScreenSnapshot() {
        RenderTarget main = mc.gameRenderer.mainRenderTarget();
        if (main == null || main.getColorTexture() == null) return null;
        if (screenSnapshot == null) {
            screenSnapshot = new TextureTarget("evo_screen_snapshot", main.width, main.height, false, com.mojang.blaze3d.GpuFormat.RGBA8_UNORM);
        } else if (screenSnapshot.width != main.width || screenSnapshot.height != main.height) {
            screenSnapshot.resize(main.width, main.height);
        }
        GuiBatchRenderer.flush();
        RenderSystem.getDevice().createCommandEncoder().copyTextureToTexture(main.getColorTexture(), screenSnapshot.getColorTexture(),
                0, 0, 0, 0, 0, main.width, main.height);
        return screenSnapshot.getColorTextureView();
    }

    public static void releaseScreenSnapshot() {
        if (screenSnapshot != null) {
            screenSnapshot.destroyBuffers();
            screenSnapshot = null;
        }
    }

    /** The rectangle's place on screen as fractions of the GUI-scaled window, V running upward. */
    public static RectF screenUvRect(Matrix3x2f pose, float x, float y, float width, float height) {
        Vector2f min = pose.transformPosition(x, y, new Vector2f());
        Vector2f max = pose.transformPosition(x + width, y + height, new Vector2f());
        float screenWidth = Math.max(1, mc.getWindow().getGuiScaledWidth());
        float screenHeight = Math.max(1, mc.getWindow().getGuiScaledHeight());
        float u0 = Math.min(min.x, max.x) / screenWidth;
        float u1 = Math.max(min.x, max.x) / screenWidth;
        float v0 = 1f - Math.max(min.y, max.y) / screenHeight;
        float v1 = 1f - Math.min(min.y, max.y) / screenHeight;
        return new RectF(u0, v0, u1 - u0, v1 - v0);
    }

    /**
     * Shows the captured old frame inside the rectangle and sweeps it away from the origin as t
     * goes from 0 to 1, revealing what is drawn beneath.
     */
    public static void drawScreenWipe(Matrix3x2f pose, GpuTextureView snapshot, float x, float y, float width, float height,
                                      CornerRadii radii, RectF uv, float t, float originX, float originY, float alpha) {
        ShaderProgram program = themeWipeProgram != null ? themeWipeProgram : wipeProgram;
        if (program == null || snapshot == null || uv == null) return;
        program.use();
        program.setProgress(t);
        program.setSweepOrigin(originX, originY);
        ShaderProgram.bindTexture(snapshot, true);
        textured(program, null, pose, x, y, width, height, radii == null ? CornerRadii.ZERO : radii,
                uv.x(), uv.y() + uv.height(), uv.x() + uv.width(), uv.y(), Color.getRGBWithAlpha(WHITE, alpha));
    }

    /** Blurs a glow target over the screen, tinted by color. */
    public static void drawFboBlurFullscreen(RenderTarget target, float radius, Color color) {
        ShaderProgram program = fboBlurProgram;
        if (program == null || target == null) return;
        program.use();
        program.setBlurRadius(radius);
        program.setResolution(1f / Math.max(1, target.width), 1f / Math.max(1, target.height));
        fullscreen(program, target.getColorTextureView(), color.getRGB());
    }

    /** Draws a texture whose colors are already multiplied by alpha over the whole screen. */
    public static void blitFullscreenPremultiplied(GpuTextureView texture) {
        if (blitProgram == null || texture == null) return;
        fullscreen(blitProgram, texture, WHITE);
    }

    private static void fullscreen(ShaderProgram program, GpuTextureView texture, int color) {
        float width = mc.getWindow().getGuiScaledWidth();
        float height = mc.getWindow().getGuiScaledHeight();
        Matrix4f model = new Matrix4f();
        program.use();
        EvoRenderTypes.setCurrentLayer(EvoRenderTypes.guiTexturedNoTexture());
        ShaderProgram.bindTexture(texture, true);
        BufferBuilder builder = EvoRenderTypes.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        builder.addVertex(model, 0, height, 0).setUv(0, 0).setColor(color);
        builder.addVertex(model, width, height, 0).setUv(1, 0).setColor(color);
        builder.addVertex(model, width, 0, 0).setUv(1, 1).setColor(color);
        builder.addVertex(model, 0, 0, 0).setUv(0, 1).setColor(color);
        EvoRenderTypes.drawCurrent(builder);
    }

    // ── Shared draw paths ──

    private static void resetShape(ShaderProgram program) {
        program.setSize(0f, 0f);
        program.setRadius(0f, 0f, 0f, 0f);
        program.setThickness(0f);
    }

    /**
     * Sets the shape uniforms and records the quad into the GUI batch as a shape slot; when no
     * batch is recording, the quad is recorded into a batch of its own, drawn at once.
     */
    private static void shape(ShaderProgram program, float kind, Matrix3x2f pose, float x, float y, float width, float height,
                              CornerRadii radii, float thickness, int topLeft, int bottomLeft, int topRight, int bottomRight) {
        if (program == null || width <= 0f || height <= 0f) return;
        if (((topLeft | bottomLeft | topRight | bottomRight) >>> 24) == 0) return;
        program.use();
        program.setSize(width, height);
        program.setRadius(radii.topLeftRadius(), radii.topRightRadius(), radii.bottomRightRadius(), radii.bottomLeftRadius());
        program.setThickness(thickness);
        // Shadows and glows keep the softness their caller set; every other shape gets a one-pixel edge.
        if (kind != KIND_SHADOW && kind != KIND_GLOW) program.setSmoothness(EDGE_SMOOTHNESS);
        setCornerColors(program, topLeft, bottomLeft, topRight, bottomRight);
        applyMask(program);
        boolean ownFrame = !GuiBatchRenderer.isRecording();
        if (ownFrame) GuiBatchRenderer.begin();
        if (!program.tryRecordShapeQuad(kind, pose, x, y, width, height, topLeft, bottomLeft, bottomRight, topRight)) ShaderProgram.clearActive();
        if (ownFrame) GuiBatchRenderer.end();
    }

    private static void textured(ShaderProgram program, Identifier texture, Matrix3x2f pose, float x, float y, float width, float height,
                                 CornerRadii radii, float u0, float v0, float u1, float v1, int color) {
        if (program == null || width <= 0f || height <= 0f || color >>> 24 == 0) {
            ShaderProgram.clearBoundTexture();
            return;
        }
        program.use();
        program.setSize(width, height);
        program.setRadius(radii.topLeftRadius(), radii.topRightRadius(), radii.bottomRightRadius(), radii.bottomLeftRadius());
        program.setThickness(0f);
        program.setSmoothness(EDGE_SMOOTHNESS);
        setCornerColors(program, color, color, color, color);
        applyMask(program);
        EvoRenderTypes.setCurrentLayer(texture == null ? EvoRenderTypes.guiTexturedNoTexture() : EvoRenderTypes.guiTextured(texture));
        drawQuad(pose, x, y, width, height, u0, v0, u1, v1, color, color, color, color);
    }

    private static void drawQuad(Matrix3x2f pose, float x, float y, float width, float height, float u0, float v0, float u1, float v1,
                                 int topLeft, int bottomLeft, int bottomRight, int topRight) {
        BufferBuilder builder = EvoRenderTypes.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        builder.addVertexWith2DPose(pose, x, y).setUv(u0, v0).setColor(topLeft);
        builder.addVertexWith2DPose(pose, x, y + height).setUv(u0, v1).setColor(bottomLeft);
        builder.addVertexWith2DPose(pose, x + width, y + height).setUv(u1, v1).setColor(bottomRight);
        builder.addVertexWith2DPose(pose, x + width, y).setUv(u1, v0).setColor(topRight);
        EvoRenderTypes.drawCurrent(builder);
    }

    private static void setCornerColors(ShaderProgram program, int topLeft, int bottomLeft, int topRight, int bottomRight) {
        program.setTopLeftColor(red(topLeft), green(topLeft), blue(topLeft), alpha(topLeft));
        program.setBottomLeftColor(red(bottomLeft), green(bottomLeft), blue(bottomLeft), alpha(bottomLeft));
        program.setTopRightColor(red(topRight), green(topRight), blue(topRight), alpha(topRight));
        program.setBottomRightColor(red(bottomRight), green(bottomRight), blue(bottomRight), alpha(bottomRight));
    }

    private static float red(int argb) {
        return ((argb >>> 16) & 0xFF) / 255f;
    }

    private static float green(int argb) {
        return ((argb >>> 8) & 0xFF) / 255f;
    }

    private static float blue(int argb) {
        return (argb & 0xFF) / 255f;
    }

    private static float alpha(int argb) {
        return (argb >>> 24) / 255f;
    }
}
