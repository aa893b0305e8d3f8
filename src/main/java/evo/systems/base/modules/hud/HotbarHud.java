/*
 * Draws a locked, bottom-centred hotbar each frame, recomputing its position from the GUI size
 * instead of from saved settings. Anything is drawn only in creative mode or when the game mode
 * can hurt the player. Outside creative it draws the relocated vanilla status bars and an XP bar.
 * It also draws the held-item name and action-bar message above the panel, the level number, an
 * animated off-hand card, a sliding selection indicator and nine slots. Each HotBarSlot keeps its
 * own springs and last-seen item and count, so slots must be rendered every frame for change
 * detection to work. Slot counts and bind labels are handed to HudTextQueue in screen coordinates.
 */
package evo.systems.base.modules.hud;

import com.google.gson.JsonObject;

import evo.Evolution;
import evo.mixin.DrawContextAccessor;
import evo.mixin.InGameHudAccessor;
import evo.render.CornerRadii;
import evo.render.EvoGraphics;
import evo.render.RadiusFactory;
import evo.render.SurfaceKind;
import evo.render.anim.Spring;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.impl.misc.FastSwapModule;
import evo.systems.base.modules.impl.misc.InterfaceModule;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.Theme;
import evo.systems.photo.PhotoHotbarOverlay;
import evo.util.color.Color;
import evo.util.time.FrameClock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.Font;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.util.profiling.Profiler;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2f;

public class HotbarHud extends HudElement {
    /**
     * Inset of the selection card inside a slot; with 24-px slots the card is 24 - 2*1.5 = 21 px
     * square.
     */
    private static final float SLOT_CARD_MARGIN = 1.5f;
    private static final float SLOT_CARD_RADIUS = 6.0f;
    private static final float SLOT_GLOW_SOFTNESS = 6.0f;
    private static final float SLOT_GLOW_ALPHA = 0.22f;
    private static final float SLOT_FILL_ALPHA = 0.10f;
    private static final float SLOT_BORDER_ALPHA = 0.80f;
    private static final float SLOT_MARKER_RATIO = 0.45f;
    private static final float SLOT_MARKER_HEIGHT = 1.5f;
    /**
     * Gap in GUI pixels between the bottom of the screen and the hotbar panel.
     */
    private static final float BOTTOM_MARGIN = 4.0f;

    private static final float COUNT_SHADOW_OFFSET = 0.5f;
    private static final float BIND_FONT_SIZE = 5.5f;
    private static final float BIND_INSET = 3.0f;
    private static final int COUNT_SHADOW_ARGB = new Color(0, 0, 0, 220).getRGB();
    private static final String COUNT_PREFIX = "x";
    /**
     * Counts 0 to 127 have their label strings cached in COUNT_TEXTS; other values allocate a new
     * string on every call.
     */
    private static final int CACHED_COUNTS = 128;
    private static final String[] COUNT_TEXTS = new String[CACHED_COUNTS];

    /**
     * Builds the lazily cached label on first use, so 64 becomes "x64" once and that string is
     * reused afterwards; negative or large counts bypass the cache.
     */
    private static String countText(int value) {
        if (value < 0 || value >= CACHED_COUNTS) {
            return COUNT_PREFIX + value;
        }
        String text = COUNT_TEXTS[value];
        if (text == null) {
            text = COUNT_PREFIX + value;
            COUNT_TEXTS[value] = text;
        }
        return text;
    }

    private static final Color XP_TRACK_COLOR = new Color(16, 20, 28, 180);
    private static final Color XP_FILL_COLOR = new Color(125, 235, 75);
    private static final float XP_GLOW_ALPHA = 0.30f;

    /**
     * Hotbar slots indexed 0 to 8 in drawing order; offHandSlot uses index -1, which render and
     * renderSlotContent treat as the off-hand (no selection, no bind label, fixed bob phase).
     */
    private final List<HotBarSlot> slots = new ArrayList<>();
    private final HotBarSlot offHandSlot = new HotBarSlot(-1);

    /**
     * Each spring is updated once per render call, so its motion depends on render being called
     * every frame.
     */
    private final Spring selectedSlotXAnim = Spring.layout(MotionRole.FAST);
    private final Spring offhandAnim = Spring.layout(MotionRole.MEDIUM);
    private final Spring healthAnim = Spring.layout(MotionRole.MEDIUM);
    private final Spring ghostHealthAnim = Spring.layout(MotionRole.DELIBERATE);
    private final Spring floatingToggleAnim = Spring.layout(MotionRole.SETTLED);

    /**
     * Always locked, because render overwrites x and y every frame anyway.
     */
    @Override
    public boolean isLocked() {
        return true;
    }

    @Override
    public void updatePhysics() {
        renderX = getX();
        renderY = getY();
        renderScale = getScale();
    }

    @Override
    public void load(JsonObject object) {
        // no-op
    }

    /**
     * The x and y arguments are only initial values: width becomes 9 * 24 = 216 and height 24, and
     * render recentres the panel.
     */
    public HotbarHud(String name, float x, float y, float defaultX, float defaultY, float reActiveX, float reActiveY, Align align) {
        super(name, x, y, defaultX, defaultY, reActiveX, reActiveY, align);

        float slotSize = HotBarSlot.SLOT_SIZE;

        this.width = slotSize * 9;
        this.height = slotSize;

        for (int i = 0; i < 9; i++) slots.add(new HotBarSlot(i));
    }

    @Override
    public void render(EvoGraphics c) {
        // Centres horizontally and sits BOTTOM_MARGIN above the bottom; for example, a 480-wide
        // GUI gives x = (480 - 216) / 2 = 132.
        this.x = (c.guiWidth() - this.width) / 2f;
        this.y = c.guiHeight() - this.height - BOTTOM_MARGIN;

        float absX = getX();
        float absY = getY();

        Theme theme = Evolution.getInstance().getThemeManager().getCurrentTheme();
        // In any other game mode the whole method draws nothing.
        if (hasCreativeInventory() || (mc.gameMode != null && mc.gameMode.canHurtPlayer())) {
            if (!hasCreativeInventory()) {
                c.pushMatrix();
                Matrix3x2f pose = c.pose();

                // Cancels the vanilla hotbar anchor (half width minus 91, height minus 39) so the
                // vanilla status bars are drawn relative to this panel instead.
                pose.translate(-(c.guiWidth() / 2 - 91), -(c.guiHeight() - 39));

                pose.scale(1f, 1f);
                
                pose.translate(absX, 0);

                // Places the status bars 20 px above the panel's top edge.
                pose.translate(0f, absY - 20f);

                ((InGameHudAccessor) mc.gui.hud).invokeRenderStatusBars(c);

                c.popMatrix();
            }


            // Experience level, or 0 when there is no player; it decides both the level label and
            // the tooltip height.
            int l = mc.player != null ? mc.player.experienceLevel : 0;

            // The tooltip sits 40 px above the panel, or 38 px only in creative with level 0.
            float tooltipY = l > 0 || !hasCreativeInventory() ? absY - 40f : absY - 38f;

            this.renderHeldItemTooltip(c, tooltipY);

            // The action-bar message goes 9 px above the item-name line so the two don't overlap.
            renderOverlayMessage(c, mc.getDeltaTracker(), tooltipY - 9f);


            SizedFont font = Fonts.MEDIUM.getFont(7f);

            // The level number is centred over the panel 18 px above it and is skipped at level 0.
            if (l > 0) {
                String string = String.valueOf(l);
                float strLen = font.width(string);

                c.drawText(font, string, absX + this.width / 2f - strLen / 2f, absY - 18f, Color.GREEN);
            }

            // Experience bar with a soft glow behind the fill.
            if (!hasCreativeInventory() && mc.player != null) {
                // A 3.5-px XP bar spanning the full panel width, 6 px above the panel's top edge.
                renderSleekXpBar(c, absX, absY - 6f, width, 3.5f, theme);
            }

            HudStyle.surface(c, x, y, width, height, RadiusFactory.uniform(HudMetrics.radiusPanelLarge()), Color.WHITE);
            PhotoHotbarOverlay.publish(absX, absY, height);

            ItemStack itemStack = mc.player.getOffhandItem();

            boolean isOffhandEmpty = itemStack.isEmpty();

            // The spring grows the off-hand card to 1 and shrinks it to 0 when the hand empties;
            // below 0.01 it is not drawn at all.
            float offhandTarget = isOffhandEmpty ? 0f : 1f;
            float offanim = offhandAnim.update(offhandTarget);
            if (offanim > 0.01f) {
                // The card is one slot wide and sits 12 px left of the panel.
                float offX = absX - height - 12f;
                float offY = absY;
                c.pushMatrix();
                // The translate-scale-translate sequence scales the card about its own centre
                // rather than about the origin.
                c.pose().translate(offX + height / 2f, offY + height / 2f);
                c.pose().scale(offanim, offanim);
                c.pose().translate(-(offX + height / 2f), -(offY + height / 2f));
                HudStyle.surface(c, offX, offY, height, height, RadiusFactory.uniform(HudMetrics.radiusPanelLarge()), Color.WHITE);
                offHandSlot.renderSlotContent(c, offX, offY, itemStack, false, theme);
                c.popMatrix();
            }

            int selectedSlot = mc.player != null ? mc.player.getInventory().getSelectedSlot() : 0;
            // The spring tracks the selected slot's left edge, for example slot 3 gives absX + 72,
            // so the card slides between slots; the margin is added after the spring.
            float selectedTargetX = absX + selectedSlot * height;
            float indicatorSize = height - SLOT_CARD_MARGIN * 2f;
            float indicatorX = selectedSlotXAnim.update(selectedTargetX) + SLOT_CARD_MARGIN;
            float indicatorY = absY + SLOT_CARD_MARGIN;
            CornerRadii indicatorRadii = RadiusFactory.uniform(SLOT_CARD_RADIUS);
            ShapeRenderer.drawShadow(c.pose(), indicatorX, indicatorY, indicatorSize, indicatorSize,
                    SLOT_GLOW_SOFTNESS, indicatorRadii, theme.getColor().withAlpha(SLOT_GLOW_ALPHA));
            c.drawSurface(SurfaceKind.CONTROL, indicatorX, indicatorY, indicatorSize, indicatorSize,
                    indicatorRadii, theme.getWhite().withAlpha(SLOT_FILL_ALPHA));
            ShapeRenderer.drawRoundedBorder(c.pose(), indicatorX, indicatorY, indicatorSize, indicatorSize,
                    HudMetrics.borderThickness(), indicatorRadii, theme.getColor().withAlpha(SLOT_BORDER_ALPHA));
            // Marker width is 21 * 0.45 = 9.45 px, centred on the card's bottom edge.
            float markerWidth = indicatorSize * SLOT_MARKER_RATIO;
            c.drawRoundedRect(indicatorX + (indicatorSize - markerWidth) / 2f,
                    indicatorY + indicatorSize - SLOT_MARKER_HEIGHT, markerWidth, SLOT_MARKER_HEIGHT,
                    RadiusFactory.pill(SLOT_MARKER_HEIGHT), theme.getColor());

            // Slots are laid left to right, each one panel-height (24 px) wide.
            float sx = absX;
            for (HotBarSlot slot : slots) {
                slot.render(c, sx, absY, theme);
                sx += height;
            }
        }
    }

    /**
     * Null-guards both the game mode and the player mode, returning false when either is missing.
     */
    private boolean hasCreativeInventory() {
        return mc.gameMode != null && mc.gameMode.getPlayerMode() != null && mc.gameMode.getPlayerMode().isCreative();
    }

    @Override
    protected void renderXLine(EvoGraphics c, SheetCode l) {

    }

    /**
     * Per-slot animation state; as an inner class it shares the outer floatingToggleAnim, so that
     * one spring is updated by every slot drawn in a frame.
     */
    class HotBarSlot {

        private static final long BOUNCE_DURATION_MS = 280L;
        private static final float BOUNCE_AMPLITUDE = 5.5f;
        private static final float SELECT_LIFT_PX = 4.5f;
        private static final float SELECT_SCALE = 0.18f;
        private static final float SLOT_SIZE = 24.0f;
        private static final float ICON_SCALE = 0.87f;
        private static final float ICON_PX = 16.0f;

        private final Spring animationEnable = Spring.layout(MotionRole.MEDIUM);
        private final Spring countPopAnimation = Spring.layout(MotionRole.FAST, 1f);
        private final int index;

        private boolean initialized = false;
        private Item lastItem = null;
        private int lastCount = 0;
        private long bounceStartMs = 0L;

        public HotBarSlot(int index) {
            this.index = index;
        }

        /**
         * The first call only records the stack. Later calls restart the bounce when a non-empty
         * stack differs from the last one in item identity or count. An emptied slot never
         * triggers it.
         */
        private float computeBounceOffset(ItemStack stack) {
            Item currentItem = stack.isEmpty() ? null : stack.getItem();
            int currentCount = stack.getCount();
            if (!initialized) {
                initialized = true;
            } else {
                boolean changed = currentItem != null &&
                        (currentItem != lastItem || currentCount != lastCount);
                if (changed) {
                    bounceStartMs = System.currentTimeMillis();
                    countPopAnimation.jumpTo(1.35f);
                }
            }
            lastItem = currentItem;
            lastCount = currentCount;
            // A bounceStartMs of 0 means no bounce is running.
            if (bounceStartMs == 0L) return 0f;
            long elapsed = System.currentTimeMillis() - bounceStartMs;
            if (elapsed >= BOUNCE_DURATION_MS) {
                bounceStartMs = 0L;
                return 0f;
            }
            // Half a sine over 280 ms, negative so the icon rises; at 140 ms t = 0.5 and the
            // offset peaks at -5.5 px.
            float t = elapsed / (float) BOUNCE_DURATION_MS;
            return -BOUNCE_AMPLITUDE * (float) Math.sin(t * Math.PI);
        }

        public void render(EvoGraphics c, float x, float y, Theme theme) {
            // Only hotbar indices can be selected; the off-hand index -1 never is.
            boolean selected = index >= 0
                    && mc.player != null
                    && index == mc.player.getInventory().getSelectedSlot();

            ItemStack stack = index >= 0
                    ? mc.player.getInventory().getNonEquipmentItems().get(index)
                    : mc.player.getOffhandItem();

            renderSlotContent(c, x, y, stack, selected, theme);
        }

        /**
         * Shared by hotbar slots and the off-hand card; it must run every frame per slot so the
         * springs and bounce state stay current.
         */
        public void renderSlotContent(EvoGraphics c, float x, float y, ItemStack stack, boolean selected, Theme theme) {
            animationEnable.update(selected ? 1f : 0f);
            // The upper clamp of 1.2 allows some spring overshoot to enlarge the icon.
            float animationLevel = Mth.clamp(animationEnable.value(), 0f, 1.2f);
            float bounceOffset = computeBounceOffset(stack);
            boolean floatingHotbarEnabled = InterfaceModule.INSTANCE.isFloatingHotbarEnabled();
            float floatingAmount = floatingToggleAnim.update(floatingHotbarEnabled ? 1f : 0f);
            // Idle bob is 1.2 px with a period of about 2136 ms (2π*340). Slots are phase-shifted
            // 160 ms apart and the off-hand uses 10 slots' worth. It fades out with the floating
            // toggle and as the slot becomes selected.
            float bob = (float) Math.sin((FrameClock.elapsedMillis() + (index >= 0 ? index : 10) * 160) / 340.0)
                    * 1.2f * floatingAmount * (1f - Mth.clamp(animationLevel, 0f, 1f));
            // Icon scale ranges from 0.87 * 0.94 ≈ 0.818 unselected to 0.87 * 1.12 ≈ 0.974 when
            // fully selected.
            float scale = ICON_SCALE * (0.94f + SELECT_SCALE * animationLevel);
            float center = SLOT_SIZE / 2f;
            float pivotX = x + center;
            float pivotY = y + center + bounceOffset + bob;

            if (!stack.isEmpty()) {
                c.pushMatrix();
                // Offsets by half of the scaled 16-px icon so the icon stays centred on the pivot
                // as it scales.
                c.pose().translate(pivotX - ICON_PX / 2f * scale, pivotY - ICON_PX / 2f * scale);
                c.pose().scale(scale, scale);
                c.item(stack, 0, 0);
                c.popMatrix();

                // Durability and cooldown overlays are snapped to whole pixels and follow the
                // bounce but not the bob.
                float barX = Math.round(x + (SLOT_SIZE - ICON_PX * scale) / 2f);
                float barY = Math.round(y + (SLOT_SIZE - ICON_PX * scale) / 2f + bounceOffset);
                c.pushMatrix();
                c.pose().translate(barX, barY);
                c.pose().scale(scale, scale);
                ((DrawContextAccessor) c).callDrawItemBar(stack, 0, 0);
                ((DrawContextAccessor) c).callDrawCooldownProgress(stack, 0, 0);
                c.popMatrix();

                // Counts are labelled only above 1.
                if (stack.getCount() > 1) {
                    SizedFont smallFont = Fonts.MEDIUM.getFont(BIND_FONT_SIZE);
                    String text = countText(stack.getCount());
                    // Right-aligned 4.5 px from the slot's right edge, sitting 3.5 px above the
                    // bottom.
                    float textX = x + SLOT_SIZE - smallFont.width(text) - 4.5f;
                    float textY = y + SLOT_SIZE - smallFont.height() - (BIND_INSET + COUNT_SHADOW_OFFSET);
                    Matrix3x2f m = c.pose();
                    // Applies the current pose to the point by hand, giving screen coordinates,
                    // because the queued text is not drawn under this pose. drawScale is the
                    // length of the x axis, so text inside the scaled off-hand card shrinks with
                    // it.
                    float drawX = (m.m00 * textX) + (m.m10 * textY) + m.m20;
                    float drawY = (m.m01 * textX) + (m.m11 * textY) + m.m21;
                    float drawScale = (float) Math.sqrt((m.m00 * m.m00) + (m.m01 * m.m01));
                    HudTextQueue.add(drawX, drawY, smallFont.getSize() * drawScale, COUNT_SHADOW_OFFSET * drawScale, text, theme.getWhite().getRGB(), COUNT_SHADOW_ARGB);
                }

                // Bind labels apply only to hotbar slots; a null label means nothing is drawn.
                String bindLabel = index >= 0 ? FastSwapModule.INSTANCE.bindLabel(stack) : null;
                if (bindLabel != null) {
                    SizedFont bindFont = Fonts.MEDIUM.getFont(BIND_FONT_SIZE * FastSwapModule.INSTANCE.bindScale());
                    float bindX = x + BIND_INSET;
                    float bindY = y + BIND_INSET;
                    Matrix3x2f m = c.pose();
                    float drawX = (m.m00 * bindX) + (m.m10 * bindY) + m.m20;
                    float drawY = (m.m01 * bindX) + (m.m11 * bindY) + m.m21;
                    float drawScale = (float) Math.sqrt((m.m00 * m.m00) + (m.m01 * m.m01));
                    HudTextQueue.add(drawX, drawY, bindFont.getSize() * drawScale, COUNT_SHADOW_OFFSET * drawScale, bindLabel, theme.getColor().getRGB(), COUNT_SHADOW_ARGB);
                }
            }
        }

    }

    private final Spring xpAnim = Spring.layout(MotionRole.MEDIUM);

    /**
     * Progress is clamped to 0..1 and eased by a spring. The fill is skipped below 0.5 px and
     * drawn at least one bar-height wide so the pill corners fit; for example, 0.5 progress on 216
     * px gives a 108-px fill.
     */
    private void renderSleekXpBar(EvoGraphics c, float x, float y, float width, float height, Theme theme) {
        Player player = mc.player;
        if (player == null) return;

        float xpProgress = Mth.clamp(player.experienceProgress, 0f, 1f);
        float eased = xpAnim.update(xpProgress);

        CornerRadii radii = RadiusFactory.pill(height);
        c.drawSurface(SurfaceKind.CONTROL, x, y, width, height, radii, XP_TRACK_COLOR);

        float fillWidth = width * eased;
        if (fillWidth > 0.5f) {
            ShapeRenderer.drawShadow(c.pose(), x, y, Math.max(fillWidth, height), height, 3f,
                    radii, XP_FILL_COLOR.mulAlpha(XP_GLOW_ALPHA));

            c.drawRoundedRect(x, y, Math.max(fillWidth, height), height, radii, XP_FILL_COLOR);
        }
    }

    // Renders the selected item's name above the hotbar.
    private void renderHeldItemTooltip(EvoGraphics c, float tooltipY) {
        // Every push must be matched by the pop at the end, which runs on both branches.
        Profiler.get().push("selectedItemName");

        // Reads vanilla's highlight timer and stack, so the name appears and fades on the vanilla
        // schedule.
        if (mc.gui.hud.toolHighlightTimer > 0 && !mc.gui.hud.lastToolHighlight.isEmpty()) {
            MutableComponent mutableText = Component.empty()
                    .append(mc.gui.hud.lastToolHighlight.getHoverName())
                    .withStyle(mc.gui.hud.lastToolHighlight.getRarity().color());

            // A custom-named item is shown in italics.
            if (mc.gui.hud.lastToolHighlight.has(DataComponents.CUSTOM_NAME)) {
                mutableText.withStyle(ChatFormatting.ITALIC);
            }

            Font font = mc.font;

            int n = font.width(mutableText);
            // Centred horizontally using the component's pixel width.
            int i = (c.guiWidth() - n) / 2;
            int j = (int) tooltipY;

            if (!mc.gameMode.canHurtPlayer() && !hasCreativeInventory()) {
                j += 6;
            }


            // Alpha is timer * 25.6, capped at 255; a timer of 5 gives 128, and 10 or more is
            // fully opaque.
            int k = (int) (mc.gui.hud.toolHighlightTimer * 256f / 10f);
            if (k > 255) {
                k = 255;
            }
            if (k > 0) {
                c.pose().pushMatrix();
                c.pose().translate(i, j);

                Evolution.getInstance().getThemeManager().getCurrentTheme();


                // The width n sizes the backdrop behind the text.
                c.textWithBackdrop(mc.gui.hud.getFont(), mutableText, 0, 0, n, ARGB.color(k, -1));


                c.pose().popMatrix();
            }
        }

        Profiler.get().pop();
    }

    /**
     * Draws the action-bar message centred at y with vanilla's fade and colour rules.
     */
    public final void renderOverlayMessage(EvoGraphics context, DeltaTracker tickCounter, float y) {
        Font textRenderer = mc.gui.hud.getFont();

        if (mc.gui.hud.overlayMessageString != null && mc.gui.hud.overlayMessageTime > 0) {
            Profiler.get().push("overlayMessage");

            // Subtracting the partial tick makes the fade smooth between ticks. Alpha is f *
            // 12.75, fully opaque above 20 ticks, and the text is hidden once alpha falls to 8 or
            // below (f under about 0.7).
            float f = (float) mc.gui.hud.overlayMessageTime - tickCounter.getGameTimeDeltaPartialTick(false);
            int k = (int) (f * 255.0f / 20.0f);
            if (k > 255) {
                k = 255;
            }


            if (k > 8) {
                context.pose().pushMatrix();
                context.pose().translate(context.guiWidth() / 2, y);

                int l;
                if (mc.gui.hud.animateOverlayMessageColor) {
                    // The animated colour cycles its hue as the remaining time counts down.
                    l = Mth.hsvToArgb(f / 50.0f, 0.7F, 0.6F, k);
                } else {
                    l = ARGB.color(k, -1);
                }

                int m = textRenderer.width(mc.gui.hud.overlayMessageString);
                // Shifts left by half the width and up 4 px so the text is centred on the anchor
                // point.
                context.pose().translate(-m / 2f, -4f);
                context.textWithBackdrop(textRenderer, mc.gui.hud.overlayMessageString, 0, 0, m, l);
                context.pose().popMatrix();
            }

            Profiler.get().pop();
        }
    }
}
