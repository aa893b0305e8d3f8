/*
 * One recognized segment: its running sequence number, the track it was heard during, its real
 * time bounds in System.nanoTime units and its text.
 */
package evo.systems.base.media.whisper;

public record TranscriptLine(long sequence, String trackKey, long startNanos, long endNanos, String text) {
}
