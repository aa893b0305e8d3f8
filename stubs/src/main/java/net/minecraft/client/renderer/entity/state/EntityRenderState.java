// Stand-in for the host's net.minecraft.client.renderer.entity.state.EntityRenderState: only what the mod calls (see README).
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public float boundingBoxWidth;
    public float boundingBoxHeight;

    /** Id of the entity this state was extracted from. */
    public int id;
    /** Where the entity is drawn this frame. */
    public double x, y, z;
    public double distanceToCameraSq;
    /** Packed block and sky light; the stand-in has no light map, so full brightness. */
    public int lightCoords = 0xF000F0;
    public boolean isDiscrete;
    /** The name shown above the entity, or null for none, and where it is attached. */
    public net.minecraft.network.chat.Component nameTag;
    public net.minecraft.world.phys.Vec3 nameTagAttachment;

    /** A leash drawn from this entity. */
    public static class LeashState {
    }

    /** One piece of the entity's ground shadow. */
    public record ShadowPiece() {
    }
}
