// Stand-in for ViaFabricPlus's com.viaversion.viafabricplus.api.settings.base.VersionedBooleanSetting: only what the mod calls (see README).
package com.viaversion.viafabricplus.api.settings.base;

import net.minecraft.network.chat.Component;

/** A setting that is on for a range of target versions unless forced either way. */
public class VersionedBooleanSetting extends BooleanSetting {
    private final String versionRange;

    public VersionedBooleanSetting(Component name, String versionRange, boolean active) {
        super(name, active);
        this.versionRange = versionRange;
    }

    public String versionRange() {
        return versionRange;
    }

    public boolean value() {
        return isActive();
    }
}
