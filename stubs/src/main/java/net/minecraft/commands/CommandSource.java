// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** What a command's output reaches: a player, an entity or the server console. */
public interface CommandSource {
    /** sendSystemMessage(Component). */
    void m_213846_(Component message);
    /** acceptsSuccess(). */
    boolean m_6999_();
    /** acceptsFailure(). */
    boolean m_7028_();
    /** shouldInformAdmins(). */
    boolean m_6102_();
}
