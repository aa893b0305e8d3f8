package evo.social;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import evo.systems.minigame.GameKind;
import evo.systems.minigame.LocalGameSession;
import evo.systems.minigame.MatchSnapshot;
import evo.systems.minigame.Outcome;
import evo.systems.minigame.chess.ChessAi;
import evo.systems.minigame.chess.ChessBoard;
import evo.systems.minigame.chess.ChessCodec;
import evo.systems.minigame.chess.ChessMove;
import evo.systems.minigame.chess.ChessRules;
import evo.systems.minigame.chess.ChessView;

import java.util.List;

import org.junit.jupiter.api.Test;

class ChessTest {
    /** e1 king, a1 and h1 rooks for white; black king on e8; anything else placed by the test. */
    private static int[] kingsAndRooks() {
        int[] board = new int[64];
        board[4] = 6;
        board[0] = 4;
        board[7] = 4;
        board[60] = -6;
        return board;
    }

    @Test
    void foolsMateEndsTheGameAndAnIllegalMoveIsRefused() {
        ChessBoard board = new ChessRules().view(0, 0, 0, 0, 0).position();
        // Player 0 plays white in a rebuilt position.
        assertFalse(board.apply(1, new ChessMove(12, 28, 0)));
        assertFalse(board.apply(0, new ChessMove(12, 36, 0)));
        assertTrue(board.apply(0, new ChessMove(13, 21, 0)));   // f3
        assertTrue(board.apply(1, new ChessMove(52, 36, 0)));   // e5
        assertTrue(board.apply(0, new ChessMove(14, 30, 0)));   // g4
        assertTrue(board.apply(1, new ChessMove(59, 31, 0)));   // Qh4#
        assertTrue(board.over());
        assertEquals(1, board.winner());
        assertEquals("mate", board.reason());
        assertFalse(board.apply(0, new ChessMove(8, 16, 0)));
    }

    @Test
    void castlingEnPassantAndPromotionFollowTheRules() {
        int[] squares = kingsAndRooks();
        squares[58] = -4;                                       // black rook on c8 covers c1
        List<ChessMove> moves = view(squares, 3).position().legalMoves();
        assertTrue(moves.contains(new ChessMove(4, 6, 0)));
        assertFalse(moves.contains(new ChessMove(4, 2, 0)));

        squares = kingsAndRooks();
        squares[36] = 1;                                        // white pawn e5, black pawn d7
        squares[51] = -1;
        ChessBoard board = ChessBoard.position(squares, 1, 0, -1);
        assertTrue(board.apply(1, new ChessMove(51, 35, 0)));   // d5, en passant on d6
        assertTrue(board.apply(0, new ChessMove(36, 43, 0)));
        assertEquals(0, board.boardCopy()[35]);

        squares = kingsAndRooks();
        squares[52] = 1;
        squares[60] = 0;
        squares[62] = -6;
        List<ChessMove> promotions = ChessBoard.position(squares, 0, 0, -1).legalMoves().stream()
                .filter(move -> move.from() == 52).toList();
        assertEquals(List.of(5, 4, 3, 2), promotions.stream().map(ChessMove::promo).toList());
    }

    @Test
    void botAnswersThePlayersMoveInALocalGame() throws InterruptedException {
        LocalGameSession<ChessView, ChessMove> session = new LocalGameSession<>(GameKind.CHESS, new ChessRules());
        for (int i = 0; i < 200 && !session.view().myTurn(); i++, Thread.sleep(25)) session.tick(true);
        int[] before = session.view().board();
        session.submit(session.view().position().legalMoves().getFirst());
        assertFalse(session.view().myTurn());
        for (int i = 0; i < 200 && !session.view().myTurn(); i++, Thread.sleep(25)) session.tick(true);
        assertTrue(session.view().myTurn());
        assertFalse(java.util.Arrays.equals(before, session.view().board()));
    }

    @Test
    void botFindsTheBackRankMate() {
        int[] squares = new int[64];
        squares[0] = 4;
        squares[6] = 6;
        squares[62] = -6;
        squares[53] = -1;
        squares[54] = -1;
        squares[55] = -1;
        assertEquals(new ChessMove(0, 56, 0), ChessAi.choose(ChessBoard.position(squares, 0, 0, -1)));
    }

    @Test
    void codecCarriesAMoveAndAViewFromTheServer() {
        JsonObject move = new ChessCodec().encode(new ChessMove(12, 28, 0));
        assertEquals(28, move.get("to").getAsInt());

        JsonObject message = new JsonObject();
        com.google.gson.JsonArray board = new com.google.gson.JsonArray();
        for (int square : new ChessRules().view(0, 0, 0, 0, 0).board()) board.add(square);
        message.add("board", board);
        message.addProperty("me", 0);
        message.addProperty("side", 0);
        message.addProperty("castling", 15);
        message.addProperty("ep", -1);
        message.addProperty("check", false);
        message.addProperty("turn", true);
        ChessView view = new ChessCodec().parse(message, new MatchSnapshot(0L, 0L, 0, 0, Outcome.NONE, 1));
        assertTrue(view.myTurn());
        assertEquals(20, view.position().legalMoves().size());
    }

    private static ChessView view(int[] board, int castling) {
        return new ChessView(board, 0, 0, castling, -1, null, false, null, true, 0, 0, 0, 0, Outcome.NONE, 0);
    }
}
