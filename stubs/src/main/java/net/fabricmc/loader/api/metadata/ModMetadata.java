// Stand-in for the host's net.fabricmc.loader.api.metadata.ModMetadata: id, name, version and icon of a mod.
package net.fabricmc.loader.api.metadata;

import java.util.Optional;

public final class ModMetadata {
    private final String id;
    private final String name;
    private final String version;
    private final String icon;

    public ModMetadata(String id, String name, String version) {
        this(id, name, version, null);
    }

    public ModMetadata(String id, String name, String version, String icon) {
        this.id = id;
        this.name = name;
        this.version = version;
        this.icon = icon;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Version getVersion() {
        return () -> version;
    }

    public Optional<String> getIconPath(int size) {
        return Optional.ofNullable(icon);
    }

    @FunctionalInterface
    public interface Version {
        String getFriendlyString();
    }
}
