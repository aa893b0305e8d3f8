/*
 * Targets RenderLayer but adds no members or injections.
 */
package evo.mixin;

import net.minecraft.client.renderer.entity.layers.RenderLayer;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(RenderLayer.class)
public abstract class FeatureRendererMixin {

}
