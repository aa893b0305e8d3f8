/*
 * Carries crosshair sharing over direct messages. send and ask post DMs through SocialService and
 * report the outcome as a notification. initialize registers onUnread, which fetches the sender's
 * thread so accept can scan its unread part for a decodable share code or the request marker. A
 * found code is stored in INCOMING under the lowercased sender name and announced with a popup.
 * That popup's resolver later removes the code and, on confirm, applies it on the client thread.
 * Inbound shares and requests are noticed only after initialize has run.
 */
package evo.systems.base.modules.impl.crosshair;

import evo.systems.auth.AuthService;
import evo.systems.base.modules.ModuleIcons;
import evo.systems.base.modules.impl.combat.CrosshairModule;
import evo.systems.base.notify.NotificationManager;
import evo.systems.social.SocialService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;

/**
 * Crosshair sharing wired onto Evo Social's DM channel and popup inbox: sending a preset rides a
 * DM (the encoded link prefixed by the preset name), asking for someone's crosshair sends a marker
 * DM, and inbound links/requests arrive as popups handled by registered resolvers.
 * {@link #initialize} wires the unread listener and the resolvers.
 */
public final class CrosshairSharing {
    /**
     * accept detects requests by this substring alone, so any incoming message containing it
     * counts as a request.
     */
    private static final String REQUEST_MARKER = "[evo:crosshair-request]";
    private static final String REQUEST_TEXT = "Can you send me your crosshair? " + REQUEST_MARKER;
    private static final String SHARE_FORMAT = "Crosshair \"%s\" %s";
    private static final String OWN_NAME_FORMAT = "%s's crosshair";
    private static final String FALLBACK_NAME_FORMAT = "From %s";
    private static final String STATUS_SENT = "Crosshair sent to %s";
    private static final String STATUS_ASKED = "Asked %s for their crosshair";
    private static final float DECODE_SCALE = 1.0f;

    /**
     * Holds the latest validated code per sender, keyed by key(). A newer share overwrites an
     * older one, and resolving the popup removes it.
     */
    private static final Map<String, String> INCOMING = new ConcurrentHashMap<>();

    private CrosshairSharing() {
    }

    /** Wires Social's DM listener and resolvers. */
    public static void initialize() {
        SocialService.addUnreadListener(CrosshairSharing::onUnread);
        SocialService.registerResolver(SocialService.PopupKind.CROSSHAIR_REQUEST, CrosshairSharing::resolveRequest);
        SocialService.registerResolver(SocialService.PopupKind.CROSSHAIR_RECEIVED, CrosshairSharing::resolveReceived);
    }

    /** Sharing rides the Evo account, so it is only available when signed in. */
    public static boolean signedIn() {
        return AuthService.isAuthorized();
    }

    /** Friends for the social page, online first, both groups alphabetical. */
    public static List<SocialService.FriendEntry> friends() {
        List<SocialService.FriendEntry> sorted = new ArrayList<>(SocialService.friends());
        // Sorting on !online puts online friends first, since false orders before true. Names
        // compare lowercased so letter case doesn't split the order.
        sorted.sort(Comparator
                .comparing((SocialService.FriendEntry entry) -> !entry.online())
                .thenComparing(entry -> entry.username().toLowerCase(Locale.ROOT)));
        return sorted;
    }

    /** Sends a profile to a friend as a DM carrying the encoded crosshair. */
    public static void send(String username, CrosshairProfileData profile, String presetName) {
        // The preset name appears both as readable text and inside the code's N section. A null
        // error in the callback means the message was sent.
        String message = String.format(SHARE_FORMAT, presetName, CrosshairShareCodec.encode(profile, presetName));
        SocialService.sendMessage(username, message, error -> notifyStatus(error == null
                ? String.format(STATUS_SENT, username) : error));
    }

    /** Asks a friend to send their crosshair. */
    public static void ask(String username) {
        SocialService.sendMessage(username, REQUEST_TEXT, error -> notifyStatus(error == null
                ? String.format(STATUS_ASKED, username) : error));
    }

    private static void onUnread(String username, int unread) {
        SocialService.thread(username, messages -> accept(username, unread, messages));
    }

    /** Inspects DM history for share links and "send me your crosshair" requests and posts popups. */
    static void accept(String username, int unread, List<SocialService.ChatMessage> messages) {
        if (messages == null) return;
        String share = null;
        boolean request = false;
        int budget = unread;
        // Walks newest first and counts only the sender's messages against the unread budget; own
        // and textless messages cost nothing. Example: with unread 2 and the last three messages
        // being their share, my reply and their request, it finds the request, skips the reply,
        // then takes the share.
        for (int i = messages.size() - 1; i >= 0 && budget > 0; i--) {
            SocialService.ChatMessage message = messages.get(i);
            if (message.mine() || message.text() == null) continue;
            budget--;
            // A request message is never also read as a share.
            if (message.text().contains(REQUEST_MARKER)) {
                request = true;
                continue;
            }
            // Only the newest decodable code is kept. It is decoded here so a popup is raised only
            // for a link that will apply.
            if (share == null) {
                Optional<String> embedded = CrosshairShareCodec.findEmbedded(message.text());
                if (embedded.isPresent() && CrosshairShareCodec.decode(embedded.get(), DECODE_SCALE).isPresent()) {
                    share = embedded.get();
                }
            }
        }
        if (share != null) {
            INCOMING.put(key(username), share);
            replaceMessagePopup(username, SocialService.PopupKind.CROSSHAIR_RECEIVED);
        }
        if (request) {
            replaceMessagePopup(username, SocialService.PopupKind.CROSSHAIR_REQUEST);
        }
    }

    // drops the plain unread-message popup for this sender so only the crosshair popup shows
    private static void replaceMessagePopup(String username, SocialService.PopupKind kind) {
        // Matched case-insensitively so a differently cased sender name still clears its plain
        // message popup.
        SocialService.dropPopups(SocialService.PopupKind.MESSAGE, username::equalsIgnoreCase);
        SocialService.pushPopup(new SocialService.Popup(username, 0, kind));
    }

    // confirm = send your current look; dismiss sends nothing
    private static void resolveRequest(SocialService.Popup popup, boolean send) {
        if (!send) return;
        // The own username from the Minecraft session names the preset the friend receives.
        String presetName = String.format(OWN_NAME_FORMAT,
                Minecraft.getInstance().getUser().getName());
        send(popup.username(), CrosshairModule.INSTANCE.currentProfile(), presetName);
    }

    // the stored link is consumed either way; confirm applies it on the client thread
    private static void resolveReceived(SocialService.Popup popup, boolean apply) {
        // Removed before apply is checked, so dismissing also discards the code and a second
        // resolve finds nothing.
        String code = INCOMING.remove(key(popup.username()));
        if (!apply || code == null) return;
        // Applied through Minecraft.execute so the module changes on the client thread; the
        // fallback name is built from the popup's sender.
        Minecraft.getInstance().execute(() -> CrosshairModule.INSTANCE.applySharedCode(code,
                String.format(FALLBACK_NAME_FORMAT, popup.username())));
    }

    private static String key(String username) {
        // Locale.ROOT keeps lowercasing the same under any user locale, so put and remove always
        // agree on the key.
        return username.toLowerCase(Locale.ROOT);
    }

    private static void notifyStatus(String message) {
        NotificationManager.getInstance().addCustomNotification(
                ModuleIcons.glyph(CrosshairModule.INSTANCE), CrosshairModule.INSTANCE.getName(), message);
    }
}
