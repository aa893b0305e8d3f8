package evo.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.pipeline.RenderTarget;

import evo.systems.base.modules.impl.misc.ReplayModule;
import evo.systems.replay.ClipEditorScreen;
import evo.systems.replay.ClipFormat;
import evo.systems.replay.ClipInfo;
import evo.systems.replay.ReplayManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Instant replay on the stand-in host: rendered frames are captured and kept, saved as a clip,
 * exported to MP4 and opened in the clip editor.
 */
class ReplayCaptureTest {

    /** The host's start: the mod's client entrypoints. */
    @BeforeAll
    static void startMod() {
        FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)
                .forEach(ClientModInitializer::onInitializeClient);
    }

    private static void runFramesUntil(BooleanSupplier done) throws InterruptedException {
        Minecraft minecraft = Minecraft.getInstance();
        for (int frame = 0; frame < 300 && !done.getAsBoolean(); frame++) {
            ReplayManager.getInstance().captureFrame();
            minecraft.runTasks();
            Thread.sleep(20L);
        }
    }

    /** A world with a player in it, and the Replay module on. */
    private static Minecraft joinWorldWithReplayOn() {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.level = new ClientLevel();
        minecraft.player = new LocalPlayer(minecraft.level, new GameProfile(UUID.randomUUID(), "Player"));
        ReplayModule.INSTANCE.setToggled(true);
        return minecraft;
    }

    @Test
    void bufferedSecondsAreSavedExportedAndOpened() throws Exception {
        Minecraft minecraft = joinWorldWithReplayOn();
        ReplayManager manager = ReplayManager.getInstance();

        runFramesUntil(() -> manager.bufferedFrames() >= 10);
        assertTrue(manager.bufferedFrames() >= 10, "frames kept: " + manager.bufferedFrames());

        int before = manager.library().list().size();
        manager.saveInstantReplay();
        runFramesUntil(() -> manager.library().list().size() > before);
        List<ClipInfo> clips = manager.library().list();
        assertEquals(before + 1, clips.size());
        ClipInfo clip = clips.getFirst();
        assertTrue(clip.frameCount() >= 10);

        manager.export(clip, 0, clip.frameCount() - 1);
        runFramesUntil(() -> !manager.isExporting());
        assertFalse(manager.isExporting());
        assertTrue(Files.isRegularFile(manager.library().root().resolve(clip.name() + ".mp4")));

        ClipEditorScreen.open(clip);
        assertInstanceOf(ClipEditorScreen.class, minecraft.gui.screen());
        ReplayModule.INSTANCE.setToggled(false);
    }

    /**
     * With instant replay off nothing is encoded between recordings, so a recording started after
     * the frame size changed (the window shrinks between the two) still records at its frames' size.
     */
    @Test
    void recordingsWithoutInstantReplayTakeTheirFramesSize() throws Exception {
        Minecraft minecraft = joinWorldWithReplayOn();
        ReplayModule.INSTANCE.instantReplay.setEnabled(false);
        ReplayManager manager = ReplayManager.getInstance();
        RenderTarget main = minecraft.gameRenderer.mainRenderTarget();
        int[][] sizes = {{854, 480}, {640, 360}};
        try {
            for (int[] size : sizes) {
                main.resize(size[0], size[1]);
                manager.startRecording();
                int[] frames = {0};
                runFramesUntil(() -> ++frames[0] > 15);
                assertTrue(manager.isRecording(), "still recording at " + size[0] + "x" + size[1]);
                Path path = manager.activeClipPath();
                assertNotNull(path);
                manager.stopRecording();
                runFramesUntil(() -> manager.activeClipPath() == null);
                ClipInfo clip = ClipFormat.readMeta(path);
                assertEquals(size[0] + "x" + size[1], clip.width() + "x" + clip.height());
                assertTrue(clip.frameCount() > 1, "frames: " + clip.frameCount());
            }
        } finally {
            manager.stopRecording();
            main.resize(854, 480);
            ReplayModule.INSTANCE.instantReplay.setEnabled(true);
            ReplayModule.INSTANCE.setToggled(false);
        }
    }
}
