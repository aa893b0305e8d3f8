/*
 * Posted once the fog is computed. A listener that cancels it replaces the fog colour with color
 * and, with fogDisabled, pushes the fog out of sight; distance is the view distance it was
 * computed for.
 */
package evo.systems.base.events.impl.other;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FogEvent {
    private float distance;
    private int color;
    private boolean fogDisabled;
    private boolean cancelled;
}
