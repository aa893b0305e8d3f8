// Stand-in for ViaFabricPlus's com.viaversion.viafabricplus.api.settings.base.Setting: only what the mod calls (see README).
package com.viaversion.viafabricplus.api.settings.base;

import net.minecraft.network.chat.Component;

/** One named setting. */
public abstract class Setting {
    private final Component name;

    protected Setting(Component name) {
        this.name = name;
    }

    public Component name() {
        return name;
    }
}
