// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.resources.language;

/** The selected language code. */
public class LanguageManager {
    private final String selected;

    public LanguageManager(String selected) {
        this.selected = selected;
    }

    /** getSelected */
    public String m_264236_() {
        return selected;
    }
}
