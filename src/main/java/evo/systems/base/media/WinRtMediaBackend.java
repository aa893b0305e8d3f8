/*
 * Reports now-playing state and sends transport commands through the system media session manager.
 * tryCreate obtains the manager once, and each later poll re-picks one session, keeps it in
 * activeSession and reads a snapshot from it. dispatch and loadArtwork then use the session and
 * artwork cached by the last poll, so results depend on poll having run first. Every interface
 * pointer fetched here is released in a finally block or handed to a field that close releases.
 */
package evo.systems.base.media;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Guid;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;

import java.util.ArrayList;
import java.util.List;

// Reads and controls media sessions through the Windows.Media.Control WinRT API, calling the
// interfaces by vtable slot through WinRtInterop.
final class WinRtMediaBackend implements MediaBackend {

    /**
     * Name handed to MediaSessionLog so its reports can be told apart from those of other
     * backends.
     */
    private static final String BACKEND_NAME = "winrt";

    // Runtime-class name handed to the activation factory lookup.
    private static final String MANAGER_CLASS = "Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager";

    // IGlobalSystemMediaTransportControlsSessionManagerStatics.
    private static final Guid.GUID IID_MANAGER_STATICS =
            new Guid.GUID("{2050C4EE-11A0-57DE-AED7-C97C70338245}");

    // IInspectable occupies the first six slots of every WinRT interface.
    private static final int STATICS_REQUEST_ASYNC = 6;

    /**
     * Manager slots: GetCurrentSession is the fallback when no listed session is picked, and
     * GetSessions returns the vector that selectSession ranks.
     */
    private static final int MANAGER_GET_CURRENT_SESSION = 6;
    private static final int MANAGER_GET_SESSIONS = 7;

    /**
     * Session slot indices; the gaps between them are slots this class never calls.
     */
    private static final int SESSION_SOURCE_APP = 6;
    private static final int SESSION_MEDIA_PROPERTIES_ASYNC = 7;
    private static final int SESSION_TIMELINE = 8;
    private static final int SESSION_PLAYBACK_INFO = 9;
    private static final int SESSION_PLAY_ASYNC = 10;
    private static final int SESSION_PAUSE_ASYNC = 11;
    private static final int SESSION_SKIP_NEXT_ASYNC = 16;
    private static final int SESSION_SKIP_PREVIOUS_ASYNC = 17;
    private static final int SESSION_TOGGLE_PLAY_PAUSE_ASYNC = 20;

    /**
     * Media property and timeline slots are read only inside readSnapshot and readThumbnail.
     */
    private static final int PROPERTIES_TITLE = 6;
    private static final int PROPERTIES_ARTIST = 9;
    private static final int PROPERTIES_THUMBNAIL = 15;

    private static final int TIMELINE_START = 6;
    private static final int TIMELINE_END = 7;
    private static final int TIMELINE_POSITION = 10;

    private static final int PLAYBACK_INFO_CONTROLS = 6;
    private static final int PLAYBACK_INFO_STATUS = 7;

    /**
     * Each of these slots returns one IsEnabled flag, and commandFor checks it before choosing a
     * command slot.
     */
    private static final int CONTROLS_PLAY_ENABLED = 6;
    private static final int CONTROLS_PAUSE_ENABLED = 7;
    private static final int CONTROLS_NEXT_ENABLED = 12;
    private static final int CONTROLS_PREVIOUS_ENABLED = 13;
    private static final int CONTROLS_TOGGLE_ENABLED = 16;

    private static final int STREAM_REFERENCE_OPEN_READ_ASYNC = 6;

    // GlobalSystemMediaTransportControlsSessionPlaybackStatus.
    private static final int STATUS_PLAYING = 4;
    private static final int STATUS_UNKNOWN = -1;

    /** Sentinel from {@link #commandFor}: {@link #dispatch} sends nothing. */
    private static final int NO_COMMAND = -1;

    /**
     * Timeline values are counted in 100-nanosecond ticks, so 10,000 ticks make one millisecond;
     * 2,400,000,000 ticks convert to 240,000 ms.
     */
    private static final long TICKS_PER_MILLI = 10_000;
    /**
     * The manager request gets the longest wait because nothing works without it; per-poll and
     * per-command waits are kept short.
     */
    private static final long MANAGER_TIMEOUT_MILLIS = 10_000;
    private static final long PROPERTIES_TIMEOUT_MILLIS = 2_000;
    private static final long COMMAND_TIMEOUT_MILLIS = 2_000;
    private static final long THUMBNAIL_TIMEOUT_MILLIS = 2_000;
    // Upper bound for one thumbnail read.
    private static final int MAX_ARTWORK_BYTES = 4 * 1024 * 1024;
    // Thumbnail reads tried per track before giving up on it.
    private static final int MAX_ARTWORK_ATTEMPTS = 5;

    // Observability format: `src` is the source app user model id, `n` the live session count.
    private static final String SESSION_FORMAT = "src=%s n=%d";

    private static final String UNAVAILABLE =
            "winrt media backend unavailable, falling back to powershell";
    private static final String ARTWORK_FAILURE = "winrt media artwork read failed";
    /**
     * The {} placeholder receives the MediaCommand; after this warning, dispatch falls back to
     * sending the media key.
     */
    private static final String COMMAND_FAILURE = "winrt media command {} failed, sending media key";

    /**
     * Labels passed to every WinRtInterop call together with its slot, naming which call a failure
     * came from.
     */
    private static final String OPERATION_REQUEST = "SessionManager.RequestAsync";
    private static final String OPERATION_CURRENT_SESSION = "SessionManager.GetCurrentSession";
    private static final String OPERATION_SESSIONS = "SessionManager.GetSessions";
    private static final String OPERATION_SOURCE = "Session.SourceAppUserModelId";
    private static final String OPERATION_PROPERTIES = "Session.TryGetMediaPropertiesAsync";
    private static final String OPERATION_TIMELINE = "Session.GetTimelineProperties";
    private static final String OPERATION_PLAYBACK_INFO = "Session.GetPlaybackInfo";
    private static final String OPERATION_COMMAND = "Session.Try";
    private static final String OPERATION_TITLE = "MediaProperties.Title";
    private static final String OPERATION_ARTIST = "MediaProperties.Artist";
    private static final String OPERATION_THUMBNAIL = "MediaProperties.Thumbnail";
    private static final String OPERATION_OPEN_THUMBNAIL = "Thumbnail.OpenReadAsync";
    private static final String OPERATION_TIME = "TimelineProperties.Time";
    private static final String OPERATION_STATUS = "PlaybackInfo.PlaybackStatus";
    private static final String OPERATION_CONTROLS = "PlaybackInfo.Controls";
    private static final String OPERATION_CONTROL_FLAG = "PlaybackControls.IsEnabled";

    /**
     * Returns null instead of throwing whenever the manager can't be obtained, including a
     * timed-out request or a missing native library (LinkageError). The operation and statics
     * pointers are always released; only the awaited manager pointer survives, and the new backend
     * takes ownership of it.
     */
    static MediaBackend tryCreate() {
        try {
            WinRtInterop.initializeThread();
            Pointer statics = WinRtInterop.activationFactory(MANAGER_CLASS, IID_MANAGER_STATICS);
            try {
                Pointer operation = WinRtInterop.getObject(statics, STATICS_REQUEST_ASYNC, OPERATION_REQUEST);
                try {
                    Pointer manager = WinRtInterop.awaitObject(operation, MANAGER_TIMEOUT_MILLIS, OPERATION_REQUEST);
                    if (manager == null) {
                        EvoLog.warn(LogCategory.MEDIA, UNAVAILABLE);
                        return null;
                    }
                    return new WinRtMediaBackend(manager);
                } finally {
                    WinRtInterop.release(operation);
                }
            } finally {
                WinRtInterop.release(statics);
            }
        } catch (RuntimeException | LinkageError e) {
            EvoLog.warn(LogCategory.MEDIA, UNAVAILABLE, e);
            return null;
        }
    }

    /**
     * manager and activeSession are owned by this instance and released by close or
     * replaceActiveSession.
     */
    private final MediaSessionLog sessionLog = new MediaSessionLog(BACKEND_NAME);
    private Pointer manager;
    // The session every query reads and every command sends to.
    private Pointer activeSession;
    // Source app id of the active session; preferred when the next session is picked.
    private String lastSource = "";
    /**
     * Track key of the thumbnail being fetched and how many reads were spent on it; both reset
     * when the track changes.
     */
    private String artworkTrackKey = "";
    private int artworkAttempts;
    /**
     * Volatile so that loadArtwork sees the Artwork most recently published by refreshArtwork,
     * even from another thread.
     */
    private volatile Artwork artwork;

    private WinRtMediaBackend(Pointer manager) {
        this.manager = manager;
    }

    @Override
    public synchronized MediaSnapshot poll() {
        // manager is null only after close, so a closed backend keeps returning EMPTY without
        // touching WinRT.
        if (manager == null) {
            return MediaSnapshot.EMPTY;
        }
        // Session selection runs on every poll, so a newly started or newly playing source is
        // picked up on the next poll.
        int tracked = selectSession();
        if (activeSession == null) {
            sessionLog.report("", MediaSnapshot.EMPTY);
            return MediaSnapshot.EMPTY;
        }
        MediaSnapshot snapshot = readSnapshot(activeSession);
        sessionLog.report(SESSION_FORMAT.formatted(lastSource, tracked), snapshot);
        return snapshot;
    }

    @Override
    public synchronized void dispatch(MediaCommand command) {
        // Copied once so that a concurrent close can't null the field between the check and its
        // use.
        Pointer session = activeSession;
        if (session == null) {
            MediaKeys.send(command);
            return;
        }
        try {
            int control = commandFor(session, command);
            // A disabled control sends nothing at all, neither a WinRT call nor a media key.
            if (control == NO_COMMAND) {
                // The source has this control disabled; nothing is sent.
                return;
            }
            Pointer operation = WinRtInterop.getObject(session, control, OPERATION_COMMAND);
            try {
                WinRtInterop.awaitCompletion(operation, COMMAND_TIMEOUT_MILLIS, OPERATION_COMMAND);
            } finally {
                WinRtInterop.release(operation);
            }
        } catch (RuntimeException e) {
            EvoLog.warn(LogCategory.MEDIA, COMMAND_FAILURE, command, e);
            MediaKeys.send(command);
        }
    }

    @Override
    public byte[] loadArtwork(MediaSnapshot snapshot) {
        Artwork cached = artwork;
        // Bytes are returned only for the track they were read for; a snapshot for any other track
        // gets null.
        if (cached != null && cached.trackKey().equals(snapshot.trackKey())) {
            return cached.data();
        }
        return null;
    }

    @Override
    public synchronized void close() {
        // The fields are cleared before the release calls so that later polls see a closed
        // backend.
        Pointer session = activeSession;
        activeSession = null;
        Pointer released = manager;
        manager = null;
        artwork = null;
        sessionLog.reset();
        WinRtInterop.release(session);
        WinRtInterop.release(released);
    }

    /**
     * Picks the session to follow: the last source if it is playing, else the first playing
     * session, else the last source; falls back to the manager's current session when none of
     * these exists. Sessions not picked are released.
     *
     * @return the number of live sessions, for the session log.
     */
    private int selectSession() {
        // Worked cases, with lastSource A: if A is paused and B is playing, B is picked. If A is
        // playing, A is picked. If nothing is playing, A is picked. If nothing is playing and A is
        // absent, picked stays null and the manager's current session is used.
        List<Candidate> candidates = listSessions();
        Candidate remembered = null;
        Candidate firstPlaying = null;
        for (Candidate candidate : candidates) {
            // Only the first session with the remembered source counts, in vector order.
            if (remembered == null && candidate.source().equals(lastSource)) {
                remembered = candidate;
            }
            if (firstPlaying == null && candidate.playing()) {
                firstPlaying = candidate;
            }
        }
        Candidate picked;
        if (remembered != null && remembered.playing()) {
            picked = remembered;
        } else if (firstPlaying != null) {
            picked = firstPlaying;
        } else {
            picked = remembered;
        }
        Pointer chosen = picked != null ? picked.session() : null;
        // Every candidate except the picked one is released here; the picked pointer moves into
        // activeSession without being released.
        for (Candidate candidate : candidates) {
            if (candidate != picked) {
                WinRtInterop.release(candidate.session());
            }
        }
        if (chosen == null) {
            chosen = WinRtInterop.getObject(manager, MANAGER_GET_CURRENT_SESSION, OPERATION_CURRENT_SESSION);
        }
        replaceActiveSession(chosen);
        if (chosen != null) {
            // lastSource changes only when some session was chosen; if neither a candidate nor the
            // current session exists, the previous value is kept.
            lastSource = picked != null
                    ? picked.source()
                    : WinRtInterop.getString(chosen, SESSION_SOURCE_APP, OPERATION_SOURCE);
        }
        // The count covers only listed candidates, so it can be 0 while the current-session
        // fallback is active.
        return candidates.size();
    }

    private List<Candidate> listSessions() {
        // A null vector means no list, which leaves the decision to the current-session fallback
        // in selectSession.
        Pointer vector = WinRtInterop.getObject(manager, MANAGER_GET_SESSIONS, OPERATION_SESSIONS);
        if (vector == null) {
            return List.of();
        }
        List<Candidate> candidates = new ArrayList<>();
        try {
            int count = WinRtInterop.vectorSize(vector);
            for (int index = 0; index < count; index++) {
                Pointer session = WinRtInterop.vectorAt(vector, index);
                if (session != null) {
                    try {
                        String source = WinRtInterop.getString(session, SESSION_SOURCE_APP, OPERATION_SOURCE);
                        // The candidate takes over the session pointer; the playing flag is read
                        // here once and reused by selectSession.
                        candidates.add(new Candidate(session, source, playbackStatus(session) == STATUS_PLAYING));
                    } catch (RuntimeException e) {
                        // The failing session is not yet in candidates, so it must be released
                        // here before the outer handler releases the others.
                        WinRtInterop.release(session);
                        throw e;
                    }
                }
            }
        } catch (RuntimeException e) {
            for (Candidate candidate : candidates) {
                WinRtInterop.release(candidate.session());
            }
            throw e;
        } finally {
            // The vector is always released, but the session pointers taken from it stay alive in
            // the returned candidates.
            WinRtInterop.release(vector);
        }
        return candidates;
    }

    private void replaceActiveSession(Pointer next) {
        // The field is switched before the old pointer is released, so it never holds a released
        // object.
        Pointer old = activeSession;
        activeSession = next;
        WinRtInterop.release(old);
    }

    // Assembles one snapshot from the session's playback status, timeline and media properties;
    // the artwork key is only set once the thumbnail for this track has been read.
    private MediaSnapshot readSnapshot(Pointer session) {
        boolean playing = playbackStatus(session) == STATUS_PLAYING;
        long positionMillis = 0L;
        long durationMillis = 0L;
        Pointer timeline = WinRtInterop.getObject(session, SESSION_TIMELINE, OPERATION_TIMELINE);
        if (timeline != null) {
            try {
                long start = WinRtInterop.getLong(timeline, TIMELINE_START, OPERATION_TIME);
                long end = WinRtInterop.getLong(timeline, TIMELINE_END, OPERATION_TIME);
                long position = WinRtInterop.getLong(timeline, TIMELINE_POSITION, OPERATION_TIME);
                // The position is divided as it is, while the duration is end minus start; for
                // example start 0 and end 1,800,000,000 ticks give 180,000 ms.
                positionMillis = position / TICKS_PER_MILLI;
                durationMillis = (end - start) / TICKS_PER_MILLI;
            } finally {
                WinRtInterop.release(timeline);
            }
        }
        Pointer operation = WinRtInterop.getObject(session, SESSION_MEDIA_PROPERTIES_ASYNC, OPERATION_PROPERTIES);
        Pointer properties;
        try {
            // If the properties don't arrive within the timeout, the result is null and this poll
            // reports EMPTY even while the session is playing.
            properties = WinRtInterop.awaitObject(operation, PROPERTIES_TIMEOUT_MILLIS, OPERATION_PROPERTIES);
        } finally {
            WinRtInterop.release(operation);
        }
        if (properties == null) {
            return MediaSnapshot.EMPTY;
        }
        try {
            String title = WinRtInterop.getString(properties, PROPERTIES_TITLE, OPERATION_TITLE);
            String artists = WinRtInterop.getString(properties, PROPERTIES_ARTIST, OPERATION_ARTIST);
            // This first snapshot has no artwork key; it exists only to obtain hasTrack and the
            // trackKey for this track.
            MediaSnapshot unkeyed = MediaSnapshot.of(artists, title, playing, positionMillis, durationMillis, "");
            if (!unkeyed.hasTrack()) {
                return unkeyed;
            }
            String trackKey = unkeyed.trackKey();
            // properties is still held here because the thumbnail is read from it; it is released
            // only in the finally below.
            refreshArtwork(properties, trackKey);
            Artwork current = artwork;
            // The key is set only if Artwork for this exact track is cached, so loadArtwork
            // returns bytes for every keyed snapshot.
            return MediaSnapshot.of(artists, title, playing, positionMillis, durationMillis,
                    current != null && current.trackKey().equals(trackKey) ? trackKey : "");
        } finally {
            WinRtInterop.release(properties);
        }
    }

    private void refreshArtwork(Pointer properties, String trackKey) {
        if (!trackKey.equals(artworkTrackKey)) {
            artworkTrackKey = trackKey;
            artworkAttempts = 0;
            artwork = null;
        }
        // At most one read per poll and five per track. For example, if five polls in a row fail,
        // no further read happens until the track key changes.
        if (artwork != null || artworkAttempts >= MAX_ARTWORK_ATTEMPTS) {
            return;
        }
        // Counted before the read, so null, empty and failed reads all use up an attempt.
        artworkAttempts++;
        try {
            byte[] bytes = readThumbnail(properties);
            if (bytes != null && bytes.length > 0) {
                artwork = new Artwork(trackKey, bytes);
            }
        } catch (RuntimeException e) {
            // Only the exception message is logged, at debug level, because a failure can repeat
            // on up to five polls per track.
            EvoLog.debug(LogCategory.MEDIA, ARTWORK_FAILURE, e.getMessage());
        }
    }

    /**
     * Returns null if there is no thumbnail or the stream doesn't open within the timeout; the
     * read is capped at MAX_ARTWORK_BYTES. Stream, operation and thumbnail are released in the
     * reverse order of acquisition.
     */
    private static byte[] readThumbnail(Pointer properties) {
        Pointer thumbnail = WinRtInterop.getObject(properties, PROPERTIES_THUMBNAIL, OPERATION_THUMBNAIL);
        if (thumbnail == null) {
            return null;
        }
        try {
            Pointer operation = WinRtInterop.getObject(thumbnail, STREAM_REFERENCE_OPEN_READ_ASYNC,
                    OPERATION_OPEN_THUMBNAIL);
            try {
                Pointer stream = WinRtInterop.awaitObject(operation, THUMBNAIL_TIMEOUT_MILLIS,
                        OPERATION_OPEN_THUMBNAIL);
                if (stream == null) {
                    return null;
                }
                try {
                    return WinRtInterop.readStream(stream, MAX_ARTWORK_BYTES);
                } finally {
                    WinRtInterop.release(stream);
                }
            } finally {
                WinRtInterop.release(operation);
            }
        } finally {
            WinRtInterop.release(thumbnail);
        }
    }

    /**
     * STATUS_UNKNOWN never equals STATUS_PLAYING, so a session without playback info counts as not
     * playing.
     */
    private static int playbackStatus(Pointer session) {
        Pointer info = WinRtInterop.getObject(session, SESSION_PLAYBACK_INFO, OPERATION_PLAYBACK_INFO);
        if (info == null) {
            return STATUS_UNKNOWN;
        }
        try {
            return WinRtInterop.getInt(info, PLAYBACK_INFO_STATUS, OPERATION_STATUS);
        } finally {
            WinRtInterop.release(info);
        }
    }

    /**
     * Resolves a command against the session's own playback controls rather than blindly invoking
     * the toggle slot; returns {@link #NO_COMMAND} when the matching control is disabled.
     */
    private static int commandFor(Pointer session, MediaCommand command) {
        Pointer info = WinRtInterop.getObject(session, SESSION_PLAYBACK_INFO, OPERATION_PLAYBACK_INFO);
        if (info == null) {
            return defaultCommand(command);
        }
        try {
            boolean playing = WinRtInterop.getInt(info, PLAYBACK_INFO_STATUS, OPERATION_STATUS)
                    == STATUS_PLAYING;
            // Status is read before controls because playPauseCommand needs it when the toggle
            // control is disabled.
            Pointer controls = WinRtInterop.getObject(info, PLAYBACK_INFO_CONTROLS, OPERATION_CONTROLS);
            if (controls == null) {
                return defaultCommand(command);
            }
            try {
                return switch (command) {
                    case NEXT -> enabled(controls, CONTROLS_NEXT_ENABLED) ? SESSION_SKIP_NEXT_ASYNC : NO_COMMAND;
                    case PREVIOUS -> enabled(controls, CONTROLS_PREVIOUS_ENABLED) ? SESSION_SKIP_PREVIOUS_ASYNC : NO_COMMAND;
                    case PLAY_PAUSE -> playPauseCommand(controls, playing);
                };
            } finally {
                WinRtInterop.release(controls);
            }
        } finally {
            WinRtInterop.release(info);
        }
    }

    /**
     * The toggle is preferred. Otherwise the command follows the current state: a playing session
     * needs pause enabled and a stopped one needs play enabled. For example, if the session is
     * playing and both toggle and pause are disabled, the result is NO_COMMAND.
     */
    private static int playPauseCommand(Pointer controls, boolean playing) {
        if (enabled(controls, CONTROLS_TOGGLE_ENABLED)) {
            return SESSION_TOGGLE_PLAY_PAUSE_ASYNC;
        }
        if (playing) {
            return enabled(controls, CONTROLS_PAUSE_ENABLED) ? SESSION_PAUSE_ASYNC : NO_COMMAND;
        }
        return enabled(controls, CONTROLS_PLAY_ENABLED) ? SESSION_PLAY_ASYNC : NO_COMMAND;
    }

    /** Used only when the source reports no controls at all, so there is nothing to ask about. */
    private static int defaultCommand(MediaCommand command) {
        return switch (command) {
            case NEXT -> SESSION_SKIP_NEXT_ASYNC;
            case PREVIOUS -> SESSION_SKIP_PREVIOUS_ASYNC;
            case PLAY_PAUSE -> SESSION_TOGGLE_PLAY_PAUSE_ASYNC;
        };
    }

    private static boolean enabled(Pointer controls, int slot) {
        return WinRtInterop.getBoolean(controls, slot, OPERATION_CONTROL_FLAG);
    }

    /**
     * session is an owned pointer; selectSession either moves it into activeSession or releases
     * it.
     */
    private record Candidate(Pointer session, String source, boolean playing) {
    }

    /**
     * trackKey ties the bytes to one track, which is how loadArtwork and readSnapshot decide
     * whether they still apply.
     */
    private record Artwork(String trackKey, byte[] data) {
    }
}
