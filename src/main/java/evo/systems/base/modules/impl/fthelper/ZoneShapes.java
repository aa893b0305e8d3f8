/*
 * Computes the axis-aligned boxes drawn for the CAGE, CUBE and WALL zones around a player
 * position, writing each as min x, y, z then max x, y, z into a caller-supplied array. boxes
 * dispatches by shape, wall picks a slab, straight wall or stepped diagonal from pitch and yaw,
 * and put stores one box and returns the next free index. Callers need an array of at least
 * MAX_BOXES * BOX_STRIDE doubles.
 */
package evo.systems.base.modules.impl.fthelper;

/**
 * Fixed geometry of the box-shaped zones: a 5x5x5 cage, a wall ahead of the aim, and a
 * 31x31x31 cube. Boxes are written to a flat array of six doubles per box, so no box
 * objects are allocated.
 */
final class ZoneShapes {

    static final int BOX_STRIDE = 6;
    /**
     * The stepped diagonal is the largest case at five boxes; a shorter array makes put throw
     * ArrayIndexOutOfBoundsException.
     */
    static final int MAX_BOXES = 5;

    // cage bounds relative to the player: a 5x5x5 cube around the feet
    private static final int[] CAGE = {-2, -1, -2, 3, 4, 3};

    // half side of the 31x31x31 cube centered on the player
    private static final int CUBE_HALF = 15;

    // wall ahead of the aim: an axis-aligned wall for straight yaw sectors, a stepped
    // diagonal of boxes for the 45-degree sectors, a flat slab for steep pitch
    private static final float SECTOR_DEGREES = 45f;
    private static final float STEEP_PITCH = 60f;
    private static final int YAW_SECTORS = 8;
    private static final int[][] WALL_STRAIGHT = {
            {-2, -1, 2, 3, 4, 4},
            {-4, -1, -2, -2, 4, 3},
            {-2, -1, -4, 3, 4, -2},
            {2, -1, -2, 4, 4, 3}};
    private static final int[][][] WALL_DIAGONAL = {
            {{-4, 0, -3, 1}, {-3, 1, -2, 2}, {-2, 2, -1, 3}, {-1, 3, 0, 4}, {0, 4, 1, 5}},
            {{0, -4, 1, -3}, {-1, -3, 0, -2}, {-2, -2, -1, -1}, {-3, -1, -2, 0}, {-4, 0, -3, 1}},
            {{4, 0, 5, 1}, {3, -1, 4, 0}, {2, -2, 3, -1}, {1, -3, 2, -2}, {0, -4, 1, -3}},
            {{0, 4, 1, 5}, {1, 3, 2, 4}, {2, 2, 3, 3}, {3, 1, 4, 2}, {4, 0, 5, 1}}};
    // vertical span of the diagonal wall relative to the player
    private static final int WALL_LOW = -1;
    private static final int WALL_HIGH = 4;

    // steep pitch: a 5x2x5 slab above the player when looking up, below when looking down
    private static final int SLAB_UP = 3;
    private static final int SLAB_DOWN = -2;
    private static final int SLAB_HALF = 2;
    private static final int SLAB_THICKNESS = 2;

    private ZoneShapes() {
    }

    static boolean isBoxShape(final SpecialItem.ZoneShape shape) {
        return shape == SpecialItem.ZoneShape.CAGE
                || shape == SpecialItem.ZoneShape.CUBE
                || shape == SpecialItem.ZoneShape.WALL;
    }

    /**
     * Writes the shape's boxes relative to a player at {@code (x, y, z)} facing {@code yaw}
     * with head {@code pitch}; non-box shapes write nothing.
     *
     * @return box count
     */
    static int boxes(final SpecialItem.ZoneShape shape, final double x, final double y, final double z,
                     final float yaw, final float pitch, final double[] out) {
        return switch (shape) {
            case CAGE -> put(out, 0, x + CAGE[0], y + CAGE[1], z + CAGE[2], x + CAGE[3], y + CAGE[4], z + CAGE[5]);
            // Spans CUBE_HALF on each side of the position plus 1 on the max side, 31 blocks per axis.
            case CUBE -> put(out, 0, x - CUBE_HALF, y - CUBE_HALF, z - CUBE_HALF,
                    x + CUBE_HALF + 1, y + CUBE_HALF + 1, z + CUBE_HALF + 1);
            case WALL -> wall(x, y, z, yaw, pitch, out);
            default -> 0;
        };
    }

    private static int wall(final double x, final double y, final double z,
                            final float yaw, final float pitch, final double[] out) {
        // A pitch at or past 60 either way replaces the wall with a slab; negative pitch, looking
        // up, puts it SLAB_UP above, otherwise SLAB_DOWN below. Bounds add 1 on the max side, so x
        // spans x - 2 to x + 3.
        if (Math.abs(pitch) >= STEEP_PITCH) {
            final int dy = pitch < 0 ? SLAB_UP : SLAB_DOWN;
            return put(out, 0, x - SLAB_HALF, y + dy, z - SLAB_HALF,
                    x + SLAB_HALF + 1, y + dy + SLAB_THICKNESS, z + SLAB_HALF + 1);
        }

        // Rounds yaw to the nearest 45-degree step and wraps into 0..7: yaw 100 gives 2, a
        // straight wall from WALL_STRAIGHT[1]; yaw -30 gives -1, wrapped to 7, a diagonal from
        // WALL_DIAGONAL[3].
        final int sector = Math.floorMod(Math.round(yaw / SECTOR_DEGREES), YAW_SECTORS);
        if (sector % 2 == 0) {
            final int[] c = WALL_STRAIGHT[sector / 2];
            return put(out, 0, x + c[0], y + c[1], z + c[2], x + c[3], y + c[4], z + c[5]);
        }

        int count = 0;
        // Each entry holds x0, z0, x1, z1 of a one-block column stretched from WALL_LOW to
        // WALL_HIGH, and count chains the write index through put.
        for (final int[] s : WALL_DIAGONAL[sector / 2]) {
            count = put(out, count, x + s[0], y + WALL_LOW, z + s[1], x + s[2], y + WALL_HIGH, z + s[3]);
        }
        return count;
    }

    private static int put(final double[] out, final int index,
                           final double x0, final double y0, final double z0,
                           final double x1, final double y1, final double z1) {
        final int o = index * BOX_STRIDE;
        out[o] = x0;
        out[o + 1] = y0;
        out[o + 2] = z0;
        out[o + 3] = x1;
        out[o + 4] = y1;
        out[o + 5] = z1;
        return index + 1;
    }
}
