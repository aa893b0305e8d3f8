/*
 * Writes and reads a binary clip file made of a fixed 52-byte header followed by back-to-back
 * records, each with a 14-byte record header and a payload. Writer lays down a provisional header
 * with a frame count of -1, appends video and audio records in call order while tracking counts
 * and the first and last video timestamps, and on close patches the statistics fields in place.
 * Reader checks the magic and version, then scans every record into parallel offset, length and
 * timestamp arrays, so later lookups never rescan the file. readMeta trusts a patched header and
 * falls back to a full Reader scan only when the count is still -1.
 */
package evo.systems.replay;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;

/**
 * The {@code .evoclip} container — a header, then a stream of variable-length
 * records.
 *
 * <pre>
 *   +-------------------------------------------------------+
 *   | header                                   52 bytes     |
 *   +-------------------------------------------------------+
 *   | record 0   kind, channel, timestamp, length, bytes... |
 *   | record 1   ...                                        |
 *   | ...                                                   |
 *   +-------------------------------------------------------+
 * </pre>
 *
 * <p>Video and audio share one record stream, in the order they were appended.
 * The kind bytes keep the two apart.
 *
 * <p>The header is written when the clip opens, with unknown counts, and rewritten
 * once the writer is closed. That means a clip's header is <em>not</em>
 * complete until it is closed — and an unclosed file can still be read by
 * {@link Reader} walking the record stream instead of trusting the header.
 *
 * <p>Whether a clip carries audio is not a flag you ask for; it is whether an
 * audio record was ever written.
 *
 * <p>{@link Reader} walks the whole file once at open time and builds an in-memory
 * index of every frame: its timestamp, where its bytes live, and how long they are.
 * After that, seeking is a binary search and reading a frame is one positional read.
 */
public final class ClipFormat {

    public static final String EXTENSION = ".evoclip";

    private static final long MAGIC = 0x45564F434C495032L;   // "EVOCLIP2"
    private static final int VERSION = 2;
    /**
     * Header layout in order: magic (8), version (4), width (4), height (4), fps (4), created
     * millis (8), frame count (4), duration (8), then two 4-byte fields that readMeta reads as
     * sample rate and audio channels; 8+4+4+4+4+8+4+8+4+4 = 52.
     */
    private static final int HEADER_BYTES = 52;
    /**
     * Record header: kind byte, channel byte, 8-byte timestamp, 4-byte payload length, so 1+1+8+4
     * = 14.
     */
    private static final int RECORD_HEADER_BYTES = 14;
    /**
     * Byte offset of the frame count, after magic, version, width, height, fps and created time
     * (8+4+4+4+4+8 = 32); close rewrites everything from here to the end of the header.
     */
    private static final int FRAME_COUNT_OFFSET = 32;

    /* numbered, not named — a record's kind leaves the file as a byte, so it must
     * mean the same thing to everything that ever reads a clip. */
    private static final int KIND_VIDEO = 0;
    private static final int KIND_AUDIO = 1;

    /** A header that was never rewritten — the clip was not closed. */
    private static final int UNKNOWN_FRAME_COUNT = -1;

    /**
     * Sentinel meaning no video frame has been appended yet, so the first append can tell it must
     * record the start timestamp.
     */
    private static final long NO_TIMESTAMP = Long.MIN_VALUE;
    /**
     * Both index sets start at 256 slots and double when full, so indexing n frames costs about
     * log2(n/256) array copies.
     */
    private static final int INITIAL_INDEX_CAPACITY = 256;
    private static final int GROWTH_FACTOR = 2;
    private static final long EMPTY_DURATION = 0L;

    /* error messages */
    private static final String BAD_MAGIC = "not an evolution clip: ";
    private static final String BAD_VERSION = "unsupported clip version: ";
    private static final String TRUNCATED = "clip frame table is truncated: ";

    private ClipFormat() {}

    public static final class Writer implements AutoCloseable {

        private final Path path;
        private final FileChannel channel;
        /**
         * Reused for every record and cleared before each write, so a Writer must not be shared
         * between threads.
         */
        private final ByteBuffer recordHeader = ByteBuffer.allocate(RECORD_HEADER_BYTES);
        private final long createdEpochMillis;
        private final int width;
        private final int height;
        private final int framesPerSecond;

        private int frameCount;
        private int audioChunks;
        private long firstTimestamp = NO_TIMESTAMP;
        /**
         * Only video frames update these two fields; audio timestamps never affect the stored
         * duration.
         */
        private long lastTimestamp;

        public Writer(Path path, int width, int height, int framesPerSecond, long createdEpochMillis)
                throws IOException {
            this.path = path;
            this.width = width;
            this.height = height;
            this.framesPerSecond = framesPerSecond;
            this.createdEpochMillis = createdEpochMillis;

            // Creates any missing parent directories so a fresh archive folder needs no separate
            // setup step.
            Files.createDirectories(path.getParent());
            this.channel = FileChannel.open(path,
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);

            // The placeholder count of -1 is what readMeta uses to detect a clip that was never
            // closed; the duration is written as 0 until close.
            writeHeader(UNKNOWN_FRAME_COUNT, EMPTY_DURATION);
        }

        public Path path() {
            return path;
        }

        public int frameCount() {
            return frameCount;
        }

        public int width() {
            return width;
        }

        public int height() {
            return height;
        }

        public void append(EncodedFrame frame) throws IOException {
            if (firstTimestamp == NO_TIMESTAMP) {
                firstTimestamp = frame.timestampMillis();
            }
            lastTimestamp = frame.timestampMillis();
            // Video records always carry channel 0; only audio records use the channel byte.
            write(KIND_VIDEO, 0, frame.timestampMillis(), frame.payload());
            frameCount++;
        }

        public void appendAudio(AudioChunk chunk) throws IOException {
            write(KIND_AUDIO, chunk.channel(), chunk.timestampMillis(), chunk.samples());
            audioChunks++;
        }

        public void appendAll(List<EncodedFrame> frames) throws IOException {
            for (EncodedFrame frame : frames) {
                append(frame);
            }
        }

        public void appendAllAudio(List<AudioChunk> chunks) throws IOException {
            for (AudioChunk chunk : chunks) {
                appendAudio(chunk);
            }
        }

        /** Rewrites the frame count, duration and audio fields of the header and closes the file. */
        @Override
        public void close() throws IOException {
            try {
                channel.position(FRAME_COUNT_OFFSET);
                // A 20-byte buffer covering frame count (4), duration (8) and the two trailing
                // 4-byte fields, exactly filling the header from offset 32 to 52.
                ByteBuffer stats = ByteBuffer.allocate(HEADER_BYTES - FRAME_COUNT_OFFSET);
                stats.putInt(frameCount);
                stats.putLong(durationMillis());
                // Both trailing fields are written as zero when no audio chunk was appended, which
                // readMeta turns into hasAudio false.
                stats.putInt(audioChunks > 0 ? AudioCapture.SAMPLE_RATE : 0);
                stats.putInt(audioChunks > 0 ? AudioCapture.CHANNELS : 0);
                stats.flip();
                while (stats.hasRemaining()) {
                    channel.write(stats);
                }
            } finally {
                // Runs even if patching the header fails, so the file handle is never leaked; the
                // header then keeps its -1 count and readers fall back to scanning.
                channel.close();
            }
        }

        private void write(int kind, int audioChannel, long timestampMillis, byte[] payload)
                throws IOException {
            // clear resets the reused buffer so the previous record's bytes and position do not
            // leak into this one.
            recordHeader.clear();
            recordHeader.put((byte) kind);
            // The channel is narrowed to one byte, so only its low 8 bits are stored.
            recordHeader.put((byte) audioChannel);
            recordHeader.putLong(timestampMillis);
            // The stored length is what lets Reader skip straight to the next record without
            // parsing the payload.
            recordHeader.putInt(payload.length);
            recordHeader.flip();
            while (recordHeader.hasRemaining()) {
                channel.write(recordHeader);
            }

            ByteBuffer data = ByteBuffer.wrap(payload);
            while (data.hasRemaining()) {
                channel.write(data);
            }
        }

        private long durationMillis() {
            // Difference between the last and first video timestamps; for frames at 1000, 1033 and
            // 1066 this gives 66, and with no frames it is 0.
            return frameCount == 0 ? EMPTY_DURATION : lastTimestamp - firstTimestamp;
        }

        private void writeHeader(int storedFrameCount, long durationMillis) throws IOException {
            ByteBuffer header = ByteBuffer.allocate(HEADER_BYTES);
            header.putLong(MAGIC);
            header.putInt(VERSION);
            header.putInt(width);
            header.putInt(height);
            header.putInt(framesPerSecond);
            header.putLong(createdEpochMillis);
            header.putInt(storedFrameCount);
            header.putLong(durationMillis);
            // Audio fields start at zero and are set only by close.
            header.putInt(0);
            header.putInt(0);
            header.flip();
            while (header.hasRemaining()) {
                channel.write(header);
            }
        }
    }

    /**
     * Opens a clip, indexes it, and then serves arbitrary frames out of it.
     * Holds the file open for as long as it is alive.
     */
    public static final class Reader implements AutoCloseable {

        private final Path path;
        private final FileChannel channel;
        private final int width;
        private final int height;
        private final int framesPerSecond;
        private final long createdEpochMillis;
        private final long sizeBytes;

        /**
         * Parallel arrays indexed by frame number: timestamps[i], offsets[i] and lengths[i]
         * describe frame i, and only the first frameCount entries are meaningful.
         */
        private long[] timestamps = new long[INITIAL_INDEX_CAPACITY];
        private long[] offsets = new long[INITIAL_INDEX_CAPACITY];
        private int[] lengths = new int[INITIAL_INDEX_CAPACITY];
        private int frameCount;

        /**
         * The same parallel-array layout for audio chunks, with the channel byte kept as well.
         */
        private long[] audioTimestamps = new long[INITIAL_INDEX_CAPACITY];
        private long[] audioOffsets = new long[INITIAL_INDEX_CAPACITY];
        private int[] audioLengths = new int[INITIAL_INDEX_CAPACITY];
        private int[] audioChannels = new int[INITIAL_INDEX_CAPACITY];
        private int audioCount;

        public Reader(Path path) throws IOException {
            this.path = path;
            this.channel = FileChannel.open(path, StandardOpenOption.READ);
            try {
                // Reading all 52 bytes up front means a file shorter than the header fails here
                // with the truncation message.
                ByteBuffer header = read(0, HEADER_BYTES);
                if (header.getLong() != MAGIC) {
                    throw new IOException(BAD_MAGIC + path.getFileName());
                }
                int version = header.getInt();
                if (version != VERSION) {
                    throw new IOException(BAD_VERSION + version);
                }
                this.width = header.getInt();
                this.height = header.getInt();
                this.framesPerSecond = header.getInt();
                this.createdEpochMillis = header.getLong();
                // The file's size on disk when opened, reported later through meta.
                this.sizeBytes = channel.size();
                // The header's frame count and duration are never read here; everything the Reader
                // reports comes from scanning the records.
                buildIndex();
            } catch (IOException e) {
                // Closes the channel before rethrowing, since a constructor that throws leaves no
                // object for the caller to close.
                channel.close();
                throw e;
            }
        }

        public Path path() {
            return path;
        }

        public int width() {
            return width;
        }

        public int height() {
            return height;
        }

        public int framesPerSecond() {
            return framesPerSecond;
        }

        public int frameCount() {
            return frameCount;
        }

        public long timestamp(int index) {
            return timestamps[index];
        }

        public long durationMillis() {
            // Derived from the indexed timestamps rather than the header, so it works for clips
            // that were never closed.
            return frameCount == 0 ? EMPTY_DURATION : timestamps[frameCount - 1] - timestamps[0];
        }

        /** Milliseconds from the start of the clip to the frame at {@code index}. */
        public long positionMillis(int index) {
            return frameCount == 0 ? EMPTY_DURATION : timestamps[index] - timestamps[0];
        }

        public int audioChunkCount() {
            return audioCount;
        }

        public boolean hasAudio() {
            return audioCount > 0;
        }

        public long audioTimestamp(int index) {
            return audioTimestamps[index];
        }

        public int audioByteLength(int index) {
            return audioLengths[index];
        }

        /** The raw bytes of one audio chunk, in a newly allocated array. */
        public byte[] audioChunk(int index) throws IOException {
            // Seeks directly to the indexed offset; the index must be below audioChunkCount or the
            // array lookup throws.
            return read(audioOffsets[index], audioLengths[index]).array();
        }

        /**
         * The index of the first frame at or after {@code positionMillis} measured from
         * the start of the clip, or of the last frame if none is.
         */
        public int indexAtMillis(long positionMillis) {
            // An empty clip has no timestamps to search, so 0 is returned even though frame(0)
            // would then fail.
            if (frameCount == 0) {
                return 0;
            }
            // Positions are relative to the first frame, so the search target is absolute: for
            // timestamps 1000, 1033, 1066 and position 40 the target is 1040.
            long target = timestamps[0] + positionMillis;
            int low = 0;
            int high = frameCount - 1;
            // Lower-bound binary search that assumes timestamps never decrease; with target 1040,
            // mid 1 holds 1033 < 1040 so low becomes 2 and the loop ends.
            while (low < high) {
                int mid = (low + high) >>> 1;
                if (timestamps[mid] < target) {
                    low = mid + 1;
                } else {
                    high = mid;
                }
            }
            // Because high starts at the last index, a position past the end yields the last frame
            // rather than frameCount.
            return low;
        }

        /** The encoded bytes of one frame, in a newly allocated array. */
        public byte[] frame(int index) throws IOException {
            return read(offsets[index], lengths[index]).array();
        }

        public ClipInfo meta() {
            return new ClipInfo(path, stripExtension(path.getFileName().toString()),
                    width, height, framesPerSecond, createdEpochMillis,
                    frameCount, durationMillis(), sizeBytes, hasAudio());
        }

        @Override
        public void close() throws IOException {
            channel.close();
        }

        /** Walks every record, recording where every frame and audio chunk lives. */
        private void buildIndex() throws IOException {
            // Records begin immediately after the header.
            long position = HEADER_BYTES;
            long fileSize = channel.size();

            // Stops when fewer than 14 bytes remain, so a partial record header at the end is
            // ignored.
            while (position + RECORD_HEADER_BYTES <= fileSize) {
                ByteBuffer record = read(position, RECORD_HEADER_BYTES);
                int kind = record.get();
                int audioChannel = record.get();
                long timestamp = record.getLong();
                int payloadLength = record.getInt();
                long payloadOffset = position + RECORD_HEADER_BYTES;

                // A negative length, or a payload that runs past the end of the file, ends
                // the scan; a half-written final record from an unclosed clip lands here.
                if (payloadLength < 0 || payloadOffset + payloadLength > fileSize) {
                    break;   // a truncated tail — keep what is valid before it
                }

                // Records of any other kind are skipped over without being indexed, using their
                // stated length.
                if (kind == KIND_VIDEO) {
                    ensureVideoCapacity(frameCount + 1);
                    timestamps[frameCount] = timestamp;
                    offsets[frameCount] = payloadOffset;
                    lengths[frameCount] = payloadLength;
                    frameCount++;
                } else if (kind == KIND_AUDIO) {
                    ensureAudioCapacity(audioCount + 1);
                    audioTimestamps[audioCount] = timestamp;
                    audioOffsets[audioCount] = payloadOffset;
                    audioLengths[audioCount] = payloadLength;
                    audioChannels[audioCount] = audioChannel;
                    audioCount++;
                }
                // Advances by header plus payload, so each record's length field is the only thing
                // linking it to the next.
                position = payloadOffset + payloadLength;
            }

            // Fails only when nothing usable was found yet bytes remain unread; a clip with some
            // frames and a damaged tail still opens.
            if (frameCount == 0 && position < fileSize) {
                throw new IOException(TRUNCATED + path.getFileName());
            }
        }

        private void ensureVideoCapacity(int required) {
            if (required <= timestamps.length) {
                return;
            }
            // Grows all three arrays together so they always share one length.
            int grown = timestamps.length * GROWTH_FACTOR;
            timestamps = Arrays.copyOf(timestamps, grown);
            offsets = Arrays.copyOf(offsets, grown);
            lengths = Arrays.copyOf(lengths, grown);
        }

        private void ensureAudioCapacity(int required) {
            if (required <= audioTimestamps.length) {
                return;
            }
            int grown = audioTimestamps.length * GROWTH_FACTOR;
            audioTimestamps = Arrays.copyOf(audioTimestamps, grown);
            audioOffsets = Arrays.copyOf(audioOffsets, grown);
            audioLengths = Arrays.copyOf(audioLengths, grown);
            audioChannels = Arrays.copyOf(audioChannels, grown);
        }

        /**
         * Positional reads leave the channel's own position untouched, and a short read is retried
         * from where it stopped; reaching end of file before the buffer fills throws the
         * truncation error.
         */
        private ByteBuffer read(long offset, int length) throws IOException {
            ByteBuffer buffer = ByteBuffer.allocate(length);
            long position = offset;
            while (buffer.hasRemaining()) {
                int read = channel.read(buffer, position);
                if (read < 0) {
                    throw new IOException(TRUNCATED + path.getFileName());
                }
                position += read;
            }
            // After flip the buffer is ready for get calls, and because its capacity equals
            // length, array() returns exactly the requested bytes.
            buffer.flip();
            return buffer;
        }
    }

    /** Reads a clip's metadata from its header, indexing its records only if the header was never rewritten. */
    public static ClipInfo readMeta(Path path) throws IOException {
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
            // Reads only the 52 header bytes, so listing many closed clips never scans their
            // records.
            ByteBuffer header = ByteBuffer.allocate(HEADER_BYTES);
            while (header.hasRemaining()) {
                if (channel.read(header) < 0) {
                    throw new IOException(TRUNCATED + path.getFileName());
                }
            }
            header.flip();
            long magic = header.getLong();
            if (magic != MAGIC) {
                throw new IOException(BAD_MAGIC + path.getFileName());
            }
            int version = header.getInt();
            if (version != VERSION) {
                throw new IOException(BAD_VERSION + version);
            }
            int width = header.getInt();
            int height = header.getInt();
            int fps = header.getInt();
            long created = header.getLong();
            int frameCount = header.getInt();
            long duration = header.getLong();
            int sampleRate = header.getInt();
            int audioChannels = header.getInt();

            // A non-negative count means close patched the header, so its count, duration and
            // audio fields can be used as they are.
            if (frameCount >= 0) {
                return new ClipInfo(path, stripExtension(path.getFileName().toString()),
                        width, height, fps, created, frameCount, duration, channel.size(),
                        sampleRate > 0 && audioChannels > 0);
            }
        }
        // header never rewritten — the clip was not closed
        try (Reader reader = new Reader(path)) {
            return reader.meta();
        }
    }

    public static String stripExtension(String fileName) {
        // Removes only a trailing .evoclip; any other name is returned unchanged.
        return fileName.endsWith(EXTENSION)
                ? fileName.substring(0, fileName.length() - EXTENSION.length())
                : fileName;
    }
}
