/*
 * Hands the open screen's drawing in each frame to the spatial GUI, which draws the screen it owns
 * into its panel's own target (or flat with its open animation) and any other screen as it is. A
 * frame without the level places no panel, so the spatial GUI no longer maps the mouse through one.
 */
package evo.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import evo.systems.spatial.SpatialGuiManager;
import evo.systems.spatial.SpatialGuiState;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public abstract class SpatialScreenMixin {
    @Inject(method = "render", at = @At("HEAD"))
    private void evo$unplaceWithoutLevel(DeltaTracker deltaTracker, boolean renderLevel, CallbackInfo ci) {
        SpatialGuiManager manager = SpatialGuiState.renderer();
        if (manager != null && (!renderLevel || Minecraft.getInstance().level == null)) {
            manager.unplace();
        }
    }

    @WrapOperation(method = "render", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/screens/Screen;extractRenderState(Lnet/minecraft/client/gui/GuiGraphicsExtractor;IIF)V"))
    private void evo$extractSpatialScreen(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick,
                                         Operation<Void> original) {
        SpatialGuiManager manager = SpatialGuiState.renderer();
        if (manager == null) {
            original.call(screen, graphics, mouseX, mouseY, partialTick);
            return;
        }
        manager.extractScreen(screen, graphics, into -> original.call(screen, into, mouseX, mouseY, partialTick));
    }
}
