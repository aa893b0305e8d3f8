// Stand-in for the host's net.minecraft.client.renderer.item.ItemStackRenderState: only what the mod calls (see README).
package net.minecraft.client.renderer.item;

public class ItemStackRenderState {
    public enum FoilType {
        NONE, STANDARD, SPECIAL
    }
}
