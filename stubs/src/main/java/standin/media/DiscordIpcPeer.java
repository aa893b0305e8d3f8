// Stand-in for a locally running Discord client's IPC endpoint (a Unix domain socket named discord-ipc-N), for the mod's rich presence (see README).
package standin.media;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Accepts clients on {@code directory/discord-ipc-N} and speaks the frame protocol: each frame is
 * an opcode and a length, both little-endian ints, then JSON. A handshake (0) is answered with a
 * READY dispatch, a SET_ACTIVITY command (1) is recorded and echoed back, a ping (3) gets a pong (4)
 * and a close (2) ends the connection. The directory to use is the one the mod probes first: the
 * first of XDG_RUNTIME_DIR, TMPDIR, TMP and TEMP that is set, else /tmp.
 */
public final class DiscordIpcPeer implements AutoCloseable {
    private static final int OP_HANDSHAKE = 0;
    private static final int OP_FRAME = 1;
    private static final int OP_CLOSE = 2;
    private static final int OP_PING = 3;
    private static final int OP_PONG = 4;

    private final Path socket;
    private final ServerSocketChannel server;
    private final LinkedBlockingQueue<JsonObject> activities = new LinkedBlockingQueue<>();
    private volatile String clientId;

    private DiscordIpcPeer(Path socket, ServerSocketChannel server) {
        this.socket = socket;
        this.server = server;
    }

    /** The directory the mod looks in first for the socket. */
    public static Path defaultDirectory() {
        for (String variable : new String[]{"XDG_RUNTIME_DIR", "TMPDIR", "TMP", "TEMP"}) {
            String value = System.getenv(variable);
            if (value != null && !value.isBlank()) {
                return Path.of(value);
            }
        }
        return Path.of("/tmp");
    }

    /** Listens on the first free discord-ipc-N in the directory. */
    public static DiscordIpcPeer start(Path directory) throws IOException {
        Files.createDirectories(directory);
        for (int instance = 0; instance < 10; instance++) {
            Path socket = directory.resolve("discord-ipc-" + instance);
            if (Files.exists(socket)) {
                continue;
            }
            ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
            server.bind(UnixDomainSocketAddress.of(socket));
            DiscordIpcPeer peer = new DiscordIpcPeer(socket, server);
            Thread acceptor = new Thread(peer::accept, "discord-ipc-peer");
            acceptor.setDaemon(true);
            acceptor.start();
            return peer;
        }
        throw new IOException("every discord-ipc socket name is taken in " + directory);
    }

    /** The client id of the last handshake, or null. */
    public String clientId() {
        return clientId;
    }

    /** Waits for the next activity a client set; null when none arrives in time. */
    public JsonObject nextActivity(long timeout, TimeUnit unit) throws InterruptedException {
        return activities.poll(timeout, unit);
    }

    @Override
    public void close() throws IOException {
        server.close();
        Files.deleteIfExists(socket);
    }

    private void accept() {
        while (server.isOpen()) {
            try {
                SocketChannel client = server.accept();
                Thread session = new Thread(() -> serve(client), "discord-ipc-peer-session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(SocketChannel client) {
        try (client) {
            while (true) {
                ByteBuffer header = readFully(client, 8);
                int opcode = header.getInt();
                int length = header.getInt();
                String body = StandardCharsets.UTF_8.decode(readFully(client, length)).toString();
                switch (opcode) {
                    case OP_HANDSHAKE -> {
                        clientId = JsonParser.parseString(body).getAsJsonObject().get("client_id").getAsString();
                        JsonObject ready = new JsonObject();
                        ready.addProperty("cmd", "DISPATCH");
                        ready.addProperty("evt", "READY");
                        ready.add("data", new JsonObject());
                        write(client, OP_FRAME, ready.toString());
                    }
                    case OP_FRAME -> {
                        JsonObject command = JsonParser.parseString(body).getAsJsonObject();
                        JsonObject reply = new JsonObject();
                        reply.addProperty("cmd", command.get("cmd").getAsString());
                        reply.add("nonce", command.get("nonce"));
                        if ("SET_ACTIVITY".equals(command.get("cmd").getAsString())) {
                            JsonObject activity = command.getAsJsonObject("args").getAsJsonObject("activity");
                            activities.add(activity);
                            reply.add("data", activity);
                        } else {
                            reply.addProperty("evt", "ERROR");
                        }
                        write(client, OP_FRAME, reply.toString());
                    }
                    case OP_PING -> write(client, OP_PONG, body);
                    case OP_CLOSE -> {
                        return;
                    }
                    default -> {
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // The client went away or sent something unreadable; the session ends.
        }
    }

    private static ByteBuffer readFully(SocketChannel client, int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) {
            if (client.read(buffer) < 0) {
                throw new IOException("client closed the socket");
            }
        }
        return buffer.flip();
    }

    private static void write(SocketChannel client, int opcode, String json) throws IOException {
        byte[] payload = json.getBytes(StandardCharsets.UTF_8);
        ByteBuffer frame = ByteBuffer.allocate(8 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(opcode).putInt(payload.length).put(payload).flip();
        while (frame.hasRemaining()) {
            client.write(frame);
        }
    }
}
