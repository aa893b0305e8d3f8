/*
 * Moves a Theme to and from pretty-printed JSON, either as a per-theme file in the themes
 * directory or through the game clipboard. Writing goes through ThemeCodec.write, and reading goes
 * through ThemeCodec.read, which updates the given theme in place. A null theme returns false with
 * no notification. Every other outcome is reported to the user with a notification, and exceptions
 * are logged under the CONFIG category and turned into a false result instead of being thrown.
 */
package evo.systems.base.theme;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import evo.Evolution;
import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.systems.base.notify.NotificationManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.minecraft.client.Minecraft;

public final class ThemeFiles
{
    public static final File DIRECTORY = new File(Evolution.DIRECTORY, "themes");

    private static final String EXTENSION = ".json";
    private static final String ILLEGAL_NAME_PATTERN = "[^a-zA-Z0-9 _-]";
    private static final String FALLBACK_NAME = "theme";

    private static final String NOTIFY_ICON = "V";
    private static final String NOTIFY_TITLE = "Theme";

    private static final String STATUS_EXPORTED = "exported";
    private static final String STATUS_IMPORTED = "imported";
    private static final String STATUS_COPIED = "copied";
    private static final String STATUS_PASTED = "pasted";
    private static final String STATUS_MISSING = "no saved file";
    private static final String STATUS_INVALID = "clipboard is not a theme";
    private static final String STATUS_FAILED = "failed, see log";

    private static final String EXPORT_FAILURE = "theme {} export failed";
    private static final String IMPORT_FAILURE = "theme {} import failed";
    private static final String CLIPBOARD_FAILURE = "theme {} clipboard transfer failed";

    private ThemeFiles()
    {
    }

    /**
     * The file name comes from the sanitized theme name, so "My Theme!" maps to "My Theme.json".
     * Names that differ only in stripped characters share one file.
     */
    public static File fileOf(Theme theme)
    {
        return new File(DIRECTORY, sanitize(theme.getName()) + EXTENSION);
    }

    public static boolean exportToFile(Theme theme)
    {
        if (theme == null) {
            return false;
        }
        try {
            // The result of mkdirs is ignored; if the directory cannot be created, the write
            // throws and reaches the catch.
            DIRECTORY.mkdirs();
            // Files.writeString creates or truncates the file, so an export replaces an earlier
            // file of the same name.
            Files.writeString(fileOf(theme).toPath(), toJson(theme), StandardCharsets.UTF_8);
            notify(STATUS_EXPORTED);
            return true;
        }
        catch (Exception exception) {
            EvoLog.error(LogCategory.CONFIG, EXPORT_FAILURE, theme.getName(), exception);
            notify(STATUS_FAILED);
            return false;
        }
    }

    public static boolean importFromFile(Theme theme)
    {
        if (theme == null) {
            return false;
        }
        File file = fileOf(theme);
        // A missing file is reported to the user but not logged.
        if (!file.isFile()) {
            notify(STATUS_MISSING);
            return false;
        }
        try {
            String json = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            // apply returns false for blank text or for JSON that is not an object. Malformed JSON
            // instead throws from the parser and takes the logged failure path.
            if (!apply(theme, json)) {
                notify(STATUS_INVALID);
                return false;
            }
            notify(STATUS_IMPORTED);
            return true;
        }
        catch (Exception exception) {
            EvoLog.error(LogCategory.CONFIG, IMPORT_FAILURE, theme.getName(), exception);
            notify(STATUS_FAILED);
            return false;
        }
    }

    public static boolean copyToClipboard(Theme theme)
    {
        if (theme == null) {
            return false;
        }
        try {
            Minecraft.getInstance().keyboardHandler.setClipboard(toJson(theme));
            notify(STATUS_COPIED);
            return true;
        }
        catch (Exception exception) {
            EvoLog.error(LogCategory.CONFIG, CLIPBOARD_FAILURE, theme.getName(), exception);
            notify(STATUS_FAILED);
            return false;
        }
    }

    public static boolean pasteFromClipboard(Theme theme)
    {
        if (theme == null) {
            return false;
        }
        try {
            // The clipboard text goes through the same apply check as a file import.
            String json = Minecraft.getInstance().keyboardHandler.getClipboard();
            if (!apply(theme, json)) {
                notify(STATUS_INVALID);
                return false;
            }
            notify(STATUS_PASTED);
            return true;
        }
        catch (Exception exception) {
            EvoLog.error(LogCategory.CONFIG, CLIPBOARD_FAILURE, theme.getName(), exception);
            notify(STATUS_FAILED);
            return false;
        }
    }

    public static String toJson(Theme theme)
    {
        // A new Gson is built on every call, and pretty printing makes the exported text indented
        // and spread over several lines.
        return new GsonBuilder().setPrettyPrinting().create().toJson(ThemeCodec.write(theme));
    }

    /**
     * null, "" and "   " return false before parsing. "[1,2]" and "42" parse but are not objects,
     * so they also return false. Only a JSON object reaches ThemeCodec.read.
     */
    private static boolean apply(Theme theme, String json)
    {
        if (json == null || json.isBlank()) {
            return false;
        }
        JsonElement root = JsonParser.parseString(json);
        if (!root.isJsonObject()) {
            return false;
        }
        ThemeCodec.read(theme, root.getAsJsonObject());
        return true;
    }

    private static void notify(String message)
    {
        NotificationManager.getInstance().addCustomNotification(NOTIFY_ICON, NOTIFY_TITLE, message);
    }

    /**
     * Removes every character that is not an ASCII letter, digit, space, underscore or hyphen,
     * then trims, so " a/b " becomes "ab". A null name, or one left empty such as "???", falls
     * back to "theme".
     */
    private static String sanitize(String name)
    {
        String clean = name == null ? "" : name.replaceAll(ILLEGAL_NAME_PATTERN, "").trim();
        return clean.isEmpty() ? FALLBACK_NAME : clean;
    }
}
