// Stand-in for the bug-report ticket service the mod's tickets page talks to, on loopback (see README).
package standin.social;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Every request is one JSON POST marked with the X-Evo-Ticket header and carrying a token and an
 * action. Tickets belong to the token that filed them. list gives that token's tickets, get one
 * ticket with its history and thread under "ticket" (reading marks the developer's messages seen),
 * create files a ticket, reply adds the user's message (409 once closed), and upload takes an
 * attachment in base64 chunks, adding it to its message when the last chunk arrives.
 * {@link #answer} and {@link #setStatus} play the developer's side. Point the mod at it with the
 * system property evo.tickets.url set to {@link #url()}.
 */
public final class TicketServer implements AutoCloseable {
    private final Map<String, Ticket> tickets = new LinkedHashMap<>();
    /** Upload id to the bytes received so far and to the number of chunks they came in. */
    private final Map<String, ByteArrayOutputStream> uploads = new LinkedHashMap<>();
    private final Map<String, Integer> chunkCounts = new LinkedHashMap<>();
    private final AtomicInteger numbers = new AtomicInteger();
    private final HttpServer server;

    private static final class Ticket {
        final String id = UUID.randomUUID().toString();
        final String owner;
        final int number;
        final String title;
        final long createdAt = System.currentTimeMillis();
        String status = "delivered";
        final JsonArray history = new JsonArray();
        final List<JsonObject> thread = new ArrayList<>();

        Ticket(String owner, int number, String title) {
            this.owner = owner;
            this.number = number;
            this.title = title;
        }
    }

    private TicketServer(HttpServer server) {
        this.server = server;
    }

    public static TicketServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        TicketServer tickets = new TicketServer(http);
        http.createContext("/", tickets::handle);
        http.start();
        return tickets;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/configs";
    }

    /** The developer answers a ticket; false when there is no such ticket. */
    public synchronized boolean answer(String ticketId, String text) {
        Ticket ticket = tickets.get(ticketId);
        if (ticket == null) return false;
        ticket.thread.add(message("dev", text, false));
        return true;
    }

    /** The developer moves a ticket to delivered, in_progress or closed. */
    public synchronized boolean setStatus(String ticketId, String status) {
        Ticket ticket = tickets.get(ticketId);
        if (ticket == null) return false;
        ticket.status = status;
        ticket.history.add(step(status));
        return true;
    }

    /** Ids of every ticket filed, oldest first. */
    public synchronized List<String> ticketIds() {
        return List.copyOf(tickets.keySet());
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            JsonObject request = "POST".equals(exchange.getRequestMethod())
                    && "1".equals(exchange.getRequestHeaders().getFirst("X-Evo-Ticket"))
                    ? parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
            Reply reply;
            if (request == null) {
                reply = new Reply(400, error("bad request"));
            } else if (text(request, "token").isEmpty()) {
                reply = new Reply(401, error("sign in"));
            } else {
                synchronized (this) {
                    reply = switch (text(request, "action")) {
                        case "list" -> list(request);
                        case "get" -> get(request);
                        case "create" -> create(request);
                        case "reply" -> reply(request);
                        case "upload" -> upload(request);
                        default -> new Reply(400, error("unknown action"));
                    };
                }
            }
            byte[] body = reply.body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(reply.status, body.length);
            exchange.getResponseBody().write(body);
        }
    }

    private record Reply(int status, JsonObject body) {
    }

    private Reply list(JsonObject request) {
        JsonArray list = new JsonArray();
        for (Ticket ticket : tickets.values()) {
            if (ticket.owner.equals(text(request, "token"))) list.add(summary(ticket));
        }
        JsonObject body = new JsonObject();
        body.add("tickets", list);
        return new Reply(200, body);
    }

    private Reply get(JsonObject request) {
        Ticket ticket = owned(request);
        if (ticket == null) return new Reply(404, error("no such ticket"));
        JsonObject body = new JsonObject();
        body.add("ticket", detail(ticket));
        ticket.thread.forEach(message -> message.addProperty("seen", true));
        return new Reply(200, body);
    }

    private Reply create(JsonObject request) {
        String title = text(request, "title").trim();
        String text = text(request, "text").trim();
        if (title.isEmpty() || text.isEmpty()) return new Reply(400, error("empty"));
        Ticket ticket = new Ticket(text(request, "token"), numbers.incrementAndGet(), title);
        ticket.history.add(step(ticket.status));
        JsonObject message = message("user", text, true);
        ticket.thread.add(message);
        tickets.put(ticket.id, ticket);
        JsonObject body = new JsonObject();
        body.add("ticket", detail(ticket));
        body.addProperty("messageId", message.get("id").getAsString());
        return new Reply(200, body);
    }

    private Reply reply(JsonObject request) {
        Ticket ticket = owned(request);
        if (ticket == null) return new Reply(404, error("no such ticket"));
        if (ticket.status.equals("closed")) return new Reply(409, error("closed"));
        String text = text(request, "text").trim();
        if (text.isEmpty()) return new Reply(400, error("empty"));
        JsonObject message = message("user", text, true);
        ticket.thread.add(message);
        JsonObject body = new JsonObject();
        body.add("message", message);
        return new Reply(200, body);
    }

    private Reply upload(JsonObject request) {
        Ticket ticket = owned(request);
        JsonObject message = ticket == null ? null : ticket.thread.stream()
                .filter(candidate -> candidate.get("id").getAsString().equals(text(request, "messageId")))
                .findFirst().orElse(null);
        if (message == null) return new Reply(404, error("no such message"));
        int index = request.has("index") ? request.get("index").getAsInt() : -1;
        int total = request.has("total") ? request.get("total").getAsInt() : 0;
        String key = text(request, "uploadId");
        ByteArrayOutputStream data = uploads.computeIfAbsent(key, id -> new ByteArrayOutputStream());
        // Chunks must come in order: index 0 starts the file and each next one follows.
        if (index != chunkCounts.getOrDefault(key, 0) || index >= total) {
            uploads.remove(key);
            chunkCounts.remove(key);
            return new Reply(400, error("chunk out of order"));
        }
        data.writeBytes(Base64.getDecoder().decode(text(request, "data")));
        chunkCounts.merge(key, 1, Integer::sum);
        if (index == total - 1) {
            String name = text(request, "name");
            JsonObject attachment = new JsonObject();
            attachment.addProperty("name", name);
            attachment.addProperty("kind", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "");
            attachment.addProperty("size", data.size());
            message.getAsJsonArray("attachments").add(attachment);
            uploads.remove(key);
            chunkCounts.remove(key);
        }
        return new Reply(200, new JsonObject());
    }

    private Ticket owned(JsonObject request) {
        Ticket ticket = tickets.get(text(request, "id"));
        return ticket != null && ticket.owner.equals(text(request, "token")) ? ticket : null;
    }

    private static JsonObject summary(Ticket ticket) {
        JsonObject summary = new JsonObject();
        JsonObject last = ticket.thread.getLast();
        summary.addProperty("id", ticket.id);
        summary.addProperty("number", ticket.number);
        summary.addProperty("title", ticket.title);
        summary.addProperty("status", ticket.status);
        summary.addProperty("createdAt", ticket.createdAt);
        summary.addProperty("updatedAt", last.get("at").getAsLong());
        summary.addProperty("unread", ticket.thread.stream().filter(message -> !message.get("seen").getAsBoolean()).count());
        summary.addProperty("messages", ticket.thread.size());
        summary.addProperty("preview", last.get("text").getAsString());
        summary.addProperty("previewAuthor", last.get("author").getAsString());
        return summary;
    }

    private static JsonObject detail(Ticket ticket) {
        JsonObject detail = summary(ticket);
        detail.add("history", ticket.history.deepCopy());
        JsonArray thread = new JsonArray();
        ticket.thread.forEach(message -> thread.add(message.deepCopy()));
        detail.add("thread", thread);
        return detail;
    }

    private static JsonObject message(String author, String text, boolean seen) {
        JsonObject message = new JsonObject();
        message.addProperty("id", UUID.randomUUID().toString());
        message.addProperty("author", author);
        message.addProperty("text", text);
        message.addProperty("at", System.currentTimeMillis());
        message.addProperty("seen", seen);
        message.add("attachments", new JsonArray());
        return message;
    }

    private static JsonObject step(String status) {
        JsonObject step = new JsonObject();
        step.addProperty("status", status);
        step.addProperty("at", System.currentTimeMillis());
        return step;
    }

    private static String text(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : "";
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    private static JsonObject parse(String body) {
        try {
            JsonElement root = JsonParser.parseString(body);
            return root.isJsonObject() ? root.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
