// Stand-in for the host's net.fabricmc.loader.api.ModContainer: one loaded mod and the folder or jar it came from.
package net.fabricmc.loader.api;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

public final class ModContainer {
    private final ModMetadata metadata;
    private final Path root;

    ModContainer(ModMetadata metadata, Path root) {
        this.metadata = metadata;
        this.root = root;
    }

    public ModMetadata getMetadata() {
        return metadata;
    }

    public ModOrigin getOrigin() {
        return FabricLoader.originOf(root);
    }

    public Optional<Path> findPath(String file) {
        if (root == null) return Optional.empty();
        Path path = root.resolve(file.startsWith("/") ? file.substring(1) : file);
        return Files.exists(path) ? Optional.of(path) : Optional.empty();
    }
}
