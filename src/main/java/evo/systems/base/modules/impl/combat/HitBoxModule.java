/*
 * Draws styled collision boxes around nearby entities every frame. onWorldRender filters entities
 * and drops any that are behind the camera, off screen or blocked by blocks. Each survivor gets
 * one EntityMeshBuffer holding camera-relative bounds, colours and an optional eye or item line,
 * and those buffers are then turned into tube-shaped outline and fill meshes, serially or on a
 * parallel stream. Box meshes are built once per box size and detail level, centred on the origin,
 * kept in a shared cache and shifted to each entity when submitted. Output goes straight to the
 * frame's submit collector; while a shader pack is active it is instead stored in deferred fields
 * and drawn later by onWorldDraw. An optional glow projects the outlines to screen-space quads in
 * an offscreen target and blurs that target over the screen.
 */
package evo.systems.base.modules.impl.combat;

import com.evo.eventapi.EventTarget;
import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import evo.Evolution;
import evo.compat.IrisHandCompat;
import evo.render.EvoRenderTypes;
import evo.render.Render3D;
import evo.render.shader.ShaderProgram;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.events.impl.entity.EntityActionEvent;
import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.ColorSetting;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.base.modules.settings.MultiSelectSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.util.color.Color;
import evo.util.math.ProjectionUtil;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

@ModuleInfo(name = "HitBox", description = "Draws the collision box of entities around you", category = Category.COMBAT)
public final class HitBoxModule extends evo.systems.base.modules.Module {
    /**
     * Logged by drawTemplateCurve when building a corner tube throws. The exception is caught
     * there, so one failed curve only loses that curve and does not abort the whole frame's
     * meshing.
     */
    private static final String TEMPLATE_CURVE_FAILURE = "hitbox template curve render failed";
    /**
     * The position of each value is what the code reads: isEnable(0) is players in isValid, and 1,
     * 2 and 3 are hostile mobs, animals and items in onWorldRender. Reordering or inserting values
     * changes which entity kinds get drawn.
     */
    public final MultiSelectSetting targetSetting = (MultiSelectSetting) new MultiSelectSetting("Targets",
            MultiSelectSetting.Value.of("Players").description("Draw hitboxes on players"),
            MultiSelectSetting.Value.of("Hostile mobs", true, "Mobs").description("Draw hitboxes on hostile mobs"),
            MultiSelectSetting.Value.of("Animals").description("Draw hitboxes on passive animals"),
            MultiSelectSetting.Value.of("Items").description("Draw hitboxes on dropped items"))
            .description("Entities that will have hitboxes drawn");
    public final BooleanSetting outlineSetting = (BooleanSetting) new BooleanSetting("Outline", true)
            .description("Draw an outline around the hitbox");
    /**
     * Only offered while the outline is on. Choosing "Corners" makes both the cached mesh and the
     * glow seed draw just the two end pieces of every box edge instead of the whole edge.
     */
    public final ModeSetting outlineModeSetting = (ModeSetting) new ModeSetting("Outline mode", outlineSetting::isEnabled,
            "Full", "Corners").describe("Full", "Draw a complete box outline")
            .describe("Corners", "Draw only the corners of the box").description("Style of the hitbox outline");
    /**
     * The length is a fraction of each edge, from 0.05 to 0.45, so the two pieces on one edge
     * cover at most 0.9 of it and never meet. Example: a 0.6-block edge at 0.25 gives 0.15-block
     * pieces, shortened further by the rounding gap.
     */
    public final NumberSetting cornerLengthSetting = (NumberSetting) new NumberSetting("Corner length", 0.25F, 0.05F, 0.45F, 0.05F,
            () -> outlineSetting.isEnabled() && outlineModeSetting.is("Corners"))
            .description("Length of the corners in corner mode");
    /**
     * The width is scaled to world units by GLOBAL_SCALE to become boxOffset. That value is both
     * the tube radius and the inset applied to each box face; for example 2.0 × 0.015 gives 0.03
     * blocks.
     */
    public final NumberSetting widthSetting = (NumberSetting) new NumberSetting("Line width", 2.0F, 0.5F, 5.0F, 0.5F,
            outlineSetting::isEnabled).description("Thickness of the hitbox lines");
    /**
     * Only the RGB part of this colour is used. The outline alpha is forced to 255, and the normal
     * fill takes its alpha from Fill opacity.
     */
    private final ColorSetting colorSetting = (ColorSetting) new ColorSetting("Color",
            Evolution.getInstance().getThemeManager().getCurrentTheme().getColor()).description("Base color of the hitbox");
    /**
     * When enabled, colours are interpolated by height: the base colour sits at the bottom of the
     * box and the gradient colour at its top, through getColorAtY.
     */
    public final BooleanSetting gradientSetting = (BooleanSetting) new BooleanSetting("Gradient", false)
            .description("Apply a vertical gradient to the hitbox");
    private final ColorSetting gradientColorSetting = (ColorSetting) new ColorSetting("Gradient Color", new Color(0xFFFFFFFF),
            (Supplier<Boolean>) gradientSetting::isEnabled).description("Secondary color for the gradient");
    /**
     * The hovered entity is whichever entity the client's crosshair hit result points at. Its
     * colours replace the normal ones at submit time, through the buffer's override fields.
     */
    public final BooleanSetting targetColorSetting = (BooleanSetting) new BooleanSetting("Target color", true)
            .description("Change color when hovering over the entity");
    public final ColorSetting hoverColorSetting = (ColorSetting) new ColorSetting("Hover color", new Color(255, 0, 0, 255),
            (Supplier<Boolean>) targetColorSetting::isEnabled).description("Color applied when hovering over the entity");
    /**
     * onAttack stamps the time of each hit. The flash then fades over HIT_FLASH_DURATION_MS.
     */
    public final BooleanSetting hitFlashSetting = (BooleanSetting) new BooleanSetting("Hit flash", true)
            .description("Flash the hitbox of an entity you land a hit on");
    public final ColorSetting hitFlashColorSetting = (ColorSetting) new ColorSetting("Flash color", new Color(0xFFFFFFFF),
            (Supplier<Boolean>) hitFlashSetting::isEnabled).description("Color the hitbox flashes to on a landed hit");
    public final BooleanSetting glowSetting = (BooleanSetting) new BooleanSetting("Glow", false, outlineSetting::isEnabled)
            .description("Draw a glowing aura around the hitbox");
    /**
     * "Strong" doubles the glow width from 10 to 20. That width then sets both the seed line width
     * and the blur radius.
     */
    public final ModeSetting glowModeSetting = (ModeSetting) new ModeSetting("Glow mode", glowSetting::isEnabled,
            "Normal", "Strong").describe("Normal", "Standard inner glow")
            .describe("Strong", "Intense outer bloom glow").description("Style of the glow effect");
    /**
     * This value is also the corner blend fraction: each box edge gives up this fraction of its
     * length at both ends to a curved corner. At 0.5 the two curves on an edge meet and no
     * straight part is left.
     */
    public final NumberSetting roundRadiusSetting = (NumberSetting) new NumberSetting("Rounding", 0.25F, 0.0F, 0.5F, 0.05F,
            outlineSetting::isEnabled).description("Corner rounding radius for the glow");
    public final BooleanSetting fillSetting = (BooleanSetting) new BooleanSetting("Fill", true)
            .description("Fill the inside of the hitbox");
    /**
     * "Normal" emits coloured quads. "Shader" draws the same fill geometry in white through one of
     * the ShapeRenderer world programs, which supply the look.
     */
    public final ModeSetting fillTypeSetting = (ModeSetting) new ModeSetting("Fill type", fillSetting::isEnabled,
            "Normal", "Shader").describe("Normal", "Solid transparent fill")
            .describe("Shader", "Animated shader fill").description("Type of fill applied to the hitbox");
    /**
     * The opacity is multiplied by 255 and truncated into the fill alpha byte; for example 0.25
     * gives 63. The control is only offered for the normal fill.
     */
    public final NumberSetting fillAlphaSetting = (NumberSetting) new NumberSetting("Fill opacity", 0.25F, 0.0F, 1.0F, 0.05F,
            () -> fillSetting.isEnabled() && fillTypeSetting.is("Normal")).description("Transparency of the hitbox fill");
    /**
     * getShaderProgram switches on this value. Values it does not list fall to its default branch,
     * which is the nebula program.
     */
    public final ModeSetting shaderTypeSetting = (ModeSetting) new ModeSetting("Shader", () -> fillSetting.isEnabled() && fillTypeSetting.is("Shader"),
            "Nebula", "Cosmos", "Web", "Plasma", "LiquidGlass").describe("Nebula", "Purple nebula effect")
            .describe("Cosmos", "Starry cosmos effect").describe("Web", "Intertwined web effect")
            .describe("Plasma", "Flowing plasma effect").describe("LiquidGlass", "Shiny glass effect")
            .description("Shader effect for the hitbox fill");
    /**
     * Scales the time uniform passed by renderShaderFillForEntities, so 2.0 makes the animation
     * run twice as fast.
     */
    public final NumberSetting shaderSpeedSetting = (NumberSetting) new NumberSetting("Shader speed", 1.0F, 0.1F, 3.0F, 0.1F,
            () -> fillSetting.isEnabled() && fillTypeSetting.is("Shader")).description("Animation speed for the shader fill");
    /**
     * Passed unchanged to the shader's fade uniform.
     */
    public final NumberSetting shaderAlphaSetting = (NumberSetting) new NumberSetting("Shader opacity", 1.0F, 0.1F, 1.0F, 0.05F,
            () -> fillSetting.isEnabled() && fillTypeSetting.is("Shader")).description("Transparency of the shader fill");
    /**
     * Only the RGB part is used. It is split into 0..1 floats and passed as the tint uniform.
     */
    private final ColorSetting shaderColorSetting = (ColorSetting) new ColorSetting("Shader color",
            Evolution.getInstance().getThemeManager().getCurrentTheme().getColor(),
            (Supplier<Boolean>) () -> fillSetting.isEnabled() && fillTypeSetting.is("Shader")).description("Custom color for the shader fill");
    /**
     * Adds a 2-block segment from the entity's eye along its view direction. Items always get
     * their vertical marker line whether or not this is on.
     */
    public final BooleanSetting eyeLineSetting = (BooleanSetting) new BooleanSetting("Eye line", false)
            .description("Draw a line indicating the entity's eye level");
    /**
     * Assigned as the last step of the static initializer.
     */
    public static final HitBoxModule INSTANCE;

    /**
     * Clears the glow target to fully transparent before each seed draw, so the blur only sees
     * this frame's lines.
     */
    private static final Vector4f EVO_CLEAR_TRANSPARENT = new Vector4f(0.0F, 0.0F, 0.0F, 0.0F);

    private TextureTarget glowFbo; // created on the first glow pass that has something to draw
    /**
     * Scratch space for projecting glow points. Only the glow pass uses it, and that pass runs
     * serially, unlike the parallel mesh build, so one instance is enough.
     */
    private final GlowScreenWorkspace glowScreenWorkspace = new GlowScreenWorkspace();

    /**
     * Created lazily by ensureOutlineProgram and shared by the deferred fill and the deferred
     * outline draws.
     */
    private static ShaderProgram outlineProgram;

    private static final Identifier OUTLINE_PROGRAM_ID = Identifier.fromNamespaceAndPath("evolution", "hitbox_outline/data");

    /**
     * The deferred fields are a snapshot that onWorldRender takes when a shader pack is active.
     * onWorldDraw consumes it once, and it replays meshBuffers as they were left, so nothing may
     * rebuild those buffers in between.
     */
    private boolean deferredPending;
    private int deferredCount;
    private boolean deferredNormalFill;
    private boolean deferredShaderFill;
    private boolean deferredOutline;
    private boolean deferredGlow;
    private boolean deferredCornersOnly;
    private int deferredOutlineColor;
    private int deferredGradientColor;
    private int deferredGlowAlpha;
    private float deferredGlowWidth;
    private float deferredCornerLength;
    private float deferredRoundRadius;
    private Vec3 deferredCamera = Vec3.ZERO;
    private static ShaderProgram glowSeedProgram;
    /**
     * Number of sides on each tube's cross-section: 8 near the camera and 4 at reduced detail.
     * MAX_SEGS sizes the ring arrays in ThreadWorkspace.
     */
    private static final int SIDES_FULL = 8;
    private static final int SIDES_LOD = 4;
    private static final int MAX_SEGS = 32;

    /**
     * Converts the line-width setting into the tube radius and face inset, in blocks.
     */
    private static final float GLOBAL_SCALE = 0.015f;
    private static final int MAX_COLOR_CHANNEL = 255;
    private static final int OUTLINE_ALPHA_CHANNEL = 255;
    private static final float GLOW_ALPHA = 0.20f;
    private static final int GLOW_ALPHA_CHANNEL = 51;
    /**
     * Glow width by mode. Times GLOW_BLUR_RADIUS_MULTIPLIER it gives the blur radius: 40 for
     * Normal and 80 for Strong.
     */
    private static final float GLOW_WIDTH_NORMAL = 10.0F;
    private static final float GLOW_WIDTH_STRONG = 20.0F;
    private static final String GLOW_MODE_NORMAL = "Normal";
    private static final String GLOW_MODE_STRONG = "Strong";
    private static final String TARGET_PLAYERS = "Players";
    private static final String TARGET_HOSTILE_MOBS = "Hostile mobs";
    private static final String TARGET_HOSTILE_MOBS_LEGACY = "Mobs";
    private static final String TARGET_ANIMALS = "Animals";
    private static final String TARGET_ITEMS = "Items";
    private static final String FILL_NORMAL = "Normal";
    private static final String FILL_SHADER = "Shader";
    private static final String SHADER_NEBULA = "Nebula";
    private static final String SHADER_COSMOS = "Cosmos";
    private static final String SHADER_WEB = "Web";
    private static final String SHADER_PLASMA = "Plasma";
    private static final String SHADER_GLASS = "LiquidGlass";
    /**
     * Glow workspace slots 0 to 7 hold the eight box corners. Slots 8 and 9 are scratch endpoints
     * reused by every projected line, the eye line among them.
     */
    private static final int BOX_CORNER_COUNT = 8;
    private static final int GLOW_EYE_START_SLOT = 8;
    private static final int GLOW_EYE_END_SLOT = 9;
    private static final int GLOW_POINT_CAPACITY = 10;
    private static final float SCREEN_HALF = 0.5F;
    /**
     * Points whose clip-space w is at or below this value are behind or almost at the eye. They
     * are rejected rather than divided by a tiny or negative w.
     */
    private static final float PROJECTION_MIN_W = 0.05F;
    /**
     * Seed half-width = clamp(glowWidth × 0.35, 2, 5) × 0.5. Normal gives 10 → 3.5 → 1.75 pixels;
     * Strong gives 20 → 7 → 5 → 2.5.
     */
    private static final float GLOW_SEED_WIDTH_MULTIPLIER = 0.35F;
    private static final float GLOW_MIN_SEED_WIDTH = 2.0F;
    private static final float GLOW_MAX_SEED_WIDTH = 5.0F;
    private static final float GLOW_BLUR_RADIUS_MULTIPLIER = 4.0F;
    private static final int GLOW_CURVE_SEGMENTS = 8;
    /**
     * If rounding is below 0.03 but curves are allowed, corners still get a 0.03 blend drawn with
     * at most 2 segments. This way even zero rounding ends in small curves instead of bare joints.
     */
    private static final float MIN_CORNER_BLEND = 0.03F;
    private static final int MIN_CORNER_SEGMENTS = 2;

    /**
     * Cross-section angle tables for the tubes. The 8-entry table starts at 22.5° in 45° steps and
     * the 4-entry table at 45° in 90° steps.
     */
    private static final float[] COS_LUT_8 = new float[SIDES_FULL];
    private static final float[] SIN_LUT_8 = new float[SIDES_FULL];
    private static final float[] COS_LUT_4 = new float[SIDES_LOD];
    private static final float[] SIN_LUT_4 = new float[SIDES_LOD];

    /**
     * The joint tables hold segments + 1 entries covering a full turn. drawJoint can then read
     * index s + 1 on the last step and land back on angle 0 without a modulo.
     */
    private static final int JOINT_SEGMENTS_FULL = 8;
    private static final int JOINT_SEGMENTS_LOD = 4;
    private static final float[] JOINT_COS_8 = new float[JOINT_SEGMENTS_FULL + 1];
    private static final float[] JOINT_SIN_8 = new float[JOINT_SEGMENTS_FULL + 1];
    private static final float[] JOINT_COS_4 = new float[JOINT_SEGMENTS_LOD + 1];
    private static final float[] JOINT_SIN_4 = new float[JOINT_SEGMENTS_LOD + 1];

    /**
     * The corner numbering matches fillGlowCornerPositions and generateCanonicalBoxMesh: 0 to 3
     * run around the bottom face and 4 to 7 sit directly above them. The pairs are the four bottom
     * edges, the four top edges and the four verticals.
     */
    private static final int[][] EDGES = {{0,1},{1,2},{2,3},{3,0},{4,5},{5,6},{6,7},{7,4},{0,4},{1,5},{2,6},{3,7}};

    /**
     * For each corner, lists the three corners it shares an edge with: two on the same horizontal
     * face and the one directly above or below. Corner curves are built between insets toward
     * these three.
     */
    private static final int[][] CORNER_NEIGHBORS = {
            {1,3,4},{0,2,5},{1,3,6},{0,2,7},{5,7,0},{4,6,1},{5,7,2},{4,6,3}
    };

    /**
     * Per-entity detail thresholds used by computeOutline, compared against squared camera
     * distance: 1600, 900, 400 and 100. For example, an entity 35 blocks away (1225) falls between
     * 900 and 1600 and gets 2-segment corners with 4 sides.
     */
    private static final double LOD_DIST_SQ_40 = 40.0 * 40.0;
    private static final double LOD_DIST_SQ_30 = 30.0 * 30.0;
    private static final double LOD_DIST_SQ_20 = 20.0 * 20.0;
    private static final double LOD_DIST_SQ_10 = 10.0 * 10.0;

    /**
     * A pool that grows and never shrinks. Only the first meshedCount entries are valid each
     * frame. Each buffer carries fixed arrays for 2048 fill and 16384 outline vertices, so buffers
     * are reused rather than reallocated.
     */
    private static final ArrayList<EntityMeshBuffer> meshBuffers = new ArrayList<>();
    /**
     * Per-thread scratch for mesh building. When the parallel stream is used, each worker gets its
     * own curve and ring arrays, so workers never share them.
     */
    private static final ThreadLocal<ThreadWorkspace> WORKSPACE_POOL = ThreadLocal.withInitial(ThreadWorkspace::new);
    private static final Comparator<EntityMeshBuffer> DIST_COMPARATOR = (a, b) -> Double.compare(a.distSq, b.distSq);
    /**
     * Canonical box meshes keyed by box size, segment count and side count. The map is concurrent
     * because parallel workers read and insert at the same time. It is emptied when the style hash
     * changes or when it holds more than 256 entries.
     */
    private static final ConcurrentHashMap<Long, CachedBoxMesh> MESH_CACHE = new ConcurrentHashMap<>();
    private static long lastSettingsHash = 0;
    /**
     * Below 16 visible entities the meshes are built on the calling thread, which avoids stream
     * overhead for small counts.
     */
    private static final int PARALLEL_THRESHOLD = 16;

    // Entities this close to the camera are never treated as behind it.
    private static final double BEHIND_CAMERA_NEAR_DIST_SQ = 2.0 * 2.0;
    /**
     * An entity is treated as behind the camera only when its box centre lies more than 1 block
     * behind the camera plane along the look direction.
     */
    private static final double BEHIND_CAMERA_DOT_THRESHOLD = -1.0;

    // Entities closer than this are never occlusion-tested.
    private static final double OCCLUSION_NEAR_DIST_SQ = 8.0 * 8.0;
    /**
     * A cached occlusion verdict is reused for up to 7 further frames (frameIndex - checkFrame <
     * 8), and only while neither the camera nor the box has moved at all.
     */
    private static final int OCCLUSION_STATIC_RECHECK_FRAMES = 8;
    /**
     * Every 256 frames the caches are swept. Occlusion entries not seen for 256 frames are
     * dropped.
     */
    private static final int OCCLUSION_SWEEP_INTERVAL_FRAMES = 256;

    // Duration of the hit flash.
    private static final long HIT_FLASH_DURATION_MS = 260L;
    private static final float HIT_FLASH_PEAK = 1.0f;
    private static final float HIT_FLASH_FILL_BOOST = 2.0f;
    /**
     * Flash entries are kept for 260 + 1000 ms after the hit before the sweep removes them.
     */
    private static final long HIT_FLASH_SWEEP_GRACE_MS = 1000L;

    /**
     * Lengths in blocks of the eye line and of the vertical item marker. The item marker starts
     * 0.1 blocks above the box top.
     */
    private static final double EYE_LINE_LENGTH = 2.0;
    private static final float ITEM_LINE_RISE = 0.1F;
    private static final float ITEM_LINE_LENGTH = 0.75F;

    /**
     * Precomputed data for one quadratic corner curve. A point on the curve is C + wA·(A−C) +
     * wB·(B−C), where C is the corner and A and B are the inset points. For each ring there are
     * also cross-section offsets in a local frame of unit axes u1 and u2, which point from C
     * toward A and toward B, plus n = u1 × u2.
     */
    private static final class CurveTemplate {
        final int segments;
        final int sides;
        final float[] wA; // weight on the start point
        final float[] wB; // weight on the end point
        final float[] oA; // offset along u1
        final float[] oB; // offset along u2
        final float[] oC; // offset along n  (local frame)
        CurveTemplate(int segments, int sides) {
            this.segments = segments;
            this.sides = sides;
            final int rings = segments + 1;
            this.wA = new float[rings];
            this.wB = new float[rings];
            this.oA = new float[rings * sides];
            this.oB = new float[rings * sides];
            this.oC = new float[rings * sides];

            // Any side count other than 4 reads the 8-entry tables, so callers must pass SIDES_LOD
            // or SIDES_FULL. Other values would not match the table sizes.
            float[] cosL = sides == SIDES_LOD ? COS_LUT_4 : COS_LUT_8;
            float[] sinL = sides == SIDES_LOD ? SIN_LUT_4 : SIN_LUT_8;

            float pnx = 0, pny = 0, pnz = 0;
            for (int i = 0; i <= segments; i++) {
                // wA = (1−t)² and wB = t² are the Bernstein weights of the end points; the corner
                // term cancels out. Example with 2 segments: t = 0, 0.5, 1 gives wA = 1, 0.25, 0
                // and wB = 0, 0.25, 1.
                float t = (float) i / segments;
                float u = 1.0f - t;
                wA[i] = u * u;
                wB[i] = t * t;

                // The derivative of the curve in the local frame is (−2(1−t), 2t, 0). It is
                // normalised here to get the ring's tangent.
                float tux = -2f * u;
                float tuy = 2f * t;
                float tuz = 0f;
                float tlSq = tux * tux + tuy * tuy;
                if (tlSq > 1e-8f) { float inv = fastInvSqrt(tlSq); tux *= inv; tuy *= inv; }

                float nnx, nny, nnz;
                float u1x, u1y, u1z;
                // The first ring starts with normal −u2 and binormal along n. Both are
                // perpendicular to the starting tangent, which points along −u1.
                if (i == 0) {
                    nnx = 0f; nny = -1f; nnz = 0f;
                    u1x = 0f; u1y = 0f; u1z = 1f;
                } else {
                    // Later rings remove the tangent component from the previous normal. This
                    // keeps the cross-section from twisting between rings; if the projection is
                    // degenerate, the previous normal is kept.
                    float dot = pnx * tux + pny * tuy + pnz * tuz;
                    float rx = pnx - dot * tux;
                    float ry = pny - dot * tuy;
                    float rz = pnz - dot * tuz;
                    float rlSq = rx * rx + ry * ry + rz * rz;
                    if (rlSq > 1e-8f) {
                        float inv = fastInvSqrt(rlSq);
                        nnx = rx * inv; nny = ry * inv; nnz = rz * inv;
                    } else {
                        nnx = pnx; nny = pny; nnz = pnz;
                    }
                    // Binormal = tangent × normal, which completes the ring's frame. The
                    // cross-section angles are measured in the plane spanned by the normal and
                    // this binormal.
                    u1x = tuy * nnz - tuz * nny;
                    u1y = tuz * nnx - tux * nnz;
                    u1z = tux * nny - tuy * nnx;
                }
                pnx = nnx; pny = nny; pnz = nnz;

                // The offsets are stored ring-major, at index ring × sides + side, the same layout
                // drawTemplateCurve uses for its ring arrays.
                int base = i * sides;
                for (int j = 0; j < sides; j++) {
                    float cj = cosL[j], sj = sinL[j];
                    oA[base + j] = nnx * cj + u1x * sj;
                    oB[base + j] = nny * cj + u1y * sj;
                    oC[base + j] = nnz * cj + u1z * sj;
                }
            }
        }
    }

    /**
     * Only four templates exist. getTemplate rounds any requested segment count onto one of them.
     */
    private static final CurveTemplate TEMPLATE_2_S4, TEMPLATE_3_S4, TEMPLATE_5_S4, TEMPLATE_8_S8;

    /**
     * With 4 sides, a request for 0 to 2 segments gets the 2-segment template, 3 gets 3, and
     * anything higher gets 5. Any other side count gets the 8-segment, 8-sided template; for
     * example (5, 8) returns TEMPLATE_8_S8.
     */
    private static CurveTemplate getTemplate(int segments, int sides) {
        if (sides == SIDES_LOD) {
            if (segments <= 2) return TEMPLATE_2_S4;
            if (segments <= 3) return TEMPLATE_3_S4;
            return TEMPLATE_5_S4;
        }
        return TEMPLATE_8_S8;
    }

    static {
        // The tube angle tables are filled first, because the CurveTemplate constructors below
        // read them.
        for (int i = 0; i < SIDES_FULL; i++) {
            double angle = i * Math.PI * 2.0 / 8.0 + Math.PI / 8.0;
            COS_LUT_8[i] = (float) Math.cos(angle);
            SIN_LUT_8[i] = (float) Math.sin(angle);
        }
        for (int i = 0; i < SIDES_LOD; i++) {
            double angle = i * Math.PI * 2.0 / 4.0 + Math.PI / 4.0;
            COS_LUT_4[i] = (float) Math.cos(angle);
            SIN_LUT_4[i] = (float) Math.sin(angle);
        }
        double fullTurn = 2.0 * Math.PI;
        // The joint tables run from 0 to a full turn inclusive, so their first and last entries
        // hold the same angle.
        for (int i = 0; i <= JOINT_SEGMENTS_FULL; i++) {
            double angle = i * fullTurn / 8.0;
            JOINT_COS_8[i] = (float) Math.cos(angle);
            JOINT_SIN_8[i] = (float) Math.sin(angle);
        }
        for (int i = 0; i <= JOINT_SEGMENTS_LOD; i++) {
            double angle = i * fullTurn / 4.0;
            JOINT_COS_4[i] = (float) Math.cos(angle);
            JOINT_SIN_4[i] = (float) Math.sin(angle);
        }
        // The templates must be built after the tables above. INSTANCE is built last.
        TEMPLATE_2_S4 = new CurveTemplate(2, 4);
        TEMPLATE_3_S4 = new CurveTemplate(3, 4);
        TEMPLATE_5_S4 = new CurveTemplate(5, 4);
        TEMPLATE_8_S8 = new CurveTemplate(8, 8);
        INSTANCE = new HitBoxModule();
    }

    /**
     * Occlusion verdicts keyed by entity id. Entries are only added by isOccluded and only removed
     * by the periodic sweep.
     */
    private final Int2ObjectOpenHashMap<OcclusionCacheEntry> occlusionCache = new Int2ObjectOpenHashMap<>();
    /**
     * Maps an entity id to the wall-clock millisecond of the last landed hit. A missing key reads
     * as 0, which means no flash.
     */
    private final Int2LongOpenHashMap hitFlashes = new Int2LongOpenHashMap();
    /**
     * Advanced once per onWorldRender call that gets past the early checks. Drives the occlusion
     * recheck window and the sweeps.
     */
    private long frameIndex;
    /**
     * Starting at NaN makes the first rotation comparison always differ, because NaN is unequal to
     * every value. The look vector is therefore computed on the first frame.
     */
    private float cachedCamPitch = Float.NaN;
    private float cachedCamYaw = Float.NaN;
    private double camDirX, camDirY, camDirZ;

    private HitBoxModule() {
        hitFlashes.defaultReturnValue(0L);
    }

    /**
     * Records the hit time for the attacked entity. A new hit overwrites the entry, which restarts
     * its flash; nothing is recorded while the flash setting is off.
     */
    @EventTarget
    public void onAttack(EntityActionEvent event) {
        if (!hitFlashSetting.isEnabled() || event.getTarget() == null) return;
        hitFlashes.put(event.getTarget().getId(), System.currentTimeMillis());
    }

    // 1 at the instant of the landed hit, fading to 0 over HIT_FLASH_DURATION_MS.
    private float hitFlashProgress(int entityId, long now) {
        // 0 is the default return value, which means this entity has never been flashed or was
        // swept.
        long last = hitFlashes.get(entityId);
        if (last == 0L) return 0f;
        long elapsed = now - last;
        // A negative elapsed time, from the wall clock moving backwards, also counts as no flash.
        if (elapsed < 0 || elapsed >= HIT_FLASH_DURATION_MS) return 0f;
        // The fade is quadratic in the remaining fraction. Example: 130 ms after the hit, t = 0.5,
        // so the result is 0.25; at 0 ms it is 1.
        float t = 1.0f - (elapsed / (float) HIT_FLASH_DURATION_MS);
        return t * t * HIT_FLASH_PEAK;
    }

    /**
     * Approximates 1/sqrt(x) from the float's bit pattern with the well-known bit trick, then
     * refines it with one Newton step. Only meaningful for positive finite x, which is why every
     * caller first rejects tiny squared lengths.
     */
    private static float fastInvSqrt(float x) {
        float half = x * 0.5f;
        int i = Float.floatToRawIntBits(x);
        i = 0x5f3759df - (i >> 1);
        x = Float.intBitsToFloat(i);
        x *= (1.5f - half * x * x);
        return x;
    }

    /**
     * Interpolates linearly on each ARGB channel and truncates toward zero. Example: alpha 255 to
     * 0 at factor 0.5 gives 127. The factor is expected in 0..1; callers clamp it or produce it in
     * that range.
     */
    private static int interpolateColor(int c1, int c2, float factor) {
        int a1 = (c1 >> 24) & 0xFF, r1 = (c1 >> 16) & 0xFF, g1 = (c1 >> 8) & 0xFF, b1 = c1 & 0xFF;
        int da = ((c2 >> 24) & 0xFF) - a1, dr = ((c2 >> 16) & 0xFF) - r1, dg = ((c2 >> 8) & 0xFF) - g1, db = (c2 & 0xFF) - b1;
        return (int) (a1 + da * factor) << 24 | (int) (r1 + dr * factor) << 16 | (int) (g1 + dg * factor) << 8 | (int) (b1 + db * factor);
    }

    /**
     * Returns startColor at minY and endColor at minY + height, clamped beyond either end.
     * Example: y = 1.5 on a box with minY 0 and height 2 gives factor 0.75. Equal colours or a
     * zero height skip the interpolation.
     */
    private static int getColorAtY(float y, float minY, float height, int startColor, int endColor) {
        float factor = 0f;
        if (startColor == endColor) return startColor;
        if (height > 1e-6f) {
            factor = (y - minY) / height;
            if (factor < 0f) factor = 0f; else if (factor > 1f) factor = 1f;
        }
        return interpolateColor(startColor, endColor, factor);
    }

    public void onWorldRender(LevelRenderContext worldRenderContext) {
        // Returns without advancing frameIndex, so the occlusion timing only counts frames that
        // actually render.
        if (!isActive() || mc.level == null || mc.player == null || mc.getEntityRenderDispatcher().camera == null) return;
        SubmitNodeCollector collector = worldRenderContext.submitNodeCollector();
        if (collector == null) return;
        frameIndex++;

        if (frameIndex % OCCLUSION_SWEEP_INTERVAL_FRAMES == 0) {
            if (!occlusionCache.isEmpty()) {
                // Drops occlusion entries for entities not evaluated during the last 256 frames.
                final long sweepExpiry = frameIndex - OCCLUSION_SWEEP_INTERVAL_FRAMES;
                occlusionCache.values().removeIf(c -> c.seenFrame < sweepExpiry);
            }
            // Drop flashes that have fully faded (with a grace window far past the
            // flash duration) so the map never grows for long-gone entities.
            if (!hitFlashes.isEmpty()) {
                final long flashExpiry = System.currentTimeMillis() - HIT_FLASH_DURATION_MS - HIT_FLASH_SWEEP_GRACE_MS;
                hitFlashes.int2LongEntrySet().removeIf(e -> e.getLongValue() < flashExpiry);
            }
        }

        float width = widthSetting.getCurrent();
        // The partial tick in 0..1, used to place each box between its last-tick and current-tick
        // positions so it moves smoothly between ticks.
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 camPos = mc.getEntityRenderDispatcher().camera.position();

        float currentPitch = mc.getEntityRenderDispatcher().camera.xRot();
        float currentYaw = mc.getEntityRenderDispatcher().camera.yRot();
        // The look vector is only recomputed when the pitch or yaw changed. isBehindCamera reads
        // the cached components.
        if (currentPitch != cachedCamPitch || currentYaw != cachedCamYaw) {
            Vec3 look = Vec3.directionFromRotation(currentPitch, currentYaw);
            camDirX = look.x; camDirY = look.y; camDirZ = look.z;
            cachedCamPitch = currentPitch; cachedCamYaw = currentYaw;
        }

        final int outlineAlpha = 255;
        // Outline colours always use full alpha, whatever alpha the colour setting holds.
        final int communColor = (colorSetting.getIntColor() & 0xFFFFFF) | (outlineAlpha << 24);
        int communColorGradient = communColor;

        int fillAlpha = (int)(fillAlphaSetting.getCurrent() * 255.0f);
        int fillColor = (colorSetting.getIntColor() & 0xFFFFFF) | (fillAlpha << 24);
        int fillGradientColor = fillColor;

        // Without a gradient, start and end colours are equal. getColorAtY and the tube builders
        // then take their single-colour shortcuts.
        if (gradientSetting.isEnabled()) {
            communColorGradient = (gradientColorSetting.getIntColor() & 0xFFFFFF) | (outlineAlpha << 24);
            fillGradientColor = (gradientColorSetting.getIntColor() & 0xFFFFFF) | (fillAlpha << 24);
        }

        final int actualOutlineColor = communColor;
        final int actualOutlineGradientColor = communColorGradient;
        final int actualFillColor = fillColor;
        final int actualFillGradientColor = fillGradientColor;

        // Players are not read here: isValid reads index 0 itself.
        boolean doMobs = targetSetting.isEnable(1);
        boolean doAnimals = targetSetting.isEnable(2);
        boolean doItems = targetSetting.isEnable(3);
        boolean fillEnabled = fillSetting.isEnabled();
        boolean isShaderFill = fillEnabled && fillTypeSetting.is("Shader");
        boolean doFillNormal = fillEnabled && !isShaderFill;
        // Lines are needed even with the outline off when an eye line or item markers are wanted,
        // because both are built into the outline vertex arrays.
        boolean drawBoxLines = outlineSetting.isEnabled() || eyeLineSetting.isEnabled() || doItems;
        boolean doSimpleLine = outlineSetting.isEnabled();
        boolean outlineCornerMode = outlineModeSetting.is("Corners");
        float cornerRatio = cornerLengthSetting.getCurrent();
        float roundingRatio = roundRadiusSetting.getCurrent();
        final float glowWidthMultiplier = glowModeSetting.is("Strong")
                ? GLOW_WIDTH_STRONG : GLOW_WIDTH_NORMAL;
        final int glowAlphaByte = (int)(GLOW_ALPHA * 255);
        // Glow needs an outline or item markers to seed it, and glow turned on.
        boolean includeGlow = (doSimpleLine || doItems) && glowSetting.isEnabled();
        // Example: line width 2 gives 0.03. Every box is inset by that much on each face, so the
        // tube's outer surface lies on the real box.
        float boxOffset = width * GLOBAL_SCALE;

        // Folds every style input that is baked into the cached meshes into one value. Hover and
        // flash colours are left out because they are applied per buffer at submit time.
        long settingsHash = Float.floatToRawIntBits(width) ^ (Float.floatToRawIntBits(cornerRatio) << 1) ^
                (Float.floatToRawIntBits(roundingRatio) << 2) ^ ((long)actualOutlineColor << 32) ^
                ((long)actualOutlineGradientColor << 48) ^ ((long)actualFillColor << 4) ^ ((long)actualFillGradientColor << 5) ^
                (outlineCornerMode ? 2L : 0L) ^ (fillEnabled ? 4L : 0L);
        // A changed hash clears the cache because the stored vertex colours and shapes no longer
        // match. The 256 limit keeps the cache from growing without bound as box sizes vary.
        if (settingsHash != lastSettingsHash || MESH_CACHE.size() > 256) { MESH_CACHE.clear(); lastSettingsHash = settingsHash; }

        int meshedCount = 0;
        Entity hoveredEntity = null;
        // Only an entity hit result marks an entity as hovered; any other hit type leaves
        // hoveredEntity null.
        if (mc.hitResult instanceof EntityHitResult ehr) hoveredEntity = ehr.getEntity();
        // Skips reading the clock and looking up flashes when no flash is recorded.
        final boolean flashEnabled = hitFlashSetting.isEnabled() && !hitFlashes.isEmpty();
        final long flashNow = flashEnabled ? System.currentTimeMillis() : 0L;

        for (Entity entity : mc.level.entitiesForRendering()) {
            if (!isValid(entity, doMobs, doAnimals, doItems)) continue;

            double distSq = entity.distanceToSqr(camPos);
            // The tests run cheapest first: the dot-product behind test, then the frustum test,
            // then the block ray clip, whose result is cached.
            if (isBehindCamera(camPos, distSq, entity)) continue;
            if (!ProjectionUtil.canSee(entity.getBoundingBox())) continue;
            if (isOccluded(camPos, distSq, entity)) continue;

            while (meshBuffers.size() <= meshedCount) meshBuffers.add(new EntityMeshBuffer());
            EntityMeshBuffer buffer = meshBuffers.get(meshedCount);

            boolean isHovered = targetColorSetting.isEnabled() && entity == hoveredEntity;
            final float flashProgress = flashEnabled ? hitFlashProgress(entity.getId(), flashNow) : 0f;
            // Hover recolor replaces the outline/fill; a hit flash then tints it
            // toward the flash color.
            if (isHovered) {
                buffer.overrideColor = hoverColorSetting.getIntColor();
                // The hovered fill keeps the fill opacity alpha but takes the hover colour's RGB.
                buffer.overrideFillColor = (hoverColorSetting.getIntColor() & 0xFFFFFF) | (fillAlpha << 24);
            } else {
                // -1 is the "no override" marker that the submit and glow code test for. An opaque
                // white colour would be indistinguishable from it.
                buffer.overrideColor = -1;
                buffer.overrideFillColor = -1;
            }
            if (flashProgress > 0f) {
                final int baseOut = isHovered ? buffer.overrideColor : actualOutlineColor;
                final int baseFill = isHovered ? buffer.overrideFillColor : actualFillColor;
                final int tint = hitFlashColorSetting.getIntColor() & 0xFFFFFF;
                // Keep the outline alpha and raise the fill alpha while fading toward the tint.
                final int outA = (baseOut >>> 24) & 0xFF;
                // The fill alpha is raised by up to double at the moment of the hit and capped at
                // 255. Example: alpha 63 at progress 0.25 gives 78, and the RGB moves 25% of the
                // way toward the tint.
                final int fillA = Math.min(255, (int) (((baseFill >>> 24) & 0xFF)
                        * (1.0f + flashProgress * HIT_FLASH_PEAK)));
                buffer.overrideColor = interpolateColor(baseOut, tint | (outA << 24), flashProgress);
                buffer.overrideFillColor = interpolateColor(baseFill, tint | (fillA << 24), flashProgress);
            }

            double interpX = Mth.lerp(pt, entity.xOld, entity.getX());
            double interpY = Mth.lerp(pt, entity.yOld, entity.getY());
            double interpZ = Mth.lerp(pt, entity.zOld, entity.getZ());

            // The difference between the interpolated position and the current position. Adding it
            // shifts the current bounding box to where the entity is drawn this frame.
            double offsetX = interpX - entity.getX();
            double offsetY = interpY - entity.getY();
            double offsetZ = interpZ - entity.getZ();

            AABB box = entity.getBoundingBox();
            double exactMinX = box.minX + offsetX;
            double exactMinY = box.minY + offsetY;
            double exactMinZ = box.minZ + offsetZ;
            double exactMaxX = box.maxX + offsetX;
            double exactMaxY = box.maxY + offsetY;
            double exactMaxZ = box.maxZ + offsetZ;

            // Coordinates are made camera-relative in double before the cast to float, which keeps
            // precision far from the world origin.
            float startX = (float)(exactMinX - camPos.x) + boxOffset;
            float startY = (float)(exactMinY - camPos.y) + boxOffset;
            float startZ = (float)(exactMinZ - camPos.z) + boxOffset;
            float endX   = (float)(exactMaxX - camPos.x) - boxOffset;
            float endY   = (float)(exactMaxY - camPos.y) - boxOffset;
            float endZ   = (float)(exactMaxZ - camPos.z) - boxOffset;
            // Raw (non-inset) box in camera-relative coordinates, used by the glow pass.
            buffer.glowMinX = (float)(exactMinX - camPos.x);
            buffer.glowMinY = (float)(exactMinY - camPos.y);
            buffer.glowMinZ = (float)(exactMinZ - camPos.z);
            buffer.glowMaxX = (float)(exactMaxX - camPos.x);
            buffer.glowMaxY = (float)(exactMaxY - camPos.y);
            buffer.glowMaxZ = (float)(exactMaxZ - camPos.z);

            // If the inset is more than half the box size on an axis, that axis collapses to its
            // midpoint instead of inverting. This happens when the box is thinner than 2 ×
            // boxOffset.
            if (startX > endX) startX = endX = (startX + endX) * SCREEN_HALF;
            if (startY > endY) startY = endY = (startY + endY) * SCREEN_HALF;
            if (startZ > endZ) startZ = endZ = (startZ + endZ) * SCREEN_HALF;

            buffer.minX = startX; buffer.minY = startY; buffer.minZ = startZ;
            buffer.maxX = endX;   buffer.maxY = endY;   buffer.maxZ = endZ;
            buffer.distSq = distSq;
            buffer.isItem = entity instanceof ItemEntity;

            // Items never get a box: computeOutline returns early for them. They get a vertical
            // marker starting 0.1 blocks above the inset top and rising 0.75 blocks.
            if (buffer.isItem) {
                buffer.eyeX = (float)(Mth.lerp(0.5, exactMinX, exactMaxX) - camPos.x);
                buffer.eyeY = buffer.maxY + ITEM_LINE_RISE;
                buffer.eyeZ = (float)(Mth.lerp(0.5, exactMinZ, exactMaxZ) - camPos.z);
                buffer.endX = buffer.eyeX; buffer.endY = buffer.eyeY + ITEM_LINE_LENGTH; buffer.endZ = buffer.eyeZ;
                buffer.doEyeLine = true;
            } else if (eyeLineSetting.isEnabled()) {
                double eyeX = interpX - camPos.x;
                // The eye point is the interpolated feet position plus the eye height for the
                // entity's current pose.
                double eyeY = interpY + entity.getEyeHeight(entity.getPose()) - camPos.y;
                double eyeZ = interpZ - camPos.z;
                Vec3 look = entity.getViewVector(pt);
                buffer.eyeX = (float) eyeX; buffer.eyeY = (float) eyeY; buffer.eyeZ = (float) eyeZ;
                buffer.endX = (float)(eyeX + look.x * EYE_LINE_LENGTH);
                buffer.endY = (float)(eyeY + look.y * EYE_LINE_LENGTH);
                buffer.endZ = (float)(eyeZ + look.z * EYE_LINE_LENGTH);
                buffer.doEyeLine = true;
            } else {
                buffer.doEyeLine = false;
            }
            meshedCount++;
        }

        // Nothing visible means no mesh work and no deferred snapshot.
        if (meshedCount == 0) return;
        // Sorted nearest first. Fills are submitted in this order; outlines, shader fill and glow
        // seeds are walked in reverse, farthest first.
        meshBuffers.subList(0, meshedCount).sort(DIST_COMPARATOR);

        // Coarser meshes when many entities are visible.
        int lodMode = 0;
        // Example: 800 visible entities give lodMode 2, which computeOutline uses to lower corner
        // detail on top of the distance tiers.
        if (meshedCount >= 1000) lodMode = 3;
        else if (meshedCount >= 750) lodMode = 2;
        else if (meshedCount >= 500) lodMode = 1;

        final int lod = lodMode;
        // Each index writes only its own buffer. Workers share just MESH_CACHE, which is
        // concurrent, and WORKSPACE_POOL, which hands each thread its own scratch.
        if (meshedCount >= PARALLEL_THRESHOLD) {
            IntStream.range(0, meshedCount).parallel().forEach(i ->
                    computeMeshAt(i, drawBoxLines, fillEnabled, doSimpleLine, outlineCornerMode, cornerRatio,
                            roundingRatio, boxOffset, actualOutlineColor, actualOutlineGradientColor, lod,
                            actualFillColor, actualFillGradientColor));
        } else {
            for (int i = 0; i < meshedCount; i++)
                computeMeshAt(i, drawBoxLines, fillEnabled, doSimpleLine, outlineCornerMode, cornerRatio,
                        roundingRatio, boxOffset, actualOutlineColor, actualOutlineGradientColor, lod,
                        actualFillColor, actualFillGradientColor);
        }

        // With a shader pack active, drawing is deferred to onWorldDraw.
        if (IrisHandCompat.shaderPackInUse()) {
            // Records how many buffers are valid plus every style value the deferred draws need.
            // The meshes themselves stay in meshBuffers.
            deferredCount = meshedCount;
            deferredNormalFill = doFillNormal;
            deferredShaderFill = isShaderFill;
            deferredOutline = drawBoxLines;
            deferredGlow = includeGlow;
            deferredCornersOnly = outlineCornerMode;
            deferredOutlineColor = actualOutlineColor;
            deferredGradientColor = actualOutlineGradientColor;
            deferredGlowAlpha = glowAlphaByte;
            deferredGlowWidth = glowWidthMultiplier;
            deferredCornerLength = cornerRatio;
            deferredRoundRadius = roundingRatio;
            deferredCamera = camPos;
            deferredPending = true;
            // Returns before anything is submitted to the collector; onWorldDraw does all the
            // drawing for this frame.
            return;
        }

        final PoseStack poseStack = worldRenderContext.poseStack();
        final int finalMeshedCount = meshedCount;

        if (doFillNormal) {
            collector.submitCustomGeometry(poseStack, EvoRenderTypes.positionColorDepthNoWrite(), (pose, builder) -> {
                for (int i = 0; i < finalMeshedCount; i++) meshBuffers.get(i).submitFill(builder);
            });
        } else if (isShaderFill) {
            // Shader fill is drawn directly with its own program, not through the collector.
            renderShaderFillForEntities(finalMeshedCount, camPos);
        }

        if (drawBoxLines) {
            collector.submitCustomGeometry(poseStack, EvoRenderTypes.positionColorDepth(), (pose, builder) -> {
                for (int i = finalMeshedCount - 1; i >= 0; i--) meshBuffers.get(i).submitOutline(builder);
            });
        }

        // Blurring and compositing only happen when renderGlowSeedToFbo reports that at least one
        // seed line was drawn.
        if (includeGlow && renderGlowSeedToFbo(finalMeshedCount, actualOutlineColor, actualOutlineGradientColor,
                glowAlphaByte, glowWidthMultiplier, outlineCornerMode, cornerRatio, roundingRatio)) {
            ShapeRenderer.drawFboBlurFullscreen(glowFbo, glowWidthMultiplier * GLOW_BLUR_RADIUS_MULTIPLIER,
                    new Color(actualOutlineColor).withAlpha(glowAlphaByte));
        }
    }

    /**
     * Draws the glow, fill and outline deferred by onWorldRender while a shader pack
     * is in use. Skipped during the shadow pass.
     */
    public void onWorldDraw(LevelRenderContext worldRenderContext) {
        if (!deferredPending) return;
        // Cleared before the remaining checks, so a snapshot is drawn at most once even when the
        // draw is skipped.
        deferredPending = false;
        if (!isActive() || mc.level == null || deferredCount <= 0 || IrisHandCompat.renderingShadowPass()) return;

        final int n = deferredCount;
        // Deferred order: glow first, then fill, then outlines.
        if (deferredGlow && renderGlowSeedToFbo(n, deferredOutlineColor, deferredGradientColor, deferredGlowAlpha,
                deferredGlowWidth, deferredCornersOnly, deferredCornerLength, deferredRoundRadius)) {
            ShapeRenderer.drawFboBlurFullscreen(glowFbo, deferredGlowWidth * GLOW_BLUR_RADIUS_MULTIPLIER,
                    new Color(deferredOutlineColor).withAlpha(deferredGlowAlpha));
        }

        if (deferredNormalFill) drawDeferredFill(n);
        else if (deferredShaderFill) renderShaderFillForEntities(n, deferredCamera);

        if (deferredOutline) drawDeferredOutline(n);
    }

    /**
     * Replays the fills that onWorldRender built, through the outline program, as one quad batch.
     * Does nothing if the program is null.
     */
    private void drawDeferredFill(int n) {
        ShaderProgram ps = ensureOutlineProgram();
        if (ps == null) return;
        ps.use();
        EvoRenderTypes.setCurrentLayer(EvoRenderTypes.positionColor());
        BufferBuilder builder = EvoRenderTypes.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_COLOR);
        for (int i = 0; i < n; i++) meshBuffers.get(i).submitFill(builder);
        EvoRenderTypes.drawCurrent(builder);
    }

    /**
     * Replays the outline in reverse entity order (i = n-1..0), so the farthest
     * entity is emitted first.
     */
    private void drawDeferredOutline(int n) {
        ShaderProgram ps = ensureOutlineProgram();
        if (ps == null) return;
        ps.use();
        EvoRenderTypes.setCurrentLayer(EvoRenderTypes.positionColor());
        BufferBuilder builder = EvoRenderTypes.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_COLOR);
        for (int i = n - 1; i >= 0; i--) meshBuffers.get(i).submitOutline(builder);
        EvoRenderTypes.drawCurrent(builder);
    }

    /**
     * The program is built on first use and reused for every later deferred draw.
     */
    private static ShaderProgram ensureOutlineProgram() {
        if (outlineProgram == null)
            outlineProgram = new ShaderProgram(OUTLINE_PROGRAM_ID, DefaultVertexFormat.POSITION_COLOR, true, false);
        return outlineProgram;
    }

    /**
     * Resets the slot's counts and cached-mesh reference first, so geometry left over from the
     * entity that used this slot last frame is never submitted. When neither lines nor fill are
     * needed, the buffer stays empty.
     */
    private void computeMeshAt(int i, boolean drawBoxLines, boolean doFillNormal, boolean doSimpleLine, boolean outlineCornerMode, float cornerRatio, float roundingRatio, float boxOffset, int outlineColor, int outlineColorGradient, int lod, int fillColor, int fillColorGradient) {
        EntityMeshBuffer b = meshBuffers.get(i);
        b.fillVertexCount = 0;
        b.outlineVertexCount = 0;
        b.cachedMesh = null;

        if (drawBoxLines || doFillNormal) {
            b.computeOutline(WORKSPACE_POOL.get(), doSimpleLine, outlineCornerMode, cornerRatio, roundingRatio, boxOffset, outlineColor, outlineColorGradient, lod, doFillNormal, fillColor, fillColorGradient);
        }
    }

    // Entities essentially co-located with the camera (< 2 blocks) are treated as not behind.
    private boolean isBehindCamera(Vec3 camPos, double distSq, Entity entity) {
        if (distSq <= BEHIND_CAMERA_NEAR_DIST_SQ) return false;
        AABB b = entity.getBoundingBox();
        double cx = Mth.lerp(0.5, b.minX, b.maxX);
        double cy = Mth.lerp(0.5, b.minY, b.maxY);
        double cz = Mth.lerp(0.5, b.minZ, b.maxZ);
        double dot = (cx - camPos.x) * camDirX + (cy - camPos.y) * camDirY + (cz - camPos.z) * camDirZ;
        return dot < BEHIND_CAMERA_DOT_THRESHOLD;
    }

    /**
     * Stores the verdict together with the exact camera and box it was computed for, plus the
     * frame of the last real check and the last frame the entity was seen.
     */
    private static final class OcclusionCacheEntry {
        boolean occluded;
        long checkFrame;
        long seenFrame;
        double camX, camY, camZ;
        double boxMinX, boxMinY, boxMinZ, boxMaxX, boxMaxY, boxMaxZ;
    }

    // Reuses the cached verdict for a few frames while camera and box are unchanged.
    // An entity counts as occluded only when both its center and top are blocked.
    private boolean isOccluded(Vec3 camPos, double distSq, Entity entity) {
        // Entities within 8 blocks are always treated as visible and never cost a ray clip.
        if (distSq <= OCCLUSION_NEAR_DIST_SQ) return false;

        AABB box = entity.getBoundingBox();

        OcclusionCacheEntry cached = occlusionCache.get(entity.getId());
        // Exact double equality: any change in camera or box position forces a fresh ray test.
        // Even with nothing moving, the verdict is recomputed once it is 8 frames old.
        if (cached != null && frameIndex - cached.checkFrame < OCCLUSION_STATIC_RECHECK_FRAMES
                && cached.camX == camPos.x && cached.camY == camPos.y && cached.camZ == camPos.z
                && cached.boxMinX == box.minX && cached.boxMinY == box.minY && cached.boxMinZ == box.minZ
                && cached.boxMaxX == box.maxX && cached.boxMaxY == box.maxY && cached.boxMaxZ == box.maxZ) {
            // A cache hit still refreshes seenFrame, so the sweep keeps entries for entities that
            // remain in view.
            cached.seenFrame = frameIndex;
            return cached.occluded;
        }

        boolean occluded;

        Vec3 targetCenter = box.getCenter();
        // Clips against visual block shapes and ignores fluids, with the player as the collision
        // context.
        ClipContext ctxCenter = new ClipContext(camPos, targetCenter, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, mc.player);
        if (mc.level.clip(ctxCenter).getType() == HitResult.Type.MISS) {
            occluded = false;
        } else {
            // If the centre ray is blocked, the top centre of the box gets a second chance; the
            // entity counts as occluded only if that ray is blocked too.
            Vec3 topCenter = new Vec3(targetCenter.x, box.maxY, targetCenter.z);
            ClipContext ctxTop = new ClipContext(camPos, topCenter, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, mc.player);
            occluded = mc.level.clip(ctxTop).getType() != HitResult.Type.MISS;
        }

        if (cached == null) {
            cached = new OcclusionCacheEntry();
            occlusionCache.put(entity.getId(), cached);
        }
        cached.occluded = occluded;
        cached.checkFrame = frameIndex;
        cached.seenFrame = frameIndex;
        cached.camX = camPos.x; cached.camY = camPos.y; cached.camZ = camPos.z;
        cached.boxMinX = box.minX; cached.boxMinY = box.minY; cached.boxMinZ = box.minZ;
        cached.boxMaxX = box.maxX; cached.boxMaxY = box.maxY; cached.boxMaxZ = box.maxZ;
        return occluded;
    }

    /**
     * The distance limit is 100 blocks, measured from the player rather than the camera. Items are
     * decided before the living-entity check. Any living entity that is not a player or an animal
     * falls under the hostile-mobs toggle, and anything else is rejected.
     */
    private boolean isValid(Entity entity, boolean doMobs, boolean doAnimals, boolean doItems) {
        if (entity == mc.player || entity.isInvisible()) return false;
        if (entity.distanceToSqr(mc.player) > 10000) return false;
        if (entity instanceof ItemEntity) return doItems;
        if (!(entity instanceof LivingEntity)) return false;
        if (entity instanceof Player) return targetSetting.isEnable(0);
        if (entity instanceof Animal) return doAnimals;
        return doMobs;
    }

    private void renderShaderFillForEntities(int count, Vec3 camPos) {
        ShaderProgram shader = getShaderProgram();
        if (shader == null) return;

        // Only the RGB bytes of the shader colour are used, scaled to 0..1 for the tint uniform.
        int cb = shaderColorSetting.getIntColor() & 0xFFFFFF;
        float tr = ((cb >> 16) & 0xFF) / 255f, tg = ((cb >> 8) & 0xFF) / 255f, tb = (cb & 0xFF) / 255f;
        float speed = shaderSpeedSetting.getCurrent();
        // Time wraps every 100 seconds before scaling. Example: 12.5 s into the cycle at speed 1.5
        // sends 18.75.
        float tt = ((System.currentTimeMillis() % 100000) / 1000f) * speed;

        shader.use();
        shader.setResolution(mc.getWindow().getWidth(), mc.getWindow().getHeight());
        shader.setTime(tt);
        shader.setTintColor(tr, tg, tb);
        shader.setFade(shaderAlphaSetting.getCurrent());

        EvoRenderTypes.setCurrentLayer(EvoRenderTypes.positionColor());
        BufferBuilder builder = EvoRenderTypes.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_COLOR);

        // Walks farthest first and skips items, which have no fill. Vertex colours are white, so
        // the program alone decides the look.
        for (int i = count - 1; i >= 0; i--) {
            EntityMeshBuffer b = meshBuffers.get(i);
            if (b.isItem) continue;
            b.submitShaderFill(builder);
        }
        EvoRenderTypes.drawCurrent(builder);
    }

    private ShaderProgram getShaderProgram() {
        // Anything not listed here, Nebula included, uses the nebula program.
        return switch (shaderTypeSetting.get()) {
            case SHADER_COSMOS -> ShapeRenderer.worldStarfieldProgram;
            case SHADER_WEB -> ShapeRenderer.worldCobwebProgram;
            case SHADER_PLASMA -> ShapeRenderer.worldPlasmaProgram;
            default -> ShapeRenderer.worldNebulaProgram;
        };
    }

    // Projects the outlines to screen space and draws them into the glow FBO; returns
    // whether anything was drawn, so the caller only blurs when there is a seed.
    private boolean renderGlowSeedToFbo(int count, int outlineColor, int gradientColor, int glowAlpha, float glowWidth,
                                        boolean outlineCornerMode, float cornerLength, float roundRadius) {
        // Returns false before touching any GPU state for empty input, no glow, or a minimised
        // window with zero size.
        if (count <= 0 || glowAlpha <= 0 || glowWidth <= 0f) return false;
        int width = mc.getWindow().getWidth();
        int height = mc.getWindow().getHeight();
        if (width <= 0 || height <= 0) return false;
        float screenWidth = mc.getWindow().getGuiScaledWidth();
        float screenHeight = mc.getWindow().getGuiScaledHeight();
        if (screenWidth <= 0f || screenHeight <= 0f) return false;

        GlowScreenWorkspace workspace = glowScreenWorkspace;
        // Copies the last world view and projection matrices into the workspace, so the projection
        // below never changes the stored ones.
        Matrix4f worldMatrix = workspace.worldMatrix.set(Render3D.getLastWorldSpaceMatrix());
        Matrix4f projectionMatrix = workspace.projectionMatrix.set(Render3D.getLastProjMat());
        Matrix4f guiMatrix = workspace.guiMatrix.identity();
        float seedWidth = Math.min(GLOW_MAX_SEED_WIDTH, Math.max(GLOW_MIN_SEED_WIDTH, glowWidth * GLOW_SEED_WIDTH_MULTIPLIER)) * SCREEN_HALF;
        int baseColor = forceAlpha(outlineColor, OUTLINE_ALPHA_CHANNEL);
        int baseGradient = forceAlpha(gradientColor, OUTLINE_ALPHA_CHANNEL);

        BufferBuilder builder = EvoRenderTypes.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_COLOR);
        boolean emitted = false;
        // Farthest first, the same order as the outlines.
        for (int i = count - 1; i >= 0; i--) {
            EntityMeshBuffer b = meshBuffers.get(i);
            // An override colour replaces both gradient ends, so hovered and flashed boxes glow in
            // one uniform colour.
            int startColor = b.overrideColor != -1 ? forceAlpha(b.overrideColor, OUTLINE_ALPHA_CHANNEL) : baseColor;
            int endColor = b.overrideColor != -1 ? forceAlpha(b.overrideColor, OUTLINE_ALPHA_CHANNEL) : baseGradient;
            emitted |= emitGlowSeedForMesh(builder, guiMatrix, workspace, b, worldMatrix, projectionMatrix,
                    screenWidth, screenHeight, seedWidth, startColor, endColor, outlineCornerMode, cornerLength, roundRadius);
        }
        // With no seed, returns false without creating, resizing or clearing the glow target, so
        // the caller skips the blur.
        if (!emitted) {
            EvoRenderTypes.drawCurrent(builder);
            return false;
        }

        // The target is created or resized to the window's pixel size only once there is something
        // to draw. It is then cleared to transparent for this frame.
        ensureGlowFramebuffer(width, height);
        RenderSystem.getDevice().createCommandEncoder()
                .clearColorTexture(glowFbo.getColorTexture(), EVO_CLEAR_TRANSPARENT);
        if (glowSeedProgram == null) {
            glowSeedProgram = new ShaderProgram(Identifier.fromNamespaceAndPath("evolution", "hitbox_glow_seed/data"),
                    DefaultVertexFormat.POSITION_COLOR, true, false);
        }
        // Saves the current world colour and depth targets, points drawing at the glow target, and
        // restores the saved targets in finally, so later world drawing is not left pointing at
        // the glow target even if drawing throws.
        GpuTextureView previousColorTarget = ShaderProgram.getWorldColorTarget();
        GpuTextureView previousDepthTarget = ShaderProgram.getWorldDepthTarget();
        ShaderProgram.setWorldTarget(glowFbo.getColorTextureView(),
                mc.gameRenderer.mainRenderTarget().getDepthTextureView());
        try {
            glowSeedProgram.use();
            EvoRenderTypes.setCurrentLayer(EvoRenderTypes.positionColor());
            EvoRenderTypes.drawCurrent(builder);
        } finally {
            ShaderProgram.setWorldTarget(previousColorTarget, previousDepthTarget);
        }
        return true;
    }

    private void ensureGlowFramebuffer(int width, int height) {
        if (glowFbo == null) {
            glowFbo = new TextureTarget("evo_glow", width, height, false, GpuFormat.RGBA8_UNORM);
        } else if (glowFbo.width != width || glowFbo.height != height) {
            glowFbo.resize(width, height);
        }
    }

    /**
     * Emits the glow seed quads for one entity: the rounded corners, the box edges
     * and the eye line, projected to screen space.
     */
    private static boolean emitGlowSeedForMesh(BufferBuilder builder, Matrix4f guiMatrix,
                                               GlowScreenWorkspace workspace,
                                               EntityMeshBuffer b, Matrix4f worldMatrix, Matrix4f projectionMatrix,
                                               float screenWidth, float screenHeight, float seedWidth, int outlineColor,
                                               int gradientColor, boolean outlineCornerMode, float cornerLength,
                                               float roundRadius) {
        // Corner slots 0 to 7 are filled from the raw box, in the numbering that EDGES and
        // CORNER_NEIGHBORS use.
        fillGlowCornerPositions(b, workspace);
        final float spanY = b.glowMaxY - b.glowMinY;
        boolean emitted = false;
        // Join-curves at the 8 corners (when rounding is on) + inset edges.
        final float edgeInset = Math.max(0f, roundRadius);
        // Items skip the box entirely and only seed their marker line.
        if (!b.isItem) {
            if (edgeInset > 0f) {
                for (int c = 0; c < BOX_CORNER_COUNT; c++) {
                    final int[] n = CORNER_NEIGHBORS[c];
                    final float cx = workspace.worldX[c];
                    final float cy = workspace.worldY[c];
                    final float cz = workspace.worldZ[c];
                    // a, b and d lie at the rounding fraction along the three edges leaving this
                    // corner. Three curves, each with the corner as control point, join them in
                    // pairs, matching the corner curves of the 3D mesh.
                    final float aX = cx + (workspace.worldX[n[0]] - cx) * edgeInset;
                    final float aY = cy + (workspace.worldY[n[0]] - cy) * edgeInset;
                    final float aZ = cz + (workspace.worldZ[n[0]] - cz) * edgeInset;
                    final float bX = cx + (workspace.worldX[n[1]] - cx) * edgeInset;
                    final float bY = cy + (workspace.worldY[n[1]] - cy) * edgeInset;
                    final float bZ = cz + (workspace.worldZ[n[1]] - cz) * edgeInset;
                    final float dX = cx + (workspace.worldX[n[2]] - cx) * edgeInset;
                    final float dY = cy + (workspace.worldY[n[2]] - cy) * edgeInset;
                    final float dZ = cz + (workspace.worldZ[n[2]] - cz) * edgeInset;
                    emitted |= emitGlowCurve(builder, guiMatrix, workspace,
                            worldMatrix, projectionMatrix, screenWidth, screenHeight, seedWidth,
                            aX, aY, aZ, bX, bY, bZ, cx, cy, cz, b.glowMinY, spanY,
                            outlineColor, gradientColor);
                    emitted |= emitGlowCurve(builder, guiMatrix, workspace,
                            worldMatrix, projectionMatrix, screenWidth, screenHeight, seedWidth,
                            bX, bY, bZ, dX, dY, dZ, cx, cy, cz, b.glowMinY, spanY,
                            outlineColor, gradientColor);
                    emitted |= emitGlowCurve(builder, guiMatrix, workspace,
                            worldMatrix, projectionMatrix, screenWidth, screenHeight, seedWidth,
                            dX, dY, dZ, aX, aY, aZ, cx, cy, cz, b.glowMinY, spanY,
                            outlineColor, gradientColor);
                }
            }
            for (int e = 0; e < EDGES.length; e++) {
                final int[] edge = EDGES[e];
                emitted |= emitGlowEdge(builder, guiMatrix, workspace, b, worldMatrix, projectionMatrix,
                        screenWidth, screenHeight, edge[0], edge[1], seedWidth, outlineCornerMode, cornerLength, edgeInset,
                        outlineColor, gradientColor);
            }
        }
        if (b.doEyeLine) {
            // Writes the line ends into the scratch slots and projects them. If either end fails
            // projection, emitProjectedGlowLine emits nothing.
            workspace.worldX[GLOW_EYE_START_SLOT] = b.eyeX;
            workspace.worldY[GLOW_EYE_START_SLOT] = b.eyeY;
            workspace.worldZ[GLOW_EYE_START_SLOT] = b.eyeZ;
            workspace.worldX[GLOW_EYE_END_SLOT] = b.endX;
            workspace.worldY[GLOW_EYE_END_SLOT] = b.endY;
            workspace.worldZ[GLOW_EYE_END_SLOT] = b.endZ;
            workspace.visible[GLOW_EYE_START_SLOT] = projectGlowPoint(workspace, GLOW_EYE_START_SLOT, worldMatrix, projectionMatrix, screenWidth, screenHeight);
            workspace.visible[GLOW_EYE_END_SLOT] = projectGlowPoint(workspace, GLOW_EYE_END_SLOT, worldMatrix, projectionMatrix, screenWidth, screenHeight);
            workspace.color[GLOW_EYE_START_SLOT] = getColorAtY(b.eyeY, b.glowMinY, spanY, outlineColor, gradientColor);
            workspace.color[GLOW_EYE_END_SLOT] = getColorAtY(b.endY, b.glowMinY, spanY, outlineColor, gradientColor);
            emitted |= emitProjectedGlowLine(builder, guiMatrix, workspace,
                    GLOW_EYE_START_SLOT, GLOW_EYE_END_SLOT, b.isItem ? seedWidth * 6f : seedWidth, screenWidth, screenHeight);
        }
        return emitted;
    }

    /**
     * Corners 0 to 3 are the bottom face, going min-x/min-z, max-x/min-z, max-x/max-z,
     * min-x/max-z. Corners 4 to 7 repeat that order at maxY.
     */
    private static void fillGlowCornerPositions(EntityMeshBuffer buffer, GlowScreenWorkspace workspace) {
        workspace.worldX[0] = buffer.glowMinX; workspace.worldY[0] = buffer.glowMinY; workspace.worldZ[0] = buffer.glowMinZ;
        workspace.worldX[1] = buffer.glowMaxX; workspace.worldY[1] = buffer.glowMinY; workspace.worldZ[1] = buffer.glowMinZ;
        workspace.worldX[2] = buffer.glowMaxX; workspace.worldY[2] = buffer.glowMinY; workspace.worldZ[2] = buffer.glowMaxZ;
        workspace.worldX[3] = buffer.glowMinX; workspace.worldY[3] = buffer.glowMinY; workspace.worldZ[3] = buffer.glowMaxZ;
        workspace.worldX[4] = buffer.glowMinX; workspace.worldY[4] = buffer.glowMaxY; workspace.worldZ[4] = buffer.glowMinZ;
        workspace.worldX[5] = buffer.glowMaxX; workspace.worldY[5] = buffer.glowMaxY; workspace.worldZ[5] = buffer.glowMinZ;
        workspace.worldX[6] = buffer.glowMaxX; workspace.worldY[6] = buffer.glowMaxY; workspace.worldZ[6] = buffer.glowMaxZ;
        workspace.worldX[7] = buffer.glowMinX; workspace.worldY[7] = buffer.glowMaxY; workspace.worldZ[7] = buffer.glowMaxZ;
    }

    private static boolean projectGlowPoint(GlowScreenWorkspace workspace, int index, Matrix4f worldMatrix,
                                            Matrix4f projectionMatrix, float screenWidth, float screenHeight) {
        // JOML applies the view matrix first, then the projection, giving a clip-space point.
        Vector4f v = workspace.clip.set(workspace.worldX[index], workspace.worldY[index], workspace.worldZ[index], 1.0F)
                .mul(worldMatrix).mul(projectionMatrix);
        if (v.w <= PROJECTION_MIN_W) {
            workspace.screenX[index] = 0.0F;
            workspace.screenY[index] = 0.0F;
            return false;
        }
        float inverseW = 1.0F / v.w;
        float ndcX = v.x * inverseW;
        float ndcY = v.y * inverseW;
        // Maps NDC x and y from −1..1 to 0..width and height in GUI-scaled units, with y flipped
        // so screen y grows downward. Example: NDC (0, 0) lands at the screen centre. Depth is
        // kept as NDC z.
        workspace.screenX[index] = (SCREEN_HALF + SCREEN_HALF * ndcX) * screenWidth;
        workspace.screenY[index] = (SCREEN_HALF - SCREEN_HALF * ndcY) * screenHeight;
        workspace.screenZ[index] = v.z * inverseW;
        return true;
    }

    private static boolean projectGlowWorldPoint(GlowScreenWorkspace workspace, int index, Matrix4f worldMatrix,
                                                 Matrix4f projectionMatrix, float screenWidth, float screenHeight,
                                                 float worldX, float worldY, float worldZ, int color) {
        // Stores the point, its colour and whether it projected, so emitProjectedGlowLine can read
        // everything from the slot.
        workspace.worldX[index] = worldX;
        workspace.worldY[index] = worldY;
        workspace.worldZ[index] = worldZ;
        workspace.color[index] = color;
        workspace.visible[index] = projectGlowPoint(workspace, index, worldMatrix, projectionMatrix, screenWidth, screenHeight);
        return workspace.visible[index];
    }

    private static boolean emitGlowCurve(BufferBuilder builder, Matrix4f guiMatrix,
                                         GlowScreenWorkspace workspace,
                                         Matrix4f worldMatrix, Matrix4f projectionMatrix, float screenWidth,
                                         float screenHeight, float seedWidth, float startX, float startY,
                                         float startZ, float endX, float endY, float endZ, float controlX,
                                         float controlY, float controlZ, float minY, float span, int outlineColor,
                                         int gradientColor) {
        // Evaluates the same quadratic form as CurveTemplate, using the control point directly, in
        // 8 segments. Each segment is its own projected line, so segments that fail projection are
        // simply left out.
        float prevX = startX, prevY = startY, prevZ = startZ;
        int prevColor = getColorAtY(prevY, minY, span, outlineColor, gradientColor);
        boolean emitted = false;
        for (int i = 1; i <= GLOW_CURVE_SEGMENTS; i++) {
            float t = (float) i / GLOW_CURVE_SEGMENTS;
            float mt = 1.0F - t;
            float px = controlX + (startX - controlX) * mt * mt + (endX - controlX) * t * t;
            float py = controlY + (startY - controlY) * mt * mt + (endY - controlY) * t * t;
            float pz = controlZ + (startZ - controlZ) * mt * mt + (endZ - controlZ) * t * t;
            int color = getColorAtY(py, minY, span, outlineColor, gradientColor);
            emitted |= emitGlowWorldLine(builder, guiMatrix, workspace,
                    worldMatrix, projectionMatrix, screenWidth, screenHeight,
                    prevX, prevY, prevZ, px, py, pz, seedWidth, prevColor, color);
            prevX = px; prevY = py; prevZ = pz; prevColor = color;
        }
        return emitted;
    }

    private static boolean emitGlowEdge(BufferBuilder builder, Matrix4f guiMatrix,
                                        GlowScreenWorkspace workspace, EntityMeshBuffer buffer, Matrix4f worldMatrix,
                                        Matrix4f projectionMatrix, float screenWidth, float screenHeight, int startIndex, int endIndex,
                                        float seedWidth, boolean outlineCornerMode, float cornerLength, float edgeInset,
                                        int outlineColor, int gradientColor) {
        // The edge is trimmed at both ends by the rounding fraction of its length, leaving room
        // for the corner curves drawn by the caller.
        float ax = workspace.worldX[startIndex], ay = workspace.worldY[startIndex], az = workspace.worldZ[startIndex];
        float cx = workspace.worldX[endIndex], cy = workspace.worldY[endIndex], cz = workspace.worldZ[endIndex];
        float edgeX = cx - ax, edgeY = cy - ay, edgeZ = cz - az;
        float edgeLenSq = edgeX * edgeX + edgeY * edgeY + edgeZ * edgeZ;
        if (edgeLenSq <= 1e-8f) return false;
        float invLen = fastInvSqrt(edgeLenSq);
        float edgeLen = edgeLenSq * invLen;
        float ux = edgeX * invLen, uy = edgeY * invLen, uz = edgeZ * invLen;
        float edgeBlendLength = edgeInset > 0f ? edgeLen * edgeInset : 0f;
        float inSettingX = ax + ux * edgeBlendLength, inSettingY = ay + uy * edgeBlendLength, inSettingZ = az + uz * edgeBlendLength;
        float outSettingX = cx - ux * edgeBlendLength, outSettingY = cy - uy * edgeBlendLength, outSettingZ = cz - uz * edgeBlendLength;
        final float span = buffer.glowMaxY - buffer.glowMinY;
        final int startColor = getColorAtY(inSettingY, buffer.glowMinY, span, outlineColor, gradientColor);
        final int endColor = getColorAtY(outSettingY, buffer.glowMinY, span, outlineColor, gradientColor);
        if (!outlineCornerMode) {
            return emitGlowWorldLine(builder, guiMatrix, workspace,
                    worldMatrix, projectionMatrix, screenWidth, screenHeight,
                    inSettingX, inSettingY, inSettingZ, outSettingX, outSettingY, outSettingZ,
                    seedWidth, startColor, endColor);
        }
        // In corner mode, each end piece runs from the trimmed end for edgeLen × cornerLength
        // minus the trim. Example: a 1.8-block edge with rounding 0.25 and corner length 0.25
        // gives 0.45 − 0.45 = 0, so no straight pieces are drawn.
        float cornerExtension = edgeLen * cornerLength - edgeBlendLength;
        if (cornerExtension <= 0f) return false;
        float inLineX = inSettingX + ux * cornerExtension, inLineY = inSettingY + uy * cornerExtension, inLineZ = inSettingZ + uz * cornerExtension;
        float outLineX = outSettingX - ux * cornerExtension, outLineY = outSettingY - uy * cornerExtension, outLineZ = outSettingZ - uz * cornerExtension;
        final int inColor = getColorAtY(inLineY, buffer.glowMinY, span, outlineColor, gradientColor);
        final int outColor = getColorAtY(outLineY, buffer.glowMinY, span, outlineColor, gradientColor);
        boolean emitted = false;
        emitted |= emitGlowWorldLine(builder, guiMatrix, workspace,
                worldMatrix, projectionMatrix, screenWidth, screenHeight,
                inSettingX, inSettingY, inSettingZ, inLineX, inLineY, inLineZ, seedWidth, startColor, inColor);
        emitted |= emitGlowWorldLine(builder, guiMatrix, workspace,
                worldMatrix, projectionMatrix, screenWidth, screenHeight,
                outLineX, outLineY, outLineZ, outSettingX, outSettingY, outSettingZ,
                seedWidth, outColor, endColor);
        return emitted;
    }

    private static boolean emitGlowWorldLine(BufferBuilder builder, Matrix4f guiMatrix,
                                             GlowScreenWorkspace workspace,
                                             Matrix4f worldMatrix, Matrix4f projectionMatrix, float screenWidth,
                                             float screenHeight, float startX, float startY, float startZ,
                                             float endX, float endY, float endZ, float seedWidth, int startColor,
                                             int endColor) {
        // Both endpoints are written into slots 8 and 9. This overwrites whatever those slots
        // held, so callers must not expect their contents to survive a call.
        boolean startVisible = projectGlowWorldPoint(workspace, GLOW_EYE_START_SLOT, worldMatrix, projectionMatrix,
                screenWidth, screenHeight, startX, startY, startZ, startColor);
        boolean endVisible = projectGlowWorldPoint(workspace, GLOW_EYE_END_SLOT, worldMatrix, projectionMatrix,
                screenWidth, screenHeight, endX, endY, endZ, endColor);
        if (!startVisible || !endVisible) return false;
        return emitProjectedGlowLine(builder, guiMatrix, workspace,
                GLOW_EYE_START_SLOT, GLOW_EYE_END_SLOT, seedWidth, screenWidth, screenHeight);
    }

    private static boolean emitProjectedGlowLine(BufferBuilder builder, Matrix4f guiMatrix,
                                                 GlowScreenWorkspace workspace,
                                                 int startIndex, int endIndex, float seedWidth, float screenWidth,
                                                 float screenHeight) {
        // Rejects the line if either end failed projection, so no quad ever uses an unprojected
        // slot.
        if (!workspace.visible[startIndex] || !workspace.visible[endIndex]) return false;
        return emitScreenGlowLine(builder, guiMatrix,
                workspace.screenX[startIndex], workspace.screenY[startIndex],
                workspace.screenX[endIndex], workspace.screenY[endIndex],
                workspace.screenZ[startIndex], workspace.screenZ[endIndex],
                seedWidth, workspace.color[startIndex], workspace.color[endIndex],
                screenWidth, screenHeight);
    }

    // One screen-space quad of half-width seedWidth for a projected segment.
    private static boolean emitScreenGlowLine(BufferBuilder builder, Matrix4f guiMatrix, float startX,
                                              float startY, float endX, float endY, float startZ, float endZ,
                                              float seedWidth, int startColor, int endColor, float screenWidth,
                                              float screenHeight) {
        // Segments that project to under about one-thousandth of a screen unit are skipped,
        // because no perpendicular can be formed from them.
        float dx = endX - startX, dy = endY - startY;
        float lenSq = dx * dx + dy * dy;
        if (lenSq <= 1e-6f) return false;
        float invLen = fastInvSqrt(lenSq);
        // (−dy, dx) is the segment's screen-space normal, scaled to the half-width. Example: dx =
        // 10, dy = 0 gives an offset of (0, seedWidth), so the quad is 2 × seedWidth tall.
        float px = -dy * invLen * seedWidth;
        float py = dx * invLen * seedWidth;
        emitClipGlowVertex(builder, guiMatrix, startX + px, startY + py, startZ, startColor, screenWidth, screenHeight);
        emitClipGlowVertex(builder, guiMatrix, endX + px, endY + py, endZ, endColor, screenWidth, screenHeight);
        emitClipGlowVertex(builder, guiMatrix, endX - px, endY - py, endZ, endColor, screenWidth, screenHeight);
        emitClipGlowVertex(builder, guiMatrix, startX - px, startY - py, startZ, startColor, screenWidth, screenHeight);
        return true;
    }

    private static void emitClipGlowVertex(BufferBuilder builder, Matrix4f guiMatrix,
                                           float screenX, float screenY, float z, int color,
                                           float screenWidth, float screenHeight) {
        // Converts screen units back to NDC with y flipped again, and keeps the depth from
        // projection. guiMatrix is identity, so the vertex lands exactly where it was projected.
        // Example: x = screenWidth / 2 becomes 0.
        builder.addVertex(guiMatrix,
                screenX / screenWidth * 2.0F - 1.0F,
                1.0F - screenY / screenHeight * 2.0F,
                z).setColor(color);
    }

    private static int forceAlpha(int color, int alpha) {
        // Clamps the requested alpha to 0..255 before placing it over the colour's RGB.
        return (color & 0x00FFFFFF) | (Math.max(0, Math.min(MAX_COLOR_CHANNEL, alpha)) << 24);
    }

    /**
     * Ten point slots: eight box corners plus two scratch line endpoints. Also holds reusable
     * matrices and a clip vector, so the per-frame glow pass allocates nothing.
     */
    private static final class GlowScreenWorkspace {
        final float[] worldX = new float[GLOW_POINT_CAPACITY];
        final float[] worldY = new float[GLOW_POINT_CAPACITY];
        final float[] worldZ = new float[GLOW_POINT_CAPACITY];
        final float[] screenX = new float[GLOW_POINT_CAPACITY];
        final float[] screenY = new float[GLOW_POINT_CAPACITY];
        final float[] screenZ = new float[GLOW_POINT_CAPACITY];
        final int[] color = new int[GLOW_POINT_CAPACITY];
        final boolean[] visible = new boolean[GLOW_POINT_CAPACITY];
        final Vector4f clip = new Vector4f();
        final Matrix4f worldMatrix = new Matrix4f();
        final Matrix4f projectionMatrix = new Matrix4f();
        final Matrix4f guiMatrix = new Matrix4f();
    }

    /**
     * The ring arrays fit 33 rings of 8 sides for drawTemplateCurve. drawStraightLine reuses only
     * the first 2 × sides entries of the offset rings.
     */
    private static final class ThreadWorkspace {
        final float[] cornerX = new float[BOX_CORNER_COUNT];
        final float[] cornerY = new float[BOX_CORNER_COUNT];
        final float[] cornerZ = new float[BOX_CORNER_COUNT];
        final float[] ringX   = new float[MAX_SEGS + 1];
        final float[] ringY   = new float[MAX_SEGS + 1];
        final float[] ringZ   = new float[MAX_SEGS + 1];
        final float[] ringXC  = new float[(MAX_SEGS + 1) * SIDES_FULL];
        final float[] ringYC  = new float[(MAX_SEGS + 1) * SIDES_FULL];
        final float[] ringZC  = new float[(MAX_SEGS + 1) * SIDES_FULL];
    }

    /**
     * Geometry centred on the origin, shifted by each buffer's centre at submit time. The outline
     * vertex count is the position array length divided by 3; fills store their count explicitly.
     */
    private static final class CachedBoxMesh {
        final float[] outlinePos;
        final int[] outlineColor;
        final float[] fillPos;
        final int[] fillColor;
        final int fillVertexCount;
        CachedBoxMesh(float[] outlinePos, int[] outlineColor, float[] fillPos, int[] fillColor, int fillVertexCount) {
            this.outlinePos = outlinePos;
            this.outlineColor = outlineColor;
            this.fillPos = fillPos;
            this.fillColor = fillColor;
            this.fillVertexCount = fillVertexCount;
        }
    }

    /**
     * Per-entity frame data. The min/max fields are the inset box used for meshing, the glow
     * fields are the raw box, and the centre is set by computeOutline to translate the cached
     * mesh. The working arrays hold geometry that is never cached, such as eye and item lines, and
     * also serve as scratch while a cached mesh is generated.
     */
    private static final class EntityMeshBuffer {
        float minX, minY, minZ, maxX, maxY, maxZ;
        float glowMinX, glowMinY, glowMinZ, glowMaxX, glowMaxY, glowMaxZ;
        float centerX, centerY, centerZ;
        float eyeX, eyeY, eyeZ, endX, endY, endZ;
        double distSq;
        boolean doEyeLine, isItem;
        int overrideColor = -1;
        int overrideFillColor = -1;

        CachedBoxMesh cachedMesh = null;
        boolean drawCachedOutline;

        /**
         * Room for 2048 fill vertices; emitFillQuad drops any quad that would not fit.
         */
        final float[] fillPos = new float[2048 * 3];
        final int[]   fillColor = new int[2048];
        int fillVertexCount = 0;

        /**
         * Room for 16384 outline vertices, the same limit emitOutlineQuad checks.
         */
        final float[] outlinePos = new float[4096 * 4 * 3];
        final int[]   outlineColor = new int[4096 * 4];
        int outlineVertexCount = 0;

        void submitFill(VertexConsumer builder) {
            // When a cached fill exists, only it is emitted, shifted to the entity's centre and
            // recoloured by any override. The working fill arrays are used only when there is no
            // cached fill with vertices.
            if (cachedMesh != null && cachedMesh.fillVertexCount > 0) {
                final float[] cp = cachedMesh.fillPos;
                final int[] cc = cachedMesh.fillColor;
                final int cn = cachedMesh.fillVertexCount;
                float ox = centerX, oy = centerY, oz = centerZ;
                int v = 0;
                int i = 0;
                // Unrolled in groups of four, one quad at a time. The loop after it emits any
                // leftover vertices when the count is not a multiple of four.
                for (; i + 3 < cn; i += 4) {
                    builder.addVertex(cp[v] + ox, cp[v+1] + oy, cp[v+2] + oz)
                        .setColor(overrideFillColor != -1 ? overrideFillColor : cc[i]);
                    builder.addVertex(cp[v+3] + ox, cp[v+4] + oy, cp[v+5] + oz)
                        .setColor(overrideFillColor != -1 ? overrideFillColor : cc[i+1]);
                    builder.addVertex(cp[v+6] + ox, cp[v+7] + oy, cp[v+8] + oz)
                        .setColor(overrideFillColor != -1 ? overrideFillColor : cc[i+2]);
                    builder.addVertex(cp[v+9] + ox, cp[v+10] + oy, cp[v+11] + oz)
                        .setColor(overrideFillColor != -1 ? overrideFillColor : cc[i+3]);
                    v += 12;
                }
                for (; i < cn; i++) {
                    builder.addVertex(cp[v] + ox, cp[v+1] + oy, cp[v+2] + oz)
                        .setColor(overrideFillColor != -1 ? overrideFillColor : cc[i]);
                    v += 3;
                }
                return;
            }
            final float[] fp = fillPos;
            final int[]   fc = fillColor;
            final int     fn = fillVertexCount;
            int i = 0;
            for (; i + 3 < fn; i += 4) {
                final int v = i * 3;
                builder.addVertex(fp[v],   fp[v+1],  fp[v+2]).setColor(fc[i]);
                builder.addVertex(fp[v+3], fp[v+4],  fp[v+5]).setColor(fc[i + 1]);
                builder.addVertex(fp[v+6], fp[v+7],  fp[v+8]).setColor(fc[i + 2]);
                builder.addVertex(fp[v+9], fp[v+10], fp[v+11]).setColor(fc[i + 3]);
            }
            for (; i < fn; i++)
                builder.addVertex(fp[i*3], fp[i*3+1], fp[i*3+2]).setColor(fc[i]);
        }

        void submitShaderFill(VertexConsumer builder) {
            float[] pos;
            int n;
            float ox, oy, oz;
            // Uses the cached fill shifted by the centre when a cached mesh exists; otherwise the
            // working fill, which is already camera-relative. Every vertex is opaque white (−1).
            if (cachedMesh != null) {
                pos = cachedMesh.fillPos;
                n = cachedMesh.fillVertexCount;
                ox = centerX; oy = centerY; oz = centerZ;
            } else {
                pos = fillPos;
                n = fillVertexCount;
                ox = 0; oy = 0; oz = 0;
            }
            if (n == 0) return;
            for (int i = 0; i < n; i++) {
                builder.addVertex(pos[i * 3] + ox, pos[i * 3 + 1] + oy, pos[i * 3 + 2] + oz)
                        .setColor(-1);
            }
        }

        void submitOutline(VertexConsumer builder) {
            // The cached box outline is emitted first when the outline is on. The method does not
            // return there, so the working arrays, which hold eye or item lines in camera-relative
            // coordinates, are appended after it.
            if (cachedMesh != null && drawCachedOutline) {
                final float[] cp = cachedMesh.outlinePos;
                final int[] cc = cachedMesh.outlineColor;
                final int len = cp.length;
                float ox = centerX, oy = centerY, oz = centerZ;
                int v = 0, ci = 0;
                for (; v + 11 < len; v+=12, ci+=4) {
                    builder.addVertex(cp[v] + ox, cp[v + 1] + oy, cp[v + 2] + oz).setColor(overrideColor != -1 ? overrideColor : cc[ci]);
                    builder.addVertex(cp[v+3] + ox, cp[v+4] + oy, cp[v+5] + oz).setColor(overrideColor != -1 ? overrideColor : cc[ci+1]);
                    builder.addVertex(cp[v+6] + ox, cp[v+7] + oy, cp[v+8] + oz).setColor(overrideColor != -1 ? overrideColor : cc[ci+2]);
                    builder.addVertex(cp[v+9] + ox, cp[v+10] + oy, cp[v+11] + oz).setColor(overrideColor != -1 ? overrideColor : cc[ci+3]);
                }
                for (; v < len; v += 3, ci++) {
                    builder.addVertex(cp[v] + ox, cp[v+1] + oy, cp[v+2] + oz).setColor(overrideColor != -1 ? overrideColor : cc[ci]);
                }
            }
            final float[] op = outlinePos;
            final int[]   oc = outlineColor;
            final int     on = outlineVertexCount;
            int i = 0;
            for (; i + 3 < on; i += 4) {
                final int v = i * 3;
                builder.addVertex(op[v],   op[v+1],  op[v+2]).setColor(overrideColor != -1 ? overrideColor : oc[i]);
                builder.addVertex(op[v+3], op[v+4],  op[v+5]).setColor(overrideColor != -1 ? overrideColor : oc[i + 1]);
                builder.addVertex(op[v+6], op[v+7],  op[v+8]).setColor(overrideColor != -1 ? overrideColor : oc[i + 2]);
                builder.addVertex(op[v+9], op[v+10], op[v+11]).setColor(overrideColor != -1 ? overrideColor : oc[i + 3]);
            }
            for (; i < on; i++)
                builder.addVertex(op[i*3], op[i*3+1], op[i*3+2]).setColor(overrideColor != -1 ? overrideColor : oc[i]);
        }

        private void emitFillQuad(float ax, float ay, float az, int ac,
                                  float bx, float by, float bz, int bc,
                                  float cqx, float cqy, float cqz, int cc,
                                  float dqx, float dqy, float dqz, int dc) {
            // A quad that would exceed 2048 vertices is dropped whole, so the vertex count always
            // stays a multiple of four.
            if (fillVertexCount + 4 > 2048) return;
            final int v = fillVertexCount * 3;
            fillPos[v] = ax; fillPos[v+1] = ay; fillPos[v+2] = az; fillColor[fillVertexCount] = ac;
            fillPos[v+3] = bx; fillPos[v+4] = by; fillPos[v+5] = bz; fillColor[fillVertexCount+1] = bc;
            fillPos[v+6] = cqx; fillPos[v+7] = cqy; fillPos[v+8] = cqz; fillColor[fillVertexCount+2] = cc;
            fillPos[v+9] = dqx; fillPos[v+10] = dqy; fillPos[v+11] = dqz; fillColor[fillVertexCount+3] = dc;
            fillVertexCount += 4;
        }

        private void emitOutlineQuad(float ax, float ay, float az, int ac,
                                     float bx, float by, float bz, int bc,
                                     float cqx, float cqy, float cqz, int cc,
                                     float dqx, float dqy, float dqz, int dc) {
            // Same rule for outlines, capped at 16384 vertices.
            if (outlineVertexCount + 4 > 16384) return;
            final int v = outlineVertexCount * 3;
            outlinePos[v] = ax; outlinePos[v+1] = ay; outlinePos[v+2] = az; outlineColor[outlineVertexCount] = ac;
            outlinePos[v+3] = bx; outlinePos[v+4] = by; outlinePos[v+5] = bz; outlineColor[outlineVertexCount+1] = bc;
            outlinePos[v+6] = cqx; outlinePos[v+7] = cqy; outlinePos[v+8] = cqz; outlineColor[outlineVertexCount+2] = cc;
            outlinePos[v+9] = dqx; outlinePos[v+10] = dqy; outlinePos[v+11] = dqz; outlineColor[outlineVertexCount+3] = dc;
            outlineVertexCount += 4;
        }

        void computeOutline(ThreadWorkspace workspace, boolean doSimpleLine, boolean outlineCornerMode, float cornerRatio, float boxRounding, float boxOffset, int outlineColor, int outlineColorGradient, int lod, boolean doFillNormal, int fillColor, int fillColorGradient) {
            float minX = this.minX, minY = this.minY, minZ = this.minZ;
            float maxX = this.maxX, maxY = this.maxY, maxZ = this.maxZ;
            float boxHeight = maxY - minY;

            // Items only get their marker tube. The marker starts the gradient at its own base and
            // spans its length, and its radius is half the normal one.
            if (isItem) {
                if (doEyeLine) {
                    drawStraightLine(workspace, eyeX, eyeY, eyeZ, endX, endY, endZ, eyeY, ITEM_LINE_LENGTH,
                            outlineColor, outlineColorGradient, boxOffset * 0.5f, SIDES_FULL);
                }
                return;
            }

            if (doSimpleLine || doFillNormal) {
                int segments = 8;
                int sides = SIDES_FULL;

                // Distance tiers: beyond 40 blocks, no curves; beyond 30, 2 segments; beyond 20,
                // 3; beyond 10, 5; closer, 8 segments with 8 sides. Every tier past 10 blocks also
                // drops to 4 sides.
                if (distSq > LOD_DIST_SQ_40)      { segments = 0; sides = SIDES_LOD; }
                else if (distSq > LOD_DIST_SQ_30) { segments = 2; sides = SIDES_LOD; }
                else if (distSq > LOD_DIST_SQ_20) { segments = 3; sides = SIDES_LOD; }
                else if (distSq > LOD_DIST_SQ_10) { segments = 5; sides = SIDES_LOD; }

                // Crowd levels lower detail further. Level 1 steps each tier down once. Level 2
                // keeps 3 segments only where the tier had 5 or more. Level 3 keeps 2 segments
                // within 10 blocks and none elsewhere.
                if (lod == 1) {                  // moderate
                    if (segments == 8)      { segments = 5; sides = SIDES_LOD; }
                    else if (segments == 5) { segments = 3; }
                    else if (segments == 3) { segments = 2; }
                } else if (lod == 2) {           // heavy
                    if (segments >= 5) { segments = 3; sides = SIDES_LOD; }
                    else segments = 0;
                } else if (lod >= 3) {           // overload
                    if (distSq <= LOD_DIST_SQ_10) { segments = 2; sides = SIDES_LOD; }
                    else { segments = 0; sides = SIDES_LOD; }
                }

                float sx = maxX - minX, sy = maxY - minY, sz = maxZ - minZ;
                centerX = (minX + maxX) * 0.5f;
                centerY = (minY + maxY) * 0.5f;
                centerZ = (minZ + maxZ) * 0.5f;

                // The key combines the raw bits of the three sizes with the segment and side
                // counts. Position is not part of it, so every box of the same size and detail
                // shares one mesh.
                int sxBits = Float.floatToRawIntBits(sx);
                int syBits = Float.floatToRawIntBits(sy);
                int szBits = Float.floatToRawIntBits(sz);
                long meshKey = ((long)sxBits << 32) ^ ((long)syBits << 16) ^ (long)szBits ^ ((long)segments << 48) ^ ((long)sides << 56);

                CachedBoxMesh cached = MESH_CACHE.get(meshKey);
                if (cached == null) {
                    cached = generateCanonicalBoxMesh(workspace, sx, sy, sz, segments, sides,
                            outlineCornerMode, cornerRatio, boxRounding, boxOffset, outlineColor, outlineColorGradient,
                            doFillNormal, fillColor, fillColorGradient);
                    // Two workers can build the same key at once. The first one stored wins, and
                    // each worker uses its own result for this frame.
                    MESH_CACHE.putIfAbsent(meshKey, cached);
                }
                cachedMesh = cached;
                drawCachedOutline = doSimpleLine;
            }

            // The eye line is never cached. It goes into the working outline arrays in
            // camera-relative coordinates, with the gradient running over the box height.
            if (doEyeLine) {
                drawStraightLine(workspace, eyeX, eyeY, eyeZ, endX, endY, endZ, minY, boxHeight, outlineColor, outlineColorGradient, boxOffset, SIDES_FULL);
            }
        }

        /**
         * Builds the outline and fill for a box centred on the origin. It borrows this buffer's
         * working arrays, copies the new vertices out into exact-size arrays, and rewinds the
         * counts, so the working arrays keep only what they held before.
         */
        private CachedBoxMesh generateCanonicalBoxMesh(ThreadWorkspace workspace, float sx, float sy, float sz, int segments, int sides,
                boolean outlineCornerMode, float cornerRatio, float boxRounding, float boxOffset, int outlineColor, int outlineColorGradient,
                boolean doFillNormal, int fillColor, int fillColorGradient) {
            float x0 = -sx * 0.5f, y0 = -sy * 0.5f, z0 = -sz * 0.5f;
            float x1 = sx * 0.5f, y1 = sy * 0.5f, z1 = sz * 0.5f;
            float boxHeight = sy;

            final float[] cxs = workspace.cornerX;
            final float[] cys = workspace.cornerY;
            final float[] czs = workspace.cornerZ;
            cxs[0]=x0; cxs[1]=x1; cxs[2]=x1; cxs[3]=x0; cxs[4]=x0; cxs[5]=x1; cxs[6]=x1; cxs[7]=x0;
            cys[0]=y0; cys[1]=y0; cys[2]=y0; cys[3]=y0; cys[4]=y1; cys[5]=y1; cys[6]=y1; cys[7]=y1;
            czs[0]=z0; czs[1]=z0; czs[2]=z1; czs[3]=z1; czs[4]=z0; czs[5]=z0; czs[6]=z1; czs[7]=z1;

            // Outline vertices are collected at the canonical center, then offset to position.
            int outlineStart = outlineVertexCount;

            // Example: rounding 0 with 8 segments becomes a 0.03 blend with 2 segments. Only a
            // request of 0 segments keeps the sharp corners below.
            float blend = boxRounding;
            int edgeSegments = segments;
            if (segments > 0 && boxRounding < MIN_CORNER_BLEND) {
                blend = MIN_CORNER_BLEND;
                edgeSegments = Math.min(segments, MIN_CORNER_SEGMENTS);
            }

            // Without curves, each corner gets a flat disc from drawJoint to cover the gap where
            // three square-ended tubes meet.
            if (blend <= 0f || edgeSegments <= 0) {
                for (int c = 0; c < 8; c++) {
                    drawJoint(cxs[c], cys[c], czs[c], y0, boxHeight,
                              outlineColor, outlineColorGradient, boxOffset, sides);
                }
            } else {
                for (int c = 0; c < 8; c++) {
                    int[] ns = CORNER_NEIGHBORS[c];
                    float vx = cxs[c], vy = cys[c], vz = czs[c];
                    float aX = vx + (cxs[ns[0]] - vx) * blend, aY = vy + (cys[ns[0]] - vy) * blend, aZ = vz + (czs[ns[0]] - vz) * blend;
                    float aB = vx + (cxs[ns[1]] - vx) * blend, bB = vy + (cys[ns[1]] - vy) * blend, cB = vz + (czs[ns[1]] - vz) * blend;
                    float aC = vx + (cxs[ns[2]] - vx) * blend, bC = vy + (cys[ns[2]] - vy) * blend, cC = vz + (czs[ns[2]] - vz) * blend;
                    drawTemplateCurve(workspace, aX, aY, aZ, aB, bB, cB, vx, vy, vz, edgeSegments, sides, y0, boxHeight,
                                      outlineColor, outlineColorGradient, boxOffset);
                    drawTemplateCurve(workspace, aB, bB, cB, aC, bC, cC, vx, vy, vz, edgeSegments, sides, y0, boxHeight,
                                      outlineColor, outlineColorGradient, boxOffset);
                    drawTemplateCurve(workspace, aC, bC, cC, aX, aY, aZ, vx, vy, vz, edgeSegments, sides, y0, boxHeight,
                                      outlineColor, outlineColorGradient, boxOffset);
                }
            }

            // Each edge gives up the blend fraction of its length at both ends to the corner
            // curves. Example: a 0.6-block edge at blend 0.25 runs straight from 0.15 to 0.45.
            for (int e = 0; e < 12; e++) {
                int[] ep = EDGES[e];
                float vax = cxs[ep[0]], vay = cys[ep[0]], vaz = czs[ep[0]];
                float vbx = cxs[ep[1]], vby = cys[ep[1]], vbz = czs[ep[1]];

                float edgeX = vbx - vax, edgeY = vby - vay, edgeZ = vbz - vaz;
                float elenSq = edgeX * edgeX + edgeY * edgeY + edgeZ * edgeZ;
                if (elenSq < 1e-8f) continue;

                float invLength = fastInvSqrt(elenSq);
                float length = elenSq * invLength;
                float ux = edgeX * invLength, uy = edgeY * invLength, uz = edgeZ * invLength;

                float gap = 0f;
                if (blend > 0f && edgeSegments > 0) gap = length * blend;

                float ax = vax + ux * gap, ay = vay + uy * gap, az = vaz + uz * gap;
                float bx = vbx - ux * gap, by = vby - uy * gap, bz = vbz - uz * gap;

                // Corner pieces start where the curve ends and extend to the corner length minus
                // the gap. They are dropped when that length is 0 or less.
                if (outlineCornerMode) {
                    float cornerLength = length * cornerRatio - gap;
                    if (cornerLength < 0f) cornerLength = 0f;
                    if (cornerLength > 0f) {
                        drawStraightLine(workspace, ax, ay, az, ax + ux * cornerLength, ay + uy * cornerLength, az + uz * cornerLength,
                                         y0, boxHeight, outlineColor, outlineColorGradient, boxOffset, sides);
                        drawStraightLine(workspace, bx, by, bz, bx - ux * cornerLength, by - uy * cornerLength, bz - uz * cornerLength,
                                         y0, boxHeight, outlineColor, outlineColorGradient, boxOffset, sides);
                    }
                } else if (length - 2f * gap > 1e-6f) {
                    drawStraightLine(workspace, ax, ay, az, bx, by, bz, y0, boxHeight, outlineColor, outlineColorGradient, boxOffset, sides);
                }
            }

            // Copies only the vertices generated by this call, which start at outlineStart, into
            // arrays sized exactly for the cache.
            int outlineCount = outlineVertexCount - outlineStart;
            float[] cachedOutlinePos = new float[outlineCount * 3];
            int[] cachedOutlineColor = new int[outlineCount];
            System.arraycopy(outlinePos, outlineStart * 3, cachedOutlinePos, 0, outlineCount * 3);
            System.arraycopy(this.outlineColor, outlineStart, cachedOutlineColor, 0, outlineCount);

            // The generated mesh now lives in the cache; restore the working buffer.
            this.outlineVertexCount = outlineStart;

            float[] cachedFillPos = null;
            int[] cachedFillColor = null;
            int fillCount = 0;

            // Fill is generated only when asked. Otherwise the cached mesh holds empty fill arrays
            // with a count of 0.
            if (doFillNormal) {
                int fillStart = fillVertexCount;
                generateRoundedFill(cxs, cys, czs, x0, y0, z0, x1, y1, z1, blend, edgeSegments,
                        fillColor, fillColorGradient);
                fillCount = fillVertexCount - fillStart;
                cachedFillPos = new float[fillCount * 3];
                cachedFillColor = new int[fillCount];
                System.arraycopy(fillPos, fillStart * 3, cachedFillPos, 0, fillCount * 3);
                System.arraycopy(this.fillColor, fillStart, cachedFillColor, 0, fillCount);
                this.fillVertexCount = fillStart;
            } else {
                cachedFillPos = new float[0];
                cachedFillColor = new int[0];
                fillCount = 0;
            }

            return new CachedBoxMesh(cachedOutlinePos, cachedOutlineColor, cachedFillPos, cachedFillColor, fillCount);
        }

        /**
         * Each face is a fan of quads around its centre, with the centre vertex repeated so every
         * quad is really a triangle. With a blend, each face edge gets a trimmed straight wedge
         * plus a fan around the next corner, following the same quadratic arc as the outline
         * curves.
         */
        private void generateRoundedFill(float[] cxs, float[] cys, float[] czs, float x0, float y0, float z0,
                                         float x1, float y1, float z1, float blend, int edgeSegments,
                                         int fillColor, int fillColorGradient) {
            // Four corner indices per face, walked in order: bottom, top, and the four sides.
            final int[][] faces = {
                {0,3,2,1}, {4,5,6,7}, {0,1,5,4},
                {2,3,7,6}, {3,0,4,7}, {1,2,6,5}
            };
            final float boxHeight = y1 - y0;
            for (int[] f : faces) {
                float ccx = (cxs[f[0]] + cxs[f[1]] + cxs[f[2]] + cxs[f[3]]) * 0.25f;
                float cy = (cys[f[0]] + cys[f[1]] + cys[f[2]] + cys[f[3]]) * 0.25f;
                float ccz = (czs[f[0]] + czs[f[1]] + czs[f[2]] + czs[f[3]]) * 0.25f;
                final int colorCenter = getColorAtY(cy, y0, boxHeight, fillColor, fillColorGradient);
                for (int j = 0; j < 4; j++) {
                    int i0 = f[j], i1 = f[(j + 1) % 4];
                    float p0x = cxs[i0], p0y = cys[i0], p0z = czs[i0];
                    float p1x = cxs[i1], p1y = cys[i1], p1z = czs[i1];
                    if (blend <= 0f || edgeSegments <= 0) {
                        final int c0 = getColorAtY(p0y, y0, boxHeight, fillColor, fillColorGradient);
                        final int c1 = getColorAtY(p1y, y0, boxHeight, fillColor, fillColorGradient);
                        // Without rounding, the triangle is centre, p1, p0, covering the whole
                        // face edge.
                        emitFillQuad(ccx, cy, ccz, colorCenter, ccx, cy, ccz, colorCenter, p1x, p1y, p1z, c1, p0x, p0y, p0z, c0);
                        continue;
                    }
                    // q0 and q1 are the edge trimmed by the blend at each end, so the straight
                    // wedge stops where the corner arcs begin.
                    float q0x = p0x + (p1x - p0x) * blend, q0y = p0y + (p1y - p0y) * blend, q0z = p0z + (p1z - p0z) * blend;
                    float q1x = p1x + (p0x - p1x) * blend, q1y = p1y + (p0y - p1y) * blend, q1z = p1z + (p0z - p1z) * blend;
                    final int qc0 = getColorAtY(q0y, y0, boxHeight, fillColor, fillColorGradient);
                    emitFillQuad(ccx, cy, ccz, colorCenter, ccx, cy, ccz, colorCenter, q1x, q1y, q1z, getColorAtY(q1y, y0, boxHeight, fillColor, fillColorGradient), q0x, q0y, q0z, qc0);
                    int inext = f[(j + 2) % 4];
                    // r0 is the blend point on the face's next edge beyond corner p1. The arc from
                    // q1 to r0 bends around p1, which acts as the control point.
                    float r0x = p1x + (cxs[inext] - p1x) * blend, r0y = p1y + (cys[inext] - p1y) * blend, r0z = p1z + (czs[inext] - p1z) * blend;
                    // The 4-sided template is used only for its weights. Its segment count is
                    // edgeSegments rounded to 2, 3 or 5 by getTemplate, which stays within one
                    // rung of the outline curves.
                    CurveTemplate template = getTemplate(edgeSegments, SIDES_LOD);
                    int segments = template.segments;
                    // Quadratic arc from q1 to r0 around the corner p1, fanned from the face center.
                    float ax = q1x - p1x, ay = q1y - p1y, az = q1z - p1z;
                    float bxv = r0x - p1x, byv = r0y - p1y, bz2 = r0z - p1z;

                    float lastX = q1x, lastY = q1y, lastZ = q1z;
                    int lastColor = getColorAtY(q1y, y0, boxHeight, fillColor, fillColorGradient);

                    for (int i = 1; i <= segments; i++) {
                        float rawArcA = template.wA[i];
                        float rawArcB = template.wB[i];
                        float arcX = p1x + rawArcA * ax + rawArcB * bxv;
                        float arcY = p1y + rawArcA * ay + rawArcB * byv;
                        float arcZ = p1z + rawArcA * az + rawArcB * bz2;
                        int arcColor = getColorAtY(arcY, y0, boxHeight, fillColor, fillColorGradient);
                        emitFillQuad(ccx, cy, ccz, colorCenter, ccx, cy, ccz, colorCenter,
                                arcX, arcY, arcZ, arcColor, lastX, lastY, lastZ, lastColor);

                        lastX = arcX;
                        lastY = arcY;
                        lastZ = arcZ;
                        lastColor = arcColor;
                    }
                }
            }
        }

        /**
         * Sweeps a tube along the quadratic curve from a to b with control point c. Each ring's
         * template offsets are mapped into the world through u1, u2 and their cross product,
         * scaled by the radius. Neighbouring rings are then joined with quads.
         */
        private void drawTemplateCurve(ThreadWorkspace workspace, float ax, float ay, float az, float bx, float by, float bz, float cx, float cy, float cz, int edgeSegments, int sides, float minY, float span, int startColor, int endColor, float offset) {
            try {
                CurveTemplate template = getTemplate(edgeSegments, sides);
                int numSegs = template.segments;
                boolean isUniformColor = (startColor == endColor);
                float[] wRX = workspace.ringX;
                float[] wRY = workspace.ringY;
                float[] wRZ = workspace.ringZ;
                float[] wRXC = workspace.ringXC;
                float[] wRYC = workspace.ringYC;
                float[] wRZC = workspace.ringZC;

                float e1x = ax - cx, e1y = ay - cy, e1z = az - cz;
                float e2x = bx - cx, e2y = by - cy, e2z = bz - cz;
                float lSq1 = e1x * e1x + e1y * e1y + e1z * e1z;
                float lSq2 = e2x * e2x + e2y * e2y + e2z * e2z;
                // Gives up when an inset point coincides with the corner, which happens when the
                // blend is 0 or the edge has no length.
                if (lSq1 < 1e-8f || lSq2 < 1e-8f) return;

                float il1 = fastInvSqrt(lSq1);
                float u1x = e1x * il1, u1y = e1y * il1, u1z = e1z * il1;
                float il2 = fastInvSqrt(lSq2);
                float u2x = e2x * il2, u2y = e2y * il2, u2z = e2z * il2;

                // Together with u1 and u2, this product is the frame the template offsets were
                // built in.
                float miter_nx = u1y * u2z - u1z * u2y;
                float miter_ny = u1z * u2x - u1x * u2z;
                float miter_nz = u1x * u2y - u1y * u2x;

                for (int i = 0; i <= numSegs; i++) {
                    float sc_a = template.wA[i];
                    float sc_b = template.wB[i];
                    // Same quadratic form as CurveTemplate: ring 0 sits at a and the last ring at
                    // b.
                    float arcX = cx + sc_a * e1x + sc_b * e2x;
                    float arcY = cy + sc_a * e1y + sc_b * e2y;
                    float arcZ = cz + sc_a * e1z + sc_b * e2z;
                    wRX[i] = arcX; wRY[i] = arcY; wRZ[i] = arcZ;

                    int base = i * sides;
                    for (int j = 0; j < sides; j++) {
                        float ca = template.oA[base + j] * offset;
                        float cb = template.oB[base + j] * offset;
                        float cc = template.oC[base + j] * offset;
                        wRXC[base + j] = arcX + ca * u1x + cb * u2x + cc * miter_nx;
                        wRYC[base + j] = arcY + ca * u1y + cb * u2y + cc * miter_ny;
                        wRZC[base + j] = arcZ + ca * u1z + cb * u2z + cc * miter_nz;
                    }
                }

                // Each pair of neighbouring rings is joined by one quad per side. Side j links to
                // j + 1, wrapping at the end, which closes the tube.
                for (int i = 1; i <= numSegs; i++) {
                    int pb = (i - 1) * sides;
                    int cb = i * sides;
                    if (isUniformColor) {
                        for (int j = 0; j < sides; j++) {
                            int jn = (j + 1) % sides;
                            emitOutlineQuad(wRXC[pb+jn], wRYC[pb+jn], wRZC[pb+jn], startColor,
                                            wRXC[cb+jn], wRYC[cb+jn], wRZC[cb+jn], startColor,
                                            wRXC[cb+j], wRYC[cb+j], wRZC[cb+j],  startColor,
                                            wRXC[pb+j],  wRYC[pb+j],  wRZC[pb+j],  startColor);
                        }
                    } else {
                        for (int j = 0; j < sides; j++) {
                            int jn = (j + 1) % sides;
                            // Colours are taken at each offset vertex's own height, so the
                            // gradient stays continuous across the tube's thickness.
                            int colCurN = getColorAtY(wRYC[cb+jn], minY, span, startColor, endColor);
                            int colPreN = getColorAtY(wRYC[pb+jn], minY, span, startColor, endColor);
                            int colCurJ = getColorAtY(wRYC[cb+j], minY, span, startColor, endColor);
                            int colPreJ = getColorAtY(wRYC[pb+j], minY, span, startColor, endColor);
                            emitOutlineQuad(wRXC[pb+jn], wRYC[pb+jn], wRZC[pb+jn], colPreN,
                                            wRXC[cb+jn], wRYC[cb+jn], wRZC[cb+jn], colCurN,
                                            wRXC[cb+j], wRYC[cb+j], wRZC[cb+j],  colCurJ,
                                            wRXC[pb+j],  wRYC[pb+j],  wRZC[pb+j],  colPreJ);
                        }
                    }
                }
            } catch(Exception e) {
                EvoLog.error(LogCategory.RENDER, TEMPLATE_CURVE_FAILURE, e);
            }
        }

        /**
         * Builds an open tube of the given side count from a to b, with one ring of vertices at
         * each end. The two rings are stored in the first 2 × sides entries of the workspace
         * offset arrays.
         */
        private void drawStraightLine(ThreadWorkspace workspace, float ax, float ay, float az, float bx, float by, float bz, float minY, float span, int startColor, int endColor, float offset, int sides) {
            float edgeX = bx - ax, edgeY = by - ay, edgeZ = bz - az;
            float len = edgeX * edgeX + edgeY * edgeY + edgeZ * edgeZ;
            if (len < 1e-8f) return;
            float il = fastInvSqrt(len);
            float u1x = edgeX * il, u1y = edgeY * il, u1z = edgeZ * il;

            float ref_x = 0f, ref_y = 0f, ref_z = 0f;
            // Picks a world axis as reference: x when the tube has almost no x component, else y,
            // else z. Example: a vertical edge (0, 1, 0) uses x.
            if (Math.abs(u1x) < 1e-5f) ref_x = 1f;
            else if (Math.abs(u1y) < 1e-5f) ref_y = 1f;
            else ref_z = 1f;

            float dot = ref_x * u1x + ref_y * u1y + ref_z * u1z;
            // Removing the tangent part of the reference gives u2 perpendicular to the tube; n =
            // u1 × u2 completes the cross-section frame.
            float u2x = ref_x - dot * u1x, u2y = ref_y - dot * u1y, u2z = ref_z - dot * u1z;
            float u2Len = u2x * u2x + u2y * u2y + u2z * u2z;
            if (u2Len > 1e-8f) {
                float i2 = fastInvSqrt(u2Len);
                u2x *= i2; u2y *= i2; u2z *= i2;
            }
            float nx = u1y * u2z - u1z * u2y, ny = u1z * u2x - u1x * u2z, nz = u1x * u2y - u1y * u2x;

            float[] cosL = sides == SIDES_LOD ? COS_LUT_4 : COS_LUT_8;
            float[] sinL = sides == SIDES_LOD ? SIN_LUT_4 : SIN_LUT_8;

            float[] rx = workspace.ringXC;
            float[] ry = workspace.ringYC;
            float[] rz = workspace.ringZC;

            for (int j = 0; j < sides; j++) {
                // Each side's offset is offset × (cos · u2 + sin · n). The same offset is added at
                // both ends, so the tube has the same thickness along its length.
                float cj = cosL[j] * offset, sj = sinL[j] * offset;
                float bx2 = u2x * cj + nx * sj, by2 = u2y * cj + ny * sj, bz2 = u2z * cj + nz * sj;

                rx[j] = ax + bx2; ry[j] = ay + by2; rz[j] = az + bz2;
                rx[sides + j] = bx + bx2; ry[sides + j] = by + by2; rz[sides + j] = bz + bz2;
            }

            // Single-colour lines skip the four getColorAtY calls per quad.
            if (startColor == endColor) {
                for (int j = 0; j < sides; j++) {
                    int jn = (j + 1) % sides;
                    emitOutlineQuad(rx[jn], ry[jn], rz[jn], startColor,
                                    rx[sides+jn], ry[sides+jn], rz[sides+jn], startColor,
                                    rx[sides+j], ry[sides+j], rz[sides+j], startColor,
                                    rx[j], ry[j], rz[j], startColor);
                }
            } else {
                for (int j = 0; j < sides; j++) {
                    int jn = (j + 1) % sides;
                    int colBackN = getColorAtY(ry[sides+jn], minY, span, startColor, endColor);
                    int colFrontN = getColorAtY(ry[jn], minY, span, startColor, endColor);
                    int colBackJ = getColorAtY(ry[sides+j], minY, span, startColor, endColor);
                    int colFrontJ = getColorAtY(ry[j], minY, span, startColor, endColor);
                    emitOutlineQuad(rx[jn], ry[jn], rz[jn], colFrontN,
                                    rx[sides+jn], ry[sides+jn], rz[sides+jn], colBackN,
                                    rx[sides+j], ry[sides+j], rz[sides+j], colBackJ,
                                    rx[j], ry[j], rz[j], colFrontJ);
                }
            }
        }

        /**
         * Draws a flat disc of radius offset at a corner, as a fan of degenerate quads. The disc
         * faces the direction from the corner toward the origin, which is the box centre for
         * canonical meshes. 4 sides use 4 segments and anything else uses 8.
         */
        private void drawJoint(float cx, float cy, float cz, float minY, float span, int startColor, int endColor, float offset, int sides) {
            int jc = getColorAtY(cy, minY, span, startColor, endColor);
            float au1x, au1y, au1z;
            float nx = -cx, ny = -cy, nz = -cz;
            float nLenSq = nx * nx + ny * ny + nz * nz;
            // A corner at the origin has no direction toward it, so +z is used instead.
            if (nLenSq < 1e-8f) { nz = 1f; } else {
                float invLen = fastInvSqrt(nLenSq);
                nx *= invLen; ny *= invLen; nz *= invLen;
            }
            // (nz, 0, −nx) is perpendicular to n. When n is vertical it has zero length, and a
            // basis in the y-z plane is used instead.
            float u2x = nz, u2y = 0f, u2z = -nx;
            float u2d = u2x * u2x + u2y * u2y + u2z * u2z;
            if (u2d < 1e-8f) { u2x = 0f; u2y = -nz; u2z = ny; }
            float i2 = fastInvSqrt(u2x * u2x + u2y * u2y + u2z * u2z);
            au1x = u2x * i2; au1y = u2y * i2; au1z = u2z * i2;
            float au2x = au1y * nz - au1z * ny, au2y = au1z * nx - au1x * nz, au2z = au1x * ny - au1y * nx;

            float ou1x = au1x * offset, ou1y = au1y * offset, ou1z = au1z * offset;
            float ou2x = au2x * offset, ou2y = au2y * offset, ou2z = au2z * offset;

            int numSegs = sides == SIDES_LOD ? JOINT_SEGMENTS_LOD : JOINT_SEGMENTS_FULL;

            float[] cosL = sides == SIDES_LOD ? JOINT_COS_4 : JOINT_COS_8;
            float[] sinL = sides == SIDES_LOD ? JOINT_SIN_4 : JOINT_SIN_8;

            // Each step uses angles s and s + 1 from the full-turn table, so the last wedge closes
            // the disc without a modulo.
            for (int s = 0; s < numSegs; s++) {
                float c0 = cosL[s], s0 = sinL[s];
                float c1 = cosL[s+1], s1 = sinL[s+1];

                float v0x = cx + (ou1x * c1 + ou2x * s1), v0y = cy + (ou1y * c1 + ou2y * s1), v0z = cz + (ou1z * c1 + ou2z * s1);
                float v1x = cx + (ou1x * c0 + ou2x * s0), v1y = cy + (ou1y * c0 + ou2y * s0), v1z = cz + (ou1z * c0 + ou2z * s0);

                emitOutlineQuad(cx, cy, cz, jc, cx, cy, cz, jc, v0x, v0y, v0z, jc, v1x, v1y, v1z, jc);
            }
        }
    }
}
