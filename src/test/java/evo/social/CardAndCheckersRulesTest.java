package evo.social;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import evo.systems.minigame.checkers.CheckersBoard;
import evo.systems.minigame.checkers.CheckersMove;
import evo.systems.minigame.durak.DurakBoard;
import evo.systems.minigame.durak.DurakCards;
import evo.systems.minigame.durak.DurakMove;
import evo.systems.minigame.durak.DurakRules;

import java.util.List;
import java.util.SplittableRandom;

import org.junit.jupiter.api.Test;

class CardAndCheckersRulesTest {
    @Test
    void checkersCaptureIsMandatoryAndAQuietMoveIsRefused() {
        int[] squares = new int[64];
        squares[18] = CheckersBoard.MAN;        // white man on row 2, col 2
        squares[27] = -CheckersBoard.MAN;       // black man diagonally ahead of it
        squares[22] = CheckersBoard.MAN;
        CheckersBoard board = CheckersBoard.position(squares, CheckersBoard.WHITE);
        List<CheckersMove> moves = board.legalMoves();
        assertEquals(1, moves.size());
        assertEquals(36, moves.getFirst().target());
        assertFalse(board.apply(0, new CheckersMove(22, new int[]{29}, new int[0])));
        assertTrue(board.apply(0, moves.getFirst()));
        assertTrue(board.over());
        assertEquals(0, board.winner());
    }

    @Test
    void durakDefenceMustBeatTheAttackOrTheDefenderTakes() {
        DurakBoard board = new DurakBoard(new SplittableRandom(7));
        int attacker = board.attacker();
        int defender = board.defender();
        int attack = board.hand(attacker).getFirst();
        assertTrue(board.apply(attacker, DurakMove.attack(attack)));
        for (int card : board.hand(defender)) {
            assertEquals(DurakCards.beats(card, attack, board.trumpSuit()), board.canDefend(defender, card, 0));
        }
        int handBefore = board.hand(defender).size();
        assertFalse(board.apply(attacker, DurakMove.take()));
        assertTrue(board.apply(defender, DurakMove.take()));
        // Passing ends the bout; the defender keeps the attack card and attacks no one next.
        board.apply(attacker, DurakMove.pass());
        assertTrue(board.hand(defender).contains(attack));
        assertTrue(board.hand(defender).size() > handBefore);
        assertEquals(attacker, board.attacker());
        // The view carries the session's version, as chess and checkers views do.
        assertEquals(3, new DurakRules().view(0, 0, 0, 0, 3).version());
    }
}
