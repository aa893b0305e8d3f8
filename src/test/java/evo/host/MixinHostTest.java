package evo.host;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import evo.EvolutionClient;
import evo.mixin.MinecraftClientSessionAccessor;
import evo.systems.base.modules.impl.misc.AutoSprintModule;

import net.fabricmc.loader.impl.launch.Knot;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.input.KeyEvent;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class MixinHostTest {
    @Test
    void launcherAppliesTheModsMixins() throws Throwable {
        Knot.main(new String[] {InHost.class.getName()});
    }

    /** Runs inside the launcher's class loader, where the mixins of evolution.mixins.json are applied. */
    public static final class InHost {
        public static void main(String[] args) {
            Minecraft mc = Minecraft.getInstance();
            User user = new User("Switched", null);
            ((MinecraftClientSessionAccessor) mc).setSession(user);
            assertSame(user, mc.getUser());

            new EvolutionClient().onInitializeClient();
            AutoSprintModule.INSTANCE.setKeyCode(GLFW.GLFW_KEY_K);
            mc.keyboardHandler.keyPress(0L, GLFW.GLFW_PRESS, new KeyEvent(GLFW.GLFW_KEY_K, 0, 0));
            assertTrue(AutoSprintModule.INSTANCE.isEnabled());
        }
    }
}
