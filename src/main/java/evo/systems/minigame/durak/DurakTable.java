/*
 * Holds the Podkidnoy table-limit rules as stateless checks. The board uses them to enforce moves,
 * and the client view uses them to mark playable cards.
 */
package evo.systems.minigame.durak;

/** Table legality for the Podkidnoy flavour: attack capacity, rank throw-ins and defence matching. */
public final class DurakTable {

    public static final int HAND_SIZE = 6;
    public static final int FIRST_BOUT_LIMIT = 5;
    public static final int BOUT_LIMIT = 6;

    private DurakTable() {
    }

    /** While nothing has been discarded a bout caps at 5 cards, afterwards at 6. */
    public static int attackLimit(int discardCount) {
        return discardCount == 0 ? FIRST_BOUT_LIMIT : BOUT_LIMIT;
    }

    /**
     * Counts open slots among the first tableSize entries; entries beyond that are ignored.
     */
    public static int undefended(int[] defenses, int tableSize) {
        int count = 0;
        for (int i = 0; i < tableSize; i++) {
            if (defenses[i] == DurakCards.NONE) count++;
        }
        return count;
    }

    /** A card may be thrown in if its rank already sits on the table, attack or defence side. */
    public static boolean rankOnTable(int card, int[] attacks, int[] defenses, int tableSize) {
        final int rank = DurakCards.rank(card);
        for (int i = 0; i < tableSize; i++) {
            if (DurakCards.rank(attacks[i]) == rank) return true;
            if (defenses[i] != DurakCards.NONE && DurakCards.rank(defenses[i]) == rank) return true;
        }
        return false;
    }

    /**
     * Is this card a legal attack? The bout must be under its limit, the open slots must be fewer
     * than the defender's cards, and on a non-empty table the card's rank must already be there.
     */
    public static boolean canAttack(int card, int[] attacks, int[] defenses, int tableSize,
            int defenderCards, int discardCount) {
        // Example: with discardCount 0 and five cards down, the limit of 5 is reached. With one
        // open slot and a defender holding one card, the attack is refused as well.
        if (tableSize >= attackLimit(discardCount)) return false;
        if (undefended(defenses, tableSize) >= defenderCards) return false;
        // An empty table accepts any card as the opener.
        return tableSize == 0 || rankOnTable(card, attacks, defenses, tableSize);
    }

    /** The first open slot this card beats, or NONE. */
    public static int defendSlot(int card, int[] attacks, int[] defenses, int tableSize, int trumpSuit) {
        // Scans in table order, so a card that beats several open attacks is assigned the lowest
        // slot.
        for (int i = 0; i < tableSize; i++) {
            if (defenses[i] == DurakCards.NONE && DurakCards.beats(card, attacks[i], trumpSuit)) return i;
        }
        return DurakCards.NONE;
    }
}
