// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    /** accept(index, style, codePoint): false stops the walk. */
    boolean m_6411_(int index, Style style, int codePoint);
}
