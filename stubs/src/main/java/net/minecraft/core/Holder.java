// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.core;

/** A reference to a registered value. */
public interface Holder<T> {
    /** value(). */
    T m_203334_();

    /** direct(value). */
    static <T> Holder<T> m_205709_(T value) { return () -> value; }
}
