// Stand-in for the host's net.minecraft.world.scores.criteria.ObjectiveCriteria: only what the mod calls (see README).
package net.minecraft.world.scores.criteria;

public class ObjectiveCriteria {
    /** How scores of an objective are drawn. */
    public enum RenderType {
        INTEGER, HEARTS
    }
}
