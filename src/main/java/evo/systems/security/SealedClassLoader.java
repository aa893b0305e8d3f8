package evo.systems.security;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SealedClassLoader extends ClassLoader {

    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final String KEY_ALGORITHM = "AES";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final byte[] key;
    private final byte[] blob;
    private final SealedManifest manifest;
    private final ConcurrentHashMap<String, Class<?>> defined = new ConcurrentHashMap<>();

    public SealedClassLoader(ClassLoader parent, byte[] key, byte[] blob, SealedManifest manifest) {
        super(parent);
        this.key = key.clone();
        this.blob = blob;
        this.manifest = manifest;
    }

    public void defineAll() throws ClassNotFoundException {
        for (SealedManifest.Entry entry : manifest.entries()) {
            findClass(entry.name());
        }
    }

    public void wipeKey() {
        Arrays.fill(key, (byte) 0);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        Class<?> cached = defined.get(name);
        if (cached != null) {
            return cached;
        }

        SealedManifest.Entry entry = manifest.find(name);
        if (entry == null) {
            throw new ClassNotFoundException(name);
        }

        byte[] plain = decrypt(entry);
        try {
            Class<?> resolved = defineClass(name, plain, 0, plain.length);
            defined.put(name, resolved);
            return resolved;
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
    }

    // Each blob entry is laid out as IV followed by ciphertext and GCM tag.
    private byte[] decrypt(SealedManifest.Entry entry) throws ClassNotFoundException {
        try {
            int start = entry.offset();
            byte[] iv = Arrays.copyOfRange(blob, start, start + IV_LENGTH);
            byte[] cipherAndTag = Arrays.copyOfRange(blob, start + IV_LENGTH, start + entry.length());
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, KEY_ALGORITHM),
                    new GCMParameterSpec(TAG_BITS, iv));
            return cipher.doFinal(cipherAndTag);
        } catch (java.lang.Exception failure) {
            throw new ClassNotFoundException(entry.name(), failure);
        }
    }
}
