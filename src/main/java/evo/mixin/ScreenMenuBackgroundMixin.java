/*
 * Takes over the panorama drawn behind screens while no world is loaded. EvoScreen keeps the
 * vanilla panorama, TitleScreen gets no background from this hook, and every other screen draws
 * MenuBackgroundManager's background at the screen's full width and height.
 */
package evo.mixin;

import evo.systems.client.MenuBackgroundManager;
import evo.systems.client.screens.menu.EvoScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Screen.class)
public class ScreenMenuBackgroundMixin {
    @Inject(method = "extractPanorama(Lnet/minecraft/client/gui/GuiGraphicsExtractor;F)V", at = @At("HEAD"), cancellable = true)
    private void evolution$menuVideoBackground(GuiGraphicsExtractor context, float delta, CallbackInfo ci) {
        Screen self = (Screen) (Object) this;
        // With a world loaded, the vanilla method runs unchanged.
        if (Minecraft.getInstance().level != null) return;
        if (self instanceof EvoScreen) return;
        if (!(self instanceof TitleScreen)) MenuBackgroundManager.renderExtracted(context, self.width, self.height);
        // Reached by TitleScreen and by every non-Evo screen, so the vanilla panorama never draws
        // for either.
        ci.cancel();
    }
}
