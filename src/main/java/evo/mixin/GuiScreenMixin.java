/*
 * Fires a ScreenEvent with every screen about to be shown (null when the screen is closed). A
 * listener may swap the screen through the event, and the swapped one is what gets shown.
 */
package evo.mixin;

import com.evo.eventapi.EventManager;

import evo.systems.base.events.impl.other.ScreenEvent;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(Gui.class)
public class GuiScreenMixin {
    @ModifyVariable(method = "setScreen", at = @At("HEAD"), argsOnly = true)
    private Screen evo$onSetScreen(Screen screen) {
        ScreenEvent event = new ScreenEvent(screen);
        EventManager.call(event);
        return event.getScreen();
    }
}
