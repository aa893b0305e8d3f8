/*
 * An encoded frame payload paired with its capture timestamp.
 */
package evo.systems.replay;

public record EncodedFrame(long timestampMillis, byte[] payload) {
}
