/*
 * Turns box tables and corner arrays into vertices for a caller's VertexConsumer, transforming
 * each position by the given pose. The marker is a static table of boxes built once at class load.
 * submit walks that table, selects each box's color role on the shared WatchColors, and expands
 * the box into six quads. Every vertex reads its color, alpha and light from whichever role is
 * selected at that moment, so the public methods other than submitMarker use the caller's current
 * selection.
 */
package evo.systems.cosmetic.watch;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix4f;

/**
 * Emits the watch's procedural geometry: the alignment marker boxes, flat
 * polygons and quads, and textured sprites. Every vertex takes its color and
 * light from the current {@link WatchColors} selection.
 */
public final class WatchGeometry {

    /** Color role for shell surfaces. */
    public static final int ROLE_SHELL = 0;

    /** Color role for rim surfaces. */
    public static final int ROLE_RIM = 1;

    /** Color role for glowing surfaces. The markers are ROLE_GLOW. */
    public static final int ROLE_GLOW = 2;

    /** One pixel in block units. */
    public static final float PIXEL = 1f / 16f;

    // Per-box layout: x, y, z, half-x, half-y, half-z, role -> stride of 7.
    private static final int STRIDE = 7;
    /**
     * Position of the role among a box's seven floats; the role is stored as a float and cast back
     * to int when read, which is exact for these small role numbers.
     */
    private static final int OFFSET_ROLE = 6;

    // Three marker axes with one box at each of four corners, sizes in pixels.
    private static final int MARKER_AXES = 3;
    private static final int MARKER_CORNERS = 4;
    /**
     * Half-length of each marker bar along its own axis, and also its distance from center in the
     * other two directions, so the 12 bars trace the edges of a cube spanning -1.15 to +1.15
     * pixels.
     */
    private static final float MARKER_HALF = 1.15f;
    /**
     * Half-thickness of each bar across its axis; bars meeting at a cube corner overlap there.
     */
    private static final float MARKER_EDGE = 0.14f;

    // Untextured faces all sample the texture's center.
    private static final float CENTER_UV = 0.5f;

    // The uv range covered by a sprite quad.
    private static final float SPRITE_MIN = 0f;
    private static final float SPRITE_MAX = 1f;

    /**
     * Built during class initialization: 3 axes times 4 corners gives 12 boxes, or 84 floats.
     */
    private static final float[] MARKER = buildMarker();

    private WatchGeometry() {
    }

    /** Builds the alignment markers: for each axis, a long thin box along it at each of the four corners. */
    private static float[] buildMarker() {
        int count = MARKER_AXES * MARKER_CORNERS;
        float[] boxes = new float[count * STRIDE];
        int index = 0;
        for (int axis = 0; axis < MARKER_AXES; axis++) {
            for (int corner = 0; corner < MARKER_CORNERS; corner++) {
                // Bits 0 and 1 of corner pick the sign on the two axes other than the bar's own,
                // so corners 0 to 3 cover all four sign combinations.
                float minor0 = (corner & 1) == 0 ? -MARKER_HALF : MARKER_HALF;
                float minor1 = (corner & 2) == 0 ? -MARKER_HALF : MARKER_HALF;
                // The bar sits at 0 on its own axis; minor0 goes to the first remaining axis in x,
                // y, z order and minor1 to the second. For axis 0 and corner 3 this gives center
                // (0, 1.15, 1.15) and half extents (1.15, 0.14, 0.14).
                float px = axis == 0 ? 0f : minor0;
                float py = axis == 1 ? 0f : axis == 0 ? minor0 : minor1;
                float pz = axis == 2 ? 0f : minor1;
                float sx = axis == 0 ? MARKER_HALF : MARKER_EDGE;
                float sy = axis == 1 ? MARKER_HALF : MARKER_EDGE;
                float sz = axis == 2 ? MARKER_HALF : MARKER_EDGE;
                index = put(boxes, index, px, py, pz, sx, sy, sz, ROLE_GLOW);
            }
        }
        return boxes;
    }

    /**
     * Writes one box at index in the STRIDE layout and returns the next free slot; the array must
     * hold box count times STRIDE floats.
     */
    private static int put(float[] boxes, int index, float px, float py, float pz,
                           float sx, float sy, float sz, int role) {
        boxes[index] = px;
        boxes[index + 1] = py;
        boxes[index + 2] = pz;
        boxes[index + 3] = sx;
        boxes[index + 4] = sy;
        boxes[index + 5] = sz;
        boxes[index + 6] = role;
        return index + STRIDE;
    }

    /**
     * Every marker bar carries ROLE_GLOW, so all 12 are drawn in the glow role.
     */
    public static void submitMarker(PoseStack.Pose pose, VertexConsumer consumer, WatchColors colors) {
        submit(MARKER, pose, consumer, colors);
    }

    /** Emits one cuboid per box, scaling its pixel coordinates to block units. */
    private static void submit(float[] boxes, PoseStack.Pose pose, VertexConsumer consumer, WatchColors colors) {
        // select must run before box because each vertex reads color and light from colors as it
        // is emitted. Scaling turns a 1.15-pixel half extent into 1.15 / 16 = 0.071875 blocks.
        for (int index = 0; index < boxes.length; index += STRIDE) {
            colors.select((int) boxes[index + OFFSET_ROLE]);
            box(pose, consumer, colors,
                    boxes[index] * PIXEL, boxes[index + 1] * PIXEL, boxes[index + 2] * PIXEL,
                    boxes[index + 3] * PIXEL, boxes[index + 4] * PIXEL, boxes[index + 5] * PIXEL);
        }
    }

    /** The six faces of one cuboid, each with its outward normal. */
    private static void box(PoseStack.Pose pose, VertexConsumer consumer, WatchColors colors,
                            float cx, float cy, float cz, float hx, float hy, float hz) {
        // Center minus and plus the half extent gives each axis's min and max; the pose matrix is
        // fetched once and shared by all 24 vertices.
        float x0 = cx - hx, x1 = cx + hx;
        float y0 = cy - hy, y1 = cy + hy;
        float z0 = cz - hz, z1 = cz + hz;
        Matrix4f matrix = pose.pose();
        // Faces go +Z, -Z, +X, -X, +Y, -Y, each listing its corners counterclockwise as seen from
        // the side its normal points to.
        quad(pose, consumer, colors, matrix, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, 0, 0, +1);
        quad(pose, consumer, colors, matrix, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, 0, 0, -1);
        quad(pose, consumer, colors, matrix, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, +1, 0, 0);
        quad(pose, consumer, colors, matrix, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, -1, 0, 0);
        quad(pose, consumer, colors, matrix, x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, 0, +1, 0);
        quad(pose, consumer, colors, matrix, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, 0, -1, 0);
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer consumer, WatchColors colors, Matrix4f matrix,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3,
                             float normalX, float normalY, float normalZ) {
        vertex(pose, consumer, colors, matrix, x0, y0, z0, normalX, normalY, normalZ);
        vertex(pose, consumer, colors, matrix, x1, y1, z1, normalX, normalY, normalZ);
        vertex(pose, consumer, colors, matrix, x2, y2, z2, normalX, normalY, normalZ);
        vertex(pose, consumer, colors, matrix, x3, y3, z3, normalX, normalY, normalZ);
    }

    /**
     * Untextured vertices all sample the texture's single center point, so the face shows one
     * texel rather than a mapped image.
     */
    private static void vertex(PoseStack.Pose pose, VertexConsumer consumer, WatchColors colors, Matrix4f matrix,
                               float x, float y, float z, float normalX, float normalY, float normalZ) {
        consumer.addVertex(matrix, x, y, z)
                .setColor(colors.red(), colors.green(), colors.blue(), colors.alpha())
                .setUv(CENTER_UV, CENTER_UV)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(colors.light())
                .setNormal(pose, normalX, normalY, normalZ);
    }

    /**
     * Emits a two-sided quad from four xyz corners: once with the given
     * normal, and once in reverse winding with the negated normal.
     */
    public static void submitPolygon(PoseStack.Pose pose, VertexConsumer consumer, WatchColors colors,
                                     float[] vertices, float normalX, float normalY, float normalZ) {
        // vertices must hold at least 12 floats, four corners as x, y, z; entries past the twelfth
        // are ignored.
        quad(pose, consumer, colors, pose.pose(),
                vertices[0], vertices[1], vertices[2], vertices[3], vertices[4], vertices[5],
                vertices[6], vertices[7], vertices[8], vertices[9], vertices[10], vertices[11],
                normalX, normalY, normalZ);
        // Back side: the same corners in order 3, 2, 1, 0 with the normal negated, so the polygon
        // faces out from both sides.
        quad(pose, consumer, colors, pose.pose(),
                vertices[9], vertices[10], vertices[11], vertices[6], vertices[7], vertices[8],
                vertices[3], vertices[4], vertices[5], vertices[0], vertices[1], vertices[2],
                -normalX, -normalY, -normalZ);
    }

    /**
     * Emits one quad of half-extent {@code halfWidth} by {@code halfHeight}
     * at z = {@code depth}, facing +Z.
     */
    public static void submitQuad(PoseStack.Pose pose, VertexConsumer consumer, WatchColors colors,
                                  float halfWidth, float halfHeight, float depth) {
        // Centered on the origin in x and y; unlike the box tables these extents are not
        // multiplied by PIXEL, so they are in the pose's own units.
        quad(pose, consumer, colors, pose.pose(),
                -halfWidth, -halfHeight, depth, +halfWidth, -halfHeight, depth,
                +halfWidth, +halfHeight, depth, -halfWidth, +halfHeight, depth,
                0f, 0f, 1f);
    }

    /**
     * Emits a quad at z = 0 facing +Z that samples the texture across its
     * whole extent.
     */
    public static void submitSprite(PoseStack.Pose pose, VertexConsumer consumer, WatchColors colors,
                                    float halfWidth, float halfHeight) {
        // The second and third arguments of sprite are positions and the last two texture
        // coordinates. Corner (-halfWidth, -halfHeight) gets texture (0, 1) and (-halfWidth,
        // +halfHeight) gets (0, 0), so the image's top row lands at +y.
        Matrix4f matrix = pose.pose();
        sprite(pose, consumer, colors, matrix, -halfWidth, -halfHeight, SPRITE_MIN, SPRITE_MAX);
        sprite(pose, consumer, colors, matrix, +halfWidth, -halfHeight, SPRITE_MAX, SPRITE_MAX);
        sprite(pose, consumer, colors, matrix, +halfWidth, +halfHeight, SPRITE_MAX, SPRITE_MIN);
        sprite(pose, consumer, colors, matrix, -halfWidth, +halfHeight, SPRITE_MIN, SPRITE_MIN);
    }

    /** One corner of {@link #submitSprite}. */
    private static void sprite(PoseStack.Pose pose, VertexConsumer consumer, WatchColors colors, Matrix4f matrix,
                               float u, float v, float sprite0, float sprite1) {
        // Same vertex format as vertex, but with caller-supplied texture coordinates, z fixed at 0
        // and normal +Z.
        consumer.addVertex(matrix, u, v, 0f)
                .setColor(colors.red(), colors.green(), colors.blue(), colors.alpha())
                .setUv(sprite0, sprite1)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(colors.light())
                .setNormal(pose, 0f, 0f, 1f);
    }
}
