/*
 * Registers an end-of-tick listener that, every 20th client tick while DiscordRPCModule is
 * enabled, builds a RichPresence from the current screen and player and hands it to
 * DiscordRpcClient.publish. Whether a level is loaded and whether an integrated server is running
 * decide the details and state lines. Each module toggle decides whether the world, server, head
 * image and elapsed timer are included. Publishing this often only replaces the desired value; the
 * client itself decides when to send.
 */
package evo.systems.base.discord;

import evo.systems.base.modules.impl.misc.DiscordRPCModule;
import evo.systems.cosmetic.PlayerSkinLibrary;

import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;

/** Publishes the player's current context to Discord Rich Presence on a fixed cadence. */
public final class PresenceService {
    private static final int UPDATE_INTERVAL_TICKS = 20;

    private static final String LARGE_IMAGE = "evovisuals";
    private static final String LARGE_TEXT = "EvoVisuals";
    private static final String HEAD_URL = "https://mc-heads.net/avatar/%s/64";
    private static final String CUSTOM_HEAD_URL = "https://www.presence-site.example/head/%s.png";
    private static final RichPresenceButton SITE_BUTTON =
            new RichPresenceButton("presence-site.example", "https://www.presence-site.example");
    private static final String MENU_DETAILS = "In the main menu";
    private static final String SINGLEPLAYER_DETAILS = "Singleplayer";
    private static final String MULTIPLAYER_DETAILS = "Multiplayer";
    private static final String STATE_SEPARATOR = " \u00b7 ";

    private static final String DIMENSION_OVERWORLD = "overworld";
    private static final String DIMENSION_NETHER = "the_nether";
    private static final String DIMENSION_END = "the_end";
    private static final String NAME_OVERWORLD = "Overworld";
    private static final String NAME_NETHER = "The Nether";
    private static final String NAME_END = "The End";
    private static final char PATH_SEPARATOR = '_';
    private static final char WORD_SEPARATOR = ' ';

    /** Anchors the Discord timer to the client session rather than to each world. */
    private static final long SESSION_START = System.currentTimeMillis();

    /**
     * Counts client ticks since the last build and resets to 0 at the interval.
     */
    private static int ticks;

    private PresenceService() {
    }

    public static void initialize() {
        ClientTickEvents.END_CLIENT_TICK.register(PresenceService::tick);
    }

    private static void tick(final Minecraft minecraft) {
        // Pre-increment: calls 1 to 19 return early and the 20th resets the counter; while the
        // module is disabled the counter still cycles but nothing is published.
        if (++ticks < UPDATE_INTERVAL_TICKS) {
            return;
        }
        ticks = 0;

        DiscordRPCModule module = DiscordRPCModule.INSTANCE;
        if (!module.isEnabled()) {
            return;
        }
        DiscordRpcClient.getInstance().publish(build(minecraft, module));
    }

    private static RichPresence build(final Minecraft minecraft, final DiscordRPCModule module) {
        String details;
        String state = null;
        // No level loaded means the main menu, which gets no state line.
        if (minecraft.level == null) {
            details = MENU_DETAILS;
        } else if (minecraft.hasSingleplayerServer()) {
            details = SINGLEPLAYER_DETAILS;
            if (module.showsWorld()) {
                // Singleplayer state joins world name and dimension, for example "My World · The
                // Nether"; multiplayer state holds only the dimension.
                state = join(worldName(minecraft), dimensionName(minecraft));
            }
        } else {
            // Falls back to the generic multiplayer label when the server toggle is off or the
            // address is null or blank.
            details = module.showsServer() ? serverAddress(minecraft) : MULTIPLAYER_DETAILS;
            if (module.showsWorld()) {
                state = dimensionName(minecraft);
            }
        }

        // Head image and user name fill the small asset pair together; with the head toggle off
        // both are null and RichPresence.toJson leaves them out.
        boolean head = module.showsHead();
        // A start of 0L makes toJson omit the timestamps block, which hides the elapsed timer.
        return new RichPresence(
                details,
                state,
                LARGE_IMAGE,
                LARGE_TEXT,
                head ? headUrl(minecraft) : null,
                head ? userName(minecraft) : null,
                module.showsElapsed() ? SESSION_START : 0L,
                SITE_BUTTON
        );
    }

    private static String serverAddress(final Minecraft minecraft) {
        ServerData server = minecraft.getCurrentServer();
        if (server != null && server.ip != null && !server.ip.isBlank()) {
            return server.ip;
        }
        return MULTIPLAYER_DETAILS;
    }

    private static String worldName(final Minecraft minecraft) {
        IntegratedServer server = minecraft.getSingleplayerServer();
        // Null when no integrated server is running, which join then skips.
        return server == null ? null : server.getWorldData().getLevelName();
    }

    private static String dimensionName(final Minecraft minecraft) {
        if (minecraft.level == null) {
            return null;
        }
        // Vanilla paths map to fixed names; any other path is formatted by prettify.
        String path = minecraft.level.dimension().identifier().getPath();
        return switch (path) {
            case DIMENSION_OVERWORLD -> NAME_OVERWORLD;
            case DIMENSION_NETHER -> NAME_NETHER;
            case DIMENSION_END -> NAME_END;
            default -> prettify(path);
        };
    }

    private static String headUrl(final Minecraft minecraft) {
        User user = minecraft.getUser();
        if (user == null) {
            return null;
        }

        // A player with an equipped skin shows the custom head image rather than the mc-heads one.
        String skinKey = PlayerSkinLibrary.equippedKey(user.getName());
        if (skinKey != null) {
            return CUSTOM_HEAD_URL.formatted(skinKey);
        }

        UUID profile = user.getProfileId();
        // Prefers the profile UUID and falls back to the user name when there is no profile id; a
        // null or blank identifier yields no image.
        String identifier = profile == null ? user.getName() : profile.toString();
        if (identifier == null || identifier.isBlank()) {
            return null;
        }
        return HEAD_URL.formatted(identifier);
    }

    private static String userName(final Minecraft minecraft) {
        User user = minecraft.getUser();
        return user == null ? null : user.getName();
    }

    /**
     * When either part is null or blank the other is returned alone, so a missing world name still
     * shows the dimension; if both are missing the second value, possibly null, is returned.
     */
    private static String join(final String first, final String second) {
        if (first == null || first.isBlank()) {
            return second;
        }
        if (second == null || second.isBlank()) {
            return first;
        }
        return first + STATE_SEPARATOR + second;
    }

    /** Formats a lowercase resource path into a display name, for dimensions beyond the vanilla three. */
    private static String prettify(final String path) {
        // Each underscore becomes a space and uppercases the next character, while other
        // characters keep their case; "deep_dark_caves" becomes "Deep Dark Caves".
        StringBuilder builder = new StringBuilder(path.length());
        boolean upper = true;
        for (int i = 0; i < path.length(); i++) {
            char character = path.charAt(i);
            if (character == PATH_SEPARATOR) {
                builder.append(WORD_SEPARATOR);
                upper = true;
            } else {
                builder.append(upper ? Character.toUpperCase(character) : character);
                upper = false;
            }
        }
        // An empty path yields an empty builder, so the path itself is returned.
        return builder.isEmpty() ? path : builder.toString();
    }
}
