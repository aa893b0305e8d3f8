/*
 * Flattens a model's part hierarchy once and replays each part's pose into a per-part matrix on
 * request. of builds the tree on first use and stores it on the model through the ModelTreeAccess
 * mixin, so later calls return the same instance with the same shared matrices. A caller runs
 * updateTransforms with a root matrix, then reads isDrawn, matrix and bound per index, and those
 * reads reflect only the latest update.
 */
package evo.render.chams;

import evo.mixin.ModelPartAccessor;
import evo.access.ModelTreeAccess;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;

/**
 * Indexed view of a model part tree with per-part transforms and local-space bounds.
 *
 * <p>The tree is flattened once into dense arrays in parent-before-child order. A hidden part hides
 * its whole subtree, and each part's matrix composes its parent's matrix with its own pose. Every
 * part that owns geometry also records a local-space bound covering all of its cubes.</p>
 */
public final class ModelTree {

    /** Per-part bound stride: min (x, y, z) followed by max (x, y, z) in part-local model units. */
    static final int BOUNDS_STRIDE = 6;

    /**
     * Stored as the root's parent; every other part's parent index is smaller than its own.
     */
    private static final int NO_PARENT = -1;
    /**
     * Part offsets are scaled by 1/16 before translating, so an x of 8 moves by 0.5.
     */
    private static final float MODEL_UNIT_SCALE = 1F / 16F;
    /**
     * Exact comparisons let parts with zero rotation or unit scale skip that matrix step.
     */
    private static final float NO_ROTATION = 0F;
    private static final float NO_SCALE = 1F;

    /**
     * Parallel arrays indexed by flattened position; only matrices and culled change after
     * construction.
     */
    private final ModelPart[] parts;
    private final int[] parents;
    private final boolean[] geometry;
    /**
     * Parts without geometry keep zeros here, and isDrawn rejects them through geometry.
     */
    private final float[] bounds;
    private final Matrix4f[] matrices;
    /**
     * True when the part or any ancestor was hidden at the last updateTransforms.
     */
    private final boolean[] culled;

    private ModelTree(final ModelPart[] parts,
                      final int[] parents,
                      final boolean[] geometry,
                      final float[] bounds) {
        this.parts = parts;
        this.parents = parents;
        this.geometry = geometry;
        this.bounds = bounds;
        this.matrices = new Matrix4f[parts.length];
        this.culled = new boolean[parts.length];
        for (int i = 0; i < parts.length; i++) {
            this.matrices[i] = new Matrix4f();
        }
    }

    public static ModelTree of(final Model<?> model) {
        // Cached on the model instance, so the walk and vertex measurement run once per model.
        ModelTree tree = ((ModelTreeAccess) model).evo$getModelTree();
        if (tree == null) {
            tree = build(model.root());
            ((ModelTreeAccess) model).evo$setModelTree(tree);
        }
        return tree;
    }

    private static ModelTree build(final ModelPart root) {
        final List<ModelPart> flat = new ArrayList<>();
        final List<Integer> parentIndices = new ArrayList<>();
        collect(root, NO_PARENT, flat, parentIndices);

        final int count = flat.size();
        final ModelPart[] parts = flat.toArray(new ModelPart[0]);
        final int[] parents = new int[count];
        final boolean[] geometry = new boolean[count];
        // Example: 5 parts give 30 floats, and part 2's bound fills 12 through 17.
        final float[] bounds = new float[count * BOUNDS_STRIDE];
        for (int i = 0; i < count; i++) {
            parents[i] = parentIndices.get(i);
            geometry[i] = measure(parts[i], bounds, i * BOUNDS_STRIDE);
        }
        return new ModelTree(parts, parents, geometry, bounds);
    }

    /**
     * Flattens the tree depth-first: a part is appended before its children, so every parent index
     * precedes its subtree and a single forward pass can propagate visibility and transforms.
     */
    private static void collect(final ModelPart part,
                                final int parentIndex,
                                final List<ModelPart> parts,
                                final List<Integer> parents) {
        // Read before appending, so it is the index this part gets and the parent index its
        // children record.
        final int index = parts.size();
        parts.add(part);
        parents.add(parentIndex);
        for (final ModelPart child : ((ModelPartAccessor) (Object) part).evo$getChildren().values()) {
            collect(child, index, parts, parents);
        }
    }

    /**
     * Writes the part's cube bounds into {@code bounds} at {@code offset} in local model units and
     * reports whether the part owns any geometry.
     */
    private static boolean measure(final ModelPart part, final float[] bounds, final int offset) {
        // Inverted extremes let the first vertex set both ends; -MAX_VALUE is used because
        // Float.MIN_VALUE is positive.
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        boolean any = false;
        for (final ModelPart.Cube cube : ((ModelPartAccessor) (Object) part).evo$getCubes()) {
            for (final ModelPart.Polygon polygon : cube.polygons) {
                for (final ModelPart.Vertex vertex : polygon.vertices()) {
                    // No part pose is applied here, so the bound is in the space that this part's
                    // matrix maps from.
                    final float x = vertex.worldX();
                    final float y = vertex.worldY();
                    final float z = vertex.worldZ();
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    if (y > maxY) maxY = y;
                    if (z < minZ) minZ = z;
                    if (z > maxZ) maxZ = z;
                    any = true;
                }
            }
        }
        // A part with no vertices leaves its slot unwritten and reports no geometry.
        if (!any) {
            return false;
        }
        bounds[offset] = minX;
        bounds[offset + 1] = minY;
        bounds[offset + 2] = minZ;
        bounds[offset + 3] = maxX;
        bounds[offset + 4] = maxY;
        bounds[offset + 5] = maxZ;
        return true;
    }

    public int size() {
        return this.parts.length;
    }

    /** Refreshes hierarchical visibility and per-part transforms, mirroring the nested render walk. */
    public void updateTransforms(final Matrix4f root) {
        // One forward pass suffices because collect placed parents first, so a parent's culled
        // flag and matrix are already current.
        for (int i = 0; i < this.parts.length; i++) {
            final ModelPart part = this.parts[i];
            final int parentIndex = this.parents[i];
            final boolean visible = part.visible
                && (parentIndex == NO_PARENT || !this.culled[parentIndex]);
            this.culled[i] = !visible;
            // Culled parts keep stale matrices; read matrix only where isDrawn is true.
            if (!visible) {
                continue;
            }

            final Matrix4f matrix = this.matrices[i];
            // Starts from a copy of the parent or root matrix, then appends translate, rotate and
            // scale, so vertices are scaled first and offset last.
            matrix.set(parentIndex == NO_PARENT ? root : this.matrices[parentIndex]);
            matrix.translate(
                part.x * MODEL_UNIT_SCALE,
                part.y * MODEL_UNIT_SCALE,
                part.z * MODEL_UNIT_SCALE
            );
            if (part.xRot != NO_ROTATION || part.yRot != NO_ROTATION || part.zRot != NO_ROTATION) {
                // rotateZYX appends Z, then Y, then X, so vertices are turned about X first.
                matrix.rotateZYX(part.zRot, part.yRot, part.xRot);
            }
            if (part.xScale != NO_SCALE || part.yScale != NO_SCALE || part.zScale != NO_SCALE) {
                matrix.scale(part.xScale, part.yScale, part.zScale);
            }
        }
    }

    public boolean isDrawn(final int index) {
        // skipDraw is checked only on this part, unlike visible, so children of a skipped part can
        // still be drawn.
        return this.geometry[index] && !this.culled[index] && !this.parts[index].skipDraw;
    }

    public Matrix4f matrix(final int index) {
        return this.matrices[index];
    }

    public float bound(final int index, final int coordinate) {
        // coordinate 0 to 2 reads min x, y, z and 3 to 5 reads max x, y, z.
        return this.bounds[index * BOUNDS_STRIDE + coordinate];
    }

}
