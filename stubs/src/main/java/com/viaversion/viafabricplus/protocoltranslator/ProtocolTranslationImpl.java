// Stand-in for the host's com.viaversion.viafabricplus.protocoltranslator.ProtocolTranslationImpl: only what the mod calls (see README).
package com.viaversion.viafabricplus.protocoltranslator;

public class ProtocolTranslationImpl {
}
