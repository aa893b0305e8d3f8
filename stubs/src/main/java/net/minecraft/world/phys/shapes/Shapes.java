// Stand-in for the host's net.minecraft.world.phys.shapes.Shapes: only what the mod calls (see README).
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

/** Makes and combines voxel shapes. */
public class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0.0, 0.0, 0.0, 1.0, 1.0, 1.0)));

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    /** A shape of one box; a box with no volume gives the empty shape. */
    public static VoxelShape create(AABB box) {
        return box.maxX - box.minX < 1.0E-7 || box.maxY - box.minY < 1.0E-7 || box.maxZ - box.minZ < 1.0E-7
                ? EMPTY : new VoxelShape(List.of(box));
    }

    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return create(new AABB(minX, minY, minZ, maxX, maxY, maxZ));
    }

    /** Whether ONLY_FIRST leaves any volume: some box of the first is not inside one box of the second. */
    public static boolean joinIsNotEmpty(VoxelShape first, VoxelShape second, BooleanOp op) {
        for (AABB a : first.toAabbs()) {
            boolean covered = false;
            for (AABB b : second.toAabbs()) {
                boolean overlaps = a.minX < b.maxX && a.maxX > b.minX && a.minY < b.maxY && a.maxY > b.minY && a.minZ < b.maxZ && a.maxZ > b.minZ;
                if (overlaps && b.minX <= a.minX && b.minY <= a.minY && b.minZ <= a.minZ && b.maxX >= a.maxX && b.maxY >= a.maxY && b.maxZ >= a.maxZ) covered = true;
            }
            if (!covered) return true;
        }
        return false;
    }
}
