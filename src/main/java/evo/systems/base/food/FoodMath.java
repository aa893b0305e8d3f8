/*
 * Simulates how eating changes hunger and saturation, and how much health the resulting bars can
 * still regenerate. Eating first raises hunger and clamps it, then adds saturation capped by the
 * new hunger level. healthPotential turns a hunger and saturation pair into regenerable health,
 * and the gain and waste functions compare the states before and after one food. Each function
 * depends only on its arguments, so a sequence of meals can be simulated by passing one result
 * into the next call.
 */
package evo.systems.base.food;

import lombok.experimental.UtilityClass;

import net.minecraft.core.component.DataComponents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;

/**
 * Model of vanilla survival food mechanics used by {@link FoodPlanner}.
 * <p>
 * All functions are pure: they take the simulated scalars instead of mutating player state, so
 * the planner can explore alternative orders safely.
 */
@UtilityClass
public final class FoodMath {
    /** Maximum hunger level. */
    public static final int MAX_FOOD_LEVEL = 20;

    /** Natural health regeneration only starts consuming saturation at full hunger (food == 20). */
    public static final int SATURATED_REGEN_FOOD_LEVEL = 20;

    /** Natural health regeneration stops once food drops below 18. */
    public static final int SLOW_REGEN_FOOD_LEVEL = 18;

    /** Exhaustion units per saturation point. */
    public static final float EXHAUSTION_PER_SATURATION_POINT = 4.0f;

    /** Exhaustion units spent per health point healed. */
    public static final float EXHAUSTION_PER_HEALTH_POINT = 6.0f;

    /** Saturation spent per health point healed. */
    public static final float SATURATION_PER_HEALTH_POINT = EXHAUSTION_PER_HEALTH_POINT / EXHAUSTION_PER_SATURATION_POINT;

    /** Hunger points spent per health point during slow regeneration. */
    public static final float FOOD_PER_HEALTH_POINT = EXHAUSTION_PER_HEALTH_POINT / EXHAUSTION_PER_SATURATION_POINT;

    /** Health restored per slow regeneration cycle. */
    public static final float HEALTH_PER_SLOW_REGEN_CYCLE = 1.0f;

    /** Float comparison tolerance for saturation arithmetic. */
    public static final float EPSILON = 1.0e-4f;

    /**
     * @return the vanilla {@link FoodProperties} component for the stack, or {@code null} if it is not food
     */
    public static FoodProperties propertiesOf(final ItemStack stack) {
        // Null stacks, empty stacks and stacks without a food component all yield null.
        return stack == null || stack.isEmpty() ? null : stack.get(DataComponents.FOOD);
    }

    /**
     * Whether the player can eat the stack right now.
     */
    public static boolean isEdibleNow(final Player player, final ItemStack stack) {
        final FoodProperties properties = propertiesOf(stack);
        // canAlwaysEat is passed to the player's canEat so such foods are accepted even when
        // hunger is full.
        return properties != null && player.canEat(properties.canAlwaysEat());
    }

    /**
     * Hunger is increased, then clamped.
     */
    public static int foodAfterEating(final int foodLevel, final int nutrition) {
        // For food 17 and nutrition 6 the result is 20, not 23. The lower bound keeps the level
        // from going below 0.
        return Mth.clamp(foodLevel + nutrition, 0, MAX_FOOD_LEVEL);
    }

    /**
     * Saturation is added and clamped to the *post-eat* hunger level, which is why eating order
     * matters for waste.
     */
    public static float saturationAfterEating(final int foodAfter, final float saturation, final float saturationGain) {
        // foodAfter must already be the clamped hunger from foodAfterEating. With hunger 20,
        // saturation 18 and a gain of 5, the result is capped at 20.
        return Mth.clamp(saturation + saturationGain, 0f, foodAfter);
    }

    /**
     * Health the player gets by burning a given saturation reserve at full hunger, at 1.5
     * saturation points per health point.
     */
    public static float healthFromSaturation(final float saturation) {
        // Negative saturation counts as zero. For example, 3 saturation gives 2 health.
        return Math.max(0f, saturation) / SATURATION_PER_HEALTH_POINT;
    }

    /**
     * Health the player gets by burning a given hunger reserve with no saturation left. Below 18
     * hunger there is no natural healing at all.
     */
    public static float healthFromFoodLevel(final int foodLevel) {
        if (foodLevel < SLOW_REGEN_FOOD_LEVEL) {
            return 0f;
        }

        // Each full 1.5 hunger above 18 adds one cycle on top of the first. So 18 and 19 both give
        // 1, and 20 gives 1 + floor(2 / 1.5) = 2.
        return 1.0f + (float) Math.floor((foodLevel - SLOW_REGEN_FOOD_LEVEL) / FOOD_PER_HEALTH_POINT)
                * HEALTH_PER_SLOW_REGEN_CYCLE;
    }

    /**
     * Total health the player's current food bar can still produce through regeneration, assuming
     * nothing harms them in between. At full hunger the saturation buffer counts as well; the
     * hunger bar yields one health point per 1.5 hunger points above the regeneration threshold.
     */
    public static float healthPotential(final int foodLevel, final float saturation) {
        // Below full hunger the saturation adds nothing here, so 19 hunger with 10 saturation is
        // worth only 1.
        final float fromSaturation = foodLevel >= SATURATED_REGEN_FOOD_LEVEL ? healthFromSaturation(saturation) : 0f;
        return fromSaturation + healthFromFoodLevel(foodLevel);
    }

    /**
     * Health the player would gain by eating {@code food} right now, given the current simulated
     * state.
     */
    public static float healthPotentialGain(final int foodLevel, final float saturation, final FoodProperties food) {
        // A non-food input yields no gain instead of failing.
        if (food == null) {
            return 0f;
        }

        final int afterFood = foodAfterEating(foodLevel, food.nutrition());
        final float afterSaturation = saturationAfterEating(afterFood, saturation, food.saturation());
        // From hunger 16 and saturation 0, a food with nutrition 6 and saturation 7.2 ends at 20
        // and 7.2. That state is worth 7.2 / 1.5 + 2 = 6.8 against 0 before, so the gain is 6.8.
        return healthPotential(afterFood, afterSaturation) - healthPotential(foodLevel, saturation);
    }

    /**
     * Saturation a food grants that does not fit under the post-eat hunger level.
     */
    public static float wastedSaturation(final int foodLevel, final float saturation, final FoodProperties food) {
        if (food == null) {
            return 0f;
        }

        final int afterFood = foodAfterEating(foodLevel, food.nutrition());
        final float afterSaturation = saturationAfterEating(afterFood, saturation, food.saturation());
        // Saturation actually gained is afterSaturation minus saturation. For example, hunger 14
        // and saturation 10 plus a food with nutrition 4 and saturation 12 reach hunger 18 with
        // saturation capped at 18, so 8 is gained and 4 is wasted.
        return Math.max(0f, food.saturation() - (afterSaturation - saturation));
    }
}
