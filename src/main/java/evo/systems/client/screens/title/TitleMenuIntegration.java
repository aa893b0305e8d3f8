/*
 * Registers the built-in title entries with TitleButtonRegistry, at most once: two EXTRAS pills
 * that open the accounts and friends screens, plus one CORNER pill per menu background. Labels and
 * selection are suppliers read on demand, so the unread count and the active background update
 * without registering again. A background pill's press looks up its own widget by id so the sweep
 * can start from that pill's centre.
 */
package evo.systems.client.screens.title;

import evo.systems.accounts.AccountsScreen;
import evo.systems.client.MenuBackgroundManager;
import evo.systems.social.FriendsScreen;
import evo.systems.social.SocialService;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;

/** Evolution-owned title entries registered through {@link TitleButtonRegistry}. */
public final class TitleMenuIntegration {
    private static final String ID_ACCOUNTS = "evolution:accounts";
    private static final String ID_FRIENDS = "evolution:friends";
    private static final String LABEL_ACCOUNTS = "Accounts";
    private static final String LABEL_FRIENDS = "Friends";
    private static final String UNREAD_PREFIX = " (";
    private static final String UNREAD_SUFFIX = ")";
    private static final String ID_BACKGROUND_PREFIX = "evolution:background/";
    private static final int PRIORITY_ACCOUNTS = 0;
    private static final int PRIORITY_FRIENDS = 10;
    /** Base priority for background choices; each adds its catalog index. */
    private static final int PRIORITY_BACKGROUND_BASE = 0;
    private static final int MIN_BACKGROUND_CHOICES = 2;

    /**
     * Set before any registration, so later calls to ensureRegistered return at once.
     */
    private static boolean installed;
    /**
     * Starting at -1 makes the first friendsLabel call rebuild the label for any count other than
     * -1.
     */
    private static int cachedUnread = -1;
    private static String cachedFriendsLabel = LABEL_FRIENDS;

    private TitleMenuIntegration() {
    }

    public static void ensureRegistered() {
        if (installed) return;
        installed = true;
        TitleButtonRegistry.register(new TitleButtonEntry(
                ID_ACCOUNTS,
                TitleSection.EXTRAS,
                PRIORITY_ACCOUNTS,
                TitleIcons.USER,
                () -> LABEL_ACCOUNTS,
                parent -> Minecraft.getInstance().setScreenAndShow(new AccountsScreen(parent))
        ));
        TitleButtonRegistry.register(new TitleButtonEntry(
                ID_FRIENDS,
                TitleSection.EXTRAS,
                PRIORITY_FRIENDS,
                TitleIcons.HEART,
                TitleMenuIntegration::friendsLabel,
                parent -> Minecraft.getInstance().setScreenAndShow(new FriendsScreen(parent))
        ));
        registerBackgrounds();
    }

    /**
     * One corner pill per menu background, registered only when there is a real choice (two or more). The
     * active background shows as selected; pressing a pill sweeps from its centre into the new background.
     */
    private static void registerBackgrounds() {
        List<MenuBackgroundManager.Entry> entries = MenuBackgroundManager.catalog();
        // With zero or one background there is no choice to offer, so no corner pills are
        // registered.
        if (entries.size() < MIN_BACKGROUND_CHOICES) return;
        for (int i = 0; i < entries.size(); i++) {
            MenuBackgroundManager.Entry entry = entries.get(i);
            // An entry id "x" becomes "evolution:background/x". The same string is registered and
            // later passed to sweepTo for the widget lookup.
            String id = ID_BACKGROUND_PREFIX + entry.id();
            TitleButtonRegistry.register(new TitleButtonEntry(
                    id,
                    TitleSection.CORNER,
                    PRIORITY_BACKGROUND_BASE + i,
                    entry.icon(),
                    entry::label,
                    () -> MenuBackgroundManager.isActive(entry.id()),
                    parent -> sweepTo(entry.id(), id)
            ));
        }
    }

    private static void sweepTo(String backgroundId, String pillId) {
        AbstractWidget widget = TitleButtonRegistry.widgetOf(pillId);
        // Centre of the pill, e.g. x 100 and width 50 give 125. If the widget is not found the
        // sweep starts at (0, 0).
        float x = widget == null ? 0 : widget.getX() + widget.getWidth() / 2f;
        float y = widget == null ? 0 : widget.getY() + widget.getHeight() / 2f;
        MenuBackgroundManager.select(backgroundId, x, y);
    }

    private static String friendsLabel() {
        int unread = SocialService.totalUnread();
        // The label string is rebuilt only when the unread total changes; otherwise the cached
        // string is returned.
        if (unread != cachedUnread) {
            cachedUnread = unread;
            // An unread count of 3 gives "Friends (3)"; zero or less gives plain "Friends".
            cachedFriendsLabel = unread > 0
                    ? LABEL_FRIENDS + UNREAD_PREFIX + unread + UNREAD_SUFFIX
                    : LABEL_FRIENDS;
        }
        return cachedFriendsLabel;
    }
}
