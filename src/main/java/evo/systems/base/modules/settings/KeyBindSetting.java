/*
 * Stores a key code together with a cached display name from Key.getKeyName, and saves it to
 * config as an integer under the setting name. setKeyCode, which load also uses, keeps the code
 * and the name in step. captureDefault and isModified compare the current code against a snapshot.
 */
package evo.systems.base.modules.settings;

import com.google.gson.JsonObject;

import evo.util.input.Key;

import java.util.function.Supplier;

import lombok.Getter;

@Getter
public class KeyBindSetting extends Setting {
    private String nameKey;
    /**
     * Zero until captureDefault runs.
     */
    private int defaultKeyCode;
    private int keyCode;

    public void setKeyCode(int keyCode) {
        this.keyCode = keyCode;
        this.nameKey = Key.getKeyName(keyCode);
    }

    public KeyBindSetting(String name, Supplier<Boolean> visible) {
        super(name);
        setVisible(visible);
        // Constructors without a key code start at -1. The name-only constructor sets an empty
        // display name instead of asking Key.
        this.keyCode = -1;
        this.nameKey = Key.getKeyName(keyCode);
    }

    public KeyBindSetting(String name, int keyCode, Supplier<Boolean> visible) {
        super(name);
        setVisible(visible);
        this.keyCode = keyCode;
        this.nameKey = Key.getKeyName(keyCode);
    }

    public KeyBindSetting(String name, int keyCode) {
        super(name);
        this.keyCode = keyCode;
        this.nameKey = Key.getKeyName(keyCode);
    }

    public KeyBindSetting(String name) {
        super(name);
        this.keyCode = -1;
        this.nameKey = "";
    }

    @Override
    public void save(JsonObject jsonObject) {
        jsonObject.addProperty(String.valueOf(name), getKeyCode());
    }

    @Override
    public void load(JsonObject jsonObject) {
        setKeyCode(jsonObject.get(String.valueOf(name)).getAsInt());
    }

    @Override
    public void captureDefault() {
        defaultKeyCode = keyCode;
    }

    @Override
    public boolean isModified() {
        return keyCode != defaultKeyCode;
    }
}
