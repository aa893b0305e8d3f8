/*
 * Maps the mouse through the spatial GUI panel: while the owned screen's panel is placed, the
 * GUI-scaled mouse position the host hands the screen (to draw, click, drag and scroll) is where
 * the cursor falls on the panel, in the screen's own coordinates.
 */
package evo.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import evo.systems.spatial.SpatialGuiManager;
import evo.systems.spatial.SpatialGuiState;

import net.minecraft.client.MouseHandler;

import org.joml.Vector2d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(MouseHandler.class)
public abstract class SpatialMouseMixin {
    @ModifyReturnValue(method = "getScaledXPos", at = @At("RETURN"))
    private double evo$panelX(double original) {
        Vector2d cursor = panelCursor();
        return cursor == null ? original : cursor.x;
    }

    @ModifyReturnValue(method = "getScaledYPos", at = @At("RETURN"))
    private double evo$panelY(double original) {
        Vector2d cursor = panelCursor();
        return cursor == null ? original : cursor.y;
    }

    @Unique
    private Vector2d panelCursor() {
        SpatialGuiManager manager = SpatialGuiState.renderer();
        MouseHandler self = (MouseHandler) (Object) this;
        return manager == null ? null : manager.panelCursor(self.xpos(), self.ypos());
    }
}
