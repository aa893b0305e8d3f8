package evo.example;

import static evo.example.ExampleHost.frame;
import static evo.example.ExampleHost.say;

import evo.Evolution;
import evo.render.HudRenderPass;
import evo.render.SplashQuadState;
import evo.systems.base.modules.impl.misc.TotemSoundModule;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.base.sound.CustomSounds;
import evo.systems.client.screens.title.TitleMenuLayout;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;

/** The host's start: the resources reload under the loading overlay, which the boot splash draws in place of, then the title menu's intro plays. */
public final class ExampleBoot {
    private static final Minecraft MC = Minecraft.getInstance();
    static final String CUSTOM = "Air Horn Remix";

    private ExampleBoot() {
    }

    /** Before the start, the saved config chooses that sound as TotemSound's Sound. */
    public static void saveConfig(String sound) {
        try {
            Files.createDirectories(Evolution.DIRECTORY.toPath());
            Files.writeString(Evolution.DIRECTORY.toPath().resolve("current.evolution"), "{\"Modules\": {\"TotemSound\": {\"Settings\": {\"Sound\": \"" + sound + "\"}}}}");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void run() throws Exception {
        Path sounds = CustomSounds.folder().toPath();
        Files.createDirectories(sounds);
        try (InputStream ogg = ExampleBoot.class.getResourceAsStream("/assets/evolution/sounds/cosmetic/silence.ogg")) {
            Files.copy(ogg, sounds.resolve(CUSTOM + ".ogg"));
        }
        say("dropped " + CUSTOM + ".ogg into Evolution/sounds; TotemSound's Sound list has it: " + soundList().contains(CUSTOM));
        MC.start();
        List<List<Object>> shown = new ArrayList<>();
        float introWhileShown = 0f;
        for (int i = 0; i < 500 && MC.getOverlay() != null; i++, Thread.sleep(10)) {
            frame(0f);
            introWhileShown = Math.max(introWhileShown, TitleMenuLayout.INSTANCE.getIntro().value());
            shown.add(List.copyOf(MC.gameRenderer.gameRenderState().guiRenderState.elements()));
        }
        say("the start's first frame under the loading overlay draws " + splash(shown.getFirst()));
        say("halfway through its fade: " + splash(shown.stream().filter(frame -> frame.getFirst() instanceof SplashQuadState backdrop
                && backdrop.color() >>> 24 <= 128).findFirst().orElseThrow()));
        say("its last frame: " + splash(shown.getLast()) + "; the title menu's brand logo sits at " + String.format(Locale.ROOT, "(%.0f, %.0f), %.0f wide",
                TitleMenuLayout.INSTANCE.brandLogoCenterX(), TitleMenuLayout.INSTANCE.brandLogoCenterY(), TitleMenuLayout.INSTANCE.brandLogoSize()));
        for (int i = 0; i < 10; i++, Thread.sleep(20)) frame(0f);
        say("the overlay is gone after " + shown.size() + " frames; the title menu's intro, held at " + introWhileShown
                + " while it showed, is at " + String.format(Locale.ROOT, "%.2f", TitleMenuLayout.INSTANCE.getIntro().value()) + " ten frames later");
        say("the start's reload ran the mod's reload listener (HUD pass ready: " + HudRenderPass.resourcesReady() + "); TotemSound's Sound list now ends "
                + soundList().subList(soundList().size() - 2, soundList().size()) + "; selected as the saved config chose: " + sound().get());
        sound().set("Whistle"); // the totem pop step plays the built-in Whistle
    }

    private static List<String> soundList() {
        return sound().getValues().stream().map(ModeSetting.Value::getName).toList();
    }

    private static ModeSetting sound() {
        return ExampleHost.setting(TotemSoundModule.INSTANCE, "Sound");
    }

    /** A frame's splash quads (texture, size, centre, alpha) and the rest it drew. */
    private static String splash(List<Object> elements) {
        return elements.stream().map(element -> element instanceof SplashQuadState quad ? String.format(Locale.ROOT, "%s %.0fx%.0f at (%.0f, %.0f) alpha %d",
                quad.textureSetup().texture0().texture().getLabel(), quad.x1() - quad.x0(), quad.y1() - quad.y0(), (quad.x0() + quad.x1()) / 2,
                (quad.y0() + quad.y1()) / 2, quad.color() >>> 24) : element.toString()).toList().toString();
    }
}
