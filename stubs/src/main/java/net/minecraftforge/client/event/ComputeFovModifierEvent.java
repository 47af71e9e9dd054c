// Stand-in for Forge (client), written from this project's calls.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

/** The player's field-of-view modifier (speed, bow...); listeners may change it. */
public class ComputeFovModifierEvent extends Event {
    private float newFovModifier;

    public ComputeFovModifierEvent(float fovModifier) {
        this.newFovModifier = fovModifier;
    }

    public float getNewFovModifier() {
        return newFovModifier;
    }

    public void setNewFovModifier(float newFovModifier) {
        this.newFovModifier = newFovModifier;
    }
}
