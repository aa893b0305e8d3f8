/*
 * Posted each frame while the HUD is drawn, with the graphics to draw into and the partial tick.
 */
package evo.systems.base.events.impl.other;

import evo.render.EvoGraphics;

import lombok.Getter;

@Getter
public class RenderHudEvent {
    private final EvoGraphics context;
    private final float tickDelta;

    public RenderHudEvent(EvoGraphics context, float tickDelta) {
        this.context = context;
        this.tickDelta = tickDelta;
    }
}
