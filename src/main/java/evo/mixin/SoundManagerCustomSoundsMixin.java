/*
 * Adds the custom .ogg files of the sounds folder to the sound manager each time it applies a
 * resource reload, then rebuilds TotemSound's Sound choices so they can be picked and played.
 */
package evo.mixin;

import evo.systems.base.modules.impl.misc.TotemSoundModule;
import evo.systems.base.sound.CustomSounds;

import java.util.Map;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SoundManager.class)
public class SoundManagerCustomSoundsMixin {
    @Shadow
    @Final
    private Map<Identifier, WeighedSoundEvents> registry;
    @Shadow
    @Final
    private Map<Identifier, Resource> soundCache;

    @Inject(method = "apply(Lnet/minecraft/client/sounds/SoundManager$Preparations;Lnet/minecraft/server/packs/resources/ResourceManager;Lnet/minecraft/util/profiling/ProfilerFiller;)V", at = @At("TAIL"))
    private void evo$installCustomSounds(CallbackInfo ci) {
        CustomSounds.install(registry, soundCache);
        TotemSoundModule.INSTANCE.refreshSoundOptions();
    }
}
