/*
 * Converts between the JSON messages of a remote checkers match and the CheckersView and
 * CheckersMove records. parse takes the board, seat, side and turn fields from the message and the
 * clock, score, outcome and version from the MatchSnapshot, so both must describe the same moment.
 * encode builds the outgoing move object.
 */
package evo.systems.minigame.checkers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import evo.systems.minigame.MatchSnapshot;
import evo.systems.minigame.MoveCodec;
import evo.systems.minigame.Outcome;
import evo.systems.minigame.RemoteGameSession;

/** The player-side decoder plus the outbound move encoder for checkers. A move is sent as its start square and its path; the path is a JSON array.*/
public final class CheckersCodec implements MoveCodec<CheckersView, CheckersMove> {
    private static final String KEY_FROM = "from";
    private static final String KEY_PATH = "path";

    @Override
    public CheckersView parse(JsonObject message, MatchSnapshot match) {
        // Only last and reason may be absent or JSON null, and either becomes Java null in the
        // view; every other key is read directly, and a missing one throws.
        JsonElement lastElement = message.get("last");
        JsonElement reasonElement = message.get("reason");
        return new CheckersView(
                RemoteGameSession.intArray(message.getAsJsonArray("board")),
                message.get("me").getAsInt(),
                message.get("side").getAsInt(),
                lastElement != null && !lastElement.isJsonNull()
                        ? RemoteGameSession.intArray(lastElement.getAsJsonArray())
                        : null,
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
    public JsonObject encode(CheckersMove move) {
        JsonObject target = new JsonObject();
        target.addProperty(KEY_FROM, move.from());
        JsonArray path = new JsonArray();
        int[] squares = move.path();
        // A move from 9 along path [18, 27] encodes as {"from":9,"path":[18,27]}; captured squares
        // are never sent.
        for (int at = 0; at < squares.length; at++) {
            path.add(squares[at]);
        }
        target.add(KEY_PATH, path);
        return target;
    }
}
