/*
 * Reduces a Throwable and its cause chain to a short multi-line text, and produces a one-line
 * class#method:line origin used as a fingerprint. summarize walks up to three throwables and hands
 * frame selection to appendFrames. appendFrames shows the top frames and adds the first evo frame
 * when none of those is project code.
 */
package evo.systems.base.log;

/*
 * Compact reduction of a Throwable to the frames and causes that explain it. The
 * {@link #origin} value names the site that threw.
 */
final class StackSummarizer {

    private static final String PROJECT_PACKAGE = "evo.";
    private static final int MAX_FRAMES = 4;
    private static final int MAX_CAUSE_FRAMES = 2;
    private static final int MAX_CAUSES = 3;
    private static final String FRAME_PREFIX = "\n      at ";
    private static final String CAUSE_PREFIX = "\n    caused by ";
    private static final String MESSAGE_SEPARATOR = ": ";
    private static final String ORIGIN_SEPARATOR = "#";
    private static final String LINE_SEPARATOR = ":";
    private static final String UNKNOWN_ORIGIN = "unknown";

    private StackSummarizer() {
    }

    static String summarize(Throwable throwable) {
        if (throwable == null) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        Throwable current = throwable;
        // The top throwable gets 4 frames and each cause gets 2; the chain stops after three
        // throwables, which also bounds any cause cycle longer than a direct self-reference.
        for (int cause = 0; current != null && cause < MAX_CAUSES; cause++) {
            if (cause > 0) {
                out.append(CAUSE_PREFIX);
            }
            out.append(current.getClass().getName());
            String message = current.getMessage();
            if (message != null && !message.isEmpty()) {
                out.append(MESSAGE_SEPARATOR).append(message);
            }
            appendFrames(out, current, cause == 0 ? MAX_FRAMES : MAX_CAUSE_FRAMES);
            Throwable next = current.getCause();
            current = next == current ? null : next;
        }
        return out.toString();
    }

    /*
     * Thrower fingerprint: the first evo frame, falling back to the first frame overall so
     * out-of-package crashes still collapse per site.
     */
    static String origin(Throwable throwable) {
        if (throwable == null) {
            return UNKNOWN_ORIGIN;
        }
        StackTraceElement[] frames = throwable.getStackTrace();
        // Frames are scanned from the top, so the innermost evo frame wins, for example
        // evo.a.B#run:42.
        for (StackTraceElement frame : frames) {
            if (frame.getClassName().startsWith(PROJECT_PACKAGE)) {
                return describe(frame);
            }
        }
        // When the trace has no frames, the exception class name is used as the origin.
        return frames.length == 0 ? throwable.getClass().getName() : describe(frames[0]);
    }

    private static String describe(StackTraceElement frame) {
        return frame.getClassName() + ORIGIN_SEPARATOR + frame.getMethodName()
                + LINE_SEPARATOR + frame.getLineNumber();
    }

    private static void appendFrames(StringBuilder out, Throwable throwable, int depth) {
        StackTraceElement[] frames = throwable.getStackTrace();
        int shown = 0;
        boolean project = false;
        for (StackTraceElement frame : frames) {
            if (shown >= depth) {
                break;
            }
            out.append(FRAME_PREFIX).append(frame);
            project |= frame.getClassName().startsWith(PROJECT_PACKAGE);
            shown++;
        }
        // For example, depth 2 with frames java.X, java.Y, evo.Z prints X and Y, then appends
        // evo.Z as a third line. Nothing is added when a shown frame is already project code or
        // when no evo frame exists.
        if (project) {
            return;
        }
        for (StackTraceElement frame : frames) {
            if (frame.getClassName().startsWith(PROJECT_PACKAGE)) {
                out.append(FRAME_PREFIX).append(frame);
                break;
            }
        }
    }
}
