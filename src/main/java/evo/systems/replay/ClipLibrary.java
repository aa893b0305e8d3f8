/*
 * Manages one directory of clip files: it builds new file names from a creation time, lists
 * existing clips by reading their headers through ClipFormat.readMeta, and deletes the oldest
 * clips when their combined size exceeds a byte budget. Listing feeds pruning, which relies on the
 * newest-first order of list.
 */
package evo.systems.replay;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * The directory of clips — creating them, listing them, culling them.
 *
 * <p>Names are derived from the moment the clip was made.
 *
 * <p>The archive is held to a byte budget rather than to a number of clips.
 */
public final class ClipLibrary {

    /**
     * Second-resolution names, so two clips made within the same second collide and get a numeric
     * suffix from allocate.
     */
    private static final DateTimeFormatter NAME_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
    private static final DateTimeFormatter LABEL_FORMAT =
            DateTimeFormatter.ofPattern("dd MMM HH:mm");

    private static final String NAME_PREFIX = "clip_";
    private static final String COLLISION_SUFFIX = "_";
    /**
     * Highest suffix number allocate will try.
     */
    private static final int MAX_COLLISIONS = 64;

    private final Path root;

    public ClipLibrary(Path root) {
        this.root = root;
    }

    public Path root() {
        return root;
    }

    /** Every readable clip in the directory, newest first. Unreadable files are skipped. */
    public List<ClipInfo> list() {
        if (!Files.isDirectory(root)) {
            return List.of();
        }
        List<ClipInfo> clips = new ArrayList<>();
        // Only the top level of root is listed; subdirectories are not searched.
        try (Stream<Path> files = Files.list(root)) {
            for (Path path : files.toList()) {
                if (!path.getFileName().toString().endsWith(ClipFormat.EXTENSION)) {
                    continue;
                }
                // Any clip that fails to parse is left out rather than failing the whole listing.
                try {
                    clips.add(ClipFormat.readMeta(path));
                } catch (IOException ignored) {
                    // unreadable or not an evolution clip — skipped
                }
            }
        } catch (IOException e) {
            // If the directory itself cannot be listed, whatever was collected so far is returned
            // unsorted.
            return clips;
        }
        // Sorting by the header's creation time, newest first, is the order prune relies on to
        // keep recent clips.
        clips.sort(Comparator.comparingLong(ClipInfo::createdEpochMillis).reversed());
        return clips;
    }

    /** Where a clip made at the given moment should be written. */
    public Path allocateClip(long epochMillis) {
        String base = NAME_PREFIX + NAME_FORMAT.format(local(epochMillis));
        return allocate(base, ClipFormat.EXTENSION);
    }

    /** Where an exported video should be written. */
    public Path allocateExport(String baseName) {
        return allocate(baseName, ".mp4");
    }

    /**
     * Deletes the oldest clips until the archive fits in {@code maxTotalBytes}.
     *
     * @return how many clips were removed
     */
    public int prune(long maxTotalBytes) {
        // Walks newest to oldest keeping a running total, so the newest clips use the budget
        // first; with a budget of 100 and sizes 60, 50, 30, the totals are 60, 110 and 140, and
        // the last two are deleted.
        List<ClipInfo> clips = list();
        long used = 0L;
        int removed = 0;
        for (ClipInfo clip : clips) {
            used += clip.sizeBytes();
            // Every clip's size is added before the delete check, so a clip that fails to delete
            // still counts toward the total.
            if (used > maxTotalBytes && delete(clip)) {
                removed++;
            }
        }
        return removed;
    }

    public boolean delete(ClipInfo clip) {
        try {
            return Files.deleteIfExists(clip.path());
        } catch (IOException e) {
            return false;
        }
    }

    public static String label(long epochMillis) {
        return LABEL_FORMAT.format(local(epochMillis));
    }

    private Path allocate(String base, String extension) {
        Path candidate = root.resolve(base + extension);
        int attempt = 2;
        // Tries base first, then base_2, base_3 and so on up to base_64, returning the first name
        // with no existing file.
        while (Files.exists(candidate) && attempt <= MAX_COLLISIONS) {
            candidate = root.resolve(base + COLLISION_SUFFIX + attempt + extension);
            attempt++;
        }
        return candidate;
    }

    private static LocalDateTime local(long epochMillis) {
        // Uses the machine's default time zone, so names and labels follow local wall-clock time.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), ZoneId.systemDefault());
    }
}
