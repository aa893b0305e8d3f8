// Stand-in for the host's net.minecraft.server.packs.resources.ResourceManager: only what the mod calls (see README).
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

import net.minecraft.resources.Identifier;

/**
 * Opens resource files by id. The stand-in reads the loaded packs from the class path, at assets/namespace/path; each
 * mod's folder or jar is one pack when they are listed.
 */
public class ResourceManager {
    private final ClassLoader loader;

    public ResourceManager() {
        this(ResourceManager.class.getClassLoader());
    }

    public ResourceManager(ClassLoader loader) {
        this.loader = loader;
    }

    public InputStream open(Identifier id) throws IOException {
        InputStream stream = loader.getResourceAsStream("assets/" + id.getNamespace() + "/" + id.getPath());
        if (stream == null) throw new FileNotFoundException(id.toString());
        return stream;
    }

    public BufferedReader openAsReader(Identifier id) throws IOException {
        return new BufferedReader(new InputStreamReader(open(id), StandardCharsets.UTF_8));
    }

    /** The files under each mod's assets/<namespace>/<directory> whose ids pass the filter, each a resource of its mod's pack. */
    public Map<Identifier, Resource> listResources(String directory, Predicate<Identifier> filter) {
        Map<Identifier, Resource> found = new HashMap<>();
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            Path assets = mod.findPath("assets").orElse(null);
            if (assets == null) continue;
            net.minecraft.server.packs.PackResources pack = new net.minecraft.server.packs.PackResources() { };
            try (Stream<Path> namespaces = Files.list(assets)) {
                for (Path namespace : namespaces.toList()) {
                    Path root = namespace.resolve(directory);
                    if (!Files.isDirectory(root)) continue;
                    List<Path> files;
                    try (Stream<Path> walk = Files.walk(root)) {
                        files = walk.filter(Files::isRegularFile).toList();
                    }
                    for (Path file : files) {
                        Identifier id = Identifier.fromNamespaceAndPath(namespace.getFileName().toString(), directory + "/" + root.relativize(file));
                        if (filter.test(id)) found.put(id, new Resource(pack, IoSupplier.create(file)));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return found;
    }
}
