/*
 * Posted for each keyboard key action: the GLFW key code and the GLFW action (press, release or
 * repeat). isKeyDown matches a fresh press of a key; its second form also takes held repeats.
 */
package evo.systems.base.events.impl.input;

import lombok.Getter;

import org.lwjgl.glfw.GLFW;

@Getter
public class KeyEvent {
    private final int keyCode;
    private final int action;

    public KeyEvent(int keyCode, int action) {
        this.keyCode = keyCode;
        this.action = action;
    }

    public boolean is(int key) {
        return keyCode == key;
    }

    public boolean isKeyDown(int key) {
        return isKeyDown(key, false);
    }

    public boolean isKeyDown(int key, boolean repeat) {
        return keyCode == key && (action == GLFW.GLFW_PRESS || repeat && action == GLFW.GLFW_REPEAT);
    }
}
