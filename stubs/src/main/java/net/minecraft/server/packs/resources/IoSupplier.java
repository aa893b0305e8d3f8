// Stand-in for the host's net.minecraft.server.packs.resources.IoSupplier: only what the mod calls (see README).
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface IoSupplier<T> {
    T get() throws java.io.IOException;

    static IoSupplier<java.io.InputStream> create(java.nio.file.Path path) {
        return () -> java.nio.file.Files.newInputStream(path);
    }
}
