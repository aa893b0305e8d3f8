// Stand-in for the host's com.viaversion.viafabricplus.api.settings.base.BooleanSetting: only what the mod calls (see README).
package com.viaversion.viafabricplus.api.settings.base;

public class BooleanSetting {
}
