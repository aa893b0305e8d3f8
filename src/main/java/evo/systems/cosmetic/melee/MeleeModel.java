/*
 * Holds one melee skin as flat per-bone arrays and builds them from parsed geometry and animation
 * JSON. bake walks the bone tree depth-first, assigns each bone an index and resolves parents by
 * name. It packs pivots and rest rotations three floats per bone, bakes each bone's faces into a
 * vertex stream and passes the index map to MeleeAnimationParser for the clips. After construction
 * the arrays are only read. Renderers query bones by index, and markBranches hides whole subtrees
 * by name.
 */
package evo.systems.cosmetic.melee;

import evo.systems.cosmetic.geo.GeoBone;
import evo.systems.cosmetic.geo.GeoCube;
import evo.systems.cosmetic.geo.GeoFace;
import evo.systems.cosmetic.geo.GeoModel;
import evo.systems.cosmetic.geo.GeoVertex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Baked melee skin model: bone hierarchy, per-bone meshes and animation clips. */
public final class MeleeModel {

    /**
     * Each vertex takes eight floats (position, UV, then normal), so one four-corner face fills 32
     * floats of a bone's mesh.
     */
    public static final int VERTEX_STRIDE = 8;
    public static final int VERTICES_PER_FACE = 4;

    static final String BONE_RIGHT_HAND = "righthand_pos";
    static final String BONE_LEFT_HAND = "lefthand_pos";
    static final String BONE_CAMERA = "camera";
    static final String BONE_VIEW_ANCHOR = "idle_view";

    /**
     * Only cube pivots are divided by this in bakeMesh; corner positions are used as they stand.
     */
    private static final float MODEL_SCALE = 16f;
    private static final int VECTOR_STRIDE = 3;

    private final String[] boneNames;
    private final int[] boneParents;
    /**
     * Packed three floats per bone: bone i uses slots 3i, 3i+1 and 3i+2, e.g. bone 2 reads 6, 7
     * and 8.
     */
    private final float[] bonePivots;
    private final float[] boneRestRotation;
    /**
     * An entry is null when its bone has no non-null faces, so callers must skip those bones.
     */
    private final float[][] boneMeshes;
    private final Map<String, Integer> boneIndex;
    private final Map<String, AnimationClip> clips;
    /**
     * Cached once in the constructor; each is -1 when the model has no bone of that name.
     */
    private final int rightHandBone;
    private final int leftHandBone;
    private final int cameraBone;
    private final int viewAnchorBone;

    private MeleeModel(
            String[] boneNames,
            int[] boneParents,
            float[] bonePivots,
            float[] boneRestRotation,
            float[][] boneMeshes,
            Map<String, Integer> boneIndex,
            Map<String, AnimationClip> clips
    ) {
        this.boneNames = boneNames;
        this.boneParents = boneParents;
        this.bonePivots = bonePivots;
        this.boneRestRotation = boneRestRotation;
        this.boneMeshes = boneMeshes;
        this.boneIndex = boneIndex;
        this.clips = clips;
        this.rightHandBone = boneIndex.getOrDefault(BONE_RIGHT_HAND, -1);
        this.leftHandBone = boneIndex.getOrDefault(BONE_LEFT_HAND, -1);
        this.cameraBone = boneIndex.getOrDefault(BONE_CAMERA, -1);
        // Without an idle_view bone the camera bone is used, which may itself be -1.
        this.viewAnchorBone = boneIndex.getOrDefault(BONE_VIEW_ANCHOR, cameraBone);
    }

    /** Number of bones in hierarchical order. */
    public int boneCount() {
        return boneNames.length;
    }

    public int parentOf(int bone) {
        // Roots give -1; otherwise the parent's index is lower than this bone's because bake
        // stores bones parent-first.
        return boneParents[bone];
    }

    public float pivotX(int bone) {
        return bonePivots[bone * VECTOR_STRIDE];
    }

    public float pivotY(int bone) {
        return bonePivots[bone * VECTOR_STRIDE + 1];
    }

    public float pivotZ(int bone) {
        return bonePivots[bone * VECTOR_STRIDE + 2];
    }

    public float restRotationX(int bone) {
        return boneRestRotation[bone * VECTOR_STRIDE];
    }

    public float restRotationY(int bone) {
        return boneRestRotation[bone * VECTOR_STRIDE + 1];
    }

    public float restRotationZ(int bone) {
        return boneRestRotation[bone * VECTOR_STRIDE + 2];
    }

    /** Baked mesh vertex data for one bone, or null when it has no faces. */
    public float[] meshOf(int bone) {
        return boneMeshes[bone];
    }

    public Map<String, Integer> getBoneIndex() {
        // Map.copyOf made this map unmodifiable, so callers can read it but not change it.
        return boneIndex;
    }

    /** Authored clip by animation name, or null when absent. */
    public AnimationClip clip(String name) {
        return clips.get(name);
    }

    /** Whether an animation name exists in this model. */
    public boolean hasClip(String name) {
        return clips.containsKey(name);
    }

    public int getRightHandBone() {
        return rightHandBone;
    }

    public int getLeftHandBone() {
        return leftHandBone;
    }

    public int getCameraBone() {
        return cameraBone;
    }

    public int getViewAnchorBone() {
        return viewAnchorBone;
    }

    public void markHidden(List<String> hiddenBones, boolean[] out) {
        // Same marking as markBranches, with the found-any result dropped.
        markBranches(hiddenBones, out);
    }

    /**
     * Fills {@code out[bone]} with whether each bone is hidden by the
     * {@code hiddenBones} list. Listing a root hides its whole branch. Returns whether any listed bone exists in
     * this model.
     */
    public boolean markBranches(List<String> hiddenBones, boolean[] out) {
        // Clearing first keeps flags from an earlier call from leaking in; out should be exactly
        // boneCount long, since each slot reads boneParents and listed indices are written
        // directly.
        Arrays.fill(out, false);
        if (hiddenBones.isEmpty()) {
            return false;
        }
        boolean any = false;
        for (String name : hiddenBones) {
            Integer idx = boneIndex.get(name);
            if (idx != null) {
                // Names not in this model are skipped without error.
                out[idx] = true;
                any = true;
            }
        }
        if (!any) {
            return false;
        }
        // One forward pass is enough because parents come before children: hiding root 0 sets
        // child 1 (parent 0), then grandchild 2 (parent 1) in the same loop.
        for (int i = 0; i < out.length; i++) {
            int p = boneParents[i];
            if (p >= 0 && out[p]) {
                out[i] = true;
            }
        }
        return true;
    }

    /** Bakes a parsed geometry plus animation definition into flat per-bone buffers. */
    static MeleeModel bake(GeoModel geo, String animationJson) {
        // Pre-order collection fixes the index order that parentOf and markBranches rely on.
        List<GeoBone> bones = new ArrayList<>();
        for (GeoBone root : geo.roots) {
            collect(root, bones);
        }
        int count = bones.size();
        String[] names = new String[count];
        int[] parents = new int[count];
        float[] pivots = new float[count * VECTOR_STRIDE];
        float[] rotations = new float[count * VECTOR_STRIDE];
        float[][] meshes = new float[count][];
        Map<String, Integer> index = new HashMap<>(count);
        // The map is filled before the main loop so parent lookups can find any bone; with
        // duplicate names the later bone overwrites the earlier entry.
        for (int i = 0; i < count; i++) {
            index.put(bones.get(i).name, i);
        }
        for (int i = 0; i < count; i++) {
            GeoBone bone = bones.get(i);
            names[i] = bone.name;
            // A parent whose name is not in the map leaves the bone as a root (-1).
            parents[i] = bone.parent == null ? -1 : index.getOrDefault(bone.parent.name, -1);
            pivots[i * VECTOR_STRIDE] = bone.pivotX;
            pivots[i * VECTOR_STRIDE + 1] = bone.pivotY;
            pivots[i * VECTOR_STRIDE + 2] = bone.pivotZ;
            rotations[i * VECTOR_STRIDE] = bone.getRotX();
            rotations[i * VECTOR_STRIDE + 1] = bone.getRotY();
            rotations[i * VECTOR_STRIDE + 2] = bone.getRotZ();
            meshes[i] = bakeMesh(bone);
        }
        // The parser gets the map before it is copied, so clip bone references use the same
        // indices as these arrays.
        Map<String, AnimationClip> clips = MeleeAnimationParser.parse(animationJson, index);
        return new MeleeModel(names, parents,
                pivots, rotations, meshes, Map.copyOf(index), clips);
    }

    /** Depth-first pre-order walk, so every parent precedes its children. */
    private static void collect(GeoBone bone, List<GeoBone> out) {
        out.add(bone);
        for (GeoBone child : bone.children) {
            collect(child, out);
        }
    }

    /** Bakes every box face into a {@code [x,y,z,u,v,nx,ny,nz]} vertex stream. */
    private static float[] bakeMesh(GeoBone bone) {
        // First pass counts non-null faces so the buffer is sized exactly: three faces give 3 × 4
        // × 8 = 96 floats.
        int faceCount = 0;
        for (GeoCube cube : bone.cubes) {
            for (GeoFace face : cube.faces) {
                if (face != null) {
                    faceCount++;
                }
            }
        }
        if (faceCount == 0) {
            return null;
        }
        float[] data = new float[faceCount * VERTICES_PER_FACE * VERTEX_STRIDE];
        Quaternionf q = new Quaternionf();
        Vector3f v = new Vector3f();
        int cursor = 0;
        for (GeoCube cube : bone.cubes) {
            // JOML post-multiplies, giving Rz·Ry·Rx, so a transformed vector turns about X first,
            // then Y, then Z; the angles are used as radians.
            q.rotationZ(cube.rotation.getZ()).rotateY(cube.rotation.getY()).rotateX(cube.rotation.getX());
            float px = cube.pivot.getX() / MODEL_SCALE;
            float py = cube.pivot.getY() / MODEL_SCALE;
            float pz = cube.pivot.getZ() / MODEL_SCALE;
            for (GeoFace face : cube.faces) {
                if (face == null) continue;
                // Normals get only the rotation, no pivot offset; their values are copied out
                // because v is reused for the corners below.
                q.transform(v.set(normalX(cube, face), normalY(cube, face), normalZ(cube, face)));
                float nx = v.x;
                float ny = v.y;
                float nz = v.z;
                for (GeoVertex corner : face.corners) {
                    // Subtracting the pivot, rotating, then adding it back turns each corner about
                    // the cube's pivot, not the origin.
                    v.set(corner.position.getX() - px, corner.position.getY() - py, corner.position.getZ() - pz);
                    q.transform(v);
                    data[cursor] = v.x + px;
                    data[cursor + 1] = v.y + py;
                    data[cursor + 2] = v.z + pz;
                    data[cursor + 3] = corner.u;
                    data[cursor + 4] = corner.v;
                    data[cursor + 5] = nx;
                    data[cursor + 6] = ny;
                    data[cursor + 7] = nz;
                    cursor += VERTEX_STRIDE;
                }
            }
        }
        return data;
    }

    /** Flat cubes get their negative normal component flipped to positive. */
    private static float normalX(GeoCube cube, GeoFace face) {
        float ne = face.normal.getX();
        return (cube.size.getY() == 0 || cube.size.getZ() == 0) && (ne < 0) ? -ne : ne;
    }

    private static float normalY(GeoCube cube, GeoFace face) {
        float ne = face.normal.getY();
        return (cube.size.getX() == 0 || cube.size.getZ() == 0) && (ne < 0) ? -ne : ne;
    }

    private static float normalZ(GeoCube cube, GeoFace face) {
        float ne = face.normal.getZ();
        return (cube.size.getX() == 0 || cube.size.getY() == 0) && (ne < 0) ? -ne : ne;
    }
}
