package evo.mixin;

import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemCooldowns;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ItemCooldowns.class)
public interface ItemCooldownsAccessor {
    /** Values are ItemCooldowns' private cooldown instances; read them through ItemCooldownInstanceAccessor. */
    @Accessor("cooldowns")
    Map<Identifier, ?> getCooldowns();

    @Accessor("tickCount")
    int getTickCount();
}
