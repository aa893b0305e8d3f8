/*
 * Posted once the world field of view is computed; a listener that cancels it supplies fov instead.
 */
package evo.systems.base.events.impl.other;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FovEvent {
    private int fov;
    private boolean cancelled;
}
