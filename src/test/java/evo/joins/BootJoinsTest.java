package evo.joins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import evo.example.ExampleBoot;
import evo.example.ExampleHost;
import evo.render.HudRenderPass;
import evo.render.SplashQuadState;
import evo.systems.base.modules.impl.misc.TotemSoundModule;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.base.sound.CustomSounds;
import evo.systems.client.screens.title.TitleMenuLayout;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs of the mod's mixins on the stand-in host's start: its resource reload under the loading overlay. */
class BootJoinsTest {
    private static LaunchedHost host;

    @BeforeAll
    static void launch() throws Throwable {
        host = LaunchedHost.launch(InHost.class);
    }

    @Test
    void theBootSplashDrawsInPlaceOfTheLoadingOverlayThenSettlesOnTheTitleMenusBrandTile() throws Throwable {
        host.run("splash");
    }

    @Test
    void aCustomOggInTheSoundsFolderIsInTotemSoundsListAfterTheStartsReloadAndPlays() throws Throwable {
        host.run("customSound");
    }

    /** Runs inside the launcher, where the mixins of evolution.mixins.json are applied. */
    public static final class InHost {
        private static final Minecraft MC = Minecraft.getInstance();
        private static final String CUSTOM = "Bell Remix";
        /** The GUI elements of each frame the loading overlay was shown in, and the title menu's intro then. */
        private static final List<List<Object>> FRAMES = new ArrayList<>();
        private static float introWhileShown;

        /** The host's start, with a custom sound in the sounds folder, chosen in the saved config: its frames run until the loading overlay has gone. */
        public static void main(String[] args) throws Exception {
            ExampleBoot.saveConfig(CUSTOM);
            ExampleHost.startClient();
            Path sounds = CustomSounds.folder().toPath();
            Files.createDirectories(sounds);
            try (InputStream ogg = InHost.class.getResourceAsStream("/assets/evolution/sounds/cosmetic/silence.ogg")) {
                Files.copy(ogg, sounds.resolve(CUSTOM + ".ogg"));
            }
            MC.start();
            for (int i = 0; i < 1000 && MC.getOverlay() != null; i++, Thread.sleep(5)) {
                MC.gameRenderer.render(MC.getDeltaTracker(), true);
                MC.runTasks();
                FRAMES.add(List.copyOf(MC.gameRenderer.gameRenderState().guiRenderState.elements()));
                introWhileShown = Math.max(introWhileShown, TitleMenuLayout.INSTANCE.getIntro().value());
            }
        }

        public static void splash() {
            int width = MC.getWindow().getGuiScaledWidth();
            int height = MC.getWindow().getGuiScaledHeight();
            List<Object> first = FRAMES.getFirst();
            assertEquals(2, first.size(), "only the splash, none of the overlay's own drawing: " + first);
            SplashQuadState backdrop = assertInstanceOf(SplashQuadState.class, first.get(0));
            SplashQuadState logo = assertInstanceOf(SplashQuadState.class, first.get(1));
            assertEquals("evolution:pipeline/boot_splash", backdrop.pipeline().getLocation().toString());
            assertEquals("evolution_boot_palette", backdrop.textureSetup().texture0().texture().getLabel());
            assertEquals(List.of(0f, 0f, (float) width, (float) height), List.of(backdrop.x0(), backdrop.y0(), backdrop.x1(), backdrop.y1()));
            assertEquals("evolution:pipeline/boot_splash", logo.pipeline().getLocation().toString());
            assertEquals("evolution_boot_logo", logo.textureSetup().texture0().texture().getLabel());
            assertEquals(width / 2f, (logo.x0() + logo.x1()) / 2, 0.01f);
            assertEquals(height / 2f, (logo.y0() + logo.y1()) / 2, 0.01f);
            assertEquals(0xFFFFFFFF, logo.color());

            List<Object> last = FRAMES.getLast();
            SplashQuadState settled = (SplashQuadState) last.get(last.size() - 1);
            TitleMenuLayout layout = TitleMenuLayout.INSTANCE;
            assertEquals(layout.brandLogoCenterX(), (settled.x0() + settled.x1()) / 2, 1f, "the logo settles on the brand tile");
            assertEquals(layout.brandLogoCenterY(), (settled.y0() + settled.y1()) / 2, 1f);
            assertEquals(layout.brandLogoSize(), settled.x1() - settled.x0(), 1f);

            assertEquals(0f, introWhileShown, "the title menu's intro waits for the splash");
            MC.gameRenderer.render(MC.getDeltaTracker(), true);
            assertEquals(1f, layout.getIntro().target(), "and starts once the overlay has gone");
        }

        public static void customSound() {
            assertTrue(HudRenderPass.resourcesReady(), "the start's reload also runs Fabric's reload listeners");
            ModeSetting sound = (ModeSetting) TotemSoundModule.INSTANCE.getSettings().stream()
                    .filter(setting -> setting.getName().equals("Sound")).findFirst().orElseThrow();
            assertTrue(sound.getValues().stream().anyMatch(value -> value.getName().equals(CUSTOM)), "the Sound list has " + CUSTOM);
            assertEquals(CUSTOM, sound.get(), "the config's choice is selected once listed");

            ExampleHost.enterWorld();
            TotemSoundModule.INSTANCE.setToggled(true);
            int before = MC.getSoundManager().playing().size();
            MC.connection.getConnection().channelRead0(new ClientboundEntityEventPacket(MC.player.getId(), (byte) 35));
            var played = MC.getSoundManager().playing().subList(before, MC.getSoundManager().playing().size());
            assertEquals(List.of("evolution:custom/bell_remix_0"), played.stream().map(instance -> instance.getLocation().toString()).toList());
            assertNotNull(MC.getSoundManager().getSoundEvent(played.getFirst().getLocation()), "the sound manager knows the sound it plays");
        }
    }
}
