package evo.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evo.eventapi.EventManager;

import evo.Evolution;
import evo.EvolutionClient;
import evo.systems.base.events.impl.input.KeyEvent;
import evo.systems.base.modules.Module;
import evo.systems.base.modules.ModuleManager;
import evo.systems.base.modules.impl.misc.AutoSprintModule;
import evo.systems.base.modules.impl.misc.FastSwapModule;
import evo.systems.base.modules.impl.misc.InterfaceModule;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class ModulesTest {
    @BeforeAll
    static void start() {
        if (Evolution.getInstance().getModuleManager() == null) new EvolutionClient().onInitializeClient();
    }

    @Test
    void registersModulesInDescriptorOrderAndFindsThemByName() {
        ModuleManager manager = Evolution.getInstance().getModuleManager();
        assertSame(InterfaceModule.INSTANCE, manager.getModules().getFirst());
        assertSame(AutoSprintModule.INSTANCE, manager.getModule("autosprint"));
        assertNull(manager.getModule("no such module"));
    }

    @Test
    void boundKeyPressTogglesTheModuleAndReleaseDoesNot() {
        Module module = AutoSprintModule.INSTANCE;
        module.setKeyCode(GLFW.GLFW_KEY_K);
        EventManager.call(new KeyEvent(GLFW.GLFW_KEY_K, GLFW.GLFW_PRESS));
        assertTrue(module.isEnabled());
        EventManager.call(new KeyEvent(GLFW.GLFW_KEY_K, GLFW.GLFW_RELEASE));
        assertTrue(module.isEnabled());
        EventManager.call(new KeyEvent(GLFW.GLFW_KEY_K, GLFW.GLFW_PRESS));
        assertFalse(module.isEnabled());
    }

    @Test
    void moduleLimitedToAnotherServerIgnoresItsKey() {
        Module module = FastSwapModule.INSTANCE;
        module.setKeyCode(GLFW.GLFW_KEY_J);
        module.syncAvailability();
        EventManager.call(new KeyEvent(GLFW.GLFW_KEY_J, GLFW.GLFW_PRESS));
        assertFalse(module.isAvailable());
        assertFalse(module.isEnabled());
    }
}
