// Stand-in for the host's com.viaversion.viafabricplus.api.settings.base.Setting: only what the mod calls (see README).
package com.viaversion.viafabricplus.api.settings.base;

public class Setting {
}
