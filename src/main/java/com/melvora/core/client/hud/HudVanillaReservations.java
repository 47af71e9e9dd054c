/*
 * Builds the list of rectangles that vanilla HUD elements cover for a screen of width w and height
 * h, so other layers can avoid them. It always adds the bottom action-bar row and the reticle box.
 * The chat area is added unless chat is hidden, the effect icon row only when effects are counted,
 * and the sidebar scoreboard only when an objective resolves. It returns early, without the
 * scoreboard, when the world-level field is null.
 */
package com.melvora.core.client.hud;

import com.melvora.core.client.ui.UiRect;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.ChatVisiblity;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Score;
import net.minecraft.world.scores.Scoreboard;

/** Screen areas occupied by vanilla HUD elements. */
final class HudVanillaReservations {
    private HudVanillaReservations() {}

    static List<UiRect> collect(
            Minecraft mc, int w, int h) {
        var boxes = new ArrayList<UiRect>();

        // Action-bar + hovered-name row
        boxes.add(new UiRect(
                Math.max(0, w / 2 - 110), Math.max(0, h - 64), Math.min(220, w), 64));
        // Keep the aim reticle area clear
        boxes.add(AimReticle.box(w, h, 10));

        if (mc.f_91066_.m_232090_().m_231551_() != ChatVisiblity.HIDDEN) {
            // Chat area at its configured scale
            double scale = mc.f_91066_.m_232110_().m_231551_();
            // The configured sizes are scaled, then padded by 42 px of height and 12 px of width;
            // a height of 180 at scale 0.5 gives 132.
            int chatH = (int) Math.ceil(mc.f_91065_.m_93076_().m_93814_() * scale) + 42;
            int chatW = (int) Math.ceil(mc.f_91065_.m_93076_().m_93813_() * scale) + 12;
            boxes.add(new UiRect(0, Math.max(0, h - chatH),
                    Math.min(w, chatW), Math.min(h, chatH)));
        }

        // Vanilla effect icon row
        if (mc.f_91074_ != null) {
            int visibleEffects = 0;
            for (MobEffectInstance effect : mc.f_91074_.m_21220_()) if (effect.m_19575_()) visibleEffects++;
            // Each counted effect takes 25 px from the right edge plus 3 px, in a 52 px-tall strip
            // at the top; two effects give 53 px.
            if (visibleEffects > 0) boxes.add(new UiRect(Math.max(0,
                    w - visibleEffects * 25 - 3), 0, Math.min(w, visibleEffects * 25 + 3), 52));
        }

        // Sidebar scoreboard: the sidebar objective or the team-colored one, top 15 rows.
        if (mc.f_91073_ == null) return boxes;
        Scoreboard board = mc.f_91073_.m_6188_();
        Objective objective = board.m_83416_(1);
        PlayerTeam team = mc.f_91074_ == null ? null : board.m_83500_(mc.f_91074_.m_6302_());
        // For a non-negative team index, the objective at 3 plus that index replaces the default
        // one, but only if it exists.
        if (team != null && team.m_7414_().m_126656_() >= 0) {
            Objective coloured = board.m_83416_(3 + team.m_7414_().m_126656_());
            if (coloured != null) objective = coloured;
        }
        if (objective != null) {
            List<Score> rows = board.m_83498_(objective).stream().filter(score ->
                    score.m_83405_() != null && !score.m_83405_().startsWith("#")).toList();
            // Rows named with a leading "#" have already been excluded, and only the last 15 are
            // kept.
            rows = rows.subList(Math.max(0, rows.size() - 15), rows.size());
            int scoreWidth = mc.f_91062_.m_92852_(objective.m_83322_());
            for (Score score : rows) {
                PlayerTeam holder = board.m_83500_(score.m_83405_());
                int width = mc.f_91062_.m_92852_(PlayerTeam.m_83348_(
                        holder, Component.m_237113_(score.m_83405_())))
                        + mc.f_91062_.m_92895_(": " + score.m_83400_());
                // The width is the widest of the title and each row's team-formatted name plus ":
                // score".
                scoreWidth = Math.max(scoreWidth, width);
            }
            // 9 is the font's line height
            int height = rows.size() * 9;
            // With h = 240 and 15 rows, height is 135, base is 120 + 45 = 165, and top is 165 -
            // 135 - 12 = 18, so the box is 150 px tall.
            int base = h / 2 + height / 3;
            // With w = 320 and scoreWidth = 100, the box starts at x = 213 and is 107 px wide.
            int area = Math.max(0, w - scoreWidth - 7);
            int top = Math.max(0, base - height - 9 - 3);
            boxes.add(new UiRect(area, top, Math.min(w, scoreWidth + 7),
                    height + 9 + 6));
        }
        return boxes;
    }
}
