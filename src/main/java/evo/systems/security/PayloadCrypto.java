package evo.systems.security;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.XECPublicKey;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class PayloadCrypto {
    private static final String KEY_ALGORITHM = "X25519";
    private static final String AGREEMENT_ALGORITHM = "X25519";
    private static final String CIPHER_TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String CIPHER_KEY_ALGORITHM = "AES";

    private static final int RAW_KEY_LENGTH = 32;
    private static final int SESSION_KEY_LENGTH = 32;
    private static final int OKM_LENGTH = SESSION_KEY_LENGTH * 2;
    private static final int GCM_IV_LENGTH = 12;
    private static final int GCM_TAG_BITS = 128;

    public record Handshake(byte[] clientPublic, PrivateKey clientPrivate) {
    }

    public record Session(byte[] clientToServer, byte[] serverToClient) {
    }

    public record Sealed(byte[] iv, byte[] cipher) {
    }

    private static final byte[] CHANNEL_SALT = "evovis-protect|channel|v1"
            .getBytes(StandardCharsets.UTF_8);

    private static final SecureRandom RANDOM = new SecureRandom();

    private PayloadCrypto() {
    }

    public static int rawKeyLength() {
        return RAW_KEY_LENGTH;
    }

    public static Handshake begin() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
            KeyPair pair = generator.generateKeyPair();
            byte[] publicRaw = encodePublic((XECPublicKey) pair.getPublic());
            return new Handshake(publicRaw, pair.getPrivate());
        } catch (GeneralSecurityException failure) {
            throw new IllegalStateException("x25519 keygen", failure);
        }
    }

    public static Session deriveSession(Handshake handshake, byte[] serverPublic, String nonce) {
        try {
            PublicKey serverKey = decodePublic(serverPublic);
            KeyAgreement agreement = KeyAgreement.getInstance(AGREEMENT_ALGORITHM);
            agreement.init(handshake.clientPrivate());
            agreement.doPhase(serverKey, true);
            byte[] shared = agreement.generateSecret();

            byte[] info = concat(handshake.clientPublic(), serverPublic,
                    nonce.getBytes(StandardCharsets.UTF_8));
            byte[] okm = Kdf.expand(Kdf.extract(CHANNEL_SALT, shared), info, OKM_LENGTH);
            byte[] clientToServer = Arrays.copyOfRange(okm, 0, SESSION_KEY_LENGTH);
            byte[] serverToClient = Arrays.copyOfRange(okm, SESSION_KEY_LENGTH, OKM_LENGTH);

            Kdf.wipe(shared);
            Kdf.wipe(okm);
            return new Session(clientToServer, serverToClient);
        } catch (GeneralSecurityException failure) {
            throw new IllegalStateException("channel key derivation", failure);
        }
    }

    public static byte[] handshakeMessage(byte[] serverPublic, byte[] clientPublic, String nonce) {
        return concat(serverPublic, clientPublic, nonce.getBytes(StandardCharsets.UTF_8));
    }

    public static Sealed seal(byte[] key, byte[] aad, byte[] plaintext) {
        try {
            byte[] iv = new byte[GCM_IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, CIPHER_KEY_ALGORITHM),
                    new GCMParameterSpec(GCM_TAG_BITS, iv));
            cipher.updateAAD(aad);
            return new Sealed(iv, cipher.doFinal(plaintext));
        } catch (GeneralSecurityException failure) {
            throw new IllegalStateException("channel seal", failure);
        }
    }

    public static byte[] open(byte[] key, byte[] aad, byte[] iv, byte[] cipherText) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, CIPHER_KEY_ALGORITHM),
                    new GCMParameterSpec(GCM_TAG_BITS, iv));
            cipher.updateAAD(aad);
            return cipher.doFinal(cipherText);
        } catch (GeneralSecurityException failure) {
            throw new IllegalStateException("channel open", failure);
        }
    }

    public static void wipe(Session session) {
        if (session != null) {
            Kdf.wipe(session.clientToServer());
            Kdf.wipe(session.serverToClient());
        }
    }

    // Raw X25519 keys are the u-coordinate in little-endian order.
    private static byte[] encodePublic(XECPublicKey key) {
        BigInteger coordinate = key.getU();
        byte[] bigEndian = coordinate.toByteArray();
        byte[] littleEndian = new byte[RAW_KEY_LENGTH];
        for (int index = 0; index < bigEndian.length && index < RAW_KEY_LENGTH; index++) {
            littleEndian[index] = bigEndian[bigEndian.length - 1 - index];
        }
        return littleEndian;
    }

    private static PublicKey decodePublic(byte[] littleEndian) throws GeneralSecurityException {
        if (littleEndian.length != RAW_KEY_LENGTH) {
            throw new GeneralSecurityException("invalid x25519 public length");
        }
        byte[] bigEndian = new byte[RAW_KEY_LENGTH];
        for (int index = 0; index < RAW_KEY_LENGTH; index++) {
            bigEndian[index] = littleEndian[RAW_KEY_LENGTH - 1 - index];
        }
        BigInteger coordinate = new BigInteger(1, bigEndian);
        XECPublicKeySpec spec = new XECPublicKeySpec(NamedParameterSpec.X25519, coordinate);
        return KeyFactory.getInstance(KEY_ALGORITHM).generatePublic(spec);
    }

    private static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] combined = new byte[length];
        int position = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, combined, position, part.length);
            position += part.length;
        }
        return combined;
    }
}
