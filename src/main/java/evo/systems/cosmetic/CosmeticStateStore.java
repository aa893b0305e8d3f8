/*
 * Saves and restores the local player's equipped cosmetics as one JSON file, and owns the single
 * IO thread that CosmeticOwnership also uses. persistIfLocal reads the local player's profile and
 * queues a write. restoreOnJoin reads the file on the IO thread, then moves to the client thread
 * to apply it, filtered through CosmeticOwnership.ownedOnly, and only when nothing is equipped
 * yet. While that apply runs, the restoring flag makes any persistIfLocal call return without
 * writing.
 */
package evo.systems.cosmetic;

import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

/**
 * Client-local persistence of the equipped cosmetics.
 *
 * IO runs on a single daemon thread off the render thread; writes go through a
 * temp file rename so a crash mid-write cannot corrupt the state.
 */
public final class CosmeticStateStore {
    private static final String DIR_ROOT = "evolution";
    private static final String STATE_FILE_NAME = "cosmetics_state.json";
    private static final String TEMP_EXTENSION = ".tmp";
    private static final String THREAD_NAME = "evo-cosmetic-io";

    /**
     * A single thread runs tasks in the order they were queued, so the last queued save wins. As a
     * daemon it does not keep the JVM alive, so writes still queued at exit may be lost.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, THREAD_NAME);
        t.setDaemon(true);
        return t;
    });

    /** Set while a saved state is being applied, so it is not written back to disk. */
    private static volatile boolean restoring = false;

    private CosmeticStateStore() {}

    public static ExecutorService io() { return IO; }

    private static Path statePath() {
        return FabricLoader.getInstance().getGameDir().resolve(DIR_ROOT).resolve(STATE_FILE_NAME);
    }

    /** Persists the current equip set if the given name is the LOCAL player's. */
    public static void persistIfLocal(String playerName) {
        // Checking restoring first skips writes made while restoreOnJoin applies a saved state.
        if (restoring || playerName == null) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) return;
        String localName = mc.player.getScoreboardName();
        // Names are compared ignoring case.
        if (!localName.equalsIgnoreCase(playerName)) return;
        // Reads the profile again instead of taking state from the caller.
        save(EquippedCosmetics.readFor(localName));
    }

    public static void save(EquippedCosmetics state) {
        if (state == null) return;
        // JSON is built on the caller's thread, so the IO task holds a fixed string.
        final String json = state.toJson().toString();
        IO.execute(() -> {
            try {
                Path path = statePath();
                Files.createDirectories(path.getParent());
                Path tmp = path.resolveSibling(STATE_FILE_NAME + TEMP_EXTENSION);
                Files.writeString(tmp, json, StandardCharsets.UTF_8);
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ignored) {}
        });
    }

    public static EquippedCosmetics load() {
        Path p = statePath();
        // Returns null for a missing or unparsable file. It reads on the calling thread;
        // restoreOnJoin calls it on the IO thread.
        if (!Files.isRegularFile(p)) return null;
        try {
            String text = Files.readString(p, StandardCharsets.UTF_8);
            return EquippedCosmetics.fromJson(JsonParser.parseString(text));
        } catch (Exception e) {
            return null;
        }
    }

    /** Re-applies the saved equip set, filtered to owned cosmetics, if the player has nothing equipped. */
    public static void restoreOnJoin(String playerName) {
        if (playerName == null) return;
        IO.execute(() -> {
            EquippedCosmetics saved = load();
            // An empty saved state has nothing to restore.
            if (saved == null || saved.isEmpty()) return;
            Minecraft mc = Minecraft.getInstance();
            if (mc == null) return;
            mc.execute(() -> {
                // The player may have left between the disk read and this client task.
                if (mc.player == null || !mc.player.getScoreboardName().equalsIgnoreCase(playerName)) {
                    return;
                }
                EquippedCosmetics current = EquippedCosmetics.readFor(playerName);
                // Anything already equipped, whatever its source, wins over the saved file.
                if (!current.isEmpty()) return;
                restoring = true;
                try {
                    // The finally block clears the flag even if applyTo throws, so later saves are
                    // not blocked for good.
                    CosmeticOwnership.ownedOnly(saved).applyTo(playerName);
                } finally {
                    restoring = false;
                }
            });
        });
    }
}
