/*
 * Maps each mini-game to what the rest of the package needs for it: a wire id exchanged with the
 * server, a display title, the social popup that invites it, and factories for its move codec and
 * its bot-facing rules. Each call to remote or local invokes the stored constructor reference, so
 * every session gets its own codec or rules object and none is shared between matches. fromWire
 * and fromPopup turn incoming ids and popups back into a kind.
 */
package evo.systems.minigame;

import evo.systems.minigame.checkers.CheckersCodec;
import evo.systems.minigame.checkers.CheckersRules;
import evo.systems.minigame.chess.ChessCodec;
import evo.systems.minigame.chess.ChessRules;
import evo.systems.minigame.durak.DurakCodec;
import evo.systems.minigame.durak.DurakRules;
import evo.systems.social.SocialService;

import java.util.function.Supplier;

/**
 * The mini-game registry: each constant pairs a wire id, a title and an invite
 * popup with its {@link MoveCodec} and local {@link GameRules}.
 */
public enum GameKind {
    DURAK("durak", "Durak", SocialService.PopupKind.DURAK_INVITE, DurakCodec::new, DurakRules::new),
    CHESS("chess", "Chess", SocialService.PopupKind.CHESS_INVITE, ChessCodec::new, ChessRules::new),
    CHECKERS("checkers", "Checkers", SocialService.PopupKind.CHECKERS_INVITE, CheckersCodec::new, CheckersRules::new);

    private final String wire;
    private final String title;
    private final SocialService.PopupKind popup;
    private final Supplier<MoveCodec<?, ?>> codec;
    private final Supplier<GameRules<?, ?>> localRules;

    GameKind(String wire, String title, SocialService.PopupKind popup,
            Supplier<MoveCodec<?, ?>> codec, Supplier<GameRules<?, ?>> localRules) {
        this.wire = wire;
        this.title = title;
        this.popup = popup;
        this.codec = codec;
        this.localRules = localRules;
    }

    /** The kind identifier used on the wire. */
    public String wire() {
        return wire;
    }

    public String title() {
        return title;
    }

    /** The social-popup entry that invites a match of this kind. */
    public SocialService.PopupKind popup() {
        return popup;
    }

    /** A remote (server-synchronised) session of this kind. */
    GameSession<?, ?> remote(String id, String opponent) {
        return new RemoteGameSession<>(this, codec.get(), id, opponent);
    }

    /** A local session against the bot of this kind. */
    GameSession<?, ?> local() {
        return new LocalGameSession<>(this, localRules.get());
    }

    /** The kind with the given wire id, or DURAK when none matches. */
    public static GameKind fromWire(String wire) {
        // Linear scan over the constants; a null or unrecognised id, such as "go", matches nothing
        // and falls through to DURAK instead of failing, so an unknown kind from the server is
        // played as Durak.
        for (GameKind kind : values()) {
            if (kind.wire.equals(wire)) {
                return kind;
            }
        }
        return DURAK;
    }

    /** The kind an invite popup targets, or null for a non-game popup. */
    public static GameKind fromPopup(SocialService.PopupKind popup) {
        // Popups not tied to a game fall through to null, so callers must null-check the result
        // before using it as a kind.
        for (GameKind kind : values()) {
            if (kind.popup == popup) {
                return kind;
            }
        }
        return null;
    }
}
