// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.server.permission.events;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.server.permission.nodes.PermissionNode;

/**
 * Only Nodes exists here. Forge also has a Handler event, through which a mod can offer its own
 * permission handler.
 */
public class PermissionGatherEvent extends Event {
    /** Collects the permission nodes of every mod. */
    public static class Nodes extends PermissionGatherEvent {
        private final Set<PermissionNode<?>> nodes = new LinkedHashSet<>();

        public Nodes() {
        }

        public Set<PermissionNode<?>> getNodes() {
            return Collections.unmodifiableSet(nodes);
        }

        public void addNodes(PermissionNode<?>... toAdd) {
            for (PermissionNode<?> node : toAdd) {
                if (!nodes.add(node)) throw new IllegalArgumentException("Tried to register duplicate PermissionNode " + node.getNodeName());
            }
        }
    }
}
