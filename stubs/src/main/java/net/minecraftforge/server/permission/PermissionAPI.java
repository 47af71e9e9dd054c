// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.server.permission;

import java.util.Collection;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.server.permission.events.PermissionGatherEvent;
import net.minecraftforge.server.permission.handler.DefaultPermissionHandler;
import net.minecraftforge.server.permission.handler.IPermissionHandler;
import net.minecraftforge.server.permission.nodes.PermissionDynamicContext;
import net.minecraftforge.server.permission.nodes.PermissionNode;

public final class PermissionAPI {
    private static IPermissionHandler activeHandler;

    private PermissionAPI() {
    }

    /** Null until the server has started and gathered the nodes. */
    public static IPermissionHandler getActivePermissionHandler() {
        return activeHandler;
    }

    public static Collection<PermissionNode<?>> getRegisteredNodes() {
        return activeHandler == null ? java.util.List.of() : activeHandler.getRegisteredNodes();
    }

    public static <T> T getPermission(ServerPlayer player, PermissionNode<T> node, PermissionDynamicContext<?>... context) {
        if (activeHandler == null) throw new IllegalStateException("Permission API not initialized");
        if (!activeHandler.getRegisteredNodes().contains(node)) throw new IllegalStateException("Unregistered permission node " + node.getNodeName());
        return activeHandler.getPermissionValue(player, node, context);
    }

    /** Called by the launcher while the server starts (as Forge does): posts PermissionGatherEvent.Nodes on the game bus. */
    public static void initializePermissionAPI() {
        PermissionGatherEvent.Nodes nodes = new PermissionGatherEvent.Nodes();
        MinecraftForge.EVENT_BUS.post(nodes);
        activeHandler = new DefaultPermissionHandler(nodes.getNodes());
    }
}
