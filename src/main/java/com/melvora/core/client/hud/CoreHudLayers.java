/*
 * Registers four HUD layers for the base core, sieges, breach destruction and disarm prompts. Each
 * layer pairs a UiNode with a predicate evaluated against the Minecraft client and a placement
 * built by one helper. The nodes read shared client state (CoreClientState, DisarmClientState,
 * BreachDestroyClientState) on every frame. SiegeNode and DisarmNode also keep the last value they
 * saw, so they can keep drawing while their UiPresence fades. Helpers at the bottom wrap text in
 * the presentation theme, draw themed panels and shrink over-wide lines. Another helper turns raw
 * siege state ordinals into SiegeState values, and a filter keeps only the six states shown on
 * screen.
 */
package com.melvora.core.client.hud;

import com.melvora.core.api.hud.HudPlacement;
import com.melvora.core.api.model.DisarmPrompt;
import com.melvora.core.api.model.PromptDirection;
import com.melvora.core.api.model.SiegeState;
import com.melvora.core.client.BreachDestroyClientState;
import com.melvora.core.client.ChampionsPresentationTheme;
import com.melvora.core.client.ClientKeyBindings;
import com.melvora.core.client.CoreClientState;
import com.melvora.core.client.DisarmClientState;
import com.melvora.core.client.SiegePresentation;
import com.melvora.core.client.TerritoryDisplayPolicy;
import com.melvora.core.client.ui.FadeAlpha;
import com.melvora.core.client.ui.UiConstraints;
import com.melvora.core.client.ui.UiNode;
import com.melvora.core.client.ui.UiPresence;
import com.melvora.core.client.ui.UiRect;
import com.melvora.core.client.ui.UiRenderContext;
import com.melvora.core.client.ui.UiSize;
import com.melvora.core.common.CoreBlocks;
import com.melvora.core.network.StatePackets;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.BlockHitResult;

public final class CoreHudLayers {
    /**
     * Guards register so repeated calls do not add the layers to HudManager twice; it is a plain
     * static flag with no synchronization.
     */
    private static boolean registered;
    /**
     * Glyph atlas used by DisarmNode.key; regions are addressed in 16-pixel cells of a 128 by 224
     * sheet, giving 8 columns and 14 rows.
     */
    private static final ResourceLocation KEYBOARD = new ResourceLocation("championscore",
            "textures/gui/champions/keyboard_letters_and_symbols.png");

    private CoreHudLayers() {
    }

    /**
     * Adds the four layers once; the second HudLayer argument is 10, 20, 25 and 30 in turn, and
     * each placement gets its own priority through placement().
     */
    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        // Core prompt layer: needs f_91074_ and f_91073_ set, f_91080_ null and no active disarm.
        // It also needs a BlockHitResult whose position holds the BASE_CORE block; CoreContextNode
        // repeats that block test itself.
        HudManager.register(new HudLayer(new ResourceLocation("championscore", "core_context"), 10,
                new CoreContextNode(), minecraft -> minecraft.f_91074_ != null && minecraft.f_91080_ == null
                && !DisarmClientState.active() && minecraft.f_91073_ != null
                && minecraft.f_91077_ instanceof BlockHitResult hit
                && minecraft.f_91073_.m_8055_(hit.m_82425_()).m_60713_(CoreBlocks.BASE_CORE.get()),
                placement(HudPlacement.Anchor.CENTER, 260, 28, 30)));
        // Siege layer: needs the same client fields as the core layer and no active disarm. At
        // least one snapshot must pass SiegeNode.visible.
        HudManager.register(new HudLayer(new ResourceLocation("championscore", "siege"), 20, new SiegeNode(),
                minecraft -> minecraft.f_91074_ != null && minecraft.f_91080_ == null
                        && !DisarmClientState.active()
                        && CoreClientState.sieges().values()
                                .stream().anyMatch(SiegeNode::visible),
                placement(HudPlacement.Anchor.TOP_RIGHT, 240, 0, 70)));
        // Breach layer is driven only by BreachDestroyClientState.blockingInput(), not by disarm
        // state.
        HudManager.register(new HudLayer(
                new ResourceLocation("championscore", "breach_destroy"), 25,
                new BreachDestroyNode(),
                minecraft -> minecraft.f_91074_ != null && minecraft.f_91080_ == null
                        && BreachDestroyClientState.blockingInput(),
                placement(HudPlacement.Anchor.BOTTOM_CENTER, 300, 42, 100)));
        // Disarm layer needs only a non-null prompt, so unlike the others it does not check
        // f_91080_ or whether a disarm is active.
        HudManager.register(new HudLayer(
                new ResourceLocation("championscore", "disarm"), 30, new DisarmNode(),
                minecraft -> minecraft.f_91074_ != null && DisarmClientState.prompt() != null,
                placement(HudPlacement.Anchor.BOTTOM_CENTER, 0, 132, 110)));
    }

    /**
     * Every core layer uses zero offsets, scale 1.0, group "core", MOVE collision and a trailing
     * 0; only anchor, size and priority vary.
     */
    private static HudPlacement
    placement(HudPlacement.Anchor anchor, int width, int height, int priority) {
        return new HudPlacement(anchor, 0, 0, width, height, 1.0F, "core",
                HudPlacement.Collision.MOVE, priority, 0);
    }

    /**
     * Shows the open-core key hint, or the siege objective when the targeted core belongs to a
     * shown siege, fading with a UiPresence.
     */
    private static final class CoreContextNode extends UiNode {
        private final UiPresence presence = new UiPresence();

        @Override
        protected void renderSelf(UiRenderContext context) {
            Minecraft minecraft = Minecraft.m_91087_();
            // Recomputed here rather than relying on the layer predicate, so presence.advance
            // receives false once the core is no longer targeted.
            boolean targeting = minecraft.f_91073_ != null
                    && minecraft.f_91077_ instanceof BlockHitResult hit
                    && minecraft.f_91073_.m_8055_(hit.m_82425_()).m_60713_(CoreBlocks.BASE_CORE.get());
            float advance = presence.advance("core", targeting, context.delta());
            if (advance <= 0.001F) {
                return;
            }
            int centerX = bounds().x() + bounds().width() / 2;
            int textY = bounds().y() + 8;
            // Default text embeds the display name of the OPEN_CORE key binding.
            MutableComponent component = Component.m_237110_("championscore.hud.core_context",
                    new Object[]{ClientKeyBindings.OPEN_CORE.m_90863_()});
            if (minecraft.f_91077_ instanceof BlockHitResult hit) {
                // Scans all sieges; if several share the targeted core position, the last matching
                // one in iteration order sets the text.
                for (StatePackets.SiegeSnapshotS2C siege : CoreClientState.sieges().values()) {
                    if (hit.m_82425_().equals(siege.corePosition())) {
                        boolean isAttacker = CoreClientState.clan() != null
                                && CoreClientState.clan().id().equals(siege.attacker());
                        // safeState returns null for out-of-range ordinals, so a malformed
                        // snapshot leaves the default hint in place.
                        SiegeState state = safeState(siege.state());
                        if (state != null && isVisibleSiege(state)) {
                            component = Component.m_237115_(SiegePresentation.objective(state.name(), isAttacker));
                        }
                    }
                }
            }
            context.centered(themed(component), centerX, textY,
                    FadeAlpha.text(context.theme().muted(), advance));
        }
    }

    /**
     * Stacks one panel per visible siege in the top-right column, keeping snapshots in first-seen
     * order and tracking per-siege fade and last-seen phase.
     */
    private static final class SiegeNode extends UiNode {
        private final Map<UUID, StatePackets.SiegeSnapshotS2C> retained = new LinkedHashMap<>();
        private final Map<UUID, UiPresence> motion = new HashMap<>();
        /**
         * Last phase name per siege id, used only to detect a phase change for the toast.
         */
        private final Map<UUID, String> lastPhase = new HashMap<>();

        @Override
        public UiSize
        measure(UiConstraints constraints) {
            // Reserves room for at most two panels of 128 pixels each, never less than one: 0 or 1
            // visible sieges give 128, and 3 give 256.
            long count = CoreClientState.sieges().values().stream()
                    .filter(SiegeNode::visible)
                    .limit(2).count();
            return new UiSize(240, (int) Math.max(1, count) * 128);
        }

        @Override
        protected void renderSelf(UiRenderContext context) {
            // Starts 3 pixels down because each panel's plate begins at y - 3.
            int y = bounds().y() + 3;
            // Pruning runs before refilling: retained entries whose live snapshot is gone or no
            // longer visible are dropped, and motion follows retained. lastPhase keeps any id
            // still present in the live map, even if it is hidden.
            retained.entrySet().removeIf(entry -> !visible(
                    CoreClientState.sieges().get(entry.getKey())));
            motion.keySet().retainAll(retained.keySet());
            lastPhase.keySet().retainAll(CoreClientState.sieges().keySet());
            // Re-adding refreshes the values of existing ids without reordering them, since a
            // LinkedHashMap keeps the original insertion order when an existing key is put again.
            for (StatePackets.SiegeSnapshotS2C value : CoreClientState.sieges()
                    .values()) {
                if (visible(value)) {
                    retained.put(value.id(), value);
                }
            }

            // Iterates a copy because retained and motion are modified inside the loop.
            for (StatePackets.SiegeSnapshotS2C retainedSiege : List.copyOf(retained.values())) {
                SiegeState state = safeState(retainedSiege.state());
                if (state == null || !isVisibleSiege(state)) {
                    continue;
                }
                StatePackets.SiegeSnapshotS2C live = CoreClientState.sieges()
                        .get(retainedSiege.id());
                UiPresence presence = motion.computeIfAbsent(retainedSiege.id(),
                        ignored -> new UiPresence());
                // The key joins phase name and layer index, e.g. ACTIVE:1; the target flag is
                // whether the live snapshot still passes visible.
                presence.advance(state.name() + ":" + retainedSiege.layer(),
                        visible(live), context.delta());
                // Once fully faded the siege is forgotten, so a later reappearance starts with a
                // fresh presence.
                if (presence.gone()) {
                    retained.remove(retainedSiege.id());
                    motion.remove(retainedSiege.id());
                    continue;
                }
                StatePackets.SiegeSnapshotS2C siege = retainedSiege;
                int panelWidth = bounds().width();
                int left = bounds().x();
                boolean attacker = CoreClientState.clan() != null
                        && CoreClientState.clan().id().equals(siege.attacker());
                // The lower-cased state name forms translation keys: ACTIVE with attacker true
                // gives championscore.hud.objective.active.attack.
                String phaseKey = state.name().toLowerCase(Locale.ROOT);
                Component objectiveText = themed(Component.m_237115_(
                        "championscore.hud.objective."
                        + phaseKey + (attacker ? ".attack" : ".defend")));
                // put returns the previous phase. A first sighting returns null and raises no
                // toast, while NOTICE followed by ACTIVE raises one naming the new phase and
                // objective.
                String previousPhase = lastPhase.put(retainedSiege.id(), state.name());
                if (previousPhase != null && !previousPhase.equals(state.name())) {
                    HudManager.toast(Component.m_237110_("championscore.hud.phase_change",
                            new Object[]{Component.m_237115_("screen.championscore.siege.state." + phaseKey),
                            objectiveText}));
                }
                // Wrapped to the panel width minus 6 pixels of padding per side, never below 1.
                List<FormattedCharSequence> objective = context.font().m_92923_(objectiveText,
                        Math.max(1, panelWidth - 12));
                // Objective is capped at 4 lines and the next-step text at 2, which keeps the
                // panel height bounded.
                int objectiveLines = Math.min(4, objective.size());
                List<FormattedCharSequence> next = context.font()
                        .m_92923_(themed(Component.m_237115_("championscore.hud.next." + phaseKey
                                + (attacker ? ".attack" : ".defend"))), Math.max(1, panelWidth - 12));
                int nextLines = Math.min(2, next.size());
                int panelHeight = 69 + (objectiveLines + nextLines) * 9;
                // Stops before a panel that would cross the bottom of the node bounds instead of
                // drawing it cut off.
                if (y - 3 + panelHeight > bounds().bottom()) {
                    break;
                }
                // The pose entry opened here is closed in finally, so an exception while drawing
                // cannot leave the pose stack unbalanced.
                context.graphics().m_280168_().m_85836_();
                try {
                    int phaseAccent = SiegePresentation.color(state.name());
                    plate(context, new UiRect(left, y - 3, panelWidth, panelHeight),
                            phaseAccent);
                    context.fill(new UiRect(left + 6, y - 3, Math.min(62, panelWidth - 12), 1),
                            phaseAccent);
                    fitted(context, themed(Component.m_237110_(
                            attacker ? "championscore.hud.siege.attacker" : "championscore.hud.siege.defender",
                            new Object[]{siege.level()})), left + 6, y, panelWidth - 12,
                            TerritoryDisplayPolicy.color(attacker));
                    // Layer is shown 1-based and capped at the total, so index 2 of 3 layers shows
                    // 3/3, and so does an index past the end.
                    fitted(context, themed(Component.m_237110_("championscore.hud.layer",
                            new Object[]{Math.min(siege.layers(), siege.layer() + 1), siege.layers()})), left + 6,
                            y + 12, panelWidth - 12, context.theme().muted());
                    // Integrity of exactly 1 on the last layer (layer + 1 >= layers) switches to
                    // the final-hit message; otherwise the text shows current over max integrity.
                    Component integrity = !siege.dataAvailable()
                            ? Component.m_237115_("championscore.hud.sync_unavailable")
                            : siege.integrity() == 1L && siege.layer() + 1 >= siege.layers()
                            ? Component.m_237115_("championscore.hud.final_hit_required")
                            : Component.m_237110_("championscore.hud.integrity",
                                    new Object[]{siege.integrity(), siege.maxIntegrity()});
                    fitted(context, themed(integrity), left + 6, y + 24, panelWidth - 12,
                            siege.dataAvailable() ? context.theme().muted() : -25242);
                    // A breached siege counts down its breach timer; every other state uses the
                    // phase timer.
                    long clock = state == SiegeState.BREACHED
                            ? siege.breachRemaining()
                            : siege.phaseRemaining();
                    // Ticks become whole seconds rounded up at 20 ticks per second: 21 ticks gives
                    // 2, 20 gives 1, and negative values clamp to 0.
                    fitted(context, themed(Component.m_237110_("championscore.hud.time",
                            new Object[]{Math.max(0L, (clock + 19L) / 20L)})), left + 6, y + 36, panelWidth - 12,
                            0xFFFFC44D);
                    fitted(context, themed(Component.m_237115_("screen.championscore.siege.state."
                            + phaseKey)), left + 6, y + 48, panelWidth - 12, phaseAccent);
                    for (int line = 0; line < objectiveLines; ++line) {
                        context.graphics().m_280648_(context.font(), objective.get(line), left + 6,
                                y + 60 + line * 9, 0xFFE4EDF3);
                    }
                    int nextY = y + 62 + objectiveLines * 9;
                    for (int line = 0; line < nextLines; ++line) {
                        context.graphics().m_280648_(context.font(), next.get(line), left + 6,
                                nextY + line * 9, context.theme().muted());
                    }
                } finally {
                    context.graphics().m_280168_().m_85849_();
                }
                // Advances past this panel plus a 5-pixel gap and reserves the used height in the
                // TOP_RIGHT column.
                y += panelHeight + 5;
                HudLayout.reserve(HudLayout.Anchor.TOP_RIGHT, y + 4);
                // Stops once panels reach 180 pixels, or earlier when m_280206_() minus 75 is
                // smaller.
                if (y > Math.min(180, context.graphics().m_280206_() - 75)) {
                    break;
                }
            }
        }

        /**
         * A siege is shown only with synced data, a recognised shown state, and the client clan as
         * attacker or defender; with no clan, nothing is shown.
         */
        private static boolean visible(StatePackets.SiegeSnapshotS2C siege) {
            if (siege == null || !siege.dataAvailable() || safeState(siege.state()) == null
                    || !isVisibleSiege(safeState(siege.state()))) {
                return false;
            }
            StatePackets.ClanSnapshotS2C clan = CoreClientState.clan();
            return clan != null && (clan.id().equals(siege.attacker())
                    || clan.id().equals(siege.defender()));
        }
    }

    /**
     * Draws the key-sequence prompt: the current key large, up to three upcoming keys small, and a
     * time bar.
     */
    private static final class DisarmNode extends UiNode {
        private final UiPresence presence = new UiPresence();
        /**
         * Last non-null prompt, kept after the state clears so the panel can keep drawing while
         * presence fades out.
         */
        private DisarmPrompt retained;

        @Override
        public UiSize
        measure(UiConstraints constraints) {
            // Width is m_85445_() less a 16-pixel margin, clamped to 1..460; height is fixed at
            // 132 to match panelHeight.
            return new UiSize(Math.min(460, Math.max(1,
                    Minecraft.m_91087_().m_91268_().m_85445_() - 16)), 132);
        }

        @Override
        protected void renderSelf(UiRenderContext context) {
            DisarmPrompt value = DisarmClientState.prompt();
            if (value != null) {
                retained = value;
            }
            float amount = presence.advance(value == null ? "" : value.checkpoint(),
                    value != null, context.delta());
            if (retained == null || amount <= 0.001F) {
                return;
            }
            DisarmPrompt prompt = retained;
            // Twice x plus width, so width / 2 is the panel centre: x 100 and width 300 give 500,
            // centre 250.
            int width = bounds().x() * 2 + bounds().width();
            int panelWidth = bounds().width();
            int panelHeight = 132;
            int left = bounds().x();
            int top = bounds().y();
            context.graphics().m_280168_().m_85836_();
            try {
                plate(context, new UiRect(left, top, panelWidth, panelHeight), 0xFFE65D5D);
                context.fill(new UiRect(left, top + 4, 4, panelHeight - 4), 0xFFE65D5D);
                context.centered(themed(Component.m_237115_("championscore.disarm.title")),
                        width / 2, top + 8, context.theme().text());
                context.centered(themed(Component.m_237110_("championscore.disarm.checkpoint",
                        new Object[]{prompt.checkpoint() + 1})), width / 2, top + 23, context.theme().muted());
                // Current key sits left of centre at 24 pixels; next keys start right of centre,
                // 30 pixels apart and 6 pixels lower.
                key(context, width / 2 - 26, top + 43, prompt.current(), true);
                for (int i = 0; i < Math.min(3, prompt.next().length); ++i) {
                    key(context, width / 2 + 25 + i * 30, top + 49, prompt.next()[i], false);
                }
                int barWidth = panelWidth - 32;
                // Bar fraction is remaining over duration clamped to 0..1, with a zero or negative
                // duration replaced by 1 so there is no division by zero.
                int fill = Math.round(barWidth * Math.max(0f, Math.min(1f,
                        DisarmClientState.remainingTicks() / Math.max(1, prompt.durationTicks()))));
                context.fill(new UiRect(left + 16, top + 96, barWidth, 5), 0x66000000);
                // Burst mode switches both the bar colour and the hint text.
                context.fill(new UiRect(left + 16, top + 96, fill, 5),
                        prompt.burst() > 0 ? 0xFFFF6B6B : 0xFFFFC44D);
                context.centered(themed(Component.m_237115_(prompt.burst() > 0
                        ? "championscore.disarm.burst" : "championscore.disarm.hint")),
                        width / 2, top + 108, 0xFF8C9ABF);
            } finally {
                context.graphics().m_280168_().m_85849_();
            }
        }

        /**
         * Draws one direction key: an atlas glyph when the bound key still shows its default
         * letter, otherwise a plain tile, with the label below.
         */
        private static void key(UiRenderContext context, int x, int y, PromptDirection direction,
                boolean large) {
            int size = large ? 24 : 16;
            // Atlas cell per direction: FORWARD is column 6 and row 4, read at u 96 and v (4 + 7)
            // * 16 = 176.
            int column = switch (direction) {
                case LEFT -> 0;
                case BACK -> 2;
                case RIGHT -> 3;
                case FORWARD -> 6;
            };
            int row = switch (direction) {
                case FORWARD -> 4;
                case BACK -> 4;
                default -> 2;
            };
            String label = label(direction);
            // The atlas only holds the default letters; rebound keys get a plain tile instead.
            boolean atlasGlyph = switch (direction) {
                case FORWARD -> label.equalsIgnoreCase("W");
                case LEFT -> label.equalsIgnoreCase("A");
                case BACK -> label.equalsIgnoreCase("S");
                case RIGHT -> label.equalsIgnoreCase("D");
            };
            if (atlasGlyph) {
                // The source region is always one 16-pixel cell, stretched to 24 pixels for the
                // large key.
                context.texture(KEYBOARD, new UiRect(x, y, size, size), column * 16,
                        (row + 7) * 16, 16, 16, 128, 224);
            } else {
                context.fill(new UiRect(x, y, size, size), 0xFF2D3A59);
            }
            context.centered(themed(Component.m_237113_(label)), x + size / 2, y + size + 1,
                    0xFFE8EEFF);
        }

        /**
         * Uses the display name of the bound movement key, falling back to the enum name (e.g.
         * FORWARD) when it is null or blank.
         */
        private static String label(PromptDirection direction) {
            Minecraft minecraft = Minecraft.m_91087_();
            KeyMapping mapping = switch (direction) {
                case FORWARD -> minecraft.f_91066_.f_92085_;
                case LEFT -> minecraft.f_91066_.f_92086_;
                case BACK -> minecraft.f_91066_.f_92087_;
                case RIGHT -> minecraft.f_91066_.f_92088_;
            };
            String value = mapping.m_90863_().getString();
            return value == null || value.isBlank() ? direction.name() : value;
        }
    }

    /**
     * Shows breach destruction progress as a thin top bar plus a percent or connecting hint.
     */
    private static final class BreachDestroyNode extends UiNode {
        @Override
        protected void renderSelf(UiRenderContext context) {
            int width = bounds().x() * 2 + bounds().width();
            int panelWidth = bounds().width();
            int panelHeight = 42;
            int left = bounds().x();
            int top = bounds().y();
            // Float division with a minimum duration of 1, clamped to 0..1: 30 of 60 ticks gives
            // 0.5.
            float ratio = Math.max(0f, Math.min(1f,
                    BreachDestroyClientState.progressTicks()
                    / (float) Math.max(1, BreachDestroyClientState.durationTicks())));
            plate(context, new UiRect(left, top, panelWidth, panelHeight), 0xFFDC6BFF);
            // The bar spans the panel minus its 4-pixel left inset: a 300-wide panel at 0.5 fills
            // Math.round(296 * 0.5) = 148.
            context.fill(new UiRect(left + 4, top, Math.round((panelWidth - 4) * ratio), 3),
                    0xFFDC6BFF);
            context.centered(themed(Component.m_237115_(
                    "championscore.hud.breach_destroy.title")), width / 2, top + 8, 0xFFF2E8FF);
            // While pending, the connecting text replaces the percentage that 0.5 would otherwise
            // show as 50.
            Component hint = BreachDestroyClientState.pending()
                    ? Component.m_237115_("championscore.hud.breach_destroy.connecting")
                    : Component.m_237110_("championscore.hud.breach_destroy.progress",
                            new Object[]{Math.round(ratio * 100f)});
            context.centered(themed(hint), width / 2, top + 23, 0xFFB9A5D2);
        }
    }

    /**
     * Draws text at full size when it fits in room, otherwise scaled down from its own origin.
     */
    private static void fitted(UiRenderContext context, Component text, int x, int y,
            int room, int color) {
        int textWidth = context.font().m_92852_(text);
        if (textWidth <= room) {
            context.text(text, x, y, color);
            return;
        }
        // Scale is room over text width but never below 0.60, so very long text can still
        // overflow: 300 into 228 gives 0.76, and 500 into 228 stays at 0.60.
        float scale = Math.max(0.60F, room / (float) Math.max(1, textWidth));
        PoseStack pose = context.graphics().m_280168_();
        pose.m_85836_();
        try {
            // Moves the origin down by 4 * (1 - scale), 0.96 pixels at scale 0.76, then scales
            // around it.
            pose.m_252880_(x, y + 4F * (1F - scale), 0F);
            pose.m_85841_(scale, scale, 1F);
            context.text(text, 0, 0, color);
        } finally {
            pose.m_85849_();
        }
    }

    private static Component themed(Component value) {
        return ChampionsPresentationTheme.text(value);
    }

    /**
     * Passes the context's current opacity to the themed panel.
     */
    private static void plate(UiRenderContext context, UiRect rect, int accent) {
        ChampionsPresentationTheme.panel(context.graphics(), rect.x(), rect.y(),
                rect.width(), rect.height(), accent,
                context.opacity());
    }

    /**
     * Six states count as on-screen; any other state hides the siege wherever these helpers are
     * used.
     */
    private static boolean isVisibleSiege(SiegeState state) {
        return state == SiegeState.NOTICE
                || state == SiegeState.READY_CHECK
                || state == SiegeState.DEPLOYMENT
                || state == SiegeState.ARMING
                || state == SiegeState.ACTIVE
                || state == SiegeState.BREACHED;
    }

    /**
     * Maps a wire ordinal to SiegeState, returning null instead of throwing for -1 or for
     * values.length and above.
     */
    private static SiegeState safeState(int ordinal) {
        SiegeState[] values = SiegeState.values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
    }
}
