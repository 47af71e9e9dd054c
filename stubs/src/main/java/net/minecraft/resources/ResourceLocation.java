// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.resources;

import net.minecraft.ResourceLocationException;

/** namespace:path, validated as Minecraft does. */
public class ResourceLocation implements Comparable<ResourceLocation> {
    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        if (namespace == null || namespace.isEmpty()) namespace = "minecraft";
        if (!m_135843_(namespace)) throw new ResourceLocationException("Non [a-z0-9_.-] character in namespace of location: " + namespace + ":" + path);
        if (!isValidPath(path)) throw new ResourceLocationException("Non [a-z0-9/._-] character in path of location: " + namespace + ":" + path);
        this.namespace = namespace;
        this.path = path;
    }

    public ResourceLocation(String location) { this(split(location)[0], split(location)[1]); }

    private static String[] split(String location) {
        int i = location.indexOf(':');
        if (i < 0) return new String[]{"minecraft", location};
        return new String[]{i == 0 ? "minecraft" : location.substring(0, i), location.substring(i + 1)};
    }

    /** tryParse(String): null when not a valid location. */
    public static ResourceLocation m_135820_(String location) {
        if (location == null) return null;
        try { return new ResourceLocation(location); } catch (ResourceLocationException e) { return null; }
    }

    /** getNamespace(). */
    public String m_135827_() { return namespace; }

    /** getPath(). */
    public String m_135815_() { return path; }

    /** isValidNamespace(String). */
    public static boolean m_135843_(String namespace) {
        for (int i = 0; i < namespace.length(); i++) {
            char c = namespace.charAt(i);
            if (!(c == '_' || c == '-' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '.')) return false;
        }
        return true;
    }

    private static boolean isValidPath(String path) {
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (!(c == '_' || c == '-' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '/' || c == '.')) return false;
        }
        return true;
    }

    @Override public String toString() { return namespace + ":" + path; }

    @Override public boolean equals(Object o) {
        return this == o || o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
    }

    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }

    @Override public int compareTo(ResourceLocation o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }
}
