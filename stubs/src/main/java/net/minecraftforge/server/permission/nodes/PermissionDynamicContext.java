// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.server.permission.nodes;

/** Extra context a permission check may be given (none is, here). */
public final class PermissionDynamicContext<T> {
    private PermissionDynamicContext() {
    }
}
