// Stand-in for ViaFabricPlus's com.viaversion.viafabricplus.protocoltranslator.util.ProtocolVersionDetector: only what the mod calls (see README).
package com.viaversion.viafabricplus.protocoltranslator.util;

import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;
import com.viaversion.viaversion.api.protocol.version.VersionType;

/** Detects a server's version when the target is set to auto-detect. */
public class ProtocolVersionDetector {
    public static final ProtocolVersion AUTO_DETECT_VERSION = new ProtocolVersion(-2, "Auto Detect (1.7+ servers)", VersionType.SPECIAL, false);
}
