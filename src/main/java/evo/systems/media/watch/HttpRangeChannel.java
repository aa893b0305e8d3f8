/*
 * Adapts a RangeBlockReader to JCodec's SeekableByteChannel so its demuxers can read remote media.
 * Each read maps the current position to a 512 KiB block index and offset, copies from the blocks
 * the reader returns, and advances a position that seeks may set freely; writing and truncation
 * always throw.
 */
package evo.systems.media.watch;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NonWritableChannelException;

import org.jcodec.common.io.SeekableByteChannel;

/**
 * Presents a {@link RangeBlockReader} as the read-only, seekable channel which jcodec expects.
 * <p>
 * Reads are served block by block from the reader; writing and truncating are rejected.
 */
final class HttpRangeChannel implements SeekableByteChannel {

  private static final int END_OF_STREAM = -1;
  private static final long BLOCK_BYTES = 524_288L;

  private final RangeBlockReader source;
  private long position;
  private boolean open = true;

  HttpRangeChannel(RangeBlockReader source) {
    this.source = source;
  }

  @Override
  public long position() {
    return position;
  }

  @Override
  public SeekableByteChannel setPosition(long newPosition) {
    // Negative positions clamp to 0; positions past the end are allowed, and read() then reports
    // end of stream.
    this.position = Math.max(0, newPosition);
    return this;
  }

  @Override
  public long size() throws IOException {
    return source.size();
  }

  @Override
  public SeekableByteChannel truncate(long size) {
    throw new NonWritableChannelException();
  }

  @Override
  public int read(ByteBuffer destination) throws IOException {
    if (!open) {
      throw new ClosedChannelException();
    }

    long contentSize = source.size();
    if (position >= contentSize) {
      return END_OF_STREAM;
    }

    int copied = 0;
    while (destination.hasRemaining() && position < contentSize) {
      // Fetch the block containing the current position and copy from it.
      long blockIndex = position / BLOCK_BYTES;
      int offset = (int) (position % BLOCK_BYTES);
      byte[] data = source.block(blockIndex);

      // A block shorter than the offset ends the read early with what was copied so far.
      if (offset >= data.length) {
        break;
      }
      final int fetched = Math.min(destination.remaining(), data.length - offset);
      destination.put(data, offset, fetched);
      position += fetched;
      copied += fetched;
    }

    // Copying nothing is reported as end of stream rather than as zero.
    return (copied == 0) ? END_OF_STREAM : copied;
  }

  @Override
  public int write(ByteBuffer src) {
    throw new NonWritableChannelException();
  }

  @Override
  public boolean isOpen() {
    return open;
  }

  @Override
  public void close() {
    // Only this channel is marked closed and the reader is left alone; reads then throw, while
    // position and size still work.
    open = false;
  }
}
