/*
 * Draws player nametags in one of two ways: it either replaces them with a panel drawn on the
 * overlay, or it adds text to the vanilla name components. In Custom mode, onRender sorts nearby
 * players from far to near and drops those out of range, blocked by blocks or not projectable. It
 * then scales the screen space around each tag and calls drawTag, which lays out one row plus a
 * health bar and then calls drawAddOffer. In Vanilla mode, the static hooks withTier and
 * belowNameLine build components through INSTANCE and cache them per UUID. A shift right-click
 * sets the shared offer state through handleAddClick, and drawAddOffer reads that state and
 * expires it each frame.
 */
package evo.systems.base.modules.impl.render;

import com.evo.eventapi.EventTarget;
import com.mojang.blaze3d.platform.InputConstants;

import evo.Evolution;
import evo.render.CornerRadii;
import evo.render.EvoGraphics;
import evo.render.RadiusFactory;
import evo.render.anim.Spring;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.events.impl.input.MouseButtonEvent;
import evo.systems.base.events.impl.other.RenderOverlayEvent;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.hud.HudMetrics;
import evo.systems.base.modules.impl.misc.TotemCounterModule;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.ColorSetting;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.Theme;
import evo.systems.cosmetic.CosmeticSyncService;
import evo.systems.cosmetic.NameTagCatalog;
import evo.systems.social.SocialService;
import evo.systems.tier.TierService;
import evo.util.GameUtil;
import evo.util.color.Color;
import evo.util.math.ProjectionUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

@ModuleInfo(
        name = "NameTags",
        category = Category.RENDER,
        description = "Custom styled player nametags"
)
public final class NameTagsModule extends evo.systems.base.modules.Module {

    /**
     * Default endpoints for the colour settings: the two health colours are blended by
     * healthColor, and the three ping colours are picked by band in pingColor.
     */
    private static final Color DEFAULT_HEALTH_LOW = new Color(235, 80, 80);
    private static final Color DEFAULT_HEALTH_FULL = new Color(95, 220, 120);
    private static final Color DEFAULT_PING_FAST = new Color(95, 220, 120);
    private static final Color DEFAULT_PING_MEDIUM = new Color(245, 200, 90);
    private static final Color DEFAULT_PING_SLOW = new Color(235, 80, 80);

    /**
     * The single instance, with a private constructor; the static hooks read every setting through
     * it.
     */
    public static final NameTagsModule INSTANCE = new NameTagsModule();
    private static final Identifier EVO_ICON = Evolution.id("icons/logo.png");
    /**
     * Pixel size of the logo inside its 256-pixel texture; ICON_ASPECT makes a 7-unit-high logo
     * about 7 × 189 / 228 ≈ 5.8 units wide.
     */
    private static final float ICON_CONTENT_W = 189.0f;
    private static final float ICON_CONTENT_H = 228.0f;
    private static final float ICON_TEX = 256.0f;
    private static final float ICON_ASPECT = ICON_CONTENT_W / ICON_CONTENT_H;
    /**
     * Inclusive upper bounds used by pingColor: 80 ms or less is fast, 81 to 180 ms is medium, and
     * 181 ms or more is slow.
     */
    private static final int PING_FAST_MS = 80;
    private static final int PING_MEDIUM_MS = 180;
    /**
     * Switches between the overlay panel (onRender, onMouse and the Custom-only settings) and
     * decorating vanilla components (withTier, belowNameLine). Both constants are compile-time
     * strings, so using them above their declarations is legal.
     */
    private final ModeSetting style = (ModeSetting) new ModeSetting("Style", STYLE_CUSTOM, STYLE_VANILLA)
            .describe(STYLE_CUSTOM, "Replace nametags with the Evolution rendered tag")
            .describe(
                    STYLE_VANILLA,
                    "Keep the vanilla nametag and extend it with extra info"
            )
            .description("Whether to draw custom nametags or decorate the vanilla ones");

    /**
     * Checks only the mode and not whether the module is enabled; it also serves as the visibility
     * condition for settings that only the panel uses.
     */
    public boolean isCustomStyle() {
        return style.is(STYLE_CUSTOM);
    }

    /**
     * The static hooks rely on this to return the component unchanged while the module is off or
     * in Custom mode.
     */
    public boolean decoratesVanilla() {
        return isEnabled() && style.is(STYLE_VANILLA);
    }

    /**
     * When enabled, adds an 11-unit face to the panel row; otherwise headSize is 0 and no space is
     * reserved for it.
     */
    private final BooleanSetting head =
            (BooleanSetting) new BooleanSetting("Player Head", true, this::isCustomStyle)
                    .description("Render the player's 2D face on their nametag");

    /**
     * Used by both modes: a bar under the panel in Custom mode, and a number plus icon in
     * belowNameLine in Vanilla mode.
     */
    private final BooleanSetting healthBar =
            (BooleanSetting) new BooleanSetting("Health", true)
                    .description("Display the player's health on the nametag");
    /**
     * The colour settings are shown only while healthBar is on; healthColor blends from this
     * colour at 0 to healthFullColor at full health.
     */
    private final ColorSetting healthLowColor =
            (ColorSetting) new ColorSetting("Health Low", DEFAULT_HEALTH_LOW, (Supplier<Boolean>) healthBar::isEnabled)
                    .description("Health color at zero hearts");
    private final ColorSetting healthFullColor =
            (ColorSetting) new ColorSetting("Health Full", DEFAULT_HEALTH_FULL, (Supplier<Boolean>) healthBar::isEnabled)
                    .description("Health color at full hearts");

    private final BooleanSetting ping =
            (BooleanSetting) new BooleanSetting("Ping", true)
                    .description("Display the player's ping in ms");
    /**
     * Picked by pingColor using the PING_FAST_MS and PING_MEDIUM_MS bounds; the colours are hidden
     * while ping is off.
     */
    private final ColorSetting pingFastColor =
            (ColorSetting) new ColorSetting("Ping Fast", DEFAULT_PING_FAST, (Supplier<Boolean>) ping::isEnabled)
                    .description("Ping color up to " + PING_FAST_MS + "ms");
    private final ColorSetting pingMediumColor =
            (ColorSetting) new ColorSetting("Ping Medium", DEFAULT_PING_MEDIUM, (Supplier<Boolean>) ping::isEnabled)
                    .description("Ping color up to " + PING_MEDIUM_MS + "ms");
    private final ColorSetting pingSlowColor =
            (ColorSetting) new ColorSetting("Ping Slow", DEFAULT_PING_SLOW, (Supplier<Boolean>) ping::isEnabled)
                    .description("Ping color above " + PING_MEDIUM_MS + "ms");

    private final BooleanSetting heldItem =
            (BooleanSetting) new BooleanSetting("Held Item", true, this::isCustomStyle)
                    .description("Display the item the player is currently holding");

    /**
     * Gates tierBadge, so when this is off both modes show no tier.
     */
    private final BooleanSetting tier =
            (BooleanSetting) new BooleanSetting("Tier", true)
                    .description("Display the player's mctiers.com combat tier");

    /**
     * Holds a label from TierService.modeLabels(); tierBadge turns it back into an id with
     * modeIdOf before looking up the tier.
     */
    private final ModeSetting tierMode =
            (ModeSetting) new ModeSetting("Tier Mode", tier::isEnabled, TierService.modeLabels())
                    .describe("Highest", "Always show the player's best tier across every kit")
                    .description("Which tierlist the displayed tier is taken from");

    private final BooleanSetting tierFallback =
            (BooleanSetting) new BooleanSetting("Tier Fallback", true, tier::isEnabled)
                    .description("Fall back to the player's best tier when they are unranked in the selected kit");

    /**
     * Multiplied with the distance factor in onRender, so 2.0 doubles every tag at any distance.
     */
    private final NumberSetting scale =
            (NumberSetting) new NumberSetting("Scale", 1.0f, 0.5f, 2.0f, 0.05f, this::isCustomStyle)
                    .description("Size multiplier for the nametags");

    /**
     * Range in blocks used both for drawing tags and by pickAimedPlayer; it also sets where the
     * 8-block fade in onRender starts.
     */
    private final NumberSetting distance =
            (NumberSetting) new NumberSetting("Distance", 64f, 16f, 128f, 4f, this::isCustomStyle)
                    .description("Maximum distance to render nametags");

    /**
     * Reused output of ProjectionUtil.projectToGui so no vector is allocated per player; its value
     * only holds right after a successful projection.
     */
    private final Vector3f screen = new Vector3f();

    private NameTagsModule() {
    }

    /**
     * Empties both component caches so that enabling again rebuilds every line from the current
     * settings.
     */
    @Override
    public void onDisable() {
        super.onDisable();
        EXTRA_CACHE.clear();
        TIER_CACHE.clear();
    }

    /**
     * Returns null whenever no tier should be shown, and every caller checks for null. The
     * fallback flag lets the lookup use the player's best tier when they are unranked in the
     * chosen kit.
     */
    private TierService.Badge tierBadge(UUID uuid) {
        if (!tier.isEnabled()) {
            return null;
        }
        return TierService.badgeOf(
                TierService.lookup(uuid, TierService.modeIdOf(tierMode.get()), tierFallback.isEnabled())
        );
    }

    /**
     * Puts the tier label and a grey separator in front of the vanilla name. The result is reused
     * while the label is unchanged and the incoming component is the same object or equal to it;
     * the identity test is a cheap shortcut before equals.
     */
    public static Component withTier(Avatar avatar, Component component) {
        NameTagsModule module = INSTANCE;
        if (component == null || !module.decoratesVanilla()) {
            return component;
        }

        UUID uuid = avatar.getUUID();
        TierService.Badge badge = module.tierBadge(uuid);
        if (badge == null) {
            return component;
        }

        TierName cached = TIER_CACHE.get(uuid);
        if (cached != null
                && cached.label().equals(badge.label())
                && (cached.source() == component || cached.source().equals(component))) {
            return cached.component();
        }

        MutableComponent built = Component.empty()
                .append(Component.literal(badge.label()).withColor(badge.rgb()))
                .append(Component.literal(TIER_SEPARATOR).withColor(TIER_SEPARATOR_COLOR))
                .append(component);
        // Crude bound on the cache: once it holds more than 256 entries it is emptied and then
        // refilled, so it never holds more than 257.
        if (TIER_CACHE.size() > EXTRA_CACHE_LIMIT) {
            TIER_CACHE.clear();
        }
        TIER_CACHE.put(uuid, new TierName(badge.label(), component, built));
        return built;
    }

    /**
     * Builds the extra line under the vanilla name. flags is a bitmask (1 for health, 2 for ping,
     * 3 for both); when it is 0 the component passes through unchanged.
     */
    public static Component belowNameLine(Avatar avatar, Component component) {
        NameTagsModule module = INSTANCE;
        if (!module.decoratesVanilla()) {
            return component;
        }

        int flags = (module.healthBar.isEnabled() ? FLAG_HEALTH : 0)
                | (module.ping.isEnabled() ? FLAG_PING : 0);
        if (flags == 0) {
            return component;
        }

        // Health is stored in tenths so it can act as an integer cache key. For example, 13.47
        // becomes round(134.7) = 135, and healthHearts below is 13.5, so the line is rebuilt only
        // when health moves by 0.1 or more.
        int health = (flags & FLAG_HEALTH) == 0
                ? 0
                : Math.round(GameUtil.getHealth(avatar) * HEALTH_PRECISION);
        int latency = (flags & FLAG_PING) == 0
                ? 0
                : latencyOf(avatar.getUUID());

        // Dividing by at least 1 keeps a zero max health from dividing by zero; healthColor clamps
        // the fraction afterwards.
        float healthHearts = health / HEALTH_PRECISION;
        // The mask drops the alpha byte so withColor gets a plain 24-bit RGB value.
        int healthRgb = (flags & FLAG_HEALTH) == 0
                ? 0
                : module.healthColor(healthHearts / Math.max(1f, avatar.getMaxHealth())).getRGB() & RGB_MASK;
        int pingRgb = (flags & FLAG_PING) == 0
                ? 0
                : module.pingColor(latency).getRGB() & RGB_MASK;

        // A hit needs every input to match, including the colours, so changing a colour setting
        // rebuilds the line on the next call.
        UUID uuid = avatar.getUUID();
        ExtraLine cached = EXTRA_CACHE.get(uuid);
        if (cached != null
                && cached.flags() == flags
                && cached.healthPoints() == health
                && cached.latency() == latency
                && cached.healthColor() == healthRgb
                && cached.pingColor() == pingRgb) {
            return cached.component();
        }

        // Layout: health number, HEART_GAP pad, HEART_GLYPH in ICON_FONT, another pad when ping
        // follows, then the latency with "ms".
        MutableComponent healthText = null;
        MutableComponent healthIcon = null;
        if ((flags & FLAG_HEALTH) != 0) {
            healthText = Component.literal(GameUtil.getHealthString(healthHearts)).withColor(healthRgb);
            healthIcon = Component.literal(HEART_GLYPH).setStyle(Style.EMPTY.withFont(ICON_FONT).withColor(healthRgb));
        }
        MutableComponent pingText = (flags & FLAG_PING) == 0
                ? null
                : Component.literal(latency + PING_UNIT).withColor(pingRgb);

        MutableComponent built = Component.empty();
        if (healthText != null) {
            built.append(healthText).append(pad(HEART_GAP)).append(healthIcon);
        }
        if (pingText != null) {
            if (healthText != null) {
                built.append(pad(HEART_GAP));
            }
            built.append(pingText);
        }
        if (EXTRA_CACHE.size() > EXTRA_CACHE_LIMIT) {
            EXTRA_CACHE.clear();
        }
        EXTRA_CACHE.put(uuid, new ExtraLine(flags, health, latency, healthRgb, pingRgb, built));
        return built;
    }

    /**
     * Spacing made of PAD_GLYPH characters in ICON_FONT; negative counts are clamped to 0 because
     * String.repeat throws on them.
     */
    private static Component pad(int units) {
        return Component.literal(PAD_GLYPH.repeat(Math.max(0, units)))
                .setStyle(Style.EMPTY.withFont(ICON_FONT));
    }

    /**
     * Returns 0 when there is no connection or no tab-list entry for the UUID, and clamps negative
     * latencies to 0.
     */
    private static int latencyOf(UUID uuid) {
        if (mc.getConnection() == null) {
            return 0;
        }
        PlayerInfo info = mc.getConnection().getPlayerInfo(uuid);
        return info == null ? 0 : Math.max(0, info.getLatency());
    }

    private int latency(AbstractClientPlayer player) {
        return ping.isEnabled() ? latencyOf(player.getUUID()) : 0;
    }

    /**
     * Example: 80 ms gives the fast colour, 150 ms the medium colour and 200 ms the slow colour.
     */
    private Color pingColor(int ms) {
        if (ms <= PING_FAST_MS) {
            return pingFastColor.getColor();
        }
        if (ms <= PING_MEDIUM_MS) {
            return pingMediumColor.getColor();
        }
        return pingSlowColor.getColor();
    }

    /**
     * A linear blend where the fraction is clamped first, so 0.5 gives the midpoint and values
     * above full health stay at the full colour.
     */
    private Color healthColor(float fraction) {
        return Color.lerp(
                healthLowColor.getColor(),
                healthFullColor.getColor(),
                Mth.clamp(fraction, 0f, 1f)
        );
    }

    /**
     * A shown offer lasts 4 s, a sent or failed result stays for 1.8 s, and the second click must
     * come within 500 ms of the first to send.
     */
    private static final long OFFER_TIMEOUT_MS = 4_000;
    private static final long RESULT_TIMEOUT_MS = 1_800;
    private static final long DOUBLE_CLICK_MS = 500;
    /**
     * Phases of the friend-request badge: none, shown (a plus sign), sent (success tint) and
     * failed (failure tint).
     */
    private static final int OFFER_NONE = 0;
    private static final int OFFER_SHOWN = 1;
    private static final int OFFER_SENT = 2;
    private static final int OFFER_FAILED = 3;

    /**
     * Offer state written by handleAddClick and the request callback, and read and expired by
     * drawAddOffer. Only one player can hold an offer at a time.
     */
    private UUID offerUuid;
    private String offerNick;
    private long offerAt;
    private int offerPhase = OFFER_NONE;
    /**
     * Spring between 0 and 1 that drives the badge's scale, slide, rotation and fade.
     */
    private final Spring offerAnim = Spring.layout(MotionRole.MEDIUM, 0f);

    /**
     * Codepoints drawn with ICON_FONT by belowNameLine and pad.
     */
    private static final String HEART_GLYPH = "\uE000";
    private static final String PAD_GLYPH = "\uE001";
    private static final String PING_UNIT = "ms";
    private static final String TIER_SEPARATOR = " | ";
    private static final int TIER_SEPARATOR_COLOR = 0xAAAAAA;
    /**
     * Number of PAD_GLYPH characters between the health, icon and ping parts.
     */
    private static final int HEART_GAP = 5;
    private static final int RGB_MASK = 0x00FF_FFFF;
    private static final float HEALTH_PRECISION = 10f;
    private static final int FLAG_HEALTH = 1;
    private static final int FLAG_PING = 2;
    /**
     * Size limit shared by EXTRA_CACHE and TIER_CACHE.
     */
    private static final int EXTRA_CACHE_LIMIT = 256;
    private static final String STYLE_CUSTOM = "Custom";
    private static final String STYLE_VANILLA = "Vanilla";

    private static final FontDescription.Resource ICON_FONT =
            new FontDescription.Resource(Evolution.id("nametag_icons"));

    /**
     * Cache entry for belowNameLine: all the inputs that were compared, plus the component built
     * from them.
     */
    private record ExtraLine(
            int flags, int healthPoints, int latency,
            int healthColor, int pingColor, Component component
    ) {
    }

    private static final Map<UUID, ExtraLine> EXTRA_CACHE = new ConcurrentHashMap<>();

    /**
     * Cache entry for withTier: the badge label and the source component used as the key, plus the
     * prefixed result.
     */
    private record TierName(String label, Component source, Component component) {
    }

    private static final Map<UUID, TierName> TIER_CACHE = new ConcurrentHashMap<>();

    /**
     * Acts only on a right-button press in Custom mode, in a world, with no screen open and a
     * shift key held.
     */
    @EventTarget
    public void onMouse(MouseButtonEvent event) {
        if (event.getAction() != GLFW.GLFW_PRESS) return;
        if (event.getButton() != GLFW.GLFW_MOUSE_BUTTON_RIGHT) return;
        if (!isCustomStyle()) return;
        if (mc.gui.screen() != null || mc.level == null || mc.player == null) return;

        if (!isShiftHeld()) return;
        handleAddClick();
    }

    /**
     * First click on a player shows the offer; a second click on the same player within 500 ms
     * sends it. Clicking with no player aimed at dismisses only a shown offer, while sent or
     * failed results are left to time out.
     */
    public void handleAddClick() {
        AbstractClientPlayer player = pickAimedPlayer();
        long now = System.currentTimeMillis();

        if (player == null) {
            if (offerPhase == OFFER_SHOWN) {
                offerPhase = OFFER_NONE;
            }
            return;
        }

        // A second click on the same player while the offer is shown sends the request
        if (offerPhase == OFFER_SHOWN
                && player.getUUID().equals(offerUuid)
                && now - offerAt < DOUBLE_CLICK_MS) {
            // The nickname is captured so the callback can ignore a reply that arrives after an
            // offer for another player has replaced this one.
            String target = offerNick;
            offerPhase = OFFER_SENT;
            offerAt = now;
            pulseOffer();
            // A null status counts as success and anything else as failure. The timer restarts and
            // the badge pulses only when the phase actually changes.
            SocialService.request(target, status -> {
                if (!target.equals(offerNick)) return;
                int next = status == null ? OFFER_SENT : OFFER_FAILED;
                if (next != offerPhase) {
                    offerPhase = next;
                    offerAt = System.currentTimeMillis();
                    pulseOffer();
                }
            });
            return;
        }

        // Reached on a first click, a click on a different player, or a repeat that comes too
        // late. For example, two clicks 600 ms apart both land here and only restart the 4 s
        // offer.
        offerUuid = player.getUUID();
        offerNick = player.getName().getString();
        offerAt = now;
        offerPhase = OFFER_SHOWN;
    }

    private boolean isShiftHeld() {
        return InputConstants.isKeyDown(mc.getWindow(), GLFW.GLFW_KEY_LEFT_SHIFT)
                || InputConstants.isKeyDown(mc.getWindow(), GLFW.GLFW_KEY_RIGHT_SHIFT);
    }

    /**
     * Prefers the entity under the crosshair. Otherwise it picks the player whose point at 80% of
     * their height lies closest to the look direction, within 0.14 radians, skipping self,
     * spectators and anyone beyond the range setting. Unlike onRender, it does not check whether
     * blocks are in the way.
     */
    private AbstractClientPlayer pickAimedPlayer() {
        if (mc.hitResult instanceof EntityHitResult hit
                && hit.getEntity() instanceof AbstractClientPlayer player
                && player != mc.player) {
            return player;
        }

        Vec3 eye = mc.getEntityRenderDispatcher().camera.position();
        Vec3 look = mc.player.getViewVector(1f);

        AbstractClientPlayer best = null;
        double bestAngle = 0.14;

        for (AbstractClientPlayer candidate : mc.level.players()) {
            if (candidate == mc.player || candidate.isSpectator()) continue;
            if (mc.player.distanceTo(candidate) > distance.getCurrent()) continue;

            Vec3 toPlayer = candidate.getPosition(1f)
                    .add(0, candidate.getBbHeight() * 0.8, 0)
                    .subtract(eye);
            // Skips players almost at the camera, whose zero-length vector cannot be normalized.
            if (toPlayer.lengthSqr() < 0.01) continue;

            // Clamping guards acos against dot products just past ±1 from rounding, which would
            // give NaN.
            double angle = Math.acos(Mth.clamp(look.dot(toPlayer.normalize()), -1.0, 1.0));
            if (angle < bestAngle) {
                bestAngle = angle;
                best = candidate;
            }
        }

        return best;
    }

    /**
     * Tags are still drawn while chat is open, so aiming and clicking keep working with the chat
     * screen up.
     */
    @EventTarget
    public void onRender(RenderOverlayEvent event) {
        if (!isCustomStyle()) return;
        if (mc.level == null || mc.player == null) return;
        if (mc.gui.screen() != null && !(mc.gui.screen() instanceof ChatScreen)) return;

        EvoGraphics g = event.getContext();
        Theme theme = Evolution.getInstance().getThemeManager().getCurrentTheme();

        List<AbstractClientPlayer> targets = new ArrayList<>(mc.level.players());
        // Sorted from farthest to nearest so nearer tags are drawn last and cover farther ones.
        targets.sort(Comparator.comparingDouble(p -> -mc.player.distanceToSqr(p)));

        for (AbstractClientPlayer player : targets) {
            if (player == mc.player || player.isSpectator() || player.isInvisibleTo(mc.player)) continue;

            float playerDistance = mc.player.distanceTo(player);
            float max = distance.getCurrent();
            if (playerDistance > max) continue;
            if (isOccluded(player)) continue;

            // The anchor is 0.25 blocks above the bounding box top; players whose anchor cannot be
            // projected to the GUI are skipped.
            Vec3 world = player.getPosition(event.getTickDelta())
                    .add(0, player.getBbHeight() + 0.25, 0);
            if (!ProjectionUtil.projectToGui(world, screen)) continue;

            // Fades out over the last 8 blocks of range. With a 64-block range, a player at 60
            // blocks gets alpha 0.5, and anyone within 56 blocks gets 1.
            float alpha = Mth.clamp((max - playerDistance) / 8f, 0f, 1f);
            // Equals 1 up to 9 blocks and shrinks linearly to 0.6 at 45 blocks and beyond. For
            // example, 27 blocks gives 1.1 − 0.3 = 0.8.
            float distScale = Mth.clamp(1.1f - playerDistance / 90f, 0.6f, 1f);
            float s = distScale * scale.getCurrent();
            // The push and pop keep each tag's translate and scale from carrying over to the next
            // player.
            g.pushMatrix();
            g.pose().translate(screen.x, screen.y);
            g.pose().scale(s, s);
            drawTag(g, theme, player, alpha);
            g.popMatrix();
        }
    }

    /**
     * Drawn around the projected origin: the panel is centred horizontally and its bottom edge
     * sits on the origin, so it floats above the anchor. The width is summed first, then items are
     * drawn left to right in the same order and with the same gaps: logo, head, tier, name, pops,
     * ping and item, with the health bar below.
     */
    private void drawTag(EvoGraphics g, Theme theme, AbstractClientPlayer player, float alpha) {
        SizedFont font = Fonts.SEMIBOLD.getFont(7f);
        SizedFont smallFont = Fonts.MEDIUM.getFont(5.5f);

        String name = player.getName().getString();
        // Uses the pop count from TotemCounterModule, and only when that module is on and the
        // count is above 0.
        String pops = "";
        if (TotemCounterModule.INSTANCE.isEnabled()) {
            int count = TotemCounterModule.INSTANCE.getPops(player.getGameProfile().name());
            if (count > 0) {
                pops = " -" + count;
            }
        }
        boolean evo = CosmeticSyncService.isEvoUser(player.getUUID());
        int latency = latency(player);
        ItemStack held = heldItem.isEnabled() ? player.getMainHandItem() : ItemStack.EMPTY;

        TierService.Badge badge = tierBadge(player.getUUID());

        float padX = 4f;
        float padY = 2.5f;
        float gap = 2.5f;
        float headSize = head.isEnabled() ? 11f : 0f;
        // The logo is shown only for players CosmeticSyncService reports; its width follows from
        // ICON_ASPECT.
        float iconH = evo ? 7f : 0f;
        float iconW = iconH * ICON_ASPECT;
        float itemSize = held.isEmpty() ? 0f : 10f;
        String pingText = ping.isEnabled() ? latency + "ms" : "";
        float pingW = pingText.isEmpty() ? 0f : smallFont.width(pingText);

        float healthH = healthBar.isEnabled() ? 1.5f : 0f;
        float healthGap = healthBar.isEnabled() ? 2.5f : 0f;

        // Example row: a 30-unit name, the head, no logo or tier, and a 10-unit ping give 30 + (11
        // + 2.5) + (4.5 + 10) = 58, so w = 66.
        float tierW = badge == null ? 0f : font.width(badge.label());
        float rowH = Math.max(headSize, font.height());
        float rowW = font.width(name);
        if (!pops.isEmpty()) {
            rowW += font.width(pops);
        }
        if (tierW > 0f) {
            rowW += tierW + gap;
        }
        if (headSize > 0f) {
            rowW += headSize + gap;
        }
        if (iconH > 0f) {
            rowW += iconW + gap;
        }
        if (pingW > 0f) {
            // Ping gets 1.8 times the gap (4.5 units); the drawing code below must use the same
            // factor.
            rowW += gap * 1.8f + pingW;
        }
        if (itemSize > 0f) {
            rowW += gap + itemSize;
        }

        float w = rowW + padX * 2f;
        // Height is the row plus vertical padding, plus 4 more units when the health bar is on.
        float h = rowH + padY * 2f + healthGap + healthH;

        float left = -w / 2f;
        float top = -h;

        CornerRadii radius = RadiusFactory.all(RadiusRole.CONTROL);
        // The shadow rect extends 0.5 units past each edge, and its opacity scales with the
        // distance fade.
        ShapeRenderer.drawShadow(g.pose(), left - 0.5f, top - 0.5f, w + 1f, h + 1f, 4f, radius,
                theme.getColor().mulAlpha(0.12f * alpha));
        g.drawRoundedRect(left, top, w, h, radius, theme.getForegroundColor().mulAlpha(alpha));
        ShapeRenderer.drawRoundedBorder(g.pose(), left, top, w, h, HudMetrics.borderHairline(), radius,
                theme.getForegroundStroke().mulAlpha(alpha));

        float cursor = left + padX;
        float rowY = top + padY;

        if (iconH > 0f) {
            // The logo only fills part of its texture, so the drawn box is scaled up to the full texture size
            float box = iconH * ICON_TEX / ICON_CONTENT_H;
            float bx = cursor + iconW / 2f - box / 2f;
            float cy = rowY + rowH / 2f - box / 2f;
            ShapeRenderer.drawRoundedTexture(
                    g.pose(), EVO_ICON, bx, cy, box, box,
                    RadiusFactory.all(RadiusRole.HAIRLINE), Color.WHITE.mulAlpha(alpha)
            );
            cursor += iconW + gap;
        }
        if (headSize > 0f) {
            ShapeRenderer.drawPlayerHeadWithRoundedShader(
                    g.pose(), player.getSkin().body().texturePath(),
                    cursor, rowY + (rowH - headSize) / 2f, headSize,
                    RadiusFactory.all(RadiusRole.CHIP), Color.WHITE.mulAlpha(alpha)
            );
            cursor += headSize + gap;
        }

        // Centres the text vertically in a row that may be heightened by the 11-unit head.
        float textY = rowY + (rowH - font.height()) / 2f;

        if (tierW > 0f) {
            g.drawText(font, badge.label(), cursor, textY, badge.color().mulAlpha(alpha));
            cursor += tierW + gap;
        }

        // A name style from NameTagCatalog replaces the theme's white colour when one exists for
        // the scoreboard name.
        NameTagCatalog.NameTag tag = NameTagCatalog.styleFor(player.getScoreboardName());
        if (tag == null) {
            g.drawText(font, name, cursor, textY, theme.getWhite().mulAlpha(alpha));
        } else {
            g.drawText(font, name, cursor, textY, NameTagCatalog.colorizer(tag, alpha));
        }
        cursor += font.width(name);
        if (!pops.isEmpty()) {
            g.drawText(font, pops, cursor, rowY + (rowH - font.height()) / 2f,
                    new Color(255, 255, 85).mulAlpha(alpha));
            cursor += font.width(pops);
        }

        if (pingW > 0f) {
            float pingX = cursor + gap * 1.8f;
            float pingY = rowY + (rowH - smallFont.height()) / 2f;
            g.drawText(smallFont, pingText, pingX, pingY, pingColor(latency).mulAlpha(alpha));
            cursor = pingX + pingW;
        }

        if (itemSize > 0f) {
            float ix = cursor + gap;
            float iy = rowY + (rowH - itemSize) / 2f;
            // Items render at a native size of 16, so scaling by 10 / 16 = 0.625 fits the 10-unit
            // slot.
            float scale = itemSize / 16f;
            g.pushMatrix();
            g.pose().translate(ix, iy);
            g.pose().scale(scale, scale);
            g.item(held, 0, 0);
            g.popMatrix();
        }

        // The bar spans the inner width. A darker background is drawn first, then the fill. The
        // fill is skipped below 0.5 units and is never narrower than its height, so its pill ends
        // stay round; for example, 58 units at 25% gives 14.5.
        if (healthH > 0f) {
            float fraction = Mth.clamp(GameUtil.getHealth(player) / Math.max(1f, player.getMaxHealth()), 0f, 1f);
            float innerX = left + padX;
            float innerY = top + h - padY - healthH;
            float innerW = w - padX * 2f;
            CornerRadii healthRadius = RadiusFactory.pill(healthH);

            g.drawRoundedRect(innerX, innerY, innerW, healthH, healthRadius,
                    theme.getForegroundColor().darker(0.25f).mulAlpha(alpha));
            float filled = innerW * fraction;
            if (filled > 0.5f) {
                g.drawRoundedRect(innerX, innerY, Math.max(filled, healthH), healthH, healthRadius,
                        healthColor(fraction).mulAlpha(alpha));
            }
        }

        // Called for every tag; drawAddOffer decides on its own whether this player's badge
        // appears.
        drawAddOffer(g, theme, player, alpha, left, w, top, h);
    }

    /**
     * Drops the spring to at most 0.65 without changing its target, so it springs back up and the
     * badge visibly pulses.
     */
    private void pulseOffer() {
        offerAnim.jumpTo(Math.min(offerAnim.value(), 0.65f));
    }

    /**
     * Timeouts are enforced here, so an offer only expires while that player's tag is being drawn.
     */
    private void drawAddOffer(
            EvoGraphics g, Theme theme, AbstractClientPlayer player,
            float alpha, float left, float w, float top, float h
    ) {
        boolean forHim = offerUuid != null && offerUuid.equals(player.getUUID());
        if (forHim && offerPhase != OFFER_NONE) {
            long limit = offerPhase == OFFER_SHOWN ? OFFER_TIMEOUT_MS : RESULT_TIMEOUT_MS;
            if (System.currentTimeMillis() - offerAt > limit) {
                offerPhase = OFFER_NONE;
            }
        }
        if (!forHim) return;
        boolean show = offerPhase != OFFER_NONE;

        // The spring is only retargeted when the target changes; opening uses the slower
        // DELIBERATE motion and closing uses FAST.
        float target = show ? 1f : 0f;
        if (offerAnim.target() != target) {
            offerAnim.setRole(show ? MotionRole.DELIBERATE : MotionRole.FAST);
            offerAnim.animateTo(target);
        }
        // scale is only kept from going below 0, so spring overshoot still enlarges the badge,
        // while reveal is clamped to 0–1 for sliding and fading.
        float scale = Math.max(0f, offerAnim.update());
        float reveal = Mth.clamp(scale, 0f, 1f);
        if (reveal < 0.02f) return;

        float size = 11f;
        float gapX = 4f;
        // Slides out from behind the panel: at reveal 1 the centre sits 4 + 5.5 units past the
        // right edge, and at 0 it is 15 units further left.
        float x = left + w + gapX + size / 2f - (1f - reveal) * (size + gapX);
        float y = top + h / 2f;

        g.pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        // Rotates from 90 degrees at scale 0 to none at full scale; the translate pair makes the
        // rotation turn around the badge centre.
        g.pose().rotate((float) Math.toRadians(90f * (1f - Math.min(scale, 1f))));
        g.pose().translate(-x, -y);

        Color tint = switch (offerPhase) {
            case OFFER_SENT -> OFFER_SUCCESS;
            case OFFER_FAILED -> OFFER_FAILURE;
            default -> theme.getColor();
        };
        float a = alpha * reveal;

        ShapeRenderer.drawShadow(g.pose(), x - size / 2f, y - size / 2f, size, size, 3.5f,
                RadiusFactory.pill(size), tint.mulAlpha(0.14f * a));
        g.drawRoundedRect(x - size / 2f, y - size / 2f, size, size, RadiusFactory.pill(size),
                tint.mulAlpha(0.88f * a));
        ShapeRenderer.drawRoundedBorder(g.pose(), x - size / 2f, y - size / 2f, size, size,
                HudMetrics.borderHairline(), RadiusFactory.pill(size), Color.WHITE.mulAlpha(0.18f * a));

        // A plus sign while shown. Sent draws an L of a long and a short bar rotated by −45
        // degrees, and failed draws the plus rotated by 45 degrees, so it becomes a cross.
        Color mark = Color.WHITE.mulAlpha(a);
        float s = 1.3f;
        float half = size * 0.22f;
        if (offerPhase == OFFER_SHOWN) {
            g.drawRoundedRect(x - half, y - s / 2f, half * 2f, s, RadiusFactory.pill(s), mark);
            g.drawRoundedRect(x - s / 2f, y - half, s, half * 2f, RadiusFactory.pill(s), mark);
        } else {
            g.pose().translate(x, y);
            g.pose().rotate((float) Math.toRadians(offerPhase == OFFER_SENT ? -45.0 : 45.0));
            g.pose().translate(-x, -y);
            if (offerPhase == OFFER_SENT) {
                g.drawRoundedRect(x - half, y + half * 0.2f, half * 2f, s, RadiusFactory.pill(s), mark);
                g.drawRoundedRect(x - half, y - half * 0.8f, s, half, RadiusFactory.pill(s), mark);
            } else {
                g.drawRoundedRect(x - half, y - s / 2f, half * 2f, s, RadiusFactory.pill(s), mark);
                g.drawRoundedRect(x - s / 2f, y - half, s, half * 2f, RadiusFactory.pill(s), mark);
            }
        }

        g.popMatrix();
    }

    private static final Color OFFER_SUCCESS = new Color(95, 220, 120);
    private static final Color OFFER_FAILURE = new Color(235, 80, 80);

    /**
     * Casts from the camera to the player's eyes against block colliders, ignoring fluids; any hit
     * hides the tag even when the body is visible.
     */
    private boolean isOccluded(AbstractClientPlayer player) {
        Vec3 eye = mc.getEntityRenderDispatcher().camera.position();
        ClipContext context = new ClipContext(
                eye,
                player.getEyePosition(),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                mc.player
        );
        return mc.level.clip(context).getType() != HitResult.Type.MISS;
    }
}
