/*
 * Holds a finished eating plan: ordered steps, each tied to a menu slot with how many items to eat
 * and what they gain, plus the total health gain and the simulated end hunger and saturation.
 */
package evo.systems.base.food;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * An immutable result of {@link FoodPlanner}: an eating order for the available food, plus the
 * simulated end state.
 */
public record FoodPlan(List<Step> steps, float healthGain, int endFoodLevel, float endSaturation) {
    /**
     * Shared empty plan with zero totals. isEmpty is true for it and for any plan without steps.
     */
    public static final FoodPlan EMPTY = new FoodPlan(List.of(), 0f, 0, 0f);

    /**
     * One ingredient of the plan.
     *
     * @param slotIndex         index into {@code AbstractContainerMenu#slots}
     * @param stack             representative stack
     * @param order             1-based position in the eating sequence
     * @param bites             how many items of this stack to eat
     * @param foodGain          hunger gained by this step
     * @param saturationGain    saturation gained by this step
     * @param healthGain        simulated health gained from this step
     * @param wastedSaturation  saturation that did not fit the bar at the moment of picking this step
     */
    public record Step(int slotIndex, ItemStack stack, int order, int bites, int foodGain, float saturationGain, float healthGain, float wastedSaturation) {
        public boolean isWasteful() {
            // The tolerance keeps float rounding residue from marking a step as wasteful.
            return this.wastedSaturation > FoodMath.EPSILON;
        }
    }

    public boolean isEmpty() {
        return this.steps.isEmpty();
    }

    /**
     * @return the step that consumes the given slot, or {@code null} if that slot is not used
     */
    public Step stepForSlot(final int slotIndex) {
        // Linear scan in step order. If a slot appears in several steps, the earliest one is
        // returned.
        for (final Step step : this.steps) {
            if (step.slotIndex() == slotIndex) {
                return step;
            }
        }

        return null;
    }
}
