// Stand-in for ViaFabricPlus's com.viaversion.viafabricplus.api.settings.base.EnumSetting: only what the mod calls (see README).
package com.viaversion.viafabricplus.api.settings.base;

import net.minecraft.network.chat.Component;

/** A setting with one of a fixed set of values. */
public class EnumSetting<T extends EnumSetting.EnumValue> extends Setting {
    private final T[] values;
    private T value;

    public EnumSetting(Component name, T[] values, T value) {
        super(name);
        this.values = values;
        this.value = value;
    }

    public T[] values() {
        return values;
    }

    public T value() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    /** A value with its display text. */
    public interface EnumValue {
        Component component();
    }
}
