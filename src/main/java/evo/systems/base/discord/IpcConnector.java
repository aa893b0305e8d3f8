/*
 * Chooses the transport from the os.name system property and returns the first endpoint that
 * opens, or null when none does, which the client treats as a failed attempt. On Windows it tries
 * pipe names with suffixes 0 to 9. Elsewhere it walks each candidate subdirectory of a temporary
 * base directory, skipping missing directories and missing socket files before trying to connect.
 */
package evo.systems.base.discord;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/**
 * Opens a channel to a locally running Discord client on the host operating system.
 *
 * <p>Discord publishes one endpoint per instance: a named pipe on Windows and a Unix socket
 * elsewhere. Several locations exist for the socket depending on how Discord was installed, so each
 * is probed in order and the first instance that accepts a connection wins.
 */
final class IpcConnector {
    static final String WRITE_CLOSED = "discord ipc channel closed while writing";

    private static final String OS_PROPERTY = "os.name";
    private static final String WINDOWS_MARKER = "win";
    private static final String PIPE_PREFIX = "\\\\.\\pipe\\discord-ipc-";
    private static final String SOCKET_PREFIX = "discord-ipc-";
    private static final String FALLBACK_TEMP_DIRECTORY = "/tmp";

    /**
     * Checked in order; the first variable set to a non-blank value becomes the base directory,
     * for example TMPDIR when XDG_RUNTIME_DIR is unset.
     */
    private static final String[] TEMP_ENVIRONMENT = {"XDG_RUNTIME_DIR", "TMPDIR", "TMP", "TEMP"};
    /**
     * The empty entry stands for the base directory itself; the others are resolved beneath it.
     */
    private static final String[] SOCKET_SUBDIRECTORIES = {
            "",
            "app/com.discordapp.Discord",
            "app/com.discordapp.DiscordCanary",
            "snap.discord",
            "snap.discord-canary"
    };

    /**
     * Exclusive bound, so suffixes 0 through 9 are probed.
     */
    private static final int MAX_INSTANCE_INDEX = 10;

    private IpcConnector() {
    }

    static IpcChannel open() {
        return isWindows() ? openPipe() : openSocket();
    }

    private static boolean isWindows() {
        // Lowercases with Locale.ROOT so the match does not depend on the default locale; a
        // missing property reads as empty and counts as not Windows.
        return System.getProperty(OS_PROPERTY, "").toLowerCase(Locale.ROOT).contains(WINDOWS_MARKER);
    }

    private static IpcChannel openPipe() {
        // A pipe that does not exist or cannot be opened throws IOException from the constructor,
        // and the loop moves to the next suffix.
        for (int instance = 0; instance < MAX_INSTANCE_INDEX; instance++) {
            try {
                return new PipeIpcChannel(PIPE_PREFIX + instance);
            } catch (IOException ignored) {
                // Pipe not available; try the next instance.
            }
        }
        return null;
    }

    private static IpcChannel openSocket() {
        Path base = temporaryDirectory();
        for (String subdirectory : SOCKET_SUBDIRECTORIES) {
            Path directory = subdirectory.isEmpty() ? base : base.resolve(subdirectory);
            if (!Files.isDirectory(directory)) {
                continue;
            }
            for (int instance = 0; instance < MAX_INSTANCE_INDEX; instance++) {
                Path candidate = directory.resolve(SOCKET_PREFIX + instance);
                // Checking existence first avoids a connect attempt for suffixes that have no
                // socket file.
                if (!Files.exists(candidate)) {
                    continue;
                }
                try {
                    return new SocketIpcChannel(candidate);
                } catch (IOException ignored) {
                    // Socket not connectable; keep probing.
                }
            }
        }
        return null;
    }

    private static Path temporaryDirectory() {
        for (String variable : TEMP_ENVIRONMENT) {
            String value = System.getenv(variable);
            if (value != null && !value.isBlank()) {
                return Path.of(value);
            }
        }
        return Path.of(FALLBACK_TEMP_DIRECTORY);
    }
}
