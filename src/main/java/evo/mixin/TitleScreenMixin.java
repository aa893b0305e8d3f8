/*
 * Joins the vanilla title screen to the title menu. init installs the registered entries as
 * buttons and the social toasts (left where they are, out of the menu's layout), each frame lays
 * the children out (and asks for the hand cursor) before they are drawn, a click first reveals the
 * widgets the layout hid so they can take it, and removal lets the layout forget the screen.
 */
package evo.mixin;

import evo.systems.client.screens.title.TitleButtonRegistry;
import evo.systems.client.screens.title.TitleMenuIntegration;
import evo.systems.client.screens.title.TitleMenuLayout;
import evo.systems.social.SocialToastWidget;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TitleScreen.class)
public abstract class TitleScreenMixin extends Screen {
    protected TitleScreenMixin(Component title) {
        super(title);
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void evo$installEntries(CallbackInfo ci) {
        TitleMenuIntegration.ensureRegistered();
        TitleButtonRegistry.installInto(this, this::addRenderableWidget);
        SocialToastWidget toasts = new SocialToastWidget(this, font);
        TitleButtonRegistry.exclude(toasts);
        addRenderableWidget(toasts);
    }

    @Inject(method = "extractRenderState", at = @At("HEAD"))
    private void evo$layout(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        TitleMenuLayout.INSTANCE.update(this, width, height);
        TitleMenuLayout.INSTANCE.requestCursor(graphics, mouseX, mouseY);
    }

    @Inject(method = "mouseClicked", at = @At("HEAD"))
    private void evo$reveal(MouseButtonEvent event, boolean isDoubleClick, CallbackInfoReturnable<Boolean> cir) {
        TitleMenuLayout.INSTANCE.reveal();
    }

    @Inject(method = "removed", at = @At("HEAD"))
    private void evo$forget(CallbackInfo ci) {
        TitleMenuLayout.INSTANCE.forget(this);
    }
}
