/*
 * Describes one photo frame attached to a block face, and converts it to and from the compact JSON
 * the frame store saves. The compact constructor snaps roll and clamps size, so every instance
 * holds normalized values, whether it was built directly or parsed by fromJson. Position helpers
 * derive the frame's world-space centre on the face plane and a packed chunk key from the anchor.
 * isExpired treats an expiry of zero as permanent. The key comes from GraffitiTag.faceKey, so a
 * face holds at most one frame in a map keyed by it.
 */
package evo.systems.photo;

import com.google.gson.JsonObject;

import evo.systems.graffiti.GraffitiTag;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * One photo on one face of a block.
 *
 * <p>Keyed by the same face identity the graffiti system uses, so at most one
 * frame sits on a face. It also carries placement controls - roll, size and
 * lifetime.</p>
 *
 * @param key       the face key the frame is stored under
 * @param dimension the dimension id the frame is in
 * @param anchor    the block the frame is attached to
 * @param face      the attached face
 * @param roll      the in-plane rotation, snapped by {@link GraffitiTag#snapRoll(float)}
 * @param size      the drawn size in blocks (0.4..2.0)
 * @param photoId   the photo shown in the frame
 * @param owner     the identity of the player who placed the frame
 * @param placedAt  epoch millis the frame was made
 * @param expiresAt epoch millis the frame comes down, or {@code 0} for never
 */
public record PhotoFrame(
        String key,
        String dimension,
        BlockPos anchor,
        Direction face,
        float roll,
        float size,
        String photoId,
        String owner,
        long placedAt,
        long expiresAt
) {
    /** Smallest drawn size, in blocks. */
    public static final float MIN_SIZE = 0.4F;

    /** Largest drawn size, in blocks. */
    public static final float MAX_SIZE = 2.0F;

    /** Default drawn size, in blocks, also used for a non-finite request. */
    public static final float DEFAULT_SIZE = 0.9F;

    /** Offset from a block corner to its centre. */
    private static final float BLOCK_CENTER = 0.5F;

    /** Chunk shift for converting a block coordinate to a chunk coordinate. */
    private static final int CHUNK_SHIFT = 4;

    /** Bit width of one packed chunk-coordinate half in {@link #chunkKey()}. */
    private static final int CHUNK_KEY_SHIFT = 32;

    /** Low-word mask keeping the z half of {@link #chunkKey()} in range. */
    private static final long CHUNK_KEY_MASK = 0xFFFFFFFFL;

    /**
     * Short JSON field names written by toJson and read back by fromJson. Renaming one makes
     * previously saved files lose that field on load.
     */
    private static final String FIELD_KEY = "k";
    private static final String FIELD_DIMENSION = "d";
    private static final String FIELD_X = "bx";
    private static final String FIELD_Y = "by";
    private static final String FIELD_Z = "bz";
    private static final String FIELD_FACE = "f";
    private static final String FIELD_ROLL = "r";
    private static final String FIELD_SIZE = "s";
    private static final String FIELD_PHOTO = "p";
    private static final String FIELD_OWNER = "o";
    private static final String FIELD_PLACED = "t";
    private static final String FIELD_EXPIRES = "e";

    /**
     * Runs for every construction path, including fromJson, so a saved roll or size outside the
     * rules is corrected on load.
     */
    public PhotoFrame {
        roll = GraffitiTag.snapRoll(roll);
        size = clampSize(size);
    }

    /**
     * Clamps a requested size into the supported range, guarding NaN as well.
     *
     * @param value the requested size in blocks
     * @return a finite size in [{@link #MIN_SIZE}, {@link #MAX_SIZE}]
     */
    public static float clampSize(float value) {
        // NaN and infinities would not clamp meaningfully, so they become DEFAULT_SIZE. For
        // example, NaN gives 0.9, 3.5 clamps to 2.0 and 0.1 clamps to 0.4.
        if (!Float.isFinite(value)) {
            return DEFAULT_SIZE;
        }
        return Mth.clamp(value, MIN_SIZE, MAX_SIZE);
    }

    /**
     * Returns the store key for a block face, the same identity graffiti uses.
     *
     * @param pos       the anchor block
     * @param direction the attached face
     * @return the key
     */
    public static String faceKey(BlockPos pos, Direction direction) {
        return GraffitiTag.faceKey(pos, direction);
    }

    /**
     * Returns the world-space x of the frame's centre, half a block out from the
     * anchor's centre along the face normal.
     */
    public double x() {
        // Example: anchor x 10 on the EAST face (step +1) gives 10 + 0.5 + 0.5 = 11.0, the plane
        // of that face. WEST (step -1) gives 10.0, and faces on the other axes leave x at the
        // block centre, 10.5.
        return anchor.getX() + BLOCK_CENTER + face.getStepX() * BLOCK_CENTER;
    }

    /** Returns the world-space y of the frame's centre. */
    public double y() {
        return anchor.getY() + BLOCK_CENTER + face.getStepY() * BLOCK_CENTER;
    }

    /** Returns the world-space z of the frame's centre. */
    public double z() {
        return anchor.getZ() + BLOCK_CENTER + face.getStepZ() * BLOCK_CENTER;
    }

    /**
     * Returns the frame's centre as a vector.
     *
     * @return the centre point of the photo
     */
    public Vec3 center() {
        return new Vec3(x(), y(), z());
    }

    /**
     * Returns a key identifying the chunk the frame's anchor sits in.
     *
     * @return a packed chunk-coordinate key
     */
    public long chunkKey() {
        // The arithmetic shift rounds toward negative infinity, so block -1 lands in chunk -1 and
        // block 33 lands in chunk 2.
        long cx = anchor.getX() >> CHUNK_SHIFT;
        long cz = anchor.getZ() >> CHUNK_SHIFT;
        // x takes the high 32 bits and z the low 32. The mask stops a negative z's sign extension
        // from overwriting x. Example: cx -1 and cz 2 pack to 0xFFFFFFFF00000002.
        return (cx << CHUNK_KEY_SHIFT) | (cz & CHUNK_KEY_MASK);
    }

    /**
     * Checks whether the frame has come down by the given time.
     *
     * @param now the current epoch millis
     * @return true when the frame is expired
     */
    public boolean isExpired(long now) {
        // Zero means never. Otherwise the frame counts as expired from the exact millisecond
        // expiresAt onward, since the comparison is inclusive.
        return expiresAt > 0 && expiresAt <= now;
    }

    /**
     * Serializes the frame to its local-store JSON form.
     *
     * @return the JSON object
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty(FIELD_KEY, key);
        json.addProperty(FIELD_DIMENSION, dimension);
        // The anchor is stored as three integer coordinates and the face by its name, which
        // fromJson turns back into a Direction with Direction.byName.
        json.addProperty(FIELD_X, anchor.getX());
        json.addProperty(FIELD_Y, anchor.getY());
        json.addProperty(FIELD_Z, anchor.getZ());
        json.addProperty(FIELD_FACE, face.getName());
        json.addProperty(FIELD_ROLL, roll);
        json.addProperty(FIELD_SIZE, size);
        json.addProperty(FIELD_PHOTO, photoId);
        json.addProperty(FIELD_OWNER, owner);
        json.addProperty(FIELD_PLACED, placedAt);
        json.addProperty(FIELD_EXPIRES, expiresAt);
        return json;
    }

    /**
     * Parses a frame back from its JSON form, or {@code null} if it is unusable.
     *
     * @param json the frame JSON object
     * @return the parsed frame, or {@code null}
     */
    public static PhotoFrame fromJson(JsonObject json) {
        // Only x, face and photo id are checked up front; the other fields fall back to defaults
        // below.
        if (json == null || !json.has(FIELD_X) || !json.has(FIELD_FACE) || !json.has(FIELD_PHOTO)) {
            return null;
        }
        // byName gives null for a name that matches no direction, which rejects the entry instead
        // of placing it on a guessed face.
        Direction face = Direction.byName(json.get(FIELD_FACE).getAsString());
        if (face == null) {
            return null;
        }
        BlockPos anchor = new BlockPos(json.get(FIELD_X).getAsInt(),
                json.get(FIELD_Y).getAsInt(), json.get(FIELD_Z).getAsInt());
        // A missing key is rebuilt from anchor and face, giving the same identity the store would
        // use for a fresh frame on that face.
        String key = json.has(FIELD_KEY) ? json.get(FIELD_KEY).getAsString() : faceKey(anchor, face);
        return new PhotoFrame(key,
                json.has(FIELD_DIMENSION) ? json.get(FIELD_DIMENSION).getAsString() : "",
                anchor,
                face,
                json.has(FIELD_ROLL) ? json.get(FIELD_ROLL).getAsFloat() : 0F,
                json.has(FIELD_SIZE) ? json.get(FIELD_SIZE).getAsFloat() : DEFAULT_SIZE,
                json.get(FIELD_PHOTO).getAsString(),
                json.has(FIELD_OWNER) ? json.get(FIELD_OWNER).getAsString() : "",
                json.has(FIELD_PLACED) ? json.get(FIELD_PLACED).getAsLong() : 0L,
                json.has(FIELD_EXPIRES) ? json.get(FIELD_EXPIRES).getAsLong() : 0L);
    }
}
