/*
 * Builds the HTTP client for the protection requests: HTTPS through the JVM's TLS, no redirects,
 * and the given connect timeout. Certificate pinning needs the attest host's pins, which are not
 * part of this source, so it is reported unavailable and certificates are checked against the
 * system trust store alone. The attestation replies are still verified by their signatures.
 */
package evo.systems.security;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;

import java.net.http.HttpClient;
import java.time.Duration;

final class PinnedTls {
    private static final String NO_PINS = "no pins configured";

    private PinnedTls() {
    }

    static HttpClient client(Duration connectTimeout) {
        EvoLog.warn(LogCategory.SECURITY, SecurityLog.CHANNEL_PIN_UNAVAILABLE, NO_PINS);
        return HttpClient.newBuilder()
                .connectTimeout(connectTimeout)
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
    }
}
