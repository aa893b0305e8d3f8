/*
 * Draws food-info extras on the HUD after vanilla has drawn the food bar and hearts. Both hooks
 * run at RETURN, so the module paints over the vanilla icons. They do nothing while FoodInfoModule
 * is disabled, and they wrap the module call in EvoLog.run under the render category with a fixed
 * action label.
 */
package evo.mixin;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.systems.base.modules.impl.render.FoodInfoModule;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Hud.class)
public abstract class FoodOverlayMixin {
    /**
     * Labels passed to EvoLog.run naming which overlay the logged work belongs to.
     */
    private static final String FOOD_ACTION = "food bar indication";
    private static final String HEALTH_ACTION = "food heal preview";

    @Inject(method = "extractFood(Lnet/minecraft/client/gui/GuiGraphicsExtractor;Lnet/minecraft/world/entity/player/Player;II)V", at = @At("RETURN"))
    private void drawFoodIndication(GuiGraphicsExtractor context, Player player, int top, int right, CallbackInfo ci) {
        // Checked before building the lambda, so a disabled module costs only this test.
        if (!FoodInfoModule.INSTANCE.isEnabled()) return;

        EvoLog.run(LogCategory.RENDER, FOOD_ACTION, () -> {
            FoodInfoModule.INSTANCE.renderFoodOverlay(context, player, top, right);
        });
    }

    @Inject(method = "extractHearts(Lnet/minecraft/client/gui/GuiGraphicsExtractor;Lnet/minecraft/world/entity/player/Player;IIIIFIIIZ)V", at = @At("RETURN"))
    private void drawHealPreview(GuiGraphicsExtractor context, Player player, int left, int top, int lineHeight, int regenIndex, float maxHealth, int currentHealth, int displayHealth, int absorption, boolean blink, CallbackInfo ci) {
        if (!FoodInfoModule.INSTANCE.isEnabled()) return;

        EvoLog.run(LogCategory.RENDER, HEALTH_ACTION, () -> {
            // Only part of the heart arguments is forwarded; regenIndex, displayHealth, absorption
            // and blink are not passed on.
            FoodInfoModule.INSTANCE.renderHealthPreview(context, player, left, top, lineHeight, maxHealth, currentHealth);
        });
    }
}
