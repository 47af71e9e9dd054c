/*
 * Turns client-side core and siege data into named animation parameters, and those parameters into
 * the outputs the mesh animations read. For a core, core() finds a hologram entry by position and
 * dimension and the most severe siege aimed at that position. It fires flash and tremor impulses
 * on changes it detects through remembered values, then sets eased targets, and deriveCore later
 * maps only those parameters to outputs. siege() and deriveSiege do the same for a siege device,
 * using the newest snapshot at its position. Ordinals from packets decode to null when out of
 * range.
 */
package com.melvora.core.client.mesh;

import com.melvora.core.api.model.CoreState;
import com.melvora.core.api.model.SiegeState;
import com.melvora.core.client.CoreClientState;
import com.melvora.core.client.CorePresentationClock;
import com.melvora.core.client.visual.CoreHologramRenderer;
import com.melvora.core.client.visual.SiegeBeamRenderer;
import com.melvora.core.network.CoreHologramPacket;
import com.melvora.core.network.StatePackets;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Derives mesh-animation parameters from live client state, and the derived outputs from those parameters
 * (the derivers see only parameters, never the level).
 */
public final class CoreMeshStates {
    private CoreMeshStates() {
    }

    /** Live parameters for one Base Core. */
    public static void core(MeshAnimationState animation, @Nullable Level level, BlockPos position) {
        // Without a hologram entry the core is treated as online and fully charged, and its state
        // may come from a siege snapshot instead.
        CoreState state = null;
        float charge = 1.0F;
        boolean online = true;
        CoreHologramPacket.Entry hologram = hologram(level, position);
        if (hologram != null) {
            state = coreState(hologram.state());
            // A capacity of zero or less counts as full; otherwise, for example, 500 energy of
            // 2000 gives 0.25, clamped to 0–1.
            charge = hologram.capacity() > 0L
                    ? Math.max(0.0F, Math.min(1.0F, hologram.energy() / (float) hologram.capacity())) : 1.0F;
            // Online needs both flags and a state other than disabled, out of energy or
            // provider-paused; an unknown state ordinal does not block it.
            online = hologram.operational() && hologram.powerIntent()
                    && state != CoreState.DISABLED && state != CoreState.NO_ENERGY
                    && state != CoreState.PROVIDER_PAUSED;
        }

        // Sieges are matched by exact core position; the siege snapshot supplies the core state
        // when no hologram entry is present.
        StatePackets.SiegeSnapshotS2C siege = siegeAtCore(position);
        SiegeState siegeState = siege == null ? null : siegeState(siege.state());
        if (state == null && siege != null) {
            state = coreState(siege.coreState());
        }
        // Alert covers the five listed siege states. Active and broken also follow the core's own
        // UNDER_SIEGE and BREACHED states, so either source can set them.
        boolean alert = siegeState == SiegeState.DECLARED || siegeState == SiegeState.NOTICE
                || siegeState == SiegeState.READY_CHECK || siegeState == SiegeState.DEPLOYMENT
                || siegeState == SiegeState.ARMING;
        boolean siegeActive = siegeState == SiegeState.ACTIVE || state == CoreState.UNDER_SIEGE;
        boolean broken = siegeState == SiegeState.BREACHED || state == CoreState.BREACHED;
        float siegeDamage = 0.0F;
        // Layer counts from zero: damage is the finished layers plus the lost share of the current
        // one. Example: 3 layers, layer 1, integrity 50 of 100 gives (2 − 0.5) / 3 = 0.5; layer 2
        // at zero integrity gives 1.
        if (siege != null && siege.dataAvailable() && siege.layers() > 0 && siege.maxIntegrity() > 0) {
            siegeDamage = Math.max(0.0F, Math.min(1.0F,
                    ((siege.layer() + 1.0F) - siege.integrity() / (float) siege.maxIntegrity()) / siege.layers()));
        }

        // Flash on siege-state, layer and power-on transitions.
        int encodedSiege = siegeState == null ? -1 : siegeState.ordinal();
        // A missing siege encodes as -1, so a siege appearing or vanishing is also a change. Only
        // the strongest matching case flashes: breached, then active, then alert.
        int previousSiege = animation.remember("estado_cerco", encodedSiege, encodedSiege);
        if (encodedSiege != previousSiege) {
            if (broken) {
                animation.impulse("flash", 1.0F, 0.70F);
            } else if (siegeActive) {
                animation.impulse("flash", 0.9F, 0.40F);
            } else if (alert) {
                animation.impulse("flash", 0.6F, 0.35F);
            }
        }
        int layer = siege == null ? 0 : siege.layer();
        // Only a rising layer flashes and shakes the core; a drop to a lower layer is stored
        // without any impulse.
        if (layer > animation.remember("camada", layer, layer)) {
            animation.impulse("flash", 0.8F, 0.30F);
            animation.impulse("tremor", 1.0F, 0.45F);
        }
        int encodedOnline = online ? 1 : 0;
        // Likewise, only switching on flashes; going offline is silent.
        if (encodedOnline > animation.remember("ligado", encodedOnline, encodedOnline)) {
            animation.impulse("flash", 0.5F, 0.5F);
        }
        // Impulses are fired before targets are set. 'baixa' needs the core online, and a charge
        // under 0.15 counts as low even without the LOW_ENERGY state. Damage only shows while the
        // siege is active or the core is broken.
        animation.target("ligado", online ? 1.0F : 0.0F, 1.2F)
                .target("energia", charge, 1.0F)
                .target("baixa", online && (state == CoreState.LOW_ENERGY || charge < 0.15F) ? 1.0F : 0.0F, 0.6F)
                .target("vulneravel", state == CoreState.VULNERABLE ? 1.0F : 0.0F)
                .target("alerta", alert ? 1.0F : 0.0F, 0.3F)
                .target("cerco", siegeActive ? 1.0F : 0.0F, 0.3F)
                .target("dano", siegeActive || broken ? siegeDamage : 0.0F, 1.0F)
                .target("rompido", broken ? 1.0F : 0.0F, 0.2F)
                .target("recuperando", state == CoreState.RECOVERY || siegeState == SiegeState.RECOVERY ? 1.0F : 0.0F, 1.0F)
                .target("upgrade", state == CoreState.UPGRADING ? 1.0F : 0.0F, 0.8F);
    }

    /** Core output derivation. Reads nothing but the parameters set above. */
    public static void deriveCore(MeshAnimationState animation) {
        // Reads the parameters once, then writes every output. For example, 'giro' online at full
        // charge under siege is 1 × 1 × (1 + 1.3) = 2.3, and online at charge 0.1 with no danger
        // it is 0.595; a full break cuts either to a quarter.
        float online = animation.param("ligado");
        float charge = animation.param("energia");
        float alert = animation.param("alerta");
        float siege = animation.param("cerco");
        float broken = animation.param("rompido");
        float damage = animation.param("dano");
        float upgrade = animation.param("upgrade");
        animation.set("potencia", online);
        // Spin: slower when low, stopped when off, faster under alert, siege and upgrade.
        animation.set("giro", online * (0.55F + 0.45F * charge)
                * (1.0F + 0.6F * alert + 1.3F * siege + 1.6F * upgrade) * (1.0F - 0.75F * broken));
        animation.set("perigo", Math.max(alert, Math.max(siege, broken)));
        // Amber: low energy, vulnerable or recovering while on, and siege alerts.
        animation.set("ambar", Math.max(online * Math.max(animation.param("baixa"),
                Math.max(animation.param("vulneravel"), 0.7F * animation.param("recuperando"))), alert));
        // Red follows siege and breach at full strength with no power gate; amber's alert term
        // likewise ignores power, while its low, vulnerable and recovering terms need it.
        animation.set("vermelho", Math.max(siege, broken));
        // Carmine only as the core is really consumed: rises with the damage, total when broken.
        animation.set("carmesim", Math.max(siege * smoothstep(0.55F, 1.0F, damage), broken));
        // Example: carmine under siege at damage 0.775 gives t = 0.225 / 0.45 = 0.5 and a result
        // of 0.5. Rhythm at siege 1 and damage 0.5 is 1 + 0.8 = 1.8, and a breach adds 2.2.
        animation.set("ritmo", 1.0F + 1.6F * siege * damage + 2.2F * broken);
        // The field needs power and fades as the core breaks; glass shares the breach fade but not
        // the power gate.
        animation.set("campo", online * (1.0F - broken));
        animation.set("cristal_vermelho", Math.max(siege * (0.35F + 0.65F * damage), broken));
        animation.set("vidro", 1.0F - broken);
        // Cracks track damage and stay full once the core is broken.
        animation.set("rachado", Math.max(damage, broken));
    }

    /** Item-preview parameters: powered and fully charged. */
    public static void coreDefaults(MeshAnimationState animation) {
        animation.target("ligado", 1.0F).target("energia", 1.0F);
    }

    /** Live parameters for one siege device. */
    public static void siege(MeshAnimationState animation, @Nullable Level level, BlockPos position, float partialTick) {
        // Uses the newest snapshot that names this device's position, not the core's.
        StatePackets.SiegeSnapshotS2C siege = siegeAtDevice(position);
        SiegeState state = siege == null ? null : siegeState(siege.state());
        // Beam intensity serves as the charge, and it is zero with no snapshot.
        float charge = siege == null ? 0.0F : (float) SiegeBeamRenderer.intensity(siege);
        boolean finished = state == SiegeState.DISARMED || state == SiegeState.DEFENDED
                || state == SiegeState.CANCELLED || state == SiegeState.INTERRUPTED
                || state == SiegeState.RECOVERY || state == SiegeState.CORE_DESTROYED;
        // With no snapshot the state is null, so a device without siege data still counts as
        // placed.
        boolean placed = !finished && state != SiegeState.ARMING && state != SiegeState.ACTIVE
                && state != SiegeState.BREACHED;
        // The pulse cycle needs both a level and a snapshot, and it only reaches 'pulso' while
        // arming, active or breached.
        float cycle = level != null && siege != null
                ? (float) SiegeBeamRenderer.pulse(siege, CorePresentationClock.now(level), partialTick) : 0.0F;
        int encoded = state == null ? -1 : state.ordinal();
        int previous = animation.remember("estado", encoded, encoded);
        if (encoded != previous) {
            if (state == SiegeState.BREACHED) {
                animation.impulse("flash", 1.0F, 0.80F);
            } else if (state == SiegeState.ACTIVE) {
                animation.impulse("flash", 1.0F, 0.45F);
            } else if (state == SiegeState.ARMING) {
                animation.impulse("flash", 0.7F, 0.35F);
            } else if (finished) {
                animation.impulse("flash", 0.4F, 0.30F);
            }
        }
        animation.target("posicionado", placed ? 1.0F : 0.0F, 0.6F)
                .target("armando", state == SiegeState.ARMING ? 1.0F : 0.0F, 0.6F)
                .target("ativo", state == SiegeState.ACTIVE ? 1.0F : 0.0F, 0.4F)
                .target("rompido", state == SiegeState.BREACHED ? 1.0F : 0.0F, 0.15F)
                .target("desarmado", finished ? 1.0F : 0.0F, 1.5F)
                .target("carga", charge, 0.6F)
                .target("pulso", state == SiegeState.ARMING || state == SiegeState.ACTIVE
                        || state == SiegeState.BREACHED ? cycle : 0.0F, 0.0F);
    }

    /** Siege-device behavior derivation. */
    public static void deriveSiege(MeshAnimationState animation) {
        float placed = animation.param("posicionado");
        float arming = animation.param("armando");
        float active = animation.param("ativo");
        float broken = animation.param("rompido");
        float finished = animation.param("desarmado");
        float charge = animation.param("carga");
        // Finished leaves alive at 0.03, so every gated output keeps 3% rather than dropping to
        // zero.
        float alive = 1.0F - 0.97F * finished;
        // Example: placed alone gives 0.3; arming at charge 0.5 gives 0.45 + 0.275 = 0.725; active
        // or broken saturates at 1.
        animation.set("energizado", Math.min(1.0F, 0.3F * placed + arming * (0.45F + 0.55F * charge)
                + active + broken) * alive);
        // The device heats through orange, red and carmine as its charge rises.
        float hot = Math.min(1.0F, arming + active + broken);
        // The heat bands are orange over charge 0.2–0.45, red over 0.45–0.72, and carmine over
        // 0.8–1.0. For example, charge 0.585 gives red 0.5. With no arming, active or breach, hot
        // is 0 and all three stay off unless broken.
        animation.set("laranja", Math.max(smoothstep(0.2F, 0.45F, charge) * hot, broken) * alive);
        animation.set("vermelho", Math.max(smoothstep(0.45F, 0.72F, charge) * hot, broken) * alive);
        animation.set("carmesim", Math.max(smoothstep(0.8F, 1.0F, charge) * hot, broken) * alive);
        animation.set("ritmo", 1.0F + 2.0F * charge + 2.0F * broken);
        // Spin while arming ranges from 0.15 at zero charge to 1, while active it runs from 1 to
        // 2, and a breach adds a fixed 2.6.
        animation.set("giro", (arming * (0.15F + 0.85F * charge) + active * (1.0F + charge)
                + broken * 2.6F) * alive);
        // The beam is full when active or breached, and while arming it reaches at most 0.6 at
        // full charge.
        animation.set("feixe", Math.max(Math.max(active, broken), arming * charge * 0.6F) * alive);
        // The lamp idles at 0.25 while placed and otherwise follows the pulse.
        animation.set("lampada", Math.max(0.25F * placed, animation.param("pulso")) * alive);
    }

    /** Siege-device preview parameters. */
    public static void siegeDefaults(MeshAnimationState animation) {
        // Only placement is targeted, so the preview shows an idle placed device.
        animation.target("posicionado", 1.0F);
    }

    @Nullable
    static CoreHologramPacket.Entry hologram(@Nullable Level level, BlockPos position) {
        if (level == null || position == null) {
            return null;
        }
        // The level's dimension is compared as a string with each entry's dimension; the first
        // entry that matches both dimension and position wins.
        String dimension = level.m_46472_().m_135782_().toString();
        for (CoreHologramPacket.Entry entry : CoreHologramRenderer.entries()) {
            if (position.equals(entry.position()) && dimension.equals(entry.dimension())) {
                return entry;
            }
        }
        return null;
    }

    /** Most severe siege at the exact core position, or null. */
    @Nullable
    public static StatePackets.SiegeSnapshotS2C siegeAtCore(BlockPos corePosition) {
        StatePackets.SiegeSnapshotS2C best = null;
        // The strict comparison keeps the first of equally severe snapshots in the map's iteration
        // order; a null position matches nothing.
        for (StatePackets.SiegeSnapshotS2C candidate : CoreClientState.sieges().values()) {
            if (corePosition != null && corePosition.equals(candidate.corePosition())
                    && (best == null || severity(candidate.state()) > severity(best.state()))) {
                best = candidate;
            }
        }
        return best;
    }

    /** Newest siege snapshot referencing a placed device position, or null. */
    @Nullable
    public static StatePackets.SiegeSnapshotS2C siegeAtDevice(BlockPos devicePosition) {
        StatePackets.SiegeSnapshotS2C best = null;
        for (StatePackets.SiegeSnapshotS2C candidate : CoreClientState.sieges().values()) {
            // When revisions tie, the first snapshot seen is kept.
            if (devicePosition != null && devicePosition.equals(candidate.position())
                    && (best == null || candidate.revision() > best.revision())) {
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Breached ranks highest, known states not listed rank 1, and unknown ordinals rank 0, below
     * every known state.
     */
    private static int severity(int ordinal) {
        SiegeState state = siegeState(ordinal);
        if (state == null) {
            return 0;
        }
        return switch (state) {
            case BREACHED -> 6;
            case ACTIVE -> 5;
            case ARMING -> 4;
            case DEPLOYMENT, READY_CHECK -> 3;
            case NOTICE, DECLARED -> 2;
            default -> 1;
        };
    }

    @Nullable
    public static SiegeState siegeState(int ordinal) {
        SiegeState[] values = SiegeState.values();
        // Out-of-range ordinals from packets decode to null instead of throwing.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
    }

    @Nullable
    private static CoreState coreState(int ordinal) {
        CoreState[] values = CoreState.values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
    }

    private static float smoothstep(float edge0, float edge1, float value) {
        // Expects edge0 below edge1. For example, edges 0.45 and 0.72 with value 0.585 give t =
        // 0.5 and a result of 0.5.
        float t = Math.max(0.0F, Math.min(1.0F, (value - edge0) / (edge1 - edge0)));
        return t * t * (3.0F - 2.0F * t);
    }
}
