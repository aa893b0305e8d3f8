/*
 * Posted around the local player's attack on an entity: PRE before the attack is sent, POST after.
 */
package evo.systems.base.events.impl.entity;

import lombok.Getter;

import net.minecraft.world.entity.Entity;

@Getter
public class EntityActionEvent {
    private final Action action;
    private final Entity target;

    public EntityActionEvent(Action action, Entity target) {
        this.action = action;
        this.target = target;
    }

    public enum Action {
        PRE, POST
    }
}
