/*
 * Renders cosmetic models made of bones and cubes. For each cosmetic id it caches the loaded
 * model, a snapshot of every bone's starting rotation, offset and scale, and either a compiled
 * animation or a note that compiling failed. render resolves these and submits custom geometry.
 * The geometry callback first animates the bones, by wall-clock keyframes or a named procedural
 * animator, and then walks the bone tree emitting vertices. Animation edits the cached model in
 * place, so each frame resets the bones to the snapshot before applying new values; this keeps
 * changes from piling up. submitRoots lets other callers emit any model with their own render
 * type, tint and animation step.
 */
package evo.systems.cosmetic.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import evo.systems.cosmetic.Cosmetic;
import evo.systems.cosmetic.CosmeticModelLoader;
import evo.systems.cosmetic.animation.AngelWingAnimator;
import evo.systems.cosmetic.animation.DemonWingAnimator;
import evo.systems.cosmetic.animation.ElytraWingAnimator;
import evo.systems.cosmetic.geo.GeoBone;
import evo.systems.cosmetic.geo.GeoCube;
import evo.systems.cosmetic.geo.GeoFace;
import evo.systems.cosmetic.geo.GeoModel;
import evo.systems.cosmetic.geo.GeoTransforms;
import evo.systems.cosmetic.geo.GeoVertex;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;

public class CosmeticModelRenderer {

    /**
     * Created lazily by getInstance with no locking.
     */
    private static CosmeticModelRenderer instance;

    /**
     * A white, full-alpha vertex colour, used wherever no other tint is given.
     */
    private static final float[] OPAQUE_TINT = {1f, 1f, 1f, 1f};

    /**
     * Loaded models keyed by cosmetic id. An id whose load returned null is never stored, so its
     * load is retried on every render.
     */
    private final Map<Integer, GeoModel> definitions = new ConcurrentHashMap<>();
    /**
     * Holds only successful compilations. Ids with no animation JSON or a failed compile go to
     * failedAnimations, so bad JSON is parsed only once.
     */
    private final Map<Integer, CompiledAnimation> animations = new ConcurrentHashMap<>();
    private final Set<Integer> failedAnimations = ConcurrentHashMap.newKeySet();
    /**
     * Per id, the time in milliseconds of the first keyframed frame. It is never reset, so a
     * non-looping animation stays on its last frame for good.
     */
    private final Map<Integer, Long> animationStart = new ConcurrentHashMap<>();
    /**
     * Per id, bone name mapped to nine floats: rotX, rotY, rotZ, offsetX, offsetY, offsetZ,
     * scaleX, scaleY, scaleZ. Bones that share a name keep the values of the last one visited.
     */
    private final Map<Integer, Map<String, float[]>> basePoses = new ConcurrentHashMap<>();

    private final CosmeticModelLoader loader = new CosmeticModelLoader();

    public static CosmeticModelRenderer getInstance() {
        if (instance == null) {
            instance = new CosmeticModelRenderer();
        }
        return instance;
    }

    /**
     * Draws nothing when the cosmetic or its texture is null, or when the model fails to load. A
     * cosmetic with no usable animation is drawn in its stored pose.
     */
    public void render(
            Cosmetic cosmetic,
            PoseStack matrices,
            SubmitNodeCollector collector,
            int light,
            AbstractClientPlayer player) {
        if (cosmetic == null || cosmetic.getTexture() == null) {
            return;
        }

        GeoModel definition = getDefinition(cosmetic);
        if (definition == null) {
            return;
        }

        CompiledAnimation animation = getAnimation(cosmetic);

        // Animation is applied inside the geometry callback, right before the bones are emitted.
        collector.submitCustomGeometry(
                matrices,
                RenderTypes.entityTranslucent(cosmetic.getTexture()),
                (pose, consumer) -> {
                    if (animation != null) {
                        if (animation.procedural) {
                            applyProceduralAnimation(definition, animation, cosmetic.getId(), player);
                        } else {
                            applyAnimation(definition, animation, cosmetic.getId());
                        }
                    }

                    // A fresh stack seeded from the callback's pose, so the push and pop calls in
                    // renderPart never touch the caller's stack. The normal matrix is copied too,
                    // so setNormal sees the same transform as the positions.
                    PoseStack stack = new PoseStack();
                    stack.last().pose().set(pose.pose());
                    stack.last().normal().set(pose.normal());
                    for (GeoBone root : definition.roots) {
                        renderPart(root, stack, consumer, light, OPAQUE_TINT);
                    }
                });
    }

    /**
     * Uses the translucent entity render type for the texture with the opaque white tint. A null
     * texture draws nothing.
     */
    public void submitRoots(
            GeoModel model,
            PoseStack matrices,
            SubmitNodeCollector collector,
            Identifier texture,
            int light,
            Runnable animationApplier) {
        if (texture == null) {
            return;
        }
        submitRoots(
                model,
                matrices,
                collector,
                RenderTypes.entityTranslucent(texture),
                light,
                OPAQUE_TINT,
                animationApplier);
    }

    /**
     * Submit {@code model}'s root bones as custom geometry with the given render type. Every vertex
     * gets the tint {@code (r, g, b, a)} and the given light. {@code animationApplier}, if set, runs
     * inside the geometry callback before the bones are emitted.
     */
    public void submitRoots(
            GeoModel model,
            PoseStack matrices,
            SubmitNodeCollector collector,
            RenderType renderType,
            int light,
            float[] tint,
            Runnable animationApplier) {
        // A null model or render type submits nothing, so the animation step does not run either.
        if (model == null || renderType == null) {
            return;
        }
        collector.submitCustomGeometry(matrices, renderType, (pose, consumer) -> {
            if (animationApplier != null) {
                animationApplier.run();
            }
            PoseStack stack = new PoseStack();
            stack.last().pose().set(pose.pose());
            stack.last().normal().set(pose.normal());
            for (GeoBone root : model.roots) {
                renderPart(root, stack, consumer, light, tint);
            }
        });
    }

    /**
     * Emits a bone and then its subtree, depth first; a hidden bone hides all its descendants.
     * Transforms run in this order: offset, move to pivot, rotate, scale, move back. Rotation and
     * scale therefore act about the pivot, and children inherit the whole transform because they
     * are drawn before popPose.
     */
    private void renderPart(
            GeoBone part,
            PoseStack matrices,
            VertexConsumer consumer,
            int light,
            float[] tint) {

        if (part.isHidden()) {
            return;
        }

        matrices.pushPose();

        GeoTransforms.translatePartOffset(part, matrices);
        GeoTransforms.translatePartPivot(part, matrices);
        GeoTransforms.rotatePart(part, matrices);
        GeoTransforms.scalePart(part, matrices);
        GeoTransforms.translatePartPivotBack(part, matrices);

        for (GeoCube cube : part.cubes) {
            renderCube(cube, matrices, consumer, light, tint);
        }

        for (GeoBone child : part.children) {
            renderPart(child, matrices, consumer, light, tint);
        }

        matrices.popPose();
    }

    /**
     * Applies the cube's own rotation about its pivot, nested inside the bone transform. Each
     * non-null face then emits its corners in stored order, with the shared tint, the given light
     * and no overlay.
     */
    private void renderCube(GeoCube cube, PoseStack matrices, VertexConsumer consumer, int light, float[] tint) {

        matrices.pushPose();

        GeoTransforms.translateCubePivot(cube, matrices);
        GeoTransforms.rotateCube(cube, matrices);
        GeoTransforms.translateCubePivotBack(cube, matrices);

        PoseStack.Pose pose = matrices.last();
        Matrix4f matrix = pose.pose();

        for (GeoFace face : cube.faces) {

            if (face == null) {
                continue;
            }

            float nx = face.normal.getX();
            float ny = face.normal.getY();
            float nz = face.normal.getZ();

            float sx = cube.size.getX();
            float sy = cube.size.getY();
            float sz = cube.size.getZ();

            // Flat cubes: keep the normal on a zero-thickness axis pointing positive
            if ((sy == 0 || sz == 0) && nx < 0) nx = -nx;
            // Worked case: for size (4, 0, 2), sy is 0, so a face normal of (-1, 0, 0) becomes (1,
            // 0, 0) and (0, 0, -1) becomes (0, 0, 1), while (0, -1, 0) stays unchanged.
            if ((sx == 0 || sz == 0) && ny < 0) ny = -ny;
            if ((sx == 0 || sy == 0) && nz < 0) nz = -nz;

            // Positions pass through the current pose matrix, and the normal goes through the
            // pose's normal matrix in setNormal.
            for (GeoVertex vertex : face.corners) {
                consumer.addVertex(
                                matrix,
                                vertex.position.getX(),
                                vertex.position.getY(),
                                vertex.position.getZ())
                        .setColor(tint[0], tint[1], tint[2], tint[3])
                        .setUv(vertex.u, vertex.v)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(pose, nx, ny, nz);
            }
        }

        matrices.popPose();
    }

    /**
     * Loads on first use and takes the base-pose snapshot right away, before any animation has
     * run, so the snapshot holds the model's values as loaded.
     */
    private GeoModel getDefinition(Cosmetic cosmetic) {
        int id = cosmetic.getId();
        if (definitions.containsKey(id)) {
            return definitions.get(id);
        }

        GeoModel definition = loader.load(cosmetic);
        if (definition != null) {
            definitions.put(id, definition);
            snapshotBasePose(id, definition);
        }

        return definition;
    }

    /**
     * Builds a new map and replaces any earlier snapshot for this id.
     */
    private void snapshotBasePose(int id, GeoModel definition) {
        Map<String, float[]> poses = new HashMap<>();
        for (GeoBone root : definition.roots) {
            snapshotPart(root, poses);
        }
        basePoses.put(id, poses);
    }

    private void snapshotPart(GeoBone part, Map<String, float[]> poses) {
        poses.put(
                part.name,
                new float[] {
                    part.getRotX(),
                    part.getRotY(),
                    part.getRotZ(),
                    part.getOffsetX(),
                    part.getOffsetY(),
                    part.getOffsetZ(),
                    part.getScaleX(),
                    part.getScaleY(),
                    part.getScaleZ()
                });
        for (GeoBone child : part.children) {
            snapshotPart(child, poses);
        }
    }

    /**
     * Resolves in this order: cached success, known failure, then compile. A missing JSON, a null
     * compile result and any exception thrown while compiling all mark the id failed, so it is
     * never compiled again.
     */
    private CompiledAnimation getAnimation(Cosmetic cosmetic) {
        int id = cosmetic.getId();
        if (animations.containsKey(id)) {
            return animations.get(id);
        }
        if (failedAnimations.contains(id)) {
            return null;
        }

        JsonObject json = cosmetic.getAnimation();
        if (json == null) {
            failedAnimations.add(id);
            return null;
        }

        try {
            CompiledAnimation animation = compileAnimation(json);
            if (animation != null) {
                animations.put(id, animation);
            } else {
                failedAnimations.add(id);
            }
            return animation;
        } catch (Exception ignored) {
            failedAnimations.add(id);
            return null;
        }
    }

    /**
     * Accepts two shapes. An object with a "procedural" key names a built-in animator, and its
     * other keys are ignored. Otherwise the first entry is a named animation with optional "loop"
     * (default false), "animation_length" (default 1 second) and per-bone rotation, position and
     * scale keyframes. An empty object gives an unnamed result with no bones and length 0.
     */
    private CompiledAnimation compileAnimation(JsonObject root) {
        if (root.has("procedural")) {
            CompiledAnimation animation = new CompiledAnimation();
            animation.name = root.get("procedural").getAsString();
            animation.procedural = true;
            return animation;
        }

        CompiledAnimation result = new CompiledAnimation();
        // Only the first animation entry is used
        for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
            // A value that is not an object throws here, and getAnimation turns that into a failed
            // id.
            JsonObject node = entry.getValue().getAsJsonObject();
            result.name = entry.getKey();
            result.loop = node.has("loop") && node.get("loop").getAsBoolean();
            result.length = node.has("animation_length")
                    ? node.get("animation_length").getAsFloat()
                    : 1f;

            if (node.has("bones")) {
                JsonObject bones = node.getAsJsonObject("bones");
                for (Map.Entry<String, JsonElement> boneEntry : bones.entrySet()) {
                    JsonObject boneNode = boneEntry.getValue().getAsJsonObject();
                    BonePose pose = new BonePose();

                    if (boneNode.has("rotation")) {
                        pose.rotation = parseKeyframes(boneNode.get("rotation"));
                    }
                    if (boneNode.has("position")) {
                        pose.position = parseKeyframes(boneNode.get("position"));
                    }
                    if (boneNode.has("scale")) {
                        pose.scale = parseKeyframes(boneNode.get("scale"));
                    }

                    result.bones.put(boneEntry.getKey(), pose);
                }
            }
            break;
        }

        return result;
    }

    /**
     * A bare [x, y, z] array becomes one keyframe at time 0. An object is read as time in seconds
     * mapped to either an array or an object with a "post" array. For example, {"0": [0,0,0],
     * "0.5": {"post": [10,0,0]}} gives frames at 0 and 0.5. Keys that are not numbers, and
     * keyframe objects without "post", are skipped. Any other value gives an empty map, which
     * means the channel is not animated.
     */
    private Map<Float, float[]> parseKeyframes(JsonElement value) {
        Map<Float, float[]> frames = new HashMap<>();

        if (value.isJsonArray()) {
            frames.put(0f, readTriple(value.getAsJsonArray()));
            return frames;
        }

        if (value.isJsonObject()) {
            JsonObject object = value.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                try {
                    float time = Float.parseFloat(entry.getKey());
                    JsonElement v = entry.getValue();

                    if (v.isJsonObject()) {
                        JsonObject keyframe = v.getAsJsonObject();
                        if (keyframe.has("post")) {
                            frames.put(
                                    time,
                                    readTriple(
                                            keyframe.getAsJsonArray("post")));
                        }
                    } else if (v.isJsonArray()) {
                        frames.put(time, readTriple(v.getAsJsonArray()));
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }

        return frames;
    }

    /**
     * Extra elements are ignored. Fewer than three throws, which is not caught in parseKeyframes
     * and so marks the whole animation failed.
     */
    private float[] readTriple(JsonArray array) {
        return new float[] {
            array.get(0).getAsFloat(),
            array.get(1).getAsFloat(),
            array.get(2).getAsFloat()
        };
    }

    /**
     * Resets the bones to the snapshot, then hands them to the animator chosen by name. An unknown
     * name leaves the base pose. Nothing is reset when no snapshot exists.
     */
    private void applyProceduralAnimation(
            GeoModel definition,
            CompiledAnimation animation,
            int id,
            AbstractClientPlayer player) {
        Map<String, float[]> bases = basePoses.get(id);
        if (bases == null) {
            return;
        }

        for (GeoBone root : definition.roots) {
            resetPart(root, bases);
        }

        if ("dragon_wings".equals(animation.name)) {
            ElytraWingAnimator.getInstance().apply(definition, bases, player);
        } else if ("angel_wings".equals(animation.name)) {
            AngelWingAnimator.getInstance().apply(definition, bases, player);
        } else if ("demon_wings".equals(animation.name)) {
            DemonWingAnimator.getInstance().apply(definition, bases, player);
        }
    }

    private void applyAnimation(GeoModel definition, CompiledAnimation animation, int id) {
        Map<String, float[]> bases = basePoses.get(id);
        if (bases == null) {
            return;
        }

        // The first call for an id stores the current time, so the animation clock starts at its
        // first rendered frame.
        long start = animationStart.computeIfAbsent(id, k -> System.currentTimeMillis());
        float seconds = (System.currentTimeMillis() - start) / 1000f;
        float time;

        // Examples with length 2: a non-looping animation at 3.5 s plays time 2, and a looping one
        // plays 1.5. A looping animation with length 0 or less clamps instead, since float modulo
        // by zero gives NaN.
        if (!animation.loop) {
            time = Math.min(seconds, animation.length);
        } else if (animation.length > 0) {
            time = seconds % animation.length;
        } else {
            time = Math.min(seconds, animation.length);
        }

        // Resetting first makes this frame's offsets add to the snapshot, not to the previous
        // frame's result.
        for (GeoBone root : definition.roots) {
            resetPart(root, bases);
        }

        for (Map.Entry<String, BonePose> entry : animation.bones.entrySet()) {
            // Animated bone names with no matching part in the model are skipped.
            GeoBone part = definition.findPart(entry.getKey()).orElse(null);
            if (part == null) {
                continue;
            }

            BonePose pose = entry.getValue();
            float[] base = bases.get(entry.getKey());
            if (base == null) {
                // An identity pose: zero rotation and offset, scale 1.
                base = new float[] {0, 0, 0, 0, 0, 0, 1, 1, 1};
            }

            // Rotation keyframes are in degrees. X and Y are negated and Z is not; each is
            // converted to radians and added to the base. For example, (90, 0, 0) on a base of 0
            // sets rotX to -π/2.
            if (!pose.rotation.isEmpty()) {
                float[] rotation = interpolate(pose.rotation, time);
                part.setRotX(base[0] + (float) Math.toRadians(-rotation[0]));
                part.setRotY(base[1] + (float) Math.toRadians(-rotation[1]));
                part.setRotZ(base[2] + (float) Math.toRadians(rotation[2]));
            }

            // Positions are added to the base offset. Scale multiplies the base, so a keyframe of
            // (2, 2, 2) doubles each base scale.
            if (!pose.position.isEmpty()) {
                float[] position = interpolate(pose.position, time);
                part.setOffsetX(base[3] + position[0]);
                part.setOffsetY(base[4] + position[1]);
                part.setOffsetZ(base[5] + position[2]);
            }

            if (!pose.scale.isEmpty()) {
                float[] scale = interpolate(pose.scale, time);
                part.setScaleX(base[6] * scale[0]);
                part.setScaleY(base[7] * scale[1]);
                part.setScaleZ(base[8] * scale[2]);
            }
        }
    }

    /**
     * Bones with no snapshot entry keep their current values, but their children are still reset.
     */
    private void resetPart(GeoBone part, Map<String, float[]> bases) {
        float[] base = bases.get(part.name);
        if (base != null) {
            part.setRotX(base[0]);
            part.setRotY(base[1]);
            part.setRotZ(base[2]);
            part.setOffsetX(base[3]);
            part.setOffsetY(base[4]);
            part.setOffsetZ(base[5]);
            part.setScaleX(base[6]);
            part.setScaleY(base[7]);
            part.setScaleZ(base[8]);
        }
        for (GeoBone child : part.children) {
            resetPart(child, bases);
        }
    }

    /**
     * Linear blend between the nearest keyframe at or before the time and the nearest at or after
     * it. Before the first frame it returns the first frame's value, and past the last it returns
     * the last. Example: frames 0→(0,0,0) and 1→(10,0,0) at time 0.25 give factor 0.25 and
     * (2.5,0,0). The result may be the stored keyframe array itself, so callers must not modify
     * it.
     */
    private float[] interpolate(Map<Float, float[]> keyframes, float time) {
        if (keyframes.isEmpty()) {
            return new float[] {0, 0, 0};
        }

        Float before = null;
        Float after = null;
        float[] beforeValue = null;
        float[] afterValue = null;

        for (Map.Entry<Float, float[]> frame : keyframes.entrySet()) {
            float frameTime = frame.getKey();
            if (frameTime <= time && (before == null || frameTime > before)) {
                before = frameTime;
                beforeValue = frame.getValue();
            }
            if (frameTime >= time && (after == null || frameTime < after)) {
                after = frameTime;
                afterValue = frame.getValue();
            }
        }

        if (beforeValue == null && afterValue == null) {
            return new float[] {0, 0, 0};
        }
        if (beforeValue == null) {
            return afterValue;
        }
        // An exact hit on a keyframe makes before equal after; returning here skips a division by
        // zero.
        if (afterValue == null || before.equals(after)) {
            return beforeValue;
        }

        float factor = (time - before) / (after - before);
        return new float[] {
            beforeValue[0] + factor * (afterValue[0] - beforeValue[0]),
            beforeValue[1] + factor * (afterValue[1] - beforeValue[1]),
            beforeValue[2] + factor * (afterValue[2] - beforeValue[2])
        };
    }

    /**
     * name holds either the procedural animator name or the animation's key. length is in seconds,
     * and bones are keyed by bone name.
     */
    private static class CompiledAnimation {
        String name;
        boolean procedural;
        boolean loop;
        float length;
        Map<String, BonePose> bones = new HashMap<>();
    }

    /**
     * Each map goes from keyframe time in seconds to x, y, z. An empty map means that channel is
     * left at the base pose.
     */
    private static class BonePose {
        Map<Float, float[]> rotation = new HashMap<>();
        Map<Float, float[]> position = new HashMap<>();
        Map<Float, float[]> scale = new HashMap<>();
    }
}
