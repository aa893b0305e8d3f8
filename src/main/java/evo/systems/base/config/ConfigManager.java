/*
 * Saves and loads the client's state: every module's enabled flag, key and settings, the selected
 * theme and the values of the built-in themes. The working state is kept in one file beside the
 * named configs and is loaded when the manager is created; named configs are "<name>.evolution"
 * files in the configs folder. The state present before that first load, after ModuleManager has
 * captured every setting's default, is kept in memory, and resetToDefaults goes back to it.
 */
package evo.systems.base.config;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import evo.Evolution;
import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.systems.base.modules.Module;
import evo.systems.base.theme.Theme;
import evo.systems.base.theme.ThemeCodec;
import evo.systems.base.theme.ThemeManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConfigManager {
    public static final File DIRECTORY = new File(Evolution.DIRECTORY, "configs");
    private static final String EXTENSION = "." + Evolution.NAME.toLowerCase();
    private static final File CURRENT = new File(Evolution.DIRECTORY, "current" + EXTENSION);

    private static final String MODULES_KEY = "Modules";
    private static final String THEME_KEY = "Theme";
    private static final String SELECTED_KEY = "Selected";
    private static final String THEMES_KEY = "Themes";
    private static final String ILLEGAL_NAME_PATTERN = "[^a-zA-Z0-9 _.-]";
    private static final String FALLBACK_NAME = "config";

    private static final String READ_FAILURE = "config {} read failed";
    private static final String WRITE_FAILURE = "config {} write failed";

    /**
     * The state as the code defines it, taken before any file is applied.
     */
    private final JsonObject defaults;

    public ConfigManager() {
        DIRECTORY.mkdirs();
        defaults = state();
        if (CURRENT.isFile()) load(CURRENT);
    }

    /**
     * Writes the working state to its file.
     */
    public void save() {
        write(CURRENT, state());
    }

    public void saveCurrent() {
        save();
    }

    public boolean saveConfig(String name) {
        return write(fileOf(name), state());
    }

    /**
     * Applies the named config and keeps it as the working state.
     */
    public boolean loadConfig(String name) {
        if (!load(fileOf(name))) return false;
        save();
        return true;
    }

    public boolean deleteConfig(String name) {
        return fileOf(name).delete();
    }

    /**
     * Null when no config of that name exists.
     */
    public File findConfig(String name) {
        File file = fileOf(name);
        return file.isFile() ? file : null;
    }

    /**
     * File names of the named configs, extension included, in alphabetical order.
     */
    public List<String> configNames() {
        String[] names = DIRECTORY.list((dir, name) -> name.endsWith(EXTENSION));
        if (names == null) return new ArrayList<>();
        Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
        return new ArrayList<>(Arrays.asList(names));
    }

    /**
     * The named config's text, or null when it can't be read.
     */
    public String exportConfig(String name) {
        try {
            return Files.readString(fileOf(name).toPath(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            EvoLog.warn(LogCategory.CONFIG, READ_FAILURE, name, e);
            return null;
        }
    }

    public String exportCurrentState() {
        return state().toString();
    }

    /**
     * Stores the given text as a named config; false when it isn't a JSON object or can't be
     * written.
     */
    public boolean importConfig(String name, String data) {
        try {
            return write(fileOf(name), JsonParser.parseString(data).getAsJsonObject());
        } catch (Exception e) {
            EvoLog.warn(LogCategory.CONFIG, READ_FAILURE, name, e);
            return false;
        }
    }

    /**
     * The display name made safe for a file name, numbered from 2 when a config of that name
     * exists.
     */
    public String uniqueConfigName(String displayName) {
        String base = displayName == null ? "" : displayName.replaceAll(ILLEGAL_NAME_PATTERN, "").trim();
        if (base.isEmpty()) base = FALLBACK_NAME;
        String name = base;
        for (int i = 2; findConfig(name) != null; i++)
            name = base + " " + i;
        return name;
    }

    /**
     * Puts every module and theme back to its defaults and saves that as the working state.
     */
    public boolean resetToDefaults() {
        for (Theme theme : themes().getThemes())
            theme.reset();
        apply(defaults);
        save();
        return true;
    }

    private File fileOf(String name) {
        return new File(DIRECTORY, name.endsWith(EXTENSION) ? name : name + EXTENSION);
    }

    private JsonObject state() {
        JsonObject modules = new JsonObject();
        for (Module module : Evolution.getInstance().getModuleManager().getModules())
            modules.add(module.getName(), module.save());
        JsonObject values = new JsonObject();
        for (Theme theme : themes().getBuiltinThemes())
            values.add(theme.getName(), ThemeCodec.write(theme));
        JsonObject theme = new JsonObject();
        theme.addProperty(SELECTED_KEY, themes().getSelectedTheme().getName());
        theme.add(THEMES_KEY, values);
        JsonObject state = new JsonObject();
        state.add(MODULES_KEY, modules);
        state.add(THEME_KEY, theme);
        return state;
    }

    /**
     * Modules and themes the object doesn't name keep their state.
     */
    private void apply(JsonObject state) {
        if (state.get(MODULES_KEY) instanceof JsonObject modules) {
            for (Module module : Evolution.getInstance().getModuleManager().getModules()) {
                if (modules.get(module.getName()) instanceof JsonObject data)
                    module.load(data);
            }
        }
        if (state.get(THEME_KEY) instanceof JsonObject theme) {
            if (theme.get(THEMES_KEY) instanceof JsonObject values) {
                for (Theme builtin : themes().getBuiltinThemes()) {
                    if (values.get(builtin.getName()) instanceof JsonObject data)
                        ThemeCodec.read(builtin, data);
                }
            }
            if (theme.get(SELECTED_KEY) instanceof JsonElement selected && selected.isJsonPrimitive()) {
                for (Theme candidate : themes().getThemes()) {
                    if (candidate.getName().equals(selected.getAsString()))
                        themes().commitTheme(candidate);
                }
            }
        }
    }

    private boolean load(File file) {
        try {
            apply(JsonParser.parseString(Files.readString(file.toPath(), StandardCharsets.UTF_8)).getAsJsonObject());
            return true;
        } catch (Exception e) {
            EvoLog.warn(LogCategory.CONFIG, READ_FAILURE, file.getName(), e);
            return false;
        }
    }

    private boolean write(File file, JsonObject state) {
        try {
            Files.writeString(file.toPath(), new GsonBuilder().setPrettyPrinting().create().toJson(state), StandardCharsets.UTF_8);
            return true;
        } catch (Exception e) {
            EvoLog.warn(LogCategory.CONFIG, WRITE_FAILURE, file.getName(), e);
            return false;
        }
    }

    private static ThemeManager themes() {
        return Evolution.getInstance().getThemeManager();
    }
}
