/*
 * Draws and drives the friends page of the menu: an add-by-name card, an inventory-sharing toggle,
 * incoming and outgoing friend requests and the friends list. Two full-page modes replace that
 * list: a chat thread with one friend, and a viewer for a friend's shared inventory. render picks
 * the mode from chatWith and inventoryWith, and every frame it rebuilds a list of click regions
 * that handleMouseClicked later hit-tests in the order they were added, so a click always acts on
 * what was last drawn. Social, sharing and photo services answer through callbacks that set a
 * short-lived message or replace chat state, while keyPressed and charTyped route keys to the text
 * field of the current mode.
 */
package evo.systems.client.screens.menu;

import evo.Evolution;
import evo.render.ClipStack;
import evo.render.CornerRadii;
import evo.render.GlassBackdrop;
import evo.render.IconPlate;
import evo.render.LoadingDots;
import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.render.TextRenderer;
import evo.render.anim.Spring;
import evo.render.shader.ShapeRenderer;
import evo.systems.auth.AuthService;
import evo.systems.base.font.FontRenderer;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.hud.HealthBar;
import evo.systems.base.modules.hud.HudMetrics;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.ResolvedTheme;
import evo.systems.base.theme.TextRole;
import evo.systems.base.theme.Theme;
import evo.systems.photo.PhotoChatLink;
import evo.systems.photo.PhotoLibrary;
import evo.systems.photo.PhotoNetwork;
import evo.systems.social.InventoryShareService;
import evo.systems.social.SharedPoolService;
import evo.systems.social.SocialService;
import evo.util.color.Color;
import evo.util.input.MouseButton;
import evo.util.math.MathUtil;
import evo.util.time.FrameClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public class FriendsPage {

    private static final String EMPTY_CHAT_TITLE = "No messages yet";
    private static final String EMPTY_CHAT_HINT = "Say hi to start the conversation";
    /** Fixed height of the empty chat state. */
    private static final float EMPTY_CHAT_HEIGHT = 34f;
    private static final String EMPTY_FRIENDS_TITLE = "No friends yet";
    private static final String EMPTY_FRIENDS_HINT = "Add someone by username, UID or game nick";
    private static final String SIGNED_OUT_TITLE = "Not signed in";
    private static final String EMPTY_GLYPH = "u";
    /**
     * Vertical space the empty or signed-out plate takes in the list; render adds it to the
     * running y, so the returned content height includes it.
     */
    private static final float EMPTY_BLOCK_HEIGHT = 78f;
    private static final String SIGNED_OUT_HINT = "Sign in to use the friends list";

    /** Shimmer skeleton shown while the friends list syncs. */
    private static final int SKELETON_ROWS = 3;
    /**
     * Matches FRIEND_ROW_HEIGHT (26), so three skeleton rows plus gaps take 3 * (26 + 5) = 93
     * pixels, the same as three real rows, and the list does not jump when the real rows replace
     * it.
     */
    private static final float SKELETON_ROW_HEIGHT = 26f;
    private static final float SKELETON_INSET = 6f;
    private static final float SKELETON_DOT_SIZE = 10f;
    private static final float SKELETON_BAR_TOP = 7f;
    private static final float SKELETON_BAR_HEIGHT = 4f;
    private static final float SKELETON_NAME_RATIO = 0.36f;
    private static final float SKELETON_SUB_RATIO = 0.22f;
    private static final float SKELETON_SHINE_RATIO = 0.30f;
    private static final float SKELETON_SHINE_SOFTNESS = 6f;
    private static final float SKELETON_SHINE_INSET = 4f;
    private static final float SKELETON_PLATE_ALPHA = 0.6f;
    private static final float SKELETON_BLOCK_ALPHA = 0.16f;
    private static final float SKELETON_SHINE_ALPHA = 0.045f;
    /**
     * Shifts each skeleton row's shimmer phase down the list: row i runs 0.14 * i of a cycle
     * behind row 0, so the three rows sit at offsets 0, 0.14 and 0.28 and the highlight ripples
     * downward.
     */
    private static final float SKELETON_ROW_PHASE = 0.14f;
    /**
     * Share of each row's cycle spent sweeping: the phase is divided by 0.62 and clamped at 1, so
     * the highlight crosses during the first 62 percent and stays parked off the right edge for
     * the rest.
     */
    private static final float SKELETON_SWEEP_FRACTION = 0.62f;
    private static final float NO_ROW_FADE = 0f;
    private static final float SMOOTH_THREE = 3f;
    private static final float SMOOTH_TWO = 2f;
    /**
     * The shimmer period is the theme's DELIBERATE duration times this factor, so a slower theme
     * motion also slows the skeleton sweep.
     */
    private static final float SKELETON_PERIOD_FACTOR = 3f;
    /**
     * Each row crossfades from skeleton to content over its own slice of the
     * reveal, staggered down the list.
     */
    private static final float FRIEND_ROW_HEIGHT = 26f;
    private static final float ROW_GAP = 5f;
    /**
     * Below this opacity the skeleton is not drawn at all, so a fully settled reveal costs no draw
     * calls even though the spring may never land exactly on 1.
     */
    private static final float SKELETON_MIN_FADE = 0.01f;
    /**
     * Pixels a friend row sits below its slot while its reveal is 0; the offset shrinks linearly
     * to 0 as the row's own reveal reaches 1.
     */
    private static final float ROW_ENTRY_RISE = 5f;
    /** Cap on the per-row stagger offset as a fraction of the reveal. */
    private static final float ROW_STAGGER_MAX = 0.08f;
    /**
     * Upper bound on the summed stagger: rowStagger divides 0.5 by (rows - 1), so however many
     * rows there are, the last row starts no later than halfway through the reveal.
     */
    private static final float ROW_STAGGER_BUDGET = 0.5f;
    private static final String FRIENDS_HEADING_PREFIX = "FRIENDS - ";

    /** Corner radii resolved from the current theme. */
    private static CornerRadii PANEL_RADIUS() {
        return RadiusFactory.all(RadiusRole.PANEL);
    }

    /**
     * Rows, buttons and skeleton bars each map to a different radius role, so changing one theme
     * role moves only that kind of shape.
     */
    private static CornerRadii ROW_RADIUS() {
        return RadiusFactory.all(RadiusRole.CARD);
    }

    private static CornerRadii BUTTON_RADIUS() {
        return RadiusFactory.all(RadiusRole.ROW);
    }

    private static CornerRadii SKELETON_BAR_RADIUS() {
        return RadiusFactory.all(RadiusRole.CHIP);
    }

    /** Caches the heading text so it is only rebuilt when the count changes. */
    private String friendsHeading(int count) {
        // headingCount starts at -1, so the first call always builds the string even with zero
        // friends, giving "FRIENDS - 0"; after that, a repeated count returns the cached string
        // without concatenating.
        if (count != headingCount) {
            headingCount = count;
            heading = FRIENDS_HEADING_PREFIX + count;
        }
        return heading;
    }

    /**
     * Per-row delay as a fraction of the reveal. For 3 rows it is min(0.08, 0.5 / 2) = 0.08, for
     * 11 rows min(0.08, 0.05) = 0.05, and a single row gets 0 so it is not divided by zero.
     */
    private static float rowStagger(int rows) {
        return rows > 1 ? Math.min(ROW_STAGGER_MAX, ROW_STAGGER_BUDGET / (rows - 1)) : 0f;
    }

    /**
     * Status colors: ONLINE tints presence dots and status lines and colors success messages,
     * DECLINE colors error messages and the cross buttons, ACCEPT fills the accept button.
     */
    private static final Color ONLINE = new Color(88, 194, 125, 255);
    private static final Color ACCEPT = new Color(88, 194, 125, 255);
    private static final Color DECLINE = new Color(226, 96, 96, 255);

    /**
     * Action codes stored in regionActions and switched on in runRegion; any other value,
     * including 0, falls to the empty default and does nothing.
     */
    private static final int REGION_SUBMIT = 1;
    private static final int REGION_TOGGLE_SHARE = 2;
    private static final int REGION_ACCEPT = 3;
    private static final int REGION_DECLINE = 4;
    private static final int REGION_REMOVE = 5;
    private static final int REGION_JOIN = 6;
    private static final int REGION_REQUEST_CONFIG = 7;
    private static final int REGION_OPEN_INVENTORY = 8;
    private static final int REGION_OPEN_CHAT = 9;
    private static final int REGION_CLOSE_CHAT = 10;
    private static final int REGION_SEND_CHAT = 11;
    private static final int REGION_CLOSE_INVENTORY = 12;
    private static final int REGION_TOGGLE_PIN = 13;
    private static final int REGION_SAVE_PHOTO = 14;

    /**
     * Photo bubble square edge in pixels before the cap; renderPhotoBubble uses the smaller of
     * this and 70 percent of the content width.
     */
    private static final float PHOTO_BUBBLE_SIZE = 92f;
    private static final float PHOTO_BUBBLE_PADDING = 4f;
    private static final float PHOTO_BUBBLE_LABEL_GAP = 3f;
    private static final float PHOTO_BUBBLE_ALPHA = 0.55f;
    private static final String PHOTO_LOADING_LABEL = "loading";
    private static final String PHOTO_SAVE_LABEL = "Click to save";
    private static final String PHOTO_SAVED_LABEL = "In your gallery";
    private static final String PHOTO_SAVED_RESULT = "Photo saved";
    private static final String PHOTO_SAVE_FAILED = "Photo is still loading";

    /** Floats per region in the bounds buffer. */
    private static final int REGION_STRIDE = 4;
    /** Initial region capacity; the buffers grow past it. */
    private static final int REGION_CAPACITY = 32;
    /** Growth factor for the region buffers when clickables outgrow them. */
    private static final int REGION_GROWTH = 2;

    private static final String TOOLTIP_OPEN_CHAT = "Open the chat with this friend";
    private static final String TOOLTIP_JOIN = "Join the server they are playing on";
    private static final String TOOLTIP_REQUEST_CONFIG = "Ask them to send you their config";
    private static final String TOOLTIP_AWAITING_CONFIG = "Waiting for their config";
    private static final String TOOLTIP_OPEN_INVENTORY = "Open the inventory they share";
    private static final String TOOLTIP_NO_INVENTORY = "This friend does not share their inventory";
    private static final String TOOLTIP_REMOVE_FRIEND = "Remove this friend";
    private static final String TOOLTIP_ACCEPT_REQUEST = "Accept this friend request";
    private static final String TOOLTIP_DECLINE_REQUEST = "Decline this friend request";
    private static final String TOOLTIP_CANCEL_REQUEST = "Cancel this friend request";
    private static final String TOOLTIP_SHARE_ON = "Friends can open your inventory, click to stop sharing";
    private static final String TOOLTIP_SHARE_OFF = "Your inventory is private, click to start sharing";
    private static final String SHARE_ON_RESULT = "Inventory sharing on";
    private static final String SHARE_OFF_RESULT = "Inventory sharing off";
    private static final String CONFIG_REQUESTED_RESULT = "Config requested";
    private static final String NOT_SHARING_SUFFIX = " does not share their inventory";

    /** Click targets: bounds plus operation and payload, drained every frame. */
    private float[] regionBounds = new float[REGION_CAPACITY * REGION_STRIDE];
    /**
     * Parallel to regionBounds: region i keeps x, y, width and height at indices 4i to 4i+3 there,
     * and its action code and payload at index i here and in regionPayloads, so all three must
     * always grow together.
     */
    private int[] regionActions = new int[REGION_CAPACITY];
    private Object[] regionPayloads = new Object[REGION_CAPACITY];
    /**
     * Number of live regions; clearRegions resets it at the start of every render and addRegion
     * appends at this index.
     */
    private int regionCount;
    /**
     * Bounds of the keyboard-focusable fields from the most recent render. They
     * start invalid so a click that lands before the first frame cannot focus an
     * offscreen coordinate.
     */
    private boolean fieldBoundsValid;
    private float fieldX;
    private float fieldY;
    private float fieldWidth;
    private float fieldHeight;
    /**
     * Same role for the chat input card; renderChat sets it to true the first time a conversation
     * is drawn, and handleMouseClicked reads this set instead of the add-card set while a chat is
     * open.
     */
    private boolean chatFieldBoundsValid;
    private float chatFieldX;
    private float chatFieldY;
    private float chatFieldWidth;
    private float chatFieldHeight;

    /**
     * Settled spring drives the skeleton to content crossfade. {@link #skeletonSeen}
     * is set on the first frame the list is actually pending, so a friends list
     * that is already synced never renders the skeleton at all.
     */
    private final Spring listReveal = Spring.layout(MotionRole.SETTLED);
    private boolean skeletonSeen;
    /**
     * Count the cached heading was built for; -1 cannot be a list size, so the first
     * friendsHeading call always rebuilds.
     */
    private int headingCount = -1;
    private String heading = FRIENDS_HEADING_PREFIX;
    /** Visible content band from the last render, used to ignore clicks and hovers outside it. */
    private float viewTop;
    /**
     * Equals the y passed to render plus viewHeight; together with viewTop it bounds hover tests,
     * the chat layout and the click band.
     */
    private float viewBottom;

    /**
     * Text of the last action result. showResult and joinServer set it, renderAddCard and
     * renderChat draw it for 4000 ms after messageAt, and messageError picks DECLINE over ONLINE
     * as its color.
     */
    private String message;
    private boolean messageError;
    private long messageAt;
    /** Open inventory view: who we show and the status text drawn below the grid. */
    private String inventoryWith;
    /**
     * Rebuilt every inventory frame: renderInventory clears it before the grid and drawSlot fills
     * it with the hovered item's description, so it only lasts while the cursor stays on a filled
     * slot.
     */
    private String inventoryStatus;

    /** Open chat thread: who the conversation is with, presence, and the loaded turns. */
    private String chatWith;
    private boolean chatOnline;
    private String chatStatus;
    /**
     * Replaced wholesale by each successful thread fetch, and appended to locally when a send
     * succeeds so the sent text stays visible until the refreshed thread arrives.
     */
    private List<SocialService.ChatMessage> chatMessages = new ArrayList<>();
    /** Messages typed but not yet acknowledged, shown dimmed at the bottom. */
    private final List<SocialService.ChatMessage> chatPending = new ArrayList<>();
    /**
     * True from opening a chat until the first fetch for that friend returns; while it is set and
     * nothing is shown, renderChat draws loading dots in place of the empty-chat plate.
     */
    private boolean chatLoading;
    /** True while a thread fetch is in flight, so a poll does not stack behind a slow one. */
    private boolean threadInFlight;
    /** Raised when the thread grows so the next render pins the view to the newest message. */
    private boolean scrollToBottom;
    /**
     * Start time of the last thread fetch; renderChat starts another one once more than 2500 ms
     * have passed since it.
     */
    private long lastChatPoll;

    /**
     * Hover springs for the page's single controls, each updated once per frame toward 1 while
     * hovered and 0 otherwise; keeping them in fields lets their glow carry over from frame to
     * frame.
     */
    private final Spring shareHover = HoverPlates.spring();
    private final Spring shareCardHover = HoverPlates.spring();
    private final Spring addButtonHover = HoverPlates.spring();
    private final Spring sendButtonHover = HoverPlates.spring();
    private final Spring chatBackHover = HoverPlates.spring();
    private final Spring inventoryBackHover = HoverPlates.spring();
    private final Spring pinHover = HoverPlates.spring();
    /**
     * One hover slot per hittable element of a card. Hovering a single icon
     * must glow that icon alone, so every control carries its own lazily
     * created spring rather than sharing the row's.
     */
    private static final int HOVER_ROW = 0;
    private static final int HOVER_CHAT = 1;
    private static final int HOVER_JOIN = 2;
    private static final int HOVER_CONFIG = 3;
    private static final int HOVER_INVENTORY = 4;
    private static final int HOVER_REMOVE = 5;
    private static final int HOVER_ACCEPT = 6;
    private static final int HOVER_DECLINE = 7;
    /**
     * Length of each per-row spring array; the HOVER_* constants above are the indices 0 to 7 into
     * it.
     */
    private static final int HOVER_SLOTS = 8;

    /** Alpha of the accent border on a hovered row. */
    private static final float ROW_HOVER_STROKE_ALPHA = 0.5f;
    /**
     * Alphas fed to iconTint: 0.55 at rest, rising to 0.95 at full hover, and 0.3 for a friend who
     * does not share their inventory.
     */
    private static final float ICON_IDLE_ALPHA = 0.55f;
    private static final float ICON_ACTIVE_ALPHA = 0.95f;
    private static final float ICON_DISABLED_ALPHA = 0.3f;
    /** Tint presets: how far an icon blends toward the accent for each state. */
    private static final float AWAITING_STATE = 0.75f;
    /**
     * Also scales the icon on the share card, not only the remove button.
     */
    private static final float REMOVE_ALPHA = 0.9f;
    private static final float OUTGOING_CANCEL_ALPHA = 0.8f;
    private static final String ADD_LABEL = "Add";
    private static final String SEND_LABEL = "Send";
    private static final float PRIMARY_IDLE_ALPHA = 0.85f;
    private static final float SECONDARY_IDLE_ALPHA = 0.55f;
    private static final float SECONDARY_HOVER_ALPHA = 0.9f;
    private static final float PIN_ACTIVE_STATE = 0.8f;
    private static final String BACK_LABEL = "Back";
    private static final String PIN_ON_LABEL = "Pin to HUD";
    private static final String PIN_OFF_LABEL = "Unpin";
    private static final float SLOT_HOVER_TINT = 0.35f;
    private static final float OUTGOING_ROW_ALPHA = 0.7f;
    private static final String CONFIG_GLYPH = "g";
    /**
     * The remove button starts drawing as soon as the row hover passes 0.001, but gets its click
     * region and tooltip only past 0.75, so a cursor sweeping across the row cannot remove a
     * friend by accident.
     */
    private static final float REMOVE_ARM_THRESHOLD = 0.75f;
    private static final float ICON_SIZE = 10f;
    private static final float ICON_GAP = 7f;
    /** Advance from one icon slot to the next; derived from size plus gap. */
    private static final float ICON_STEP = ICON_SIZE + ICON_GAP;
    private static final float REMOVE_BUTTON_SIZE = 11f;
    /** Right inset of the button column so its icons sit clear of the rounded edge. */
    private static final float ROW_EDGE_PAD = 8f;
    /** Left inset of the text block, past the status dot. */
    private static final float ROW_TEXT_INSET = 20f;
    private static final float ROW_HOVER_SETTLED = 1f;
    private static final float ROW_NO_HOVER_GROWTH = 0f;

    /** Unread badge metrics. */
    private static final float BADGE_HEIGHT = 8f;
    private static final float BADGE_PAD = 5f;
    private static final float BADGE_GAP = 5f;
    private static final float BADGE_FONT_SIZE = 4.5f;
    /**
     * Unread counts above 9 show as the "9+" label, so the badge never grows wider than two
     * glyphs.
     */
    private static final int UNREAD_OVERFLOW = 9;
    private static final String UNREAD_OVERFLOW_LABEL = "9+";
    /**
     * A friend whose server name equals this, ignoring case, gets no join icon even while online.
     */
    private static final String SINGLEPLAYER_SERVER = "Singleplayer";
    private static final String REQUEST_GLYPH = "u";
    private static final String REQUEST_SUBTITLE = "wants to be your friend";
    private static final String PENDING_LABEL = "Pending";
    private static final float REQUEST_ICON_GAP = 6f;
    private static final float REQUEST_BUTTON_SIZE = 12f;
    private static final float REQUEST_BUTTON_GAP = 5f;
    private static final float PENDING_GAP = 6f;
    /**
     * Pixels added on every side of an icon's hit box: a 10 pixel icon becomes a 16 by 16 target,
     * and the same padding is used for hover in iconHit and for clicks in addIconRegion.
     */
    private static final float ICON_HIT_PAD = 3f;

    /**
     * Registers the click area with the same padding iconHit uses for hover, so the area that
     * glows is the area that takes the click.
     */
    private void addIconRegion(float x, float y, float iconSize, int action, Object payload) {
        addRegion(x - ICON_HIT_PAD, y - ICON_HIT_PAD,
                iconSize + ICON_HIT_PAD * 2f, iconSize + ICON_HIT_PAD * 2f, action, payload);
    }

    /**
     * When the buffers are full, all three grow by REGION_GROWTH together (32 regions, then 64,
     * then 128), so bounds, actions and payloads stay aligned by index; there is no upper limit.
     */
    private void addRegion(float x, float y, float width, float height, int action, Object payload) {
        if (regionCount == regionActions.length) {
            int grown = regionActions.length * REGION_GROWTH;
            regionBounds = Arrays.copyOf(regionBounds, grown * REGION_STRIDE);
            regionActions = Arrays.copyOf(regionActions, grown);
            regionPayloads = Arrays.copyOf(regionPayloads, grown);
        }
        int base = regionCount * REGION_STRIDE;
        regionBounds[base] = x;
        regionBounds[base + 1] = y;
        regionBounds[base + 2] = width;
        regionBounds[base + 3] = height;
        regionActions[regionCount] = action;
        regionPayloads[regionCount] = payload;
        regionCount++;
    }

    /** Drops references past the live set so long-lived buffers never pin payloads. */
    private void clearRegions() {
        // Only the first regionCount slots can hold payloads from the last frame; slots past them
        // are already null from earlier clears or from Arrays.copyOf padding.
        Arrays.fill(regionPayloads, 0, regionCount, null);
        regionCount = 0;
    }

    /**
     * Hit-tests regions in the order they were added and runs only the first match, so controls
     * registered before a covering region, such as the icons before the whole-row chat region, win
     * the click. A click sound plays only when an action ran, and the return value tells the
     * caller the click was used.
     */
    private boolean dispatchRegion(double mouseX, double mouseY) {
        for (int i = 0; i < regionCount; i++) {
            int b = i * REGION_STRIDE;
            if (!MathUtil.isHovered(mouseX, mouseY, regionBounds[b], regionBounds[b + 1],
                    regionBounds[b + 2], regionBounds[b + 3])) {
                continue;
            }
            runRegion(regionActions[i], regionPayloads[i]);
            if (Evolution.getInstance().getSoundManager() != null) {
                Evolution.getInstance().getSoundManager().playClick();
            }
            return true;
        }
        return false;
    }

    /**
     * Each payload cast relies on the matching addRegion call: a username String for accept,
     * decline, remove, config request and pin, a FriendEntry for join, inventory and chat, and a
     * photo url for save.
     */
    private void runRegion(int action, Object payload) {
        switch (action) {
            case REGION_SUBMIT -> submit();
            // The callback value goes to showResult as its error text; null counts as success and
            // shows the on or off message chosen from the sharing state read after the toggle.
            case REGION_TOGGLE_SHARE -> InventoryShareService.toggleSharing(ok -> showResult(ok,
                    InventoryShareService.isSharing() ? SHARE_ON_RESULT : SHARE_OFF_RESULT));
            case REGION_ACCEPT -> SocialService.respond((String) payload, true, FriendsPage.this::showResult);
            case REGION_DECLINE -> SocialService.respond((String) payload, false, FriendsPage.this::showResult);
            // Used both for removing a friend and for cancelling an outgoing request, since both
            // rows register REGION_REMOVE with the username.
            case REGION_REMOVE -> SocialService.remove((String) payload, FriendsPage.this::showResult);
            case REGION_JOIN -> joinServer((SocialService.FriendEntry) payload);
            case REGION_REQUEST_CONFIG -> SharedPoolService.ask((String) payload,
                    ok -> showResult(ok, CONFIG_REQUESTED_RESULT));
            case REGION_OPEN_INVENTORY -> openSharedInventory((SocialService.FriendEntry) payload);
            case REGION_OPEN_CHAT -> openChat((SocialService.FriendEntry) payload);
            case REGION_CLOSE_CHAT -> closeChat();
            case REGION_SEND_CHAT -> sendChat();
            case REGION_CLOSE_INVENTORY -> closeInventory();
            case REGION_TOGGLE_PIN -> togglePin((String) payload);
            case REGION_SAVE_PHOTO -> savePhoto((String) payload);
            default -> { }
        }
    }

    /** Opens the friend's shared inventory, or explains that they do not share it. */
    private void openSharedInventory(SocialService.FriendEntry entry) {
        // A friend who does not share still gets a clickable icon; the click lands here and shows
        // the explanation as a message without leaving the list.
        if (entry.sharing()) openInventory(entry.username());
        else showResult(entry.username() + NOT_SHARING_SUFFIX);
    }

    private void togglePin(String username) {
        // Unpins when this friend is the pinned one and pins them otherwise; unpin takes no name.
        if (InventoryShareService.isPinned(username)) InventoryShareService.unpin();
        else InventoryShareService.pin(username);
    }

    private TextField inputField;

    private TextField inputField() {
        // Created on first use with a 120 pixel width, which renderAddCard replaces every frame
        // with the space left beside the Add button.
        if (inputField == null) {
            inputField = new TextField(new UVPair(0f, 0f),
                    TextRenderer.font(TextRole.CAPTION), "Username, UID or game nick", 120f);
        }
        return inputField;
    }

    private TextField chatInput;

    private TextField chatInput() {
        if (chatInput == null) {
            chatInput = new TextField(new UVPair(0f, 0f),
                    TextRenderer.font(TextRole.CAPTION), "Message", 120f);
            // Caps a chat message at 1000 characters; the add-friend field gets no such limit
            // here.
            chatInput.setMaxLength(1000);
        }
        return chatInput;
    }

    /**
     * Returns true once per raise and clears the flag, so each request to jump to the newest
     * message is acted on a single time.
     */
    public boolean consumeScrollToBottom() {
        if (scrollToBottom) {
            scrollToBottom = false;
            return true;
        }
        return false;
    }

    /** True while a conversation is open. */
    public boolean isChatOpen() {
        return chatWith != null;
    }

    /**
     * Renders the add card, requests and the friends list at {@code x} with
     * the current content width, returning the full content height.
     */
    public float render(RenderContext ctx, float x, float y, float contentWidth, float viewHeight, float scroll,
            float reveal, Theme theme, float mouseX, float mouseY) {
        // Regions from the previous frame are dropped first, so clicks can only hit targets drawn
        // in this frame.
        clearRegions();
        this.viewTop = y;
        this.viewBottom = y + viewHeight;

        // The inventory viewer is checked before the chat, and both return early with their own
        // height; the regular list draws only when neither mode is open.
        if (inventoryWith != null) {
            return renderInventory(ctx, x, contentWidth, viewHeight, reveal, theme, mouseX, mouseY);
        }
        if (chatWith != null) {
            return renderChat(ctx, x, y, contentWidth, scroll, reveal, theme, mouseX, mouseY);
        }

        SizedFont labelFont = TextRenderer.font(TextRole.LABEL_STRONG);
        SizedFont bodyFont = TextRenderer.font(TextRole.BODY);
        SizedFont smallFont = TextRenderer.font(TextRole.MICRO);
        SizedFont icons = Fonts.ICONS.getFont(6f);

        Color text = theme.getWhite().mulAlpha(reveal);
        Color textGray = theme.getGrayLight().mulAlpha(reveal);
        Color accent = theme.getColor().mulAlpha(reveal);
        Color surface = theme.getForegroundColor().mulAlpha(0.6f * reveal);
        Color surfaceBorder = theme.getForegroundStroke().mulAlpha(reveal);

        // Content scrolls by moving where it is drawn; the height returned at the end is measured
        // from this shifted top, so it does not depend on the scroll amount.
        float top = y - scroll;

        // The add card draws first and its returned bottom becomes the share card's y; the share
        // card in turn returns the y where the request section starts.
        float renderY = renderShareCard(ctx, x,
                renderAddCard(ctx, x, top + 6f, contentWidth, reveal, theme, mouseX, mouseY,
                        bodyFont, smallFont, text, textGray, accent, surface, surfaceBorder),
                contentWidth, reveal, theme, mouseX, mouseY,
                bodyFont, smallFont, text, textGray, accent, surface, surfaceBorder);

        List<SocialService.FriendRequest> incoming = SocialService.incoming();
        List<SocialService.FriendRequest> outgoing = SocialService.outgoing();
        List<SocialService.FriendEntry> friends = SocialService.friends();

        // The REQUESTS heading and its rows appear only when there is at least one incoming or
        // outgoing request; incoming ones are listed first.
        if (!incoming.isEmpty() || !outgoing.isEmpty()) {
            ctx.drawText(labelFont, "REQUESTS", x + 2f, renderY, textGray);
            renderY += labelFont.height() + ROW_GAP;
            for (SocialService.FriendRequest request : incoming) {
                renderY = renderIncomingRow(ctx, x, renderY, contentWidth, reveal, theme, mouseX, mouseY,
                        request, bodyFont, smallFont, icons, text, textGray, surface, surfaceBorder);
            }
            for (SocialService.FriendRequest request : outgoing) {
                renderY = renderOutgoingRow(ctx, x, renderY, contentWidth, reveal, theme, mouseX, mouseY,
                        request, bodyFont, smallFont, icons, text, textGray, surface, surfaceBorder);
            }
            renderY += 6f;
        }

        ctx.drawText(labelFont, friendsHeading(friends.size()), x + 2f, renderY, textGray);
        renderY += labelFont.height() + ROW_GAP;

        // The skeleton shows while a signed-in user's friends list is still
        // pending; once it lands, the settled spring crossfades to the content.
        boolean pending = friends.isEmpty() && AuthService.isAuthorized() && !SocialService.isSynced();
        // Holding the spring at 0 on every pending frame keeps the reveal from starting until the
        // list has arrived; the first frame that is not pending lets it animate toward 1.
        if (pending) {
            skeletonSeen = true;
            listReveal.jumpTo(0f);
        }
        listReveal.animateTo(1f);
        // When the skeleton was never shown, the spring is not stepped and the reveal counts as
        // complete, so rows draw at full strength from the first frame.
        float listReveal = skeletonSeen ? this.listReveal.update() : 1f;
        float skeletonOpacity = 1f - listReveal;
        if (skeletonOpacity > SKELETON_MIN_FADE && skeletonSeen) {
            renderSkeletonRows(ctx, x, renderY, contentWidth, reveal * skeletonOpacity, theme);
        }
        if (friends.isEmpty()) {
            // An empty list that is not pending means either a signed-out user or a synced account
            // with no friends; the plate text is picked from the sign-in state.
            if (!pending) {
                // The empty state fades in with the list reveal.
                boolean authorized = AuthService.isAuthorized();
                IconPlate.draw(ctx, theme, EMPTY_GLYPH,
                        authorized ? EMPTY_FRIENDS_TITLE : SIGNED_OUT_TITLE,
                        authorized ? EMPTY_FRIENDS_HINT : SIGNED_OUT_HINT,
                        x, renderY, contentWidth, EMPTY_BLOCK_HEIGHT, reveal * listReveal);
                renderY += EMPTY_BLOCK_HEIGHT;
            } else {
                // While pending, the skeleton's 93 pixels are reserved so the content height
                // matches what the skeleton draws.
                renderY += skeletonHeight();
            }
        } else {
            float stagger = rowStagger(friends.size());
            // settle is the reveal span each row has after its delay. With 3 rows, stagger 0.08
            // and settle 1 - 0.16 = 0.84; at listReveal 0.5 the rows reach 0.60, 0.50 and 0.40,
            // and at listReveal 1 the last row is (1 - 0.16) / 0.84 = 1.
            float settle = 1f - stagger * (friends.size() - 1);
            for (int i = 0; i < friends.size(); i++) {
                float rowReveal = Mth.clamp((listReveal - i * stagger) / settle, 0f, 1f);
                // The row slides up into place while its reveal grows, but the running y below
                // still advances by the full row height, so the layout does not move during the
                // animation.
                float rowY = renderY + ROW_ENTRY_RISE * (1f - rowReveal);
                renderFriendRow(ctx, x, rowY, contentWidth, reveal * rowReveal, theme, mouseX, mouseY,
                        friends.get(i), bodyFont, smallFont, icons,
                        text.mulAlpha(rowReveal), textGray.mulAlpha(rowReveal),
                        surface.mulAlpha(rowReveal), surfaceBorder.mulAlpha(rowReveal));
                renderY += FRIEND_ROW_HEIGHT + ROW_GAP;
            }
        }

        // Four pixels of bottom padding past the last row or plate.
        return renderY - top + 4f;
    }

    /**
     * Draws the add-friend card and records its bounds for click focusing, then lays out the input
     * on the left and a 42 pixel Add button on the right; returns the y just below the card and
     * any message under it.
     */
    private float renderAddCard(RenderContext ctx, float x, float y, float width, float reveal, Theme theme,
                                float mouseX, float mouseY, SizedFont bodyFont, SizedFont smallFont,
                                Color text, Color textGray, Color accent, Color surface, Color surfaceBorder) {
        float height = 26f;
        boolean focused = inputField().isSelected();
        fieldBoundsValid = true;
        fieldX = x;
        fieldY = y;
        fieldWidth = width;
        fieldHeight = height;
        ctx.drawSurface(SurfaceKind.CARD, x, y, width, height, PANEL_RADIUS(), surface.getRGB());
        // The border switches to the accent color while the field has focus.
        ShapeRenderer.drawRoundedBorder(ctx.pose(), x, y, width, height, HudMetrics.borderHairline(),
                RadiusFactory.all(RadiusRole.PANEL), focused ? accent.mulAlpha(0.85f) : surfaceBorder);

        float buttonWidth = 42f;
        float buttonHeight = height - 8f;
        float buttonX = x + width - buttonWidth - 4f;
        float buttonY = y + 4f;

        // The field spans from its 9 pixel left inset to 6 pixels before the Add button; with a
        // 200 pixel card at x 0, the button starts at 154 and the field gets 154 - 9 - 6 = 139
        // pixels.
        inputField().setWidth((buttonX - (x + 9f)) - 6f);
        SizedFont font = inputField().getFont();
        inputField().render(ctx, x + 9f, y + (height - font.height()) / 2f, text,
                textGray.mulAlpha(focused ? 0f : 0.7f));

        drawPrimaryButton(ctx, theme, addButtonHover, buttonX, buttonY, buttonWidth, buttonHeight, ADD_LABEL,
                accent, text, reveal, mouseX, mouseY);
        addRegion(buttonX, buttonY, buttonWidth, buttonHeight, REGION_SUBMIT, null);

        // The server verdict sits just under the card, colored by outcome, and
        // steps aside once it has been on screen long enough.
        float footer = y + height;
        // A message lasts 4000 ms after messageAt and then stops drawing; its text is not cleared,
        // only skipped, and the card's returned bottom shrinks back.
        if (message != null && System.currentTimeMillis() - messageAt < 4_000) {
            Color color = (messageError ? DECLINE : ONLINE).mulAlpha(reveal);
            ctx.drawText(smallFont, message, x + 2f, footer + 4f, color);
            footer += smallFont.height() + 6f;
        }
        // Eight pixels of space separate this card, or its message, from the share card below.
        return footer + 8f;
    }

    /**
     * Draws the sharing card with a pill toggle whose knob sits left when sharing is off and right
     * when on; the whole card is one click region, and the tooltip follows only the toggle's own
     * hover.
     */
    private float renderShareCard(RenderContext ctx, float x, float y, float width, float reveal, Theme theme,
                                  float mouseX, float mouseY, SizedFont bodyFont, SizedFont smallFont,
                                  Color text, Color textGray, Color accent, Color surface, Color surfaceBorder) {
        float height = 26f;
        boolean sharing = InventoryShareService.isSharing();
        float hover = shareCardHover.update(iconHovered(mouseX, mouseY, x, y, width, height) ? 1f : 0f);
        ctx.drawRoundedRect(x, y, width, height, RadiusFactory.all(RadiusRole.PANEL), surface);
        HoverPlates.plateRow(ctx, x, y, width, height, HoverPlates.plateColor(theme), reveal, hover);
        ShapeRenderer.drawRoundedBorder(ctx.pose(), x, y, width, height, HudMetrics.borderHairline(),
                RadiusFactory.all(RadiusRole.PANEL), surfaceBorder.mix(theme.getColor().mulAlpha(ROW_HOVER_STROKE_ALPHA * reveal), hover));

        float iconSize = 10f;
        float iconX = x + 9f;
        drawInventoryIcon(ctx, iconX, y + (height - iconSize) / 2f, iconSize,
                (sharing ? theme.getColor() : theme.getGray()).mulAlpha(REMOVE_ALPHA * reveal));

        float textX = iconX + iconSize + ICON_GAP;
        ctx.drawText(bodyFont, "Share my inventory", textX, y + 5f, text);
        ctx.drawText(smallFont, sharing ? "Friends can open it any time" : "Friends cannot see your items",
                textX, y + height - smallFont.height() - 5f,
                sharing ? textGray.mix(ONLINE, 0.35f) : textGray);

        float toggleWidth = 20f;
        float toggleHeight = 10f;
        float toggleX = x + width - toggleWidth - 9f;
        float toggleY = y + (height - toggleHeight) / 2f;
        // Knob radius = 10 / 2 - 1.5 = 3.5, a 7 pixel knob with 1.5 pixels of track showing above
        // and below it in the 10 pixel track.
        float knob = toggleHeight / 2f - 1.5f;
        Color trackColor = sharing ? accent : theme.getGray().mulAlpha(0.7f * reveal);

        ctx.drawRoundedRect(toggleX, toggleY, toggleWidth, toggleHeight, RadiusFactory.pill(toggleHeight),
                InventoryShareService.isToggling() ? trackColor.mulAlpha(0.5f) : trackColor);
        ctx.drawRoundedRect(sharing ? toggleX + toggleWidth - knob * 2f - 1.5f : toggleX + 1.5f,
                toggleY + 1.5f, knob * 2f, knob * 2f, RadiusFactory.uniform(knob), Color.WHITE.mulAlpha(reveal));

        // Registered after the visuals so the click target covers the full card, not just the
        // small toggle.
        addRegion(x, y, width, height, REGION_TOGGLE_SHARE, null);
        requestTooltip(sharing ? TOOLTIP_SHARE_ON : TOOLTIP_SHARE_OFF,
                toggleX, toggleY, toggleWidth, toggleHeight,
                shareHover.update(iconHovered(mouseX, mouseY, toggleX, toggleY, toggleWidth, toggleHeight) ? 1f : 0f));
        return y + height + 10f;
    }

    /**
     * Draws a 22 pixel request row with the sender's name, a fixed subtitle, and accept and
     * decline buttons pinned to the right; both buttons register the username as payload and
     * return the y for the next row.
     */
    private float renderIncomingRow(RenderContext ctx, float x, float y, float width, float reveal, Theme theme,
                                    float mouseX, float mouseY, SocialService.FriendRequest request,
                                    SizedFont bodyFont, SizedFont smallFont, SizedFont icons,
                                    Color text, Color textGray, Color surface, Color surfaceBorder) {
        float height = 22f;
        // Hover springs are looked up by username, so a given name keeps its glow state across
        // frames.
        float hover = rowHover(request.username(), HOVER_ROW, iconHovered(mouseX, mouseY, x, y, width, height));
        ctx.drawSurface(SurfaceKind.ROW, x, y, width, height, ROW_RADIUS(), surface.getRGB());
        HoverPlates.plateRow(ctx, x, y, width, height, HoverPlates.plateColor(theme), reveal, hover);
        ShapeRenderer.drawRoundedBorder(ctx.pose(), x, y, width, height, HudMetrics.borderHairline(),
                ROW_RADIUS(), surfaceBorder.mulAlpha(GlassBackdrop.classicFade() * (1f - hover)).mix(theme.getColor().mulAlpha(ROW_HOVER_STROKE_ALPHA * reveal), hover));
        ctx.drawText(icons, REQUEST_GLYPH, x + ROW_EDGE_PAD + HoverPlates.iconShift(hover),
                y + (height - icons.height()) / 2f, theme.getColor().mulAlpha(reveal));

        float textX = x + ROW_EDGE_PAD + icons.width(REQUEST_GLYPH) + REQUEST_ICON_GAP;
        float button = REQUEST_BUTTON_SIZE;
        float declineX = x + width - ROW_EDGE_PAD - button;
        float acceptX = declineX - REQUEST_BUTTON_GAP - button;
        float buttonY = y + (height - button) / 2f;
        // Clamped at 0 so a very narrow page gives the scrolling text no width instead of a
        // negative one.
        float textWidth = Math.max(0f, acceptX - ICON_GAP - textX);

        ctx.drawScrollingText(bodyFont, request.username(), textX, y + (height - bodyFont.height()) / 2f - 3f,
                textWidth, HoverPlates.liftText(text, theme, hover), true);
        ctx.drawScrollingText(smallFont, REQUEST_SUBTITLE, textX, y + height / 2f + 1.5f, textWidth, textGray, true);

        String username = request.username();
        float acceptHover = rowHover(username, HOVER_ACCEPT, iconHovered(mouseX, mouseY, acceptX, buttonY, button));
        float declineHover = rowHover(username, HOVER_DECLINE, iconHovered(mouseX, mouseY, declineX, buttonY, button));
        boolean acceptPressed = beginActionIcon(ctx, theme, acceptX, buttonY, button, acceptHover, reveal);
        drawMarkButton(ctx, acceptX, buttonY, button, ACCEPT.mulAlpha(reveal), true, reveal);
        HoverPlates.pop(ctx, acceptPressed);
        boolean declinePressed = beginActionIcon(ctx, theme, declineX, buttonY, button, declineHover, reveal);
        drawMarkButton(ctx, declineX, buttonY, button, DECLINE.mulAlpha(reveal), false, reveal);
        HoverPlates.pop(ctx, declinePressed);
        addRegion(acceptX, buttonY, button, button, REGION_ACCEPT, username);
        addRegion(declineX, buttonY, button, button, REGION_DECLINE, username);
        requestTooltip(TOOLTIP_ACCEPT_REQUEST, acceptX, buttonY, button, button, acceptHover);
        requestTooltip(TOOLTIP_DECLINE_REQUEST, declineX, buttonY, button, button, declineHover);
        return y + height + ROW_GAP;
    }

    /**
     * Draws a 20 pixel outgoing request row at 70 percent strength with a Pending label and a
     * cancel cross; cancelling goes through REGION_REMOVE and uses the HOVER_REMOVE spring slot.
     */
    private float renderOutgoingRow(RenderContext ctx, float x, float y, float width, float reveal, Theme theme,
                                    float mouseX, float mouseY, SocialService.FriendRequest request,
                                    SizedFont bodyFont, SizedFont smallFont, SizedFont icons,
                                    Color text, Color textGray, Color surface, Color surfaceBorder) {
        float height = 20f;
        float hover = rowHover(request.username(), HOVER_ROW, iconHovered(mouseX, mouseY, x, y, width, height));
        ctx.drawSurface(SurfaceKind.ROW, x, y, width, height, ROW_RADIUS(), surface.getRGBWithAlpha(OUTGOING_ROW_ALPHA));
        HoverPlates.plateRow(ctx, x, y, width, height, HoverPlates.plateColor(theme), reveal, hover);
        ShapeRenderer.drawRoundedBorder(ctx.pose(), x, y, width, height, HudMetrics.borderHairline(),
                ROW_RADIUS(), surfaceBorder.mulAlpha(OUTGOING_ROW_ALPHA * GlassBackdrop.classicFade() * (1f - hover)).mix(theme.getColor().mulAlpha(ROW_HOVER_STROKE_ALPHA * reveal), hover));
        ctx.drawText(icons, REQUEST_GLYPH, x + ROW_EDGE_PAD + HoverPlates.iconShift(hover),
                y + (height - icons.height()) / 2f, textGray);

        float textX = x + ROW_EDGE_PAD + icons.width(REQUEST_GLYPH) + REQUEST_ICON_GAP;
        float button = REMOVE_BUTTON_SIZE;
        float cancelX = x + width - ROW_EDGE_PAD - button;
        float buttonY = y + (height - button) / 2f;

        // Pending is right-aligned 6 pixels before the cancel button, and the name's scroll width
        // ends 7 pixels before that label.
        float pendingX = cancelX - PENDING_GAP - smallFont.width(PENDING_LABEL);
        ctx.drawText(smallFont, PENDING_LABEL, pendingX, y + (height - smallFont.height()) / 2f, textGray);

        float textWidth = Math.max(0f, pendingX - ICON_GAP - textX);
        String username = request.username();
        ctx.drawScrollingText(bodyFont, username, textX, y + (height - bodyFont.height()) / 2f,
                textWidth, HoverPlates.liftText(text.mulAlpha(OUTGOING_ROW_ALPHA), theme, hover), true);

        float cancelHover = rowHover(username, HOVER_REMOVE, iconHovered(mouseX, mouseY, cancelX, buttonY, button));
        boolean cancelPressed = beginActionIcon(ctx, theme, cancelX, buttonY, button, cancelHover, reveal);
        // The cross shifts from gray toward DECLINE as its own hover grows.
        drawMarkButton(ctx, cancelX, buttonY, button, theme.getGray().mix(DECLINE, cancelHover).mulAlpha(OUTGOING_CANCEL_ALPHA * reveal), false, reveal);
        HoverPlates.pop(ctx, cancelPressed);
        addRegion(cancelX, buttonY, button, button, REGION_REMOVE, username);
        requestTooltip(TOOLTIP_CANCEL_REQUEST, cancelX, buttonY, button, button, cancelHover);
        return y + height + ROW_GAP;
    }

    /** Hermite smoothstep, clamped to [0, 1]. */
    private static float smoothstep(float unit) {
        // Clamps to [0, 1] before easing: 0.25 gives 0.0625 * 2.5 = 0.156 and 0.5 gives 0.25 * 2 =
        // 0.5, so the shimmer starts and ends slowly.
        float t = unit < 0f ? 0f : Math.min(unit, 1f);
        return t * t * (SMOOTH_THREE - SMOOTH_TWO * t);
    }

    /** Pixel height of the skeleton block: each row plus its trailing gap. */
    private static float skeletonHeight() {
        return SKELETON_ROWS * (SKELETON_ROW_HEIGHT + ROW_GAP);
    }

    /**
     * Draws a non-interactive shimmer of friend rows that roughly matches
     * the real layout's height, so the swap-in doesn't cause the card to
     * jump. A soft highlight sweeps across once per cycle.
     */
    private void renderSkeletonRows(RenderContext ctx, float x, float y, float width,
                                    float reveal, Theme theme) {
        float rowHeight = SKELETON_ROW_HEIGHT;
        float gap = ROW_GAP;
        Color plate = theme.getForegroundColor().mulAlpha(SKELETON_PLATE_ALPHA * reveal);
        Color placeholder = theme.getGrayLight().mulAlpha(SKELETON_BLOCK_ALPHA * reveal);
        Color sheen = theme.getWhite().mulAlpha(SKELETON_SHINE_ALPHA * reveal);

        /* The shimmer phase comes from the frame clock, so it keeps moving every frame. */
        float cycleMillis = ResolvedTheme.current().duration(MotionRole.DELIBERATE) * SKELETON_PERIOD_FACTOR;
        // Elapsed frame time modulo the period gives a position in [0, 1); with a 600 ms
        // DELIBERATE duration the period is 1800 ms and 900 ms in gives 0.5.
        float cycle = (float) (FrameClock.elapsedMillis() % cycleMillis) / cycleMillis;

        /*
         * Each row's highlight phase is offset down the list and eased over the
         * opening part of the cycle, while the rest of the cycle stays clean.
         */
        for (int i = 0; i < SKELETON_ROWS; i++) {
            ctx.drawSurface(SurfaceKind.ROW, x, y, width, rowHeight, ROW_RADIUS(), plate);

            float dot = SKELETON_DOT_SIZE;
            float dotX = x + SKELETON_INSET;
            ctx.drawRoundedRect(dotX, y + (rowHeight - dot) / 2f, dot, dot,
                    RadiusFactory.pill(dot), placeholder);

            float barX = dotX + dot + 6f;
            ctx.drawRoundedRect(barX, y + SKELETON_BAR_TOP, width * SKELETON_NAME_RATIO,
                    SKELETON_BAR_HEIGHT, SKELETON_BAR_RADIUS(), placeholder);
            ctx.drawRoundedRect(barX, y + rowHeight - SKELETON_BAR_TOP - SKELETON_BAR_HEIGHT,
                    width * SKELETON_SUB_RATIO, SKELETON_BAR_HEIGHT, SKELETON_BAR_RADIUS(), placeholder);

            // The row offset is added and wrapped, then stretched by 1 / 0.62. With cycle 0.5, row
            // 1 gets 0.64 / 0.62 = 1.03, clamped to 1, so its highlight has finished its pass.
            float phase = ((cycle + i * SKELETON_ROW_PHASE) % 1f) / SKELETON_SWEEP_FRACTION;
            float weight = smoothstep(Math.min(phase, 1f));
            float shineWidth = width * SKELETON_SHINE_RATIO;
            // At weight 0 the highlight ends exactly at the row's left edge and at weight 1 it
            // starts at the right edge (x - s + w + 2s = x + w + s), so it enters and leaves fully
            // hidden.
            float shineX = x - shineWidth + (width + shineWidth * SMOOTH_TWO) * weight;
            /* Clip the highlight to the row. */
            ctx.pushClipEdges(x, y, x + width, y + rowHeight, 0f, NO_ROW_FADE, SKELETON_SHINE_SOFTNESS, SKELETON_SHINE_SOFTNESS);
            ShapeRenderer.drawShadow(ctx.pose(), shineX, y + SKELETON_SHINE_INSET,
                    shineWidth, rowHeight - SKELETON_SHINE_INSET * SMOOTH_TWO,
                    SKELETON_SHINE_SOFTNESS, ROW_RADIUS(), sheen);
            ctx.popClip();
            y += rowHeight + gap;
        }
    }

    /**
     * Lays out a friend row right to left: chat icon at the far edge, then join (only when
     * joinable), config, inventory, and the hover-only remove button, with name and status text
     * taking what is left. The row hover also requires the cursor inside the visible band, so a
     * row scrolled under the page edge does not react.
     */
    private void renderFriendRow(RenderContext ctx, float x, float y, float width, float reveal, Theme theme, float mouseX,
                                 float mouseY, SocialService.FriendEntry entry, SizedFont name, SizedFont status,
                                 SizedFont icons, Color text, Color textGray, Color surface, Color surfaceBorder) {
        float height = FRIEND_ROW_HEIGHT;
        String rowKey = entry.username();
        boolean rowHovered = MathUtil.isHovered(mouseX, mouseY, x, y, width, height)
                && mouseY >= viewTop && mouseY <= viewBottom;
        // Runs before the hover spring so the menu screen can glide toward a row the cursor is on.
        rowAutoScroll(rowKey, rowHovered, y, height);
        float hover = rowHover(rowKey, HOVER_ROW, rowHovered);
        ctx.drawSurface(SurfaceKind.ROW, x, y, width, height, ROW_RADIUS(), surface.getRGB());
        HoverPlates.plateRow(ctx, x, y, width, height, HoverPlates.plateColor(theme), reveal, hover);
        ShapeRenderer.drawRoundedBorder(ctx.pose(), x, y, width, height, HudMetrics.borderHairline(),
                ROW_RADIUS(),
                surfaceBorder.mulAlpha(GlassBackdrop.classicFade() * (1f - hover)).mix(theme.getColor().mulAlpha(ROW_HOVER_STROKE_ALPHA * reveal), hover));

        float radius = 2.4f;
        float dotX = x + ROW_TEXT_INSET / 2f;
        float dotY = y + height / 2f;
        Color dotColor = entry.online() ? ONLINE.mulAlpha(reveal) : theme.getGray().mulAlpha(reveal);
        if (entry.online()) {
            // Online friends get a halo 1.5 pixels wider than the dot at 25 percent alpha behind
            // it.
            ctx.drawRoundedRect(dotX - radius - 1.5f, dotY - radius - 1.5f, (radius + 1.5f) * 2f,
                    (radius + 1.5f) * 2f, RadiusFactory.uniform(radius + 1.5f), ONLINE.mulAlpha(0.25f * reveal));
        }
        ctx.drawRoundedRect(dotX - radius, dotY - radius, radius * 2f, radius * 2f,
                RadiusFactory.uniform(radius), dotColor);

        float iconSize = ICON_SIZE;
        float iconX = x + width - ROW_EDGE_PAD - iconSize;
        float iconY = y + (height - iconSize) / 2f;
        String server = entry.server();
        // Join needs the friend online, a known server, and a server other than singleplayer.
        boolean joinable = entry.online() && server != null && !SINGLEPLAYER_SERVER.equalsIgnoreCase(server);
        float joinX = iconX - ICON_STEP;
        // Without a join icon the config icon moves into its place, so no empty slot is left. With
        // x 0 and width 200: chat 182, join 165, config 148, inventory 131, remove 131 - 7 - 11 =
        // 113; without join, config is 165 and remove 130.
        float configX = (joinable ? joinX : iconX) - ICON_STEP;
        float inventoryX = configX - ICON_STEP;
        float removeX = inventoryX - ICON_GAP - REMOVE_BUTTON_SIZE;

        float textX = x + ROW_TEXT_INSET;
        // Name and status text end one gap before the remove button even while it is hidden, so
        // the text does not reflow when the button fades in.
        float textWidth = Math.max(0f, removeX - ICON_GAP - textX);
        String displayName = entry.username();

        /* An unread badge follows the name and narrows the space the name may scroll in. */
        float unreadWidth = 0f;
        float unreadGap = 0f;
        String unreadLabel = null;
        SizedFont badgeFont = Fonts.SEMIBOLD.getFont(BADGE_FONT_SIZE);
        if (entry.unread() > 0) {
            unreadLabel = entry.unread() > UNREAD_OVERFLOW
                    ? UNREAD_OVERFLOW_LABEL : String.valueOf(entry.unread());
            // The badge is at least as wide as it is tall (8 pixels), so a single digit draws as a
            // circle, and its width plus a 5 pixel gap is taken from the name's space.
            unreadWidth = Math.max(BADGE_HEIGHT, badgeFont.width(unreadLabel) + BADGE_PAD);
            unreadGap = unreadWidth + BADGE_GAP;
        }
        float statusWidth = Math.max(0f, textWidth - unreadGap);

        ctx.drawScrollingText(name, displayName, textX, y + 5f, statusWidth,
                text, true);
        ctx.drawScrollingText(status, statusLine(entry), textX, y + height - status.height() - 5f,
                textWidth, entry.online() ? textGray.mix(ONLINE, 0.35f) : textGray, true);

        if (unreadLabel != null) {
            // The badge follows the name's drawn width, or the end of its scroll area when the
            // name is longer, so it never overlaps the text.
            float badgeX = textX + Math.min(name.width(displayName), statusWidth) + BADGE_GAP;
            float badgeY = y + 4.5f;
            ctx.drawRoundedRect(badgeX, badgeY, unreadWidth, BADGE_HEIGHT, RadiusFactory.pill(BADGE_HEIGHT),
                    theme.getColor().mulAlpha(reveal));
            ctx.drawText(badgeFont, unreadLabel, badgeX + (unreadWidth - badgeFont.width(unreadLabel)) / 2f,
                    badgeY + (BADGE_HEIGHT - badgeFont.height()) / 2f, theme.getWhite().mulAlpha(reveal));
        }

        // The chat icon has no click region of its own; the whole-row chat region added last
        // covers it. Its tint follows the larger of row and icon hover for that reason.
        float chatHover = rowHover(rowKey, HOVER_CHAT, iconHit(mouseX, mouseY, iconX, iconY, iconSize));
        boolean chatPressed = beginActionIcon(ctx, theme, iconX, iconY, iconSize, chatHover, reveal);
        drawChatIcon(ctx, iconX, iconY, iconSize, iconTint(theme.getGray(), theme.getColor(),
                Math.max(hover, chatHover), reveal, 1f));
        HoverPlates.pop(ctx, chatPressed);
        requestTooltip(TOOLTIP_OPEN_CHAT, iconX, iconY, iconSize, iconSize, chatHover);

        if (joinable) {
            float joinHover = rowHover(rowKey, HOVER_JOIN, iconHit(mouseX, mouseY, joinX, iconY, iconSize));
            boolean joinPressed = beginActionIcon(ctx, theme, joinX, iconY, iconSize, joinHover, reveal);
            drawJoinIcon(ctx, joinX, iconY, iconSize, iconTint(theme.getGray(), ONLINE, joinHover, reveal, 1f));
            HoverPlates.pop(ctx, joinPressed);
            addIconRegion(joinX, iconY, iconSize, REGION_JOIN, entry);
            requestTooltip(TOOLTIP_JOIN, joinX, iconY, iconSize, iconSize, joinHover);
        } else {
            // Keeps the join spring moving toward 0 while the icon is hidden, so it reappears
            // without an old glow.
            rowHover(rowKey, HOVER_JOIN, false);
        }

        float configHover = rowHover(rowKey, HOVER_CONFIG, iconHit(mouseX, mouseY, configX, iconY, iconSize));
        boolean awaiting = SharedPoolService.isAwaiting(rowKey);
        // While a config request is awaited the icon holds a 0.75 tint toward the accent, no click
        // region is added for it, and its tooltip switches to the waiting text.
        float configTarget = Math.max(configHover, awaiting ? AWAITING_STATE : ROW_NO_HOVER_GROWTH);
        boolean configPressed = beginActionIcon(ctx, theme, configX, iconY, iconSize, configHover, reveal);
        ctx.drawText(icons, CONFIG_GLYPH, configX + (iconSize - icons.width(CONFIG_GLYPH)) / 2f,
                iconY + (iconSize - icons.height()) / 2f,
                iconTint(theme.getGray(), theme.getColor(), configTarget, reveal, 1f));
        HoverPlates.pop(ctx, configPressed);
        if (!awaiting) addIconRegion(configX, iconY, iconSize, REGION_REQUEST_CONFIG, rowKey);
        requestTooltip(awaiting ? TOOLTIP_AWAITING_CONFIG : TOOLTIP_REQUEST_CONFIG,
                configX, iconY, iconSize, iconSize, configHover);

        float inventoryHover = rowHover(rowKey, HOVER_INVENTORY, iconHit(mouseX, mouseY, inventoryX, iconY, iconSize));
        boolean sharing = entry.sharing();
        // For a friend who does not share, the strength passed to iconTint is 0.3 / 0.55, so its
        // idle alpha comes out at 0.3, and the hover tint is held at 0; the icon stays clickable
        // to show the explanation.
        float inventoryAlpha = sharing ? ICON_IDLE_ALPHA : ICON_DISABLED_ALPHA;
        float inventoryTint = sharing ? inventoryHover : ROW_NO_HOVER_GROWTH;
        boolean inventoryPressed = beginActionIcon(ctx, theme, inventoryX, iconY, iconSize, inventoryTint, reveal);
        drawInventoryIcon(ctx, inventoryX, iconY, iconSize, iconTint(theme.getGray(), theme.getColor(),
                inventoryTint, reveal, inventoryAlpha / ICON_IDLE_ALPHA));
        HoverPlates.pop(ctx, inventoryPressed);
        addIconRegion(inventoryX, iconY, iconSize, REGION_OPEN_INVENTORY, entry);
        requestTooltip(sharing ? TOOLTIP_OPEN_INVENTORY : TOOLTIP_NO_INVENTORY,
                inventoryX, iconY, iconSize, iconSize, inventoryHover);

        /*
         * The remove button fades in with the row hover and only takes clicks
         * once the hover is well along.
         */
        float removeY = y + (height - REMOVE_BUTTON_SIZE) / 2f;
        // Requiring the row hover keeps the remove button from reacting through the padded hit
        // area when the cursor is just outside the row.
        boolean removeTarget = rowHovered && iconHit(mouseX, mouseY, removeX, removeY, REMOVE_BUTTON_SIZE);
        float removeHover = rowHover(rowKey, HOVER_REMOVE, removeTarget);
        // The button is only drawn while the row hover is above 0.001, and its alpha is scaled by
        // that hover so it fades with the row.
        if (hover > 0.001f) {
            boolean removePressed = beginActionIcon(ctx, theme, removeX, removeY, REMOVE_BUTTON_SIZE, removeHover, reveal * hover);
            drawMarkButton(ctx, removeX, removeY, REMOVE_BUTTON_SIZE,
                    theme.getGray().mix(DECLINE, removeHover).mulAlpha(REMOVE_ALPHA * reveal * hover),
                    false, reveal * hover);
            HoverPlates.pop(ctx, removePressed);
            if (hover > REMOVE_ARM_THRESHOLD) {
                addIconRegion(removeX, removeY, REMOVE_BUTTON_SIZE, REGION_REMOVE, rowKey);
                requestTooltip(TOOLTIP_REMOVE_FRIEND, removeX, removeY, REMOVE_BUTTON_SIZE, REMOVE_BUTTON_SIZE, removeHover);
            }
        }

        /* The whole row opens the conversation; the icons registered above take their own clicks first. */
        addRegion(x, y, width, height, REGION_OPEN_CHAT, entry);
    }

    /**
     * A button hit test slightly larger than the drawn glyph(+ a few pixels), so
     * the small icons are comfortable to click without making them look bigger.
     */
    private boolean iconHit(float mouseX, float mouseY, float x, float y, float size) {
        // Grows the square by ICON_HIT_PAD on every side before the view-band test.
        return iconHovered(mouseX, mouseY, x - ICON_HIT_PAD, y - ICON_HIT_PAD,
                size + ICON_HIT_PAD * 2f, size + ICON_HIT_PAD * 2f);
    }

    private boolean iconHovered(float mouseX, float mouseY, float x, float y, float size) {
        // Square form of the rectangle test below.
        return iconHovered(mouseX, mouseY, x, y, size, size);
    }

    private boolean iconHovered(float mouseX, float mouseY, float x, float y, float width, float height) {
        // The view-band check comes first, so anything scrolled outside viewTop to viewBottom can
        // never count as hovered.
        return mouseY >= viewTop && mouseY <= viewBottom && MathUtil.isHovered(mouseX, mouseY, x, y, width, height);
    }

    /**
     * Resolves an action icon's color from how hovered it is: {@code from}
     * while idle, shifting toward {@code to} as the hover brightens, drawn at
     * {@code alpha}. {@code strength} scales the idle alpha; the hover rides
     * it up to the active alpha.
     */
    private Color iconTint(Color from, Color to, float hover, float alpha, float strength) {
        // With strength 1, hover 0 gives alpha 0.55, hover 0.5 gives 0.75 and hover 1 gives 0.95;
        // at strength 0.3 / 0.55 and hover 0 it gives 0.3.
        Color mix = from.mix(to, hover);
        float icon = ICON_IDLE_ALPHA * strength + (ICON_ACTIVE_ALPHA - ICON_IDLE_ALPHA * strength) * hover;
        return mix.mulAlpha(alpha * icon);
    }

    /** Fills the accent pill and brightens it under the cursor. */
    private void drawPrimaryButton(RenderContext ctx, Theme theme, Spring hover, float x, float y, float width, float height,
                                   String label, Color accent, Color labelColor, float alpha, float mouseX, float mouseY) {
        // Updates the button's spring, draws its plate, then pushes a press transform that must be
        // popped after the label, matching the order beginActionIcon requires.
        float t = hover.update(iconHovered(mouseX, mouseY, x, y, width, height) ? 1f : 0f);
        HoverPlates.plateControl(ctx, x, y, width, height, HoverPlates.plateColor(theme), alpha, t);
        boolean pressed = HoverPlates.push(ctx, x, y, width, height, t, 0.05f);
        // Fill alpha rises from 0.85 at rest to 1 at full hover.
        ctx.drawRoundedRect(x, y, width, height, RadiusFactory.all(RadiusRole.ROW),
                accent.mulAlpha(PRIMARY_IDLE_ALPHA + (1f - PRIMARY_IDLE_ALPHA) * t));
        SizedFont font = TextRenderer.font(TextRole.LABEL_STRONG);
        ctx.drawText(font, label, x + (width - font.width(label)) / 2f, y + (height - font.height()) / 2f, labelColor);
        HoverPlates.pop(ctx, pressed);
    }

    /**
     * Draws the hover plate for an action icon and pushes it. The returned
     * flag must be fed to {@link HoverPlates#pop} once the caller has drawn
     * the icon. The caller registers the click region and tooltip.
     */
    private boolean beginActionIcon(RenderContext ctx, Theme theme, float x, float y, float size, float hover, float reveal) {
        HoverPlates.plateControl(ctx, x, y, size, size, HoverPlates.plateColor(theme), reveal, hover);
        // The returned flag tells HoverPlates.pop whether a push happened, so push and pop stay
        // paired.
        return HoverPlates.push(ctx, x, y, size, size, hover, 0.05f);
    }

    /**
     * One glide per username, created on the first frame that row is drawn.
     */
    private final Map<String, ScrollGlide> rowAutoScrollers = new HashMap<>();

    /** Lets the menu screen glide toward a hovered row, one glide per row. */
    private void rowAutoScroll(String account, boolean rowHovered, float rowY, float rowHeight) {
        // Does nothing while no menu screen exists, so the page can render without one.
        ClickGuiScreen screen = Evolution.getInstance().getMenuScreen();
        if (screen == null) return;
        rowAutoScrollers.computeIfAbsent(account, k -> new ScrollGlide())
                .update(screen, rowHovered, 1f, rowY, rowHeight, 0f, viewTop, viewBottom);
    }

    /** Hover springs per row, created lazily the first time a row is drawn. */
    private final Map<String, Spring[]> rowHoverSprings = new HashMap<>();

    /**
     * Looks up or creates the name's eight springs and steps only the requested slot toward 1 or
     * 0, returning its current value.
     */
    private float rowHover(String username, int control, boolean hovered) {
        return rowHoverSprings.computeIfAbsent(username, name -> newHoverSprings())[control]
                .update(hovered ? ROW_HOVER_SETTLED : ROW_NO_HOVER_GROWTH);
    }

    private static Spring[] newHoverSprings() {
        // Springs are made up front for all eight slots, so any control index 0 to 7 can be read
        // without a null check.
        Spring[] springs = new Spring[HOVER_SLOTS];
        for (int i = 0; i < HOVER_SLOTS; i++) {
            springs[i] = HoverPlates.spring();
        }
        return springs;
    }

    /** Shows a tooltip only once its element is more than halfway hovered in. */
    private void requestTooltip(String key, float x, float y, float width, float height, float hover) {
        // Hover is a spring value, so the tooltip appears only after the element has been hovered
        // long enough to pass 0.5 and disappears as it fades back.
        if (hover <= 0.5f) return;
        Tooltips.tooltip(key, key, x, y, width, height, Tooltips.Anchor.ABOVE);
    }

    /** An arrow glyph built from two rotated strokes. */
    private void drawJoinIcon(RenderContext ctx, float x, float y, float size, Color color) {
        // Both strokes meet at a point 62 percent across the icon; rotating by -135 degrees turns
        // the pair of strokes into an arrow head.
        float stroke = 1.4f;
        float stem = size * 0.3f;
        float cx = x + size * 0.62f;
        float cy = y + size / 2f;
        ctx.pushMatrix();
        ctx.pose().translate(cx, cy);
        ctx.pose().rotate((float) Math.toRadians(-135));
        ctx.drawRoundedRect(-stroke / 2f, -stem, stroke, stem + stroke / 2f, RadiusFactory.pill(stroke), color);
        ctx.drawRoundedRect(-stroke / 2f, -stroke / 2f, stem + stroke / 2f, stroke, RadiusFactory.pill(stroke), color);
        ctx.popMatrix();
    }

    /**
     * Connects to the server the friend is on. The current world, if any,
     * is left first so the transition works from a live session.
     */
    private void joinServer(SocialService.FriendEntry entry) {
        String address = entry.server();
        if (address == null || address.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        ServerData current = mc.getCurrentServer();
        // Compares the address string exactly with the current server's ip; a match shows a
        // non-error message and does not reconnect.
        if (current != null && address.equals(current.ip)) {
            message = "Already on this server";
            messageError = false;
            messageAt = System.currentTimeMillis();
            return;
        }

        // Runs on the client's own task queue; the current world is left only when one is loaded,
        // then the connection starts with a title screen as the parent and the friend's name as
        // the entry's label.
        mc.execute(() -> {
            if (mc.level != null) {
                mc.disconnectWithProgressScreen();
            }
            ConnectScreen.startConnecting(new TitleScreen(), mc,
                    ServerAddress.parseString(address),
                    new ServerData(entry.username(), address, ServerData.Type.OTHER), false, null);
        });
    }

    /**
     * Online friends show their server and, when it differs ignoring case, their nick. Offline
     * times use whole units: 90 minutes gives "Last seen 1h ago" and 3000 minutes gives 50 hours,
     * "Last seen 2d ago"; a lastSeen of 0 or less gives "Offline".
     */
    private String statusLine(SocialService.FriendEntry entry) {
        if (entry.online()) {
            if (entry.server() == null) return "Online - in menu";
            String line = "Playing on " + entry.server();
            if (entry.nick() != null && !entry.nick().equalsIgnoreCase(entry.username())) {
                line += " as " + entry.nick();
            }
            return line;
        }
        if (entry.lastSeen() <= 0) return "Offline";
        long minutes = (System.currentTimeMillis() - entry.lastSeen()) / 60_000L;
        if (minutes < 1) return "Last seen just now";
        if (minutes < 60) return "Last seen " + minutes + "m ago";
        long hours = minutes / 60;
        if (hours < 24) return "Last seen " + hours + "h ago";
        return "Last seen " + (hours / 24) + "d ago";
    }

    /** A check for accept, a cross for remove and decline, drawn from strokes. */
    private void drawMarkButton(RenderContext ctx, float x, float y, float size, Color color,
                                boolean accept, float reveal) {
        // The circular fill comes from a pill radius on a square; the white mark is then drawn in
        // a frame translated to its centre.
        ctx.drawRoundedRect(x, y, size, size, RadiusFactory.pill(size), color);
        Color mark = Color.WHITE.mulAlpha(reveal);
        float cx = x + size / 2f;
        float cy = y + size / 2f;
        float thickness = 1.2f;
        // On a 12 pixel button the arm length is 2.88 pixels, so the mark scales with the button
        // size.
        float length = size * 0.24f;

        ctx.pushMatrix();
        ctx.pose().translate(cx, cy);
        if (accept) {
            // Long arm first, short arm second makes the angle read as a check.
            ctx.pose().rotate((float) Math.toRadians(-45));
            ctx.drawRoundedRect(-length, length * 0.2f, length * 2f, thickness, RadiusFactory.pill(thickness), mark);
            ctx.drawRoundedRect(-length, -length * 0.8f, thickness, length, RadiusFactory.pill(thickness), mark);
        } else {
            ctx.pose().rotate((float) Math.toRadians(45));
            // Two equal strokes crossing at the centre, rotated 45 degrees, form the cross.
            ctx.drawRoundedRect(-length, -thickness / 2f, length * 2f, thickness, RadiusFactory.pill(thickness), mark);
            ctx.drawRoundedRect(-thickness / 2f, -length, thickness, length * 2f, RadiusFactory.pill(thickness), mark);
        }
        ctx.popMatrix();
    }

    private void submit() {
        // Trims the field, ignores an empty entry, and clears the field only when the request
        // callback reports no error, so a failed name stays for editing.
        String username = inputField().getText().trim();
        if (username.isEmpty()) return;
        SocialService.request(username, error -> {
            showResult(error);
            if (error == null) inputField().setText("");
        });
    }

    private void showResult(String result) {
        showResult(result, "Done");
    }

    /**
     * A null result means success: the fallback text is shown in the success color; any other
     * string is shown as an error.
     */
    private void showResult(String result, String fallback) {
        this.message = result != null ? result : fallback;
        this.messageError = result != null;
        this.messageAt = System.currentTimeMillis();
    }

    /**
     * Opens the chat with {@code username} directly. Picks up live presence
     * from the friends list when the name is in it (ignoring case), and opens
     * with no presence otherwise.
     */
    public void openChatWith(String username) {
        for (SocialService.FriendEntry entry : SocialService.friends()) {
            if (entry.username().equalsIgnoreCase(username)) {
                openChat(entry);
                return;
            }
        }

        // Same reset as openChat, but with no presence: the dot stays gray and no status line is
        // drawn.
        closeInventory();
        chatWith = username;
        chatOnline = false;
        chatStatus = null;
        chatMessages = new ArrayList<>();
        chatPending.clear();
        chatLoading = true;
        scrollToBottom = true;
        message = null;
        inputField().setSelected(false);
        chatInput().setText("");
        chatInput().setSelected(true);
        loadThread();
    }

    private void openChat(SocialService.FriendEntry entry) {
        // Closes any open inventory first, since render checks the inventory before the chat; then
        // resets the thread, focuses the chat input and starts a fetch.
        closeInventory();
        chatWith = entry.username();
        chatOnline = entry.online();
        chatStatus = statusLine(entry);
        chatMessages = new ArrayList<>();
        chatPending.clear();
        chatLoading = true;
        scrollToBottom = true;
        message = null;
        inputField().setSelected(false);
        chatInput().setText("");
        chatInput().setSelected(true);
        loadThread();
    }

    private void closeChat() {
        // Clearing chatWith is enough to drop a late fetch or send callback, because both compare
        // their captured name with it.
        chatWith = null;
        chatInput().setSelected(false);
        chatMessages = new ArrayList<>();
        chatPending.clear();
        message = null;
    }

    /** Refreshes the whole thread unless a fetch is already in flight. */
    private void loadThread() {
        // Skips when no chat is open or a fetch is already out, so a slow response is never
        // stacked behind. The poll time is stamped at the start, so the next poll is due 2500 ms
        // after this request began.
        if (chatWith == null || threadInFlight) return;
        threadInFlight = true;
        lastChatPoll = System.currentTimeMillis();
        final String friend = chatWith;
        SocialService.thread(friend, messages -> {
            // The in-flight flag clears even for a stale response; a reply for a different friend
            // is then dropped without touching state.
            threadInFlight = false;
            if (!friend.equals(chatWith)) return;
            chatLoading = false;
            // A null reply keeps the current messages but still ends the loading state.
            if (messages == null) return;
            // Length differs on a genuinely new turn; identical length means a
            // quiet poll, and the view should stay where the reader left it.
            if (messages.size() != chatMessages.size()) scrollToBottom = true;
            chatMessages = messages;
        });
    }

    private void sendChat() {
        if (chatWith == null) return;
        String text = chatInput().getText().trim();
        if (text.isEmpty()) return;

        String friend = chatWith;
        chatInput().setText("");
        // The message is shown right away as a pending bubble with the current time, before the
        // server answers.
        SocialService.ChatMessage pending = new SocialService.ChatMessage(true, text, System.currentTimeMillis());
        chatPending.add(pending);
        scrollToBottom = true;

        SocialService.sendMessage(friend, text, error -> {
            if (!friend.equals(chatWith)) return;
            // On success the pending entry moves into chatMessages with its original time, so it
            // stays visible until the refreshed thread replaces the list.
            chatPending.remove(pending);
            if (error == null) {
                chatMessages.add(new SocialService.ChatMessage(true, text, pending.at()));
                scrollToBottom = true;
                loadThread();
            } else {
                showResult(error);
                // Restore the draft so a failed send does not lose it.
                chatInput().setText(text);
            }
        });
    }

    private float renderChat(RenderContext ctx, float x, float y, float width, float scroll, float reveal, Theme theme,
                             float mouseX, float mouseY) {
        // Polls the thread while the chat is drawn; loadThread ignores the call when a fetch is
        // already in flight.
        if (System.currentTimeMillis() - lastChatPoll > 2_500) loadThread();

        SizedFont body = TextRenderer.font(TextRole.BODY);
        SizedFont small = TextRenderer.font(TextRole.MICRO);
        SizedFont caption = TextRenderer.font(TextRole.CAPTION);
        SizedFont strong = TextRenderer.font(TextRole.LABEL_STRONG);

        Color text = theme.getWhite().mulAlpha(reveal);
        Color textGray = theme.getGrayLight().mulAlpha(reveal);
        Color accent = theme.getColor().mulAlpha(reveal);
        Color surface = theme.getForegroundColor().mulAlpha(0.6f * reveal);
        Color surfaceBorder = theme.getForegroundStroke().mulAlpha(reveal);
        Color bubbleTheir = theme.getForegroundColor().mulAlpha(0.92f * reveal);

        float headerHeight = 24f;
        float inputHeight = 24f;
        float gap = 6f;
        float topPad = 6f;
        float bottomPad = 12f;

        // The header and input are pinned to the view band, not the scrolled content. With viewTop
        // 0 and viewBottom 200: header at 6, input at 164, list from 36 to 158.
        float headerY = viewTop + topPad;
        float inputY = viewBottom - inputHeight - bottomPad;
        float listY = headerY + headerHeight + gap;
        float listBottom = inputY - gap;

        // Confirmed messages first, then pending ones, so unsent text always shows at the bottom.
        List<SocialService.ChatMessage> shown = new ArrayList<>(chatMessages);
        shown.addAll(chatPending);

        int firstMessageRegion = regionCount;
        // Messages scroll; the header and input do not. The clip keeps bubbles out of both.
        ctx.clipScroll(x - 2f, listY, x + width + 2f, listBottom, ClipStack.edgeFade());

        float contentHeight;
        float messageY = listY - scroll;
        if (shown.isEmpty()) {
            if (chatLoading) {
                LoadingDots.render(ctx, x + 2f, messageY + 4f + small.height() / 2f, theme.getColor(), reveal);
            } else {
                IconPlate.draw(ctx, theme, null, EMPTY_CHAT_TITLE, EMPTY_CHAT_HINT,
                        x, messageY, width, EMPTY_CHAT_HEIGHT, reveal);
            }
            // Loading dots and the empty plate both reserve the empty-chat height, so the content
            // height does not change when loading ends with no messages.
            contentHeight = EMPTY_CHAT_HEIGHT;
        } else {
            float bubbleMax = width * 0.74f;
            float pad = 6f;
            float bubbleY = 4f;

            float lineHeight = caption.height() + 2.5f;
            for (SocialService.ChatMessage message : shown) {
                // A message that decodes to a photo url draws as a square photo bubble instead of
                // wrapped text.
                String photoUrl = PhotoChatLink.decode(message.text());
                if (photoUrl != null) {
                    messageY += renderPhotoBubble(ctx, theme, message, photoUrl, x, messageY,
                            width, reveal, mouseX, mouseY) + 4f;
                    continue;
                }

                List<String> lines = wrapText(caption,
                        message.text() == null ? "" : message.text(), bubbleMax - pad * 2f);
                float textWidth = 0f;
                for (String line : lines) textWidth = Math.max(textWidth, caption.width(line));

                float bubbleWidth = textWidth + pad * 2f;
                // Lines are lineHeight apart with no gap after the last one. With 3 lines and a 6
                // pixel caption font: lineHeight 8.5, so 25.5 - 2.5 + 8 = 31 pixels.
                float bubbleHeight = lines.size() * lineHeight - (lineHeight - caption.height()) + bubbleY * 2f;
                // The user's own messages align to the right edge, the friend's to the left.
                float bubbleX = message.mine() ? x + width - bubbleWidth : x;

                Color fill = message.mine()
                        ? accent.mulAlpha((chatPending.contains(message) ? 0.5f : 1f) * reveal)
                        : bubbleTheir;
                ctx.drawRoundedRect(bubbleX, messageY, bubbleWidth, bubbleHeight,
                        RadiusFactory.all(RadiusRole.ROW), fill);

                float textY = messageY + bubbleY;
                for (String line : lines) {
                    ctx.drawText(caption, line, bubbleX + pad, textY, text);
                    textY += lineHeight;
                }
                messageY += bubbleHeight + 4f;
            }
            // Measured from the scrolled list top, so it matches the messages' total height
            // including their 4 pixel spacing.
            contentHeight = messageY - (listY - scroll);
        }

        // Closes the list clip before the header and input draw, so they are not cut off by it.
        ctx.popClip();
        // Message regions are trimmed to the visible list band, so the pinned header and input
        // keep their own clicks.
        for (int i = firstMessageRegion; i < regionCount; i++) {
            int b = i * REGION_STRIDE;
            float regionTop = Math.max(regionBounds[b + 1], listY);
            float regionBottom = Math.min(regionBounds[b + 1] + regionBounds[b + 3], listBottom);
            regionBounds[b + 1] = regionTop;
            regionBounds[b + 3] = Math.max(0f, regionBottom - regionTop);
        }

        /* Header and input draw with the mask bypassed until the end of this view. */
        ShapeRenderer.setMaskBypass(true);
        FontRenderer.setMaskBypass(true);

        // Header: a Back pill, the friend's presence, and a status line.
        ctx.drawSurface(SurfaceKind.CARD, x, headerY, width, headerHeight, PANEL_RADIUS(), surface.getRGB());
        ShapeRenderer.drawRoundedBorder(ctx.pose(), x, headerY, width, headerHeight,
                HudMetrics.borderHairline(), RadiusFactory.all(RadiusRole.PANEL), surfaceBorder);

        // The Back pill is sized to its label plus 14 pixels, and its fill shifts from gray toward
        // the accent with hover.
        float backWidth = strong.width(BACK_LABEL) + 14f;
        float backHeight = headerHeight - 8f;
        float backX = x + 5f;
        float backY = headerY + 4f;
        float backHover = chatBackHover.update(iconHovered(mouseX, mouseY, backX, backY, backWidth, backHeight) ? 1f : 0f);
        HoverPlates.plateControl(ctx, backX, backY, backWidth, backHeight, HoverPlates.plateColor(theme), reveal, backHover);
        boolean backPushed = HoverPlates.push(ctx, backX, backY, backWidth, backHeight, backHover, 0.05f);
        ctx.drawSurface(SurfaceKind.CONTROL, backX, backY, backWidth, backHeight, BUTTON_RADIUS(),
                theme.getGray().mix(theme.getColor(), backHover)
                        .mulAlpha(reveal * (SECONDARY_IDLE_ALPHA + (SECONDARY_HOVER_ALPHA - SECONDARY_IDLE_ALPHA) * backHover)));
        ctx.drawText(strong, BACK_LABEL, backX + (backWidth - strong.width(BACK_LABEL)) / 2f,
                backY + (backHeight - strong.height()) / 2f, text);
        HoverPlates.pop(ctx, backPushed);
        addRegion(backX, backY, backWidth, backHeight, REGION_CLOSE_CHAT, null);

        float radius = 2.2f;
        float dotX = backX + backWidth + 9f;
        ctx.drawRoundedRect(dotX - radius, headerY + headerHeight / 2f - radius, radius * 2f, radius * 2f,
                RadiusFactory.uniform(radius), (chatOnline ? ONLINE : theme.getGray()).mulAlpha(reveal));

        float nameX = dotX + radius + 6f;
        ctx.drawText(body, chatWith, nameX, headerY + 4f, text);
        if (chatStatus != null) {
            ctx.drawText(small, chatStatus, nameX, headerY + headerHeight - small.height() - 5f,
                    chatOnline ? textGray.mix(ONLINE, 0.35f) : textGray);
        }

        if (message != null && System.currentTimeMillis() - messageAt < 4_000) {
            Color color = (messageError ? DECLINE : ONLINE).mulAlpha(reveal);
            ctx.drawText(small, message, x + 2f, inputY - small.height() - 3f, color);
        }

        // Input card.
        boolean focused = chatInput().isSelected();
        chatFieldBoundsValid = true;
        chatFieldX = x;
        chatFieldY = inputY;
        chatFieldWidth = width;
        chatFieldHeight = inputHeight;
        ctx.drawSurface(SurfaceKind.CONTROL, x, inputY, width, inputHeight, PANEL_RADIUS(), surface.getRGB());
        ShapeRenderer.drawRoundedBorder(ctx.pose(), x, inputY, width, inputHeight,
                HudMetrics.borderHairline(), RadiusFactory.all(RadiusRole.PANEL), focused ? accent.mulAlpha(0.85f) : surfaceBorder);

        float sendWidth = 40f;
        float sendHeight = inputHeight - 8f;
        float sendX = x + width - sendWidth - 4f;
        float sendY = inputY + 4f;
        chatInput().setWidth((sendX - (x + 9f)) - 6f);
        SizedFont font = chatInput().getFont();
        chatInput().render(ctx, x + 9f, inputY + (inputHeight - font.height()) / 2f, text,
                textGray.mulAlpha(focused ? 0f : 0.7f));

        drawPrimaryButton(ctx, theme, sendButtonHover, sendX, sendY, sendWidth, sendHeight, SEND_LABEL, accent, text, reveal, mouseX, mouseY);
        addRegion(sendX, sendY, sendWidth, sendHeight, REGION_SEND_CHAT, null);

        // Batched text is flushed while the bypass is still on, so it draws under the same mask
        // state as the shapes.
        FontRenderer.flushBatch();
        ShapeRenderer.setMaskBypass(false);
        FontRenderer.setMaskBypass(false);

        // Sum of fixed chrome and message content: with 100 pixels of messages, 24 + 6 + 100 + 6 +
        // 24 + 6 + 12 = 178.
        return headerHeight + gap + contentHeight + gap + inputHeight + topPad + bottomPad;
    }

    private void openInventory(String username) {
        // Both text fields lose focus so typing does not reach them while the viewer is open; the
        // service is then told which friend to show.
        inventoryWith = username;
        inventoryStatus = null;
        message = null;
        inputField().setSelected(false);
        chatInput().setSelected(false);
        InventoryShareService.open(username);
    }

    private void closeInventory() {
        inventoryWith = null;
        inventoryStatus = null;
        InventoryShareService.close();
    }

    /**
     * Draws the shared inventory viewer over the whole view: a header with Back, Pin and the
     * friend's state, an optional health bar, then equipment, main inventory and hotbar grids, and
     * a line describing the hovered item. Returns the view height, so the page does not scroll in
     * this mode.
     */
    private float renderInventory(RenderContext ctx, float x, float width, float viewHeight, float reveal,
                                  Theme theme, float mouseX, float mouseY) {
        SizedFont body = TextRenderer.font(TextRole.BODY);
        SizedFont small = TextRenderer.font(TextRole.MICRO);
        SizedFont strong = TextRenderer.font(TextRole.LABEL_STRONG);

        Color text = theme.getWhite().mulAlpha(reveal);
        Color textGray = theme.getGrayLight().mulAlpha(reveal);
        Color surface = theme.getForegroundColor().mulAlpha(0.6f * reveal);
        Color surfaceBorder = theme.getForegroundStroke().mulAlpha(reveal);
        Color capsule = theme.getForegroundColor().mulAlpha(0.85f * reveal);

        /* The viewer draws with the mask bypassed; it is restored at the end. */
        ShapeRenderer.setMaskBypass(true);
        FontRenderer.setMaskBypass(true);

        float headerHeight = 24f;
        float headerY = viewTop + 6f;
        ctx.drawRoundedRect(x, headerY, width, headerHeight, RadiusFactory.all(RadiusRole.PANEL), surface);
        ShapeRenderer.drawRoundedBorder(ctx.pose(), x, headerY, width, headerHeight,
                HudMetrics.borderHairline(), RadiusFactory.all(RadiusRole.PANEL), surfaceBorder);

        float backWidth = strong.width(BACK_LABEL) + 16f;
        float backHeight = headerHeight - 8f;
        float backX = x + 5f;
        float backY = headerY + 4f;
        float backHover = inventoryBackHover.update(iconHovered(mouseX, mouseY, backX, backY, backWidth, backHeight) ? 1f : 0f);
        HoverPlates.plateControl(ctx, backX, backY, backWidth, backHeight, HoverPlates.plateColor(theme), reveal, backHover);
        boolean backPushed = HoverPlates.push(ctx, backX, backY, backWidth, backHeight, backHover, 0.05f);
        ctx.drawRoundedRect(backX, backY, backWidth, backHeight, RadiusFactory.all(RadiusRole.ROW),
                theme.getGray().mix(theme.getColor(), backHover)
                        .mulAlpha(reveal * (SECONDARY_IDLE_ALPHA + (SECONDARY_HOVER_ALPHA - SECONDARY_IDLE_ALPHA) * backHover)));
        ctx.drawText(strong, BACK_LABEL, backX + (backWidth - strong.width(BACK_LABEL)) / 2f,
                backY + (backHeight - strong.height()) / 2f, text);
        HoverPlates.pop(ctx, backPushed);
        addRegion(backX, backY, backWidth, backHeight, REGION_CLOSE_INVENTORY, null);

        // When pinned, the pin button holds a 0.8 highlight toward the accent and its label offers
        // to unpin.
        boolean pinned = InventoryShareService.isPinned(inventoryWith);
        String pinLabel = pinned ? PIN_OFF_LABEL : PIN_ON_LABEL;
        float pinWidth = strong.width(pinLabel) + 16f;
        float pinX = x + width - pinWidth - 5f;
        float pinHover = this.pinHover.update(iconHovered(mouseX, mouseY, pinX, backY, pinWidth, backHeight) ? 1f : 0f);
        float pinHighlight = Math.max(pinHover, pinned ? PIN_ACTIVE_STATE : 0f);
        HoverPlates.plateControl(ctx, pinX, backY, pinWidth, backHeight, HoverPlates.plateColor(theme), reveal, pinHover);
        boolean pinPushed = HoverPlates.push(ctx, pinX, backY, pinWidth, backHeight, pinHover, 0.05f);
        ctx.drawRoundedRect(pinX, backY, pinWidth, backHeight, RadiusFactory.all(RadiusRole.ROW),
                theme.getGray().mix(theme.getColor(), pinHighlight)
                        .mulAlpha(reveal * (SECONDARY_IDLE_ALPHA + (SECONDARY_HOVER_ALPHA - SECONDARY_IDLE_ALPHA) * pinHighlight)));
        ctx.drawText(strong, pinLabel, pinX + (pinWidth - strong.width(pinLabel)) / 2f,
                backY + (backHeight - strong.height()) / 2f, text);
        HoverPlates.pop(ctx, pinPushed);
        addRegion(pinX, backY, pinWidth, backHeight, REGION_TOGGLE_PIN, inventoryWith);

        float nameX = backX + backWidth + 9f;
        ctx.drawText(body, inventoryWith, nameX, headerY + 4f, text);

        InventoryShareService.Snapshot snapshot = InventoryShareService.snapshotOf(inventoryWith);
        InventoryShareService.ViewState state = InventoryShareService.stateOf(inventoryWith);
        String stateMessage = InventoryShareService.messageOf(inventoryWith);
        // READY shows the snapshot's age, marked offline when the friend is not online, and a
        // missing snapshot reports age 0; LOADING leaves the text empty because dots replace it
        // below.
        String status = switch (state) {
            case READY -> InventoryShareService.isOnline(inventoryWith)
                    ? "Updated " + InventoryShareService.describeAge(snapshot == null ? 0L : snapshot.at())
                    : "Offline - last snapshot " + InventoryShareService.describeAge(snapshot == null ? 0L : snapshot.at());
            case WAITING -> "Waiting for their client...";
            case LOADING -> "";
            case DENIED, FAILED -> stateMessage != null ? stateMessage : "Unavailable";
        };
        float statusY = headerY + headerHeight - small.height() - 5f;
        if (state == InventoryShareService.ViewState.LOADING) {
            LoadingDots.render(ctx, nameX, statusY + small.height() / 2f, theme.getColor(), reveal);
        } else {
            ctx.drawText(small, status, nameX, statusY,
                    state == InventoryShareService.ViewState.READY ? textGray.mix(ONLINE, 0.3f) : textGray);
        }

        float gridY = headerY + headerHeight + 10f;
        float spacing = 1.5f;
        // Nine slots and eight gaps fill the width, capped at 20 pixels per slot. At width 150 a
        // slot is (150 - 12) / 9 = 15.3; at width 250 it is 20 and the 192 pixel grid is centred.
        float slot = Math.min(20f, (width - spacing * 8f) / 9f);
        float gridWidth = slot * 9f + spacing * 8f;
        float gridX = x + (width - gridWidth) / 2f;
        float step = slot + spacing;
        // Cleared before any slot draws, so only a slot hovered in this frame can set the
        // description.
        inventoryStatus = null;
        float sectionY = gridY;

        if (snapshot != null && snapshot.hasHealth()) {
            sectionY = renderHealth(ctx, gridX, sectionY, gridWidth, reveal, theme, strong, small, snapshot);
        }

        ctx.drawText(strong, "EQUIPMENT", gridX, sectionY, textGray);
        // The slot spring index restarts at 0 every frame; drawing equipment (4), offhand (1),
        // inventory (27) and hotbar (9) in a fixed order keeps each of the 41 slots on the same
        // spring.
        slotHoverIndex = 0;
        float slotY = sectionY + strong.height() + 4f;
        /* Armour runs from slot 39 down to 36 left to right, then the offhand one slot further on. */
        for (int i = 0; i < 4; i++) {
            drawSlot(ctx, gridX + i * step, slotY, slot, capsule, theme, reveal, mouseX, mouseY,
                    snapshot == null ? ItemStack.EMPTY : snapshot.slot(39 - i), false);
        }
        // The offhand sits in column 5, leaving column 4 empty as a separator from the armour.
        drawSlot(ctx, gridX + 5 * step, slotY, slot, capsule, theme, reveal, mouseX, mouseY,
                snapshot == null ? ItemStack.EMPTY : snapshot.slot(40), false);

        float moduleY = slotY + slot + 8f;
        ctx.drawText(strong, "INVENTORY", gridX, moduleY, textGray);
        float moduleSlots = moduleY + strong.height() + 4f;
        for (int i = 9; i < 36; i++) {
            // Slots 9 to 35 fill three rows of nine: slot 20 is column 11, which draws at x column
            // 2 of row 1.
            int column = i - 9;
            drawSlot(ctx, gridX + (column % 9) * step,
                    moduleSlots + (column / 9) * step, slot, capsule, theme, reveal, mouseX, mouseY,
                    snapshot == null ? ItemStack.EMPTY : snapshot.slot(i), false);
        }

        // The hotbar sits below the three inventory rows with 6 extra pixels of space, and the
        // snapshot's selected index marks one slot with an accent border.
        float hotbarY = moduleSlots + 3 * step + 6f;
        for (int i = 0; i < 9; i++) {
            boolean selected = snapshot != null && snapshot.selected() == i;
            drawSlot(ctx, gridX + i * step, hotbarY, slot, capsule, theme, reveal, mouseX, mouseY,
                    snapshot == null ? ItemStack.EMPTY : snapshot.slot(i), selected);
        }

        float bottom = hotbarY + slot + 7f;
        // A hovered item's description takes precedence; the hint is shown only when nothing is
        // hovered and a ready snapshot exists.
        if (inventoryStatus != null) {
            ctx.drawText(small, inventoryStatus, gridX, bottom, text);
        } else if (state == InventoryShareService.ViewState.READY && snapshot != null) {
            ctx.drawText(small, "Hover a slot for details", gridX, bottom, textGray);
        }

        FontRenderer.flushBatch();
        ShapeRenderer.setMaskBypass(false);
        FontRenderer.setMaskBypass(false);

        /* The viewer fills the visible page, so its height is the view height. */
        return viewHeight;
    }

    /**
     * Draws the health bar with its exact figures right-aligned above it.
     * Returns the y of the next section.
     */
    private float renderHealth(RenderContext ctx, float x, float y, float width, float reveal, Theme theme,
                               SizedFont strong, SizedFont small,
                               InventoryShareService.Snapshot snapshot) {
        Color textGray = theme.getGrayLight().mulAlpha(reveal);
        ctx.drawText(strong, "HEALTH", x, y, textGray);

        // Exact numbers the bar cannot give, with absorption trailing.
        String health = HealthBar.format(snapshot.health());
        String maximum = " / " + HealthBar.format(snapshot.maxHealth());
        String absorption = snapshot.absorption() > 0f ? "  +" + HealthBar.format(snapshot.absorption()) : "";

        // Figures are laid out from the right edge leftward: absorption, then " / max", then the
        // current health, so they stay right-aligned whatever their width.
        float trailWidth = absorption.isEmpty() ? 0f : small.width(absorption);
        float maximumWidth = small.width(maximum);
        float healthWidth = small.width(health);
        float end = x + width;
        // Centres the small figures on the HEALTH label's line.
        float numbersY = y + (strong.height() - small.height()) / 2f;
        if (!absorption.isEmpty()) {
            ctx.drawText(small, absorption, end - trailWidth, numbersY, HealthBar.ABSORPTION.mulAlpha(reveal));
        }
        ctx.drawText(small, maximum, end - trailWidth - maximumWidth, numbersY, textGray);
        Color healthColor = HealthBar.healthColor(snapshot.health(), snapshot.maxHealth()).mulAlpha(reveal);
        ctx.drawText(small, health, end - trailWidth - maximumWidth - healthWidth, numbersY, healthColor);

        float barY = y + strong.height() + 3f;
        float height = 3.5f;
        HealthBar.draw(ctx, x, barY, width, height, snapshot.health(), snapshot.maxHealth(), snapshot.absorption(), theme, reveal);
        // The next section starts 8 pixels below the 3.5 pixel bar.
        return barY + height + 8f;
    }

    private void drawSlot(RenderContext ctx, float x, float y, float size, Color substrate, Theme theme,
                          float reveal, float mouseX, float mouseY, ItemStack stack,
                          boolean selected) {
        // Takes the next spring in draw order, so this call must happen exactly once per slot per
        // frame.
        boolean hovered = iconHovered(mouseX, mouseY, x, y, size, size);
        float hover = nextSlotHover(hovered);

        /* Slots tint toward the accent under the cursor, like the page's buttons. */
        HoverPlates.plateControl(ctx, x, y, size, size, HoverPlates.plateColor(theme), reveal, hover);
        boolean pressed = HoverPlates.push(ctx, x, y, size, size, hover, 0.05f);
        ctx.drawRoundedRect(x, y, size, size, RadiusFactory.all(RadiusRole.INNER),
                substrate.mix(theme.getColor(), SLOT_HOVER_TINT * hover));
        if (selected) {
            ShapeRenderer.drawRoundedBorder(ctx.pose(), x, y, size, size,
                    HudMetrics.borderHairline(), RadiusFactory.all(RadiusRole.INNER), theme.getColor().mulAlpha(reveal));
        }

        if (!stack.isEmpty()) {
            float iconSize = 16f;
            ctx.pushMatrix();
            // The 16 pixel item is centred in the slot, so on a 15 pixel slot it overhangs by half
            // a pixel on each side.
            ctx.pose().translate(x + (size - iconSize) / 2f, y + (size - iconSize) / 2f);
            ctx.item(stack, 0, 0);
            ctx.itemDecorations(Minecraft.getInstance().font, stack, 0, 0);
            ctx.popMatrix();

            // Only a filled, hovered slot sets the description; empty slots leave it null and the
            // hint shows instead.
            if (hovered) inventoryStatus = describeStack(stack);
        }
        HoverPlates.pop(ctx, pressed);
    }

    /**
     * Hover springs are indexed by draw order rather than owned per item:
     * {@link #slotHoverIndex} resets each frame and every slot takes the next one.
     */
    private final List<Spring> slotHoverSprings = new ArrayList<>();
    private int slotHoverIndex;

    private float nextSlotHover(boolean hovered) {
        // Grows the list only when a frame draws more slots than before; existing springs are
        // reused by position.
        while (slotHoverSprings.size() <= slotHoverIndex) {
            slotHoverSprings.add(HoverPlates.spring());
        }
        return slotHoverSprings.get(slotHoverIndex++).update(hovered ? ROW_HOVER_SETTLED : ROW_NO_HOVER_GROWTH);
    }

    private String describeStack(ItemStack stack) {
        // Count is appended only above 1, and durability as remaining over maximum: a maximum of
        // 250 with 10 damage gives "240/250".
        StringBuilder line = new StringBuilder(stack.getHoverName().getString());
        if (stack.getCount() > 1) {
            line.append(" x").append(stack.getCount());
        }
        if (stack.isDamageableItem()) {
            line.append("  ").append(stack.getMaxDamage() - stack.getDamageValue()).append('/').append(stack.getMaxDamage());
        }
        return line.toString();
    }

    /** A 2x2 grid icon. */
    private void drawInventoryIcon(RenderContext ctx, float x, float y, float size, Color color) {
        // Two cells of 0.4 and one gap of 0.2 add up to exactly the icon size.
        float cell = size * 0.4f;
        float gap = size * 0.2f;
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 2; col++) {
                ctx.drawRoundedRect(x + col * (cell + gap), y + row * (cell + gap),
                        cell, cell, RadiusFactory.uniform(size * 0.1f), color);
            }
        }
    }

    /**
     * A photo message renders as a fixed-size square bubble rather than
     * wrapped text. Clicking a received photo that has loaded and is not in
     * the gallery yet saves a copy to the local gallery.
     */
    private float renderPhotoBubble(RenderContext ctx, Theme theme, SocialService.ChatMessage message,
                                    String url, float x, float y, float width, float reveal,
                                    float mouseX, float mouseY) {
        SizedFont label = TextRenderer.font(TextRole.CAPTION);
        // A square of 92 pixels, or 70 percent of the width when narrower. With a 6 pixel caption
        // font the bubble is 92 + 9 + 8 = 109 pixels tall and 100 pixels wide.
        float size = Math.min(PHOTO_BUBBLE_SIZE, width * 0.7f);
        float bubbleHeight = size + (label.height() + PHOTO_BUBBLE_LABEL_GAP) + PHOTO_BUBBLE_PADDING * 2f;
        float bubbleWidth = size + PHOTO_BUBBLE_PADDING * 2f;
        float bubbleX = message.mine() ? x + width - bubbleWidth : x;
        ctx.drawRoundedRect(bubbleX, y, bubbleWidth, bubbleHeight, RadiusFactory.all(RadiusRole.ROW),
                message.mine()
                        ? theme.getColor().mulAlpha(reveal)
                        : theme.getForegroundColor().mulAlpha(reveal * PHOTO_BUBBLE_ALPHA));

        float imageX = bubbleX + PHOTO_BUBBLE_PADDING;
        float imageY = y + PHOTO_BUBBLE_PADDING;
        PhotoLibrary gallery = PhotoLibrary.getInstance();
        Identifier texture = gallery.texture(url);
        if (texture == null) {
            // Asks for the photo on every frame its texture is missing and shows a loading
            // placeholder meanwhile.
            PhotoNetwork.requestPhoto(url);
            ctx.drawRoundedRect(imageX, imageY, size, size, RadiusFactory.all(RadiusRole.CARD),
                    theme.getBackgroundColor().mulAlpha(reveal * PHOTO_BUBBLE_ALPHA));
            ctx.drawText(label, PHOTO_LOADING_LABEL,
                    imageX + (size - label.width(PHOTO_LOADING_LABEL)) / 2f,
                    imageY + (size - label.height()) / 2f, theme.getGrayLight().mulAlpha(reveal));
        } else {
            ShapeRenderer.drawRoundedTexture(ctx.pose(), texture, imageX, imageY, size, size,
                    RadiusFactory.all(RadiusRole.CARD), Color.WHITE.mulAlpha(reveal));
        }

        // A photo counts as saved when the gallery knows its url as an id; the label under it
        // switches to say so.
        boolean saved = gallery.byId(url) != null;
        ctx.drawText(label, saved ? PHOTO_SAVED_LABEL : PHOTO_SAVE_LABEL, imageX,
                imageY + size + PHOTO_BUBBLE_LABEL_GAP,
                (saved ? theme.getGrayLight() : theme.getWhite()).mulAlpha(reveal));

        // The save region is added only for a loaded photo not yet in the gallery, so a click
        // before loading or a second click does nothing.
        if (!saved && texture != null) {
            addRegion(bubbleX, y, bubbleWidth, bubbleHeight, REGION_SAVE_PHOTO, url);
        }
        return bubbleHeight;
    }

    private void savePhoto(String url) {
        // The friend's name goes along with the photo; a false result reports that the photo is
        // still loading, and true shows the saved message.
        boolean saved = PhotoLibrary.getInstance().saveReceived(url, chatWith);
        showResult(saved ? null : PHOTO_SAVE_FAILED, PHOTO_SAVED_RESULT);
    }

    /** Greedy word wrap, measured with the font the bubble draws with. */
    private List<String> wrapText(SizedFont font, String text, float maxWidth) {
        // Words are split on single spaces, so repeated spaces produce empty words that stay
        // inside a line. Empty text still yields one empty line, so a blank message draws a
        // one-line bubble.
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            String glued = line.length() == 0 ? word : line + " " + word;
            // A word that overflows starts a new line, unless the line is empty, in which case the
            // word is kept and handled by the split loop below.
            if (font.width(glued) > maxWidth && line.length() > 0) {
                lines.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(glued);
            }
            /* A single word wider than the bubble splits at character indices. */
            while (font.width(line.toString()) > maxWidth && line.length() > 1) {
                String written = line.toString();
                int cut = written.length();
                // Shortens the piece one character at a time until it fits, but never below one
                // character, so even a glyph wider than the bubble makes progress.
                while (cut > 1 && font.width(written.substring(0, cut)) > maxWidth) {
                    cut--;
                }
                lines.add(written.substring(0, cut));
                line = new StringBuilder(written.substring(cut));
            }
        }
        if (line.length() > 0 || lines.isEmpty()) lines.add(line.toString());
        return lines;
    }

    /** A speech bubble: rounded body with the tail dropped toward the left. */
    private void drawChatIcon(RenderContext ctx, float x, float y, float size, Color color) {
        float bodyHeight = size * 0.72f;
        // The body takes 72 percent of the height, and a small square tail overlaps its lower left
        // edge by 40 percent of the tail.
        ctx.drawRoundedRect(x, y, size, bodyHeight, RadiusFactory.uniform(size * 0.28f), color);
        float tail = size * 0.26f;
        ctx.drawRoundedRect(x + size * 0.16f, y + bodyHeight - tail * 0.4f, tail, tail,
                RadiusFactory.all(RadiusRole.HAIRLINE), color);
    }

    public boolean handleMouseClicked(double mouseX, double mouseY, MouseButton button) {
        // In the inventory viewer, clicks only act inside the view band plus 2 pixels, and no text
        // field is involved.
        if (inventoryWith != null) {
            if (mouseY < viewTop - 2f || mouseY > viewBottom + 2f) return false;
            return dispatchRegion(mouseX, mouseY);
        }

        TextField target = chatWith != null ? chatInput() : inputField();
        boolean chatTarget = chatWith != null;
        boolean boundsValid = chatTarget ? chatFieldBoundsValid : fieldBoundsValid;
        // A left click focuses the mode's text field when it lands inside the field's last drawn
        // bounds and unfocuses it anywhere else; other buttons leave focus unchanged but can still
        // run regions.
        if (button.getButtonIndex() == 0) {
            boolean hovered = boundsValid && MathUtil.isHovered(mouseX, mouseY,
                    chatTarget ? (double) chatFieldX : fieldX, chatTarget ? (double) chatFieldY : fieldY,
                    chatTarget ? (double) chatFieldWidth : fieldWidth,
                    chatTarget ? (double) chatFieldHeight : fieldHeight)
                    && mouseY >= viewTop - 2f && mouseY <= viewBottom + 2f;
            target.setSelected(hovered);
            if (hovered) {
                target.setSelectAll(false);
            }
        }

        // Outside the band, regions are skipped and the click counts as used only if the field is
        // focused.
        if (mouseY < viewTop - 2f || mouseY > viewBottom + 2f) return target.isSelected();
        if (dispatchRegion(mouseX, mouseY)) return true;
        return target.isSelected();
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (inventoryWith != null) {
            // Key code 256 closes the inventory viewer; every other key is passed on as unhandled.
            if (keyCode == 256) {
                closeInventory();
                return true;
            }
            return false;
        }
        if (chatWith != null) {
            // Key code 256 first takes focus from the chat input, and a second press closes the
            // conversation.
            if (keyCode == 256) {
                if (chatInput().isSelected()) {
                    chatInput().setSelected(false);
                } else {
                    closeChat();
                }
                return true;
            }
            if (!chatInput().isSelected()) return false;
            // Key codes 257 and 335 send the message; other keys go to the chat input only while
            // it has focus.
            if (keyCode == 257 || keyCode == 335) {
                sendChat();
                return true;
            }
            return chatInput().keyPressed(keyCode, scanCode, modifiers);
        }
        // On the list page keys reach the add field only while it has focus; 257 and 335 submit,
        // 256 drops focus.
        if (!inputField().isSelected()) return false;
        if (keyCode == 257 || keyCode == 335) {
            submit();
            return true;
        }
        if (keyCode == 256) {
            inputField().setSelected(false);
            return true;
        }
        return inputField().keyPressed(keyCode, scanCode, modifiers);
    }

    public boolean charTyped(char chr, int modifiers) {
        // Typed characters are ignored in the inventory viewer and go to whichever field the
        // current mode owns, only while it has focus.
        if (inventoryWith != null) return false;
        if (chatWith != null) {
            if (!chatInput().isSelected()) return false;
            return chatInput().charTyped(chr, modifiers);
        }
        if (!inputField().isSelected()) return false;
        return inputField().charTyped(chr, modifiers);
    }

    public void onClosed() {
        // Drops focus from both fields, leaves the chat mode and closes any inventory, so the page
        // opens on the friends list next time.
        inputField().setSelected(false);
        chatInput().setSelected(false);
        chatWith = null;
        closeInventory();
    }
}
