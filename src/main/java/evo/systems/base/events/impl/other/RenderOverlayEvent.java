/*
 * Posted each frame while the HUD is drawn, just before RenderHudEvent, with the graphics to draw
 * into and the partial tick.
 */
package evo.systems.base.events.impl.other;

import evo.render.EvoGraphics;

import lombok.Getter;

@Getter
public class RenderOverlayEvent {
    private final EvoGraphics context;
    private final float tickDelta;

    public RenderOverlayEvent(EvoGraphics context, float tickDelta) {
        this.context = context;
        this.tickDelta = tickDelta;
    }
}
