package evo.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import evo.Evolution;
import evo.EvolutionClient;
import evo.systems.base.config.ConfigManager;
import evo.systems.base.modules.impl.render.CustomHandModule;
import evo.util.color.Color;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class ConfigTest {
    @BeforeAll
    static void start() {
        if (Evolution.getInstance().getModuleManager() == null) new EvolutionClient().onInitializeClient();
    }

    @Test
    void namedConfigSavesAndLoadsModuleKeysAndSettings() {
        ConfigManager configs = Evolution.getInstance().getConfigManager();
        CustomHandModule hand = CustomHandModule.INSTANCE;
        hand.speed.setCurrent(2.5f);
        hand.color.setColor(new Color(1, 2, 3, 255));
        hand.setKeyCode(GLFW.GLFW_KEY_H);
        configs.saveConfig("hand test");

        hand.speed.setCurrent(0.5f);
        hand.color.setColor(new Color(0xFFFFFFFF));
        hand.setKeyCode(GLFW.GLFW_KEY_UNKNOWN);
        assertTrue(configs.loadConfig("hand test"));

        assertEquals(2.5f, hand.speed.getCurrent());
        assertEquals(new Color(1, 2, 3, 255).getRGB(), hand.color.getIntColor());
        assertEquals(GLFW.GLFW_KEY_H, hand.getKeyCode());
        assertTrue(configs.configNames().contains("hand test.evolution"));
    }

    @Test
    void resetToDefaultsRestoresEverySettingsCapturedDefault() {
        CustomHandModule hand = CustomHandModule.INSTANCE;
        float initial = hand.speed.getCurrent();
        hand.speed.setCurrent(initial + 1f);
        hand.color.setColor(new Color(9, 9, 9, 255));
        assertTrue(hand.speed.isModified() && hand.color.isModified());

        assertTrue(Evolution.getInstance().getConfigManager().resetToDefaults());

        assertFalse(hand.speed.isModified());
        assertFalse(hand.color.isModified());
    }

    @Test
    void missingOrBrokenConfigIsRefusedAndNamesStayUnique() {
        ConfigManager configs = Evolution.getInstance().getConfigManager();
        assertFalse(configs.loadConfig("absent config"));
        assertFalse(configs.importConfig("broken", "not json"));
        assertNull(configs.findConfig("broken"));

        configs.saveConfig("shared");
        assertEquals("shared 2", configs.uniqueConfigName("shared"));
    }
}
