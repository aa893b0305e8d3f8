// Stand-in for the host's net.minecraft.world.entity.ai.attributes.Attribute: only what the mod calls (see README).
package net.minecraft.world.entity.ai.attributes;

/** A numeric entity property and the value it has without modifiers. */
public record Attribute(double defaultValue) {
}
