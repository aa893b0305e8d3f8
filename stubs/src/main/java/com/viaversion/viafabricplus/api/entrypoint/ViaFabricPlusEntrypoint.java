// Stand-in for the host's com.viaversion.viafabricplus.api.entrypoint.ViaFabricPlusEntrypoint: only what the mod calls (see README).
package com.viaversion.viafabricplus.api.entrypoint;

public interface ViaFabricPlusEntrypoint {
}
