/*
 * Wraps a RandomAccessFile opened read-write on the pipe path; if the pipe cannot be opened the
 * constructor throws, and IpcConnector moves on to the next instance. Each read first waits until
 * the file length reports pending bytes, so the blocking read only starts once data is available.
 */
package evo.systems.base.discord;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;

/** A Discord IPC channel backed by a Windows named pipe, opened as a byte duplex. */
final class PipeIpcChannel implements IpcChannel {
    private static final String PIPE_MODE = "rw";
    private static final long AVAILABILITY_POLL_MILLIS = 50L;
    private static final String READ_INTERRUPTED = "discord ipc pipe read interrupted";

    private final RandomAccessFile pipe;

    PipeIpcChannel(final String path) throws IOException {
        pipe = new RandomAccessFile(path, PIPE_MODE);
    }

    @Override
    public int read(final byte[] buffer, final int offset, final int length) throws IOException {
        long available = awaitAvailable();
        // Caps the request at the reported pending count; asking for 8 bytes with 3 pending reads
        // at most 3, and readFully loops for the rest. A non-positive report leaves the request
        // uncapped.
        int capped = available > 0L ? (int) Math.min(length, available) : length;
        return pipe.read(buffer, offset, capped);
    }

    /**
     * Waits until the pipe reports pending data, then returns how much it reports.
     *
     * <p>The wait sleeps between checks, so an interrupt ends it with an {@link InterruptedIOException}.
     */
    private long awaitAvailable() throws IOException {
        long length;
        while ((length = pipe.length()) == 0L) {
            try {
                Thread.sleep(AVAILABILITY_POLL_MILLIS);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException(READ_INTERRUPTED);
            }
        }
        return length;
    }

    @Override
    public void write(final byte[] bytes) throws IOException {
        pipe.write(bytes);
    }

    @Override
    public void close() throws IOException {
        pipe.close();
    }
}
