/*
 * Registers two HUD layers that draw death-related state read from DeathClientState. One is a top
 * strip listing spirit state, corpse bearing and distance, and corpse timers, or a weakness
 * countdown once the player is no longer a ghost. The other is a bottom prompt naming the
 * resurrect key, with a hold-progress bar. Both nodes rebuild their content from that shared state
 * and the clock in measure and again in renderSelf, so the measured size fits what is drawn only
 * while the state stays unchanged between the two calls. nearest supplies the corpse used by the
 * reach check, the status rows and the prompt choice.
 */
package com.melvora.core.client.death;

import com.melvora.core.api.hud.HudPlacement;
import com.melvora.core.client.ChampionsPresentationTheme;
import com.melvora.core.client.ClientKeyBindings;
import com.melvora.core.client.hud.HudLayer;
import com.melvora.core.client.hud.HudManager;
import com.melvora.core.client.ui.UiConstraints;
import com.melvora.core.client.ui.UiNode;
import com.melvora.core.client.ui.UiRect;
import com.melvora.core.client.ui.UiRenderContext;
import com.melvora.core.client.ui.UiSize;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * Death's HUD layers: a status strip at the top of the screen (spirit state, corpse
 * direction and timers, or the weakness countdown after returning) and a prompt above
 * the bottom of the screen naming the resurrect key and the current action.
 *
 * <p>The corpse direction is shown as one of eight arrows relative to where the player
 * faces. Widths snap to an 8px grid and are capped by {@link #limit(UiConstraints)}.</p>
 */
public final class GhostHud {
    /**
     * Colours are ARGB with a full alpha byte; fade rescales that byte by the layer opacity.
     */
    private static final int ACCENT = 0xFF8FE3FF;
    private static final int GOLD = 0xFFE9B85C;
    private static final int TEXT = 0xFFEFF3F7;
    private static final int MUTED = 0xFF93A6BA;
    private static final int SUBTLE = 0xFF8C9DAC;
    /**
     * PAD is the inner margin on each side, so usable text width is the box width minus 24; LINE
     * is the row pitch of the status strip.
     */
    private static final int PAD = 12;
    private static final int LINE = 11;
    /** Line-length cap on wide windows; narrow ones cap at the measured width. */
    private static final int MAX_WIDTH = 360;
    /**
     * Index 0 points straight ahead and each later index turns 45 degrees clockwise, matching how
     * rows rounds the relative yaw into this array.
     */
    private static final String[] ARROWS = {
            "\u2191", "\u2197", "\u2192", "\u2198", "\u2193", "\u2199", "\u2190", "\u2196"
    };
    /**
     * Makes register add the layers only once; later calls return at once.
     */
    private static boolean registered;

    private GhostHud() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        // The status layer shows while a player exists and either ghost mode is on or the penalty
        // end time is still ahead of the wall clock, anchored top centre 10px down.
        HudManager.register(new HudLayer(
                new ResourceLocation("championscore", "ghost_status"),
                15,
                new StatusNode(),
                mc -> mc.f_91074_ != null && (DeathClientState.ghost()
                        || DeathClientState.penaltyEndsAt() > System.currentTimeMillis()),
                new HudPlacement(HudPlacement.Anchor.TOP_CENTER, 0, 10, 0, 0, 1.0F,
                        "death", HudPlacement.Collision.MOVE, 85, 0)));
        // The prompt layer is hidden while a screen is open, and otherwise shows in ghost mode or
        // when a living player stands within reach of the nearest corpse.
        HudManager.register(new HudLayer(
                new ResourceLocation("championscore", "ghost_prompt"),
                16,
                new PromptNode(),
                mc -> mc.f_91074_ != null && mc.f_91080_ == null
                        && (DeathClientState.ghost() || ownCorpseInReach(mc)),
                new HudPlacement(HudPlacement.Anchor.BOTTOM_CENTER, 0, 70, 0, 0, 1.0F,
                        "death", HudPlacement.Collision.MOVE, 95, 0)));
    }

    /** True when a living player is within the reclaim radius of the nearest corpse in their dimension. */
    static boolean ownCorpseInReach(Minecraft mc) {
        DeathClientState.Corpse corpse = nearest(mc);
        double radius = DeathClientState.radius();
        // Compares squared distances so no square root is needed, e.g. radius 4 accepts a squared
        // distance up to 16; false when no corpse is in this dimension or the player is not alive.
        return corpse != null && mc.f_91074_ != null && mc.f_91074_.m_6084_()
                && mc.f_91074_.m_20275_(corpse.x(), corpse.y(), corpse.z()) <= radius * radius;
    }

    static DeathClientState.Corpse nearest(Minecraft mc) {
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return null;
        }
        // The dimension id string, e.g. minecraft:overworld, must equal the string stored on each
        // corpse for it to count.
        String dimension = mc.f_91073_.m_46472_().m_135782_().toString();
        DeathClientState.Corpse best = null;
        double bestDistance = Double.MAX_VALUE;
        for (DeathClientState.Corpse corpse : DeathClientState.corpses()) {
            if (!corpse.dimension().equals(dimension)) {
                continue;
            }
            double distance = mc.f_91074_.m_20275_(corpse.x(), corpse.y(), corpse.z());
            // The strict comparison keeps the earlier corpse in list order when two are equally
            // far; the result is null when no corpse shares the dimension.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = corpse;
            }
        }
        return best;
    }

    private static Component themed(Component value) {
        return ChampionsPresentationTheme.text(value);
    }

    /** Rounds content widths up to an 8px grid, clamped between min and max. */
    private static int snap(int width, int min, int max) {
        // Example: width 130 becomes 137 / 8 * 8 = 136. When min exceeds max, e.g. min 176 with
        // max 120, the outer max wins and 176 is returned.
        return Math.max(min, Math.min(max, (width + 7) / 8 * 8));
    }

    /** HUD bands cap their width at {@value #MAX_WIDTH}px and the measured maximum, but never go below 120px. */
    private static int limit(UiConstraints constraints) {
        // Example: a maxWidth of 500 gives 360 and a maxWidth of 90 gives 120.
        return Math.max(120, Math.min(MAX_WIDTH, constraints.maxWidth()));
    }

    private static int fade(int color, float opacity) {
        // Opacity is clamped to 0..1 before scaling, e.g. alpha 255 at 0.5 gives Math.round(127.5)
        // = 128.
        int alpha = Math.round((color >>> 24 & 255) * Math.max(0.0F, Math.min(1.0F, opacity)));
        // The alpha never goes below 4, even at opacity 0.
        return Math.max(4, alpha) << 24 | color & 0x00FFFFFF;
    }

    private record Row(Component text, int color) {
    }

    /** The objective strip under the top edge; outside ghost form it shows the weakness countdown instead. */
    private static final class StatusNode extends UiNode {
        @Override
        public UiSize measure(UiConstraints constraints) {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ == null) {
                // Without a player the node collapses to 1x1 and renderSelf draws nothing.
                return new UiSize(1, 1);
            }
            long now = System.currentTimeMillis();
            int ending = limit(constraints);
            if (!DeathClientState.ghost()) {
                return new UiSize(snap(mc.f_91062_.m_92852_(weakness(now)) + PAD * 2, 120, ending), 20);
            }
            int widest = 0;
            List<Row> rows = rows(mc, now);
            for (Row row : rows) {
                widest = Math.max(widest, mc.f_91062_.m_92852_(row.text()));
            }
            // Height is 9 plus 11 per row plus 2, e.g. four rows give 55; rows holds two to four
            // entries.
            return new UiSize(snap(widest + PAD * 2, 176, ending), 9 + rows.size() * LINE + 2);
        }

        @Override
        protected void renderSelf(UiRenderContext context) {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ == null) {
                return;
            }
            UiRect box = bounds();
            long now = System.currentTimeMillis();
            float opacity = context.opacity();
            if (!DeathClientState.ghost()) {
                ChampionsPresentationTheme.panel(context.graphics(), box.x(), box.y(), box.width(), box.height(), GOLD, opacity);
                context.centered(weakness(now), box.x() + box.width() / 2, box.y() + 6, 0xFFF1D26A);
                return;
            }
            ChampionsPresentationTheme.panel(context.graphics(), box.x(), box.y(), box.width(), box.height(), ACCENT, opacity);
            // Slow pulse of the glow along the top edge.
            float breathe = 0.5F + 0.5F * Mth.m_14031_(now / 900.0F);
            // The glow spans the top edge inset 8px each side, with strength between 0.12 and 0.22
            // as the sine moves between -1 and 1.
            context.glow(new UiRect(box.x() + 8, box.y(), box.width() - 16, 2), ACCENT, 0.12F + 0.10F * breathe);
            int y = box.y() + 7;
            int room = box.width() - PAD * 2;
            for (Row row : rows(mc, now)) {
                // A row that fits is drawn whole; a wider one is cut to the width available and
                // reordered for display by the current Language.
                var text = mc.f_91062_.m_92852_(row.text()) <= room
                        ? row.text().m_7532_()
                        : Language.m_128107_().m_5536_(mc.f_91062_.m_92854_(row.text(), room));
                // Text is drawn without a shadow, with the row colour faded by the layer opacity.
                context.graphics().m_280649_(mc.f_91062_, text, box.x() + PAD, y, fade(row.color(), opacity), false);
                y += LINE;
            }
        }

        private static Component weakness(long now) {
            // The remaining time can be zero or negative if the penalty ends between the
            // visibility check and this call.
            return themed(Component.m_237110_("championscore.death.hud.weakness",
                    DeathText.clock(DeathClientState.penaltyEndsAt() - now)));
        }

        /**
         * Always starts with the spirit line, then one corpse line, then optional expiry and
         * protection lines, so up to four rows.
         */
        private static List<Row> rows(Minecraft mc, long now) {
            List<Row> rows = new ArrayList<>(3);
            rows.add(new Row(themed(Component.m_237115_("championscore.death.hud.spirit")), ACCENT));

            // reference is the corpse whose timers are shown: the nearest one here, else the last
            // listed corpse in another dimension.
            DeathClientState.Corpse corpse = nearest(mc);
            DeathClientState.Corpse reference = corpse;
            Component line;
            if (corpse != null) {
                double dx = corpse.x() - mc.f_91074_.m_20185_();
                double dz = corpse.z() - mc.f_91074_.m_20189_();
                // Distance is measured in 3D, while the bearing below uses only the horizontal
                // offsets.
                double distance = Math.sqrt(dx * dx + dz * dz + Math.pow(corpse.y() - mc.f_91074_.m_20186_(), 2));
                // Yaw towards the corpse, made relative to the player's yaw and
                // snapped to one of eight arrows.
                float target = (float) (Mth.m_14136_(dz, dx) * 57.2957763671875) - 90.0F;
                // Worked case: a corpse due +z gives atan2(1, 0) = 90, so target 0; with player
                // yaw 0, relative is 0 and the arrow is index 0. A corpse due +x gives target -90,
                // so relative is -90, the round gives -2, floorMod gives 6, and the arrow is the
                // left one.
                float relative = Mth.m_14177_(target - mc.f_91074_.m_146908_());
                String arrow = ARROWS[Math.floorMod(Math.round(relative / 45.0F), 8)];
                line = Component.m_237110_("championscore.death.hud.corpse_distance", arrow, DeathText.distance(distance));
            } else if (!DeathClientState.corpses().isEmpty()) {
                // With no corpse in this dimension, the last corpse in the list is named by its
                // dimension instead of a bearing.
                reference = DeathClientState.corpses().get(DeathClientState.corpses().size() - 1);
                line = Component.m_237110_("championscore.death.hud.corpse_dimension", DeathText.dimension(reference.dimension()));
            } else {
                line = Component.m_237115_("championscore.death.hud.no_corpse");
            }
            rows.add(new Row(themed(line), TEXT));

            // An expiresAt of 0 or less means the row is omitted; under 300000 ms (five minutes)
            // left, it turns red.
            if (reference != null && reference.expiresAt() > 0L) {
                long left = reference.expiresAt() - now;
                rows.add(new Row(themed(Component.m_237110_("championscore.death.hud.expires",
                        DeathText.clock(left))), left < 300_000L ? 0xFFFF7A6E : MUTED));
            }
            // A negative publicAt omits the row; time still ahead shows a protection countdown,
            // gold under 60 s, and once it reaches zero the corpse is shown as lootable in red.
            if (reference != null && reference.publicAt() >= 0L) {
                long protectedFor = reference.publicAt() - now;
                rows.add(protectedFor > 0L
                        ? new Row(themed(Component.m_237110_("championscore.death.hud.protected",
                        DeathText.clock(protectedFor))), protectedFor < 60_000L ? 0xFFF1D26A : MUTED)
                        : new Row(themed(Component.m_237115_("championscore.death.hud.lootable")), 0xFFFF7A6E));
            }
            return rows;
        }
    }

    /** The resurrection prompt above the bottom of the screen, with a progress bar while the key is held. */
    private static final class PromptNode extends UiNode {
        /**
         * sub is null when there is no second line; actionable picks the accent frame and bright
         * text over the muted ones.
         */
        private record Prompt(Component line, Component sub, boolean actionable) {
        }

        @Override
        public UiSize measure(UiConstraints constraints) {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ == null) {
                return new UiSize(1, 1);
            }
            Prompt prompt = prompt(mc);
            int ending = limit(constraints);
            // Both lines are themed exactly as in renderSelf, so the measured widths match the
            // drawn text.
            int widest = mc.f_91062_.m_92852_(themed(prompt.line()));
            if (prompt.sub() != null) {
                widest = Math.max(widest, mc.f_91062_.m_92852_(themed(prompt.sub())));
            }
            int width = snap(widest + PAD * 2, 200, ending);
            // The sub line is wrapped to the snapped width less padding, so the height depends on
            // the chosen width.
            int subLines = subLines(mc, prompt, width - PAD * 2).size();
            // Height is 30 with no sub line, otherwise 27 plus 11 per line: 38 for one line, 49
            // for two.
            return new UiSize(width, subLines == 0 ? 30 : 9 + 11 + subLines * 11 + 7);
        }

        @Override
        protected void renderSelf(UiRenderContext context) {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ == null) {
                return;
            }
            UiRect box = bounds();
            Prompt prompt = prompt(mc);
            float opacity = context.opacity();
            ChampionsPresentationTheme.panel(context.graphics(), box.x(), box.y(), box.width(), box.height(),
                    prompt.actionable() ? ACCENT : 0xFF6C7F92, opacity);
            int center = box.x() + box.width() / 2;
            List<FormattedCharSequence> sub = subLines(mc, prompt, box.width() - PAD * 2);
            // The main line sits lower (y + 11) when it stands alone and higher (y + 8) above sub
            // lines.
            context.centered(themed(prompt.line()), center, box.y() + (sub.isEmpty() ? 11 : 8), prompt.actionable() ? TEXT : MUTED);
            int y = box.y() + 9 + 11;
            for (FormattedCharSequence line : sub) {
                // Each wrapped line is centred by its own measured width.
                context.graphics().m_280649_(mc.f_91062_, line, center - mc.f_91062_.m_92724_(line) / 2, y, fade(SUBTLE, opacity), false);
                y += 11;
            }
            float progress = DeathClientState.holdProgress();
            // The bar shows whenever holdMode is non-negative, even at zero progress. Example: box
            // width 200 at progress 0.5 fills 94 of the 188px track, 3px above the bottom.
            if (DeathClientState.holdMode() >= 0) {
                int width = Math.round((box.width() - 12) * progress);
                context.fill(new UiRect(box.x() + 6, box.bottom() - 3, box.width() - 12, 2), 0x33FFFFFF);
                context.fill(new UiRect(box.x() + 6, box.bottom() - 3, width, 2), ACCENT);
                context.glow(new UiRect(box.x() + 6, box.bottom() - 4, width, 3), ACCENT, 0.5F);
            }
        }

        private static List<FormattedCharSequence> subLines(Minecraft mc, Prompt prompt, int width) {
            if (prompt.sub() == null) {
                return List.of();
            }
            // The wrap width never drops below 40px, so a very narrow box still wraps.
            List<FormattedCharSequence> lines = mc.f_91062_.m_92923_(themed(prompt.sub()), Math.max(40, width));
            // At most two lines are shown.
            return lines.size() > 2 ? lines.subList(0, 2) : lines;
        }

        /**
         * Cases are checked in order: not ghost, then corpse in reach, then respawn mode 2, then
         * the spirit cooldown, then the free or penalised hold. The player must be non-null, which
         * both callers check first.
         */
        private static Prompt prompt(Minecraft mc) {
            long now = System.currentTimeMillis();
            Component key = ClientKeyBindings.RESURRECT.m_90863_();
            DeathClientState.Corpse corpse = nearest(mc);
            boolean near = corpse != null
                    && mc.f_91074_.m_20275_(corpse.x(), corpse.y(), corpse.z())
                    <= DeathClientState.radius() * DeathClientState.radius();
            int mode = DeathClientState.respawnMode();
            if (!DeathClientState.ghost()) {
                // Outside ghost form this layer only shows when a corpse is in reach, so the
                // recover prompt is always actionable.
                return new Prompt(Component.m_237110_("championscore.death.hud.recover", key),
                        Component.m_237115_("championscore.death.hud.recover_sub"), true);
            }
            if (near) {
                return new Prompt(Component.m_237110_("championscore.death.hud.hold_corpse", key),
                        Component.m_237115_("championscore.death.hud.hold_corpse_sub"), true);
            }
            if (mode == 2) {
                // Mode 2 shows a single non-actionable line and no sub text.
                return new Prompt(Component.m_237115_("championscore.death.hud.return"), null, false);
            }
            if (now < DeathClientState.spiritReadyAt()) {
                return new Prompt(Component.m_237110_("championscore.death.hud.spirit_wait",
                        DeathText.clock(DeathClientState.spiritReadyAt() - now)),
                        Component.m_237115_("championscore.death.hud.return_free"), false);
            }
            // Mode 0 describes the penalty percent and its duration, with seconds converted to
            // milliseconds for DeathText.clock; any other mode shows the free text.
            return new Prompt(Component.m_237110_("championscore.death.hud.hold_here", key),
                    mode == 0
                            ? Component.m_237110_("championscore.death.hud.hold_here_penalty",
                            DeathClientState.penaltyPercent(),
                            DeathText.clock(DeathClientState.penaltySeconds() * 1000L))
                            : Component.m_237115_("championscore.death.hud.hold_here_free"), true);
        }
    }
}
