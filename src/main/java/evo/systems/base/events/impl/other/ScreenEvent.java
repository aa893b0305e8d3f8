/*
 * Posted when a screen is about to open; a listener may put another screen in its place.
 */
package evo.systems.base.events.impl.other;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.client.gui.screens.Screen;

@Getter
@Setter
public class ScreenEvent {
    private Screen screen;

    public ScreenEvent(Screen screen) {
        this.screen = screen;
    }
}
