// Stand-in for the host's com.viaversion.viafabricplus.api.ViaFabricPlusAPI: only what the mod calls (see README).
package com.viaversion.viafabricplus.api;

public class ViaFabricPlusAPI {
}
