// Stand-in for Forge (client), written from this project's calls.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** The outline of the looked-at block or entity about to be drawn. */
public class RenderHighlightEvent extends Event {
    /** The block outline; cancelling hides it. */
    @Cancelable
    public static class Block extends RenderHighlightEvent {
        public Block() {
        }
    }
}
