/*
 * Turns ticket service JSON bodies into the typed ticket records through lenient readers.
 * summaries walks the tickets array, while detail reads the summary fields from the top level of
 * the same body plus its history and thread arrays; message and attachment build the nested parts.
 * Every field passes through string, number, bool or array, which return an empty or zero value
 * instead of throwing, so malformed input yields blank records. Lists handed out are made with
 * List.copyOf and are therefore unmodifiable.
 */
package evo.systems.report.ticket;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import evo.systems.report.ReportAttachmentInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Překlad JSON odpovědi tiketové služby na typový model. Chybějící číslo je
 * nula, chybějící řetězec je prázdný, chybějící pole je prázdné.
 */
final class TicketJson {

    private TicketJson() {
    }

    static List<TicketSummary> summaries(JsonObject body) {
        List<TicketSummary> summaries = new ArrayList<>();
        for (JsonElement element : array(body, "tickets")) {
            // Entries that are not objects, such as numbers or nulls, are skipped silently, so the
            // result can be shorter than the JSON array.
            if (element.isJsonObject()) {
                summaries.add(summary(element.getAsJsonObject()));
            }
        }
        return List.copyOf(summaries);
    }

    static TicketDetail detail(JsonObject body) {
        List<TicketStatusChange> history = new ArrayList<>();
        for (JsonElement element : array(body, "history")) {
            if (element.isJsonObject()) {
                JsonObject step = element.getAsJsonObject();
                // Steps keep their JSON order, which reachedAt depends on, and a missing at
                // becomes 0.
                history.add(new TicketStatusChange(TicketStatus.of(string(step, "status")), number(step, "at")));
            }
        }
        List<TicketMessage> thread = new ArrayList<>();
        for (JsonElement element : array(body, "thread")) {
            if (element.isJsonObject()) {
                thread.add(message(element.getAsJsonObject()));
            }
        }
        // The summary is read from the same top-level object as history and thread, so a detail
        // body carries the summary fields alongside those arrays.
        return new TicketDetail(summary(body), List.copyOf(history), List.copyOf(thread));
    }

    static TicketMessage message(JsonObject message) {
        List<ReportAttachmentInfo> attachments = new ArrayList<>();
        for (JsonElement element : array(message, "attachments")) {
            if (element.isJsonObject()) {
                attachments.add(attachment(element.getAsJsonObject()));
            }
        }
        return new TicketMessage(
                string(message, "id"),
                TicketAuthor.of(string(message, "author")),
                string(message, "text"),
                number(message, "at"),
                bool(message, "seen"),
                List.copyOf(attachments));
    }

    static ReportAttachmentInfo attachment(JsonObject attachment) {
        return new ReportAttachmentInfo(
                string(attachment, "name"), string(attachment, "kind"), number(attachment, "size"));
    }

    private static TicketSummary summary(JsonObject object) {
        return new TicketSummary(
                string(object, "id"),
                (int) number(object, "number"),
                string(object, "title"),
                TicketStatus.of(string(object, "status")),
                number(object, "createdAt"),
                number(object, "updatedAt"),
                (int) number(object, "unread"),
                (int) number(object, "messages"),
                string(object, "preview"),
                TicketAuthor.of(string(object, "previewAuthor")));
    }

    /**
     * Chybějící nebo ne-primitivní hodnota dává prázdný řetězec.
     */
    static String string(JsonObject object, String key) {
        JsonElement element = object.get(key);
        // getAsString also renders number and boolean primitives as text, so 42 becomes "42"; JSON
        // null, objects and arrays give the empty string.
        return element != null && element.isJsonPrimitive() ? element.getAsString() : "";
    }

    static long number(JsonObject object, String key) {
        JsonElement element = object.get(key);
        // The isNumber check means a quoted "5" yields 0 rather than 5.
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()
                ? element.getAsLong()
                : 0L;
    }

    private static boolean bool(JsonObject object, String key) {
        JsonElement element = object.get(key);
        // Gson reads a non-boolean primitive through its string form, so the string "true" counts
        // as true and a number such as 1 counts as false.
        return element != null && element.isJsonPrimitive() && element.getAsBoolean();
    }

    private static JsonArray array(JsonObject object, String key) {
        JsonElement element = object.get(key);
        // A fresh empty array makes the callers' loops run zero times when the key is absent or
        // not an array.
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }
}
