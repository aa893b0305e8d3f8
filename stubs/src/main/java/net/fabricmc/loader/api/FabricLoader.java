// Stand-in for the host's net.fabricmc.loader.api.FabricLoader: finds the fabric.mod.json files on the class path,
// keeps their mods and runs their entrypoints for the stand-in host. The game directory comes from the system
// property evo.gameDir (default: a new folder under the temp directory for each run).
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

public final class FabricLoader {
    public static final String GAME_DIR_PROPERTY = "evo.gameDir";
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final Map<String, JsonObject> descriptors = new LinkedHashMap<>();
    private Path gameDir;

    private FabricLoader() {
        mods.put("minecraft", new ModContainer(new ModMetadata("minecraft", "Minecraft", "26.1"), null));
        mods.put("java", new ModContainer(new ModMetadata("java", "Java", System.getProperty("java.version")), null));
        try {
            Enumeration<URL> found = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
            while (found.hasMoreElements()) load(found.nextElement());
        } catch (IOException e) {
            throw new IllegalStateException("cannot read fabric.mod.json", e);
        }
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    private void load(URL url) throws IOException {
        JsonObject json;
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        }
        String id = json.get("id").getAsString();
        String name = json.has("name") ? json.get("name").getAsString() : id;
        String version = json.has("version") ? json.get("version").getAsString() : "0";
        mods.put(id, new ModContainer(new ModMetadata(id, name, version, json.has("icon") ? json.get("icon").getAsString() : null), root(url)));
        descriptors.put(id, json);
    }

    private static Path root(URL url) {
        try {
            URI uri = url.toURI();
            if ("jar".equals(uri.getScheme())) {
                FileSystem fs;
                try {
                    fs = FileSystems.newFileSystem(uri, Map.of());
                } catch (java.nio.file.FileSystemAlreadyExistsException e) {
                    fs = FileSystems.getFileSystem(uri);
                }
                return fs.getPath("/");
            }
            return Paths.get(uri).getParent();
        } catch (Exception e) {
            return null;
        }
    }

    public synchronized Path getGameDir() {
        if (gameDir == null) {
            String dir = System.getProperty(GAME_DIR_PROPERTY);
            try {
                gameDir = dir != null ? Files.createDirectories(Paths.get(dir)) : Files.createTempDirectory("evo-game");
            } catch (IOException e) {
                throw new IllegalStateException("cannot create the game directory " + gameDir, e);
            }
        }
        return gameDir;
    }

    public Path getConfigDir() {
        return getGameDir().resolve("config");
    }

    public boolean isDevelopmentEnvironment() {
        return Boolean.getBoolean("fabric.development");
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public Collection<ModContainer> getAllMods() {
        return Collections.unmodifiableCollection(mods.values());
    }

    /** The entrypoint objects of every mod for the key, as named in their fabric.mod.json. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (JsonObject json : descriptors.values()) {
            JsonObject entrypoints = json.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(key)) continue;
            for (JsonElement element : entrypoints.getAsJsonArray(key)) {
                String value = element.isJsonObject() ? element.getAsJsonObject().get("value").getAsString() : element.getAsString();
                result.add(type.cast(instantiate(value)));
            }
        }
        return result;
    }

    private static Object instantiate(String value) {
        try {
            int field = value.indexOf("::");
            Class<?> type = Class.forName(field < 0 ? value : value.substring(0, field));
            if (field >= 0) return type.getField(value.substring(field + 2)).get(null);
            if (type.isEnum()) return type.getEnumConstants()[0];
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create entrypoint " + value, e);
        }
    }

    static ModOrigin originOf(Path root) {
        return new ModOrigin(root);
    }
}
