package evo.systems.minigame;

import com.google.gson.JsonObject;

/**
 * Wire format for one game's views and moves.
 *
 * @param <V> the game's view type
 * @param <M> the game's move type
 */
public interface MoveCodec<V extends GameView, M> {

    /** Reads a game view from its JSON form, given the match snapshot. */
    V parse(JsonObject json, MatchSnapshot snapshot);

    /** Encodes a move as JSON. */
    JsonObject encode(M move);
}
