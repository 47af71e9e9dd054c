// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.server.permission.nodes;

/** The value type of a permission node. */
public final class PermissionType<T> {
    private final String typeName;

    PermissionType(Class<T> type, String typeName) {
        this.typeName = typeName;
    }

    @Override
    public String toString() {
        return typeName;
    }
}
