// Stand-in for the host's net.minecraft.world.phys.shapes.VoxelShape: only what the mod calls (see README).
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/** A block-local shape made of boxes; the empty shape has none. */
public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    /** The box around every part; throws on the empty shape, which has no bounds. */
    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        return new AABB(min(Direction.Axis.X), min(Direction.Axis.Y), min(Direction.Axis.Z),
                max(Direction.Axis.X), max(Direction.Axis.Y), max(Direction.Axis.Z));
    }

    /** The lowest coordinate along the axis; positive infinity for the empty shape. */
    public double min(Direction.Axis axis) {
        double min = Double.POSITIVE_INFINITY;
        for (AABB box : boxes) min = Math.min(min, switch (axis) { case X -> box.minX; case Y -> box.minY; case Z -> box.minZ; });
        return min;
    }

    /** The highest coordinate along the axis; negative infinity for the empty shape. */
    public double max(Direction.Axis axis) {
        double max = Double.NEGATIVE_INFINITY;
        for (AABB box : boxes) max = Math.max(max, switch (axis) { case X -> box.maxX; case Y -> box.maxY; case Z -> box.maxZ; });
        return max;
    }
}
