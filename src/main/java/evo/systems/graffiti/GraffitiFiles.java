/*
 * Provides the disk side of graffiti: a data directory under the game folder at
 * evolution/graffiti, file names reduced to a safe character set, writes that go through a temp
 * file, and reads that are either blocking or queued. Every async write and read runs on one
 * single-threaded executor, so tasks finish in submission order and a readAsync queued after a
 * writeAsync of the same path sees the new content. IO errors are logged with the file name and
 * swallowed; failed reads yield null.
 */
package evo.systems.graffiti;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;

/** File IO for graffiti: a data directory, atomic writes, and off-thread reads. */
final class GraffitiFiles {

    private static final String ROOT = "evolution";
    private static final String FOLDER = "graffiti";
    private static final String TEMP_SUFFIX = ".tmp";
    private static final String THREAD_NAME = "evo-graffiti-io";
    private static final String SANITIZE_PATTERN = "[^a-z0-9._-]";
    private static final String SANITIZE_REPLACEMENT = "_";
    private static final int MAX_NAME_LENGTH = 64;
    private static final String WRITE_FAILURE = "graffiti write failed for {}";
    private static final String READ_FAILURE = "graffiti read failed for {}";

    /** One shared daemon thread runs every disk access. */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(runnable -> {
        // Daemon thread, so pending IO tasks do not keep the JVM alive at shutdown.
        Thread thread = new Thread(runnable, THREAD_NAME);
        thread.setDaemon(true);
        return thread;
    });

    private GraffitiFiles() {
    }

    static Path directory() {
        return FabricLoader.getInstance().getGameDir().resolve(ROOT).resolve(FOLDER);
    }

    static String sanitize(String name) {
        // Lower-cases with Locale.ROOT, then replaces each character outside a-z, 0-9, '.', '_'
        // and '-', so "My Tag!" becomes "my_tag_". A null name throws.
        String lower = name.toLowerCase(Locale.ROOT).replaceAll(SANITIZE_PATTERN, SANITIZE_REPLACEMENT);
        // Names are cut to 64 characters, so names that differ only after that point, or only in
        // replaced characters, map to the same file.
        return lower.length() <= MAX_NAME_LENGTH ? lower : lower.substring(0, MAX_NAME_LENGTH);
    }

    /** Writes the target atomically (temp file then move) on the shared IO thread. */
    static void writeAsync(Path target, String content) {
        IO.execute(() -> write(target, content));
    }

    private static void write(Path target, String content) {
        try {
            Files.createDirectories(target.getParent());
            // The temp file sits next to the target, for example "a.json" gives "a.json.tmp", so
            // the move stays within one directory.
            Path temp = target.resolveSibling(target.getFileName() + TEMP_SUFFIX);
            Files.writeString(temp, content, StandardCharsets.UTF_8);
            // REPLACE_EXISTING swaps in a fully written file instead of writing the target in
            // place.
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            // On failure the previous target stays as it was; only the file name is logged, not
            // the full path.
            EvoLog.warn(LogCategory.COSMETIC, WRITE_FAILURE, target.getFileName(), exception);
        }
    }

    /** Blocking read; returns null when the file is missing or unreadable. */
    static String read(Path source) {
        try {
            // A missing file and an unreadable one both give null, so callers cannot tell them
            // apart.
            return Files.exists(source) ? Files.readString(source, StandardCharsets.UTF_8) : null;
        } catch (IOException exception) {
            EvoLog.warn(LogCategory.COSMETIC, READ_FAILURE, source.getFileName(), exception);
            return null;
        }
    }

    /** Reads on the shared IO thread, then hands the content (possibly null) to the consumer. */
    static void readAsync(Path source, Consumer<String> consumer) {
        // The consumer runs on the IO thread, not the caller's thread, so callers must hop back
        // themselves before touching game state.
        IO.execute(() -> consumer.accept(read(source)));
    }
}
