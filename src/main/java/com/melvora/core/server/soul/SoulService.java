/*
 * Keeps the server-side ledger of soul records and their catalog, and routes player, admin and
 * tick actions on them through checks, a SqliteStore transaction and an event post. A mutation
 * follows one order: validate against the in-memory SoulIndice and the helper services, stage
 * documents inside store.transaction, update the index and run the returned publish runnables,
 * then post a SoulEvent. tick() runs one pass every 20 server ticks. Each pass expires transfer
 * offers, settles pending charges, spawns and drives each equipped soul's NPC, and delivers soul
 * items. The recovery flag, set by any load failure, and the evolving flag, set during an
 * evolution charge, block most operations. The NPC backend is optional and is registered after
 * load.
 */
package com.melvora.core.server.soul;

import com.melvora.core.api.ChampionsCombatTagApi;
import com.melvora.core.api.ChampionsDragonApi;
import com.melvora.core.api.ResultCode;
import com.melvora.core.api.SoulNpcBackend;
import com.melvora.core.api.character.ChampionsCharacterApi;
import com.melvora.core.api.event.SoulEvent;
import com.melvora.core.api.event.SoulFunctionEvent;
import com.melvora.core.api.model.BaseCoreSnapshot;
import com.melvora.core.api.model.ClanSnapshot;
import com.melvora.core.api.model.CoreState;
import com.melvora.core.api.model.ResourceDecision;
import com.melvora.core.api.model.SiegeDetails;
import com.melvora.core.api.model.SiegeSnapshot;
import com.melvora.core.api.model.SiegeState;
import com.melvora.core.api.model.SoulAttributeBatch;
import com.melvora.core.api.model.SoulDefinition;
import com.melvora.core.api.model.alma.AlmaRegras;
import com.melvora.core.client.mixin.PlayerDataSaveInvoker;
import com.melvora.core.common.CoreBlocks;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.CoreConfiguration;
import com.melvora.core.server.Diagnostics;
import com.melvora.core.server.core.BaseCoreService;
import com.melvora.core.server.persistence.SqliteStore;
import com.melvora.core.server.resource.ResourceBridge;
import com.melvora.core.server.soul.alma.AlmaAmbiente;
import com.melvora.core.server.soul.alma.AlmaBalancoArquivo;
import com.melvora.core.server.soul.alma.AlmaEcos;
import com.melvora.core.server.soul.alma.AlmaRazao;
import com.melvora.core.server.soul.alma.SoulIndice;
import com.melvora.core.server.soul.expedicao.ExpedicaoAmbienteReal;
import com.melvora.core.server.soul.expedicao.ExpedicaoServico;
import com.melvora.core.server.soul.expedicao.ExpedicaoTabelaArquivo;
import com.melvora.core.server.soul.guardiao.GuardiaoAmbienteReal;
import com.melvora.core.server.soul.guardiao.GuardiaoServico;
import com.melvora.core.server.soul.guardiao.GuardiaoTabela;
import com.melvora.core.server.ui.CoreUiSessions;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.registries.ForgeRegistries;

/** Coordinates versioned soul ownership and optional online backend activation. */
public final class SoulService {
    /**
     * Shared serializer: records are stored as Gson trees under document kinds such as "soul",
     * "soul_catalog", "soul_evolution" and "dragon_soul_receipt", and the same instance builds the
     * JSON sent to clients.
     */
    private static final Gson JSON = new Gson();
    /**
     * Boolean item tag that item() sets on stacks using a non-generic icon item, so matches()
     * still accepts them although they are not CoreBlocks.SOUL_ITEM.
     */
    private static final String SOUL_ITEM_MARKER = "ChampionsSoulItem";
    private final ChampionsCoreServer core;
    private final SqliteStore store;
    private final SoulPlacementService placements;
    private final SoulEditorService editor;
    private final SoulLifecycleService lifecycle;
    private final SoulProgressionService progression;
    private final SoulCareService care;
    private final SoulSkillService skills;
    private final SoulActivityService activities;
    private final SoulTransferService transfers;
    /**
     * Definitions by id, in load or registration order; filled from "soul_catalog" in load() and
     * by register(), which refuses a 129th new id.
     */
    private final Map<String, SoulDefinition> catalog = new LinkedHashMap<>();
    /**
     * In-memory index of the loaded soul records, also handed to AlmaRazao; its equipadas, doDono
     * and entregas views drive ticks, projections and deliveries, so each persisted change is
     * mirrored here with souls.put.
     */
    private final SoulIndice souls = new SoulIndice();
    /** Region das Almas: cofre, autoridade oficial, vínculo, guardiões e expedições. */
    private final AlmaRazao almas;
    private final ExpedicaoServico expedicoes;
    private final GuardiaoServico guardioes;
    /** Tabela configurável que converte o nível do guardião em status base. */
    private GuardiaoTabela tabelaGuardiao;

    public AlmaRazao almas() { return almas; }

    public ExpedicaoServico expedicoes() { return expedicoes; }

    public GuardiaoServico guardioes() { return guardioes; }

    /**
     * Null until registerBackend runs; callers that need NPCs return PROVIDER_UNAVAILABLE or skip
     * the work while it is null.
     */
    public SoulNpcBackend backend() { return backend; }

    /** A alma está presa em alguma operação pendente? */
    public boolean almaOcupada(SoulRecord alma) {
        // Ambiente keeps no state of its own, so a fresh instance reads the same service fields; a
        // soul is busy when any one of the six checks in Ambiente.ocupada holds.
        return new Ambiente().ocupada(alma);
    }

    /** Almas equipadas na base, até 16. */
    public List<SoulRecord> daBase(UUID coreId) {
        // A null coreId matches nothing, so the list is empty; the cap of 16 is applied after
        // filtering and does not consult slots().
        return souls.equipadas().stream()
                .filter(alma -> coreId != null && coreId.equals(alma.coreId()))
                .limit(16).toList();
    }

    /** Fração de vida do NPC da alma (0–1) ou -1 quando indeterminável. */
    public float vidaFracao(SoulRecord alma) {
        // Worked example: health 15 of maximum 60 divides to 0.2500 (four decimals, HALF_UP) and
        // returns 0.25. The result is -1 when the soul or backend is missing, the NPC is not
        // found, its m_6084_ check fails, or the maximum is null or not positive.
        Mob npc = alma == null || backend == null ? null : entity(alma);
        if (npc == null || !npc.m_6084_()) return -1F;
        BigDecimal maximo = backend.soulMaximumHealth(npc);
        if (maximo == null || maximo.signum() <= 0) return -1F;
        return backend.soulHealth(npc).divide(maximo, 4,
                RoundingMode.HALF_UP).floatValue();
    }
    /**
     * Pending paid evolutions keyed by soul id and mirrored in "soul_evolution"; while an entry
     * exists the soul counts as busy for transfers, plans and Ambiente.ocupada, and commit with
     * "evolve" removes it.
     */
    private final Map<UUID, EvolutionOrder> evolutionOrders = new HashMap<>();
    /**
     * Player id mapped to the soul last opened with improve(); projection() reads it to add the
     * care panel and drops it once that soul leaves the base or loses its definition.
     */
    private final Map<UUID, UUID> improvementViews = new HashMap<>();
    private SoulNpcBackend backend;
    /**
     * Set by load() when any sub-service, document or initialization fails; nothing in this class
     * resets it, and while it is set tick() does nothing and most operations return
     * RECOVERY_REQUIRED.
     */
    private boolean recovery;
    /**
     * True only while evolve() runs chargeIdempotent; access(), death() and the other guards
     * reject work in that window, so no other commit can change the soul being charged.
     */
    private boolean evolving;

    /**
     * Frozen price of one evolution step: the soul, the level it was priced at, the paying actor,
     * the resource id and the cost.
     */
    private record EvolutionOrder(UUID soul, int level, UUID actor, String resource, long cost) { }

    /**
     * Logical tick at which a soul's function or heal may fire next; the entry is removed when the
     * soul leaves its base, so the timer starts over when the soul comes back.
     */
    private final Map<UUID, Long> nextFunction = new HashMap<>();

    /**
     * Last health sample of a soul's NPC: the entity id, the health, the sampling tick and the
     * tick counted as the last damage, which decides when regeneration may resume.
     */
    private record CareObservation(UUID entity, BigDecimal health, long tick, long damageTick) { }

    /**
     * Per-soul samples read and written by tickCare and careDamaged; death() drops the entry so
     * the next NPC starts with no history.
     */
    private final Map<UUID, CareObservation> careObservations = new HashMap<>();

    /**
     * Clan that an attacker hit, and the logical tick until which that attack still counts.
     */
    private record Aggression(UUID defendedClan, long expiresAt) { }

    /**
     * Attacker entity UUID mapped to its latest Aggression; there is one entry per attacker, so a
     * hit on another clan replaces the old one, and tickPass prunes expired entries.
     */
    private final Map<UUID, Aggression> defenseAggressors = new HashMap<>();

    /**
     * Dragon-wish receipt payload: the owner who received the soul and the soul that was created.
     */
    private record WishSoul(UUID owner, UUID soul) { }

    /**
     * Receipt id mapped to the delivered soul, loaded from "dragon_soul_receipt"; a hit makes
     * grantRandomWish answer without creating a second soul.
     */
    private final Map<UUID, WishSoul> wishSouls = new HashMap<>();
    /**
     * tick() runs a pass only when the server tick counter modulo 20 equals this value, for
     * example on ticks 7, 27 and 47, so passes are 20 ticks apart.
     */
    private static final int TICK_PHASE = 7;
    /** Cercos vigentes, lidos uma vez por passe (nulo fora do passe). */
    private List<SiegeSnapshot> passSieges;

    /** Registra o instante do último dano sofrido pelo NPC de uma alma. */
    public void careDamaged(LivingEntity entity) {
        // Only refreshes an existing observation: the stored health and sampling tick stay, and
        // the damage tick becomes now, which restarts the regeneration delay counted in tickCare.
        // An NPC with no observation yet is ignored.
        if (!entity.getPersistentData().m_128403_("ChampionsSoul")) return;
        UUID soul = entity.getPersistentData().m_128342_("ChampionsSoul");
        CareObservation observation = careObservations.get(soul);
        if (observation != null) {
            careObservations.put(soul, new CareObservation(observation.entity(), observation.health(),
                    observation.tick(), core.logicalTick()));
        }
    }

    /** Senzu automático ou regeneração depois do atraso desde o último dano. */
    private void tickCare(SoulRecord record, Mob npc) {
        // Nothing runs without a backend, when the NPC fails the m_6084_, m_213877_ or m_21525_
        // checks, or when the core config is disabled.
        if (backend == null || !npc.m_6084_() || npc.m_213877_() || npc.m_21525_()
                || !core.config().enabled) return;
        long now = core.logicalTick();
        BigDecimal health = backend.soulHealth(npc);
        BigDecimal maximum = backend.soulMaximumHealth(npc);
        // Unreadable or out-of-range health returns before an observation is recorded, so the next
        // valid sample starts fresh.
        if (health == null || maximum == null || health.signum() <= 0 || maximum.signum() <= 0
                || health.compareTo(maximum) > 0) return;
        CareObservation previous = careObservations.get(record.id());
        // Damage tick: with a sample of the same NPC at most 20 ticks old, a health lower than
        // that sample means damage now, otherwise the earlier damage tick carries over. A
        // different NPC or a stale sample counts as damage now. Example: a sample at tick 100 with
        // 50 health and now 120 with 40 health gives 120.
        long damageTick = previous != null && previous.entity().equals(npc.m_20148_())
                && now - previous.tick() <= 20L
                ? (health.compareTo(previous.health()) < 0 ? now : previous.damageTick())
                : now;
        CompoundTag data = npc.getPersistentData();
        // A recent exact-damage stamp can move the damage tick later but never earlier. Example:
        // now 500 and age 5 give 495, which replaces an older 480; ages outside 0 to 20 are
        // ignored.
        if (data.m_128441_("ChampionsSoulLastExactDamage")) {
            long age = npc.m_9236_().m_46467_() - data.m_128454_("ChampionsSoulLastExactDamage");
            if (age >= 0L && age <= 20L) {
                damageTick = Math.max(damageTick, Math.max(0L, now - age));
            }
        }
        // Recorded before the early returns below, so the next pass compares against this sample.
        careObservations.put(record.id(), new CareObservation(npc.m_20148_(), health, now, damageTick));
        // A heal begun in an earlier pass is settled first and ends this pass; nothing else starts
        // while it is outstanding.
        if (care.pendingHeal(record.id()) != null) {
            settleSenzu(record, npc);
            return;
        }
        // Another care operation for this soul is in flight, so regeneration waits for it.
        if (care.pending(record.id())) return;
        SoulCare settings = care.snapshot(record.id());
        // At full health neither senzu nor regeneration applies.
        if (maximum.subtract(health).signum() <= 0) return;
        if (settings.shouldUseSenzu(health, maximum, now)) {
            // beginHeal records the heal with the backend cooldown clamped to at least zero; only
            // on SUCCESS is it settled at once, and the sample is refreshed with the healed health
            // so the next damage comparison starts from it.
            if (care.beginHeal(record.id(), npc.m_20148_(), now,
                    Math.max(0, backend.senzuCooldownTicks())) == ResultCode.SUCCESS) {
                settleSenzu(record, npc);
                careObservations.put(record.id(),
                        new CareObservation(npc.m_20148_(), backend.soulHealth(npc), now, damageTick));
            }
            return;
        }
        // Regeneration needs now at or after the damage tick and the configured delay, in seconds
        // times 20 ticks, to have elapsed. Example: a delay of 10 gives 200 ticks, so damage at
        // tick 1000 allows healing from tick 1200.
        if (now >= damageTick && now - damageTick >= settings.damageDelaySeconds() * 20L
                && settings.regenerationPercent() > 0.0) {
            backend.healSoul(npc, settings.regenerationAmount(health, maximum, now, damageTick));
        }
        // Stores the health after regeneration; otherwise the next pass would compare against the
        // lower pre-heal value.
        careObservations.put(record.id(),
                new CareObservation(npc.m_20148_(), backend.soulHealth(npc), now, damageTick));
    }

    private void settleSenzu(SoulRecord record, Mob npc) {
        // Settles an outstanding senzu heal. If the NPC is not the one the heal was begun for, the
        // heal is completed with the true flag and the backend is not called. APPROVED plus a
        // successful completion posts care.senzu_consumed, and DENIED completes with true. Any
        // other decision leaves the heal pending, so the next tickCare retries it.
        SoulCareService.Heal heal = care.pendingHeal(record.id());
        if (heal == null) return;
        if (!heal.entity().equals(npc.m_20148_())) {
            care.completeHeal(record.id(), true);
            return;
        }
        ResourceDecision decision = backend.healSoulSenzu(npc, heal.operation());
        if (decision == ResourceDecision.APPROVED
                && care.completeHeal(record.id(), false) == ResultCode.SUCCESS) {
            post(record.id(), null, "care.senzu_consumed", heal.operation());
        } else if (decision == ResourceDecision.DENIED) {
            care.completeHeal(record.id(), true);
        }
    }

    /** Ambiente real usado pela razão das Almas. */
    private final class Ambiente implements AlmaAmbiente {
        @Override public SoulDefinition definicao(String id) {
            return catalog.get(id);
        }

        @Override public Collection<SoulDefinition> catalogo() {
            // A read-only view over the live catalog, so later registrations show through it.
            return Collections.unmodifiableCollection(catalog.values());
        }

        @Override public int slotAtivo(UUID conta) {
            // Any runtime failure of the character API is read as slot 0.
            try {
                return ChampionsCharacterApi.activeSlot(conta);
            } catch (RuntimeException indisponivel) {
                return 0;
            }
        }

        @Override public int ecosAbertos(UUID conta) {
            return AlmaEcos.abertos(conta);
        }

        @Override public boolean emCombate(UUID conta) {
            return ChampionsCombatTagApi.isTagged(conta);
        }

        @Override public boolean ocupada(SoulRecord alma) {
            // Busy means any of these: on an expedition, an attribute purchase pending, an
            // evolution order stored, any activity including a plan, a live transfer offer, or an
            // editor lock reported by lockedByOther for a null actor.
            UUID id = alma.id();
            return expedicoes.emCampo(id)
                    || progression.pending(id)
                    || evolutionOrders.containsKey(id)
                    || activities.find(id) != null
                    || transfers.pendingSoul(id, core.logicalTick())
                    || editor.lockedByOther(null, id);
        }

        @Override public long investido(SoulRecord alma) {
            // Sums every attribute value of the progression snapshot into a long.
            long gasto = 0;
            for (var atual : progression.snapshot(alma).attributes().values()) gasto += atual;
            return gasto;
        }

        @Override public long feridaAteMs(UUID alma) {
            return lifecycle.feridaAteMs(alma);
        }

        @Override public Map<UUID, Long> tpGastoPorAlma() {
            return progression.tpGastoPorAlma();
        }

        @Override public Set<UUID> comCompraPendente() {
            return progression.almasComCompraAberta();
        }

        @Override public ResourceDecision cobrarTp(UUID pagador, long quantia, String operacao) {
            // Without a backend, training-point charges and receipts report UNAVAILABLE instead of
            // throwing.
            return backend == null ? ResourceDecision.UNAVAILABLE
                    : backend.chargeTrainingPoints(pagador, quantia, operacao);
        }

        @Override public ResourceDecision reciboTp(UUID pagador, long quantia, String operacao) {
            return backend == null ? ResourceDecision.UNAVAILABLE
                    : backend.trainingPointReceipt(pagador, quantia, operacao);
        }

        @Override public long vinculoTetoHora() {
            return core.config().almaVinculoTetoHora;
        }

        @Override public long agoraMs() {
            // Wall-clock milliseconds, unlike the logical ticks used elsewhere in this class.
            return System.currentTimeMillis();
        }

        @Override public Runnable estagiarCriacao(SqliteStore.Transaction tx, SoulRecord nova)
                throws SQLException {
            // Stages progression and care for a new soul inside the caller's transaction, using
            // its definition's base multipliers and care defaults, so the definition must be in
            // the catalog. The returned runnable publishes progression and then care after the
            // commit.
            SoulDefinition definicao = catalog.get(nova.definition());
            SoulDefinition.CareDefaults padroes = definicao.careDefaults();
            Runnable progressao = progression.stage(tx, nova.id(),
                    SoulProgression.initial(nova.function(), definicao.baseMultipliers()));
            Runnable cuidado = care.stage(tx, nova.id(), SoulCare.defaults().regeneration(
                    padroes.regenerationPercent(), padroes.damageDelaySeconds()));
            return () -> {
                progressao.run();
                cuidado.run();
            };
        }

        @Override public Runnable estagiarDevolvida(SqliteStore.Transaction tx, SoulRecord alma)
                throws SQLException {
            // A returning soul only needs its care state restored; the runnable publishes it after
            // the commit.
            return care.stageRestore(tx, alma.id());
        }

        @Override public void itemAbsorvido(SoulRecord antes) {
            // Cofre nunca duplica: o item que chegou misturado sai do inventário.
            ServerPlayer jogador = core.server().m_6846_().m_11259_(antes.owner());
            if (jogador == null) return;
            Inventory inventario = jogador.m_150109_();
            for (int index = 0; index < inventario.m_6643_(); index++) {
                if (matches(inventario.m_8020_(index), antes)) {
                    inventario.m_6836_(index, ItemStack.f_41583_);
                    inventario.m_6596_();
                }
            }
        }

        @Override public void evento(UUID alma, UUID ator, String acao, String detalhe) {
            post(alma, ator, acao, detalhe);
        }
    }

    public SoulService(ChampionsCoreServer core, SqliteStore store) {
        // Construction order matters: editor receives placements and this service, and skills
        // receives progression. almas gets a gate supplier read on each use, so a later config
        // change or the recovery flag takes effect without rebuilding it. It is wired to
        // expedicoes only after both exist.
        this.core = core;
        this.store = store;
        this.placements = new SoulPlacementService(core, store);
        this.editor = new SoulEditorService(core, this, placements);
        this.lifecycle = new SoulLifecycleService(store);
        this.progression = new SoulProgressionService(store);
        this.care = new SoulCareService(store);
        this.skills = new SoulSkillService(store, progression);
        this.activities = new SoulActivityService(store);
        this.transfers = new SoulTransferService(store);
        // O cofre só vale com o rework ligado e fora do modo de recuperação.
        this.almas = new AlmaRazao(store, souls, new Ambiente(), () -> core.config().soulsRework && !recovery);
        // The expedition table comes from a supplier that reads the server directory when asked,
        // not at construction.
        this.expedicoes = new ExpedicaoServico(store, new ExpedicaoAmbienteReal(core, this),
                () -> ExpedicaoTabelaArquivo.doServidor(core.server().m_6237_().toPath()));
        this.guardioes = new GuardiaoServico(store, new GuardiaoAmbienteReal(core, this));
        // Lets AlmaRazao ask whether a soul is out on an expedition.
        this.almas.aoExpedicao(expedicoes::emCampo);
    }

    public SoulPlacementService placements() {
        return placements;
    }

    public String routeDiagnostic(UUID id) {
        // Answers with a versioned JSON string rather than a ResultCode; the reason NOT_FOUND
        // covers both an unknown soul and a soul without a saved placement.
        core.requireServerThread();
        SoulRecord alma = souls.get(id);
        JsonObject resposta = new JsonObject();
        resposta.addProperty("version", 1);
        if (alma == null) {
            resposta.addProperty("reason", "NOT_FOUND");
            return resposta.toString();
        }
        Mob npc = entity(alma);
        BaseCoreSnapshot base = alma.coreId() == null ? null : core.cores().snapshot(alma.coreId());
        // The NPC, its core snapshot and a ServerLevel are all needed before placements.diagnose
        // can run.
        if (npc == null || base == null || !(npc.m_9236_() instanceof ServerLevel nivel)) {
            resposta.addProperty("reason", "NPC_UNLOADED_OR_MISSING");
            return resposta.toString();
        }
        SoulPlacement posicao = placements.find(id);
        if (posicao == null) {
            resposta.addProperty("reason", "NOT_FOUND");
            return resposta.toString();
        }
        resposta.add("validation", JSON.toJsonTree(
                placements.diagnose(nivel, npc, base, posicao)));
        // Copies the last movement failure text from the NPC's persistent data, and whether a
        // flight command key is stored there.
        resposta.addProperty("movementFailure",
                npc.getPersistentData().m_128461_("ChampionsSoulMovementFailure"));
        resposta.addProperty("airborneCommand",
                npc.getPersistentData().m_128441_("ChampionsSoulFlight"));
        return resposta.toString();
    }

    public SoulCare care(UUID id) {
        core.requireServerThread();
        // Returns null for a soul missing from the index, rather than a default care snapshot.
        return souls.containsKey(id) ? care.snapshot(id) : null;
    }

    public boolean completedSenzuOperation(UUID id, String operation) {
        core.requireServerThread();
        // Reports false during recovery, whatever the care ledger holds.
        return !recovery && care.completedInventoryOperation(id, operation);
    }

    private ResultCode careAccess(ServerPlayer player, UUID base, UUID alma) {
        // Checks run from general to specific: base access, then the soul must be ASSIGNED to this
        // same base, then CONFLICT while it is away on a non-planned activity, has a live transfer
        // offer, or an evolution charge is running.
        ResultCode access = access(player, base);
        if (access != ResultCode.SUCCESS) return access;
        SoulRecord record = souls.get(alma);
        if (record == null || record.state() != SoulRecord.State.ASSIGNED
                || !base.equals(record.coreId())) return ResultCode.NOT_FOUND;
        return away(alma) || transfers.pendingSoul(alma, core.logicalTick()) || evolving
                ? ResultCode.CONFLICT : ResultCode.SUCCESS;
    }

    public ResultCode exchangeSenzu(ServerPlayer player, UUID base, UUID alma, int batches,
                                    String operation) {
        core.requireServerThread();
        ResultCode access = careAccess(player, base, alma);
        if (access != ResultCode.SUCCESS) return access;
        // Needs a backend that can hold at least one senzu; that capacity is also passed to the
        // exchange as the stock limit.
        if (backend == null || backend.senzuCapacity() < 1) return ResultCode.PROVIDER_UNAVAILABLE;
        // Stock is compared before and after, so a replayed operation that changes nothing returns
        // SUCCESS without a second care.inventory event.
        int before = care.snapshot(alma).stock();
        ResultCode result = care.exchange(alma, player.m_20148_(), batches, backend.senzuCapacity(),
                operation, backend::exchangeSenzu);
        if (result == ResultCode.SUCCESS && before != care.snapshot(alma).stock()) {
            post(alma, player.m_20148_(), "care.inventory", operation);
        }
        return result;
    }

    public ResultCode configureSenzu(ServerPlayer player, UUID base, UUID alma,
                                     boolean enabled, int threshold) {
        core.requireServerThread();
        ResultCode access = careAccess(player, base, alma);
        if (access != ResultCode.SUCCESS) return access;
        try {
            // automatic() rejects a bad threshold with IllegalArgumentException, which maps to
            // INVALID; the player is recorded as actor and the change is labelled automatic.
            SoulCare updated = care.snapshot(alma).automatic(enabled, threshold);
            ResultCode result = care.save(alma, updated, player.m_20148_(), "automatic");
            if (result == ResultCode.SUCCESS) post(alma, player.m_20148_(), "care.automatic", "");
            return result;
        } catch (IllegalArgumentException invalid) {
            return ResultCode.INVALID;
        }
    }

    public ResultCode configureRegeneration(UUID alma, double amount, int delaySeconds) {
        // Admin path: there is no player or base check and no actor, and only recovery blocks it,
        // not evolving; values that regeneration() rejects surface as INVALID.
        core.requireServerThread();
        if (recovery) return ResultCode.RECOVERY_REQUIRED;
        if (!souls.containsKey(alma)) return ResultCode.NOT_FOUND;
        try {
            ResultCode result = care.save(alma, care.snapshot(alma).regeneration(amount, delaySeconds),
                    null, "regeneration");
            if (result == ResultCode.SUCCESS) post(alma, null, "care.regeneration", "");
            return result;
        } catch (IllegalArgumentException invalid) {
            return ResultCode.INVALID;
        }
    }

    private ResultCode transferAccess(ServerPlayer player, UUID core) {
        // Recovery and a running evolution charge both report RECOVERY_REQUIRED here; otherwise
        // physical access to the core and the core.souls.transfer permission are required.
        if (recovery || evolving) return ResultCode.RECOVERY_REQUIRED;
        if (!this.core.config().enabled || player == null || core == null
                || !CoreUiSessions.physicalAccess(this.core, player, core)) return ResultCode.DENIED;
        return this.core.clans().hasPermission(player.m_20148_(), "core.souls.transfer")
                ? ResultCode.SUCCESS : ResultCode.NO_PERMISSION;
    }

    private boolean transferableBase(UUID base) {
        // A base qualifies when it exists, its state is editable, and no live siege against it is
        // in a state that blocks editing; a BREACHED siege does not block.
        BaseCoreSnapshot snapshot = core.cores().snapshot(base);
        return snapshot != null && SoulEditorService.editableCoreState(snapshot.state())
                && core.sieges().liveSnapshots().stream()
                .noneMatch(aggressor -> base.equals(aggressor.coreId())
                        && aggressor.state() != SiegeState.BREACHED
                        && SoulEditorService.blocksEditing(aggressor.state()));
    }

    public ResultCode offerTransfer(ServerPlayer player, UUID origin, UUID alma,
                                    String destinationTag, UUID offerId) {
        core.requireServerThread();
        ResultCode access = transferAccess(player, origin);
        if (access != ResultCode.SUCCESS) return access;
        // The destination is the first core found for the clan with that tag; an unknown tag or a
        // clan without a core gives NOT_FOUND.
        ClanSnapshot destinationClan = core.clans().findByTag(destinationTag);
        if (destinationClan == null) return ResultCode.NOT_FOUND;
        BaseCoreSnapshot destination = core.cores().snapshots().stream()
                .filter(candidate -> candidate.clanId().equals(destinationClan.id()))
                .findFirst().orElse(null);
        SoulRecord record = souls.get(alma);
        if (record == null || destination == null || !origin.equals(record.coreId())
                || offerId == null) return ResultCode.NOT_FOUND;
        // A transfer to the same core, or from or to a base that fails transferableBase, is
        // INVALID_STATE.
        if (origin.equals(destination.id()) || !transferableBase(origin)
                || !transferableBase(destination.id())) return ResultCode.INVALID_STATE;
        SoulTransferService.Offer existing = transfers.find(offerId);
        // Offer ids make the call idempotent: a replay with the same soul, origin, destination and
        // sender returns SUCCESS, and any other reuse of the id returns CONFLICT.
        if (existing != null) {
            return existing.soul().equals(alma) && existing.origin().equals(origin)
                    && existing.destination().equals(destination.id())
                    && existing.sender().equals(player.m_20148_())
                    ? ResultCode.SUCCESS : ResultCode.CONFLICT;
        }
        // The soul must have no activity, pending purchase, evolution order or other live offer,
        // and nobody but this player may hold its editor lock.
        if (activities.find(alma) != null || progression.pending(alma)
                || evolutionOrders.containsKey(alma)
                || transfers.pendingSoul(alma, core.logicalTick())
                || editor.lockedByOther(player.m_20148_(), alma)) return ResultCode.CONFLICT;
        // The offer pins the soul's current claim and expires 6000 logical ticks after creation.
        SoulTransferService.Offer offer = new SoulTransferService.Offer(offerId, alma,
                record.claim(), origin, destination.id(), player.m_20148_(),
                core.logicalTick() + 6000L,
                SoulTransferService.State.PENDING, null);
        try {
            // The transaction stages the offer, and the returned runnable publishes it only after
            // the commit; the event is posted after that.
            store.transaction(tx -> transfers.stage(tx, offer)).run();
            post(alma, player.m_20148_(), "transfer.offered", offerId.toString());
            return ResultCode.SUCCESS;
        } catch (SQLException failure) {
            return ResultCode.PERSISTENCE_FAILURE;
        }
    }

    public ResultCode acceptTransfer(ServerPlayer player, UUID destination, UUID offerId) {
        core.requireServerThread();
        ResultCode access = transferAccess(player, destination);
        if (access != ResultCode.SUCCESS) return access;
        SoulTransferService.Offer offer = transfers.find(offerId);
        if (offer == null || !offer.destination().equals(destination)) return ResultCode.NOT_FOUND;
        // Accepting twice is idempotent for the same recipient and a CONFLICT for anyone else.
        if (offer.state() == SoulTransferService.State.ACCEPTED) {
            return player.m_20148_().equals(offer.recipient())
                    ? ResultCode.SUCCESS : ResultCode.CONFLICT;
        }
        // Only a pending offer whose expiry tick has not been reached can be accepted.
        if (offer.state() != SoulTransferService.State.PENDING
                || core.logicalTick() >= offer.expiresAt()) return ResultCode.INVALID_STATE;
        // A alma ainda precisa estar na origem e com a mesma reivindicação da oferta.
        SoulRecord current = souls.get(offer.soul());
        BaseCoreSnapshot origin = core.cores().snapshot(offer.origin());
        // The claim comparison rejects an offer whose soul was moved, released or re-claimed after
        // the offer was made.
        if (current == null || !offer.origin().equals(current.coreId())
                || !offer.claim().equals(current.claim()) || origin == null) return ResultCode.CONFLICT;
        // The sender must still hold the transfer permission in the origin clan when the offer is
        // accepted.
        if (!core.clans().can(origin.clanId(), offer.sender(), "core.souls.transfer")) {
            return ResultCode.NO_PERMISSION;
        }
        if (!transferableBase(offer.origin()) || !transferableBase(destination)) {
            return ResultCode.INVALID_STATE;
        }
        if (activities.find(current.id()) != null || progression.pending(current.id())
                || evolutionOrders.containsKey(current.id())
                || editor.lockedByOther(null, current.id())) return ResultCode.CONFLICT;
        if (backend == null) return ResultCode.PROVIDER_UNAVAILABLE;
        // Picks the lowest free slot below slots(destination). Example: with 3 slots and 0 and 2
        // taken it picks 1; with every slot taken it stays -1 and the call returns LIMIT_REACHED.
        int slot = -1;
        for (int candidate = 0; candidate < slots(destination); candidate++) {
            final int found = candidate;
            if (souls.equipadas().stream().noneMatch(alma -> destination.equals(alma.coreId())
                    && alma.slot() == found)) {
                slot = candidate;
                break;
            }
        }
        if (slot < 0) return ResultCode.LIMIT_REACHED;
        SoulRecord changed = current.transferred(player.m_20148_(), destination, slot);
        try {
            // The new record, a placement reset and the accepted offer commit together; the index
            // is updated before the staged runnables publish.
            Runnable publish = store.transaction(tx -> {
                tx.save("soul", current.id().toString(), JSON.toJsonTree(changed));
                Runnable resetPlacement = placements.stageReset(tx, current.id());
                Runnable stage = transfers.stage(tx, offer.accepted(player.m_20148_()));
                return () -> {
                    resetPlacement.run();
                    stage.run();
                };
            });
            souls.put(current.id(), changed);
            publish.run();
            // The old NPC is tied to the origin base and is removed, and the function timer is
            // cleared so the new base starts a fresh interval.
            detach(current);
            nextFunction.remove(current.id());
            post(current.id(), player.m_20148_(), "transfer.accepted", offerId.toString());
            return ResultCode.SUCCESS;
        } catch (SQLException failure) {
            return ResultCode.PERSISTENCE_FAILURE;
        }
    }

    public ResultCode cancelTransfer(ServerPlayer player, UUID actingCore, UUID offerId) {
        core.requireServerThread();
        ResultCode access = transferAccess(player, actingCore);
        if (access != ResultCode.SUCCESS) return access;
        SoulTransferService.Offer offer = transfers.find(offerId);
        // Either side of the offer may cancel it. Cancelling an offer that is already cancelled is
        // SUCCESS; any other non-pending state gives INVALID_STATE.
        if (offer == null || !(actingCore.equals(offer.origin())
                || actingCore.equals(offer.destination()))) return ResultCode.NOT_FOUND;
        if (offer.state() == SoulTransferService.State.CANCELLED) return ResultCode.SUCCESS;
        if (offer.state() != SoulTransferService.State.PENDING) return ResultCode.INVALID_STATE;
        try {
            store.transaction(tx -> transfers.stage(tx, offer.cancelled())).run();
            post(offer.soul(), player.m_20148_(), "transfer.cancelled", offerId.toString());
            return ResultCode.SUCCESS;
        } catch (SQLException failure) {
            return ResultCode.PERSISTENCE_FAILURE;
        }
    }

    public String offensiveTeamJson(UUID siege) {
        core.requireServerThread();
        // Serializes the activities of the given siege team as JSON.
        return JSON.toJson(activities.team(siege));
    }

    private boolean away(UUID alma) {
        // A PLANNED activity leaves the soul at its base; any later phase means it is away.
        var activity = activities.find(alma);
        return activity != null && activity.phase() != SoulActivityService.Phase.PLANNED;
    }

    /** Valida, sem mutar, que cada alma exigida pode entrar no planejamento de cerco. */
    public ResultCode validateOffensivePlan(UUID player, List<UUID> almas) {
        core.requireServerThread();
        if (recovery || evolving) return ResultCode.RECOVERY_REQUIRED;
        // The commander must be online, and the list may hold at most 16 ids with no duplicates; a
        // repeated id shows up as a smaller HashSet.
        ServerPlayer actor = core.server().m_6846_().m_11259_(player);
        if (actor == null || almas == null || almas.size() > 16
                || new HashSet<>(almas).size() != almas.size()) return ResultCode.INVALID;
        for (UUID id : almas) {
            SoulRecord alma = souls.get(id);
            if (alma == null || alma.state() != SoulRecord.State.ASSIGNED) return ResultCode.NOT_FOUND;
            // Access is checked against each soul's own core, and the first failing soul decides
            // the result.
            ResultCode access = access(actor, alma.coreId());
            if (access != ResultCode.SUCCESS) return access;
            if (!eligibleForPlan(alma) || activities.find(id) != null) return ResultCode.CONFLICT;
        }
        return ResultCode.SUCCESS;
    }

    private boolean eligibleForPlan(SoulRecord alma) {
        // Plan eligibility: assigned, core operational, not waiting to respawn, no pending
        // purchase, evolution order or transfer offer, and no editor lock reported for a null
        // actor.
        return alma != null && alma.state() == SoulRecord.State.ASSIGNED
                && core.cores().isOperational(alma.coreId())
                && !lifecycle.waiting(alma.id(), core.logicalTick())
                && !progression.pending(alma.id()) && !evolutionOrders.containsKey(alma.id())
                && !transfers.pendingSoul(alma.id(), core.logicalTick())
                && !editor.lockedByOther(null, alma.id());
    }

    public Runnable stageOffensivePlan(SqliteStore.Transaction tx, UUID commander,
                                       UUID siege, List<UUID> souls) throws SQLException {
        core.requireServerThread();
        // Validation runs again inside the caller's transaction; throwing SQLException aborts that
        // whole transaction if anything changed since the plan was shown.
        if (validateOffensivePlan(commander, souls) != ResultCode.SUCCESS) {
            throw new SQLException("Soul plan changed");
        }
        var staged = new ArrayList<Runnable>();
        for (UUID id : souls) {
            SoulRecord alma = this.souls.get(id);
            // Each soul gets a version 1 activity in the PLANNED phase with zero coordinates,
            // staged in the same transaction.
            staged.add(activities.stage(tx, new SoulActivityService.Activity(1, id,
                    SoulActivityService.Kind.OFFENSIVE_SIEGE, siege, alma.coreId(), commander,
                    SoulActivityService.Phase.PLANNED, 0, 0, 0)));
        }
        // The activities and the activity.planned events become visible only after the caller
        // commits and runs this runnable.
        return () -> {
            staged.forEach(Runnable::run);
            for (UUID id : souls) post(id, commander, "activity.planned", siege.toString());
        };
    }

    /** Reserva ou cancela todo plano pendente quando o cerco passa da fase de preparação. */
    private void reconcileOffensivePlans() {
        for (UUID siegeId : activities.plannedTeams()) {
            SiegeSnapshot siege = core.sieges().snapshot(siegeId);
            if (siege == null) continue;
            var planned = activities.team(siegeId).stream()
                    .filter(activity -> activity.phase() == SoulActivityService.Phase.PLANNED)
                    .toList();
            // Plans wait while the siege is DECLARED, NOTICE, READY_CHECK or DEPLOYMENT; any later
            // state settles them.
            if (planned.isEmpty() || siege.state() == SiegeState.DECLARED
                    || siege.state() == SiegeState.NOTICE
                    || siege.state() == SiegeState.READY_CHECK
                    || siege.state() == SiegeState.DEPLOYMENT) continue;
            // Computed once per siege: when the siege is not dangerous, every planned soul is
            // returned and reported as cancelled.
            boolean dangerous = dangerousSiege(siege.id());
            Map<UUID, SoulRecord> reserved = new LinkedHashMap<>();
            Set<UUID> unavailable = new HashSet<>();
            try {
                store.transaction(tx -> {
                    var returns = new ArrayList<Runnable>();
                    for (var activity : planned) {
                        SoulRecord alma = this.souls.get(activity.soul());
                        BaseCoreSnapshot base = core.cores().snapshot(activity.origin());
                        // A plan is reserved only if the siege is dangerous, the soul is still
                        // eligible and at the planned core, that core's clan is the attacker, and
                        // the commander still holds core.souls there.
                        boolean valid = dangerous && eligibleForPlan(alma)
                                && activity.origin().equals(alma.coreId()) && base != null
                                && base.clanId().equals(siege.attackerClan())
                                && core.clans().can(base.clanId(), activity.commander(), "core.souls");
                        if (!valid) {
                            unavailable.add(activity.soul());
                            returns.add(activities.stageReturn(tx, activity.soul()));
                            continue;
                        }
                        reserved.put(alma.id(), alma);
                        // Reserving clears the soul's entity link in the stored record, so its
                        // base NPC is no longer tied to it.
                        tx.save("soul", alma.id().toString(), JSON.toJsonTree(alma.entity(null)));
                        returns.add(activities.stage(tx, activity.reserved()));
                    }
                    return returns;
                }).forEach(Runnable::run);
                // After the commit the index receives the unlinked records and the old NPCs are
                // removed, as in changeActivity.
                for (SoulRecord alma : reserved.values()) {
                    souls.put(alma.id(), alma.entity(null));
                    detach(alma);
                    nextFunction.remove(alma.id());
                }
                for (var activity : planned) {
                    // One event per plan: reserved souls get activity.reserved; the rest get
                    // activity.unavailable when the siege was dangerous and activity.cancelled
                    // otherwise.
                    post(activity.soul(), activity.commander(), unavailable.contains(activity.soul())
                            ? dangerous ? "activity.unavailable" : "activity.cancelled"
                            : "activity.reserved", siege.id().toString());
                }
                // Avisa o comandante de cada alma que ficou fora de um cerco perigoso.
                if (dangerous) {
                    for (var activity : planned) {
                        if (!unavailable.contains(activity.soul())) continue;
                        ServerPlayer comandante = core.server().m_6846_().m_11259_(activity.commander());
                        if (comandante == null) continue;
                        comandante.m_213846_(Component.m_237110_(
                                "screen.championscore.siege.soul_unavailable", activity.soul().toString()));
                    }
                }
            } catch (SQLException failure) {
                // On failure no in-memory state has changed and the activities stay PLANNED, so
                // the next pass tries again.
                Diagnostics.transition("SOUL", "plan_reservation_pending");
            }
        }
    }

    private boolean dangerousSiege(UUID id) {
        // An unknown siege is not dangerous. A breach only counts while the core is BREACHED by
        // this very siege and its breach window is still open; SoulActivityService.dangerous
        // combines that with the siege state.
        SiegeDetails details = core.sieges().details(id);
        if (details == null) return false;
        SiegeSnapshot siege = details.snapshot();
        BaseCoreService.BaseCore state = core.cores().find(siege.coreId());
        boolean breached = state != null && state.state == CoreState.BREACHED
                && id.equals(state.breachSourceSiege)
                && core.logicalTick() < state.breachUntilTick;
        return SoulActivityService.dangerous(siege.state(), breached);
    }

    public ResultCode sendOffensive(ServerPlayer player, UUID base, UUID alma, UUID siegeId) {
        core.requireServerThread();
        ResultCode access = access(player, base);
        if (access != ResultCode.SUCCESS) return access;
        SoulRecord record = souls.get(alma);
        BaseCoreSnapshot baseSnapshot = core.cores().snapshot(base);
        var details = core.sieges().details(siegeId);
        if (record == null || !base.equals(record.coreId()) || baseSnapshot == null || details == null) {
            return ResultCode.NOT_FOUND;
        }
        // Direct reservation: the siege must be dangerous, the player must be on the attacker
        // roster, this base's clan must be the attacker clan, and the base must be operational.
        if (!dangerousSiege(siegeId)
                || !details.attackerRoster().contains(player.m_20148_())
                || !baseSnapshot.clanId().equals(details.snapshot().attackerClan())
                || !core.cores().isOperational(base)) return ResultCode.DENIED;
        SoulActivityService.Activity existing = activities.find(alma);
        // An existing activity for the same siege and commander makes the call a repeat that
        // returns SUCCESS; any other activity is a CONFLICT.
        if (existing != null) return existing.team().equals(siegeId)
                && existing.commander().equals(player.m_20148_()) ? ResultCode.SUCCESS : ResultCode.CONFLICT;
        if (editor.lockedByOther(player.m_20148_(), alma) || progression.pending(alma)
                || evolutionOrders.containsKey(alma)) return ResultCode.CONFLICT;
        if (transfers.pendingSoul(alma, core.logicalTick())) return ResultCode.CONFLICT;
        // A team holds at most 16 activities.
        if (activities.team(siegeId).size() >= 16) return ResultCode.LIMIT_REACHED;
        // Sent souls skip planning and go straight to RESERVED.
        var activity = new SoulActivityService.Activity(1, alma,
                SoulActivityService.Kind.OFFENSIVE_SIEGE, siegeId, base, player.m_20148_(),
                SoulActivityService.Phase.RESERVED, 0, 0, 0);
        return changeActivity(record, activity, false);
    }

    public ResultCode summonOffensive(ServerPlayer player, UUID alma, UUID siegeId) {
        core.requireServerThread();
        if (recovery || evolving) return ResultCode.RECOVERY_REQUIRED;
        // Besides the config switch, the summoner must pass the m_6084_ check and fail the m_5833_
        // check.
        if (!core.config().enabled || player == null || !player.m_6084_() || player.m_5833_()) {
            return ResultCode.DENIED;
        }
        var activity = activities.find(alma);
        SoulRecord record = souls.get(alma);
        var details = core.sieges().details(siegeId);
        if (activity == null || record == null || details == null) return ResultCode.NOT_FOUND;
        if (!activity.team().equals(siegeId) || !activity.commander().equals(player.m_20148_())
                || !details.attackerRoster().contains(player.m_20148_()) || !dangerousSiege(siegeId)) {
            return ResultCode.DENIED;
        }
        // A soul still in PLANNED cannot be summoned; reconcileOffensivePlans must reserve it
        // first.
        if (activity.phase() == SoulActivityService.Phase.PLANNED) return ResultCode.CONFLICT;
        BaseCoreSnapshot base = core.cores().snapshot(details.snapshot().coreId());
        // The player must be in the attacked core's dimension, compared as the dimension location
        // string, and within its radius by squared distance. Example: radius 32 allows a squared
        // distance up to 1024.
        if (base == null || !base.dimension().equals(
                player.m_9236_().m_46472_().m_135782_().toString())
                || player.m_20238_(base.position().m_252807_())
                > (double) base.radius() * base.radius()) return ResultCode.DENIED;
        if (lifecycle.waiting(alma, core.logicalTick())) return ResultCode.CONFLICT;
        // Summoning an already deployed soul is SUCCESS; otherwise the deployment point is the
        // player's current coordinates.
        if (activity.phase() == SoulActivityService.Phase.DEPLOYED) return ResultCode.SUCCESS;
        return changeActivity(record, activity.deployed(player.m_20185_(), player.m_20186_(),
                player.m_20189_()), false);
    }

    private ResultCode changeActivity(SoulRecord record, SoulActivityService.Activity activity, boolean returning) {
        // Every activity change clears the entity link. A return to a core that no longer exists,
        // or whose clan no longer counts the owner as a member, releases the soul to its owner
        // instead.
        SoulRecord updated = record.entity(null);
        if (returning && (core.cores().snapshot(record.coreId()) == null
                || !core.clans().isMember(core.cores().snapshot(record.coreId()).clanId(), record.owner()))) {
            updated = record.release(record.owner());
        }
        SoulRecord toPersist = updated;
        try {
            // The record and the activity stage or return commit together; then the index is
            // updated, the staged runnables publish, the old NPC is removed and its function timer
            // is cleared.
            Runnable publish = store.transaction(tx -> {
                tx.save("soul", record.id().toString(), JSON.toJsonTree(toPersist));
                return returning ? activities.stageReturn(tx, record.id()) : activities.stage(tx, activity);
            });
            souls.put(record.id(), toPersist);
            publish.run();
            detach(record);
            nextFunction.remove(record.id());
            // The event name is activity.returned on a return, else activity. plus the lowercased
            // phase, such as activity.reserved or activity.deployed.
            post(record.id(), activity.commander(), returning ? "activity.returned" : "activity." + activity.phase()
                    .name().toLowerCase(Locale.ROOT), activity.team().toString());
            return ResultCode.SUCCESS;
        } catch (SQLException failure) {
            return ResultCode.PERSISTENCE_FAILURE;
        }
    }

    private void tickOffensive(SoulRecord souls, SoulActivityService.Activity activity) {
        // Whenever the siege stops being dangerous the soul is returned, whatever its phase.
        if (!dangerousSiege(activity.team())) {
            // O cerco deixou de ser perigoso: a alma volta para a base.
            changeActivity(souls, activity, true);
            return;
        }
        // Only deployed souls act, and only with a backend and outside a respawn wait.
        if (activity.phase() != SoulActivityService.Phase.DEPLOYED || backend == null
                || lifecycle.waiting(souls.id(), core.logicalTick())) return;
        var details = core.sieges().details(activity.team());
        BaseCoreSnapshot base = core.cores().snapshot(details.snapshot().coreId());
        SoulDefinition definition = catalog.get(souls.definition());
        if (base == null || definition == null) return;
        BaseCoreSnapshot origin = core.cores().snapshot(activity.origin());
        // The launching core's level caps the NPC level and its attributes; if the origin core is
        // gone, level 1 is used.
        int launchLevel = origin == null ? 1 : origin.level();
        ServerLevel level = core.server().m_129880_(ResourceKey.m_135785_(
                Registries.f_256858_, new ResourceLocation(base.dimension())));
        Vec3 point = new Vec3(activity.x(), activity.y(), activity.z());
        if (level == null || !level.m_46805_(BlockPos.m_274446_(point))) return;
        Mob npc = entity(souls);
        // A link to an NPC that cannot be found means the soul waits; nothing respawns until the
        // link is cleared.
        if (souls.entityId() != null && npc == null) return;
        if (npc == null) {
            // A new NPC is created at the deployment point with level min(soul level, launch
            // level). Example: a level 7 soul from a level 4 core spawns at level 4.
            npc = backend.create(level, souls.id(), definition.npcProfile(), definition.name(),
                    Math.min(souls.level(), launchLevel), point);
            if (npc == null) return;
            // An NPC failing the m_45786_ check or the m_61935_ check on its bounds is dropped
            // before anything is committed.
            if (!level.m_45786_(npc) || !level.m_6857_().m_61935_(npc.m_20191_())) {
                npc.m_146870_();
                return;
            }
            npc.getPersistentData().m_128362_("ChampionsSoul", souls.id());
            npc.m_21530_();
            backend.configure(npc);
            SoulRecord linked = souls.entity(npc.m_20148_());
            // The link is committed before m_7967_ adds the NPC to the level; if that commit
            // fails, m_146870_ is called on the NPC and nothing is linked.
            if (commit(linked, null, "offensive_spawn") != ResultCode.SUCCESS) {
                npc.m_146870_();
                return;
            }
            if (!level.m_7967_(npc)) {
                // A inserção falhou: desfaz o vínculo para tentar de novo no próximo passe.
                commit(linked.entity(null), null, "offensive_spawn_retry");
                return;
            }
            souls = linked;
        }
        if (!npc.m_6084_()) return;
        backend.configure(npc);
        applyEffectiveAttributes(npc, souls, definition, launchLevel);
        npc.m_21557_(false);
        tickCare(souls, npc);
        SoulProgression progression = this.progression.snapshot(souls);
        LivingEntity target = null;
        // Only the COMBAT role picks targets. It takes the nearest defender on the siege roster
        // inside the attacked core's radius, skipping players that fail the m_6084_ check or pass
        // the m_7500_ or m_5833_ checks. A closer NPC of a soul defending that core replaces it.
        if (progression.role() == SoulProgression.Role.COMBAT) {
            // Alvos: defensores do elenco do cerco dentro do raio da base atacada.
            for (ServerPlayer other : level.m_6907_()) {
                if (details.defenderRoster().contains(other.m_20148_()) && other.m_6084_()
                        && !other.m_7500_() && !other.m_5833_()
                        && other.m_20238_(base.position().m_252807_())
                        <= (double) base.radius() * base.radius()
                        && (target == null || npc.m_20280_(other) < npc.m_20280_(target))) {
                    target = other;
                }
            }
            // Também as almas que defendem a base atacada.
            for (SoulRecord enemy : this.souls.equipadas()) {
                if (base.id().equals(enemy.coreId()) && !away(enemy.id())) {
                    Mob enemyNpc = entity(enemy);
                    if (enemyNpc != null && enemyNpc.m_6084_()
                            && enemyNpc.m_9236_() == level && (target == null
                            || npc.m_20280_(enemyNpc) < npc.m_20280_(target))) target = enemyNpc;
                }
            }
        }
        // The chosen target's id is mirrored in ChampionsSoulTarget persistent data and removed
        // when there is no target.
        if (target == null) npc.getPersistentData().m_128473_("ChampionsSoulTarget");
        else npc.getPersistentData().m_128362_("ChampionsSoulTarget", target.m_20148_());
        npc.m_6710_(target);
        // With no target the NPC walks back once it is more than 4 blocks from its deployment
        // point (16 squared).
        if (target == null && npc.m_20238_(point) > 16.0) {
            npc.m_21573_().m_26519_(point.f_82479_, point.f_82480_, point.f_82481_, 1.0);
        }
        long now = core.logicalTick();
        // The heal skill fires once per definition interval and heals attacker-roster players
        // within 12 blocks (144 squared). The amount is max(2, healAmount) times role efficiency:
        // healAmount 5 with efficiency 0.5 heals 2.5.
        if (SoulSkillService.active(progression, launchLevel, core.config())
                .contains("championscore:heal")
                && now >= nextFunction.getOrDefault(souls.id(), 0L)) {
            nextFunction.put(souls.id(), now + definition.intervalTicks());
            for (ServerPlayer attacker : level.m_6907_()) {
                if (details.attackerRoster().contains(attacker.m_20148_()) && attacker.m_6084_()
                        && attacker.m_20280_(npc) <= 144.0D) {
                    attacker.m_5634_((float) (Math.max(2.0D, definition.healAmount())
                            * SoulRoleService.efficiency(definition, progression.role())));
                }
            }
        }
    }

    private void applyEffectiveAttributes(Mob npc, SoulRecord souls,
                                          SoulDefinition definition, int baseLevel) {
        // Builds the JSON handed to the backend. It holds effective attribute values under the cap
        // for the given base level, the profile and name, the level capped by that base level and
        // the role efficiency. It also holds the active techniques, plus guardian stats when that
        // table is enabled and loaded.
        JsonObject payload = new JsonObject();
        JsonObject attributes = new JsonObject();
        SoulProgression progression = this.progression.snapshot(souls);
        for (SoulProgression.Attribute attribute : SoulProgression.Attribute.values()) {
            attributes.addProperty(attribute.name(), progression.effective(
                    attribute, core.config().soulAttributeCap(baseLevel)));
        }
        payload.add("attributes", attributes);
        payload.addProperty("profile", definition.npcProfile());
        payload.addProperty("name", definition.name());
        payload.addProperty("level", Math.min(souls.level(), baseLevel));
        payload.addProperty("combatEfficiency", SoulRoleService.efficiency(
                definition, progression.role()));
        if (core.config().soulGuardiaoTabela && tabelaGuardiao != null) {
            // Status base do guardião por nível da base e raridade.
            payload.add("guarda", tabelaGuardiao.base(baseLevel, definition.rarity()).json());
        }
        payload.add("techniques", JSON.toJsonTree(SoulSkillService.active(
                progression, baseLevel, core.config())));
        backend.applySoulAttributes(npc, payload.toString());
    }

    public SoulEditorService editor() {
        return editor;
    }

    public SoulProgression progression(UUID id) {
        core.requireServerThread();
        SoulRecord record = souls.get(id);
        return record == null ? null : progression.snapshot(record);
    }

    public ResultCode purchaseAttribute(ServerPlayer player, UUID base, UUID alma,
                                        String attribute, int desiredValue,
                                        String operation) {
        // Single-increment form of the purchase below.
        return purchaseAttribute(player, base, alma, attribute, desiredValue, operation, 1);
    }

    public ResultCode purchaseAttribute(ServerPlayer player, UUID base, UUID alma,
                                        String attribute, int desiredValue,
                                        String operation, int increments) {
        core.requireServerThread();
        ResultCode access = access(player, base);
        if (access != ResultCode.SUCCESS) return access;
        if (backend == null) return ResultCode.PROVIDER_UNAVAILABLE;
        SoulRecord record = souls.get(alma);
        if (record == null || !base.equals(record.coreId())) return ResultCode.NOT_FOUND;
        if (editor.lockedByOther(player.m_20148_(), alma)) return ResultCode.CONFLICT;
        SoulProgression.Attribute parsed;
        try {
            parsed = SoulProgression.Attribute.valueOf(attribute);
        } catch (RuntimeException invalid) {
            return ResultCode.INVALID;
        }
        // Target values run from 0 to 999999; anything else is rejected before pricing.
        if (desiredValue < 0 || desiredValue >= 1000000) {
            return ResultCode.INVALID;
        }
        long cost;
        try {
            // The price comes from the configured base cost and step for the target value and the
            // increment count; invalid arguments or arithmetic overflow give INVALID.
            cost = SoulAttributeBatch.cost(core.config().soulAttributeBaseTpCost,
                    core.config().soulAttributeTpCostStep, desiredValue, increments);
        } catch (IllegalArgumentException | ArithmeticException invalid) {
            return ResultCode.INVALID;
        }
        SoulProgression before = progression.snapshot(record);
        // The cap follows the base's current level, and the charge goes through the backend's
        // training-point charger.
        ResultCode result = progression.purchase(record, player.m_20148_(), parsed, desiredValue,
                core.config().soulAttributeCap(core.cores().snapshot(base).level()), cost,
                operation, backend::chargeTrainingPoints, increments);
        // The event is posted only when the snapshot actually changed, so a replay of the same
        // operation posts nothing.
        if (result == ResultCode.SUCCESS && !before.equals(progression.snapshot(record))) {
            post(alma, player.m_20148_(), "attribute.purchase", operation);
        }
        return result;
    }

    public ResultCode setMultiplier(UUID actor, String attribute, double multiplier) {
        core.requireServerThread();
        if (recovery || evolving) return ResultCode.RECOVERY_REQUIRED;
        // The actor parameter is looked up as a soul id.
        SoulRecord record = souls.get(actor);
        if (record == null) return ResultCode.NOT_FOUND;
        try {
            SoulProgression before = progression.snapshot(record);
            // An unknown attribute name from valueOf, or a multiplier that multiplier() rejects,
            // both surface as INVALID.
            ResultCode result = progression.save(record, before.multiplier(
                    SoulProgression.Attribute.valueOf(attribute), multiplier), "multiplier");
            if (result == ResultCode.SUCCESS
                    && !before.equals(progression.snapshot(record))) post(actor, null, "multiplier", "");
            return result;
        } catch (IllegalArgumentException invalid) {
            return ResultCode.INVALID;
        }
    }

    public ResultCode role(ServerPlayer player, UUID base, UUID alma, String role) {
        core.requireServerThread();
        ResultCode access = access(player, base);
        if (access != ResultCode.SUCCESS) return access;
        SoulRecord record = souls.get(alma);
        if (record == null || !base.equals(record.coreId())) return ResultCode.NOT_FOUND;
        if (editor.lockedByOther(player.m_20148_(), alma)) return ResultCode.CONFLICT;
        try {
            SoulProgression before = progression.snapshot(record);
            // Role names are parsed with valueOf, so an unknown name becomes INVALID.
            ResultCode result = progression.save(record,
                    before.role(SoulProgression.Role.valueOf(role)), "role");
            if (result == ResultCode.SUCCESS
                    && !before.equals(progression.snapshot(record))) post(alma, player.m_20148_(), "role", "");
            return result;
        } catch (IllegalArgumentException invalid) {
            return ResultCode.INVALID;
        }
    }

    public ItemStack learningItem(String technique, String definition) {
        core.requireServerThread();
        // While recovering or during an evolution charge, an empty stack is returned instead of a
        // learning item.
        if (recovery || evolving) return ItemStack.f_41583_;
        return skills.create(technique, definition);
    }

    public ResultCode improve(ServerPlayer player, UUID base, UUID alma) {
        core.requireServerThread();
        ResultCode access = access(player, base);
        if (access != ResultCode.SUCCESS) return access;
        SoulRecord record = souls.get(alma);
        if (record == null || !base.equals(record.coreId())) return ResultCode.NOT_FOUND;
        // Only records which soul this player is viewing; projection() builds the care panel from
        // it.
        improvementViews.put(player.m_20148_(), alma);
        return ResultCode.SUCCESS;
    }

    public ResultCode learn(ServerPlayer player, UUID base, UUID alma, String item) {
        core.requireServerThread();
        ResultCode access = access(player, base);
        if (access != ResultCode.SUCCESS) return access;
        SoulRecord record = souls.get(alma);
        if (record == null || !base.equals(record.coreId())) return ResultCode.NOT_FOUND;
        if (editor.lockedByOther(player.m_20148_(), alma)) return ResultCode.CONFLICT;
        // skills.learn handles the item itself, and the event carries the item string.
        ResultCode result = skills.learn(player, record, item);
        if (result == ResultCode.SUCCESS) post(alma, player.m_20148_(), "technique.learn", item);
        return result;
    }

    public ResultCode equipTechnique(ServerPlayer player, UUID base, UUID alma,
                                     int slot, String technique) {
        core.requireServerThread();
        ResultCode access = access(player, base);
        if (access != ResultCode.SUCCESS) return access;
        SoulRecord record = souls.get(alma);
        if (record == null || !base.equals(record.coreId())) return ResultCode.NOT_FOUND;
        if (editor.lockedByOther(player.m_20148_(), alma)) return ResultCode.CONFLICT;
        SoulProgression before = progression.snapshot(record);
        // The technique slot count and tier follow the base's current level.
        ResultCode result = skills.equip(record, slot, technique,
                core.cores().snapshot(base).level(), core.config());
        if (result == ResultCode.SUCCESS
                && !before.equals(progression.snapshot(record))) post(alma, player.m_20148_(), "technique.equip", "");
        return result;
    }

    public SoulLifecycleService.Life life(UUID soul) {
        core.requireServerThread();
        return lifecycle.snapshot(soul);
    }

    public ResultCode grantLives(UUID soul, int amount, String operation) {
        core.requireServerThread();
        if (recovery || evolving) return ResultCode.RECOVERY_REQUIRED;
        SoulLifecycleService.Life before = lifecycle.snapshot(soul);
        // souls.get may return null here, and the lifecycle service receives it as is; an event is
        // posted only when the life snapshot changed.
        ResultCode result = lifecycle.grant(souls.get(soul), amount, operation);
        if (result == ResultCode.SUCCESS && !before.equals(lifecycle.snapshot(soul))) {
            post(soul, null, "lives.grant", operation);
        }
        return result;
    }

    public ResultCode setRespawnTicks(UUID soul, long ticks) {
        core.requireServerThread();
        if (recovery || evolving) return ResultCode.RECOVERY_REQUIRED;
        SoulLifecycleService.Life before = lifecycle.snapshot(soul);
        ResultCode result = lifecycle.respawnDelay(souls.get(soul), ticks);
        if (result == ResultCode.SUCCESS && !before.equals(lifecycle.snapshot(soul))) {
            post(soul, null, "respawn.delay", "");
        }
        return result;
    }

    SoulDefinition definition(String id) {
        return catalog.get(id);
    }

    Mob entity(SoulRecord souls) {
        // Searches every level for the linked entity and accepts only a Mob; returns null when the
        // soul is unlinked or the entity is not loaded.
        if (souls == null || souls.entityId() == null) return null;
        for (ServerLevel level : core.server().m_129785_()) {
            if (level.m_8791_(souls.entityId()) instanceof Mob npc) return npc;
        }
        return null;
    }

    public void load() throws SQLException {
        // Placement load failures propagate. A failure in any later sub-service only sets
        // recovery, so the remaining data still loads for diagnosis.
        placements.load();
        try {
            transfers.load();
        } catch (RuntimeException | SQLException ambiguous) {
            recovery = true;
        }
        try {
            activities.load();
        } catch (RuntimeException | SQLException ambiguous) {
            recovery = true;
        }
        try {
            lifecycle.load();
        } catch (RuntimeException | SQLException ambiguous) {
            recovery = true;
        }
        try {
            progression.load();
        } catch (RuntimeException | SQLException ambiguous) {
            recovery = true;
        }
        try {
            care.load();
        } catch (RuntimeException | SQLException ambiguous) {
            recovery = true;
        }
        try {
            skills.load();
        } catch (RuntimeException | SQLException ambiguous) {
            recovery = true;
        }
        for (var stored : store.load("dragon_soul_receipt")) {
            try {
                WishSoul receipt = JSON.fromJson(stored.payload(), WishSoul.class);
                // A receipt missing its owner or soul counts as corrupt and sets recovery.
                if (receipt == null || receipt.owner() == null || receipt.soul() == null) {
                    throw new IllegalArgumentException("invalid_receipt");
                }
                wishSouls.put(UUID.fromString(stored.id()), receipt);
            } catch (RuntimeException corrupt) {
                recovery = true;
            }
        }
        // Documents that the store itself could not read also force recovery.
        if (!store.invalidDocuments("dragon_soul_receipt").isEmpty()) recovery = true;
        for (var stored : store.load("soul_catalog")) {
            try {
                SoulDefinition definition = JSON.fromJson(stored.payload(), SoulDefinition.class);
                catalog.put(definition.id(), definition);
            } catch (RuntimeException corrupt) {
                recovery = true;
            }
        }
        for (var stored : store.load("soul")) {
            try {
                SoulRecord record = JSON.fromJson(stored.payload(), SoulRecord.class);
                // The document key must equal the record's own id.
                if (!stored.id().equals(record.id().toString())) {
                    throw new IllegalArgumentException("soul_identity_mismatch");
                }
                // Duplicate guard: an ASSIGNED soul is rejected when its core and slot, or its
                // entity id, match a soul already indexed as equipped. The first one loaded keeps
                // the slot, and the later one stays out of the index while recovery is set.
                boolean occupiesSameSlot = record.state() == SoulRecord.State.ASSIGNED
                        && souls.equipadas().stream().anyMatch(existing ->
                        (record.coreId().equals(existing.coreId()) && record.slot() == existing.slot())
                                || record.entityId() != null && record.entityId().equals(existing.entityId()));
                if (occupiesSameSlot) throw new IllegalArgumentException("soul_duplicate_assignment");
                souls.put(record.id(), record);
            } catch (RuntimeException corrupt) {
                recovery = true;
            }
        }
        recovery |= !store.invalidDocuments("soul").isEmpty()
                || !store.invalidDocuments("soul_catalog").isEmpty();
        // Souls without care or progression documents get defaults in separate transactions;
        // progression here uses only the function, without catalog multipliers.
        for (SoulRecord record : souls.values()) {
            if (!care.initialized(record.id())) {
                try {
                    store.transaction(tx -> care.stage(tx, record.id(), SoulCare.defaults())).run();
                } catch (SQLException failure) {
                    recovery = true;
                }
            }
        }
        for (SoulRecord record : souls.values()) {
            if (!progression.initialized(record.id())) {
                try {
                    store.transaction(tx -> progression.stage(tx, record.id(),
                            SoulProgression.initial(record.function()))).run();
                } catch (SQLException failure) {
                    recovery = true;
                }
            }
        }
        for (var stored : store.load("soul_evolution")) {
            try {
                EvolutionOrder order = JSON.fromJson(stored.payload(), EvolutionOrder.class);
                // An order needs a soul, an actor and a resource, a cost of at least zero and a
                // level of at least 1.
                if (order.soul() == null || order.actor() == null || order.resource() == null
                        || order.cost() < 0 || order.level() < 1) {
                    throw new IllegalArgumentException();
                }
                evolutionOrders.put(order.soul(), order);
            } catch (RuntimeException corrupt) {
                recovery = true;
            }
        }
        recovery |= !store.invalidDocuments("soul_evolution").isEmpty();
        Path raiz = core.server().m_6237_().toPath();
        // Balance config is read from config/championscore under the server directory, its
        // warnings go to Diagnostics, and its rules are pushed to GuardiaoServico before the vault
        // loads.
        for (String aviso : AlmaBalancoArquivo.carregar(
                raiz.resolve("config").resolve("championscore"))) {
            Diagnostics.transition("SOUL", aviso);
        }
        GuardiaoServico.aplicar(AlmaRegras.balanco());
        almas.carregar();
        // Migration into the vault runs only when loading finished without recovery.
        if (!recovery) almas.migrar();
        expedicoes.carregar();
        guardioes.carregar();
        List<String> divergencias = new ArrayList<>();
        // The guardian table falls back to the default table, and mismatches collected in
        // divergencias are reported.
        tabelaGuardiao = GuardiaoTabela.carregarArquivo(raiz, divergencias, GuardiaoTabela.padrao());
        for (String aviso : divergencias) Diagnostics.transition("SOUL", aviso);
    }

    /** Recarrega os arquivos de configuração das Almas e devolve os avisos. */
    public List<String> recarregarConfigAlmas() {
        // Reloads the balance, guardian and expedition tables and runs
        // CoreConfiguration.reloadAlmas, passing the current tables as fallbacks; all warnings
        // come back in one list.
        Path raiz = core.server().m_6237_().toPath();
        List<String> relatorio = new ArrayList<>();
        relatorio.addAll(AlmaBalancoArquivo.carregar(
                raiz.resolve("config").resolve("championscore")));
        GuardiaoServico.aplicar(AlmaRegras.balanco());
        tabelaGuardiao = GuardiaoTabela.carregarArquivo(raiz, relatorio, tabelaGuardiao);
        expedicoes.trocarTabela(ExpedicaoTabelaArquivo.carregar(raiz, relatorio,
                expedicoes.tabelaAtual()));
        relatorio.addAll(CoreConfiguration.reloadAlmas(core.server(), core.config()));
        return relatorio;
    }

    public void registerBackend(SoulNpcBackend depended) {
        core.requireServerThread();
        // A null backend throws. Registration wires the hover capability into placements and
        // immediately reconciles soul entities that are already loaded.
        backend = Objects.requireNonNull(depended);
        placements.hoverCapability(backend::canHover);
        reconcileLoaded();
    }

    public void reconcileLoaded() {
        core.requireServerThread();
        // Entities are collected first and joined() runs afterwards, so its effects happen outside
        // the iteration over each level's m_8583_ results.
        List<Entity> loaded = new ArrayList<>();
        for (ServerLevel level : core.server().m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (entity.getPersistentData().m_128403_("ChampionsSoul")) loaded.add(entity);
            }
        }
        loaded.forEach(this::joined);
    }

    /**
     * Requests a durable replacement only after the old entity is unavailable. This never
     * releases ownership and has no implicit retry.
     */
    public ResultCode recoverMissingNpc(UUID soul) {
        core.requireServerThread();
        if (recovery) return ResultCode.RECOVERY_REQUIRED;
        if (evolving) return ResultCode.CONFLICT;
        SoulRecord record = souls.get(soul);
        if (record == null || record.state() != SoulRecord.State.ASSIGNED) return ResultCode.NOT_FOUND;
        // An unlinked soul needs nothing. If the linked entity exists in any level the call is a
        // CONFLICT; otherwise the link is cleared so the next pass spawns a new NPC.
        if (record.entityId() == null) return ResultCode.SUCCESS;
        for (ServerLevel level : core.server().m_129785_()) {
            if (level.m_8791_(record.entityId()) != null) return ResultCode.CONFLICT;
        }
        return commit(record.entity(null), null, "recover_missing_npc");
    }

    public ResultCode register(SoulDefinition input) {
        core.requireServerThread();
        if (input == null) return ResultCode.INVALID;
        if (recovery) return ResultCode.RECOVERY_REQUIRED;
        if (evolving) return ResultCode.CONFLICT;
        // At most 128 distinct definitions: replacing an existing id is allowed at the limit,
        // adding a new one is not.
        if (!catalog.containsKey(input.id()) && catalog.size() >= 128) {
            return ResultCode.LIMIT_REACHED;
        }
        try {
            // Computing the efficiency of every role validates the definition; any runtime failure
            // means INVALID.
            for (SoulProgression.Role role : SoulProgression.Role.values()) {
                SoulRoleService.efficiency(input, role);
            }
        } catch (RuntimeException invalid) {
            return ResultCode.INVALID;
        }
        // Um ícone vazio não apaga o ícone já configurado.
        SoulDefinition existing = catalog.get(input.id());
        if (existing != null && input.iconItem().isBlank() && !existing.iconItem().isBlank()) {
            input = input.withIcon(existing.iconItem());
        }
        try {
            // The store write comes first; the catalog changes only after it succeeds.
            store.save("soul_catalog", input.id(), JSON.toJsonTree(input));
            catalog.put(input.id(), input);
            return ResultCode.SUCCESS;
        } catch (SQLException failure) {
            return ResultCode.PERSISTENCE_FAILURE;
        }
    }

    public List<SoulDefinition> catalog() {
        core.requireServerThread();
        return List.copyOf(catalog.values());
    }

    /** Changes the icon item of a catalog definition. */
    public ResultCode setIconItem(String definitionId, String iconItem) {
        core.requireServerThread();
        SoulDefinition existing = catalog.get(definitionId);
        if (existing == null) return ResultCode.NOT_FOUND;
        try {
            // Reuses register(), so the recovery, evolving and validation rules apply; withIcon
            // may reject the value, which gives INVALID.
            return register(existing.withIcon(iconItem));
        } catch (IllegalArgumentException invalid) {
            return ResultCode.INVALID;
        }
    }

    public SoulRecord find(UUID soul) {
        core.requireServerThread();
        return souls.get(soul);
    }

    /** Cria uma alma em forma de item para o dono; devolve o id ou null. */
    public UUID create(UUID owner, String definition) {
        core.requireServerThread();
        // Returns null during recovery, for a null owner or an unknown definition, or once 100000
        // souls exist.
        if (recovery || owner == null || !catalog.containsKey(definition)
                || souls.size() >= 100000) return null;
        // A new soul starts as an ITEM with no core, slot -1 and level 1, and takes the
        // alphabetically first function of its definition; a definition without functions makes
        // orElseThrow throw.
        SoulRecord record = new SoulRecord(UUID.randomUUID(), definition, owner, UUID.randomUUID(),
                SoulRecord.State.ITEM, null, -1, 1, catalog.get(definition).functions()
                .stream().sorted().findFirst().orElseThrow(), null, owner);
        // commit with create also stages progression, care and, when the vault is available, the
        // vault entry.
        return commit(record, owner, "create") == ResultCode.SUCCESS ? record.id() : null;
    }

    public boolean canGrantRandomWish() {
        core.requireServerThread();
        return !recovery && !evolving && !catalog.isEmpty()
                && souls.size() < 100000;
    }

    /** Entrega durável pela Esfera do Dragão; o mesmo recibo nunca cria duas almas. */
    public ChampionsDragonApi.Delivery grantRandomWish(UUID receipt, UUID owner) {
        // Uses floor 1 for the draw.
        return grantRandomWish(receipt, owner, 1);
    }

    public ChampionsDragonApi.Delivery grantRandomWish(UUID receipt, UUID owner, int floor) {
        core.requireServerThread();
        // Receipts are checked first: a known receipt for the same owner is APPLIED, for another
        // owner UNCERTAIN, and nothing new is created either way.
        WishSoul existing = wishSouls.get(receipt);
        if (existing != null) return existing.owner().equals(owner)
                ? ChampionsDragonApi.Delivery.APPLIED : ChampionsDragonApi.Delivery.UNCERTAIN;
        if (!canGrantRandomWish()) return ChampionsDragonApi.Delivery.RETRY;
        // The draw uses a uniform value in [0, 1), the configured wish weights and the floor; when
        // no definition is drawn the answer is RETRY.
        double sorte = ThreadLocalRandom.current().nextDouble();
        SoulDefinition escolhida = AlmaRazao.sortearDesde(catalog.values(),
                core.config().almaDesejoPesos, floor, sorte);
        if (escolhida == null) return ChampionsDragonApi.Delivery.RETRY;
        SoulRecord record = new SoulRecord(UUID.randomUUID(), escolhida.id(), owner,
                UUID.randomUUID(), SoulRecord.State.ITEM, null, -1, 1,
                escolhida.functions().stream().sorted().findFirst().orElseThrow(), null, owner);
        // The receipt document is saved in the same transaction as the soul; a failed commit
        // reports UNCERTAIN.
        return commit(record, owner, "create", receipt) == ResultCode.SUCCESS
                ? ChampionsDragonApi.Delivery.APPLIED : ChampionsDragonApi.Delivery.UNCERTAIN;
    }

    /** Com o cofre, absorve as almas do jogador; sem ele, atualiza até 32 itens de alma. */
    public void migrateVisualItems(ServerPlayer player) {
        core.requireServerThread();
        if (player == null) return;
        // With the vault available, the player's souls are absorbed, and the player is told how
        // many with a singular or plural message key.
        if (almas.disponivel()) {
            int absorvidas = almas.aoEntrar(player.m_20148_());
            if (absorvidas > 0) player.m_213846_(Component.m_237110_(absorvidas == 1
                    ? "almas.aviso.absorvida" : "almas.aviso.absorvidas", absorvidas));
            return;
        }
        int migradas = 0;
        // Without the vault, at most 32 ITEM souls of this owner are checked; matchingItem swaps
        // generic soul items for their configured icon item.
        for (SoulRecord origem : List.copyOf(souls.doDono(player.m_20148_()))) {
            if (migradas >= 32) break;
            if (origem.state() != SoulRecord.State.ITEM) continue;
            migradas++;
            matchingItem(player, origem);
        }
    }

    private ResultCode commit(SoulRecord record, UUID actor, String action) {
        return commit(record, actor, action, null);
    }

    private ResultCode commit(SoulRecord record, UUID actor, String action, UUID receipt) {
        try {
            // Central write path for record changes. One transaction saves the record and an
            // optional dragon receipt. On create it also stages progression, care and the vault
            // entry from the definition, and on evolve it deletes the evolution order. It ends
            // with an audit row labelled soul.<action> and the record state.
            Runnable publish = store.transaction(tx -> {
                tx.save("soul", record.id().toString(), JSON.toJsonTree(record));
                if (receipt != null) {
                    tx.save("dragon_soul_receipt", receipt.toString(), JSON.toJsonTree(
                            new WishSoul(actor, record.id())));
                }
                Runnable stage = action.equals("create")
                        ? progression.stage(tx, record.id(), SoulProgression.initial(
                        record.function(), catalog.get(record.definition()).baseMultipliers()))
                        : () -> { };
                SoulDefinition.CareDefaults careDefaults = action.equals("create")
                        ? catalog.get(record.definition()).careDefaults()
                        : new SoulDefinition.CareDefaults(0.10D, 10);
                Runnable stageCare = action.equals("create")
                        ? care.stage(tx, record.id(), SoulCare.defaults().regeneration(
                        careDefaults.regenerationPercent(), careDefaults.damageDelaySeconds()))
                        : () -> { };
                if (action.equals("evolve")) tx.delete("soul_evolution", record.id().toString());
                // Na criação, com o cofre ativo, a alma nova entra no cofre no mesmo commit.
                Runnable estrear = action.equals("create") && almas.disponivel()
                        ? almas.estagiarNova(tx, record, receipt == null ? "resgate" : "desejo")
                        : () -> {};
                tx.audit(actor == null ? null : actor.toString(), "soul." + action,
                        record.id().toString(), record.state().name());
                return () -> {
                    stage.run();
                    stageCare.run();
                    estrear.run();
                };
            });
            // After the commit: publish the staged state, drop the evolution order, index the
            // record, remember the receipt, post the event and, on create, run the owner's
            // milestone check.
            publish.run();
            if (action.equals("evolve")) evolutionOrders.remove(record.id());
            souls.put(record.id(), record);
            if (receipt != null) wishSouls.put(receipt, new WishSoul(actor, record.id()));
            post(record.id(), actor, action, "");
            if (action.equals("create")) almas.verificarMarcos(record.owner());
            return ResultCode.SUCCESS;
        } catch (SQLException failure) {
            return ResultCode.PERSISTENCE_FAILURE;
        }
    }

    /** External addons must never make an already committed core/soul action report failure. */
    private void post(UUID soul, UUID actor, String action, String detail) {
        try {
            MinecraftForge.EVENT_BUS.post(new SoulEvent(soul, actor, action, detail));
        } catch (RuntimeException listenerFailure) {
            Diagnostics.transition("SOUL", "event_listener_failed="
                    + listenerFailure.getClass().getSimpleName());
        }
    }

    ResultCode access(ServerPlayer player, UUID base) {
        // The order of checks fixes the code reported: a missing player or base is DENIED, an
        // evolution charge CONFLICT, recovery RECOVERY_REQUIRED, a disabled config or no physical
        // access DENIED, and a missing core.souls permission NO_PERMISSION.
        if (player == null || base == null) return ResultCode.DENIED;
        if (evolving) return ResultCode.CONFLICT;
        if (recovery) return ResultCode.RECOVERY_REQUIRED;
        if (!core.config().enabled) return ResultCode.DENIED;
        if (!CoreUiSessions.physicalAccess(core, player, base)) return ResultCode.DENIED;
        return core.clans().hasPermission(player.m_20148_(), "core.souls")
                ? ResultCode.SUCCESS : ResultCode.NO_PERMISSION;
    }

    ResultCode editorBaseAccess(ServerPlayer player, UUID base) {
        return access(player, base);
    }

    /** O número oficial de vagas equipadas do nível atual da base. */
    public int slots(UUID base) {
        BaseCoreSnapshot snapshot = base == null ? null : core.cores().snapshot(base);
        if (snapshot == null || core.config().soulSlotsByLevel == null) return 0;
        Integer limit = core.config().soulSlotsByLevel.get(snapshot.level());
        // Clamped to 0..16. Example: a configured 20 gives 16, -1 gives 0, and a level with no
        // entry gives 0.
        return limit == null ? 0 : Math.min(16, Math.max(0, limit));
    }

    ResultCode editorAccess(ServerPlayer player, UUID base, UUID alma) {
        ResultCode result = access(player, base);
        if (result != ResultCode.SUCCESS) return result;
        // Any activity, even a plan, blocks editing.
        if (activities.find(alma) != null) return ResultCode.CONFLICT;
        if (backend == null) return ResultCode.PROVIDER_UNAVAILABLE;
        SoulRecord record = souls.get(alma);
        if (record == null || record.state() != SoulRecord.State.ASSIGNED
                || !base.equals(record.coreId())) return ResultCode.NOT_FOUND;
        if (!catalog.containsKey(record.definition())) return ResultCode.NOT_FOUND;
        Mob npc = entity(record);
        // The NPC must be found, pass m_6084_, fail m_213877_ and carry this soul's id in its
        // ChampionsSoul tag; a tag naming another soul is a CONFLICT.
        if (npc == null || !npc.m_6084_() || npc.m_213877_()) return ResultCode.PROVIDER_UNAVAILABLE;
        return npc.getPersistentData().m_128403_("ChampionsSoul")
                && alma.equals(npc.getPersistentData().m_128342_("ChampionsSoul"))
                ? ResultCode.SUCCESS : ResultCode.CONFLICT;
    }

    String editorNpcProblem(UUID alma) {
        // Reasons are checked in order; an NPC that is found and passes m_6084_ is reported as
        // NPC_WRONG_DIMENSION, otherwise as NPC_NOT_ALIVE.
        if (backend == null) return "NPC_BACKEND_MISSING";
        SoulRecord record = souls.get(alma);
        if (record == null) return "NOT_FOUND";
        if (record.entityId() == null) return "NPC_AWAITING_SPAWN";
        Mob npc = entity(record);
        if (npc == null || npc.m_213877_()) return "NPC_UNLOADED_OR_MISSING";
        return npc.m_6084_() ? "NPC_WRONG_DIMENSION" : "NPC_NOT_ALIVE";
    }

    public ResultCode equip(ServerPlayer player, UUID base, UUID alma, int slot) {
        core.requireServerThread();
        ResultCode result = access(player, base);
        if (result != ResultCode.SUCCESS) return result;
        if (backend == null) return ResultCode.PROVIDER_UNAVAILABLE;
        SoulRecord record = souls.get(alma);
        if (record == null || catalog.get(record.definition()) == null) return ResultCode.NOT_FOUND;
        // Only the owner can equip, and only a soul in the ITEM state.
        if (record.state() != SoulRecord.State.ITEM
                || !record.owner().equals(player.m_20148_())) return ResultCode.INVALID_STATE;
        // The slot must be below slots(base) and not taken by another equipped soul at this base.
        if (slot < 0 || slot >= slots(base)) return ResultCode.INVALID;
        if (souls.equipadas().stream().anyMatch(
                other -> base.equals(other.coreId()) && slot == other.slot())) {
            return ResultCode.CONFLICT;
        }
        // Com o cofre ativo a alma sai do cofre, sem consumir item do inventário.
        if (almas.disponivel()) return equipFromPantheon(player, base, record, slot);
        // Without the vault a matching inventory item is required; it is reduced by one only after
        // the commit succeeds, so a failed write keeps the item.
        ItemStack stack = matchingItem(player, record);
        if (stack.m_41619_()) return ResultCode.NOT_FOUND;
        result = commit(record.assign(base, slot, record.function()), player.m_20148_(), "equip");
        if (result == ResultCode.SUCCESS) {
            stack.m_41774_(1);
            player.m_150109_().m_6596_();
        }
        return result;
    }

    /** Equipa uma alma guardada no cofre: absorve antes, se preciso, e a tira do elo. */
    private ResultCode equipFromPantheon(ServerPlayer player, UUID base, SoulRecord record, int slot) {
        if (!almas.absorvida(record.id()) || record.deliveryTo() == null) {
            // When this soul is not yet absorbed or has no delivery target, up to 32 of the
            // player's souls are absorbed first; the record is then read again because absorption
            // may replace it.
            almas.absorver(player.m_20148_(), 32);
        }
        SoulRecord atual = souls.get(record.id());
        // The vault must allow this soul to go to a base, and no attribute purchase may be
        // pending.
        if (!almas.podeIrParaBase(atual) || progression.pending(atual.id())) {
            return ResultCode.INVALID_STATE;
        }
        SoulRecord assigned = atual.assign(base, slot, atual.function());
        try {
            // The assigned record, the vault exit and an audit row commit together; unlike
            // commit(), no progression or care is staged.
            Runnable stage = store.transaction(tx -> {
                tx.save("soul", assigned.id().toString(), JSON.toJsonTree(assigned));
                Runnable limpar = almas.estagiarSaidaDoElo(tx, assigned);
                tx.audit(player.m_20148_().toString(), "soul.equip",
                        assigned.id().toString(), assigned.state().name());
                return limpar;
            });
            stage.run();
            souls.put(assigned.id(), assigned);
            post(assigned.id(), player.m_20148_(), "equip", "");
            return ResultCode.SUCCESS;
        } catch (SQLException failure) {
            return ResultCode.PERSISTENCE_FAILURE;
        }
    }

    public ResultCode release(ServerPlayer player, UUID base, UUID alma) {
        core.requireServerThread();
        ResultCode result = access(player, base);
        if (result != ResultCode.SUCCESS) return result;
        if (editor.lockedByOther(player.m_20148_(), alma)) return ResultCode.CONFLICT;
        SoulRecord record = souls.get(alma);
        if (record == null || !base.equals(record.coreId())) return ResultCode.NOT_FOUND;
        // A pending purchase or any activity blocks release.
        if (progression.pending(record.id())) return ResultCode.CONFLICT;
        if (activities.find(record.id()) != null) return ResultCode.CONFLICT;
        // Com o cofre a alma volta ao dono e é absorvida; sem ele, é entregue ao jogador.
        boolean automatica = almas.disponivel();
        // With the vault, the record goes back to its owner and is absorbed after the commit;
        // without it, delivery goes to the acting player. The old NPC is removed only after a
        // successful commit.
        result = commit(record.release(automatica ? record.owner() : player.m_20148_()),
                player.m_20148_(), "release");
        if (result == ResultCode.SUCCESS) {
            detach(record);
            if (automatica) almas.absorver(record.owner(), 32);
        }
        return result;
    }

    public ResultCode function(ServerPlayer player, UUID base, UUID alma, String function) {
        core.requireServerThread();
        ResultCode result = access(player, base);
        if (result != ResultCode.SUCCESS) return result;
        if (editor.lockedByOther(player.m_20148_(), alma)) return ResultCode.CONFLICT;
        SoulRecord record = souls.get(alma);
        if (record == null || !base.equals(record.coreId())) return ResultCode.NOT_FOUND;
        SoulDefinition definition = catalog.get(record.definition());
        // The new function must be one that the definition lists.
        if (definition == null || !definition.functions().contains(function)) {
            return ResultCode.INVALID;
        }
        return commit(record.function(function), player.m_20148_(), "function");
    }

    public ResultCode evolve(ServerPlayer player, UUID base, UUID alma, int expectedLevel) {
        return evolve(player, base, alma, expectedLevel, null);
    }

    public ResultCode evolve(ServerPlayer player, UUID base, UUID alma, int expectedLevel,
                             String expectedQuote) {
        core.requireServerThread();
        ResultCode result = access(player, base);
        if (result != ResultCode.SUCCESS) return result;
        if (editor.lockedByOther(player.m_20148_(), alma)) return ResultCode.CONFLICT;
        SoulRecord record = souls.get(alma);
        if (record == null || !base.equals(record.coreId())) return ResultCode.NOT_FOUND;
        SoulDefinition definition = catalog.get(record.definition());
        // expectedLevel stops a stale screen from evolving twice; a soul at or above maxLevel is
        // INVALID_STATE.
        if (definition == null || record.level() != expectedLevel
                || record.level() >= definition.maxLevel()) {
            return ResultCode.INVALID_STATE;
        }
        // A definition without an evolution resource cannot be evolved.
        if (definition.evolutionResource().isBlank()) return ResultCode.PROVIDER_UNAVAILABLE;
        EvolutionOrder order = evolutionOrder(record, definition);
        // Once an order exists, only the player who started it may continue it.
        if (evolutionOrders.containsKey(alma) && !order.actor().equals(player.m_20148_())) {
            return ResultCode.NO_PERMISSION;
        }
        // An optional quote must equal quote(order), so the client confirms the exact resource and
        // cost it was shown.
        if (expectedQuote != null && !expectedQuote.equals(quote(order))) return ResultCode.CONFLICT;
        // The order is persisted before charging, so a retry reuses the same price and payer.
        if (!evolutionOrders.containsKey(alma)) {
            order = new EvolutionOrder(alma, record.level(), player.m_20148_(),
                    order.resource(), order.cost());
            try {
                store.save("soul_evolution", alma.toString(), JSON.toJsonTree(order));
                evolutionOrders.put(alma, order);
            } catch (SQLException failure) {
                return ResultCode.PERSISTENCE_FAILURE;
            }
        }
        // The persisted order makes the charge idempotent; the flag blocks other soul operations
        // while the charge is in progress.
        evolving = true;
        ResourceBridge.ResourceTransaction charge;
        // The key soul:<id>:<level> keeps a repeated call for the same level from charging twice;
        // evolving is cleared in finally even if the charge throws.
        try {
            charge = core.resources().chargeIdempotent(order.actor(), order.resource(),
                    order.cost(), "soul.evolve", "soul:" + alma + ":" + record.level());
        } finally {
            evolving = false;
        }
        // Only APPROVED continues; UNAVAILABLE maps to PROVIDER_UNAVAILABLE and anything else to
        // INSUFFICIENT.
        if (charge.decision() != ResourceDecision.APPROVED) {
            return charge.decision() == ResourceDecision.UNAVAILABLE
                    ? ResultCode.PROVIDER_UNAVAILABLE : ResultCode.INSUFFICIENT;
        }
        // Only the exact record priced above may be committed.
        if (souls.get(alma) != record || access(player, base) != ResultCode.SUCCESS
                || editor.lockedByOther(player.m_20148_(), alma)) return ResultCode.CONFLICT;
        // Commits the next level with the entity link cleared, which also deletes the order; the
        // old NPC is removed so a new one spawns at the new level.
        result = commit(record.evolved().entity(null), player.m_20148_(), "evolve");
        if (result == ResultCode.SUCCESS) detach(record);
        return result;
    }

    private EvolutionOrder evolutionOrder(SoulRecord record, SoulDefinition definition) {
        // A stored order is reused only for the same level; otherwise a fresh quote is built from
        // the definition, with the owner as actor.
        EvolutionOrder existing = evolutionOrders.get(record.id());
        return existing != null && existing.level() == record.level() ? existing
                : new EvolutionOrder(record.id(), record.level(), record.owner(),
                definition.evolutionResource(), definition.evolutionCost());
    }

    private static String quote(EvolutionOrder order) {
        try {
            // The quote is the first 16 bytes of SHA-256 over resource:cost, written as 32
            // lowercase hex characters, so any change to the resource or the cost changes it.
            var digest = MessageDigest.getInstance("SHA-256").digest(
                    (order.resource() + ":" + order.cost()).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest, 0, 16);
        } catch (NoSuchAlgorithmException failure) {
            throw new IllegalStateException(failure);
        }
    }

    private ItemStack matchingItem(ServerPlayer player, SoulRecord record) {
        // Returns the first matching stack, or the empty stack when none matches.
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (matches(stack, record)) {
                // A generic soul item is replaced by the configured icon item, keeping the claim.
                if (stack.m_150930_(CoreBlocks.SOUL_ITEM.get())) {
                    ItemStack migrated = item(record);
                    // The stack is replaced only when item() yields a different item; the new
                    // stack keeps the id and the claim.
                    if (!migrated.m_150930_(CoreBlocks.SOUL_ITEM.get())) {
                        player.m_150109_().m_6836_(slot, migrated);
                        player.m_150109_().m_6596_();
                        return migrated;
                    }
                }
                return stack;
            }
        }
        return ItemStack.f_41583_;
    }

    public static boolean matches(ItemStack stack, SoulRecord record) {
        // Needs a tag and recognition by item type or marker, then both SoulId and SoulClaim equal
        // to the record's; a stack holding an old claim no longer counts.
        if (stack.m_41619_() || !stack.m_41782_()) return false;
        var tag = stack.m_41783_();
        boolean recognized = stack.m_150930_(CoreBlocks.SOUL_ITEM.get())
                || tag.m_128471_(SOUL_ITEM_MARKER);
        return recognized && tag.m_128403_("SoulId") && tag.m_128403_("SoulClaim")
                && tag.m_128342_("SoulId").equals(record.id())
                && tag.m_128342_("SoulClaim").equals(record.claim());
    }

    private ItemStack item(SoulRecord record) {
        SoulDefinition definition = catalog.get(record.definition());
        // Starts from the generic soul item and switches to the configured icon when the registry
        // resolves it to an item other than Items.f_41852_.
        Item item = CoreBlocks.SOUL_ITEM.get();
        boolean custom = false;
        if (definition != null && !definition.iconItem().isBlank()) {
            ResourceLocation id = ResourceLocation.m_135820_(definition.iconItem());
            Item configured = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
            if (configured != null && configured != Items.f_41852_) {
                item = configured;
                custom = !item.equals(CoreBlocks.SOUL_ITEM.get());
            }
        }
        ItemStack stack = new ItemStack(item);
        var tag = stack.m_41784_();
        tag.m_128362_("SoulId", record.id());
        tag.m_128362_("SoulClaim", record.claim());
        // Custom stacks get the marker and lose CustomModelData; generic stacks carry the rarity
        // there, or 0 without a definition.
        if (custom) {
            // A non-generic icon item is recognized as a soul through the marker tag.
            tag.m_128379_(SOUL_ITEM_MARKER, true);
            tag.m_128473_("CustomModelData");
        } else {
            tag.m_128405_("CustomModelData", definition == null ? 0 : definition.rarity());
        }
        // The display name is the definition name, or the definition id when it is missing,
        // followed by a middle dot and the level, as in Name · 3.
        stack.m_41714_(Component.m_237113_((definition == null
                ? record.definition() : definition.name()) + " · " + record.level()));
        return stack;
    }

    public JsonObject projection(ServerPlayer player, UUID base) {
        return projection(player, base, 0);
    }

    JsonArray editorSummaries(ServerPlayer player, UUID base) {
        core.requireServerThread();
        // One entry per soul equipped at this base, capped at 16, with its NPC state, editor block
        // reason and placement revision.
        JsonArray summaries = new JsonArray();
        souls.equipadas().stream()
                .filter(soul -> base != null && base.equals(soul.coreId()))
                .limit(16)
                .forEach(soul -> {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("id", soul.id().toString());
                    entry.addProperty("definition", soul.definition());
                    SoulDefinition definition = catalog.get(soul.definition());
                    if (definition != null) entry.addProperty("name", definition.name());
                    entry.addProperty("level", soul.level());
                    entry.addProperty("function", soul.function());
                    entry.addProperty("slot", soul.slot());
                    entry.addProperty("state", soul.state().name());
                    // npcState is AWAITING_SPAWN without a link, UNLOADED_OR_MISSING when linked
                    // but not bound, and ACTIVE when the found NPC carries this soul's id.
                    String npcState = soul.entityId() == null
                            ? "AWAITING_SPAWN" : "UNLOADED_OR_MISSING";
                    Mob npc = entity(soul);
                    boolean bound = npc != null && soul.entityId() != null
                            && npc.getPersistentData().m_128403_("ChampionsSoul")
                            && soul.id().equals(npc.getPersistentData().m_128342_("ChampionsSoul"));
                    if (bound) {
                        npcState = "ACTIVE";
                        entry.addProperty("entityId", npc.m_19879_());
                        entry.addProperty("entityUuid", npc.m_20148_().toString());
                    }
                    entry.addProperty("entityValid", bound);
                    entry.addProperty("npcState", npcState);
                    entry.addProperty("availability", soul.state().name());
                    entry.addProperty("positionBlockReason",
                            editor.available(player, base, soul.id()).name());
                    entry.addProperty("positionBlockDetail",
                            editor.blockDetail(player, base, soul.id()));
                    entry.addProperty("revision", placements.revision(soul.id()));
                    summaries.add(entry);
                });
        return summaries;
    }

    JsonObject editorDetail(ServerPlayer player, UUID base, UUID alma) {
        SoulRecord record = souls.get(alma);
        // Returns null when the soul is unknown or not at this base.
        if (record == null || !Objects.equals(base, record.coreId())) return null;
        JsonObject entry = JSON.toJsonTree(record).getAsJsonObject();
        // The claim and the stored entity id are removed from the client JSON; live entity ids are
        // added back only when the NPC is bound.
        entry.remove("claim");
        entry.remove("entityId");
        SoulDefinition definition = catalog.get(record.definition());
        if (definition != null) {
            entry.addProperty("name", definition.name());
            entry.addProperty("npcProfile", definition.npcProfile());
        }
        Mob npc = entity(record);
        boolean entityValid = npc != null && record.entityId() != null
                && npc.getPersistentData().m_128403_("ChampionsSoul")
                && record.id().equals(npc.getPersistentData().m_128342_("ChampionsSoul"));
        if (entityValid) {
            entry.addProperty("entityId", npc.m_19879_());
            entry.addProperty("entityUuid", npc.m_20148_().toString());
            entry.addProperty("entityValid", true);
        } else {
            entry.addProperty("entityValid", false);
        }
        entry.addProperty("canHover", npc != null && backend != null && backend.canHover(npc));
        entry.addProperty("movementFailure", npc == null
                ? "" : npc.getPersistentData().m_128461_("ChampionsSoulMovementFailure"));
        SoulPlacement placement = placements.find(alma);
        if (placement != null) entry.add("placement", JSON.toJsonTree(placement));
        entry.addProperty("revision", placements.revision(alma));
        entry.addProperty("positionBlockReason", editor.available(player, base, alma).name());
        return entry;
    }

    public JsonObject projection(ServerPlayer player, UUID base, int page) {
        core.requireServerThread();
        JsonObject root = new JsonObject();
        JsonArray candidates = new JsonArray();
        // Offensive candidates are the souls equipped at this base; one is available when it is
        // eligible for a plan and has no activity.
        for (SoulRecord soul : souls.equipadas()) {
            if (!Objects.equals(base, soul.coreId())) continue;
            JsonObject candidate = new JsonObject();
            candidate.addProperty("id", soul.id().toString());
            SoulDefinition definition = catalog.get(soul.definition());
            candidate.addProperty("name", definition == null ? soul.definition() : definition.name());
            candidate.addProperty("available", eligibleForPlan(soul)
                    && activities.find(soul.id()) == null);
            candidates.add(candidate);
        }
        root.add("offensiveCandidates", candidates);
        root.addProperty("offensiveCapacity", 16);
        root.addProperty("slots", slots(base));
        root.addProperty("backend", backend != null);
        root.addProperty("recovery", recovery);
        JsonArray transferProjections = new JsonArray();
        // Transfers are listed only for players with transfer access; an offer whose soul no
        // longer matches its origin and claim is skipped.
        if (transferAccess(player, base) == ResultCode.SUCCESS) {
            for (SoulTransferService.Offer offer : transfers.pending(
                    base, core.logicalTick())) {
                JsonObject entry = JSON.toJsonTree(offer).getAsJsonObject();
                entry.remove("claim");
                SoulRecord record = souls.get(offer.soul());
                if (record == null || !offer.origin().equals(record.coreId())
                        || !offer.claim().equals(record.claim())) continue;
                SoulDefinition definition = catalog.get(record.definition());
                entry.addProperty("name", definition == null
                        ? record.definition() : definition.name());
                // Remaining seconds round up: 25 ticks left give (25 + 19) / 20 = 2.
                entry.addProperty("remainingSeconds", Math.max(0L,
                        (offer.expiresAt() - core.logicalTick() + 19L) / 20L));
                entry.addProperty("incoming", base.equals(offer.destination()));
                transferProjections.add(entry);
            }
        }
        root.add("transfers", transferProjections);
        // Com o cofre ativo, toda alma em item do jogador conta, esteja ou não no inventário.
        boolean cofre = almas.disponivel();
        // Stored items are this player's ITEM souls; with the vault all of them count, otherwise
        // only those with a matching inventory stack.
        List<SoulRecord> stored = souls.doDono(player.m_20148_()).stream()
                .filter(soul -> soul.state() == SoulRecord.State.ITEM
                        && (cofre || !matchingItem(player, soul).m_41619_())).toList();
        // Pages hold 8 entries. Example: 0 items give 1 page and 17 give 3; the page is clamped,
        // so -1 shows page 0 and 9 with 3 pages shows page 2.
        int totalPages = Math.max(1, (stored.size() + 7) / 8);
        int safePage = Math.max(0, Math.min(totalPages - 1, page));
        root.addProperty("page", safePage);
        root.addProperty("pages", totalPages);
        root.addProperty("totalItems", stored.size());
        root.addProperty("totalDefinitions", catalog.size());
        JsonArray entries = new JsonArray();
        LinkedHashSet<String> definitions = new LinkedHashSet<>();
        List<SoulRecord> displayed = new ArrayList<>(stored.stream()
                .skip(safePage * 8L).limit(8).toList());
        // Souls equipped at this base, up to 16, are appended when the player has physical access.
        if (base != null && CoreUiSessions.physicalAccess(core, player, base)) {
            souls.equipadas().stream().filter(soul -> base.equals(soul.coreId()))
                    .limit(16).forEach(displayed::add);
        }
        for (SoulRecord soul : displayed) {
            definitions.add(soul.definition());
            JsonObject entry = JSON.toJsonTree(soul).getAsJsonObject();
            entry.remove("claim");
            entry.remove("entityId");
            entry.add("progression", JSON.toJsonTree(progression.snapshot(soul)));
            entry.add("life", JSON.toJsonTree(lifecycle.snapshot(soul.id())));
            entry.addProperty("respawnRemainingTicks", Math.max(0L,
                    lifecycle.snapshot(soul.id()).readyAt() - core.logicalTick()));
            String npcState = "NONE";
            // For assigned souls, npcState is BACKEND_UNAVAILABLE, AWAITING_SPAWN,
            // UNLOADED_OR_MISSING, or ACTIVE when the linked entity exists in any level.
            if (soul.state() == SoulRecord.State.ASSIGNED) {
                npcState = backend == null ? "BACKEND_UNAVAILABLE"
                        : soul.entityId() == null ? "AWAITING_SPAWN" : "UNLOADED_OR_MISSING";
                if (soul.entityId() != null) {
                    for (ServerLevel level : core.server().m_129785_()) {
                        if (level.m_8791_(soul.entityId()) != null) {
                            npcState = "ACTIVE";
                            break;
                        }
                    }
                }
            }
            entry.addProperty("npcState", npcState);
            SoulDefinition definition = catalog.get(soul.definition());
            if (definition != null) {
                entry.addProperty("name", definition.name());
                entry.addProperty("rarity", definition.rarity());
                EvolutionOrder order = evolutionOrder(soul, definition);
                entry.addProperty("evolutionCost", order.cost());
                entry.addProperty("evolutionResource", order.resource());
                entry.addProperty("evolutionQuote", quote(order));
            }
            boolean inventoryPresent = soul.state() == SoulRecord.State.ITEM
                    && (cofre || !matchingItem(player, soul).m_41619_());
            entry.addProperty("inInventory", inventoryPresent);
            // Availability precedence: ASSIGNED, then IN_INVENTORY, then OUTSIDE_INVENTORY without
            // a delivery target, otherwise PENDING_DELIVERY.
            entry.addProperty("availability", soul.state() == SoulRecord.State.ASSIGNED
                    ? "ASSIGNED" : inventoryPresent
                    ? "IN_INVENTORY" : soul.deliveryTo() == null
                    ? "OUTSIDE_INVENTORY" : "PENDING_DELIVERY");
            // equipBlockReason keeps the first failing check: base access, backend, item present
            // with a definition, then the vault's permission to move the soul to a base.
            ResultCode equipBlock = access(player, base);
            if (equipBlock == ResultCode.SUCCESS && backend == null) {
                equipBlock = ResultCode.PROVIDER_UNAVAILABLE;
            }
            if (equipBlock == ResultCode.SUCCESS && (!inventoryPresent || definition == null)) {
                equipBlock = ResultCode.NOT_FOUND;
            }
            if (equipBlock == ResultCode.SUCCESS && cofre && !almas.podeIrParaBase(soul)) {
                equipBlock = ResultCode.INVALID_STATE;
            }
            entry.addProperty("equipBlockReason", equipBlock.name());
            entry.addProperty("positionBlockReason",
                    editor.available(player, base, soul.id()).name());
            entry.addProperty("positionBlockDetail",
                    editor.blockDetail(player, base, soul.id()));
            entries.add(entry);
        }
        JsonArray catalogProjection = new JsonArray();
        // Catalog entries are sent only for definitions shown on this page, with npcProfile
        // removed.
        for (String identifier : definitions) {
            SoulDefinition definition = catalog.get(identifier);
            if (definition == null) continue;
            JsonObject entry = JSON.toJsonTree(definition).getAsJsonObject();
            entry.remove("npcProfile");
            catalogProjection.add(entry);
        }
        root.add("catalog", catalogProjection);
        BaseCoreSnapshot selectedBase = base == null ? null : core.cores().snapshot(base);
        UUID inspectedId = improvementViews.get(player.m_20148_());
        // The care panel appears only for a player with access to a known base; a stale view is
        // dropped instead.
        if (inspectedId != null && selectedBase != null
                && access(player, base) == ResultCode.SUCCESS) {
            SoulRecord inspected = this.souls.get(inspectedId);
            if (inspected == null || !base.equals(inspected.coreId())
                    || !catalog.containsKey(inspected.definition())) {
                improvementViews.remove(player.m_20148_());
            } else {
                JsonObject careProjection = new JsonObject();
                careProjection.addProperty("id", inspectedId.toString());
                careProjection.addProperty("npcProfile",
                        catalog.get(inspected.definition()).npcProfile());
                careProjection.add("care", JSON.toJsonTree(care.snapshot(inspectedId)));
                careProjection.addProperty("carePending", care.pending(inspectedId));
                careProjection.addProperty("careAvailable",
                        careAccess(player, base, inspectedId) == ResultCode.SUCCESS);
                careProjection.addProperty("senzuCapacity",
                        backend == null ? 0 : backend.senzuCapacity());
                careProjection.addProperty("senzuCooldownRemaining", Math.max(0L,
                        care.snapshot(inspectedId).nextSenzuTick() - core.logicalTick()));
                Mob npc = entity(inspected);
                // Live health and statistics need a found NPC that passes m_6084_ and a backend;
                // statistics are parsed from the backend's JSON string.
                if (npc != null && npc.m_6084_() && backend != null) {
                    careProjection.addProperty("health",
                            backend.soulHealth(npc).toPlainString());
                    careProjection.addProperty("maximumHealth",
                            backend.soulMaximumHealth(npc).toPlainString());
                    careProjection.add("statistics", JsonParser.parseString(
                            backend.soulStatistics(npc)));
                }
                root.add("improvement", careProjection);
            }
        }
        // Caps and slot figures default to level 1 when no base is selected.
        root.addProperty("attributeCap",
                core.config().soulAttributeCap(selectedBase == null ? 1 : selectedBase.level()));
        root.addProperty("attributeBaseCost", core.config().soulAttributeBaseTpCost);
        root.addProperty("attributeCostStep", core.config().soulAttributeTpCostStep);
        root.addProperty("techniqueSlots",
                core.config().soulTechniqueSlots(selectedBase == null ? 1 : selectedBase.level()));
        root.addProperty("techniqueTier",
                core.config().soulTechniqueTier(selectedBase == null ? 1 : selectedBase.level()));
        if (backend != null) {
            // A failing training-point lookup becomes an empty string rather than aborting the
            // projection.
            try { root.addProperty("payerTp", backend.trainingPoints(player.m_20148_())); }
            catch (RuntimeException unavailable) { root.addProperty("payerTp", ""); }
        }
        root.add("entries", entries);
        return root;
    }

    private void detach(SoulRecord soul) {
        // An unlinked soul needs nothing; every level is searched, and a failure from m_146870_ is
        // logged instead of thrown.
        if (soul.entityId() == null) return;
        for (ServerLevel level : core.server().m_129785_()) {
            Entity entity = level.m_8791_(soul.entityId());
            if (entity != null) {
                try {
                    entity.m_146870_();
                } catch (RuntimeException pluginFailure) {
                    Diagnostics.transition("SOUL", "retired_entity_cleanup_pending");
                }
            }
        }
    }

    /** Retorna almas do núcleo por tombamento atômico e deixa a remoção física visível ao commit. */
    public Runnable stageCoreRemoval(SqliteStore.Transaction tx, UUID base) throws SQLException {
        core.requireServerThread();
        if (recovery || evolving) throw new SQLException("Soul ledger unavailable");
        // Souls away on an activity stay as they are; the rest are released to their owners, with
        // an audit row in the caller's transaction.
        List<SoulRecord> assigned = souls.equipadas().stream()
                .filter(soul -> base.equals(soul.coreId()) && !away(soul.id())).toList();
        var restored = new ArrayList<SoulRecord>();
        for (SoulRecord soul : assigned) {
            SoulRecord returned = soul.release(soul.owner());
            tx.save("soul", soul.id().toString(), JSON.toJsonTree(returned));
            tx.audit("system", "soul.core_destroyed_return", soul.id().toString(), base.toString());
            restored.add(returned);
        }
        // Index updates and NPC removal wait for the caller's commit.
        return () -> {
            restored.forEach(soul -> souls.put(soul.id(), soul));
            assigned.forEach(soul -> {
                try {
                    detach(soul);
                } catch (RuntimeException pluginFailure) {
                    Diagnostics.transition("SOUL", "retired_entity_cleanup_pending");
                }
            });
        };
    }

    public void pause() {
        // For each equipped soul's loaded NPC, clears the target tag and the target and calls
        // m_21557_(true); tickAssigned calls m_21557_(false) again while the core is operational.
        for (SoulRecord soul : souls.equipadas()) {
            if (soul.entityId() == null) continue;
            for (ServerLevel level : core.server().m_129785_()) {
                if (level.m_8791_(soul.entityId()) instanceof Mob npc) {
                    npc.getPersistentData().m_128473_("ChampionsSoulTarget");
                    npc.m_6710_(null);
                    npc.m_21557_(true);
                }
            }
        }
    }

    /** Cercos vigentes, lidos uma vez por passe. */
    private List<SiegeSnapshot> passSieges() {
        // Lazy: the first call in a pass reads the live sieges once, and later calls in that pass
        // reuse them.
        if (passSieges == null) passSieges = core.sieges().liveSnapshots();
        return passSieges;
    }

    public void tick() {
        // Nothing runs during recovery; the cache is cleared before and after, in finally, so a
        // pass never reuses another pass's sieges.
        if (recovery || core.server().m_129921_() % 20 != TICK_PHASE) return;
        passSieges = null;
        try {
            tickPass();
        } finally {
            passSieges = null;
        }
    }

    private void tickPass() {
        long now = core.logicalTick();
        try {
            // Pass order: expire offers, settle plans, reconcile pending senzu and purchase
            // receipts, prune aggressors, tick each equipped soul, run the vault, expedition and
            // guardian passes, then deliver items.
            for (SoulTransferService.Offer offer : transfers.expire(now)) {
                post(offer.soul(), offer.sender(), "transfer.expired", offer.id().toString());
            }
        } catch (SQLException failure) {
            Diagnostics.transition("SOUL", "transfer_expiration_pending");
        }
        reconcileOffensivePlans();
        if (backend != null) {
            for (var entry : care.pendingOrders().entrySet()) {
                if (care.reconcile(entry.getKey(), backend::senzuReceipt) == ResultCode.SUCCESS) {
                    post(entry.getValue().soul(), entry.getValue().payer(),
                            "care.inventory", entry.getKey());
                }
            }
        }
        // Purchases are reconciled through training-point receipts; each settled one posts
        // attribute.purchase with its operation id.
        if (backend != null) {
            for (var entry : progression.pendingOrders().entrySet()) {
                SoulRecord soul = this.souls.get(entry.getValue().soul());
                if (progression.reconcile(soul, entry.getKey(), backend::trainingPointReceipt)
                        == ResultCode.SUCCESS) {
                    post(soul.id(), entry.getValue().payer(), "attribute.purchase", entry.getKey());
                }
            }
        }
        // An aggression is kept until its expiry tick has passed.
        defenseAggressors.entrySet().removeIf(entry -> entry.getValue().expiresAt() < now);
        // Iterates over a copy because ticking can commit and change the index; a failure in one
        // soul is logged and the rest still run.
        for (SoulRecord soul : List.copyOf(souls.equipadas())) {
            try { tickAssigned(soul); }
            catch (RuntimeException perSoulFailure) {
                Diagnostics.transition("SOUL", "tick_failed=" + perSoulFailure.getClass().getSimpleName());
            }
        }
        // The UUIDs of all online players feed the vault and expedition passes.
        List<UUID> asOnline = new ArrayList<>();
        for (ServerPlayer jogador : core.server().m_6846_().m_11314_()) {
            asOnline.add(jogador.m_20148_());
        }
        almas.passe(asOnline);
        expedicoes.passe(asOnline);
        guardioes.passe();
        // Com o cofre ativo não há entregas de itens de alma.
        if (almas.disponivel()) return;
        // Entregas pendentes: até 16 por jogador por passe, confirmadas depois de salvar o jogador.
        Map<ServerPlayer, List<SoulRecord>> deliveries = new LinkedHashMap<>();
        // Each owner gets at most 16 deliveries per pass and must be online. A missing item is
        // inserted unless m_36062_ returns a negative value, in which case the soul is skipped;
        // souls whose item is already present are queued for confirmation.
        for (SoulRecord soul : List.copyOf(souls.entregas())) {
            ServerPlayer owner = core.server().m_6846_().m_11259_(soul.deliveryTo());
            List<SoulRecord> ownerDeliveries = owner == null ? null : deliveries.getOrDefault(owner, List.of());
            if (owner == null || ownerDeliveries.size() >= 16) continue;
            if (matchingItem(owner, soul).m_41619_()) {
                if (owner.m_150109_().m_36062_() < 0) continue;
                owner.m_150109_().m_36054_(item(soul));
            }
            deliveries.computeIfAbsent(owner, ignored -> new ArrayList<>()).add(soul);
        }
        if (!deliveries.isEmpty()) {
            // Owners are saved through the mixin invoker, then each owner's saved .dat file is
            // read back.
            PlayerDataSaveInvoker saver = (PlayerDataSaveInvoker) core.server().m_6846_();
            deliveries.keySet().forEach(saver::championsCore$saveRecipient);
            for (var entry : deliveries.entrySet()) {
                Path dat = core.server().m_129843_(LevelResource.f_78176_)
                        .resolve(entry.getKey().m_20148_() + ".dat");
                try {
                    CompoundTag player = NbtIo.m_128937_(dat.toFile());
                    ListTag inventory = player.m_128437_("Inventory", 10);
                    // A delivery is confirmed only when a stack with the same SoulId and SoulClaim
                    // is in the saved Inventory list and the indexed record is still the same
                    // object; otherwise it stays pending for the next pass.
                    for (SoulRecord soul : entry.getValue()) {
                        boolean itemPersisted = false;
                        for (int index = 0; index < inventory.size(); index++) {
                            CompoundTag stored = inventory.m_128728_(index)
                                    .m_128469_("tag");
                            itemPersisted |= stored.m_128403_("SoulId")
                                    && stored.m_128403_("SoulClaim")
                                    && stored.m_128342_("SoulId").equals(soul.id())
                                    && stored.m_128342_("SoulClaim").equals(soul.claim());
                        }
                        if (itemPersisted && souls.get(soul.id()) == soul) {
                            commit(soul.delivered(), entry.getKey().m_20148_(), "delivered");
                        }
                    }
                } catch (IOException unavailable) {
                    // An unreadable player file leaves those deliveries pending.
                    Diagnostics.transition("SOUL", "delivery_save_pending");
                }
            }
        }
    }

    private void tickAssigned(SoulRecord soul) {
        // Any non-planned activity hands control to tickOffensive.
        SoulActivityService.Activity activity = activities.find(soul.id());
        if (activity != null && activity.phase() != SoulActivityService.Phase.PLANNED) {
            tickOffensive(soul, activity);
            return;
        }
        // A viagem bloqueia a própria execução para que o backend não reaplique a casa antiga.
        if (placements.blocked(soul.id())) {
            // While the placement is blocked, the NPC loses its target, its navigation is stopped
            // and m_21557_(true) is called.
            Mob traveling = entity(soul);
            if (traveling != null) {
                traveling.m_6710_(null);
                traveling.m_21573_().m_26573_();
                traveling.m_21557_(true);
                traveling.getPersistentData().m_128473_("ChampionsSoulTarget");
            }
            return;
        }
        BaseCoreSnapshot base = core.cores().snapshot(soul.coreId());
        // A missing core, or an owner outside the core's clan, returns the soul to the owner; the
        // NPC is removed only after that commit succeeds.
        if (base == null || !core.clans().isMember(base.clanId(), soul.owner())) {
            if (commit(soul.release(soul.owner()), soul.owner(), "orphan_return") == ResultCode.SUCCESS) {
                detach(soul);
            }
            return;
        }
        SoulDefinition definition = catalog.get(soul.definition());
        // Nothing happens without a definition or backend, or while the soul waits to respawn.
        if (definition == null || backend == null || lifecycle.waiting(soul.id(), core.logicalTick())) return;
        ServerLevel level = core.server().m_129880_(ResourceKey.m_135785_(
                Registries.f_256858_, new ResourceLocation(base.dimension())));
        // The level must exist and the core position must pass m_46805_; otherwise the soul waits.
        if (level == null || !level.m_46805_(base.position())) return;
        Mob npc = null;
        if (soul.entityId() != null) {
            // An existing link must resolve to a Mob tagged with this soul's id; otherwise this
            // pass does nothing for the soul.
            if (!(level.m_8791_(soul.entityId()) instanceof Mob linked)) return;
            if (!linked.getPersistentData().m_128403_("ChampionsSoul")
                    || !soul.id().equals(linked.getPersistentData().m_128342_("ChampionsSoul"))) {
                return;
            }
            npc = linked;
            backend.configure(npc);
        } else {
            // Nasce no primeiro ponto salvo ou, sem posição salva, sobre o núcleo.
            SoulPlacement persisted = placements.find(soul.id());
            Vec3 requested = persisted == null ? base.position().m_7494_().m_252807_()
                    : SoulPlacementService.position(base, persisted.points().get(0));
            // A spawn point that fails m_46805_ waits for a later pass.
            if (!level.m_46805_(BlockPos.m_274446_(requested))) return;
            // The NPC level is min(soul level, base level).
            npc = backend.create(level, soul.id(), definition.npcProfile(), definition.name(),
                    Math.min(soul.level(), base.level()), requested);
            if (npc == null) return;
            // An NPC that fails validation against the saved placement gets m_146870_ before
            // anything is committed.
            if (persisted != null && placements.validate(level, npc, base, persisted)
                    != ResultCode.SUCCESS) {
                npc.m_146870_();
                return;
            }
            npc.getPersistentData().m_128362_("ChampionsSoul", soul.id());
            npc.m_21530_();
            backend.configure(npc);
            SoulRecord persistedSoul = soul.entity(npc.m_20148_());
            // Persist the link before adding the entity to the level.
            if (commit(persistedSoul, null, "npc_link") != ResultCode.SUCCESS) {
                npc.m_146870_();
                return;
            }
            if (!level.m_7967_(npc)) {
                // Insertion failed: clear the link so a later pass spawns again.
                commit(persistedSoul.entity(null), null, "spawn_retry");
                return;
            }
            soul = persistedSoul;
        }
        if (!npc.m_6084_()) return;
        // Attributes are pushed on every pass, so progression or base level changes reach the NPC.
        SoulProgression progression = this.progression.snapshot(soul);
        Set<String> activeSkills = SoulSkillService.active(progression, base.level(), core.config());
        applyEffectiveAttributes(npc, soul, definition, base.level());
        // A saved position is applied only while pending and while the core state is editable.
        if (placements.pendingApplication(soul.id())
                && SoulEditorService.editableCoreState(base.state())) {
            placements.applySavedPosition(npc, soul, base);
        }
        // Core state gates execution while preserving ownership, points and placement data.
        if (!core.cores().isOperational(base.id())) {
            npc.m_6710_(null);
            npc.m_21573_().m_26573_();
            npc.m_21557_(true);
            npc.getPersistentData().m_128473_("ChampionsSoulTarget");
            return;
        }
        npc.m_21557_(false);
        tickCare(soul, npc);
        LivingEntity target = null;
        SoulPlacement.Behavior behavior = placements.behavior(soul.id());
        // Without a stored behavior, defense and patrol souls act as DEFENDER and all others as
        // PASSIVE.
        if (behavior == null) {
            behavior = soul.function().equals("defense") || soul.function().equals("patrol")
                    ? SoulPlacement.Behavior.DEFENDER : SoulPlacement.Behavior.PASSIVE;
        }
        if (behavior != SoulPlacement.Behavior.PASSIVE) {
            // Hostile mobs in the core's box, other than soul NPCs, are weighed by
            // SoulBehaviorPolicy with whether their target is a clan member or they recently
            // attacked the clan. They are then filtered by placement limits and the circular
            // radius.
            AABB area = new AABB(base.position()).m_82400_(base.radius());
            for (Mob mob : level.m_6443_(Mob.class, area, entity ->
                    entity.m_6084_() && entity instanceof Enemy
                            && !entity.getPersistentData().m_128403_("ChampionsSoul"))) {
                boolean playerAggressor = mob.m_5448_() instanceof ServerPlayer aggressor
                        && core.clans().isMember(base.clanId(), aggressor.m_20148_());
                if (!SoulBehaviorPolicy.engages(behavior, true, false,
                        playerAggressor || recentlyAttackedClan(
                                mob.m_20148_(), base.clanId()), false)
                        || !placements.allowsTarget(npc, soul, base, mob)
                        || mob.m_20238_(base.position().m_252807_())
                        > (double) base.radius() * base.radius()) continue;
                if (target == null || npc.m_20280_(mob) < npc.m_20280_(target)) target = mob;
            }
            // Jogadores de fora do clã, conforme a política do comportamento.
            if (behavior == SoulPlacement.Behavior.AGGRESSIVE
                    || behavior == SoulPlacement.Behavior.DEFENDER) {
                // Players are engaged as the policy decides for non-members; players that fail
                // m_6084_, pass m_7500_ or m_5833_, or that the placement forbids are skipped.
                for (ServerPlayer enemy : level.m_6907_()) {
                    if (!SoulBehaviorPolicy.engages(behavior, false,
                            !core.clans().isMember(base.clanId(), enemy.m_20148_()),
                            recentlyAttackedClan(enemy.m_20148_(), base.clanId()), false)
                            || !enemy.m_6084_() || enemy.m_7500_() || enemy.m_5833_()
                            || !placements.allowsTarget(npc, soul, base, enemy)) continue;
                    if (target == null || npc.m_20280_(enemy) < npc.m_20280_(target)) target = enemy;
                }
            }
            // Durante um cerco ativo à base, membros do clã atacante dentro do raio.
            for (SiegeSnapshot siege : passSieges()) {
                // For any non-passive behavior, attackers of an ARMING or ACTIVE siege on this
                // core count as targets inside the radius.
                if (!base.id().equals(siege.coreId())
                        || siege.state() != SiegeState.ACTIVE && siege.state() != SiegeState.ARMING) continue;
                for (ServerPlayer enemy : level.m_6907_()) {
                    if (!enemy.m_6084_() || enemy.m_7500_() || enemy.m_5833_()
                            || !placements.allowsTarget(npc, soul, base, enemy)
                            || !core.clans().isMember(siege.attackerClan(), enemy.m_20148_())
                            || enemy.m_20238_(base.position().m_252807_())
                            > (double) base.radius() * base.radius()) continue;
                    if (target == null || npc.m_20280_(enemy) < npc.m_20280_(target)) target = enemy;
                }
            }
        }
        CompoundTag data = npc.getPersistentData();
        // The nearest candidate wins across all three searches, because each one compares against
        // the current target.
        if (target == null) data.m_128473_("ChampionsSoulTarget");
        else data.m_128362_("ChampionsSoulTarget", target.m_20148_());
        npc.m_6710_(target);
        // placements.apply reports whether the placement is moving the NPC.
        boolean movementGranted = placements.apply(
                npc, soul, base, core.logicalTick());
        if (target == null && !movementGranted) {
            // Sem alvo nem movimento do posicionamento, circula em volta do núcleo.
            Vec3 center = base.position().m_252807_();
            // Patrol radius is half the core radius clamped to 1..8, and other functions use 2.
            // Example: radius 20 gives 8, radius 6 gives 3. The angle grows 1 radian per 200 ticks
            // and the slot times 1.7 offsets each NPC; it moves only when more than 2 blocks away
            // (4 squared).
            double radius = soul.function().equals("patrol")
                    ? Math.min(8, Math.max(1, base.radius() / 2)) : 2.0D;
            double angle = core.logicalTick() / 200.0D + soul.slot() * 1.7D;
            Vec3 patrolTarget = center.m_82520_(
                    Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
            if (npc.m_20238_(patrolTarget) > 4.0D) {
                npc.m_21573_().m_26519_(patrolTarget.f_82479_, patrolTarget.f_82480_,
                        patrolTarget.f_82481_, 1.0D);
            }
        }
        long now = core.logicalTick();
        // The first pass only sets the timer to now plus the interval, so a new or returning soul
        // waits a full interval before acting.
        if (now < nextFunction.computeIfAbsent(soul.id(), ignored -> now + definition.intervalTicks())) return;
        nextFunction.put(soul.id(), now + definition.intervalTicks());
        double roleEfficiency = SoulRoleService.efficiency(definition, progression.role());
        // Only one function fires: the heal skill first, then repair for SUPPORT repair souls with
        // a positive amount, then production.
        if (activeSkills.contains("championscore:heal")) {
            for (ServerPlayer allied : level.m_6907_()) {
                if (allied.m_6084_() && core.clans().isMember(base.clanId(), allied.m_20148_())
                        && allied.m_20280_(npc) <= 144D) {
                    allied.m_5634_((float)(Math.max(2.0D, definition.healAmount())
                            * roleEfficiency));
                }
            }
        } else if (progression.role() == SoulProgression.Role.SUPPORT
                && soul.function().equals("repair") && definition.repairAmount() > 0) {
            // The repair amount is scaled by role efficiency and truncated to a long.
            core.cores().repairFromSoul(base.id(), (long)(definition.repairAmount() * roleEfficiency));
        } else if (activeSkills.contains("championscore:production")) {
            // An efficiency of zero or below ends the pass without the function event. Otherwise
            // the next production waits interval / efficiency ticks, at least 20. Example:
            // interval 100 with efficiency 0.5 waits 200.
            if (roleEfficiency <= 0.0D) return;
            nextFunction.put(soul.id(),now + Math.max(20L, (long)(definition.intervalTicks() / roleEfficiency)));
            // A blank production item means minecraft:iron_nugget. Items are produced only while
            // the owner is online, at the first placement point or by the core, within
            // soulCollectionCap.
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(
                    definition.productionItem().isBlank()
                            ? "minecraft:iron_nugget" : definition.productionItem()));
            if (core.server().m_6846_().m_11259_(soul.owner()) != null && item != null
                    && item != Items.f_41852_) {
                SoulPlacement current = placements.find(soul.id());
                Vec3 drop = current == null ? base.position().m_7494_().m_252807_()
                        : SoulPlacementService.position(base, current.points().get(0));
                int count = Math.max(1, definition.productionCount());
                SoulCollectionService.produce(level, drop, new ItemStack(item, count),
                        core.config().soulCollectionCap);
            }
        }
        // Posted directly on the event bus after each firing.
        MinecraftForge.EVENT_BUS.post(new SoulFunctionEvent(soul.id(), base.id(),
                soul.function(), soul.level(), npc));
    }

    /**
     * Marks a living attacker as aggressor of the defended clan for 600 ticks; members of that
     * clan are never marked.
     */
    public void recordClanAggression(LivingEntity defended, Entity attacker) {
        core.requireServerThread();
        // Only a living attacker other than the victim counts.
        if (!(attacker instanceof LivingEntity living) || defended == null
                || attacker == defended || !living.m_6084_()) return;
        UUID defendedClan = null;
        // The defended clan is the player's clan, or, for a soul NPC, the clan of its assigned
        // core.
        if (defended instanceof ServerPlayer player) {
            defendedClan = core.clans().clanOf(player.m_20148_());
        } else if (defended.getPersistentData().m_128403_("ChampionsSoul")) {
            SoulRecord ward = find(defended.getPersistentData().m_128342_("ChampionsSoul"));
            BaseCoreSnapshot base = ward == null || ward.coreId() == null
                    ? null : core.cores().snapshot(ward.coreId());
            if (base != null) defendedClan = base.clanId();
        }
        // Members of the defended clan are not marked; a new mark replaces any earlier one for
        // this attacker and expires 600 ticks later.
        if (defendedClan == null || core.clans().isMember(defendedClan, living.m_20148_())) return;
        defenseAggressors.put(living.m_20148_(), new Aggression(
                defendedClan, core.logicalTick() + 600L));
    }

    private boolean recentlyAttackedClan(UUID attacker, UUID clan) {
        Aggression aggression = defenseAggressors.get(attacker);
        // True only while unexpired, and only for that clan.
        return aggression != null && aggression.expiresAt() >= core.logicalTick()
                && aggression.defendedClan().equals(clan);
    }

    /** Durably consumes or cools down an assigned soul before Minecraft finalizes its death. */
    public boolean death(LivingEntity entity) {
        core.requireServerThread();
        // Returns true at once for entities without the ChampionsSoul tag.
        if (!entity.getPersistentData().m_128403_("ChampionsSoul")) return true;
        // Returns false while an evolution charge or recovery is in progress, before anything is
        // written.
        if (evolving || recovery) return false;
        SoulRecord soul = souls.get(entity.getPersistentData().m_128342_("ChampionsSoul"));
        // Returns true without writing when the soul is unknown or the entity is not its linked
        // NPC.
        if (soul == null || !entity.m_20148_().equals(soul.entityId())) return true;
        var activity = activities.find(soul.id());
        // Dangerous combat: for a soul away on an activity, whether its siege is dangerous.
        // Otherwise, whether a siege on its core is ARMING or ACTIVE, or is BREACHED while the
        // core is in its breach window. && binds tighter than ||, so the core checks apply only to
        // BREACHED.
        boolean dangerousCombat = away(soul.id())
                ? dangerousSiege(activity.team())
                : core.sieges().snapshots().stream().anyMatch(siege -> soul.coreId()
                        .equals(siege.coreId()) && (siege.state() == SiegeState.ARMING
                        || siege.state() == SiegeState.ACTIVE
                        || siege.state() == SiegeState.BREACHED
                        && core.cores().find(soul.coreId()) != null
                        && core.cores().find(soul.coreId()).state == CoreState.BREACHED
                        && core.logicalTick() < core.cores().find(soul.coreId()).breachUntilTick));
        // Com o rework e sem morte permanente, a alma fica ferida pelo número de horas configurado.
        boolean ferida = core.config().soulsRework && !core.config().soulPermanentDeath;
        // Wound length converts from hours to ticks at 72000 per hour and to wall-clock
        // milliseconds at 3,600,000 per hour. Example: 2 hours is 144000 ticks.
        long feridaHoras = core.config().soulFeridaHoras;
        SoulLifecycleService.Death death = ferida
                ? SoulLifecycleService.ferir(lifecycle.snapshot(soul.id()), entity.m_20148_(),
                core.logicalTick(), dangerousCombat,
                feridaHoras * 72000L, System.currentTimeMillis() + feridaHoras * 3_600_000L)
                : SoulLifecycleService.death(lifecycle.snapshot(soul.id()), entity.m_20148_(),
                core.logicalTick(), dangerousCombat);
        // A consumed soul is marked consumed and loses its activity and care; otherwise only the
        // entity link is cleared, so a new NPC can spawn.
        SoulRecord persisted = death.consumed() ? soul.consumed() : soul.entity(null);
        try {
            Runnable stage = store.transaction(tx -> {
                tx.save("soul", soul.id().toString(), JSON.toJsonTree(persisted));
                Runnable lifeStage = lifecycle.stageDeath(tx, soul.id(), death);
                Runnable activityStage = death.consumed()
                        ? activities.stageReturn(tx, soul.id()) : () -> { };
                Runnable careStage = death.consumed()
                        ? care.stageLoss(tx, soul.id()) : () -> { };
                return () -> {
                    lifeStage.run();
                    activityStage.run();
                    careStage.run();
                };
            });
            // Index first, then the staged runnables, then the care sample is dropped so the next
            // NPC starts fresh; a persistence failure returns false with nothing changed in
            // memory.
            souls.put(soul.id(), persisted);
            stage.run();
            careObservations.remove(soul.id());
            // The event is death.consumed, death.wounded for a wound in dangerous combat, or else
            // death.respawn_scheduled.
            post(soul.id(), null, death.consumed() ? "death.consumed"
                    : ferida && dangerousCombat ? "death.wounded" : "death.respawn_scheduled",
                    entity.m_20148_().toString());
            return true;
        } catch (SQLException failure) {
            return false;
        }
    }

    public void joined(Entity entity) {
        if (!entity.getPersistentData().m_128403_("ChampionsSoul")) return;
        SoulRecord record = souls.get(entity.getPersistentData().m_128342_("ChampionsSoul"));
        // An entity that is not the linked NPC of an assigned soul gets m_146870_.
        if (record == null || record.state() != SoulRecord.State.ASSIGNED
                || !entity.m_20148_().equals(record.entityId())) {
            entity.m_146870_();
            return;
        }
        if (entity instanceof Mob mob) {
            // A valid NPC gets m_21557_(true) and the backend configuration; tickAssigned decides
            // when to call m_21557_(false).
            mob.m_21557_(true);
            if (backend != null) backend.configure(mob);
        }
    }

    public void removed(Entity entity) {
        // Only the DISCARDED removal reason of a soul NPC clears the link; other reasons leave the
        // record as it is.
        if (entity.m_146911_() != Entity.RemovalReason.DISCARDED
                || !entity.getPersistentData().m_128403_("ChampionsSoul")) return;
        SoulRecord record = souls.get(entity.getPersistentData().m_128342_("ChampionsSoul"));
        if (record != null && entity.m_20148_().equals(record.entityId())) {
            // A discarded entity only clears the link; the soul record itself stays.
            commit(record.entity(null), null, "admin_detach");
        }
    }
}
