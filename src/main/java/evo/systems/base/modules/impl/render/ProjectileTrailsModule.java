/*
 * Records recent positions of every projectile entity and draws them as camera-facing ribbons that
 * fade toward the oldest end. onWorldRender calls updateTrails to append and expire points, then
 * submits solid fill quads and edge lines through the collector. onWorldDraw handles the shader
 * fill separately, drawing directly with a ShaderProgram from the points left by the last update.
 * All renderers share the trails map and the frameCenter/frameSide scratch arrays. computeFrame
 * refills those arrays for one trail, so a trail's vertices must be emitted right after its frame
 * is computed and before the next trail's.
 */
package evo.systems.base.modules.impl.render;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import evo.Evolution;
import evo.render.EvoRenderTypes;
import evo.render.shader.ShaderProgram;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.ColorSetting;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.util.color.Color;
import evo.util.math.MathUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

/**
 * The only instance is INSTANCE, since the constructor is private; the field initializers query
 * the theme manager, so creating it needs Evolution.getInstance() ready.
 */
@ModuleInfo(
        name = "ProjectileTrails",
        description = "Draws fading trails behind arrows, pearls and other projectiles",
        category = Category.RENDER
)
public final class ProjectileTrailsModule extends evo.systems.base.modules.Module {

    /**
     * Values of fillType, compared by string through fillType.is.
     */
    private static final String FILL_NORMAL = "Normal";
    private static final String FILL_SHADER = "Shader";

    /**
     * Values of shaderType; shaderProgram maps each one to a program, and any unmatched value
     * falls back to the Nebula program.
     */
    private static final String SHADER_NEBULA = "Nebula";
    private static final String SHADER_COSMOS = "Cosmos";
    private static final String SHADER_WEB = "Web";
    private static final String SHADER_PLASMA = "Plasma";
    private static final String SHADER_GLASS = "LiquidGlass";
    private static final String SHADER_MATRIX = "Matrix";
    private static final String SHADER_ARMOR = "LivingArmor";
    private static final String SHADER_ALIEN = "AlienNebula";

    /**
     * Squared distance, so a new point is kept only after the projectile moves more than 0.1 block
     * from the last recorded one.
     */
    private static final double MIN_STEP_SQ = 0.01;
    /**
     * Caps each trail's point list and sizes the scratch arrays, which hold three floats per
     * point.
     */
    private static final int MAX_POINTS = 256;
    /**
     * Squared length below which a tangent, view or side vector counts as zero and a fallback
     * direction is used.
     */
    private static final float DEGENERATE_SQ = 1.0e-7f;

    private static final float FILL_ALPHA = 0.5f;
    private static final float LINE_ALPHA = 1f;

    /**
     * Shader ribbons reach full opacity one third of the way from the oldest point: with 10
     * points, point 0 gets 0, point 2 gets 2/9*3 ≈ 0.67 and point 3 gets 1.
     */
    private static final float FADE_RAMP = 3.0f;

    /**
     * Each shader segment is split across its width into three strips over four offsets; the outer
     * strips fade from alpha 0 at the edge to 1 inside, and RIBBON_V gives the cross-width
     * coordinate for glass. Each array needs RIBBON_STRIPS + 1 entries because the loops read
     * index k + 1.
     */
    private static final int RIBBON_STRIPS = 3;
    private static final float[] RIBBON_OFFSETS = {-1.0f, -0.44f, 0.44f, 1.0f};
    private static final float[] RIBBON_EDGE_ALPHA = {0f, 1f, 1f, 0f};
    private static final float[] RIBBON_V = {0.0f, 0.22f, 0.78f, 1.0f};

    /**
     * Maximum age in milliseconds; updateTrails drops points older than this.
     */
    private final NumberSetting durationSetting = (NumberSetting) new NumberSetting("Duration", 500f, 100f, 2000f, 50f)
            .description("How long the trail segments last in milliseconds");
    /**
     * Full ribbon width; each renderer offsets half of it to either side of the centre line.
     */
    private final NumberSetting widthSetting = (NumberSetting) new NumberSetting("Width", 0.15f, 0.05f, 1.5f, 0.05f)
            .description("Width of the trail ribbon in blocks");
    private final NumberSetting lineWidthSetting = (NumberSetting) new NumberSetting("Line width", 2f, 1f, 5f, 0.5f)
            .description("Thickness of the trail outline");

    private final BooleanSetting fillSetting = (BooleanSetting) new BooleanSetting("Fill", true)
            .description("Fill the inside of the trail");
    private final ModeSetting fillType = (ModeSetting) new ModeSetting("Fill type", fillSetting::isEnabled, FILL_NORMAL, FILL_SHADER)
            .describe(FILL_NORMAL, "Solid color fill")
            .describe(FILL_SHADER, "Animated shader fill")
            .description("Type of fill applied to the trail");

    private final ModeSetting shaderType =
            (ModeSetting) new ModeSetting("Shader", () -> fillSetting.isEnabled() && fillType.is(FILL_SHADER),
                    SHADER_NEBULA, SHADER_COSMOS, SHADER_WEB, SHADER_PLASMA, SHADER_GLASS, SHADER_MATRIX, SHADER_ARMOR, SHADER_ALIEN)
                    .describe(SHADER_NEBULA, "Purple nebula effect")
                    .describe(SHADER_COSMOS, "Starry cosmos effect")
                    .describe(SHADER_WEB, "Intertwined web effect")
                    .describe(SHADER_PLASMA, "Flowing plasma effect")
                    .describe(SHADER_GLASS, "Shiny glass effect")
                    .describe(SHADER_MATRIX, "Falling code effect")
                    .describe(SHADER_ARMOR, "Enchanted armor glint")
                    .describe(SHADER_ALIEN, "Alien-like distorted effect")
                    .description("Shader effect for the trail fill");

    private final NumberSetting shaderSpeed = (NumberSetting) new NumberSetting("Shader speed", 1f, 0.1f, 3f, 0.1f,
            () -> fillSetting.isEnabled() && fillType.is(FILL_SHADER))
            .description("Animation speed for the shader fill");

    private final NumberSetting shaderAlpha = (NumberSetting) new NumberSetting("Shader opacity", 1f, 0.1f, 1f, 0.05f,
            () -> fillSetting.isEnabled() && fillType.is(FILL_SHADER))
            .description("Transparency of the shader fill");

    private final ModeSetting shaderColorSetting =
            (ModeSetting) new ModeSetting("Shader color", () -> fillSetting.isEnabled() && fillType.is(FILL_SHADER),
                    "Client", "Rainbow", "Custom")
                    .describe("Client", "Use the client theme color")
                    .describe("Rainbow", "Rainbow shifting colors")
                    .describe("Custom", "Use a custom chosen color")
                    .description("Color mode for the shader");

    /**
     * Default is read from the current theme once, when the module is constructed.
     */
    private final ColorSetting shaderCustomColor = (ColorSetting) new ColorSetting("Shader custom color",
            Evolution.getInstance().getThemeManager().getCurrentTheme().getColor(),
            (Supplier<Boolean>) () -> fillSetting.isEnabled() && fillType.is(FILL_SHADER) && shaderColorSetting.is("Custom"))
            .description("Custom color for the shader fill");

    private final BooleanSetting linesSetting = (BooleanSetting) new BooleanSetting("Lines", true)
            .description("Draw outlining lines on the edges of the trail");

    private final ModeSetting colorSetting = (ModeSetting) new ModeSetting("Color", "Client", "Rainbow", "Custom")
            .describe("Client", "Use the client theme color")
            .describe("Rainbow", "Rainbow shifting colors")
            .describe("Custom", "Use a custom chosen color")
            .description("Color mode for the trail");

    private final ColorSetting customColorSetting = (ColorSetting) new ColorSetting("Custom color",
            Evolution.getInstance().getThemeManager().getCurrentTheme().getColor(),
            (Supplier<Boolean>) () -> colorSetting.is("Custom"))
            .description("Custom color for the trail");

    /**
     * Point lists keyed by entity id, oldest first; an entry is removed once all its points have
     * expired.
     */
    private final Map<Integer, List<Point>> trails = new HashMap<>();

    /**
     * Scratch buffer of camera-relative points, x,y,z per point, overwritten by every computeFrame
     * call.
     */
    private final float[] frameCenter = new float[MAX_POINTS * 3];

    /**
     * Scratch buffer of unit side vectors, parallel to frameCenter, filled by computeFrame.
     */
    private final float[] frameSide = new float[MAX_POINTS * 3];

    public static final ProjectileTrailsModule INSTANCE = new ProjectileTrailsModule();

    /**
     * Immutable sample; time is the wall-clock millisecond at which the position was recorded.
     */
    private static final class Point {
        private final Vec3 pos;
        private final long time;

        private Point(Vec3 pos, long time) {
            this.pos = pos;
            this.time = time;
        }
    }

    private ProjectileTrailsModule() {
    }

    @Override
    public void onEnable() {
        super.onEnable();
        // Clearing here stops points recorded before the module was toggled from reappearing as a
        // stale trail.
        trails.clear();
    }

    @Override
    public void onDisable() {
        super.onDisable();
        trails.clear();
    }

    /**
     * Per-frame entry point that advances the trail state and submits the non-shader geometry; it
     * returns early when there is no world, player, pose stack, camera or collector.
     */
    public void onWorldRender(LevelRenderContext context) {
        if (!isEnabled() || mc.player == null || mc.level == null) {
            return;
        }
        PoseStack stack = context.poseStack();
        Camera camera = mc.getEntityRenderDispatcher().camera;
        if (stack == null || camera == null) {
            return;
        }

        // The only place trails are updated, so the shader path in onWorldDraw depends on this
        // running every frame.
        updateTrails();
        if (trails.isEmpty()) {
            return;
        }

        SubmitNodeCollector collector = context.submitNodeCollector();
        if (collector == null) {
            return;
        }

        // With shader fill active, both the plain fill and the outline lines are skipped here,
        // leaving the shader ribbon as the only output.
        boolean shaderFill = fillSetting.isEnabled() && fillType.is(FILL_SHADER);
        Vec3 cam = camera.position();
        float width = widthSetting.getCurrent();

        if (fillSetting.isEnabled() && !shaderFill) {
            renderNormalFill(collector, stack, cam, width);
        }

        if (linesSetting.isEnabled() && !shaderFill) {
            renderLines(collector, stack, cam, width);
        }
    }

    /**
     * Draws the shader fill only; it never updates trails and reads whatever points onWorldRender
     * left.
     */
    public void onWorldDraw(LevelRenderContext context) {
        if (!isEnabled() || mc.player == null || mc.level == null) {
            return;
        }
        if (!fillSetting.isEnabled() || !fillType.is(FILL_SHADER)) {
            return;
        }
        if (trails.isEmpty()) {
            return;
        }
        Camera camera = mc.getEntityRenderDispatcher().camera;
        if (camera == null) {
            return;
        }

        renderShaderFill(camera.position(), widthSetting.getCurrent());
    }

    /**
     * Adds a point for each projectile being rendered, then removes points older than the duration
     * and drops trails left empty.
     */
    private void updateTrails() {
        long time = System.currentTimeMillis();
        long duration = (long) durationSetting.getCurrent();

        for (Entity entity : mc.level.entitiesForRendering()) {
            if (!(entity instanceof Projectile)) continue;

            // The list is created on the first sighting, so the first position always becomes a
            // point.
            List<Point> points = trails.computeIfAbsent(entity.getId(), key -> new ArrayList<>());
            Vec3 pos = MathUtil.interpolate(entity);

            // A projectile that has stopped moving adds no points, so its trail ages out even
            // while the entity still exists.
            if (points.isEmpty() || points.get(points.size() - 1).pos.distanceToSqr(pos) > MIN_STEP_SQ) {
                points.add(new Point(pos, time));
                // Removing index 0 drops the oldest sample, keeping at most MAX_POINTS per trail.
                if (points.size() > MAX_POINTS) {
                    points.remove(0);
                }
            }
        }

        // An explicit iterator lets empty trails be removed while iterating; this also clears
        // trails whose entities are gone, once their last point expires.
        var iterator = trails.values().iterator();
        while (iterator.hasNext()) {
            List<Point> points = iterator.next();
            // Points are appended in time order, so expiry can stop at the first point still
            // within the duration.
            while (!points.isEmpty() && time - points.get(0).time > duration) {
                points.remove(0);
            }
            if (points.isEmpty()) {
                iterator.remove();
            }
        }
    }

    // Fills frameCenter with camera-relative points and frameSide with unit vectors
    // perpendicular to both the trail tangent and the view direction.
    private int computeFrame(List<Point> points, Vec3 cam) {
        // Clamped so the scratch arrays cannot overflow even if a list ever exceeds MAX_POINTS.
        int count = Math.min(points.size(), MAX_POINTS);

        // Subtracting the camera before the float cast keeps coordinates small near the viewer.
        for (int i = 0; i < count; i++) {
            Vec3 p = points.get(i).pos;
            int b = i * 3;
            frameCenter[b] = (float) (p.x - cam.x);
            frameCenter[b + 1] = (float) (p.y - cam.y);
            frameCenter[b + 2] = (float) (p.z - cam.z);
        }

        // The tangent is a central difference, next minus previous; at the two ends the clamped
        // indices make it a one-sided difference.
        for (int i = 0; i < count; i++) {
            int o = i * 3;
            int prev = Math.max(0, i - 1) * 3;
            int next = Math.min(count - 1, i + 1) * 3;

            float tx = frameCenter[next] - frameCenter[prev];
            float ty = frameCenter[next + 1] - frameCenter[prev + 1];
            float tz = frameCenter[next + 2] - frameCenter[prev + 2];
            // Coincident neighbours give no direction, so +Z is used to keep the cross product
            // defined.
            if (tx * tx + ty * ty + tz * tz < DEGENERATE_SQ) {
                tx = 0f;
                ty = 0f;
                tz = 1f;
            }

            // The point's camera-relative position doubles as the view direction from the camera
            // to that point.
            float vx = frameCenter[o];
            float vy = frameCenter[o + 1];
            float vz = frameCenter[o + 2];
            if (vx * vx + vy * vy + vz * vz < DEGENERATE_SQ) {
                vx = 0f;
                vy = 0f;
                vz = 1f;
            }

            // Side = tangent × view, perpendicular to both, which turns the ribbon's width toward
            // the camera.
            float sx = ty * vz - tz * vy;
            float sy = tz * vx - tx * vz;
            float sz = tx * vy - ty * vx;
            float lenSq = sx * sx + sy * sy + sz * sz;

            // When the tangent is parallel to the view, tangent × Y-up, (-tz, 0, tx), gives a
            // horizontal side vector instead.
            if (lenSq < DEGENERATE_SQ) {
                sx = -tz;
                sy = 0f;
                sz = tx;
                lenSq = sx * sx + sz * sz;

                // A vertical tangent also makes that zero, so the X axis is the last fallback.
                if (lenSq < DEGENERATE_SQ) {
                    sx = 1f;
                    sy = 0f;
                    sz = 0f;
                    lenSq = 1f;
                }
            }

            // Normalizes so the offsets in the renderers are in blocks.
            float inv = Mth.invSqrt(lenSq);
            frameSide[o] = sx * inv;
            frameSide[o + 1] = sy * inv;
            frameSide[o + 2] = sz * inv;
        }

        return count;
    }

    /**
     * Draws one flat quad per segment between consecutive points, coloured separately at each end
     * so colour and alpha blend along the trail.
     */
    private void renderNormalFill(SubmitNodeCollector collector, PoseStack stack, Vec3 cam, float width) {
        float half = width * 0.5f;

        // The frame is computed inside the callback, so the scratch arrays are filled when the
        // collector runs it, using the captured camera position.
        collector.submitCustomGeometry(stack, EvoRenderTypes.positionColor(),
                (pose, buffer) -> {
                    for (List<Point> points : trails.values()) {
                        int count = computeFrame(points, cam);

                        // A trail with one point has no segments and emits nothing.
                        for (int i = 0; i < count - 1; i++) {
                            // Alpha grows toward the newest point: with 4 points and FILL_ALPHA
                            // 0.5, point 0 gets 0.125 and point 3 gets 0.5.
                            int c0 = color(i, count, FILL_ALPHA);
                            int c1 = color(i + 1, count, FILL_ALPHA);

                            // Vertices go left, right at point i, then right, left at i + 1, so
                            // the four corners wind around the quad without crossing.
                            framedVertex(buffer, pose, i, -half, c0);
                            framedVertex(buffer, pose, i, half, c0);
                            framedVertex(buffer, pose, i + 1, half, c1);
                            framedVertex(buffer, pose, i + 1, -half, c1);
                        }
                    }
                });
    }

    /**
     * Draws the two ribbon edges as polylines, each segment a separate two-vertex line.
     */
    private void renderLines(SubmitNodeCollector collector, PoseStack stack, Vec3 cam, float width) {
        float half = width * 0.5f;
        float lineWidth = lineWidthSetting.getCurrent();

        collector.submitCustomGeometry(stack, EvoRenderTypes.lines(),
                (pose, buffer) -> {
                    for (List<Point> points : trails.values()) {
                        int count = computeFrame(points, cam);

                        // Pass 0 traces the -half edge and pass 1 the +half edge, reusing the same
                        // frame.
                        for (int s = 0; s < 2; s++) {
                            float o = s == 0 ? -half : half;
                            for (int i = 0; i < count - 1; i++) {
                                int a = i * 3;
                                int b = (i + 1) * 3;

                                float px0 = frameCenter[a] + frameSide[a] * o;
                                float py0 = frameCenter[a + 1] + frameSide[a + 1] * o;
                                float pz0 = frameCenter[a + 2] + frameSide[a + 2] * o;
                                float px1 = frameCenter[b] + frameSide[b] * o;
                                float py1 = frameCenter[b + 1] + frameSide[b + 1] * o;
                                float pz1 = frameCenter[b + 2] + frameSide[b + 2] * o;

                                // The normalized segment direction is written as the normal of
                                // both endpoints; a zero-length segment keeps a zero normal.
                                float nx = px1 - px0;
                                float ny = py1 - py0;
                                float nz = pz1 - pz0;
                                float len = nx * nx + ny * ny + nz * nz;

                                if (len > 0f) {
                                    float il = Mth.invSqrt(len);
                                    nx *= il;
                                    ny *= il;
                                    nz *= il;
                                }

                                buffer.addVertex(pose, px0, py0, pz0)
                                        .setColor(color(i, count, LINE_ALPHA))
                                        .setNormal(pose, nx, ny, nz)
                                        .setLineWidth(lineWidth);
                                buffer.addVertex(pose, px1, py1, pz1)
                                        .setColor(color(i + 1, count, LINE_ALPHA))
                                        .setNormal(pose, nx, ny, nz)
                                        .setLineWidth(lineWidth);
                            }
                        }
                    }
                });
    }

    /**
     * Draws the shader ribbon with an explicitly used program and immediate draw calls instead of
     * the collector; unknown programs or a missing glass snapshot skip drawing.
     */
    private void renderShaderFill(Vec3 cam, float width) {
        ShaderProgram program = shaderProgram();
        if (program == null) return;

        boolean glass = shaderType.is(SHADER_GLASS);
        int tint = shaderTintColor();
        // Unpacks the RGB tint into 0–1 floats for the shader uniform.
        float tr = ((tint >> 16) & 0xFF) / 255f;
        float tg = ((tint >> 8) & 0xFF) / 255f;
        float tb = (tint & 0xFF) / 255f;
        // Time wraps every 100 seconds before scaling: 123456 ms becomes 23.456 s, times speed 1.5
        // gives 35.184.
        float time = (System.currentTimeMillis() % 100000L) / 1000f * shaderSpeed.getCurrent();
        float half = width * 0.5f;

        // Glass samples a snapshot of the scene, so without one nothing is drawn.
        GpuTextureView snapshot = glass ? ShapeRenderer.sceneSnapshot() : null;
        if (glass && snapshot == null) {
            return;
        }

        // Non-glass shaders draw the same geometry twice with identical uniforms; glass draws
        // once.
        int passes = glass ? 1 : 2;
        for (int pass = 0; pass < passes; pass++) {
            // Uniforms are set after use() on every pass, so each pass starts with the program
            // bound and its values current.
            program.use();
            program.setResolution(mc.getWindow().getWidth(), mc.getWindow().getHeight());
            program.setTime(time);
            program.setTintColor(tr, tg, tb);
            program.setFade(shaderAlpha.getCurrent());

            // Only the LivingArmor and AlienNebula programs receive the camera position.
            if (shaderType.is(SHADER_ARMOR) || shaderType.is(SHADER_ALIEN)) {
                program.setCameraPos((float) cam.x, (float) cam.y, (float) cam.z);
            }

            // The layer must be set before begin and drawCurrent, which work on the current layer.
            EvoRenderTypes.setCurrentLayer(EvoRenderTypes.positionColor());
            if (glass) {
                ShaderProgram.bindTexture(snapshot, true);
            }
            BufferBuilder buffer = EvoRenderTypes.begin(PrimitiveTopology.QUADS,
                    DefaultVertexFormat.POSITION_COLOR);

            // These vertices are camera-relative and bypass the pose stack, unlike the collector
            // path.
            for (List<Point> points : trails.values()) {
                int count = computeFrame(points, cam);
                if (glass) {
                    emitGlassRibbon(buffer, count, half);
                } else {
                    emitRibbon(buffer, count, half);
                }
            }
            EvoRenderTypes.drawCurrent(buffer);
        }
    }

    /**
     * Emits white vertices whose alpha is the length ramp times the cross-width edge alpha; colour
     * comes from the shader's tint.
     */
    private void emitRibbon(BufferBuilder buffer, int count, float half) {
        for (int i = 0; i < count - 1; i++) {
            float e0 = Math.min(1f, (float) i / (count - 1) * FADE_RAMP);
            float e1 = Math.min(1f, (float) (i + 1) / (count - 1) * FADE_RAMP);
            for (int k = 0; k < RIBBON_STRIPS; k++) {
                ribbonVertex(buffer, i, RIBBON_OFFSETS[k] * half, whiteAlpha(e0 * RIBBON_EDGE_ALPHA[k]));
                ribbonVertex(buffer, i, RIBBON_OFFSETS[k + 1] * half, whiteAlpha(e0 * RIBBON_EDGE_ALPHA[k + 1]));
                ribbonVertex(buffer, i + 1, RIBBON_OFFSETS[k + 1] * half, whiteAlpha(e1 * RIBBON_EDGE_ALPHA[k + 1]));
                ribbonVertex(buffer, i + 1, RIBBON_OFFSETS[k] * half, whiteAlpha(e1 * RIBBON_EDGE_ALPHA[k]));
            }
        }
    }

    /**
     * Same geometry as emitRibbon, but each vertex colour carries the along-trail u, the
     * cross-width v and the length ramp for the glass shader.
     */
    private void emitGlassRibbon(BufferBuilder buffer, int count, float half) {
        for (int i = 0; i < count - 1; i++) {
            float e0 = Math.min(1f, (float) i / (count - 1) * FADE_RAMP);
            float e1 = Math.min(1f, (float) (i + 1) / (count - 1) * FADE_RAMP);
            // u runs from 0 at the oldest point to 1 at the newest.
            float u0 = (float) i / (count - 1);
            float u1 = (float) (i + 1) / (count - 1);
            for (int k = 0; k < RIBBON_STRIPS; k++) {
                ribbonVertex(buffer, i, RIBBON_OFFSETS[k] * half, glassColor(RIBBON_V[k], u0, e0));
                ribbonVertex(buffer, i, RIBBON_OFFSETS[k + 1] * half, glassColor(RIBBON_V[k + 1], u0, e0));
                ribbonVertex(buffer, i + 1, RIBBON_OFFSETS[k + 1] * half, glassColor(RIBBON_V[k + 1], u1, e1));
                ribbonVertex(buffer, i + 1, RIBBON_OFFSETS[k] * half, glassColor(RIBBON_V[k], u1, e1));
            }
        }
    }

    /**
     * Writes an untransformed vertex offset sideways from point i by offset blocks.
     */
    private void ribbonVertex(BufferBuilder buffer, int i, float offset, int color) {
        int b = i * 3;
        buffer.addVertex(
                frameCenter[b] + frameSide[b] * offset,
                frameCenter[b + 1] + frameSide[b + 1] * offset,
                frameCenter[b + 2] + frameSide[b + 2] * offset
        ).setColor(color);
    }

    /**
     * Same offset vertex as ribbonVertex, but transformed by the pose for the collector path.
     */
    private void framedVertex(VertexConsumer buffer, PoseStack.Pose pose, int i, float offset, int color) {
        int b = i * 3;
        buffer.addVertex(pose,
                frameCenter[b] + frameSide[b] * offset,
                frameCenter[b + 1] + frameSide[b + 1] * offset,
                frameCenter[b + 2] + frameSide[b + 2] * offset
        ).setColor(color);
    }

    // Packs the ribbon UV into the red and green channels for the glass shader.
    private static int glassColor(float v, float u, float a) {
        // Example: v 0.22, u 0.5, a 1 become 56, 128 and 255, packing to 0xFF3880FF.
        int vb = Mth.clamp(Math.round(v * 255f), 0, 255);
        int ub = Mth.clamp(Math.round(u * 255f), 0, 255);
        int ab = Mth.clamp(Math.round(a * 255f), 0, 255);
        return (ab << 24) | (vb << 16) | (ub << 8) | 0xFF;
    }

    /**
     * Example: a 0.5 rounds to 128, giving 0x80FFFFFF.
     */
    private static int whiteAlpha(float a) {
        int ab = Mth.clamp(Math.round(a * 255f), 0, 255);
        return (ab << 24) | 0xFFFFFF;
    }

    /**
     * The result may be null, in which case renderShaderFill draws nothing.
     */
    private ShaderProgram shaderProgram() {
        return switch (shaderType.get()) {
            case SHADER_COSMOS -> ShapeRenderer.worldStarfieldProgram;
            case SHADER_WEB -> ShapeRenderer.worldCobwebProgram;
            case SHADER_PLASMA -> ShapeRenderer.worldPlasmaProgram;
            case SHADER_GLASS -> ShapeRenderer.trailGlassProgram;
            case SHADER_MATRIX -> ShapeRenderer.worldMatrixProgram;
            case SHADER_ARMOR -> ShapeRenderer.worldLivingArmorProgram;
            case SHADER_ALIEN -> ShapeRenderer.worldAlienNebulaProgram;
            default -> ShapeRenderer.worldNebulaProgram;
        };
    }

    /**
     * Rainbow hue completes one cycle every 4 seconds; the mask strips alpha so only RGB reaches
     * the tint uniform.
     */
    private int shaderTintColor() {
        int tint = switch (shaderColorSetting.get()) {
            case "Custom" -> shaderCustomColor.getIntColor();
            case "Rainbow" -> Color.fromHSB((System.currentTimeMillis() % 4000) / 4000f, 0.85f, 1f).getRGB();
            default -> Evolution.getInstance().getThemeManager().getCurrentTheme().getColor().getRGB();
        };
        return tint & 0xFFFFFF;
    }

    /**
     * Alpha is (i + 1) / count times the given alpha, so the newest point gets the full value and
     * older points fade; rainbow hue is offset by i / count and shifts every 2 seconds.
     */
    private int color(int i, int count, float alpha) {
        float progress = Math.min((i + 1f) / count, 1f) * alpha;
        Color color = switch (colorSetting.get()) {
            case "Custom" -> customColorSetting.getColor(1f);
            case "Rainbow" -> Color.fromHSB(
                    (System.currentTimeMillis() % 2000) / 2000f + (float) i / count,
                    0.85f, 1f);
            default -> Evolution.getInstance().getThemeManager().getClientColor(i * 4);
        };
        return color.mulAlpha(Mth.clamp(progress, 0f, 1f)).getRGB();
    }
}
