// Stand-in for Forge (client), written from this project's calls.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** A first-person hand about to be drawn; cancelling hides it. */
@Cancelable
public class RenderHandEvent extends Event {
    public RenderHandEvent() {
    }
}
