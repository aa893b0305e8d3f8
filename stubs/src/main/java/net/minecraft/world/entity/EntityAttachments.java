// Stand-in for the host's net.minecraft.world.entity.EntityAttachments: only what the mod calls (see README).
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

/** Attachment points of an entity of the given height; the name tag sits half a block above its head. */
public class EntityAttachments {
    private final float height;

    public EntityAttachments(float height) {
        this.height = height;
    }

    /** The point turned by the entity's yaw; only the name tag point is defined. */
    public Vec3 getNullable(EntityAttachment attachment, int index, float yRot) {
        return attachment == EntityAttachment.NAME_TAG && index == 0 ? new Vec3(0.0, height + 0.5, 0.0) : null;
    }
}
