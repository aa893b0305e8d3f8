/*
 * Sends HTTP requests so that a failing route can be bypassed. Each request first has an aliased
 * host rewritten to its canonical host. Only requests that then name a mirrored https host with no
 * explicit port go through the route loop. The blocking send and the async chain in attempt both
 * take their order from order(), which starts from DEFAULT_ORDER, fixed at class load, and moves
 * the route held in the volatile lastWorking to the front.
 */
package evo.systems.base.net;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * HTTP client that canonicalizes aliased hosts and, for mirrorable hosts, tries a list of routes
 * (the mirrors and the direct origin) in order, falling through on transport errors and server
 * errors.
 *
 * <p>The route that last answered is remembered for the session and tried first afterwards.
 */
public final class ApiClient {

    private static final String DIRECT = "direct";
    private static final String MIRROR_PREFIX = "/m/";
    private static final String HTTPS_SCHEME = "https";
    private static final String QUERY_SEPARATOR = "?";
    private static final String SCHEME_SEPARATOR = "://";

    /** {@code URI.getPort()} value when no port was written in the URL. */
    private static final int DEFAULT_PORT = -1;

    /** First status code counted as a server-side failure that warrants falling to the next route. */
    private static final int SERVER_ERROR_FLOOR = 500;

    /**
     * Environment variable naming one of the {@link #MIRROR_ORIGINS} to place first in the
     * default route order.
     */
    private static final String PREFERRED_ROUTE_ENV = "EVO_KEY_ROUTE";

    /** Mirror origins that forward requests for the {@link #MIRRORED_HOSTS}. */
    private static final List<String> MIRROR_ORIGINS =
            List.of("https://delivery-two.api-host.example", "https://delivery.api-host.example");

    /** Hosts whose requests may be routed through the mirrors. */
    private static final Set<String> MIRRORED_HOSTS = Set.of("www.api-host.example", "protect-host.example");

    /** Host aliases rewritten onto their canonical host before sending. */
    private static final Map<String, String> HOST_ALIASES = Map.of("app-alias.example", "www.api-host.example");

    /** Countries where the mirrors are tried before the direct route. */
    private static final Set<String> MIRROR_FIRST_COUNTRIES = Set.of("RU");

    private static final String ROUTE_SELECTED = "api route selected: {}";
    private static final String ROUTE_FAILED = "api route {} failed: {}";

    /** Route order used until some route has answered. */
    private static final List<String> DEFAULT_ORDER = defaultOrder(
            System.getenv(PREFERRED_ROUTE_ENV), Locale.getDefault().getCountry());

    /** Route that answered last this session, or {@code null} if nothing has worked yet. */
    private static volatile String lastWorking;

    private ApiClient() {
    }

    /** Blocking send over the routed client. */
    public static HttpResponse<String> send(HttpClient client, HttpRequest request)
            throws IOException, InterruptedException {
        // Alias rewriting runs before the mirrorable check, so an alias that maps onto a mirrored
        // host also gets routing. Any other request is sent once, with no fallback.
        HttpRequest canonical = canonical(request);
        if (!isMirrorable(canonical.uri())) {
            return client.send(canonical, HttpResponse.BodyHandlers.ofString());
        }
        // order() always holds direct and both mirrors, so if the loop ends without returning, at
        // least one of these is set. An InterruptedException is not caught and ends the loop at
        // once.
        IOException lastError = null;
        HttpResponse<String> lastResponse = null;
        for (String route : order()) {
            try {
                HttpResponse<String> response = client.send(
                        routed(canonical, route), HttpResponse.BodyHandlers.ofString());
                // Any status below 500, 4xx included, counts as the route working and is returned
                // without trying further routes.
                if (response.statusCode() < SERVER_ERROR_FLOOR) {
                    markWorking(route);
                    return response;
                }
                lastResponse = response;
                EvoLog.debug(LogCategory.NETWORK, ROUTE_FAILED, route, response.statusCode());
            } catch (IOException e) {
                lastError = e;
                EvoLog.debug(LogCategory.NETWORK, ROUTE_FAILED, route, e.toString());
            }
        }
        // A kept 5xx wins over an exception even when the exception came from a later route. The
        // caller sees a transport error only when every route failed at the transport level.
        if (lastResponse != null) {
            return lastResponse;
        }
        throw lastError;
    }

    /** Async send over the routed client; same fallback semantics as {@link #send}. */
    public static CompletableFuture<HttpResponse<String>> sendAsync(HttpClient client, HttpRequest request) {
        HttpRequest canonical = canonical(request);
        if (!isMirrorable(canonical.uri())) {
            return client.sendAsync(canonical, HttpResponse.BodyHandlers.ofString());
        }
        return attempt(client, canonical, order(), 0, null);
    }

    /**
     * Rewrites an aliased host onto its canonical host, leaving the path and query untouched.
     * Only https URIs without an explicit port are rewritten; any other URI is returned as is.
     */
    static URI canonicalUri(URI uri) {
        String host = uri.getHost();
        String canonical = host == null ? null : HOST_ALIASES.get(host.toLowerCase(Locale.ROOT));
        // Returning the same instance when nothing changes lets canonical() detect the no-op by
        // reference. An alias on a non-https URI or one with a port is never rewritten.
        if (canonical == null || !HTTPS_SCHEME.equalsIgnoreCase(uri.getScheme()) || uri.getPort() != DEFAULT_PORT) {
            return uri;
        }
        String query = uri.getRawQuery();
        // Only scheme, host, raw path and raw query are rebuilt, so user-info and fragment are
        // dropped while percent-encoding stays intact.
        return URI.create(HTTPS_SCHEME + SCHEME_SEPARATOR + canonical + uri.getRawPath()
                + (query == null ? "" : QUERY_SEPARATOR + query));
    }

    private static HttpRequest canonical(HttpRequest request) {
        URI canonical = canonicalUri(request.uri());
        if (canonical == request.uri()) {
            return request;
        }
        // Copy verbatim and swap only the URI: method, body and headers all survive.
        return HttpRequest.newBuilder(request, (name, value) -> true).uri(canonical).build();
    }

    /**
     * The route order used before any learning happens. A preferred mirror, if given and known,
     * goes first. With a preferred mirror or in one of the {@link #MIRROR_FIRST_COUNTRIES} the
     * mirrors come before {@code direct}; otherwise {@code direct} is tried first.
     */
    static List<String> defaultOrder(String preferred, String country) {
        List<String> order = new ArrayList<>(MIRROR_ORIGINS.size() + 1);
        // With the listed origins and no preferred route, a country outside MIRROR_FIRST_COUNTRIES
        // gives [direct, delivery-two, delivery], and one inside gives [delivery-two, delivery,
        // direct]. Preferring the second origin gives [delivery, delivery-two, direct] whatever
        // the country.
        boolean mirrorFirst = MIRROR_FIRST_COUNTRIES.contains(country);
        // A preferred value must equal an origin exactly. A different case or a trailing slash is
        // ignored.
        if (preferred != null && MIRROR_ORIGINS.contains(preferred)) {
            order.add(preferred);
            mirrorFirst = true;
        }
        if (!mirrorFirst) {
            order.add(DIRECT);
        }
        for (String mirror : MIRROR_ORIGINS) {
            if (!order.contains(mirror)) {
                order.add(mirror);
            }
        }
        if (mirrorFirst) {
            order.add(DIRECT);
        }
        return List.copyOf(order);
    }

    /** Maps an origin URI onto a route; {@link #DIRECT} leaves it untouched. */
    static URI routedUri(URI origin, String route) {
        if (DIRECT.equals(route)) {
            return origin;
        }
        String query = origin.getRawQuery();
        return URI.create(route + MIRROR_PREFIX + origin.getHost().toLowerCase(Locale.ROOT)
                + origin.getRawPath() + (query == null ? "" : QUERY_SEPARATOR + query));
    }

    /** Whether {@code uri} names a host that can be served through the mirrors. */
    static boolean isMirrorable(URI uri) {
        // These are the same scheme and port conditions as in canonicalUri, so an explicit port,
        // even 443, rules out mirror routing.
        return HTTPS_SCHEME.equalsIgnoreCase(uri.getScheme())
                && uri.getPort() == DEFAULT_PORT
                && uri.getHost() != null
                && MIRRORED_HOSTS.contains(uri.getHost().toLowerCase(Locale.ROOT));
    }

    /**
     * Tries routes[index] and on failure recurses with index + 1, building a chain of futures.
     * deferred carries the latest 5xx from earlier routes, or null if all earlier failures were
     * transport errors.
     */
    private static CompletableFuture<HttpResponse<String>> attempt(
            HttpClient client, HttpRequest canonical, List<String> routes, int index, HttpResponse<String> deferred) {
        String route = routes.get(index);
        boolean last = index + 1 >= routes.size();
        return client.sendAsync(routed(canonical, route), HttpResponse.BodyHandlers.ofString())
                .handle((response, error) -> {
                    if (error == null && response.statusCode() < SERVER_ERROR_FLOOR) {
                        markWorking(route);
                        return CompletableFuture.completedFuture(response);
                    }
                    Throwable cause = unwrap(error);
                    EvoLog.debug(LogCategory.NETWORK, ROUTE_FAILED, route,
                            cause == null ? response.statusCode() : cause.toString());
                    // An HTTP failure beats a transport one as the thing to hand back at the end.
                    HttpResponse<String> failure = cause == null ? response : deferred;
                    // On the last route a kept 5xx completes normally. Otherwise the result fails
                    // with this final route's unwrapped transport error.
                    return last
                            ? (failure != null
                                    ? CompletableFuture.completedFuture(failure)
                                    : CompletableFuture.<HttpResponse<String>>failedFuture(cause))
                            : attempt(client, canonical, routes, index + 1, failure);
                })
                .thenCompose(next -> next);
    }

    /**
     * Errors seen by handle may arrive wrapped in CompletionException. Unwrapping exposes the
     * underlying error to the log and to the failed future.
     */
    private static Throwable unwrap(Throwable error) {
        return error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
    }

    /**
     * Reading lastWorking once keeps a concurrent markWorking from changing it between the check
     * and the build.
     */
    private static List<String> order() {
        String preferred = lastWorking;
        if (preferred == null || preferred.equals(DEFAULT_ORDER.getFirst())) {
            return DEFAULT_ORDER;
        }
        // Example: with DEFAULT_ORDER [direct, delivery-two, delivery] and lastWorking set to the
        // delivery origin, the result is [delivery, direct, delivery-two]. lastWorking only holds
        // routes taken from order(), so the size is unchanged.
        List<String> order = new ArrayList<>(DEFAULT_ORDER.size());
        order.add(preferred);
        for (String route : DEFAULT_ORDER) {
            if (!route.equals(preferred)) {
                order.add(route);
            }
        }
        return order;
    }

    /**
     * Accepting every header copies method, body and headers, so only the URI differs.
     */
    private static HttpRequest routed(HttpRequest request, String route) {
        if (DIRECT.equals(route)) {
            return request;
        }
        return HttpRequest.newBuilder(request, (name, value) -> true)
                .uri(routedUri(request.uri(), route))
                .build();
    }

    /**
     * The volatile write makes the route visible to later order() calls on any thread. The log
     * entry is written only when the route changes.
     */
    private static void markWorking(String route) {
        if (!route.equals(lastWorking)) {
            lastWorking = route;
            EvoLog.info(LogCategory.NETWORK, ROUTE_SELECTED, route);
        }
    }
}
