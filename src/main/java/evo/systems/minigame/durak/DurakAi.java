/*
 * Picks one Durak move for a given player by looking only at the current phase, hand, table size
 * and deck count. choose routes to attack, throwIn or defend by phase. It returns null when the
 * player has no role in that phase or the game is over, so callers must handle null. Each helper
 * scans the hand greedily and falls back to pass or take when nothing fits.
 */
package evo.systems.minigame.durak;

import java.util.List;

/**
 * The selfplay Durak opponent: a simple rule-of-thumb chooser among legal moves, without lookahead.
 */
public final class DurakAi {
    /* Ranks above this count as high cards worth holding back. */
    private static final int HIGH_RANK = 5;
    /* A trump of at least this rank is too valuable to spend on a low non-trump attack. */
    private static final int EXPENSIVE_TRUMP_RANK = 6;

    /* The deck is nearly dry: every card begins to matter for the shed. */
    private static final int ENDGAME_DECK = 4;

    /* Below this table size the bot would rather take than spend a valuable trump on a low card. */
    private static final int TAKE_PRESSURE_TABLE = 3;

    private DurakAi() {
    }

    public static DurakMove choose(DurakBoard board, int player) {
        // Only the attacker acts in ATTACK and THROW_IN, and only the defender acts in DEFEND;
        // everyone else gets null.
        return switch (board.phase()) {
            case ATTACK -> player == board.attacker() ? attack(board, player) : null;
            case THROW_IN -> player == board.attacker() ? throwIn(board, player) : null;
            case DEFEND -> player == board.defender() ? defend(board, player) : null;
            case OVER -> null;
        };
    }

    /** Lead with the lowest-scoring playable card; once cards lie on the table and the deck is not yet dry, trumps and high ranks are held back. */
    private static DurakMove attack(DurakBoard board, int player) {
        // Leading onto an empty table may use any playable card, trumps included; the hold-back
        // filter applies only to later attacks while more than ENDGAME_DECK cards remain.
        boolean tableEmpty = board.tableSize() == 0;
        boolean endgame = board.deckCount() <= ENDGAME_DECK;
        int trump = board.trumpSuit();
        int best = -1;
        for (int card : board.hand(player)) {
            if (!board.canAttack(player, card)) {
                continue;
            }
            boolean isTrump = DurakCards.suit(card) == trump;
            if (!tableEmpty && !endgame && (isTrump || DurakCards.rank(card) > HIGH_RANK)) {
                continue;
            }
            // Ties keep the card met first in hand order.
            if (best == -1 || score(card, board, player) < score(best, board, player)) {
                best = card;
            }
        }
        // Passing also covers the case where every playable card was held back.
        return best == -1 ? DurakMove.pass() : DurakMove.attack(best);
    }

    private static int score(int card, DurakBoard board, int player) {
        // A card of strength 3 with two other cards of its rank in hand scores 3 * 4 - 2 = 10.
        int score = DurakCards.strength(card, board.trumpSuit()) * 4;
        // each other card of the same rank in hand lowers the score, since it can be thrown in afterwards
        for (int mate : board.hand(player)) {
            if (mate != card && DurakCards.rank(mate) == DurakCards.rank(card)) {
                score--;
            }
        }
        return score;
    }

    /** Throw in the first playable card that is off-trump and low, or any playable card once the deck is nearly dry. */
    private static DurakMove throwIn(DurakBoard board, int player) {
        boolean endgame = board.deckCount() <= ENDGAME_DECK;
        for (int card : board.hand(player)) {
            // && binds tighter than ||, so this reads as canAttack and (a low off-trump card or
            // endgame).
            if (board.canAttack(player, card) && (DurakCards.suit(card) != board.trumpSuit() && DurakCards.rank(card) <= HIGH_RANK || endgame)) {
                return DurakMove.attack(card);
            }
        }
        return DurakMove.pass();
    }

    /** Beat the first open attack with the weakest card that can; take instead when that card is a valuable trump against a low non-trump attack while the deck is alive and the table is small. */
    private static DurakMove defend(DurakBoard board, int player) {
        int trump = board.trumpSuit();
        int slot = firstOpenSlot(board);
        // With every attack already beaten there is nothing to defend, so the bot takes.
        if (slot == -1) {
            return DurakMove.take();
        }
        int attack = board.attackAt(slot);
        int best = -1;
        for (int card : board.hand(player)) {
            if (board.canDefend(player, card, slot) && (best == -1 || DurakCards.strength(card, trump) < DurakCards.strength(best, trump))) {
                best = card;
            }
        }
        if (best == -1) {
            return DurakMove.take();
        }
        // With an off-trump attack of rank 3, a best trump of rank 6, 10 cards in the deck and a
        // table size of 1, the bot takes instead of defending.
        boolean valuableTrump = DurakCards.suit(best) == trump && DurakCards.suit(attack) != trump && DurakCards.rank(best) >= EXPENSIVE_TRUMP_RANK;
        boolean deckAlive = board.deckCount() > ENDGAME_DECK;
        if (valuableTrump && deckAlive && board.tableSize() < TAKE_PRESSURE_TABLE && DurakCards.rank(attack) <= HIGH_RANK) {
            return DurakMove.take();
        }
        return DurakMove.defend(best, slot);
    }

    private static int firstOpenSlot(DurakBoard board) {
        // Slots are scanned in table order; a defense of -1 marks an unbeaten attack.
        for (int slot = 0; slot < board.tableSize(); slot++) {
            if (board.defenseAt(slot) == -1) {
                return slot;
            }
        }
        return -1;
    }
}
