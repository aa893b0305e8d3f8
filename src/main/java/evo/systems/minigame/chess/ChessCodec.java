/*
 * Converts between the JSON messages of a remote chess match and the ChessView and ChessMove
 * records. parse reads the board, seat, side, castling, en-passant and check fields from the
 * message, and the clock, score, outcome and version from the MatchSnapshot. encode flattens a
 * move into three integer properties.
 */
package evo.systems.minigame.chess;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import evo.systems.minigame.MatchSnapshot;
import evo.systems.minigame.MoveCodec;
import evo.systems.minigame.Outcome;
import evo.systems.minigame.RemoteGameSession;

/** The player-side decoder plus the outbound move encoder for chess. The move is sent as
 * {@code {from,to,promo}}. */
public final class ChessCodec implements MoveCodec<ChessView, ChessMove> {
    private static final String KEY_FROM = "from";
    private static final String KEY_TO = "to";
    private static final String KEY_PROMO = "promo";

    @Override
    public ChessView parse(JsonObject message, MatchSnapshot match) {
        // last and reason are optional and become null when absent or JSON null; every other key
        // must be present.
        JsonElement lastElement = message.get("last");
        JsonElement reasonElement = message.get("reason");
        // myTurn follows the message's turn flag only while the match outcome is still NONE, so a
        // finished match never reports the player's turn.
        return new ChessView(
                RemoteGameSession.intArray(message.getAsJsonArray("board")),
                message.get("me").getAsInt(),
                message.get("side").getAsInt(),
                message.get("castling").getAsInt(),
                message.get("ep").getAsInt(),
                lastElement != null && !lastElement.isJsonNull()
                        ? RemoteGameSession.intArray(lastElement.getAsJsonArray())
                        : null,
                message.get("check").getAsBoolean(),
                reasonElement != null && !reasonElement.isJsonNull() ? reasonElement.getAsString() : null,
                message.get("turn").getAsBoolean() && match.outcome() == Outcome.NONE,
                match.deadlineMillis(),
                match.turnMillis(),
                match.myWins(),
                match.opponentWins(),
                match.outcome(),
                match.version());
    }

    @Override
    public JsonObject encode(ChessMove move) {
        JsonObject target = new JsonObject();
        target.addProperty(KEY_FROM, move.from());
        target.addProperty(KEY_TO, move.to());
        // promo is always written whatever its value, so a move from 12 to 28 with promo 0 encodes
        // as {"from":12,"to":28,"promo":0}.
        target.addProperty(KEY_PROMO, move.promo());
        return target;
    }
}
