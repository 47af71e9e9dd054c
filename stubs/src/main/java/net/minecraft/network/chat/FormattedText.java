// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.network.chat;

import java.util.Optional;

/** Text that can be walked part by part with each part's style. */
public interface FormattedText {
    /** visit(consumer, parentStyle): walks the parts until the consumer returns a value. */
    <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style style);

    default String getString() {
        StringBuilder b = new StringBuilder();
        m_7451_((style, text) -> { b.append(text); return Optional.empty(); }, Style.f_131099_);
        return b.toString();
    }

    @FunctionalInterface
    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}
