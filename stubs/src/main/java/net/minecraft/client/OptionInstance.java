// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client;

/** One option value. */
public class OptionInstance<T> {
    private T value;

    OptionInstance(T value) {
        this.value = value;
    }

    /** get */
    public T m_231551_() {
        return value;
    }

}
