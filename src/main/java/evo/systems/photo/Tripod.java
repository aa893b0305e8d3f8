/*
 * Holds one placed camera station as an immutable record and derives its geometry from the anchor
 * block and two angles. The compact constructor wraps yaw and clamps pitch, so every instance is
 * normalised, including those from aimedAt and fromJson. The base, head and lens positions build
 * on each other: base is the top-face centre of the anchor, the head sits HEAD_HEIGHT above it,
 * and the lens sits LENS_OFFSET along forward(). toJson and fromJson convert to and from
 * short-keyed JSON, which TripodStore uses to save one array per world.
 */
package evo.systems.photo;

import com.google.gson.JsonObject;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * A camera station on a tripod, anchored to the block it stands on.
 *
 * <p>It is keyed by the anchor block pos so only one can occupy a space —
 * adding a second onto the same block replaces the first.
 *
 * @param key       block position string, the stable identity of the station
 * @param dimension level the station stands in
 * @param anchor    block the station was placed on, also its base
 * @param yaw       body yaw, horizontal heading in degrees
 * @param pitch     head pitch in degrees, clamped to {@link #MIN_PITCH}/{@link #MAX_PITCH}
 * @param owner     account that placed the station, empty when unknown
 * @param placedAt  epoch millis the station was placed at
 * @param expiresAt epoch millis after which it may be removed, zero when unset
 */
public record Tripod(
    String key,
    String dimension,
    BlockPos anchor,
    float yaw,
    float pitch,
    String owner,
    long placedAt,
    long expiresAt
) {
    /** Height the turning head sits above the station base, metres. */
    public static final float HEAD_HEIGHT = 21f / 16f;

    /** Distance from the head pivot to the camera lens along the view axis, metres. */
    public static final float LENS_OFFSET = 0.46f;

    /** Lowest pitch the head may take. */
    public static final float MIN_PITCH = -80f;

    /** Highest pitch the head may take. */
    public static final float MAX_PITCH = 80f;

    /**
     * Offset from a block corner to its centre on the x and z axes.
     */
    private static final float BLOCK_CENTER = 0.5f;

    /**
     * An arithmetic shift by 4 divides by 16 and rounds toward negative infinity, so block x = -1
     * gives chunk -1, not 0.
     */
    private static final int CHUNK_SHIFT = 4;
    /**
     * The chunk x goes in the high 32 bits and the chunk z, masked to 32 bits, goes in the low 32
     * bits.
     */
    private static final int CHUNK_KEY_SHIFT = 32;
    private static final long CHUNK_KEY_MASK = 0xFFFFFFFFL;
    private static final String KEY_SEPARATOR = ":";
    private static final float DEGREES_TO_RADIANS = (float) (Math.PI / 180.0);

    /**
     * These short names are the on-disk keys that fromJson reads back, so renaming one stops that
     * field loading from files already written.
     */
    private static final String FIELD_KEY = "k";
    private static final String FIELD_DIMENSION = "d";
    private static final String FIELD_X = "bx";
    private static final String FIELD_Y = "by";
    private static final String FIELD_Z = "bz";
    private static final String FIELD_YAW = "ry";
    private static final String FIELD_PITCH = "rp";
    private static final String FIELD_OWNER = "o";
    private static final String FIELD_PLACED = "t";
    private static final String FIELD_EXPIRES = "e";

    /**
     * Runs for every construction, including aimedAt and fromJson. For example, yaw 270 is wrapped
     * to -90 and pitch 95 is clamped to 80.
     */
    public Tripod {
        // Clamp pitch so no record can ever hold an impossible head angle.
        pitch = clampPitch(pitch);
        // Mth.wrapDegrees brings yaw into the -180 to 180 range, so equal headings always store
        // the same value.
        yaw = Mth.wrapDegrees(yaw);
    }

    public static float clampPitch(float pitch) {
        return Mth.clamp(pitch, MIN_PITCH, MAX_PITCH);
    }

    /** Stable key for the station standing on a block. */
    public static String stationKey(BlockPos anchor) {
        // For example, BlockPos(10, 64, -3) gives "10:64:-3". TripodStore.at looks stations up by
        // this form, and fromJson falls back to it when a saved key is missing.
        return anchor.getX() + KEY_SEPARATOR + anchor.getY() + KEY_SEPARATOR + anchor.getZ();
    }

    /** Horizontal centre of the station, the anchor block's centre. */
    public double baseX() {
        return anchor.getX() + BLOCK_CENTER;
    }

    public double baseY() {
        // The station stands on top of the anchor block, so its base is the anchor's top face, one
        // block above the anchor's y.
        return anchor.getY() + 1.0;
    }

    public double baseZ() {
        return anchor.getZ() + BLOCK_CENTER;
    }

    /** World position of the turning head joint, which the neck rotates about. */
    public Vec3 headPosition() {
        // The head sits 21/16 = 1.3125 blocks above the base, straight over the block centre.
        return new Vec3(baseX(), baseY() + HEAD_HEIGHT, baseZ());
    }

    /** World position of the camera lens, pushed forward of the head. */
    public Vec3 lensPosition() {
        Vec3 head = headPosition();
        Vec3 forward = forward();
        // With yaw 0 and pitch 0, forward() is (0, 0, 1), so the lens is 0.46 blocks toward +z
        // from the head.
        return head.add(forward.x * LENS_OFFSET, forward.y * LENS_OFFSET, forward.z * LENS_OFFSET);
    }

    /** Unit view vector for the current head heading. */
    public Vec3 forward() {
        // Negating both angles makes yaw 90 give x = sin(-90°) = -1, and pitch 30 give y =
        // sin(-30°) = -0.5, so a positive pitch looks down. The result has unit length because the
        // horizontal part is scaled by cos(pitch).
        float yawRad = -yaw * DEGREES_TO_RADIANS;
        float pitchRad = -pitch * DEGREES_TO_RADIANS;
        float cosPitch = Mth.cos(pitchRad);
        return new Vec3(
            Mth.sin(yawRad) * cosPitch,
            Mth.sin(pitchRad),
            Mth.cos(yawRad) * cosPitch
        );
    }

    /** The shot this station frames, at the lens and along its heading. */
    public Viewpoint viewpoint() {
        // The position is the lens, not the head, while the angles are the already-normalised yaw
        // and pitch.
        return new Viewpoint(lensPosition(), yaw, pitch);
    }

    /** Position of the anchor's chunk packed into one key. */
    public long chunkKey() {
        // & binds tighter than |, so the mask strips the sign extension from a negative chunk z
        // before it is merged. For example, anchor x = -20, z = 35 gives chunks -2 and 2, and the
        // key (-2L << 32) | 2.
        return ((long) (anchor.getX() >> CHUNK_SHIFT)) << CHUNK_KEY_SHIFT
            | (anchor.getZ() >> CHUNK_SHIFT) & CHUNK_KEY_MASK;
    }

    /** Returns a copy re-aimed somewhere else, kept clamped and wrapped. */
    public Tripod aimedAt(float newYaw, float newPitch) {
        // Goes through the compact constructor, so the new angles are wrapped and clamped like any
        // other.
        return new Tripod(key, dimension, anchor, newYaw, newPitch, owner, placedAt, expiresAt);
    }

    /**
     * Writes all ten fields; yaw and pitch are stored after normalisation, so a round trip does
     * not change them.
     */
    public JsonObject toJson() {
        JsonObject object = new JsonObject();
        object.addProperty(FIELD_KEY, key);
        object.addProperty(FIELD_DIMENSION, dimension);
        object.addProperty(FIELD_X, anchor.getX());
        object.addProperty(FIELD_Y, anchor.getY());
        object.addProperty(FIELD_Z, anchor.getZ());
        object.addProperty(FIELD_YAW, yaw);
        object.addProperty(FIELD_PITCH, pitch);
        object.addProperty(FIELD_OWNER, owner);
        object.addProperty(FIELD_PLACED, placedAt);
        object.addProperty(FIELD_EXPIRES, expiresAt);
        return object;
    }

    public static Tripod fromJson(JsonObject object) {
        // A missing bx, or a null object, means the entry is not treated as a station; only bx is
        // checked before the three coordinates are read.
        if (object == null || !object.has(FIELD_X)) {
            return null;
        }
        BlockPos anchor = new BlockPos(
            object.get(FIELD_X).getAsInt(),
            object.get(FIELD_Y).getAsInt(),
            object.get(FIELD_Z).getAsInt()
        );
        // Missing optional fields take these defaults: the key is rebuilt from the anchor,
        // dimension and owner are empty, the angles are 0, and both times are 0. An expiresAt of 0
        // means the station never expires when TripodStore prunes.
        return new Tripod(
            object.has(FIELD_KEY) ? object.get(FIELD_KEY).getAsString() : stationKey(anchor),
            object.has(FIELD_DIMENSION) ? object.get(FIELD_DIMENSION).getAsString() : "",
            anchor,
            object.has(FIELD_YAW) ? object.get(FIELD_YAW).getAsFloat() : 0f,
            object.has(FIELD_PITCH) ? object.get(FIELD_PITCH).getAsFloat() : 0f,
            object.has(FIELD_OWNER) ? object.get(FIELD_OWNER).getAsString() : "",
            object.has(FIELD_PLACED) ? object.get(FIELD_PLACED).getAsLong() : 0L,
            object.has(FIELD_EXPIRES) ? object.get(FIELD_EXPIRES).getAsLong() : 0L
        );
    }
}
