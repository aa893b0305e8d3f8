/*
 * Maps the mouse through the spatial GUI panel: while the owned screen's panel is placed, the
 * GUI-scaled mouse position the host hands the screen (to draw, click, drag and scroll) is where
 * the cursor falls on the panel, in the screen's own coordinates. With crosshair aim a mouse move
 * over the owned screen turns the player, as it does with no screen, so the crosshair moves over it.
 */
package evo.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import evo.systems.spatial.SpatialGuiManager;
import evo.systems.spatial.SpatialGuiState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

import org.joml.Vector2d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public abstract class SpatialMouseMixin {
    @Shadow
    private double accumulatedDX;

    @Shadow
    private double accumulatedDY;

    @Shadow
    protected abstract void turnPlayer(double movementTime);

    @ModifyReturnValue(method = "getScaledXPos", at = @At("RETURN"))
    private double evo$panelX(double original) {
        Vector2d cursor = evo$panelCursor();
        return cursor == null ? original : cursor.x;
    }

    @ModifyReturnValue(method = "getScaledYPos", at = @At("RETURN"))
    private double evo$panelY(double original) {
        Vector2d cursor = evo$panelCursor();
        return cursor == null ? original : cursor.y;
    }

    @Inject(method = "onMove", at = @At("HEAD"))
    private void evo$lookAroundPanel(long window, double x, double y, CallbackInfo ci) {
        SpatialGuiManager manager = SpatialGuiState.renderer();
        Minecraft mc = Minecraft.getInstance();
        MouseHandler self = (MouseHandler) (Object) this;
        if (manager != null && manager.owns(mc.gui.screen()) && manager.aimsWithCrosshair() && mc.player != null) {
            accumulatedDX += x - self.xpos();
            accumulatedDY += y - self.ypos();
            turnPlayer(0.0);
        }
    }

    @Unique
    private Vector2d evo$panelCursor() {
        SpatialGuiManager manager = SpatialGuiState.renderer();
        MouseHandler self = (MouseHandler) (Object) this;
        return manager == null ? null : manager.panelCursor(self.xpos(), self.ypos());
    }
}
