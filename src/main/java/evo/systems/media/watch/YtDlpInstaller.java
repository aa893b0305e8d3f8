/*
 * Finds or installs the platform's yt-dlp executable under the application's bin directory and
 * gives callers its path. ensure() picks a release asset from the OS and architecture. It reuses a
 * copy whose modification time is under a week old, and otherwise downloads a new one. Every
 * download first reads the release's checksum list, then streams the asset into a .part file while
 * hashing it. The file replaces the installed copy only when the SHA-256 matches. The resolved
 * path is cached in a static field that only the synchronized ensure() writes.
 */
package evo.systems.media.watch;

import evo.Evolution;
import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.Locale;

/**
 * Locates the yt-dlp binary, downloading it on first use and refreshing it at most once a week.
 *
 * <p>The release's {@code SHA2-256SUMS} file is fetched alongside the executable and checked
 * before the file is installed.
 */
final class YtDlpInstaller {
    /**
     * Both each asset name and CHECKSUM_FILE are appended to this base, so the binary and its hash
     * are requested from the same release path.
     */
    private static final String RELEASE_BASE = "https://github.com/yt-dlp/yt-dlp/releases/latest/download/";
    /** All hashes the release publishes, in one place. */
    private static final String CHECKSUM_FILE = "SHA2-256SUMS";

    private static final String DIGEST_ALGORITHM = "SHA-256";

    private static final String BIN_DIRECTORY = "bin";
    private static final String PART_SUFFIX = ".part";

    private static final String OS_PROPERTY = "os.name";

    private static final String ARCH_PROPERTY = "os.arch";

    private static final String OS_WINDOWS = "win";
    private static final String OS_MAC = "mac";

    private static final String ARCH_ARM = "aarch64";
    private static final String ARCH_ARM_ALIAS = "arm64";
    private static final String ASSET_WINDOWS = "yt-dlp.exe";
    private static final String ASSET_WINDOWS_ARM = "yt-dlp_arm64.exe";
    private static final String ASSET_MAC = "yt-dlp_macos";
    private static final String ASSET_LINUX = "yt-dlp_linux";
    private static final String ASSET_LINUX_ARM = "yt-dlp_linux_aarch64";

    /**
     * Regex splitting a checksum line into its hash and file name fields on any run of whitespace.
     */
    private static final String CHECKSUM_SEPARATOR = "\\s+";
    /**
     * Regex matching any line break, so both LF and CRLF checksum files split cleanly.
     */
    private static final String LINE_SEPARATOR = "\\R";

    /** How long an installed copy is trusted before it is downloaded again. */
    private static final Duration REFRESH_AGE = Duration.ofDays(7);

    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration DOWNLOAD_TIMEOUT = Duration.ofMinutes(4);
    private static final int OK_STATUS = 200;

    private static final String REFRESH_FAILURE = "yt-dlp refresh failed, keeping installed copy";
    private static final String INSTALLED = "yt-dlp installed at {}";
    private static final String STATUS_FAILURE = "download of %s failed with status %d";
    private static final String CHECKSUM_MISSING = "no checksum published for ";
    private static final String CHECKSUM_MISMATCH = "checksum mismatch for ";
    private static final String EXECUTABLE_FAILURE = "cannot mark yt-dlp executable";

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(CONNECT_TIMEOUT)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * Set only inside synchronized ensure(), so reads and writes share the class lock.
     */
    private static Path resolved;

    private YtDlpInstaller() {
    }

    /** Returns the executable, downloading or refreshing it first when required. */
    static synchronized Path ensure() throws IOException, InterruptedException {
        String asset = assetName();
        // The installed file is named exactly after the release asset, inside
        // Evolution.DIRECTORY/bin.
        Path destination = Evolution.DIRECTORY.toPath().resolve(BIN_DIRECTORY).resolve(asset);

        // Once a path is cached, later calls in the same run return it without checking its age,
        // so the weekly refresh is only considered on the first call of a run.
        if (resolved != null && Files.isExecutable(resolved)) {
            return resolved;
        }
        if (Files.isRegularFile(destination)) {
            Instant upgradedAt = Files.getLastModifiedTime(destination).toInstant();
            // Modification time marks the last install or refresh attempt: a file touched 3 days
            // ago gives 3+7 days, still after now, so it is reused; one touched 8 days ago falls
            // through to a refresh.
            if (upgradedAt.plus(REFRESH_AGE).isAfter(Instant.now())) {
                resolved = markExecutable(destination);
                return resolved;
            }
            // download() writes only to a .part file until the hash matches, so a failed refresh
            // leaves the installed copy intact.
            try {
                download(asset, destination);
            } catch (IOException exception) {
                EvoLog.warn(LogCategory.MEDIA, REFRESH_FAILURE, exception);
                // Touching the old copy restarts its seven-day window, so an offline start does
                // not retry the download on every launch.
                Files.setLastModifiedTime(destination, FileTime.from(Instant.now()));
            }
            resolved = markExecutable(destination);
            return resolved;
        }
        // First install has no copy to fall back on, so any download or checksum failure
        // propagates to the caller.
        download(asset, destination);
        resolved = markExecutable(destination);
        EvoLog.info(LogCategory.MEDIA, INSTALLED, destination);
        return resolved;
    }

    /** Downloads the named asset and only installs it once its SHA-256 matches the published value. */
    private static void download(String asset, Path destination) throws IOException, InterruptedException {
        // The checksum is fetched first, so a missing entry or failed index request aborts before
        // any file is written.
        String expected = expectedChecksum(asset);
        Files.createDirectories(destination.getParent());
        // The temporary file sits beside the destination, on the same filesystem, which the
        // ATOMIC_MOVE below depends on.
        Path partial = destination.resolveSibling(asset + PART_SUFFIX);

        HttpRequest request = HttpRequest.newBuilder(URI.create(RELEASE_BASE + asset))
                .timeout(DOWNLOAD_TIMEOUT)
                .GET()
                .build();
        HttpResponse<InputStream> response = HTTP.send(request, HttpResponse.BodyHandlers.ofInputStream());
        if (response.statusCode() != OK_STATUS) {
            // The body stream is closed before throwing so the unread response does not keep its
            // connection open.
            response.body().close();
            throw new IOException(STATUS_FAILURE.formatted(asset, response.statusCode()));
        }

        MessageDigest digest = newDigest();
        // DigestInputStream updates the digest with every byte Files.copy reads, so the hash
        // covers exactly what was written to the .part file; REPLACE_EXISTING overwrites a
        // leftover from an earlier attempt.
        try (InputStream body = response.body();
             InputStream verified = new DigestInputStream(body, digest)) {
            Files.copy(verified, partial, StandardCopyOption.REPLACE_EXISTING);
        }
        // HexFormat produces lowercase hex, and equalsIgnoreCase also accepts an uppercase
        // published hash.
        String actual = HexFormat.of().formatHex(digest.digest());
        if (!actual.equalsIgnoreCase(expected)) {
            Files.deleteIfExists(partial);
            throw new IOException(CHECKSUM_MISMATCH + asset);
        }
        // The rename swaps the verified file in at once, and its fresh modification time restarts
        // the refresh window.
        Files.move(partial, destination, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Looks up the published checksum for one asset by fetching the release's index. */
    private static String expectedChecksum(String asset) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(RELEASE_BASE + CHECKSUM_FILE))
                .timeout(DOWNLOAD_TIMEOUT)
                .GET()
                .build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (response.statusCode() != OK_STATUS) {
            throw new IOException(STATUS_FAILURE.formatted(CHECKSUM_FILE, response.statusCode()));
        }
        for (String line : response.body().split(LINE_SEPARATOR)) {
            String[] parts = line.trim().split(CHECKSUM_SEPARATOR);
            if (parts.length == 2 && parts[1].equals(asset)) {
                return parts[0];
            }
        }
        throw new IOException(CHECKSUM_MISSING + asset);
    }

    private static MessageDigest newDigest() throws IOException {
        try {
            // SHA-256 must be present on every Java SE platform; the catch only turns the checked
            // exception into the IOException callers already handle.
            return MessageDigest.getInstance(DIGEST_ALGORITHM);
        } catch (NoSuchAlgorithmException exception) {
            throw new IOException(exception);
        }
    }

    private static Path markExecutable(Path destination) throws IOException {
        // setExecutable is attempted only when the file is not already executable, and a refused
        // change fails the whole ensure() call.
        if (!Files.isExecutable(destination) && !destination.toFile().setExecutable(true)) {
            throw new IOException(EXECUTABLE_FAILURE);
        }
        return destination;
    }

    /**
     * Picks the release asset matching the OS/architecture.
     *
     * <p>Windows and Linux have separate ARM builds; macOS uses one asset for every architecture.
     */
    private static String assetName() {
        // Missing properties default to empty strings, which match neither OS nor ARM and so
        // select the x86 Linux asset.
        String os = System.getProperty(OS_PROPERTY, "").toLowerCase(Locale.ROOT);
        String arch = System.getProperty(ARCH_PROPERTY, "").toLowerCase(Locale.ROOT);
        boolean arm = arch.equals(ARCH_ARM) || arch.equals(ARCH_ARM_ALIAS);
        // For example, os.name "Windows 11" with os.arch "aarch64" gives yt-dlp_arm64.exe; any OS
        // that is neither Windows nor macOS gets a Linux asset.
        if (os.contains(OS_WINDOWS)) return arm ? ASSET_WINDOWS_ARM : ASSET_WINDOWS;
        if (os.contains(OS_MAC)) return ASSET_MAC;
        return arm ? ASSET_LINUX_ARM : ASSET_LINUX;
    }
}
