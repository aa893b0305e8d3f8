// Stand-in for the host's net.minecraft.client.renderer.entity.state.ItemEntityRenderState: only what the mod calls (see README).
package net.minecraft.client.renderer.entity.state;

/** A dropped item as one frame draws it: its item's model and how long it has lain. */
public class ItemEntityRenderState extends EntityRenderState {
    public final net.minecraft.client.renderer.item.ItemStackRenderState item = new net.minecraft.client.renderer.item.ItemStackRenderState();
    public float ageInTicks;
}
