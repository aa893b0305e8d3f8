/*
 * Turns user input into an 11-character video id. It accepts a bare id, or a link whose host is
 * the short-link host, the main host, or a subdomain of either, and returns null for anything
 * else. parseVideoId serves the play command, isVideoId validates ids arriving from the feed, and
 * watchUrl builds the canonical address from a valid id.
 */
package evo.systems.media.watch;

import java.net.URI;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Recognises the link forms a shared video arrives in: {@code watch?v=}, a short link,
 * a Shorts page, an embed, a bare ID.
 */
public final class YouTubeUrl {
	/**
	 * Exactly eleven letters, digits, underscores or hyphens, with matches() requiring the whole
	 * string.
	 */
	private static final Pattern VIDEO_ID = Pattern.compile("[A-Za-z0-9_-]{11}");

	/** Canonical watch address. */
	private static final String WATCH_URL = "https://www.youtube.com/watch?v=";

	private static final String SHORT_HOST = "youtu.be";
	private static final String HOST_SUFFIX = "youtube.com";
	private static final String QUERY_KEY = "v=";
	private static final String QUERY_SEPARATOR = "&";
	private static final String PATH_SEPARATOR = "/";
	private static final String[] PATH_PREFIXES = {"shorts", "embed", "live", "v"};
	private static final String SCHEME_SEPARATOR = "://";
	private static final String DEFAULT_SCHEME = "https://";

	private YouTubeUrl() {
	}

	/** A bare, well-formed video ID. */
	public static boolean isVideoId(String value) {
		return value != null && VIDEO_ID.matcher(value).matches();
	}

	public static String watchUrl(String videoId) {
		if (!isVideoId(videoId)) {
			// Invalid ids, including null, throw instead of producing a malformed address.
			throw new IllegalArgumentException(videoId);
		}
		return WATCH_URL + videoId;
	}

	/** Extracts the video ID from any recognised link form, or null when there is none. */
	public static String parseVideoId(String input) {
		if (input == null) {
			return null;
		}
		String raw = input.trim();
		if (isVideoId(raw)) {
			return raw;
		}

		try {
			URI uri = URI.create(raw.contains(SCHEME_SEPARATOR) ? raw : DEFAULT_SCHEME + raw);
			String host = uri.getHost();
			if (host == null) {
				return null;
			}
			host = host.toLowerCase(Locale.ROOT);
			String path = uri.getPath() == null ? "" : uri.getPath();
			// Paths begin with a slash, so segments[0] is empty and the id checks start at index
			// 1.
			String[] segments = path.split(PATH_SEPARATOR);

			// The dot-prefixed suffix accepts subdomains, but not a different host that merely
			// ends in the same letters.
			if (host.equals(SHORT_HOST) || host.endsWith("." + SHORT_HOST)) {
				// youtu.be/<id>
				return segments.length > 1 && isVideoId(segments[1]) ? segments[1] : null;
			}
			if (host.equals(HOST_SUFFIX) || host.endsWith("." + HOST_SUFFIX)) {
				// youtube.com/watch?v=<id>
				String query = uri.getRawQuery();
				if (query != null) {
					for (String pair : query.split(QUERY_SEPARATOR)) {
						// The first v= pair holding a valid id wins; because the query is raw, a
						// percent-encoded id does not match.
						if (pair.startsWith(QUERY_KEY) && isVideoId(pair.substring(QUERY_KEY.length()))) {
							return pair.substring(QUERY_KEY.length());
						}
					}
				}
				// youtube.com/shorts/<id>, /embed/<id>, /live/<id>, /v/<id>
				for (int i = 1; i + 1 < segments.length; i++) {
					for (String prefix : PATH_PREFIXES) {
						if (prefix.equals(segments[i]) && isVideoId(segments[i + 1])) {
							return segments[i + 1];
						}
					}
				}
			}
			return null;
		} catch (IllegalArgumentException ex) {
			return null;
		}
	}
}
