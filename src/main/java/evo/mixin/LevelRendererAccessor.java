/*
 * Exposes LevelRenderer's private sky renderer, which the custom sky draws vanilla's sun and moon
 * with.
 */
package evo.mixin;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SkyRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LevelRenderer.class)
public interface LevelRendererAccessor {
    @Accessor("skyRenderer")
    SkyRenderer evo$getSkyRenderer();
}
