// Stand-in for ViaFabricPlus's com.viaversion.viafabricplus.api.entrypoint.ViaFabricPlusEntrypoint: only what the mod calls (see README).
package com.viaversion.viafabricplus.api.entrypoint;

/** Implemented by mods that ViaFabricPlus calls once the game has loaded. */
public interface ViaFabricPlusEntrypoint {
    void onPostGameLoading();
}
