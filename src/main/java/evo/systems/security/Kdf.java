/*
 * Implements HKDF with HMAC-SHA256. extract turns a salt and input material into a 32-byte key,
 * expand stretches that key into output blocks, and derive chains the two under a fixed domain
 * salt. wipe zero-fills buffers once callers are done with them.
 */
package evo.systems.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Kdf {

	private static final String MAC_ALGORITHM = "HmacSHA256"; //$NON-NLS-1$
	private static final int HASH_LENGTH = 32;
	private static final int MAX_BLOCKS = 255;
	private static final int COUNTER_START = 1;
	private static final byte[] EMPTY = new byte[0];

	private static final byte[] DOMAIN_SALT = "evovis-protect|kdf|v1" //$NON-NLS-1$
		.getBytes(StandardCharsets.UTF_8);

	private Kdf() {
	}

	public static byte[] derive(byte[] ikm, byte[] info, int length) {
		return expand(extract(DOMAIN_SALT, ikm), info, length);
	}

	public static byte[] derive32(byte[] ikm, byte[] info) {
		return derive(ikm, info, HASH_LENGTH);
	}

	public static byte[] extract(byte[] salt, byte[] ikm) {
		// A null or empty salt is replaced by 32 zero bytes, and null input material is treated as
		// empty.
		byte[] key = salt != null && salt.length != 0 ? salt : new byte[HASH_LENGTH];
		return mac(key, ikm == null ? EMPTY : ikm);
	}

	public static byte[] expand(byte[] prk, byte[] info, int length) {
		// The block counter is a single byte, so output is capped at 255 blocks, or 8160 bytes.
		if (length <= 0 || length > HASH_LENGTH * MAX_BLOCKS) {
			throw new IllegalArgumentException("invalid hkdf output length"); //$NON-NLS-1$
		}
		byte[] safeInfo = info == null ? EMPTY : info;
		byte[] output = new byte[length];
		byte[] previous = EMPTY;
		int produced = 0;
		int counter = COUNTER_START;

		// Block n is HMAC(prk, previous block || info || n), and the first block starts from an
		// empty previous block. For length 40, block 1 gives 32 bytes and block 2 gives the last
		// 8.
		while (produced < length) {
			byte[] input = new byte[previous.length + safeInfo.length + 1];
			System.arraycopy(previous, 0, input, 0, previous.length);
			System.arraycopy(safeInfo, 0, input, previous.length, safeInfo.length);
			input[input.length - 1] = (byte) counter;

			previous = mac(prk, input);
			int chunk = Math.min(HASH_LENGTH, length - produced);
			System.arraycopy(previous, 0, output, produced, chunk);
			produced += chunk;
			counter++;
		}
		return output;
	}

	private static byte[] mac(byte[] key, byte[] message) {
		try {
			Mac mac = Mac.getInstance(MAC_ALGORITHM);
			mac.init(new SecretKeySpec(key, MAC_ALGORITHM));
			return mac.doFinal(message);
		} catch (GeneralSecurityException failure) {
			// Checked crypto exceptions are rethrown unchecked, so callers need no throws clause.
			throw new IllegalStateException("hkdf failure", failure); //$NON-NLS-1$
		}
	}

	/**
	 * Null is ignored, so finally blocks can wipe variables that were never assigned.
	 */
	public static void wipe(byte[] material) {
		if (material != null) {
			Arrays.fill(material, (byte) 0);
		}
	}
}
