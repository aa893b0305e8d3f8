/*
 * Builds a 32-byte share from the bytes of a fixed list of class resources. compute hashes them in
 * order with SHA-256, each preceded by its length, and integrityShare passes that digest through
 * Kdf.derive32 and XORs in RuntimeGuard's tamper mask when one is returned. Changing any listed
 * class, or the order of the list, changes the share.
 */
package evo.systems.security;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class IntegrityHash {

	private static final String DIGEST_ALGORITHM = "SHA-256"; //$NON-NLS-1$
	private static final byte[] INTEGRITY_INFO = "evovis-protect|integrity|v1" //$NON-NLS-1$
		.getBytes(StandardCharsets.UTF_8);

	/**
	 * This template is cloned for each prefix, so the shared array itself is never written.
	 */
	private static final byte[] LENGTH_PREFIX = new byte[4];

	// Class resources whose bytes feed the integrity digest. If one of them is
	// missing, compute() throws and no integrity share is produced.
	private static final String[] CRITICAL_CLASSES = {
		"/aov.class", "/aox.class", "/aow.class", "/aoj.class", "/aoi.class", "/aok.class", "/aoo.class", "/aol.class", "/aom.class", "/evo/systems/security/natives/NativeGuard.class", //$NON-NLS-1$
	};

	private IntegrityHash() {
	}

	public static byte[] compute() {
		try {
			MessageDigest digest = MessageDigest.getInstance(DIGEST_ALGORITHM);
			for (String resource : CRITICAL_CLASSES) {
				byte[] bytes = read(resource);
				// A 4-byte big-endian length comes before each resource so the boundaries are
				// unambiguous; a 300-byte class gives 00 00 01 2C.
				digest.update(lengthPrefix(bytes.length));
				digest.update(bytes);
			}
			return digest.digest();
		} catch (Exception failure) {
			// A missing resource or an unavailable digest becomes IllegalStateException, which
			// KeyAssembler's RuntimeException catch handles.
			throw new IllegalStateException("integrity hash failed", failure); //$NON-NLS-1$
		}
	}

	/**
	 * The shamir integrity share: an hkdf expansion of the critical-class digest,
	 * additionally xor-masked with the runtime tamper mask when one is available.
	 */
	public static byte[] integrityShare() {
		byte[] share = Kdf.derive32(compute(), INTEGRITY_INFO);
		byte[] mask = RuntimeGuard.tamperMask();
		if (mask != null) {
			try {
				for (int i = 0; i < share.length; i++) {
					// The mask must be at least as long as the 32-byte share, or this loop throws.
					share[i] ^= mask[i];
				}
			} finally {
				Kdf.wipe(mask);
			}
		}
		return share;
	}

	private static byte[] read(String resource) throws Exception {
		try (InputStream stream = IntegrityHash.class.getResourceAsStream(resource)) {
			if (stream == null) {
				throw new IllegalStateException("missing critical class " + resource); //$NON-NLS-1$
			}
			return stream.readAllBytes();
		}
	}

	private static byte[] lengthPrefix(int length) {
		byte[] prefix = LENGTH_PREFIX.clone();
		prefix[0] = (byte) (length >>> 24);
		prefix[1] = (byte) (length >>> 16);
		prefix[2] = (byte) (length >>> 8);
		prefix[3] = (byte) length;
		return prefix;
	}
}
