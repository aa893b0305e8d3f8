/*
 * Turns a frame range of a recorded clip into an MP4 file. resample maps each output frame at a
 * fixed rate to a source frame, and export cuts that mapping into chunks and submits them as chunk
 * tasks to a fixed worker pool. It then muxes the returned H.264 packets strictly in submission
 * order into a temporary file. After all video is muxed, writeAudio adds an optional PCM track
 * covering the same span, the muxer is finished and the temporary file is moved over the output.
 * Worker tasks share only the reader and the read-only frame mapping; muxing, progress and
 * cancellation all happen on the caller's thread.
 */
package evo.systems.replay;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

/**
 * Encodes a recorded {@link ClipFormat clip} to an H.264 MP4 with the CPU JCodec
 * encoder.
 *
 * <p>The output frames are cut into chunks of {@link Settings#chunkFrames()}
 * frames. Each chunk is encoded by its own {@link H264Encoder}, whose key
 * interval equals the chunk length so every chunk starts on a key frame, and a
 * bounded number of chunks encode in parallel on a worker pool; the encoded
 * frames are muxed back in order.</p>
 */
public final class Mp4Exporter {

  /** File extension of the exported video. */
  public static final String EXTENSION = ".mp4";

  /**
   * Worker thread names are this prefix plus a per-pool counter starting at 1.
   */
  private static final String THREAD_PREFIX = "EvoClipExport-";
  /**
   * Appended to the output's file name to form the file written during encoding, so clip.mp4 is
   * first written as clip.mp4.part.
   */
  private static final String PARTIAL_SUFFIX = ".part";
  private static final String ODD_DIMENSIONS = "clip dimensions must be even: ";
  private static final String EMPTY_RANGE = "clip range is empty";
  private static final String ENCODE_FAILURE = "clip encode failed";
  /**
   * Reader timestamps are treated as milliseconds, so durations are divided by this to get seconds
   * of output.
   */
  private static final long MILLIS_PER_SECOND = 1_000L;
  /**
   * Each video packet lasts one tick of the frameRate timescale; resample also uses it as the
   * minimum frame count and in its round-up.
   */
  private static final long FRAME_DURATION = 1L;
  /** Smallest usable frame rate, in Hz. */
  private static final int MIN_FRAME_RATE = 1;
  /** Largest frame rate accepted, in Hz. */
  private static final int MAX_FRAME_RATE = 480;
  /** Marks that no source frame has been decoded yet in a chunk. */
  private static final int NO_FRAME = -1;
  /** Chunks kept submitted per worker thread, bounding in-flight memory. */
  private static final int QUEUE_DEPTH_PER_THREAD = 2;
  /** Extra bytes added to the per-frame output buffer. */
  private static final int BUFFER_SLACK = 64 * 1024;
  /** Bytes per pixel reserved for an encoded frame's output buffer. */
  private static final int LUMA_PER_CHROMA = 3;
  /** Linear downsampling divisor per 4:2:0 chroma plane axis. */
  private static final int CHROMA_DIVISOR = 2;
  /** Progress value once muxing finishes, and the range's upper bound. */
  private static final float COMPLETE = 1.0f;
  /** Audio samples per muxed PCM packet. */
  private static final int AUDIO_SLICE_FRAMES = 44100;

  private Mp4Exporter() {}

  /**
   * Progress and cancellation for a running export. Both callbacks run on the
   * calling thread, which muxes the encoded chunks.
   */
  public interface Listener {

    /**
     * Reports how much of the clip has been encoded.
     *
     * @param progress a value in [0, 1]
     */
    void onProgress(float progress);

    /**
     * Polled between chunks; returning true stops the export.
     *
     * @return true to stop the export
     */
    boolean cancelled();
  }

  /**
   * Tunables for one export.
   *
   * @param quantizer base quantizer for the rate controller
   *     ({@link QuantizerRateControl#MIN_QUANTIZER .. QuantizerRateControl#MAX_QUANTIZER})
   * @param threads chunk encoders running in parallel
   * @param chunkFrames frames per independently-encoded chunk, also the key
   *     frame interval
   * @param frameRate output frame rate, in Hz, resampled from the recording's
   *     variable timeline
   */
  public record Settings(int quantizer, int threads, int chunkFrames, int frameRate) {
  }

  /**
   * Encodes a frame range of a recorded clip to an MP-4.
   *
   * @param reader the recorded clip
   * @param first first frame, inclusive
   * @param last last frame, exclusive
   * @param output the MP-4 to write
   * @param settings quality and parallelism
   * @param listener progress and cancellation callbacks, may be null
   * @return true when the file was written, false when cancelled
   * @throws IOException when the range is empty, dimensions are odd, or the
   *     encoder fails
   */
  public static boolean export(ClipFormat.Reader reader, int first, int last, Path output,
      Settings settings, Listener listener) throws IOException {
    int width = reader.width();
    int height = reader.height();
    // The 4:2:0 chroma planes are half size on each axis, so an odd width or height is rejected
    // before any directory or file is created.
    if ((width & 1) != 0 || (height & 1) != 0) {
      throw new IOException(ODD_DIMENSIONS + width + "x" + height);
    }
    // The recording has a variable timeline; resampling spreads its real
    // duration evenly over the output at the chosen rate, dropping frames at low
    // rates and repeating them at high ones, so the export plays in real time.
    int frameRate = Math.clamp(settings.frameRate(), MIN_FRAME_RATE, MAX_FRAME_RATE);
    int[] chosen = resample(reader, first, last, frameRate);
    var frames = chosen.length;
    if (frames <= 0) {
      throw new IOException(EMPTY_RANGE);
    }
    // One pool per export, shut down in the finally block whatever the outcome; its threads are
    // daemons, so they never keep the JVM alive.
    var pool = Executors.newFixedThreadPool(settings.threads(), factory());
    Files.createDirectories(output.getParent());
    // Encode into a temporary file and move it into place only on success, so a
    // cancelled or failed export never leaves a truncated video behind.
    var partial = output.resolveSibling(output.getFileName() + PARTIAL_SUFFIX);
    // Stays null until the file is opened, so the finally block knows whether there is a channel
    // to close.
    var channel = (FileChannelWrapper) null;
    var finished = false;
    try {
      channel = NIOUtils.writableChannel(partial.toFile());
      var muxer = MP4Muxer.createMP4MuxerToChannel(channel);
      // A single video track in YUV420J, matching the Picture the chunk tasks fill.
      var track = muxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(
          new Size(width, height), ColorSpace.YUV420J));
      var pending = new ArrayDeque<Future<List<ByteBuffer>>>();
      // With 4 threads, at most 8 chunks are queued, encoding or finished but not yet muxed at any
      // time.
      var maxPending = settings.threads() * QUEUE_DEPTH_PER_THREAD;
      var next = 0;
      var written = 0;
      var timestamp = 0L;
      while (written < frames) {
        // Keep the chunk queue bounded so long clips never sit encoded in RAM.
        while (pending.size() < maxPending && next < frames) {
          var start = next;
          // The last chunk may be short: with 100 frames and chunkFrames 30 the chunks are 0-30,
          // 30-60, 60-90 and 90-100.
          var stop = Math.min(start + settings.chunkFrames(), frames);
          pending.addLast(pool.submit(chunk(reader, chosen, start, stop, settings)));
          next = stop;
        }
        // Always takes the oldest chunk and blocks on it, so packets are muxed in output order
        // even when later chunks finish first.
        var ready = pending.pollFirst();
        if (ready == null) {
          break;
        }
        for (var encoded : await(ready)) {
          // Timestamps count in units of 1/frameRate seconds, so output frame n sits at
          // n/frameRate; written also serves as the frame number across chunks.
          track.addFrame(Packet.createPacket(encoded, timestamp, frameRate, FRAME_DURATION,
              written, Packet.FrameType.UNKNOWN, null));
          timestamp += FRAME_DURATION;
          written++;
        }
        if (listener != null) {
          listener.onProgress((float) written / frames);
          // Cancellation is polled only after a whole chunk is muxed; returning here still runs
          // the finally block, which deletes the partial file.
          if (listener.cancelled()) {
            return false;
          }
        }
      }
      // Audio starts at the timestamp of the first chosen source frame, which is the range's first
      // frame.
      writeAudio(reader, reader.timestamp(chosen[0]), frames, frameRate, muxer);
      muxer.finish();
      finished = true;
    } finally {
      // shutdownNow interrupts any chunk still encoding after a cancel or a failure.
      pool.shutdownNow();
      if (channel != null) {
        // The channel is closed before the move so every write to the partial file is done when it
        // is renamed.
        NIOUtils.closeQuietly(channel);
      }
      if (finished) {
        // Replaces any earlier export at the same path.
        Files.move(partial, output, StandardCopyOption.REPLACE_EXISTING);
      } else {
        Files.deleteIfExists(partial);
      }
    }
    if (listener != null) {
      // Reported only after the finished file is in place.
      listener.onProgress(COMPLETE);
    }
    return true;
  }

  /**
   * Mixes the clip's recorded audio over the exported span and muxes it as a
   * 16-bit stereo PCM track at 44.1 kHz. Nothing is written when the clip has
   * no audio or the mix is empty.
   */
  private static void writeAudio(ClipFormat.Reader reader, long firstTimestamp, int frameCount,
      int frameRate, MP4Muxer muxer) throws IOException {
    if (!reader.hasAudio()) {
      return;
    }
    // The sample count follows the resampled video span so audio and video
    // stay the same length.
    var samples = (int) ((long) frameCount * AudioCapture.SAMPLE_RATE / frameRate);
    var bytes = AudioMixer.mix(reader, firstTimestamp, 0L, samples, 1.0f);
    if (bytes.length == 0) {
      return;
    }
    var track = muxer.addPCMAudioTrack(
        new AudioFormat(AudioCapture.SAMPLE_RATE, AudioCapture.SAMPLE_BITS, AudioCapture.CHANNELS,
            true, false));
    var index = 0;
    // 4 bytes per sample frame: 16-bit stereo.
    for (var offset = 0; offset < samples; offset += AUDIO_SLICE_FRAMES) {
      // Packets hold at most one second: 90 frames at 30 Hz give 132300 samples, muxed as three
      // 44100-frame packets of 176400 bytes each.
      var frames = Math.min(AUDIO_SLICE_FRAMES, samples - offset);
      // The pts is the sample offset in a 44100 timescale and the duration is the packet's sample
      // count; slice() makes the buffer start at position zero, and every PCM packet is marked
      // key.
      track.addFrame(Packet.createPacket(
          ByteBuffer.wrap(bytes, offset * AudioCapture.BYTES_PER_FRAME,
              frames * AudioCapture.BYTES_PER_FRAME)
              .slice(),
          offset, AudioCapture.SAMPLE_RATE, frames, index++, Packet.FrameType.KEY, null));
    }
  }

  /**
   * A task encoding output frames {@code first}, inclusive, to {@code last},
   * exclusive, whose source frames are named by {@code frames}, with its own
   * {@link H264Encoder}, returning the encoded data of every frame.
   */
  private static Callable<List<ByteBuffer>> chunk(ClipFormat.Reader reader, int[] frames,
      int first, int last, Settings settings) {
    return () -> {
      var width = reader.width();
      var height = reader.height();
      // Each task builds its own encoder and rate control, so no encoder or rate-control state is
      // shared between worker threads.
      var encoder = new H264Encoder(new QuantizerRateControl(settings.quantizer()));
      encoder.setKeyInterval(settings.chunkFrames());
      // One Picture and one pixel array serve the whole chunk; the previous array is passed back
      // to decodeArgb on each decode.
      var shot = Picture.create(width, height, ColorSpace.YUV420J);
      // Three bytes per pixel plus 64 KiB, so 1280x720 gets 2764800 + 65536 bytes.
      var buffer = ByteBuffer.allocate(width * height * LUMA_PER_CHROMA + BUFFER_SLACK);
      var packets = new ArrayList<ByteBuffer>(last - first);
      var pixels = (int[]) null;
      // Starting from NO_FRAME makes the chunk's first frame decode rather than match a prior
      // value.
      var current = NO_FRAME;
      for (var frame = first; frame < last; frame++) {
        if (frames[frame] != current) {
          // A repeated source frame reuses the last decode.
          pixels = JpegCodec.decodeArgb(reader.frame(frames[frame]), pixels);
          YuvConverter.fill(pixels, shot);
          current = frames[frame];
        }
        // Reset before each encode because the same buffer is reused for every frame of the chunk.
        buffer.clear();
        // The encoded data is copied out before the next encode refills the shared buffer.
        packets.add(NIOUtils.clone(encoder.encodeFrame(shot, buffer).getData()));
      }
      return packets;
    };
  }

  /**
   * Maps each output frame to the source frame shown at its time: the latest
   * source frame whose timestamp is not after the output frame's. The output
   * covers the range's duration at {@code frameRate}, rounded up, and has at
   * least one frame.
   */
  private static int[] resample(ClipFormat.Reader reader, int first, int last, int frameRate) {
    var start = reader.timestamp(first);
    // The frame count is the duration times frameRate divided by 1000, rounded up, at least 1:
    // 1001 ms at 30 Hz gives (30030 + 999) / 1000 = 31, exactly 1000 ms gives 30, and 0 ms gives
    // 1.
    var frames = (int) Math.max(FRAME_DURATION,
        ((reader.timestamp(last) - start) * frameRate + MILLIS_PER_SECOND - FRAME_DURATION)
            / MILLIS_PER_SECOND);
    var chosen = new int[frames];
    var source = first;
    for (var frame = 0; frame < frames; frame++) {
      // Due time in milliseconds, truncated and computed in long arithmetic: at 30 Hz, frame 1 is
      // due at start + 33.
      var due = start + frame * MILLIS_PER_SECOND / frameRate;
      // source never moves backwards, so the scan is one pass over the range; a source frame
      // repeats across output frames when the output rate is higher than the recording's and is
      // skipped when it is lower.
      while (source < last && reader.timestamp(source + 1) <= due) {
        source++;
      }
      chosen[frame] = source;
    }
    return chosen;
  }

  /**
   * Blocks for one chunk and turns an interruption or a task failure into an IOException with the
   * cause attached; an interruption sets the thread's interrupt flag again so callers can still
   * see it.
   */
  private static List<ByteBuffer> await(Future<List<ByteBuffer>> future) throws IOException {
    try {
      return future.get();
    } catch (InterruptedException interrupted) {
      Thread.currentThread().interrupt();
      throw new IOException(ENCODE_FAILURE, interrupted);
    } catch (ExecutionException failed) {
      // Unwraps the ExecutionException so the encoder's own exception becomes the cause.
      throw new IOException(ENCODE_FAILURE, failed.getCause());
    }
  }

  /** Daemon, low-priority worker threads. */
  private static ThreadFactory factory() {
    // Shared by all threads of one pool, so names run EvoClipExport-1, EvoClipExport-2 and so on.
    var number = new AtomicInteger();
    return (task) -> {
      var worker = new Thread(task, THREAD_PREFIX + number.incrementAndGet());
      worker.setDaemon(true);
      worker.setPriority(Thread.MIN_PRIORITY);
      return worker;
    };
  }
}
