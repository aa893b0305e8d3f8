/*
 * Holds an on/off flag that is written to and read from the config as a JSON boolean under the
 * setting name. captureDefault snapshots the current flag so that isModified can report any drift
 * from it.
 */
package evo.systems.base.modules.settings;

import com.google.gson.JsonObject;

import java.util.function.Supplier;

import lombok.Getter;
import lombok.Setter;

public class BooleanSetting extends Setting {
    @Getter
    @Setter
    private boolean enabled;
    /**
     * Stays false until captureDefault runs, so before that isModified reports true for any
     * setting created enabled.
     */
    private boolean defaultEnabled;

    public BooleanSetting(String name, boolean enabled) {
        super(name);
        this.enabled = enabled;
    }

    /**
     * Constructors without a visible supplier leave visibility as Setting sets it.
     */
    public BooleanSetting(String name, String description, boolean enabled) {
        super(name);
        this.enabled = enabled;
        this.description = description;
    }

    public BooleanSetting(String name, String description, boolean enabled, Supplier<Boolean> visible) {
        super(name);
        this.enabled = enabled;
        setVisible(visible);
        this.description = description;
    }

    public BooleanSetting(String name, boolean enabled, Supplier<Boolean> visible) {
        super(name);
        this.enabled = enabled;
        setVisible(visible);
    }

    public static BooleanSetting of(String name, boolean enabled) {
        return new BooleanSetting(name, enabled);
    }

    /**
     * A setting created with only a name starts enabled.
     */
    public static BooleanSetting of(String name) {
        return new BooleanSetting(name, true);
    }

    /**
     * Flips the flag without touching the captured default, so two toggles bring isModified back
     * to false.
     */
    public void toggle() {
        enabled = !enabled;
    }

    @Override
    public void save(JsonObject jsonObject) {
        jsonObject.addProperty(String.valueOf(name), isEnabled());
    }

    @Override
    public void load(JsonObject jsonObject) {
        setEnabled(jsonObject.get(String.valueOf(name)).getAsBoolean());
    }

    @Override
    public void captureDefault() {
        defaultEnabled = enabled;
    }

    @Override
    public boolean isModified() {
        return enabled != defaultEnabled;
    }
}
