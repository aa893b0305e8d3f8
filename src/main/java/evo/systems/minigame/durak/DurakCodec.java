/*
 * Converts between the JSON wire form and Durak values. parse builds a DurakView from a server
 * message and takes timing, wins, outcome and version from a fallback snapshot. encode turns a
 * move into a JSON object.
 */
package evo.systems.minigame.durak;

import com.google.gson.JsonObject;

import evo.systems.minigame.MatchSnapshot;
import evo.systems.minigame.MoveCodec;
import evo.systems.minigame.Outcome;
import evo.systems.minigame.RemoteGameSession;

/** Reads Durak views from JSON and writes moves as JSON. */
public final class DurakCodec implements MoveCodec<DurakView, DurakMove> {

    private static final String KEY_TYPE = "type";
    private static final String KEY_CARD = "card";
    private static final String KEY_SLOT = "slot";

    @Override
    public DurakView parse(JsonObject message, MatchSnapshot fallback) {
        final int[] attacks = RemoteGameSession.intArray(message.getAsJsonArray("at"));
        final int[] defenses = RemoteGameSession.intArray(message.getAsJsonArray("df"));
        // Clamps tableSize to both array lengths and to BOUT_LIMIT, so view checks that loop up to
        // tableSize never read past either array.
        final int tableSize = Math.min(Math.min(attacks.length, defenses.length), DurakTable.BOUT_LIMIT);
        // turn is forced false once the fallback already has an outcome, and an unrecognised phase
        // string becomes OVER.
        return new DurakView(
                RemoteGameSession.intArray(message.getAsJsonArray("hand")),
                message.get("oc").getAsInt(),
                attacks, defenses, tableSize,
                message.get("deck").getAsInt(),
                message.get("trump").getAsInt(),
                message.get("ts").getAsInt(),
                message.get("disc").getAsInt(),
                message.get("att").getAsBoolean(),
                DurakPhase.fromWire(message.get("phase").getAsString()),
                message.get("turn").getAsBoolean() && fallback.outcome() == Outcome.NONE,
                fallback.deadlineMillis(), fallback.turnMillis(),
                fallback.myWins(), fallback.opponentWins(), fallback.outcome(), fallback.version());
    }

    @Override
    public JsonObject encode(DurakMove move) {
        final JsonObject json = new JsonObject();
        json.addProperty(KEY_TYPE, move.type().wire());
        // card and slot are left out when NONE, so take and pass send only their type and an
        // attack sends no slot.
        if (move.card() != DurakCards.NONE) json.addProperty(KEY_CARD, move.card());
        if (move.slot() != DurakCards.NONE) json.addProperty(KEY_SLOT, move.slot());
        return json;
    }
}
