/*
 * Builds a 4x4 matrix from a 2D affine pose, handing out matrices from a small per-thread ring
 * instead of allocating new ones. A returned matrix is reused by the eighth later call on the same
 * thread, so callers must use it right away and not store it.
 */
package evo.render;

import org.joml.Matrix3x2fc;
import org.joml.Matrix4f;

// Converts a 2D affine pose into a 4x4 matrix using reusable per-thread scratch instances.
public final class MatrixScratch {
    /**
     * Must stay a power of two, because the ring index wraps with a bitmask.
     */
    private static final int SCRATCH_COUNT = 8;
    private static final int SCRATCH_MASK = SCRATCH_COUNT - 1;

    private MatrixScratch() {
    }

    /**
     * Copies the 2x2 linear part and moves the 2D translation into the fourth column. Depth and w
     * diagonals are set to 1; the other entries are not written here.
     */
    public static Matrix4f toMatrix4f(Matrix3x2fc pose) {
        Matrix4f matrix = SCRATCH.get().next();
        matrix.m00(pose.m00());
        matrix.m01(pose.m01());
        matrix.m10(pose.m10());
        matrix.m11(pose.m11());
        matrix.m30(pose.m20());
        matrix.m31(pose.m21());
        matrix.m22(1.0f);
        matrix.m33(1.0f);
        return matrix;
    }

    // A small ring of matrices per thread, so a returned matrix stays valid across a few further calls.
    private static final ThreadLocal<ScratchRing> SCRATCH = ThreadLocal.withInitial(ScratchRing::new);

    private static final class ScratchRing {
        private final Matrix4f[] matrices = new Matrix4f[SCRATCH_COUNT];
        private int cursor;

        private ScratchRing() {
            for (int i = 0; i < SCRATCH_COUNT; i++) {
                matrices[i] = new Matrix4f();
            }
        }

        private Matrix4f next() {
            Matrix4f matrix = matrices[cursor];
            // Wraps 7 back to 0 with the mask.
            cursor = (cursor + 1) & SCRATCH_MASK;
            return matrix;
        }
    }
}
