package evo.example;

import static evo.example.ExampleHost.frame;
import static evo.example.ExampleHost.say;
import static evo.example.ExampleHost.setting;
import static evo.example.ExampleHost.step;
import static evo.joins.WeatherJoinsTest.InHost.bodySubmits;

import evo.systems.base.modules.impl.cosmetics.CosmeticsModule;
import evo.systems.base.modules.impl.render.BetterRainModule;
import evo.systems.base.modules.impl.render.BlizzardModule;
import evo.systems.base.modules.impl.render.DeathEffectsModule;
import evo.systems.base.modules.impl.render.WorldTweaksModule;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.cosmetic.SkinCatalog;
import evo.systems.cosmetic.watch.WatchController;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;

/**
 * The mixins' jobs on the host's weather pass and ticks (vanilla rain, its splashes and sound), its add-entity packet
 * (lightning), and its entity drawing (dying bodies, charred bodies, a body under the full-body skin picked on the wrist dial).
 */
final class ExampleWeather {
    private static final Minecraft MC = Minecraft.getInstance();

    private ExampleWeather() {
    }

    static void run() {
        step("vanilla weather", ExampleWeather::weather);
        step("lightning", ExampleWeather::lightning);
        step("death effects", ExampleWeather::deathEffects);
        step("full-body skin", ExampleWeather::skin);
    }

    /** In the server's rain, vanilla draws rain columns and splashes; Blizzard and BetterRain hide them while they draw their own. */
    private static void weather() throws InterruptedException {
        BlizzardModule blizzard = BlizzardModule.INSTANCE;
        BetterRainModule rain = BetterRainModule.INSTANCE;
        boolean blizzardWas = blizzard.isEnabled(), rainWas = rain.isEnabled(), tweaksWere = WorldTweaksModule.INSTANCE.isEnabled();
        blizzard.setToggled(false);
        rain.setToggled(false);
        WorldTweaksModule.INSTANCE.setToggled(false);
        MC.level.rainLevel = 1f;
        for (int i = 0; i < 100 && MC.level.getRainLevel(0f) < 1f; i++, Thread.sleep(20)) frame(0f); // its forced weather eases out
        say("in the server's rain, vanilla's weather pass draws " + columns() + " rain columns; 20 ticks: " + ticks());
        blizzard.setToggled(true);
        String hidden = columns();
        for (int i = 0; i < 100 && !hidden.equals("0"); i++, Thread.sleep(20)) hidden = columns(); // the storm rises
        BooleanSetting hideWeather = (BooleanSetting) setting(blizzard, "Hide vanilla weather");
        hideWeather.setEnabled(false);
        say("with Blizzard's storm up: " + hidden + " rain columns; with its Hide vanilla weather unticked: " + columns());
        hideWeather.setEnabled(true);
        blizzard.setToggled(false);
        rain.setToggled(true);
        say("with BetterRain: " + columns() + " rain columns; 20 ticks: " + ticks());
        BooleanSetting hideSplashes = (BooleanSetting) setting(rain, "Hide vanilla splashes");
        hideSplashes.setEnabled(false);
        frame(0f);
        say("with its Hide vanilla splashes unticked, 20 ticks: " + ticks());
        hideSplashes.setEnabled(true);
        rain.setToggled(rainWas);
        blizzard.setToggled(blizzardWas);
        WorldTweaksModule.INSTANCE.setToggled(tweaksWere);
        MC.level.rainLevel = 0f;
        frame(0f);
    }

    private static String columns() {
        frame(0f);
        return String.valueOf(MC.levelRenderer.weatherColumns.getOrDefault("rain", 0));
    }

    /** The splash particles and rain sounds of twenty ticks. */
    private static String ticks() {
        int particles = MC.level.particleCount, sounds = MC.getSoundManager().playing().size();
        for (int i = 0; i < 20; i++) MC.tick();
        long rainSounds = MC.getSoundManager().playing().subList(sounds, MC.getSoundManager().playing().size()).stream()
                .filter(sound -> sound.getLocation().getPath().equals("weather.rain")).count();
        return (MC.level.particleCount - particles) + " splashes, the rain heard " + rainSounds + " times";
    }

    /** A lightning bolt the server adds strikes, unless WorldTweaks forces a weather other than Thunder. */
    private static void lightning() {
        WorldTweaksModule tweaks = WorldTweaksModule.INSTANCE;
        boolean was = tweaks.isEnabled();
        String mode = tweaks.weatherMode.get();
        tweaks.setToggled(false);
        String vanilla = strike();
        tweaks.setToggled(true);
        tweaks.weatherMode.set("Rain");
        String rain = strike();
        tweaks.weatherMode.set("Thunder");
        say("a lightning bolt the server adds: " + vanilla + "; with WorldTweaks' Weather Rain: " + rain + "; with its Weather Thunder: " + strike());
        tweaks.weatherMode.set(mode);
        tweaks.setToggled(was);
    }

    private static String strike() {
        MC.connection.getConnection().channelRead0(new ClientboundAddEntityPacket(9000, UUID.randomUUID(), 0.5, 64, 8.5, 0f, 0f,
                EntityType.LIGHTNING_BOLT, 0, Vec3.ZERO, 0.0));
        boolean struck = MC.level.entities.removeIf(entity -> entity instanceof LightningBolt);
        return struck ? "strikes" : "dropped";
    }

    /** DeathEffects' preview dummy, killed through chat: its body is hidden under the effect, or charred in Lightning mode. */
    private static void deathEffects() throws InterruptedException {
        DeathEffectsModule effects = DeathEffectsModule.INSTANCE;
        boolean was = effects.isEnabled();
        ModeSetting mode = (ModeSetting) setting(effects, "Mode");
        String modeWas = mode.get();
        effects.setToggled(false);
        String off = dying();
        effects.setToggled(true);
        mode.set("Shatter");
        String shatter = dying();
        mode.set("Lightning");
        say("the dummy's dying body with DeathEffects off: " + off + "; on in Shatter: " + shatter + "; in Lightning: " + dying());
        mode.set(modeWas);
        effects.setToggled(was);
    }

    /** Spawns the dummy through chat, kills it and gives how the frame draws its body once the effect has played a while. */
    private static String dying() throws InterruptedException {
        MC.connection.sendChat(".deathfx spawn");
        AbstractClientPlayer dummy = MC.level.players().stream()
                .filter(player -> player.getGameProfile().name().equals("DeadBot") && !player.isRemoved()).findFirst().orElseThrow();
        MC.connection.sendChat(".deathfx kill");
        Thread.sleep(400);
        frame(0f);
        List<ModelFeatureRenderer.Submit<?>> body = bodySubmits(dummy);
        MC.level.players().remove(dummy);
        return body.isEmpty() ? "not drawn" : "drawn tinted " + Integer.toHexString(body.getFirst().tintedColor());
    }

    /** Steve picks the first full-body skin on his wrist dial: seen from behind, it is drawn in place of his vanilla body while the cosmetics are on. */
    private static void skin() throws InterruptedException {
        boolean was = CosmeticsModule.INSTANCE.isEnabled();
        wristDial(-1);
        MC.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        CosmeticsModule.INSTANCE.setToggled(false);
        String off = skinFrame();
        CosmeticsModule.INSTANCE.setToggled(true);
        say("R raises Steve's wrist dial, a wheel step down and a click pick a full-body skin; seen from behind with Cosmetics off: " + off
                + "; on: " + skinFrame() + " (on him and on his double from .fakeplayer, who has his name)");
        MC.options.setCameraType(CameraType.FIRST_PERSON);
        wristDial(1); // back to his own skin
        CosmeticsModule.INSTANCE.setToggled(was);
    }

    /** R raises the wrist dial, the wheel turns it a step (down: the next skin), a left click picks it, and frames play the dial out. */
    private static void wristDial(int wheel) throws InterruptedException {
        ExampleHost.key(GLFW.GLFW_KEY_R);
        MC.mouseHandler.onScroll(MC.getWindow().handle(), 0, wheel);
        MC.mouseHandler.onButton(MC.getWindow().handle(), new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), GLFW.GLFW_PRESS);
        MC.mouseHandler.onButton(MC.getWindow().handle(), new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), GLFW.GLFW_RELEASE);
        for (int i = 0; i < 100 && WatchController.getInstance().isActive(); i++, Thread.sleep(20)) frame(0f);
    }

    private static String skinFrame() {
        frame(0f);
        String key = SkinCatalog.equippedKey(MC.player.getScoreboardName());
        long skin = key == null ? 0 : MC.gameRenderer.getSubmitNodeStorage().customGeometrySubmits().stream()
                .filter(type -> SkinCatalog.byKey(key).getTexture().equals(type.setup().textures().get("Sampler0"))).count();
        return "vanilla body drawn " + bodySubmits(MC.player).size() + ", skin " + key + " drawn " + skin;
    }
}
