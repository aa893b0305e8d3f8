/*
 * Exposes GameRenderer's private GUI renderer field through an accessor named
 * spatialGUI$getGuiRenderer.
 */
package evo.mixin;

import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(GameRenderer.class)
public interface GameRendererAccessor {
    @Accessor("guiRenderer")
    GuiRenderer spatialGUI$getGuiRenderer();
}
