package evo.example;

import static evo.example.ExampleHost.elements;
import static evo.example.ExampleHost.field;
import static evo.example.ExampleHost.frame;
import static evo.example.ExampleHost.say;
import static evo.example.ExampleHost.setting;
import static evo.example.ExampleHost.step;
import static evo.joins.HudJoinsTest.InHost.use;
import static evo.joins.HudJoinsTest.InHost.vanillaLayersDrawn;

import evo.systems.base.modules.hud.JumpResetHud;
import evo.systems.base.modules.impl.builders.ChunkCacheModule;
import evo.systems.base.modules.impl.cosmetics.CameraModule;
import evo.systems.base.modules.impl.misc.InterfaceModule;
import evo.systems.base.modules.impl.render.BetterMinecraftModule;
import evo.systems.base.modules.settings.ButtonSetting;
import evo.systems.base.modules.settings.MultiSelectSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.systems.base.theme.ThemeResolver;
import evo.systems.photo.CameraController;
import evo.systems.photo.PhotoGear;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;

import org.lwjgl.glfw.GLFW;

/**
 * The mod's joins on the host's HUD, chat screen, jump key, mouse look and packets: the chat input's slide, vanilla's
 * HUD layers giving way to Interface's elements, the liquid glass settings, jump resets, the tripod camera's aim and
 * the chunk cache.
 */
final class ExampleHud {
    private static final Minecraft MC = Minecraft.getInstance();

    private ExampleHud() {
    }

    static void run() {
        step("chat input", ExampleHud::chatInput);
        step("vanilla HUD layers", ExampleHud::vanillaLayers);
        step("liquid glass", ExampleHud::liquidGlass);
        step("jump reset", ExampleHud::jumpReset);
        step("tripod camera aim", ExampleHud::tripodAim);
        step("chunk cache", ExampleHud::chunkCache);
    }

    /** Chat opened and "hi" typed: how far below its place the input is drawn in the first frame. */
    private static void chatInput() {
        boolean was = BetterMinecraftModule.INSTANCE.isEnabled();
        BetterMinecraftModule.INSTANCE.setToggled(false);
        String off = inputOffset();
        BetterMinecraftModule.INSTANCE.setToggled(true);
        say("chat opened, its input is drawn " + off + " below its place; with BetterMinecraft's Input Field " + inputOffset());
        BetterMinecraftModule.INSTANCE.setToggled(was);
    }

    private static String inputOffset() {
        MC.gui.setScreen(new ChatScreen());
        "hi".chars().forEach(c -> MC.keyboardHandler.charTyped(MC.getWindow().handle(), new CharacterEvent(c)));
        frame(0f);
        float y = elements().stream().filter(e -> e.what().equals("text hi")).findFirst().orElseThrow().pose().m21();
        MC.gui.setScreen(null);
        return String.format("%.1f px", y);
    }

    /** Hunger on Steve, a sidebar objective and Tab held: which of vanilla's layers draw, with Interface's elements off and on. */
    private static void vanillaLayers() {
        say("with hunger, a sidebar and Tab held, vanilla's HUD draws " + vanillaLayersDrawn(false)
                + "; with Interface's Effects, Scoreboard and Tab List " + vanillaLayersDrawn(true));
    }

    /** The theme resolver's frost and tint follow Interface's liquid glass Frost and Tint. */
    private static void liquidGlass() {
        NumberSetting frost = setting(InterfaceModule.INSTANCE, "Frost"), tint = setting(InterfaceModule.INSTANCE, "Tint");
        float frostWas = frost.getCurrent(), tintWas = tint.getCurrent();
        frost.setCurrent(0f);
        tint.setCurrent(0f);
        String plain = glass();
        frost.setCurrent(0.5f);
        tint.setCurrent(-0.5f);
        say("the resolved glass with Frost 0 and Tint 0: " + plain + "; with Frost 0.5 and Tint -0.5: " + glass());
        frost.setCurrent(frostWas);
        tint.setCurrent(tintWas);
    }

    private static String glass() {
        return String.format("frost %.2f, tint %.2f", ThemeResolver.current().frost(), ThemeResolver.current().tint());
    }

    /** Hit by the server, Steve jumps the next tick, then takes a hit he doesn't answer: what the Jump Reset element draws. */
    private static void jumpReset() throws ReflectiveOperationException {
        MultiSelectSetting shown = setting(InterfaceModule.INSTANCE, "Elements");
        boolean listed = shown.isEnable("Jump Reset");
        shown.getValueByName("Jump Reset").setEnabled(true);
        MC.connection.getConnection().channelRead0(new ClientboundDamageEventPacket(MC.player.getId()));
        ExampleHost.press(GLFW.GLFW_KEY_SPACE, GLFW.GLFW_PRESS, 0);
        MC.tick();
        ExampleHost.press(GLFW.GLFW_KEY_SPACE, GLFW.GLFW_RELEASE, 0);
        String answered = jumpResetDrawn();
        MC.connection.getConnection().channelRead0(new ClientboundDamageEventPacket(MC.player.getId()));
        for (int i = 0; i < 12; i++) MC.tick();
        say("hit, then Space the next tick: the Jump Reset element draws " + answered + "; hit again without a jump: " + jumpResetDrawn());
        shown.getValueByName("Jump Reset").setEnabled(listed);
    }

    /** The accuracy and the last result a frame's Jump Reset element draws (it keeps their texts between frames). */
    private static String jumpResetDrawn() throws ReflectiveOperationException {
        frame(0f);
        Object element = ((List<?>) field(InterfaceModule.INSTANCE, "elements")).stream().filter(JumpResetHud.class::isInstance).findFirst().orElseThrow();
        return field(element, "percentText") + " " + field(element, "statusText");
    }

    /** A tripod set on the floor, then the camera mounted on it: a mouse move turns Steve, or the mounted camera while aimed. */
    private static void tripodAim() {
        boolean was = CameraModule.INSTANCE.isEnabled();
        List<ItemStack> hotbar = new ArrayList<>();
        for (int slot = 0; slot < 9; slot++) {
            hotbar.add(MC.player.getInventory().getItem(slot));
            MC.player.getInventory().setItem(slot, ItemStack.EMPTY); // the gear takes empty hotbar slots
        }
        MC.level.setBlock(new BlockPos(0, 63, 1), Blocks.STONE.defaultBlockState(), 3);
        MC.player.snapTo(0.5, 64, 0.5, 0f, 60f);
        CameraModule.INSTANCE.setToggled(true);
        use(PhotoGear.TRIPOD); // set on the floor ahead
        String unaimed = turnBy100();
        MC.player.snapTo(0.5, 64, 0.5, 0f, 60f);
        use(PhotoGear.CAMERA); // mounted on the tripod in view
        var mounted = CameraController.getInstance().mounted();
        String aimed = mounted == null ? "not mounted" : turnBy100() + ", the mounted camera's from " + mounted.yaw() + " to "
                + CameraController.getInstance().mounted().yaw();
        say("a mouse move 100 pixels right, the camera not aimed: " + unaimed + "; aimed through the tripod: " + aimed);
        click(GLFW.GLFW_MOUSE_BUTTON_RIGHT); // leaves the view
        CameraModule.INSTANCE.setToggled(was);
        for (int slot = 0; slot < 9; slot++) MC.player.getInventory().setItem(slot, hotbar.get(slot));
        MC.player.snapTo(0.5, 64, 1.5, 0f, 0f);
    }

    private static String turnBy100() {
        float yaw = MC.player.getYRot();
        MC.mouseHandler.onMove(MC.getWindow().handle(), MC.mouseHandler.xpos() + 100, MC.mouseHandler.ypos());
        return "Steve's yaw from " + yaw + " to " + MC.player.getYRot();
    }

    private static void click(int button) {
        MC.mouseHandler.onButton(MC.getWindow().handle(), new MouseButtonInfo(button, 0), GLFW.GLFW_PRESS);
        MC.mouseHandler.onButton(MC.getWindow().handle(), new MouseButtonInfo(button, 0), GLFW.GLFW_RELEASE);
    }

    /** Blocks 20 and 40 chunks east, which the server then forgets: which the level keeps, Chunk Cache off and on; Release. */
    private static void chunkCache() {
        boolean was = ChunkCacheModule.INSTANCE.isEnabled(); // on HolyWorld, where the module may run
        ChunkCacheModule.INSTANCE.setToggled(false);
        MC.tick();
        String off = forgetFarChunks();
        ChunkCacheModule.INSTANCE.setToggled(true);
        MC.tick(); // widens the chunk storage
        say("the server forgets chunks 20 and 40 east; the level keeps " + off + "; with Chunk Cache (storage range "
                + ChunkCacheModule.INSTANCE.storageRange() + " chunks) " + forgetFarChunks());
        ExampleHost.<ButtonSetting>setting(ChunkCacheModule.INSTANCE, "Release").toggle();
        MC.tick();
        say("Release pressed, a tick later the cache still holds its radius: " + ChunkCacheModule.INSTANCE.isHolding());
        ChunkCacheModule.INSTANCE.setToggled(false);
        MC.tick();
        MC.connection.getConnection().channelRead0(new ClientboundForgetLevelChunkPacket(new ChunkPos(20, 0)));
        ChunkCacheModule.INSTANCE.setToggled(was);
        MC.tick();
    }

    private static String forgetFarChunks() {
        List<Integer> kept = new ArrayList<>();
        for (int chunk : new int[] {20, 40}) {
            MC.level.setBlock(new BlockPos(chunk * 16, 64, 0), Blocks.STONE.defaultBlockState(), 3);
            MC.connection.getConnection().channelRead0(new ClientboundForgetLevelChunkPacket(new ChunkPos(chunk, 0)));
            if (MC.level.hasChunk(chunk, 0)) kept.add(chunk);
        }
        return kept.isEmpty() ? "none" : "chunk(s) " + kept;
    }
}
