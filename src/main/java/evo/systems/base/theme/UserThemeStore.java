/*
 * Keeps user themes in step with the JSON files in one folder. A load pass turns each acceptable
 * file into a theme built from the dark theme and registers it with the manager. Create, save and
 * delete do their disk work first and change the manager's registry only after that work succeeds.
 * Every name that can reach a file path first passes through sanitize and, on creation, through
 * uniqueName. Failures are logged under the config category and reported as null or false rather
 * than thrown.
 */
package evo.systems.base.theme;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

/**
 * User-theme file management: loading every valid file from the theme folder, creating
 * new themes, naming, saving and deleting them.
 *
 * <p>Each {@code <name>.json} file in the theme folder becomes one theme, the file name
 * being the theme name. Name clashes are resolved here: {@link #create} always writes
 * under a name the manager doesn't already know, appending a numeric suffix starting at
 * {@code 2} when needed.
 */
public final class UserThemeStore {

    /** The file extension that marks a theme file. */
    private static final String EXTENSION = ".json";
    /** Anything outside this set is stripped from a name when it becomes a file name. */
    private static final String ILLEGAL_NAME_PATTERN = "[^a-zA-Z0-9 _-]";
    /** Used when a sanitised name comes up empty. */
    private static final String FALLBACK_NAME = "My theme";
    /** Separates a base name from its numeric clash-suffix. */
    private static final String NUMBER_SEPARATOR = " ";
    /** Hard cap on a name's length. */
    private static final int MAX_NAME_LENGTH = 24;
    /** The first numeric suffix tried when a unique name is needed. */
    private static final int FIRST_SUFFIX = 2;

    /**
     * The {} placeholders are filled with the theme or file name passed to EvoLog; the scan
     * message takes only the exception.
     */
    private static final String SCAN_FAILURE = "user theme scan failed";
    private static final String READ_FAILURE = "user theme {} read failed";
    private static final String WRITE_FAILURE = "user theme {} write failed";
    private static final String DELETE_FAILURE = "user theme {} delete failed";

    private UserThemeStore() {
    }

    /**
     * Scans the theme folder and registers a {@link Theme} derived from {@link Theme#DARK}
     * for every valid {@code <name>.json} file. A stem that sanitises to a different name
     * (illegal characters, too long, blank) or whose name is already taken is skipped.
     *
     * @param manager receives each loaded user theme via {@link ThemeManager#registerUser(Theme)}
     */
    static void loadInto(ThemeManager manager) {
        File[] files;
        try {
            // listFiles returns null rather than throwing when the folder is missing or isn't a
            // directory, so the null check below covers that case; the catch only handles a thrown
            // error and loads nothing.
            files = ThemeFiles.DIRECTORY.listFiles();
        } catch (Exception e) {
            EvoLog.warn(LogCategory.CONFIG, SCAN_FAILURE, e);
            return;
        }
        if (files == null) {
            return;
        }
        // A fixed order makes the registration sequence, and so which file wins when a later stem
        // is already taken, independent of the file system's listing order.
        Arrays.sort(files, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
        for (File file : files) {
            String fileName = file.getName();
            if (!file.isFile() || !fileName.endsWith(EXTENSION)) {
                continue;
            }
            String name = fileName.substring(0, fileName.length() - EXTENSION.length());
            // Example: "Blue!.json" gives the stem "Blue!", which sanitizes to "Blue", so it is
            // skipped. A 30-character stem fails because it is cut to 24. A bare ".json" gives an
            // empty stem, which sanitize would otherwise turn into the fallback name.
            if (name.isEmpty() || !name.equals(sanitize(name))) {
                // The stem isn't a legal name as-is; leave the file untouched and skip it.
                continue;
            }
            // A built-in name, or one registered by an earlier file in the sorted order, wins; the
            // later file stays on disk but is ignored.
            if (manager.isNameTaken(name)) {
                continue;
            }
            Theme theme = Theme.DARK.derive(name);
            // Only a successful read is registered, and rebasing first makes the file's values the
            // reset baseline; a failed read simply drops the partly filled theme.
            if (read(theme, file)) {
                theme.rebaseDefaults();
                manager.registerUser(theme);
            }
        }
    }

    /**
     * Creates a new user theme that copies {@code base} (everything except the name) under a
     * name no other theme uses, writing it to a new file.
     *
     * @param manager owns the name uniqueness check
     * @param base the theme to copy
     * @param prompted the raw name entered, or {@code null} for the fallback name
     * @return the new, registered theme, or {@code null} if the manager or base is unset or the file could not be written
     */
    public static Theme create(ThemeManager manager, Theme base, String prompted) {
        if (manager == null || base == null) {
            return null;
        }
        // sanitize always yields a non-blank name of at most 24 characters, and uniqueName keeps
        // it within that cap. Registering only after the write means a created theme never appears
        // in the registry without its file.
        Theme created = base.derive(uniqueName(manager, sanitize(prompted)));
        if (!write(created)) {
            return null;
        }
        manager.registerUser(created);
        return created;
    }

    /**
     * Persists a user theme to its file and rebases the defaults snapshot so a reset is
     * relative to what's now saved.
     *
     * @param theme the theme and its in-memory colour data
     * @return whether it was written; on failure the defaults are left untouched
     */
    public static boolean save(Theme theme) {
        // The short-circuit keeps a null theme from reaching write, whose logging would
        // dereference it.
        if (theme == null || !write(theme)) {
            return false;
        }
        theme.rebaseDefaults();
        return true;
    }

    /**
     * Deletes a user theme: deletes its file, then removes it from the registry. Themes that
     * aren't user themes are left untouched.
     *
     * @param manager owns the registry
     * @param theme the user theme to delete
     * @return whether the theme was a user theme and has been removed (its file is gone too)
     */
    public static boolean delete(ThemeManager manager, Theme theme) {
        if (manager == null || !manager.isUser(theme)) {
            return false;
        }
        try {
            // A file that is already gone counts as success, so the theme is still unregistered;
            // an I/O error leaves it registered.
            Files.deleteIfExists(ThemeFiles.fileOf(theme).toPath());
        } catch (Exception e) {
            EvoLog.error(LogCategory.CONFIG, DELETE_FAILURE, theme.getName(), e);
            return false;
        }
        manager.unregisterUser(theme);
        return true;
    }

    /**
     * Suggests a not-yet-taken name derived from the source theme's name.
     *
     * @param manager owns the name registry
     * @param source the theme the suggestion is based on, or {@code null} for the fallback name
     * @return the suggested name
     */
    public static String suggestName(ThemeManager manager, Theme source) {
        // A null source becomes the fallback name through sanitize and is then numbered if it is
        // taken.
        return uniqueName(manager, sanitize(source == null ? null : source.getName()));
    }

    /** Returns {@code base} if free, otherwise {@code base + " 2"}, {@code base + " 3"}, … within the length cap. */
    private static String uniqueName(ThemeManager manager, String base) {
        if (!manager.isNameTaken(base)) {
            return base;
        }
        int index = FIRST_SUFFIX;
        while (true) {
            String suffix = NUMBER_SEPARATOR + index;
            // Example: a 24-character base with suffix " 2" needs 26 characters, so the base is
            // cut to 22. At " 10" it is cut to 21. The trim drops a space left at the cut so the
            // separator isn't doubled.
            String stem = base.length() + suffix.length() > MAX_NAME_LENGTH
                    ? base.substring(0, MAX_NAME_LENGTH - suffix.length()).trim()
                    : base;
            String candidate = stem + suffix;
            if (!manager.isNameTaken(candidate)) {
                return candidate;
            }
            index++;
        }
    }

    private static boolean write(Theme theme) {
        try {
            // The result of mkdirs is ignored; if the folder can't be created, writeString throws
            // and the failure is logged there.
            ThemeFiles.DIRECTORY.mkdirs();
            // writeString's default options create or truncate the file, so save replaces the
            // previous contents, and the path comes from the already sanitized theme name.
            Files.writeString(ThemeFiles.fileOf(theme).toPath(),
                    ThemeFiles.toJson(theme), StandardCharsets.UTF_8);
        } catch (Exception e) {
            EvoLog.error(LogCategory.CONFIG, WRITE_FAILURE, theme.getName(), e);
            return false;
        }
        return true;
    }

    /** Fills {@code theme} from the file; a file that isn't a JSON object fails. */
    private static boolean read(Theme theme, File file) {
        try {
            JsonElement root = JsonParser.parseString(
                    Files.readString(file.toPath(), StandardCharsets.UTF_8));
            // Valid JSON that is an array or a primitive is rejected here without a log entry;
            // parse and I/O errors go to the catch and are logged.
            if (!root.isJsonObject()) {
                return false;
            }
            ThemeCodec.read(theme, root.getAsJsonObject());
            return true;
        } catch (Exception e) {
            EvoLog.error(LogCategory.CONFIG, READ_FAILURE, file.getName(), e);
            return false;
        }
    }

    /**
     * Makes a free text into a usable theme name: forbidden characters are stripped,
     * surrounding whitespace trimmed, an empty result replaced by the {@code "My theme"}
     * fallback, and the length capped.
     */
    private static String sanitize(String raw) {
        // Example: "  Sunset!! #2 " loses '!' and '#' to give "  Sunset 2 ", which trims to
        // "Sunset 2". Inner runs of spaces are kept as they are.
        String cleaned = raw == null ? "" : raw.replaceAll(ILLEGAL_NAME_PATTERN, "").trim();
        if (cleaned.isEmpty()) {
            cleaned = FALLBACK_NAME;
        }
        if (cleaned.length() > MAX_NAME_LENGTH) {
            // The trim after the cut removes a trailing space, so the result may end up shorter
            // than 24. It can't become empty, because the trimmed text already starts with a
            // non-space character.
            cleaned = cleaned.substring(0, MAX_NAME_LENGTH).trim();
        }
        return cleaned;
    }
}
