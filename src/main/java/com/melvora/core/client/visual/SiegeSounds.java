/*
 * Plays client-side positional sounds for sieges and for nearby cores once per client tick, using
 * the presentation clock as the time base. Each tick removes tracks for sieges no longer in the
 * client state, then compares every siege snapshot with its stored Track to play transition,
 * layer, beat and tension sounds and to start or stop a looping charge sound. ownCores does the
 * same for hologram entries, comparing each core's state and operational flag with what CORES held
 * on the previous tick. All memory lives in static maps that reset empties whenever the level
 * changes or the level or player is absent.
 */
package com.melvora.core.client.visual;

import com.melvora.core.api.model.CoreState;
import com.melvora.core.api.model.SiegeState;
import com.melvora.core.client.CoreClientState;
import com.melvora.core.client.CorePresentationClock;
import com.melvora.core.common.CoreBlocks;
import com.melvora.core.network.StatePackets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Áudio de campo do sítio. Completamente client-local: cliente fora do raio não ouve nada.
 * Distância ao dispositivo = 48 blocos; ao núcleo do sítio = 40 blocos; os sons próprios do
 * núcleo (liga/desliga, aviso) = 20 blocos. Com o jogo pausado, nada toca.
 *
 * <ul>
 *   <li>ARMANDO: "carga" em loop com volume e pitch subindo com a intensidade; bipes nos beats.</li>
 *   <li>ATIVO: bipes no mesmo beat do laser — pitch sobe com a intensidade e, acima de 75%, "tensao"
 *       marca os beats.</li>
 *   <li>Estados (bip/ativado/explosão/desliga), camadas e aviso do núcleo (alarme, camada, rompido,
 *       aviso de energia baixa).</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "championscore", value = Dist.CLIENT)
public final class SiegeSounds {

    private static final SoundEvent BEEP = event("siege.bip");
    private static final SoundEvent BEEP_ARMING = event("siege.bip_armando");
    private static final SoundEvent CHARGE = event("siege.carga");
    private static final SoundEvent ARMING = event("siege.armando");
    private static final SoundEvent ACTIVATED = event("siege.ativado");
    private static final SoundEvent TENSION = event("siege.tensao");
    private static final SoundEvent EXPLOSION = event("siege.explosao");
    private static final SoundEvent POWER_DOWN = event("siege.desliga");

    private static final SoundEvent CORE_ALARM = event("core.alarme");
    private static final SoundEvent CORE_LAYER = event("core.camada");
    private static final SoundEvent CORE_BREACHED = event("core.rompido");
    private static final SoundEvent CORE_WARNING = event("core.aviso");
    private static final SoundEvent CORE_ON = event("core.liga");
    private static final SoundEvent CORE_OFF = event("core.desliga");

    /**
     * Radii are stored squared so near can compare them with a squared distance without a square
     * root: 48 blocks becomes 2304.
     */
    private static final double HEAR_DEVICE_SQR = 48.0 * 48.0;
    private static final double HEAR_CORE_SQR = 40.0 * 40.0;
    private static final double HEAR_OWN_CORE_SQR = 20.0 * 20.0;

    /**
     * Minimum gap, in presentation-clock units, between two tension sounds for one siege.
     */
    private static final int HEARTBEAT_TICKS = 26;
    private static final int WARNING_TICKS = 600;

    /**
     * Per-siege memory of the last seen state, layer and beat count, plus the charge loop it owns,
     * keyed by siege id.
     */
    private static final Map<UUID, Track> TRACKS = new HashMap<>();
    /**
     * Per-core pair of the last seen state ordinal and operational flag (1 or 0), keyed by core
     * id.
     */
    private static final Map<UUID, int[]> CORES = new HashMap<>();

    /**
     * Held only for an identity comparison with the current level, so a change of level discards
     * all tracks and loops.
     */
    private static Object world;

    private SiegeSounds() {}

    private static final class Track {
        SiegeState state;
        /**
         * -1 means no layer seen yet, so the first snapshot of a siege never plays the layer
         * sound.
         */
        int layer = -1;
        /**
         * Half of Long.MIN_VALUE keeps now - lastHeartbeat from overflowing while still exceeding
         * HEARTBEAT_TICKS, so the first qualifying beat always sounds.
         */
        long lastHeartbeat = Long.MIN_VALUE / 2;
        /**
         * NaN marks no previous sample, so the first tick only seeds the beat count and cannot
         * fire a beat.
         */
        double beats = Double.NaN;
        ChargeLoop loop;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Handling only the END phase runs the logic once per tick instead of twice.
        if (event.phase != TickEvent.Phase.END) return;
        var mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            reset();
            return;
        }
        if (mc.m_91104_()) return; // paused: silent, zero resources
        // Clearing before storing the new level finishes every loop that belonged to the old one.
        if (world != mc.f_91073_) {
            reset();
            world = mc.f_91073_;
        }
        long now = CorePresentationClock.now(mc.f_91073_);
        // sitios que sumiram do estado do cliente: encerra o loop e descarta a trilha
        TRACKS.keySet().removeIf(id -> {
            if (CoreClientState.sieges().containsKey(id)) return false;
            Track gone = TRACKS.get(id);
            if (gone.loop != null) gone.loop.finish();
            return true;
        });
        for (var siege : CoreClientState.sieges().values()) siege(mc, siege, now);
        ownCores(mc, now);
    }

    /**
     * A null previous state skips the transition switch, so a siege seen for the first time plays
     * no transition sound.
     */
    private static void siege(Minecraft mc, StatePackets.SiegeSnapshotS2C siege, long now) {
        SiegeState state = state(siege.state());
        // An out-of-range state ordinal skips the siege entirely and leaves its track untouched.
        if (state == null) return;
        Track track = TRACKS.computeIfAbsent(siege.id(), id -> new Track());
        BlockPos device = siege.position();
        BlockPos core = siege.corePosition();
        boolean nearDevice = near(mc, device, HEAR_DEVICE_SQR);
        boolean nearCore = near(mc, core, HEAR_CORE_SQR);
        // transições de estado
        if (track.state != null && track.state != state) {
            switch (state) {
                case ARMING -> {
                    if (nearDevice) play(ARMING, device, 1.2f, 1.0f);
                }
                case ACTIVE -> {
                    if (nearDevice) play(ACTIVATED, device, 1.6f, 0.85f);
                    if (nearCore) play(CORE_ALARM, core, 1.2f, 1.0f);
                }
                case BREACHED -> {
                    if (nearDevice) play(EXPLOSION, device, 4.0f, 1.0f);
                    if (nearCore) {
                        play(CORE_BREACHED, core, 2.5f, 1.0f);
                        play(EXPLOSION, core, 3.0f, 0.9f);
                    }
                }
                case CORE_DESTROYED -> {
                    if (nearCore) play(EXPLOSION, core, 5.0f, 0.8f);
                }
                case DISARMED, DEFENDED, CANCELLED, INTERRUPTED -> {
                    if (nearDevice) play(POWER_DOWN, device, 1.5f, 1.0f);
                }
                default -> {
                    // demais estados: alarme ao entrar numa fase de pré-sítio
                    if (alert(state) && !alert(track.state) && nearCore) {
                        play(CORE_ALARM, core, 1.0f, 1.0f);
                    }
                }
            }
        }
        track.state = state;
        // camadas: só soam quando sobem com o sítio ATIVO
        int layer = siege.layer();
        // Example: a rise to layer 3 plays the core sound at pitch 0.9 + 0.08 * 3 = 1.14.
        if (track.layer >= 0 && layer > track.layer && state == SiegeState.ACTIVE) {
            if (nearCore) play(CORE_LAYER, core, 2.0f, 0.9f + 0.08f * layer);
            if (nearDevice) play(BEEP, device, 1.2f, 1.25f);
        }
        track.layer = layer;
        // bipes no mesmo beat do laser visual; sub-bipes e 'tensao' na fase ativa
        boolean beeping = state == SiegeState.ARMING || state == SiegeState.ACTIVE;
        // Beeps need the device block to be present as well as the player in range, so an unloaded
        // chunk or a missing block keeps them silent.
        if (beeping && nearDevice && deviceAt(mc, device)) {
            double t = SiegeBeamRenderer.intensity(siege);
            double before = track.beats;
            double beats = SiegeBeamRenderer.beats(siege, now, 0);
            track.beats = beats;
            // A beat fires when the whole-number part of the count increases, for example from 2.9
            // to 3.1.
            boolean beat = !Double.isNaN(before) && Math.floor(beats) > Math.floor(before);
            // Uses the same test shifted by one third. A move from 3.2 to 3.4 crosses 3 + 1/3 and
            // fires a sub-beep, while a move from 2.9 to 3.1 does not.
            boolean sub = !Double.isNaN(before) && Math.floor(beats - 1.0 / 3.0) > Math.floor(before - 1.0 / 3.0);
            boolean hold = state == SiegeState.ACTIVE;
            // At intensity 0.5 the pitch is 1.15 when ACTIVE and 1.025 when ARMING, and the volume
            // is 0.95 in both states.
            float pitch = (float) (hold ? 1.0 + 0.3 * t : 0.95 + 0.15 * t);
            float volume = (float) (0.7 + 0.5 * t);
            if (beat) play(hold ? BEEP : BEEP_ARMING, device, volume, pitch);
            else if (hold && t >= 0.85 && sub) play(BEEP, device, volume * 0.6f, pitch * 1.04f);
            // 'tensao' nos beats acima de 75%, no máximo a cada HEARTBEAT_TICKS
            if (hold && t >= 0.75 && now - track.lastHeartbeat >= HEARTBEAT_TICKS && beat) {
                // Volume rises linearly from 0.6 at 75% intensity to 1.2 at 100%, so 87.5% gives
                // 0.9.
                play(TENSION, device, (float) (0.6 + 0.6 * (t - 0.75) / 0.25), 1.0f);
                track.lastHeartbeat = now;
            }
        } else {
            // Clearing the sample stops a stale value from firing a spurious beat when beeping
            // resumes.
            track.beats = Double.NaN;
        }
        // loop de carregamento
        if (state == SiegeState.ARMING && nearDevice && deviceAt(mc, device)) {
            // A loop that has already stopped is replaced, which restarts the charge sound.
            if (track.loop == null || track.loop.m_7801_()) {
                track.loop = new ChargeLoop(siege.id(), device);
                mc.m_91106_().m_120367_(track.loop);
            }
        } else if (track.loop != null) {
            track.loop.finish();
            track.loop = null;
        }
    }

    /**
     * Cores outside the player's current dimension are skipped and so are also dropped from CORES
     * below.
     */
    private static void ownCores(Minecraft mc, long now) {
        Set<UUID> seen = new HashSet<>();
        for (var entry : CoreHologramRenderer.entries()) {
            if (!mc.f_91073_.m_46472_().m_135782_().toString().equals(entry.dimension())) continue;
            seen.add(entry.id());
            // A core counts as operational only when both the operational and the power-intent
            // flags are set.
            int operational = entry.operational() && entry.powerIntent() ? 1 : 0;
            int[] previous = CORES.put(entry.id(), new int[] {entry.state(), operational});
            boolean near = near(mc, entry.position(), HEAR_OWN_CORE_SQR);
            // A null previous value means the core is new to CORES, so first sight plays no on or
            // off sound.
            if (previous != null && previous[1] != operational && near) {
                play(operational == 1 ? CORE_ON : CORE_OFF, entry.position(), 1.0f, 1.0f);
            }
            CoreState state = entry.state() >= 0 && entry.state() < CoreState.values().length
                    ? CoreState.values()[entry.state()]
                    : null;
            // floorMod gives a non-negative result even for negative hash codes, and adding the id
            // hash staggers the warnings so different cores do not all sound on the same tick.
            if (state == CoreState.LOW_ENERGY
                    && near
                    && Math.floorMod(now + entry.id().hashCode(), WARNING_TICKS) == 0) {
                play(CORE_WARNING, entry.position(), 0.6f, 1.0f);
            }
        }
        // Forgetting unseen cores means a core that reappears is treated as new and plays no on or
        // off sound.
        CORES.keySet().retainAll(seen);
    }

    private static boolean alert(SiegeState state) {
        return state == SiegeState.DECLARED
                || state == SiegeState.NOTICE
                || state == SiegeState.READY_CHECK
                || state == SiegeState.DEPLOYMENT
                || state == SiegeState.ARMING;
    }

    private static boolean near(Minecraft mc, BlockPos pos, double maxSqr) {
        return pos != null && mc.f_91074_.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5)
                <= maxSqr;
    }

    /** True only when the chunk is loaded and the device block is actually at the position. */
    private static boolean deviceAt(Minecraft mc, BlockPos pos) {
        return pos != null
                && mc.f_91073_.m_46749_(pos)
                && mc.f_91073_.m_8055_(pos).m_60713_(CoreBlocks.FUTURISTIC_ENERGY_CORE.get());
    }

    /**
     * Sounds are placed at the block's centre and slightly above it, while the hearing check
     * measures from the exact centre.
     */
    private static void play(SoundEvent sound, BlockPos pos, float volume, float pitch) {
        if (pos == null) return;
        Minecraft.m_91087_()
                .m_91106_()
                .m_120367_(new SimpleSoundInstance(
                        sound,
                        SoundSource.BLOCKS,
                        volume,
                        pitch,
                        RandomSource.m_216327_(),
                        pos.m_123341_() + 0.5,
                        pos.m_123342_() + 0.75,
                        pos.m_123343_() + 0.5));
    }

    private static SiegeState state(int ordinal) {
        var values = SiegeState.values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
    }

    private static SoundEvent event(String path) {
        return SoundEvent.m_262824_(new ResourceLocation("championscore", path));
    }

    /**
     * Loops are told to finish rather than being dropped silently, so each one fades out on its
     * own ticks.
     */
    private static void reset() {
        for (Track track : TRACKS.values()) if (track.loop != null) track.loop.finish();
        TRACKS.clear();
        CORES.clear();
        world = null;
    }

    /** 'carga' em loop amarrado à vida do sítio no cliente: o volume cai suavemente até zero ao
     * encerrar ou quando o sítio some do estado do cliente. */
    private static final class ChargeLoop extends AbstractTickableSoundInstance {
        private final UUID siege;
        /**
         * Set by finish or by the siege vanishing, and never cleared afterwards.
         */
        private boolean finishing;

        ChargeLoop(UUID siege, BlockPos pos) {
            super(SiegeSounds.CHARGE, SoundSource.BLOCKS, RandomSource.m_216327_());
            this.siege = siege;
            this.f_119578_ = true;
            this.f_119579_ = 0;
            // Starts almost silent so the first ticks fade in. With full intensity the target is
            // 0.9, and one tick of easing gives 0.01 + 0.89 * 0.15 ≈ 0.14.
            this.f_119573_ = 0.01f;
            this.f_119574_ = 0.8f;
            this.f_119575_ = pos.m_123341_() + 0.5;
            this.f_119576_ = pos.m_123342_() + 0.75;
            this.f_119577_ = pos.m_123343_() + 0.5;
            this.f_119580_ = SoundInstance.Attenuation.LINEAR;
        }

        void finish() {
            finishing = true;
        }

        @Override
        public void m_7788_() {
            var snapshot = CoreClientState.sieges().get(siege);
            if (snapshot == null) finishing = true;
            double t = snapshot == null ? 0 : SiegeBeamRenderer.intensity(snapshot);
            float target = finishing ? 0 : (float) (0.5 + 0.4 * t);
            // Moves 15% of the remaining gap toward the target on each tick. During the fade-out
            // from 0.9 the volume is multiplied by 0.85 each tick and drops below 0.02 after 24
            // ticks.
            this.f_119573_ += (target - this.f_119573_) * 0.15f;
            this.f_119574_ = (float) (0.8 + 0.6 * t);
            if (finishing && this.f_119573_ < 0.02f) m_119609_();
        }
    }
}
