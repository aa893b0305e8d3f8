// Stand-in for the host's com.viaversion.viafabricplus.screen.impl.ViaFabricPlusScreen: only what the mod calls (see README).
package com.viaversion.viafabricplus.screen.impl;

public class ViaFabricPlusScreen {
}
