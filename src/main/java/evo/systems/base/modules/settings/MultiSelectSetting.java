/*
 * Holds an ordered list of named on/off Value entries that are saved together as one
 * newline-separated string under the setting's name. Entries match by name or alias, ignoring
 * case, and every lookup takes the first match in list order. An int bitmask packs the enabled
 * flags of the first 31 entries. It is recomputed only by updateBitmask, which the constructors,
 * load, captureDefault and the registering Value constructors call, so setEnabled or toggle on a
 * Value leaves it stale until then. isModified compares that bitmask with the one captured as the
 * default.
 */
package evo.systems.base.modules.settings;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

@Getter
public class MultiSelectSetting extends Setting {
    /**
     * List order fixes bit positions: the entry at index i owns bit i of bitmask.
     */
    private final List<Value> booleanSettings;
    private int defaultBitmask;
    @Getter
    private int bitmask; // cached bitmask

    /**
     * Starts empty with bitmask 0; entries built with the Value(setting, ...) constructors append
     * themselves here and refresh the mask.
     */
    public MultiSelectSetting(String name) {
        super(name);
        booleanSettings = new ArrayList<>();
    }

    public MultiSelectSetting(String name, Value... values) {
        super(name);
        this.booleanSettings = new ArrayList<>(Arrays.asList(values));
        updateBitmask();
    }

    public void updateBitmask() {
        int mask = 0;
        // With 40 entries only indices 0 to 30 are packed, since bit 31 is the int sign bit; later
        // entries never affect bitmask or isModified.
        int maxBits = Math.min(this.booleanSettings.size(), 31); // bitmask max bit to avoid overflow
        for (int i = 0; i < maxBits; i++) {
            if (this.booleanSettings.get(i).isEnabled()) {
                // Example: entries 0 and 2 enabled and entry 1 disabled gives 0b101 = 5.
                mask |= (1 << i);
            }
        }
        this.bitmask = mask;
    }

    /**
     * Returns cached bitmask. if not true use {@link MultiSelectSetting#updateBitmask()}.
     */
    public int getCachedBitmask() {
        return bitmask;
    }

    /**
     * Returns null when nothing matches, including a null search, because matchesName rejects
     * null.
     */
    public Value getValueByName(String search) {
        return booleanSettings.stream()
                .filter(value -> value.matchesName(search))
                .findFirst()
                .orElse(null);
    }

    /**
     * Fluent helper; an unknown name is ignored and the setting is still returned.
     */
    public MultiSelectSetting describe(String name, String text) {
        Value value = getValueByName(name);
        if (value != null) {
            value.description(text);
        }
        return this;
    }

    public static MultiSelectSetting create(String name, List<String> values) {
        // Every entry created this way starts enabled.
        Value[] valueArray = values.stream().map(string -> new Value(string, true)).toArray(Value[]::new);
        return new MultiSelectSetting(name, valueArray);
    }
    public Value get(int i) {
        return this.booleanSettings.get(i);
    }
    public boolean isEnable(String value) {
        Value bool = getValueByName(value);
        return bool != null && bool.isEnabled();
    }
    public boolean isEnable(int i) {
        // Indices at or past the end give false instead of throwing.
        if (i >= getBooleanSettings().size()) {
            return false;
        }
        Value bool = this.get(i);
        return bool != null && bool.isEnabled();
    }
    public List<Value> getSelectedValues() {
        return booleanSettings.stream()
                .filter(Value::isEnabled)
                .collect(Collectors.toList());
    }
    public List<String> getSelectedNames() {
        return booleanSettings.stream()
                .filter(Value::isEnabled)
                .map(Value::getName)
                .collect(Collectors.toList());
    }
    @Override
    public void save(JsonObject object) {
        // Output for enabled A and B is "A\nB\n", with a trailing newline after the last name.
        StringBuilder sb = new StringBuilder();
         for(Value value : getBooleanSettings()) {
             // The entry is looked up again by its own name, so if two entries share a name or
             // alias, the first match's flag decides.
             if (getValueByName(value.getName()).isEnabled()){
                sb.append(value.getName()).append("\n");
             }
         }
         object.addProperty(this.getName(), sb.toString());
    }

    @Override
    public void load(JsonObject object) {
        // Clears every flag first, so entries absent from the saved string end up disabled.
        getBooleanSettings().forEach(v -> v.setEnabled(false));
        // String.split drops trailing empty strings, so the final newline adds no empty name;
        // saved names that no longer exist are skipped below.
        final String[] enabledBooleanSettings = object.get(this.getName()).getAsString().split("\n");
        for(String value : enabledBooleanSettings) {
            if (getValueByName(value) != null) {
                getValueByName(value).setEnabled(true);
            }
        }
        updateBitmask();
    }

    @Override
    public void captureDefault() {
        // Refreshes the mask so that flags changed directly on a Value are part of the stored
        // default.
        updateBitmask(); // We wanna make sure the bitmask is correct before storing it as default
        defaultBitmask = bitmask;
    }

    @Override
    public boolean isModified() {
        return bitmask != defaultBitmask;
    }

    @Getter
    public static class Value {
        @Setter
        private boolean enabled;
        private final String name;
        private final List<String> aliases;
        @Setter
        private String description = null;
        public Value(String name, boolean enabled) {
            this(name, enabled, new String[0]);
        }
        public Value(String name, boolean enabled, String... aliases) {
            this.enabled = enabled;
            this.name = name;
            this.aliases = normalizeAliases(aliases);
        }
        /**
         * Registering constructor: appends to the setting's list and refreshes its bitmask, so the
         * bit position is the order of registration.
         */
        public Value(MultiSelectSetting setting, String name, boolean enabled) {
            this(name, enabled);
            setting.booleanSettings.add(this);
            setting.updateBitmask();
        }
        public Value(MultiSelectSetting setting, String name, boolean enabled, String... aliases) {
            this(name, enabled, aliases);
            setting.booleanSettings.add(this);
            setting.updateBitmask();
        }
        public static Value of(String name, boolean enabled) {
            return new Value(name, enabled);
        }
        public static Value of(String name, boolean enabled, String... aliases) {
            return new Value(name, enabled, aliases);
        }
        public static Value of(String name) {
            return new Value(name, true);
        }
        /**
         * Compares case-insensitively, first against the name and then against each alias.
         */
        public boolean matchesName(String search) {
            if (search == null) {
                return false;
            }
            if (name.equalsIgnoreCase(search)) {
                return true;
            }
            for (String alias : aliases) {
                if (alias.equalsIgnoreCase(search)) {
                    return true;
                }
            }
            return false;
        }
        public Value description(String description) {
            this.description = description;
            return this;
        }
        public String getDescription() {
            return description;
        }
        /**
         * Changes only this entry; the owning setting's bitmask is not refreshed here.
         */
        public void toggle() {
            enabled = !enabled;
        }
        /**
         * Drops null and blank aliases and duplicates, and returns an unmodifiable list in both
         * branches.
         */
        private static List<String> normalizeAliases(String... aliases) {
            if (aliases == null || aliases.length == 0) {
                return List.of();
            }
            return Arrays.stream(aliases)
                    .filter(Objects::nonNull)
                    .filter(alias -> !alias.isBlank())
                    .distinct()
                    .toList();
        }
    }
}
