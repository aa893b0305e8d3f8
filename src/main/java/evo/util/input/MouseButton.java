/*
 * The GLFW mouse buttons by index: left 0, right 1, middle 2 and the extra buttons 4-8 at 3-7.
 */
package evo.util.input;

import lombok.Getter;

@Getter
public enum MouseButton {
    LEFT(0), RIGHT(1), MIDDLE(2), BUTTON_4(3), BUTTON_5(4), BUTTON_6(5), BUTTON_7(6), BUTTON_8(7);

    private final int buttonIndex;

    MouseButton(int buttonIndex) {
        this.buttonIndex = buttonIndex;
    }

    /** The button with this GLFW index; null for an index GLFW doesn't report. */
    public static MouseButton fromButtonIndex(int buttonIndex) {
        for (MouseButton button : values()) {
            if (button.buttonIndex == buttonIndex) return button;
        }
        return null;
    }
}
