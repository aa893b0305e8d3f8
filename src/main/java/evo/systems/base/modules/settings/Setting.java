/*
 * Base for named settings that write themselves into and read themselves from a shared JsonObject
 * keyed by their name. Each setting has an optional description and a visibility supplier that
 * defaults to always visible.
 */
package evo.systems.base.modules.settings;

import com.google.gson.JsonObject;

import java.util.function.Supplier;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public abstract class Setting {
    protected final String name;
    protected Supplier<Boolean> visible;
    protected String description = null;
    @SuppressWarnings("unchecked")
    public <T extends Setting> T description(String description) {
        this.description = description;
        return (T) this;
    }
    public Setting(String name) {
        this.name = name;
        setVisible(() -> true);
    }
    public abstract void save(JsonObject object);

    public abstract void load(JsonObject object);

    public boolean isVisible() {
        // The supplier is evaluated on every call, so visibility can follow other state.
        return visible.get();
    }

    /**
     * Captures the current state as the default. Override in settings that persist their state.
     */
    public void captureDefault() {
    }

    /**
     * Returns true if the current value differs from the captured default. Override for stateful settings.
     */
    public boolean isModified() {
        return false;
    }
}
