// Stand-in for the host's net.minecraft.world.entity.EntityType: only what the stand-in host calls (see README).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A kind of entity, which makes new entities of its kind. */
public class EntityType<T extends Entity> {
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = new EntityType<>(LightningBolt::new);

    private final EntityFactory<T> factory;

    private EntityType(EntityFactory<T> factory) {
        this.factory = factory;
    }

    /** A new entity of this kind in the level. */
    public T create(Level level, EntitySpawnReason reason) {
        return factory.create(this, level);
    }

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
