/*
 * Picks a platform directory from os.name and os.arch, copies the matching guard library out of
 * the jar into a temp file and loads it once during class initialisation. share then calls
 * nativeShare for a hardware id and passes on only 32-byte results. Every failure path logs a
 * warning and leaves available false, so callers get null rather than an exception.
 */
package evo.systems.security.natives;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

/**
 * Loads the client's native guard library.
 *
 * <p>The library is copied out of {@code META-INF/evo/native/<platform>/} to a temp
 * file and {@code System.load}ed. {@link #share} returns the 32-byte share the
 * library computes for a hardware id.
 *
 * <p>If the platform is unsupported or the library is missing or fails to load,
 * every call returns null and the failure is only logged.
 */
public final class NativeGuard_evo_systems_security_natives_NativeGuard {

    private static final String RESOURCE_ROOT = "/META-INF/evo/native/";
    private static final String LIBRARY_STEM = "evoguard";
    private static final String TEMP_PREFIX = "evoguard-";
    private static final String OS_PROPERTY = "os.name";
    private static final String ARCH_PROPERTY = "os.arch";
    private static final String OS_WINDOWS = "win";
    private static final String OS_MAC = "mac";
    private static final String ARCH_X64 = "x64";
    private static final String ARCH_ARM64 = "arm64";

    /**
     * Computed by load during class initialisation; attempted has no initializer, so the true that
     * load stores in it is kept after the static initializer runs.
     */
    private static volatile boolean available = load();
    /**
     * Lets a repeated load return the earlier outcome instead of copying and loading the library
     * again.
     */
    private static volatile boolean attempted;

    private NativeGuard_evo_systems_security_natives_NativeGuard() {
    }

    /**
     * Whether the native guard loaded and can return a share.
     */
    public static boolean isAvailable() {
        return available;
    }

    /**
     * Returns the 32-byte share for this hardware id, or null if the guard isn't loaded, the id is null,
     * the native call fails, or the result is not 32 bytes.
     */
    public static byte[] share(String hwid) {
        // Checked before any native call, so nativeShare is never invoked when the library did not
        // load.
        if (!available || hwid == null) {
            return null;
        }
        try {
            byte[] share = nativeShare(hwid);
            // null and any length other than 32 are both treated as no share.
            return share != null && share.length == 32 ? share : null;
        } catch (Throwable failure) {
            EvoLog.warn(LogCategory.SECURITY, "native guard unavailable ({})", failure);
            return null;
        }
    }

    private static native byte[] nativeShare(String hwid);

    private static boolean load() {
        if (attempted) {
            return available;
        }
        attempted = true;
        String platform = platform();
        if (platform == null) {
            EvoLog.warn(LogCategory.SECURITY, "native guard unavailable ({})", "unsupported platform");
            return false;
        }
        // Example: Windows on amd64 gives platform "win-x64" and resource
        // /META-INF/evo/native/win-x64/evoguard.dll.
        String resource = RESOURCE_ROOT + platform + "/" + libraryName(platform);
        try (InputStream stream = NativeGuard_evo_systems_security_natives_NativeGuard.class
                .getResourceAsStream(resource)) {
            if (stream == null) {
                EvoLog.warn(LogCategory.SECURITY, "native guard unavailable ({})", "missing " + resource);
                return false;
            }
            // The suffix gives the temp copy the platform's library extension.
            Path temp = Files.createTempFile(TEMP_PREFIX, suffix(platform));
            // Removal is registered for normal JVM exit.
            temp.toFile().deleteOnExit();
            // REPLACE_EXISTING is needed because createTempFile has already created an empty file
            // at this path.
            Files.copy(stream, temp, StandardCopyOption.REPLACE_EXISTING);
            System.load(temp.toAbsolutePath().toString());
            return true;
        } catch (Throwable failure) {
            EvoLog.warn(LogCategory.SECURITY, "native guard unavailable ({})", failure);
            return false;
        }
    }

    // Returns the resources directory for the current platform, or null for
    // an unsupported OS or architecture. Unknown architectures map to null
    // (and so never load) rather than to a wrong-arch library.
    private static String platform() {
        String os = System.getProperty(OS_PROPERTY, "").toLowerCase(Locale.ROOT);
        String arch = System.getProperty(ARCH_PROPERTY, "").toLowerCase(Locale.ROOT);
        // Tested before the "64" check because "arm64" and "aarch64" also contain 64.
        boolean arm64 = arch.contains("arm64") || arch.contains("aarch64");
        // Example: "amd64" and "x86_64" map to x64, while a 32-bit "x86" gives null and no library
        // is loaded.
        String archTag = arm64 ? ARCH_ARM64 : (arch.contains("64") ? ARCH_X64 : null);
        if (archTag == null) {
            return null;
        }
        if (os.contains(OS_WINDOWS)) {
            return "win-" + archTag;
        }
        if (os.contains(OS_MAC) || os.contains("darwin")) {
            return "macos-" + archTag;
        }
        // Any other OS, Linux included, returns null, so the .so branches below are never reached
        // from load.
        return null;
    }

    private static String libraryName(String platform) {
        if (platform.startsWith("win")) {
            return LIBRARY_STEM + ".dll";
        }
        if (platform.startsWith("macos")) {
            return "lib" + LIBRARY_STEM + ".dylib";
        }
        return "lib" + LIBRARY_STEM + ".so";
    }

    private static String suffix(String platform) {
        if (platform.startsWith("win")) {
            return ".dll";
        }
        if (platform.startsWith("macos")) {
            return ".dylib";
        }
        return ".so";
    }
}
