/*
 * Encodes cards as ints 0..35 and supplies the suit and rank arithmetic, the beating rule, an
 * ordering strength and display labels for the board, the table checks and the views.
 */
package evo.systems.minigame.durak;

/** Card model shared by every Durak surface: a card is an int packed as suit*9+rank. */
public final class DurakCards {

    public static final int NONE = -1;

    public static final int SUITS = 4;
    public static final int RANKS = 9;
    public static final int DECK_SIZE = SUITS * RANKS;

    public static final int HEARTS = 1;
    public static final int DIAMONDS = 2;

    private static final String[] RANK_LABELS = {"6", "7", "8", "9", "10", "J", "Q", "K", "A"};
    private static final String[] SUIT_NAMES = {"spades", "hearts", "diamonds", "clubs"};

    private DurakCards() {
    }

    /**
     * Example: card 20 has suit 20/9 = 2 (diamonds) and rank 20%9 = 2 (label 8).
     */
    public static int suit(int card) {
        return card / RANKS;
    }

    public static int rank(int card) {
        return card % RANKS;
    }

    public static boolean valid(int card) {
        return card >= 0 && card < DECK_SIZE;
    }

    public static boolean isRed(int card) {
        final int suit = suit(card);
        return suit == HEARTS || suit == DIAMONDS;
    }

    /** Does {@code card} beat {@code target} under the given trump suit? */
    public static boolean beats(int card, int target, int trumpSuit) {
        // The same suit compares rank; otherwise only a trump beats, so trump against trump falls
        // to the rank branch.
        if (suit(card) == suit(target)) return rank(card) > rank(target);
        return suit(card) == trumpSuit;
    }

    /** Monotone strength: rank, plus RANKS for trumps. */
    public static int strength(int card, int trumpSuit) {
        // Non-trumps range 0..8 and trumps 9..17, so any trump outranks any non-trump.
        return rank(card) + (suit(card) == trumpSuit ? RANKS : 0);
    }

    public static String rankLabel(int card) {
        return RANK_LABELS[rank(card)];
    }

    public static String suitName(int suit) {
        // An out-of-range suit yields an empty string instead of throwing.
        return suit < 0 || suit >= SUITS ? "" : SUIT_NAMES[suit];
    }
}
