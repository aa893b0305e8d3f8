// Stand-in for the host's net.minecraft.client.renderer.rendertype.TextureTransform: only what the mod calls (see README).
package net.minecraft.client.renderer.rendertype;

import java.util.function.Supplier;

import org.joml.Matrix4f;

/** A named texture-matrix supplier applied while a render type draws. */
public record TextureTransform(String name, Supplier<Matrix4f> matrix) {
}
