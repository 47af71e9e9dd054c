// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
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

    /** render: the latest ten lines above the hotbar, newest at the bottom */
    public void m_280165_(GuiGraphics graphics, int tick, int mouseX, int mouseY) {
        int y = graphics.m_280206_() - 48;
        for (int i = messages.size() - 1; i >= Math.max(0, messages.size() - 10); i--, y -= 9) {
            graphics.m_280430_(minecraft.f_91062_, messages.get(i), 4, y, 0xFFFFFF);
        }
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
