/*
 * Exposes one eagerly created SpatialGuiConfig through a static field.
 */
package evo.systems.spatial;

/**
 * Holds the shared Spatial GUI configuration.
 */
public final class SpatialGui {

    public static final SpatialGuiConfig config = new SpatialGuiConfig();

    private SpatialGui() {
    }
}
