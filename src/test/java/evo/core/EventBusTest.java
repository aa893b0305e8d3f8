package evo.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evo.eventapi.EventManager;
import com.evo.eventapi.EventTarget;

import evo.systems.base.events.impl.input.KeyEvent;
import evo.systems.base.events.impl.other.FovEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class EventBusTest {
    private final List<String> calls = new ArrayList<>();

    @EventTarget(4)
    private void last(KeyEvent event) {
        calls.add("last " + event.getKeyCode());
    }

    @EventTarget
    public void first(KeyEvent event) {
        calls.add("first " + event.getKeyCode());
    }

    @EventTarget
    public void fov(FovEvent event) {
        calls.add("fov");
    }

    @Test
    void callsMatchingHandlersByPriorityOnceUntilUnregistered() {
        EventManager.register(this);
        EventManager.register(this);
        EventManager.call(new KeyEvent(GLFW.GLFW_KEY_A, GLFW.GLFW_PRESS));
        EventManager.unregister(this);
        EventManager.call(new KeyEvent(GLFW.GLFW_KEY_B, GLFW.GLFW_PRESS));
        assertEquals(List.of("first 65", "last 65"), calls);
    }
}
