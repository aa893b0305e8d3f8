package evo.example;

import com.evo.eventapi.EventManager;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;

import evo.Evolution;
import evo.render.HudRenderPass;
import evo.systems.base.events.impl.input.KeyEvent;
import evo.systems.base.events.impl.other.PlayerTickEvent;
import evo.systems.base.modules.Module;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelTerrainRenderContext;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackType;

import org.lwjgl.glfw.GLFW;

/**
 * Plays the host's part on the stand-in game: runs the client entrypoints of fabric.mod.json, fires
 * the host's events (resource reload, joining a world, ticks, frames, key presses, chat lines,
 * leaving) and prints what the mod does. The mod's mixins are not applied on the stand-in, so the
 * events they would post (key presses, player ticks) are posted here where the host has them.
 */
public final class ExampleHost {
    private static final Minecraft MC = Minecraft.getInstance();
    private static final AtomicInteger SUBMITS = new AtomicInteger();
    private static int chatSeen;

    public static void main(String[] args) {
        say("game directory " + MC.gameDirectory);
        for (ClientModInitializer entrypoint : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
            entrypoint.onInitializeClient();
        }
        Evolution evo = Evolution.getInstance();
        say("started: " + evo.getModuleManager().getModules().size() + " modules, "
                + evo.getCommandManager().getDispatcher().getRoot().getChildren().size() + " commands");
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).reload(MC.getResourceManager());
        say("resources reloaded");

        key(GLFW.GLFW_KEY_RIGHT_SHIFT);
        say("right shift opens " + screenName());
        MC.gui.setScreen(null);

        MC.level = new ClientLevel();
        MC.player = new LocalPlayer(MC.level, new GameProfile(UUID.randomUUID(), "Steve"));
        MC.connection = new ClientPacketListener();
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(MC.connection, null, MC);
        say("joined a world as " + MC.player.getGameProfile().name());

        for (Module module : evo.getModuleManager().getModules()) {
            if (!module.isEnabled() && module.isAvailable()) module.toggle();
        }
        say(evo.getModuleManager().getModules().stream().filter(Module::isEnabled).count() + " modules switched on");

        for (int tick = 0; tick < 20; tick++) {
            EventManager.call(new PlayerTickEvent());
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(MC);
            frame(tick / 20f);
        }
        say("20 ticks and frames ran; the modules submitted " + SUBMITS.get() + " world draws");

        for (String line : List.of(".friend add Alex", ".friend list", ".config save example", ".config list",
                ".waypoint add home", ".waypoint list", ".bind Zoom z", ".frend add Alex", "hello")) {
            boolean sent = ClientSendMessageEvents.ALLOW_CHAT.invoker().allowSendChatMessage(line);
            say("typed " + line + (sent ? " -> sent to the server" : " -> kept by the mod"));
            printChat();
        }

        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(MC.connection, MC);
        MC.level = null;
        MC.player = null;
        say("left the world");
        System.exit(0);
    }

    private static void frame(float partialTick) {
        MC.getDeltaTracker().setPartialTick(partialTick);
        LevelTerrainRenderContext context = context();
        LevelExtractionEvents.END_EXTRACTION.invoker().endExtraction();
        LevelRenderEvents.START_MAIN.invoker().startMain(context);
        LevelRenderEvents.AFTER_OPAQUE_TERRAIN.invoker().afterOpaqueTerrain(context);
        LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(context);
        LevelRenderEvents.AFTER_TRANSLUCENT_TERRAIN.invoker().afterTranslucentTerrain(context);
        LevelRenderEvents.AFTER_TRANSLUCENT_FEATURES.invoker().afterTranslucentFeatures(context);
        LevelRenderEvents.END_MAIN.invoker().endMain(context);
        HudRenderPass.render(MC.getDeltaTracker());
        MC.runTasks();
    }

    /** A level stage context whose submit collector counts what the mod submits. */
    private static LevelTerrainRenderContext context() {
        SubmitNodeCollector collector = (SubmitNodeCollector) Proxy.newProxyInstance(ExampleHost.class.getClassLoader(),
                new Class<?>[]{SubmitNodeCollector.class}, (proxy, method, args) -> {
                    if (method.getName().equals("order")) return proxy;
                    if (method.getName().startsWith("submit")) SUBMITS.incrementAndGet();
                    return null;
                });
        PoseStack pose = new PoseStack();
        LevelRenderState state = new LevelRenderState();
        return new LevelTerrainRenderContext() {
            @Override
            public PoseStack poseStack() {
                return pose;
            }

            @Override
            public SubmitNodeCollector submitNodeCollector() {
                return collector;
            }

            @Override
            public LevelRenderState levelState() {
                return state;
            }
        };
    }

    private static void key(int key) {
        EventManager.call(new KeyEvent(key, GLFW.GLFW_PRESS));
        EventManager.call(new KeyEvent(key, GLFW.GLFW_RELEASE));
    }

    private static String screenName() {
        return MC.gui.screen() == null ? "nothing" : MC.gui.screen().getClass().getSimpleName();
    }

    private static void printChat() {
        List<Component> messages = MC.gui.hud.getChat().messages;
        for (; chatSeen < messages.size(); chatSeen++) say("  chat: " + messages.get(chatSeen).getString());
    }

    private static void say(String line) {
        System.out.println("[host] " + line);
    }
}
