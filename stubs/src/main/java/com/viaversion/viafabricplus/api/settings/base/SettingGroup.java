// Stand-in for ViaFabricPlus's com.viaversion.viafabricplus.api.settings.base.SettingGroup: only what the mod calls (see README).
package com.viaversion.viafabricplus.api.settings.base;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** A named list of settings. */
public class SettingGroup {
    private final Component name;
    private final List<Setting> settings = new ArrayList<>();

    public SettingGroup(Component name) {
        this.name = name;
    }

    public Component name() {
        return name;
    }

    public List<Setting> settings() {
        return settings;
    }
}
