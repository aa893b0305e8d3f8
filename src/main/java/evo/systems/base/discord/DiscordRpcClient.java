/*
 * Keeps one Discord IPC session alive and sends it the most recently requested activity. The
 * worker thread loops in run. Each step does one of three things: it connects, writing the
 * handshake and starting a reader bound to that channel; it waits for the reader to see READY; or
 * it sends a SET_ACTIVITY frame when the desired presence has changed and the update interval has
 * passed. The reader decodes frames, answers pings and sets the shared ready flag. A failed read
 * or write, a close frame or a handshake timeout calls disconnect, which clears the channel, ready
 * and published state so a later step reconnects. Closing runs on a throwaway thread so neither
 * loop blocks on it.
 */
package evo.systems.base.discord;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Drives the Discord Rich Presence session over the local IPC bridge.
 *
 * <p>A single worker re-establishes the connection whenever it is lost, completes the Discord
 * handshake on an isolated reader, answers keepalive frames, and republishes the desired presence
 * on a fixed cadence. Callers only hand over the desired presence through {@link #publish}; all
 * socket work stays on the client's own threads.
 */
public final class DiscordRpcClient {
    private static final String APPLICATION_ID = "YOUR_DISCORD_APPLICATION_ID";
    private static final String WORKER_THREAD = "evo-discord-rpc";
    private static final String READER_THREAD = "evo-discord-rpc-reader";
    private static final String CLOSER_THREAD = "evo-discord-rpc-closer";

    /**
     * Frame opcodes, sent as the first little-endian int of every header; handle acts on FRAME,
     * PING and CLOSE and ignores any other opcode.
     */
    private static final int OP_HANDSHAKE = 0;
    private static final int OP_FRAME = 1;
    private static final int OP_CLOSE = 2;
    private static final int OP_PING = 3;
    private static final int OP_PONG = 4;

    private static final int PROTOCOL_VERSION = 1;
    /**
     * A header is two 4-byte ints, the opcode and then the payload length; an incoming length
     * above MAX_FRAME_BYTES ends the read loop with an IOException.
     */
    private static final int HEADER_BYTES = 8;
    private static final int MAX_FRAME_BYTES = 64 * 1024;

    /**
     * Each step returns how long to sleep: the poll interval while connected or after a successful
     * open, the reconnect delay after a failed open or a handshake timeout; READY must arrive
     * within the handshake timeout, and activity frames go out at most once per update interval.
     */
    private static final long POLL_INTERVAL_MILLIS = 250L;
    private static final long RECONNECT_DELAY_MILLIS = 15_000L;
    private static final long HANDSHAKE_TIMEOUT_MILLIS = 5_000L;
    private static final long UPDATE_INTERVAL_MILLIS = 4_000L;

    private static final String KEY_VERSION = "v";
    private static final String KEY_CLIENT_ID = "client_id";
    private static final String KEY_COMMAND = "cmd";
    private static final String KEY_NONCE = "nonce";
    private static final String KEY_ARGUMENTS = "args";
    private static final String KEY_PROCESS_ID = "pid";
    private static final String KEY_ACTIVITY = "activity";
    private static final String KEY_EVENT = "evt";

    private static final String COMMAND_SET_ACTIVITY = "SET_ACTIVITY";
    private static final String EVENT_READY = "READY";
    private static final String EVENT_ERROR = "ERROR";
    private static final String WRITE_FAILURE = "discord rpc write failed";
    private static final String READ_FAILURE = "discord rpc read failed";
    private static final String FRAME_OVERSIZE = "discord rpc frame exceeds the accepted size";
    private static final String STREAM_CLOSED = "discord rpc stream closed";
    private static final String REJECTED = "discord rpc rejected the presence: {}";

    private static final DiscordRpcClient INSTANCE = new DiscordRpcClient();

    /**
     * Serialises whole frames written by the worker (handshake, activity) and by the reader (pong)
     * so their bytes never interleave on the channel.
     */
    private final Object writeLock = new Object();
    private final AtomicBoolean running = new AtomicBoolean();

    /**
     * Null while disconnected; a reader compares it with the channel it was started for to tell
     * whether it still owns the session.
     */
    private volatile IpcChannel channel;
    private volatile Thread worker;
    /**
     * Latest presence handed over by publish, read once per step; stop sets it to null.
     */
    private volatile RichPresence desired;
    /**
     * Set by the reader on a READY event and cleared by disconnect; step sends nothing until it is
     * true.
     */
    private volatile boolean ready;
    private volatile long connectedAt;

    /**
     * Written by step after a successful send and reset by disconnect; step uses them to skip
     * presences equal to the last one sent.
     */
    private RichPresence published;
    private long publishedAt;

    private DiscordRpcClient() {
    }

    public static DiscordRpcClient getInstance() {
        return INSTANCE;
    }

    public void start() {
        // compareAndSet makes repeated start calls no-ops while a worker is running.
        if (!running.compareAndSet(false, true)) {
            return;
        }
        Thread thread = new Thread(this::run, WORKER_THREAD);
        thread.setDaemon(true);
        worker = thread;
        thread.start();
    }

    public void stop() {
        // Only the call that flips running from true to false proceeds; clearing desired means a
        // later start sends nothing until publish is called again.
        if (!running.compareAndSet(true, false)) {
            return;
        }
        desired = null;
        disconnect();
        Thread thread = worker;
        worker = null;
        if (thread != null) {
            // The interrupt wakes the worker out of sleepQuietly, so run exits at once instead of
            // after a sleep of up to the reconnect delay.
            thread.interrupt();
        }
    }

    public void publish(final RichPresence presence) {
        desired = presence;
    }

    private void run() {
        while (running.get() && !Thread.currentThread().isInterrupted()) {
            if (!sleepQuietly(step())) {
                break;
            }
        }
        // Also runs after stop has already disconnected; that second call finds channel null and
        // detaches nothing.
        disconnect();
    }

    /**
     * Decides one step of the worker and returns the sleep that follows it; for example, 3000 ms
     * after connecting without READY it polls again in 250 ms, and at 5000 ms or later it drops
     * the channel and waits 15000 ms.
     */
    private long step() {
        IpcChannel channel = this.channel;
        if (channel == null) {
            return connect() ? POLL_INTERVAL_MILLIS : RECONNECT_DELAY_MILLIS;
        }

        long now = System.currentTimeMillis();
        if (!ready) {
            if (now - connectedAt < HANDSHAKE_TIMEOUT_MILLIS) {
                return POLL_INTERVAL_MILLIS;
            }
            disconnect();
            return RECONNECT_DELAY_MILLIS;
        }

        RichPresence presence = desired;
        // publishedAt is 0 after disconnect, so the first send after a reconnect is always due;
        // otherwise a change at t=12000 after a send at t=10000 waits for a step at or after
        // t=14000.
        boolean due = now - publishedAt >= UPDATE_INTERVAL_MILLIS;
        if (presence != null && due && !presence.equals(published) && send(presence)) {
            // Recorded only when the write succeeded; a failed write has already disconnected,
            // which resets these fields.
            synchronized (this) {
                if (this.channel == channel) {
                    published = presence;
                    publishedAt = now;
                }
            }
        }
        return POLL_INTERVAL_MILLIS;
    }

    /**
     * Stores the channel and connectedAt before writing the handshake, so a failed handshake write
     * goes through disconnect, which clears it again; false then makes step back off.
     */
    private boolean connect() {
        IpcChannel channel = IpcConnector.open();
        if (channel == null) {
            return false;
        }

        this.channel = channel;
        connectedAt = System.currentTimeMillis();

        JsonObject payload = new JsonObject();
        payload.addProperty(KEY_VERSION, PROTOCOL_VERSION);
        payload.addProperty(KEY_CLIENT_ID, APPLICATION_ID);
        if (!writeJson(channel, OP_HANDSHAKE, payload)) {
            return false;
        }

        // The reader keeps the channel it was started for, so a reader from an earlier connection
        // stops as soon as this.channel changes.
        Thread reader = new Thread(() -> read(channel), READER_THREAD);
        reader.setDaemon(true);
        reader.start();
        return true;
    }

    /**
     * Wraps the presence with this process id under args; every frame gets a fresh random nonce.
     */
    private boolean send(final RichPresence presence) {
        JsonObject activity = new JsonObject();
        activity.addProperty(KEY_PROCESS_ID, ProcessHandle.current().pid());
        activity.add(KEY_ACTIVITY, presence.toJson());

        JsonObject payload = new JsonObject();
        payload.addProperty(KEY_COMMAND, COMMAND_SET_ACTIVITY);
        payload.addProperty(KEY_NONCE, UUID.randomUUID().toString());
        payload.add(KEY_ARGUMENTS, activity);
        // Reads the field at call time; if a concurrent disconnect has nulled it, writeFrame
        // returns false and nothing is recorded.
        return writeJson(channel, OP_FRAME, payload);
    }

    private boolean writeJson(final IpcChannel channel, final int opcode, final JsonObject payload) {
        return writeFrame(channel, opcode, payload.toString().getBytes(StandardCharsets.UTF_8));
    }

    private boolean writeFrame(final IpcChannel channel, final int opcode, final byte[] payload) {
        if (channel == null) {
            return false;
        }

        // Header and payload share one little-endian buffer so the frame goes out in a single
        // write; opcode 1 with a 20-byte payload becomes 28 bytes: 01 00 00 00, 14 00 00 00, then
        // the payload.
        ByteBuffer header = ByteBuffer.allocate(HEADER_BYTES + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(opcode);
        header.putInt(payload.length);
        header.put(payload);
        try {
            synchronized (writeLock) {
                channel.write(header.array());
            }
            return true;
        } catch (IOException exception) {
            // Dropping the session here lets the worker reconnect on a later step.
            EvoLog.warn(LogCategory.SOCIAL, WRITE_FAILURE, exception);
            disconnect();
            return false;
        }
    }

    /**
     * Reads one frame per pass: exactly 8 header bytes, then exactly length payload bytes, then
     * dispatch.
     */
    private void read(final IpcChannel channel) {
        byte[] header = new byte[HEADER_BYTES];
        try {
            while (running.get() && this.channel == channel) {
                readFully(channel, header, HEADER_BYTES);
                ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                int opcode = buffer.getInt();
                int length = buffer.getInt();
                // The length is a signed int, so a negative value is rejected along with oversized
                // ones.
                if (length < 0 || length > MAX_FRAME_BYTES) {
                    throw new IOException(FRAME_OVERSIZE);
                }
                byte[] payload = new byte[length];
                readFully(channel, payload, length);
                handle(channel, opcode, payload);
            }
        } catch (IOException exception) {
            // Errors after stop, or after a newer channel replaced this one, come from the close
            // itself and are dropped silently; only a failure of the current session is logged and
            // disconnected.
            if (running.get() && this.channel == channel) {
                EvoLog.warn(LogCategory.SOCIAL, READ_FAILURE, exception);
                disconnect();
            }
        }
    }

    private void handle(final IpcChannel channel, final int opcode, final byte[] payload) {
        switch (opcode) {
            case OP_FRAME -> inspect(payload);
            // The pong echoes the ping's payload bytes unchanged.
            case OP_PING -> writeFrame(channel, OP_PONG, payload);
            case OP_CLOSE -> disconnect();
            default -> {
            }
        }
    }

    /**
     * Payloads that are not JSON objects are ignored; getAsJsonObject throws IllegalStateException
     * for other JSON values, so it is caught alongside syntax errors. READY completes the
     * handshake, ERROR is logged with the raw body, and other events are ignored.
     */
    private void inspect(final byte[] payload) {
        String body = new String(payload, StandardCharsets.UTF_8);
        JsonObject response;
        try {
            response = JsonParser.parseString(body).getAsJsonObject();
        } catch (JsonSyntaxException | IllegalStateException exception) {
            return;
        }
        if (!response.has(KEY_EVENT) || response.get(KEY_EVENT).isJsonNull()) {
            return;
        }

        String event = response.get(KEY_EVENT).getAsString();
        if (EVENT_READY.equals(event)) {
            ready = true;
        } else if (EVENT_ERROR.equals(event)) {
            EvoLog.warn(LogCategory.SOCIAL, REJECTED, body);
        }
    }

    /**
     * The swap and reset happen under the instance monitor, so when worker, reader and stop race,
     * only one caller takes the non-null channel and closes it.
     */
    private void disconnect() {
        IpcChannel channel;
        synchronized (this) {
            channel = this.channel;
            this.channel = null;
            ready = false;
            published = null;
            publishedAt = 0L;
        }
        detach(channel);
    }

    /**
     * Releases {@code channel} on a dedicated daemon thread, so the calling thread never waits on
     * the close.
     */
    private static void detach(final IpcChannel channel) {
        if (channel == null) {
            return;
        }
        Thread closer = new Thread(() -> release(channel), CLOSER_THREAD);
        closer.setDaemon(true);
        closer.start();
    }

    private static void release(final IpcChannel channel) {
        try {
            channel.close();
        } catch (IOException exception) {
            EvoLog.debug(LogCategory.SOCIAL, STREAM_CLOSED);
        }
    }

    /**
     * Loops because a read may return fewer bytes than requested; a negative count before length
     * bytes have arrived becomes an EOFException, and a zero count simply reads again.
     */
    private static void readFully(final IpcChannel channel, final byte[] buffer, final int length) throws IOException {
        int offset = 0;
        while (offset < length) {
            int read = channel.read(buffer, offset, length - offset);
            if (read < 0) {
                throw new EOFException(STREAM_CLOSED);
            }
            offset += read;
        }
    }

    /**
     * On interrupt, restores the flag and returns false, which makes run leave its loop.
     */
    private static boolean sleepQuietly(final long millis) {
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
