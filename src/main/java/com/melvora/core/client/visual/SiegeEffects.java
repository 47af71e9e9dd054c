/*
 * Plays short client-side siege effects announced by SiegeEffectPacket. accept filters each packet
 * by dimension, distance and event id, then queues it with a start time from SiegeSceneClock. Each
 * effect lives 20 clock ticks. tick prunes the queue; when soft mode is off it also spawns dust
 * particles under a shared 128-particle budget. When soft mode is on, render draws additive
 * camera-relative rings, sparks and pillars instead. camera adds a fading sway to yaw and pitch
 * for nearby VICTORY and DEFENSE effects. Every entry point first calls checkWorld, so a level
 * change drops all queued state.
 */
package com.melvora.core.client.visual;

import com.melvora.core.network.SiegeEffectPacket;
import com.mojang.blaze3d.shaders.BlendMode;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayDeque;
import java.util.LinkedHashSet;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "championscore", value = Dist.CLIENT)
public final class SiegeEffects {
    /**
     * start is a SiegeSceneClock reading in ticks; age is always derived as now minus start.
     */
    private record Effect(Vec3 center, SiegeEffectPacket.Kind kind, long start, UUID eventId) {}

    /**
     * Holds at most 16 effects in arrival order, oldest first, so the oldest is evicted when the
     * queue is full.
     */
    private static final ArrayDeque<Effect> effects = new ArrayDeque<>();
    /**
     * Remembers up to 128 recent event ids in insertion order, so the same event delivered twice
     * plays once.
     */
    private static final LinkedHashSet<UUID> seenEvents = new LinkedHashSet<>();
    /**
     * Holds one timestamp per dust particle spawned, kept for 20 ticks; its size is the particle
     * budget, capped at 128.
     */
    private static final ArrayDeque<Long> emitted = new ArrayDeque<>();
    /**
     * Identity of the level the queues belong to, compared by reference only.
     */
    private static Object world;

    // Padrao suaviza; so volta a particula dura com -Ddragonminez.champions.clanFxSoft=false.
    static final boolean SOFT = !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.clanFxSoft", "true"));
    /** Auditoria manual: sobrepoe SOFT sem restart; null usa o padrao. */
    public static volatile Boolean auditOverride;

    static boolean soft() {
        // The volatile field is read once into a local, so the null check and the returned value
        // see the same value.
        Boolean o = auditOverride;
        return o != null ? o : SOFT;
    }

    private SiegeEffects() {
    }

    private static void checkWorld() {
        Object current = Minecraft.m_91087_().f_91073_;
        // A reference change, including a switch to or from null, discards every effect, id and
        // budget entry from the previous level.
        if (world != current) {
            effects.clear();
            seenEvents.clear();
            emitted.clear();
            world = current;
        }
    }

    public static void accept(SiegeEffectPacket packet) {
        checkWorld();
        Minecraft mc = Minecraft.m_91087_();
        // The level's dimension id is compared as a string against the packet's dimension, so
        // effects from another dimension are ignored.
        if (mc.f_91073_ == null || mc.f_91074_ == null || !mc.f_91073_.m_46472_().m_135782_().toString().equals(packet.dimension())) {
            return;
        }
        Vec3 center = Vec3.m_82512_(packet.position());
        // The squared distance is compared with 96 squared (9216), avoiding a square root. The
        // duplicate check runs last, so a packet dropped for distance is not recorded and a later
        // copy of it can still play.
        if (mc.f_91074_.m_20238_(center) > 96.0 * 96.0 || !seenEvents.add(packet.eventId())) {
            return;
        }
        while (seenEvents.size() > 128) seenEvents.remove(seenEvents.iterator().next());
        while (effects.size() >= 16) effects.removeFirst();
        // Eviction runs before the add, so the queue holds 16 at most. A 17th effect pushes out
        // the first one received.
        effects.addLast(new Effect(center, packet.kind(), SiegeSceneClock.now(mc.f_91073_), packet.eventId()));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, at the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        checkWorld();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.m_91104_()) return;
        long now = SiegeSceneClock.now(mc.f_91073_);
        while (!emitted.isEmpty() && now - emitted.peekFirst() >= 20) emitted.removeFirst();
        // An effect is also dropped when now is before its start, which covers a clock that moved
        // backwards.
        effects.removeIf(e -> now - e.start >= 20 || now < e.start);

        // Caminho SOFT roda a animacao em render (depois das particulas), sem
        // competir no orcamento de particulas; o tick so limpa a fila.
        if (soft()) return;

        for (Effect e : effects) {
            double age = now - e.start;
            // t runs from 0 to just under 1 across the 20-tick life.
            double t = age / 20.0;
            // Ciano para desarme/defesa, laranja quente para os demais.
            boolean cyan = e.kind == SiegeEffectPacket.Kind.DISARM || e.kind == SiegeEffectPacket.Kind.DEFENSE;
            DustParticleOptions dust = new DustParticleOptions(cyan
                    ? new Vector3f(0.10f, 0.90f, 1.00f)
                    : new Vector3f(1.00f, 0.60f, 0.08f), 1.2f);
            // For example, at t = 0.5 VICTORY gives a radius of 5.0 and DEFENSE gives 3.3. At t =
            // 0, CHARGE gives 2.0.
            double radius = switch (e.kind) {
                case VICTORY -> 0.5 + t * 9.0;
                case DEFENSE -> 0.3 + (1.0 - t) * 6.0;
                case CHARGE -> 0.6 + (1.0 - t) * 1.4;
                default -> 1.3 + 0.5 * Math.sin(t * Math.PI * 2.0);
            };
            // The loop stops early once the budget reaches 128. With 10 effects already at 12
            // particles each, only 8 more can spawn in the window.
            for (int i = 0; i < 12 && emitted.size() < 128; i++) {
                // Twelve spokes 30 degrees apart (PI/6). The whole ring turns 2 radians over the
                // effect's life.
                double a = i * Math.PI / 6.0 + t * 2.0;
                mc.f_91073_.m_7106_(dust,
                        e.center.f_82479_ + Math.cos(a) * radius,
                        e.center.f_82480_ + (cyan ? Math.sin(a * 3.0 + t * 9.0) * 0.4 : 0.0),
                        e.center.f_82481_ + Math.sin(a) * radius,
                        0, 0, 0);
                emitted.addLast(now);
            }
            // ATTACK adds a column on every fourth tick of age: 16 particles stacked 0.65 apart,
            // reaching up to 9.75 above the center.
            if (e.kind == SiegeEffectPacket.Kind.ATTACK && (int) age % 4 == 0) {
                for (int i = 0; i < 16 && emitted.size() < 128; i++) {
                    mc.f_91073_.m_7106_(dust, e.center.f_82479_, e.center.f_82480_ + i * 0.65, e.center.f_82481_, 0, 0, 0);
                    emitted.addLast(now);
                }
            }
        }
    }

    /** Anel de particulas girando: laranja e plano ao armar, vermelho em coluna caso contrario. */
    private static void persistent(Minecraft mc, Vec3 c, boolean arming, long now) {
        // Returns early when the budget is full or the point is beyond 96 blocks.
        if (emitted.size() >= 128 || mc.f_91074_.m_20238_(c) > 96.0 * 96.0) return;
        DustParticleOptions dust = new DustParticleOptions(
                arming ? new Vector3f(1.00f, 0.60f, 0.08f) : new Vector3f(1.00f, 0.20f, 0.08f), 1.0f);
        // The spoke count shrinks to fit the remaining budget. With 125 entries, only 3 spokes are
        // spawned, spread 120 degrees apart.
        int spokes = Math.min(6, 128 - emitted.size());
        for (int j = 0; j < spokes; j++) {
            // The ring turns 0.12 radians per clock tick. The particles get a small upward speed
            // of 0.01.
            double ang = (Math.PI * 2.0) * j / spokes + now * 0.12;
            mc.f_91073_.m_7106_(dust, c.f_82479_ + Math.cos(ang) * 1.2,
                    c.f_82480_ + (arming ? 0.2 : j * 0.22), c.f_82481_ + Math.sin(ang) * 1.2, 0.0, 0.01, 0.0);
            emitted.addLast(now);
        }
    }

    /**
     * Uses the same radius formulas as the particle path, so both modes draw rings of the same
     * size.
     */
    private static double ringRadius(SiegeEffectPacket.Kind kind, double t) {
        return switch (kind) {
            case VICTORY -> 0.5 + t * 9.0;
            case DEFENSE -> 0.3 + (1.0 - t) * 6.0;
            case CHARGE -> 0.6 + (1.0 - t) * 1.4;
            default -> 1.3 + 0.5 * Math.sin(t * Math.PI * 2.0);
        };
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Draws only in the AFTER_PARTICLES stage, and only when soft mode is on and there is at
        // least one effect.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || effects.isEmpty() || !soft()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // Positions are made relative to the camera before conversion to float, which keeps
        // precision far from the origin.
        Vec3 cam = event.getCamera().m_90583_();
        Vector3f left = event.getCamera().m_252775_();
        Vector3f up = event.getCamera().m_253028_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        // Com a camada tardia ativa grava no lote proprio; senao no buffer vanilla.
        boolean tardio = CamadaTardiaPack.ativo();
        VertexConsumer v = tardio ? SoftGlow.LOTE.caneta() : buffers.m_6299_(SoftGlow.TYPE);
        Matrix4f m = event.getPoseStack().m_85850_().m_252922_();
        // The partial tick is added so the animation moves smoothly between ticks.
        double now = SiegeSceneClock.now(mc.f_91073_) + event.getPartialTick();
        for (Effect e : effects) {
            double age = now - e.start;
            // Effects are pruned only once per tick, so this check hides any frame where the
            // interpolated age has left the 0 to 20 range.
            if (age < 0 || age >= 20) continue;
            double t = age / 20.0;
            boolean cyan = e.kind == SiegeEffectPacket.Kind.DISARM || e.kind == SiegeEffectPacket.Kind.DEFENSE;
            float r = cyan ? 0.10f : 1.0f, g = cyan ? 0.90f : 0.60f, b = cyan ? 1.0f : 0.08f;
            float x = (float) (e.center.f_82479_ - cam.f_82479_), y = (float) (e.center.f_82480_ - cam.f_82480_), z = (float) (e.center.f_82481_ - cam.f_82481_);
            // entra nos primeiros 2 ticks e some ate o fim da vida do efeito
            float life = (float) Math.pow(1.0 - t, 1.2) * (float) Math.min(1.0, age / 2.0);
            double radius = ringRadius(e.kind, t);
            // The rings lie 0.45 below the effect center. Sparks and sprites use the center
            // height.
            float groundY = y - 0.45f;
            // The bright core ring widens from 0.35 to 0.85 as t grows. Each channel is lightened
            // by 0.25, capped at 1.
            softRing(v, m, x, groundY, z, (float) radius, 0.35f + 0.5f * (float) t,
                    Math.min(1.0f, r + 0.25f), Math.min(1.0f, g + 0.25f), Math.min(1.0f, b + 0.25f), 0.85f * life);
            softRing(v, m, x, groundY, z, (float) radius, 1.4f, r, g, b, 0.28f * life);    // halo difuso
            // 12 faiscas giram na borda do anel.
            for (int i = 0; i < 12; i++) {
                double ang = i * Math.PI / 6.0 + t * 2.0;
                float mx = x + (float) (Math.cos(ang) * radius);
                float mz = z + (float) (Math.sin(ang) * radius);
                float my = y + (cyan ? (float) (Math.sin(ang * 3.0 + t * 9.0) * 0.4) : 0f);
                sprite(v, m, mx, my, mz, left, up, 0.55f, r, g, b, 0.45f * life);
                sprite(v, m, mx, my, mz, left, up, 0.18f, 1.0f, Math.min(1.0f, g + 0.35f), Math.min(1.0f, b + 0.35f), 0.9f * life);
            }
            // During the first 12 ticks, VICTORY adds a rising column and a growing glow.
            if (e.kind == SiegeEffectPacket.Kind.VICTORY && age < 12) {
                float k = (float) (age / 12.0);
                // At age 6, k = 0.5, so a = 0.25 × 1 = 0.25. The pillar's alpha is then 0.55 ×
                // 0.25.
                float a = (1.0f - k) * (1.0f - k) * (float) Math.min(1.0, age / 1.5);   // aparece devagar e some antes do fim
                // The height grows from 4 to 10 over the first 4 ticks (7 at age 2). The radius
                // shrinks from 0.9 toward 0.45 as k rises.
                pillar(v, m, x, groundY, z, 10f * (0.4f + 0.6f * (float) Math.min(1.0, age / 4.0)),
                        0.9f * (1.0f - 0.5f * k), 1.0f, 0.75f, 0.30f, 0.55f * a);
                sprite(v, m, x, y + 0.4f, z, left, up, 2.6f * (1.0f + k), 1.0f, 0.80f, 0.45f, 0.5f * a);
            }
            if (e.kind == SiegeEffectPacket.Kind.ATTACK) {
                // pilar pulsando
                pillar(v, m, x, groundY, z, 10.4f, 0.5f, r, g, b,
                        0.45f * life * (float) (0.6 + 0.4 * Math.cos(age * Math.PI / 2.0)));
            }
        }
        // Whichever batch was written to is flushed here. Without this, the quads would not be
        // drawn this frame.
        if (tardio) {
            SoftGlow.LOTE.depoisDoMundo();
        } else {
            buffers.m_109912_(SoftGlow.TYPE);
            BufferAdiado.soltar(buffers);
        }
    }

    /**
     * Alpha is clamped to the range 0 to 1 before the vertex is written.
     */
    private static void vtx(VertexConsumer v, Matrix4f m, float x, float y, float z, float r, float g, float b, float a) {
        v.m_252986_(m, x, y, z).m_85950_(r, g, b, Math.max(0f, Math.min(1f, a))).m_5752_();
    }

    /** Anel de solo em faixa gradiente, transparente nas bordas. */
    private static void softRing(VertexConsumer v, Matrix4f m, float cx, float y, float cz, float radius, float width,
                                 float r, float g, float b, float a) {
        // Near-invisible or zero-radius rings are skipped to save vertices.
        if (a <= 0.003f || radius <= 0f) return;
        int sides = 64;
        // Example: with radius 5 and width 0.6, the band fades from 4.4 inward and to 5.36
        // outward. Alpha peaks exactly at the radius.
        float inner = Math.max(0f, radius - width), outer = radius + width * 0.6f;
        for (int i = 0; i < sides; i++) {
            float c0 = (float) Math.cos(Math.PI * 2.0 * i / sides), s0 = (float) Math.sin(Math.PI * 2.0 * i / sides);
            float c1 = (float) Math.cos(Math.PI * 2.0 * (i + 1) / sides), s1 = (float) Math.sin(Math.PI * 2.0 * (i + 1) / sides);
            // Each of the 64 sides emits two quads, an inner band and an outer band, so one ring
            // is 512 vertices.
            vtx(v, m, cx + c0 * inner, y, cz + s0 * inner, r, g, b, 0f);
            vtx(v, m, cx + c0 * radius, y, cz + s0 * radius, r, g, b, a);
            vtx(v, m, cx + c1 * radius, y, cz + s1 * radius, r, g, b, a);
            vtx(v, m, cx + c1 * inner, y, cz + s1 * inner, r, g, b, 0f);
            vtx(v, m, cx + c0 * radius, y, cz + s0 * radius, r, g, b, a);   // faixa do halo lado de fora
            vtx(v, m, cx + c0 * outer, y, cz + s0 * outer, r, g, b, 0f);
            vtx(v, m, cx + c1 * outer, y, cz + s1 * outer, r, g, b, 0f);
            vtx(v, m, cx + c1 * radius, y, cz + s1 * radius, r, g, b, a);
        }
    }

    /** Brilho em billboard de câmera, núcleo quente + halo morno. */
    private static void sprite(VertexConsumer v, Matrix4f m, float cx, float cy, float cz, Vector3f left, Vector3f up,
                               float radius, float r, float g, float b, float a) {
        if (a <= 0.003f) return;
        int sides = 16;
        // The billboard spans the camera's left and up vectors, so it always faces the viewer. A
        // radius of 0.55 gives a core edge at 0.1925.
        float inner = radius * 0.35f;
        for (int i = 0; i < sides; i++) {
            float c0 = (float) Math.cos(Math.PI * 2.0 * i / sides), s0 = (float) Math.sin(Math.PI * 2.0 * i / sides);
            float c1 = (float) Math.cos(Math.PI * 2.0 * (i + 1) / sides), s1 = (float) Math.sin(Math.PI * 2.0 * (i + 1) / sides);
            float ax = left.x() * c0 + up.x() * s0, ay = left.y() * c0 + up.y() * s0, az = left.z() * c0 + up.z() * s0;
            float bx = left.x() * c1 + up.x() * s1, by = left.y() * c1 + up.y() * s1, bz = left.z() * c1 + up.z() * s1;
            // The center is repeated, so the first quad collapses into a triangle fan slice from
            // the center to the core edge.
            vtx(v, m, cx, cy, cz, r, g, b, a);
            vtx(v, m, cx, cy, cz, r, g, b, a);                                   // núcleo quente
            vtx(v, m, cx + ax * inner, cy + ay * inner, cz + az * inner, r, g, b, a * 0.45f);
            vtx(v, m, cx + bx * inner, cy + by * inner, cz + bz * inner, r, g, b, a * 0.45f);
            vtx(v, m, cx + ax * inner, cy + ay * inner, cz + az * inner, r, g, b, a * 0.45f);
            vtx(v, m, cx + ax * radius, cy + ay * radius, cz + az * radius, r, g, b, 0f);      // halo pra fora
            vtx(v, m, cx + bx * radius, cy + by * radius, cz + bz * radius, r, g, b, 0f);
            vtx(v, m, cx + bx * inner, cy + by * inner, cz + bz * inner, r, g, b, a * 0.45f);
        }
    }

    /** Prisma de 20 lados, forte na base e sumindo para o topo. */
    private static void pillar(VertexConsumer v, Matrix4f m, float cx, float y, float cz, float height,
                               float radius, float r, float g, float b, float a) {
        // Each of the 20 sides emits two quads from the base center. The top edge is a quarter of
        // the base radius, and only the base center has nonzero alpha.
        if (a <= 0.003f) return;
        int sides = 20;
        for (int i = 0; i < sides; i++) {
            float c0 = (float) Math.cos(Math.PI * 2.0 * i / sides) * radius, s0 = (float) Math.sin(Math.PI * 2.0 * i / sides) * radius;
            float c1 = (float) Math.cos(Math.PI * 2.0 * (i + 1) / sides) * radius, s1 = (float) Math.sin(Math.PI * 2.0 * (i + 1) / sides) * radius;
            // faces do núcleo: base forte, topo some
            vtx(v, m, cx, y, cz, r, g, b, a);
            vtx(v, m, cx, y + height, cz, r, g, b, 0f);
            vtx(v, m, cx + c1 * 0.25f, y + height, cz + s1 * 0.25f, r, g, b, 0f);
            vtx(v, m, cx + c1, y, cz + s1, r, g, b, 0f);
            vtx(v, m, cx, y, cz, r, g, b, a);
            vtx(v, m, cx + c0, y, cz + s0, r, g, b, 0f);
            vtx(v, m, cx + c0 * 0.25f, y + height, cz + s0 * 0.25f, r, g, b, 0f);
            vtx(v, m, cx, y + height, cz, r, g, b, 0f);
        }
    }

    /**
     * A render type for position-color quads with additive blending. TYPE and LOTE share a 32768
     * buffer size.
     */
    private static final class SoftGlow extends RenderType {
        /**
         * Setup runs before drawing this type. The shader calls run only when a shader is
         * currently set.
         */
        private static final RenderStateShard.TransparencyStateShard ADD = new RenderStateShard.TransparencyStateShard("championscore_siege_soft_add",
                () -> {
                    ShaderInstance shader = RenderSystem.getShader();
                    new BlendMode().m_85526_();
                    if (shader != null) {
                        shader.m_173363_();
                        shader.m_173362_();
                    }
                    RenderSystem.enableBlend();
                    // aditivo: GL_SRC_ALPHA, GL_ONE
                    RenderSystem.blendFunc(770, 1);
                }, () -> {
            // Clearing restores normal blending, so later render types are not drawn additively.
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
        });
        static final RenderType TYPE = m_173215_("championscore_siege_soft", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 32768,
                false, false, RenderType.CompositeState.m_110628_().m_173292_(f_173091_).m_110685_(ADD)
                        .m_110687_(f_110115_).m_110661_(f_110110_).m_110691_(false));
        static final CamadaTardiaPack.Lote LOTE =
                new CamadaTardiaPack.Lote(TYPE, 32768);

        private SoftGlow(String name, VertexFormat format, VertexFormat.Mode mode, int size, boolean crumbling,
                         boolean transparent, Runnable setup, Runnable clear) {
            super(name, format, mode, size, crumbling, transparent, setup, clear);
        }
    }

    /**
     * Runs on every camera angle update, even with an empty queue; in that case strength stays 0
     * and the angles are unchanged.
     */
    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        checkWorld();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        double strength = 0.0;
        for (Effect e : effects) {
            // Only VICTORY and DEFENSE effects shake the camera.
            if (e.kind != SiegeEffectPacket.Kind.VICTORY && e.kind != SiegeEffectPacket.Kind.DEFENSE) continue;
            double age = SiegeSceneClock.now(mc.f_91073_) - e.start + event.getPartialTick();
            // The strongest effect wins. Each factor is clamped at 0. For example, age 5 and
            // distance 12 give 0.75 × 0.75 = 0.5625.
            strength = Math.max(strength, Math.max(0, 1.0 - age / 20.0)
                    * Math.max(0, 1.0 - mc.f_91074_.m_20182_().m_82554_(e.center) / 48.0));
        }
        // Scaled by a client option value and by 0.6. With the option at 1.0, the example gives
        // 0.3375.
        strength *= mc.f_91066_.m_231924_().m_231551_() * 0.6;
        // Yaw follows a sine at twice the tick rate, and pitch follows a cosine 1.3 times faster
        // with half the amplitude.
        double time = (SiegeSceneClock.now(mc.f_91073_) + event.getPartialTick()) * 2.0;
        event.setYaw(event.getYaw() + (float) (Math.sin(time) * strength));
        event.setPitch(event.getPitch() + (float) (Math.cos(time * 1.3) * strength * 0.5));
    }
}
