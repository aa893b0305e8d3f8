// Stand-in for the host's game class loader: loads the game and mod classes from the class path itself (child first)
// and passes each class's bytes through the mixin transformer; the JDK, the Mixin library, ASM and this launcher come
// from the parent.
package net.fabricmc.loader.impl.launch;

import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.SecureClassLoader;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class KnotClassLoader extends SecureClassLoader {
    private static final String[] PARENT_FIRST = {"java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.",
            "com.llamalad7.mixinextras.", "org.objectweb.asm.", "net.fabricmc.loader.impl.launch."};
    private static final String SYNTHETIC = "org.spongepowered.asm.synthetic.";

    static {
        registerAsParallelCapable();
    }

    private final URLClassLoader classPath;
    private final Map<URL, ProtectionDomain> domains = new ConcurrentHashMap<>();
    volatile IMixinTransformer transformer;

    KnotClassLoader(URL[] urls, ClassLoader parent) {
        super(parent);
        this.classPath = new URLClassLoader(urls, null);
    }

    URL[] getURLs() {
        return classPath.getURLs();
    }

    boolean isLoaded(String name) {
        return findLoadedClass(name) != null;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null && name.startsWith(SYNTHETIC) && transformer != null) {
                byte[] bytes = transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name);
                if (bytes != null) c = defineClass(name, bytes, 0, bytes.length, (ProtectionDomain) null);
            }
            if (c == null && !parentFirst(name)) c = loadFromClassPath(name);
            if (c == null) c = getParent().loadClass(name);
            if (resolve) resolveClass(c);
            return c;
        }
    }

    private static boolean parentFirst(String name) {
        for (String prefix : PARENT_FIRST) if (name.startsWith(prefix)) return true;
        return false;
    }

    private Class<?> loadFromClassPath(String name) throws ClassNotFoundException {
        URL url = classPath.findResource(name.replace('.', '/') + ".class");
        if (url == null) return null;
        byte[] bytes;
        try {
            URLConnection connection = url.openConnection();
            try (InputStream in = connection.getInputStream()) {
                bytes = in.readAllBytes();
            }
            IMixinTransformer t = transformer;
            if (t != null) bytes = t.transformClassBytes(name, name, bytes);
            int dot = name.lastIndexOf('.');
            if (dot > 0 && getDefinedPackage(name.substring(0, dot)) == null) {
                try {
                    definePackage(name.substring(0, dot), null, null, null, null, null, null, null);
                } catch (IllegalArgumentException alreadyDefined) {
                    // defined by another thread
                }
            }
            return defineClass(name, bytes, 0, bytes.length, domain(connection, url, name));
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    private ProtectionDomain domain(URLConnection connection, URL url, String name) throws IOException {
        URL root = connection instanceof JarURLConnection jar ? jar.getJarFileURL()
                : new URL(url, "./" + "../".repeat((int) name.chars().filter(ch -> ch == '.').count()));
        return domains.computeIfAbsent(root, r -> new ProtectionDomain(new CodeSource(r, (Certificate[]) null), null, this, null));
    }

    @Override
    public URL getResource(String name) {
        URL url = classPath.findResource(name);
        return url != null ? url : getParent().getResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        List<URL> urls = new ArrayList<>(Collections.list(classPath.findResources(name)));
        for (URL url : Collections.list(getParent().getResources(name))) if (!urls.contains(url)) urls.add(url);
        return Collections.enumeration(urls);
    }

    /** The class file of a class as it stands on the class path (or in the JDK), untransformed. */
    byte[] classBytes(String name) throws IOException {
        String path = name.replace('.', '/') + ".class";
        URL url = getResource(path);
        if (url == null) url = ClassLoader.getSystemResource(path);
        if (url == null) return null;
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        }
    }
}
