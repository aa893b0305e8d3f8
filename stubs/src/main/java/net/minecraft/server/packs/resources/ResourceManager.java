// Stand-in for the host's net.minecraft.server.packs.resources.ResourceManager: only what the mod calls (see README).
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.resources.Identifier;

/** Opens resource files by id. The stand-in reads the loaded packs from the class path, at assets/namespace/path. */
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
}
