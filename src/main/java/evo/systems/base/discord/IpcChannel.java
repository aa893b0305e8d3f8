package evo.systems.base.discord;

import java.io.Closeable;
import java.io.IOException;

/** A bidirectional, duplex stream to a locally running Discord client. */
interface IpcChannel extends Closeable {

    /** Reads up to {@code length} bytes into {@code buffer}, returning a negative value at end of stream. */
    int read(byte[] buffer, int offset, int length) throws IOException;

    /** Writes {@code bytes} in full. */
    void write(byte[] bytes) throws IOException;
}
