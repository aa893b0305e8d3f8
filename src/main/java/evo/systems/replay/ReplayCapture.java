/*
 * A static front for one GpuFrameCapture named replay that allows three captures in flight. Every
 * caller goes through the same instance, so in-flight slots and the dropped-frame count are shared
 * across the replay feature, and release frees it for all of them.
 */
package evo.systems.replay;

/**
 * Captures rendered frames for the replay feature through a shared
 * {@link GpuFrameCapture}.
 */
public final class ReplayCapture {

  private static final String NAME = "replay";
  /** Captures allowed in flight at once. */
  private static final int MAX_IN_FLIGHT = 3;
  private static final GpuFrameCapture CAPTURE = new GpuFrameCapture(NAME, MAX_IN_FLIGHT);

  private ReplayCapture() {
  }

  /**
   * Lets replay callers pass sinks typed to this class; any implementation is also a
   * GpuFrameCapture.PixelSink.
   */
  public interface PixelSink extends GpuFrameCapture.PixelSink {
  }

  /**
   * Captures {@code source} into {@code sink} and reports whether a capture was
   * issued (see {@link GpuFrameCapture#capture}).
   */
  public static boolean capture(int source, PixelSink sink) {
    return CAPTURE.capture(source, sink);
  }

  /** Number of frames the capture has dropped. */
  public static long droppedFrames() {
    return CAPTURE.droppedFrames();
  }

  /** Frees the capture resources (see {@link GpuFrameCapture#release}). */
  public static void release() {
    CAPTURE.release();
  }
}
