/*
 * Builds a texture Identifier from a string in one of three forms.
 */
package evo.render;

import evo.Evolution;

import lombok.Getter;

import net.minecraft.resources.Identifier;

public class TextureRef {

    @Getter
    private final Identifier texture;

    public TextureRef(final String path) {
        // A colon means a full identifier, and a slash means a path under Evolution.id. A bare
        // name goes under "icons/category/".
        if (path.contains(":")) {
            this.texture = Identifier.parse(path);
        } else if (path.contains("/")) {
            this.texture = Evolution.id(path);
        } else {
            this.texture = Evolution.id("icons/category/" + path);
        }
    }

}
