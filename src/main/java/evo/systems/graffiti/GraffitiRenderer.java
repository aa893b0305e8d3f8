/*
 * Draws graffiti spots in the world each frame and, while spraying, a preview of the next spot
 * with an animated frame around it. onWorldRender collects placed spots from GraffitiStore chunk
 * by chunk and filters them. It sorts them into one reusable Batch per design and submits each
 * non-empty batch with that design's texture. The Preview and Frame renderers are refilled from
 * SprayController after it has been updated. All three renderers are stateful objects whose fields
 * are set before submission and read back in render, which emits camera-relative quads; the axis
 * math of rightAxis and upAxis is mirrored inline in emitQuad, so sprite and frame lie in the same
 * plane.
 */
package evo.systems.graffiti;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import evo.Evolution;
import evo.render.EvoRenderTypes;
import evo.systems.base.modules.impl.cosmetics.GraffitiModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Draws placed graffiti and the live spray preview.
 *
 * <p>Placed graffiti are grouped by texture so each design is submitted once per frame however
 * many instances of it are in range, and every quad is emitted into the shared
 * {@link SubmitNodeCollector}. Each quad sits a hair off its surface and samples the light of
 * the cell it hangs in front of.
 *
 * <p>A wall spot stands upright, square to its face; a ground spot lies flat and is rotated by
 * its roll.
 */
public final class GraffitiRenderer {

    /** Blocks a spot is lifted off the hit face, so it does not z-fight with the surface. */
    private static final float SURFACE_OFFSET = 0.012F;

    /** Spots are stored per chunk; the scan covers the chunks within render distance. */
    private static final int CHUNK_BITS = 4;
    /**
     * 16 blocks per chunk; dividing the render distance by it gives the chunk radius to scan.
     */
    private static final int CHUNK_SIZE = 1 << CHUNK_BITS;

    /**
     * Texture coordinates span the whole sprite, with v running from 0 at the top edge to 1 at the
     * bottom, as emitQuad assigns them.
     */
    private static final float UV_MIN = 0F, UV_MAX = 1F;

    private static final float FULL = 1F;

    /** A fresh spot lands slightly large, then eases down to size — a spray settling. */
    private static final float POP_OVERSHOOT = 0.18F;

    /** Spots fade out linearly over this long before their lifetime ends. */
    private static final float FADE_OUT_MILLIS = 6_000f;

    /** Opacity of the frame relative to the preview's. */
    private static final float FRAME_ALPHA = 0.95F;
    /** Width of the frame band outside the sprite's edge, in blocks. */
    private static final float FRAME_THICKNESS = 0.013F;
    /** Opacity multiplier of the faint frame band relative to the brackets. */
    private static final float FRAME_EDGE_ALPHA = 0.3F;
    /** Bracket arm length, as a fraction of the sprite's half-size. */
    private static final float FRAME_ARM_RATIO = 0.3F;
    /** How long the frame takes to open around the square, with an ease-out. */
    private static final float FRAME_OPEN_MILLIS = 260F;
    /** The frame starts this much larger than the square and eases down onto it. */
    private static final float FRAME_OPEN_SPREAD = 0.22F;
    /** One pulse of the frame every this many milliseconds. */
    private static final float FRAME_PULSE_PERIOD_MS = 1_600F;
    /** How far the frame dims at the bottom of its pulse. */
    private static final float FRAME_PULSE_DEPTH = 0.22F;
    /** Ease-out power of the frame's open. */
    private static final float EASE_POWER = 3F;

    private static final float HALF = 0.5F;

    /**
     * ARGB packing used by withAlpha: the low 24 bits keep the color and the top byte carries
     * alpha from 0 to 255.
     */
    private static final int RGB_MASK = 0x00FFFFFF;
    private static final int ALPHA_SHIFT = 24;
    private static final int ALPHA_MAX = 255;

    /**
     * Eager singleton; its constructor reads the catalog, so a design not returned by
     * GraffitiCatalog.all() at that point never gets a batch.
     */
    private static final GraffitiRenderer INSTANCE = new GraffitiRenderer();

    /** One batch per design; refilled each frame. */
    private final Map<String, Batch> batches = new HashMap<>();
    /**
     * Single reusable renderers, refilled each frame in submitPreview.
     */
    private final Preview preview = new Preview();
    private final Frame frame = new Frame();

    /**
     * Scratch position reused by lightAt, so no BlockPos is allocated per spot.
     */
    private final BlockPos.MutableBlockPos lightPos = new BlockPos.MutableBlockPos();

    private GraffitiRenderer() {
        // Keys match GraffitiTag.key(); a tag whose key has no batch is dropped in submitPlaced.
        for (GraffitiCatalog.Graffiti graffiti : GraffitiCatalog.all())
            batches.put(graffiti.getKey(), new Batch(graffiti));
    }

    public static GraffitiRenderer getInstance() {
        return INSTANCE;
    }

    /** Per-frame world render hook. */
    public void onWorldRender(LevelRenderContext context) {
        GraffitiModule module = GraffitiModule.INSTANCE;
        Minecraft mc = Minecraft.getInstance();
        // Without a world or a player nothing can be drawn, and the spray controller is closed so
        // no hold or preview lingers.
        if (mc.level == null || mc.player == null) {
            SprayController.getInstance().close();
            return;
        }
        // A disabled module still draws placed spots below; only spraying and the preview stop.
        if (!module.isEnabled())
            SprayController.getInstance().close();

        PoseStack poseStack = context.poseStack();
        SubmitNodeCollector collector = context.submitNodeCollector();
        if (poseStack == null || collector == null) return;

        Vec3 camera = mc.getEntityRenderDispatcher().camera.position();

        // Placed spots are submitted whether or not the module is enabled, and before the preview.
        submitPlaced(module, mc, poseStack, collector, camera);

        if (module.isEnabled()) {
            // The controller is updated first, so the preview below reads this frame's target,
            // face and status.
            SprayController.getInstance().update(
                    mc.getDeltaTracker().getGameTimeDeltaPartialTick(false),
                    module.previewReach(), module.sprayReach(), module.cooldownMillis());
            submitPreview(module, poseStack, collector, camera);
        }
    }

    private void submitPlaced(GraffitiModule module, Minecraft mc,
                              PoseStack poseStack, SubmitNodeCollector collector, Vec3 camera) {
        // Spots are stored per dimension, keyed by its identifier string.
        String level = mc.level.dimension().identifier().toString();
        GraffitiStore store = GraffitiStore.getInstance();
        if (!store.hasTags(level)) return;

        float distance = module.renderDistance();
        float distanceSq = distance * distance;
        long fade = module.fadeMillis();
        long now = System.currentTimeMillis();

        // Example: a render distance of 40 gives ceil(2.5) = 3, so a 7 by 7 square of chunks
        // around the camera is scanned; the exact sphere test follows per spot.
        int chunkRadius = Mth.ceil(distance / CHUNK_SIZE);
        // Floor followed by an arithmetic shift gives the right chunk index for negative
        // coordinates too: x = -0.5 floors to -1, and -1 >> 4 is -1, not 0.
        int centerX = Mth.floor(camera.x) >> CHUNK_BITS;
        int centerZ = Mth.floor(camera.z) >> CHUNK_BITS;

        // Lists are rebuilt from scratch each frame, so a spot that left range or was removed does
        // not linger.
        for (Batch batch : batches.values())
            batch.tags.clear();

        boolean showsOthers = module.showsOthers();
        String localIdentity = GraffitiNetwork.localIdentity();
        boolean any = false;
        for (int chunkX = -chunkRadius; chunkX <= chunkRadius; chunkX++) {
            for (int chunkZ = -chunkRadius; chunkZ <= chunkRadius; chunkZ++) {
                List<GraffitiTag> tags = store.chunk(level, centerX + chunkX, centerZ + chunkZ);
                for (int i = 0, count = tags.size(); i < count; i++) {
                    GraffitiTag tag = tags.get(i);
                    double dx = tag.x() - camera.x;
                    double dy = tag.y() - camera.y;
                    double dz = tag.z() - camera.z;
                    if (dx * dx + dy * dy + dz * dz > distanceSq) continue; // beyond render distance
                    if (!showsOthers && !tag.isOwnedBy(localIdentity)) continue; // others' work off
                    if (mc.level.getBlockState(tag.anchor()).isAir()) continue; // its wall is gone
                    Batch batch = batches.get(tag.key());
                    if (batch != null) {
                        batch.tags.add(tag);
                        any = true;
                    }
                }
            }
        }
        // Nothing in range: no batch is submitted at all.
        if (!any) return;

        for (Batch batch : batches.values()) {
            if (batch.tags.isEmpty()) continue;
            // render reads these fields instead of taking arguments, so they are written before
            // the batch is handed to the collector.
            batch.camera = camera;
            batch.now = now;
            batch.fadeMillis = fade;
            batch.opacity = module.opacity();
            // One submission per design that has at least one spot, translucent and lit by the
            // per-vertex light that Batch writes.
            collector.submitCustomGeometry(poseStack,
                    RenderTypes.entityTranslucent(batch.graffiti.getTexture()), batch);
        }
    }

    private void submitPreview(GraffitiModule module, PoseStack poseStack,
                               SubmitNodeCollector collector, Vec3 camera) {
        SprayController controller = SprayController.getInstance();
        // Nothing is drawn unless the player is holding to spray and a surface is targeted.
        if (!controller.isHolding() || !controller.hasTarget()) return;

        GraffitiCatalog.Graffiti graffiti = controller.selected();
        if (graffiti == null) return; // nothing selected

        preview.graffiti = graffiti;
        preview.camera = camera;
        preview.face = controller.targetFace();
        preview.centerX = controller.targetX();
        preview.centerY = controller.targetY();
        preview.centerZ = controller.targetZ();
        preview.roll = controller.targetRoll();
        preview.size = module.decalSize();
        // Any status other than READY shows the preview dimmed by the module's blocked fade
        // factor.
        preview.alpha = controller.status() == SprayController.Status.READY
                ? module.previewOpacity() : module.previewOpacity() * module.previewBlockedFade();

        // Re-set the reused frame, never allocate one.
        frame.camera = camera;
        frame.face = preview.face;
        frame.centerX = preview.centerX;
        frame.centerY = preview.centerY;
        frame.centerZ = preview.centerZ;
        frame.roll = preview.roll;
        frame.size = preview.size;
        // The theme color's alpha byte is dropped; Frame.render writes its own alpha through
        // withAlpha.
        frame.rgb = Evolution.getInstance().getThemeManager().getCurrentTheme().getColor().getRGB() & RGB_MASK;
        // The frame follows the preview's opacity, so a blocked preview dims its frame as well.
        frame.opacity = FRAME_ALPHA * preview.alpha;
        // Start time of the open animation in Frame.render.
        frame.openedAt = controller.openedAt();
        // Submitted before the sprite, so it frames it.
        collector.submitCustomGeometry(poseStack, EvoRenderTypes.filledBox(), frame);
        // The preview is drawn fullbright on the emissive layer.
        collector.submitCustomGeometry(poseStack,
                RenderTypes.entityTranslucentEmissive(graffiti.getTexture()), preview);
    }

    /** Writes an alpha fraction in front of an RGB color, clamped to the byte range. */
    private static int withAlpha(int rgb, float fraction) {
        // Example: a fraction of 0.5 gives round(127.5) = 128, so the top byte is 0x80; a fraction
        // above 1 or below 0 is clamped before the shift, so it never spills into the color bits.
        return Mth.clamp(Math.round(FULL * fraction * ALPHA_MAX), 0, ALPHA_MAX) << ALPHA_SHIFT
                | (rgb & RGB_MASK);
    }

    /**
     * The light of the block the quad faces; the solid block the spot overlays would
     * just darken the texture.
     */
    private int lightAt(BlockPos anchor, Direction face) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return 15728880; // full bright
        // The cell one step out along the face normal, which is the space the quad sits in.
        lightPos.set(anchor.getX() + face.getStepX(),
                anchor.getY() + face.getStepY(),
                anchor.getZ() + face.getStepZ());
        // Example: a spot on the east face of a block at (10, 64, 5) samples light at (11, 64, 5).
        return LightCoordsUtil.getLightCoords(mc.level, lightPos);
    }

    /**
     * The horizontal axis a {@link #emitQuad quad} spans across. Upright quads keep it level
     * and square to the surface; a ground spot rolls it.
     */
    public static Vec3 rightAxis(Direction face, float roll) {
        // On a floor (step y = 1) with roll 0 the axis is (-1, 0, 0); a ceiling flips the sign,
        // and the roll turns it within the horizontal plane.
        if (face.getAxis() == Direction.Axis.Y)
            return new Vec3(-face.getStepY() * Mth.cos(roll), 0, -face.getStepY() * Mth.sin(roll));
        // Wall faces: north (0, 0, -1) gives (-1, 0, 0) and east (1, 0, 0) gives (0, 0, -1), so
        // the axis is always horizontal and perpendicular to the normal.
        return new Vec3(face.getStepZ(), 0, -face.getStepX());
    }

    /** The vertical axis a quad's rolled texture reads bottom-up along. */
    public static Vec3 upAxis(Direction face, float roll) {
        Vec3 right = rightAxis(face, roll);
        // Cross product normal × right: a wall yields (0, 1, 0), and a floor with roll 0 yields
        // (0, 0, 1); emitQuad computes the same product inline.
        return new Vec3(
                face.getStepY() * right.z - face.getStepZ() * right.y,
                face.getStepZ() * right.x - face.getStepX() * right.z,
                face.getStepX() * right.y - face.getStepY() * right.x);
    }

    /**
     * The world-space midpoint of a spot's bottom edge, lifted off the surface: half a size
     * down the up axis from the center.
     */
    public static Vec3 bottomAnchor(double centerX, double centerY, double centerZ,
                                    Direction face, float roll, float size) {
        Vec3 up = upAxis(face, roll);
        double halfSize = size * HALF;
        // Example: a wall spot of size 1 centered at y = 65 has its bottom anchor at y = 64.5,
        // pushed 0.012 out along the face normal.
        return new Vec3(centerX - up.x * halfSize + face.getStepX() * SURFACE_OFFSET,
                centerY - up.y * halfSize + face.getStepY() * SURFACE_OFFSET,
                centerZ - up.z * halfSize + face.getStepZ() * SURFACE_OFFSET);
    }

    /**
     * One square, facing along {@code face}, offset a hair off the surface and spanning the
     * plane a {@link #rightAxis rolled} right axis defines.
     */
    private static void emitQuad(PoseStack.Pose pose, VertexConsumer buffer, Vec3 camera,
                                 double centerX, double centerY, double centerZ,
                                 Direction face, float roll, float size, float alpha, int light) {
        float sx = face.getStepX(), sy = face.getStepY(), sz = face.getStepZ();
        float rx, ry, rz;
        // Must stay in step with rightAxis and upAxis, which Frame uses; if they differ, the frame
        // and the sprite no longer share an orientation.
        if (face.getAxis() == Direction.Axis.Y) { // ground spot: rolled right axis, as in rightAxis
            rx = -sy * Mth.cos(roll);
            ry = 0F;
            rz = -sy * Mth.sin(roll);
        } else {                                  // upright: level, square to the face
            rx = sz;
            ry = 0F;
            rz = -sx;
        }
        float ux = sy * rz - sz * ry;             // up = normal x right
        float uy = sz * rx - sx * rz;
        float uz = sx * ry - sy * rx;

        float half = size * HALF;
        // Camera-relative and narrowed to float only after the camera is subtracted, so large
        // world coordinates keep their precision.
        float cx = (float) (centerX - camera.x + sx * SURFACE_OFFSET);
        float cy = (float) (centerY - camera.y + sy * SURFACE_OFFSET);
        float cz = (float) (centerZ - camera.z + sz * SURFACE_OFFSET);
        float rxh = rx * half, ryh = ry * half, rzh = rz * half;
        float uxh = ux * half, uyh = uy * half, uzh = uz * half;

        // Corners go top-left, bottom-left, bottom-right, top-right in one winding; v = 0 sits at
        // the top, so the texture reads upright along the up axis.
        vertex(pose, buffer, cx - rxh + uxh, cy - ryh + uyh, cz - rzh + uzh, UV_MIN, UV_MIN, alpha, light, sx, sy, sz);
        vertex(pose, buffer, cx - rxh - uxh, cy - ryh - uyh, cz - rzh - uzh, UV_MIN, UV_MAX, alpha, light, sx, sy, sz);
        vertex(pose, buffer, cx + rxh - uxh, cy + ryh - uyh, cz + rzh - uzh, UV_MAX, UV_MAX, alpha, light, sx, sy, sz);
        vertex(pose, buffer, cx + rxh + uxh, cy + ryh + uyh, cz + rzh + uzh, UV_MAX, UV_MIN, alpha, light, sx, sy, sz);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer buffer,
                               float x, float y, float z, float u, float v,
                               float alpha, int light, float nx, float ny, float nz) {
        // Color stays white so the texture shows unchanged; only alpha, light and the face normal
        // vary.
        buffer.addVertex(pose, x, y, z)
                .setColor(FULL, FULL, FULL, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
    }

    /** Every in-range spot of one design. */
    private final class Batch implements SubmitNodeCollector.CustomGeometryRenderer {
        private final GraffitiCatalog.Graffiti graffiti;
        /**
         * Cleared and refilled in submitPlaced each frame.
         */
        private final List<GraffitiTag> tags = new ArrayList<>();
        private Vec3 camera;
        private long now;
        /**
         * Used here as the pop-in duration, measured from each tag's placedAt.
         */
        private long fadeMillis;
        private float opacity;

        private Batch(GraffitiCatalog.Graffiti graffiti) {
            this.graffiti = graffiti;
        }

        @Override
        public void render(PoseStack.Pose pose, VertexConsumer buffer) {
            for (int i = 0, count = tags.size(); i < count; i++) {
                GraffitiTag tag = tags.get(i);
                // Fresh spots pop from slightly large toward size; the last stretch fades out
                float pop = fadeMillis <= 0 ? FULL : Mth.clamp((now - tag.placedAt()) / (float) fadeMillis, 0f, 1f);
                float eased = 1f - (1f - pop) * (1f - pop); // ease-out quad
                // Example: at placement, pop = 0 gives scale 1.18 and opacity 0; halfway, pop =
                // 0.5 gives eased 0.75 and scale 1.045; at pop = 1 the spot is exactly its size.
                float scale = FULL + POP_OVERSHOOT * (FULL - eased);
                // Example: 3 seconds before expiresAt the factor is 0.5; it stays 1 until the last
                // 6 seconds and is 0 once expired.
                float expire = Mth.clamp((tag.expiresAt() - now) / FADE_OUT_MILLIS, 0f, 1f);
                emitQuad(pose, buffer, camera, tag.x(), tag.y(), tag.z(), tag.face(), tag.roll(),
                        tag.size() * scale, opacity * eased * expire,
                        lightAt(tag.anchor(), tag.face()));
            }
        }
    }

    /**
     * The frame drawn with the preview sprite: a faint band around the square's edge with solid
     * corner brackets in the theme color, easing open and pulsing slowly.
     */
    private static final class Frame implements SubmitNodeCollector.CustomGeometryRenderer {
        private Vec3 camera;
        private Direction face;
        private double centerX, centerY, centerZ;
        private float roll, size;
        private int rgb;
        private float opacity;
        private long openedAt;

        @Override
        public void render(PoseStack.Pose pose, VertexConsumer consumer) {
            // face is null until submitPreview has filled the frame once.
            if (face == null) return;

            long now = System.currentTimeMillis();
            // Eases open around the square, then holds.
            float open = 1F - (float) Math.pow(
                    1F - Mth.clamp((now - openedAt) / FRAME_OPEN_MILLIS, 0F, 1F), EASE_POWER);
            // One slow pulse: up to 22% dimmer at the bottom of the cycle.
            float breath = FULL - FRAME_PULSE_DEPTH * HALF * (FULL - Mth.cos(
                    (now % (long) FRAME_PULSE_PERIOD_MS) / FRAME_PULSE_PERIOD_MS * Mth.TWO_PI));
            float alpha = opacity * open * breath;
            // Right at openedAt, open is 0, so that frame draws nothing.
            if (alpha <= 0F) return;

            Vec3 right = rightAxis(face, roll);
            Vec3 up = upAxis(face, roll);
            // The square starts 22% larger when open is 0 and shrinks onto the sprite's edge as
            // open reaches 1.
            float half = size * HALF * (FULL + (FULL - open) * FRAME_OPEN_SPREAD);
            float out = half + FRAME_THICKNESS;
            // Arms grow from zero along with the open, so the brackets extend out of the corners.
            float arm = half * FRAME_ARM_RATIO * open;

            float cx = (float) (centerX - camera.x + face.getStepX() * SURFACE_OFFSET);
            float cy = (float) (centerY - camera.y + face.getStepY() * SURFACE_OFFSET);
            float cz = (float) (centerZ - camera.z + face.getStepZ() * SURFACE_OFFSET);

            // Top and bottom bands run the full width from -out to out, while the side bands only
            // cover -half to half vertically, so no part of the faint band is blended twice.
            int border = withAlpha(rgb, alpha * FRAME_EDGE_ALPHA);
            bar(pose, consumer, right, up, cx, cy, cz, -out, half, out, out, border);
            bar(pose, consumer, right, up, cx, cy, cz, -out, -out, out, -half, border);
            bar(pose, consumer, right, up, cx, cy, cz, -out, -half, -half, half, border);
            bar(pose, consumer, right, up, cx, cy, cz, half, -half, out, half, border);

            int corner = withAlpha(rgb, alpha);
            // Each sign pair picks a quadrant: (1, 1) is top-right and (-1, -1) is bottom-left.
            bracket(pose, consumer, right, up, cx, cy, cz, FULL, FULL, half, out, arm, corner);
            bracket(pose, consumer, right, up, cx, cy, cz, -FULL, FULL, half, out, arm, corner);
            bracket(pose, consumer, right, up, cx, cy, cz, FULL, -FULL, half, out, arm, corner);
            bracket(pose, consumer, right, up, cx, cy, cz, -FULL, -FULL, half, out, arm, corner);
        }

        /** One corner bracket: a horizontal arm of the corner plus the vertical one. */
        private void bracket(PoseStack.Pose pose, VertexConsumer consumer, Vec3 right, Vec3 up,
                             float cx, float cy, float cz, float sx, float sy,
                             float half, float out, float arm, int color) {
            // Horizontal arm from half - arm to out along right, inside the band half to out along
            // up; min and max keep each low edge first when a sign is negative. Example with sx =
            // -1: the arm spans -out to -(half - arm).
            bar(pose, consumer, right, up, cx, cy, cz,
                    Math.min(sx * (half - arm), sx * out), Math.min(sy * half, sy * out),
                    Math.max(sx * (half - arm), sx * out), Math.max(sy * half, sy * out), color);
            // Vertical arm from half - arm to out along up, inside the band half to out along
            // right; the corner square where both arms meet is covered by both bars.
            bar(pose, consumer, right, up, cx, cy, cz,
                    Math.min(sx * half, sx * out), Math.min(sy * (half - arm), sy * out),
                    Math.max(sx * half, sx * out), Math.max(sy * (half - arm), sy * out), color);
        }

        /** An axis-aligned rectangle on the spray plane: {@code (minU .. maxU, minV .. maxV)}. */
        private void bar(PoseStack.Pose pose, VertexConsumer consumer, Vec3 right, Vec3 up,
                         float cx, float cy, float cz,
                         float minU, float minV, float maxU, float maxV, int color) {
            // Corners in the order (min, min), (max, min), (max, max), (min, max) walk the
            // rectangle once around, with u along right and v along up.
            corner(pose, consumer, right, up, cx, cy, cz, minU, minV, color);
            corner(pose, consumer, right, up, cx, cy, cz, maxU, minV, color);
            corner(pose, consumer, right, up, cx, cy, cz, maxU, maxV, color);
            corner(pose, consumer, right, up, cx, cy, cz, minU, maxV, color);
        }

        private void corner(PoseStack.Pose pose, VertexConsumer consumer, Vec3 right, Vec3 up,
                            float cx, float cy, float cz, float u, float v, int color) {
            // Only position and color are written per vertex: no texture, light or normal.
            consumer.addVertex(pose,
                    cx + (float) (right.x * u + up.x * v),
                    cy + (float) (right.y * u + up.y * v),
                    cz + (float) (right.z * u + up.z * v))
                    .setColor(color);
        }
    }

    /**
     * Renders the sprite the spray would place, at the targeted spot and unaffected by world
     * light.
     */
    private static final class Preview implements SubmitNodeCollector.CustomGeometryRenderer {
        private GraffitiCatalog.Graffiti graffiti;
        private Vec3 camera;
        private Direction face;
        private double centerX, centerY, centerZ;
        private float roll, size, alpha;

        @Override
        public void render(PoseStack.Pose pose, VertexConsumer consumer) {
            // These fields stay null until submitPreview fills them, so a render before that draws
            // nothing.
            if (graffiti == null || face == null) return;
            emitQuad(pose, consumer, camera, centerX, centerY, centerZ, face, roll, size, alpha,
                    15728880); // full bright
        }
    }
}
