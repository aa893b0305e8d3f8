/*
 * Adds hunger, saturation and health information to the HUD and to food tooltips.
 * renderFoodOverlay works out the hunger and saturation the held food would give through FoodMath,
 * then draws ghost hunger icons and a thin saturation strip under each hunger icon.
 * renderHealthPreview draws ghost hearts for the health FoodMath says the held food could unlock,
 * and appendFoodTooltip returns a longer copy of a tooltip. Each entry point needs the module and
 * its own setting to be on. The "held food" is the main hand first, then the offhand, and only if
 * the player can eat it now. All ghost sprites share one alpha pulse driven by FrameClock, so they
 * fade in and out together.
 */
package evo.systems.base.modules.impl.render;

import evo.systems.base.food.FoodMath;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.util.time.FrameClock;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;

@ModuleInfo(name = "FoodInfo", category = Category.RENDER, description = "Saturation, restore and heal indication on the hunger bar plus an optimal eating order advisor")
public final class FoodInfoModule extends evo.systems.base.modules.Module {

    /**
     * Single shared instance; the private constructor stops any others from being made.
     */
    public static final FoodInfoModule INSTANCE = new FoodInfoModule();

    private static final Identifier FOOD_FULL_SPRITE = Identifier.withDefaultNamespace("hud/food_full");
    private static final Identifier FOOD_HALF_SPRITE = Identifier.withDefaultNamespace("hud/food_half");
    private static final Identifier FOOD_FULL_HUNGER_SPRITE = Identifier.withDefaultNamespace("hud/food_full_hunger");
    private static final Identifier FOOD_HALF_HUNGER_SPRITE = Identifier.withDefaultNamespace("hud/food_half_hunger");
    private static final Identifier HEART_FULL_SPRITE = Identifier.withDefaultNamespace("hud/heart/full");
    private static final Identifier HEART_HALF_SPRITE = Identifier.withDefaultNamespace("hud/heart/half");
    private static final Identifier HEART_HARDCORE_FULL_SPRITE = Identifier.withDefaultNamespace("hud/heart/hardcore_full");
    private static final Identifier HEART_HARDCORE_HALF_SPRITE = Identifier.withDefaultNamespace("hud/heart/hardcore_half");

    private static final int ICON_COUNT = 10;
    private static final int ICON_SIZE = 9;
    /**
     * The step is one pixel less than the icon size, so neighbouring hunger icons overlap by a
     * pixel; hearts use the same spacing.
     */
    private static final int ICON_STEP = 8;
    private static final int HEARTS_PER_ROW = 10;
    private static final int HEART_SIZE = 9;
    private static final int HEART_STEP = 8;
    private static final int HALVES_PER_ICON = 2;
    /**
     * Each hunger icon stands for two food or saturation units, so ten icons cover 0 to 20.
     */
    private static final float FOOD_UNITS_PER_ICON = 2f;

    /**
     * The saturation strip is one pixel tall, sits 8 pixels below the row top and is at most 7
     * pixels wide. It starts one pixel in from each icon's right edge and grows to the left.
     */
    private static final int SEGMENT_INSET = 1;
    private static final int SEGMENT_WIDTH = 7;
    private static final int SATURATION_BAR_TOP = 8;
    private static final int SATURATION_BAR_BOTTOM = 9;
    private static final int SATURATION_COLOR = 0xFFF6C445;
    private static final int SATURATION_PREVIEW_COLOR = 0xFFFFDE84;

    /**
     * Serves as opaque-free white for ghost sprites and also as the mask that strips the alpha
     * byte in withAlpha.
     */
    private static final int GHOST_RGB_MASK = 0x00FFFFFF;
    private static final int ALPHA_SHIFT = 24;
    private static final int ALPHA_MAX = 255;
    /**
     * The pulse is sin(ms / 780), so one full cycle takes about 2π × 780 ≈ 4900 ms.
     */
    private static final double PULSE_PERIOD_MS = 780.0;
    private static final float PULSE_BASE = 0.5f;
    private static final float PULSE_AMPLITUDE = 0.5f;
    /**
     * Ghost alpha moves between 0.24 and 0.66 as the pulse moves between 0 and 1.
     */
    private static final float GHOST_MIN_ALPHA = 0.24f;
    private static final float GHOST_MAX_ALPHA = 0.66f;
    /**
     * The saturation preview never drops below 55% alpha and pulses up to fully opaque.
     */
    private static final float PREVIEW_ALPHA_FLOOR = 0.55f;

    private static final String DECIMAL_FORMAT = "%.1f";
    private static final String TOOLTIP_VALUES = "Hunger +%d    Saturation +%s";
    private static final String TOOLTIP_HEAL = "Heals +%s HP";
    private static final String TOOLTIP_WASTE = "Wastes %s saturation right now";
    private static final String TOOLTIP_BLOCKED = "Cannot be eaten right now";

    private final BooleanSetting saturationOverlay = new BooleanSetting(
        "Saturation Overlay", "Draws the hidden saturation value over the hunger bar", true
    );
    private final BooleanSetting restorePreview = new BooleanSetting(
        "Restore Preview", "Ghost hunger and saturation the held food would restore", true
    );
    private final BooleanSetting healthPreview = new BooleanSetting(
        "Health Preview", "Ghost hearts for the health the held food unlocks through natural regeneration", true
    );
    private final BooleanSetting foodTooltip = new BooleanSetting(
        "Food Tooltip", "Adds hunger, saturation and heal values to item tooltips", true
    );
    private final BooleanSetting eatAdvisor = new BooleanSetting(
        "Eat Advisor", "Ranks the food in your inventory by the order that heals the most", true
    );

    private FoodInfoModule() {
    }

    /**
     * True only when the module and its Eat Advisor setting are both on.
     */
    public boolean isAdvisorActive() {
        return isEnabled() && eatAdvisor.isEnabled();
    }

    /**
     * top is the hunger row's top edge and right is its right edge; icon 0 is the rightmost.
     * Without an edible held item, or with Restore Preview off, both "after" values equal the
     * current ones, so the saturation strip shows no preview part.
     */
    public void renderFoodOverlay(GuiGraphicsExtractor extractor, Player player, int top, int right) {
        if (!isEnabled() || player == null) return;

        FoodData foodData = player.getFoodData();
        int food = foodData.getFoodLevel();
        float saturation = foodData.getSaturationLevel();

        FoodProperties held = heldFoodProperties(player);
        boolean preview = restorePreview.isEnabled() && held != null;
        int foodAfter = preview ? FoodMath.foodAfterEating(food, held.nutrition()) : food;
        // Saturation after eating is worked out from the food level after eating, not the current
        // one, so it has to follow foodAfter.
        float saturationAfter = preview
            ? FoodMath.saturationAfterEating(foodAfter, saturation, held.saturation())
            : saturation;

        // Ghost icons are drawn before the saturation strip, so the strip lands on top of them.
        if (preview) drawHungerPreview(extractor, player, top, right, food, foodAfter);
        if (saturationOverlay.isEnabled()) drawSaturationBar(extractor, top, right, saturation, saturationAfter);
    }

    /**
     * Health values count half-hearts as points. top is the first heart row, and each further row
     * of ten hearts goes one lineHeight higher.
     */
    public void renderHealthPreview(GuiGraphicsExtractor extractor, Player player, int left, int top,
                                    int lineHeight, float maxHealth, int lastHealth) {
        if (!isEnabled() || !healthPreview.isEnabled() || player == null) return;

        FoodProperties held = heldFoodProperties(player);
        if (held == null) return;

        FoodData foodData = player.getFoodData();
        float potential = FoodMath.healthPotentialGain(foodData.getFoodLevel(), foodData.getSaturationLevel(), held);
        // Gains this small are treated as float noise and draw nothing.
        if (potential <= 0.0001F) return;

        // Worked case: max 20, health 13, potential 4.5 rounds up to 5, so healthNext = 18 and
        // points 14 to 18 get ghosts.
        int maxHealthPrev = Mth.ceil(maxHealth);
        int health = Mth.clamp(lastHealth, 0, maxHealthPrev);
        int healthNext = Math.min(maxHealthPrev, health + Mth.ceil(potential));
        if (healthNext <= health) return;

        boolean hardcore = player.level().getLevelData().isHardcore();
        int ghost = ghostColor();
        // Point p belongs to heart (p - 1) / 2. An odd point draws the half sprite and an even
        // point draws the full sprite at the same spot. In the case above, point 14 gives a full
        // sprite on heart 6, and points 15 and 16 give a half and then a full sprite on heart 7.
        for (int halfHp = health + 1; halfHp <= healthNext; halfHp++) {
            int heart = (halfHp - 1) / HALVES_PER_ICON;
            int x = left + (heart % HEARTS_PER_ROW) * HEART_STEP;
            int y = top - (heart / HEARTS_PER_ROW) * lineHeight;
            boolean half = (halfHp - 1) % HALVES_PER_ICON == 0;
            Identifier sprite = half
                ? (hardcore ? HEART_HARDCORE_HALF_SPRITE : HEART_HALF_SPRITE)
                : (hardcore ? HEART_HARDCORE_FULL_SPRITE : HEART_FULL_SPRITE);
            extractor.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, x, y, HEART_SIZE, HEART_SIZE, ghost);
        }
    }

    /**
     * Returns the original list unchanged when the module or setting is off, when there is no
     * player, or when the stack is not food. Otherwise it returns a copy with a blank line, then
     * the gold values line, then either the blocked line alone or the heal line plus an optional
     * waste line.
     */
    public List<Component> appendFoodTooltip(List<Component> original, ItemStack stack) {
        if (!isEnabled() || !foodTooltip.isEnabled() || mc.player == null) return original;
        FoodProperties properties = FoodMath.propertiesOf(stack);
        if (properties == null) return original;

        FoodData foodData = mc.player.getFoodData();
        int food = foodData.getFoodLevel();
        float saturation = foodData.getSaturationLevel();

        // Adds to a copy, so the caller's list is never changed here.
        List<Component> lines = new ArrayList<>(original);
        lines.add(Component.empty());
        lines.add(Component.literal(String.format(
            Locale.ROOT, TOOLTIP_VALUES, properties.nutrition(), format(properties.saturation())
        )).withStyle(ChatFormatting.GOLD));

        // Uses the food's canAlwaysEat flag. A food the player cannot eat now stops after the
        // blocked line, without heal or waste figures.
        if (!mc.player.canEat(properties.canAlwaysEat())) {
            lines.add(Component.literal(TOOLTIP_BLOCKED).withStyle(ChatFormatting.DARK_GRAY));
            return lines;
        }

        // Heal and waste depend on the player's current hunger and saturation, so the same item
        // shows different numbers over time.
        float heal = FoodMath.healthPotentialGain(food, saturation, properties);
        lines.add(Component.literal(String.format(Locale.ROOT, TOOLTIP_HEAL, format(heal)))
            .withStyle(ChatFormatting.GREEN));

        float wasted = FoodMath.wastedSaturation(food, saturation, properties);
        if (wasted > 0.0001F) {
            lines.add(Component.literal(String.format(Locale.ROOT, TOOLTIP_WASTE, format(wasted)))
                .withStyle(ChatFormatting.RED));
        }
        return lines;
    }

    /**
     * For icon i, the full threshold is unit 2i + 2 and the half threshold is unit 2i + 1. A full
     * ghost appears where eating crosses the full threshold; otherwise a half ghost appears where
     * it crosses only the half threshold. Example: food 5 to 9 gives full ghosts on icons 2 and 3
     * and a half ghost on icon 4.
     */
    private void drawHungerPreview(GuiGraphicsExtractor extractor, Player player, int top, int right,
                                   int food, int foodAfter) {
        // No gain (for example, a full bar) draws nothing.
        if (foodAfter <= food) return;

        // Matches the vanilla icon style, using the hunger variants while the Hunger effect is
        // active.
        boolean hungerEffect = player.hasEffect(MobEffects.HUNGER);
        Identifier full = hungerEffect ? FOOD_FULL_HUNGER_SPRITE : FOOD_FULL_SPRITE;
        Identifier half = hungerEffect ? FOOD_HALF_HUNGER_SPRITE : FOOD_HALF_SPRITE;
        int ghost = ghostColor();

        for (int icon = 0; icon < ICON_COUNT; icon++) {
            int firstUnit = icon * (int) FOOD_UNITS_PER_ICON + HALVES_PER_ICON;
            int halfUnit = icon * (int) FOOD_UNITS_PER_ICON + 1;
            // Icon 0 sits flush against right, and each further icon moves 8 pixels to the left.
            int x = right - icon * ICON_STEP - ICON_SIZE;

            if (food < firstUnit && foodAfter >= firstUnit) {
                extractor.blitSprite(RenderPipelines.GUI_TEXTURED, full, x, top, ICON_SIZE, ICON_SIZE, ghost);
            } else if (food < halfUnit && foodAfter >= halfUnit) {
                extractor.blitSprite(RenderPipelines.GUI_TEXTURED, half, x, top, ICON_SIZE, ICON_SIZE, ghost);
            }
        }
    }

    /**
     * For each icon, the brighter preview part covers the width between the current and
     * after-eating saturation, left of the current fill. The solid current fill runs from rigX
     * leftward.
     */
    private void drawSaturationBar(GuiGraphicsExtractor extractor, int top, int right,
                                   float saturation, float saturationAfter) {
        int previewColor = withAlpha(SATURATION_PREVIEW_COLOR, PREVIEW_ALPHA_FLOOR + (1f - PREVIEW_ALPHA_FLOOR) * pulse());
        int barTop = top + SATURATION_BAR_TOP;
        int barBottom = top + SATURATION_BAR_BOTTOM;

        for (int icon = 0; icon < ICON_COUNT; icon++) {
            int rigX = right - icon * ICON_STEP - SEGMENT_INSET;
            int current = segmentWidth(saturation, icon);
            int preview = segmentWidth(saturationAfter, icon);
            if (preview > current) {
                extractor.fill(rigX - preview, barTop, rigX - current, barBottom, previewColor);
            }
            if (current > 0) {
                extractor.fill(rigX - current, barTop, rigX, barBottom, SATURATION_COLOR);
            }
        }
    }

    /**
     * Maps the share of saturation in this icon's two-unit slot to 0 to 7 pixels. With saturation
     * 5: icon 0 gives 7, icon 2 gets 1 unit, so 3.5 rounds to 4, and icon 3 gives 0.
     */
    private static int segmentWidth(float saturation, int icon) {
        float icons = Mth.clamp(saturation - icon * FOOD_UNITS_PER_ICON, 0f, FOOD_UNITS_PER_ICON);
        return Math.round(SEGMENT_WIDTH * (icons / FOOD_UNITS_PER_ICON));
    }

    /**
     * The offhand is checked only when the main-hand item is missing, not food, or cannot be eaten
     * now.
     */
    private FoodProperties heldFoodProperties(Player player) {
        FoodProperties main = edibleProperties(player, player.getMainHandItem());
        return main != null ? main : edibleProperties(player, player.getOffhandItem());
    }

    private static FoodProperties edibleProperties(Player player, ItemStack stack) {
        FoodProperties properties = FoodMath.propertiesOf(stack);
        // Returns null both for non-food and for food the player cannot eat right now.
        return properties != null && player.canEat(properties.canAlwaysEat()) ? properties : null;
    }

    /**
     * Ranges from 0 to 1.
     */
    private static float pulse() {
        return PULSE_BASE + PULSE_AMPLITUDE * (float) Math.sin(FrameClock.elapsedMillis() / PULSE_PERIOD_MS);
    }

    private static int ghostColor() {
        return withAlpha(GHOST_RGB_MASK, GHOST_MIN_ALPHA + (GHOST_MAX_ALPHA - GHOST_MIN_ALPHA) * pulse());
    }

    /**
     * Replaces the alpha byte of argb, clamped to 0 to 255. For example, alpha 0.5 becomes
     * round(127.5) = 128.
     */
    private static int withAlpha(int argb, float alpha) {
        int a = Mth.clamp(Math.round(alpha * ALPHA_MAX), 0, ALPHA_MAX);
        return (a << ALPHA_SHIFT) | (argb & GHOST_RGB_MASK);
    }

    /**
     * Locale.ROOT keeps the decimal point a '.', whatever the system locale.
     */
    private static String format(float value) {
        return String.format(Locale.ROOT, DECIMAL_FORMAT, value);
    }
}
