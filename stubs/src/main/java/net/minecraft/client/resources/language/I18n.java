// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.resources.language;

import java.util.IllegalFormatException;
import net.minecraft.locale.Language;

/** Client-side translation through the current language table. */
public class I18n {
    /** get(key, args) */
    public static String m_118938_(String key, Object... args) {
        String pattern = Language.m_128107_().m_6834_(key);
        try {
            return String.format(pattern, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + pattern;
        }
    }

    /** exists */
    public static boolean m_118936_(String key) {
        return Language.m_128107_().m_6722_(key);
    }
}
