package evo.example;

import static evo.example.ExampleHost.elements;
import static evo.example.ExampleHost.frame;
import static evo.example.ExampleHost.key;
import static evo.example.ExampleHost.say;
import static evo.example.ExampleHost.step;

import com.google.gson.JsonObject;

import evo.systems.base.modules.hud.HudElement;
import evo.systems.base.modules.impl.cosmetics.CosmeticsModule;
import evo.systems.base.modules.impl.misc.InterfaceModule;
import evo.systems.base.modules.impl.misc.NoRenderModule;
import evo.systems.base.modules.impl.misc.StorageTrackerModule;
import evo.systems.base.modules.impl.render.AspectRatioModule;
import evo.systems.base.modules.impl.render.BetterMinecraftModule;
import evo.systems.base.modules.impl.render.BlizzardModule;
import evo.systems.base.modules.impl.render.FoodInfoModule;
import evo.systems.base.modules.impl.render.SwingAnimationModule;
import evo.systems.base.modules.impl.render.WorldTweaksModule;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.base.modules.settings.MultiSelectSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.systems.base.storage.StorageTracker;
import evo.systems.cosmetic.CosmeticManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;

/**
 * Jobs of the mod's mixins on steps of the host's own frame, window and ticks: the fog, the fire over the view, the
 * HUD's food bar and chat, the window's resize, the sky's time of day and weather, the level's projection, the arm
 * swing, a container's close and the elytra's texture, each shown with its module on and off.
 */
final class ExampleFrame {
    private static final Minecraft MC = Minecraft.getInstance();

    private ExampleFrame() {
    }

    static void run() {
        step("fog", ExampleFrame::fog);
        step("fire overlay", ExampleFrame::fire);
        step("food bar", ExampleFrame::foodBar);
        step("chat animation", ExampleFrame::chat);
        step("window resize", ExampleFrame::resize);
        step("time of day", ExampleFrame::timeOfDay);
        step("thunder", ExampleFrame::thunder);
        step("aspect ratio", ExampleFrame::aspectRatio);
        step("swing duration", ExampleFrame::swingDuration);
        step("storage on close", ExampleFrame::storageOnClose);
        step("elytra", ExampleFrame::elytra);
    }

    /** The frame's fog, which WorldTweaks' custom sky recolours and, with Full Sky, pushes out of sight, and Blizzard's whiteout brings close. */
    private static void fog() throws InterruptedException {
        WorldTweaksModule tweaks = WorldTweaksModule.INSTANCE;
        boolean was = tweaks.isEnabled(), fullSky = tweaks.skyFullSky.isEnabled(), blizzard = BlizzardModule.INSTANCE.isEnabled();
        JsonObject aspects = only(tweaks, "Sky");
        BlizzardModule.INSTANCE.setToggled(false);
        tweaks.setToggled(false);
        String vanilla = fogOfFrame();
        tweaks.setToggled(true);
        tweaks.skyFullSky.setEnabled(false);
        String sky = fogOfFrame();
        tweaks.skyFullSky.setEnabled(true);
        String full = fogOfFrame();
        tweaks.skyFullSky.setEnabled(fullSky);
        tweaks.modeSetting.load(aspects);
        tweaks.setToggled(was);
        BlizzardModule.INSTANCE.setToggled(true);
        float end = Float.NaN;
        for (int i = 0; i < 200; i++, Thread.sleep(20)) { // the storm thickens for a second or two
            frame(0f);
            if (i > 50 && MC.gameRenderer.fogData().renderDistanceEnd == end) break;
            end = MC.gameRenderer.fogData().renderDistanceEnd;
        }
        say("the frame's fog " + vanilla + "; with WorldTweaks' custom sky " + sky + ", and with its Full Sky " + full
                + "; in Blizzard's whiteout (under the rain WorldTweaks forces) " + fogOfFrame());
        BlizzardModule.INSTANCE.setToggled(blizzard);
    }

    private static String fogOfFrame() {
        frame(0f);
        FogData fog = MC.gameRenderer.fogData();
        return String.format("ends at %.0f blocks, coloured %02x%02x%02x", fog.renderDistanceEnd,
                Math.round(fog.color.x * 255), Math.round(fog.color.y * 255), Math.round(fog.color.z * 255));
    }

    /** While Steve burns the frame draws the flames over the view after the hands, unless NoRender removes the fire. */
    private static void fire() {
        MC.player.setRemainingFireTicks(100);
        NoRenderModule.INSTANCE.setToggled(false);
        boolean shown = fireDrawn();
        NoRenderModule.INSTANCE.setToggled(true);
        say("Steve burns: the fire over the view is drawn " + shown + "; with NoRender's Fire ticked: " + fireDrawn());
        MC.player.setRemainingFireTicks(0);
    }

    private static boolean fireDrawn() {
        frame(0f);
        return MC.gameRenderer.getSubmitNodeStorage().customGeometrySubmits().stream().anyMatch(type -> type.toString().equals("fire_screen_effect"));
    }

    /** Hungry and hurt, glow berries in hand: FoodInfo draws ghost food and hearts over the HUD's bars with what they give. */
    private static void foodBar() {
        if (MC.gameMode == null) MC.gameMode = new MultiPlayerGameMode();
        MC.player.getFoodData().setFoodLevel(10);
        MC.player.setHealth(10f);
        int slot = MC.player.getInventory().getSelectedSlot();
        ItemStack held = MC.player.getInventory().getItem(slot);
        MC.player.getInventory().setItem(slot, new ItemStack(Items.GLOW_BERRIES));
        boolean was = FoodInfoModule.INSTANCE.isEnabled();
        FoodInfoModule.INSTANCE.setToggled(false);
        Map<String, Long> off = ghosts();
        FoodInfoModule.INSTANCE.setToggled(true);
        say("at food 10 and 5 hearts with glow berries in hand, drawn over the HUD's food bar and hearts: " + off
                + "; with FoodInfo on: " + ghosts());
        FoodInfoModule.INSTANCE.setToggled(was);
        MC.player.getInventory().setItem(slot, held);
        MC.player.getFoodData().setFoodLevel(20);
        MC.player.setHealth(20f);
    }

    private static Map<String, Long> ghosts() {
        frame(0f);
        return elements().stream().map(GuiGraphicsExtractor.Element::what)
                .filter(what -> what.startsWith("sprite minecraft:hud/food") || what.startsWith("sprite minecraft:hud/heart") || what.equals("fill"))
                .map(what -> what.equals("fill") ? "saturation strip" : what.replace("sprite minecraft:hud/", ""))
                .collect(Collectors.groupingBy(what -> what, TreeMap::new, Collectors.counting()));
    }

    /** A chat line that just arrived slides in and fades in with BetterMinecraft's chat animation. */
    private static void chat() throws InterruptedException {
        boolean was = BetterMinecraftModule.INSTANCE.isEnabled();
        BetterMinecraftModule.INSTANCE.setToggled(false);
        String plain = newestLine("A line from the server");
        BetterMinecraftModule.INSTANCE.setToggled(true);
        say("a chat line just arrived is drawn " + plain + "; with BetterMinecraft's chat animation " + newestLine("Another line"));
        BetterMinecraftModule.INSTANCE.setToggled(was);
    }

    private static String newestLine(String text) throws InterruptedException {
        MC.gui.hud.getChat().addMessage(Component.literal(text));
        Thread.sleep(10); // in the message's first millisecond its fade is 0 and the line isn't drawn
        frame(0f);
        GuiGraphicsExtractor.Element line = elements().stream().filter(e -> e.what().equals("text " + text)).findFirst().orElseThrow();
        return String.format("%.1f px below its place at alpha %d", line.pose().m21(), line.color() >>> 24);
    }

    /** The window resized: Interface re-anchors each HUD element at once, also one it doesn't show. */
    @SuppressWarnings("unchecked")
    private static void resize() throws ReflectiveOperationException {
        var field = InterfaceModule.class.getDeclaredField("elements");
        field.setAccessible(true);
        HudElement keybinds = ((List<HudElement>) field.get(InterfaceModule.INSTANCE)).stream()
                .filter(element -> element.getName().equals("Keybinds")).findFirst().orElseThrow();
        MultiSelectSetting shown = (MultiSelectSetting) InterfaceModule.INSTANCE.getSettings().stream()
                .filter(setting -> setting.getName().equals("Elements")).findFirst().orElseThrow();
        boolean listed = shown.isEnable("Keybinds"), was = InterfaceModule.INSTANCE.isEnabled();
        shown.getValueByName("Keybinds").setEnabled(false);
        float before = keybinds.getX();
        InterfaceModule.INSTANCE.setToggled(false);
        resizeWindow(1280, 720);
        float off = keybinds.getX();
        resizeWindow(1920, 1080);
        InterfaceModule.INSTANCE.setToggled(true);
        resizeWindow(1280, 720);
        say(String.format("the window resized from 1920x1080 to 1280x720: the Keybinds element (not shown) stays at x %.0f with"
                + " Interface off; with it on it moves from %.0f to %.0f", off, before, keybinds.getX()));
        resizeWindow(1920, 1080);
        shown.getValueByName("Keybinds").setEnabled(listed);
        InterfaceModule.INSTANCE.setToggled(was);
    }

    /** The window's size callback, as the platform calls it. */
    private static void resizeWindow(int width, int height) {
        MC.getWindow().onResize(MC.getWindow().handle(), width, height);
    }

    /** The sun of the frame's sky follows the level's clock, which WorldTweaks locks to an hour or eases over a jump. */
    private static void timeOfDay() throws InterruptedException {
        WorldTweaksModule tweaks = WorldTweaksModule.INSTANCE;
        boolean was = tweaks.isEnabled(), smooth = tweaks.smoothMorning.isEnabled(), time = tweaks.modeSetting.isEnable(2);
        tweaks.smoothMorning.setEnabled(false);
        MC.level.clockManager().setTotalTicks(0);
        tweaks.setToggled(false);
        float midnight = settledSun();
        tweaks.setToggled(true);
        tweaks.modeSetting.get(2).setEnabled(true);
        float locked = settledSun();
        tweaks.modeSetting.get(2).setEnabled(false);
        settledSun();
        MC.level.clockManager().setTotalTicks(6000);
        float jumped = sunFromNoon();
        MC.level.clockManager().setTotalTicks(0);
        settledSun();
        tweaks.smoothMorning.setEnabled(true);
        settledSun(); // an ease left from before runs out
        MC.level.clockManager().setTotalTicks(6000);
        float eased = sunFromNoon();
        say(String.format("the sky's sun at the server's midnight: %.0f° from noon; with WorldTweaks' Time %.0f: %.0f°; the server's"
                + " clock jumping to 06:00: %.0f° at once, with Smooth Morning %.0f° as it starts to ease there",
                midnight, tweaks.timeSetting.getCurrent(), locked, jumped, eased));
        MC.level.clockManager().setTotalTicks(0);
        tweaks.smoothMorning.setEnabled(smooth);
        tweaks.modeSetting.get(2).setEnabled(time);
        tweaks.setToggled(was);
    }

    /** How far the sun of a new frame's sky is from noon, in degrees. */
    private static float sunFromNoon() {
        frame(0f);
        return Math.abs((float) Math.toDegrees(sky().sunAngle));
    }

    /** The sun once a blend of WorldTweaks has run out. */
    private static float settledSun() throws InterruptedException {
        float last = Float.NaN;
        for (int i = 0; i < 500; i++, Thread.sleep(20)) {
            float sun = sunFromNoon();
            if (i > 2 && Math.abs(sun - last) < 0.01f) break;
            last = sun;
        }
        return last;
    }

    /** The sky's thunder follows the server's weather, or WorldTweaks' Thunder once it has eased in. */
    private static void thunder() throws InterruptedException {
        WorldTweaksModule tweaks = WorldTweaksModule.INSTANCE;
        boolean was = tweaks.isEnabled();
        String mode = tweaks.weatherMode.get();
        JsonObject aspects = only(tweaks, "Weather");
        tweaks.setToggled(false);
        for (int i = 0; i < 60 && thunderOfFrame() > 0f; i++) Thread.sleep(20); // a forced storm eases out
        float server = sky().thunderLevel;
        tweaks.setToggled(true);
        tweaks.weatherMode.set("Thunder");
        for (int i = 0; i < 60 && thunderOfFrame() < tweaks.weatherStrength.getCurrent(); i++) Thread.sleep(20);
        say(String.format("the sky's thunder under the server's clear weather: %.1f; with WorldTweaks' Weather Thunder: %.1f once eased in",
                server, sky().thunderLevel));
        tweaks.weatherMode.set(mode);
        tweaks.modeSetting.load(aspects);
        tweaks.setToggled(was);
    }

    /** Selects only this one of WorldTweaks' aspects; gives the selection it had. */
    private static JsonObject only(WorldTweaksModule tweaks, String aspect) {
        JsonObject selected = new JsonObject();
        tweaks.modeSetting.save(selected);
        tweaks.modeSetting.getBooleanSettings().forEach(value -> value.setEnabled(value.getName().equals(aspect)));
        return selected;
    }

    private static float thunderOfFrame() {
        frame(0f);
        return sky().thunderLevel;
    }

    /** The level's projection, which AspectRatio stretches to its ratio. */
    private static void aspectRatio() throws InterruptedException {
        AspectRatioModule aspect = AspectRatioModule.INSTANCE;
        boolean was = aspect.isEnabled();
        aspect.setToggled(false);
        float natural = settledProjectionScale(); // a stretch eases back first
        aspect.setToggled(true);
        ModeSetting ratio = (ModeSetting) aspect.getSettings().stream().filter(setting -> setting.getName().equals("Ratio")).findFirst().orElseThrow();
        say(String.format("the level's projection on the 16:9 window scales x by %.2f; with AspectRatio at %s: %.2f once stretched",
                natural, ratio.get(), settledProjectionScale()));
        aspect.setToggled(was);
    }

    /** The x scale of the level's projection once frames no longer change it. */
    private static float settledProjectionScale() throws InterruptedException {
        float last = Float.NaN;
        for (int i = 0; i < 100; i++, Thread.sleep(20)) {
            frame(0f);
            float scale = MC.gameRenderer.gameRenderState().levelRenderState.cameraRenderState.projectionMatrix.m00();
            if (i > 2 && scale == last) break;
            last = scale;
        }
        return last;
    }

    /** Steve's arm swing runs its ticks in his tick; SwingAnimation's Speed shortens it. */
    private static void swingDuration() {
        SwingAnimationModule swing = SwingAnimationModule.INSTANCE;
        NumberSetting speed = (NumberSetting) swing.getSettings().stream().filter(setting -> setting.getName().equals("Speed")).findFirst().orElseThrow();
        boolean was = swing.isEnabled();
        float wasSpeed = speed.getCurrent();
        swing.setToggled(false);
        int plain = swingTicks();
        swing.setToggled(true);
        speed.setCurrent(2f);
        say("Steve's arm swing lasts " + plain + " ticks; with SwingAnimation at Speed 2: " + swingTicks());
        speed.setCurrent(wasSpeed);
        swing.setToggled(was);
    }

    private static int swingTicks() {
        MC.player.swing(InteractionHand.MAIN_HAND);
        int ticks = 0;
        while (MC.player.swinging && ticks < 20) {
            MC.tick();
            ticks++;
        }
        return ticks;
    }

    /** A chest right-clicked, opened by the server and closed with Escape: StorageTracker keeps what it held when it closed. */
    private static void storageOnClose() throws InterruptedException {
        ServerData server = MC.currentServer;
        MC.currentServer = new ServerData("HolyWorld", "play.holyworld.test", ServerData.Type.OTHER); // where the tracker may run
        MC.tick();
        boolean was = StorageTrackerModule.INSTANCE.isEnabled();
        int slot = MC.player.getInventory().getSelectedSlot();
        ItemStack held = MC.player.getInventory().getItem(slot);
        MC.player.getInventory().setItem(slot, ItemStack.EMPTY);
        List<String> tracked = new ArrayList<>();
        for (boolean on : new boolean[] {false, true}) {
            StorageTrackerModule.INSTANCE.setToggled(on);
            BlockPos pos = new BlockPos(on ? -3 : -4, 64, -2);
            MC.level.setBlock(pos, Blocks.CHEST.defaultBlockState(), 3); // the server's chest with nether stars in it
            ChestBlockEntity chest = new ChestBlockEntity(pos);
            chest.setItem(0, new ItemStack(Items.NETHER_STAR, 3));
            MC.level.blockEntities.put(pos.asLong(), chest);
            MC.gameMode.useItemOn(MC.player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.SOUTH, pos, false));
            ChestMenu menu = new ChestMenu(20, MC.player.getInventory(), chest); // the server opens it
            MC.player.containerMenu = menu;
            MC.gui.setScreen(new AbstractContainerScreen<>(menu));
            MC.tick();
            key(GLFW.GLFW_KEY_ESCAPE);
            for (int tick = 0; tick < 20 && MC.gui.screen() != null; tick++, Thread.sleep(50)) MC.tick(); // BetterMinecraft's close animation plays first
            tracked.add(StorageTracker.INSTANCE.findPositions(MC.level.dimension().identifier(), Items.NETHER_STAR).contains(pos) ? "[3 nether_star]" : "nothing");
            MC.level.blockEntities.remove(pos.asLong());
            MC.level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
        say("a chest right-clicked, opened and closed with Escape: StorageTracker keeps " + tracked.get(0) + " of it with the tracker off; "
                + tracked.get(1) + " with it on");
        MC.player.getInventory().setItem(slot, held);
        StorageTrackerModule.INSTANCE.setToggled(was);
        MC.currentServer = server;
        MC.tick();
    }

    /** Alex in an elytra: its wings would take his skin's cape, but his cosmetic cape stays off them. */
    private static void elytra() {
        RemotePlayer alex = (RemotePlayer) MC.level.players().stream().filter(p -> p.getScoreboardName().equals("Alex")).findFirst().orElseThrow();
        ItemStack chest = alex.getItemBySlot(EquipmentSlot.CHEST);
        Identifier cape = Identifier.fromNamespaceAndPath("evolution", "cape/example");
        boolean cosmetics = CosmeticsModule.INSTANCE.isEnabled();
        CosmeticsModule.INSTANCE.setToggled(true);
        alex.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.ELYTRA));
        String plain = wings(alex);
        CosmeticManager.getInstance().setCape("Alex", cape);
        say("Alex's elytra is drawn with " + plain + "; under his cosmetic cape (" + alex.getSkin().cape().texturePath() + "): " + wings(alex));
        CosmeticManager.getInstance().setCape("Alex", null);
        alex.setItemSlot(EquipmentSlot.CHEST, chest);
        CosmeticsModule.INSTANCE.setToggled(cosmetics);
    }

    /** The texture of the wings the frame submitted for the player. */
    private static String wings(RemotePlayer player) {
        frame(0f);
        return MC.gameRenderer.getSubmitNodeStorage().modelSubmits().stream()
                .filter(submit -> submit.state() instanceof EntityRenderState state && state.id == player.getId())
                .filter(submit -> submit.renderType().toString().equals("armor_cutout_no_cull"))
                .map(submit -> submit.renderType().setup().textures().get("Sampler0").toString()).findFirst().orElse("nothing");
    }

    private static SkyRenderState sky() {
        return MC.gameRenderer.gameRenderState().levelRenderState.skyRenderState;
    }
}
