/*
 * Shows one ring per active item-cooldown group of the local player, laid out as a centred row in
 * a fixed-width box. Each render runs three steps in order. collectCooldowns bumps a frame counter
 * and passes every vanilla cooldown entry to observe, which finds or creates a Ring and stamps it
 * with start tick, end tick and the current frame. advanceRings then treats rings stamped with
 * this frame as present and sets their appear springs toward 1. It sets the others toward 0 and
 * removes them once they have shrunk away. A lazily made ender pearl preview ring appears only
 * while chat is open and nothing is cooling. Drawing walks the rings left to right, each returning
 * the next left edge, with widths scaled by their appear springs.
 */
package evo.systems.base.modules.hud;

import evo.Evolution;
import evo.mixin.ItemCooldownInstanceAccessor;
import evo.mixin.ItemCooldownsAccessor;
import evo.render.EvoGraphics;
import evo.render.anim.Spring;
import evo.systems.base.font.SizedFont;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.Theme;
import evo.util.MouseUtil;
import evo.util.color.Color;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;

import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/// Evolution's draggable item-cooldown ring box.
///
/// Vanilla cooldowns are keyed by cooldown group. Each group gets a ring that grows in when it
/// appears and shrinks out once it clears, with the group's item icon in the centre and the
/// remaining time below.
public class CooldownRingsHud extends HudElement {
   private static final float RING_RADIUS = 9F;
   private static final float RING_DIAMETER = RING_RADIUS * 2F;
   private static final float RING_THICKNESS = 1.5F;
   private static final float RING_GAP = 6F;
   private static final float LABEL_GAP = 2.5F;
   /// Size of the item icon drawn inside a ring.
   private static final float ICON_SIZE = 10F;
   private static final float ITEM_PIXELS = 16F;
   private static final float HALF = 0.5F;
   private static final float FULL_PROGRESS = 1F;
   private static final float MIN_VISIBLE_PROGRESS = 0.002F;
   private static final float TRACK_ALPHA = 0.18F;
   private static final float HIDDEN_SCALE = 0.01F;
   private static final int BOX_RING_SLOTS = 5;
   /**
    * 18 × 5 + 6 × 4 = 114 px, room for five full rings and their gaps.
    */
   private static final float BOX_WIDTH = RING_DIAMETER * BOX_RING_SLOTS + RING_GAP * (BOX_RING_SLOTS - 1);
   /**
    * At 20 game ticks per second, one tenth of a second is 2 ticks.
    */
   private static final int TICKS_PER_TENTH = 2;
   private static final int TENTHS_PER_SECOND = 10;
   private static final int SECONDS_PER_MINUTE = 60;
   /**
    * 600 tenths: at or above this, labels switch from seconds to minutes.
    */
   private static final int TENTHS_PER_MINUTE = TENTHS_PER_SECOND * SECONDS_PER_MINUTE;
   private static final int TWO_DIGITS = 10;
   private static final char DECIMAL_POINT = '.';
   private static final char MINUTE_SEPARATOR = ':';
   private static final char ZERO_DIGIT = '0';
   private static final String SECONDS_SUFFIX = "s";
   /**
    * A tenths value that remainingTenths never returns, so a new ring always builds its first
    * label.
    */
   private static final int NO_CACHED_TENTHS = Integer.MIN_VALUE;
   private static final float PREVIEW_PROGRESS = 0.60F;
   /// 9.6 seconds shown on the preview ring.
   private static final int PREVIEW_TENTHS = 96;

   private final List<Ring> rings = new ArrayList<>();
   /**
    * Bound once so the per-frame forEach reuses a single consumer instance.
    */
   private final BiConsumer<Identifier, Object> observer = this::observe;
   /**
    * Shared by all rings; each label keeps its own String via toString.
    */
   private final StringBuilder labelBuilder = new StringBuilder();
   /**
    * Set before observation so resolveIcon, which runs during the forEach, can ask it for a
    * stack's cooldown group.
    */
   private ItemCooldowns observedCooldowns;
   /**
    * Only compared for equality against seenFrame, so wrapping on overflow does not break presence
    * checks.
    */
   private int frame;
   private Ring preview;

   public CooldownRingsHud(final String name, final float x, final float y, final float width,
                           final float height, final float paddingDone, final float topView, final Align align) {
      super(name, x, y, width, height, paddingDone, topView, align);
   }

   @Override
   public void render(final EvoGraphics graphics) {
      final SizedFont font = HudStyle.labelFont();
      this.width = BOX_WIDTH;
      this.height = RING_DIAMETER + LABEL_GAP + font.height();

      final float clock = this.collectCooldowns();
      final boolean cooling = this.advanceRings();
      // The preview's presence needs chat open and no real ring seen this frame; a fading preview
      // still shrinks out through previewRing.
      final Ring preview = this.previewRing(mc.gui.screen() instanceof ChatScreen && !cooling);
      final float rowWidth = this.rowWidth(preview);
      // Cooldown collection and spring updates above still run while nothing is drawn, so rings
      // keep animating and pruning while hidden.
      if (rowWidth <= HIDDEN_SCALE) return;

      final Theme theme = Evolution.getInstance().getThemeManager().getCurrentTheme();
      // Packed RGB; the alpha of each ring, arc and label is applied per draw from its appear
      // scale.
      final int fill = theme.getColor().getRGB();
      final int track = theme.getWhite().getRGB();
      final int label = theme.getWhite().getRGB();

      // Starts so that the scaled row is centred in the fixed-width box.
      float ringX = this.x + (this.width - rowWidth) * HALF;
      final float ringY = this.y + RING_RADIUS;
      for (int i = 0; i < this.rings.size(); i++) {
         final Ring ring = this.rings.get(i);
         ringX = this.drawRing(graphics, font, ring, ringX, ringY, clock, fill, track, label);
      }
      if (preview != null)
         this.drawRing(graphics, font, preview, ringX, ringY, clock, fill, track, label);
   }

   /// Observes every cooldown of the local player and returns the current tick clock.
   private float collectCooldowns() {
      // Incremented before observation so rings stamped in this call match the value advanceRings
      // compares against.
      this.frame++;
      if (mc.player == null) {
         // With no player nothing is observed, so advanceRings sees every ring as absent and
         // shrinks them all out.
         this.observedCooldowns = null;
         return 0F;
      }
      final ItemCooldowns cooldowns = mc.player.getCooldowns();
      this.observedCooldowns = cooldowns;
      final ItemCooldownsAccessor access = (ItemCooldownsAccessor) cooldowns;
      access.getCooldowns().forEach(this.observer);
      // Tick count plus the partial tick gives a fractional clock, so arcs and labels move
      // smoothly between game ticks.
      return access.getTickCount()
            + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
   }

   /// Updates or enters one group seen this frame.
   private void observe(final Identifier group, final Object raw) {
      final ItemCooldownInstanceAccessor instance = (ItemCooldownInstanceAccessor) raw;
      Ring ring = this.find(group);
      if (ring == null) {
         // The icon is resolved once, when the group is first seen, and kept for the ring's
         // lifetime.
         ring = new Ring(group, this.resolveIcon(group));
         this.rings.add(ring);
      }
      // Refreshing start and end each frame picks up a cooldown that was restarted for the same
      // group.
      ring.track(instance.getStartTime(), instance.getEndTime(), this.frame);
   }

   private Ring find(final Identifier group) {
      for (int i = 0, size = this.rings.size(); i < size; i++) {
         final Ring ring = this.rings.get(i);
         if (ring.group.equals(group)) return ring;
      }
      return null;
   }

   /// Advances ring membership and prunes exit animations that have finished.
   private boolean advanceRings() {
      boolean cooling = false;
      // Walks backwards so remove(i) does not shift rings that are still to be visited.
      for (int i = this.rings.size() - 1; i >= 0; i--) {
         final Ring ring = this.rings.get(i);
         final boolean present = ring.seenFrame == this.frame;
         ring.appear.update(present ? 1F : 0F);
         if (present) cooling = true;
         else if (ring.appear.value() <= HIDDEN_SCALE) this.rings.remove(i);
      }
      return cooling;
   }

   /// Ender pearl preview ring, shown while chat is open and nothing is cooling down.
   private Ring previewRing(final boolean present) {
      if (this.preview == null) {
         if (!present) return null;
         // Created only once it is wanted, with its ring id from the item registry.
         this.preview = new Ring(BuiltInRegistries.ITEM.getKey(Items.ENDER_PEARL), Items.ENDER_PEARL.getDefaultInstance());
      }
      this.preview.appear.update(present ? 1F : 0F);
      // Dropping the preview once it has faded lets the next chat opening recreate it growing from
      // 0.
      if (!present && this.preview.appear.value() <= HIDDEN_SCALE) {
         this.preview = null;
         return null;
      }
      return this.preview;
   }

   private float rowWidth(final Ring preview) {
      float w = 0F;
      for (int i = 0, size = this.rings.size(); i < size; i++) w += slotWidth(this.rings.get(i));
      if (preview != null) w += slotWidth(preview);
      // Removes the trailing gap; e.g. two full rings give 2 × 24 − 6 = 42, and an empty row gives
      // 0 rather than −6.
      return Math.max(0F, w - RING_GAP);
   }

   private static float slotWidth(final Ring ring) {
      // Each slot is a diameter plus a gap, scaled by the ring's appear value, so neighbours slide
      // together as a ring shrinks.
      return (RING_DIAMETER + RING_GAP) * ring.appear.value();
   }

   private float drawRing(final EvoGraphics graphics, final SizedFont font, final Ring ring, final float left, final float cy,
                          final float clock, final int fill, final int track, final int label) {
      final float scale = ring.appear.value();
      final float slotWidth = slotWidth(ring);
      // Rings too small to see are skipped but still advance the cursor by their (tiny) slot
      // width.
      if (scale <= HIDDEN_SCALE) return left + slotWidth;

      // The centre sits one scaled radius into the slot, so the ring's left edge stays at left
      // while it scales.
      final float cx = left + RING_RADIUS * scale;
      // The preview shows fixed values, because its start and end times are never tracked.
      final float remaining = ring == this.preview
            ? PREVIEW_PROGRESS : ring.remainingFraction(clock);
      final int tenths = ring == this.preview
            ? PREVIEW_TENTHS : ring.remainingTenths(clock);
      final String text = ring.label(tenths, this.labelBuilder);

      graphics.pushMatrix();
      graphics.pose().translate(cx, cy);
      graphics.pose().scale(scale, scale);
      // Track ring.
      graphics.drawRing(0F, 0F, RING_RADIUS, RING_THICKNESS, FULL_PROGRESS,
            Color.getRGBWithAlpha(track, TRACK_ALPHA * scale));
      // Skips a near-empty fill arc, leaving only the track.
      if (remaining > MIN_VISIBLE_PROGRESS)
         graphics.drawRing(0F, 0F, RING_RADIUS, RING_THICKNESS, remaining,
               Color.getRGBWithAlpha(fill, scale));

      // Item icon centred in the ring; unresolved groups stay as bare rings.
      if (!ring.icon.isEmpty() && MouseUtil.hudItemsVisible()) {
         graphics.pushMatrix();
         // 10 / 16 = 0.625; translating by −8 in item space after scaling centres the 16 px item
         // on the ring centre.
         final float s = ICON_SIZE / ITEM_PIXELS;
         graphics.pose().scale(s, s);
         graphics.pose().translate(-ITEM_PIXELS * HALF, -ITEM_PIXELS * HALF);
         graphics.item(ring.icon, 0, 0);
         graphics.popMatrix();
      }

      // Text is centred under the ring in ring-local coordinates, so it scales and fades with the
      // ring.
      graphics.drawText(font, text, -font.width(text) * HALF,
            RING_RADIUS + LABEL_GAP, Color.getRGBWithAlpha(label, scale));
      graphics.popMatrix();
      return left + slotWidth;
   }

   private ItemStack resolveIcon(final Identifier group) {
      // If the group id names a real item it is used directly; otherwise the inventory is scanned
      // for a stack in that cooldown group, and an empty stack means a bare ring.
      final Optional<Item> direct = BuiltInRegistries.ITEM.getOptional(group);
      if (direct.isPresent() && direct.get() != Items.AIR) return direct.get().getDefaultInstance();
      if (mc.player == null || this.observedCooldowns == null) return ItemStack.EMPTY;
      final Inventory inventory = mc.player.getInventory();
      for (int i = 0; i < inventory.getContainerSize(); i++) {
         final ItemStack stack = inventory.getItem(i);
         // The first matching stack wins; copying with count 1 keeps a stack-size number off the
         // icon.
         if (!stack.isEmpty() && group.equals(this.observedCooldowns.getCooldownGroup(stack)))
            return stack.copyWithCount(1);
      }
      return ItemStack.EMPTY;
   }

   /**
    * Per-group state: identity and icon are fixed at creation, while tick times and seenFrame are
    * overwritten by track each frame the group is present.
    */
   private static final class Ring {
      private final Identifier group;
      private final ItemStack icon;
      private final Spring appear = Spring.layout(MotionRole.MEDIUM, 0F);
      private int startTime;
      private int endTime;
      private int seenFrame;
      private int cachedTenths = NO_CACHED_TENTHS;
      /**
       * Placeholder until label first runs, which it always does on first draw because
       * cachedTenths starts at the sentinel.
       */
      private String cachedLabel = SECONDS_SUFFIX;

      private Ring(final Identifier group, final ItemStack icon) {
         this.group = group;
         this.icon = icon;
      }

      private void track(final int start, final int end, final int frame) {
         this.startTime = start;
         this.endTime = end;
         this.seenFrame = frame;
      }

      private float remainingFraction(final float clock) {
         final int duration = this.endTime - this.startTime;
         // A zero or negative span reads as finished, which also avoids dividing by zero.
         if (duration <= 0) return 0F;
         // E.g. start 100, end 120, clock 110 gives 10 / 20 = 0.5 of the ring still filled.
         return Math.clamp((this.endTime - clock) / duration, 0F, 1F);
      }

      private int remainingTenths(final float clock) {
         // E.g. end 120, clock 103.3 gives 16.7 / 2 = 8.35, rounded up to 9 tenths ("0.9s"); the
         // value reaches 0 only once the clock passes the end.
         return (int) Math.ceil(Math.max(0F, this.endTime - clock) / TICKS_PER_TENTH);
      }

      private String label(final int tenths, final StringBuilder builder) {
         // The string is rebuilt only when the tenths value changes, at most about every 2 ticks
         // per ring.
         if (tenths == this.cachedTenths) return this.cachedLabel;
         this.cachedTenths = tenths;
         builder.setLength(0);
         // Below a minute the format is seconds and one decimal, e.g. 96 → "9.6s". Otherwise it is
         // minutes and zero-padded seconds with the tenths dropped, e.g. 754 → 75 s → "1:15", and
         // 605 → "1:00".
         if (tenths < TENTHS_PER_MINUTE) {
            builder.append(tenths / TENTHS_PER_SECOND).append(DECIMAL_POINT)
                  .append(tenths % TENTHS_PER_SECOND).append(SECONDS_SUFFIX);
         } else {
            final int seconds = tenths / TENTHS_PER_SECOND;
            final int rem = seconds % SECONDS_PER_MINUTE;
            builder.append(seconds / SECONDS_PER_MINUTE).append(MINUTE_SEPARATOR);
            if (rem < TWO_DIGITS) builder.append(ZERO_DIGIT);
            builder.append(rem);
         }
         this.cachedLabel = builder.toString();
         return this.cachedLabel;
      }
   }
}
