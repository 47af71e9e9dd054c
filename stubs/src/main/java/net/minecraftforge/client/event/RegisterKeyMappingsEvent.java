// Stand-in for Forge (client), written from this project's calls.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;

/** Posted on the mod bus on the client; listeners add their key mappings. */
public class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping> mappings = new ArrayList<>();

    public RegisterKeyMappingsEvent() {
    }

    public void register(KeyMapping key) {
        mappings.add(key);
    }

    /** The mappings registered (for the launcher's "key <mapping>"). */
    public List<KeyMapping> mappings() {
        return Collections.unmodifiableList(mappings);
    }
}
