// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.network.chat;

/** How a chat line is decorated; only the plain player chat ("<name> text") is used here. */
public class ChatType {
    private ChatType() {}

    /** A chat type bound to its sender's name. */
    public static final class Bound {
        private final Component name;

        public Bound(Component name) { this.name = name; }

        /** decorate(Component): the vanilla "chat.type.text" line, "<name> text". */
        public Component m_240977_(Component content) {
            return Component.m_264642_("chat.type.text", "<%s> %s", name, content);
        }
    }
}
