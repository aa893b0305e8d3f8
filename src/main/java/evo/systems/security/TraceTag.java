/*
 * Finds a 16-byte build tag stored as Base64 text, first in a jar resource and otherwise in a file
 * in the working directory, and keeps it for the life of the class. Every source passes through
 * normalize, so TAG is either trimmed Base64 that decodes to exactly 16 bytes or empty, and value,
 * present and bytes all read that one field.
 */
package evo.systems.security;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

/**
 * The per-build trace tag packed into the jar ({@code META-INF/evo/trace.tag}).
 *
 * <p>The 16-byte tag is stored as a Base64 ASCII string. {@link #bytes()}
 * recovers the trace bytes.
 *
 * <p>Read once, at static init, from the jar resource first, then from a
 * {@code .evotrace} file in the working directory.
 */
public final class TraceTag {

    // Storage
    public static final String RESOURCE = "/META-INF/evo/trace.tag";
    private static final String FILE_NAME = ".evotrace";
    private static final String WORKING_DIRECTORY = "user.dir";

    /** The trace bytes are a fixed 16-byte tag. */
    private static final int TAG_LENGTH = 16;

    /**
     * Empty means untagged; every read or validation failure collapses to it.
     */
    private static final String EMPTY = "";

    /** The canonical Base64 text of the trace, or empty when the build isn't tagged. */
    private static final String TAG = load();

    private TraceTag() {
    }

    /** The canonical Base64 text of the trace, or empty when the build isn't tagged. */
    public static String value() {
        return TAG;
    }

    /** Whether this build carries a trace tag. */
    public static boolean present() {
        return !TAG.isEmpty();
    }

    /** The decoded 16-byte trace, or {@code null} when this build isn't tagged. */
    public static byte[] bytes() {
        if (TAG.isEmpty()) {
            return null;
        }
        try {
            byte[] decoded = Base64.getDecoder().decode(TAG);
            // normalize already checked the decoded length, so this repeats that guarantee for the
            // returned array.
            return decoded.length == TAG_LENGTH ? decoded : null;
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    private static String load() {
        String fromResource = fromResource();
        // An absent or invalid resource falls back to the file, so a bad jar entry does not hide a
        // valid file.
        return fromResource.isEmpty() ? fromFile() : fromResource;
    }

    private static String fromResource() {
        try (InputStream stream = TraceTag.class.getResourceAsStream(RESOURCE)) {
            if (stream == null) {
                return EMPTY;
            }
            // try-with-resources closes the stream on every path, and a null stream is simply
            // skipped at close.
            return normalize(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception unavailable) {
            return EMPTY;
        }
    }

    private static String fromFile() {
        try {
            // Falls back to "." when user.dir is not set.
            Path path = Path.of(System.getProperty(WORKING_DIRECTORY, "."), FILE_NAME);
            if (!Files.isRegularFile(path)) {
                return EMPTY;
            }
            return normalize(Files.readString(path, StandardCharsets.UTF_8));
        } catch (Exception unavailable) {
            return EMPTY;
        }
    }

    private static String normalize(String raw) {
        // Trimming drops surrounding whitespace such as a trailing newline, so a text file ending
        // in one still validates.
        String value = raw.trim();
        try {
            // The trimmed text is kept as-is; text that fails to decode or decodes to any length
            // other than 16 becomes empty.
            return Base64.getDecoder().decode(value).length == TAG_LENGTH ? value : EMPTY;
        } catch (IllegalArgumentException invalid) {
            return EMPTY;
        }
    }
}
