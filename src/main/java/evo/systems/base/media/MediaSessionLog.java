/*
 * Logs a debug line only when the session label, track text or timeline flag changes for one
 * backend. Each report builds a summary string and compares it with the last one logged, so
 * repeated polls of an unchanged track, including position ticks, print nothing. reset forces the
 * next report to log.
 */
package evo.systems.base.media;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;

/**
 * Logs media session changes for one backend: the summary line says which session is reporting and what is playing.
 * Dedup is on the summary, so a position tick does not print a line.
 */
final class MediaSessionLog {

    private static final String SESSION_CHANGED = "{} media session {}";
    private static final String NO_SESSION = "none";
    private static final String TRACK_SEPARATOR = " - ";
    private static final String TRACK_LABEL = " track ";
    private static final String NO_TIMELINE_LABEL = " (no timeline)";

    private final String backendName;
    /**
     * Never equal to a built summary, because every summary contains the track label, so after
     * construction or reset the next report always logs.
     */
    private String lastState = "";

    MediaSessionLog(String backendName) {
        this.backendName = backendName;
    }

    void report(String session, MediaSnapshot snapshot) {
        // A null or blank session is logged as "none".
        String sessionLabel = session == null || session.isBlank() ? NO_SESSION : session.trim();
        String trackLabel = snapshot.hasTrack()
                ? snapshot.artist() + TRACK_SEPARATOR + snapshot.title()
                : NO_SESSION;
        String timelineNote = snapshot.hasTrack() && !snapshot.hasProgress() ? NO_TIMELINE_LABEL : "";
        // Example: session "player", artist "A" and title "B" without a timeline give "player
        // track A - B (no timeline)".
        String state = sessionLabel + TRACK_LABEL + trackLabel + timelineNote;
        if (state.equals(lastState)) {
            return;
        }
        lastState = state;
        EvoLog.debug(LogCategory.MEDIA, SESSION_CHANGED, backendName, state);
    }

    void reset() {
        lastState = "";
    }
}
