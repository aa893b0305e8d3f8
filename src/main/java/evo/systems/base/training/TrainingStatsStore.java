/*
 * Converts the per-type stats map to and from a pretty-printed JSON object whose properties are
 * the types' lowercase keys, each holding best, sum and runs. Both directions swallow errors, so
 * callers never see a failed read or write.
 */
package evo.systems.base.training;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

public final class TrainingStatsStore {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();

    private static final String KEY_BEST = "best";
    private static final String KEY_SUM = "sum";
    private static final String KEY_RUNS = "runs";

    private TrainingStatsStore() {
    }

    public static void save(Map<TrainingType, TrainingStats> stats, File file) {
        JsonObject root = new JsonObject();
        for (Map.Entry<TrainingType, TrainingStats> entry : stats.entrySet()) {
            TrainingStats record = entry.getValue();
            // Types with no runs are omitted, so after a reset the type drops out of the file and
            // later loads as empty.
            if (record.isEmpty()) continue;
            JsonObject object = new JsonObject();
            object.addProperty(KEY_BEST, record.getBest());
            object.addProperty(KEY_SUM, record.getScoreSum());
            object.addProperty(KEY_RUNS, record.getRuns());
            root.add(entry.getKey().getKey(), object);
        }

        File directory = file.getParentFile();
        // If the directory can't be created, the save is abandoned without notice.
        if (directory != null && !directory.exists() && !directory.mkdirs()) return;

        try (Writer stream = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            GSON.toJson(root, stream);
        } catch (IOException ignored) {
        }
    }

    public static Map<TrainingType, TrainingStats> load(File file) {
        Map<TrainingType, TrainingStats> loaded = new EnumMap<>(TrainingType.class);
        // Every type gets a fresh entry up front, so callers always receive a complete map, even
        // for a missing or unreadable file.
        for (TrainingType type : TrainingType.values()) loaded.put(type, new TrainingStats());
        if (!file.exists()) return loaded;

        // Any exception, including a root that is not an object, stops reading; types already read
        // keep their values and the rest stay at zero.
        try (Reader stream = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(stream).getAsJsonObject();
            for (TrainingType type : TrainingType.values()) {
                if (!root.has(type.getKey())) continue;
                JsonObject object = root.getAsJsonObject(type.getKey());
                TrainingStats record = loaded.get(type);
                // Each missing field defaults to zero on its own, so a partial entry still loads.
                record.setBest(object.has(KEY_BEST) ? object.get(KEY_BEST).getAsFloat() : 0.0f);
                record.setScoreSum(object.has(KEY_SUM) ? object.get(KEY_SUM).getAsFloat() : 0.0f);
                record.setRuns(object.has(KEY_RUNS) ? object.get(KEY_RUNS).getAsInt() : 0);
            }
        } catch (Exception ignored) {
        }
        return loaded;
    }
}
