/*
 * Reports the sprint key as down while AutoSprintModule holds it, so the player's own sprint check
 * starts a sprint whenever the game allows it.
 */
package evo.mixin;

import evo.systems.base.modules.impl.misc.AutoSprintModule;

import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(KeyMapping.class)
public class KeyMappingMixin {
    @Inject(method = "isDown", at = @At("HEAD"), cancellable = true)
    private void evo$holdSprint(CallbackInfoReturnable<Boolean> cir) {
        if (AutoSprintModule.INSTANCE.holds((KeyMapping) (Object) this)) cir.setReturnValue(true);
    }
}
