// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.server.permission.handler;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.permission.nodes.PermissionDynamicContext;
import net.minecraftforge.server.permission.nodes.PermissionNode;

/** Forge's default handler: every node answers with its own default resolver. */
public final class DefaultPermissionHandler implements IPermissionHandler {
    private final Set<PermissionNode<?>> nodes;

    public DefaultPermissionHandler(Set<PermissionNode<?>> nodes) {
        this.nodes = Collections.unmodifiableSet(new LinkedHashSet<>(nodes));
    }

    @Override
    public Set<PermissionNode<?>> getRegisteredNodes() {
        return nodes;
    }

    @Override
    public <T> T getPermissionValue(ServerPlayer player, PermissionNode<T> node, PermissionDynamicContext<?>... context) {
        return node.getDefaultResolver().resolve(player, player.m_20148_(), context);
    }
}
