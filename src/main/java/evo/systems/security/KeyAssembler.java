/*
 * Runs a background daemon thread that builds and refreshes a session key from four 32-byte
 * shares: the signed server share, a native share, IntegrityHash's share and one derived from the
 * hardware id. Shamir.combine joins them at the indices the server supplied. The key and its
 * expiry are volatile statics written under LOCK, and key() hands out clones only while the key is
 * unexpired.
 */
package evo.systems.security;

import evo.systems.auth.AuthService;
import evo.systems.auth.EvoUser;
import evo.systems.auth.HardwareId;
import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.systems.security.natives.NativeGuard_evo_systems_security_natives_NativeGuard;
import evo.util.BuildInfo;

import java.nio.charset.StandardCharsets;

public final class KeyAssembler {

	private static final byte[] HWID_INFO = "evovis-protect|hwid|v1".getBytes(StandardCharsets.UTF_8); //$NON-NLS-1$

	private static final String THREAD_NAME = "evo-key-assembler"; //$NON-NLS-1$

	private static final long READINESS_POLL_MILLIS = 500;
	private static final long RETRY_BACKOFF_MILLIS = 30L * 1000L;
	private static final long REFRESH_MARGIN_MILLIS = 60L * 1000L;
	private static final long MIN_SLEEP_MILLIS = 5L * 1000L;
	private static final long DEFAULT_TTL_MILLIS = 10L * 60L * 1000L;

	private static final Object LOCK = new Object();
	private static volatile boolean started = false;
	private static volatile byte[] sessionKey = null;
	private static volatile long keyExpiryMillis = 0L;

	private KeyAssembler() {
	}

	public static void initialize() {
		synchronized (LOCK) {
			// Checked and set under LOCK, so only the first call starts a thread, and nothing
			// resets the flag.
			if (started) {
				return;
			}
			started = true;
		}
		Thread thread = new Thread(KeyAssembler::run, THREAD_NAME);
		thread.setDaemon(true);
		thread.start();
	}

	public static boolean isReady() {
		return key() != null;
	}

	public static byte[] key() {
		byte[] current = sessionKey;
		// An expired key reads as null even though it stays stored until replaced; the clone keeps
		// callers from changing the stored copy.
		if (current != null && System.currentTimeMillis() < keyExpiryMillis) {
			return current.clone();
		}
		return null;
	}

	private static void run() {
		while (!Thread.currentThread().isInterrupted()) {
			long sleep;
			String token = token();
			String hwid = HardwareId.get();
			if (token == null || hwid == null) {
				sleep = READINESS_POLL_MILLIS;
			} else {
				// After success the thread waits until near expiry; after any failure it retries
				// in 30 s. Without a token or hwid it polls every 500 ms.
				sleep = assemble(token, hwid) ? sleepUntilRefresh() : RETRY_BACKOFF_MILLIS;
			}
			if (!sleepQuietly(sleep)) {
				return;
			}
		}
	}

	private static boolean assemble(String token, String hwid) {
		String buildId = BuildInfo.friendlyString();
		AttestClient.ServerShare share = AttestClient.fetch(token, hwid, buildId);
		if (share == null) {
			return false;
		}

		byte[] nativeShare = NativeGuard_evo_systems_security_natives_NativeGuard.share(hwid);
		if (nativeShare == null) {
			EvoLog.warn(LogCategory.SECURITY, "protection key assembly failed"); //$NON-NLS-1$
			return false;
		}

		byte[] integrityShare = null;
		byte[] hwidShare = null;
		try {
			integrityShare = IntegrityHash.integrityShare();
			hwidShare = Kdf.derive32(hwid.getBytes(StandardCharsets.UTF_8), HWID_INFO);

			// The index order must match the share order below, so each x is paired with its own
			// y.
			int[] indices = { share.x(), share.xIntegrity(), share.xNative(), share.xHwid() };
			byte[][] shares = { share.y(), integrityShare, nativeShare, hwidShare };
			byte[] assembled = Shamir.combine(indices, shares);
			store(assembled, share.expMillis());
			EvoLog.info(LogCategory.SECURITY, "protection key assembled (build {})", buildId); //$NON-NLS-1$
			// selfCheck only logs, so assembly still counts as a success even when the probe
			// string does not match.
			selfCheck();
			SealedBoot.boot();
			return true;
		} catch (RuntimeException failure) {
			EvoLog.warn(LogCategory.SECURITY, "protection key assembly failed", failure); //$NON-NLS-1$
			return false;
		} finally {
			// All four inputs are zeroed whether combine succeeds or throws; the assembled key is
			// not wiped because store keeps it.
			Kdf.wipe(share.y());
			Kdf.wipe(integrityShare);
			Kdf.wipe(nativeShare);
			Kdf.wipe(hwidShare);
		}
	}

	private static void store(byte[] assembled, long expMillis) {
		synchronized (LOCK) {
			Kdf.wipe(sessionKey);
			sessionKey = assembled;
			long now = System.currentTimeMillis();
			// An expiry already in the past falls back to ten minutes from now: with exp 0 and now
			// at 1,000,000 ms, the key lasts until 1,600,000.
			keyExpiryMillis = expMillis > now ? expMillis : now + DEFAULT_TTL_MILLIS;
		}
	}

	private static void selfCheck() {
		if (!"EVO-SECURE-OK".equals(SecureStrings.get("probe"))) {
			String indicators = RuntimeGuard.indicators();
			if (!indicators.isEmpty()) {
				EvoLog.warn(LogCategory.SECURITY, "runtime tamper indicators detected ({})", indicators); //$NON-NLS-1$
			}
			EvoLog.warn(LogCategory.SECURITY, "integrity self-check failed (key rejected sealed content)"); //$NON-NLS-1$
		} else {
			EvoLog.info(LogCategory.SECURITY, "integrity self-check ok"); //$NON-NLS-1$
		}
	}

	private static long sleepUntilRefresh() {
		// With expiry ten minutes away the thread sleeps nine minutes; with 30 s left the result
		// is negative and is raised to the 5 s minimum.
		long remaining = keyExpiryMillis - System.currentTimeMillis() - REFRESH_MARGIN_MILLIS;
		return Math.max(remaining, MIN_SLEEP_MILLIS);
	}

	private static String token() {
		if (!AuthService.isAuthorized()) {
			return null;
		}
		EvoUser user = AuthService.user();
		return user == null ? null : user.token();
	}

	private static boolean sleepQuietly(long millis) {
		try {
			// Every sleep lasts at least 500 ms. On interrupt the flag is restored and false makes
			// run return.
			Thread.sleep(Math.max(millis, READINESS_POLL_MILLIS));
			return true;
		} catch (InterruptedException interrupted) {
			Thread.currentThread().interrupt();
			return false;
		}
	}
}
