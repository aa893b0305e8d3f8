/*
 * Decides whether an open chest screen is an auction listing. It accepts a title the scanner
 * recognizes, a title confirmed in the last ten minutes, a tall chest shortly after an auction
 * command, or enough priced lots. Each success refreshes that title's memory.
 */
package evo.systems.base.modules.impl.auction;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.world.inventory.ChestMenu;

final class AuctionCommandDetector {
    private static final long ARM_WINDOW_MS = 20_000L;
    private static final long TITLE_MEMORY_MS = 10L * 60_000L;
    private static final int MAX_TITLES = 32;
    private static final int MIN_ARMED_ROWS = 5;
    private static final int MIN_PRICED_LOTS = 3;
    private static final Pattern AUCTION_COMMAND = Pattern.compile("^(?:ah|auc|auction|аукцион)(?:\\s+.*)?$",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    private final Map<String, Long> confirmedTitles = new LinkedHashMap<>();
    /**
     * Half of Long.MIN_VALUE keeps now - armedAt a huge positive number instead of letting it
     * overflow, so no window is open before the first command.
     */
    private long armedAt = Long.MIN_VALUE / 2L;

    void onCommand(String command, long now) {
        if (command == null) return;
        String trimmed = command.trim();
        if (trimmed.startsWith("/")) trimmed = trimmed.substring(1).trim();
        // Arguments must follow whitespace, so "/ah sell" arms the window but "/ahelp" does not.
        if (AUCTION_COMMAND.matcher(trimmed).matches()) armedAt = now;
    }

    boolean confirm(String rawTitle, ChestMenu menu, int pricedLots, long now) {
        var normalizedTitle = AuctionScanner.normalize(rawTitle).toLowerCase(Locale.ROOT);
        if (AuctionScanner.isAuctionTitle(rawTitle)) return remember(normalizedTitle, now);
        Long remembered = confirmedTitles.get(normalizedTitle);
        if (remembered != null && remembered >= now) return remember(normalizedTitle, now);
        if (now - armedAt <= ARM_WINDOW_MS && menu.getRowCount() >= MIN_ARMED_ROWS) return remember(normalizedTitle, now);
        // False is returned only here, when every earlier route failed and fewer than three priced
        // lots were seen.
        return pricedLots >= MIN_PRICED_LOTS && remember(normalizedTitle, now);
    }

    void clear() {
        confirmedTitles.clear();
        armedAt = Long.MIN_VALUE / 2L;
    }

    private boolean remember(String title, long now) {
        if (title.isEmpty()) return true;
        Long existing = confirmedTitles.get(title);
        // Entry still has more than half its lifetime left; no need to refresh it.
        if (existing != null && existing - now > 300_000L) return true;
        // Removing first moves the title to the end of the insertion order, because put alone
        // keeps an existing key's place. The loop then evicts from the front, the least recently
        // refreshed titles, until 32 remain.
        confirmedTitles.remove(title);
        confirmedTitles.put(title, now + TITLE_MEMORY_MS);
        var iterator = confirmedTitles.entrySet().iterator();
        while (iterator.hasNext() && confirmedTitles.size() > MAX_TITLES) {
            iterator.next();
            iterator.remove();
        }
        return true;
    }
}
