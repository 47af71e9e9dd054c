/*
 * Runs one crystal hunt at a time. A grant starts a hunt that looks for a surface point in a ring
 * around where it was invoked and drops a tagged crystal item there. It then tracks whoever picks
 * the crystal up and pays the wish's zeni and essences to the player who keeps it for the hold
 * time. The Hunt record is the whole persisted state: it is replaced through with() and written by
 * save() under the hunt's id, while the notice flags, the ground entity id and the reminder time
 * live only in memory. start() comes first, then repeated tick() calls move the hunt from search
 * to active to won or expired, while pegar(), perder() and largou() react to pickups, losses and
 * throws between ticks. Each crystal dropped gets a fresh token, so only the newest copy is
 * recognised.
 */
package com.melvora.core.server.dragon;

import com.melvora.core.api.ChampionsDragonApi;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.persistence.SqliteStore;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Random;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.slf4j.LoggerFactory;

/**
 * Caçada ao cristal de Shenlong: o item cai num anel [min_distance, max_distance] em volta do
 * ponto de invocação. O invocador e o clã são avisados primeiro, depois todos; quem segurar o
 * cristal pelo tempo pedido recebe a recompensa do pedido.
 */
public final class DragonCrystalHunt {

    /**
     * NBT key whose presence marks any crystal item; the sub-compound under it holds the hunt id
     * and token that atual() compares.
     */
    public static final String TAG = "ChampionsShenlongCrystal";

    private final ChampionsCoreServer core;
    private final SqliteStore store;
    private final Gson gson = new Gson();

    /**
     * Immutable snapshot of a hunt; times are epoch milliseconds from now(), and zeni and essences
     * are kept as the strings the reward API receives.
     */
    public record Hunt(
            UUID id,
            UUID invoker,
            UUID clan,
            String dimension,
            int baseX, int baseZ,
            DragonCycle.Position spot,
            long started,
            long clanAt,
            long publicAt,
            long endsAt,
            long holdMillis,
            String zeni,
            String essences,
            UUID holder,
            long holdSince,
            DragonCycle.Position last,
            UUID token,
            String status, // search, active, won, expired
            UUID winner,
            /** Anel [min,max] e set a que o volante pertence, gravados no pedido. */
            int minDist,
            int maxDist,
            String set
    ) {
        /**
         * Copies the record, replacing only the holder, hold start, last position, token, status,
         * winner and spot; every other field carries over unchanged.
         */
        Hunt with(UUID holder, long holdSince, DragonCycle.Position last,
                  UUID token, String status, UUID winner, DragonCycle.Position spot) {
            return new Hunt(id, invoker, clan, dimension, baseX, baseZ, spot, started,
                    clanAt, publicAt, endsAt, holdMillis, zeni, essences, holder, holdSince,
                    last, token, status, winner, minDist, maxDist, set);
        }

        /**
         * Only "search" and "active" count as live, so a won or expired hunt is kept in memory but
         * ignored by tick(), perder() and the constructor.
         */
        boolean live() {
            return "search".equals(status) || "active".equals(status);
        }
    }

    private Hunt hunt;
    /** UUID da entidade do item no chão. */
    private UUID groundEntity;
    /**
     * Set once per hunt so the clan notice goes out on the first tick that has a position; reset
     * by start() and false again after a restart, so the notice is repeated then.
     */
    private boolean toldClan;
    /**
     * Becomes true once publicAt passes; after that, marca() shows the crystal to everyone and the
     * 30-second reminders run.
     */
    private boolean toldPublic;
    /**
     * Epoch millisecond at which the next public reminder is due; 0 until the public notice
     * schedules it.
     */
    private long nextReminder;
    /** Tempo fixado pelos testes: -1 = relógio real. */
    private long agoraDeTeste = -1L;
    /**
     * When set by paraTeste(), replaces the server player lookup used by jogador().
     */
    private java.util.function.Function<UUID, ServerPlayer> jogadores;

    /**
     * Uses the injected lookup when present, otherwise asks the running server; a null result is
     * treated everywhere as "player offline".
     */
    private net.minecraft.server.level.ServerPlayer jogador(java.util.UUID uuid) {
        return jogadores != null ? jogadores.apply(uuid)
                : core.server().m_6846_().m_11259_(uuid);
    }

    /** Relógio e busca de jogadores falsos para testes. */
    public void paraTeste(long agora,
                          java.util.function.Function<java.util.UUID, net.minecraft.server.level.ServerPlayer> porId) {
        // Any value of 0 or more freezes now() at that instant, so 0 is a valid test time and only
        // negative values restore the real clock.
        this.agoraDeTeste = agora;
        this.jogadores = porId;
    }

    /** Inicia a caçada e solta o cristal num ponto controlado, já ativa. */
    public void testeColocar(DragonCycle.Grant grant, net.minecraft.server.level.ServerLevel level,
                             net.minecraft.core.BlockPos pos) {
        // Clearing the hunt first lets start() build a fresh hunt even for a grant id it already
        // holds, instead of returning the replay result.
        hunt = null;
        start(grant);
        DragonCycle.Position colocado =
                new DragonCycle.Position(level.m_46472_().m_135782_().toString(),
                        pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        // Rebuilds the hunt around the given block as an already active hunt, so tick() skips the
        // point search; setting toldClan also skips the clan notice.
        hunt = new Hunt(hunt.id(), hunt.invoker(), hunt.clan(), colocado.dimension(),
                pos.m_123341_(), pos.m_123343_(), colocado, hunt.started(), hunt.clanAt(),
                hunt.publicAt(), hunt.endsAt(), hunt.holdMillis(), hunt.zeni(), hunt.essences(),
                null, 0L, colocado, hunt.token(), "active", null, hunt.minDist(),
                hunt.maxDist(), hunt.set());
        toldClan = true;
        soltarNoChao(level, colocado);
    }

    /** Entidade do cristal no chão agora, ou null. */
    public net.minecraft.world.entity.item.ItemEntity noChao(net.minecraft.server.level.ServerLevel level) {
        // Resolves the stored entity id in the given level and casts the result, so the answer is
        // null when no crystal has been dropped since start.
        return groundEntity == null ? null
                : (net.minecraft.world.entity.item.ItemEntity) level.m_8791_(groundEntity);
    }

    public DragonCrystalHunt(ChampionsCoreServer core, SqliteStore store) throws SQLException {
        this.core = core;
        this.store = store;
        // Every stored document is read, and the last live one in load order becomes the current
        // hunt; entries that are null or no longer live are skipped.
        for (SqliteStore.Document document : store.load("dragon_crystal_hunt")) {
            Hunt saved = gson.fromJson(document.payload(), Hunt.class);
            if (saved != null && saved.live()) {
                hunt = saved;
            }
        }
    }

    long now() {
        // All timing in the class goes through here so that tests can pin the clock.
        return agoraDeTeste >= 0 ? agoraDeTeste : System.currentTimeMillis();
    }

    public Hunt current() {
        return hunt;
    }

    public boolean active() {
        // A live hunt past endsAt is no longer active even before tick() marks it expired, which
        // lets start() and eligible() accept a new grant at once.
        return hunt != null && hunt.live() && now() < hunt.endsAt();
    }

    private void save() {
        try {
            // Failures are logged and swallowed, so play continues but the stored copy may lag
            // behind memory until the next successful save.
            store.save("dragon_crystal_hunt", hunt.id().toString(), gson.toJsonTree(hunt));
        } catch (Exception exception) {
            LoggerFactory.getLogger("ChampionsDragon")
                    .warn("Crystal hunt not saved", exception);
        }
    }

    public String eligible(DragonCycle.Grant grant) {
        // The grant itself is not inspected; the only refusal is a hunt that is still running.
        return active() ? "event_already_active" : "success";
    }

    /** Id do set cujo ciclo contém este grant, ou null. */
    private String setDe(DragonCycle.Grant grant) {
        // Scans every cycle state for a grant with the same id and returns that state's config id;
        // a missing service or any RuntimeException gives null, and the null set is then passed on
        // to setKey.
        try {
            DragonCycleService cycle = core.dragons();
            if (cycle == null) {
                return null;
            }
            for (DragonCycle.State state : cycle.repository().all()) {
                for (DragonCycle.Grant held : state.grants()) {
                    if (held.id().equals(grant.id())) {
                        return state.config().id();
                    }
                }
            }
            return null;
        } catch (RuntimeException indisponivel) {
            return null;
        }
    }

    /** Inicia a caçada do grant, em busca de um ponto; o mesmo grant não abre outra. */
    public ChampionsDragonApi.Delivery start(DragonCycle.Grant grant) {
        // Repeating a grant that already opened the current hunt, whether it is still running or
        // finished, answers APPLIED without touching any state.
        if (hunt != null && hunt.id().equals(grant.id())) {
            return ChampionsDragonApi.Delivery.APPLIED; // replay
        }
        // A different grant while a hunt is running is refused with UNCERTAIN and changes nothing.
        if (active()) {
            return ChampionsDragonApi.Delivery.UNCERTAIN; // guarda defensiva
        }
        DragonCycle.Wish wish = grant.wish();
        net.minecraft.server.level.ServerPlayer player = jogador(grant.player());
        // An offline invoker falls back to the server's default level and that level's m_220360_
        // position as the ring centre.
        net.minecraft.server.level.ServerLevel level = player != null
                ? player.m_284548_()
                : core.server().m_129783_();
        net.minecraft.core.BlockPos invoked = player != null
                ? player.m_20183_() : level.m_220360_();
        long now = now();
        // The extra arguments 180, 10 and 1800 go to secondsParam; with 180 seconds the hold time
        // becomes 180000 ms.
        long holdMillis = wish.secondsParam("hold_seconds", 180, 10, 1800) * 1000L;
        long clanHeadStart = wish.secondsParam("clan_head_start", 60, 0, 600) * 1000L;
        // With no positive duration the hunt lasts 20 minutes (1200000 ms), and the max() below
        // enforces at least one minute, so a 30000 ms duration still ends 60000 ms after start.
        long ttl = wish.durationMillis() > 0 ? wish.durationMillis() : 20 * 60_000L;
        // clanAt is the start time and publicAt adds the head start, so with 60 seconds the public
        // notice comes 60000 ms after the clan notice window opens.
        hunt = new Hunt(grant.id(), grant.player(), grant.clan(), level.m_46472_().m_135782_().toString(),
                invoked.m_123341_(), invoked.m_123343_(), null, now, now,
                now + clanHeadStart, now + Math.max(60_000L, ttl), holdMillis,
                ChampionsDragonApi.zeniFor(wish, grant.id()), wish.essences(),
                null, 0L, null, UUID.randomUUID(), "search", null,
                wish.intParam("min_distance", 300, 32, 4096),
                wish.intParam("max_distance", 1200, 33, 4096), setDe(grant));
        // Per-hunt memory is reset here because none of it is persisted with the record.
        toldClan = false;
        toldPublic = false;
        groundEntity = null;
        nextReminder = 0L;
        save();
        return ChampionsDragonApi.Delivery.APPLIED;
    }

    private net.minecraft.server.level.ServerLevel level() {
        // Resolves the hunt's stored dimension id back to a server level; the result is null when
        // there is no hunt, and tick() returns early when it is null.
        if (hunt == null) {
            return null;
        }
        return core.server().m_129880_(net.minecraft.resources.ResourceKey.m_135785_(
                net.minecraft.core.registries.Registries.f_256858_,
                new net.minecraft.resources.ResourceLocation(hunt.dimension())));
    }

    /** Anel [min,max] do próprio volante, com padrões quando os valores gravados não servem. */
    static int[] anel(Hunt hunt) {
        // A stored minimum of 0 or less becomes 300, and a maximum that is not above the minimum
        // becomes the larger of 1200 and min + 1, so min 500 with max 400 gives the ring [500,
        // 1200].
        int min = hunt.minDist() > 0 ? hunt.minDist() : 300;
        int max = hunt.maxDist() > min ? hunt.maxDist() : Math.max(1200, min + 1);
        return new int[]{min, max};
    }

    /** Sorteia, com semente fixa pela caçada, um ponto de superfície no anel, dentro da borda e permitido. */
    private DragonCycle.Position escolherPonto(net.minecraft.server.level.ServerLevel level) {
        ChampionsDragonApi.WorldPolicy policy = ChampionsDragonApi.worldPolicy();
        // The seed comes from the hunt id, so every call repeats the same 32 candidates in the
        // same order; while searching, a later tick only succeeds if the world, loaded chunks or
        // policy answer differently.
        Random random = new Random(hunt.id().getMostSignificantBits());
        int[] anel = anel(hunt);
        int min = anel[0];
        int max = anel[1];
        for (int attempt = 0; attempt < 32; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // Distance is uniform in [min, max); with min 300, max 1200 and a draw of 0.5 it is
            // 750 blocks from the base.
            double distance = min + random.nextDouble() * (max - min);
            int x = hunt.baseX() + (int) Math.round(Math.cos(angle) * distance);
            int z = hunt.baseZ() + (int) Math.round(Math.sin(angle) * distance);
            // Candidates outside the world border, checked at height 64, are skipped before any
            // chunk work.
            if (!level.m_6857_().m_61937_(new net.minecraft.core.BlockPos(x, 64, z))) {
                continue;
            }
            // The chunk is requested by chunk coordinates (block coordinate shifted right by 4, so
            // x = -17 gives chunk -2) before the heightmap is read.
            level.m_6325_(x >> 4, z >> 4);
            int y = level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // A surface height at most one above the level's lowest value means there is no ground
            // in the column, so the candidate is skipped.
            if (y <= level.m_141937_() + 1) {
                continue;
            }
            net.minecraft.core.BlockPos ponto = new net.minecraft.core.BlockPos(x, y, z);
            // With no world policy registered, any candidate that passes the border and height
            // checks is accepted.
            if (policy == null || policy.ritualAllowed(level, ponto)) {
                return new DragonCycle.Position(hunt.dimension(), x, y, z);
            }
        }
        return null;
    }

    static boolean ehCristal(net.minecraft.world.item.ItemStack stack) {
        // Matches any crystal from any hunt by the TAG key alone; atual() is the stricter check.
        return !stack.m_41619_() && stack.m_41782_()
                && stack.m_41783_().m_128441_(TAG);
    }

    /** Item do cristal, marcado com o id e o token da caçada. */
    private net.minecraft.world.item.ItemStack cristal() {
        net.minecraft.world.item.ItemStack stack = new net.minecraft.world.item.ItemStack(
                net.minecraft.world.item.Items.f_42686_);
        net.minecraft.nbt.CompoundTag nbt = new net.minecraft.nbt.CompoundTag();
        // Hunt id and token are stored so that atual() can tell this copy apart from crystals of
        // earlier hunts or earlier drops.
        nbt.m_128362_("hunt", hunt.id());
        nbt.m_128362_("token", hunt.token());
        stack.m_41784_().m_128365_(TAG, nbt);
        stack.m_41714_(net.minecraft.network.chat.Component.m_237115_(
                ChampionsDragonApi.setKey(hunt.set(), "championscore.dragon.crystal.name")));
        return stack;
    }

    /** O item só é o volante atual se caçada e token baterem. */
    private boolean atual(net.minecraft.world.item.ItemStack stack) {
        // A crystal counts as current only if both the hunt id and the token under TAG match the
        // running hunt; a copy from before the latest drop fails on the token.
        if (!ehCristal(stack) || hunt == null) {
            return false;
        }
        var nbt = stack.m_41783_().m_128469_(TAG);
        return nbt.m_128403_("hunt") && nbt.m_128342_("hunt").equals(hunt.id())
                && nbt.m_128403_("token") && nbt.m_128342_("token").equals(hunt.token());
    }

    private void soltarNoChao(net.minecraft.server.level.ServerLevel level,
                              DragonCycle.Position at) {
        soltarNoChao(level, at, false);
    }

    /** Solta um cristal novo (com token novo); com {@code vazio}, sobe até a superfície se ela for mais alta. */
    private void soltarNoChao(net.minecraft.server.level.ServerLevel level,
                              DragonCycle.Position at, boolean vazio) {
        // With no level or no position, nothing is dropped, the hunt record is not changed and
        // nothing is saved.
        if (level == null || at == null) {
            return;
        }
        // With vazio set, a stored y of 40 over a surface at 70 drops at 70, while a stored y
        // above the surface is kept.
        int y = vazio ? Math.max(at.y(),
                level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        at.x(), at.z())) : at.y();
        // The new token makes every crystal item already in circulation stale, and the holder is
        // cleared so the hunt is back in its on-ground state.
        hunt = hunt.with(null, 0L, new DragonCycle.Position(hunt.dimension(), at.x(), y, at.z()),
                UUID.randomUUID(), hunt.status(), null, hunt.spot());
        net.minecraft.world.entity.item.ItemEntity entity =
                new net.minecraft.world.entity.item.ItemEntity(level, at.x() + 0.5, y + 0.2,
                        at.z() + 0.5, cristal());
        entity.m_149678_();
        entity.m_20331_(true);
        entity.m_146915_(true);
        entity.m_20334_(0, 0.1, 0);
        level.m_7967_(entity);
        // Remembering the entity id lets tick() notice when the item has vanished and lets
        // encerrar() remove it.
        groundEntity = entity.m_20148_();
        save();
    }

    private static void tirarDoInventario(net.minecraft.server.level.ServerPlayer player) {
        var inventory = player.m_150109_();
        // Removes every crystal, current or stale, from all inventory slots, and also clears a
        // crystal held in the stack read through f_36096_.
        for (int i = 0; i < inventory.m_6643_(); i++) {
            if (ehCristal(inventory.m_8020_(i))) {
                inventory.m_6836_(i, net.minecraft.world.item.ItemStack.f_41583_);
            }
        }
        if (ehCristal(player.f_36096_.m_142621_())) {
            player.f_36096_.m_142503_(net.minecraft.world.item.ItemStack.f_41583_);
        }
    }

    /**
     * Uses atual(), so a stale crystal in the inventory does not count as holding the hunt's
     * crystal.
     */
    private boolean tem(net.minecraft.server.level.ServerPlayer player) {
        var inventory = player.m_150109_();
        for (int i = 0; i < inventory.m_6643_(); i++) {
            if (atual(inventory.m_8020_(i))) {
                return true;
            }
        }
        return atual(player.f_36096_.m_142621_());
    }

    private void avisar(String key, boolean soInvocadorEClan, Object... args) {
        for (net.minecraft.server.level.ServerPlayer player : core.server().m_6846_().m_11314_()) {
            // With the flag set, only the invoker and members of the invoker's clan are told; with
            // no clan, only the invoker is.
            if (soInvocadorEClan && !player.m_20148_().equals(hunt.invoker())
                    && (hunt.clan() == null || !hunt.clan().equals(core.clans().clanOf(player.m_20148_())))) {
                continue;
            }
            try {
                player.m_213846_(ChampionsDragonApi.message(player,
                        ChampionsDragonApi.setKey(hunt.set(),
                                key), args));
            } catch (RuntimeException semConexao) {
                // falha ao avisar um jogador não interrompe os demais
            }
        }
    }

    /** Avança a caçada: posiciona o cristal, acompanha o portador, avisa e encerra. */
    public void tick() {
        // Finished or absent hunts do nothing, so tick() can be called every server tick without
        // guarding.
        if (hunt == null || !hunt.live()) {
            return;
        }
        long now = now();
        net.minecraft.server.level.ServerLevel level = level();
        if (level == null) {
            return;
        }
        // Expiry is checked before anything else, so a holder cannot win on the same tick the hunt
        // runs out.
        if (now >= hunt.endsAt()) {
            encerrar(level, "expired", null);
            return;
        }
        if ("search".equals(hunt.status())) {
            DragonCycle.Position spot = escolherPonto(level);
            if (spot == null) {
                // Only gives up once a point has been missing for more than 60000 ms since start;
                // before that the search repeats on the next tick.
                if (now - hunt.started() > 60_000L) {
                    encerrar(level, "expired", null); // nenhum ponto válido em um minuto
                }
                return;
            }
            // The hunt becomes active here, before the drop, so soltarNoChao() keeps the "active"
            // status when it copies the record.
            hunt = hunt.with(null, 0L, spot, hunt.token(), "active", null, spot);
            soltarNoChao(level, spot, true);
        }
        DragonCycle.Position place = hunt.holder() != null ? hunt.last() : hunt.last();
        if (!toldClan) {
            toldClan = true;
            avisar("championscore.dragon.crystal.clan", true,
                    place.x(), place.y(), place.z(), (hunt.publicAt() - now + 999) / 1000);
        }
        if (!toldPublic && now >= hunt.publicAt()) {
            toldPublic = true;
            // Reminders start 30 seconds after the public notice.
            nextReminder = now + 30_000L;
            avisar("championscore.dragon.crystal.public", false,
                    place.x(), place.y(), place.z(), hunt.holdMillis() / 1000);
        }
        if (hunt.holder() != null) {
            var player = jogador(hunt.holder());
            // The holder loses the crystal if offline, if the m_6084_ check fails, if in another
            // dimension by id, or if no current crystal is left in the inventory.
            if (player == null || !player.m_6084_()
                    || !player.m_9236_().m_46472_().m_135782_().toString().equals(hunt.dimension())
                    || !tem(player)) {
                if (player != null) {
                    tirarDoInventario(player);
                }
                // Drops at the holder's block position only when they are in this same level
                // object; otherwise it drops at the last tracked position.
                soltarNoChao(level, player != null && player.m_9236_() == level
                        ? new DragonCycle.Position(hunt.dimension(), player.m_146903_(), player.m_146904_(), player.m_146907_())
                        : hunt.last());
                // Avisa onde o cristal caiu.
                avisar("championscore.dragon.crystal.dropped", false,
                        hunt.last().x(), hunt.last().y(), hunt.last().z());
                return;
            }
            // Refreshes the last position every tick the holder keeps the crystal, which is what
            // marca() and the reminders report.
            hunt = hunt.with(hunt.holder(), hunt.holdSince(),
                    new DragonCycle.Position(hunt.dimension(), player.m_146903_(), player.m_146904_(), player.m_146907_()),
                    hunt.token(), "active", null, hunt.spot());
            player.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.f_19619_, 40, 0, false, false));
            // With a hold of 180000 ms and 179500 ms already held, left is 500, shown as 1 second;
            // the win comes on the first tick where left reaches 0 or below.
            long left = hunt.holdMillis() - (now - hunt.holdSince());
            player.m_5661_(ChampionsDragonApi.message(player,
                    ChampionsDragonApi.setKey(hunt.set(),
                            "championscore.dragon.crystal.holding"), Math.max(0, (left + 999) / 1000)), true);
            if (left <= 0) {
                vencer(level, player);
                return;
            }
        } else {
            // With no holder, a missing or no-longer-alive ground item is dropped again at the
            // last position, but only when the m_46749_ check on that position passes.
            Entity entity = groundEntity == null ? null : level.m_8791_(groundEntity);
            if ((entity == null || !entity.m_6084_())
                    && level.m_46749_(new net.minecraft.core.BlockPos(
                    hunt.last().x(), hunt.last().y(), hunt.last().z()))) {
                soltarNoChao(level, hunt.last());
            }
        }
        // Reminders fire at most every 30 seconds; the minute count is (endsAt - now) / 60000 + 1,
        // so 90000 ms left shows 2.
        if (toldPublic && now >= nextReminder) {
            nextReminder = now + 30_000L;
            avisar(hunt.holder() != null ? "championscore.dragon.crystal.reminder_held"
                            : "championscore.dragon.crystal.reminder", false,
                    hunt.last().x(), hunt.last().y(), hunt.last().z(),
                    (hunt.endsAt() - now) / 60_000 + 1);
        }
    }

    private void vencer(net.minecraft.server.level.ServerLevel level,
                        net.minecraft.server.level.ServerPlayer player) {
        // The winner's crystals are removed before paying, and encerrar() clears everyone else's.
        tirarDoInventario(player);
        ChampionsDragonApi.Rewards rewards = ChampionsDragonApi.rewards();
        if (rewards != null) {
            // Name-based UUIDs make the reward ids depend only on the hunt id, so a repeated
            // credit for the same hunt carries the same grant id.
            UUID zeniGrant = UUID.nameUUIDFromBytes(
                    (hunt.id() + ":crystal:zeni").getBytes(StandardCharsets.UTF_8));
            UUID essenceGrant = UUID.nameUUIDFromBytes(
                    (hunt.id() + ":crystal:essencias").getBytes(StandardCharsets.UTF_8));
            // An amount of exactly "0" is not credited; any other string is passed on as is.
            if (!"0".equals(hunt.zeni())) {
                rewards.credit(zeniGrant, player.m_20148_(), "zeni", hunt.zeni());
            }
            if (!"0".equals(hunt.essences())) {
                rewards.credit(essenceGrant, player.m_20148_(), "essencias", hunt.essences());
            }
        }
        encerrar(level, "won", player);
    }

    private void encerrar(net.minecraft.server.level.ServerLevel level, String status,
                          net.minecraft.server.level.ServerPlayer player) {
        // Removes the ground item if it is still found in this level, then strips crystals from
        // every online player.
        if (groundEntity != null && level != null) {
            Entity entity = level.m_8791_(groundEntity);
            if (entity != null) {
                entity.m_146870_();
            }
        }
        for (net.minecraft.server.level.ServerPlayer online : core.server()
                .m_6846_().m_11314_()) {
            tirarDoInventario(online);
        }
        // A fresh token here leaves every leftover crystal stale, so pegar() discards it; the
        // winner is null for expiry.
        hunt = hunt.with(null, 0L, hunt.last(), UUID.randomUUID(), status,
                player == null ? null : player.m_20148_(), hunt.spot());
        groundEntity = null;
        save();
        if (player != null) {
            avisar("championscore.dragon.crystal.won", false, player.m_5446_());
        } else {
            avisar("championscore.dragon.crystal.expired", false);
        }
    }

    /** Tratamento do pickup de um cristal; retorna false se o item não for um cristal. */
    public boolean pegar(net.minecraft.server.level.ServerPlayer player, net.minecraft.world.entity.item.ItemEntity entity) {
        // False only for items without the crystal tag; every crystal, handled or refused, returns
        // true.
        if (!ehCristal(entity.m_32055_())) {
            return false;
        }
        // A crystal from a finished hunt, or one whose token no longer matches, is removed instead
        // of being picked up.
        if (!active() || !atual(entity.m_32055_())) {
            entity.m_146870_(); // lixo de caçada encerrada não fica no chão
            return true;
        }
        // Creative and spectator players, and anyone while a holder exists, leave the item
        // untouched on the ground.
        if (player.m_7500_() || player.m_5833_() || hunt.holder() != null) {
            return true; // criativo, espectador ou cristal já com alguém
        }
        // Sem espaço no inventário, o cristal fica no chão.
        if (!player.m_150109_().m_36054_(entity.m_32055_().m_41777_())) {
            return true;
        }
        // Holding starts now, so the hold countdown in tick() measures from this pickup.
        entity.m_146870_();
        groundEntity = null;
        long now = now();
        hunt = hunt.with(player.m_20148_(), now,
                new DragonCycle.Position(hunt.dimension(), player.m_146903_(), player.m_146904_(), player.m_146907_()),
                hunt.token(), "active", null, hunt.spot());
        save();
        avisar("championscore.dragon.crystal.picked", false, player.m_5446_(), hunt.holdMillis() / 1000);
        return true;
    }

    /** O portador perdeu o cristal: ele cai onde o jogador está, ou na última posição conhecida. */
    public void perder(net.minecraft.server.level.ServerPlayer player) {
        // Ignored unless the player is the current holder of a live hunt.
        if (hunt == null || !hunt.live() || hunt.holder() == null || !hunt.holder().equals(player.m_20148_())) {
            return;
        }
        tirarDoInventario(player);
        net.minecraft.server.level.ServerLevel level = level();
        // The same-level check decides between the player's current block position and the last
        // tracked one.
        DragonCycle.Position at = player.m_9236_() == level
                ? new DragonCycle.Position(hunt.dimension(), player.m_146903_(), player.m_146904_(), player.m_146907_())
                : hunt.last();
        soltarNoChao(level, at);
        avisar("championscore.dragon.crystal.dropped", false,
                at.x(), at.y(), at.z());
    }

    /** Jogador jogou o cristal fora: o item jogado some e o cristal volta ao chão como perdido. */
    public void largou(net.minecraft.server.level.ServerPlayer player,
                       net.minecraft.world.entity.item.ItemEntity thrown) {
        // Any thrown crystal is removed, even a stale one; perder() then only acts if the thrower
        // is the current holder.
        if (!ehCristal(thrown.m_32055_())) {
            return;
        }
        thrown.m_146870_();
        perder(player);
    }

    /** Onde o cristal está, se o observador pode vê-lo; null caso contrário. */
    public DragonCycle.Position marca(UUID observer) {
        // No mark without an active hunt or a known position, so a hunt still searching shows
        // nothing.
        if (!active() || hunt.last() == null) {
            return null;
        }
        // A held crystal is visible to everyone at once, even before the public notice.
        if (hunt.holder() != null || toldPublic) {
            return hunt.last();
        }
        // Antes do aviso público, só o invocador e o clã veem a marca do cristal no chão.
        boolean rede = observer.equals(hunt.invoker())
                || (hunt.clan() != null && hunt.clan().equals(core.clans().clanOf(observer)));
        return rede ? hunt.last() : null;
    }

}
