/*
 * A DynamicTexture whose sampler is replaced after construction by one with linear filtering and
 * clamp-to-edge addressing, so sampling at the borders does not wrap around.
 */
package evo.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import java.util.function.Supplier;

import net.minecraft.client.renderer.texture.DynamicTexture;

public final class EvoDynamicTexture extends DynamicTexture {
    public EvoDynamicTexture(Supplier<String> label, NativeImage image) {
        super(label, image);
        sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
    }
}
