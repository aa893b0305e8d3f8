/*
 * Obtains a server-signed key share, or a token status, from a remote protection server through an
 * encrypted channel carried over the pinned HTTPS client. Both public operations first call
 * openChannel. It posts a fresh client public key to the challenge endpoint, checks the server's
 * key signature against the baked Ed25519 key, and derives a session. The request JSON is then
 * sealed under the client-to-server key with REQUEST_AAD, and the reply is opened under the
 * server-to-client key with RESPONSE_AAD. The session is wiped in a finally block after each use,
 * and every failure ends as null or UNKNOWN instead of an exception.
 */
package evo.systems.security;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.systems.base.net.ApiClient;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Base64;

public final class AttestClient {
	// Base address of the protection server.
	private static final String PROTECT_BASE = "https://attest-host.example";

	private static final String CHALLENGE_PATH = "/api/chal" + "lenge";

	private static final String ATTEST_PATH = "/api/att" + "est";

	private static final String HEARTBEAT_PATH = "/api/h" + "eartbeat";

	/**
	 * Status values are matched with equals, so any difference in case or spacing in the reply
	 * falls through to UNKNOWN.
	 */
	private static final String FIELD_STATUS = "sta" + "tus";

	private static final String STATUS_ACTIVE = "act" + "ive";

	private static final String STATUS_REVOKED = "re" + "voked";

	// Baked attestation signing public key (base64 SPKI).
	private static final String ATTEST_PUBLIC_KEY_SPKI_BASE64 = "MCowBQYDK2VwAyEAbldyB5WuCEPapuXql8sI3H47FCtmPIkFRsgIWFkj4wk=";

	/**
	 * The same algorithm name parses the baked key and checks both signatures; if the runtime
	 * lacks it, getInstance throws and the verifiers report false.
	 */
	private static final String SIGNATURE_ALGORITHM = "Ed25519";
	private static final String KEY_ALGORITHM = "Ed25519";
	private static final String CONTENT_TYPE = "Content-Type";
	private static final String JSON_MEDIA = "application/json";
	/**
	 * Base64 text and decimal integers never contain a dot, so the share and number fields cannot
	 * run into one another in the signed payload.
	 */
	private static final String PAYLOAD_SEPARATOR = ".";
	/**
	 * The decoded share must be exactly 32 bytes, which matches the trace pad length and the
	 * 32-byte shares KeyAssembler combines it with.
	 */
	private static final int SHARE_LENGTH = 32;
	private static final int STATUS_OK = 200;

	/**
	 * Each direction has its own label, passed as associated data to seal or open; the server must
	 * use the same bytes for the two sides to agree.
	 */
	private static final byte[] REQUEST_AAD = "evovis-protect|attest-req|v1" //$NON-NLS-1$
		.getBytes(StandardCharsets.UTF_8);
	private static final byte[] RESPONSE_AAD = "evovis-protect|attest-res|v1" //$NON-NLS-1$
		.getBytes(StandardCharsets.UTF_8);

	// Salt for the per-hwid trace pad that is XORed over the server share.
	private static final byte[] TRACE_SALT = "evovis-protect|trace|v1" //$NON-NLS-1$
		.getBytes(StandardCharsets.UTF_8);

	private static final String FIELD_TOKEN = "token";
	private static final String FIELD_HWID = "hwid";
	private static final String FIELD_BUILD = "buildId";
	private static final String FIELD_TRACE = "trace";
	private static final String FIELD_NONCE = "nonce";
	private static final String FIELD_SHARE = "share";
	private static final String FIELD_X = "x";
	private static final String FIELD_X_INTEGRITY = "xIntegrity";
	private static final String FIELD_X_NATIVE = "xNative";
	private static final String FIELD_X_HWID = "xHwid";
	private static final String FIELD_EXP = "exp";
	private static final String FIELD_SIG = "sig";
	private static final String FIELD_CPK = "cpk";
	private static final String FIELD_SPK = "spk";
	private static final String FIELD_HSIG = "hsig";

	private static final String FIELD_IV = "iv";
	private static final String FIELD_DATA = "data";

	// Pinned-TLS client used for all protection requests.
	private static final HttpClient HTTP = PinnedTls.client(Duration.ofSeconds(10));

	private AttestClient() {
	}

	/**
	 * x is the index paired with y, and the other three x values are the indices KeyAssembler
	 * gives its integrity, native and hwid shares; expMillis is the expiry exactly as the server
	 * signed it.
	 */
	public record ServerShare(int x, int xIntegrity, int xNative, int xHwid, byte[] y, long expMillis) {
	}

	/**
	 * UNKNOWN covers transport errors, non-200 replies and any status string other than the two
	 * recognised ones.
	 */
	public enum Verdict {
		ACTIVE, REVOKED, UNKNOWN
	}

	/**
	 * Live session heartbeat. Re-runs the authenticated encrypted handshake and then
	 * asks the server for the token's current status. A transport failure or
	 * ambiguous reply yields UNKNOWN.
	 */
	public static Verdict heartbeat(String token, String hwid) {
		try {
			// A new handshake key pair is made on every call, so each heartbeat runs its own
			// challenge and derives its own session.
			PayloadCrypto.Handshake handshake = PayloadCrypto.begin();
			Channel channel = openChannel(handshake);
			if (channel == null) {
				return Verdict.UNKNOWN;
			}
			try {
				return requestVerdict(channel, token, hwid);
			} finally {
				// Runs even when requestVerdict throws, so the session keys are cleared before the
				// outer catch logs.
				PayloadCrypto.wipe(channel.session());
			}
		} catch (Exception failure) {
			EvoLog.warn(LogCategory.SECURITY, "session heartbeat request failed", failure); //$NON-NLS-1$
			return Verdict.UNKNOWN;
		}
	}

	/**
	 * Seals token and hwid; the outer body repeats cpk and the challenge nonce unencrypted next to
	 * iv and data.
	 */
	private static Verdict requestVerdict(Channel channel, String token, String hwid) throws Exception {
		JsonObject inner = new JsonObject();
		inner.addProperty(FIELD_TOKEN, token);
		inner.addProperty(FIELD_HWID, hwid);
		PayloadCrypto.Sealed sealed = PayloadCrypto.seal(channel.session().clientToServer(), REQUEST_AAD,
			inner.toString().getBytes(StandardCharsets.UTF_8));
		JsonObject body = new JsonObject();
		body.addProperty(FIELD_CPK, encode(channel.clientPublic()));
		body.addProperty(FIELD_NONCE, channel.nonce());
		body.addProperty(FIELD_IV, encode(sealed.iv()));
		body.addProperty(FIELD_DATA, encode(sealed.cipher()));
		HttpResponse<String> response = post(HEARTBEAT_PATH, body.toString());
		// Unlike the attestation path, a non-200 heartbeat reply gives UNKNOWN without a log line.
		if (response.statusCode() != STATUS_OK) {
			return Verdict.UNKNOWN;
		}
		JsonObject envelope = JsonParser.parseString(response.body()).getAsJsonObject();
		byte[] iv = decode(envelope.get(FIELD_IV).getAsString());
		byte[] data = decode(envelope.get(FIELD_DATA).getAsString());
		byte[] plaintext = PayloadCrypto.open(channel.session().serverToClient(), RESPONSE_AAD, iv, data);
		JsonObject parsed = JsonParser.parseString(new String(plaintext, StandardCharsets.UTF_8)).getAsJsonObject();
		// A reply with no status field becomes the empty string and so UNKNOWN.
		String status = parsed.has(FIELD_STATUS) ? parsed.get(FIELD_STATUS).getAsString() : ""; //$NON-NLS-1$
		if (STATUS_ACTIVE.equals(status)) {
			return Verdict.ACTIVE;
		}
		if (STATUS_REVOKED.equals(status)) {
			return Verdict.REVOKED;
		}
		return Verdict.UNKNOWN;
	}

	/**
	 * Challenges the token-validation server and returns its verified
	 * signature-share, or null on failure. Never throws: an empty result is an
	 * explicit fail-safe.
	 */
	public static ServerShare fetch(String token, String hwid, String buildId) {
		try {
			PayloadCrypto.Handshake handshake = PayloadCrypto.begin();
			Channel channel = openChannel(handshake);
			if (channel == null) {
				return null;
			}
			try {
				return requestShare(channel, token, hwid, buildId);
			} finally {
				PayloadCrypto.wipe(channel.session());
			}
		} catch (Exception failure) {
			EvoLog.warn(LogCategory.SECURITY, "attestation request failed", failure); //$NON-NLS-1$
			return null;
		}
	}

	/**
	 * nonce and clientPublic are kept because every sealed request repeats them next to its
	 * ciphertext.
	 */
	private record Channel(PayloadCrypto.Session session, String nonce, byte[] clientPublic) {
	}

	/**
	 * Opens an authenticated encrypted channel: challenge -> verify spk hsig under
	 * the baked key -> derive the session. Returns null on an incomplete challenge
	 * reply or an invalid handshake signature.
	 */
	private static Channel openChannel(PayloadCrypto.Handshake handshake) throws Exception {
		JsonObject body = new JsonObject();
		body.addProperty(FIELD_CPK, encode(handshake.clientPublic()));
		HttpResponse<String> response = post(CHALLENGE_PATH, body.toString());
		if (response.statusCode() != STATUS_OK) {
			EvoLog.warn(LogCategory.SECURITY, "attestation denied by server (status {})", //$NON-NLS-1$
				Integer.valueOf(response.statusCode()));
			return null;
		}
		JsonObject parsed = JsonParser.parseString(response.body()).getAsJsonObject();
		// Missing fields return null without a log; a field of the wrong type throws instead, and
		// the caller's catch handles it.
		if (!parsed.has(FIELD_NONCE) || !parsed.has(FIELD_SPK) || !parsed.has(FIELD_HSIG)) {
			return null;
		}
		String nonce = parsed.get(FIELD_NONCE).getAsString();
		byte[] serverPublic = decode(parsed.get(FIELD_SPK).getAsString());
		byte[] handshakeSignature = decode(parsed.get(FIELD_HSIG).getAsString());
		// The length is checked before the signature. The signed message covers spk, cpk and
		// nonce, so an accepted server key is tied to this client's key and this challenge.
		if (serverPublic.length != PayloadCrypto.rawKeyLength()
			|| !verifyHandshake(serverPublic, handshake.clientPublic(), nonce, handshakeSignature)) {
			EvoLog.warn(LogCategory.SECURITY, "attestation channel handshake signature invalid"); //$NON-NLS-1$
			return null;
		}
		// The session is derived only after the server key has passed the signature check.
		PayloadCrypto.Session session = PayloadCrypto.deriveSession(handshake, serverPublic, nonce);
		return new Channel(session, nonce, handshake.clientPublic());
	}

	/**
	 * Works like requestVerdict but also sends buildId. The reply must hold share, the four
	 * indices, exp and sig; any missing one throws and fetch returns null.
	 */
	private static ServerShare requestShare(Channel channel, String token, String hwid, String buildId) throws Exception {
		JsonObject inner = new JsonObject();
		inner.addProperty(FIELD_TOKEN, token);
		inner.addProperty(FIELD_HWID, hwid);
		inner.addProperty(FIELD_BUILD, buildId);
		// The trace field is added only when TraceTag reports one is present.
		if (TraceTag.present()) {
			inner.addProperty(FIELD_TRACE, TraceTag.value());
		}
		PayloadCrypto.Sealed sealed = PayloadCrypto.seal(channel.session().clientToServer(), REQUEST_AAD,
			inner.toString().getBytes(StandardCharsets.UTF_8));
		JsonObject body = new JsonObject();
		body.addProperty(FIELD_CPK, encode(channel.clientPublic()));
		body.addProperty(FIELD_NONCE, channel.nonce());
		body.addProperty(FIELD_IV, encode(sealed.iv()));
		body.addProperty(FIELD_DATA, encode(sealed.cipher()));
		HttpResponse<String> response = post(ATTEST_PATH, body.toString());
		if (response.statusCode() != STATUS_OK) {
			EvoLog.warn(LogCategory.SECURITY, "attestation denied by server (status {})", Integer.valueOf(response.statusCode())); //$NON-NLS-1$
			return null;
		}
		JsonObject envelope = JsonParser.parseString(response.body()).getAsJsonObject();
		byte[] iv = decode(envelope.get(FIELD_IV).getAsString());
		byte[] data = decode(envelope.get(FIELD_DATA).getAsString());
		byte[] plaintext = PayloadCrypto.open(channel.session().serverToClient(), RESPONSE_AAD, iv, data);
		JsonObject parsed = JsonParser.parseString(new String(plaintext, StandardCharsets.UTF_8)).getAsJsonObject();
		String shareBase64 = parsed.get(FIELD_SHARE).getAsString();
		int x = parsed.get(FIELD_X).getAsInt();
		int xIntegrity = parsed.get(FIELD_X_INTEGRITY).getAsInt();
		int xNative = parsed.get(FIELD_X_NATIVE).getAsInt();
		int xHwid = parsed.get(FIELD_X_HWID).getAsInt();
		long exp = parsed.get(FIELD_EXP).getAsLong();
		String signature = parsed.get(FIELD_SIG).getAsString();
		// The signature is checked over the base64 text as received, before decoding, and includes
		// this channel's nonce. For share "AAAA", x=1, xIntegrity=2, xNative=3, xHwid=4, nonce "n"
		// and exp 1000, the signed text is "AAAA.1.2.3.4.n.1000".
		if (!verify(shareBase64, x, xIntegrity, xNative, xHwid, channel.nonce(), exp, signature)) {
			EvoLog.warn(LogCategory.SECURITY, "attestation share signature invalid"); //$NON-NLS-1$
			return null;
		}
		byte[] share = Base64.getDecoder().decode(shareBase64);
		// A share of the wrong length is logged with the same message as a bad signature.
		if (share.length != SHARE_LENGTH) {
			EvoLog.warn(LogCategory.SECURITY, "attestation share signature invalid"); //$NON-NLS-1$
			return null;
		}
		// Remove the per-hwid trace mask from the share.
		unmaskTrace(share, hwid);
		// expMillis is passed through unchanged; KeyAssembler substitutes its own TTL if it is
		// already in the past.
		return new ServerShare(x, xIntegrity, xNative, xHwid, share, exp);
	}

	// XORs a pad derived from the build's trace tag and the hwid over the share;
	// does nothing when the build carries no trace tag.
	private static void unmaskTrace(byte[] share, String hwid) {
		// A null tag means this build has no trace mask, so the share stays as the server sent it.
		byte[] tag = TraceTag.bytes();
		if (tag == null) {
			return;
		}
		// pad = HKDF-expand(HKDF-extract(TRACE_SALT, tag), hwid bytes, 32). The same tag and hwid
		// always give the same pad, and XOR undoes itself, so this exactly reverses a mask made
		// the same way.
		byte[] pad = Kdf.expand(Kdf.extract(TRACE_SALT, tag), hwid.getBytes(StandardCharsets.UTF_8), SHARE_LENGTH);
		try {
			for (int i = 0; i < SHARE_LENGTH; i++) {
				share[i] ^= pad[i];
			}
		} finally {
			Kdf.wipe(pad);
			Kdf.wipe(tag);
		}
	}

	// Verifies the server's Ed25519 handshake signature over the message built
	// from spk, cpk and nonce.
	private static boolean verifyHandshake(byte[] serverPublic, byte[] clientPublic, String nonce, byte[] signature) {
		try {
			PublicKey publicKey = attestPublicKey();
			if (publicKey == null) {
				return false;
			}
			// The message layout comes from PayloadCrypto.handshakeMessage. Here the signature
			// arrives as raw bytes, while verify receives base64.
			byte[] message = PayloadCrypto.handshakeMessage(serverPublic, clientPublic, nonce);
			Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
			verifier.initVerify(publicKey);
			verifier.update(message);
			return verifier.verify(signature);
		} catch (Exception failure) {
			EvoLog.warn(LogCategory.SECURITY, "attestation channel handshake signature invalid", failure); //$NON-NLS-1$
			return false;
		}
	}

	// Verifies the Ed25519 signature over the exact byte layout the server signs:
	// base64(share)+"."+x+"."+xIntegrity+"."+xNative+"."+xHwid+"."+nonce+"."+exp.
	private static boolean verify(String shareBase64, int x, int xIntegrity, int xNative, int xHwid, String nonce, long exp, String signature) {
		try {
			PublicKey publicKey = attestPublicKey();
			if (publicKey == null) {
				return false;
			}
			// Java string concatenation writes int and long values in plain decimal with a leading
			// minus for negatives; the server must format them the same way or verification fails.
			String payload = shareBase64 + PAYLOAD_SEPARATOR + x + PAYLOAD_SEPARATOR + xIntegrity
				+ PAYLOAD_SEPARATOR + xNative + PAYLOAD_SEPARATOR + xHwid + PAYLOAD_SEPARATOR
				+ nonce + PAYLOAD_SEPARATOR + exp;
			Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
			verifier.initVerify(publicKey);
			verifier.update(payload.getBytes(StandardCharsets.UTF_8));
			// If the signature is not valid base64, decode throws IllegalArgumentException, which
			// the catch below turns into false.
			return verifier.verify(Base64.getDecoder().decode(signature));
		} catch (Exception failure) {
			EvoLog.warn(LogCategory.SECURITY, "attestation share signature invalid", failure); //$NON-NLS-1$
			return false;
		}
	}

	/**
	 * The baked SPKI key is decoded and parsed on every call, with no caching; a null return makes
	 * both verifiers answer false.
	 */
	private static PublicKey attestPublicKey() throws Exception {
		if (ATTEST_PUBLIC_KEY_SPKI_BASE64.isEmpty()) {
			return null;
		}
		byte[] spki = Base64.getDecoder().decode(ATTEST_PUBLIC_KEY_SPKI_BASE64);
		return KeyFactory.getInstance(KEY_ALGORITHM).generatePublic(new X509EncodedKeySpec(spki));
	}

	private static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	private static byte[] decode(String value) {
		return Base64.getDecoder().decode(value);
	}

	/**
	 * Sets a 15-second timeout per request, on top of the 10-second duration the shared client was
	 * built with; callers check the status code.
	 */
	private static HttpResponse<String> post(String path, String body) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(PROTECT_BASE + path))
			.timeout(Duration.ofSeconds(15))
			.header(CONTENT_TYPE, JSON_MEDIA)
			.POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
			.build();
		return ApiClient.send(HTTP, request);
	}
}
