/*
 * Lets the player choose report attachments in the native file dialog and turns each chosen path
 * into a ReportAttachment after checking it. A file passes when it is a regular file with an
 * allowed extension and a size from 1 byte to MAX_FILE_BYTES. pick builds the extension filters
 * and opens a multi-select dialog that starts in the screenshots folder when it exists. It then
 * splits the returned selection and runs each path through describe, dropping any that fail.
 * describe, isImage and isVideo can also be called on their own, and all three share the lowercase
 * extension helper.
 */
package evo.systems.report;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * Opens the native OS file dialog to pick screenshots, videos and logs for a
 * report. Uses tinyfd, which ships with LWJGL.
 */
public final class AttachmentPicker {
    private AttachmentPicker() {}

    public static final int MAX_PER_MESSAGE = 8;
    /**
     * 45 MiB, that is 47,185,920 bytes; describe rejects anything larger.
     */
    public static final long MAX_FILE_BYTES = 45L * 1024 * 1024;

    /** tinyfd separates multiple selected paths with '|'. */
    private static final Pattern SELECTION_SEPARATOR = Pattern.compile("\\|");

    private static final Set<String> IMAGE_EXTENSIONS = Set.of("png", "jpg", "jpeg", "webp", "gif");
    /**
     * Every extension that describe accepts and that pick offers as a dialog filter. Entries are
     * lowercase because extension lowercases a name before the lookup.
     */
    private static final Set<String> EXTENSIONS = Set.of(
            "png", "jpg", "jpeg", "webp", "gif",
            "mp4", "mov", "webm", "mkv",
            "txt", "log", "zip",
            "json", "evoclip");

    /** Opens the OS file dialog (multi-select). Blocks until chosen/cancelled. */
    public static List<ReportAttachment> pick() {
        String chosen;
        try (var stack = MemoryStack.stackPush()) {
            // One pointer slot per extension. The UTF8 pattern strings live on the same stack
            // frame, so the dialog must run before the try block closes and frees them. Set.of has
            // no fixed iteration order, so the filter order can differ between runs.
            PointerBuffer filters = stack.mallocPointer(EXTENSIONS.size());
            for (String ext : EXTENSIONS) {
                filters.put(stack.UTF8("*." + ext));
            }
            // flip sets the limit to the number of patterns written, so the native call sees
            // exactly those.
            filters.flip();

            chosen = TinyFileDialogs.tinyfd_openFileDialog(
                    "Attach screenshots or videos",
                    defaultDirectory(),
                    filters,
                    "Images, videos, logs",
                    true);
        } catch (Throwable throwable) {
            // native dialog unavailable or failed — log and attach nothing
            EvoLog.error(LogCategory.GUI, "attachment dialog failed", throwable);
            // Catching Throwable also covers Errors, such as a failed native library link, not
            // only exceptions.
            return List.of();
        }

        // A cancelled dialog returns null, and a blank string is treated the same way, so both
        // give an empty list.
        if (chosen == null || chosen.isBlank()) {
            return List.of();
        }
        List<ReportAttachment> attachments = new ArrayList<>();
        // A selection of "a.png|b.mp4" yields two paths. Each is trimmed and described, and a file
        // that fails the checks is left out rather than failing the whole selection.
        for (String path : SELECTION_SEPARATOR.split(chosen)) {
            ReportAttachment attachment = describe(Path.of(path.trim()));
            if (attachment != null) {
                attachments.add(attachment);
            }
        }
        return List.copyOf(attachments);
    }

    /**
     * Validates and describes a single file as an attachment without the picker.
     * Same limits: allowed extension and size. Returns null if not a readable,
     * in-limit file.
     */
    public static ReportAttachment describe(Path path) {
        try {
            if (!Files.isRegularFile(path)) {
                return null;
            }
            String name = path.getFileName().toString();
            long size = Files.size(path);
            // Rejects empty files, files over 45 MiB and names whose extension is not listed. A
            // name with no dot maps to an empty extension and is rejected too.
            if (!EXTENSIONS.contains(extension(name)) || size <= 0 || size > MAX_FILE_BYTES) {
                return null;
            }
            return new ReportAttachment(path, name, size);
        } catch (Exception e) {
            EvoLog.warn(LogCategory.GUI, "attachment dialog failed", e);
            return null;
        }
    }

    public static boolean isImage(String name) {
        return IMAGE_EXTENSIONS.contains(extension(name));
    }

    public static boolean isVideo(String name) {
        return VIDEO_EXTENSIONS.contains(extension(name));
    }

    private static final Set<String> VIDEO_EXTENSIONS = Set.of("mp4", "mov", "webm", "mkv");

    private static String extension(String name) {
        // Uses the last dot, so "clip.tar.gz" gives "gz", "Shot.PNG" gives "png" and "README"
        // gives an empty string.
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static String defaultDirectory() {
        Path screenshots = FabricLoader.getInstance().getGameDir().resolve("screenshots");
        Path base = Files.isDirectory(screenshots) ? screenshots : FabricLoader.getInstance().getGameDir();
        // The trailing separator marks the path as a folder to start in rather than a preset file
        // name.
        return base.toAbsolutePath() + File.separator;
    }
}
