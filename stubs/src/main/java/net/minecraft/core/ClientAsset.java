// Stand-in for the host's net.minecraft.core.ClientAsset: only what the mod calls (see README).
package net.minecraft.core;

import net.minecraft.resources.Identifier;

/** An asset the client loads by id. */
public class ClientAsset {
    /** An asset with a texture file. */
    public interface Texture {
        Identifier texturePath();
    }

    /** A texture that is a plain resource. */
    public record ResourceTexture(Identifier id, Identifier texturePath) implements Texture {
    }
}
