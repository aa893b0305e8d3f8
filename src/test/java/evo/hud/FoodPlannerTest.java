package evo.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import evo.systems.base.food.FoodPlan;
import evo.systems.base.food.FoodPlanner;

import java.util.List;

import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The planner eats the filling food first and tops saturation up with food that can always be eaten. */
class FoodPlannerTest {

    @Test
    void planEatsSteakThenTheAlwaysEdibleApple() {
        List<FoodPlanner.Candidate> candidates = List.of(
                new FoodPlanner.Candidate(1, ItemStack.EMPTY, new FoodProperties(1, 0.2f, false), 5),
                new FoodPlanner.Candidate(2, ItemStack.EMPTY, new FoodProperties(8, 12.8f, false), 2),
                new FoodPlanner.Candidate(3, ItemStack.EMPTY, new FoodProperties(4, 9.6f, true), 1));

        FoodPlan plan = FoodPlanner.plan(12, 0f, candidates);

        assertEquals(List.of(2, 3), plan.steps().stream().map(FoodPlan.Step::slotIndex).toList());
        assertEquals(20, plan.endFoodLevel());
        assertEquals(20f, plan.endSaturation(), 1e-4f);
        assertFalse(plan.steps().get(0).isWasteful());
        assertTrue(plan.steps().get(1).isWasteful());
        assertTrue(FoodPlanner.plan(20, 20f, candidates).isEmpty());
    }
}
