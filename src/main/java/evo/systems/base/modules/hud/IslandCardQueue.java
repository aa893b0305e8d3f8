/*
 * Process-wide FIFO of pending cards, held in one static deque, capped at six and guarded by the
 * deque's monitor. push merges only with the tail, then evicts from the head. poll returns the
 * oldest card that is still fresh and permanently discards stale cards it passes. Staleness is
 * measured from the createdAt the card factories stamp.
 */
package evo.systems.base.modules.hud;

import java.util.ArrayDeque;

/**
 * Transient-card queue that preserves arrival order:
 *
 * <ul>
 *   <li>A card whose key equals the key of the newest queued card replaces
 *       that card; every other card is appended.</li>
 *   <li>At {@link #MAX_PENDING} entries the OLDEST entries are dropped to
 *       make room for the new one.</li>
 *   <li>Entries older than {@link #STALE_AFTER_MS} are skipped on poll.</li>
 * </ul>
 *
 * <p>All access is synchronized on the backing deque.</p>
 */
public final class IslandCardQueue {

    /** Maximum number of queued cards. */
    private static final int MAX_PENDING = 6;

    /** Entries older than this are dropped on poll (not delivered as a stale update). */
    private static final long STALE_AFTER_MS = 4_000L;

    /**
     * The constructor argument is only the initial capacity; push enforces the size cap.
     */
    private static final ArrayDeque<IslandCard> PENDING = new ArrayDeque<>(MAX_PENDING);

    private IslandCardQueue() {}

    /**
     * Enqueue a card. Consecutive same-key cards coalesce into the newest one;
     * everything else appends.
     */
    public static void push(IslandCard card) {
        if (card == null) return;
        synchronized (PENDING) {
            // only a same-key card at the tail is replaced
            IslandCard tail = PENDING.peekLast();
            // Only the tail is compared: pushing k2 onto [k1, k2] gives [k1, k2'], but pushing k1
            // onto that gives [k1, k2', k1]. A queued card's key is dereferenced here, so keys
            // must be non-null.
            if (tail != null && tail.key().equals(card.key())) {
                PENDING.pollLast();
            }
            // at cap, drop from the front so the newest entries are kept
            while (PENDING.size() >= MAX_PENDING) PENDING.pollFirst();
            PENDING.addLast(card);
        }
    }

    /**
     * Pop the next non-stale card, or {@code null} when the queue is empty /
     * everything in it has gone stale.
     *
     * @param now current epoch-ms; passed in so a frame can capture one timestamp.
     */
    public static IslandCard poll(long now) {
        synchronized (PENDING) {
            while (true) {
                IslandCard next = PENDING.pollFirst();
                if (next == null) return null;
                // With now = 10000 and createdAt = 5500 the card is 4500 ms old and is discarded
                // for good; a card exactly 4000 ms old is still returned.
                if (now - next.createdAt() > STALE_AFTER_MS) continue; // skip stale
                return next;
            }
        }
    }

    /** Wipe the queue. */
    public static void clear() {
        synchronized (PENDING) {
            PENDING.clear();
        }
    }
}
