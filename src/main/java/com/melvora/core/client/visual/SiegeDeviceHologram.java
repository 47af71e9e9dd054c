/*
 * Draws a floating status panel above each siege device for the local player, built from the siege
 * snapshots read from CoreClientState on every frame and from the eta forecast map that accept
 * replaces whole. Each frame, renderPanels filters sieges through shownTo, a distance limit and a
 * block check, then builds a Panel from the snapshot. Panel.of uses the per-siege Clocks, whose
 * Tickers count the server's timers down locally between updates. draw then emits the panel's
 * quads and text into one shared buffer source, once for the see-through pass and once for the
 * normal pass. CLOCKS is touched only from renderPanels and logout, while forecast is an immutable
 * map swapped in one assignment.
 */
package com.melvora.core.client.visual;

import com.melvora.core.api.model.SiegePlayerRole;
import com.melvora.core.api.model.SiegeState;
import com.melvora.core.client.ChampionsPresentationTheme;
import com.melvora.core.client.CoreClientState;
import com.melvora.core.client.CorePresentationClock;
import com.melvora.core.common.CoreBlocks;
import com.melvora.core.network.SiegeForecastPacket;
import com.melvora.core.network.StatePackets;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * In-world hologram above siege devices, shown to eligible attackers while a siege is arming,
 * active or breached: the countdown, the layer progress bar and the disarm state. Each panel is
 * drawn twice, a faint pass visible through walls and a normal pass.
 */
@Mod.EventBusSubscriber(modid = "championscore", value = Dist.CLIENT)
public final class SiegeDeviceHologram {
    /**
     * Distances in blocks from the camera to the anchor. Past 48 the panel is skipped, and between
     * 36 and 48 its alpha falls linearly, so at 42 blocks fade is (48 - 42) / 12 = 0.5.
     */
    private static final double VISIBLE = 48.0;
    private static final double FADE_FROM = 36.0;
    private static final double HEIGHT = 1.75;
    private static final double TOWARDS_VIEWER = 0.7;
    /**
     * World units per panel unit, so the 64-unit-tall panel is 1.28 blocks high.
     */
    private static final float SCALE = 0.02F;
    private static final int PAD = 6;
    private static final int CUT = 4;
    private static final int MIN_WIDTH = 150;
    private static final int MAX_WIDTH = 260;
    /**
     * Vertical offsets of each row, measured from the panel top within HEIGHT_UNITS. The panel
     * spans y from -64 to 0, with larger y further down the panel.
     */
    private static final int HEADER = 4;
    private static final int BIG = 15;
    private static final int CAPTION = 36;
    private static final int BAR = 45;
    private static final int BAR_HEIGHT = 5;
    private static final int DETAIL = 54;
    private static final int HEIGHT_UNITS = 64;
    private static final float BIG_SCALE = 2.0F;
    private static final float SMALL = 0.75F;
    private static final float DETAIL_SCALE = 0.7F;
    private static final float WALL_ALPHA = 0.34F;
    /**
     * Packed 0xRRGGBB values with no alpha byte; color() and quad() add alpha separately.
     */
    private static final int DANGER = 0xFF5C6A;
    private static final int TEXT = 0xE4EDF3;
    private static final int MUTED = 0x9FB3C4;
    private static final int FAINT = 0x8FA6BA;
    private static final int WARN = 0xFF8A7A;
    private static final int DISARM_STEPS = 3;
    /**
     * Cap on how far a Ticker counts down below the last received value before a new value
     * arrives.
     */
    private static final long MAX_DRIFT = 40L;
    /**
     * A buffer source of its own, which draw flushes after the quads and again after the text.
     */
    private static final MultiBufferSource.BufferSource BUFFERS =
            MultiBufferSource.m_109898_(new BufferBuilder(8192));
    /**
     * Keyed by siege id. It is pruned to the current snapshot ids each frame and cleared on
     * logout.
     */
    private static final Map<UUID, Clocks> CLOCKS = new HashMap<>();
    private static volatile Map<UUID, Long> forecast = Map.of();

    private SiegeDeviceHologram() {
    }

    /**
     * Builds a fresh map from the packet entries and publishes an immutable copy in one
     * assignment, so a frame never sees a half-filled map. A null packet clears every forecast,
     * and a repeated siege id keeps the ticks of its last entry.
     */
    public static void accept(SiegeForecastPacket packet) {
        Map<UUID, Long> next = new HashMap<>();
        if (packet != null) {
            for (SiegeForecastPacket.Entry entry : packet.entries()) {
                next.put(entry.siegeId(), entry.ticks());
            }
        }
        forecast = Map.copyOf(next);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Resetting both keeps old timers and forecasts from carrying into the next session.
        forecast = Map.of();
        CLOCKS.clear();
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // The panel drawing is handed to WorldCardStage.run together with the AFTER_PARTICLES
        // stage.
        WorldCardStage.run(event, RenderLevelStageEvent.Stage.AFTER_PARTICLES,
                () -> renderPanels(event));
    }

    /**
     * Requires a position, the attacker role by ordinal, eligibility, and a state of ARMING,
     * ACTIVE or BREACHED. An out-of-range state ordinal maps to null and hides the panel.
     */
    static boolean shownTo(StatePackets.SiegeSnapshotS2C siege) {
        if (siege == null || siege.position() == null) {
            return false;
        }
        if (siege.playerRole() != SiegePlayerRole.ATTACKER.ordinal() || !siege.playerEligible()) {
            return false;
        }
        SiegeState state = state(siege);
        return state == SiegeState.ARMING || state == SiegeState.ACTIVE
                || state == SiegeState.BREACHED;
    }

    private static void renderPanels(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn while either client field is null or while the f_92062_ flag is set.
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91066_.f_92062_) {
            return;
        }
        Map<UUID, StatePackets.SiegeSnapshotS2C> sieges = CoreClientState.sieges();
        // Pruning runs before the empty check, so an empty snapshot map also drops every stored
        // clock.
        CLOCKS.keySet().retainAll(sieges.keySet());
        if (sieges.isEmpty()) {
            return;
        }
        Vec3 camera = event.getCamera().m_90583_();
        long gameTime = CorePresentationClock.now(mc.f_91073_);
        // Animation time in seconds, from game time wrapped at 24000 plus the partial tick. For
        // example, gameTime 24010 with partial 0.5 gives 10.5 / 20 = 0.525. Because of the wrap,
        // animations jump once every 1200 seconds.
        float time = (gameTime % 24000L + event.getPartialTick()) / 20.0F;
        PoseStack pose = event.getPoseStack();
        // Read the volatile field once so every panel in this frame uses the same map.
        Map<UUID, Long> forecasts = forecast;
        for (StatePackets.SiegeSnapshotS2C siege : sieges.values()) {
            if (!shownTo(siege)) {
                continue;
            }
            BlockPos pos = siege.position();
            Vec3 anchor = new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + HEIGHT,
                    pos.m_123343_() + 0.5);
            // Distance is taken to the unshifted anchor, so the nudge toward the viewer does not
            // affect fading or culling.
            double distance = camera.m_82554_(anchor);
            if (distance > VISIBLE || !deviceAt(mc, pos)) {
                continue;
            }
            // This is the horizontal direction to the camera. The anchor moves along it by at most
            // 0.7 and at most half the horizontal gap, so at 1 block away it moves 0.5. The
            // squared-length check avoids normalising a zero vector when the camera is straight
            // above.
            Vec3 towards = new Vec3(camera.f_82479_ - anchor.f_82479_, 0.0,
                    camera.f_82481_ - anchor.f_82481_);
            if (towards.m_82556_() > 0.0001) {
                anchor = anchor.m_82549_(towards.m_82541_()
                        .m_82490_(Math.min(TOWARDS_VIEWER, towards.m_82553_() * 0.5)));
            }
            float fade = distance <= FADE_FROM ? 1.0F
                    : (float) ((VISIBLE - distance) / (VISIBLE - FADE_FROM));
            // Flicker stays between 0.88 and 1.0 and combines a slow wave with a fast one.
            float flicker = 0.94F + 0.04F * Mth.m_14031_(time * 2.1F)
                    + 0.02F * Mth.m_14031_(time * 19.0F);
            // A Clocks entry is created on first sight of a siege, so its Tickers start with no
            // value.
            Clocks clocks = CLOCKS.computeIfAbsent(siege.id(), id -> new Clocks());
            Panel panel = Panel.of(siege, clocks,
                    forecasts.getOrDefault(siege.id(), -1L), gameTime, time);
            pose.m_85836_();
            // The pose is camera-relative, so the anchor is translated by its offset from the
            // camera. It is then turned by the camera value and scaled negatively on x and y so
            // panel units run right and downward.
            pose.m_85837_(anchor.f_82479_ - camera.f_82479_, anchor.f_82480_ - camera.f_82480_,
                    anchor.f_82481_ - camera.f_82481_);
            pose.m_252781_(event.getCamera().m_253121_());
            pose.m_85841_(-SCALE, -SCALE, SCALE);
            Matrix4f matrix = pose.m_85850_().m_252922_();
            // The faint see-through pass is drawn first at 34% of the alpha, and the full pass
            // follows with the same matrix.
            draw(matrix, panel, time, fade * flicker * WALL_ALPHA, true);
            draw(matrix, panel, time, fade * flicker, false);
            pose.m_85849_();
        }
    }

    /**
     * Per-siege local countdowns for the timers received from the server.
     */
    private static final class Clocks {
        /**
         * Each timer needs its own Ticker because each one remembers its own last value and the
         * time it changed.
         */
        private final Ticker eta = new Ticker();
        private final Ticker phase = new Ticker();
        private final Ticker breach = new Ticker();
        private final Ticker overload = new Ticker();
    }

    /**
     * Counts a received tick value down locally from the moment it last changed, by at most
     * {@code MAX_DRIFT} ticks.
     */
    private static final class Ticker {
        /**
         * MIN_VALUE marks "nothing received", so the first non-negative value always counts as a
         * change and sets the start time.
         */
        private long value = Long.MIN_VALUE;
        private long at;

        /**
         * A negative incoming value resets the Ticker and yields -1. When the value changes, the
         * countdown restarts from now. Otherwise the elapsed time, converted by serverTicks and
         * rounded, is subtracted. For example, 200 received and then read later with 10 converted
         * ticks gives 190. A conversion of 100 is capped at 40, giving 160.
         */
        long read(long incoming, long now) {
            if (incoming < 0L) {
                value = Long.MIN_VALUE;
                return -1L;
            }
            if (incoming != value) {
                value = incoming;
                at = now;
            }
            // MAX_VALUE is passed through untouched and clock() shows it as --:--.
            if (value == Long.MAX_VALUE) {
                return value;
            }
            // Drift is clamped to 0..40, so a clock running backwards never raises the value. The
            // result never goes below zero.
            long drift = Math.min(MAX_DRIFT, Math.max(0L, Math.round(CorePresentationClock.serverTicks(now - at))));
            return Math.max(0L, value - drift);
        }
    }

    private record Panel(Component title, Component status, Component big, Component caption,
            Component detail, int accent, int statusColor, int bigColor, int detailColor,
            boolean blink, int layer, int layers, double worn, boolean finalReady) {
        static Panel of(StatePackets.SiegeSnapshotS2C siege, Clocks clocks, long forecastTicks,
                long now, float time) {
            SiegeState state = state(siege);
            // At least one layer, with the current layer clamped into range. For example, layers 0
            // and layer 5 become layers 1 and layer 0.
            int layers = Math.max(1, siege.layers());
            int layer = Math.max(0, Math.min(layers - 1, siege.layer()));
            boolean known = siege.dataAvailable() && siege.maxIntegrity() > 0L
                    && siege.integrity() >= 0L;
            // Worn is the fraction of the current layer's integrity already lost. For example, 30
            // of 120 gives 0.75. Integrity above the maximum counts as 0, and unknown data also
            // gives 0.
            double worn = known
                    ? 1.0 - (double) Math.min(siege.integrity(), siege.maxIntegrity())
                    / siege.maxIntegrity() : 0.0;
            // Final-ready means the last layer is down to at most 1 integrity.
            boolean finalReady = known && layer == layers - 1 && siege.integrity() <= 1L;

            // Eta is -1 when no forecast exists for this siege, because getOrDefault supplies -1
            // and the Ticker returns -1 for negatives.
            long eta = clocks.eta.read(forecastTicks, now);
            long phase = clocks.phase.read(siege.phaseRemaining(), now);
            long breach = clocks.breach.read(siege.breachRemaining(), now);
            long overload = clocks.overload.read(siege.overloadRemaining(), now);
            boolean disarming = siege.operator() != null && state != SiegeState.BREACHED;

            // The accent is the beam colour for this siege's intensity, packed by rgb(). Danger
            // states below override it.
            float[] beamRgb = SiegeBeamRenderer.color(SiegeBeamRenderer.intensity(siege), 0.0);
            int accent = rgb(beamRgb);
            int bigColor = 0xFFF1D6;
            // Breach and the final layer switch to the danger colour; without a forecast the
            // phase timer is shown instead of the eta.
            String status;
            Component big;
            Component caption;
            if (state == SiegeState.BREACHED) {
                status = "breached";
                accent = DANGER;
                bigColor = 0xFFB3AA;
                big = Component.m_237113_(clock(breach));
                caption = Component.m_237115_("championscore.siege_holo.caption.breached");
            } else if (state == SiegeState.ACTIVE && finalReady) {
                status = "final";
                accent = DANGER;
                bigColor = 0xFFB3AA;
                big = Component.m_237113_(clock(phase));
                caption = Component.m_237115_("championscore.siege_holo.caption.final");
            } else if (eta < 0L) {
                status = state == SiegeState.ARMING ? "arming" : "draining";
                big = Component.m_237113_(clock(phase));
                caption = Component.m_237115_("championscore.siege_holo.caption.phase");
            } else if (state == SiegeState.ARMING) {
                status = "arming";
                big = Component.m_237113_(clock(eta));
                caption = Component.m_237110_("championscore.siege_holo.caption.arming",
                        clock(phase));
            } else if (overload > 0L) {
                status = "paused";
                big = Component.m_237113_(clock(eta));
                caption = Component.m_237110_("championscore.siege_holo.caption.paused",
                        clock(overload));
            } else {
                status = "draining";
                big = Component.m_237113_(clock(eta));
                caption = Component.m_237115_("championscore.siege_holo.caption.draining");
            }
            // Disarming overrides only the status and accent; big and caption keep what the chain
            // above chose.
            if (disarming) {
                status = "disarming";
                accent = DANGER;
            }

            // Detail line priority: disarm progress, then a warning when the eta ends after the
            // active phase, then the layer and phase readout.
            Component detail;
            int detailColor = FAINT;
            if (disarming) {
                detail = Component.m_237110_("championscore.siege_holo.detail.disarm",
                        Math.min(DISARM_STEPS, siege.checkpoint() + 1), DISARM_STEPS);
                detailColor = WARN;
            } else if (state == SiegeState.ACTIVE && !finalReady && eta >= 0L && eta > phase) {
                detail = Component.m_237110_("championscore.siege_holo.detail.late",
                        clock(phase));
                detailColor = WARN;
            } else if (state == SiegeState.BREACHED) {
                detail = Component.m_237110_("championscore.siege_holo.detail.breached", layers,
                        layers);
            } else {
                // While ARMING, the phase time is already in the caption, so the detail shows only
                // the layer.
                long phaseTicks = state == SiegeState.ARMING ? -1L : phase;
                detail = phaseTicks < 0L
                        ? Component.m_237110_("championscore.siege_holo.detail.layer",
                        layer + 1, layers)
                        : Component.m_237110_("championscore.siege_holo.detail", layer + 1,
                        layers, clock(phaseTicks));
            }
            boolean blink = disarming || status.equals("final") || status.equals("breached");
            // A breach reports layer equal to layers and worn 1.0, so every bar section draws
            // full. Status and accent share one colour.
            return new Panel(Component.m_237115_("championscore.siege_holo.title"),
                    Component.m_237115_("championscore.siege_holo.status." + status), big, caption,
                    detail, accent, accent, bigColor, detailColor, blink,
                    state == SiegeState.BREACHED ? layers : layer, layers,
                    state == SiegeState.BREACHED ? 1.0 : worn, finalReady);
        }
    }

    private static void draw(Matrix4f matrix, Panel panel, float time, float alpha, boolean walls) {
        // Passes this faint are skipped entirely, which also skips their flushes.
        if (alpha <= 0.01F) {
            return;
        }
        // Every render type the font or quads ask for is swapped for the HoloLayer variant of this
        // pass.
        MultiBufferSource source = type -> BUFFERS.m_6299_(HoloLayer.of(type, walls));
        Font font = Minecraft.m_91087_().f_91062_;
        Component title = ChampionsPresentationTheme.text(panel.title());
        Component status = ChampionsPresentationTheme.text(panel.status());
        Component big = ChampionsPresentationTheme.text(panel.big());
        Component caption = ChampionsPresentationTheme.text(panel.caption());
        Component detail = ChampionsPresentationTheme.text(panel.detail());
        float statusWidth = font.m_92852_(status) * SMALL;
        // The width is the widest row plus padding. The header row counts title and status plus 5
        // PAD for the tag and margins. Big, caption and detail are each scaled, and the total is
        // never under 150.
        int needed = (int) Math.ceil(Math.max(MIN_WIDTH, Math.max(
                Math.max(font.m_92852_(title) * SMALL + statusWidth + 3 * PAD + 2 * PAD,
                        font.m_92852_(big) * BIG_SCALE + 2 * PAD),
                Math.max(font.m_92852_(caption) * SMALL + 2 * PAD,
                        font.m_92852_(detail) * DETAIL_SCALE + 2 * PAD))));
        // An odd width is rounded up to even so the two halves match, and the result is capped at
        // 260. For example, 151 becomes 152, giving left -76 and right 76. Text wider than 260 can
        // overrun the plate.
        int width = Math.min(MAX_WIDTH, needed + (needed & 1));
        int left = -(width / 2);
        int right = width / 2;
        int top = -HEIGHT_UNITS;
        int bottom = 0;
        // When blinking, pulse swings between 0.2 and 1.0; otherwise it stays at 1.
        float pulse = panel.blink() ? 0.6F + 0.4F * Mth.m_14031_(time * 7.0F) : 1.0F;

        VertexConsumer quads = source.m_6299_(RenderType.m_269166_());
        // A tapered glow hangs below the panel. It narrows from 36 units to 4 units over 42 units
        // and fades to zero alpha.
        gradient(quads, matrix, -18.0F, bottom, 18.0F, bottom, -2.0F, bottom + 42, 2.0F,
                bottom + 42, panel.accent(), 0.18F * alpha, 0.0F);
        // This is the dark backing plate, with its top-left and bottom-right corners cut.
        plate(quads, matrix, left, top, right, bottom, CUT, 0x07131D, 0.7F * alpha);
        // Top and left accent edges pulse while the panel blinks.
        rect(quads, matrix, left + CUT, top, right, top + 1, panel.accent(),
                0.9F * alpha * pulse);
        rect(quads, matrix, left, top + CUT, left + 1, bottom, panel.accent(),
                0.55F * alpha * pulse);
        rect(quads, matrix, left, bottom - 1, right - CUT, bottom, panel.accent(), 0.25F * alpha);
        // A faint scan line moves down 14 units per second and wraps within the 60 units between
        // top + 2 and top + 61.
        float scan = top + 2 + (time * 14.0F) % (HEIGHT_UNITS - 4);
        rect(quads, matrix, left + 1, scan, right - 1, scan + 1.0F, panel.accent(), 0.08F * alpha);
        float tagRight = right - PAD;
        // The status tag is right-aligned with 4 units of padding on each side of the status text,
        // which is drawn at tagLeft + 4.
        float tagLeft = tagRight - statusWidth - 8.0F;
        rect(quads, matrix, tagLeft, top + HEADER - 1, tagRight, top + HEADER + 8,
                panel.statusColor(), 0.2F * alpha * pulse);
        rect(quads, matrix, tagLeft, top + HEADER - 1, tagRight, top + HEADER,
                panel.statusColor(), 0.75F * alpha * pulse);
        int barLeft = left + PAD;
        int barRight = right - PAD;
        int gap = 2;
        // Section width is the bar width minus gaps, split evenly. For example, with a width of
        // 152 the bar is 140, and 4 layers with 3 gaps of 2 give (140 - 6) / 4 = 33.5.
        float section = (float) (barRight - barLeft - gap * (panel.layers() - 1)) / panel.layers();
        // A highlight steps across the filled sections, about 1.5 sections per second.
        int shine = (int) (time * 1.5F % (panel.layers() + 2));
        for (int i = 0; i < panel.layers(); i++) {
            float x0 = barLeft + i * (section + gap);
            float x1 = x0 + section;
            rect(quads, matrix, x0, top + BAR, x1, top + BAR + BAR_HEIGHT, 0xFFFFFF,
                    0.07F * alpha);
            // Layers below the current one are full, the current one shows its worn fraction, and
            // the rest are empty.
            float part = i < panel.layer() ? 1.0F
                    : i == panel.layer() ? (float) Mth.m_14008_(panel.worn(), 0.0, 1.0) : 0.0F;
            // Final-ready fills the last section even though its worn fraction is below 1.
            if (panel.finalReady() && i == panel.layers() - 1) {
                part = 1.0F;
            }
            if (part <= 0.0F) {
                continue;
            }
            float end = x0 + section * part;
            // Only the current section pulses.
            float lit = i == panel.layer() ? pulse : 1.0F;
            rect(quads, matrix, x0, top + BAR, end, top + BAR + BAR_HEIGHT, panel.accent(),
                    0.88F * alpha * lit);
            rect(quads, matrix, x0, top + BAR, end, top + BAR + 1, 0xFFFFFF, 0.26F * alpha * lit);
            if (i == shine) {
                rect(quads, matrix, x0, top + BAR, end, top + BAR + BAR_HEIGHT, 0xFFFFFF,
                        0.18F * alpha);
            }
        }
        // Flushing the quads first puts the plate and bar down before the text that sits on them.
        BUFFERS.m_109911_();

        text(font, title, left + PAD, top + HEADER, SMALL, color(TEXT, 0.85F * alpha), matrix,
                source);
        text(font, status, tagLeft + 4.0F, top + HEADER + 1, SMALL,
                color(panel.statusColor(), alpha * pulse), matrix, source);
        // The big, caption and detail rows are centred on x = 0 by shifting left half their scaled
        // width.
        text(font, big, -font.m_92852_(big) * BIG_SCALE / 2.0F, top + BIG, BIG_SCALE,
                color(panel.bigColor(), alpha), matrix, source);
        text(font, caption, -font.m_92852_(caption) * SMALL / 2.0F, top + CAPTION, SMALL,
                color(MUTED, 0.95F * alpha), matrix, source);
        text(font, detail, -font.m_92852_(detail) * DETAIL_SCALE / 2.0F, top + DETAIL,
                DETAIL_SCALE, color(panel.detailColor(), alpha * (panel.detailColor() == WARN
                        ? pulse : 0.9F)), matrix, source);
        BUFFERS.m_109911_();
    }

    private static void text(Font font, Component value, float x, float y, float scale, int color,
            Matrix4f matrix, MultiBufferSource source) {
        // The matrix is copied, so the caller's matrix stays unchanged for later rows. The text is
        // then drawn at the origin of the moved and scaled copy.
        Matrix4f at = new Matrix4f(matrix).translate(x, y, 0.0F).scale(scale, scale, 1.0F);
        font.m_272077_(value, 0.0F, 0.0F, color, false, at, source, Font.DisplayMode.NORMAL, 0,
                15728880);
    }

    /**
     * Ticks are rounded up to whole seconds, so 1 tick shows 00:01 and 21 ticks show 00:02. Hours
     * appear only from 3600 seconds on, so 72000 ticks show 1:00:00. Negative and MAX_VALUE show
     * --:--.
     */
    static String clock(long ticks) {
        if (ticks < 0L || ticks == Long.MAX_VALUE) {
            return "--:--";
        }
        long seconds = (ticks + 19L) / 20L;
        long hours = seconds / 3600L;
        long minutes = (seconds / 60L) % 60L;
        long rest = seconds % 60L;
        return hours > 0L ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, rest)
                : String.format(Locale.ROOT, "%02d:%02d", minutes, rest);
    }

    /**
     * This yields null for any ordinal outside the enum, and callers treat null as matching no
     * state.
     */
    private static SiegeState state(StatePackets.SiegeSnapshotS2C siege) {
        SiegeState[] values = SiegeState.values();
        return siege.state() >= 0 && siege.state() < values.length ? values[siege.state()] : null;
    }

    /**
     * The device must still be present: both checks on f_91073_ must pass, the second against
     * FUTURISTIC_ENERGY_CORE.
     */
    private static boolean deviceAt(Minecraft mc, BlockPos pos) {
        return mc.f_91073_ != null && mc.f_91073_.m_46749_(pos)
                && mc.f_91073_.m_8055_(pos).m_60713_(CoreBlocks.FUTURISTIC_ENERGY_CORE.get());
    }

    /**
     * Each channel is clamped to 0..1 and scaled to a byte. For example, {1, 0.5, 0} gives
     * 0xFF8000, since 127.5 rounds to 128.
     */
    private static int rgb(float[] c) {
        return Math.round(Mth.m_14036_(c[0], 0.0F, 1.0F) * 255.0F) << 16
                | Math.round(Mth.m_14036_(c[1], 0.0F, 1.0F) * 255.0F) << 8
                | Math.round(Mth.m_14036_(c[2], 0.0F, 1.0F) * 255.0F);
    }

    /**
     * The middle rectangle stops cut units short of the top and bottom. The top strip has its left
     * corner sliced diagonally, and the bottom strip its right corner.
     */
    private static void plate(VertexConsumer out, Matrix4f m, float l, float t, float r, float b,
            float cut, int rgb, float alpha) {
        rect(out, m, l, t + cut, r, b - cut, rgb, alpha);
        quad(out, m, l + cut, t, l, t + cut, r, t + cut, r, t, rgb, alpha);
        quad(out, m, l, b - cut, l, b, r - cut, b, r, b - cut, rgb, alpha);
    }

    private static void rect(VertexConsumer out, Matrix4f m, float x0, float y0, float x1, float y1,
            int rgb, float alpha) {
        quad(out, m, x0, y0, x0, y1, x1, y1, x1, y0, rgb, alpha);
    }

    /**
     * Alpha is clamped to 0..1 and the quad is dropped when it rounds to a zero byte. The four
     * corners are emitted in the order given.
     */
    private static void quad(VertexConsumer out, Matrix4f m, float ax, float ay, float bx, float by,
            float cx, float cy, float dx, float dy, int rgb, float alpha) {
        int alphaByte = Math.round(Mth.m_14036_(alpha, 0.0F, 1.0F) * 255.0F);
        if (alphaByte <= 0) {
            return;
        }
        int r = rgb >> 16 & 255;
        int g = rgb >> 8 & 255;
        int blue = rgb & 255;
        out.m_252986_(m, ax, ay, 0.0F).m_6122_(r, g, blue, alphaByte).m_5752_();
        out.m_252986_(m, bx, by, 0.0F).m_6122_(r, g, blue, alphaByte).m_5752_();
        out.m_252986_(m, cx, cy, 0.0F).m_6122_(r, g, blue, alphaByte).m_5752_();
        out.m_252986_(m, dx, dy, 0.0F).m_6122_(r, g, blue, alphaByte).m_5752_();
    }

    /**
     * Vertices go top-left, bottom-left, bottom-right, top-right, so the two top corners carry
     * topAlpha and the two bottom corners carry bottomAlpha.
     */
    private static void gradient(VertexConsumer out, Matrix4f matrix, float x0, float y0, float x1,
            float y1, float x2, float y2, float x3, float y3, int rgb, float topAlpha,
            float bottomAlpha) {
        int r = rgb >> 16 & 255;
        int g = rgb >> 8 & 255;
        int b = rgb & 255;
        int top = Math.round(Mth.m_14036_(topAlpha, 0.0F, 1.0F) * 255.0F);
        int bottom = Math.round(Mth.m_14036_(bottomAlpha, 0.0F, 1.0F) * 255.0F);
        out.m_252986_(matrix, x0, y0, 0.0F).m_6122_(r, g, b, top).m_5752_();
        out.m_252986_(matrix, x2, y2, 0.0F).m_6122_(r, g, b, bottom).m_5752_();
        out.m_252986_(matrix, x3, y3, 0.0F).m_6122_(r, g, b, bottom).m_5752_();
        out.m_252986_(matrix, x1, y1, 0.0F).m_6122_(r, g, b, top).m_5752_();
    }

    /**
     * The alpha byte never drops below 5, even for zero alpha.
     */
    private static int color(int rgb, float alpha) {
        int alphaByte = Math.max(5, Math.round(Mth.m_14036_(alpha, 0.0F, 1.0F) * 255.0F));
        return alphaByte << 24 | rgb & 0xFFFFFF;
    }

    /**
     * Wraps a render type without depth writes; the wall variant also disables the depth test so
     * the panel shows through blocks.
     */
    private static final class HoloLayer extends RenderType {
        private static final Map<RenderType, RenderType> NORMAL = new IdentityHashMap<>();
        private static final Map<RenderType, RenderType> WALLS = new IdentityHashMap<>();

        static RenderType of(RenderType source, boolean walls) {
            // One wrapper is kept per source type and mode, compared by identity, so repeated
            // frames reuse the same RenderType.
            return (walls ? WALLS : NORMAL).computeIfAbsent(source,
                    type -> new HoloLayer(type, walls));
        }

        /**
         * Setup runs the wrapped type's own setup first and then changes depth. Clear always
         * restores depth writes and the depth test, whichever variant ran.
         */
        private HoloLayer(RenderType source, boolean walls) {
            super("championscore_siege_hologram", source.m_110508_(), source.m_173186_(),
                    source.m_110507_(), false, false, () -> {
                source.m_110185_();
                RenderSystem.depthMask(false);
                if (walls) {
                    RenderSystem.disableDepthTest();
                }
            }, () -> {
                source.m_110188_();
                RenderSystem.depthMask(true);
                RenderSystem.enableDepthTest();
            });
        }
    }
}
