/*
 * Turns a cosmetic's model JSON into a GeoModel, returning null when there is no JSON or anything
 * in the parse throws.
 */
package evo.systems.cosmetic;

import evo.systems.cosmetic.geo.GeoModel;
import evo.systems.cosmetic.geo.GeometryParser;

public class CosmeticModelLoader {

    public GeoModel load(Cosmetic cosmetic) {
        try {
            String json = cosmetic.getModelJson();
            return json == null ? null : GeometryParser.parse(json);
        } catch (Exception ignored) {
            return null;
        }
    }
}
