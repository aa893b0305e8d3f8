/*
 * Reads the layers of an item's render state, so a caller can reach each layer's quads.
 */
package evo.mixin;

import net.minecraft.client.renderer.item.ItemStackRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ItemStackRenderState.class)
public interface ItemStackRenderStateAccessor {
    @Accessor("layers")
    ItemStackRenderState.LayerRenderState[] evo$getLayers();

    @Accessor("activeLayerCount")
    int evo$getActiveLayerCount();
}
