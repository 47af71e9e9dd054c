// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.effect;

public class MobEffect {
    private final String descriptionId;

    protected MobEffect(String descriptionId) {
        this.descriptionId = descriptionId;
    }

    @Override
    public String toString() {
        return descriptionId;
    }
}
