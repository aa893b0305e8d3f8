package evo.example;

import static evo.example.ExampleHost.frame;
import static evo.example.ExampleHost.say;
import static evo.example.ExampleHost.step;

import com.mojang.authlib.GameProfile;

import evo.systems.base.modules.Module;
import evo.systems.base.modules.impl.builders.ChunkCacheModule;
import evo.systems.base.modules.impl.cosmetics.CameraModule;
import evo.systems.base.modules.impl.misc.InterfaceModule;
import evo.systems.base.modules.impl.render.BetterMinecraftModule;
import evo.systems.base.modules.settings.ButtonSetting;
import evo.systems.base.modules.settings.MultiSelectSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.systems.base.theme.ThemeResolver;
import evo.systems.base.training.JumpResetAccuracy;
import evo.systems.photo.CameraController;
import evo.systems.photo.PhotoGear;
import evo.systems.photo.PhotoGearState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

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
        MultiSelectSetting shown = elements(InterfaceModule.INSTANCE);
        List<String> names = List.of("Effects", "Scoreboard", "Tab List");
        List<Boolean> before = names.stream().map(shown::isEnable).toList();
        MC.player.addEffect(new MobEffectInstance(MobEffects.HUNGER, 600, 0));
        Objective kills = new Objective(MC.level.getScoreboard(), Component.literal("Kills"), ObjectiveCriteria.RenderType.INTEGER, null);
        MC.level.getScoreboard().setDisplayObjective(DisplaySlot.SIDEBAR, kills);
        MC.player.connection.playerInfos.put(MC.player.getUUID(), new PlayerInfo(MC.player.getGameProfile()));
        ExampleHost.press(GLFW.GLFW_KEY_TAB, GLFW.GLFW_PRESS, 0);
        names.forEach(name -> shown.getValueByName(name).setEnabled(false));
        List<String> off = vanillaLayersDrawn();
        names.forEach(name -> shown.getValueByName(name).setEnabled(true));
        say("with hunger, a sidebar and Tab held, vanilla's HUD draws " + off + "; with Interface's Effects, Scoreboard and Tab List "
                + vanillaLayersDrawn());
        ExampleHost.press(GLFW.GLFW_KEY_TAB, GLFW.GLFW_RELEASE, 0);
        MC.player.getActiveEffectsMap().clear();
        MC.level.getScoreboard().setDisplayObjective(DisplaySlot.SIDEBAR, null);
        MC.player.connection.playerInfos.clear();
        for (int i = 0; i < names.size(); i++) shown.getValueByName(names.get(i)).setEnabled(before.get(i));
    }

    private static List<String> vanillaLayersDrawn() {
        frame(0f);
        return elements().stream().map(e -> e.what().replace("\uE000 ", "")) // Steve, an Evo user, has its icon
                .filter(what -> what.contains("effect_background") || what.equals("text Kills") || what.equals("text Steve"))
                .distinct().toList();
    }

    /** The theme resolver's frost and tint follow Interface's liquid glass Frost and Tint. */
    private static void liquidGlass() {
        NumberSetting frost = number(InterfaceModule.INSTANCE, "Frost"), tint = number(InterfaceModule.INSTANCE, "Tint");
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

    /** Hit by the server, Steve jumps the next tick, then takes a hit he doesn't answer: what the Jump Reset element reads. */
    private static void jumpReset() {
        MultiSelectSetting shown = elements(InterfaceModule.INSTANCE);
        boolean listed = shown.isEnable("Jump Reset");
        shown.getValueByName("Jump Reset").setEnabled(true);
        JumpResetAccuracy accuracy = JumpResetAccuracy.INSTANCE;
        accuracy.reset();
        MC.connection.getConnection().channelRead0(new ClientboundDamageEventPacket(MC.player.getId()));
        ExampleHost.press(GLFW.GLFW_KEY_SPACE, GLFW.GLFW_PRESS, 0);
        MC.tick();
        ExampleHost.press(GLFW.GLFW_KEY_SPACE, GLFW.GLFW_RELEASE, 0);
        String answered = (accuracy.lastMissed() ? "a miss" : "offset " + accuracy.lastOffset()) + ", " + accuracy.accuracyPercent(1) + "%";
        MC.connection.getConnection().channelRead0(new ClientboundDamageEventPacket(MC.player.getId()));
        for (int i = 0; i < 12; i++) MC.tick();
        say("hit, then Space the next tick: " + answered + "; hit again without a jump: " + (accuracy.lastMissed() ? "a miss" : "offset "
                + accuracy.lastOffset()) + ", " + accuracy.accuracyPercent(1) + "% over " + accuracy.sampleCount() + " resets");
        shown.getValueByName("Jump Reset").setEnabled(listed);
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

    private static void use(PhotoGear gear) {
        MC.tick();
        MC.player.getInventory().setSelectedSlot(PhotoGearState.getInstance().slotOf(gear));
        MC.tick(); // finds what is in view
        click(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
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
        ChunkCacheModule.INSTANCE.getSettings().stream().filter(setting -> setting.getName().equals("Release")).map(ButtonSetting.class::cast)
                .findFirst().orElseThrow().toggle();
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

    private static MultiSelectSetting elements(Module module) {
        return (MultiSelectSetting) module.getSettings().stream().filter(setting -> setting.getName().equals("Elements")).findFirst().orElseThrow();
    }

    private static NumberSetting number(Module module, String name) {
        return (NumberSetting) module.getSettings().stream().filter(setting -> setting.getName().equals(name)).findFirst().orElseThrow();
    }

    private static List<GuiGraphicsExtractor.Element> elements() {
        return MC.gameRenderer.gameRenderState().guiRenderState.elements().stream().map(e -> (GuiGraphicsExtractor.Element) e).toList();
    }
}
