/*
 * Lazily reads a JSON geometry model from the classpath, caches it and its dial bone in static
 * fields, and poses that bone on request. definition() must run before applyDial has any effect,
 * since only it resolves the dial. A missing or unparsable resource is remembered as null and not
 * retried.
 */
package evo.systems.cosmetic.watch;

import evo.systems.cosmetic.geo.GeoBone;
import evo.systems.cosmetic.geo.GeoModel;
import evo.systems.cosmetic.geo.GeometryParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.resources.Identifier;

/**
 * The watch's bundled geometry model, loaded lazily from
 * {@code omnitrix.geo.json}, and its textures.
 */
public final class WatchModel {
    /**
     * The leading slash makes Class.getResourceAsStream resolve from the classpath root rather
     * than this class's package.
     */
    private static final String GEOMETRY_RESOURCE = "/assets/evolution/cosmetic/watch/omnitrix.geo.json";

    public static final Identifier BASE_TEXTURE =
            Identifier.fromNamespaceAndPath("evolution", "textures/cosmetic/watch/omnitrix.png");

    /** The emissive layer drawn over {@link #BASE_TEXTURE}. */
    public static final Identifier GLOW_TEXTURE =
            Identifier.fromNamespaceAndPath("evolution", "textures/cosmetic/watch/omnitrix_glow.png");

    /** Arm-local x of the arm's axis. */
    public static final float ARM_AXIS_X = 6f;

    /** Arm-local y of the watch's horizontal centerline. */
    public static final float WATCH_CENTRE_Y = 15.25f;

    /** Arm-local z of the front face plate. */
    public static final float FACE_Z = 2.9f;

    private static final String DIAL_BONE = "dial";
    private static final String SYMBOL_BONE = "a_closed";

    private static final float DEGREES_TO_RADIANS = (float) (Math.PI / 180.0);

    /** Dial offset at full press, in pixels. */
    private static final float PRESS_DEPTH_PIXELS = -0.45f;

    private static final float SYMBOL_LIFT_PIXELS = 0.6f;

    private static GeoModel definition;
    private static GeoBone dial;
    private static boolean loaded;

    private WatchModel() {
    }

    /** The model, or {@code null} if the bundled file is missing or failed to parse. */
    public static GeoModel definition() {
        if (!loaded) {
            // Set before loading, so a failed load is not retried; later calls return the cached
            // null.
            loaded = true;
            definition = load();
            if (definition != null) {
                // A model with no part named by DIAL_BONE leaves dial null, which makes applyDial
                // a no-op.
                dial = definition.findPart(DIAL_BONE).orElse(null);
            }
        }
        return definition;
    }

    /**
     * Rotates the dial bone by {@code rotation} degrees about x and offsets it
     * by the press amount. Does nothing until the model has loaded a dial.
     */
    public static void applyDial(float rotation, float press) {
        if (dial == null) {
            return;
        }
        // Negated and converted to radians: 90 degrees becomes about -1.5708.
        dial.setRotX(-rotation * DEGREES_TO_RADIANS);
        // press scales the full depth: 1 gives -0.45, 0.5 gives -0.225, 0 gives 0.
        dial.setOffsetX(press * PRESS_DEPTH_PIXELS);
    }

    private static GeoModel load() {
        try (InputStream stream = WatchModel.class.getResourceAsStream(GEOMETRY_RESOURCE)) {
            if (stream == null) {
                return null;
            }
            return GeometryParser.parse(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception exception) {
            return null;
        }
    }
}
