package evo.systems.security;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SecureStrings {

    public static final String PROBE_ID = "probe";
    public static final String COSMETIC_SYNC_ID = "cosmetic_sync";
    public static final String FRIENDS_ID = "friends";
    public static final String MESSAGES_ID = "messages";
    public static final String CONFIG_SHARE_ID = "config_share";

    public static final String PROBE_PLAINTEXT = "EVO-SECURE-OK";

    private static final String DECRYPT_FAILURE = "secure string {} unavailable";

    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final String KEY_ALGORITHM = "AES";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private static final Map<String, String> BLOBS = Map.ofEntries(
            Map.entry(PROBE_ID, ""),
            Map.entry(COSMETIC_SYNC_ID, ""),
            Map.entry(FRIENDS_ID, ""),
            Map.entry(MESSAGES_ID, ""),
            Map.entry(CONFIG_SHARE_ID, ""));

    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    private SecureStrings() {
    }

    public static String get(String id) {
        String cached = CACHE.get(id);
        if (cached != null) {
            return cached;
        }
        String blob = BLOBS.get(id);
        if (blob == null || blob.isEmpty()) {
            return null;
        }
        byte[] key = KeyAssembler.key();
        if (key == null) {
            return null;
        }
        try {
            String value = decrypt(blob, key);
            CACHE.put(id, value);
            return value;
        } catch (Exception failure) {
            EvoLog.warn(LogCategory.SECURITY, DECRYPT_FAILURE, id, failure);
            return null;
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }

    private static String decrypt(String blob, byte[] key) throws Exception {
        byte[] raw = Base64.getDecoder().decode(blob);
        byte[] iv = Arrays.copyOfRange(raw, 0, IV_LENGTH);
        byte[] cipherAndTag = Arrays.copyOfRange(raw, IV_LENGTH, raw.length);

        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, KEY_ALGORITHM),
                new GCMParameterSpec(TAG_BITS, iv));
        byte[] plain = cipher.doFinal(cipherAndTag);
        String value = new String(plain, StandardCharsets.UTF_8);
        Arrays.fill(plain, (byte) 0);
        return value;
    }
}
