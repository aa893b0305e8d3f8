// Stand-in for the host's com.viaversion.viafabricplus.protocoltranslator.util.ProtocolVersionDetector: only what the mod calls (see README).
package com.viaversion.viafabricplus.protocoltranslator.util;

public class ProtocolVersionDetector {
}
