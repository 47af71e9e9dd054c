// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.scores;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class PlayerTeam {
    private final String name;
    private ChatFormatting color = ChatFormatting.RESET;

    public PlayerTeam(String name) {
        this.name = name;
    }

    /** The name as the team shows it (in the team's colour). */
    public static MutableComponent m_83348_(PlayerTeam team, Component name) {
        MutableComponent out = Component.m_237119_().m_7220_(name);
        return team == null ? out : out.m_130940_(team.color);
    }

    public ChatFormatting m_7414_() { return color; }
}
