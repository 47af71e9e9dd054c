// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** The chat box: keeps the lines added on the client and prints each (kind "chat"). */
public class ChatComponent {
    private final Minecraft minecraft;
    /** The lines added, oldest first (for the launcher). */
    public final List<Component> messages = new ArrayList<>();

    public ChatComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** addMessage */
    public void m_93785_(Component message) {
        messages.add(message);
        String who = minecraft.f_91074_ == null ? "client" : minecraft.f_91074_.m_36316_().getName();
        host.Host.print(who, "chat", message.getString());
    }

    /** getWidth (chat width 320 px at scale 1) */
    public int m_93813_() {
        return 320;
    }

    /** getHeight (the default unfocused height, 90 px: the stand-in has no chat screen to focus it) */
    public int m_93814_() {
        return 90;
    }
}
