// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.util;

/** Styled code points, handed one by one to a sink. */
@FunctionalInterface
public interface FormattedCharSequence {
    /** accept(FormattedCharSink): false when the sink stopped early. */
    boolean m_13731_(FormattedCharSink sink);
}
