/*
 * Implements the media backend by launching playerctl once per call through ProcessRunner. poll
 * asks for every track field in one formatted metadata line and hands the text to
 * MediaPayloadParser, and dispatch maps each transport command to a playerctl verb. No process
 * outlives a call, so close has nothing to release.
 */
package evo.systems.base.media;

import java.util.List;

/**
 * MPRIS backend that drives {@code playerctl} as a separate process per request.
 */
final class PlayerctlBackend implements MediaBackend {

    private static final String PLAYERCTL = "playerctl";
    private static final String METADATA_COMMAND = "metadata";
    private static final String FORMAT_FLAG = "--format";

    /**
     * The whole track as one tab-separated line. Asking for it in a single process keeps a refresh to
     * one spawn instead of one per field.
     */
    private static final String METADATA_FORMAT =
            "{{status}}\t{{artist}}\t{{title}}\t{{position}}\t{{mpris:length}}\t{{mpris:artUrl}}";

    private static final String COMMAND_NEXT = "next";
    private static final String COMMAND_PREVIOUS = "previous";
    private static final String COMMAND_PLAY_PAUSE = "play-pause";

    private static final long MICROSECONDS_PER_MILLISECOND = 1_000L;

    @Override
    public MediaSnapshot poll() {
        // The factor 1000 lets the parser convert the player's microsecond times to milliseconds;
        // capture yields null when playerctl is absent, fails or times out.
        return MediaPayloadParser.parse(
                ProcessRunner.capture(List.of(PLAYERCTL, METADATA_COMMAND, FORMAT_FLAG, METADATA_FORMAT)),
                MICROSECONDS_PER_MILLISECOND);
    }

    @Override
    public void dispatch(MediaCommand command) {
        ProcessRunner.run(List.of(PLAYERCTL, commandOf(command)));
    }

    @Override
    public byte[] loadArtwork(MediaSnapshot snapshot) {
        return MediaPayloadParser.read(snapshot.artworkKey());
    }

    @Override
    public void close() {
        // Nothing is held open between calls, so there is nothing to close.
    }

    private static String commandOf(MediaCommand command) {
        // A switch expression must cover every MediaCommand constant, so adding one fails
        // compilation until it is mapped here.
        return switch (command) {
            case NEXT -> COMMAND_NEXT;
            case PREVIOUS -> COMMAND_PREVIOUS;
            case PLAY_PAUSE -> COMMAND_PLAY_PAUSE;
        };
    }
}
