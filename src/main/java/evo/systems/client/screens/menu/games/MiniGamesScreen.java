/*
 * Draws the mini-games window each frame and chooses its body from the current MiniGameService
 * session: the live table, a notice panel for searching, waiting, declined or closed sessions, or
 * the lobby with the leaderboard. A shared GameKit holds the layout, theme colours, fade alpha and
 * the click regions that draw calls register. onMouseClicked asks the kit first and only then
 * forwards the click to the session's MiniGame. One MiniGame per GameKind is reset when the
 * session changes and synced when its view changes. Open and close both run through the
 * transition: onClose only starts closing, and render returns to the parent once the transition
 * reports closed.
 */
package evo.systems.client.screens.menu.games;

import evo.Evolution;
import evo.render.CornerRadii;
import evo.render.GlassBackdrop;
import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.hud.HudMetrics;
import evo.systems.base.theme.RadiusRole;
import evo.systems.client.screens.menu.EvoScreen;
import evo.systems.client.screens.menu.ScreenTransition;
import evo.systems.minigame.GameKind;
import evo.systems.minigame.GameSession;
import evo.systems.minigame.GameView;
import evo.systems.minigame.Leaderboard;
import evo.systems.minigame.MatchmakingSession;
import evo.systems.minigame.MiniGameService;
import evo.systems.minigame.Outcome;
import evo.systems.minigame.Rating;
import evo.systems.minigame.RemoteGameSession;
import evo.systems.social.SocialService;
import evo.util.input.MouseButton;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntConsumer;

import net.minecraft.client.TextureFilteringMethod;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;

import org.joml.Matrix3x2fStack;

/**
 * Hub screen for the mini-games: a themed window over the blurred backdrop that holds the lobby,
 * the leaderboard and the active table. The panel is tinted with the theme background, edged
 * and glowing with the theme accent, and its animations are eased against the real frame time.
 */
public final class MiniGamesScreen extends EvoScreen {

    private static final float PLAY_RADIUS = 8f;

    /**
     * The tab strip is TAB_W times the number of game kinds wide and is centred on the play area.
     */
    private static final float TAB_W = 64f, TAB_H = 15f;

    /**
     * The clock ring's radius is AVATAR_SIZE / 2 + RING_GAP, which is 8 + 2.5 = 10.5, so the ring
     * clears the 16 px avatar by 2.5 px.
     */
    private static final float AVATAR_SIZE = 16f, RING_GAP = 2.5f;
    private static final float RING_THICKNESS = 1.6f;
    private static final float RING_TRACK_ALPHA = 0.12f;

    /** The game clock inside the seat pill, sized to the pill's own text. */
    private static final float MINI_RING = 4f, MINI_RING_THICKNESS = 1.3f;

    /** Pills in the header. */
    private static final float PILL_H = 15f, PILL_PAD = 7f, PILL_GAP = 5f;
    /**
     * Moves the header's centre line down, to feltY + 14.
     */
    private static final float HEADER_DROP = 2f;
    private static final float TITLE_DOT = 5f;

    /**
     * Each row's background is LOBBY_ROW_H - 3 = 17 tall, which leaves a 3 px gap before the next
     * row.
     */
    private static final float LOBBY_ROW_H = 20f;

    /** The left column, so an invite row lines up under the "Pick an opponent" heading. */
    private static final float LOBBY_W = 250f;

    /**
     * The same inset separates the lobby column from the play area's left edge and the leaderboard
     * from its right edge.
     */
    private static final float LOBBY_MARGIN = 14f;

    /**
     * The leaderboard is right-aligned inside the play area; the rank column takes BOARD_RANK_W
     * and the names start after it.
     */
    private static final float BOARD_W = 172f, BOARD_PADDING = 9f, BOARD_ROW_H = 12f;
    private static final float BOARD_RANK_W = 14f;
    /** A hairline between the ranked list and your own row. */
    private static final int BOARD_RULE = 0x33FFFFFF;

    private static final float DOT_SIZE = 5f;

    /**
     * Caps on the invite and online-friend rows drawn in the lobby; entries past the cap are not
     * shown.
     */
    private static final int MAX_INVITE_ROWS = 3, MAX_FRIEND_ROWS = 4;
    /**
     * frameSeconds clamps to this, so a 2 s stall counts as 0.1 s and an eased value cannot jump
     * across the screen.
     */
    private static final float MAX_FRAME_SECONDS = 0.1f;
    private static final float NANOS_PER_SECOND = 1_000_000_000f, MILLIS_PER_SECOND = 1000f;
    /** Below this share of the turn clock the ring goes red. */
    private static final float LOW_TIME_FRACTION = 0.2f;
    /**
     * The win sound plays at normal pitch and the move sound is raised, which sets the two apart.
     */
    private static final float MOVE_SOUND_PITCH = 1.25f, WIN_SOUND_PITCH = 1f;
    /**
     * The searching dots move one step every 400 ms, cycling through 0 to 3 dots, so a full cycle
     * takes 1.6 s.
     */
    private static final long DOT_STEP_MS = 400L;

    /**
     * The window glow and its level.
     */
    private static final float WINDOW_GLOW = 22f;
    /**
     * Multiplied by kit.alpha, so the glow fades in and out with the window.
     */
    private static final float WINDOW_GLOW_ALPHA = 0.45f;
    /**
     * The window fill and accent border levels.
     */
    private static final float WINDOW_FILL_ALPHA = 0.94f, WINDOW_EDGE_ALPHA = 0.55f;

    /**
     * The play area's accent glow: low, so the game stays the subject.
     */
    private static final float PLAY_GLOW_W = 260f, PLAY_GLOW_H = 120f;
    /**
     * Multiplied by kit.alpha like the window levels.
     */
    private static final float PLAY_GLOW_SOFTNESS = 70f, PLAY_GLOW_ALPHA = 0.10f;

    /**
     * The tab track extends this far past the tabs on every side.
     */
    private static final float TAB_PAD = 2f;

    /**
     * How fast the tab highlight eases towards its slot.
     */
    private static final float TAB_SHARPNESS = 16f;
    /**
     * The play area fill and its edge.
     */
    private static final int PLAY_AREA = 0x30000000, PLAY_EDGE = 0x10FFFFFF;

    /**
     * The opponent avatar is a tint of the theme accent.
     */
    private static final int AVATAR_BASE = 0xFF2A2638;
    private static final float AVATAR_TINT = 0.55f;

    /**
     * The drop shadow behind the status line.
     */
    private static final int STATUS_SHADOW = 0x99000000;

    /**
     * The window shape comes from the theme's window radius role; the other shapes below use fixed
     * radii.
     */
    private static final CornerRadii WINDOW_SHAPE = RadiusFactory.all(RadiusRole.WINDOW);
    private static final CornerRadii TRACK_SHAPE = CornerRadii.all(9.5f);
    private static final CornerRadii PLAY_SHAPE = CornerRadii.all(PLAY_RADIUS);
    private static final CornerRadii TAB_SHAPE = CornerRadii.all(7.5f);
    private static final CornerRadii ROW_SHAPE = CornerRadii.all(6f);
    private static final CornerRadii AVATAR_SHAPE = CornerRadii.all(8f);
    private static final CornerRadii PILL_SHAPE = CornerRadii.all(7.5f);
    private static final CornerRadii TITLE_DOT_SHAPE = CornerRadii.all(2.5f);
    private static final CornerRadii DOT_SHAPE = CornerRadii.all(2.5f);

    /**
     * The strings with %s or %d are format patterns, filled in through CachedText, ScoreCache or
     * String.format.
     */
    private static final String TITLE = "Mini Games";
    private static final String LEAVE = "Leave";
    private static final String REMATCH = "Rematch";
    private static final String WAITING_REMATCH = "Waiting...";
    private static final String BACK = "Back";
    private static final String CANCEL = "Cancel";
    private static final String PLAY_BOT = "Play vs Bot";
    private static final String FIND = "Find Opponent";
    private static final String INVITE = "Invite";
    private static final String ACCEPT = "Accept";
    private static final String DECLINE = "Decline";
    private static final String LOBBY_TITLE = "Pick an opponent";
    private static final String INVITES_TITLE = "Invites";
    private static final String FRIENDS_TITLE = "Friends online";
    private static final String NO_FRIENDS = "No friends online. Add some in the Friends tab";
    private static final String YOUR_MOVE = "Your move";
    private static final String WAITING_TURN = "Waiting";
    private static final String WIN = "You won!";
    private static final String DRAW = "Draw";
    private static final String OPPONENT_LEFT = "%s left the table";
    private static final String WAITING = "Waiting for %s...";
    private static final String DECLINED = "%s declined";
    private static final String DISCONNECTED = "The table was closed";
    private static final String SEARCHING = "Searching for an opponent";
    private static final String SEARCHING_COUNT = "Players searching: %d";
    private static final String SEARCH_DOTS = "...";
    private static final String INVITED_YOU = "%s invited you to %s";
    private static final String SCORE = "%d : %d";
    private static final String SECONDS = "%ds";
    private static final String UNKNOWN_INITIAL = "?";
    private static final String LEADERBOARD = "Leaderboard";
    private static final String LOADING = "Loading...";
    private static final String NO_LEADERS = "Nobody is ranked yet";
    private static final String YOU = "You";
    private static final String YOU_RANKED = "You  #%d";
    private static final String RECORD = "%d games  %dW %dL %dD";
    private static final String PROVISIONAL_MARK = "?";
    private static final String NAME_WITH_RATING = "%s  %s";
    private static final String RATING_CHANGE = "Rating %d -> %d (%s)";
    private static final String SIGNED = "%+d";

    /**
     * Restored by render once the close transition has finished.
     */
    private final Screen parent;
    /**
     * Disposition animation playing BOTH directions: eases in on open, out before close.
     */
    private final ScreenTransition frame = new ScreenTransition();
    /**
     * Shared by all three tables, so theme, layout and fade are set once per frame for whichever
     * table draws.
     */
    private final GameKit kit = new GameKit();
    /**
     * render looks up the table for whatever kind is current, so every kind that can become the
     * tab needs an entry.
     */
    private final Map<GameKind, MiniGame<?, ?>> tables = new EnumMap<>(GameKind.class);

    /**
     * While a session exists, render overwrites this with the session's kind every frame.
     */
    private GameKind tab = GameKind.DURAK;
    /**
     * shownSession and shownView are compared by identity, so a new session or a new view object
     * is what triggers a reset or a sync.
     */
    private GameSession<?, ?> shownSession;
    private GameView shownView;
    /**
     * Zero means no frame has been timed yet, and frameSeconds then returns 0.
     */
    private long lastFrameNanos;
    /**
     * A transient line under the lobby, for invite results.
     */
    private String notice;
    /**
     * The current frame's clamped delta, measured once and shared by everything that animates.
     */
    private float lastSeconds;
    /**
     * The active tab's eased x, so a switch slides instead of snapping.
     */
    private float tabIndicatorX = Float.NaN;

    /**
     * The contents last parsed, so an idle frame formats nothing and a fresh payload is one new
     * box.
     */
    private Leaderboard shownBoard;
    /**
     * Rebuilt only when a different Leaderboard object arrives.
     */
    private BoardLines shownLines;
    /**
     * The last rating composed into the opponent label, so it is not rebuilt per frame.
     */
    private Rating labelRating;
    /**
     * ratedName starts empty, but ratedName() assigns it before it is first returned, because
     * labelRating starts null.
     */
    private String labelName, ratedName = "";

    /**
     * The last rating change composed, for the same reason.
     */
    private Rating changeRating;
    private String changeText = "";

    /**
     * Invite labels by invite id, composed once for the lifetime of the screen.
     */
    private final Map<String, String> inviteLabels = new HashMap<>();

    // Everything a frame formats, computed once and re-formatted only when its input changes.
    private final MiniGame.CachedText secondsText = new MiniGame.CachedText(SECONDS);
    /**
     * Each CachedText takes its pattern here and reformats only when its argument changes.
     */
    private final MiniGame.CachedText waitingText = new MiniGame.CachedText(WAITING);
    private final MiniGame.CachedText declinedText = new MiniGame.CachedText(DECLINED);
    private final MiniGame.CachedText leftText = new MiniGame.CachedText(OPPONENT_LEFT);
    private final MiniGame.CachedText searchingText = new MiniGame.CachedText(SEARCHING_COUNT);

    // Entry interactions, allocated once.
    private final Runnable leave = MiniGameService::leave;
    /**
     * These callbacks are created once, so frames hand the kit existing objects instead of new
     * lambdas.
     */
    private final Runnable rematch = this::rematch;
    /**
     * Clears any invite notice, then starts a bot game of the tab shown at click time.
     */
    private final Runnable playBot = () -> { notice = null; MiniGameService.startBotGame(tab); };
    private final Runnable find = () -> { notice = null; MiniGameService.startSearch(tab); };
    /**
     * The index is the ordinal that drawTabs registers with each tab's region.
     */
    private final IntConsumer selectTab = i -> tab = GameKind.values()[i];
    /**
     * These receive row indexes registered by drawLobby, and each handler re-reads its list at
     * click time.
     */
    private final IntConsumer inviteFriend = this::inviteFriend;
    private final IntConsumer acceptInvite = this::acceptInvite;
    private final IntConsumer declineInvite = this::declineInvite;

    /**
     * Builds one table per game kind around the shared kit and picks the opening tab.
     */
    public MiniGamesScreen(Screen parent) {
        this.parent = parent;
        tables.put(GameKind.DURAK, new DurakGame(kit));
        tables.put(GameKind.CHESS, new ChessGame(kit));
        tables.put(GameKind.CHECKERS, new CheckersGame(kit));
        GameKind requested = MiniGameService.consumeRequestedTab();
        GameSession<?, ?> active = MiniGameService.session();
        // Priority goes to a requested tab, then the kind of an active session, then DURAK.
        tab = requested != null ? requested : active != null ? active.kind() : GameKind.DURAK;
    }

    @Override
    protected void init() {
        // Starts the opening transition, which render advances every frame.
        frame.open();
    }

    /**
     * HUD overlays stay visible over this screen.
     */
    @Override
    public boolean showsHudOverlays() {
        // Returning true keeps HUD overlays drawn while this screen is open.
        return true;
    }

    /**
     * The backdrop is blurred in {@link #render}, so nothing is drawn here.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mouseX,
                                  int mouseY, float dt) {
    }

    /**
     * Order matters here: the transition and theme are updated first, then the backdrop is blurred
     * outside the GUI batch, the layout is set, and only then does drawing start inside the
     * animated scope.
     */
    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void render(RenderContext ctx, float mouseX, float mouseY) {
        // The transition is measured against the window's 500 x 290 size plus extra room.
        frame.measure(width, height, 500f + 20f, 290f + 26f);
        // The reveal progress drives both the blur strength and the kit's fade alpha.
        float reveal = frame.advance();
        // The theme is applied every frame, so a theme change shows up while the screen is open.
        kit.applyTheme(Evolution.getInstance().getThemeManager().getCurrentTheme());

        // Flush the GUI batch so the blur pass can run, then resume it.
        ShapeRenderer.endGui();
        // The blur pass cannot run while the GUI batch is open, which is why it sits between
        // endGui and beginGui.
        applyAnimatedBlur(reveal);
        ShapeRenderer.beginGui();
        // Every position drawn below derives from the kit fields set by this call.
        kit.layout(frame.centerX(500f), frame.centerY(316f) + 18f);

        // Everything draws in one animated scope, so the window rides its transition.
        frame.push(ctx, kit.tableX + 250f, kit.tableY + 145f);
        // The mouse is converted into the scope's local space so hover tests line up with the
        // scaled window, and hover is off while the transition is not interactive.
        kit.begin(ctx, reveal, (float) frame.toLocalX(mouseX), (float) frame.toLocalY(mouseY),
                frame.isInteractive());

        // The service session is read fresh each frame; null means the lobby.
        GameSession<?, ?> session = MiniGameService.session();
        // The table follows the session, never a tab click that could orphan a match.
        GameView view = session == null ? null : session.view();
        // The tab is forced to the session's kind, so the tabs cannot move the table away from a
        // running match.
        if (session != null) tab = session.kind();
        MiniGame game = tables.get(tab);
        // The game is only touched when the session or view identity changes, so an idle frame
        // does no syncing.
        if (session != shownSession || view != shownView) {
            // A new session, or the session ending, clears the table's state before any sync.
            if (session != shownSession) game.reset();
            // The previous view is passed only within the same session, so the first view of a new
            // session syncs against null; a true result means the table took a fresh update.
            boolean fresh = view != null && game.sync(session, view, session == shownSession ? shownView : null);
            shownSession = session;
            shownView = view;
            // Only an update the table reports as fresh plays a sound, so redraws stay silent.
            if (fresh) playSound(view);
        }
        // Measured once per frame and stored, so drawTabs eases with the same delta.
        float seconds = frameSeconds();
        lastSeconds = seconds;

        // The window goes first and the header over it; the body and the status line are drawn
        // last, on top.
        drawTable();
        drawHeader(session, view);

        String status;
        // A closed session falls through to the notice panel, which then shows the closed message.
        if (view != null && session.stage() != GameSession.Stage.CLOSED) {
            game.render(session, view, seconds);
            if (view.finished()) drawOutcome(session, view, game);
            // Once the game is finished the status line shows the outcome; until then the table
            // supplies its own status.
            status = view.finished() ? outcomeText(session, view, game) : game.status(session, view);
        } else if (session != null) {
            // A session without a view, or a closed one, shows its notice and leaves the status
            // line empty.
            drawSessionNotice(session);
            status = "";
        } else {
            drawLobby();
            // In the lobby the status line names the selected game.
            status = tab.title();
        }

        drawStatus(status);

        // Must pair with the earlier push on every path, so nothing between them returns early.
        frame.pop(ctx);
        // onClose only starts the close; the parent screen is set here once the animation has
        // fully played out.
        if (frame.isClosed()) minecraft.gui.setScreen(parent);
    }

    /**
     * The real delta time, clamped: the first frame contributes nothing, a stall cannot
     * teleport anything.
     */
    private float frameSeconds() {
        // Example: a previous stamp of 1,000,000,000 ns and now 1,016,666,667 ns give about 0.0167
        // s; on the first call the stamp is zero and the result is 0.
        long now = System.nanoTime();
        float dt = lastFrameNanos == 0L ? 0f : (now - lastFrameNanos) / NANOS_PER_SECOND;
        lastFrameNanos = now;
        return Math.min(dt, MAX_FRAME_SECONDS);
    }

    /**
     * A won finish plays the level-up sound; every other fresh update, a loss or draw included,
     * plays the page turn.
     */
    private void playSound(GameView view) {
        if (view.finished() && view.outcome() == Outcome.WIN) {
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.PLAYER_LEVELUP, WIN_SOUND_PITCH));
        } else {
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, MOVE_SOUND_PITCH));
        }
    }

    /**
     * The themed window: an accent glow, a theme-tinted body with an accent border, and the play
     * surfaces drawn inside. The SIZE is fixed; only the anchor moves, so a resize slides it
     * instead of stretching it.
     */
    private void drawTable() {
        Matrix3x2fStack guiPose = kit.matrices;
        // The size is fixed; only the origin set by kit.layout changes.
        float x = kit.tableX, y = kit.tableY, w = 500f, h = 290f;

        // The glow is drawn first so the window body covers its inner part and only the halo
        // around the edge shows.
        ShapeRenderer.drawShadow(guiPose, x, y, w, h,
                WINDOW_GLOW, WINDOW_SHAPE, GameKit.fade(kit.accent, kit.alpha * WINDOW_GLOW_ALPHA));

        // OR-ing in a full alpha byte makes the theme background opaque before fade applies 0.94
        // times the reveal.
        kit.ctx.drawSurface(SurfaceKind.WINDOW, x, y, w, h, WINDOW_SHAPE,
                GameKit.fade(0xFF000000 | kit.background, kit.alpha * WINDOW_FILL_ALPHA));
        GlassBackdrop.invalidateScene();
        ShapeRenderer.drawRoundedBorder(guiPose, x, y, w, h,
                HudMetrics.borderRim(), WINDOW_SHAPE,
                GameKit.fade(kit.accent, kit.alpha * WINDOW_EDGE_ALPHA));

        // The play area is drawn after the window body, so its translucent fill darkens the tinted
        // panel.
        kit.ctx.drawRoundedRect(kit.playX, kit.playY, kit.playW, kit.playH,
                PLAY_SHAPE, kit.fade(PLAY_AREA));

        // A soft accent glow centred on the play area.
        ShapeRenderer.drawShadow(guiPose, kit.centerX - PLAY_GLOW_W / 2f, kit.centerY - PLAY_GLOW_H / 2f,
                PLAY_GLOW_W, PLAY_GLOW_H, PLAY_GLOW_SOFTNESS, PLAY_SHAPE,
                GameKit.fade(kit.accent, kit.alpha * PLAY_GLOW_ALPHA));
        // The edge is drawn last so it lies over the glow.
        ShapeRenderer.drawRoundedBorder(guiPose, kit.playX, kit.playY, kit.playW, kit.playH, 0.8f,
                PLAY_SHAPE, kit.fade(PLAY_EDGE));
    }

    /**
     * Blurs the backdrop with the same post pass and strength the menu uses, scaled by the
     * disposition progress so the blur eases in and out with the window. Blur off in the
     * options means no blur here either.
     */
    private void applyAnimatedBlur(float progress) {
        // The menu blur setting is scaled by the reveal; with a setting of 5 and progress 0.3 this
        // gives round(1.5) = 2 passes.
        int passes = Math.round(progress * minecraft.options.getMenuBackgroundBlurriness());
        // Zero passes skips the whole pass, which covers blur turned off as well as the first
        // moments of the open and the last of the close.
        if (passes <= 0) return;
        // The global uniforms are refreshed with this frame's pass count before processBlurEffect
        // reads them.
        minecraft.gameRenderer.globalSettingsUniform.update(
                minecraft.getWindow().getWidth(), minecraft.getWindow().getHeight(),
                (double) minecraft.options.glintStrength().get(),
                minecraft.level == null ? 0L : minecraft.level.getGameTime(),
                minecraft.getDeltaTracker(), passes,
                minecraft.gameRenderer.mainCamera().position(),
                minecraft.options.textureFiltering().get() == TextureFilteringMethod.RGSS);
        minecraft.gameRenderer.processBlurEffect();
    }

    /**
     * Lays out the header row along one centre line: the title with tabs when there is no match,
     * otherwise the opponent's avatar, name and subtitle on the left and the Leave, score and
     * status pills from the right.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void drawHeader(GameSession<?, ?> session, GameView view) {
        SizedFont title = Fonts.SEMIBOLD.getFont(9f);
        SizedFont body = Fonts.MEDIUM.getFont(7.5f);
        SizedFont small = Fonts.MEDIUM.getFont(6.5f);
        SizedFont chip = Fonts.SEMIBOLD.getFont(6.5f);
        // rowY is the header's vertical centre; every element is centred on it.
        float rowY = kit.feltY + 12f + HEADER_DROP;

        // With no session, or a session that has no view or opponent yet, the header shows a dot
        // and a title; the title reads TITLE only with no session and the game's title otherwise.
        if (session == null || view == null || session.opponentName() == null) {
            // The marker dot, then the title, both on one centre line.
            float markerX = kit.feltX + 12f;
            kit.ctx.drawRoundedRect(markerX, rowY - TITLE_DOT / 2f,
                    TITLE_DOT, TITLE_DOT, TITLE_DOT_SHAPE, kit.fade(kit.accent));
            kit.text(title, session == null ? TITLE : tab.title(),
                    markerX + TITLE_DOT + 5f, rowY - title.height() / 2f, kit.text);
            // Tabs appear only when no session exists, matching render's rule that a session fixes
            // the tab.
            if (session == null) drawTabs(rowY);
            return;
        }

        // The opponent's avatar; its ring shows their turn clock while they are on turn.
        long now = System.currentTimeMillis();
        // ticking needs a positive turn limit and an unfinished game; without it the ring shows no
        // countdown.
        boolean ticking = view.turnMillis() > 0L && !view.finished();
        // With no clock the fraction stays 1, so any arc drawn is a full ring.
        float fraction = ticking ? view.timeLeftFraction(now) : 1f;
        // Example: a 30 s turn with 5 s left gives about 0.17, below 0.2, so the clock turns red.
        boolean urgent = ticking && fraction < LOW_TIME_FRACTION;

        // The ring centre lands at feltX + 12 + 8 + 2.5 = feltX + 22.5, and the avatar's left edge
        // at feltX + 14.5.
        float ringCenterX = kit.feltX + 12f + AVATAR_SIZE / 2f + RING_GAP;
        float ringX = ringCenterX - AVATAR_SIZE / 2f;
        float ringY = rowY - AVATAR_SIZE / 2f;
        // The arc shows only while the opponent is to move; on our turn the clock moves into the
        // status pill.
        boolean opponentOnClock = !view.myTurn() && !view.finished();
        // The ring is that seat's game clock: a muted track always, the arc only on their turn.
        ShapeRenderer.drawRing(kit.matrices, ringCenterX, rowY, AVATAR_SIZE / 2f + RING_GAP, RING_THICKNESS,
                1f, GameKit.fade(kit.text, kit.alpha * RING_TRACK_ALPHA));
        if (opponentOnClock) {
            ShapeRenderer.drawRing(kit.matrices, ringCenterX, rowY, AVATAR_SIZE / 2f + RING_GAP, RING_THICKNESS,
                    ticking ? fraction : 1f, kit.fade(urgent ? 0xFFE5534B : kit.accent));
        }
        kit.ctx.drawRoundedRect(ringX, ringY, AVATAR_SIZE, AVATAR_SIZE, AVATAR_SHAPE,
                kit.fade(GameKit.mix(AVATAR_BASE, kit.accent, AVATAR_TINT)));
        String rival = session.opponentName();
        // The glyph is the first character upper-cased with Locale.ROOT, so the result does not
        // depend on the player's locale, or "?" for an empty name.
        String glyph = rival.isEmpty() ? UNKNOWN_INITIAL : rival.substring(0, 1).toUpperCase(Locale.ROOT);
        kit.text(body, glyph, ringX + (AVATAR_SIZE - body.width(glyph)) / 2f,
                ringY + (AVATAR_SIZE - body.height()) / 2f, kit.text);

        // The text starts past the ring's right edge plus PILL_PAD.
        float textX = ringCenterX + AVATAR_SIZE / 2f + RING_GAP + PILL_PAD;
        // The name sits just above the centre line and the subtitle just below it.
        kit.text(body, ratedName(rival, session.rating()),
                textX, rowY - body.height() - 0.5f, kit.text);
        MiniGame game = tables.get(tab);
        kit.text(small, game.subtitle(view), textX, rowY + 1f, kit.muted);

        // The pills are placed right to left from this edge: Leave, then score, then status, each
        // PILL_GAP from the one before.
        float rightMax = kit.feltX + kit.feltW - 12f;
        float buttonY = rowY - PILL_H / 2f;

        float leaveW = chip.width(LEAVE) + PILL_PAD * 2f;
        kit.pill(LEAVE, rightMax - leaveW, buttonY, leaveW, PILL_H, chip, false, leave, null, 0);

        // The score pill is drawn without a click region, so it only shows the score.
        String score = scoreLabel(view);
        float scoreW = chip.width(score) + PILL_PAD * 2f;
        float scoreX = rightMax - leaveW - PILL_GAP - scoreW;
        kit.ctx.drawRoundedRect(scoreX, buttonY, scoreW, PILL_H, PILL_SHAPE, kit.fade(0x12FFFFFF));
        kit.text(chip, score, scoreX + PILL_PAD, rowY - chip.height() / 2f, kit.text);
        // A finished game shows no turn pill; the outcome panel takes over.
        if (view.finished()) return;

        // The status pill names whose turn it is; on our turn it also carries our clock ring
        // and the seconds left.
        boolean mine = view.myTurn();
        String turnText = mine ? YOUR_MOVE : WAITING_TURN;
        // The seconds left are rounded up and clamped at zero, so 4,200 ms reads "5s" and a passed
        // deadline reads "0s"; they show only on our own timed turn.
        String seconds = ticking && mine
                ? secondsText.of((int) Math.ceil(Math.max(0L, view.deadlineMillis() - now) / MILLIS_PER_SECOND))
                : null;
        // The slot is the mini ring's 8 px diameter plus a 5 px gap, 13 px in total.
        float clockSlot = mine && ticking ? MINI_RING * 2f + 5f : 0f;
        // The pill width is the sum of its parts, so the pill grows and shrinks with the seconds
        // text.
        float statusW = chip.width(turnText)
                + (seconds == null ? 0f : small.width(seconds) + 5f)
                + clockSlot + PILL_PAD * 2f;
        float statusX = scoreX - PILL_GAP - statusW;
        // The fill is the accent on our turn, red once urgent, and faint white while waiting.
        kit.ctx.drawRoundedRect(statusX, buttonY, statusW, PILL_H, PILL_SHAPE,
                kit.fade(mine ? (urgent ? 0xFFE5534B : kit.accent) : 0x12FFFFFF));
        float chipCursor = statusX + PILL_PAD;
        int statusColor = mine ? kit.accentText : kit.muted;
        // The mini ring is drawn at the left inside the padding, then the cursor moves past its
        // slot before the text.
        if (mine && ticking) {
            ShapeRenderer.drawRing(kit.matrices, chipCursor + MINI_RING, rowY,
                    MINI_RING, MINI_RING_THICKNESS, fraction, kit.fade(statusColor));
            chipCursor += clockSlot;
        }
        kit.text(chip, turnText, chipCursor, rowY - chip.height() / 2f, statusColor);
        if (seconds != null) {
            // The seconds follow the turn text after a 5 px gap, in the smaller font but
            // vertically centred the same way.
            kit.text(small, seconds, chipCursor + chip.width(turnText) + 5f,
                    rowY - small.height() / 2f, statusColor);
        }
    }

    /**
     * The rival name, carrying their rating once it is known. The text is memoised: it is
     * rebuilt only when the name or the rating changes.
     */
    private String ratedName(String name, Rating rating) {
        // With no rating the bare name is returned and the cache is left untouched.
        if (rating == null) return name;
        // Only the name, their rating and their provisional flag are compared, so changes to other
        // Rating fields do not rebuild the label.
        if (!name.equals(labelName) || labelRating == null
                || labelRating.theirs() != rating.theirs()
                || labelRating.theirsProvisional() != rating.theirsProvisional()) {
            labelName = name;
            labelRating = rating;
            // Example: a rating of 1520 while provisional gives the name, two spaces, then
            // "1520?".
            ratedName = String.format(NAME_WITH_RATING, name, ratingLabel(rating.theirs(),
                    rating.theirsProvisional()));
        }
        return ratedName;
    }

    /**
     * The change line, memoised the same way: it is on screen for a whole outro.
     */
    private String ratingChange(Rating rating) {
        // Returns null when there is no change to show, which tells drawOutcome to fall back to
        // the score.
        if (rating == null || !rating.hasDelta()) return null;
        // Rebuilt whenever Rating.equals reports a different value.
        if (!rating.equals(changeRating)) {
            changeRating = rating;
            // Example: mine 1500 and delta -12 give "Rating 1500 -> 1488 (-12)"; the signed
            // pattern writes "+" for gains.
            changeText = String.format(RATING_CHANGE, rating.mine(), rating.mine() + rating.myDelta(),
                    String.format(SIGNED, rating.myDelta()));
        }
        return changeText;
    }

    /**
     * The score line, reformatted only when a count moves.
     */
    private String scoreLabel(GameView view) {
        // Reads the win counts of the current view; the text changes only when a count does.
        return scoreCache.of(view.myWins(), view.opponentWins());
    }

    private final ScoreCache scoreCache = new ScoreCache();

    /**
     * One entry per number-pair rendering, so the arguments are ints and the text is rebuilt only
     * when a value actually changes.
     */
    private static final class ScoreCache {
        /**
         * The -1 sentinels differ from any non-negative count, so the first real call always
         * formats.
         */
        private int mine = -1, theirs = -1;
        private String text = "";

        String of(int mine, int theirs) {
            if (mine != this.mine || theirs != this.theirs) {
                this.mine = mine;
                this.theirs = theirs;
                text = String.format(SCORE, mine, theirs);
            }
            return text;
        }
    }

    /**
     * Draws the tab strip centred on the play area, with an accent highlight easing under the
     * selected tab and a click region for each tab.
     */
    private void drawTabs(float baseY) {
        SizedFont font = Fonts.SEMIBOLD.getFont(6.5f);
        GameKind[] all = GameKind.values();
        // With three kinds the strip is 192 px wide and starts 96 px left of centre.
        float width = TAB_W * all.length;
        float left = kit.centerX - width / 2f;
        float y = baseY - TAB_H / 2f;

        kit.ctx.drawRoundedRect(left - TAB_PAD, y - TAB_PAD,
                width + TAB_PAD * 2f, TAB_H + TAB_PAD * 2f, TRACK_SHAPE, kit.fade(0x12FFFFFF));

        // The highlight eases towards its slot, so switching tabs slides it instead of
        // teleporting it.
        float targetX = left + tab.ordinal() * TAB_W;
        // Exponential easing covers 1 - e^(-16 dt) of the remaining gap per frame, about 23% at 60
        // fps, so the slide does not depend on frame rate; the first draw snaps because NaN means
        // no previous position.
        tabIndicatorX = Float.isNaN(tabIndicatorX) ? targetX
                : tabIndicatorX + (targetX - tabIndicatorX)
                * (1f - (float) Math.exp(-TAB_SHARPNESS * lastSeconds));
        kit.ctx.drawRoundedRect(tabIndicatorX, y, TAB_W, TAB_H,
                TAB_SHAPE, kit.fade(kit.accent));

        for (int i = 0; i < all.length; i++) {
            boolean selected = all[i] == tab;
            String text = all[i].title();
            // The selected tab uses the accent-text colour, a hovered tab the normal text, and the
            // rest muted.
            kit.text(font, text, left + (TAB_W - font.width(text)) / 2f, y + (TAB_H - font.height()) / 2f,
                    selected ? kit.accentText : kit.hovered(left, y, TAB_W, TAB_H) ? kit.text : kit.muted);
            // The region passes i to selectTab, which turns it back into the GameKind at that
            // ordinal.
            kit.region(left, y, TAB_W, TAB_H, null, selectTab, i);
            left += TAB_W;
        }
    }

    @SuppressWarnings("rawtypes")
    private String outcomeText(GameSession<?, ?> session, GameView view, MiniGame game) {
        // The switch covers every Outcome; NONE gives an empty line.
        return switch (view.outcome()) {
            case WIN -> WIN;
            case LOSS -> game.lossText();
            case DRAW -> DRAW;
            // Uses the cached "left the table" text, filled with the opponent's name.
            case OPPONENT_LEFT -> leftText.of(session.opponentName());
            case NONE -> "";
        };
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void drawOutcome(GameSession<?, ?> session, GameView view, MiniGame game) {
        // The 220 x 96 panel is centred on the play area; 110 and 48 are its half sizes.
        float panelX = kit.centerX - 110f;
        float panelY = kit.centerY - 48f;
        kit.overlay(panelX, panelY, GameKit.OVERLAY_W, GameKit.OVERLAY_H);

        SizedFont title = Fonts.SEMIBOLD.getFont(12f);
        kit.centered(title, outcomeText(session, view, game), kit.centerX, panelY + 16f, kit.text);
        // The game's own line wins the detail slot; the rating or score rides under it.
        SizedFont body = Fonts.MEDIUM.getFont(6.5f);
        // The game's own detail line takes the first slot; the rating change, or the score when
        // there is none, goes below it, or takes the first slot itself when there is no detail.
        String detail = game.detail(view);
        String rating = ratingChange(session.rating());
        String result = rating != null ? rating : scoreLabel(view);
        kit.centered(body, detail == null ? result : detail, kit.centerX,
                panelY + 20f + title.height(), detail == null && rating != null ? kit.accent : kit.muted);
        if (detail != null) {
            kit.centered(body, result, kit.centerX, panelY + 23f + title.height() + body.height(),
                    rating != null ? kit.accent : kit.muted);
        }

        // The buttons sit at panelY + 64, inside the panel's lower edge.
        float buttonY = panelY + GameKit.OVERLAY_H - GameKit.BUTTON_H - 14f;
        // When the opponent has left there is nobody to rematch, so the only button is Back, which
        // leaves.
        if (view.outcome() == Outcome.OPPONENT_LEFT) {
            kit.button(BACK, kit.centerX - 35f, buttonY, GameKit.BUTTON_W, true, leave);
            return;
        }
        // After a rematch request the button reads "Waiting..." and its flag flips to false.
        String mine = session.rematchRequested() ? WAITING_REMATCH : REMATCH;
        kit.button(mine, kit.centerX - GameKit.BUTTON_W - 4f, buttonY, GameKit.BUTTON_W, !session.rematchRequested(), rematch);
        kit.button(LEAVE, kit.centerX + 4f, buttonY, GameKit.BUTTON_W, false, leave);
    }

    /**
     * Reads the session at click time, so the click acts on whatever session is current.
     */
    private void rematch() {
        GameSession<?, ?> current = MiniGameService.session();
        if (current != null) {
            current.rematch();
        }
    }

    /**
     * The searching, waiting, declined and closed views.
     */
    private void drawSessionNotice(GameSession<?, ?> session) {
        float panelX = kit.centerX - 110f;
        float panelY = kit.centerY - 48f;
        kit.overlay(panelX, panelY, GameKit.OVERLAY_W, GameKit.OVERLAY_H);

        SizedFont font = Fonts.SEMIBOLD.getFont(9f);
        // buttonY is panelY + 62 here, 2 px higher than on the outcome panel.
        float buttonY = panelY + GameKit.OVERLAY_H - GameKit.BUTTON_H - 16f;
        // WAITING means still searching or awaiting a reply; any other stage reaching this panel
        // counts as closed.
        boolean busy = session.stage() == GameSession.Stage.WAITING;
        if (session instanceof MatchmakingSession search) {
            String text = busy ? SEARCHING : DISCONNECTED;
            float textW = font.width(text);
            kit.text(font, text, kit.centerX - textW / 2f, panelY + 24f, kit.text);
            if (busy) {
                // Example: 1,000 ms / 400 gives 2, and 2 % 4 = 2, so two dots show.
                int dots = (int) (System.currentTimeMillis() / DOT_STEP_MS % (SEARCH_DOTS.length() + 1));
                // The dots are drawn after the centred label's right edge, so the label does not
                // move as they change.
                kit.text(font, SEARCH_DOTS.substring(0, dots), kit.centerX + textW / 2f, panelY + 24f, kit.text);
                // The subtext sits BELOW the label's full height.
                SizedFont note = Fonts.MEDIUM.getFont(6.5f);
                // The count shows at least 1, since the viewer is searching too.
                kit.centered(note, searchingText.of(Math.max(1, search.waitingPlayers())),
                        kit.centerX, panelY + 28f + font.height(), kit.muted);
            }
            kit.button(busy ? CANCEL : BACK, kit.centerX - 35f, buttonY, GameKit.BUTTON_W, false, leave);
            return;
        }
        // A missing opponent name becomes empty text instead of passing null to the formatter.
        String rival = session.opponentName() == null ? "" : session.opponentName();
        String message;
        // A remote session that reports a decline shows the declined message; any other session
        // that is no longer waiting shows the closed one.
        if (!busy)
            message = session instanceof RemoteGameSession r && r.declined() ? declinedText.of(rival) : DISCONNECTED;
        else message = waitingText.of(rival);

        // A waiting session names the opponent being waited for.
        kit.centered(font, message, kit.centerX, panelY + 28f, kit.text);
        kit.button(busy ? CANCEL : BACK, kit.centerX - 35f, buttonY, GameKit.BUTTON_W, !busy, leave);
    }

    /**
     * Opponent picking in two columns: the left column carries the heading, the actions, the
     * invites and the online friends; the leaderboard takes the right.
     */
    private void drawLobby() {
        SizedFont label = Fonts.SEMIBOLD.getFont(9f);
        SizedFont buttonFont = Fonts.MEDIUM.getFont(7.5f);
        SizedFont note = Fonts.MEDIUM.getFont(6.5f);

        // The left column's origin and centre.
        float leftX = kit.playX + LOBBY_MARGIN;
        // The left column's centre is leftX + 125, and its heading and buttons centre on it.
        float leftCenter = leftX + LOBBY_W / 2f;
        float y = kit.playY + 12f;

        // The leaderboard is drawn first; it is a separate column and does not move y.
        drawLeaderboard();

        kit.centered(label, LOBBY_TITLE, leftCenter, y, kit.text);
        y += label.height() + 9f;
        float actionW = 105f;
        // The two 105 px buttons sit 4 px either side of the column centre.
        kit.button(FIND, leftCenter - actionW - 4f, y, actionW, true, find);
        kit.button(PLAY_BOT, leftCenter + 4f, y, actionW, false, playBot);
        y += PILL_H + 15f;

        List<MiniGameService.Invite> invites = MiniGameService.invites();
        if (!invites.isEmpty()) {
            kit.text(note, INVITES_TITLE, leftX, y, kit.muted);
            y += note.height() + 4f;
            // At most three invites are drawn; the index passed to the buttons is the invite's
            // position in the service list.
            for (int i = 0; i < Math.min(MAX_INVITE_ROWS, invites.size()); i++) {
                MiniGameService.Invite invite = invites.get(i);
                kit.ctx.drawRoundedRect(leftX, y, LOBBY_W, LOBBY_ROW_H - 3f,
                        ROW_SHAPE, kit.fade(0x12FFFFFF));
                kit.text(buttonFont, inviteLabel(invite), leftX + 8f, y + (LOBBY_ROW_H - 3f - buttonFont.height()) / 2f, kit.text);
                // The buttons are right-aligned in 54 px steps, and a 14 px tall button is centred
                // in the 17 px row.
                kit.smallButton(DECLINE, leftX + LOBBY_W - 54f - 4f, y + (LOBBY_ROW_H - 3f - 14f) / 2f, false, declineInvite, i);
                kit.smallButton(ACCEPT, leftX + LOBBY_W - 54f * 2f - 8f, y + (LOBBY_ROW_H - 3f - 14f) / 2f, true, acceptInvite, i);
                y += LOBBY_ROW_H;
            }
            y += 6f;
        }

        kit.text(note, FRIENDS_TITLE, leftX, y, kit.muted);
        y += note.height() + 4f;

        // The whole friend list is scanned; offline entries are skipped without using up a row.
        List<SocialService.FriendEntry> friends = SocialService.friends();
        int shown = 0;
        // i indexes the full friend list, not the rows drawn, so inviteFriend finds the same entry
        // while the list is unchanged.
        for (int i = 0; i < friends.size() && shown < MAX_FRIEND_ROWS; i++) {
            SocialService.FriendEntry friend = friends.get(i);
            if (!friend.online()) continue;
            kit.ctx.drawRoundedRect(leftX, y, LOBBY_W, LOBBY_ROW_H - 3f,
                    ROW_SHAPE, kit.fade(0x12FFFFFF));
            kit.ctx.drawRoundedRect(leftX + 6f, y + (LOBBY_ROW_H - 3f - DOT_SIZE) / 2f,
                    DOT_SIZE, DOT_SIZE, DOT_SHAPE, kit.fade(0xFF5EE0A0));
            kit.text(buttonFont, friend.username(), leftX + 6f + DOT_SIZE + 5f, y + (LOBBY_ROW_H - 3f - buttonFont.height()) / 2f, kit.text);
            kit.smallButton(INVITE, leftX + LOBBY_W - 54f - 4f, y + (LOBBY_ROW_H - 3f - 14f) / 2f, true, inviteFriend, i);
            y += LOBBY_ROW_H;
            shown++;
        }
        // With nobody online, a hint line takes the place of the rows.
        if (shown == 0) {
            kit.centered(note, NO_FRIENDS, leftCenter, y + 2f, kit.muted);
            y += note.height() + 6f;
        }

        // The notice goes under the last lobby item, in red.
        if (notice != null) kit.centered(note, notice, leftCenter, y + 6f, 0xFFE5534B);
    }

    /**
     * This game's ranked rows, plus the viewer's own row at the bottom when the board has one.
     */
    private void drawLeaderboard() {
        // A null board means its data has not arrived, and LOADING shows instead.
        Leaderboard data = MiniGameService.leaderboard(tab);
        // The board is anchored to the play area's right edge and fills its height minus 12 px top
        // and bottom.
        float boardX = kit.playX + kit.playW - LOBBY_MARGIN - BOARD_W;
        float boardY = kit.playY + 12f;
        float boardH = kit.playH - 24f;

        kit.ctx.drawRoundedRect(boardX, boardY, BOARD_W, boardH,
                ROW_SHAPE, kit.fade(0x12FFFFFF));

        SizedFont title = Fonts.SEMIBOLD.getFont(7.5f);
        SizedFont row = Fonts.MEDIUM.getFont(6.5f);
        float innerX = boardX + BOARD_PADDING;
        // Ranks start at the padding, names BOARD_RANK_W further in, and ratings end at right.
        float rank = innerX;
        float name = innerX + BOARD_RANK_W;
        float right = boardX + BOARD_W - BOARD_PADDING;

        kit.text(title, LEADERBOARD, innerX, boardY + BOARD_PADDING, kit.text);
        float y = boardY + BOARD_PADDING + title.height() + 6f;

        if (data == null) {
            kit.text(row, LOADING, innerX, y, kit.muted);
            return;
        }

        BoardLines lines = boardLines(data);
        if (lines.rows.length == 0) kit.text(row, NO_LEADERS, innerX, y, kit.muted);
        for (int i = 0; i < lines.rows.length; i++) {
            // The top row uses the accent colour and the rest the normal text.
            int color = i == 0 ? kit.accent : kit.text;
            kit.text(row, lines.ranks[i], rank, y, kit.muted);
            kit.text(row, lines.rows[i], name, y, color);
            // The rating is RIGHT-ALIGNED to the column, so the digits line up no matter how
            // many of them a rating has.
            kit.text(row, lines.ratings[i], right - row.width(lines.ratings[i]), y, color);
            y += BOARD_ROW_H;
        }

        if (lines.me == null) return;
        // The viewer's own line, under a hairline at the bottom of the board.
        float meY = boardY + boardH - BOARD_PADDING - row.height() * 2f - 4f;
        // The hairline is a 0.6 px tall rectangle, 5 px above your line.
        kit.ctx.drawRoundedRect(innerX, meY - 5f, BOARD_W - BOARD_PADDING * 2f, 0.6f, CornerRadii.ZERO, kit.fade(BOARD_RULE));
        kit.text(row, lines.me, innerX, meY, kit.text);
        kit.text(row, lines.meRating, right - row.width(lines.meRating), meY, kit.accent);
        // Your record goes one line below your rank.
        kit.text(row, lines.meRecord, innerX, meY + row.height() + 4f, kit.muted);
    }

    /**
     * Every line of the board, formatted once per payload: an idle lobby never builds a string.
     */
    private BoardLines boardLines(Leaderboard data) {
        // The check is by identity, so each new payload object rebuilds the lines, even one equal
        // to the last.
        if (shownBoard != data) {
            shownBoard = data;
            shownLines = new BoardLines(data);
        }
        return shownLines;
    }

    /**
     * The lobby's leaderboard lines for one payload: ranks, names, ratings and the viewer's
     * line, each column apart so a row draws without building a string.
     */
    private static final class BoardLines {
        final String[] ranks, rows, ratings;
        final String me, meRating, meRecord;

        BoardLines(Leaderboard data) {
            // One entry is built for every top row the payload holds.
            int shown = data.top().size();
            ranks = new String[shown];
            rows = new String[shown];
            ratings = new String[shown];
            for (int i = 0; i < shown; i++) {
                Leaderboard.Row line = data.top().get(i);
                ranks[i] = String.valueOf(line.rank());
                rows[i] = line.username();
                ratings[i] = String.valueOf(line.rating());
            }
            Leaderboard.Row mine = data.me();
            if (mine == null) {
                // With no row of your own, all three are null, and drawLeaderboard returns before
                // the hairline.
                me = meRating = meRecord = null;
                return;
            }
            // A positive rank gives "You  #7"; otherwise just "You".
            me = mine.rank() > 0 ? String.format(YOU_RANKED, mine.rank()) : YOU;
            meRating = ratingLabel(mine.rating(), mine.provisional());
            meRecord = String.format(RECORD, mine.games(), mine.wins(), mine.losses(), mine.draws());
        }
    }

    /**
     * The rating, with a trailing "?" while it is provisional.
     */
    private static String ratingLabel(int rating, boolean provisional) {
        // Example: 1450 while provisional gives "1450?".
        return provisional ? rating + PROVISIONAL_MARK : String.valueOf(rating);
    }

    /**
     * One invite's wording, composed once instead of every frame for as long as it is shown.
     */
    private String inviteLabel(MiniGameService.Invite invite) {
        // Labels are keyed by invite id, and the shown code never removes one, so the map keeps
        // every id seen.
        String label = inviteLabels.get(invite.id());
        if (label == null) {
            // Example wording: the sender's name, " invited you to ", then the game title.
            label = String.format(INVITED_YOU, invite.username(), invite.kind().title());
            inviteLabels.put(invite.id(), label);
        }
        return label;
    }

    /**
     * @param i row index into this frame's SocialService.friends() list
     */
    private void inviteFriend(int i) {
        // The list is re-read at click time, and an index outside it is ignored.
        List<SocialService.FriendEntry> friends = SocialService.friends();
        if (i < 0 || i >= friends.size()) return;
        notice = null;
        // The notice is cleared first, and the callback writes any result text, which drawLobby
        // shows.
        MiniGameService.invite(tab, friends.get(i).username(), text -> notice = text);
    }

    /**
     * @param i row index into MiniGameService.invites()
     */
    private void acceptInvite(int i) {
        List<MiniGameService.Invite> invites = MiniGameService.invites();
        // The current invite list is re-read, and an index past its end is ignored.
        if (i >= invites.size()) return;
        notice = null;
        // As with invites sent, a reply from the service lands in the notice.
        MiniGameService.accept(invites.get(i), text -> notice = text);
    }

    /**
     * @param i row index into MiniGameService.invites()
     */
    private void declineInvite(int i) {
        List<MiniGameService.Invite> invites = MiniGameService.invites();
        // Declining does not touch the notice.
        if (i >= invites.size()) return;
        MiniGameService.decline(invites.get(i));
    }

    private void drawStatus(String text) {
        // The status line sits above the window, with a drop shadow.
        SizedFont font = Fonts.SEMIBOLD.getFont(7.5f);
        // The line is centred on the play area and sits 9 px above the window's top edge.
        float x = kit.centerX - font.width(text) / 2f;
        float y = kit.tableY - 9f - font.height() / 2f;
        // The shadow is the same text offset by 0.6 px and drawn first.
        kit.ctx.drawText(font, text, x + 0.6f, y + 0.6f, kit.fade(STATUS_SHADOW));
        kit.ctx.drawText(font, text, x, y, kit.fade(kit.text));
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void onMouseClicked(double mouseX, double mouseY, MouseButton button) {
        // Clicks during a transition or with any button but the left are ignored.
        if (!frame.isInteractive() || button != MouseButton.LEFT) return;
        double x = frame.toLocalX(mouseX);
        double y = frame.toLocalY(mouseY);
        // Kit regions such as buttons and tabs take the click first; if one handles it, the table
        // never sees it.
        if (kit.click(x, y)) return;
        GameSession<?, ?> session = MiniGameService.session();
        GameView view = session == null ? null : session.view();
        // A click goes to the table only when the live view is the one drawn last frame, so it
        // never hits a board that has not been shown.
        if (view == null || view != shownView || session.stage() == GameSession.Stage.CLOSED) return;
        ((MiniGame) tables.get(session.kind()))
                .click(session, view, x, y);
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        GameSession<?, ?> session = MiniGameService.session();
        GameView view = session == null ? null : session.view();
        MiniGame game = session == null ? null : tables.get(session.kind());
        // game is non-null whenever view is, since both need a session; finished games take no
        // keys, and unhandled keys go to the base screen.
        if (view != null && !view.finished() && game.keyPressed(session, view, keyCode)) return true;
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        // Only starts the close animation; render switches to the parent once it completes.
        frame.beginClose();
    }
}
