// Stand-in for the host's net.minecraft.client.renderer.item.ItemStackRenderState: only what the mod calls (see README).
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.world.item.ItemDisplayContext;

/** An item as one frame draws it: the layers its model resolved to, each a list of quads. */
public class ItemStackRenderState {
    public ItemDisplayContext displayContext = ItemDisplayContext.NONE;
    private int activeLayerCount;
    private LayerRenderState[] layers = {new LayerRenderState()};

    public void clear() {
        displayContext = ItemDisplayContext.NONE;
        for (int i = 0; i < activeLayerCount; i++) layers[i].clear();
        activeLayerCount = 0;
    }

    public boolean isEmpty() {
        return activeLayerCount == 0;
    }

    public LayerRenderState newLayer() {
        if (activeLayerCount == layers.length) {
            layers = java.util.Arrays.copyOf(layers, activeLayerCount * 2);
            for (int i = activeLayerCount; i < layers.length; i++) layers[i] = new LayerRenderState();
        }
        return layers[activeLayerCount++];
    }

    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, int overlayCoords, int outlineColor) {
        for (int i = 0; i < activeLayerCount; i++) layers[i].submit(poseStack, collector, lightCoords, overlayCoords, outlineColor);
    }

    public enum FoilType {
        NONE, STANDARD, SPECIAL
    }

    /** One layer of the item's model: its quads and its enchantment shimmer; the stand-in tints none. */
    public class LayerRenderState {
        private final List<BakedQuad> quads = new ArrayList<>();
        private FoilType foilType = FoilType.NONE;

        void clear() {
            quads.clear();
            foilType = FoilType.NONE;
        }

        public List<BakedQuad> prepareQuadList() {
            return quads;
        }

        public void setFoilType(FoilType foilType) {
            this.foilType = foilType;
        }

        void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, int overlayCoords, int outlineColor) {
            collector.submitItem(poseStack, displayContext, lightCoords, overlayCoords, outlineColor, new int[0], quads, foilType);
        }
    }
}
