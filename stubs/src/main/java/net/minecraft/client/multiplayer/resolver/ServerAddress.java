// Stand-in for the host's net.minecraft.client.multiplayer.resolver.ServerAddress: only what the mod calls (see README).
package net.minecraft.client.multiplayer.resolver;

/** A host and port parsed from "host" or "host:port"; the port defaults to 25565. */
public record ServerAddress(String host, int port) {
    private static final int DEFAULT_PORT = 25565;

    public static ServerAddress parseString(String text) {
        int colon = text.lastIndexOf(':');
        if (colon > 0 && text.indexOf(':') == colon) {
            try {
                return new ServerAddress(text.substring(0, colon), Integer.parseInt(text.substring(colon + 1)));
            } catch (NumberFormatException ignored) {
                return new ServerAddress(text, DEFAULT_PORT);
            }
        }
        return new ServerAddress(text, DEFAULT_PORT);
    }
}
