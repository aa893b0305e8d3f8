// Stand-in for the host's net.minecraft.resources.FileToIdConverter: only what the mod calls (see README).
package net.minecraft.resources;

/** Maps an id to a file under a folder with an extension: "ns:a/b" to "ns:folder/a/b.ext". */
public class FileToIdConverter {
    private final String prefix;
    private final String extension;

    public FileToIdConverter(String prefix, String extension) {
        this.prefix = prefix;
        this.extension = extension;
    }

    public Identifier idToFile(Identifier id) {
        return Identifier.fromNamespaceAndPath(id.getNamespace(), prefix + "/" + id.getPath() + extension);
    }
}
