/*
 * Receives a browser login redirect on a local HTTP server and passes the authorization code, or
 * an error message, to callbacks. The constructor creates an unbound server and a random state
 * value. start() registers the callback and confirmation contexts, binds the first free port from
 * a fixed list and derives the redirect URI from it. authUrl() must be called after start(),
 * because the URI is still null before then. Only the first loopback request to the callback path
 * is processed. The browser is then redirected to a static confirmation page, and close() stops
 * the server.
 */
package evo.systems.accounts;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * One-shot loopback server that receives the browser's login redirect on the
 * first free port from a fixed list, then redirects the tab to a confirmation
 * page.
 */
public final class LoginCallbackServer implements Closeable {

    private static final int[] PORTS = {
            59125, 59126, 59127, 59128, 59129, 59130, 59131, 59132, 59133, 59134, 59135,
            1234, 1235, 1236, 1237, 80, 8080,
            19364, 19365, 19366,
            27930, 27931, 27932, 27933, 27934,
            42069
    };

    private static final String PARAMETER_SEPARATOR = "&";
    private static final char VALUE_SEPARATOR = '=';
    private static final String CODE_PARAMETER = "code";
    private static final String STATE_PARAMETER = "state";
    private static final String ERROR_PARAMETER = "error";
    private static final String ERROR_DESCRIPTION_PARAMETER = "error_description";
    private static final String ACCESS_DENIED = "access_denied";
    private static final String CANCELLED_MESSAGE = "Login was cancelled in the browser";
    private static final String EMPTY_MESSAGE = "Browser returned an empty response";
    private static final String INVALID_MESSAGE = "Browser returned an invalid response";
    private static final String DONE_PAGE = """
            <!DOCTYPE html><html><head><meta charset="utf-8"><title>Evolution</title></head>
            <body style="background:#0f0f14;color:#e8e8ef;font-family:sans-serif;display:flex;align-items:center;justify-content:center;height:100vh;margin:0">
            <div style="text-align:center"><h1>Signed in</h1><p>You can close this tab and return to the game.</p></div>
            </body></html>""";

    private final HttpServer server;
    private final String state;
    private final Consumer<String> onCode;
    private final Consumer<String> onError;
    /**
     * Flipped once by the first accepted callback, which turns the server into a one-shot receiver
     * even when that request fails.
     */
    private final AtomicBoolean handled = new AtomicBoolean();
    /**
     * Written during start() and read from other threads, which is why it is volatile.
     */
    private volatile String redirectUri;
    private int port;

    /**
     * Creates the unbound server and a random state value; {@link #start()}
     * binds and starts it. Callbacks run on a server thread.
     */
    public LoginCallbackServer(Consumer<String> onCode, Consumer<String> onError) throws Exception {
        this.onCode = onCode;
        this.onError = onError;
        this.server = HttpServer.create();

        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        // Produces 64 hex characters that the callback must return unchanged, so a response that
        // did not come from this login is rejected.
        this.state = HexFormat.of().formatHex(bytes);
    }

    public void start() {
        server.createContext("/in_game_account_switcher_long_enough_uri_to_prevent_accidental_leaks_on_screensharing_even_if_you_have_like_extremely_big_screen_though_it_might_not_mork_but_we_will_try_it_anyway_to_prevent_funny_things_from_happening_or_something",
                exchange -> {
            try {
                // The socket is bound on all interfaces, so non-loopback callers are filtered
                // here. So is every request after the first.
                if (!exchange.getRemoteAddress().getAddress().isLoopbackAddress()
                        || !handled.compareAndSet(false, true)) {
                    exchange.close();
                    return;
                }
                String query = exchange.getRequestURI().getRawQuery();
                // The tab is redirected to the confirmation page on the same port before the query
                // is examined, so the browser gets the page whatever the outcome.
                exchange.getResponseHeaders().add("Location", "http://localhost:" + port + "/end");
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
                handleQuery(query);
            } catch (Exception e) {
                // An exception here still consumes the one-shot flag and reports only a generic
                // error.
                exchange.close();
                onError.accept("Couldn't process the browser response");
            }
        });
        server.createContext("/end", exchange -> {
            byte[] body = DONE_PAGE.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            exchange.close();
        });
        // Binding must come before the redirect URI is built, because the URI embeds the chosen
        // port.
        bind();
        this.redirectUri = MicrosoftAuth.redirectUri(port);
        server.start();
    }

    private void bind() {
        // Ports are tried in list order and the first successful bind wins. A backlog of 0 leaves
        // the queue length to the system default.
        for (int candidate : PORTS) {
            try {
                server.bind(new InetSocketAddress(candidate), 0);
                this.port = candidate;
                return;
            } catch (Exception ignored) {
                // Port in use; try the next one.
            }
        }
        // Reached only when every listed port failed to bind, which makes start() throw.
        throw new IllegalStateException("Couldn't open a local port for the login");
    }

    private void handleQuery(String query) {
        if (query == null || query.isBlank()) {
            onError.accept(EMPTY_MESSAGE);
            return;
        }
        var params = parseQuery(query);
        String error = params.get(ERROR_PARAMETER);
        if (error != null) {
            String description = params.get(ERROR_DESCRIPTION_PARAMETER);
            // A denied consent is reported as a cancellation. Other errors show the error code
            // plus its description when one is present.
            if (ACCESS_DENIED.equals(error)) {
                onError.accept(CANCELLED_MESSAGE);
            } else {
                onError.accept(description == null ? error : error + ": " + description);
            }
            return;
        }
        String code = params.get(CODE_PARAMETER);
        // Needs a non-empty code and a state equal to this instance's value. A missing state fails
        // too, because equals on null is false.
        if (code == null || code.isEmpty() || !state.equals(params.get(STATE_PARAMETER))) {
            onError.accept(INVALID_MESSAGE);
            return;
        }
        onCode.accept(code);
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> out = new HashMap<>();
        // Pairs without '=' or with an empty name are skipped, and a repeated name keeps its last
        // value. For example, "code=a&state=b&x&code=c" maps code to c and state to b.
        for (String pair : query.split(PARAMETER_SEPARATOR)) {
            int separator = pair.indexOf(VALUE_SEPARATOR);
            if (separator <= 0) continue;
            out.put(decode(pair.substring(0, separator)), decode(pair.substring(separator + 1)));
        }
        return out;
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // Malformed percent escapes fall back to the raw text instead of failing the whole
            // parse.
            return value;
        }
    }

    public String authUrl() {
        return MicrosoftAuth.authUrl(redirectUri, state);
    }

    public String redirectUri() {
        return redirectUri;
    }

    @Override
    public void close() {
        try {
            // Stops immediately without waiting for open exchanges, and any failure is swallowed.
            server.stop(0);
        } catch (Exception ignored) {
        }
    }
}
