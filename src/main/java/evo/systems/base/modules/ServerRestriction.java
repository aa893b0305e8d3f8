/*
 * Limits modules to chosen multiplayer servers by matching each constant's fragment against the
 * joined server address and name. Both values are lowercased. The last string built is cached in
 * static fields and rebuilt only when the current server entry, or its ip or name reference,
 * changes.
 */
package evo.systems.base.modules;

import java.util.Locale;

import lombok.RequiredArgsConstructor;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;

/**
 * Перечисление для контроля запуска активности модулей исключительно на определённых серверах.
 */
@RequiredArgsConstructor
public enum ServerRestriction {

    /**
     * Each constant holds a lowercase fragment, so a substring test against the lowercased address
     * string matches regardless of the server entry's case.
     */
    SATURN_X("saturn-x"),
    HOLYWORLD("holyworld"),
    FUNTIME("funtime"),
    ASTRUMMC("astrummc");

    /**
     * Read once when the enum class loads; it only matters in allows.
     */
    private static final boolean DEVELOPMENT = FabricLoader.getInstance().isDevelopmentEnvironment();
    /**
     * Joins ip and name, so a fragment can match either one. It could also match text that spans
     * the join.
     */
    private static final String ADDRESS_SEPARATOR = "|";

    /**
     * Shared by every caller; currentAddress compares these fields by identity to decide whether
     * to rebuild.
     */
    private static ServerData cachedServer;
    private static String cachedAddress;
    private static String cachedName;
    private static String cachedLowerAddress;

    private final String addressFragment;

    /**
     * An empty array, or having no server, gives false. Otherwise the result is true if any
     * fragment occurs in the address string. With ip "Play.Example.net" and name "Hub", the string
     * is "play.example.net|hub".
     */
    public static boolean isCurrent(ServerRestriction[] restrictions) {
        if (restrictions.length == 0) return false;
        String serverString = currentAddress();
        if (serverString == null) return false;

        for (ServerRestriction restriction : restrictions) {
            if (serverString.contains(restriction.addressFragment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty array means unrestricted and gives true. Otherwise a matching server passes, and so
     * does a singleplayer world, but only in a development environment.
     */
    public static boolean allows(ServerRestriction[] restrictions) {
        if (restrictions.length == 0) return true;
        if (isCurrent(restrictions)) return true;
        Minecraft minecraft = Minecraft.getInstance();
        return DEVELOPMENT
                && minecraft != null
                && minecraft.hasSingleplayerServer();
    }

    /**
     * Returns null when no server entry or ip is present. The != checks compare references, not
     * contents, so any replaced object or string triggers a rebuild, even one with equal text.
     */
    private static String currentAddress() {
        Minecraft minecraft = Minecraft.getInstance();
        ServerData server = minecraft == null ? null : minecraft.getCurrentServer();
        if (server == null || server.ip == null) return null;
        if (server != cachedServer
                || server.ip != cachedAddress
                || server.name != cachedName) {
            cachedServer = server;
            cachedAddress = server.ip;
            cachedName = server.name;
            cachedLowerAddress = (server.ip + ADDRESS_SEPARATOR + server.name).toLowerCase(Locale.ROOT);
        }
        return cachedLowerAddress;
    }
}
