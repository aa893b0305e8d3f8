/*
 * Turns a tab-separated media status line into a MediaSnapshot and loads artwork bytes from an
 * HTTP URL, a file URI or a plain path. parse reads the fields state, artist, title, position and
 * duration, plus an optional artwork source. read chooses a loader by the source's prefix. Every
 * failure path returns EMPTY or null instead of throwing.
 */
package evo.systems.base.media;

import evo.systems.security.VmRuntime;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Path;

final class MediaPayloadParser {

	private static final String FIELD_SEPARATOR = "\t";
	private static final String PLAYING_STATE = "playing";
	private static final String HTTP_PREFIX = "http";
	private static final String FILE_PREFIX = "file://";

	private static final int STATE_INDEX = 0;
	private static final int ARTIST_INDEX = 1;
	private static final int TITLE_INDEX = 2;
	private static final int POSITION_INDEX = 3;
	private static final int DURATION_INDEX = 4;
	private static final int ARTWORK_INDEX = 5;
	/**
	 * Artwork is optional, so five fields are enough and a sixth is read only when present.
	 */
	private static final int MIN_FIELD_COUNT = 5;

	private static final int CONNECT_TIMEOUT_MILLIS = 4000;
	private static final int READ_TIMEOUT_MILLIS = 4000;
	/**
	 * A 4 MiB cap: readNBytes stops there, so larger images come back truncated rather than
	 * rejected.
	 */
	private static final int MAX_ARTWORK_BYTES = 4 * 1024 * 1024;
	private static final String USER_AGENT_HEADER = "User-Agent";
	private static final String USER_AGENT = "EvoVis";

	private MediaPayloadParser() {
	}

	static MediaSnapshot parse(String payload) {
		// Delegates to parse(String, long) through the protected VM runtime.
		return (MediaSnapshot) VmRuntime.exec(new Object[]{payload}, "VM#54",
				new String[]{"evo/systems/base/media/MediaPayloadParser\0parse\0(Ljava/lang/String;J)Levo/systems/base/media/MediaSnapshot;"});
	}

	static MediaSnapshot parse(String payload, long positionDivisor) {
		if (payload == null) {
			return MediaSnapshot.EMPTY;
		}

		// The trimmed text only detects a blank payload; fields are split from the untrimmed
		// payload so empty edge fields keep their columns.
		String trimmed = payload.trim();
		if (trimmed.isEmpty()) {
			return MediaSnapshot.EMPTY;
		}

		// Empty inner fields stay as empty strings: "paused\t\tSong\t5\t10" yields five fields
		// with an empty artist.
		String[] fields = payload.split(FIELD_SEPARATOR, -1);
		if (fields.length < MIN_FIELD_COUNT) {
			return MediaSnapshot.EMPTY;
		}

		// Any state other than "playing", in any letter case, counts as not playing.
		boolean playing = PLAYING_STATE.equalsIgnoreCase(fields[STATE_INDEX].trim());
		String artwork = fields.length > ARTWORK_INDEX ? fields[ARTWORK_INDEX].stripTrailing() : "";
		// A divisor below 1 is raised to 1, so zero or a negative value leaves times unscaled
		// instead of dividing by zero. With a divisor of 1000, a position of 5300 becomes 5 by
		// integer division.
		long divisor = Math.max(1L, positionDivisor);

		return MediaSnapshot.of(
				fields[ARTIST_INDEX],
				fields[TITLE_INDEX],
				playing,
				parseTime(fields[POSITION_INDEX]) / divisor,
				parseTime(fields[DURATION_INDEX]) / divisor,
				artwork);
	}

	/**
	 * Decimals are accepted and truncated toward zero, so "12.9" gives 12 and "-0.5" gives 0.
	 * Blank or non-numeric text gives 0.
	 */
	static long parseTime(String text) {
		if (text == null) {
			return 0L;
		}

		String trimmed = text.trim();
		if (trimmed.isEmpty()) {
			return 0L;
		}

		try {
			return (long) Double.parseDouble(trimmed);
		} catch (NumberFormatException invalid) {
			return 0L;
		}
	}

	/**
	 * Null means no artwork, and it is also what every loading failure returns.
	 */
	static byte[] read(String source) {
		if (source == null || source.isEmpty()) {
			return null;
		}

		if (source.startsWith(HTTP_PREFIX)) {
			return download(source);
		}

		if (source.startsWith(FILE_PREFIX)) {
			try {
				// URI.create throws on malformed text and Path.of throws on a non-file URI; both
				// cases end in null.
				return readFile(Path.of(URI.create(source)));
			} catch (Exception failure) {
				return null;
			}
		}

		try {
			return readFile(Path.of(source));
		} catch (Exception failure) {
			return null;
		}
	}

	static byte[] readFile(Path path) {
		// File reading runs inside the protected VM runtime.
		Object[] arguments = new Object[2];
		arguments[0] = path;
		return (byte[]) VmRuntime.exec(arguments, "VM#55",
				new String[]{
						"java/nio/file/LinkOption\0\0",
						"java/nio/file/Files\0isRegularFile\0(Ljava/nio/file/Path;[Ljava/nio/file/LinkOption;)Z",
						"java/nio/file/Files\0size\0(Ljava/nio/file/Path;)J",
						"java/nio/file/Files\0readAllBytes\0(Ljava/nio/file/Path;)[B",
						"java/io/IOException\0\0"
				});
	}

	static byte[] download(String url) {
		HttpURLConnection connection = null;
		try {
			// A scheme that only begins with "http" but is not a known protocol fails here and is
			// caught below.
			connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
			connection.setReadTimeout(READ_TIMEOUT_MILLIS);
			connection.setRequestProperty(USER_AGENT_HEADER, USER_AGENT);

			// Any final status other than 200, such as 204 or 404, yields null.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}

			try (InputStream input = connection.getInputStream()) {
				return input.readNBytes(MAX_ARTWORK_BYTES);
			}
		} catch (Exception failure) {
			return null;
		} finally {
			// Runs on every path, including the early null return and caught failures, so the
			// connection is always released.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

}
