// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.network.chat;

/** A chat message a player sent; the launcher has no signing, so only the text is kept. */
public class PlayerChatMessage {
    private final String signedContent;

    public PlayerChatMessage(String signedContent) { this.signedContent = signedContent; }

    /** signedContent(). */
    public String m_245728_() { return signedContent; }
}
