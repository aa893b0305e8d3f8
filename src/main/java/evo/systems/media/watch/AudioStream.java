/*
 * Supplies decoded video frames in presentation order from a seekable HTTP-backed channel, with
 * the strategy chosen through the progressive() and dash() factories. Callers may seek(), then
 * call next() repeatedly and read ptsMs() after each non-null result to learn that frame's time.
 * Progressive leaves demuxing, seeking and decoding to JCodec's FrameGrab, while Dash walks
 * fragmented-MP4 segments from Mp4Demuxer, decodes H.264 samples itself and reorders the output
 * through a small pool of reused pictures. A Picture returned by Dash goes back to its pool at the
 * next next() or seek(), so it must be used before then.
 */
package evo.systems.media.watch;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.JCodecException;
import org.jcodec.api.PictureWithMetadata;
import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.mp4.AvcCBox;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

/**
 * A forward-only video-frame source with two implementations.
 * <p>
 * {@link Progressive} uses JCodec's own demuxer over an {@link HttpRangeChannel};
 * {@link Dash} demuxes a fragmented MP4 itself through {@link Mp4Demuxer} and decodes the
 * H.264 samples directly.
 */
interface AudioStream {

  /** Positions the source at the given time in milliseconds. */
  void seek(long ms) throws IOException;

  /** The next frame in playback order, or null at end of video. */
  Picture next() throws IOException;

  /** Presentation timestamp of the frame the latest {@link #next()} returned. */
  long ptsMs();

  /** JCodec's demuxer over the given channel. */
  static AudioStream progressive(HttpRangeChannel channel) throws IOException {
    return new Progressive(channel);
  }

  /** Fragmented MP4 decoded directly; see {@link Mp4Demuxer}. */
  static AudioStream dash(HttpRangeChannel channel) throws IOException {
    return new Dash(channel);
  }

  /** JCodec's own demuxer over the block-caching channel. */
  final class Progressive implements AudioStream {

    private static final double SECONDS_PER_MILLI = 0.001;
    private static final long MILLIS_PER_SECOND = 1_000L;
    private static final String NO_VIDEO = "no playable video track";

    /**
     * Time of the last returned frame; it keeps its value when next() returns null.
     */
    private long ptsMs;
    private final FrameGrab grab;

    private Progressive(HttpRangeChannel channel) throws IOException {
      try {
        this.grab = FrameGrab.createFrameGrab(channel);
      } catch (JCodecException e) {
        throw new IOException(e);
      }
      // A container without a video track is rejected at construction, so next() never runs
      // without one.
      if (grab.getVideoTrack() == null) {
        throw new IOException(NO_VIDEO);
      }
    }

    @Override
    public void seek(long ms) throws IOException {
      try {
        // Milliseconds become fractional seconds for JCodec, so 1500 ms becomes 1.5 s; a sloppy
        // seek may land on a nearby key frame rather than exactly on that time.
        grab.seekToSecondSloppy(ms * SECONDS_PER_MILLI);
      } catch (JCodecException e) {
        throw new IOException(e);
      }
    }

    @Override
    public Picture next() throws IOException {
      PictureWithMetadata frame = grab.getNativeFrameWithMetadata();
      if (frame == null) {
        return null;
      }
      // JCodec reports seconds as a double; 1.5 s becomes 1500 ms after rounding.
      ptsMs = Math.round(frame.getTimestamp() * MILLIS_PER_SECOND);
      return frame.getPicture();
    }

    @Override
    public long ptsMs() {
      return ptsMs;
    }
  }

  /**
   * Fragmented MP4 decoded directly, one segment of samples at a time.
   * <p>
   * Frames are decoded in bitstream order but emitted in presentation order: up to
   * {@link #REORDER_DEPTH} + 1 decoded frames are held and the earliest presentation time
   * leaves first.
   */
  final class Dash implements AudioStream {

    private static final String NOT_VIDEO = "stream is not H.264 video";

    /** Reorder window: decoding continues while no more than this many frames are pending. */
    private static final int REORDER_DEPTH = 4;

    private static final int MACROBLOCK = 16;
    private static final int FIELD_PAIR = 2;
    private final Mp4Demuxer mp4;
    private final AvcCBox avcC;

    // Recycled pictures and decoded frames waiting to be emitted.
    private final ArrayDeque<Picture> free = new ArrayDeque<>();
    /**
     * Decoded frames not yet returned, in decode order; next() scans it for the lowest
     * presentation time.
     */
    private final List<Decoded> pending = new ArrayList<>();
    private H264Decoder decoder;

    private List<Mp4Demuxer.Sample> samples = List.of();
    /**
     * Starts at -1 with no samples, so without a seek the first decodeOne() moves on to segment 0.
     */
    private int segment = -1;
    private int sampleIndex;
    /**
     * Set once the last segment's samples are used up; seek() clears it.
     */
    private boolean ended;

    /** The input packet, reused across reads. */
    private ByteBuffer packet;

    /** The frame handed out by the latest {@link #next()}, recycled at the start of the next. */
    private Picture emitted;

    private long ptsMs;
    /**
     * Coded picture size from the SPS, used for every pooled or extra picture.
     */
    private int width;
    private int height;

    private Dash(HttpRangeChannel channel) throws IOException {
      this.mp4 = Mp4Demuxer.open(channel);
      if (!mp4.isVideo()) {
        throw new IOException(NOT_VIDEO);
      }
      this.avcC = H264Utils.parseAVCCFromBuffer(ByteBuffer.wrap(mp4.codecConfig()));
      // Only the first SPS sizes the pictures.
      var sps = H264Utils.readSPS(avcC.getSpsList().getFirst().duplicate());
      // Width in whole macroblocks: a picWidthInMbsMinus1 of 119 gives 120 × 16 = 1920.
      this.width = (sps.picWidthInMbsMinus1 + 1) * MACROBLOCK;
      // A picHeightInMapUnitsMinus1 of 67 gives 1088, padding macroblocks included; when
      // frameMbsOnlyFlag is false each map unit is a field pair, so the height doubles.
      this.height = (sps.picHeightInMapUnitsMinus1 + 1) * MACROBLOCK * (sps.frameMbsOnlyFlag ? 1 : FIELD_PAIR);
      this.decoder = newDecoder();
      // The reorder window plus the frame on loan.
      for (int i = 0; i <= REORDER_DEPTH; i++) {
        free.add(Picture.create(width, height, ColorSpace.YUV420J));
      }
    }

    /** A fresh decoder configured with the stream's SPS and PPS. */
    private H264Decoder newDecoder() {
      var d = new H264Decoder();
      d.addSps(avcC.getSpsList());
      d.addPps(avcC.getPpsList());
      return d;
    }

    @Override
    public void seek(long ms) throws IOException {
      // Every held picture goes back to the pool before the reset, so the pool does not shrink
      // across seeks.
      recycleEmitted();
      for (var frame : pending) {
        free.add(frame.picture());
      }
      pending.clear();
      // A new decoder starts without the reference frames of the previous position.
      this.decoder = newDecoder();

      // Restart decoding at the start of the segment containing the requested time.
      this.segment = mp4.segmentAt(ms);
      this.samples = mp4.readSegment(segment);
      this.sampleIndex = 0;
      this.ended = false;
    }

    @Override
    public Picture next() throws IOException {
      recycleEmitted();
      // Decodes until REORDER_DEPTH + 1 frames are pending or the stream ends; with a depth of 4,
      // five frames are held and the earliest leaves, so frames displaced by no more than that
      // window come out in time order.
      while (pending.size() <= REORDER_DEPTH && !ended) {
        decodeOne();
      }
      // Empty here implies the stream has ended, because otherwise the loop above fills the window
      // first.
      if (pending.isEmpty()) {
        return null;
      }

      int earliest = 0;
      for (int i = 1; i < pending.size(); i++) {
        // Strict less-than keeps the earlier-decoded frame when two share a timestamp.
        if (pending.get(i).ptsMs() < pending.get(earliest).ptsMs()) {
          earliest = i;
        }
      }
      var frame = pending.remove(earliest);
      // The picture stays on loan to the caller until the next call to next() or seek() returns it
      // to the pool.
      emitted = frame.picture();
      ptsMs = frame.ptsMs();
      return emitted;
    }

    @Override
    public long ptsMs() {
      return ptsMs;
    }

    /** Feeds the next sample in bitstream order, holding the decoded frame it completes. */
    private void decodeOne() throws IOException {
      // A loop rather than a single check, so segments with no samples are skipped.
      while (sampleIndex >= samples.size()) {
        if (segment + 1 >= mp4.segmentCount()) {
          // No more segments.
          ended = true;
          return;
        }
        segment++;
        samples = mp4.readSegment(segment);
        sampleIndex = 0;
      }
      var sample = samples.get(sampleIndex++);

      packet = mp4.read(sample, packet);
      // Converts the length-prefixed MP4 sample to Annex B form for the decoder; duplicate()
      // leaves the packet's own position untouched.
      var annexB = H264Utils.decodeMOVPacket(packet.duplicate(), avcC);

      var target = free.poll();
      if (target == null) {
        // The pool is exhausted; allocate another picture.
        target = Picture.create(width, height, ColorSpace.YUV420J);
      }

      // A null result means this sample completed no frame, so the target picture goes back to the
      // pool unused.
      var out = decoder.decodeFrame(annexB, target.getData());
      if (out == null) {
        free.add(target);
        return;
      }
      // The sample's presentation time, not the decode order, decides when this frame is emitted.
      pending.add(new Decoded(out, sample.ptsMs()));
    }

    private void recycleEmitted() {
      if (emitted != null) {
        free.add(emitted);
        emitted = null;
      }
    }

    private record Decoded(Picture picture, long ptsMs) {
    }
  }
}
