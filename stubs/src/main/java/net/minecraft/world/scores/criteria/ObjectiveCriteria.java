// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.scores.criteria;

public class ObjectiveCriteria {
    public enum RenderType {
        INTEGER, HEARTS
    }
}
