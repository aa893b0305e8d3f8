// Stand-in for ViaVersion's com.viaversion.viaversion.api.protocol.version.ProtocolVersion: only what the mod calls (see README).
package com.viaversion.viaversion.api.protocol.version;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A Minecraft protocol version: its number, name and era. Versions made with register are kept
 * in order; the stand-in registers a handful of them.
 */
public class ProtocolVersion {
    private static final List<ProtocolVersion> REGISTERED = new ArrayList<>();

    public static final ProtocolVersion c0_30 = register(-1, "c0.28-c0.30", VersionType.CLASSIC);
    public static final ProtocolVersion b1_7tob1_7_3 = register(-1, "b1.7-b1.7.3", VersionType.BETA_LATER);
    public static final ProtocolVersion v1_8 = register(47, "1.8.x", VersionType.RELEASE);
    public static final ProtocolVersion v1_12_2 = register(340, "1.12.2", VersionType.RELEASE);
    public static final ProtocolVersion v1_20_5 = register(766, "1.20.5-1.20.6", VersionType.RELEASE);
    public static final ProtocolVersion v1_21_11 = register(774, "1.21.11", VersionType.RELEASE);

    private final int version;
    private final String name;
    private final VersionType versionType;
    private final boolean known;

    public ProtocolVersion(int version, String name, VersionType versionType, boolean known) {
        this.version = version;
        this.name = name;
        this.versionType = versionType;
        this.known = known;
    }

    public static ProtocolVersion register(int version, String name, VersionType type) {
        ProtocolVersion registered = new ProtocolVersion(version, name, type, true);
        REGISTERED.add(registered);
        return registered;
    }

    /** Every registered version, newest first. */
    public static List<ProtocolVersion> getReversedProtocols() {
        List<ProtocolVersion> reversed = new ArrayList<>(REGISTERED);
        Collections.reverse(reversed);
        return reversed;
    }

    public String getName() {
        return name;
    }

    public int getOriginalVersion() {
        return version;
    }

    public boolean isKnown() {
        return known;
    }

    public VersionType getVersionType() {
        return versionType;
    }

    @Override
    public String toString() {
        return name + " (" + version + ")";
    }
}
