/*
 * Shows one living entity in a HUD panel and lets the user pick its style and visible parts. An
 * attack listener and the crosshair feed a sticky lock in resolveTarget; setTarget then lets
 * `target` change only after toggleAnimation has faded the old one to zero. render picks the
 * Modern or Compact path and both write the panel's real bounds back into width and height. HP
 * change tracking (lastHp, pendingDelta, deltaShownAt) is kept across frames and reset whenever
 * the drawn name changes. The settings popup's layout helpers are shared by renderSettings,
 * isOverSettings and settingsMouseClicked, and save/load persist the style and the four toggles.
 */
package evo.systems.base.modules.hud;

import com.google.gson.JsonObject;

import evo.Evolution;
import evo.mixin.DrawContextAccessor;
import evo.render.CornerRadii;
import evo.render.EvoGraphics;
import evo.render.RadiusFactory;
import evo.render.SurfaceKind;
import evo.render.anim.Spring;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.FontRenderer;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.impl.misc.InterfaceModule;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.Theme;
import evo.util.GameUtil;
import evo.util.MouseUtil;
import evo.util.color.Color;
import evo.util.color.ColorUtil;

import java.util.Locale;

import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.scores.PlayerTeam;

import org.joml.Matrix3x2fStack;

/**
 * Target HUD: the living entity under the crosshair or the one you last hit, held for a while after
 * contact and longer while in combat. Two styles:
 *
 * <li>Modern shows an avatar block, segmented health bar, and a durability-tinted gear row.
 * <li>Compact shows an avatar, type and name lines, small gear icons, and a health ring.
 */
public class TargetHud extends HudElement {
    // shared by both styles
    private final Spring healthAnimation = Spring.layout(MotionRole.SETTLED);
    /**
     * Fed the same progress as healthAnimation but eased more slowly, so after a hit the ghost
     * fill trails behind the live fill in drawSegmentedBar.
     */
    private final Spring ghostHealthAnimation = Spring.layout(MotionRole.DELIBERATE);    // slow ghost HP "catch-up"
    /**
     * Visibility from 0 to 1. It scales the whole panel about its centre and gates target swaps in
     * setTarget.
     */
    private final Spring toggleAnimation = Spring.layout(MotionRole.SETTLED);
    /**
     * Eased in renderSettings. isSettingsVisible keeps the popup live until this drops to 0.003 or
     * below, so the close animation can finish.
     */
    private final Spring settingsAnimation = Spring.layout(MotionRole.MEDIUM);
    /**
     * Used only by the Compact style. It is eased toward isItemUseActive and drives both the
     * avatar scrim and the size of the overlay icon.
     */
    private final Spring useItemAnim = Spring.layout(MotionRole.MEDIUM);      // item-use overlay
    /**
     * Used only by the Compact style. It smooths the triangle from hurtPulse so the red shadow,
     * border and avatar tint fade in and out.
     */
    private final Spring hurtAnim = Spring.layout(MotionRole.FAST);        // decaying hurt flash

    /**
     * Built through RadiusFactory on each call rather than stored in a constant, unlike
     * BAR_RADIUS.
     */
    private static CornerRadii EQUIP_RADIUS() {
        return RadiusFactory.all(RadiusRole.INNER);
    }

    private static CornerRadii POPUP_RADIUS() {
        return RadiusFactory.all(RadiusRole.PANEL);
    }

    private static CornerRadii POPUP_TOP_RADIUS() {
        return RadiusFactory.top(RadiusRole.PANEL);
    }

    private static CornerRadii AVATAR_BORDER_RADIUS() {
        return RadiusFactory.all(RadiusRole.CONTROL);
    }

    /**
     * Used for the empty segment track. The ghost and HP fills build pill(BAR_H) at draw time
     * instead.
     */
    private static final CornerRadii BAR_RADIUS = RadiusFactory.pill(5);
    /**
     * Eased toward style.ordinal(), so its value counts segment widths: 0 puts the highlight on
     * the first segment and 1 on the second.
     */
    private final Spring styleAnim = Spring.layout(MotionRole.MEDIUM);          // settings style-selector slide
    // settings toggle knobs
    private final Spring nickAnim = Spring.layout(MotionRole.MEDIUM);
    private final Spring pingAnim = Spring.layout(MotionRole.MEDIUM);
    private final Spring equipAnim = Spring.layout(MotionRole.MEDIUM);
    private final Spring healthBarAnim = Spring.layout(MotionRole.MEDIUM);

    /** What is drawn this frame. */
    private LivingEntity target;
    /** What the HUD is loyal to between frames — locked onto whoever you last touched, cleared
     *  when it stops being trackable or its contact times out. */
    private LivingEntity lockedTarget;
    /** An aim-switch during combat: only ratified onto {@link #lockedTarget} after the
     *  {@link #SWITCH_HOVER_MS} hover window. */
    private LivingEntity pendingTarget;
    private long lastContactAt = 0L;    // last time the crosshair/attack touched lockedTarget
    private long lastAttackAt = 0L;     // last swing — the combat window keys off this
    private long pendingSince = 0L;     // when pendingTarget first caught the aim

    /**
     * Compared by display name, so moving between two entities with the same name keeps the HP
     * baseline and the damage bubble.
     */
    private String lastTargetName = "";

    /**
     * -1 means there is no baseline yet: the first Modern frame only records health and never
     * shows a damage delta.
     */
    private float lastHp = -1;
    /**
     * The size of the last drop in whole HP points, shown as "-N" until 1000 ms after
     * deltaShownAt.
     */
    private float pendingDelta = 0f;
    /**
     * Both the white flash on the HP number (320 ms) and the delta bubble (1000 ms) fade from this
     * time. Its starting value of 0 makes both read as already faded.
     */
    private long deltaShownAt = 0L;

    /**
     * Chooses the render path and the highlighted selector segment. It is saved by enum name.
     */
    private Style style = Style.MODERN;
    /**
     * The entity and use-tick counter last seen by isItemUseActive, and when that pair last
     * changed.
     */
    private LivingEntity useStateEntity;
    private int useStateTicks = -1;
    private long useStateChangedAt = 0L;
    /**
     * The four display toggles. They are flipped by settings rows 0 to 3 and persisted by
     * save/load.
     */
    private boolean displayNickname = true;
    private boolean showPingDistance = true;
    private boolean showEquipment = true;
    private boolean showHealthBar = true;

    public TargetHud(String name, float x, float y, float defaultWidth, float defaultHeight,
                     float xRatio, float yRatio, Align align) {
        super(name, x, y, defaultWidth, defaultHeight, xRatio, yRatio, align);

        // Only swings by the local player at a living entity reach onAttack. Returning PASS leaves
        // the attack and any other listeners unaffected.
        AttackEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            if (player == mc.player && entity instanceof LivingEntity living) {
                onAttack(living, System.currentTimeMillis());
            }
            return InteractionResult.PASS;
        });
    }

    /** A swing: lock the HUD onto what you hit (no delay — you just committed to it). */
    private void onAttack(LivingEntity attacked, long attackTime) {
        // An attack overrides any hover switch in progress at once. Setting both times opens the
        // 4000 ms combat window and refreshes contact.
        lockedTarget = attacked;
        pendingTarget = null;
        lastAttackAt = attackTime;
        lastContactAt = attackTime;
    }

    /** Advance the sticky lock, then return who to draw this frame (may be null). */
    private LivingEntity resolveTarget(long now) {
        // While chat is open the local player is shown as a preview, and the lock state is neither
        // read nor advanced. isTrackable rejects mc.player, so this branch is the only way the
        // player is drawn.
        if (mc.gui.screen() instanceof ChatScreen) return mc.player;   // preview while chat is open

        // the locked target died, despawned or left view → drop it
        if (!isTrackable(lockedTarget)) lockedTarget = null;

        // only a trackable living entity under the crosshair may attempt a switch
        LivingEntity entity = mc.hitResult instanceof EntityHitResult hit && hit.getEntity() instanceof LivingEntity living && isTrackable(living) ? living : null;

        // Example in combat while locked on A: aim lands on B at t=0, so B becomes pending. At
        // t=250 the aim is still on B and B becomes the lock. If the aim moved to C at t=100, the
        // wait would restart from t=100.
        if (entity == null) {
            pendingTarget = null;                     // aim left any valid target
        } else if (entity == lockedTarget) {
            // Resting on the locked entity keeps it alive indefinitely, because the hold timeout
            // below counts from this time.
            lastContactAt = now;                      // refresh the lock
            pendingTarget = null;
        } else if (lockedTarget != null && inCombat(now)) {
            // in combat the aim must rest on a new candidate for SWITCH_HOVER_MS before it takes over;
            // a changed candidate restarts the wait
            if (entity != pendingTarget) {
                pendingTarget = entity;
                pendingSince = now;
            } else if (now - pendingSince >= SWITCH_HOVER_MS) {
                lockedTarget = entity;            // ratified
                lastContactAt = now;
                pendingTarget = null;
            }
        } else {
            // Example: last swing 5 s ago, so there is no combat window. Hovering any trackable
            // entity locks it on the same frame.
            lockedTarget = entity;                    // no target / out of combat → lock now, no wait
            lastContactAt = now;
            pendingTarget = null;
        }

        // the lock ages out without contact, slower while in combat
        if (lockedTarget != null && now - lastContactAt > (inCombat(now) ? COMBAT_HOLD_MS : HOVER_HOLD_MS)) {
            // Example: looking away from a hovered target drops it 1500 ms after last contact;
            // within 4000 ms of a swing it is held 4000 ms instead. A lock that fails isTrackable
            // was already cleared above.
            lockedTarget = null;
        }
        return lockedTarget;
    }

    /**
     * The boundary is inclusive. lastAttackAt starts at 0, so there is no combat window before the
     * first swing.
     */
    private boolean inCombat(long now) {
        return now - lastAttackAt <= COMBAT_HOLD_MS;
    }

    /** A valid, currently-visible lock target: not you, near, alive, same world, in line of sight,
     *  not invisible-to-you. */
    private boolean isTrackable(LivingEntity entity) {
        // The null checks come first so the later calls run on real objects. The distance check
        // compares squared values (48 blocks), and line of sight is checked last.
        return entity != null
                && mc.player != null
                && entity != mc.player
                && entity.isAlive()
                && !entity.isRemoved()
                && entity.level() == mc.level
                && !entity.isInvisibleTo(mc.player)
                && entity.distanceToSqr(mc.player) <= MAX_TRACK_DISTANCE_SQ
                && mc.player.hasLineOfSight(entity);
    }

    /**
     * Sets default bounds, advances the lock and the fade, resets HP tracking on a name change,
     * then hands the current fade value to the chosen style as its scale.
     */
    @Override
    public void render(EvoGraphics graphics) {
        boolean compact = style == Style.COMPACT;
        // Bounds are set before any early return so the element has a size even when nothing is
        // drawn. Modern starts at 154 * 0.8 = 123.2 by 40 until renderTargetHud writes its
        // measured height.
        width = compact ? C_PANEL_W : PANEL_W * PANEL_SCALE;
        height = compact ? C_PANEL_H : MODERN_FALLBACK_H;
        // `target` may still be the previous entity here while it fades out, so what is drawn can
        // differ from the lock.
        setTarget(resolveTarget(System.currentTimeMillis()));

        // Nothing is drawn while fully hidden or with no target, so the HP tracking state is left
        // untouched on those frames.
        if (toggleAnimation.value() == 0 || target == null) return;
        String targetName = target.getName().getString();
        // Resets the baseline so changing targets cannot be read as a big HP drop. deltaShownAt is
        // kept, so a fading bubble stays hidden only because pendingDelta is 0.
        if (!targetName.equals(lastTargetName)) {
            lastTargetName = targetName;
            lastHp = -1;
            pendingDelta = 0f;
        }
        if (compact) renderCompactHud(graphics, target, toggleAnimation.value());
        else renderTargetHud(graphics, target, toggleAnimation.value());
    }

    /**
     * Measures the panel height from the toggles, advances the health springs and damage tracking,
     * then draws everything inside one pushed pose and records the scaled bounds.
     */
    private void renderTargetHud(EvoGraphics graphics, LivingEntity target, float alpha) {
        Theme theme = Evolution.getInstance().getThemeManager().getCurrentTheme();

        boolean isPlayer = target instanceof Player;
        ItemStack[] equipment = getEquipment(target);
        // Players always get the row, even when it is all empty boxes; other entities get it only
        // when something is equipped.
        boolean hasEquipmentRow = showEquipment && (isPlayer || hasAnyEquipment(equipment));

        // Example with bar and gear: the bar sits at 34, barBottom is 39, gear starts at 46 and
        // the height is 46 + 21 = 67. Bar only gives 45, gear only gives 56 and neither gives 34.
        float accentBarH = BAR_H;
        float accentBarY = 28f + 6f;
        float barBottom = showHealthBar ? accentBarY + accentBarH : 28f;
        float equipmentY = barBottom + 7f;
        float totalHeight = hasEquipmentRow ? equipmentY + 15f + 6f : barBottom + 6f;

        // Rounded so the number, the delta and the bar all move in whole points. Max is clamped to
        // at least 1 so the division cannot blow up, and progress is capped at 1.
        float actualHealth = Math.round(GameUtil.getHealth(target));
        float maxHealth = Math.max(1f, target.getMaxHealth());
        float healthProgress = Math.min(1f, actualHealth / maxHealth);
        // Both springs advance every frame even with the bar hidden, so turning it back on shows
        // current values without a slide.
        float smoothHealth = healthAnimation.update(healthProgress);
        float smoothedGhostHealth = ghostHealthAnimation.update(healthProgress);     // slow chip "catch-up"

        // Only a drop of more than 0.01 counts. Because health is rounded, any loss of one point
        // or more qualifies: lastHp 20 and now 14 gives pendingDelta 6. A heal only moves the
        // baseline.
        if (lastHp < 0) lastHp = actualHealth;
        else if (actualHealth < lastHp - 0.01f) {
            pendingDelta = lastHp - actualHealth;
            deltaShownAt = System.currentTimeMillis();
        }
        lastHp = actualHealth;

        // A linear ramp on hurtTime: 10 gives 1 and it falls to 0 as the timer decays. The Compact
        // style uses the hurtPulse triangle instead.
        float hurtPulse = Math.min(1f, Math.max(0f, target.hurtTime / 10f));

        // Transforms apply to vertices in reverse order. Each vertex is first scaled by alpha
        // about the unscaled panel centre, then by 0.8 about (x, y), so the shrunk panel stays
        // anchored at its top-left corner.
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        graphics.pose().scale(PANEL_SCALE, PANEL_SCALE);
        graphics.pose().translate(-x, -y);
        graphics.pose().translate(x + PANEL_W / 2f, y + totalHeight / 2f);
        graphics.pose().scale(alpha, alpha);
        graphics.pose().translate(-(x + PANEL_W / 2f), -(y + totalHeight / 2f));

        // The combat shadow is drawn before the surface so it sits underneath, with its strength
        // scaled by the hurt ramp.
        if (hurtPulse > 0f) {
            ShapeRenderer.drawShadow(graphics.pose(), x, y, PANEL_W, totalHeight, COMBAT_SHADOW_SOFTNESS,
                    RadiusFactory.uniform(HudMetrics.radiusPanel()), COMBAT.mulAlpha(COMBAT_SHADOW_ALPHA * hurtPulse));
        }
        HudStyle.surface(graphics, x, y, PANEL_W, totalHeight, RadiusFactory.uniform(HudMetrics.radiusPanel()), Color.WHITE);

        float avatarInset = PAD;
        float avatarX = x + avatarInset;
        float avatarY = y + avatarInset;
        // Players get a rounded head from their skin. Any other entity gets a themed box with a
        // centred placeholder glyph.
        Identifier skin = skinTextureOf(target);
        if (skin != null) {
            ShapeRenderer.drawPlayerHeadWithRoundedShader(graphics.pose(), skin, avatarX, avatarY, AVATAR,
                    RadiusFactory.all(RadiusRole.CONTROL), Color.WHITE);
        } else {
            graphics.drawSurface(SurfaceKind.CONTROL, avatarX, avatarY, AVATAR, AVATAR, AVATAR_BORDER_RADIUS(), theme.getForegroundDark());
            SizedFont q = Fonts.MEDIUM.getFont(AVATAR_GLYPH_SIZE);
            graphics.drawText(q, AVATAR_GLYPH, avatarX + (AVATAR - q.width(AVATAR_GLYPH)) / 2, avatarY + (AVATAR - q.height()) / 2,
                    theme.getGrayLight());
        }

        // Info text starts at 6 + 22 + 7 = 35 px from the panel's left edge.
        float infoX = avatarX + AVATAR + NAME_GAP;
        // Uses the target value, not the smoothed one: full health is green and 0 is red, so half
        // health sits midway.
        Color healthColor = Color.lerp(HP_RED, HP_GREEN, healthProgress);
        long now = System.currentTimeMillis();
        // 1 at the moment of a hit, falling linearly to 0 over 320 ms. At 160 ms the HP number is
        // blended halfway toward white.
        float flash = Math.max(0f, 1f - (now - deltaShownAt) / 320f);
        Color hpColor = Color.lerp(healthColor, Color.WHITE, flash);

        SizedFont hpValueFont = Fonts.SEMIBOLD.getFont(8f);
        SizedFont hpMaxFont = Fonts.MEDIUM.getFont(6.5f);
        String hpValueText = String.valueOf((int) actualHealth);
        String hpMaxText = " / " + (int) maxHealth;
        // The HP text is right-aligned as a unit. The " / max" part ends at the right inset and
        // the current value sits directly left of it.
        float hpMaxW = hpMaxFont.width(hpMaxText), hpValueW = hpValueFont.width(hpValueText);
        float rightEdge = x + PANEL_W - avatarInset;
        float textY = y + avatarInset + 1f;
        // The smaller max text is moved down by the height difference so its bottom lines up with
        // the larger value text.
        graphics.drawText(hpMaxFont, hpMaxText, rightEdge - hpMaxW, textY + (hpValueFont.height() - hpMaxFont.height()), theme.getGrayLight());
        graphics.drawText(hpValueFont, hpValueText, rightEdge - hpMaxW - hpValueW, textY, hpColor);

        // The bubble fades over 1000 ms and rises up to 6 px as it fades, starting 8 px above the
        // HP line. At 500 ms it is half transparent and 3 px higher.
        float deltaAlpha = Math.max(0f, 1f - (now - deltaShownAt) / 1000f);
        if (deltaAlpha > 0.01f && pendingDelta > 0f) {
            SizedFont deltaFont = Fonts.SEMIBOLD.getFont(6f);
            String deltaText = "-" + (int) pendingDelta;
            graphics.drawText(deltaFont, deltaText, rightEdge - deltaFont.width(deltaText),
                    textY - 8f - (1f - deltaAlpha) * 6f, COMBAT.mulAlpha(deltaAlpha));
        }

        float leftTextY = y + avatarInset + 1f;
        if (displayNickname) {
            SizedFont nameFont = Fonts.MEDIUM.getFont(7.5f);
            // The name gets the width between the info column and the HP text, minus a 6 px gap,
            // and is shortened with "..." beyond that.
            graphics.drawText(nameFont, clip(nameFont, target.getName().getString(), rightEdge - hpMaxW - hpValueW - 6f - infoX),
                    infoX, leftTextY, theme.getWhite());
        }
        if (showPingDistance) {
            SizedFont metaFont = Fonts.MEDIUM.getFont(6f);
            float distance = mc.player != null ? mc.player.distanceTo(target) : 0f;
            int ping = pingOf(target);
            // With a tab-list entry the line reads like "42ms  ·  3.5m"; without one it shows
            // distance only.
            graphics.drawText(metaFont, ping >= 0 ? ping + "ms  ·  " + distanceText(distance) : distanceText(distance),
                    infoX, leftTextY + 10f, theme.getGrayLight());
        }

        // The bar spans the panel minus both insets: 154 - 12 = 142 px.
        if (showHealthBar) {
            drawSegmentedBar(graphics, x + avatarInset, y + accentBarY, PANEL_W - avatarInset * 2f,
                    smoothHealth, smoothedGhostHealth, healthColor, theme);
        }
        if (hasEquipmentRow) {
            drawEquipmentRow(graphics, equipment, x + avatarInset, y + equipmentY, theme);
        }

        if (hurtPulse > 0f) {
            ShapeRenderer.drawRoundedBorder(graphics.pose(), x, y, PANEL_W, totalHeight, HudMetrics.borderThickness(),
                    RadiusFactory.uniform(HudMetrics.radiusPanel()), COMBAT.mulAlpha(COMBAT_BORDER_ALPHA * hurtPulse));
        }
        // Bounds are stored after the pop at the 0.8 size, ignoring alpha, so the hit area stays
        // fixed while the panel animates.
        graphics.pose().popMatrix();
        width = PANEL_W * PANEL_SCALE;
        height = totalHeight * PANEL_SCALE;
    }

    /**
     * Fixed 118.5 by 36 panel scaled only by alpha. The overlay is drawn after the avatar, text,
     * gear and ring so the used item sits on top of the avatar scrim.
     */
    private void renderCompactHud(EvoGraphics graphics, LivingEntity target, float alpha) {
        Theme theme = Evolution.getInstance().getThemeManager().getCurrentTheme();
        float actualHealth = Math.round(GameUtil.getHealth(target));
        float progress = Math.min(1f, actualHealth / Math.max(1f, target.getMaxHealth()));
        float smoothHealth = healthAnimation.update(progress);
        float hurtAlpha = hurtAnim.update(hurtPulse(target.hurtTime));
        // Called exactly once per frame because it updates the use-state fields as it answers.
        float itemUseAlpha = useItemAnim.update(isItemUseActive(target) ? 1f : 0f);
        Color healthColor = Color.lerp(HP_RED, HP_GREEN, progress);
        CornerRadii r = RadiusFactory.uniform(HudMetrics.radiusPanel());

        graphics.pose().pushMatrix();
        // Scales by alpha about the panel centre only; unlike Modern there is no extra 0.8 shrink.
        graphics.pose().translate(x + C_PANEL_W / 2f, y + C_PANEL_H / 2f);
        graphics.pose().scale(alpha, alpha);
        graphics.pose().translate(-(x + C_PANEL_W / 2f), -(y + C_PANEL_H / 2f));

        if (hurtAlpha > 0f) {
            ShapeRenderer.drawShadow(graphics.pose(), x, y, C_PANEL_W, C_PANEL_H, COMBAT_SHADOW_SOFTNESS, r,
                    COMBAT.mulAlpha(COMBAT_SHADOW_ALPHA * hurtAlpha));
        }
        HudStyle.surface(graphics, x, y, C_PANEL_W, C_PANEL_H, r, Color.WHITE);

        drawCompactAvatar(graphics, target, theme, hurtAlpha, itemUseAlpha);
        drawCompactText(graphics, target, theme);
        if (showEquipment) drawCompactEquipment(graphics, target, theme);
        if (showHealthBar) drawCompactRing(graphics, theme, smoothHealth, (int) actualHealth, healthColor);
        // The same 0.001 cut-off as the avatar scrim, so the icon and the scrim appear and vanish
        // together.
        if (itemUseAlpha > C_USE_MIN_ALPHA) drawCompactItemUse(graphics, target, theme, itemUseAlpha);

        if (hurtAlpha > 0f) {
            ShapeRenderer.drawRoundedBorder(graphics.pose(), x, y, C_PANEL_W, C_PANEL_H, HudMetrics.borderThickness(), r,
                    COMBAT.mulAlpha(COMBAT_BORDER_ALPHA * hurtAlpha));
        }
        graphics.pose().popMatrix();
        // Bounds do not depend on content or alpha.
        width = C_PANEL_W;
        height = C_PANEL_H;
    }

    /**
     * The drop shadow is drawn first, then the head or placeholder, then the item-use scrim over
     * the same rounded box.
     */
    private void drawCompactAvatar(EvoGraphics graphics, LivingEntity target, Theme theme, float hurtAlpha, float itemUseAlpha) {
        float avatarX = x + C_PAD;
        float avatarY = y + C_PAD;
        CornerRadii r = RadiusFactory.all(RadiusRole.CARD);
        ShapeRenderer.drawShadow(graphics.pose(), avatarX, avatarY, C_AVATAR, C_AVATAR,
                C_AVATAR_SHADOW, r, Color.BLACK.mulAlpha(AVATAR_SHADOW_ALPHA));
        Identifier skin = skinTextureOf(target);
        if (skin != null) {
            // The hurt tint lowers green and blue. With hurtAlpha 1, (1 - 0.5) * 255 = 127.5
            // rounds to 128, giving (255, 128, 128); with 0 the tint is plain white.
            int desaturation = Math.round((1f - hurtAlpha * HURT_TINT_DEPTH) * CHANNEL_MAX);
            ShapeRenderer.drawPlayerHeadWithRoundedShader(graphics.pose(), skin, avatarX, avatarY, C_AVATAR, r,
                    new Color(CHANNEL_MAX, desaturation, desaturation));
        } else {
            graphics.drawSurface(SurfaceKind.CONTROL, avatarX, avatarY, C_AVATAR, C_AVATAR, r, theme.getForegroundDark());
            SizedFont glyph = Fonts.MEDIUM.getFont(AVATAR_GLYPH_SIZE);
            graphics.drawText(glyph, AVATAR_GLYPH, avatarX + (C_AVATAR - glyph.width(AVATAR_GLYPH)) / 2,
                    avatarY + (C_AVATAR - glyph.height()) / 2, theme.getGrayLight());
        }
        if (itemUseAlpha > C_USE_MIN_ALPHA) {
            graphics.drawRoundedRect(avatarX, avatarY, C_AVATAR, C_AVATAR, r,
                    theme.getBackgroundColor().mulAlpha(C_USE_SCRIM_ALPHA * itemUseAlpha));
        }
    }

    /**
     * The subtitle line sits above the name line. Both share the 55.5 px limit that keeps text
     * clear of the health ring.
     */
    private void drawCompactText(EvoGraphics graphics, LivingEntity target, Theme theme) {
        SizedFont metaFont = Fonts.MEDIUM.getFont(C_SUB_SIZE);
        graphics.drawText(metaFont, clip(metaFont, compactSubtitle(target), C_TEXT_MAX_W), x + C_TEXT_X, y + C_SUB_Y, theme.getColor());
        if (displayNickname) {
            SizedFont nameFont = Fonts.MEDIUM.getFont(C_NAME_SIZE);
            graphics.drawText(nameFont, clip(nameFont, target.getName().getString(), C_TEXT_MAX_W), x + C_TEXT_X, y + C_NAME_Y, theme.getWhite());
        }
    }

    /**
     * Six slots at an 8.5 px pitch. Empty armour slots (indices 0 to 3) get a faint box, while
     * empty hand slots leave a gap. The step always advances, so every slot keeps its position.
     */
    private void drawCompactEquipment(EvoGraphics graphics, LivingEntity target, Theme theme) {
        ItemStack[] equipment = getCompactEquipment(target);
        boolean drawItems = MouseUtil.hudItemsVisible();
        float step = x + C_TEXT_X;
        for (int i = 0; i < equipment.length; i++) {
            ItemStack stack = equipment[i];
            if (!stack.isEmpty()) {
                if (drawItems) drawItemIcon(graphics, stack, step, y + C_EQUIP_Y, C_EQUIP_ICON);
            } else if (i < C_EQUIP_PLACEHOLDERS) {
                graphics.drawSurface(SurfaceKind.CONTROL, step, y + C_EQUIP_Y, C_EQUIP_ICON, C_EQUIP_ICON,
                        RadiusFactory.all(RadiusRole.CONTROL), theme.getForegroundDark().mulAlpha(EQUIP_EMPTY_ALPHA));
            }
            step += C_EQUIP_STEP;
        }
    }

    /**
     * A full background ring goes under the health arc. The arc is skipped at zero progress, and
     * the centre shows "?" when rounded health is 0 or less.
     */
    private void drawCompactRing(EvoGraphics graphics, Theme theme, float progress, int health, Color healthColor) {
        float cx = x + C_RING_CX;
        float cy = y + C_RING_CY;
        ShapeRenderer.drawRing(graphics.pose(), cx, cy, C_RING_RADIUS, C_RING_THICKNESS,
                1.0f, theme.getForegroundDark());
        if (progress > 0.0f) {
            ShapeRenderer.drawRing(graphics.pose(), cx, cy, C_RING_RADIUS, C_RING_THICKNESS, progress, healthColor);
        }
        SizedFont font = Fonts.SEMIBOLD.getFont(C_RING_TEXT_SIZE);
        String value = health > 0 ? String.valueOf(health) : C_UNKNOWN_HEALTH;
        graphics.drawText(font, value, cx - font.width(value) / 2, cy - font.height() / 2, theme.getWhite());
    }

    private void drawCompactItemUse(EvoGraphics graphics, LivingEntity target, Theme theme, float alpha) {
        ItemStack stack = target.getUseItem();
        if (stack.isEmpty()) return;
        // The icon grows about a fixed centre: at alpha 0.5 its size is 6 and it is inset 3 px on
        // each side of the 12 px box.
        float size = C_USE_ICON * alpha;
        float ix = x + C_USE_ICON_X + (C_USE_ICON - size) / 2f;
        float iy = y + C_USE_ICON_Y + (C_USE_ICON - size) / 2f;
        if (MouseUtil.hudItemsVisible()) drawItemIcon(graphics, stack, ix, iy, size);
        SizedFont timerFont = Fonts.SEMIBOLD.getFont(C_USE_TEXT_SIZE);
        // Locale.ROOT keeps a '.' decimal separator whatever the system locale: 1.6 seconds prints
        // as "1.60s".
        String timer = String.format(Locale.ROOT, USE_TIME_FORMAT, useSeconds(target, stack));
        graphics.drawText(timerFont, timer, x + C_USE_ICON_X + C_USE_ICON / 2f - timerFont.width(timer) / 2f,
                y + C_USE_TEXT_Y, theme.getWhite().mulAlpha(alpha));
    }

    private void drawItemIcon(EvoGraphics graphics, ItemStack stack, float x, float y, float size) {
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        // Item sprites render at 16 px, so a 6 px icon uses a scale of 6 / 16 = 0.375.
        graphics.pose().scale(size / ITEM_SPRITE_SIZE, size / ITEM_SPRITE_SIZE);
        graphics.item(stack, 0, 0);
        graphics.pose().popMatrix();
    }

    private ItemStack[] getCompactEquipment(LivingEntity target) {
        // Armour comes first here, because drawCompactEquipment gives placeholders only to indices
        // below 4.
        return new ItemStack[]{
                target.getItemBySlot(EquipmentSlot.HEAD),
                target.getItemBySlot(EquipmentSlot.CHEST),
                target.getItemBySlot(EquipmentSlot.LEGS),
                target.getItemBySlot(EquipmentSlot.FEET),
                target.getMainHandItem(),
                target.getOffhandItem()
        };
    }

    /**
     * A client player supplies its own skin; any other Player falls back to the default skin for
     * its profile; non-players return null, which selects the placeholder avatar.
     */
    private Identifier skinTextureOf(LivingEntity entity) {
        if (entity instanceof AbstractClientPlayer abstractClientPlayer) {
            return abstractClientPlayer.getSkin().body().texturePath();
        }
        return entity instanceof Player player
                ? DefaultPlayerSkin.get(player.getGameProfile()).body().texturePath()
                : null;
    }

    /**
     * Example: "Player  ·  42ms  ·  3.5m", or just the type label when ping and distance are off.
     */
    private String compactSubtitle(LivingEntity entity) {
        String type = compactTypeLabel(entity);
        if (!showPingDistance) return type;
        float distance = mc.player != null ? mc.player.distanceTo(entity) : 0f;
        int ping = pingOf(entity);
        String meta = ping >= 0 ? ping + "ms  ·  " + distanceText(distance)
                                : distanceText(distance);
        return type + SUB_SEPARATOR + meta;
    }

    /**
     * For players, a team display name stripped of formatting and trimmed replaces "Player", but
     * only if it has at least one letter or digit.
     */
    private String compactTypeLabel(LivingEntity entity) {
        if (entity instanceof Player) {
            // a readable team name replaces the generic player label
            PlayerTeam team = entity.getTeam();
            if (team != null) {
                String name = ColorUtil.removeFormatting(team.getDisplayName().getString());
                if (name != null) {
                    name = name.trim();
                    if (hasReadableCharacter(name)) return name;
                }
            }
            return LABEL_PLAYER;
        }
        if (entity instanceof AbstractVillager) return LABEL_VILLAGER;
        if (entity instanceof Animal) return LABEL_ANIMAL;
        if (entity instanceof Mob) return LABEL_MOB;
        return LABEL_ENTITY;
    }

    /**
     * True as soon as one letter or digit appears; an empty string gives false.
     */
    private static boolean hasReadableCharacter(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (Character.isLetterOrDigit(text.charAt(i))) return true;
        }
        return false;
    }

    /**
     * One decimal place: 3.456 becomes "3.5m".
     */
    private static String distanceText(float distance) {
        return String.format(Locale.ROOT, DISTANCE_FORMAT, distance);
    }

    /** 0..1 triangle on the entity's decaying hurt timer: peaks mid-way through its {@value #HURT_TIME_MAX} ticks. */
    private static float hurtPulse(int hurtTime) {
        // Example with max 10 and scale 2: hurtTime 9 gives 0.2, 5 gives 1.0, 3 gives a phase of
        // 1.4 and returns 0.6, 1 gives 0.2. Both 0 and 10 give 0.
        if (hurtTime <= 0 || hurtTime >= HURT_TIME_MAX) return 0f;
        float phase = ((float) (HURT_TIME_MAX - hurtTime)) / HURT_TIME_MAX * HURT_PULSE_SCALE;
        return phase > 1f ? HURT_PULSE_SCALE - phase : phase;
    }

    /** Item use counts as active while the entity's use-tick counter keeps changing; a counter that
     *  stays unchanged for {@link #USE_STALE_MS} reads as finished. */
    private boolean isItemUseActive(LivingEntity target) {
        // Clearing the state means the next use is always treated as a change and starts active.
        if (!target.isUsingItem() || target.getUseItem().isEmpty()) {
            useStateEntity = null;
            useStateTicks = -1;
            return false;
        }
        int ticks = target.getTicksUsingItem();
        long now = System.currentTimeMillis();
        // A new entity or a new tick count restarts the 750 ms window. Example: a counter stuck at
        // 40 reads as active for 750 ms and then as finished.
        if (target != useStateEntity || ticks != useStateTicks) {
            useStateEntity = target;
            useStateTicks = ticks;
            useStateChangedAt = now;
            return true;
        }
        return now - useStateChangedAt < USE_STALE_MS;
    }

    /**
     * Uses of 1200 ticks (60 s) or more count up from elapsed ticks; shorter ones count down. 32
     * remaining ticks gives 1.6 s.
     */
    private static float useSeconds(LivingEntity target, ItemStack stack) {
        int remaining = stack.getUseDuration(target) >= CONTINUOUS_USE_TICKS
                ? target.getTicksUsingItem()
                : target.getUseItemRemainingTicks();
        return Math.max(0f, remaining / TICKS_PER_SECOND);
    }

    // --- Modern drawing helpers ---

    /** A track of equal-width pill segments that fill with HP, with a slower ghost fill behind it.
     *  Health stays green→red, never the accent colour. */
    private void drawSegmentedBar(EvoGraphics graphics, float x, float y, float width,
                                  float progress, float ghostProgress, Color fill, Theme theme) {
        // Example for 142 px: (142 - 11 * 1.6) / 12 ≈ 10.37 px per segment.
        float segmentWidth = (width - SEG_GAP * (SEGMENTS - 1)) / SEGMENTS;
        Color track = theme.getForegroundDark();
        // Each segment fills by clamp(filled - i, 0, 1). Progress 0.55 gives 6.6, so segments 0 to
        // 5 are full, segment 6 is 60% full and the rest are empty.
        float filled = progress * SEGMENTS;
        float ghost = ghostProgress * SEGMENTS;
        for (int i = 0; i < SEGMENTS; i++) {
            float segX = x + i * (segmentWidth + SEG_GAP);
            // Drawn in order track, ghost, fill, so the ghost shows only where it runs ahead of
            // the live fill.
            graphics.drawSurface(SurfaceKind.CONTROL, segX, y, segmentWidth, BAR_H, BAR_RADIUS, track);
            float ghostAmount = Math.min(1f, Math.max(0f, ghost - i));
            // Fills under 1% of a segment are skipped rather than drawn as slivers.
            if (ghostAmount > 0.01f) {
                graphics.drawRoundedRect(segX, y, segmentWidth * ghostAmount, BAR_H, RadiusFactory.pill(BAR_H), GHOST);
            }
            float amount = Math.min(1f, Math.max(0f, filled - i));
            if (amount > 0.01f) {
                graphics.drawRoundedRect(segX, y, segmentWidth * amount, BAR_H, RadiusFactory.pill(BAR_H), fill);
            }
        }
    }

    /** Six equipment slots (main hand, off hand, armour) with a durability tint that shifts green→red
     *  as the item wears. Slot boxes always paint; item + durability only if HUD items are visible. */
    private void drawEquipmentRow(EvoGraphics graphics, ItemStack[] items, float x, float y, Theme theme) {
        boolean drawItems = MouseUtil.hudItemsVisible();
        // A 16 px sprite at 0.6875 is 11 px, leaving a (15 - 11) / 2 = 2 px inset in each 15 px
        // box.
        float itemScale = 0.6875f;
        float itemInset = (EQUIP_BOX - ITEM_SPRITE_SIZE * itemScale) / 2f;
        for (int i = 0; i < items.length; i++) {
            ItemStack stack = items[i];
            // The 18 px pitch is the 15 px box plus a 3 px gap.
            float slotX = x + i * 18f;
            boolean hasItem = !stack.isEmpty();
            graphics.drawSurface(SurfaceKind.CONTROL, slotX, y, EQUIP_BOX, EQUIP_BOX, EQUIP_RADIUS(),
                    theme.getForegroundDark().mulAlpha(hasItem ? EQUIP_FILLED_ALPHA : EQUIP_EMPTY_ALPHA));
            // Boxes are always drawn; the item, its cooldown and its durability are skipped when
            // the slot is empty or HUD items are hidden.
            if (!hasItem || !drawItems) continue;
            graphics.pose().pushMatrix();
            graphics.pose().translate(slotX + itemInset, y + itemInset);
            graphics.pose().scale(itemScale, itemScale);
            graphics.item(stack, 0, 0);
            ((DrawContextAccessor) graphics).callDrawCooldownProgress(stack, 0, 0);
            graphics.pose().popMatrix();
            // Only damageable items with a positive max get a bar, which also guards the division.
            // Damage 100 of 400 gives 0.75, a fill of 0.75 * 11 = 8.25 px.
            if (stack.isDamageableItem() && stack.getMaxDamage() > 0) {
                float durability = 1f - stack.getDamageValue() / (float) stack.getMaxDamage();
                float barWidth = EQUIP_BOX - 2f * 2f;
                float barX = slotX + 2f;
                // The bar sits 1.5 px above the box bottom: y + 15 - 1.6 - 1.5 = y + 11.9.
                float barY = y + EQUIP_BOX - DUR_BAR_H - 1.5f;
                graphics.drawRoundedRect(barX, barY, barWidth, DUR_BAR_H, RadiusFactory.pill(DUR_BAR_H),
                        theme.getBackgroundColor().mulAlpha(0.6f));
                graphics.drawRoundedRect(barX, barY, barWidth * durability, DUR_BAR_H, RadiusFactory.pill(DUR_BAR_H),
                        Color.lerp(HP_RED, HP_GREEN, durability));
            }
        }
    }

    private ItemStack[] getEquipment(LivingEntity target) {
        // Hands come first here, so the Modern row reads main hand, off hand, head, chest, legs,
        // feet.
        return new ItemStack[]{
                target.getMainHandItem(),
                target.getOffhandItem(),
                target.getItemBySlot(EquipmentSlot.HEAD),
                target.getItemBySlot(EquipmentSlot.CHEST),
                target.getItemBySlot(EquipmentSlot.LEGS),
                target.getItemBySlot(EquipmentSlot.FEET)
        };
    }

    private boolean hasAnyEquipment(ItemStack[] items) {
        for (ItemStack item : items) if (!item.isEmpty()) return true;
        return false;
    }

    /**
     * Latency comes from the tab-list entry matched by UUID. Non-players, a missing connection or
     * a missing entry give -1, which callers use to leave ping out.
     */
    private int pingOf(LivingEntity target) {
        if (target instanceof Player player && mc.player != null && mc.player.connection != null) {
            PlayerInfo info = mc.player.connection.getPlayerInfo(player.getUUID());
            return info != null ? info.getLatency() : -1;
        }
        return -1;
    }

    /**
     * Drops one trailing character at a time until the text plus "..." fits. If even "..." alone
     * is too wide, the loop empties the text and "..." is returned.
     */
    private String clip(SizedFont font, String text, float maxWidth) {
        if (font.width(text) <= maxWidth) return text;
        String value = text;
        while (value.length() > 0 && font.width(value + "...") > maxWidth) {
            value = value.substring(0, value.length() - 1);
        }
        return value + "...";
    }

    @Override
    public boolean hasSettings() {
        return true;
    }

    private float settingsX() {
        return x;
    }

    /** Below the HUD, or above it when it would overflow the screen and there is room above. */
    private float settingsY() {
        float gap = S_POPUP_GAP * getScale();
        float below = y + height + gap;
        float scaledHeight = settingsHeight() * getScale();
        if (below + scaledHeight > InterfaceModule.hudHeight()) {
            float above = y - gap - scaledHeight;
            if (above >= 0f) return above;
        }
        return below;
    }

    /**
     * Matches S_CONTENT_TOP: the style row is the first content under the 22 px title strip.
     */
    private float styleRowYUnscaled() {
        return S_CONTENT_TOP;
    }

    /**
     * 154 - 10 - 76 = 68, so the selector ends at the right side padding.
     */
    private float styleSegmentXUnscaled() {
        return S_W - S_SIDE_PAD - S_SEG_W;
    }

    /**
     * Two styles split the 76 px selector into 38 px segments.
     */
    private static float styleSegmentWidth() {
        return S_SEG_W / Style.values().length;
    }

    /**
     * Toggle rows start under the style row (28 + 17 = 45) and sit at 45, 58, 71 and 84.
     */
    private float rowYUnscaled(int index) {
        return 45 + S_ROW_H * index;
    }

    /**
     * 28 + 17 + 13 * 4 + 7 = 104 unscaled px.
     */
    private float settingsHeight() {
        return S_CONTENT_TOP + S_STYLE_ROW_H + S_ROW_H * S_ROWS + S_BOTTOM_PAD;
    }

    @Override
    public boolean isOverSettings(double mouseX, double mouseY) {
        // Screen-space test using getScale, matching the unscaled height from settingsHeight.
        if (!isSettingsVisible()) return false;
        float popupX = settingsX(), popupY = settingsY(), panelScale = getScale();
        return mouseX >= popupX
                && mouseX <= popupX + S_W * panelScale
                && mouseY >= popupY
                && mouseY <= popupY + settingsHeight() * panelScale;
    }

    @Override
    public boolean settingsMouseClicked(double mouseX, double mouseY, int button) {
        float popupX = settingsX(), popupY = settingsY(), panelScale = getScale();
        // Converts to unscaled popup-local coordinates so the layout numbers above can be compared
        // directly.
        float localX = (float) (mouseX - popupX) / panelScale, localY = (float) (mouseY - popupY) / panelScale;

        float closeHalf = 6;
        // The close target is a 12 by 12 box centred 10 px from the right edge, spanning y 5 to
        // 17.
        if (localX >= S_W - S_SIDE_PAD - closeHalf
                && localX <= S_W - S_SIDE_PAD + closeHalf
                && localY >= 5
                && localY <= 5 + closeHalf * 2) {
            setSettingsOpen(false);
            if (Evolution.getInstance().getSoundManager() != null) Evolution.getInstance().getSoundManager().playClick();
            return true;
        }

        float styleY = styleRowYUnscaled();
        if (localY >= styleY && localY <= styleY + S_STYLE_ROW_H && localX >= 0 && localX <= S_W) {
            Style[] all = Style.values();
            float segmentX = styleSegmentXUnscaled();
            // A click left of the selector cycles to the next style; a click on it picks the
            // segment under the cursor. localX 110 gives (110 - 68) / 38 ≈ 1.1, so COMPACT. The
            // min handles a click exactly on the right edge.
            style = localX < segmentX ? all[(style.ordinal() + 1) % all.length]
                    : all[Math.min(all.length - 1, (int) ((localX - segmentX) / styleSegmentWidth()))];
            if (Evolution.getInstance().getSoundManager() != null) Evolution.getInstance().getSoundManager().playClick();
            return true;
        }

        for (int i = 0; i < S_ROWS; i++) {
            float rowY = rowYUnscaled(i);
            if (localY >= rowY && localY <= rowY + S_ROW_H && localX >= 0 && localX <= S_W) {
                // The row index maps to the same toggle order as the labels drawn in
                // renderSettings.
                switch (i) {
                    case 0 -> displayNickname = !displayNickname;
                    case 1 -> showPingDistance = !showPingDistance;
                    case 2 -> showEquipment = !showEquipment;
                    case 3 -> showHealthBar = !showHealthBar;
                }
                if (Evolution.getInstance().getSoundManager() != null) Evolution.getInstance().getSoundManager().playClick();
                return true;
            }
        }
        return true;
    }

    @Override
    public boolean isSettingsVisible() {
        return isSettingsOpen() || settingsAnimation.value() > 0.003f;
    }

    @Override
    public void renderSettings(EvoGraphics ctx) {
        // Advanced only while this method runs, so the popup animates only on frames where the
        // settings are rendered.
        float eased = settingsAnimation.update(isSettingsOpen() ? 1f : 0f);
        if (eased <= 0.003f) return;

        // The pose scales about the top-centre of the popup's scaled footprint, so it grows
        // downward from its top edge as eased rises.
        float zoom = getRenderScale();
        float popupX = settingsX(), popupY = settingsY(), w = S_W, h = settingsHeight();
        Theme theme = Evolution.getInstance().getThemeManager().getCurrentTheme();
        Color dot = theme.getColor();
        // Opacity reaches full at eased ≈ 0.71, before the scale finishes.
        float alpha = Math.min(1f, eased * 1.4f);
        // Shape layers are drawn outside text batching, labels inside one batch, toggles after
        // ending it again, and batching is begun once more before returning.
        FontRenderer.endBatch();

        Matrix3x2fStack pose = ctx.pose();
        pose.pushMatrix();
        pose.translate(popupX + w * zoom / 2f, popupY);
        pose.scale(zoom * eased, zoom * eased);
        pose.translate(-(popupX + w / 2f), -popupY);

        Color glass = theme.getForegroundColor().mulAlpha(alpha * 0.6f);
        Color panel = theme.getForegroundDark().mulAlpha(alpha * 0.6f);
        // The accent glow is skipped while the popup is nearly collapsed.
        if (eased > 0.05f) {
            ShapeRenderer.drawShadow(pose, popupX - 0.5f, popupY - 0.5f, w + 1f, h + 1f, 4f,
                    RadiusFactory.all(RadiusRole.PANEL), theme.getColor().mulAlpha(alpha * 0.075f));
        }
        // Layers from the back: acrylic, tinted panel, a 22 px title strip rounded only at the
        // top, a hairline border, then an accent border 1 px outside the panel.
        ShapeRenderer.drawAcrylicHud(pose, popupX, popupY, w, h, RadiusFactory.all(RadiusRole.PANEL), Color.WHITE.mulAlpha(alpha));
        ctx.drawSurface(SurfaceKind.POPUP, popupX, popupY, w, h, POPUP_RADIUS(), panel);
        ctx.drawSurface(SurfaceKind.CONTROL, popupX, popupY, w, 22f, POPUP_TOP_RADIUS(), glass);
        ShapeRenderer.drawRoundedBorder(pose, popupX, popupY, w, h, HudMetrics.borderHairline(),
                RadiusFactory.all(RadiusRole.PANEL), theme.getForegroundStroke().mulAlpha(alpha));
        ShapeRenderer.drawRoundedBorder(pose,
                popupX - 1f, popupY - 1f, w + 2f, h + 2f, HudMetrics.borderThickness(),
                RadiusFactory.outer(RadiusRole.PANEL, 1f), dot.mulAlpha(alpha * 0.8f));

        Color textColor = theme.getWhite().mulAlpha(alpha), dim = theme.getGrayLight().mulAlpha(alpha), accent = dot.mulAlpha(alpha);
        float segmentX = popupX + styleSegmentXUnscaled();
        float segmentY = popupY + styleRowYUnscaled() + (S_STYLE_ROW_H - S_SEG_H) / 2f;
        float segmentWidth = styleSegmentWidth();
        CornerRadii segmentRadius = RadiusFactory.pill(S_SEG_H);
        ctx.drawSurface(SurfaceKind.CONTROL, segmentX, segmentY, S_SEG_W, S_SEG_H, segmentRadius, dim.mulAlpha(S_TRACK_ALPHA));
        // The highlight is inset 1 px, 36 px wide, and slides by styleAnim times 38 px, so it
        // glides between segments instead of jumping.
        ctx.drawRoundedRect(segmentX + S_SEG_INSET + segmentWidth * styleAnim.update(style.ordinal()), segmentY + S_SEG_INSET, segmentWidth - 2f, 10f, segmentRadius, accent);

        FontRenderer.beginBatch();
        // The title and the close glyph are centred on y = 11, the middle of the 22 px title
        // strip.
        ctx.drawText(Fonts.MEDIUM.getFont(7.5f), "Target HUD", popupX + 8f, popupY + 11f - Fonts.MEDIUM.getFont(7.5f).height() / 2f, textColor);
        ctx.drawText(Fonts.ICONS.getFont(6f), "B", popupX + w - 14f, popupY + 11f - Fonts.ICONS.getFont(6f).height() / 2f, dim);
        String[] labels = {"Display nickname", "Ping & distance", "Show equipment", "Show health bar"};
        SizedFont labelFont = Fonts.MEDIUM.getFont(7f);
        ctx.drawText(labelFont, "Style", popupX + S_SIDE_PAD, popupY + styleRowYUnscaled() + S_STYLE_ROW_H / 2f - labelFont.height() / 2f, textColor);
        SizedFont segmentFont = Fonts.MEDIUM.getFont(S_SEG_LABEL_SIZE);
        Style[] styles = Style.values();
        for (int i = 0; i < styles.length; i++) {
            String value = styles[i].label();
            // Each style name is centred in its segment; the selected one uses the bright text
            // colour and the others use the dim one.
            ctx.drawText(segmentFont, value, segmentX + segmentWidth * i + (segmentWidth - segmentFont.width(value)) / 2f,
                    segmentY + (S_SEG_H - segmentFont.height()) / 2f, styles[i] == style ? textColor : dim);
        }
        for (int i = 0; i < labels.length; i++) {
            float rowY = popupY + rowYUnscaled(i) + S_ROW_H / 2f;
            ctx.drawText(labelFont, labels[i], popupX + S_SIDE_PAD, rowY - labelFont.height() / 2f, textColor);
        }
        FontRenderer.endBatch();

        for (int i = 0; i < labels.length; i++) {
            float rowY = popupY + rowYUnscaled(i) + S_ROW_H / 2f;
            float toggle = 0.0f;
            switch (i) {
                // Each knob spring eases toward its flag, so a toggle animates even if it was
                // flipped by load.
                case 0 -> toggle = nickAnim.update(displayNickname ? 1.0f : 0.0f);
                case 1 -> toggle = pingAnim.update(showPingDistance ? 1.0f : 0.0f);
                case 2 -> toggle = equipAnim.update(showEquipment ? 1.0f : 0.0f);
                case 3 -> toggle = healthBarAnim.update(showHealthBar ? 1.0f : 0.0f);
            }
            float trackW = 16;
            float trackH = 8;
            float trackX = popupX + w - S_SIDE_PAD - trackW, trackY = rowY - trackH / 2f;
            // The track colour blends from the dim chip to the accent as the knob travels.
            Color track = dim.mulAlpha(0.5f).mix(accent, toggle);
            ctx.drawSurface(SurfaceKind.CONTROL, trackX, trackY, trackW, trackH, RadiusFactory.pill(trackH), track);
            float knob = 6;
            // The knob travels 16 - 6 - 2 = 8 px, from 1 px off the left edge to 1 px off the
            // right.
            ctx.drawRoundedRect(trackX + 1f + (trackW - knob - 2f) * toggle, trackY + 1f, knob, knob,
                    RadiusFactory.pill(knob), theme.getWhite().mulAlpha(alpha));
        }
        pose.popMatrix();
        // Leaves text batching begun on exit, balancing the endBatch at the top.
        FontRenderer.beginBatch();
    }

    @Override
    public JsonObject save() {
        // Extends the base element's saved data with the style name and the four flags.
        JsonObject obj = super.save();
        obj.addProperty("style", style.name());

        obj.addProperty("displayNickname", displayNickname);
        obj.addProperty("showPingDistance", showPingDistance);
        obj.addProperty("showEquipment", showEquipment);
        obj.addProperty("showHealthBar", showHealthBar);
        return obj;
    }

    @Override
    public void load(JsonObject obj) {
        // Missing keys keep the current values, and an unknown style name leaves the style
        // unchanged.
        super.load(obj);
        if (obj.has("style")) {
            String name = obj.get("style").getAsString();
            for (Style candidate : Style.values()) {
                if (candidate.name().equals(name)) {
                    style = candidate;
                    break;
                }
            }
        }
        if (obj.has("displayNickname")) displayNickname = obj.get("displayNickname").getAsBoolean();

        if (obj.has("showPingDistance")) showPingDistance = obj.get("showPingDistance").getAsBoolean();

        if (obj.has("showEquipment")) showEquipment = obj.get("showEquipment").getAsBoolean();
        if (obj.has("showHealthBar")) showHealthBar = obj.get("showHealthBar").getAsBoolean();
    }

    public void setTarget(LivingEntity newTarget) {
        // Hiding fades out first; `target` is cleared only once the fade reports exactly 0, so the
        // old entity keeps drawing while it shrinks.
        if (newTarget == null) {
            toggleAnimation.update(0.0f);
            if (toggleAnimation.value() == 0.0f) target = null;
        } else if (newTarget != target) {
            toggleAnimation.update(0.0f);
            if (toggleAnimation.value() == 0.0f) target = newTarget;
        } else {
            toggleAnimation.update(1.0f);
        }
    }

    /**
     * The label is shown in the selector. The ordinal sets the segment position, the cycle order
     * and the highlight offset, and save/load match constants by name().
     */
    public enum Style {MODERN("Modern"), COMPACT("Compact");
        private final String label;

        Style(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    // --- Modern layout (unscaled px; the Modern panel is drawn at {@value #PANEL_SCALE}) ---
    private static final float PANEL_W = 154f;
    private static final float PAD = 6f;
    private static final float AVATAR = 22f;
    private static final float NAME_GAP = 7f;
    // --- Modern style ---
    private static final float BAR_H = 5f;
    /**
     * Twelve segments, so each one stands for 1/12 of max health: about 1.67 points at 20 max.
     */
    private static final int SEGMENTS = 12;
    private static final float SEG_GAP = 1.6f;
    /**
     * 15 px boxes; with the 3 px gap they make up the 18 px pitch in drawEquipmentRow.
     */
    private static final float EQUIP_BOX = 15f;
    private static final float EQUIP_GAP = 3f;
    /**
     * Occupied boxes are drawn stronger than empty ones so worn gear stands out.
     */
    private static final float EQUIP_FILLED_ALPHA = 0.8f;
    private static final float EQUIP_EMPTY_ALPHA = 0.3f;
    private static final float DUR_BAR_H = 1.6f;
    /** Uniform shrink so the Modern HUD reads small. */
    private static final float PANEL_SCALE = 0.8f;
    /** How long the "−N" hit-delta bubble lingers and fades. */
    private static final long DELTA_MS = 1000L;
    /** The HP number flashes toward white for this many ms after a hit. */
    private static final long FLASH_MS = 320L;
    /** Height reported for the Modern panel before it is first drawn. */
    private static final float MODERN_FALLBACK_H = 40f;
    /** Full- and low-health ends of the health colour lerp (health is the deliberate hue exception). */
    private static final Color HP_GREEN = new Color(95, 220, 120);
    private static final Color HP_RED = new Color(235, 80, 80);
    /** The ghost chip behind the HP fill, catching up slowly. */
    private static final Color GHOST = new Color(255, 120, 100, 190);
    /** Combat red: the just-landed damage number and the hurt shadow and border. */
    private static final Color COMBAT = new Color(240, 72, 72);

    /**
     * The hover hold applies out of combat and the combat hold applies within 4000 ms of a swing;
     * the same 4000 ms also sets the combat window in inCombat.
     */
    private static final long HOVER_HOLD_MS = 1500L, COMBAT_HOLD_MS = 4000L;
    /**
     * The aim must rest on a new candidate this long during combat before the lock moves.
     */
    private static final long SWITCH_HOVER_MS = 250L;
    /** Drop the lock beyond this range (sq blocks) so it never chases someone across the map. */
    private static final double MAX_TRACK_DISTANCE_SQ = 48d * 48d;

    // --- Fallback avatar for entities without a skin ---
    private static final float AVATAR_GLYPH_SIZE = 12f;
    /**
     * The shadow behind the Compact avatar.
     */
    private static final float AVATAR_SHADOW_ALPHA = 0.16f;
    private static final String AVATAR_GLYPH = "?";
    private static final String DISTANCE_FORMAT = "%.1fm";
    private static final String USE_TIME_FORMAT = "%.2fs";

    // --- Compact style: avatar at the left, subtitle / name / gear beside it, health ring at the right. ---
    private static final float C_PANEL_W = 118.5f;
    private static final float C_PANEL_H = 36f;
    private static final float C_PAD = 5f;
    private static final float C_AVATAR = 26f;
    private static final float C_AVATAR_SHADOW = 5f;
    private static final float C_TEXT_X = C_PAD + C_AVATAR + 4f;      // 35 - left edge of all text
    private static final float C_SUB_Y = C_PAD + 1.25f;           // 6.25 - the subtitle line
    private static final float C_SUB_SIZE = 5f;
    /**
     * Sits 6 px below the subtitle line, leaving room for its 5 px font.
     */
    private static final float C_NAME_Y = 12.25f;
    private static final float C_NAME_SIZE = 7.5f;
    private static final float C_TEXT_MAX_W = 55.5f;  // shared ellipsis boundary
    private static final float C_EQUIP_Y = 23.25f;
    private static final float C_EQUIP_ICON = 6f;
    private static final float C_EQUIP_STEP = 8.5f;                 // gear pitch
    private static final int C_EQUIP_PLACEHOLDERS = 4;              // empty armour slots still get a box
    /**
     * The ring centre is 101 px from the left, so with radius 10 it runs from 91 to 111 inside the
     * 118.5 px panel.
     */
    private static final float C_RING_CX = 101f;                   // health ring at the right side
    private static final float C_RING_CY = 18.5f;
    private static final float C_RING_RADIUS = 10f;
    private static final float C_RING_THICKNESS = 2.5f;
    private static final float C_RING_TEXT_SIZE = 6.5f;
    private static final String C_UNKNOWN_HEALTH = "?";

    // --- Item-use overlay on the avatar: the used item and its timer ---
    private static final float C_USE_ICON = 12f;
    /**
     * The overlay icon box spans 12 to 24 horizontally and is centred inside the 5 to 31 avatar.
     */
    private static final float C_USE_ICON_X = 12f;
    private static final float C_USE_ICON_Y = 8f;
    private static final float C_USE_TEXT_Y = 21f;
    private static final float C_USE_TEXT_SIZE = 5f;
    private static final float C_USE_SCRIM_ALPHA = 0.78f;          // darkening swept over the avatar
    private static final float C_USE_MIN_ALPHA = 0.001f;           // below this the item-use block draws nothing
    private static final long USE_STALE_MS = 750L;                 // an unchanged use counter this long reads as finished
    /**
     * 20 ticks per second * 60 = 1200 ticks, which is one minute of use.
     */
    private static final int CONTINUOUS_USE_TICKS = 20 * 60;       // uses at least this long show elapsed time
    private static final float TICKS_PER_SECOND = 20f;

    // --- Hurt flash ---
    private static final float COMBAT_SHADOW_SOFTNESS = 7f;
    private static final float COMBAT_SHADOW_ALPHA = 0.28f;
    private static final float COMBAT_BORDER_ALPHA = 0.85f;
    /** Natural size of an item sprite. */
    private static final float ITEM_SPRITE_SIZE = 16f;
    /**
     * hurtPulse treats the hurt timer as running from 10 down to 0, peaking at 5.
     */
    private static final int HURT_TIME_MAX = 10;
    private static final float HURT_PULSE_SCALE = 2f;
    /**
     * Half depth: a full hurt pulse lowers green and blue to about half of 255.
     */
    private static final float HURT_TINT_DEPTH = 0.5f;
    private static final int CHANNEL_MAX = 255;
    // --- Shared strings ---
    private static final String SUB_SEPARATOR = "  ·  ";
    private static final String LABEL_PLAYER = "Player";
    private static final String LABEL_VILLAGER = "Villager";
    private static final String LABEL_ANIMAL = "Animal";
    private static final String LABEL_MOB = "Mob";
    private static final String LABEL_ENTITY = "Entity";
    // --- Settings popup: title bar with close glyph, one segmented "Style" control,
    //     then label-left / toggle-right rows ---
    private static final float S_W = PANEL_W;
    private static final float S_ROW_H = 13f;
    private static final float S_CONTENT_TOP = 28f;
    private static final float S_BOTTOM_PAD = 7f;
    /**
     * Must match the labels array and the click switch, which both expect four rows.
     */
    private static final int S_ROWS = 4;            // the four display toggles
    private static final float S_STYLE_ROW_H = 17f;           // docked control row: caption + segmented selector
    private static final float S_SIDE_PAD = 10f;
    private static final float S_SEG_W = 76f;    // segmented selector width
    private static final float S_SEG_H = 12f;                 // segmented selector height
    private static final float S_SEG_INSET = 1f;              // highlight margin inside the track
    private static final float S_SEG_LABEL_SIZE = 6.5f;
    private static final float S_TRACK_ALPHA = 0.5f;              // unlit segment chip, over the shell
    private static final String S_STYLE_LABEL = "Style";
    private static final float S_POPUP_GAP = 6f;           // gap between the HUD and the popup
}
