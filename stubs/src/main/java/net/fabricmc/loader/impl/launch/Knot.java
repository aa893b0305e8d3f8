// Stand-in for the host's launcher (Fabric Loader's Knot): boots the Mixin library with this package's service, adds
// the stand-in host's own mixin config (standin.mixins.json) and the mixin configs named by every fabric.mod.json on the
// class path and runs the given main class inside a class loader that passes each class's bytes through the mixin
// transformer. Usage: Knot <main class> [args...]
package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.service.MixinService;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public final class Knot {
    private Knot() {
    }

    public static void main(String[] args) throws Throwable {
        if (args.length == 0) throw new IllegalArgumentException("usage: Knot <main class> [args...]");
        KnotClassLoader loader = new KnotClassLoader(classPath(), Knot.class.getClassLoader());
        MixinServiceKnot.loader = loader;
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        Mixins.addConfiguration("standin.mixins.json"); // the stand-in window's input, answered through GLFW
        for (String config : mixinConfigs(loader)) Mixins.addConfiguration(config);
        loader.transformer = ((MixinServiceKnot) MixinService.getService()).startGame();
        MixinExtrasBootstrap.init();

        Thread.currentThread().setContextClassLoader(loader);
        Class<?> main = Class.forName(args[0], true, loader);
        try {
            main.getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** The class path this launcher was started with; jars whose manifest names a Class-Path bring its entries. */
    private static URL[] classPath() throws IOException {
        if (Knot.class.getClassLoader() instanceof URLClassLoader urls) return urls.getURLs();
        Set<URL> out = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (entry.isEmpty()) continue;
            File file = new File(entry);
            out.add(file.toURI().toURL());
            if (!file.isFile()) continue;
            try (JarFile jar = new JarFile(file)) {
                Manifest manifest = jar.getManifest();
                String more = manifest == null ? null : manifest.getMainAttributes().getValue("Class-Path");
                if (more == null) continue;
                for (String ref : more.trim().split("\\s+")) out.add(new URL(file.toURI().toURL(), ref));
            }
        }
        return out.toArray(URL[]::new);
    }

    /** The "mixins" entries (a name, or an object with "config") of every fabric.mod.json on the class path. */
    private static List<String> mixinConfigs(ClassLoader loader) throws IOException {
        List<String> configs = new ArrayList<>();
        Enumeration<URL> found = loader.getResources("fabric.mod.json");
        while (found.hasMoreElements()) {
            JsonObject json;
            try (Reader reader = new InputStreamReader(found.nextElement().openStream(), StandardCharsets.UTF_8)) {
                json = JsonParser.parseReader(reader).getAsJsonObject();
            }
            if (!json.has("mixins")) continue;
            for (JsonElement entry : json.getAsJsonArray("mixins")) {
                configs.add(entry.isJsonObject() ? entry.getAsJsonObject().get("config").getAsString() : entry.getAsString());
            }
        }
        return configs;
    }
}
