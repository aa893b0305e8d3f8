/*
 * Holds one saved waypoint as an immutable record and converts it to and from a JSON object. Each
 * with-method builds a new record and normalises the changed field the same way load does: names
 * through sanitizeName, coordinates through clampCoordinate and glyphs through
 * WaypointIcon.byGlyph. save writes every field except owner, and load always sets LOCAL_OWNER, so
 * ownership never survives a save and load.
 */
package evo.systems.waypoint;

import com.google.gson.JsonObject;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * A single saved destination: position, dimension, and presentation metadata.
 * Instances are immutable; editing produces a modified copy.
 */
public record Waypoint(
        String id,
        String name,
        String dimension,
        int x,
        int y,
        int z,
        int color,
        String glyph,
        boolean shared,
        boolean visible,
        String owner,
        long createdAt
) {

    /** Owner value for waypoints the local player created themselves. */
    public static final String LOCAL_OWNER = "";

    /**
     * sanitizeName trims first and then cuts the name to this many characters.
     */
    public static final int MAX_NAME_LENGTH = 24;
    /**
     * clampCoordinate holds every axis, y included, to plus or minus this value.
     */
    public static final int COORDINATE_LIMIT = 30_000_000;

    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_DIMENSION = "dimension";
    private static final String KEY_X = "x";
    private static final String KEY_Y = "y";
    private static final String KEY_Z = "z";
    private static final String KEY_COLOR = "color";
    private static final String KEY_GLYPH = "glyph";
    private static final String KEY_SHARED = "shared";
    private static final String KEY_VISIBLE = "visible";
    private static final String KEY_CREATED = "created";

    /**
     * Added to block coordinates so that center and both distance methods measure from the middle
     * of the block.
     */
    private static final double BLOCK_CENTER = 0.5D;

    public boolean isLocal() {
        // A null owner and an empty owner both count as local; withOwner turns null into
        // LOCAL_OWNER.
        return owner == null || owner.isEmpty();
    }

    public WaypointIcon icon() {
        return WaypointIcon.byGlyph(glyph);
    }

    public BlockPos blockPosition() {
        return new BlockPos(x, y, z);
    }

    /** Centre of the waypoint's block. */
    public Vec3 center() {
        return new Vec3(x + BLOCK_CENTER, y + BLOCK_CENTER, z + BLOCK_CENTER);
    }

    public double distanceTo(Vec3 point) {
        // A point at (10, 64, 10) is 0.5 * sqrt(3), about 0.87, from a waypoint at that block,
        // because both ends are offset by half a block.
        double dx = x + BLOCK_CENTER - point.x;
        double dy = y + BLOCK_CENTER - point.y;
        double dz = z + BLOCK_CENTER - point.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public double horizontalDistanceTo(Vec3 point) {
        double dx = x + BLOCK_CENTER - point.x;
        // Ignores y, so height difference has no effect on the result.
        double dz = z + BLOCK_CENTER - point.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    public Waypoint withName(String value) {
        // The name is always passed through sanitizeName rather than stored raw.
        return new Waypoint(id, sanitizeName(value), dimension, x, y, z, color, glyph, shared, visible, owner, createdAt);
    }

    public Waypoint withColor(int value) {
        // The colour is stored exactly as given, with no masking.
        return new Waypoint(id, name, dimension, x, y, z, value, glyph, shared, visible, owner, createdAt);
    }

    public Waypoint withGlyph(String value) {
        // An unknown or empty glyph becomes the default icon's glyph, so this method only stores
        // glyphs that belong to a WaypointIcon.
        return new Waypoint(id, name, dimension, x, y, z, color, WaypointIcon.byGlyph(value).getGlyph(), shared, visible, owner, createdAt);
    }

    public Waypoint withShared(boolean value) {
        return new Waypoint(id, name, dimension, x, y, z, color, glyph, value, visible, owner, createdAt);
    }

    public Waypoint withVisible(boolean value) {
        return new Waypoint(id, name, dimension, x, y, z, color, glyph, shared, value, owner, createdAt);
    }

    public Waypoint withPosition(int newX, int newY, int newZ) {
        // Each axis is clamped on its own; (40000000, 64, -5) becomes (30000000, 64, -5).
        return new Waypoint(id, name, dimension,
                clampCoordinate(newX), clampCoordinate(newY), clampCoordinate(newZ),
                color, glyph, shared, visible, owner, createdAt);
    }

    /** Sets the owner; {@code null} marks the waypoint as local. */
    public Waypoint withOwner(String value) {
        return new Waypoint(id, name, dimension, x, y, z, color, glyph, shared, visible, value == null ? LOCAL_OWNER : value, createdAt);
    }

    /** Trims and bounds a user-supplied name to the persisted limit. */
    public static String sanitizeName(String raw) {
        // Null becomes an empty name, which load rejects.
        if (raw == null) {
            return "";
        }
        String trimmed = raw.trim();
        // "  My Base  " becomes "My Base"; a 30-character name keeps its first 24 characters.
        return trimmed.length() > MAX_NAME_LENGTH ? trimmed.substring(0, MAX_NAME_LENGTH) : trimmed;
    }

    public static int clampCoordinate(int value) {
        return Math.max(-COORDINATE_LIMIT, Math.min(COORDINATE_LIMIT, value));
    }

    /**
     * owner is not written, so the saved form only records the waypoint's content, not who shared
     * it.
     */
    public JsonObject save() {
        JsonObject object = new JsonObject();
        object.addProperty(KEY_ID, id);
        object.addProperty(KEY_NAME, name);
        object.addProperty(KEY_DIMENSION, dimension);
        object.addProperty(KEY_X, x);
        object.addProperty(KEY_Y, y);
        object.addProperty(KEY_Z, z);
        object.addProperty(KEY_COLOR, color);
        object.addProperty(KEY_GLYPH, glyph);
        object.addProperty(KEY_SHARED, shared);
        object.addProperty(KEY_VISIBLE, visible);
        object.addProperty(KEY_CREATED, createdAt);
        return object;
    }

    /** Decodes one persisted waypoint, rejecting records without a meaningful name. */
    public static Waypoint load(JsonObject object) {
        // name and dimension are required; every other key gets a default below.
        if (object == null || !object.has(KEY_NAME) || !object.has(KEY_DIMENSION)) {
            return null;
        }
        String name = sanitizeName(object.get(KEY_NAME).getAsString());
        // A name that is blank after trimming, such as "   ", rejects the whole record.
        if (name.isEmpty()) {
            return null;
        }

        // A missing id takes WaypointStore.newId(), missing coordinates become 0, a missing colour
        // takes paletteColor(0), an unknown glyph becomes the default, shared defaults to false,
        // visible to true and created to the current time.
        return new Waypoint(
                object.has(KEY_ID) ? object.get(KEY_ID).getAsString() : WaypointStore.newId(),
                name,
                object.get(KEY_DIMENSION).getAsString(),
                object.has(KEY_X) ? clampCoordinate(object.get(KEY_X).getAsInt()) : 0,
                object.has(KEY_Y) ? clampCoordinate(object.get(KEY_Y).getAsInt()) : 0,
                object.has(KEY_Z) ? clampCoordinate(object.get(KEY_Z).getAsInt()) : 0,
                object.has(KEY_COLOR) ? object.get(KEY_COLOR).getAsInt() : WaypointStore.paletteColor(0),
                object.has(KEY_GLYPH) ? WaypointIcon.byGlyph(object.get(KEY_GLYPH).getAsString()).getGlyph() : WaypointIcon.DEFAULT.getGlyph(),
                object.has(KEY_SHARED) && object.get(KEY_SHARED).getAsBoolean(),
                !object.has(KEY_VISIBLE) || object.get(KEY_VISIBLE).getAsBoolean(),
                LOCAL_OWNER,
                object.has(KEY_CREATED) ? object.get(KEY_CREATED).getAsLong() : System.currentTimeMillis()
        );
    }
}
