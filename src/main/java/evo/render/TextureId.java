/*
 * Wraps an Identifier, either built from a path under Evolution.id or copied field by field from a
 * given Identifier.
 */
package evo.render;

import evo.Evolution;

import net.minecraft.resources.Identifier;

public class TextureId {

    final Identifier id;

    public TextureId(final String path) {
        this.id = Evolution.id(validatePath(path));
    }

    public TextureId(final Identifier id) {
        this.id = Identifier.fromNamespaceAndPath(id.getNamespace(), id.getPath());
    }

    String validatePath(final String path) {
        // A path that is already valid is kept unchanged. Otherwise it is lowercased and every
        // invalid char is dropped, so "My Icon" becomes "myicon".
        if (Identifier.isValidPath(path))
            return path;
        final var builder = new StringBuilder();
        for (final var c : path.toLowerCase().toCharArray()) {
            if (Identifier.validPathChar(c)) {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    public Identifier getId() {
        return this.id;
    }
}
