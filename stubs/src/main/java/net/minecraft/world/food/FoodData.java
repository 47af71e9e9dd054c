// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private float exhaustionLevel;

    public void m_150378_(float exhaustion) {
        this.exhaustionLevel = exhaustion;
    }
}
