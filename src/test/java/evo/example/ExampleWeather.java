package evo.example;

import static evo.example.ExampleHost.frame;
import static evo.example.ExampleHost.say;
import static evo.example.ExampleHost.step;

import evo.systems.base.modules.Module;
import evo.systems.base.modules.impl.cosmetics.CosmeticsModule;
import evo.systems.base.modules.impl.render.BetterRainModule;
import evo.systems.base.modules.impl.render.BlizzardModule;
import evo.systems.base.modules.impl.render.DeathEffectsModule;
import evo.systems.base.modules.impl.render.WorldTweaksModule;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.base.modules.settings.Setting;
import evo.systems.cosmetic.SkinCatalog;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.phys.Vec3;

/**
 * The mixins' jobs on the host's weather pass and ticks (vanilla rain, its splashes and sound), its add-entity packet
 * (lightning), and its entity drawing (dying bodies, charred bodies, bodies under a full-body skin).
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
        List<ModelFeatureRenderer.Submit<?>> body = body(dummy);
        MC.level.players().remove(dummy);
        return body.isEmpty() ? "not drawn" : "drawn tinted " + Integer.toHexString(body.getFirst().tintedColor());
    }

    /** The player's body: its model submits in its skin's texture. */
    private static List<ModelFeatureRenderer.Submit<?>> body(AbstractClientPlayer player) {
        return MC.gameRenderer.getSubmitNodeStorage().modelSubmits().stream()
                .filter(submit -> submit.state() instanceof EntityRenderState state && state.id == player.getId())
                .filter(submit -> player.getSkin().body().texturePath().equals(submit.renderType().setup().textures().get("Sampler0")))
                .toList();
    }

    /** Alex in a full-body skin: the skin is drawn in place of his vanilla body while the cosmetics are on. */
    private static void skin() {
        AbstractClientPlayer alex = MC.level.players().stream().filter(player -> player.getScoreboardName().equals("Alex")).findFirst().orElseThrow();
        boolean was = CosmeticsModule.INSTANCE.isEnabled();
        SkinCatalog.applyKey("Alex", SkinCatalog.all().get(0).getKey());
        CosmeticsModule.INSTANCE.setToggled(false);
        String off = skinFrame(alex);
        CosmeticsModule.INSTANCE.setToggled(true);
        String on = skinFrame(alex);
        SkinCatalog.applyKey("Alex", SkinCatalog.all().get(1).getKey());
        say("Alex in a full-body skin with Cosmetics off: " + off + "; on: " + on + "; in another skin: " + skinFrame(alex));
        SkinCatalog.unequipAll("Alex");
        CosmeticsModule.INSTANCE.setToggled(was);
    }

    private static String skinFrame(AbstractClientPlayer alex) {
        frame(0f);
        String key = SkinCatalog.equippedKey("Alex");
        long skin = MC.gameRenderer.getSubmitNodeStorage().customGeometrySubmits().stream()
                .filter(type -> SkinCatalog.byKey(key).getTexture().equals(type.setup().textures().get("Sampler0"))).count();
        return "vanilla body drawn " + body(alex).size() + ", skin " + key + " drawn " + skin;
    }

    private static Setting setting(Module module, String name) {
        return module.getSettings().stream().filter(setting -> setting.getName().equals(name)).findFirst().orElseThrow();
    }
}
