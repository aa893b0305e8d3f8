/*
 * Lets DynamicLightsModule's light reach the level: where the packed light of a position is
 * computed, the block light becomes the brighter of the level's own and the dynamic one.
 */
package evo.mixin;

import evo.systems.base.modules.impl.render.DynamicLightsModule;

import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.BlockAndTintGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LightCoordsUtil.class)
public class LightCoordsDynamicLightsMixin {
    @Inject(method = "getLightCoords", at = @At("RETURN"), cancellable = true)
    private static void evo$dynamicLight(BlockAndTintGetter level, BlockPos pos, CallbackInfoReturnable<Integer> cir) {
        int packed = cir.getReturnValueI();
        int dynamic = DynamicLightsModule.getBlockLight(pos.getX(), pos.getY(), pos.getZ());
        // Block light sits in bits 4 to 7 and sky light in bits 20 to 23.
        if (dynamic > (packed >> 4 & 15)) {
            cir.setReturnValue(packed & ~0xF0 | dynamic << 4);
        }
    }
}
