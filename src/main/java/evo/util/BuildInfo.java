/*
 * The mod's build, read from its metadata: the version alone, and the label with the mod's name.
 */
package evo.util;

import net.fabricmc.loader.api.FabricLoader;

public final class BuildInfo {
    private static final String MOD_ID = "evolutiondlc";
    private static final String NAME = "Evolution";
    private static final String UNKNOWN = "unknown";

    private BuildInfo() {
    }

    public static String friendlyString() {
        return FabricLoader.getInstance().getModContainer(MOD_ID)
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse(UNKNOWN);
    }

    public static String label() {
        return NAME + " " + friendlyString();
    }
}
