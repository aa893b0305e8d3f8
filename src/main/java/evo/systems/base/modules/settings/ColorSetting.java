/*
 * Holds one color, saved to config as its packed ARGB integer under the setting name.
 * captureDefault snapshots the packed value so that isModified can report any change from it.
 */
package evo.systems.base.modules.settings;

import com.google.gson.JsonObject;

import evo.util.color.Color;

import java.util.function.Supplier;

public class ColorSetting extends Setting {
    private Color color;
    private int defaultColor;

    public ColorSetting(String name, Color color) {
        super(name);
        this.color = color;
    }

    public ColorSetting(String name, Color color, Supplier<Boolean> visible) {
        super(name);
        this.color = color;
        setVisible(visible);
    }

    public Color getColor() {
        return color;
    }

    /**
     * The color with its alpha scaled by the given factor.
     */
    public Color getColor(float alpha) {
        return color.mulAlpha(alpha);
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public void setColor(int argb) {
        setColor(new Color(argb));
    }

    public int getIntColor() {
        return color.getRGB();
    }

    @Override
    public void save(JsonObject object) {
        object.addProperty(name, getIntColor());
    }

    @Override
    public void load(JsonObject object) {
        setColor(new Color(object.get(name).getAsInt()));
    }

    @Override
    public void captureDefault() {
        defaultColor = getIntColor();
    }

    @Override
    public boolean isModified() {
        return getIntColor() != defaultColor;
    }
}
