// Stand-in for the host's net.fabricmc.loader.api.metadata.ModOrigin: where a mod was loaded from.
package net.fabricmc.loader.api.metadata;

import java.nio.file.Path;
import java.util.List;

public final class ModOrigin {
    private final Path root;

    public ModOrigin(Path root) {
        this.root = root;
    }

    public Kind getKind() {
        return root == null ? Kind.UNKNOWN : Kind.PATH;
    }

    public List<Path> getPaths() {
        return root == null ? List.of() : List.of(root);
    }

    public enum Kind {
        PATH, NESTED, UNKNOWN
    }
}
