/*
 * Immutable per-player snapshot of a Durak match that clients render and query. Its helpers repeat
 * the board's legality checks using only visible data, so playable cards can be marked before a
 * move is sent.
 */
package evo.systems.minigame.durak;

import evo.systems.minigame.GameView;
import evo.systems.minigame.Outcome;

/**
 * Server-filtered Durak view. {@code hand} is this participant's own hand;
 * {@code attacks}/{@code defenses} are parallel arrays (defense is NONE while a bout slot is open).
 */
public record DurakView(
        int[] hand,
        int opponentCards,
        int[] attacks,
        int[] defenses,
        int tableSize,
        int deckCount,
        int trumpCard,
        int trumpSuit,
        int discardCount,
        boolean attacker,
        DurakPhase phase,
        boolean myTurn,
        long deadlineMillis,
        long turnMillis,
        int myWins,
        int opponentWins,
        Outcome outcome,
        int version) implements GameView {

    /** True when this card can open a bout or throw in right now. */
    public boolean canAttack(int card) {
        // opponentCards is the defender's hand size here, since this player must be the attacker.
        // Whether the card is actually in hand is not checked.
        return myTurn && attacker && (phase == DurakPhase.ATTACK || phase == DurakPhase.THROW_IN)
                && DurakTable.canAttack(card, attacks, defenses, tableSize, opponentCards, discardCount);
    }

    /** The open slot this card can cover, or NONE. */
    public int defendSlot(int card) {
        // Returns the first open slot in table order; canDefendSlot checks one chosen slot
        // instead.
        if (!myTurn || attacker || phase != DurakPhase.DEFEND) return DurakCards.NONE;
        return DurakTable.defendSlot(card, attacks, defenses, tableSize, trumpSuit);
    }

    public boolean canDefendSlot(int card, int slot) {
        return myTurn && !attacker && phase == DurakPhase.DEFEND
                && slot >= 0 && slot < tableSize && defenses[slot] == DurakCards.NONE
                && DurakCards.beats(card, attacks[slot], trumpSuit);
    }

    public boolean canTake() {
        return myTurn && !attacker && phase == DurakPhase.DEFEND;
    }

    public boolean canPass() {
        // Mirrors the board: an attacker may pass in THROW_IN, or in ATTACK once cards are down,
        // but never on an empty table.
        return myTurn && attacker
                && (phase == DurakPhase.THROW_IN || (phase == DurakPhase.ATTACK && tableSize > 0));
    }

    /** True when this card can be played now, as an attack or as a defence. */
    public boolean playable(int card) {
        return canAttack(card) || defendSlot(card) != DurakCards.NONE;
    }
}
