// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.server.permission.handler;

import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.permission.nodes.PermissionDynamicContext;
import net.minecraftforge.server.permission.nodes.PermissionNode;

/**
 * Forge's interface also declares getIdentifier and getOfflinePermission (by UUID), which this
 * stub leaves out.
 */
public interface IPermissionHandler {
    Set<PermissionNode<?>> getRegisteredNodes();

    <T> T getPermissionValue(ServerPlayer player, PermissionNode<T> node, PermissionDynamicContext<?>... context);
}
