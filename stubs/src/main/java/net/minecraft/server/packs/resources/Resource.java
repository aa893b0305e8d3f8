// Stand-in for the host's net.minecraft.server.packs.resources.Resource: only what the mod calls (see README).
package net.minecraft.server.packs.resources;

public class Resource {
    private final net.minecraft.server.packs.PackResources source;
    private final IoSupplier<java.io.InputStream> streamSupplier;

    public Resource(net.minecraft.server.packs.PackResources source, IoSupplier<java.io.InputStream> streamSupplier) {
        this.source = source;
        this.streamSupplier = streamSupplier;
    }

    public net.minecraft.server.packs.PackResources source() {
        return source;
    }
}
