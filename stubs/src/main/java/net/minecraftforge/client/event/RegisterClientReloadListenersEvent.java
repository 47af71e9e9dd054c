// Stand-in for Forge (client), written from this project's calls.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.eventbus.api.Event;

/** Posted on the mod bus on the client; listeners add what must rerun on every resource reload. */
public class RegisterClientReloadListenersEvent extends Event {
    private final List<ResourceManagerReloadListener> listeners = new ArrayList<>();

    public RegisterClientReloadListenersEvent() {
    }

    public void registerReloadListener(ResourceManagerReloadListener reloadListener) {
        listeners.add(reloadListener);
    }

    /** The listeners registered (the launcher runs them on a resource reload). */
    public List<ResourceManagerReloadListener> listeners() {
        return Collections.unmodifiableList(listeners);
    }
}
