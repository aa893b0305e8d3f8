// Stand-in for the host's net.minecraft.util.Util: only what the mod calls (see README).
package net.minecraft.util;

public class Util {
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    /** Caches the function's result per argument. */
    public static <T, R> java.util.function.Function<T, R> memoize(java.util.function.Function<T, R> function) {
        java.util.Map<T, R> cache = new java.util.concurrent.ConcurrentHashMap<>();
        return key -> cache.computeIfAbsent(key, function);
    }

    public static OS getPlatform() {
        return OS.INSTANCE;
    }

    /** Opens folders and links with the desktop; the stand-in host only prints what it would open. */
    public static final class OS {
        static final OS INSTANCE = new OS();

        public void openPath(java.nio.file.Path path) {
            System.out.println("[host] open " + path);
        }

        public void openUri(java.net.URI uri) {
            System.out.println("[host] open " + uri);
        }
    }

}
