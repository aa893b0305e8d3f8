// Stand-in for ViaFabricPlus's com.viaversion.viafabricplus.protocoltranslator.ProtocolTranslationImpl: only what the mod calls (see README).
package com.viaversion.viafabricplus.protocoltranslator;

import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

/** The protocol translation; NATIVE_VERSION is the client's own version. */
public class ProtocolTranslationImpl {
    public static final ProtocolVersion NATIVE_VERSION = ProtocolVersion.v1_21_11;
}
