// Stand-in for ViaFabricPlus's com.viaversion.viafabricplus.api.settings.base.BooleanSetting: only what the mod calls (see README).
package com.viaversion.viafabricplus.api.settings.base;

import net.minecraft.network.chat.Component;

/** An on/off setting. */
public class BooleanSetting extends Setting {
    private boolean active;

    public BooleanSetting(Component name, boolean active) {
        super(name);
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
