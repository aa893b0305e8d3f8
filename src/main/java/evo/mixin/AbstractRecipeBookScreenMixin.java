/*
 * Keeps the spatial GUI's inventory renderer informed of whether the recipe book is visible, at
 * three points: right after init, at the start of every render-state extraction, and after each
 * mouse click that may toggle the book. The shared SpatialGuiState renderer may be absent, in
 * which case syncing is skipped. The click hook also clears any focus left over once the book is
 * hidden.
 */
package evo.mixin;

import evo.systems.spatial.SpatialGuiManager;
import evo.systems.spatial.SpatialGuiState;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.AbstractRecipeBookScreen;
import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;
import net.minecraft.client.input.MouseButtonEvent;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractRecipeBookScreen.class)
public class AbstractRecipeBookScreenMixin {

    /**
     * Shadow of the screen's own recipe book component; its isVisible flag is the single source
     * that every hook copies from.
     */
    @Shadow
    @Final
    private RecipeBookComponent<?> recipeBookComponent;

    /**
     * Injects into the init() method to sync the recipe book visibility.
     * This ensures the spatial inventory renderer is aware of the recipe book's state as soon as the screen is built.
     */
    @Inject(method = "init", at = @At("TAIL"))
    private void spatialGUI$syncRecipeBookOnInit(CallbackInfo ci) {
        SpatialGuiManager sr = SpatialGuiState.renderer();
        // When no spatial renderer is registered there is nothing to sync, and the screen behaves
        // as vanilla.
        if (sr != null) {
            sr.getInventoryRenderer().setRecipeBookOpen(this.recipeBookComponent.isVisible());
        }
    }

    /**
     * Injects into the render method to ensure that the
     * spatial inventory renderer always has the latest recipe book state.
     */
    @Inject(method = "extractRenderState", at = @At("HEAD"))
    private void spatialGUI$updateIsRecipeBookOpen(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        SpatialGuiManager sr = SpatialGuiState.renderer();
        if (sr != null) {
            sr.getInventoryRenderer().setRecipeBookOpen(this.recipeBookComponent.isVisible());
        }
    }

    /**
     * Injects into the mouseClicked method to update the recipe book state
     * and prevent interaction with hidden elements when the recipe book is closed.
     */
    @Inject(method = "mouseClicked", at = @At("TAIL"))
    private void spatialGUI$onMouseClicked(MouseButtonEvent click, boolean doubleClick, CallbackInfoReturnable<Boolean> cir) {
        SpatialGuiManager sr = SpatialGuiState.renderer();
        if (sr != null) {
            sr.getInventoryRenderer().setRecipeBookOpen(this.recipeBookComponent.isVisible());
        }
        // With the recipe book hidden, drop focus from whatever element of the screen still holds it.
        if (!this.recipeBookComponent.isVisible()) {
            // The mixin class does not extend the target, so the instance is cast through Object
            // to reach the container screen's focus methods.
            AbstractContainerScreen<?> self = (AbstractContainerScreen<?>) (Object) this;
            self.clearFocus();
            // If a listener still reports itself as focused after clearFocus, it is unflagged and
            // detached directly so that no element of the hidden book stays focused.
            GuiEventListener focused = self.getFocused();
            if (focused != null) {
                focused.setFocused(false);
                self.setFocused(null);
            }
        }
    }
}
