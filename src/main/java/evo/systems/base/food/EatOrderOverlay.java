/*
 * Overlays an eating-order hint on the player's inventory slots while a container screen is open
 * and the player can take damage. render gathers the edible stacks in player-inventory slots and
 * asks FoodPlanner for a plan whenever the food state or those stacks change. It then draws each
 * planned step on its slot as a border, a numbered badge and an optional bite count, plus a
 * summary chip above the screen. The plan, its label and the signature of the inputs it was built
 * from are static and persist between frames; reset clears them whenever the overlay cannot show.
 * All drawing happens between ShapeRenderer.beginGui and endGui, inside a GUI batch.
 */
package evo.systems.base.food;

import evo.Evolution;
import evo.mixin.HandledScreenAccessor;
import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.render.shader.GuiBatchRenderer;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.hud.HudMetrics;
import evo.systems.base.modules.impl.render.FoodInfoModule;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.Theme;
import evo.util.MinecraftAccess;
import evo.util.color.Color;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lombok.experimental.UtilityClass;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

@UtilityClass
public class EatOrderOverlay implements MinecraftAccess {
    private static final float SLOT_SIZE = 16f;
    private static final float SLOT_BORDER_INSET = 1f;
    private static final float BADGE_SIZE = 9f;
    private static final float BADGE_OFFSET = 2f;
    private static final float BADGE_FONT_SIZE = 6f;
    private static final float COUNT_FONT_SIZE = 5.5f;
    private static final float COUNT_OFFSET = 1f;
    private static final float CHIP_FONT_SIZE = 7f;
    private static final float CHIP_PADDING = 5f;
    private static final float CHIP_GAP = 4f;
    /**
     * Used as the minimum margin on both axes, not only for y, when placing the summary chip.
     */
    private static final float MIN_Y = 2f;

    // Small downward nudge applied to text positions.
    private static final float TEXT_BASELINE_FIX = 0.5f;

    /**
     * Full opacity for the first step and half for the rest, so the next item to eat stands out.
     */
    private static final float LEAD_ALPHA = 1f;
    private static final float TRAIL_ALPHA = 0.5f;
    private static final float BORDER_ALPHA = 0.85f;
    private static final float CHIP_ALPHA = 0.9f;

    // Saturation is rounded to 1/20 steps in the signature.
    private static final float SATURATION_QUANTUM = 20f;
    /**
     * These patterns are formatted with Locale.ROOT, so the decimal separator is always a dot.
     */
    private static final String CHIP_LABEL = "Eat order  +%s HP";
    private static final String BITE_LABEL = "x%d";
    private static final String DECIMAL_FORMAT = "%.1f";

    /**
     * Accent for steps where part of the saturation would not fit the bar.
     */
    private static final Color WASTE_COLOR = new Color(238, 162, 54);

    // Signature uses the slot index so duplicate identical foods stay distinct.
    private static final long SIGNATURE_SEED = 1125899906842597L;
    private static final long SIGNATURE_MULTIPLIER = 31L;

    /**
     * Cached between frames. Long.MIN_VALUE marks that no plan has been built since the last
     * reset.
     */
    private static FoodPlan plan = FoodPlan.EMPTY;
    private static String summaryLabel = "";
    private static long planSignature = Long.MIN_VALUE;

    public static void render() {
        final FoodInfoModule module = FoodInfoModule.INSTANCE;
        if (!module.isAdvisorActive() || mc.player == null) {
            return;
        }

        // In modes where the player cannot be hurt, the cached plan is dropped so it is rebuilt
        // from scratch once damage applies again.
        if (mc.gameMode == null || !mc.gameMode.canHurtPlayer()) {
            reset();
            return;
        }

        if (!(mc.gui.screen() instanceof AbstractContainerScreen<?> screen)) {
            reset();
            return;
        }

        final List<Slot> slots = screen.getMenu().slots;
        final FoodData food = mc.player.getFoodData();
        // Rebuilds the plan only when the signature of the food state and edible slots differs
        // from the cached one.
        refresh(food.getFoodLevel(), food.getSaturationLevel(), slots);
        if (plan.isEmpty()) {
            return;
        }

        final HandledScreenAccessor accessor = (HandledScreenAccessor) screen;
        final float originX = accessor.getX();
        final float originY = accessor.getY();

        final Theme theme = Evolution.getInstance().getThemeManager().getCurrentTheme();
        // Starts and ends the GUI batch only when no outer batch is already recording, so the
        // overlay can join a batch opened by its caller.
        final boolean ownsBatch = !GuiBatchRenderer.isRecording();
        ShapeRenderer.beginGui();
        if (ownsBatch) {
            GuiBatchRenderer.begin();
        }
        // The finally block ends the batch and GUI shape mode even if drawing throws, so the
        // renderer is not left mid-batch.
        try {
            // Callers already supply absolute GUI coordinates; never stack window offset on top.
            final RenderContext context = RenderContext.of(0, 0, 0f);
            final List<FoodPlan.Step> steps = plan.steps();
            for (int i = 0; i < steps.size(); i++) {
                final FoodPlan.Step step = steps.get(i);
                // Skips step indices that do not fit the current slot list.
                if (step.slotIndex() < 0 || step.slotIndex() >= slots.size()) {
                    continue;
                }

                final Slot slot = slots.get(step.slotIndex());
                // Slot positions are relative to the container, so the screen origin is added to
                // them.
                drawStep(context, theme, step, originX + slot.x, originY + slot.y);
            }

            drawSummary(context, theme, originX, originY);
        } finally {
            if (ownsBatch) {
                GuiBatchRenderer.end();
            }

            ShapeRenderer.endGui();
        }
    }

    private static void reset() {
        planSignature = Long.MIN_VALUE;
        plan = FoodPlan.EMPTY;
        summaryLabel = "";
    }

    private static void drawStep(final RenderContext context, final Theme theme, final FoodPlan.Step step, final float screenX, final float screenY) {
        // Orders are 1-based, so order 1 is the step to eat first.
        final boolean lead = step.order() == 1;
        final Color accent = step.isWasteful() ? WASTE_COLOR : theme.getColor();
        final float alphaScale = lead ? LEAD_ALPHA : TRAIL_ALPHA;

        // The border grows by one pixel on each side, wrapping the 16 by 16 slot in an 18 by 18
        // box.
        ShapeRenderer.drawRoundedBorder(context.pose(), screenX - SLOT_BORDER_INSET, screenY - SLOT_BORDER_INSET, SLOT_SIZE + SLOT_BORDER_INSET * 2f, SLOT_SIZE + SLOT_BORDER_INSET * 2f, HudMetrics.borderThickness(), RadiusFactory.all(RadiusRole.CHIP), accent.mulAlpha(alphaScale * BORDER_ALPHA));

        // The badge overlaps the slot's top-left corner, starting 2 pixels above and to the left
        // of it.
        final float badgeX = screenX - BADGE_OFFSET;
        final float badgeY = screenY - BADGE_OFFSET;
        context.drawRoundedRect(badgeX, badgeY, BADGE_SIZE, BADGE_SIZE, RadiusFactory.dot(BADGE_SIZE), accent.mulAlpha(alphaScale));

        final SizedFont badgeFont = Fonts.BOLD.getFont(BADGE_FONT_SIZE);
        final String orderLabel = String.valueOf(step.order());
        // Centres the label in the 9-pixel badge. A 4-pixel-wide digit on a slot at x starts at x
        // - 2 + (9 - 4) / 2 = x + 0.5.
        context.drawText(badgeFont, orderLabel, badgeX + (BADGE_SIZE - badgeFont.width(orderLabel)) / 2f, badgeY + (BADGE_SIZE - badgeFont.height()) / 2f + TEXT_BASELINE_FIX, theme.getWhite().mulAlpha(alphaScale));

        // Single-bite steps show only the badge. Larger ones also print a count such as x3.
        if (step.bites() <= 1) {
            return;
        }

        final SizedFont countFont = Fonts.MEDIUM.getFont(COUNT_FONT_SIZE);
        final String countLabel = String.format(Locale.ROOT, BITE_LABEL, step.bites());
        // Right- and bottom-aligns the count inside the slot, one pixel from its edges.
        context.drawText(countFont, countLabel, screenX + SLOT_SIZE - countFont.width(countLabel) - COUNT_OFFSET, screenY + SLOT_SIZE - countFont.height() - COUNT_OFFSET, accent.mulAlpha(alphaScale));
    }

    private static void drawSummary(final RenderContext context, final Theme theme, final float originX, final float originY) {
        final SizedFont font = Fonts.MEDIUM.getFont(CHIP_FONT_SIZE);
        final String label = summaryLabel;

        final float chipWidth = font.width(label) + CHIP_PADDING * 2f;
        final float chipHeight = font.height() + CHIP_PADDING * 2f;

        // With a GUI width of 320 and a chip 100 wide, maxX is 218, so an origin of 250 is pulled
        // back to 218. The outer max keeps maxX at 2 when the chip is wider than the window, so
        // clamp never gets an upper bound below its lower one.
        final float maxX = Math.max(MIN_Y, mc.getWindow().getGuiScaledWidth() - chipWidth - MIN_Y);
        final float x = Mth.clamp(originX, MIN_Y, maxX);
        // Places the chip above the container with a 4-pixel gap, but never closer than 2 pixels
        // to the top.
        final float y = Math.max(MIN_Y, originY - chipHeight - CHIP_GAP);
        context.drawSurface(SurfaceKind.TOOLTIP, x, y, chipWidth, chipHeight, RadiusFactory.all(RadiusRole.CARD), theme.getForegroundColor().mulAlpha(CHIP_ALPHA));
        ShapeRenderer.drawRoundedBorder(context.pose(), x, y, chipWidth, chipHeight, HudMetrics.borderRim(), RadiusFactory.all(RadiusRole.CARD), theme.getColor().mulAlpha(BORDER_ALPHA));
        context.drawText(font, label, x + CHIP_PADDING, y + CHIP_PADDING + TEXT_BASELINE_FIX, theme.getWhite());
    }

    /**
     * Candidate indices are positions in the full menu slot list, which is what render later
     * resolves through slots.get.
     */
    private static List<FoodPlanner.Candidate> collect(final List<Slot> slots) {
        final List<FoodPlanner.Candidate> candidates = new ArrayList<>();
        for (int i = 0; i < slots.size(); i++) {
            final Slot slot = slots.get(i);
            if (!isEdibleSource(slot)) {
                continue;
            }
            final ItemStack stack = slot.getItem();
            candidates.add(new FoodPlanner.Candidate(i, stack, FoodMath.propertiesOf(stack), stack.getCount()));
        }

        return candidates;
    }

    /**
     * A slot counts as a food source if it belongs to the player inventory and holds something edible.
     */
    private static boolean isEdibleSource(final Slot slot) {
        // Slots of the opened container itself are excluded, even when they hold food.
        return slot.container instanceof Inventory && FoodMath.propertiesOf(slot.getItem()) != null;
    }

    /**
     * Runs every frame. The empty label stored for an empty plan is never drawn, because render
     * returns before drawing the summary.
     */
    private static void refresh(final int foodLevel, final float saturation, final List<Slot> slots) {
        final long signature = signatureOf(foodLevel, saturation, slots);
        if (signature == planSignature) {
            return;
        }

        planSignature = signature;
        plan = FoodPlanner.plan(foodLevel, saturation, collect(slots));
        summaryLabel = plan.isEmpty() ? "" : String.format(Locale.ROOT, CHIP_LABEL, format(plan.healthGain()));
    }

    /**
     * Folds the food level, the saturation and, for every edible player-inventory slot, its index,
     * item identity and count into a 31-based rolling hash. Saturation is scaled by 20 and
     * rounded, so 5.01 and 5.0 both give 100 and do not force a rebuild.
     */
    private static long signatureOf(final int foodLevel, final float saturation, final List<Slot> slots) {
        long signature = SIGNATURE_SEED * SIGNATURE_MULTIPLIER + foodLevel;
        signature = signature * SIGNATURE_MULTIPLIER + Math.round(saturation * SATURATION_QUANTUM);
        for (int i = 0; i < slots.size(); i++) {
            final Slot slot = slots.get(i);
            if (!isEdibleSource(slot)) {
                continue;
            }
            final ItemStack stack = slot.getItem();
            signature = signature * SIGNATURE_MULTIPLIER + i;
            // identityHashCode of the Item is the same for every stack of one item type. The slot
            // index mixed in just before keeps two such slots apart.
            signature = signature * SIGNATURE_MULTIPLIER + System.identityHashCode(stack.getItem());
            signature = signature * SIGNATURE_MULTIPLIER + stack.getCount();
        }

        return signature;
    }

    /**
     * One decimal place with Locale.ROOT: 2 becomes "2.0" and 4.8 stays "4.8".
     */
    private static String format(final float value) {
        return String.format(Locale.ROOT, DECIMAL_FORMAT, value);
    }
}
