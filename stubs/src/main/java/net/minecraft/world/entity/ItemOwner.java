// Stand-in for the host's net.minecraft.world.entity.ItemOwner: only what the mod calls (see README).
package net.minecraft.world.entity;

/** Whatever holds or shows an item: an entity, or a plain position. */
public interface ItemOwner {
    default LivingEntity asLivingEntity() {
        return this instanceof LivingEntity living ? living : null;
    }
}
