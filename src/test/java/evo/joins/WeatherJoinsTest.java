package evo.joins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import evo.example.ExampleHost;
import evo.systems.base.modules.impl.render.BetterRainModule;
import evo.systems.base.modules.impl.render.BlizzardModule;
import evo.systems.base.modules.impl.render.DeathEffectsModule;
import evo.systems.base.modules.impl.render.WorldTweaksModule;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.cosmetic.SkinCatalog;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs of the mod's mixins on the stand-in host's weather pass and ticks, its add-entity packet and its entity drawing, with the mixins applied. */
public class WeatherJoinsTest {
    private static LaunchedHost host;

    @BeforeAll
    static void launch() throws Throwable {
        host = LaunchedHost.launch(InHost.class);
    }

    @Test
    void blizzardHidesTheVanillaRain() throws Throwable {
        host.run("blizzardHidesRain");
    }

    @Test
    void betterRainHidesTheVanillaRainAndItsSplashes() throws Throwable {
        host.run("betterRainHidesRainAndSplashes");
    }

    @Test
    void forcedRainDropsALightningBoltTheServerAdds() throws Throwable {
        host.run("lightningUnderForcedRain");
    }

    @Test
    void deathEffectsHideTheDyingBody() throws Throwable {
        host.run("dyingBodyHidden");
    }

    @Test
    void aLightningVictimsBodyIsCharred() throws Throwable {
        host.run("charredBody");
    }

    @Test
    void aFullBodySkinHidesTheVanillaBodyButNotItsLayers() throws Throwable {
        host.run("skinHidesBody");
    }

    /** Runs inside the launcher, where the mixins of evolution.mixins.json are applied. */
    public static final class InHost {
        private static final Minecraft MC = Minecraft.getInstance();

        public static void main(String[] args) {
            ExampleHost.startInWorld();
        }

        private static void frame() {
            MC.gameRenderer.render(MC.getDeltaTracker(), true);
        }

        private static int rainColumns() {
            frame();
            return MC.levelRenderer.weatherColumns.getOrDefault("rain", 0);
        }

        public static void blizzardHidesRain() throws InterruptedException {
            MC.level.rainLevel = 1f;
            int vanilla = rainColumns();
            BlizzardModule.INSTANCE.setToggled(true);
            int shown = vanilla;
            for (int i = 0; i < 100 && shown > 0; i++, Thread.sleep(20)) shown = rainColumns(); // the storm rises
            BlizzardModule.INSTANCE.setToggled(false);
            MC.level.rainLevel = 0f;
            assertTrue(vanilla > 0, "vanilla rain columns " + vanilla);
            assertEquals(0, shown);
        }

        public static void betterRainHidesRainAndSplashes() {
            MC.level.rainLevel = 1f;
            int vanilla = rainColumns();
            int splashes = splashesOfTicks();
            BetterRainModule.INSTANCE.setToggled(true);
            int shown = rainColumns();
            int hiddenSplashes = splashesOfTicks();
            BetterRainModule.INSTANCE.setToggled(false);
            MC.level.rainLevel = 0f;
            assertTrue(vanilla > 0 && splashes > 0, vanilla + " columns, " + splashes + " splashes");
            assertEquals(0, shown);
            assertEquals(0, hiddenSplashes);
        }

        /** The splash particles four ticks add. */
        private static int splashesOfTicks() {
            int before = MC.level.particleCount;
            for (int i = 0; i < 4; i++) MC.tick();
            return MC.level.particleCount - before;
        }

        public static void lightningUnderForcedRain() {
            WorldTweaksModule tweaks = WorldTweaksModule.INSTANCE;
            String mode = tweaks.weatherMode.get();
            strike();
            long struck = bolts();
            tweaks.modeSetting.getBooleanSettings().forEach(value -> value.setEnabled(value.getName().equals("Weather")));
            tweaks.weatherMode.set("Rain");
            tweaks.setToggled(true);
            strike();
            long suppressed = bolts();
            tweaks.setToggled(false);
            tweaks.weatherMode.set(mode);
            tweaks.modeSetting.getBooleanSettings().forEach(value -> value.setEnabled(true));
            MC.level.entities.removeIf(entity -> entity instanceof LightningBolt);
            assertEquals(1, struck);
            assertEquals(1, suppressed);
        }

        private static void strike() {
            MC.connection.getConnection().channelRead0(new ClientboundAddEntityPacket(9000, UUID.randomUUID(), 0.5, 64, 8.5, 0f, 0f,
                    EntityType.LIGHTNING_BOLT, 0, Vec3.ZERO, 0.0));
        }

        private static long bolts() {
            return MC.level.entities.stream().filter(entity -> entity instanceof LightningBolt).count();
        }

        public static void dyingBodyHidden() {
            AbstractClientPlayer dummy = dummy("Shatter");
            frame();
            boolean drawn = !bodySubmits(dummy).isEmpty();
            MC.connection.sendChat(".deathfx kill");
            frame();
            List<ModelFeatureRenderer.Submit<?>> dying = bodySubmits(dummy);
            DeathEffectsModule.INSTANCE.setToggled(false);
            MC.level.players().remove(dummy);
            assertTrue(drawn);
            assertEquals(List.of(), dying);
        }

        public static void charredBody() throws InterruptedException {
            AbstractClientPlayer dummy = dummy("Lightning");
            MC.connection.sendChat(".deathfx kill");
            Thread.sleep(400); // the body chars in 350 ms
            frame();
            List<Integer> tints = bodySubmits(dummy).stream().map(ModelFeatureRenderer.Submit::tintedColor).toList();
            DeathEffectsModule.INSTANCE.setToggled(false);
            MC.level.players().remove(dummy);
            assertEquals(List.of(0xFF1E1E1E), tints); // white at 12 % brightness
        }

        /** DeathEffects on in that mode, and its preview dummy spawned through chat. */
        private static AbstractClientPlayer dummy(String mode) {
            DeathEffectsModule.INSTANCE.setToggled(true);
            ((ModeSetting) DeathEffectsModule.INSTANCE.getSettings().stream().filter(setting -> setting.getName().equals("Mode")).findFirst()
                    .orElseThrow()).set(mode);
            MC.connection.sendChat(".deathfx spawn");
            return MC.level.players().stream().filter(player -> player.getGameProfile().name().equals("DeadBot")).findFirst().orElseThrow();
        }

        /** The player's body: its model submits in its skin's texture. */
        public static List<ModelFeatureRenderer.Submit<?>> bodySubmits(AbstractClientPlayer player) {
            return MC.gameRenderer.getSubmitNodeStorage().modelSubmits().stream()
                    .filter(submit -> submit.state() instanceof EntityRenderState state && state.id == player.getId())
                    .filter(submit -> player.getSkin().body().texturePath().equals(submit.renderType().setup().textures().get("Sampler0")))
                    .toList();
        }

        public static void skinHidesBody() {
            RemotePlayer alex = new RemotePlayer(MC.level, new GameProfile(UUID.randomUUID(), "Alex"));
            alex.snapTo(0.5, 64, 3.5, 180f, 0f);
            MC.level.addEntity(alex);
            frame();
            int body = bodySubmits(alex).size();
            SkinCatalog.Skin skin = SkinCatalog.all().get(0);
            SkinCatalog.applyKey("Alex", skin.getKey());
            frame();
            int hidden = bodySubmits(alex).size();
            boolean skinDrawn = MC.gameRenderer.getSubmitNodeStorage().customGeometrySubmits().stream()
                    .anyMatch(type -> skin.getTexture().equals(type.setup().textures().get("Sampler0")));
            SkinCatalog.unequipAll("Alex");
            MC.level.players().remove(alex);
            assertEquals(1, body);
            assertEquals(0, hidden);
            assertTrue(skinDrawn);
        }
    }
}
