// Stand-in for the host's com.viaversion.viaversion.api.protocol.version.ProtocolVersion: only what the mod calls (see README).
package com.viaversion.viaversion.api.protocol.version;

public class ProtocolVersion {
}
