// Stand-in for Minecraft, written from this project's calls.
package net.minecraft;

/** Thrown for a namespace or path with characters that a resource location does not allow. */
public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) { super(message); }
}
