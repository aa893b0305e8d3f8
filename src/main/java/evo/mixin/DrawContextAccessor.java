/*
 * Exposes GuiGraphicsExtractor's private itemBar and itemCooldown drawing methods and its GUI
 * render state field, so code outside the class can draw item durability bars and cooldown
 * overlays or inspect the render state directly.
 */
package evo.mixin;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(GuiGraphicsExtractor.class)
public interface DrawContextAccessor {
    @Invoker("itemBar")
    void callDrawItemBar(ItemStack stack, int x, int y);

    @Accessor("guiRenderState")
    GuiRenderState getState();

    @Invoker("itemCooldown")
    void callDrawCooldownProgress(ItemStack stack, int x, int y);
}
