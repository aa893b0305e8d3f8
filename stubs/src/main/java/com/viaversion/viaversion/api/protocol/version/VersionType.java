// Stand-in for ViaVersion's com.viaversion.viaversion.api.protocol.version.VersionType: only what the mod calls (see README).
package com.viaversion.viaversion.api.protocol.version;

/** The era a protocol version belongs to. */
public enum VersionType {
    CLASSIC,
    ALPHA_INITIAL,
    ALPHA_LATER,
    BETA_INITIAL,
    BETA_LATER,
    RELEASE_INITIAL,
    RELEASE,
    SPECIAL
}
