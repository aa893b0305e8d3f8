package evo.systems.minigame.chess;

/** A chess move: source and target square plus the promotion piece. */
public record ChessMove(int from, int to, int promo) {
}
