// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

public class Objective {
    private final String name;
    private final Component displayName;
    private final ObjectiveCriteria.RenderType renderType;

    /**
     * Unlike Minecraft's, this constructor takes no scoreboard or criteria.
     */
    public Objective(String name, Component displayName, ObjectiveCriteria.RenderType renderType) {
        this.name = name;
        this.displayName = displayName;
        this.renderType = renderType;
    }

    public Component m_83322_() { return displayName; }
    public ObjectiveCriteria.RenderType m_83324_() { return renderType; }
}
