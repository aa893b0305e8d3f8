// Stand-in for the host's com.viaversion.viafabricplus.ViaFabricPlus: only what the mod calls (see README).
package com.viaversion.viafabricplus;

public class ViaFabricPlus {
}
