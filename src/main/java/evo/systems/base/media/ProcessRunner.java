/*
 * Starts an external command without a shell, closes its input, discards its error output and
 * polls its standard output until it exits or a deadline passes, keeping at most 8192 bytes.
 * capture returns that text only when the process finished in time with exit code 0, and null
 * otherwise. run reduces the same outcome to a boolean, and any process still running on failure
 * is forcibly destroyed.
 */
package evo.systems.base.media;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Runs short-lived external commands that return a small amount of UTF-8 text.
 *
 * <p>Commands are supplied as argument vectors, executed without a shell, and always bounded by a
 * hard timeout. Failure is represented by {@code null}.
 */
final class ProcessRunner {

    private static final long DEFAULT_TIMEOUT_MILLIS = 2_500;
    private static final int MAX_OUTPUT_BYTES = 8 * 1024;
    private static final long NANOS_PER_MILLI = 1_000_000;
    private static final long POLL_SLEEP_MILLIS = 5;

    private ProcessRunner() {
        // Static helper only.
    }

    /**
     * Captures standard output as UTF-8 text, or returns {@code null} if the command cannot
     * start, times out, or exits unsuccessfully.
     */
    static String capture(List<String> command) {
        return capture(command, DEFAULT_TIMEOUT_MILLIS);
    }

    static String capture(List<String> command, long timeoutMillis) {
        Process process = null;
        try {
            process = new ProcessBuilder(command)
                    .redirectErrorStream(false)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            // Closing stdin at once gives a command that reads input an immediate end of file
            // instead of a wait until the timeout.
            process.getOutputStream().close();
            String output = readWithDeadline(process, timeoutMillis);
            // Null here means the process was still alive at the deadline.
            if (output == null) {
                process.destroyForcibly();
                return null;
            }
            return process.exitValue() == 0 ? output : null;
        } catch (IOException ignored) {
            // The executable is absent or could not start.
            return null;
        } catch (InterruptedException ignored) {
            // The interrupt flag is restored so the calling thread still sees the interrupt after
            // the null return.
            Thread.currentThread().interrupt();
            return null;
        } finally {
            // Also covers exceptions thrown mid-read, so no child process outlives the call.
            if (process != null && process.isAlive()) {
                process.destroyForcibly();
            }
        }
    }

    /**
     * Runs a command for its side effect and reports whether it was accepted.
     */
    static boolean run(List<String> command) {
        return capture(command) != null;
    }

    private static String readWithDeadline(Process process, long timeoutMillis)
            throws IOException, InterruptedException {
        byte[] buffer = new byte[MAX_OUTPUT_BYTES];
        int used = 0;
        // With the default 2500 ms timeout, the deadline lies 2,500,000,000 ns ahead.
        long deadlineNanos = System.nanoTime() + (timeoutMillis * NANOS_PER_MILLI);

        try (InputStream input = process.getInputStream()) {
            while (System.nanoTime() < deadlineNanos) {
                // Liveness is sampled before availability, so output written just before exit is
                // still seen by the availability check that follows.
                boolean alive = process.isAlive();
                int readable = input.available();
                // Once the buffer is full, further output is left unread and the loop only waits
                // for exit or the deadline.
                if (readable <= 0 || used >= buffer.length) {
                    if (!alive) {
                        break;
                    }
                    Thread.sleep(POLL_SLEEP_MILLIS);
                    continue;
                }
                int read = input.read(buffer, used, Math.min(readable, buffer.length - used));
                if (read < 0) {
                    break;
                }
                used += read;
            }
        }

        // A process still running at the deadline counts as timed out even if some output already
        // arrived.
        if (process.isAlive()) {
            return null;
        }
        return new String(buffer, 0, used, StandardCharsets.UTF_8);
    }
}
