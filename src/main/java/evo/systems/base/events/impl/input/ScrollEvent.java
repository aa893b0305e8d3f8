/*
 * Posted for each mouse wheel turn with its vertical offset; a listener that cancels it keeps the
 * scroll from reaching the game.
 */
package evo.systems.base.events.impl.input;

import lombok.Getter;
import lombok.Setter;

@Getter
public class ScrollEvent {
    private final double vertical;
    @Setter
    private boolean cancelled;

    public ScrollEvent(double vertical) {
        this.vertical = vertical;
    }
}
