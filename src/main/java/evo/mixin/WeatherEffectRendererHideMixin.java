/*
 * Leaves vanilla's weather out where BlizzardModule and BetterRainModule draw their own: the rain
 * columns while either hides it, the snow columns while Blizzard hides vanilla weather, and the
 * rain's splash particles while BetterRain hides them. The rain's sound still plays.
 */
package evo.mixin;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.mojang.blaze3d.vertex.VertexConsumer;

import evo.systems.base.modules.impl.render.BetterRainModule;
import evo.systems.base.modules.impl.render.BlizzardModule;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.WeatherEffectRenderer;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(WeatherEffectRenderer.class)
public class WeatherEffectRendererHideMixin {
    /** The first columns render draws are the rain's. */
    @WrapWithCondition(method = "render", at = @At(value = "INVOKE", ordinal = 0,
            target = "Lnet/minecraft/client/renderer/WeatherEffectRenderer;renderInstances(Lcom/mojang/blaze3d/vertex/VertexConsumer;Ljava/util/List;Lnet/minecraft/world/phys/Vec3;FIF)V"))
    private boolean evo$drawsRain(WeatherEffectRenderer renderer, VertexConsumer buffer, List<WeatherEffectRenderer.ColumnInstance> columns,
                                  Vec3 cameraPos, float amount, int radius, float density) {
        return !BlizzardModule.INSTANCE.hidesVanillaWeather() && !BetterRainModule.INSTANCE.hidesVanillaRain();
    }

    /** The second are the snow's. */
    @WrapWithCondition(method = "render", at = @At(value = "INVOKE", ordinal = 1,
            target = "Lnet/minecraft/client/renderer/WeatherEffectRenderer;renderInstances(Lcom/mojang/blaze3d/vertex/VertexConsumer;Ljava/util/List;Lnet/minecraft/world/phys/Vec3;FIF)V"))
    private boolean evo$drawsSnow(WeatherEffectRenderer renderer, VertexConsumer buffer, List<WeatherEffectRenderer.ColumnInstance> columns,
                                  Vec3 cameraPos, float amount, int radius, float density) {
        return !BlizzardModule.INSTANCE.hidesVanillaWeather();
    }

    @WrapWithCondition(method = "tickRainParticles", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/multiplayer/ClientLevel;addParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)V"))
    private boolean evo$addsSplash(ClientLevel level, ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed,
                                   double zSpeed) {
        return !BetterRainModule.INSTANCE.hidesVanillaSplashes();
    }
}
