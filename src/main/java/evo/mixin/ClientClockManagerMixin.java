/*
 * Overrides the value the client clock reports as total ticks with a fixed configured time while
 * WorldTweaksModule is locking time.
 */
package evo.mixin;

import evo.systems.base.modules.impl.render.WorldTweaksModule;

import net.minecraft.client.ClientClockManager;
import net.minecraft.core.Holder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ClientClockManager.class)
public class ClientClockManagerMixin {
    /// Replaces the clock's total ticks with the configured time when {@link WorldTweaksModule}
    /// is enabled with mode 2 selected.
    @Inject(method = "getTotalTicks(Lnet/minecraft/core/Holder;)J", at = @At("RETURN"), cancellable = true)
    private void evo$lockTime(Holder<?> clock, CallbackInfoReturnable<Long> cir) {
        WorldTweaksModule module = WorldTweaksModule.INSTANCE;
        if (module.isEnabled() && module.modeSetting.isEnable(2)) {
            // The setting is scaled by 1000, so a value of 6 yields 6000 ticks; vanilla's computed
            // value is replaced.
            cir.setReturnValue((long) (module.timeSetting.getCurrent() * 1000f));
        }
    }
}
