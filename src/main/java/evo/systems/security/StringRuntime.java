/*
 * Turns an encoded constant back into text by XOR-ing each char with the top byte of a seeded
 * linear congruential generator, then caching the result per encoded string. g does the same
 * decoding but only after a reflective call to KeyAssembler.key returns a non-null value.
 */
package evo.systems.security;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runtime half of string confidentiality. Each call site passes a 32-bit key
 * and a ciphertext literal; this decrypts it back to the original constant
 * using the same seeded keystream.
 *
 * <p>The keystream is the LCG
 * {@code state = state * 1103515245 + 12345},
 * advanced once per byte, with the top 8 bits of the state XOR-ed into the
 * output byte. The cipher is stored one byte per {@code char}, so the
 * decoded bytes go back through UTF-8.
 *
 * <p>{@link #d} caches its plaintext in a {@link ConcurrentHashMap} keyed by the
 * ciphertext literal, so the keystream is computed only the first time each
 * literal is used. The cache is never evicted.
 */
public final class StringRuntime {

    /**
     * LCG multiplier and increment used to derive the keystream.
     */
    private static final int LCG_MULTIPLIER = 1103515245;
    private static final int LCG_INCREMENT = 12345;

    /**
     * Decrypted-plaintext cache keyed by the ciphertext literal.
     */
    private static final ConcurrentHashMap<String, String> CACHE = new ConcurrentHashMap<>();

    private StringRuntime() {
    }

    /**
     * Decrypts {@code encrypted} (one byte per {@code char}) with the seeded
     * keystream {@code seed} and returns the original constant, cached per
     * distinct ciphertext literal.
     */
    public static String d(String encrypted, int seed) {
        // The lookup key is the encoded text alone; a hit returns without running the generator.
        String cached = CACHE.get(encrypted);
        if (cached != null) {
            return cached;
        }
        int length = encrypted.length();
        byte[] decoded = new byte[length];
        int state = seed;
        for (int index = 0; index < length; index++) {
            // int arithmetic wraps modulo 2^32, and the state is stepped before the first byte, so
            // the raw seed is never XOR-ed in directly.
            state = state * LCG_MULTIPLIER + LCG_INCREMENT;
            // The shifted state is 0 to 255, and the byte cast keeps only the low 8 bits of the
            // char.
            decoded[index] = (byte) (encrypted.charAt(index) ^ (state >>> 24));
        }
        // Interned so equal decoded constants share one String instance.
        String value = new String(decoded, StandardCharsets.UTF_8).intern();
        CACHE.put(encrypted, value);
        return value;
    }

    /**
     * Returns the decrypted plaintext once the session key exists, or {@code null}
     * if the key is not available yet.
     */
    public static String g(String encrypted, int seed) {
        if (session() == null) {
            return null;
        }
        return d(encrypted, seed);
    }

    private static Object session() {
        try {
            // Any failure, including the class being absent, counts as no key, so g returns null
            // instead of throwing.
            return Class.forName("evo.systems.security.KeyAssembler").getMethod("key").invoke(null);
        } catch (Throwable failure) {
            return null;
        }
    }
}
