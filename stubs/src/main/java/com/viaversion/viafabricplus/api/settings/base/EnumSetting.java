// Stand-in for the host's com.viaversion.viafabricplus.api.settings.base.EnumSetting: only what the mod calls (see README).
package com.viaversion.viafabricplus.api.settings.base;

public class EnumSetting {
}
