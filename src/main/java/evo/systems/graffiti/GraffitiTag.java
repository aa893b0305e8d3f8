/*
 * Describes one graffiti placement: the catalog design key, the dimension, the anchor block and
 * face, the roll and size, an optional owner, and when it was placed and when it expires. The
 * compact constructor snaps roll to quarter turns and clamps size, so every instance holds
 * drawable values, including those read back from JSON. faceKey and chunkKey give the keys the
 * store indexes by, and toJson and fromJson round-trip the short field names used in the per-world
 * file.
 */
package evo.systems.graffiti;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import evo.systems.security.VmRuntime;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;

/** One stamped face: where a catalog design was tagged, by whom, and when it lapses. */
public record GraffitiTag(
        String key, String dimension, BlockPos anchor, Direction face,
        float roll, float size,
        String owner, long placedAt, long expiresAt) {

    /**
     * Lifetime fromJson grants a tag saved without an expiry: 24 hours, or 86,400,000 ms.
     */
    public static final long FALLBACK_LIFETIME_MILLIS = 24L * 60L * 60L * 1000L;
    public static final float MIN_FACE_SIZE = 0.25f;
    public static final float MAX_FACE_SIZE = 1.0f;

    private static final double BLOCK_CENTER = 0.5;
    private static final int QUARTERS_PER_TURN = 4;
    /**
     * The float closest to pi / 2.
     */
    private static final float QUARTER_TURN_RADIANS = 1.5707964F;
    private static final String FACE_SEPARATOR = ":";

    private static final String FIELD_KEY = "k";
    private static final String FIELD_DIMENSION = "d";
    private static final String FIELD_ANCHOR_X = "bx";
    private static final String FIELD_ANCHOR_Y = "by";
    private static final String FIELD_ANCHOR_Z = "bz";
    private static final String FIELD_FACE = "f";
    private static final String FIELD_ROLL = "r";
    private static final String FIELD_SIZE = "s";
    private static final String FIELD_TIME = "t";
    private static final String FIELD_OWNER = "o";
    private static final String FIELD_EXPIRY = "e";

    /**
     * Runs before the fields are assigned, so the stored roll and size are always the normalised
     * values.
     */
    public GraffitiTag {
        roll = snapRoll(roll);
        size = clampSize(size);
    }

    /** Snap onto the nearest 90 degrees, so a stored tag always draws axis-aligned. */
    public static float snapRoll(float radians) {
        // For 2.356 (3pi/4), 2.356 / 1.5708 = 1.5, which rounds to 2, giving pi. For -pi/2, -1 % 4
        // stays -1 and is shifted to 3, giving 3pi/2. NaN rounds to 0.
        int quarters = Math.round(radians / QUARTER_TURN_RADIANS) % QUARTERS_PER_TURN;
        if (quarters < 0) {
            quarters += QUARTERS_PER_TURN;
        }
        return quarters * QUARTER_TURN_RADIANS;
    }

    /** Clamp a face-relative size to the supported range; non-finite sizes become the maximum. */
    public static float clampSize(float size) {
        // NaN and the infinities become the maximum; otherwise 0.1 becomes 0.25 and 2.0 becomes
        // 1.0.
        if (!Float.isFinite(size)) {
            return MAX_FACE_SIZE;
        }
        return Mth.clamp(size, MIN_FACE_SIZE, MAX_FACE_SIZE);
    }

    /** The identity of a stampable face: the anchor block and the face it sits on. */
    public static String faceKey(BlockPos anchor, Direction face) {
        // Anchor (10, 64, -3) on the north face gives "10:64:-3:north".
        return anchor.getX() + FACE_SEPARATOR
                + anchor.getY() + FACE_SEPARATOR
                + anchor.getZ() + FACE_SEPARATOR
                + face.getName();
    }

    public String faceKey() {
        return (String) VmRuntime.exec(new Object[]{this}, "VM#137",
                new String[]{"evo/systems/graffiti/GraffitiTag\0anchor\0Lnet/minecraft/core/BlockPos;",
                "evo/systems/graffiti/GraffitiTag\0face\0Lnet/minecraft/core/Direction;",
                "evo/systems/graffiti/GraffitiTag\0faceKey\0(Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/Direction;)Ljava/lang/String;"});
    }

    /** The anchor block's center, nudged half a block out along the stamped face normal. */
    public double x() {
        // Anchor x 10 on the east face, step 1, gives 10 + 0.5 + 0.5 = 11.0, the plane of the east
        // face; faces on the other axes give the block center, 10.5.
        return anchor.getX() + BLOCK_CENTER + face.getStepX() * BLOCK_CENTER;
    }

    public double y() {
        return anchor.getY() + BLOCK_CENTER + face.getStepY() * BLOCK_CENTER;
    }

    public double z() {
        return anchor.getZ() + BLOCK_CENTER + face.getStepZ() * BLOCK_CENTER;
    }

    /** Packed lookup key for the store's per-chunk index. */
    public long chunkKey() {
        return (Long) VmRuntime.exec(new Object[]{this}, "VM#138",
                new String[]{"evo/systems/graffiti/GraffitiTag\0anchor\0Lnet/minecraft/core/BlockPos;",
                "net/minecraft/core/BlockPos\0getX\0()I", "net/minecraft/core/BlockPos\0getZ\0()I"});
    }

    public boolean isExpired(long nowMillis) {
        // Inclusive: a tag whose expiresAt equals now already counts as expired.
        return nowMillis >= expiresAt;
    }

    /** An unowned tag belongs to anyone. */
    public boolean isOwnedBy(String player) {
        // A null owner matches every player, so the store's per-owner counting and removal always
        // include unowned tags.
        return owner == null || owner.equals(player);
    }

    /**
     * Roll and size are written after normalisation; the owner key is omitted when there is no
     * owner.
     */
    public JsonObject toJson() {
        JsonObject obj = new JsonObject();
        obj.addProperty(FIELD_KEY, key);
        obj.addProperty(FIELD_DIMENSION, dimension);
        obj.addProperty(FIELD_ANCHOR_X, anchor.getX());
        obj.addProperty(FIELD_ANCHOR_Y, anchor.getY());
        obj.addProperty(FIELD_ANCHOR_Z, anchor.getZ());
        obj.addProperty(FIELD_FACE, face.getName());
        obj.addProperty(FIELD_ROLL, roll);
        obj.addProperty(FIELD_SIZE, size);
        obj.addProperty(FIELD_TIME, placedAt);
        obj.addProperty(FIELD_EXPIRY, expiresAt);
        if (owner != null) {
            obj.addProperty(FIELD_OWNER, owner);
        }
        return obj;
    }

    /** Null on a missing required field or an unknown face. */
    public static GraffitiTag fromJson(JsonObject obj) {
        // Key, face, the three anchor coordinates, dimension, roll, size and time are required;
        // expiry and owner are optional. A value of the wrong JSON type makes the getAs calls
        // throw rather than return null.
        if (obj == null) {
            return null;
        }
        if (!obj.has(FIELD_KEY) || !obj.has(FIELD_FACE)
                || !obj.has(FIELD_ANCHOR_X) || !obj.has(FIELD_ANCHOR_Y) || !obj.has(FIELD_ANCHOR_Z)) {
            return null;
        }
        // Direction.byName gives null for a name it does not know, which rejects the entry.
        Direction face = Direction.byName(obj.get(FIELD_FACE).getAsString());
        if (face == null) {
            return null;
        }
        BlockPos anchor = new BlockPos(
                obj.get(FIELD_ANCHOR_X).getAsInt(),
                obj.get(FIELD_ANCHOR_Y).getAsInt(),
                obj.get(FIELD_ANCHOR_Z).getAsInt());
        JsonElement dimension = obj.get(FIELD_DIMENSION);
        JsonElement roll = obj.get(FIELD_ROLL);
        JsonElement size = obj.get(FIELD_SIZE);
        JsonElement placedAt = obj.get(FIELD_TIME);
        JsonElement expiresAt = obj.get(FIELD_EXPIRY);
        JsonElement owner = obj.get(FIELD_OWNER);
        if (dimension == null || roll == null || size == null || placedAt == null) {
            return null;
        }
        // With no stored expiry, the lifetime counts from the later of placement and now, so a tag
        // placed an hour ago and loaded now lasts another full 24 hours; a JSON null owner reads
        // as no owner.
        long placed = placedAt.getAsLong();
        return new GraffitiTag(
                obj.get(FIELD_KEY).getAsString(),
                dimension.getAsString(),
                anchor,
                face,
                roll.getAsFloat(),
                size.getAsFloat(),
                owner == null || owner.isJsonNull() ? null : owner.getAsString(),
                placed,
                expiresAt == null ? Math.max(placed, System.currentTimeMillis()) + FALLBACK_LIFETIME_MILLIS : expiresAt.getAsLong());
    }
}
