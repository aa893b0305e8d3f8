// Stand-in for the host's net.minecraft.world.entity.ai.attributes.Attributes: only what the mod calls (see README).
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
}
