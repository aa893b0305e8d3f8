/*
 * Demuxes fragmented MP4 read through an HttpRangeChannel, turning byte ranges into timed,
 * seekable samples of one track. open walks the top-level boxes until a sidx: each moov yields the
 * first track whose sample entry gives a codec config (its timescale, track id and trex defaults),
 * and the sidx becomes a table of segment offsets and start times in milliseconds. Callers then
 * map an instant to a segment with segmentAt, list that segment's samples with readSegment, and
 * fetch each sample's bytes with read. Every read first sets the shared channel position.
 * headerType and lastType hold the type of the box most recently parsed by readHeader or
 * nextChild, so they must be read before the next such call.
 */
package evo.systems.media.watch;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

// One parser coordinates the init, index, fragment, and sample paths over one seekable channel.
@SuppressWarnings({"AvoidInlineConditionals", "ComparatorMethodParameterNotUsed"})
final class Mp4Demuxer {

  // A plain box header: a 32-bit size followed by a four-character type.
  private static final int HEADER_SIZE = 8;

  // A plain header plus the 64-bit size that follows when the 32-bit size equals
  // LARGE_SIZE_MARKER.
  private static final int LARGE_HEADER_SIZE = 16;

  private static final int LARGE_SIZE_MARKER = 1;

  // The version byte and the 24-bit flags that open every full box.
  private static final int FULL_BOX_HEADER = 4;

  private static final int MAX_INIT_BOX = 4 * 1024 * 1024;

  // Caps every body read into memory (moov, sidx and moof), so a corrupt size cannot force a huge
  // allocation.
  private static final int MAX_FRAGMENT_BOX = 8 * 1024 * 1024;

  private static final int MAX_SAMPLE = 4 * 1024 * 1024;

  private static final long MILLIS_PER_SECOND = 1000L;

  // Bytes of the visual sample entry before its child boxes: six reserved, a two-byte data
  // reference index and seventy bytes of visual fields.
  private static final int VISUAL_ENTRY_FIELDS = 78;

  // Bytes of the audio sample entry before its child boxes: the same eight common bytes plus
  // twenty bytes of audio fields.
  private static final int AUDIO_ENTRY_FIELDS = 28;

  private static final int TAG_ES = 0x03;

  private static final int TAG_DECODER_CONFIG = 0x04;

  private static final int TAG_DECODER_SPECIFIC = 0x05;

  // Object type, stream type byte, three-byte buffer size and two four-byte bitrates that precede
  // the nested descriptors.
  private static final int DECODER_CONFIG_FIELDS = 13;

  private static final int ES_FLAG_DEPENDENCE = 0x80;

  private static final int ES_FLAG_URL = 0x40;

  private static final int ES_FLAG_OCR = 0x20;

  private static final int DESCRIPTOR_LENGTH_BYTES = 4;

  private static final int DESCRIPTOR_CONTINUE = 0x80;

  private static final int DESCRIPTOR_VALUE = 0x7F;

  private static final int DESCRIPTOR_SHIFT = 7;

  // Drops the top bit of a sidx reference, its reference type, leaving the 31-bit referenced size.
  private static final int REFERENCE_SIZE_MASK = 0x7FFFFFFF;

  private static final int TFHD_BASE_OFFSET = 0x1;

  private static final int TFHD_DESCRIPTION_INDEX = 0x2;

  private static final int TFHD_DEFAULT_DURATION = 0x8;

  private static final int TFHD_DEFAULT_SIZE = 0x10;

  private static final int TFHD_DEFAULT_FLAGS = 0x20;

  private static final int TRUN_DATA_OFFSET = 0x1;

  private static final int TRUN_FIRST_FLAGS = 0x4;

  private static final int TRUN_DURATION = 0x100;

  private static final int TRUN_SIZE = 0x200;

  private static final int TRUN_FLAGS = 0x400;

  private static final int TRUN_COMPOSITION = 0x800;

  // The sample_is_non_sync_sample bit; a sample is a sync sample when it is clear.
  private static final int NON_SYNC_FLAG = 0x10000;

  // Keeps the low 24 flag bits of a full box's first word; VERSION_SHIFT reaches its top version
  // byte.
  private static final int FLAGS_MASK = 0x00FFFFFF;

  private static final int VERSION_SHIFT = 24;

  private static final String MOOV = "moov";

  private static final String SIDX = "sidx";

  private static final String MOOF = "moof";

  private static final String TRAK = "trak";

  private static final String TKHD = "tkhd";

  private static final String MDIA = "mdia";

  private static final String MDHD = "mdhd";

  private static final String MINF = "minf";

  private static final String STBL = "stbl";

  private static final String STSD = "stsd";

  private static final String MVEX = "mvex";

  private static final String TREX = "trex";

  private static final String TRAF = "traf";

  private static final String TFHD = "tfhd";

  private static final String TFDT = "tfdt";

  private static final String TRUN = "trun";

  private static final String AVC1 = "avc1";

  private static final String AVC3 = "avc3";

  private static final String MP4A = "mp4a";

  private static final String AVCC = "avcC";

  private static final String ESDS = "esds";

  private static final String NO_INDEX = "stream has no segment index";

  private static final String NO_CODEC = "stream has no supported codec";

  // Prefix of every parse error, followed by the type of the box being read.
  private static final String BAD_BOX = "malformed mp4 box ";

  /** One coded sample's place and timing in the file. */
  record Sample(long ptsMs, long offset, int size, boolean sync) {}

  /** One indexed segment: its file offset and its playback start in milliseconds. */
  private record Segment(long offset, long startMs) {}

  /** The track-wide defaults a fragment may omit. */
  private record Defaults(int duration, int size, int flags) {}

  private final HttpRangeChannel channel;

  /** The segment table, in playback order. */
  private final List<Segment> segments = new ArrayList<>();

  // Units per second from the chosen track's mdhd; sample times are divided by it.
  private int timescale;

  /** The id of the selected track, or zero when its header gave none. */
  private int trackId;

  private boolean video;

  // The avcC body for video or the AudioSpecificConfig for audio; stays null until a supported
  // track is found, and open fails if it is still null.
  private byte[] codecConfig;

  // Zero until a trex is read; each trex replaces it, so the last one in mvex is kept.
  private Defaults trackDefaults = new Defaults(0, 0, 0);

  /** The type of the most recently read header, for use by the callers. */
  private String headerType;

  // Set by nextChild; the empty string when a container had fewer than eight bytes left, so it
  // then matches no type.
  private String lastType;

  private Mp4Demuxer(final HttpRangeChannel channel) {

    this.channel = channel;
  }

  /** Reads the init section and the segment index; fails on anything unplayable. */
  static Mp4Demuxer open(final HttpRangeChannel channel) throws IOException {

    final var demuxer = new Mp4Demuxer(channel);
    demuxer.readInit();
    return demuxer;
  }

  boolean isVideo() {

    return video;
  }

  byte[] codecConfig() {

    return codecConfig;
  }

  int segmentCount() {

    return segments.size();
  }

  /** The index of the segment spanning an instant. */
  int segmentAt(final long time) {

    // Instants before the first start fall to segment zero, and instants past the last start fall
    // to the last segment. With starts 0, 2000 and 4000, an instant of 3000 returns 1.
    var low = 0;
    var high = segments.size() - 1;
    var found = 0;
    while (low <= high) { // binary search: greatest start not beyond the instant

      final var mid = (low + high) >>> 1;
      if (segments.get(mid).startMs() <= time) {

        found = mid;
        low = mid + 1;
      } else {

        high = mid - 1;
      }
    }
    return found;
  }

  /** Parses one segment's fragments into its samples, with file offsets. */
  List<Sample> readSegment(final int index) throws IOException {

    final var segment = segments.get(index);
    // The segment offset must point straight at a moof; any other box there, such as a styp,
    // fails.
    final var moof = readBox(segment.offset(), MOOF, MAX_FRAGMENT_BOX);
    final var samples = new ArrayList<Sample>();
    while (moof.hasRemaining()) {

      final var box = nextChild(moof);
      // Only traf children add samples; other children of the moof are skipped.
      if (TRAF.equals(lastType)) {

        parseTraf(box, segment.offset(), samples);
      }
    }
    // Orders samples by file position, so several trafs and runs are read in byte order even when
    // composition offsets reorder presentation times; the sort is stable.
    samples.sort((a, b) -> Long.compare(a.offset(), b.offset()));
    return samples;
  }

  /**
   * Reads one sample's bytes into the given buffer, growing it as needed.
   *
   * @return the buffer, flipped and ready to read.
   */
  ByteBuffer read(final Sample sample, final ByteBuffer buffer) throws IOException {

    if (sample.size() <= 0 || sample.size() > MAX_SAMPLE) {

      throw new IOException(BAD_BOX + TRUN);
    }
    // Reuses the caller's buffer when it is large enough; otherwise grows to at least double its
    // capacity. With capacity 100 and a 150-byte sample, the new buffer holds 200; with no buffer
    // it holds exactly the sample. Callers must keep the returned buffer.
    final var target = buffer != null && buffer.capacity() >= sample.size()
        ? buffer.clear()
        : ByteBuffer.allocate(Math.max(sample.size(), buffer == null ? 0 : buffer.capacity() * 2));
    target.limit(sample.size());
    channel.setPosition(sample.offset());
    readFully(target);
    target.flip();
    return target;
  }

  /** Reads top-level boxes from the start until a sidx arrives, parsing any moov on the way. */
  private void readInit() throws IOException {

    ByteBuffer sidx = null;
    var sidxEnd = 0L;
    final var total = channel.size();
    var position = 0L;
    while (position < total && sidx == null) {

      final var h = readHeader(position);
      final var bodySize = h[0];
      final var type = headerType;
      // h[0] is the whole box size including its header and h[1] is the header length. A size of
      // zero (box to end of file) is smaller than any header and is rejected here, unlike
      // nextChild.
      if (bodySize < h[1] || bodySize > total - position + h[1]) {

        throw new IOException(BAD_BOX + type);
      }
      if (MOOV.equals(type)) {

        parseMoov(readBody(position + h[1], bodySize - h[1]));
      } else if (SIDX.equals(type)) {

        sidx = readBody(position + h[1], bodySize - h[1]);
        // The byte just past the sidx, which anchors its first_offset.
        sidxEnd = position + bodySize;
      } else if (MOOF.equals(type)) {

        break; // a fragment before any index: we cannot seek by time
      }
      position += bodySize;
    }
    // Checked before the index, so a stream with neither reports the missing codec.
    if (codecConfig == null || timescale <= 0) {

      throw new IOException(NO_CODEC);
    }
    if (sidx == null) {

      throw new IOException(NO_INDEX);
    }
    parseSidx(sidx, sidxEnd);
  }

  private void parseMoov(final ByteBuffer moov) throws IOException {

    while (moov.hasRemaining()) {

      final var box = nextChild(moov);
      final var type = lastType;
      // Once a codec config is set, later traks are skipped, so the first usable track wins.
      if (TRAK.equals(type) && codecConfig == null) {

        parseTrak(box);
      } else if (MVEX.equals(type)) {

        while (box.hasRemaining()) {

          final var trex = nextChild(box);
          if (TREX.equals(lastType)) {

            // Skips the full box header, the track id and the sample description index to reach
            // the default duration, size and flags.
            trex.getInt(); // version, flags, track, description index
            trex.getInt();
            trex.getInt();
            trackDefaults = new Defaults(trex.getInt(), trex.getInt(), trex.getInt());
          }
        }
      }
    }
  }

  private void parseTrak(final ByteBuffer trak) throws IOException {

    // Searches a duplicate so trak's position is unchanged and the mdia search below still scans
    // from its start.
    final var tkhd = findChild(trak.duplicate(), TKHD);
    if (tkhd != null) {

      final var tkhdVersion = tkhd.get() & 0xFF;
      // The version byte is already consumed, so this skips three flag bytes and the creation and
      // modification times (8 bytes each in version 1, 4 otherwise) to reach track_ID.
      tkhd.position(tkhd.position() + FULL_BOX_HEADER - 1 + (tkhdVersion == 1 ? 2 * 8 : 2 * 4));
      trackId = tkhd.getInt();
    }
    final var mdia = findChild(trak, MDIA);
    if (mdia == null) {

      return;
    }
    // mdhd and minf are searched on separate duplicates, so their order inside mdia does not
    // matter.
    final var mdhd = findChild(mdia.duplicate(), MDHD);
    final var minf = findChild(mdia.duplicate(), MINF);
    final var stbl = minf == null ? null : findChild(minf, STBL);
    final var stsd = stbl == null ? null : findChild(stbl, STSD);
    if (mdhd == null || stsd == null) {

      return;
    }
    final var mdhdVersion = mdhd.get() & 0xFF;
    // Version 1 carries 64-bit creation and modification times, version 0 32-bit ones; the
    // timescale follows.
    mdhd.position(mdhd.position() + FULL_BOX_HEADER - 1 + (mdhdVersion == 1 ? 2 * 8 : 8));
    timescale = mdhd.getInt();
    stsd.position(stsd.position() + FULL_BOX_HEADER + 4); // version, flags, count
    // Only the first sample entry is examined.
    final var entry = nextChild(stsd);
    final var codec = lastType;
    if (AVC1.equals(codec) || AVC3.equals(codec)) {

      entry.position(entry.position() + VISUAL_ENTRY_FIELDS);
      final var avcc = findChild(entry, AVCC);
      // Without an avcC the config stays null and the next trak is tried.
      if (avcc != null) { // the decoder-configuration record, kept verbatim

        video = true;
        codecConfig = bytes(avcc);
      }
    } else if (MP4A.equals(codec)) {

      entry.position(entry.position() + AUDIO_ENTRY_FIELDS);
      final var esds = findChild(entry, ESDS);
      if (esds != null) {

        esds.position(esds.position() + FULL_BOX_HEADER);
        codecConfig = audioSpecificConfig(esds);
        video = false;
      }
    }
  }

  /** Unwraps the MPEG-4 descriptor tree down to the AudioSpecificConfig bytes it carries. */
  private static byte[] audioSpecificConfig(final ByteBuffer esds) throws IOException {

    // Expects the ES_Descriptor at once; a truncated body raises BufferUnderflowException from
    // ByteBuffer rather than an IOException.
    if ((esds.get() & 0xFF) != TAG_ES) {

      throw new IOException(BAD_BOX + ESDS);
    }
    // The descriptor lengths are read only to move past them; parsing relies on the fixed layout
    // instead.
    descriptorLength(esds);
    esds.getShort(); // es id
    final var flags = esds.get() & 0xFF;
    if ((flags & ES_FLAG_DEPENDENCE) != 0) {

      esds.getShort();
    }
    if ((flags & ES_FLAG_URL) != 0) {

      // A one-byte length followed by that many URL bytes.
      esds.position(esds.position() + (esds.get() & 0xFF));
    }
    if ((flags & ES_FLAG_OCR) != 0) {

      esds.getShort();
    }
    if ((esds.get() & 0xFF) != TAG_DECODER_CONFIG) {

      throw new IOException(BAD_BOX + ESDS);
    }
    descriptorLength(esds);
    esds.position(esds.position() + DECODER_CONFIG_FIELDS);
    // The DecoderSpecificInfo must follow the fixed fields directly.
    if ((esds.get() & 0xFF) != TAG_DECODER_SPECIFIC) {

      throw new IOException(BAD_BOX + ESDS);
    }
    final var length = descriptorLength(esds);
    if (length <= 0 || length > esds.remaining()) {

      throw new IOException(BAD_BOX + ESDS);
    }
    final var specific = new byte[length];
    esds.get(specific);
    return specific;
  }

  /** Reads one MPEG-4 descriptor length, where bit eight continues the value. */
  private static int descriptorLength(final ByteBuffer buffer) {

    var length = 0;
    // Up to four bytes of seven value bits each. Bytes 0x81 0x10 give (1 << 7) | 0x10 = 144; a
    // single 0x16 gives 22.
    for (var i = 0; i < DESCRIPTOR_LENGTH_BYTES; i++) {

      final var b = buffer.get() & 0xFF;
      length = (length << DESCRIPTOR_SHIFT) | (b & DESCRIPTOR_VALUE);
      if ((b & DESCRIPTOR_CONTINUE) == 0) {

        break;
      }
    }
    return length;
  }

  /** Reads a sidx box's references into the segment table. */
  private void parseSidx(final ByteBuffer sidx, final long anchor) throws IOException {

    final var version = sidx.get() & 0xFF;
    sidx.position(sidx.position() + FULL_BOX_HEADER - 1);
    sidx.getInt(); // the reference id
    // The sidx timescale, by which earliest time and durations are divided.
    final var index = Integer.toUnsignedLong(sidx.getInt());
    final long earliest;
    // Version 0 stores earliest presentation time and first offset as 32-bit values, version 1 as
    // 64-bit ones.
    if (version == 0) {

      earliest = Integer.toUnsignedLong(sidx.getInt());
    } else {

      earliest = sidx.getLong();
    }
    final long first;
    if (version == 0) {

      first = Integer.toUnsignedLong(sidx.getInt());
    } else {

      first = sidx.getLong();
    }
    sidx.getShort(); // reserved
    final var count = sidx.getShort() & 0xFFFF;
    if (index <= 0 || count == 0) {

      throw new IOException(NO_INDEX);
    }
    var offset = anchor + first;
    var time = earliest;
    for (var i = 0; i < count; i++) {

      final var size = sidx.getInt() & REFERENCE_SIZE_MASK;
      final var duration = Integer.toUnsignedLong(sidx.getInt());
      sidx.getInt(); // sap flags
      // With timescale 90000, earliest 0 and durations of 180000, starts are 0 ms then 2000 ms;
      // each segment's offset is the previous one plus its referenced size.
      segments.add(new Segment(offset, time * MILLIS_PER_SECOND / index));
      offset += size;
      time += duration;
    }
  }

  /** Collects one fragment's sample table, each sample with its absolute file offset. */
  private void parseTraf(final ByteBuffer traf, final long moofStart, final List<Sample> out)
      throws IOException {

    // Offsets default to the moof's own start unless tfhd gives an explicit base.
    var base = moofStart;
    var time = 0L;
    var duration = trackDefaults.duration();
    var size = trackDefaults.size();
    var flags = trackDefaults.flags();
    final var pending = new ArrayList<ByteBuffer>(); // runs are read after tfhd and tfdt
    while (traf.hasRemaining()) {

      final var box = nextChild(traf);
      final var type = lastType;
      if (TFHD.equals(type)) {

        final var tfhd = box.getInt() & FLAGS_MASK;
        final var track = box.getInt(); // the track id
        // A traf for another track adds nothing; a track id of zero accepts any traf.
        if (trackId != 0 && track != trackId) {

          return;
        }
        if ((tfhd & TFHD_BASE_OFFSET) != 0) {

          base = box.getLong();
        }
        if ((tfhd & TFHD_DESCRIPTION_INDEX) != 0) {

          box.getInt();
        }
        if ((tfhd & TFHD_DEFAULT_DURATION) != 0) {

          duration = box.getInt();
        }
        if ((tfhd & TFHD_DEFAULT_SIZE) != 0) {

          size = box.getInt();
        }
        if ((tfhd & TFHD_DEFAULT_FLAGS) != 0) {

          flags = box.getInt();
        }
      } else if (TFDT.equals(type)) {

        // The top byte of the first word is the version; version 1 stores a 64-bit decode time.
        // Without a tfdt the clock starts at zero.
        time = (box.getInt() >>> VERSION_SHIFT) == 1 ? box.getLong() : Integer.toUnsignedLong(box.getInt());
      } else if (TRUN.equals(type)) {

        pending.add(box);
      }
    }
    // Runs are handled in order and the decode clock carries across them within this traf.
    var next = base;
    for (final var trun : pending) {

      final var trunFlags = trun.getInt() & FLAGS_MASK;
      final var count = trun.getInt();
      // Without its own data offset a run starts where the previous run ended, the first one at
      // the base.
      var offset = next;
      if ((trunFlags & TRUN_DATA_OFFSET) != 0) {

        offset = base + trun.getInt();
      }
      var first = -1;
      if ((trunFlags & TRUN_FIRST_FLAGS) != 0) {

        first = trun.getInt();
      }
      // each sample either carries its own fields in the run or occupies its default size
      // in the file, so the count cannot exceed what either of them can hold
      final var fieldBytes = Integer.bitCount(
          trunFlags & (TRUN_DURATION | TRUN_SIZE | TRUN_FLAGS | TRUN_COMPOSITION)) * Integer.BYTES;
      // With duration and size flags set, fieldBytes is 8, so 800 remaining bytes allow 100
      // samples. With no per-sample fields, the bytes left in the file are divided by the default
      // size; a default size of zero leaves no room, so any positive count fails.
      final long room = fieldBytes > 0
          ? trun.remaining() / fieldBytes
          : size > 0 ? Math.max(0L, channel.size() - offset) / size : 0L;
      if (count > room) {

        throw new IOException(BAD_BOX + TRUN);
      }
      for (var i = 0; i < count; i++) {

        final var sampleDuration = (trunFlags & TRUN_DURATION) != 0 ? trun.getInt() : duration;
        final var sampleSize = (trunFlags & TRUN_SIZE) != 0 ? trun.getInt() : size;
        // Per-sample flags win; otherwise the first-sample flags apply to sample zero only, and
        // the default flags to the rest.
        final var sampleFlags = (trunFlags & TRUN_FLAGS) != 0
            ? trun.getInt()
            : i == 0 && first >= 0 ? first : flags;
        // the composition offset shifts only the presentation time; the decode clock
        // keeps accumulating the sample durations
        final var composition = (trunFlags & TRUN_COMPOSITION) != 0 ? trun.getInt() : 0;
        // With timescale 90000, decode time 180000 and composition 3000, the presentation time is
        // 183000 * 1000 / 90000 = 2033 ms, truncated.
        out.add(new Sample(
            (time + composition) * MILLIS_PER_SECOND / timescale,
            offset,
            sampleSize,
            (sampleFlags & NON_SYNC_FLAG) == 0));
        offset += Integer.toUnsignedLong(sampleSize);
        time += Integer.toUnsignedLong(sampleDuration);
      }
      next = offset;
    }
  }

  /** Reads a box's header at an offset, returning its total size and header length. */
  private long[] readHeader(final long offset) throws IOException {

    // Sized for a large header but limited to eight bytes, so only the plain header is read at
    // first.
    final var header = ByteBuffer.allocate(LARGE_HEADER_SIZE);
    header.limit(HEADER_SIZE);
    channel.setPosition(offset);
    readFully(header);
    header.flip();
    final var size = Integer.toUnsignedLong(header.getInt());
    headerType = fourcc(header);
    if (size == LARGE_SIZE_MARKER) {

      // The channel has already advanced past the first eight bytes, so this reads the 64-bit size
      // that follows them.
      header.clear();
      header.limit(HEADER_SIZE);
      readFully(header);
      header.flip();
      return new long[] {header.getLong(), LARGE_HEADER_SIZE};
    }
    return new long[] {size, HEADER_SIZE};
  }

  /** Reads the body of the named box found at an offset, within the caps. */
  private ByteBuffer readBox(final long offset, final String type, final int cap)
      throws IOException {

    final var h = readHeader(offset);
    final var bodySize = h[0];
    // Here the cap is compared with the whole box size; readBody then checks the body alone.
    if (!type.equals(headerType) || bodySize < h[1] || bodySize > cap) {

      throw new IOException(BAD_BOX + headerType);
    }
    return readBody(offset + h[1], bodySize - h[1]);
  }

  /** Reads a capped body as one buffer at a file offset. */
  private ByteBuffer readBody(final long offset, final long bodySize) throws IOException {

    if (bodySize > MAX_FRAGMENT_BOX) {

      throw new IOException(BAD_BOX + headerType);
    }
    // The cast is within range because the size was capped above.
    final var body = ByteBuffer.allocate((int) bodySize);
    channel.setPosition(offset);
    readFully(body);
    body.flip();
    return body;
  }

  private void readFully(final ByteBuffer buffer) throws IOException {

    // A single channel read may fill only part of the buffer, so it loops; end of stream before
    // the buffer is full is an error.
    while (buffer.hasRemaining()) {

      if (channel.read(buffer) < 0) {

        throw new IOException(BAD_BOX + headerType);
      }
    }
  }

  /** Slices the next child box out of a container's buffer, advancing past it. */
  private ByteBuffer nextChild(final ByteBuffer container) throws IOException {

    // A tail shorter than a header is treated as the container's end: it is consumed and an empty
    // box is returned.
    if (container.remaining() < HEADER_SIZE) {

      lastType = "";
      container.position(container.limit());
      return ByteBuffer.allocate(0);
    }
    long size = Integer.toUnsignedLong(container.getInt());
    lastType = fourcc(container);
    var headerSize = HEADER_SIZE;
    if (size == LARGE_SIZE_MARKER) {

      size = container.getLong();
      headerSize = LARGE_HEADER_SIZE;
    } else if (size == 0) {

      // A size of zero means the box runs to the end of its container.
      size = (long) container.remaining() + headerSize; // extends to the end of its container
    }
    final var bodySize = size - headerSize;
    // Also keeps the int casts below in range, since the body fits in the remaining bytes.
    if (bodySize < 0 || bodySize > container.remaining()) {

      throw new IOException(BAD_BOX + lastType);
    }
    // The child shares the container's bytes; its position starts at zero and its limit is the
    // body's end.
    final var child = container.slice(container.position(), (int) bodySize);
    container.position(container.position() + (int) bodySize);
    return child;
  }

  /** Finds the first direct child of a container that carries the wanted type. */
  private ByteBuffer findChild(final ByteBuffer container, final String type) throws IOException {

    // Advances the container past every box it scans, so callers pass a duplicate when they must
    // search the same container again; returns null when none matches.
    while (container.hasRemaining()) {

      final var box = nextChild(container);
      if (type.equals(lastType)) {

        return box;
      }
    }
    return null;
  }

  private static String fourcc(final ByteBuffer buffer) {

    final var chars = new char[HEADER_SIZE / 2];
    for (var i = 0; i < chars.length; i++) {

      // Each byte becomes one char of the same code point, so any byte value maps to a char.
      chars[i] = (char) (buffer.get() & 0xFF);
    }
    return new String(chars);
  }

  private static byte[] bytes(final ByteBuffer buffer) {

    // Copies the bytes from the buffer's position to its limit and advances it.
    final var data = new byte[buffer.remaining()];
    buffer.get(data);
    return data;
  }
}
