package evo.systems.security;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SealedManifest {

    private static final String FIELD_NAME = "name";
    private static final String FIELD_OFFSET = "offset";
    private static final String FIELD_LENGTH = "length";

    public record Entry(String name, int offset, int length) {
    }

    private final Map<String, Entry> entries;

    private SealedManifest(Map<String, Entry> entries) {
        this.entries = entries;
    }

    public static SealedManifest parse(String json) {
        Map<String, Entry> entries = new LinkedHashMap<>();
        JsonArray array = JsonParser.parseString(json).getAsJsonArray();
        for (int index = 0; index < array.size(); index++) {
            JsonObject object = array.get(index).getAsJsonObject();
            String name = object.get(FIELD_NAME).getAsString();
            int offset = object.get(FIELD_OFFSET).getAsInt();
            int length = object.get(FIELD_LENGTH).getAsInt();
            entries.put(name, new Entry(name, offset, length));
        }
        return new SealedManifest(entries);
    }

    public Entry find(String name) {
        return entries.get(name);
    }

    public Iterable<Entry> entries() {
        return entries.values();
    }

    public int size() {
        return entries.size();
    }
}
