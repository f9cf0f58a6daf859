// Stand-in for Minecraft 1.20.1's net.minecraft.world.food.FoodData: only the members VECTOR HUD calls.
package net.minecraft.world.food;

public class FoodData {
    public int foodLevel = 20;
    public float saturationLevel = 5.0F;

    /** getFoodLevel / getSaturationLevel */
    public int m_38702_() { return foodLevel; }
    public float m_38722_() { return saturationLevel; }
}
