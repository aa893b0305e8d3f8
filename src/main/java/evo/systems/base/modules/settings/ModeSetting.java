/*
 * Holds a single choice among named string options and saves the chosen name to config. Each Value
 * registers itself with its parent when constructed, and the first one registered selects itself,
 * so a non-empty setting starts on its first option. set, load and replaceValues pick by name and
 * ignore unknown names. captureDefault records the current name for isModified.
 */
package evo.systems.base.modules.settings;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.function.Supplier;

import lombok.Getter;
import lombok.Setter;

@Getter
public class ModeSetting extends Setting {
    /**
     * Filled by the Value constructors, which append themselves in order.
     */
    private final List<Value> values = new ArrayList<>();
    @Setter private Value value;
    private String defaultMode;
    private boolean expanded;

    public ModeSetting(String paramName, String... values) {
        super(paramName);
        for (String value : values) {
            // Empty strings are skipped, so ("A", "", "B") yields two options with "A" selected.
            if (!value.isEmpty()) new Value(this, value);
        }
        if (!this.values.isEmpty()) this.value = this.values.getFirst();
    }

    public ModeSetting(String paramName, Supplier<Boolean> visible, String... values) {
        super(paramName);
        for (String value : values) {
            if (!value.isEmpty()) new Value(this, value);
        }
        if (!this.values.isEmpty()) this.value = this.values.getFirst();
        setVisible(visible);
    }

    /**
     * Unknown mode names are ignored. Returns this so that calls can be chained after
     * construction.
     */
    public ModeSetting describe(String mode, String description) {
        values.stream()
                .filter(value -> value.getName().equals(mode))
                .findFirst()
                .ifPresent(value -> value.description(description));
        return this;
    }

    public void set(String newMode) {
        // Only the first value with a matching name is taken; with no match the selection stays as
        // it was.
        values.stream()
                .filter(e -> e.getName().equals(newMode))
                .findFirst()
                .ifPresent(e -> this.value = e);
    }

    /// 重新装载选项列表并尽量保留当前选项；若当前选项不在新列表里，落到第一个。
    /// 空列表时清空选中值，调用方需要自行处理。
    public void replaceValues(List<String> newValues) {
        String previous = get();
        // After clearing, the first new Value sees an empty list and selects itself, so the old
        // value object is dropped before set(previous) restores an option with the same name. For
        // example, with "B" selected, a new list A,B,C ends on B and a new list A,C ends on A.
        values.clear();
        for (String value : newValues) {
            if (value.isEmpty()) continue;
            new Value(this, value);
        }
        if (values.isEmpty()) {
            value = null;
            return;
        }
        value = values.getFirst();
        set(previous);
    }

    public String get() {
        // Returns an empty string when nothing is selected, which also happens after replaceValues
        // with an empty list.
        return value != null ? value.getName() : "";
    }

    public boolean is(String s) {
        return value != null && value.getName().equals(s);
    }

    public boolean is(Value value1) {
        // Compares by identity, unlike equals.
        return value == value1;
    }

    public Value getRandomEnabledElement() {
        List<Value> enabledValues = values.stream().filter(Value::isSelected).toList();
        if (!enabledValues.isEmpty()) {
            return enabledValues.get(new Random().nextInt(enabledValues.size()));
        }
        return null;
    }

    @Override
    public void save(JsonObject jsonObject) {
        jsonObject.addProperty(String.valueOf(name), get());
    }

    @Override
    public void load(JsonObject jsonObject) {
        set(jsonObject.get(String.valueOf(name)).getAsString());
    }

    @Override
    public void captureDefault() {
        defaultMode = value == null ? null : value.getName();
    }

    @Override
    public boolean isModified() {
        // False until captureDefault has recorded a name, and false while no value is selected.
        return value != null && defaultMode != null && !defaultMode.equals(value.getName());
    }

    @Getter
    public static class Value {
        private final ModeSetting parent;
        private final String name;
        private String description;

        public Value(ModeSetting parent, String name) {
            this.parent = parent;
            this.name = name;
            this.description = "";
            if (parent.values.isEmpty()) this.select();
            parent.values.add(this);
        }

        public Value(ModeSetting parent, String name, String description) {
            this.parent = parent;
            this.name = name;
            this.description = description;
            if (parent.values.isEmpty()) this.select();
            parent.values.add(this);
        }

        public Value description(String description) {
            this.description = description;
            return this;
        }

        public Value select() {
            this.parent.setValue(this);
            return this;
        }

        public boolean isSelected() {
            return parent.getValue() == this;
        }

        @Override
        public String toString() {
            return this.name;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o == null || o.getClass() != getClass()) {
                return false;
            }
            Value other = (Value) o;
            // Equality includes the mutable description, so describe changes hashCode. A Value
            // stored in a hash-based collection should not be described afterwards.
            return Objects.equals(parent, other.parent)
                    && Objects.equals(name, other.name)
                    && Objects.equals(description, other.description);
        }

        @Override
        public int hashCode() {
            return Objects.hash(parent, name, description);
        }
    }
}
