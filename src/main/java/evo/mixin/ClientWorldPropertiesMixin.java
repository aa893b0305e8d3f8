/*
 * Targets client level data but adds no members or injections.
 */
package evo.mixin;

import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ClientLevel.ClientLevelData.class)
public class ClientWorldPropertiesMixin {
    
}
