// Stand-in for the host's net.minecraft.world.food.FoodData: only what the mod calls (see README).
package net.minecraft.world.food;

/** The player's hunger bar: food level 0..20 and saturation 0..food level. */
public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0f;

    public int getFoodLevel() {
        return foodLevel;
    }

    public float getSaturationLevel() {
        return saturationLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }
}
