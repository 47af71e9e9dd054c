package com.melvora.core.server.dragon;

import com.melvora.core.api.ChampionsDragonShowApi;
import com.melvora.core.common.blockentity.DragonAltarBlockEntity;
import com.melvora.core.server.ChampionsCoreServer;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/**
 * Taking a dragonstone from an altar <em>channels</em> for {@code DragonAltarCustody.stealTicks}:
 * the thief has to keep using the altar, and the depositors of the stones on it (and their clans)
 * are alerted when the channel starts.
 * A channel is interrupted by walking away, by stopping, or by taking damage.
 *
 * <p>This class owns only the channel state and the alert — the theft itself is handed to the
 * {@code tirar} function given at construction.</p>
 */
public final class DragonAltarSteal {

    /** Longest gap between two uses, in ticks, before the channel counts as released. */
    static final int SOLTOU_TICKS = 10;
    /** Beyond this distance from the altar the channel breaks. */
    static final double LONGE = 6.0;

    /**
     * State codes handed to the show mod's altarChannel together with a duration. They are not in
     * event order: a completed channel is 2, a cancel by damage is 3.
     */
    public static final int INICIOU = 1;
    public static final int CANCELADO = 0;
    public static final int CONCLUIDO = 2;
    public static final int CANCELADO_DANO = 3;

    /**
     * One channel per player UUID, so starting on a second altar replaces the first.
     */
    private final Map<UUID, Canal> canais = new HashMap<>();
    private final ChampionsCoreServer core;
    private final java.util.function.BiFunction<ServerPlayer, DragonAltarBlockEntity, String> tirar;

    DragonAltarSteal(ChampionsCoreServer core,
                     java.util.function.BiFunction<ServerPlayer, DragonAltarBlockEntity, String> tirar) {
        this.core = core;
        this.tirar = tirar;
    }

    private int agora() {
        return core.server().m_129921_();
    }

    public boolean canalizando(UUID player) {
        return canais.containsKey(player);
    }

    /** One use of the steal tool: starts, continues or completes a channel and returns the result key. */
    String usar(ServerPlayer p, DragonAltarBlockEntity altar) {
        int agora = agora();
        Canal c = canais.get(p.m_20148_());
        // The channel continues only on the same altar in the same dimension. Anything else drops
        // to the restart below.
        if (c != null && c.altar().equals(altar.m_58899_())
                && c.dim().equals(p.m_9236_().m_46472_())) {
            // Only the last-use tick is refreshed. tick() breaks the channel once that tick is
            // more than SOLTOU_TICKS old.
            canais.put(p.m_20148_(), c.tocado(agora));
            // Counted from the start tick, so using faster does not shorten the channel. With 100
            // steal ticks and a start at 1000, a use at 1100 leaves 0 and completes.
            int falta = DragonAltarCustody.stealTicks() - (agora - c.inicio());
            if (falta > 0) {
                semApresentacao(p, falta);
                return "stealing";
            }
            // The channel ends before the theft runs, so the next use starts a fresh channel
            // whatever tirar returns.
            canais.remove(p.m_20148_());
            mostrar(p, altar.m_58899_(), 0L, CONCLUIDO);
            String r = tirar.apply(p, altar);
            // Only a "taken:" result is rewritten, keeping its suffix: "taken:3" becomes
            // "stolen:3". Only that case applies the effect.
            if (r.startsWith("taken:")) {
                int brilho = DragonAltarCustody.glowTicks();
                // A glow setting of zero or less skips the effect.
                if (brilho > 0) {
                    p.m_7292_(new MobEffectInstance(MobEffects.f_19619_, brilho, 0, false, false, true));
                }
                return "stolen:" + r.substring("taken:".length());
            }
            return r;               // any other result of the theft is passed through unchanged
        }
        // a different altar or a different dimension: start fresh
        if (c != null) {
            // The old altar gets a CANCELADO display before the new channel starts. The new
            // channel alerts the owners again.
            cancelar(p, CANCELADO);
        }
        canais.put(p.m_20148_(), new Canal(p.m_9236_().m_46472_(), altar.m_58899_().m_7949_(), agora, agora));
        // 50 ms per tick: 60 ticks give 3000 ms for the client-side countdown.
        mostrar(p, altar.m_58899_(), (long) DragonAltarCustody.stealTicks() * 50L, INICIOU);
        alertar(p, altar);
        return "stealing";
    }

    /** Breaks channels the player has walked out of or no longer sustains. */
    void tick() {
        if (canais.isEmpty()) {
            return;
        }
        int agora = agora();
        // An explicit iterator lets finished channels be removed during the loop.
        var it = canais.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            ServerPlayer p = core.server().m_6846_().m_11259_(e.getKey());
            Canal c = e.getValue();
            // A player who is offline (null lookup), fails the m_6084_ check, changed dimension,
            // stopped using, or is farther than LONGE from the block centre loses the channel.
            // Squared distances avoid a root: 6 becomes 36.
            boolean fim = p == null || !p.m_6084_()
                    || !p.m_9236_().m_46472_().equals(c.dim())
                    || (agora - c.ultimo()) > SOLTOU_TICKS
                    || p.m_20275_(c.altar().m_123341_() + 0.5, c.altar().m_123342_() + 0.5,
                    c.altar().m_123343_() + 0.5) > LONGE * LONGE;
            if (!fim) {
                continue;
            }
            it.remove();
            // Offline players get no message, but their entry is still removed.
            if (p != null) {
                mostrar(p, c.altar(), 0L, CANCELADO);
                p.m_5661_(Component.m_237115_("championscore.dragon.altar.steal_cancelled"), true);
            }
        }
    }

    /** Taking damage breaks the channel. */
    void dano(ServerPlayer p) {
        if (!DragonAltarCustody.cancelOnDamage() || !canais.containsKey(p.m_20148_())) {
            return;
        }
        cancelar(p, CANCELADO_DANO);
        p.m_5661_(Component.m_237115_("championscore.dragon.altar.steal_cancelled_damage"), true);
    }

    // ---- internals ----------------------------------------------------------

    private void cancelar(ServerPlayer p, int estado) {
        // Does nothing when the player has no channel.
        Canal c = canais.remove(p.m_20148_());
        if (c != null) {
            mostrar(p, c.altar(), 0L, estado);
        }
    }

    private void mostrar(ServerPlayer p, BlockPos altar, long durMs, int estado) {
        var show = ChampionsDragonShowApi.show();
        // Without the show mod no display is sent. semApresentacao supplies the countdown instead.
        if (show == null) {
            return;
        }
        // A failing show mod is logged and must not abort the use or the tick loop.
        try {
            show.altarChannel(p, new DragonCycle.Position(p.m_9236_().m_46472_().m_135782_().toString(),
                    altar.m_123341_(), altar.m_123342_(), altar.m_123343_()), durMs, estado);
        } catch (RuntimeException e) {
            org.slf4j.LoggerFactory.getLogger("ChampionsDragon").warn("altarChannel failed", e);
        }
    }

    /** Without the show mod there is still a countdown for the thief, in the action bar. */
    private void semApresentacao(ServerPlayer p, int falta) {
        if (ChampionsDragonShowApi.show() != null) {
            return;
        }
        // Rounds up to whole seconds: 21 ticks show 2, 20 show 1, 1 shows 1.
        p.m_5661_(Component.m_237110_("championscore.dragon.altar.stealing", (falta + 19) / 20), true);
    }

    /** Warns the depositors of the stones on the altar and the members of their clans. */
    private void alertar(ServerPlayer ladrao, DragonAltarBlockEntity altar) {
        if (!DragonAltarCustody.alert()) {
            return;
        }
        // The set warns each player once even if they own several stars or are in several clans.
        Set<UUID> avisar = new LinkedHashSet<>();
        for (int star = 1; star <= 7; star++) {
            if (!altar.present(star)) {
                continue;
            }
            String dono = altar.depositor(star);
            String cla = altar.depositorClan(star);
            try {
                // The owner and the clan have separate try blocks, so a malformed owner id still
                // lets the clan, and the other stars, be warned.
                if (!dono.isBlank()) {
                    avisar.add(UUID.fromString(dono));
                }
            } catch (IllegalArgumentException ignored) {
                // best-effort: a corrupt id just cannot be warned
            }
            try {
                if (!cla.isBlank()) {
                    avisar.addAll(core.clans().memberIds(UUID.fromString(cla)));
                }
            } catch (IllegalArgumentException ignored) {
                // best-effort: a corrupt id just cannot be warned
            }
        }
        // A JVM property, off by default. When true the thief is always warned. Otherwise the
        // thief is removed even when they are a depositor or clan member.
        if ("true".equalsIgnoreCase(System.getProperty("championscore.dragon.altarStealAlertSelf",
                "false").trim())) {
            avisar.add(ladrao.m_20148_());
        } else {
            avisar.remove(ladrao.m_20148_());
        }
        BlockPos pos = altar.m_58899_();
        for (UUID id : avisar) {
            ServerPlayer p = core.server().m_6846_().m_11259_(id);
            if (p == null) {
                continue;
            }
            // Timings go first so the title below uses them: 5 ticks fade in, 50 stay, 15 fade
            // out.
            p.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(5, 50, 15));
            p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                    Component.m_237115_("championscore.dragon.altar.steal_alert_title").m_130940_(ChatFormatting.RED)));
            p.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
                    Component.m_237110_("championscore.dragon.altar.steal_alert_sub",
                            pos.m_123341_(), pos.m_123342_(), pos.m_123343_())));
            p.m_5661_(Component.m_237110_("championscore.dragon.altar.steal_alert_bar",
                    pos.m_123341_(), pos.m_123342_(), pos.m_123343_()).m_130940_(ChatFormatting.RED), true);
            p.m_213846_(Component.m_237110_("championscore.dragon.altar.steal_alert_chat",
                    ladrao.m_36316_().getName(), pos.m_123341_(), pos.m_123342_(), pos.m_123343_())
                    .m_130940_(ChatFormatting.RED));
        }
    }

    private record Canal(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim,
                         BlockPos altar, int inicio, int ultimo) {
        /**
         * Keeps the start tick, so refreshing never extends the total channel time.
         */
        Canal tocado(int t) {
            return new Canal(dim, altar, inicio, t);
        }
    }
}
