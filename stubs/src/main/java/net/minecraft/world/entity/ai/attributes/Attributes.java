// Stand-in for the host's net.minecraft.world.entity.ai.attributes.Attributes: only what the mod calls (see README).
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public class Attributes {
    private static final Attribute ATTACK_DAMAGE_ATTRIBUTE = new Attribute(1.0);
    public static final Holder<Attribute> ATTACK_DAMAGE = () -> ATTACK_DAMAGE_ATTRIBUTE;
}
