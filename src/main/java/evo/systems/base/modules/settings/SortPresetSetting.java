/*
 * Persists a SortConfig as a nested JSON object under the setting's name, and is never visible.
 */
package evo.systems.base.modules.settings;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import evo.systems.base.inventory.SortConfig;

import lombok.Getter;

@Getter
public class SortPresetSetting extends Setting {
    /** The preset data that gets saved into the config */
    private final SortConfig preset = new SortConfig();

    public SortPresetSetting(String name) {
        super(name);
        setVisible(() -> false); // Always hidden
    }

    @Override
    public void save(JsonObject object) {
        object.add(name, preset.toJson());
    }

    @Override
    public void load(JsonObject object) {
        JsonElement elem = object.get(name);
        // A missing or non-object entry leaves the preset exactly as it was.
        if (elem != null && elem.isJsonObject()) {
            preset.fromJson(elem.getAsJsonObject());
        }
    }
}
