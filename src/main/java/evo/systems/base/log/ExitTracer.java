/*
 * Runs as a JVM shutdown hook that snapshots every live thread's stack and writes the dump to a
 * timestamped file under the game's logs folder. Any thread whose stack passes through the JVM
 * exit path is marked, and its first non-JDK frame is logged as the exit caller. install registers
 * the hook. capture builds the report one thread at a time through appendThread, using
 * isExitCaller and firstApplicationFrame to pick the caller, then hands the text to write. The
 * header takes uptime from EvoLog's start time and the screen name from LogState.
 */
package evo.systems.base.log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

/*
 * Shutdown hook that dumps every thread's stack to a file and names the thread that called System.exit.
 */
final class ExitTracer {

    private static final String THREAD_NAME = "EvoVis-ExitTrace";
    private static final String LOGS_FOLDER = "logs";
    private static final String FILE_PREFIX = "evo-exit-";
    private static final String FILE_SUFFIX = ".log";
    private static final DateTimeFormatter FILE_STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    /**
     * Each thread's dump is capped at this many frames, and deeper stacks end with the TRUNCATED
     * line.
     */
    private static final int MAX_FRAMES = 96;
    /**
     * Initial StringBuilder capacity of 65536 chars, which the builder grows past if the dump is
     * larger.
     */
    private static final int BUFFER_CAPACITY = 1 << 16;

    private static final String NEWLINE = System.lineSeparator();
    private static final String FRAME_INDENT = "    at ";
    private static final String TRUNCATED = "    ...";
    private static final String EXIT_MARKER = "  <<< EXIT CALLER";
    private static final String HEADER_TEMPLATE = "jvm shutdown at %s, uptime %d ms, screen %s";
    private static final String THREAD_TEMPLATE = "\"%s\" id=%d state=%s daemon=%s";
    private static final String SHUTDOWN_CLASS = "java.lang.Shutdown";
    private static final String RUNTIME_EXIT = "java.lang.Runtime.exit";
    private static final String SYSTEM_EXIT = "java.lang.System.exit";
    private static final String JAVA_PREFIX = "java.";
    private static final String JDK_PREFIX = "jdk.";
    private static final String UNKNOWN_CALLER = "unknown (no thread inside System.exit)";
    private static final String SHUTDOWN_TEMPLATE = "jvm shutdown: exit caller {} on thread {}";
    private static final String WRITE_FAILURE = "exit trace write failed: {}";

    private ExitTracer() {
    }

    static void install() {
        Thread hook = new Thread(ExitTracer::capture, THREAD_NAME);
        hook.setDaemon(false);
        Runtime.getRuntime().addShutdownHook(hook);
    }

    private static void capture() {
        // The snapshot is taken once, so caller detection and the report use the same stacks, even
        // though running threads keep moving after this point.
        Map<Thread, StackTraceElement[]> snapshot = Thread.getAllStackTraces();

        StringBuilder report = new StringBuilder(BUFFER_CAPACITY);
        report.append(String.format(HEADER_TEMPLATE,
                        LocalDateTime.now(),
                        System.currentTimeMillis() - EvoLog.startMillis(),
                        LogState.currentScreen()))
                .append(NEWLINE);

        // Both values stay at UNKNOWN_CALLER when no other thread's stack is in the exit path.
        String callerFrame = UNKNOWN_CALLER;
        String callerThread = UNKNOWN_CALLER;

        for (Map.Entry<Thread, StackTraceElement[]> entry : snapshot.entrySet()) {
            Thread thread = entry.getKey();
            StackTraceElement[] stack = entry.getValue();

            // The hook's own thread is never treated as the caller, but it is still dumped below.
            boolean caller = thread != Thread.currentThread()
                    && isExitCaller(stack);
            // If several threads match, the last one iterated wins, and the iteration order of the
            // map from getAllStackTraces is unspecified.
            if (caller) {
                callerFrame = firstApplicationFrame(stack);
                callerThread = thread.getName();
            }

            appendThread(report, thread, stack, caller);
        }

        // The warning is logged before the file write, so the caller is recorded even if writing
        // fails.
        EvoLog.warn(LogCategory.GENERAL, SHUTDOWN_TEMPLATE, callerFrame, callerThread);
        write(report.toString());
    }

    /**
     * A frame matches if its class is java.lang.Shutdown or it is Runtime.exit or System.exit, so
     * a thread sitting anywhere inside Shutdown also counts.
     */
    private static boolean isExitCaller(StackTraceElement[] stack) {
        for (StackTraceElement frame : stack) {
            String qualified = frame.getClassName() + '.' + frame.getMethodName();
            if (frame.getClassName().equals(SHUTDOWN_CLASS)
                    || qualified.equals(RUNTIME_EXIT)
                    || qualified.equals(SYSTEM_EXIT)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks from the top (most recent) frame downward and returns the first frame outside the
     * java. and jdk. packages, which is the code that called exit. If every frame is JDK code, the
     * bottom frame is returned, and an empty stack gives UNKNOWN_CALLER.
     */
    private static String firstApplicationFrame(StackTraceElement[] stack) {

        for (StackTraceElement frame : stack) {
            String owner = frame.getClassName();
            if (owner.startsWith(JAVA_PREFIX) || owner.startsWith(JDK_PREFIX)) {
                continue;
            }
            return frame.toString();
        }

        return stack.length == 0
                ? UNKNOWN_CALLER
                : stack[stack.length - 1].toString();
    }

    private static void appendThread(StringBuilder report,
                                     Thread thread,
                                     StackTraceElement[] stack,
                                     boolean caller) {

        report.append(NEWLINE)
                .append(String.format(THREAD_TEMPLATE,
                        thread.getName(),
                        thread.threadId(),
                        thread.getState(),
                        thread.isDaemon()));
        if (caller) {
            report.append(EXIT_MARKER);
        }
        report.append(NEWLINE);

        // For example, a 120-frame stack prints frames 0 to 95 and then one "..." line.
        int frames = Math.min(stack.length, MAX_FRAMES);
        for (int i = 0; i < frames; i++) {
            report.append(FRAME_INDENT).append(stack[i]).append(NEWLINE);
        }
        if (stack.length > MAX_FRAMES) {
            report.append(TRUNCATED).append(NEWLINE);
        }
    }

    private static void write(String report) {
        try {
            // createDirectories does nothing when the logs folder already exists.
            Path folder = FabricLoader.getInstance().getGameDir().resolve(LOGS_FOLDER);
            Files.createDirectories(folder);
            // The file name has one-second resolution, so a second trace written within the same
            // second replaces the first.
            Files.writeString(folder.resolve(FILE_PREFIX + LocalDateTime.now().format(FILE_STAMP) + FILE_SUFFIX),
                    report, StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException exception) {
            EvoLog.warn(LogCategory.GENERAL, WRITE_FAILURE, exception.toString());
        }
    }
}
