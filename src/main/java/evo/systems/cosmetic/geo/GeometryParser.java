/*
 * Turns geometry JSON text into a GeoModel: it reads the first geometry entry's texture size,
 * builds each bone with its cubes, then links bones to their parents by name. Each cube gets six
 * faces whose corners are in units of sixteen with X negated, and whose UVs come either from a
 * per-face object or from the box UV layout in boxRect. Before any bone is built,
 * collectFrontRects records every box-UV cube's north rectangle, so that flat cubes can test
 * whether their south rectangle overlaps one. Any parse failure is swallowed and yields null.
 */
package evo.systems.cosmetic.geo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeometryParser {

    /**
     * Each face is a quad, and UV rotation cycles through these four corners.
     */
    private static final int FACE_CORNERS = 4;
    /**
     * Together with the full turn, this limits uv_rotation to multiples of the quarter turn in [0,
     * 360), so only 0, 90, 180 and 270 are accepted.
     */
    private static final int UV_QUARTER_TURN = 90;
    private static final int UV_FULL_TURN = 360;
    private static final String INVALID_UV_ROTATION = "Invalid face UV rotation: ";

    /**
     * Malformed JSON, a missing name and the IllegalArgumentException from makeFace all land in
     * the catch, so callers get null instead of an exception.
     */
    public static GeoModel parse(String json) {
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            return parse(root);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static GeoModel parse(JsonObject root) {
        // Only the first entry of the geometry array is used; an absent or empty array gives null
        // rather than an empty model.
        JsonArray geoArr = root.getAsJsonArray("minecraft:geometry");
        if (geoArr == null || geoArr.size() == 0) {
            return null;
        }

        JsonObject geoObj = geoArr.get(0).getAsJsonObject();
        JsonObject description = geoObj.getAsJsonObject("description");
        // The texture size defaults to 64 by 64 when the description or either key is absent;
        // every UV is later divided by these values.
        int textureWidth = description != null && description.has("texture_width")
                ? description.get("texture_width").getAsInt()
                : 64;
        int textureHeight = description != null && description.has("texture_height")
                ? description.get("texture_height").getAsInt()
                : 64;

        GeoModel model = new GeoModel();
        model.textureWidth = textureWidth;
        model.textureHeight = textureHeight;

        JsonArray bones = geoObj.getAsJsonArray("bones");
        // A geometry entry without bones still yields a model, just one with no roots.
        if (bones == null) {
            return model;
        }

        // Claims must be gathered across all bones before any cube is built, because a flat cube's
        // south face is checked against rectangles from cubes anywhere in the model.
        List<float[]> boxUvClaims = collectFrontRects(bones);

        // First pass: create all bones
        Map<String, GeoBone> boneMap = new HashMap<>();
        // All bones are created first so that a child listed before its parent can still find it
        // in the map; a repeated name replaces the earlier map entry.
        for (JsonElement e : bones) {
            JsonObject obj = e.getAsJsonObject();
            GeoBone bone = parseBone(obj, textureWidth, textureHeight, boxUvClaims);
            boneMap.put(bone.name, bone);
        }

        // Second pass: resolve parents
        for (JsonElement e : bones) {
            JsonObject obj = e.getAsJsonObject();
            String name = obj.get("name").getAsString();
            GeoBone bone = boneMap.get(name);

            // A missing or JSON null parent makes the bone a root.
            if (obj.has("parent") && !obj.get("parent").isJsonNull()) {
                String parentName = obj.get("parent").getAsString();
                GeoBone parent = boneMap.get(parentName);

                // A parent name that matches no bone does not fail the parse; the bone becomes a
                // root instead.
                if (parent == null) {
                    model.roots.add(bone);
                } else {
                    parent.children.add(bone);
                    bone.parent = parent;
                }
            } else {
                model.roots.add(bone);
            }
        }

        return model;
    }

    // ===== Cube parsing =====

    /**
     * Scan all cubes that use box UV and collect their north-face UV rectangles.
     */
    private static List<float[]> collectFrontRects(JsonArray bones) {
        // Each claim is {minU, minV, maxU, maxV} in texture pixels. Only cubes whose uv is an
        // array, meaning box UV, contribute; cubes with per-face objects are skipped.
        float u = 0f;
        float v = 0f;
        float w = 0f;
        float h = 0f;
        float d = 0f;

        float inf = 0f;

        List<float[]> claims = new ArrayList<>();

        for (JsonElement e : bones) {
            JsonObject bone = e.getAsJsonObject();
            if (!bone.has("cubes")) continue;

            for (JsonElement ce : bone.getAsJsonArray("cubes")) {
                JsonObject cube = ce.getAsJsonObject();
                if (!cube.has("uv") || !cube.get("uv").isJsonArray()) continue;

                JsonArray uvArr = cube.getAsJsonArray("uv");
                float[] sz = readVec(cube, "size", new float[]{1,1,1});
                inf = cube.has("inflate") ? cube.get("inflate").getAsFloat() : 0f;

                // Inflate grows each dimension on both sides, so size 8 with inflate 0.5 gives 9;
                // these are the same dimensions buildFaces uses, which keeps claims and later
                // lookups comparable.
                w = sz[0] + inf * 2;
                h = sz[1] + inf * 2;
                d = sz[2] + inf * 2;

                u = uvArr.get(0).getAsFloat();
                v = uvArr.get(1).getAsFloat();

                claims.add(boxRect("north", u, v, w, h, d));
            }
        }

        return claims;
    }

    /**
     * Strict overlap test on {minU, minV, maxU, maxV} rectangles: rectangles that only share an
     * edge, such as {0,0,8,8} and {8,0,16,8}, do not count as claimed.
     */
    private static boolean isRectClaimed(List<float[]> claims, float[] r) {
        for (float[] c : claims) {
            if (r[0] < c[2] && c[0] < r[2] && r[1] < c[3] && c[1] < r[3]) {
                return true;
            }
        }
        return false;
    }

    // region parse

    private static GeoBone parseBone(JsonObject obj, int texW, int texH, List<float[]> boxUvClaims) {
        // A bone without a name makes get return null and the call throw, which aborts the whole
        // parse.
        GeoBone bone = new GeoBone(obj.get("name").getAsString());

        if (obj.has("pivot")) {
            JsonArray p = obj.getAsJsonArray("pivot");
            // The pivot's X changes sign while Y and Z are kept, matching the negated X used for
            // cube geometry.
            bone.pivotX = -p.get(0).getAsFloat();
            bone.pivotY = p.get(1).getAsFloat();
            bone.pivotZ = p.get(2).getAsFloat();
        }

        if (obj.has("rotation")) {
            JsonArray r = obj.getAsJsonArray("rotation");
            // Rotation degrees become radians, with X and Y negated and Z kept; for example [90,
            // 0, 0] gives an X rotation of -π/2.
            bone.setRotX((float) Math.toRadians(-r.get(0).getAsFloat()));
            bone.setRotY((float) Math.toRadians(-r.get(1).getAsFloat()));
            bone.setRotZ((float) Math.toRadians(r.get(2).getAsFloat()));
        }

        if (obj.has("cubes")) {
            for (JsonElement ce : obj.getAsJsonArray("cubes")) {
                // Cubes are parsed in file order, so a cube's index in the bone follows the JSON
                // array.
                bone.cubes.add(parseCube(ce.getAsJsonObject(), texW, texH, boxUvClaims));
            }
        }

        return bone;
    }

    private static GeoCube parseCube(JsonObject obj, int texW, int texH, List<float[]> boxUvClaims) {

        // Defaults are origin zero, size one unit and rotation zero, and the pivot falls back to
        // the cube's own origin.
        float[] origin = readVec(obj, "origin", new float[]{0, 0, 0});
        float[] size = readVec(obj, "size", new float[]{1, 1, 1});
        float[] pivot = readVec(obj, "pivot", origin.clone());
        float[] rot = readVec(obj, "rotation", new float[]{0, 0, 0});

        float inf = obj.has("inflate")
                ? obj.get("inflate").getAsFloat()
                : 0f;

        boolean mir = obj.has("mirror") && obj.get("mirror").getAsBoolean();

        GeoCube cube = new GeoCube(size[0], size[1], size[2]);

        // Unlike the face coordinates, the cube pivot is not divided by 16; only its X is negated,
        // as for bone pivots.
        cube.pivot = new Vec3f(-pivot[0], pivot[1], pivot[2]);
        cube.rotation = new Vec3f(
                (float) Math.toRadians(-rot[0]),
                (float) Math.toRadians(-rot[1]),
                (float) Math.toRadians(rot[2])
        );
        cube.inflate = inf;
        cube.mirror = mir;

        buildFaces(cube, origin, size, inf, obj, texW, texH, boxUvClaims);
        return cube;
    }

    private static void buildFaces(GeoCube cube, float[] origin, float[] size, float inf,
                                   JsonObject obj, int texW, int texH, List<float[]> boxUvClaims) {
        // Inflate moves the origin back by inf on each axis and adds 2*inf to each size, so the
        // box grows equally on both sides.
        float ix = origin[0] - inf;
        float iy = origin[1] - inf;
        float iz = origin[2] - inf;
        float iw = size[0] + inf * 2;
        float ih = size[1] + inf * 2;
        float id2 = size[2] + inf * 2;

        // X is negated, so the far edge of the box becomes the smaller coordinate
        float left = -(ix + iw) / 16f;
        // Example: origin x -4 with width 8 gives left -0.25 and right 0.25; y 0 with height 12
        // gives bottom 0 and top 0.75.
        float right = -ix / 16f;
        float bottom = iy / 16f;
        float top = (iy + ih) / 16f;
        float back = iz / 16f;
        float front = (iz + id2) / 16f;

        // An array uv selects the box UV layout from its first two numbers; an object selects
        // per-face UV; no uv at all leaves box UV at 0,0.
        JsonObject perFace = null;
        float boxU = 0f;
        float boxV = 0f;

        if (obj.has("uv")) {
            JsonElement uvEl = obj.get("uv");
            if (uvEl.isJsonArray()) {
                JsonArray uvArr = uvEl.getAsJsonArray();
                boxU = uvArr.get(0).getAsFloat();
                boxV = uvArr.get(1).getAsFloat();
            } else if (uvEl.isJsonObject()) {
                perFace = uvEl.getAsJsonObject();
            }
        }

        // A zero-depth box-UV cube whose south rectangle overlaps some cube's north rectangle
        // takes its south face from the north rectangle instead, with U reversed relative to its
        // mirror flag. Example: u 0, v 0, w 8, h 8, d 0 puts south at {8,0,16,8}, which overlaps
        // the north claim {8,0,16,8} of a same-sized cube at u 8, v 0, but not this cube's own
        // north {0,0,8,8}.
        boolean needsSouthRect = id2 == 0 && (perFace == null) &&
                isRectClaimed(boxUvClaims, boxRect("south", boxU, boxV, iw, ih, id2));

        // Faces occupy fixed slots: 0 north (-Z), 1 south (+Z), 2 west (-X), 3 east (+X), 4 up
        // (+Y), 5 down (-Y).
        cube.faces[0] = makeFace("north", left, bottom, back, right, top, front, 0, 0, -1, perFace, boxU, boxV, iw, ih, id2, texW, texH, cube.mirror, false);
        cube.faces[1] = makeFace("south", left, bottom, back, right, top, front, 0, 0, 1, perFace, boxU, boxV, iw, ih, id2, texW, texH, cube.mirror, needsSouthRect);
        cube.faces[2] = makeFace("west", left, bottom, back, right, top, front, -1, 0, 0, perFace, boxU, boxV, iw, ih, id2, texW, texH, cube.mirror, false);
        cube.faces[3] = makeFace("east", left, bottom, back, right, top, front, 1, 0, 0, perFace, boxU, boxV, iw, ih, id2, texW, texH, cube.mirror, false);
        cube.faces[4] = makeFace("up", left, bottom, back, right, top, front, 0, 1, 0, perFace, boxU, boxV, iw, ih, id2, texW, texH, cube.mirror, false);
        cube.faces[5] = makeFace("down", left, bottom, back, right, top, front, 0, -1, 0, perFace, boxU, boxV, iw, ih, id2, texW, texH, cube.mirror, false);
    }

    // endregion

    @SuppressWarnings({"java:S3776", "java:S107"}) // complexity, parameter count
    private static GeoFace makeFace(String dir, float left, float bottom, float back,
                                    float right, float top, float front,
                                    float nx, float ny, float nz,
                                    JsonObject perFace,
                                    float boxU, float boxV, float w, float h, float d,
                                    int texW, int texH, boolean mirror, boolean forceAntiMirror) {

        float u0;
        float v0;
        float u1;
        float v1;

        int uvRotSteps = 0;

        if (perFace != null) {
            // With per-face UV, a side absent from the object produces no face at all, leaving a
            // null slot in the cube.
            if (!perFace.has(dir)) return null;

            JsonObject f = perFace.getAsJsonObject(dir);

            if (f.has("uv_rotation")) {
                int rot = f.get("uv_rotation").getAsInt();
                // Any other angle throws, and the public parse turns that into a null model.
                if (rot < 0 || rot >= UV_FULL_TURN || rot % UV_QUARTER_TURN != 0) {
                    throw new IllegalArgumentException(INVALID_UV_ROTATION + rot);
                }
                // The step count is always 0 to 3.
                uvRotSteps = rot / UV_QUARTER_TURN;
            }

            JsonArray uvArr = f.getAsJsonArray("uv");
            JsonArray sizeArr = f.getAsJsonArray("uv_size");

            float us = uvArr.get(0).getAsFloat();
            float vs = uvArr.get(1).getAsFloat();
            float uw = sizeArr.get(0).getAsFloat();
            float vh = sizeArr.get(1).getAsFloat();

            // Per-face rectangles are origin plus size in pixels divided by the texture size; for
            // example uv [16, 0] with uv_size [8, 8] on 64 by 64 gives u 0.25 to 0.375 and v 0 to
            // 0.125. uv_size is used as given, so a negative size runs the range backwards.
            u0 = us / texW;
            v0 = vs / texH;
            u1 = (us + uw) / texW;
            v1 = (vs + vh) / texH;
        } else {
            String rectDir = dir;
            boolean flipU = mirror;

            // The forced case reads the north rectangle and inverts the mirror flip, so an
            // unmirrored cube shows it reversed and a mirrored one shows it unreversed.
            if (forceAntiMirror) {
                rectDir = "north";
                flipU = !mirror;
            } else if (mirror && "east".equals(dir)) {
                rectDir = "west";
            } else if (mirror && "west".equals(dir)) {
                rectDir = "east";
            }

            float[] r = boxRect(rectDir, boxU, boxV, w, h, d);
            // Flipping swaps which rectangle edge feeds u0 and which feeds u1, reversing the
            // texture horizontally; V is never flipped here.
            u0 = (flipU ? r[2] : r[0]) / texW;
            v0 = r[1] / texH;
            u1 = (flipU ? r[0] : r[2]) / texW;
            v1 = r[3] / texH;
        }

        // buildCorners gives u0,v0 to corner 0, u1,v0 to corner 1, u1,v1 to corner 2 and u0,v1 to
        // corner 3.
        GeoVertex[] corners = buildCorners(dir, left, bottom, back, right, top, front, u0, v0, u1, v1);

        // Apply per-face UV rotation: shift each corner's UV by rotSteps positions
        if (uvRotSteps != 0) {
            float[] us = new float[FACE_CORNERS];
            float[] vs = new float[FACE_CORNERS];
            for (int i = 0; i < FACE_CORNERS; i++) { us[i] = corners[i].u; vs[i] = corners[i].v; }
            // With one step, corner 0 takes corner 1's UV and corner 3 wraps around to take corner
            // 0's.
            for (int i = 0; i < FACE_CORNERS; i++) {
                corners[i].u = us[(i + uvRotSteps) % FACE_CORNERS];
                corners[i].v = vs[(i + uvRotSteps) % FACE_CORNERS];
            }
        }

        return new GeoFace(corners, nx, ny, nz);
    }

    /**
     * Box UV layout, returned as {minU, minV, maxU, maxV} in pixels. With u 0, v 0 and w, h, d all
     * 8: up {8,0,16,8}, down {16,0,24,8}, west {0,8,8,16}, north {8,8,16,16}, east {16,8,24,16},
     * south {24,8,32,16}. Unknown names get a zero-size rectangle at u,v.
     */
    private static float[] boxRect(String dir, float boxU, float boxV, float w, float h, float d) {
        return switch (dir) {
            case "north" -> new float[]{boxU + d, boxV + d, boxU + d + w, boxV + d + h};
            case "south" -> new float[]{boxU + d * 2f + w, boxV + d, boxU + d * 2f + w * 2f, boxV + d + h};
            case "east" -> new float[]{boxU + d + w, boxV + d, boxU + d * 2f + w, boxV + d + h};
            case "west" -> new float[]{boxU, boxV + d, boxU + d, boxV + d + h};
            case "up" -> new float[]{boxU + d, boxV, boxU + d + w, boxV + d};
            case "down" -> new float[]{boxU + d + w, boxV, boxU + d + w * 2f, boxV + d};
            default -> new float[]{boxU, boxV, boxU, boxV};
        };
    }

    /**
     * Corners run along one edge and then back along the opposite edge: the top edge first for the
     * sides, one Z edge first for up and down. The UV corners always follow the same order, so
     * corner 0 always carries u0,v0. North and south traverse X in opposite directions, as do west
     * and east along Z.
     */
    private static GeoVertex[] buildCorners(String dir, float l, float b, float bk,
                                            float r, float t, float f, float u0, float v0, float u1, float v1) {
        GeoVertex[] verts = new GeoVertex[FACE_CORNERS];

        switch (dir) {
            case "north" -> {
                verts[0] = new GeoVertex(l, t, bk, u0, v0);
                verts[1] = new GeoVertex(r, t, bk, u1, v0);
                verts[2] = new GeoVertex(r, b, bk, u1, v1);
                verts[3] = new GeoVertex(l, b, bk, u0, v1);
            }
            case "south" -> {
                verts[0] = new GeoVertex(r, t, f, u0, v0);
                verts[1] = new GeoVertex(l, t, f, u1, v0);
                verts[2] = new GeoVertex(l, b, f, u1, v1);
                verts[3] = new GeoVertex(r, b, f, u0, v1);
            }
            case "west" -> {
                verts[0] = new GeoVertex(l, t, f, u0, v0);
                verts[1] = new GeoVertex(l, t, bk, u1, v0);
                verts[2] = new GeoVertex(l, b, bk, u1, v1);
                verts[3] = new GeoVertex(l, b, f, u0, v1);
            }
            case "east" -> {
                verts[0] = new GeoVertex(r, t, bk, u0, v0);
                verts[1] = new GeoVertex(r, t, f, u1, v0);
                verts[2] = new GeoVertex(r, b, f, u1, v1);
                verts[3] = new GeoVertex(r, b, bk, u0, v1);
            }
            case "up" -> {
                verts[0] = new GeoVertex(l, t, bk, u0, v0);
                verts[1] = new GeoVertex(r, t, bk, u1, v0);
                verts[2] = new GeoVertex(r, t, f, u1, v1);
                verts[3] = new GeoVertex(l, t, f, u0, v1);
            }
            case "down" -> {
                verts[0] = new GeoVertex(l, b, f, u0, v0);
                verts[1] = new GeoVertex(r, b, f, u1, v0);
                verts[2] = new GeoVertex(r, b, bk, u1, v1);
                verts[3] = new GeoVertex(l, b, bk, u0, v1);
            }
            // An unknown direction leaves all four entries null.
            default -> {
                // Do nothing
            }
        }

        return verts;
    }

    // ===== Helpers =====

    private static float[] readVec(JsonObject obj, String key, float[] def) {
        // A missing key returns the caller's default array itself; otherwise the result is a new
        // array with as many elements as the JSON array.
        if (!obj.has(key)) return def;
        JsonArray arr = obj.getAsJsonArray(key);
        float[] out = new float[arr.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = arr.get(i).getAsFloat();
        }
        return out;
    }
}
