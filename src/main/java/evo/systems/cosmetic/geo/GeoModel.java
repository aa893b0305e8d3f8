/*
 * Holds the parsed bone trees and the texture size, and finds a bone by exact name with a
 * depth-first search over each root in list order.
 */
package evo.systems.cosmetic.geo;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class GeoModel {
    public List<GeoBone> roots = new ArrayList<>();
    public int textureWidth = 64;
    public int textureHeight = 64;

    public Optional<GeoBone> findPart(String searchName) {
        GeoBone searchResult = null;

        for (GeoBone root : roots) {
            searchResult = findPart(searchName, root);
            if (searchResult != null) {
                return Optional.of(searchResult);
            }
        }

        return Optional.empty();
    }

    /**
     * Checks the bone itself before its children, so the first match in pre-order wins; it returns
     * null when nothing matches, which the public method turns into an empty Optional.
     */
    private GeoBone findPart(String searchName, GeoBone searchingBone) {
        GeoBone bone;

        if (searchingBone.name.equals(searchName)) {
            return searchingBone;
        }

        for (GeoBone child : searchingBone.children) {
            bone = findPart(searchName, child);
            if (bone != null) {
                return bone;
            }
        }

        return null;
    }

}
