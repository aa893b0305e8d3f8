/*
 * Connects a blocking SocketChannel to the Unix domain socket that a Discord client publishes.
 * Reads return whatever the socket has, or -1 at end of stream; writes loop until every byte is
 * sent and fail once the channel has been closed.
 */
package evo.systems.base.discord;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;

/** A Discord IPC channel backed by a Unix domain socket. */
final class SocketIpcChannel implements IpcChannel {
    private final SocketChannel channel;

    SocketIpcChannel(final Path path) throws IOException {
        channel = SocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            channel.connect(UnixDomainSocketAddress.of(path));
        } catch (IOException exception) {
            channel.close();
            throw exception;
        }
    }

    @Override
    public int read(final byte[] buffer, final int offset, final int length) throws IOException {
        return channel.read(ByteBuffer.wrap(buffer, offset, length));
    }

    @Override
    public void write(final byte[] bytes) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        while (buffer.hasRemaining()) {
            if (!channel.isOpen()) {
                throw new IOException(IpcConnector.WRITE_CLOSED);
            }
            channel.write(buffer);
        }
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}
