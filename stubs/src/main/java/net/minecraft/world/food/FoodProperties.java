// Stand-in for the host's net.minecraft.world.food.FoodProperties: only what the mod calls (see README).
package net.minecraft.world.food;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat) {
}
