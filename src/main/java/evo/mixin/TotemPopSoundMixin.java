/*
 * Hands a totem pop the server reports (entity event 35) to TotemSoundModule, which plays its own
 * sound and answers whether the vanilla totem sound is skipped.
 */
package evo.mixin;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.sugar.Local;

import evo.systems.base.modules.impl.misc.TotemSoundModule;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ClientPacketListener.class)
public class TotemPopSoundMixin {
    /**
     * The one local sound of handleEntityEvent is the totem's, played for event 35.
     */
    @WrapWithCondition(method = "handleEntityEvent", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/ClientLevel;playLocalSound(DDDLnet/minecraft/sounds/SoundEvent;Lnet/minecraft/sounds/SoundSource;FFZ)V"))
    private boolean evo$totemSound(ClientLevel level, double x, double y, double z, SoundEvent sound, SoundSource source,
                                   float volume, float pitch, boolean distanceDelay,
                                   @Local(argsOnly = true) ClientboundEntityEventPacket packet) {
        return !TotemSoundModule.INSTANCE.handleTotemPop(packet.getEntity(level));
    }
}
