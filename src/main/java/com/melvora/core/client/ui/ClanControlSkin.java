/*
 * Resolves the minimalistic font id through ChampionsFontBridge and applies it either to one
 * Component's style or, recursively, to every UiText and UiButton in a UiNode tree.
 */
package com.melvora.core.client.ui;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class ClanControlSkin {
    private ClanControlSkin() {}

    public static net.minecraft.network.chat.Component text(net.minecraft.network.chat.Component value) {
        net.minecraft.resources.ResourceLocation font = net.minecraft.resources.ResourceLocation.m_135820_(
                ChampionsFontBridge.resolve("championscore:minimalistic"));
        return value.m_6881_().m_130938_(style -> style.m_131150_(font));
    }

    /** Applies the minimalistic font to every text and button node in the tree. */
    public static void apply(UiNode node) {
        net.minecraft.resources.ResourceLocation font =
                net.minecraft.resources.ResourceLocation.m_135820_(
                        ChampionsFontBridge.resolve("championscore:minimalistic"));
        if (node instanceof com.melvora.core.client.ui.UiText text) text.font(font);
        if (node instanceof com.melvora.core.client.ui.UiButton button) button.font(font);
        // Depth-first recursion resolves the font again at each node and descends through nodes of
        // any type.
        for (UiNode child : node.children()) apply(child);
    }
}
