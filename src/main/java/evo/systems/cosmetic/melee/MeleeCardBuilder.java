/*
 * Turns a 3D melee model into a flat card of textured quads, built once per cache key on a
 * background thread. get reads the cache; on a miss it queues a single build for that key and
 * returns null until the result is stored. build hides helper bones, walks the bone tree with a
 * matrix stack to collect each face's transformed corners and UVs, then project picks axes from
 * the bounding box and turns the blade toward the hand anchor. It then applies a fixed rotation
 * and sorts faces by depth, cull drops faces hidden in a small depth raster, and assemble
 * recentres the faces that remain. A failed or empty build is cached as EMPTY, so it is never
 * retried.
 */
package evo.systems.cosmetic.melee;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.systems.cosmetic.geo.GeoBone;
import evo.systems.cosmetic.geo.GeoCube;
import evo.systems.cosmetic.geo.GeoFace;
import evo.systems.cosmetic.geo.GeoModel;
import evo.systems.cosmetic.geo.GeoVertex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joml.Matrix4fStack;
import org.joml.Vector3f;

public final class MeleeCardBuilder {

    private static final String BUILD_FAILURE = "Failed to build melee card geometry {}";
    private static final String ROOT_BONE = "knife_and_right";
    private static final String ANCHOR_BONE = "righthand_pos";
    private static final String ANCHOR_FALLBACK_BONE = "lefthand_pos";
    /**
     * Bones hidden before faces are collected, so their cubes and their whole subtrees never reach
     * the card; the anchor bones are still found, because locateBone ignores the hidden flag.
     */
    private static final Set<String> SERVICE_BONES = Set.of(
            "righthand",
            "lefthand",
            ANCHOR_BONE,
            ANCHOR_FALLBACK_BONE,
            "knife_and_left",
            "constraint",
            "camera",
            "view",
            "positioning"
    );
    /**
     * Bone offsets and pivots and cube pivots are divided by this (a pivot of 8 becomes 0.5);
     * vertex positions are used as stored.
     */
    private static final float MODEL_UNIT = 16.0F;
    /**
     * Each bone level pushes one matrix and each cube one more, so nesting past this limit makes
     * JOML throw, and schedule then caches EMPTY.
     */
    private static final int STACK_DEPTH = 32;

    /**
     * Output vertex is x, y, u, v, so one quad is 4 * 4 = 16 floats.
     */
    public static final int CORNERS = 4;
    public static final int VERTEX_STRIDE = CORNERS;
    public static final int QUAD_STRIDE = CORNERS * VERTEX_STRIDE;

    /**
     * Collected corners are x, y, z, u, v: 5 floats per corner and 20 per face, with u at index 3
     * and v at index 4.
     */
    private static final int SOURCE_VERTEX_STRIDE = VERTEX_STRIDE + 1;
    private static final int SOURCE_STRIDE = CORNERS * SOURCE_VERTEX_STRIDE;
    /**
     * Projected faces hold the 16 output floats plus their mean depth at index 16.
     */
    private static final int PROJECTED_STRIDE = QUAD_STRIDE + 1;
    private static final int DEPTH_INDEX = QUAD_STRIDE;
    private static final int SOURCE_U = VERTEX_STRIDE - 1;
    private static final int SOURCE_V = VERTEX_STRIDE;
    private static final int AXIS_COUNT = 3;
    /**
     * The axis indices 0, 1 and 2 add up to 3, so the remaining axis is 3 - major - minor; for
     * example, major 2 and minor 0 leave 1.
     */
    private static final int AXIS_SUM = AXIS_COUNT;
    private static final float BLADE_ANGLE_RADIANS = (float) Math.toRadians(45.0);
    private static final float TILT_RADIANS = (float) Math.toRadians(14.0);
    /**
     * The occlusion raster is 320 by 320, and the longest side fills 92% of it (294.4 pixels),
     * centred on pixel 160, with about 12.8 pixels of margin on each side.
     */
    private static final int OCCLUSION_RESOLUTION = 320;
    private static final float OCCLUSION_FILL = 0.92F;
    private static final float OCCLUSION_CENTER = OCCLUSION_RESOLUTION / 2.0F;
    /**
     * A negative limit lets pixel centres just outside a triangle, with a weight down to -0.002,
     * still count, so the shared diagonal between a quad's two triangles leaves no gap.
     */
    private static final float BARYCENTRIC_EPSILON = -2.0e-3F;
    private static final float DEGENERATE_EPSILON = 1.0e-9F;
    private static final int NO_OWNER = -1;

    /**
     * quads holds 16 floats per visible face, with x and y centred on the box of the visible
     * faces; width and height are that box's size.
     */
    public record Card(float[] quads, float width, float height) {}

    /**
     * Shared sentinel for a failed or empty build; get maps it to null, just like a build that is
     * still pending.
     */
    private static final Card EMPTY = new Card(new float[0], 0.0F, 0.0F);
    /**
     * CACHE keeps finished results, including EMPTY, while LOADING keeps the keys whose build is
     * queued or running.
     */
    private static final Map<String, Card> CACHE = new ConcurrentHashMap<>();
    private static final Set<String> LOADING = ConcurrentHashMap.newKeySet();
    /**
     * A single daemon thread runs builds one at a time in the order they were submitted and does
     * not keep the JVM alive.
     */
    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "evo-melee-card");
        thread.setDaemon(true);
        return thread;
    });

    private MeleeCardBuilder() {}

    /**
     * Callers poll: the first miss queues a build, and later calls return null until a non-empty
     * card has been cached.
     */
    public static Card get(MeleeSkin skin) {
        if (skin == null) {
            return null;
        }
        String key = cacheKey(skin);
        Card card = CACHE.get(key);
        if (card == null) {
            schedule(skin, key);
            return null;
        }
        return card.quads().length == 0 ? null : card;
    }

    private static String cacheKey(MeleeSkin skin) {
        var variants = skin.getVariants();
        // Only the first variant (or DEFAULT when there is none) takes part in the key, so skins
        // that share a geometry key and a first variant share one card.
        MeleeSkin.Variant variant = variants.isEmpty() ? MeleeSkin.Variant.DEFAULT : variants.get(0);
        return skin.getGeometryKey() + variant.suffix();
    }

    private static void schedule(MeleeSkin skin, String key) {
        // add returns false when the key is already queued, so repeated misses never queue a
        // duplicate build.
        if (!LOADING.add(key)) {
            return;
        }
        LOADER.execute(() -> {
            try {
                CACHE.put(key, build(skin));
            } catch (Exception e) {
                // A failure is stored as EMPTY so that later gets stop rescheduling it every call.
                CACHE.put(key, EMPTY);
                EvoLog.warn(LogCategory.COSMETIC, BUILD_FAILURE, key, e);
            } finally {
                // Removal happens after the put, so a get that comes next sees the cache entry
                // instead of queueing a second build.
                LOADING.remove(key);
            }
        });
    }

    private static Card build(MeleeSkin skin) {
        GeoModel model = MeleeModelLoader.definition(skin);
        if (model == null) {
            return EMPTY;
        }
        // The anchor is the first match found searching from every model root, in the same root
        // space that collect uses.
        Vector3f anchor = findAnchor(model);
        hideBones(model, skin);
        List<float[]> faces = new ArrayList<>();
        Matrix4fStack stack = new Matrix4fStack(STACK_DEPTH);
        Vector3f point = new Vector3f();
        // When this bone exists, only its subtree is collected; otherwise every top-level bone is.
        GeoBone root = model.findPart(ROOT_BONE).orElse(null);
        if (root != null) {
            collect(root, stack, faces, point);
        } else {
            for (GeoBone bone : model.roots) {
                collect(bone, stack, faces, point);
            }
        }
        // No faces at all gives EMPTY and skips projection, whose min and max would otherwise stay
        // at their sentinels.
        return faces.isEmpty() ? EMPTY : project(faces, anchor);
    }

    /**
     * Hides through the loaded model's own bones; names that are not found are ignored.
     */
    private static void hideBones(GeoModel model, MeleeSkin skin) {
        for (String name : SERVICE_BONES) {
            model.findPart(name).ifPresent(bone -> bone.setHidden(true));
        }
        var variants = skin.getVariants();
        if (variants.isEmpty()) {
            return;
        }
        for (String name : variants.get(0).hiddenBones()) {
            model.findPart(name).ifPresent(bone -> bone.setHidden(true));
        }
    }

    private static Vector3f findAnchor(GeoModel model) {
        Vector3f anchor = locateBone(model, ANCHOR_BONE);
        // Falls back to the left-hand bone, and returns null when neither exists, in which case
        // handleSign keeps the default orientation.
        return anchor != null ? anchor : locateBone(model, ANCHOR_FALLBACK_BONE);
    }

    private static Vector3f locateBone(GeoModel model, String name) {
        Vector3f position = new Vector3f();
        for (GeoBone bone : model.roots) {
            // Each root gets a fresh stack; position is shared and is only written on a match.
            if (locateBone(bone, name, new Matrix4fStack(STACK_DEPTH), position)) {
                return position;
            }
        }
        return null;
    }

    /**
     * Depth-first search: the bone's own transform is applied before its pivot is mapped, so the
     * result is the pivot in root space. Every return path pops exactly once, keeping the stack
     * balanced, and the first match in depth-first order wins.
     */
    private static boolean locateBone(GeoBone bone, String name, Matrix4fStack stack, Vector3f position) {
        stack.pushMatrix();
        applyPart(bone, stack);
        if (bone.getName().equals(name)) {
            stack.transformPosition(
                    bone.getPivotX() / MODEL_UNIT,
                    bone.getPivotY() / MODEL_UNIT,
                    bone.getPivotZ() / MODEL_UNIT,
                    position
            );
            stack.popMatrix();
            return true;
        }
        for (GeoBone child : bone.children) {
            if (locateBone(child, name, stack, position)) {
                stack.popMatrix();
                return true;
            }
        }
        stack.popMatrix();
        return false;
    }

    private static void collect(GeoBone bone, Matrix4fStack stack, List<float[]> list, Vector3f out) {
        // A hidden bone skips its cubes and also all of its children.
        if (bone.isHidden()) {
            return;
        }
        stack.pushMatrix();
        applyPart(bone, stack);
        for (GeoCube cube : bone.cubes) {
            stack.pushMatrix();
            applyCube(cube, stack);
            for (GeoFace face : cube.faces) {
                // Null faces are skipped, so a cube may add fewer than six faces.
                if (face == null) {
                    continue;
                }
                // Per corner: x, y, z, u, v
                float[] data = new float[SOURCE_STRIDE];
                for (int corner = 0; corner < CORNERS; corner++) {
                    GeoVertex v = face.corners[corner];
                    stack.transformPosition(v.position.x, v.position.y, v.position.z, out);
                    int offset = corner * SOURCE_VERTEX_STRIDE;
                    data[offset] = out.x();
                    data[offset + 1] = out.y();
                    data[offset + 2] = out.z();
                    data[offset + SOURCE_U] = v.u;
                    data[offset + SOURCE_V] = v.v;
                }
                list.add(data);
            }
            stack.popMatrix();
        }
        for (GeoBone child : bone.children) {
            collect(child, stack, list, out);
        }
        stack.popMatrix();
    }

    private static void applyPart(GeoBone bone, Matrix4fStack stack) {
        // Read as applied to a point, the steps are: move to the pivot, scale, rotate about X,
        // then Y, then Z, move back, and finally shift by the offset with X negated. Rotations are
        // in radians, and zero angles are skipped, which leaves the result the same.
        stack.translate(-bone.getOffsetX() / MODEL_UNIT, bone.getOffsetY() / MODEL_UNIT, bone.getOffsetZ() / MODEL_UNIT);
        stack.translate(bone.getPivotX() / MODEL_UNIT, bone.getPivotY() / MODEL_UNIT, bone.getPivotZ() / MODEL_UNIT);
        if (bone.getRotZ() != 0.0F) {
            stack.rotateZ(bone.getRotZ());
        }
        if (bone.getRotY() != 0.0F) {
            stack.rotateY(bone.getRotY());
        }
        if (bone.getRotX() != 0.0F) {
            stack.rotateX(bone.getRotX());
        }
        stack.scale(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
        stack.translate(-bone.getPivotX() / MODEL_UNIT, -bone.getPivotY() / MODEL_UNIT, -bone.getPivotZ() / MODEL_UNIT);
    }

    /**
     * Like applyPart but without offset or scale: the cube rotates about its own pivot, X first,
     * then Y, then Z.
     */
    private static void applyCube(GeoCube cube, Matrix4fStack stack) {
        stack.translate(cube.pivot.x / MODEL_UNIT, cube.pivot.y / MODEL_UNIT, cube.pivot.z / MODEL_UNIT);
        if (cube.rotation.z != 0.0F) {
            stack.rotateZ(cube.rotation.z);
        }
        if (cube.rotation.y != 0.0F) {
            stack.rotateY(cube.rotation.y);
        }
        if (cube.rotation.x != 0.0F) {
            stack.rotateX(cube.rotation.x);
        }
        stack.translate(-cube.pivot.x / MODEL_UNIT, -cube.pivot.y / MODEL_UNIT, -cube.pivot.z / MODEL_UNIT);
    }

    private static Card project(List<float[]> faces, Vector3f anchor) {
        float[] min = {
                Float.MAX_VALUE,
                Float.MAX_VALUE,
                Float.MAX_VALUE
        };
        float[] max = {
                -Float.MAX_VALUE,
                -Float.MAX_VALUE,
                -Float.MAX_VALUE
        };
        // Bounding box of every collected corner, which gives the centre and the extent per axis.
        for (float[] face : faces) {
            for (int corner = 0; corner < CORNERS; corner++) {
                int offset = corner * SOURCE_VERTEX_STRIDE;
                for (int axis = 0; axis < AXIS_COUNT; axis++) {
                    float value = face[offset + axis];
                    min[axis] = Math.min(min[axis], value);
                    max[axis] = Math.max(max[axis], value);
                }
            }
        }
        float[] center = new float[AXIS_COUNT];
        float[] extent = new float[AXIS_COUNT];
        for (int axis = 0; axis < AXIS_COUNT; axis++) {
            center[axis] = (min[axis] + max[axis]) * 0.5F;
            extent[axis] = max[axis] - min[axis];
        }

        // Longest axis is the blade direction, shortest the thickness
        int major = extent[0] >= extent[1]
                ? (extent[0] >= extent[2] ? 0 : 2)
                : (extent[1] >= extent[2] ? 1 : 2);
        int minor = extent[0] <= extent[1]
                ? (extent[0] <= extent[2] ? 0 : 2)
                : (extent[1] <= extent[2] ? 1 : 2);
        // Equal extents can pick the same axis; for example, [1, 1, 1] gives major 0 and minor 0,
        // so minor becomes 1 and third becomes 2.
        if (minor == major) {
            minor = (major + 1) % AXIS_COUNT;
        }
        int third = AXIS_SUM - major - minor;

        // The sign negates both the major and third deltas, which is a 180° turn about the minor
        // axis, so the model is never mirrored.
        float sign = handleSign(faces, anchor, center, major);

        // Rotation by the blade angle followed by the tilt
        float ca = (float) Math.cos(BLADE_ANGLE_RADIANS);
        float sa = (float) Math.sin(BLADE_ANGLE_RADIANS);
        float ct = (float) Math.cos(TILT_RADIANS);
        float st = (float) Math.sin(TILT_RADIANS);
        // Entries of the 3x3 product of a 45° in-plane rotation and a 14° rotation about the major
        // axis. Depth is the last row, which has no major term. A unit major delta maps to x ≈
        // 0.707 and, after the y negation, y ≈ -0.707, with depth 0.
        float m0 = ca;
        float m1 = sa;
        float m2 = -sa * ct;
        float m3 = ca * ct;
        float m4 = st;
        float m5 = sa * st;
        float m6 = -ca * st;
        float m7 = ct;

        List<float[]> projected = new ArrayList<>(faces.size());
        for (float[] face : faces) {
            float[] pv = new float[PROJECTED_STRIDE];
            float depthSum = 0.0F;
            for (int corner = 0; corner < CORNERS; corner++) {
                int base = corner * SOURCE_VERTEX_STRIDE;
                float dMajor = (face[base + major] - center[major]) * sign;
                float dThird = (face[base + third] - center[third]) * sign;
                float dMinor = face[base + minor] - center[minor];
                int out = corner * VERTEX_STRIDE;
                pv[out] = dMajor * m0 + dThird * m2 + dMinor * m5;
                pv[out + 1] = -(dMajor * m1 + dThird * m3 + dMinor * m6);
                pv[out + 2] = face[base + SOURCE_U];
                pv[out + 3] = face[base + SOURCE_V];
                depthSum += dThird * m4 + dMinor * m7;
            }
            // Depth is the mean over the four corners; larger values count as nearer in rasterize.
            pv[DEPTH_INDEX] = depthSum / CORNERS;
            projected.add(pv);
        }
        // Ascending order draws back to front. List.sort is stable, so equal depths keep their
        // collection order, and cull's indices refer to this sorted list.
        projected.sort((Comparator<float[]>) (a, b) -> Float.compare(a[DEPTH_INDEX], b[DEPTH_INDEX]));
        return assemble(projected, cull(projected));
    }

    // Flips the model so the half closer to the hand anchor comes first along the major axis
    private static float handleSign(List<float[]> faces, Vector3f anchor, float[] center, int axis) {
        if (anchor == null) {
            return 1.0F;
        }
        float[] sumA = new float[AXIS_COUNT];
        float[] sumB = new float[AXIS_COUNT];
        int countA = 0;
        int countB = 0;
        for (float[] face : faces) {
            for (int corner = 0; corner < CORNERS; corner++) {
                int base = corner * SOURCE_VERTEX_STRIDE;
                boolean a = face[base + axis] < center[axis];
                float[] target = a ? sumA : sumB;
                for (int k = 0; k < AXIS_COUNT; k++) {
                    target[k] += face[base + k];
                }
                if (a) {
                    countA++;
                } else {
                    countB++;
                }
            }
        }
        if (countA == 0 || countB == 0) {
            return 1.0F;
        }
        return distance(sumA, countA, anchor) <= distance(sumB, countB, anchor) ? 1.0F : -1.0F;
    }

    /**
     * Squared distance from the centroid sum / count to the anchor; it is only compared, so no
     * square root is needed.
     */
    private static float distance(float[] sum, int count, Vector3f anchor) {
        float dx = sum[0] / count - anchor.x();
        float dy = sum[1] / count - anchor.y();
        float dz = sum[2] / count - anchor.z();
        return dx * dx + dy * dy + dz * dz;
    }

    // Rasterizes all faces into a small depth buffer and keeps only faces that own at least one pixel
    private static boolean[] cull(List<float[]> projected) {
        boolean[] visible = new boolean[projected.size()];
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        for (float[] face : projected) {
            for (int corner = 0; corner < CORNERS; corner++) {
                int offset = corner * VERTEX_STRIDE;
                minX = Math.min(minX, face[offset]);
                maxX = Math.max(maxX, face[offset]);
                minY = Math.min(minY, face[offset + 1]);
                maxY = Math.max(maxY, face[offset + 1]);
            }
        }
        float span = Math.max(maxX - minX, maxY - minY);
        if (span <= 0.0F) {
            return visible;
        }
        // One scale for both axes keeps the aspect ratio; for example, a span of 2 gives 320 *
        // 0.92 / 2 = 147.2 pixels per unit, and the box centre lands on pixel 160.
        float scale = OCCLUSION_RESOLUTION * OCCLUSION_FILL / span;
        float cx = (minX + maxX) * 0.5F;
        float cy = (minY + maxY) * 0.5F;
        float[] depth = new float[OCCLUSION_RESOLUTION * OCCLUSION_RESOLUTION];
        int[] owner = new int[depth.length];
        Arrays.fill(depth, -Float.MAX_VALUE);
        Arrays.fill(owner, NO_OWNER);
        float[] screen = new float[CORNERS * 2];
        for (int faceIndex = 0; faceIndex < projected.size(); faceIndex++) {
            float[] face = projected.get(faceIndex);
            for (int corner = 0; corner < CORNERS; corner++) {
                int offset = corner * VERTEX_STRIDE;
                screen[corner * 2] = (face[offset] - cx) * scale + OCCLUSION_CENTER;
                screen[corner * 2 + 1] = (face[offset + 1] - cy) * scale + OCCLUSION_CENTER;
            }
            float faceDepth = face[DEPTH_INDEX];
            // Each quad is split into the triangles 0-1-2 and 0-2-3.
            rasterize(screen, 0, 1, 2, faceDepth, faceIndex, depth, owner);
            rasterize(screen, 0, 2, 3, faceDepth, faceIndex, depth, owner);
        }
        // Only the final owner of each pixel counts, so a face that was later fully overdrawn
        // stays false.
        for (int index : owner) {
            if (index != NO_OWNER) {
                visible[index] = true;
            }
        }
        return visible;
    }

    private static void rasterize(float[] points, int a, int b, int c, float depth, int faceIndex,
                                  float[] depthBuffer, int[] ownerBuffer) {
        float ax = points[a * 2], ay = points[a * 2 + 1];
        float bx = points[b * 2], by = points[b * 2 + 1];
        float cx = points[c * 2], cy = points[c * 2 + 1];
        // denom is twice the signed triangle area; dividing by it gives correct weights for either
        // winding, and a near-zero value means the triangle is degenerate.
        float denom = (by - cy) * (ax - cx) + (cx - bx) * (ay - cy);
        if (Math.abs(denom) < DEGENERATE_EPSILON) {
            return;
        }
        int max = OCCLUSION_RESOLUTION - 1;
        // The box is clamped to the raster; the +1 on the maximum covers the truncating int cast.
        int minX = Math.max(0, (int) Math.min(ax, Math.min(bx, cx)));
        int maxX = Math.min(max, (int) Math.max(ax, Math.max(bx, cx)) + 1);
        int minY = Math.max(0, (int) Math.min(ay, Math.min(by, cy)));
        int maxY = Math.min(max, (int) Math.max(ay, Math.max(by, cy)) + 1);
        for (int y = minY; y <= maxY; y++) {
            float py = y + 0.5F;
            for (int x = minX; x <= maxX; x++) {
                float px = x + 0.5F;
                float wa = ((by - cy) * (px - cx) + (cx - bx) * (py - cy)) / denom;
                float wb = ((cy - ay) * (px - cx) + (ax - cx) * (py - cy)) / denom;
                if (wa < BARYCENTRIC_EPSILON || wb < BARYCENTRIC_EPSILON || 1.0F - wa - wb < BARYCENTRIC_EPSILON) {
                    continue;
                }
                int index = y * OCCLUSION_RESOLUTION + x;
                // Each face has one flat depth; with >= on ties, the later face in sorted order
                // takes the pixel.
                if (depth >= depthBuffer[index]) {
                    depthBuffer[index] = depth;
                    ownerBuffer[index] = faceIndex;
                }
            }
        }
    }

    /**
     * Two passes: the first counts the visible faces and measures their box, the second writes
     * them with x and y shifted so that the box centre becomes the origin.
     */
    private static Card assemble(List<float[]> projected, boolean[] visible) {
        int count = 0;
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        for (int faceIndex = 0; faceIndex < projected.size(); faceIndex++) {
            if (!visible[faceIndex]) {
                continue;
            }
            count++;
            float[] face = projected.get(faceIndex);
            for (int corner = 0; corner < CORNERS; corner++) {
                int offset = corner * VERTEX_STRIDE;
                minX = Math.min(minX, face[offset]);
                maxX = Math.max(maxX, face[offset]);
                minY = Math.min(minY, face[offset + 1]);
                maxY = Math.max(maxY, face[offset + 1]);
            }
        }
        // Reached when culling kept no face, including the zero-span case.
        if (count == 0) {
            return EMPTY;
        }
        float cx = (minX + maxX) * 0.5F;
        float cy = (minY + maxY) * 0.5F;
        float[] quads = new float[count * QUAD_STRIDE];
        int out = 0;
        for (int faceIndex = 0; faceIndex < projected.size(); faceIndex++) {
            if (!visible[faceIndex]) {
                continue;
            }
            float[] face = projected.get(faceIndex);
            for (int corner = 0; corner < CORNERS; corner++) {
                int offset = corner * VERTEX_STRIDE;
                quads[out] = face[offset] - cx;
                quads[out + 1] = face[offset + 1] - cy;
                quads[out + 2] = face[offset + 2];
                quads[out + 3] = face[offset + 3];
                out += VERTEX_STRIDE;
            }
        }
        return new Card(quads, maxX - minX, maxY - minY);
    }
}
