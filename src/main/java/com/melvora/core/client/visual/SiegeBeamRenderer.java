package com.melvora.core.client.visual;

import com.melvora.core.api.model.SiegeState;
import com.melvora.core.client.CoreClientState;
import com.melvora.core.client.CorePresentationClock;
import com.melvora.core.client.mesh.MeshAnimationState;
import com.melvora.core.client.mesh.MeshBlockStates;
import com.melvora.core.common.CoreBlocks;
import com.melvora.core.network.StatePackets;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/** Render e partículas do feixe do dispositivo. */
@Mod.EventBusSubscriber(modid = "championscore", value = Dist.CLIENT)
public final class SiegeBeamRenderer {

    /** Distância máxima (192 blocos) para renderizar o feixe. */
    private static final double RENDER_DISTANCE_SQR = 192.0 * 192.0;
    /** Distância máxima (64 blocos) para emitir partículas do feixe. */
    private static final double PULSE_DISTANCE_SQR = 64.0 * 64.0;
    /** Orçamento de partículas do feixe por tick global de cliente. */
    private static final int PARTICLE_BUDGET_PER_TICK = 48;

    // Por dispositivo: {ordinal do estado, maior fase restante vista nesse
    // estado}. O maior valor observado serve de estimativa da duração total
    // da fase atual.
    private static final Map<UUID, long[]> phaseSpan = new HashMap<>();
    // Relógio de batimento contínuo por dispositivo: {último tick visto,
    // beats acumulados}, avançado incrementalmente com o período em vigor
    // a cada tick.
    private static final Map<UUID, double[]> beatClock = new HashMap<>();
    private static Object world;

    private SiegeBeamRenderer() {
    }

    private static boolean beamPhase(SiegeState state) {
        return state == SiegeState.ARMING || state == SiegeState.ACTIVE
                || state == SiegeState.BREACHED;
    }

    private static SiegeState state(StatePackets.SiegeSnapshotS2C siege) {
        SiegeState[] values = SiegeState.values();
        return siege.state() >= 0 && siege.state() < values.length
                ? values[siege.state()] : null;
    }

    /**
     * Intensidade do sinal em 0..1. Durante o armamento sobe de 0,10 a 0,40
     * com o progresso da fase; durante o ataque vai de 0,40 a 0,95 conforme o
     * dano às camadas (ou metade do progresso da fase, o que for maior);
     * somente a violação total atinge 100%.
     */
    public static double intensity(StatePackets.SiegeSnapshotS2C siege) {
        SiegeState state = state(siege);
        if (state == SiegeState.BREACHED) return 1.0;
        long[] span = phaseSpan.get(siege.id());
        double phaseFraction = 0.0;
        if (span != null && span[1] > 0L) {
            // Example: if the largest value seen is 200 and 50 remain, the fraction is 0.75. With
            // no span yet, or a span of 0, the fraction stays 0 so there is no division by zero.
            phaseFraction = clamp(1.0 - (double) siege.phaseRemaining() / span[1]);
        }
        if (state == SiegeState.ARMING) {
            return 0.10 + 0.30 * phaseFraction;
        }
        if (state == SiegeState.ACTIVE) {
            double damage = phaseFraction;
            if (siege.dataAvailable() && siege.layers() > 0 && siege.maxIntegrity() > 0L) {
                double layerLoss = 1.0 - (double) siege.integrity() / siege.maxIntegrity();
                // The completed layers plus the fraction lost in the current layer give the total
                // damage. Example: layer 1 of 4 at half integrity gives (1 + 0.5) / 4 = 0.375.
                damage = clamp((siege.layer() + layerLoss) / siege.layers());
            }
            // Half of the phase progress acts as a floor, so the signal still rises when there is
            // no layer data or the damage stalls.
            return 0.40 + 0.55 * Math.max(damage, phaseFraction * 0.5);
        }
        return 0.0;
    }

    /** Dourado → laranja → vermelho → carmesim conforme a intensidade sobe. */
    public static float[] color(double t, double pulse) {
        float[][] stops = {
                {1.00f, 0.78f, 0.22f},
                {1.00f, 0.46f, 0.10f},
                {1.00f, 0.16f, 0.08f},
                {0.86f, 0.04f, 0.34f}
        };
        double scaled = clamp(t) * (stops.length - 1);
        // Capping the index at length - 2 keeps index + 1 valid when t = 1. For t = 1, scaled = 3,
        // index = 2 and f = 1, which gives the last stop exactly.
        int index = Math.min(stops.length - 2, (int) scaled);
        float f = (float) (scaled - index);
        float[] a = stops[index];
        float[] b = stops[index + 1];
        // The pulse brightens the colour, red at full strength and green and blue at 60%. Each
        // channel is capped at 1.
        float boost = (float) (0.35 * pulse);
        return new float[]{
                Math.min(1f, a[0] + (b[0] - a[0]) * f + boost),
                Math.min(1f, a[1] + (b[1] - a[1]) * f + boost * 0.6f),
                Math.min(1f, a[2] + (b[2] - a[2]) * f + boost * 0.6f)
        };
    }

    /**
     * Ticks entre beats: 40 com intensidade 0, caindo linearmente até 10 com
     * intensidade máxima.
     */
    public static int period(double t) {
        // Example: t = 0.5 gives round(25) = 25 ticks. The minimum of 1 keeps the divisions in
        // beats safe.
        return Math.max(1, (int) Math.round(40.0 - 30.0 * clamp(t)));
    }

    /**
     * Fase contínua em beats desde o início do sinal, avançando por tick de
     * jogo e extrapolando parcial dentro do tick. Incremental e monotônica:
     * o período entra no ganho de cada tick, então uma mudança de período
     * acelera ou desacelera o pulso sem jamais voltar atrás.
     */
    public static double beats(StatePackets.SiegeSnapshotS2C siege, long gameTime, float partialTick) {
        int period = period(intensity(siege));
        // Saltos de tempo acima de 100 ticks (ou para trás) apenas reancoram
        // o relógio, sem avançar beats.
        double[] clock = beatClock.computeIfAbsent(siege.id(), id -> new double[]{gameTime, 0.0});
        long elapsed = gameTime - (long) clock[0];
        // Gaps of 1..100 ticks advance the phase at the current period; a zero, negative or larger
        // gap only re-anchors the clock. So a pause, a world reload or a backwards clock never
        // makes the pulse jump or rewind.
        if (elapsed > 0 && elapsed <= 100) {
            clock[1] += (double) elapsed / period;
        }
        clock[0] = gameTime;
        // The partial tick is added only to the returned value and is not stored, so rendering
        // between ticks does not accumulate extra phase.
        return clock[1] + (double) partialTick / period;
    }

    /**
     * Pulso puro: sobe ao máximo no início de cada beat e cai linearmente até
     * zerar em um terço do beat.
     */
    public static double pulse(StatePackets.SiegeSnapshotS2C siege, long gameTime, float partialTick) {
        double beats = beats(siege, gameTime, partialTick);
        // Example: 0.1 beat into the cycle gives 1 - 0.3 = 0.7. From a third of the beat onward
        // the result is 0.
        return Math.max(0.0, 1.0 - (beats - Math.floor(beats)) * 3.0);
    }

    private static double clamp(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    private static boolean deviceAt(Minecraft mc, BlockPos pos) {
        return mc.f_91073_ != null && pos != null && mc.f_91073_.m_46749_(pos)
                && mc.f_91073_.m_8055_(pos).m_60713_(CoreBlocks.FUTURISTIC_ENERGY_CORE.get());
    }

    private static void checkWorld(Minecraft mc) {
        // The world object is compared by reference. On a world or dimension change, spans and
        // clocks left over from the previous world are discarded.
        if (world != mc.f_91073_) {
            phaseSpan.clear();
            beatClock.clear();
            world = mc.f_91073_;
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;

        Vec3 camera = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        long now = CorePresentationClock.now(mc.f_91073_);
        float partial = event.getPartialTick();
        boolean drew = false;

        for (StatePackets.SiegeSnapshotS2C siege : CoreClientState.sieges().values()) {
            SiegeState state = state(siege);
            BlockPos pos = siege.position();
            // An unknown ordinal produces a null state, and that device is skipped.
            if (state == null || !beamPhase(state) || pos == null) continue;
            if (Vec3.m_82512_(pos).m_82557_(camera) > RENDER_DISTANCE_SQR) continue;
            // The beam is drawn only if the chunk is loaded and the core block is still at the
            // position.
            if (!deviceAt(mc, pos)) continue;

            double t = intensity(siege);
            double beats = beats(siege, now, partial);
            // This repeats the pulse() formula using the beats already computed, so the clock is
            // not advanced twice in the same frame.
            double p = Math.max(0.0, 1.0 - (beats - Math.floor(beats)) * 3.0);
            pose.m_85836_();
            // The pop in finally keeps the pose stack balanced even if mesh rendering throws.
            try {
                pose.m_85837_(pos.m_123341_() - camera.f_82479_, pos.m_123342_() - camera.f_82480_,
                        pos.m_123343_() - camera.f_82481_);
                MeshAnimationState animation = MeshBlockStates.at(mc.f_91073_, pos);
                float crown = animation == null ? 0f : animation.spinYDegrees("coroa", -24f);
                SiegeBeamMesh.render(pose, buffers, t, p, beats, color(t, p), now, partial, crown);
                drew = true;
            } finally {
                pose.m_85849_();
            }
        }
        // The batch is flushed only when at least one beam was drawn.
        if (drew) buffers.m_109911_();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        // While paused the clocks do not advance and no particles are emitted.
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91104_()) return;
        checkWorld(mc);
        // Devices that disappeared from the client state lose their span and beat clock here, so
        // the maps never grow beyond the current siege set.
        phaseSpan.keySet().retainAll(CoreClientState.sieges().keySet());
        beatClock.keySet().retainAll(CoreClientState.sieges().keySet());
        long now = CorePresentationClock.now(mc.f_91073_);
        int budget = PARTICLE_BUDGET_PER_TICK;

        for (StatePackets.SiegeSnapshotS2C siege : CoreClientState.sieges().values()) {
            SiegeState state = state(siege);
            if (state == null) continue;
            long[] span = phaseSpan.get(siege.id());
            // The largest remaining phase seen in a state is used as that phase's total length. A
            // state change restarts the estimate with the current value, so the first tick of a
            // new state reads as fraction 0.
            if (span != null && span[0] == state.ordinal()) {
                span[1] = Math.max(span[1], siege.phaseRemaining());
            } else {
                phaseSpan.put(siege.id(), new long[]{state.ordinal(), siege.phaseRemaining()});
            }
            BlockPos pos = siege.position();
            // The phase span above is updated for every device before this filter, including
            // devices outside the beam phases or with no position.
            if (!beamPhase(state) || pos == null || budget <= 0) continue;
            Vec3 center = Vec3.m_82512_(pos);
            if (mc.f_91074_.m_20238_(center) > PULSE_DISTANCE_SQR) continue;
            if (!deviceAt(mc, pos)) continue;
            // Particles use partial tick 0 because they are emitted once per game tick.
            budget -= emitPulse(mc, center, intensity(siege),
                    beats(siege, now, 0.0f), now, budget);
        }
    }

    /**
     * Anel de poeira nos primeiros ticks de cada beat, expandindo com a idade
     * do beat; com intensidade alta, faíscas subindo em ticks pares. Retorna
     * quantas partículas foram usadas do orçamento.
     */
    private static int emitPulse(Minecraft mc, Vec3 center, double t, double beats, long now, int budget) {
        int period = period(t);
        // Example: period 20 at 0.1 of a beat gives age 2. The dust ring appears only at ages 0 to
        // 3 and widens as the age increases.
        long age = Math.round((beats - Math.floor(beats)) * period);
        int used = 0;
        if (age < 4L) {
            float[] c = color(t, 1.0);
            DustParticleOptions dust = new DustParticleOptions(new Vector3f(c[0], c[1], c[2]), (float) (1.0 + t));
            double radius = 0.8 + (age + 1) * (0.6 + 1.4 * t);
            // The ring never exceeds the remaining budget. At t = 1 it has 24 particles.
            int count = Math.min(budget, 10 + (int) Math.round(14.0 * t));
            for (int i = 0; i < count; i++) {
                double angle = i * Math.PI * 2.0 / count + now * 0.05;
                mc.f_91073_.m_7106_(dust,
                        center.f_82479_ + Math.cos(angle) * radius,
                        center.f_82480_ - 0.3,
                        center.f_82481_ + Math.sin(angle) * radius,
                        0.0, 0.02, 0.0);
                used++;
            }
        }
        // Sparks appear only from t = 0.7 onward and only on even ticks, and they use whatever
        // budget the ring left over.
        if (t >= 0.7 && used < budget && (now & 1L) == 0L) {
            // Example: t = 1 gives 2 + 4 = 6 sparks, and t = 0.7 gives 2.
            int sparks = Math.min(budget - used, 2 + (int) Math.round(4.0 * (t - 0.7) / 0.3));
            for (int i = 0; i < sparks; i++) {
                double angle = mc.f_91073_.f_46441_.m_188500_() * Math.PI * 2.0;
                mc.f_91073_.m_7106_(ParticleTypes.f_175830_,
                        center.f_82479_ + Math.cos(angle) * 0.4,
                        center.f_82480_ + mc.f_91073_.f_46441_.m_188500_() * 6.0,
                        center.f_82481_ + Math.sin(angle) * 0.4,
                        0.0, 0.25, 0.0);
                used++;
            }
        }
        return used;
    }
}
