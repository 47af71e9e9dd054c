// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** The game menu: "Back to Game" and "Save and Quit to Title". */
public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(showPauseMenu ? Component.m_237115_("menu.game") : Component.m_237115_("menu.paused"));
        this.showPauseMenu = showPauseMenu;
    }

    @Override
    protected void m_7856_() {
        if (showPauseMenu) {
            // Only two buttons are built, unlike the game's menu, which also offers advancements,
            // statistics, options and other entries.
            m_142416_(Button.m_253074_(Component.m_237115_("menu.returnToGame"), button -> f_96541_.m_91152_(null))
                    .m_252987_(f_96543_ / 2 - 102, f_96544_ / 4 + 24 - 16, 204, 20).m_253136_());
            m_142416_(Button.m_253074_(Component.m_237115_("menu.returnToMenu"), button -> {
                f_96541_.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
                f_96541_.m_91152_(new TitleScreen());
            }).m_252987_(f_96543_ / 2 - 102, f_96544_ / 4 + 120 - 16, 204, 20).m_253136_());
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (showPauseMenu) graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 40, 0xFFFFFF);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
