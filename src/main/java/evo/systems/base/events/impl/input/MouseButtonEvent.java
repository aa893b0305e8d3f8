/*
 * Posted for each mouse button action: the GLFW button and the GLFW action (press or release).
 */
package evo.systems.base.events.impl.input;

import lombok.Getter;

@Getter
public class MouseButtonEvent {
    private final int button;
    private final int action;

    public MouseButtonEvent(int button, int action) {
        this.button = button;
        this.action = action;
    }
}
