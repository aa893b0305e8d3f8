package evo.mixin;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Hud.class)
public interface InGameHudAccessor {
    @Invoker("extractPlayerHealth")
    void invokeRenderStatusBars(GuiGraphicsExtractor graphics);
}
