// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A pressable widget: a click inside its bounds (or Enter/Space while focused) runs onPress. */
public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    /** onPress */
    public abstract void m_5691_();

    /** renderWidget: the label, centred (the button face is not drawn) */
    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280372_(graphics, Minecraft.m_91087_().f_91062_, 2, f_93623_ ? 0xFFFFFF : 0xA0A0A0);
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        m_5691_();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!f_93623_ || !f_93624_) return false;
        if (keyCode == 257 || keyCode == 32 || keyCode == 335) {
            m_5691_();
            return true;
        }
        return false;
    }
}
