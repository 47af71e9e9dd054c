// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.network.chat;

import java.util.Optional;

/** What a component says by itself: literal text, or a translation key with args. */
public interface ComponentContents {
    <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style);
}
