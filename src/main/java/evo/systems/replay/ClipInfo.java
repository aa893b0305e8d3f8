package evo.systems.replay;

import java.nio.file.Path;

/**
 * What a clip is, short of opening it.
 *
 * <p>Usually read from a few bytes of the header, so a library of clips costs
 * little until one is actually played.
 *
 * <p>{@code sizeBytes} is what the clip costs the disk — culling sums this,
 * because the archive is capped in bytes and not in seconds.
 */
public record ClipInfo(
        Path path,
        String name,
        int width,
        int height,
        int framesPerSecond,
        long createdEpochMillis,
        int frameCount,
        long durationMillis,
        long sizeBytes,
        boolean hasAudio) {}
