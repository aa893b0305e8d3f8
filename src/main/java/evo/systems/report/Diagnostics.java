/*
 * Gathers the environment details that go into a bug report. Each one is a small static getter
 * that falls back to an empty string or "unknown" instead of throwing. BugReportClient calls the
 * getters one by one when it builds its body, while snapshot bundles a subset into a JsonObject.
 * The diagnostics report and the log read can fail, so they catch exceptions, log a warning and
 * return an empty string, and a report can still be sent. Getters that take a Minecraft instance
 * read the current player and server, so their results change with what the client is connected
 * to.
 */
package evo.systems.report;

import com.google.gson.JsonObject;

import evo.systems.auth.AuthService;
import evo.systems.auth.EvoUser;
import evo.systems.auth.HardwareId;
import evo.systems.base.log.DiagnosticsReport;
import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.util.BuildInfo;

import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

/**
 * Collects the client environment attached to a bug report: OS, Java, RAM,
 * mod count, the player/server, and the tail of {@code latest.log}.
 */
public final class Diagnostics {
    private Diagnostics() {}

    /** Cap on the log tail attached. */
    private static final int MAX_LOG_BYTES = 1_500_000;
    private static final long BYTES_PER_MEGABYTE = 1024L * 1024L;
    private static final String LOG_RELATIVE_PATH = "logs/latest.log";
    private static final String MINECRAFT_MOD_ID = "minecraft";
    private static final String SINGLEPLAYER = "singleplayer";
    private static final String UNKNOWN = "unknown";
    /**
     * Put in front of the log text only when the file was longer than MAX_LOG_BYTES and its start
     * was cut off.
     */
    private static final String TRUNCATION_MARKER = "...[earlier log truncated]...\n";
    private static final String DIAGNOSTICS_FAILURE = "diagnostics render failed";
    private static final String LOG_READ_FAILURE = "log tail read failed";

    public static String playerName(Minecraft mc) {
        // Without a player the name is "unknown", but playerUuid returns an empty string.
        return mc.player != null ? mc.player.getScoreboardName() : UNKNOWN;
    }

    public static String playerUuid(Minecraft mc) {
        return mc.player != null ? mc.player.getUUID().toString() : "";
    }

    public static String hardwareId() {
        String id = HardwareId.get();
        // A null id becomes an empty string, which BugReportClient treats as absent.
        return id == null ? "" : id;
    }

    public static String account() {
        EvoUser user = AuthService.user();
        if (user == null) {
            return "";
        }
        // A user "name" with uid 42 and role "admin" gives "name #42 (admin)". A null or empty
        // role drops the part in parentheses.
        String text = user.username() + " #" + user.uid();
        if (user.role() != null && !user.role().isEmpty()) {
            text += " (" + user.role() + ")";
        }
        return text;
    }

    public static String serverAddress(Minecraft mc) {
        var server = mc.getCurrentServer();
        // A multiplayer server reports its address. Otherwise an integrated server gives
        // "singleplayer", and no world at all gives "unknown".
        if (server != null && server.ip != null && !server.ip.isEmpty()) {
            return server.ip;
        }
        return mc.getSingleplayerServer() != null ? SINGLEPLAYER : UNKNOWN;
    }

    public static String minecraftVersion() {
        return FabricLoader.getInstance().getModContainer(MINECRAFT_MOD_ID)
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse(UNKNOWN);
    }

    public static String modVersion() {
        return BuildInfo.friendlyString();
    }

    public static int modCount() {
        return FabricLoader.getInstance().getAllMods().size();
    }

    public static String operatingSystem() {
        // A missing os.arch leaves a trailing space, for example "Linux ".
        return System.getProperty("os.name", UNKNOWN) + " " + System.getProperty("os.arch", "");
    }

    public static String javaVersion() {
        return System.getProperty("java.version", UNKNOWN);
    }

    public static String ramInfo() {
        Runtime runtime = Runtime.getRuntime();
        // Used heap is allocated memory minus free memory, converted to whole megabytes by integer
        // division. With 2 GiB allocated, 512 MiB free and a 4 GiB maximum, the result is
        // "1536/4096 MB".
        long used = (runtime.totalMemory() - runtime.freeMemory()) / BYTES_PER_MEGABYTE;
        long max = runtime.maxMemory() / BYTES_PER_MEGABYTE;
        return used + "/" + max + " MB";
    }

    public static int cpuCores() {
        return Runtime.getRuntime().availableProcessors();
    }

    /** Rendered client self-diagnostics report, or empty on failure. */
    public static String diagnostics() {
        try {
            return DiagnosticsReport.render();
        } catch (Exception e) {
            EvoLog.warn(LogCategory.GENERAL, DIAGNOSTICS_FAILURE, e);
            return "";
        }
    }

    /** Summary of the diagnostics report, or empty on failure. */
    public static String diagnosticsSummary() {
        try {
            return DiagnosticsReport.summary();
        } catch (Exception e) {
            EvoLog.warn(LogCategory.GENERAL, DIAGNOSTICS_FAILURE, e);
            return "";
        }
    }

    /** Structured snapshot of the client environment. */
    public static JsonObject snapshot(Minecraft mc) {
        // Carries fewer fields than the report body, with no account, mod count or CPU cores. hwid
        // is included here even when it is empty.
        JsonObject json = new JsonObject();
        json.addProperty("player", playerName(mc));
        json.addProperty("uuid", playerUuid(mc));
        json.addProperty("hwid", hardwareId());
        json.addProperty("server", serverAddress(mc));
        json.addProperty("mcVersion", minecraftVersion());
        json.addProperty("modVersion", modVersion());
        json.addProperty("os", operatingSystem());
        json.addProperty("java", javaVersion());
        json.addProperty("ram", ramInfo());
        return json;
    }

    /** Last {@link #MAX_LOG_BYTES} of the client log. */
    public static String logTail() {
        try {
            Path log = FabricLoader.getInstance().getGameDir().resolve(LOG_RELATIVE_PATH);
            if (!Files.isRegularFile(log)) {
                return "";
            }
            long size = Files.size(log);
            // A file of up to 1,500,000 bytes is returned whole, without the marker.
            if (size <= MAX_LOG_BYTES) {
                return new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
            }
            try (RandomAccessFile raf = new RandomAccessFile(log.toFile(), "r")) {
                // For a 2,000,000-byte log this seeks to byte 500,000 and reads the last 1,500,000
                // bytes.
                raf.seek(size - MAX_LOG_BYTES);
                byte[] buffer = new byte[MAX_LOG_BYTES];
                raf.readFully(buffer);
                return TRUNCATION_MARKER + new String(buffer, StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // A missing file returns empty without logging, while a read error is logged first and
            // then returns empty.
            EvoLog.warn(LogCategory.GENERAL, LOG_READ_FAILURE, e);
            return "";
        }
    }
}
