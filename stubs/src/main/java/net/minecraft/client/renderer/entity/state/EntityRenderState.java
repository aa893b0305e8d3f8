// Stand-in for the host's net.minecraft.client.renderer.entity.state.EntityRenderState: only what the mod calls (see README).
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public float boundingBoxWidth;
    public float boundingBoxHeight;

    /** Id of the entity this state was extracted from. */
    public int id;

    /** A leash drawn from this entity. */
    public static class LeashState {
    }

    /** One piece of the entity's ground shadow. */
    public record ShadowPiece() {
    }
}
