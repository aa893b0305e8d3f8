/*
 * Implements MediaBackend for macOS by asking scriptable desktop players through AppleScript, and
 * falling back to browser tabs through MacBrowserMediaBackend. poll goes through PLAYERS in order,
 * skips players that pgrep cannot find, and returns the first snapshot that has a track, recording
 * the source in activePlayer. dispatch sends commands to the first running player, or to the
 * browser backend when none is running. loadArtwork relies on activePlayer from the last poll to
 * decide whether to extract artwork from the MUSIC player into a temporary file.
 */
package evo.systems.base.media;

import java.io.File;
import java.util.List;

final class MacMediaBackend implements MediaBackend {
	private static final String OSASCRIPT = "osascript";
	private static final String SCRIPT_FLAG = "-e";
	private static final String PROCESS_LOOKUP = "pgrep";
	private static final String PROCESS_LOOKUP_EXACT_FLAG = "-x";
	private static final String SPOTIFY = "Spotify";
	private static final String MUSIC = "Music";
	private static final String BROWSER_PLAYER = "Browser";
	private static final String SPOTIFY_DURATION = "duration of current track";
	private static final String MUSIC_DURATION = "(duration of current track) * 1000";
	private static final String SPOTIFY_ARTWORK = "artwork url of current track";
	/**
	 * An AppleScript empty-string literal; it leaves the artwork field blank, which sends
	 * loadArtwork to its file-extraction path.
	 */
	private static final String NO_ARTWORK = "\"\"";
	private static final String COMMAND_NEXT = "next track";
	private static final String COMMAND_PREVIOUS = "previous track";
	private static final String COMMAND_PLAY_PAUSE = "playpause";
	private static final String ARTWORK_FILE_NAME = "evovis_media_artwork.bin";
	private static final String TEMP_DIRECTORY_PROPERTY = "java.io.tmpdir";

	// A scriptable player with the AppleScript expressions for its track duration in milliseconds
	// and its artwork key.
	private record Player(String name, String durationExpression, String artworkExpression) {
	}

	private static final List<Player> PLAYERS = List.of(
			new Player(SPOTIFY, SPOTIFY_DURATION, SPOTIFY_ARTWORK),
			new Player(MUSIC, MUSIC_DURATION, NO_ARTWORK)
	);

	/**
	 * Any AppleScript error, or a stopped player, ends at the final return "", so a player with no
	 * current track produces empty output.
	 */
	private static final String FETCH_SCRIPT_TEMPLATE = """
			try
				tell application "%1$s"
					if player state is not stopped then
						set positionMillis to ((player position) * 1000) as integer
						set durationMillis to (%2$s) as integer
						return (player state as text) & tab & (artist of current track) & tab & (name of current track) & tab & (positionMillis as text) & tab & (durationMillis as text) & tab & (%3$s)
					end if
				end tell
			end try
			return ""
			""";

	private static final String CONTROL_SCRIPT_TEMPLATE = """
			try
				tell application "%1$s" to %2$s
			end try
			""";

	private static final String ARTWORK_SCRIPT_TEMPLATE = """
			try
				tell application "Music"
					if (count of artworks of current track) > 0 then
						set artworkData to raw data of artwork 1 of current track
						set fileReference to open for access (POSIX file "%1$s") with write permission
						set eof fileReference to 0
						write artworkData to fileReference
						close access fileReference
						return "%1$s"
					end if
				end tell
			end try
			return ""
			""";

	/**
	 * Volatile, so the value written by poll is visible to a thread that later calls loadArtwork
	 * or close.
	 */
	private volatile String activePlayer = "";

	@Override
	public MediaSnapshot poll() {
		for (Player player : PLAYERS) {
			if (!isRunning(player.name())) {
				continue;
			}

			// The player name, its millisecond duration expression and its artwork expression fill
			// %1$s, %2$s and %3$s in that order.
			String script = FETCH_SCRIPT_TEMPLATE.formatted(player.name(), player.durationExpression(), player.artworkExpression());
			MediaSnapshot snapshot = MediaPayloadParser.parse(ProcessRunner.capture(List.of(OSASCRIPT, SCRIPT_FLAG, script)));
			if (snapshot.hasTrack()) {
				activePlayer = player.name();
				return snapshot;
			}
		}

		MediaSnapshot snapshot = MacBrowserMediaBackend.poll();
		activePlayer = snapshot.hasTrack() ? BROWSER_PLAYER : "";
		return snapshot;
	}

	@Override
	public void dispatch(MediaCommand command) {
		String script = commandOf(command);
		// The target is picked only by running state, in PLAYERS order, and not by activePlayer;
		// the loop stops after the first running player.
		for (Player player : PLAYERS) {
			if (!isRunning(player.name())) {
				continue;
			}

			ProcessRunner.run(List.of(OSASCRIPT, SCRIPT_FLAG, CONTROL_SCRIPT_TEMPLATE.formatted(player.name(), script)));
			return;
		}

		MacBrowserMediaBackend.dispatch(command);
	}

	@Override
	public byte[] loadArtwork(MediaSnapshot snapshot) {
		// An artwork key supplied in the snapshot always takes priority; the temporary-file path
		// below is used only when it is blank.
		if (!snapshot.artworkKey().isEmpty()) {
			return MediaPayloadParser.read(snapshot.artworkKey());
		}

		if (!MUSIC.equals(activePlayer)) {
			return null;
		}

		// A single fixed file name is reused on every call; the script sets its end-of-file to 0
		// before writing, so bytes left from a larger earlier image are dropped.
		File target = new File(System.getProperty(TEMP_DIRECTORY_PROPERTY, ""), ARTWORK_FILE_NAME);
		String output = ProcessRunner.capture(List.of(OSASCRIPT, SCRIPT_FLAG, ARTWORK_SCRIPT_TEMPLATE.formatted(target.getAbsolutePath())));
		// The script returns the path only after writing artwork, so empty output means there was
		// no artwork or the script failed.
		if (output == null || output.trim().isEmpty()) {
			return null;
		}

		return MediaPayloadParser.readFile(target.toPath());
	}

	@Override
	public void close() {
		// Clearing the player makes loadArtwork skip the MUSIC extraction until the next poll
		// finds a track again.
		activePlayer = "";
	}

	private static boolean isRunning(String name) {
		// The -x flag requires the whole process name to match, so a process whose name merely
		// contains the player name is not counted.
		return ProcessRunner.run(List.of(PROCESS_LOOKUP, PROCESS_LOOKUP_EXACT_FLAG, name));
	}

	private static String commandOf(MediaCommand command) {
		return switch (command) {
			case NEXT -> COMMAND_NEXT;
			case PREVIOUS -> COMMAND_PREVIOUS;
			case PLAY_PAUSE -> COMMAND_PLAY_PAUSE;
		};
	}
}
