/*
 * Runs one two-player Durak game as the authoritative state. The constructor shuffles, deals and
 * picks the opener. After that, apply() validates each move, updates the hands and the parallel
 * attack/defence arrays, and bumps the version. It then lets autoResolve close any bout the
 * attacker can no longer extend. finishBout() discards the table or hands it over, refills hands
 * attacker first, rotates the attack role, and checks for a finished game once the stock is empty.
 * Moves are checked against the DurakTable and DurakCards rules. view() filters the state per
 * player, so the opponent's hand appears only as a count.
 */
package evo.systems.minigame.durak;

import evo.systems.minigame.Outcome;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.random.RandomGenerator;

/** Authoritative two-player Durak: hands, table and the classic attack/defend/take/pass turn machine. */
public final class DurakBoard {

    public static final int PLAYERS = 2;
    /**
     * Winner sentinels: NO_WINNER while play continues and DRAW (2) when both hands empty
     * together; any other value is the player index 0 or 1.
     */
    public static final int NO_WINNER = -1;
    public static final int DRAW = 2;

    /**
     * Shuffled card ids. Entries before drawPos have been dealt and the rest are the stock, whose
     * last entry is the trump card.
     */
    private final int[] deck = new int[DurakCards.DECK_SIZE];
    private final List<List<Integer>> hands = new ArrayList<>(PLAYERS);
    /**
     * Parallel bout arrays: slot i holds an attack card and its cover, or NONE while the slot is
     * open. Only indexes below tableSize are meaningful, and older entries are left in place.
     */
    private final int[] attacks = new int[DurakTable.BOUT_LIMIT];
    private final int[] defenses = new int[DurakTable.BOUT_LIMIT];

    private final int trumpCard;
    private final int trumpSuit;

    private int drawPos;
    private int tableSize;
    private int discardCount;
    private int attacker;
    private DurakPhase phase = DurakPhase.ATTACK;
    private int winner = NO_WINNER;
    /**
     * Counts accepted moves; apply() increments it once per move, even when autoResolve then ends
     * the bout.
     */
    private int version;

    public DurakBoard(RandomGenerator rng) {
        for (int i = 0; i < DurakCards.DECK_SIZE; i++) deck[i] = i;
        // Fisher-Yates shuffle: each position i swaps with a uniformly chosen j in 0..i.
        for (int i = DurakCards.DECK_SIZE - 1; i > 0; i--) {
            final int j = rng.nextInt(i + 1);
            final int tmp = deck[i];
            deck[i] = deck[j];
            deck[j] = tmp;
        }
        // The bottom card fixes the trump suit, and since refill() draws from index 0 upward it is
        // the last card anyone draws.
        trumpCard = deck[DurakCards.DECK_SIZE - 1];
        trumpSuit = DurakCards.suit(trumpCard);
        for (int p = 0; p < PLAYERS; p++) hands.add(new ArrayList<>(DurakCards.DECK_SIZE));
        // Deals in seat order, so player 0 gets deck[0..5] and player 1 gets deck[6..11].
        for (int p = 0; p < PLAYERS; p++) refill(p);
        attacker = firstAttacker(rng);
        // Only defenses needs clearing, because attack slots are always written before they are
        // read.
        Arrays.fill(defenses, DurakCards.NONE);
    }

    private DurakBoard(DurakBoard source) {
        System.arraycopy(source.deck, 0, deck, 0, deck.length);
        // Each hand list is copied, so moves on the copy never alter this board's hands.
        for (final List<Integer> hand : source.hands) hands.add(new ArrayList<>(hand));
        System.arraycopy(source.attacks, 0, attacks, 0, attacks.length);
        System.arraycopy(source.defenses, 0, defenses, 0, defenses.length);
        this.trumpCard = source.trumpCard;
        this.trumpSuit = source.trumpSuit;
        this.drawPos = source.drawPos;
        this.tableSize = source.tableSize;
        this.discardCount = source.discardCount;
        this.attacker = source.attacker;
        this.phase = source.phase;
        this.winner = source.winner;
        this.version = source.version;
    }

    public DurakBoard copy() {
        return new DurakBoard(this);
    }

    /** The holder of the lowest trump attacks first; with no trumps dealt the first attacker is random. */
    private int firstAttacker(RandomGenerator rng) {
        int best = NO_WINNER;
        int bestRank = Integer.MAX_VALUE;
        for (int p = 0; p < PLAYERS; p++) {
            for (final int card : hands.get(p)) {
                // Cards are distinct, so no two trumps share a rank and the strict comparison
                // cannot tie. For example, trump rank index 3 in hand 0 and 1 in hand 1 make
                // player 1 the opener.
                if (DurakCards.suit(card) == trumpSuit && DurakCards.rank(card) < bestRank) {
                    bestRank = DurakCards.rank(card);
                    best = p;
                }
            }
        }
        return best == NO_WINNER ? rng.nextInt(PLAYERS) : best;
    }

    public int actor() {
        // Only the defender acts in DEFEND; in ATTACK, THROW_IN and OVER the attacker is returned,
        // so callers must test for OVER themselves.
        return phase == DurakPhase.DEFEND ? defender() : attacker;
    }

    public int attacker() {
        return attacker;
    }

    public int defender() {
        // With two seats the defender is always the other player.
        return (attacker + 1) % PLAYERS;
    }

    public DurakPhase phase() {
        return phase;
    }

    public int winner() {
        return winner;
    }

    public int version() {
        return version;
    }

    public int trumpSuit() {
        return trumpSuit;
    }

    public int deckCount() {
        return DurakCards.DECK_SIZE - drawPos;
    }

    public int discardCount() {
        return discardCount;
    }

    public int tableSize() {
        return tableSize;
    }

    public int attackAt(int slot) {
        return attacks[slot];
    }

    public int defenseAt(int slot) {
        return defenses[slot];
    }

    public List<Integer> hand(int player) {
        // Read-only wrapper over the live list, so it reflects later moves.
        return Collections.unmodifiableList(hands.get(player));
    }

    /** True when this card is a legal attack (start or throw-in) right now. */
    public boolean canAttack(int player, int card) {
        // The defender's current hand size feeds the rule that open slots must stay fewer than the
        // cards left to cover them.
        return player == attacker
                && (phase == DurakPhase.ATTACK || phase == DurakPhase.THROW_IN)
                && hands.get(player).contains(card)
                && DurakTable.canAttack(card, attacks, defenses, tableSize,
                        hands.get(defender()).size(), discardCount);
    }

    public boolean canDefend(int player, int card, int slot) {
        return player == defender()
                && phase == DurakPhase.DEFEND
                && slot >= 0 && slot < tableSize
                && defenses[slot] == DurakCards.NONE
                && hands.get(player).contains(card)
                && DurakCards.beats(card, attacks[slot], trumpSuit);
    }

    public boolean apply(int player, DurakMove move) {
        // Each handler re-checks seat and phase and returns false without changing anything on an
        // illegal move.
        if (phase == DurakPhase.OVER || move == null) return false;
        final boolean applied = switch (move.type()) {
            case ATTACK -> attack(player, move.card());
            case DEFEND -> defend(player, move.card(), move.slot());
            case TAKE -> take(player);
            case PASS -> pass(player);
        };
        if (applied) {
            version++;
            // Runs after every accepted move so that a bout the attacker cannot extend ends
            // without an explicit pass.
            autoResolve();
        }
        return applied;
    }

    /** Forced move when a player runs out of time: the defender takes, an opening attacker plays the lowest card, otherwise pass. */
    public DurakMove timeoutMove() {
        final int player = actor();
        return switch (phase) {
            case DEFEND -> DurakMove.take();
            // With cards already down in ATTACK every slot is covered, so passing discards the
            // bout; an empty table needs an opening card instead. A pass in OVER is rejected by
            // apply().
            case ATTACK -> tableSize == 0 ? DurakMove.attack(lowest(player)) : DurakMove.pass();
            case THROW_IN, OVER -> DurakMove.pass();
        };
    }

    /**
     * Picks the weakest card by strength, so any non-trump is chosen before a trump, and ties keep
     * the first card found. Example with trump suit 0: card 11 (strength 2) wins over card 0
     * (strength 9). Returns NONE for an empty hand.
     */
    private int lowest(int player) {
        int best = DurakCards.NONE;
        for (final int card : hands.get(player)) {
            if (best == DurakCards.NONE
                    || DurakCards.strength(card, trumpSuit) < DurakCards.strength(best, trumpSuit)) {
                best = card;
            }
        }
        return best;
    }

    private boolean attack(int player, int card) {
        if (!canAttack(player, card)) return false;
        // The Integer cast selects remove(Object), so the card value is removed rather than the
        // element at that index.
        hands.get(player).remove((Integer) card);
        attacks[tableSize] = card;
        defenses[tableSize] = DurakCards.NONE;
        tableSize++;
        // In THROW_IN the defender has already chosen to take, so added cards stay open and the
        // phase does not change.
        if (phase == DurakPhase.ATTACK) phase = DurakPhase.DEFEND;
        return true;
    }

    private boolean defend(int player, int card, int slot) {
        if (!canDefend(player, card, slot)) return false;
        hands.get(player).remove((Integer) card);
        defenses[slot] = card;
        // Once every slot is covered, the attacker may add a matching rank or pass.
        if (DurakTable.undefended(defenses, tableSize) == 0) phase = DurakPhase.ATTACK;
        return true;
    }

    private boolean take(int player) {
        if (player != defender() || phase != DurakPhase.DEFEND) return false;
        // The cards stay on the table; they move to the defender only when finishBout(true) runs,
        // after the attacker passes or has no throw-in left.
        phase = DurakPhase.THROW_IN;
        return true;
    }

    /** Attacker stops: in throw-in mode the defender takes the table; with every card beaten the bout is discarded. */
    private boolean pass(int player) {
        if (player != attacker) return false;
        if (phase == DurakPhase.THROW_IN) {
            finishBout(true);
            return true;
        }
        // An opening attacker facing an empty table cannot pass.
        if (phase == DurakPhase.ATTACK && tableSize > 0) {
            finishBout(false);
            return true;
        }
        return false;
    }

    /** Close the bout once the attacker has no legal card left to add. */
    private void autoResolve() {
        // hasAttack also applies the bout limit and the defender's hand size, so a defender who
        // covers with their last card ends the bout at once.
        if (phase == DurakPhase.ATTACK && tableSize > 0 && !hasAttack(attacker)) {
            finishBout(false);
        } else if (phase == DurakPhase.THROW_IN && !hasAttack(attacker)) {
            finishBout(true);
        }
    }

    private boolean hasAttack(int player) {
        for (final int card : hands.get(player)) {
            if (DurakTable.canAttack(card, attacks, defenses, tableSize,
                    hands.get(defender()).size(), discardCount)) {
                return true;
            }
        }
        return false;
    }

    /**
     * End the bout: beaten cards are discarded and the attack role passes to the defender;
     * a taken bout hands everything to the defender and the attacker keeps the turn.
     */
    private void finishBout(boolean taken) {
        final int defender = defender();
        if (taken) {
            final List<Integer> pile = hands.get(defender);
            // Each attack card is added, then its cover if it has one; slots thrown in after the
            // take have no cover.
            for (int i = 0; i < tableSize; i++) {
                pile.add(attacks[i]);
                if (defenses[i] != DurakCards.NONE) pile.add(defenses[i]);
            }
        } else {
            for (int i = 0; i < tableSize; i++) {
                // Each covered slot adds its attack and its cover, so three covered slots add 6.
                // Any discard also lifts the bout limit from 5 to 6.
                discardCount += defenses[i] == DurakCards.NONE ? 1 : 2;
            }
        }
        tableSize = 0;
        Arrays.fill(defenses, DurakCards.NONE);
        // The attacker draws before the defender, which decides who gets the last stock cards, the
        // trump card included.
        refill(attacker);
        refill(defender);
        // A taken bout keeps the same attacker; a discarded bout hands the attack to the former
        // defender.
        if (!taken) attacker = defender;
        phase = DurakPhase.ATTACK;
        // Only checked here, so a game can end only between bouts.
        checkFinished();
    }

    private void refill(int player) {
        final List<Integer> hand = hands.get(player);
        while (hand.size() < DurakTable.HAND_SIZE && drawPos < DurakCards.DECK_SIZE) {
            hand.add(deck[drawPos++]);
        }
    }

    private void checkFinished() {
        // While stock remains nobody can be out. Afterwards the player with an empty hand wins,
        // and both empty is a draw.
        if (deckCount() > 0) return;
        final boolean emptyA = hands.get(0).isEmpty();
        final boolean emptyB = hands.get(1).isEmpty();
        if (emptyA && emptyB) {
            winner = DRAW;
        } else if (emptyA) {
            winner = 0;
        } else if (emptyB) {
            winner = 1;
        } else {
            return;
        }
        phase = DurakPhase.OVER;
    }

    /** Server-side view for one player; the opponent's cards stay hidden. */
    public DurakView view(int player, long deadlineMillis, long turnMillis,
            int myWins, int opponentWins, Outcome outcomeOverride, int version) {
        final List<Integer> mine = hands.get(player);
        final int[] handCopy = new int[mine.size()];
        for (int i = 0; i < handCopy.length; i++) handCopy[i] = mine.get(i);
        // A non-null outcomeOverride replaces the outcome derived from winner.
        final Outcome outcome = outcomeOverride != null ? outcomeOverride : outcome(player);
        // hands.get(1 - player) assumes player is 0 or 1, and the table arrays are trimmed to
        // tableSize. The trump card is shown only while stock remains, because it is then still
        // the bottom card. myTurn is false once OVER, even though actor() still names the
        // attacker.
        return new DurakView(handCopy, hands.get(1 - player).size(),
                Arrays.copyOf(attacks, tableSize), Arrays.copyOf(defenses, tableSize),
                tableSize, deckCount(), deckCount() > 0 ? trumpCard : DurakCards.NONE, trumpSuit,
                discardCount, attacker == player, phase, phase != DurakPhase.OVER && actor() == player,
                deadlineMillis, turnMillis, myWins, opponentWins, outcome, version);
    }

    private Outcome outcome(int player) {
        if (winner == NO_WINNER) return Outcome.NONE;
        if (winner == DRAW) return Outcome.DRAW;
        return winner == player ? Outcome.WIN : Outcome.LOSS;
    }
}
