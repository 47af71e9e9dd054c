// Stand-in for Minecraft, written from this project's calls.
package net.minecraft;

public class SharedConstants {
    private SharedConstants() {}

    /** isAllowedChatCharacter(char). */
    public static boolean m_136188_(char c) { return c != '\u00a7' && c >= ' ' && c != 127; }
}
