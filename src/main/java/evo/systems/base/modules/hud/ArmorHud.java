/*
 * Draws a four-column armour panel from the local player's head, chest, legs and feet slots each
 * frame. The panel's size is recomputed from HudStyle metrics and its visibility spring before
 * anything is drawn. The whole panel is then scaled about its centre inside one pushed matrix. A
 * first pass draws the plate or the percent text and bar for each slot, and a second pass draws
 * item icons on top. The per-slot arrays `fills`, `shownPercent` and `percentText` are indexed in
 * the same order as `SLOTS`, and they persist across frames and across changes of equipped piece.
 */
package evo.systems.base.modules.hud;

import evo.Evolution;
import evo.render.CornerRadii;
import evo.render.EvoGraphics;
import evo.render.RadiusFactory;
import evo.render.SurfaceKind;
import evo.render.anim.Spring;
import evo.systems.base.font.SizedFont;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.Theme;
import evo.util.MouseUtil;
import evo.util.color.Color;

import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/// Equipped-armour HUD: one column per slot, each with the piece's durability percentage over
/// a thin progress bar whose length is its remaining durability. Item icons draw only while
/// `MouseUtil.hudItemsVisible()` allows it; an empty slot shows a faint plate.
public class ArmorHud extends HudElement {
   /**
    * Column order left to right follows this array, and every per-slot array is sized by its
    * length.
    */
   private static final EquipmentSlot[] SLOTS =
         {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

   /// Footprint of one slot column.
   private static final float CELL_WIDTH = 22F;
   /// How large the piece icon draws at scale 1.
   private static final float ICON_PX = 16F;
   /// Scale of the piece icon inside its cell.
   private static final float ICON_SCALE = 0.8F;

   /**
    * 16 × 0.8 = 12.8 px square, used both for the empty plate and the scaled icon.
    */
   private static final float ICON_SIZE = ICON_PX * ICON_SCALE;
   /// Vertical gaps: icon -> text -> bar.
   private static final float TEXT_GAP = 2F;
   private static final float BAR_GAP = 2F;
   /// Inset of the percent bar inside the slot column, so it reads under the numbers rather
   /// than spanning the panel edge to edge.
   private static final float BAR_INSET = 3F;
   /// "No armour in this slot" cell: barely there, just enough to show where a piece goes.
   private static final float EMPTY_SLOT_ALPHA = 0.08F;
   /// Bar track alpha.
   private static final float TRACK_ALPHA = 0.12F;
   /// Divisor for centring inside a cell.
   private static final float HALF = 2F;
   /// Percent conversion: durability fraction to the displayed 0-100 figure.
   private static final float PERCENT_SCALE = 100F;
   /**
    * Marks a slot whose string has not been built yet; rounded percentages from durability in 0..1
    * are 0..100, so they never match it.
    */
   private static final int NO_PERCENT = -1;
   private static final String PERCENT_SUFFIX = "%";
   private static final String UNBREAKABLE_TEXT = "\u221e";

   /**
    * Starts at 0, so the panel grows in from nothing the first time it becomes visible.
    */
   private final Spring visible = Spring.layout(MotionRole.MEDIUM, 0F);
   /**
    * One smoothed bar fraction per slot; it is shared across whatever piece occupies that slot
    * over time.
    */
   private final Spring[] fills = new Spring[SLOTS.length];
   private final int[] shownPercent = new int[SLOTS.length];
   private final String[] percentText = new String[SLOTS.length];

   public ArmorHud(String name, float x, float y, float width, float height,
                   float paddingDone, float topView, Align align) {
      super(name, x, y, width, height, paddingDone, topView, align);
      // Bars start full and the percent cache empty.
      for (int i = 0; i < SLOTS.length; i++) {
         this.fills[i] = Spring.layout(MotionRole.MEDIUM, 1F);
         this.shownPercent[i] = NO_PERCENT;
         this.percentText[i] = "";
      }
   }

   @Override
   public void render(final EvoGraphics graphics) {
      // With no player nothing is drawn, and width and height keep their last values.
      if (mc.player == null) return;
      // Shown while anything is worn, or while chat is open.
      boolean worn = false;
      for (EquipmentSlot slot : SLOTS) {
         if (!mc.player.getItemBySlot(slot).isEmpty()) { worn = true; break; }
      }
      final SizedFont font = HudStyle.labelFont();
      final float pad = HudStyle.pad();
      final float gap = HudStyle.gap();
      final float contentH = ICON_SIZE + TEXT_GAP + font.height() + BAR_GAP + HudStyle.progressHeight();
      // With pad p and gap g this is 2p + 4 × 22 + 3g, e.g. 2 × 4 + 88 + 3 × 2 = 102 for p = 4, g
      // = 2.
      this.width = 2F * pad + SLOTS.length * CELL_WIDTH + (SLOTS.length - 1) * gap;
      this.height = 2F * pad + contentH;

      // Chat being open keeps an empty panel visible.
      final float target = worn || mc.gui.screen() instanceof ChatScreen ? 1F : 0F;
      final float shown = this.visible.update(target);
      // Returns before pushMatrix, so no matching pop is needed on this path.
      if (shown <= 0F) return;

      final Theme theme = Evolution.getInstance().getThemeManager().getCurrentTheme();
      final Color track = theme.getWhite().withAlpha(TRACK_ALPHA);

      // Scale the whole panel about its centre by the visibility spring.
      graphics.pushMatrix();
      // Translate to the centre, scale, then translate back: the panel shrinks toward its centre
      // rather than its top-left corner.
      graphics.pose().translate(this.x + this.width / 2F, this.y + this.height / 2F);
      graphics.pose().scale(shown, shown);
      graphics.pose().translate(-(this.x + this.width / 2F), -(this.y + this.height / 2F));
      HudStyle.surface(graphics, this.x, this.y, this.width, this.height,
            RadiusFactory.uniform(HudMetrics.radiusPanel()), Color.WHITE);

      final float valueY = this.y + pad;
      final float labelY = valueY + ICON_SIZE + TEXT_GAP;
      final float barY = labelY + font.height() + BAR_GAP;
      // (22 − 12.8) / 2 = 4.6 px from the cell's left edge, shared by the plate and the icon so
      // they line up.
      final float iconOffset = (CELL_WIDTH - ICON_SIZE) / HALF;

      final CornerRadii cell = RadiusFactory.uniform(RadiusFactory.of(RadiusRole.CHIP));
      for (int i = 0; i < SLOTS.length; i++) {
         final ItemStack stack = mc.player.getItemBySlot(SLOTS[i]);
         final float cellX = this.cellLeft(i, pad, gap);

         if (stack.isEmpty()) {
            // Empty slot: a faint plate where the icon would sit.
            graphics.drawSurface(SurfaceKind.CONTROL, cellX + iconOffset, valueY,
                  ICON_SIZE, ICON_SIZE, cell, theme.getWhite().withAlpha(EMPTY_SLOT_ALPHA));
            continue;
         }

         // The max-damage check keeps the division below from dividing by zero.
         final boolean damageable = stack.isDamageableItem() && stack.getMaxDamage() > 0;
         // E.g. damage 100 of max 400 gives 1 − 0.25 = 0.75, shown as 75%.
         final float durability = damageable
               ? 1F - (float) stack.getDamageValue() / stack.getMaxDamage() : 1F;
         // The bar and its colour follow the spring-smoothed value, while the text uses the raw
         // durability, so the number jumps and the bar eases.
         final float fill = this.fills[i].update(durability);
         final Color healthColor = HudStyle.healthColor(fill);

         final String percent = damageable
               ? this.percentText(i, Math.round(durability * PERCENT_SCALE))
               : UNBREAKABLE_TEXT;
         graphics.drawText(font, percent, cellX + (CELL_WIDTH - font.width(percent)) / HALF,
               labelY, damageable ? healthColor : theme.getGrayLight());

         // The bar is 22 − 2 × 3 = 16 px wide, starting 3 px in from the cell edge.
         final float innerX = cellX + BAR_INSET;
         final float innerW = CELL_WIDTH - BAR_INSET * HALF;
         graphics.drawSurface(SurfaceKind.CONTROL, innerX, barY, innerW, HudStyle.progressHeight(),
               RadiusFactory.pill(HudStyle.progressHeight()), track);
         HudStyle.progress(graphics, innerX, barY, innerW, fill, healthColor);
      }

      // Item icons, centred in their cells at the empty plate's position.
      if (MouseUtil.hudItemsVisible())
         for (int i = 0; i < SLOTS.length; i++) {
            final ItemStack stack = mc.player.getItemBySlot(SLOTS[i]);
            if (!stack.isEmpty()) {
               graphics.pushMatrix();
               graphics.pose().translate(this.cellLeft(i, pad, gap) + iconOffset, valueY);
               graphics.pose().scale(ICON_SCALE, ICON_SCALE);
               graphics.item(stack, 0, 0);
               graphics.popMatrix();
            }
         }

      // Pops the visibility transform pushed before the panel surface.
      graphics.popMatrix();
   }

   /// Left edge of one equipment slot column.
   private float cellLeft(final int slot, final float pad, final float gap) {
      // Slot i starts i × (22 + gap) after the left padding; e.g. slot 2 with gap 2 sits at x +
      // pad + 48.
      return this.x + pad + slot * (CELL_WIDTH + gap);
   }

   /// The memoised `"NN%"`, rebuilt only when the displayed integer changes.
   private String percentText(final int slot, final int percent) {
      // Reassigns only when the integer changes, so a steady percentage reuses the same string
      // each frame.
      if (this.shownPercent[slot] != percent) {
         this.shownPercent[slot] = percent;
         this.percentText[slot] = percent + PERCENT_SUFFIX;
      }
      return this.percentText[slot];
   }
}
