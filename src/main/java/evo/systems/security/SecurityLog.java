package evo.systems.security;

public final class SecurityLog {

    public static final String ATTEST_FAILURE = "attestation request failed";
    public static final String ATTEST_REVOKED = "attestation denied by server (status {})";
    public static final String SHARE_SIG_INVALID = "attestation share signature invalid";
    public static final String KEY_ASSEMBLY_FAILURE = "protection key assembly failed";
    public static final String NATIVE_UNAVAILABLE = "native guard unavailable ({})";
    public static final String KEY_READY = "protection key assembled (build {})";
    public static final String INTEGRITY_OK = "integrity self-check ok";
    public static final String INTEGRITY_FAILED = "integrity self-check failed (key rejected sealed content)";
    public static final String TELEMETRY_FAILURE = "security telemetry dispatch failed";

    public static final String CHANNEL_HANDSHAKE_INVALID =
            "attestation channel handshake signature invalid";
    public static final String CHANNEL_PIN_MISMATCH =
            "attestation channel certificate pin mismatch";
    public static final String CHANNEL_PIN_UNAVAILABLE = "attestation channel pinning unavailable ({})";

    public static final String HEARTBEAT_FAILURE = "session heartbeat request failed";
    public static final String HEARTBEAT_SUSPENDED =
            "session heartbeat suspended client (server verdict revoked)";
    public static final String HEARTBEAT_RESTORED =
            "session heartbeat restored client (server verdict active)";

    public static final String RUNTIME_TAMPER = "runtime tamper indicators detected ({})";

    private SecurityLog() {
    }
}
