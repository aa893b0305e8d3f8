/*
 * Derives now-playing state from the titles of visible top-level windows that belong to listed
 * player and browser executables. On each poll, EnumWindows calls collect once per window; collect
 * identifies the process, parses the title with WindowTitleParser and fills matches. select then
 * picks one of those matches. When nothing matches, the last pick is held for a limited time while
 * its window still exists. Commands go out only as media keys.
 */
package evo.systems.base.media;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.ptr.IntByReference;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

// Reads now-playing from the visible window titles of known players and browsers. Commands are
// sent as media keys and no artwork is available.
final class WindowTitleMediaBackend implements MediaBackend {

    private static final String BACKEND_NAME = "window-title";
    private static final String WINDOW_FAILURE = "window title read failed";

    /** Observability format: both values come from our own tables, so nothing escapes into the log. */
    private static final String SESSION_FORMAT = "%s:%s";

    /**
     * Entries are compared against the lowercased executable file name built by queryProcessName,
     * so they must be lowercase.
     */
    private static final Set<String> BROWSER_PROCESSES = Set.of(
            "browser.exe", "chrome.exe", "msedge.exe", "firefox.exe",
            "opera.exe", "brave.exe", "vivaldi.exe", "chromium.exe");

    private static final Set<String> PLAYER_PROCESSES = Set.of(
            "spotify.exe", "foobar2000.exe", "winamp.exe", "aimp.exe", "aimp3.exe", "musicbee.exe");

    /**
     * GetWindowText truncates longer titles to fit this buffer.
     */
    private static final int MAX_TITLE_CHARS = 512;
    private static final int MAX_PATH_CHARS = 1024;
    /** The process name cache is cleared rather than growing without bound. */
    private static final int MAX_CACHED_PROCESSES = 256;

    // 0: Win32 path format rather than the native device path.
    private static final int QUERY_WIN32_PATH = 0;
    private static final char PATH_SEPARATOR = '\\';

    // How long a vanished match keeps being reported while its window still exists.
    private static final long HOLD_NANOS = 10L * 60L * 1_000_000_000L;

    private enum SourceKind {PLAYER, BROWSER}

    private record Match(WinDef.HWND window, SourceKind kind, String process, MediaSnapshot snapshot) {
    }

    private final MediaSessionLog sessionLog = new MediaSessionLog(BACKEND_NAME);
    /**
     * Maps pids to executable names; failed lookups are cached as empty strings so they aren't
     * queried again.
     */
    private final Map<Integer, String> processNames = new HashMap<>();
    private final List<Match> matches = new ArrayList<>();
    /**
     * These buffers and references are reused by every collect call, so collect must not run
     * concurrently with itself.
     */
    private final char[] titleBuffer = new char[MAX_TITLE_CHARS];
    private final char[] pathBuffer = new char[MAX_PATH_CHARS];
    private final IntByReference processId = new IntByReference();
    private final IntByReference pathLength = new IntByReference();
    // Kept in a field so the callback stays referenced while JNA uses it.
    private final WinUser.WNDENUMPROC collector = this::collect;

    /**
     * The last reported match; held uses it when no window matches and select uses it to stay on
     * the same window.
     */
    private WinDef.HWND lastWindow;
    private SourceKind lastKind;
    private String lastProcess = "";
    private MediaSnapshot lastSnapshot = MediaSnapshot.EMPTY;
    private long lastSeenNanos;

    @Override
    public MediaSnapshot poll() {
        if (processNames.size() > MAX_CACHED_PROCESSES) {
            processNames.clear();
        }
        // Cleared before enumeration so that matches holds only windows seen during this poll.
        matches.clear();
        User32.INSTANCE.EnumWindows(collector, null);
        Match chosen = select();
        long now = System.nanoTime();
        MediaSnapshot reported;
        if (chosen != null) {
            lastWindow = chosen.window();
            lastKind = chosen.kind();
            lastProcess = chosen.process();
            lastSnapshot = chosen.snapshot();
            lastSeenNanos = now;
            reported = lastSnapshot;
        } else {
            reported = held(now);
        }
        // Cleared again so that window handles are not kept between polls.
        matches.clear();
        sessionLog.report(reported.hasTrack()
                ? SESSION_FORMAT.formatted(lastKind, lastProcess) : "", reported);
        return reported;
    }

    @Override
    public void dispatch(MediaCommand command) {
        MediaKeys.send(command);
    }

    @Override
    public byte[] loadArtwork(MediaSnapshot snapshot) {
        return null;
    }

    @Override
    public void close() {
        matches.clear();
        processNames.clear();
        forget();
        sessionLog.reset();
    }

    /**
     * Always returns true so enumeration continues past every window. A failure is logged and
     * skipped, so an exception never escapes into the native callback.
     */
    private boolean collect(WinDef.HWND window, Pointer argument) {
        try {
            if (!User32.INSTANCE.IsWindowVisible(window)) {
                return true;
            }
            User32.INSTANCE.GetWindowThreadProcessId(window, processId);
            String process = processName(processId.getValue());
            SourceKind kind = kindOf(process);
            if (kind == null) {
                return true;
            }
            int length = User32.INSTANCE.GetWindowText(window, titleBuffer, titleBuffer.length);
            if (length <= 0) {
                return true;
            }
            // Math.min guards the String constructor against a length reported beyond the buffer.
            String title = new String(titleBuffer, 0, Math.min(length, titleBuffer.length));
            MediaSnapshot snapshot = kind == SourceKind.BROWSER
                    ? WindowTitleParser.fromBrowserWindow(title)
                    : WindowTitleParser.fromPlayerWindow(title);
            if (snapshot.hasTrack()) {
                matches.add(new Match(window, kind, process, snapshot));
            }
        } catch (RuntimeException | LinkageError e) {
            EvoLog.warn(LogCategory.MEDIA, WINDOW_FAILURE, e);
        }
        return true;
    }

    /**
     * The window reported last time wins outright, even a paused or browser one, to avoid jumping
     * between sources. Otherwise the order is the first playing player, then the first paused
     * player, then the first browser. For example, a paused player and a browser give the player.
     */
    private Match select() {
        Match sticky = null;
        Match playingPlayer = null;
        Match pausedPlayer = null;
        Match otherBrowser = null;
        for (Match match : matches) {
            if (match.window().equals(lastWindow)) {
                sticky = match;
                // Breaking early is harmless because the sticky match outranks everything
                // collected so far.
                break;
            }
            if (match.kind() == SourceKind.PLAYER) {
                if (match.snapshot().playing()) {
                    if (playingPlayer == null) {
                        playingPlayer = match;
                    }
                } else if (pausedPlayer == null) {
                    pausedPlayer = match;
                }
            } else if (otherBrowser == null) {
                otherBrowser = match;
            }
        }
        if (sticky != null) {
            return sticky;
        }
        if (playingPlayer != null) {
            return playingPlayer;
        }
        if (pausedPlayer != null) {
            return pausedPlayer;
        }
        return otherBrowser;
    }

    /**
     * Keeps reporting the remembered session for up to {@link #HOLD_NANOS} without a match, as long
     * as its window still exists.
     */
    private MediaSnapshot held(long now) {
        // The remembered data is dropped if it is older than HOLD_NANOS or if its window has been
        // destroyed.
        if (lastWindow == null || now - lastSeenNanos > HOLD_NANOS || !User32.INSTANCE.IsWindow(lastWindow)) {
            forget();
            return MediaSnapshot.EMPTY;
        }
        // Calls withPlaying with true for a browser source and false for a player, and 0L as the
        // second argument.
        return lastSnapshot.withPlaying(lastKind == SourceKind.BROWSER, 0L);
    }

    private void forget() {
        lastWindow = null;
        lastKind = null;
        lastProcess = "";
        lastSnapshot = MediaSnapshot.EMPTY;
        lastSeenNanos = 0L;
    }

    private String processName(int pid) {
        String cached = processNames.get(pid);
        if (cached != null) {
            return cached;
        }
        String name = queryProcessName(pid);
        processNames.put(pid, name);
        return name;
    }

    private String queryProcessName(int pid) {
        // If the process can't be opened, for example because access is denied, the handle is
        // null.
        WinNT.HANDLE process = Kernel32.INSTANCE.OpenProcess(Kernel32.PROCESS_QUERY_LIMITED_INFORMATION, false, pid);
        if (process == null) {
            // Access denied; the empty name is cached like any other.
            return "";
        }
        try {
            // Reset before every call because QueryFullProcessImageName treats the length as
            // in-out and overwrites it with the characters written.
            pathLength.setValue(pathBuffer.length);
            if (!Kernel32.INSTANCE.QueryFullProcessImageName(process, QUERY_WIN32_PATH, pathBuffer, pathLength)) {
                return "";
            }
            String path = new String(pathBuffer, 0, Math.min(pathLength.getValue(), pathBuffer.length));
            // Keeps the text after the last backslash, or the whole path if there is none, and
            // lowercases it; "C:\Apps\Spotify.exe" becomes "spotify.exe".
            return path.substring(path.lastIndexOf(PATH_SEPARATOR) + 1).toLowerCase(Locale.ROOT);
        } finally {
            Kernel32.INSTANCE.CloseHandle(process);
        }
    }

    /**
     * Players are checked first; null means the window is ignored.
     */
    private static SourceKind kindOf(String process) {
        if (PLAYER_PROCESSES.contains(process)) {
            return SourceKind.PLAYER;
        }
        if (BROWSER_PROCESSES.contains(process)) {
            return SourceKind.BROWSER;
        }
        return null;
    }
}
