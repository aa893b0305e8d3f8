/*
 * Keeps two marked block corners in one shared instance and turns them into the box measurements a
 * showcase is fitted to. Corners are stored through immutable(), so the stored value is
 * independent of any mutable position passed in.
 */
package evo.systems.showcase;

import lombok.Getter;

import net.minecraft.core.BlockPos;

/** The player-marked corners of the subject a showcase circles — two picked blocks. */
public final class SelectionBox {
    public static final SelectionBox INSTANCE = new SelectionBox();

    private static final double BLOCK_CENTER = 0.5;

    @Getter private BlockPos first, second;

    private SelectionBox() {
    }

    public void setFirst(final BlockPos pos) {
        this.first = pos == null ? null : pos.immutable();
    }

    public void setSecond(final BlockPos pos) {
        this.second = pos == null ? null : pos.immutable();
    }

    public void clear() {
        this.first = null;
        this.second = null;
    }

    public boolean isComplete() {
        return first != null && second != null;
    }

    /**
     * The min and max accessors read both corners without a null check, so call them only once
     * isComplete is true.
     */
    public int minX() { return Math.min(first.getX(), second.getX()); }
    public int minY() { return Math.min(first.getY(), second.getY()); }
    public int minZ() { return Math.min(first.getZ(), second.getZ()); }
    public int maxX() { return Math.max(first.getX(), second.getX()); }
    public int maxY() { return Math.max(first.getY(), second.getY()); }
    public int maxZ() { return Math.max(first.getZ(), second.getZ()); }

    public int volume() {
        // Counts blocks inclusively: corners (0,0,0) and (3,1,5) give 4 by 2 by 6, so 48.
        return (maxX() - minX() + 1) * (maxY() - minY() + 1) * (maxZ() - minZ() + 1);
    }

    /** The marked subject's measurements, or null until two corners exist. */
    public SubjectBounds subject() {
        if (!isComplete()) return null;
        final double spanX = maxX() - minX() + 1;
        final double spanY = maxY() - minY() + 1;
        final double spanZ = maxZ() - minZ() + 1;
        // The centre is the min corner plus half the inclusive span, so the same corners give
        // centre (2,1,3); half-spans are passed in X, Z, Y order, here 2, 3, 1.
        return new SubjectBounds(minX() + spanX * 0.5, minY() + spanY * 0.5, minZ() + spanZ * 0.5,
                spanX * 0.5, spanZ * 0.5, spanY * 0.5, volume());
    }
}
