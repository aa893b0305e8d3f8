/*
 * Maps a schematic's local block coordinates to world coordinates and back, for one placement
 * given by origin, rotation and mirror. The mirror flip is applied to local coordinates first, and
 * the rotation second; the toLocal methods undo the rotation first, and the mirror second, so each
 * is the exact inverse of its toWorld counterpart. The placement is immutable, and the with
 * methods build a new one. The transform method applies the same mirror-then-rotate order to block
 * states, so block facing matches the moved positions.
 */
package evo.systems.schematic;

import lombok.Getter;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

@Getter
public final class SchematicPlacement {

    private final Schematic data;
    private final BlockPos origin;
    private final Rotation rotation;
    private final Mirror mirror;

    /**
     * The footprint in world axes, which is what the max bounds use; height never changes, because
     * rotation only turns the X/Z plane.
     */
    private final int worldSizeX;
    private final int worldSizeZ;

    public SchematicPlacement(Schematic data, BlockPos origin, Rotation rotation, Mirror mirror) {
        this.data = data;
        this.origin = origin;
        this.rotation = rotation;
        this.mirror = mirror;
        // A quarter turn swaps axes, e.g. a 5x3 (X by Z) schematic rotated CLOCKWISE_90 occupies 3
        // blocks in X and 5 in Z.
        boolean swapped = rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90;
        this.worldSizeX = swapped ? data.getSizeZ() : data.getSizeX();
        this.worldSizeZ = swapped ? data.getSizeX() : data.getSizeZ();
    }

    /**
     * Each copy recomputes the world sizes in the constructor, so a changed rotation gets a
     * matching footprint.
     */
    public SchematicPlacement withOrigin(BlockPos newOrigin) {
        return new SchematicPlacement(data, newOrigin, rotation, mirror);
    }

    public SchematicPlacement withRotation(Rotation newRotation) {
        return new SchematicPlacement(data, origin, newRotation, mirror);
    }

    public SchematicPlacement withMirror(Mirror newMirror) {
        return new SchematicPlacement(data, origin, rotation, newMirror);
    }

    public int minX() { return origin.getX(); }
    public int minY() { return origin.getY(); }
    public int minZ() { return origin.getZ(); }
    /**
     * The bounds are inclusive: a footprint of width 3 at origin x=10 spans x 10 to 12.
     */
    public int maxX() { return origin.getX() + worldSizeX - 1; }
    public int maxY() { return origin.getY() + data.getSizeY() - 1; }
    public int maxZ() { return origin.getZ() + worldSizeZ - 1; }

    /**
     * FRONT_BACK reflects local X, and LEFT_RIGHT reflects local Z, each within 0 to size-1,
     * before the rotation.
     */
    public int toWorldX(int lx, int lz) {
        lx = mirror == Mirror.FRONT_BACK ? data.getSizeX() - 1 - lx : lx;
        lz = mirror == Mirror.LEFT_RIGHT ? data.getSizeZ() - 1 - lz : lz;
        // For example, with sizeZ=3 under CLOCKWISE_90, local (lx=0, lz=0) lands at origin.x+2 and
        // origin.z+0, the far X edge of the footprint.
        return origin.getX() + switch (rotation) {
            case NONE -> lx;
            case CLOCKWISE_90 -> data.getSizeZ() - 1 - lz;
            case CLOCKWISE_180 -> data.getSizeX() - 1 - lx;
            case COUNTERCLOCKWISE_90 -> lz;
        };
    }

    public int toWorldY(int ly) {
        return origin.getY() + ly;
    }

    public int toWorldZ(int lx, int lz) {
        lx = mirror == Mirror.FRONT_BACK ? data.getSizeX() - 1 - lx : lx;
        lz = mirror == Mirror.LEFT_RIGHT ? data.getSizeZ() - 1 - lz : lz;
        return origin.getZ() + switch (rotation) {
            case NONE -> lz;
            case CLOCKWISE_90 -> lx;
            case CLOCKWISE_180 -> data.getSizeZ() - 1 - lz;
            case COUNTERCLOCKWISE_90 -> data.getSizeX() - 1 - lx;
        };
    }

    /**
     * Reverses toWorldX for the same placement; coordinates outside the footprint give local
     * values outside the schematic, with no check.
     */
    public int toLocalX(int wx, int wz) {
        int dx = wx - origin.getX();
        int dz = wz - origin.getZ();
        int lx = switch (rotation) {
            case NONE -> dx;
            case CLOCKWISE_90 -> dz;
            case CLOCKWISE_180 -> data.getSizeX() - 1 - dx;
            case COUNTERCLOCKWISE_90 -> data.getSizeX() - 1 - dz;
        };
        // The mirror is undone last, because toWorldX applied it first.
        return mirror == Mirror.FRONT_BACK ? data.getSizeX() - 1 - lx : lx;
    }

    public int toLocalY(int wy) {
        return wy - origin.getY();
    }

    public int toLocalZ(int wx, int wz) {
        int dx = wx - origin.getX();
        int dz = wz - origin.getZ();
        int lz = switch (rotation) {
            case NONE -> dz;
            case CLOCKWISE_90 -> data.getSizeZ() - 1 - dx;
            case CLOCKWISE_180 -> data.getSizeZ() - 1 - dz;
            case COUNTERCLOCKWISE_90 -> dx;
        };
        return mirror == Mirror.LEFT_RIGHT ? data.getSizeZ() - 1 - lz : lz;
    }

    /**
     * The order matches the coordinate mapping: mirror, then rotate; NONE skips the call, and the
     * state is returned unchanged.
     */
    public BlockState transform(BlockState state) {
        if (mirror != Mirror.NONE) state = state.mirror(mirror);
        if (rotation != Rotation.NONE) state = state.rotate(rotation);
        return state;
    }
}
