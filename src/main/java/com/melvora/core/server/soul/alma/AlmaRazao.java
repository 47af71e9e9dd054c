/*
 * Keeps the soul ledger in memory and mirrors it in the soul_* document tables of a SQLite store.
 * It holds per-soul Panteão and vínculo records, per-owner elo slots and accounts, receipts keyed
 * by owner, action and opId, and a single migration record. carregar must run first. Until the
 * migration record is marked complete, disponivel() stays false, so the public operations return
 * early, while passe() retries migrar() periodically. Each mutating operation checks its receipt
 * first so a repeated opId replays the earlier answer, writes its documents in one transaction,
 * and updates the maps only after the commit. Small changes (seen flag, hourly XP, recharges) are
 * only marked dirty here and are written by the next passe.
 */
package com.melvora.core.server.soul.alma;

import com.melvora.core.api.ResultCode;
import com.melvora.core.api.model.ResourceDecision;
import com.melvora.core.api.model.SoulDefinition;
import com.melvora.core.api.model.alma.AlmaRegras;
import com.melvora.core.api.model.alma.AlmaView;
import com.melvora.core.server.Diagnostics;
import com.melvora.core.server.persistence.SqliteStore;
import com.melvora.core.server.soul.SoulRecord;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Razão das Almas: Panteão, vínculos, elos, contas e recibos, persistidos nos
 * documentos {@code soul_*}. As operações são idempotentes por recibo e só
 * alteram o estado em memória depois do commit.
 */
public final class AlmaRazao {
    /**
     * Shared Gson instance, used both to parse every payload in carregar and to turn every saved
     * document into a JSON tree.
     */
    private static final Gson JSON = new Gson();
    /** Definições que nunca entram no sorteio. */
    public static final Set<String> FORA_DO_SORTEIO = Set.of("championscore:goku_ssj1");

    /** opId do presente que marca a conta com {@code presenteDado}. */
    public static final String RECIBO_PRESENTE = "presente_kame";

    /** Marcos de quantas definições DISTINTAS o guerreiro já colecionou. */
    static final int[] MARCOS = {4, 8, 12, 16};

    /**
     * Maximum number of souls one absorver call handles, used both at login and for each online
     * owner during passe.
     */
    static final int POR_LOGIN = 32;
    /**
     * Budget of absorptions for a whole passe. It is checked only before each owner, so one pass
     * can go past it by up to one owner's batch (for example 63 done, then up to 32 more).
     */
    static final int POR_PASSE = 64;
    /**
     * At most this many open training receipts are queried per reconciliarTreinos run, taken in
     * the insertion order of treinos.
     */
    static final int TREINOS_POR_PASSE = 16;
    /**
     * Cap on distinct recharge types per account; a type already present can still be updated when
     * the map is full.
     */
    static final int RECARGAS_MAX = 16;
    /**
     * Upper bound used by marcarRecarga: a completion time further ahead than now plus 24 hours is
     * cut down to that.
     */
    private static final long UM_DIA_MS = 24L * 60L * 60L * 1000L;
    /** Teto do saldo de fragmentos. */
    private static final long FRAGMENTOS_MAX = 1_000_000_000_000L;

    /**
     * Document store; every save, delete and transaction of the ledger goes through it.
     */
    private final SqliteStore store;
    /**
     * Soul index shared with other code; the ledger reads owners and states from it and puts
     * updated records back after commits.
     */
    private final SoulIndice almas;
    /**
     * Environment supplying the clock, definitions, injury times, active slot, TP charges, events
     * and post-commit hooks for other subsystems.
     */
    private final AlmaAmbiente amb;
    /**
     * Feature switch, read again on every disponivel() call and at the start of each passe, so
     * turning it off stops operations without a reload.
     */
    private final BooleanSupplier ligada;

    /**
     * Panteão record per soul id; a non-null consumida() marks the soul as spent (see absorvida).
     */
    private final Map<UUID, AlmaDocs.Panteao> panteao = new HashMap<>();
    /**
     * Vínculo per soul id; a missing entry reads as Vinculo.inicial(true) through vinculo().
     */
    private final Map<UUID, AlmaDocs.Vinculo> vinculos = new HashMap<>();
    /**
     * Elo documents by owner, then by slot number; in the store each one is saved under the id
     * "owner:slot".
     */
    private final Map<UUID, Map<Integer, AlmaDocs.EloDoc>> elos = new HashMap<>();
    /**
     * Account per owner; a missing entry reads as Conta.nova() through conta().
     */
    private final Map<UUID, AlmaDocs.Conta> contas = new HashMap<>();
    /** Chaveado com {@code chave} — a MESMA chave do recibo no SQLite. */
    private final Map<String, AlmaDocs.Recibo> recibos = new HashMap<>();
    /** Recibos de treino ainda não concluídos ({@code completo=false}). */
    private final Map<String, AlmaDocs.Recibo> treinos = new LinkedHashMap<>();

    /** Almas que ainda precisam ser absorvidas, por dono. */
    private final Map<UUID, Set<UUID>> aAbsorver = new HashMap<>();

    /**
     * Souls whose vínculo changed only in memory; descarregar writes them and clears the set only
     * after a successful commit.
     */
    private final Set<UUID> vinculosSujos = new LinkedHashSet<>();
    /**
     * Owners whose account changed only in memory; flushed by descarregar together with
     * vinculosSujos.
     */
    private final Set<UUID> contasSujas = new LinkedHashSet<>();
    /** Almas cuja migração ficou adiada por compra pendente. */
    private final List<UUID> adiadas = new ArrayList<>();
    /** Null enquanto a migração não foi feita. */
    private AlmaDocs.Migracao migracao;
    /**
     * Set at the end of carregar even when loading failed; reavaliar ignores index events until
     * then.
     */
    private boolean carregada;
    /**
     * Set when any load step throws or a table reports invalid documents; it blocks disponivel,
     * passe and migrar until the next carregar.
     */
    private boolean quebrada;
    /**
     * Counts passes made while the migration is not complete, so migrar runs only on every 60th
     * one.
     */
    private int ritmoMigracao;

    /**
     * Until aoExpedicao installs a real predicate, no soul counts as being on an expedition.
     */
    private Predicate<UUID> emExpedicao = uuid -> false;

    /**
     * Replaces the expedition test used by vista, equiparElo and podeIrParaBase; a null predicate
     * is rejected at once by requireNonNull.
     */
    public void aoExpedicao(Predicate<UUID> emExpedicao) {
        this.emExpedicao = Objects.requireNonNull(emExpedicao);
    }

    /**
     * Only stores references; nothing is read from the store until carregar runs.
     */
    public AlmaRazao(SqliteStore store, SoulIndice almas, AlmaAmbiente amb,
                     BooleanSupplier ligada) {
        this.store = store;
        this.almas = almas;
        this.amb = amb;
        this.ligada = ligada;
    }

    /**
     * All four conditions must hold: loaded, not broken, switched on and migrated. Most public
     * methods return null, "" or PROVIDER_UNAVAILABLE otherwise.
     */
    public boolean disponivel() {
        return carregada && !quebrada && ligada.getAsBoolean() && migrada();
    }

    public boolean quebrada() {
        return quebrada;
    }

    /**
     * True only when a migration record exists and it reports itself as concluded.
     */
    private boolean migrada() {
        return migracao != null && migracao.concluida();
    }

    /**
     * Clears every map first so a reload never mixes entries from an earlier load with the new
     * ones.
     */
    public void carregar() {
        panteao.clear();
        vinculos.clear();
        elos.clear();
        contas.clear();
        recibos.clear();
        treinos.clear();
        adiadas.clear();
        aAbsorver.clear();
        migracao = null;
        quebrada = false;
        try {
            // The document id is the soul UUID; a malformed id throws IllegalArgumentException,
            // which the catch below turns into a broken ledger.
            for (var d : store.load("soul_panteao")) {
                panteao.put(UUID.fromString(d.id()),
                        Objects.requireNonNull(JSON.fromJson(d.payload(), AlmaDocs.Panteao.class)));
            }
            for (var d : store.load("soul_vinculo")) {
                vinculos.put(UUID.fromString(d.id()),
                        Objects.requireNonNull(JSON.fromJson(d.payload(), AlmaDocs.Vinculo.class)));
            }
            for (var d : store.load("soul_elo")) {
                // Elo documents are keyed by the owner and slot stored inside the payload, not by
                // the document id.
                var e = Objects.requireNonNull(JSON.fromJson(d.payload(), AlmaDocs.EloDoc.class));
                elos.computeIfAbsent(e.dono(), ignored -> new HashMap<>()).put(e.slot(), e);
            }
            for (var d : store.load("soul_conta")) {
                contas.put(UUID.fromString(d.id()),
                        Objects.requireNonNull(JSON.fromJson(d.payload(), AlmaDocs.Conta.class)));
            }
            // Every receipt goes into recibos; incomplete ones are open trainings and also go into
            // treinos, under the same key.
            for (var d : store.load("soul_recibo")) {
                var r = Objects.requireNonNull(JSON.fromJson(d.payload(), AlmaDocs.Recibo.class));
                recibos.put(d.id(), r);
                // This rebuilds the list of open trainings, so a charge interrupted before a
                // restart is still reconciled by the next passe.
                if (!r.completo()) treinos.put(d.id(), r);
            }
            // If several migration documents load, the last one wins; migrar and migrarAdiadas
            // only ever write the id "1".
            for (var d : store.load("soul_migracao")) {
                migracao = Objects.requireNonNull(JSON.fromJson(d.payload(), AlmaDocs.Migracao.class));
            }
            // Qualquer documento inválido deixa a razão quebrada.
            for (var tabela : AlmaDocs.TIPOS) {
                // A non-empty list for any table is turned into an exception so it takes the same
                // broken path as a parse failure.
                if (!store.invalidDocuments(tabela).isEmpty())
                    throw new IllegalArgumentException("invalid " + tabela);
            }
            // Deferred souls are restored from the migration record so migrarAdiadas can retry
            // them after a restart.
            if (migracao != null) adiadas.addAll(migracao.adiadas());
        } catch (RuntimeException | SQLException e) {
            // The maps may be partly filled at this point; disponivel stays false while this flag
            // is set.
            quebrada = true;
            Diagnostics.transition("SOUL", "alma_documents_invalid=" + e.getClass().getSimpleName());
        }
        // Must be set before the loop below, because reavaliar returns at once while carregada is
        // false.
        carregada = true;
        // Builds the absorption queue from every soul the index already knows.
        for (var a : almas.values()) reavaliar(a);
        // Keeps the absorption queue current as the index changes after loading.
        almas.aoMudar(this::reavaliar);
        // The stale-posto cleanup runs only after a clean load with the feature switched on.
        if (!quebrada && ligada.getAsBoolean()) limparElosVelhos();
    }

    /** Tira dos elos as almas que já não podem ocupar um posto. */
    private void limparElosVelhos() {
        // novo is reassigned only when a posto is cleared, so a reference other than e marks a
        // document that needs saving.
        var limpos = new ArrayList<AlmaDocs.EloDoc>();
        for (var slots : elos.values()) {
            for (var e : slots.values()) {
                var novo = e;
                for (var slot : AlmaView.SlotElo.values()) {
                    var posto = e.posto(slot);
                    // A posto is dropped when postoValido rejects it: the soul is not the owner's,
                    // is not an ITEM, or is not absorbed.
                    if (!posto.isEmpty() && postoValido(e.dono(), posto).isEmpty())
                        novo = novo.com(slot, "");
                }
                if (novo != e) limpos.add(novo);
            }
        }
        if (limpos.isEmpty()) return;
        try {
            // All cleaned documents are written in one transaction, with a single audit entry
            // holding the count.
            store.transaction(tx -> {
                for (var e : limpos)
                    tx.save("soul_elo", e.dono() + ":" + e.slot(), JSON.toJsonTree(e));
                tx.audit("system", "soul.alma.elo_limpo", "", String.valueOf(limpos.size()));
                return null;
            });
        } catch (SQLException e) {
            // As leituras já passam por postoValido.
            Diagnostics.transition("SOUL", "alma_elo_cleanup_pending");
        }
        // The maps are updated after the try in both outcomes; readers such as elo() filter postos
        // through postoValido anyway.
        for (var e : limpos) elos.get(e.dono()).put(e.slot(), e);
    }

    /** Item na mão sem Panteão ou sem destino ainda precisa ser absorvido. */
    private boolean precisaAbsorver(SoulRecord a) {
        if (a.state() != SoulRecord.State.ITEM) return false;
        if (!panteao.containsKey(a.id())) return true;
        // A held item whose deliveryTo is null is queued even if it already has a Panteão;
        // absorverUma then rewrites it with the owner as destination.
        if (a.deliveryTo() == null) return true;
        return false;
    }

    /**
     * Adds the soul to its owner's queue or removes it; an emptied set is dropped, so
     * aAbsorver.isEmpty() in passe means nothing is left to absorb.
     */
    private void reavaliar(SoulRecord a) {
        if (!carregada) return;
        if (precisaAbsorver(a)) {
            aAbsorver.computeIfAbsent(a.owner(), ignored -> new LinkedHashSet<>()).add(a.id());
        } else {
            var pendentes = aAbsorver.get(a.owner());
            if (pendentes != null) {
                pendentes.remove(a.id());
                if (pendentes.isEmpty()) aAbsorver.remove(a.owner());
            }
        }
    }

    /**
     * The default vínculo is not stored; it is written only when some operation saves this soul's
     * vínculo.
     */
    private AlmaDocs.Vinculo vinculo(UUID alma) {
        return vinculos.getOrDefault(alma, AlmaDocs.Vinculo.inicial(true));
    }

    private AlmaDocs.Conta conta(UUID dono) {
        return contas.getOrDefault(dono, AlmaDocs.Conta.nova());
    }

    private long agora() {
        return amb.agoraMs();
    }

    /**
     * Injured while the environment's injured-until time lies after now; at the exact instant it
     * counts as healed.
     */
    public boolean ferida(UUID alma) {
        return amb.feridaAteMs(alma) > agora();
    }

    /** Absorvida = tem Panteão e não foi consumida. */
    public boolean absorvida(UUID alma) {
        var p = panteao.get(alma);
        return p != null && p.consumida() == null;
    }

    /**
     * Accepts 1 to 128 characters from letters, digits and _ . : -; null is rejected. A colon is
     * allowed, so an opId may itself contain ':' inside a key.
     */
    private static boolean opValida(String opId) {
        return opId != null && opId.matches("[a-zA-Z0-9_.:-]{1,128}");
    }

    /** Chave do recibo: dono, ação e opId. */
    private static String chave(UUID dono, String acao, String opId) {
        // For example "<owner uuid>:despertar:op1"; the same string is both the recibos map key
        // and the soul_recibo document id.
        return dono + ":" + acao + ":" + opId;
    }

    /**
     * Null or malformed text yields null, so callers report NOT_FOUND instead of throwing.
     */
    private static UUID uuid(String texto) {
        try {
            return texto == null ? null : UUID.fromString(texto);
        } catch (IllegalArgumentException bobagem) {
            return null;
        }
    }

    /** Só devolve a alma se ela pertencer ao dono. */
    private SoulRecord doDono(UUID dono, String soulId) {
        // Returns null when the text is not a UUID, the soul is unknown, or it belongs to another
        // owner.
        var alma = uuid(soulId);
        var a = alma == null ? null : almas.get(alma);
        return a != null && a.owner().equals(dono) ? a : null;
    }

    /**
     * Scans every slot of the owner, not only the active one, so a soul held in any elo is not
     * spendable.
     */
    private boolean emAlgumElo(UUID dono, UUID alma) {
        var slots = elos.get(dono);
        if (slots == null) return false;
        var id = alma.toString();
        for (var e : slots.values()) if (e.tem(id)) return true;
        return false;
    }

    /**
     * The slot number comes from the environment; a missing document yields an empty, unsaved doc
     * for that slot.
     */
    private AlmaDocs.EloDoc eloAtivo(UUID dono) {
        int slot = amb.slotAtivo(dono);
        var e = elos.get(dono) == null ? null : elos.get(dono).get(slot);
        return e == null ? AlmaDocs.EloDoc.vazio(dono, slot) : e;
    }

    /**
     * Ascending order by stars, bond level, bond XP, amb.investido, record level, and finally id,
     * so the order is total. Two stars sorts after one star at any level.
     */
    private Comparator<SoulRecord> porProgresso() {
        return Comparator
                .<SoulRecord>comparingInt(s -> vinculo(s.id()).estrelas())
                .thenComparingInt(s -> vinculo(s.id()).nivel())
                .thenComparingLong(s -> vinculo(s.id()).xp())
                .thenComparingLong(amb::investido)
                .thenComparingInt(SoulRecord::level)
                .thenComparing(SoulRecord::id);
    }

    /** Pode ser gasta como cópia ou dissolvida. */
    private boolean gastavel(SoulRecord a) {
        // Every condition must hold: absorbed item with a destination, in no elo, not injured, not
        // busy in the environment, and without an open training.
        return a.state() == SoulRecord.State.ITEM
                && absorvida(a.id())
                && a.deliveryTo() != null
                && !emAlgumElo(a.owner(), a.id())
                && !ferida(a.id())
                && !amb.ocupada(a)
                && !temTreinoAberto(a.id());
    }

    /**
     * Linear scan of the open trainings, comparing the stored soul id text.
     */
    private boolean temTreinoAberto(UUID alma) {
        var id = alma.toString();
        for (var r : treinos.values()) if (id.equals(r.alma())) return true;
        return false;
    }

    /** Almas no elo ativo primeiro; depois a de maior progresso. */
    private Comparator<SoulRecord> principalPrimeiro(AlmaDocs.EloDoc apoio) {
        // Booleans sort false first, so souls held in the active elo come first; the reversed
        // progress order then puts the most advanced soul ahead. min() of this picks the
        // principal.
        return Comparator.<SoulRecord, Boolean>comparing(s -> !apoio.tem(s.id().toString()))
                .thenComparing(porProgresso().reversed());
    }

    /**
     * Principal of a definition for an owner, skipping one id: dissolver excludes the soul being
     * dissolved and creditarVinculo passes null. Returns null when no other non-consumed soul of
     * the definition remains.
     */
    private SoulRecord principal(UUID dono, String definicao, UUID excluir) {
        var apoio = eloAtivo(dono);
        return almas.doDono(dono).stream()
                .filter(a -> a.state() != SoulRecord.State.CONSUMED && a.definition().equals(definicao)
                        && !a.id().equals(excluir))
                .min(principalPrimeiro(apoio))
                .orElse(null);
    }

    /** Cópias gastáveis da mesma definição, as de menor progresso primeiro. */
    private List<SoulRecord> copiasGastaveis(SoulRecord alvo) {
        // The target itself is excluded; the ascending sort makes custo spend the least advanced
        // copies first.
        var copias = new ArrayList<SoulRecord>();
        for (var a : almas.doDono(alvo.owner())) {
            if (!a.id().equals(alvo.id()) && a.definition().equals(alvo.definition())
                    && gastavel(a)) copias.add(a);
        }
        copias.sort(porProgresso());
        return copias;
    }

    private AlmaView.Alma vista(SoulRecord a, AlmaDocs.EloDoc apoio) {
        var def = amb.definicao(a.definition());
        var v = vinculo(a.id());
        // Remaining injury in ms is rounded up to whole seconds and capped at Integer.MAX_VALUE:
        // 1500 ms gives 2 s, zero or negative gives 0.
        long ferida = amb.feridaAteMs(a.id()) - agora();
        int segundos = ferida > 0 ? (int) Math.min(Integer.MAX_VALUE, (ferida + 999L) / 1000L) : 0;
        // Priority of the shown posto: injured, then guardian (ASSIGNED), then expedition,
        // otherwise Panteão.
        var posto = segundos > 0 ? AlmaView.Posto.FERIDA
                : a.state() == SoulRecord.State.ASSIGNED ? AlmaView.Posto.GUARDIAO
                : emExpedicao.test(a.id()) ? AlmaView.Posto.EXPEDICAO
                : AlmaView.Posto.PANTEAO;
        // At the cap for its stars, XP to the next level is reported as 0. The last two values
        // tell whether the soul is in the active elo and whether it is still unseen.
        int teto = AlmaRegras.tetoVinculo(v.estrelas());
        return new AlmaView.Alma(a.id().toString(), a.definition(),
                def == null ? a.definition() : def.name(),
                def == null ? 0 : def.rarity(),
                def == null ? "" : def.iconItem(),
                v.estrelas(), v.nivel(), v.xp(),
                v.nivel() < teto ? AlmaRegras.xpParaProximo(v.nivel()) : 0, teto,
                posto, segundos,
                apoio.tem(a.id().toString()), !v.vista());
    }

    /**
     * Returns null when unavailable; otherwise it builds the whole profile from the index, the
     * catalog and the account.
     */
    public AlmaView.Perfil perfil(UUID dono) {
        if (!disponivel()) return null;
        var apoio = eloAtivo(dono);
        // Despite its name, this list holds the owner's non-consumed souls; copias counts them per
        // definition.
        var consumidas = new ArrayList<SoulRecord>();
        var copias = new HashMap<String, Integer>();
        for (var a : almas.doDono(dono)) {
            if (a.state() != SoulRecord.State.CONSUMED) {
                consumidas.add(a);
                copias.merge(a.definition(), 1, Integer::sum);
            }
        }
        // Grouped by definition, with the principal first inside each group.
        consumidas.sort(Comparator.comparing(SoulRecord::definition)
                .thenComparing(principalPrimeiro(apoio)));
        var almas = new ArrayList<AlmaView.Alma>(consumidas.size());
        for (var a : consumidas) almas.add(vista(a, apoio));
        var definicoes = new ArrayList<AlmaView.Definicao>();
        for (var d : amb.catalogo()) {
            int n = copias.getOrDefault(d.id(), 0);
            // As de fora do sorteio só aparecem para quem as tem.
            if (FORA_DO_SORTEIO.contains(d.id()) && n == 0) continue;
            // Reports n - 1 extra copies beyond the first, never below 0: three held gives 2, none
            // held gives 0.
            definicoes.add(new AlmaView.Definicao(d.id(), d.name(), d.rarity(), d.iconItem(), Math.max(0, n - 1)));
        }
        var conta = conta(dono);
        return new AlmaView.Perfil(1, List.copyOf(almas), List.copyOf(definicoes), elo(dono),
                conta.fragmentos(), conta.marcos(), conta.presente());
    }

    /**
     * Returns null when unavailable; every posto is filtered through postoValido before being
     * shown.
     */
    public AlmaView.Elo elo(UUID dono) {
        if (!disponivel()) return null;
        var apoio = eloAtivo(dono);
        // The number of open ecos gates the shown postos: 0 shows only chamado, 1 adds eco1, 2 or
        // more adds eco2.
        int slots = amb.ecosAbertos(dono);
        // Devolve só os postos ainda válidos, não o que está salvo.
        return new AlmaView.Elo(postoValido(dono, apoio.chamado()),
                slots >= 1 ? postoValido(dono, apoio.eco1()) : "",
                slots >= 2 ? postoValido(dono, apoio.eco2()) : "", slots);
    }

    /**
     * Empty stays empty; otherwise the id comes back unchanged only for an absorbed ITEM of this
     * owner, else "".
     */
    private String postoValido(UUID dono, String soulId) {
        if (soulId.isEmpty()) return "";
        var a = doDono(dono, soulId);
        return a != null && a.state() == SoulRecord.State.ITEM && absorvida(a.id())
                ? soulId : "";
    }

    /**
     * Null for an unknown, foreign or consumed soul, and when unavailable.
     */
    public AlmaView.Alma alma(UUID dono, String soulId) {
        if (!disponivel()) return null;
        var a = doDono(dono, soulId);
        return a == null || a.state() == SoulRecord.State.CONSUMED ? null : vista(a, eloAtivo(dono));
    }

    /** O preço da próxima estrela, usado tanto na cotação quanto no despertar. */
    private record Custo(int nova, int copiasPrecisa, List<SoulRecord> copias, int copiasTem,
                         long fragmentos) {
        /** Resumo do custo cotado; muda se as cópias ou o estado mudarem. */
        String assinatura(String alma, int vinculoNivel, boolean provaFeita) {
            // The input covers soul id, target star, fragment cost, bond level, proof flag and the
            // id and claim of each chosen copy, so any change among them gives another signature
            // and despertar rejects the stale quote.
            var linhas = new StringBuilder(alma).append('|').append(nova).append('|')
                    .append(fragmentos).append('|').append(vinculoNivel).append('|').append(provaFeita);
            for (var c : copias) linhas.append('|').append(c.id()).append('.').append(c.claim());
            try {
                var digesto = MessageDigest.getInstance("SHA-256")
                        .digest(linhas.toString().getBytes(StandardCharsets.UTF_8));
                // Only the first 16 bytes of the digest are kept, giving 32 hex characters.
                return HexFormat.of().formatHex(digesto, 0, 16);
            } catch (NoSuchAlgorithmException impossivel) {
                // SHA-256 is required on every Java platform, so this checked exception is only
                // rewrapped.
                throw new IllegalStateException(impossivel);
            }
        }
    }

    /**
     * If copiasPara says 2 and three copies are spendable, the two least advanced are taken at
     * fragmentosPara; with only one, the list is empty and the price is fragmentosSemCopia.
     * copiasTem always reports the full count.
     */
    private Custo custo(SoulRecord alma, AlmaDocs.Vinculo vinculo) {
        int nova = vinculo.estrelas() + 1;
        int precisa = AlmaRegras.copiasPara(nova);
        var copias = copiasGastaveis(alma);
        boolean completo = copias.size() >= precisa;
        return new Custo(nova, precisa,
                completo ? List.copyOf(copias.subList(0, precisa)) : List.of(),
                copias.size(),
                completo ? AlmaRegras.fragmentosPara(nova) : AlmaRegras.fragmentosSemCopia(nova));
    }

    /**
     * Null for unknown, foreign or consumed souls; otherwise a quote whose signature is checked
     * later by despertar.
     */
    public AlmaView.Cotacao cotacao(UUID dono, String soulId) {
        if (!disponivel()) return null;
        var alma = doDono(dono, soulId);
        if (alma == null || alma.state() == SoulRecord.State.CONSUMED) return null;
        var vinculo = vinculo(alma.id());
        long fragmentos = conta(dono).fragmentos();
        boolean teto = vinculo.nivel() >= AlmaRegras.tetoVinculo(vinculo.estrelas());
        // Five stars is the top: a fixed quote with no cost, not available and with an empty
        // signature.
        if (vinculo.estrelas() >= 5)
            return new AlmaView.Cotacao(soulId, 5, 0, 0, 0, fragmentos, false, false, teto, false, "");
        var c = custo(alma, vinculo);
        boolean exigeProva = AlmaRegras.exigeProva(c.nova());
        boolean provaFeita = vinculo.provas().contains(c.nova());
        // Availability repeats despertar's checks: bond at cap, enough fragments, proof done when
        // required, soul not busy and no open training.
        boolean disponivel = teto && fragmentos >= c.fragmentos()
                && (!exigeProva || provaFeita) && !amb.ocupada(alma) && !temTreinoAberto(alma.id());
        return new AlmaView.Cotacao(soulId, c.nova(), c.copiasPrecisa(), c.copiasTem(),
                c.fragmentos(), fragmentos, exigeProva, provaFeita, teto, disponivel,
                c.assinatura(soulId, vinculo.nivel(), provaFeita));
    }

    /**
     * False when unavailable or when the id is not a UUID; an unknown soul reads its default
     * vínculo.
     */
    public boolean provaFeita(String almaId, int nova) {
        var alma = uuid(almaId);
        return disponivel() && alma != null && vinculo(alma).provas().contains(nova);
    }

    /** Põe ou tira (soulId vazio) uma alma num posto do elo ativo. */
    public ResultCode equiparElo(UUID dono, AlmaView.SlotElo slot, String soulId, String opId) {
        // Order of checks: availability, arguments, receipt replay, combat, open ecos, then the
        // soul itself.
        if (!disponivel()) return ResultCode.PROVIDER_UNAVAILABLE;
        if (dono == null || slot == null || !opValida(opId)) return ResultCode.INVALID;
        // The id is trimmed and, when it parses as a UUID, rewritten in canonical form so case
        // variants match receipts and stored postos; other text stays as given and later fails as
        // NOT_FOUND.
        var id = soulId == null ? "" : soulId.trim();
        var lida = uuid(id);
        if (lida != null) id = lida.toString();
        var chaveRecibo = chave(dono, "elo", opId);
        var ja = recibos.get(chaveRecibo);
        // A replay of the same opId succeeds only when slot and id match what was recorded; it is
        // checked before combat, so a replay succeeds even mid-combat.
        if (ja != null) return ja.chave().equals(slot + "|" + id) ? ResultCode.SUCCESS : ResultCode.CONFLICT;
        if (amb.emCombate(dono)) return ResultCode.DENIED;
        int ecos = amb.ecosAbertos(dono);
        // ECO1 needs at least one open eco and ECO2 at least two; the chamado posto is always
        // allowed.
        if ((slot == AlmaView.SlotElo.ECO1 && ecos < 1) || (slot == AlmaView.SlotElo.ECO2 && ecos < 2))
            return ResultCode.NO_PERMISSION;
        var atual = eloAtivo(dono);
        AlmaDocs.EloDoc novo;
        // An empty id clears the posto; nothing is checked about the soul that was there.
        if (id.isEmpty()) {
            novo = atual.com(slot, "");
        } else {
            var alma = doDono(dono, id);
            if (alma == null) return ResultCode.NOT_FOUND;
            // The soul must be an absorbed item, not injured and not on an expedition.
            if (alma.state() != SoulRecord.State.ITEM || !absorvida(alma.id())
                    || ferida(alma.id()) || emExpedicao.test(alma.id()))
                return ResultCode.INVALID_STATE;
            // Duas almas da mesma definição não ocupam o mesmo elo.
            for (var outro : AlmaView.SlotElo.values()) {
                // Compares each other posto of the active elo; a posto already holding this same
                // id is ignored because it is about to be removed.
                var chamada = atual.posto(outro);
                if (outro != slot && !chamada.isEmpty() && !chamada.equals(id)) {
                    var l = doDono(dono, chamada);
                    if (l != null && l.state() == SoulRecord.State.ITEM && l.definition().equals(alma.definition()))
                        return ResultCode.CONFLICT;
                }
            }
            // sem(id) first removes the soul from any other posto of this elo, so moving it never
            // leaves it in two postos.
            novo = atual.sem(id).com(slot, id);
        }
        // The receipt stores "slot|id"; only the active slot's document is saved.
        var recibo = AlmaDocs.Recibo.feito("elo", dono, slot + "|" + id, ResultCode.SUCCESS.name(), agora());
        try {
            store.transaction(tx -> {
                tx.save("soul_elo", dono + ":" + novo.slot(), JSON.toJsonTree(novo));
                tx.save("soul_recibo", chaveRecibo, JSON.toJsonTree(recibo));
                return null;
            });
        } catch (SQLException e) {
            return ResultCode.PERSISTENCE_FAILURE;
        }
        // Memory changes only after the commit, so a failed save leaves the elo and receipts as
        // they were.
        elos.computeIfAbsent(dono, ignored -> new HashMap<>()).put(novo.slot(), novo);
        recibos.put(chaveRecibo, recibo);
        return ResultCode.SUCCESS;
    }

    /**
     * Sobe uma estrela gastando cópias e fragmentos.
     * @param estrelasEsperadas as estrelas depois da subida, como cotadas
     * @param clienteCombinado a assinatura recebida na cotação
     */
    public ResultCode despertar(UUID dono, String soulId, int estrelasEsperadas,
                                String clienteCombinado, String opId) {
        // Validates the arguments, replays by receipt, then recomputes the cost and checks it
        // against the signature from the quote.
        if (!disponivel()) return ResultCode.PROVIDER_UNAVAILABLE;
        if (dono == null || !opValida(opId) || clienteCombinado == null) return ResultCode.INVALID;
        var chaveRecibo = chave(dono, "despertar", opId);
        var recibo = recibos.get(chaveRecibo);
        // The receipt content joins soul, expected stars and signature; a replay with any other
        // value returns CONFLICT.
        var conteudo = soulId + "|" + estrelasEsperadas + "|" + clienteCombinado;
        if (recibo != null) return recibo.chave().equals(conteudo) ? ResultCode.SUCCESS : ResultCode.CONFLICT;
        var alma = doDono(dono, soulId);
        if (alma == null || alma.state() == SoulRecord.State.CONSUMED) return ResultCode.NOT_FOUND;
        var vinculo = vinculo(alma.id());
        if (vinculo.estrelas() >= 5) return ResultCode.LIMIT_REACHED;
        // The expected stars must be exactly one above the current ones, otherwise the quote is
        // stale.
        if (estrelasEsperadas != vinculo.estrelas() + 1) return ResultCode.CONFLICT;
        var c = custo(alma, vinculo);
        // A assinatura tem de bater com o custo recalculado agora.
        boolean provaFeita = vinculo.provas().contains(c.nova());
        // If a copy was spent or changed since the quote, its id or claim differs, the signature
        // no longer matches, and the call fails with CONFLICT.
        if (!c.assinatura(soulId, vinculo.nivel(), provaFeita).equals(clienteCombinado)) return ResultCode.CONFLICT;
        // The bond must be at the cap for the current stars before a new star is allowed.
        if (vinculo.nivel() < AlmaRegras.tetoVinculo(vinculo.estrelas())) return ResultCode.INVALID_STATE;
        if (AlmaRegras.exigeProva(c.nova()) && !provaFeita) return ResultCode.INVALID_STATE;
        if (amb.ocupada(alma) || temTreinoAberto(alma.id())) return ResultCode.CONFLICT;
        var conta = conta(dono);
        if (conta.fragmentos() < c.fragmentos()) return ResultCode.INSUFFICIENT;
        // O XP guardado das cópias passa para a alma despertada.
        long creditar = 0;
        // Sums the saved XP of each spent copy: copies holding 120 and 30 credit 150 onto the
        // awakened soul along with the new star.
        for (var copia : c.copias()) creditar += vinculo(copia.id()).xpGuardado();
        var novoVinculo = vinculo.estrela(c.nova()).creditando(creditar);
        var novaConta = conta.fragmentos(conta.fragmentos() - c.fragmentos());
        var novoRecibo = AlmaDocs.Recibo.feito("despertar", dono, conteudo,
                ResultCode.SUCCESS.name(), agora());
        var consumidas = new ArrayList<SoulRecord>();
        var novosPanteao = new HashMap<UUID, AlmaDocs.Panteao>();
        var novosVinculos = new HashMap<UUID, AlmaDocs.Vinculo>();
        for (var copia : c.copias()) {
            // Each copy becomes consumed, its Panteão records "despertar:" plus the target id, and
            // its vínculo drops the saved XP so that XP cannot be credited twice.
            consumidas.add(copia.consumed());
            novosPanteao.put(copia.id(), panteao.get(copia.id()).consumindo("despertar:" + alma.id()));
            novosVinculos.put(copia.id(), vinculo(copia.id()).semGuardado());
        }
        try {
            // Everything goes in one transaction; on failure nothing in memory changes and no
            // receipt exists, so the same opId runs all checks again.
            store.transaction(tx -> {
                for (var copia : consumidas) {
                    tx.save("soul", copia.id().toString(), JSON.toJsonTree(copia));
                    tx.save("soul_panteao", copia.id().toString(), JSON.toJsonTree(novosPanteao.get(copia.id())));
                    tx.save("soul_vinculo", copia.id().toString(), JSON.toJsonTree(novosVinculos.get(copia.id())));
                    tx.audit(dono.toString(), "soul.alma.copia_gasta", copia.id().toString(), alma.id().toString());
                }
                tx.save("soul_vinculo", alma.id().toString(), JSON.toJsonTree(novoVinculo));
                tx.save("soul_conta", dono.toString(), JSON.toJsonTree(novaConta));
                tx.save("soul_recibo", chaveRecibo, JSON.toJsonTree(novoRecibo));
                tx.audit(dono.toString(), "soul.alma.despertar", alma.id().toString(),
                        c.nova() + ":" + c.fragmentos());
                return null;
            });
        } catch (SQLException e) {
            return ResultCode.PERSISTENCE_FAILURE;
        }
        // In-memory state and the event follow only after the commit succeeded.
        panteao.putAll(novosPanteao);
        vinculos.putAll(novosVinculos);
        consumidas.forEach(a -> almas.put(a.id(), a));
        vinculos.put(alma.id(), novoVinculo);
        contas.put(dono, novaConta);
        recibos.put(chaveRecibo, novoRecibo);
        amb.evento(alma.id(), dono, "alma.despertar", opId);
        return ResultCode.SUCCESS;
    }

    /**
     * Dissolve uma cópia em fragmentos; o XP guardado dela passa para a
     * principal da definição.
     */
    public ResultCode dissolver(UUID dono, String soulId, String opId) {
        // Validates the arguments, replays by receipt, then lets AlmaRegras decide whether this
        // particular copy may be dissolved.
        if (!disponivel()) return ResultCode.PROVIDER_UNAVAILABLE;
        if (dono == null || !opValida(opId)) return ResultCode.INVALID;
        // String.valueOf turns a null id into "null", so the receipt content is never null.
        var valor = String.valueOf(soulId);
        var chaveRecibo = chave(dono, "dissolver", opId);
        var ja = recibos.get(chaveRecibo);
        if (ja != null) return ja.chave().equals(valor) ? ResultCode.SUCCESS : ResultCode.CONFLICT;
        var alma = doDono(dono, soulId);
        if (alma == null || alma.state() == SoulRecord.State.CONSUMED) return ResultCode.NOT_FOUND;
        var def = amb.definicao(alma.definition());
        if (def == null) return ResultCode.NOT_FOUND;
        // The soul must be spendable: absorbed item with a destination, in no elo, not injured,
        // not busy and without an open training.
        if (!gastavel(alma)) return ResultCode.INVALID_STATE;
        var irmas = almas.doDono(dono).stream()
                .filter(s -> s.state() != SoulRecord.State.CONSUMED && s.definition().equals(alma.definition()))
                .sorted(principalPrimeiro(eloAtivo(dono))).toList();
        // Parallel arrays in the same order as irmas (principal first), with livre taken from
        // gastavel.
        int[] estrelas = new int[irmas.size()];
        int[] nivel = new int[irmas.size()];
        boolean[] livre = new boolean[irmas.size()];
        for (int i = 0; i < irmas.size(); i++) {
            var v = vinculo(irmas.get(i).id());
            estrelas[i] = v.estrelas();
            nivel[i] = v.nivel();
            livre[i] = gastavel(irmas.get(i));
        }
        // Só a alma escolhida pelas regras pode ser dissolvida.
        var decisao = AlmaRegras.escolherDissolucao(estrelas, nivel, livre,
                AlmaRegras.protegeDissolver());
        // The rule returns one index; only when it points at this soul does the dissolution go
        // ahead.
        if (!decisao.pode() || !irmas.get(decisao.indice()).id().equals(alma.id()))
            return ResultCode.INVALID_STATE;
        var conta = conta(dono);
        // The fragment reward depends on the definition's rarity and the balance is capped at
        // FRAGMENTOS_MAX.
        var novaConta = conta.fragmentos(Math.min(FRAGMENTOS_MAX,
                conta.fragmentos() + AlmaRegras.dissolver(def.rarity())));
        var consumed = alma.consumed();
        var novoPanteao = panteao.get(alma.id()).consumindo("dissolver");
        var velho = vinculo(alma.id());
        // The principal is chosen without the dissolved soul; its vínculo receives the dissolved
        // soul's saved XP.
        var canonico = principal(dono, alma.definition(), alma.id());
        var canonicoAntes = vinculo(canonico.id());
        var canonicoVinc = canonicoAntes.creditando(velho.xpGuardado());
        var novoRecibo = AlmaDocs.Recibo.feito("dissolver", dono, valor, ResultCode.SUCCESS.name(), agora());
        try {
            store.transaction(tx -> {
                tx.save("soul", consumed.id().toString(), JSON.toJsonTree(consumed));
                tx.save("soul_panteao", consumed.id().toString(), JSON.toJsonTree(novoPanteao));
                tx.save("soul_vinculo", consumed.id().toString(), JSON.toJsonTree(velho.semGuardado()));
                tx.save("soul_vinculo", canonico.id().toString(), JSON.toJsonTree(canonicoVinc));
                tx.save("soul_conta", dono.toString(), JSON.toJsonTree(novaConta));
                tx.save("soul_recibo", chaveRecibo, JSON.toJsonTree(novoRecibo));
                // The audit records the amount actually added after the cap, which can be less
                // than the reward.
                tx.audit(dono.toString(), "soul.alma.dissolver", consumed.id().toString(),
                        String.valueOf(novaConta.fragmentos() - conta.fragmentos()));
                return null;
            });
        } catch (SQLException e) {
            return ResultCode.PERSISTENCE_FAILURE;
        }
        panteao.put(consumed.id(), novoPanteao);
        almas.put(consumed.id(), consumed);
        contas.put(dono, novaConta);
        recibos.put(chaveRecibo, novoRecibo);
        vinculos.put(consumed.id(), velho.semGuardado());
        vinculos.put(canonico.id(), canonicoVinc);
        amb.evento(consumed.id(), dono, "alma.dissolvida", opId);
        return ResultCode.SUCCESS;
    }

    /**
     * Compra XP de vínculo com TP. O recibo é gravado incompleto antes da
     * cobrança e concluído quando ela é aprovada.
     */
    public ResultCode treinar(UUID dono, String soulId, long quantidade, String opId) {
        // Validates the arguments, records an incomplete receipt, charges TP, and then completes
        // or deletes the receipt according to the charge's answer.
        if (!disponivel()) return ResultCode.PROVIDER_UNAVAILABLE;
        if (dono == null || !opValida(opId)) return ResultCode.INVALID;
        // Quantity must lie between 1 and 1,000,000 XP.
        if (quantidade < 1L || quantidade > 1_000_000L) return ResultCode.INVALID;
        var conteudo = soulId + "|" + quantidade;
        var chaveRecibo = chave(dono, "treinar", opId);
        var ja = recibos.get(chaveRecibo);
        // A different content for the same opId conflicts and a completed receipt replays SUCCESS;
        // an open one skips creation and charges again under the same reference.
        if (ja != null && !ja.chave().equals(conteudo)) return ResultCode.CONFLICT;
        if (ja != null && ja.completo()) return ResultCode.SUCCESS;
        var alma = doDono(dono, soulId);
        if (alma == null || alma.state() == SoulRecord.State.CONSUMED) return ResultCode.NOT_FOUND;
        if (ja == null) {
            // Um treino aberto por alma.
            if (temTreinoAberto(alma.id())) return ResultCode.CONFLICT;
            long falta = vinculo(alma.id()).faltaProTeto();
            // Cannot exceed what is left to the cap: with 40 left, a request for 50 returns
            // LIMIT_REACHED.
            if (falta <= 0L || quantidade > falta) return ResultCode.LIMIT_REACHED;
            long xpGasto;
            try {
                // TP price is quantity times TP_POR_XP; an overflow becomes INVALID instead of
                // wrapping.
                xpGasto = Math.multiplyExact(quantidade, AlmaRegras.TP_POR_XP);
            } catch (ArithmeticException estouro) {
                return ResultCode.INVALID;
            }
            // The receipt starts incomplete, holding the soul id and TP amount, and is saved alone
            // before the charge so a restart finds it in treinos.
            ja = new AlmaDocs.Recibo(1, "treinar", dono, conteudo, ResultCode.SUCCESS.name(),
                    false, agora(), soulId, xpGasto);
            try { store.save("soul_recibo", chaveRecibo, JSON.toJsonTree(ja)); }
            catch (SQLException e) { return ResultCode.PERSISTENCE_FAILURE; }
            // From here the training counts as open, which blocks despertar, dissolving and a
            // second training for this soul.
            recibos.put(chaveRecibo, ja);
            treinos.put(chaveRecibo, ja);
        }
        ResourceDecision taxa;
        // The charge reference "soul-treino:<opId>" is the same one reconciliarTreinos queries; an
        // exception from the environment leaves the receipt open.
        try { taxa = amb.cobrarTp(dono, ja.quantia(), "soul-treino:" + opId); }
        catch (RuntimeException indisponivel) { return ResultCode.PROVIDER_UNAVAILABLE; }
        if (taxa == ResourceDecision.APPROVED) return concluirTreino(chaveRecibo, ja, alma, quantidade);
        // Recusa definitiva apaga o recibo; qualquer outra resposta o mantém aberto.
        if (taxa == ResourceDecision.INSUFFICIENT || taxa == ResourceDecision.DENIED) {
            // A definite refusal deletes the open receipt; if the delete fails the caller gets
            // PERSISTENCE_FAILURE and the receipt stays open for reconciliation.
            if (!apagarTreino(chaveRecibo)) return ResultCode.PERSISTENCE_FAILURE;
            return taxa == ResourceDecision.INSUFFICIENT ? ResultCode.INSUFFICIENT : ResultCode.DENIED;
        }
        // Any other answer keeps the receipt open for reconciliarTreinos to settle later.
        return ResultCode.PROVIDER_UNAVAILABLE;
    }

    /**
     * Adds the bought XP through somando and marks the receipt complete in one transaction; only
     * then does it leave the open-training list.
     */
    private ResultCode concluirTreino(String chaveRecibo, AlmaDocs.Recibo bilhete, SoulRecord alma, long evolucao) {
        var novoVinculo = vinculo(alma.id()).somando(evolucao);
        var quitado = bilhete.concluido();
        try {
            store.transaction(tx -> {
                tx.save("soul_vinculo", alma.id().toString(), JSON.toJsonTree(novoVinculo));
                tx.save("soul_recibo", chaveRecibo, JSON.toJsonTree(quitado));
                tx.audit(alma.owner().toString(), "soul.alma.treino", alma.id().toString(), String.valueOf(evolucao));
                return null;
            });
        } catch (SQLException e) {
            return ResultCode.PERSISTENCE_FAILURE;
        }
        vinculos.put(alma.id(), novoVinculo);
        recibos.put(chaveRecibo, quitado);
        treinos.remove(chaveRecibo);
        amb.evento(alma.id(), alma.owner(), "alma.vinculo", String.valueOf(novoVinculo.nivel()));
        return ResultCode.SUCCESS;
    }

    /**
     * Deletes the receipt from the store first; memory is cleared only when the delete succeeded.
     */
    private boolean apagarTreino(String chaveRecibo) {
        try { store.delete("soul_recibo", chaveRecibo); } catch (SQLException e) { return false; }
        recibos.remove(chaveRecibo);
        treinos.remove(chaveRecibo);
        return true;
    }

    /**
     * Only flips the seen flag in memory and marks the soul dirty; a soul already seen is left
     * untouched.
     */
    public ResultCode marcarVista(UUID dono, String soulId) {
        if (!disponivel()) return ResultCode.PROVIDER_UNAVAILABLE;
        var alma = doDono(dono, soulId);
        if (alma == null) return ResultCode.NOT_FOUND;
        var v = vinculo(alma.id());
        if (!v.vista()) {
            vinculos.put(alma.id(), v.visto());
            vinculosSujos.add(alma.id());
        }
        return ResultCode.SUCCESS;
    }

    /** XP de vínculo ganho em jogo, limitado pelo teto do vínculo e pelo teto por hora. */
    public void ganharVinculo(UUID dono, String soulId, long xp, String origem) {
        // Input problems are silently ignored; origem must be 1 to 32 of lowercase letters, digits
        // and _ . : -.
        if (!disponivel() || dono == null || xp <= 0L
                || origem == null || !origem.matches("[a-z0-9_.:-]{1,32}")) return;
        var alma = doDono(dono, soulId);
        if (alma == null || alma.state() == SoulRecord.State.CONSUMED) return;
        var v = vinculo(alma.id());
        long falta = v.faltaProTeto();
        if (falta <= 0L) return;
        var conta = conta(dono);
        long agora = agora();
        // Hourly bucket = epoch ms / 3,600,000; a sum recorded for an earlier bucket counts as 0,
        // so the hourly limit resets every hour.
        long hora = agora / 3_600_000L;
        long jaNaHora = conta.xpHoraBloco() == hora ? conta.xpHoraSoma() : 0L;
        // With an hourly limit of 500, 450 already earned this hour, xp 100 and 80 left to the
        // cap: min(min(100, 80), 50) = 50 credited.
        long credito = Math.min(Math.min(xp, falta), amb.vinculoTetoHora() - jaNaHora);
        if (credito <= 0L) return;
        var novoVinculo = v.somando(credito);
        // Memory only; the dirty sets make the next passe write both the vínculo and the account.
        vinculos.put(alma.id(), novoVinculo);
        vinculosSujos.add(alma.id());
        contas.put(dono, conta.xpHora(hora, jaNaHora + credito));
        contasSujas.add(dono);
        if (novoVinculo.nivel() != v.nivel())
            amb.evento(alma.id(), dono, "alma.vinculo", String.valueOf(novoVinculo.nivel()));
    }

    /** Marca quando a recarga de {@code tipo} termina, no máximo um dia à frente. */
    public void marcarRecarga(UUID dono, String tipo, long completoEm) {
        // Ignored when unavailable, on bad arguments, or on a negative time; tipo is 1 to 32 of
        // lowercase letters, digits and _.
        if (!disponivel() || dono == null || tipo == null || !tipo.matches("[a-z0-9_]{1,32}")
                || completoEm < 0) return;
        var c = conta(dono);
        // A new type is refused once RECARGAS_MAX types exist; an existing type can always be
        // updated.
        if (!c.recargas().containsKey(tipo) && c.recargas().size() >= RECARGAS_MAX) return;
        // Stored as the earlier of the given time and now plus one day, and flushed later by
        // descarregar.
        contas.put(dono, c.recarga(tipo, Math.min(completoEm, agora() + UM_DIA_MS)));
        contasSujas.add(dono);
    }

    /** Quando a recarga de {@code tipo} termina (0 = nunca marcada). */
    public long recargaAte(UUID dono, String tipo) {
        // Answers even when unavailable, from whatever is in memory; an unknown type gives 0.
        if (dono == null || tipo == null) return 0L;
        return conta(dono).recargas().getOrDefault(tipo, 0L);
    }

    /** Grava Panteão e vínculo de uma alma nova na transação de quem chama. */
    public Runnable estagiarNova(SqliteStore.Transaction tx, SoulRecord alma, String origem) throws SQLException {
        // The new Panteão has the current time, the given origin and no consumption; the vínculo
        // starts as inicial(false).
        var doc = new AlmaDocs.Panteao(1, agora(), origem, null);
        var vinculo = AlmaDocs.Vinculo.inicial(false);
        tx.save("soul_panteao", alma.id().toString(), JSON.toJsonTree(doc));
        tx.save("soul_vinculo", alma.id().toString(), JSON.toJsonTree(vinculo));
        // The maps are updated only when the caller runs the returned Runnable after its commit.
        return () -> {
            panteao.put(alma.id(), doc);
            vinculos.put(alma.id(), vinculo);
        };
    }

    /** Devolve o id da Alma criada, ou "" se nada foi criado. */
    public String presente(UUID dono, String definicao, String opId) {
        // Every failure returns ""; a replay with the same definition returns the soul id stored
        // in the receipt, and a different definition returns "".
        if (!disponivel() || dono == null || !opValida(opId) || definicao == null) return "";
        var chaveRecibo = chave(dono, "presente", opId);
        var ja = recibos.get(chaveRecibo);
        if (ja != null) return ja.chave().equals(definicao) ? ja.resultado() : "";
        var def = amb.definicao(definicao);
        // Refuses an unknown definition, or any gift once the index holds 100,000 or more souls.
        if (def == null || almas.size() >= 100_000) return "";
        // The new soul is an ITEM with fresh random ids, level 1, the owner as destination and the
        // alphabetically first function of its definition.
        var alma = new SoulRecord(UUID.randomUUID(), definicao, dono, UUID.randomUUID(),
                SoulRecord.State.ITEM, null, -1, 1,
                def.functions().stream().sorted().findFirst().orElseThrow(), null, dono);
        var recibo = AlmaDocs.Recibo.feito("presente", dono, definicao, alma.id().toString(),
                agora());
        var contaAntes = conta(dono);
        // Only the opId equal to RECIBO_PRESENTE marks the account; any other opId saves the
        // account unchanged.
        var conta = RECIBO_PRESENTE.equals(opId) ? contaAntes.presenteDado() : contaAntes;
        try {
            // The transaction returns one Runnable joining the environment's and the ledger's
            // post-commit steps; it runs right after the commit, before the remaining memory
            // updates.
            Runnable trava = store.transaction(tx -> {
                tx.save("soul", alma.id().toString(), JSON.toJsonTree(alma));
                Runnable poeira = amb.estagiarCriacao(tx, alma);
                Runnable porta = estagiarNova(tx, alma, opId);
                tx.save("soul_conta", dono.toString(), JSON.toJsonTree(conta));
                tx.save("soul_recibo", chaveRecibo, JSON.toJsonTree(recibo));
                tx.audit(dono.toString(), "soul.alma.presente", alma.id().toString(), opId);
                return () -> { poeira.run(); porta.run(); };
            });
            trava.run();
        } catch (SQLException e) {
            return "";
        }
        almas.put(alma.id(), alma);
        contas.put(dono, conta);
        recibos.put(chaveRecibo, recibo);
        amb.evento(alma.id(), dono, "alma.nova", opId);
        // A new soul may cross a distinct-definition milestone, so milestones are checked right
        // away.
        verificarMarcos(dono);
        return alma.id().toString();
    }

    /**
     * Validates the arguments, replays by receipt, then adds up to 1,000,000 fragments in one
     * transaction.
     */
    public ResultCode creditarFragmentos(UUID dono, long quantidade, String opId) {
        if (!disponivel()) return ResultCode.PROVIDER_UNAVAILABLE;
        if (dono == null || quantidade < 1L || quantidade > 1_000_000L || !opValida(opId))
            return ResultCode.INVALID;
        var chaveRecibo = chave(dono, "fragmentos", opId);
        var valor = String.valueOf(quantidade);
        var ja = recibos.get(chaveRecibo);
        if (ja != null) return ja.chave().equals(valor) ? ResultCode.SUCCESS : ResultCode.CONFLICT;
        // Capped at FRAGMENTOS_MAX: a balance one below the cap plus 10 ends exactly at the cap.
        var c = conta(dono).fragmentos(Math.min(FRAGMENTOS_MAX, conta(dono).fragmentos() + quantidade));
        var recibo = AlmaDocs.Recibo.feito("fragmentos", dono, valor, ResultCode.SUCCESS.name(), agora());
        try {
            store.transaction(tx -> {
                tx.save("soul_conta", dono.toString(), JSON.toJsonTree(c));
                tx.save("soul_recibo", chaveRecibo, JSON.toJsonTree(recibo));
                tx.audit(dono.toString(), "soul.alma.fragmentos", opId, valor);
                return null;
            });
        } catch (SQLException e) {
            return ResultCode.PERSISTENCE_FAILURE;
        }
        contas.put(dono, c);
        recibos.put(chaveRecibo, recibo);
        return ResultCode.SUCCESS;
    }

    /**
     * Credita XP de vínculo. Na principal da definição entra inteiro; noutra
     * alma, o que passa do teto dela vai para a principal.
     */
    public ResultCode creditarVinculo(UUID dono, String soulId, long xp, String opId) {
        // Validates the arguments, replays by receipt, then splits the XP between the soul and its
        // definition's principal.
        if (!disponivel()) return ResultCode.PROVIDER_UNAVAILABLE;
        if (dono == null || xp < 1L || xp > 1_000_000L || !opValida(opId))
            return ResultCode.INVALID;
        var chaveRecibo = chave(dono, "vinculo", opId);
        var valor = soulId + "|" + xp;
        var ja = recibos.get(chaveRecibo);
        if (ja != null) return ja.chave().equals(valor) ? ResultCode.SUCCESS : ResultCode.CONFLICT;
        var alma = doDono(dono, soulId);
        if (alma == null || alma.state() == SoulRecord.State.CONSUMED) return ResultCode.NOT_FOUND;
        var principal = principal(dono, alma.definition(), null);
        boolean ehPrincipal = principal.id().equals(alma.id());
        var vinculoAntes = vinculo(alma.id());
        // On the principal the whole amount goes in; elsewhere only up to the soul's cap: xp 100
        // with 30 left puts 30 on the soul and 70 on the principal.
        long naAlma = ehPrincipal ? xp : Math.min(xp, vinculoAntes.faltaProTeto());
        // The principal takes creditando while a non-principal takes somando; with nothing left to
        // the cap, the non-principal's vínculo is unchanged.
        var novoVinculo = ehPrincipal ? vinculoAntes.creditando(xp)
                : naAlma > 0L ? vinculoAntes.somando(naAlma) : vinculoAntes;
        var novoPrincipal = ehPrincipal
                ? novoVinculo : vinculo(principal.id()).creditando(xp - naAlma);
        var novoRecibo = AlmaDocs.Recibo.feito("vinculo", dono, valor, ResultCode.SUCCESS.name(), agora());
        try {
            store.transaction(tx -> {
                tx.save("soul_vinculo", alma.id().toString(), JSON.toJsonTree(novoVinculo));
                if (!ehPrincipal)
                    tx.save("soul_vinculo", principal.id().toString(), JSON.toJsonTree(novoPrincipal));
                tx.save("soul_recibo", chaveRecibo, JSON.toJsonTree(novoRecibo));
                tx.audit(dono.toString(), "soul.alma.vinculo", alma.id().toString(), opId);
                return null;
            });
        } catch (SQLException e) {
            return ResultCode.PERSISTENCE_FAILURE;
        }
        // Read before the maps are overwritten so a level change of the principal can raise its
        // own event.
        var principalAntes = vinculo(principal.id());
        vinculos.put(alma.id(), novoVinculo);
        vinculos.put(principal.id(), novoPrincipal);
        recibos.put(chaveRecibo, novoRecibo);
        if (novoVinculo.nivel() != vinculoAntes.nivel())
            amb.evento(alma.id(), dono, "alma.vinculo", String.valueOf(novoVinculo.nivel()));
        if (!ehPrincipal && novoPrincipal.nivel() != principalAntes.nivel())
            amb.evento(principal.id(), dono, "alma.vinculo", String.valueOf(novoPrincipal.nivel()));
        return ResultCode.SUCCESS;
    }

    /** Registra a prova exigida para um degrau de estrela. */
    public ResultCode registrarProva(String soulId, int degrau, String opId) {
        // Takes no owner argument: the owner comes from the soul and is used in the receipt key.
        if (!disponivel()) return ResultCode.PROVIDER_UNAVAILABLE;
        var id = uuid(soulId);
        var alma = id == null ? null : almas.get(id);
        if (alma == null || alma.state() == SoulRecord.State.CONSUMED) return ResultCode.NOT_FOUND;
        // The degree must be one that needs a proof and at most 5.
        if (!AlmaRegras.exigeProva(degrau) || degrau > 5 || !opValida(opId)) return ResultCode.INVALID;
        final var chaveRecibo = chave(alma.owner(), "prova", opId);
        var valor = soulId + "|" + degrau;
        var ja = recibos.get(chaveRecibo);
        if (ja != null) return ja.chave().equals(valor) ? ResultCode.SUCCESS : ResultCode.CONFLICT;
        // Adds this degree to the soul's recorded proofs, which cotacao and despertar consult.
        var novoVinculo = vinculo(alma.id()).prova(degrau);
        var novoRecibo = AlmaDocs.Recibo.feito("prova", alma.owner(), valor, ResultCode.SUCCESS.name(), agora());
        try {
            store.transaction(tx -> {
                tx.save("soul_vinculo", id.toString(), JSON.toJsonTree(novoVinculo));
                tx.save("soul_recibo", chaveRecibo, JSON.toJsonTree(novoRecibo));
                tx.audit(alma.owner().toString(), "soul.alma.prova", soulId, String.valueOf(degrau));
                return null;
            });
        } catch (SQLException e) {
            return ResultCode.PERSISTENCE_FAILURE;
        }
        vinculos.put(id, novoVinculo);
        recibos.put(chaveRecibo, novoRecibo);
        return ResultCode.SUCCESS;
    }

    /**
     * Confere os marcos de definições distintas (fora as de fora do sorteio);
     * cada marco novo credita fragmentos uma única vez, por recibo.
     */
    public void verificarMarcos(UUID dono) {
        // Counts distinct definitions among the owner's non-consumed souls, leaving out
        // FORA_DO_SORTEIO.
        if (!disponivel()) return;
        var distintas = new HashSet<String>();
        for (var a : almas.doDono(dono)) {
            if (a.state() == SoulRecord.State.CONSUMED) continue;
            if (!FORA_DO_SORTEIO.contains(a.definition())) distintas.add(a.definition());
        }
        var conta = conta(dono);
        // Milestones reached: with 9 distinct definitions, 4 and 8 are met, so devidos is 2.
        int devidos = (int) Arrays.stream(MARCOS).filter(n -> distintas.size() >= n).count();
        if (devidos <= conta.marcos()) return;
        long fragmentos = conta.fragmentos();
        var novosRecibos = new LinkedHashMap<String, AlmaDocs.Recibo>();
        // Only milestones beyond the count stored in the account are visited; with stored 1 and
        // devidos 2, only MARCOS[1] (8) is processed.
        for (int i = conta.marcos(); i < devidos; i++) {
            var chaveRecibo = chave(dono, "marco", String.valueOf(MARCOS[i]));
            // A milestone that already has a receipt is not credited again, though the stored
            // count still advances past it.
            if (recibos.containsKey(chaveRecibo)) continue;
            fragmentos += AlmaRegras.fragmentosDoMarco(i);
            novosRecibos.put(chaveRecibo, AlmaDocs.Recibo.feito("marco", dono,
                    String.valueOf(MARCOS[i]), String.valueOf(AlmaRegras.fragmentosDoMarco(i)), agora()));
        }
        // The account stores the new milestone count and the balance capped at FRAGMENTOS_MAX.
        var novaConta = conta.marcos(devidos, Math.min(FRAGMENTOS_MAX, fragmentos));
        try {
            store.transaction(tx -> {
                tx.save("soul_conta", dono.toString(), JSON.toJsonTree(novaConta));
                for (var novo : novosRecibos.entrySet())
                    tx.save("soul_recibo", novo.getKey(), JSON.toJsonTree(novo.getValue()));
                tx.audit(dono.toString(), "soul.alma.marco", dono.toString(), String.valueOf(devidos));
                return null;
            });
        } catch (SQLException e) {
            // On failure nothing changes in memory, so the next call computes the same milestones
            // and retries.
            Diagnostics.transition("SOUL", "alma_marco_pending");
            return;
        }
        contas.put(dono, novaConta);
        recibos.putAll(novosRecibos);
        amb.evento(dono, dono, "alma.marco", String.valueOf(devidos));
    }

    /**
     * At login, absorbs up to POR_LOGIN pending souls first, then checks milestones, which may
     * count the newly absorbed ones.
     */
    public int aoEntrar(UUID dono) {
        int feitas = absorver(dono, POR_LOGIN);
        verificarMarcos(dono);
        return feitas;
    }

    /** Absorve até {@code limite} almas pendentes de um dono. */
    public int absorver(UUID dono, int limite) {
        // Returns the number absorbed; 0 when unavailable or nothing is queued.
        if (!disponivel() || dono == null) return 0;
        var pendentes = aAbsorver.get(dono);
        if (pendentes == null) return 0;
        int feitas = 0;
        // Iterates a copy because entries are removed from the set while looping.
        for (var id : List.copyOf(pendentes)) {
            if (feitas >= limite) break;
            var alma = almas.get(id);
            // Souls that vanished or no longer need absorbing are dropped without counting toward
            // the limit.
            if (alma == null || !precisaAbsorver(alma)) { pendentes.remove(id); continue; }
            try {
                absorverUma(alma);
                feitas++;
            } catch (SQLException | RuntimeException impotente) {
                // Para na primeira falha; a próxima passada tenta de novo.
                Diagnostics.transition("SOUL", "alma_absorb_pending");
                break;
            }
        }
        if (pendentes.isEmpty()) aAbsorver.remove(dono);
        return feitas;
    }

    /** Devolve a alma à mão como item com destino, com Panteão e vínculo gravados. */
    private void absorverUma(SoulRecord alma) throws SQLException {
        // Same soul id with a fresh claim UUID, as an ITEM held by the owner and destined to the
        // owner, keeping level and function.
        var nova = new SoulRecord(alma.id(), alma.definition(), alma.owner(), UUID.randomUUID(),
                SoulRecord.State.ITEM, null, -1, alma.level(), alma.function(), null, alma.owner());
        // An existing Panteão is kept as is; otherwise a new one is made with origin "absorcao".
        var doc = panteao.containsKey(alma.id())
                ? panteao.get(alma.id())
                : new AlmaDocs.Panteao(1, agora(), "absorcao", null);
        var vinculo = vinculo(alma.id());
        store.transaction(tx -> {
            tx.save("soul", nova.id().toString(), JSON.toJsonTree(nova));
            tx.save("soul_panteao", nova.id().toString(), JSON.toJsonTree(doc));
            tx.save("soul_vinculo", nova.id().toString(), JSON.toJsonTree(vinculo));
            tx.audit(alma.owner().toString(), "soul.alma.absorvida", alma.id().toString(), "");
            return null;
        });
        // Memory updates follow the commit; the index update makes reavaliar drop the soul from
        // the queue.
        panteao.put(nova.id(), doc);
        vinculos.put(nova.id(), vinculo);
        almas.put(nova.id(), nova);
        // Lets the environment react to the absorbed item and then raises the absorbed event.
        amb.itemAbsorvido(alma);
        amb.evento(nova.id(), alma.owner(), "alma.absorvida", "");
    }

    /** Tira a alma de todos os elos do dono, na transação de quem chama. */
    public Runnable estagiarSaidaDoElo(SqliteStore.Transaction tx, SoulRecord alma) throws SQLException {
        // Saves the changed elo documents inside the caller's transaction; the returned Runnable
        // updates the map after the caller commits.
        var slots = elos.get(alma.owner());
        if (slots == null) return () -> {};
        var id = alma.id().toString();
        var novos = new ArrayList<AlmaDocs.EloDoc>();
        for (var e : slots.values()) {
            if (e.tem(id)) {
                var novo = e.sem(id);
                tx.save("soul_elo", e.dono() + ":" + e.slot(), JSON.toJsonTree(novo));
                novos.add(novo);
            }
        }
        return () -> {
            // Writes into the same slots map read above, so it changes the ledger's elo state
            // directly.
            for (var e : novos) slots.put(e.slot(), e);
        };
    }

    /**
     * An absorbed item that is not injured, has no open training and is not on an expedition.
     */
    public boolean podeIrParaBase(SoulRecord alma) {
        return alma.state() == SoulRecord.State.ITEM && absorvida(alma.id()) && !ferida(alma.id())
                && !temTreinoAberto(alma.id()) && !emExpedicao.test(alma.id());
    }

    /**
     * Deletes the stored document first; the map entry is removed only when that delete succeeded.
     */
    public void limparSlot(UUID dono, int slot) {
        var slots = elos.get(dono);
        if (slots == null || !slots.containsKey(slot)) return;
        try {
            store.delete("soul_elo", dono + ":" + slot);
            slots.remove(slot);
        } catch (SQLException e) {
            Diagnostics.transition("SOUL", "alma_elo_cleanup_pending");
        }
    }

    /** Trabalho periódico: grava o que está sujo, migra, reconcilia treinos e absorve. */
    public void passe(Collection<UUID> online) {
        // Dirty records are flushed before any other check, so they are written even while
        // unavailable.
        descarregar();
        if (!carregada || quebrada || !ligada.getAsBoolean()) return;
        if (!migrada()) {
            // Tenta a migração a cada 60 passes.
            if (++ritmoMigracao % 60 == 0) migrar();
            return;
        }
        // Order after migration: deferred migrations, then open trainings, then absorptions for
        // online owners only.
        if (!adiadas.isEmpty()) migrarAdiadas();
        if (!treinos.isEmpty()) reconciliarTreinos();
        if (aAbsorver.isEmpty()) return;
        int feitas = 0;
        for (var dono : online) {
            if (feitas >= POR_PASSE) break;
            // Owners with nothing queued are skipped; each queued owner gets up to POR_LOGIN
            // absorptions.
            if (aAbsorver.containsKey(dono)) feitas += absorver(dono, POR_LOGIN);
        }
    }

    /** Consulta a cobrança dos treinos abertos e conclui ou apaga cada um. */
    private void reconciliarTreinos() {
        // Checks the state of the charge instead of charging again, for at most TREINOS_POR_PASSE
        // receipts per run.
        int vistos = 0;
        for (var entrada : List.copyOf(treinos.entrySet())) {
            if (++vistos > TREINOS_POR_PASSE) break;
            var bilhete = entrada.getValue();
            var chaveRecibo = entrada.getKey();
            // Takes the opId from the key: "<owner>:treinar:abc:1" yields "abc:1", since the owner
            // UUID holds no colon.
            var opId = chaveRecibo.substring(chaveRecibo.indexOf(":treinar:") + ":treinar:".length());
            ResourceDecision taxa;
            // An exception from the environment skips this receipt until the next pass.
            try { taxa = amb.reciboTp(bilhete.dono(), bilhete.quantia(), "soul-treino:" + opId); }
            catch (RuntimeException indisponivel) { continue; }
            // DENIED deletes the receipt; any answer other than APPROVED leaves it open.
            if (taxa == ResourceDecision.DENIED) {
                apagarTreino(chaveRecibo);
                continue;
            }
            if (taxa != ResourceDecision.APPROVED) continue;
            var id = uuid(bilhete.alma());
            var alma = id == null ? null : almas.get(id);
            if (alma != null)
                concluirTreino(chaveRecibo, bilhete, alma, bilhete.quantia() / AlmaRegras.TP_POR_XP);
        }
    }

    /**
     * Writes every dirty vínculo and account in one transaction; on failure both sets keep their
     * entries for the next pass.
     */
    private void descarregar() {
        if (vinculosSujos.isEmpty() && contasSujas.isEmpty()) return;
        try {
            store.transaction(tx -> {
                for (var id : vinculosSujos)
                    tx.save("soul_vinculo", id.toString(), JSON.toJsonTree(vinculo(id)));
                for (var dono : contasSujas)
                    tx.save("soul_conta", dono.toString(), JSON.toJsonTree(conta(dono)));
                return null;
            });
            vinculosSujos.clear();
            contasSujas.clear();
        } catch (SQLException e) {
            Diagnostics.transition("SOUL", "alma_flush_pending");
        }
    }

    /**
     * Same "owner:action:id" shape as chave, with the soul id in place of an opId.
     */
    private static String chaveMigracao(SoulRecord alma) {
        return alma.owner() + ":migracao:" + alma.id();
    }

    /** Migra todas as almas; as com compra pendente ficam adiadas. */
    public void migrar() {
        // Migrates every soul without a migration receipt; souls with a pending purchase are
        // deferred, and the migration record is written only if all the others succeed.
        if (!carregada || quebrada || !ligada.getAsBoolean() || migrada()) return;
        var tpGasto = amb.tpGastoPorAlma();
        var pendentes = amb.comCompraPendente();
        var novasAdiadas = new ArrayList<UUID>();
        // Iterates a copy of the index, since migrarAlma can put records into it.
        for (var alma : List.copyOf(almas.values())) {
            // Souls that already have a receipt are skipped, so a rerun after a failure resumes
            // where it stopped.
            if (recibos.containsKey(chaveMigracao(alma))) continue;
            if (pendentes.contains(alma.id())) {
                novasAdiadas.add(alma.id());
                continue;
            }
            try {
                migrarAlma(alma, tpGasto.getOrDefault(alma.id(), 0L));
            } catch (SQLException | RuntimeException e) {
                Diagnostics.transition("SOUL", "alma_migration_pending");
                return;
            }
        }
        int migradas = 0;
        int devolvidas = 0;
        long fragmentos = 0L;
        // Totals come from every migration receipt in memory, including those from earlier
        // interrupted runs.
        for (var r : recibos.values()) {
            if ("migracao".equals(r.acao())) {
                migradas++;
                fragmentos += r.quantia();
                if ("devolvida".equals(r.resultado())) devolvidas++;
            }
        }
        // Marked concluded with its totals and the deferred ids; memory changes only after the
        // save succeeds.
        var feita = new AlmaDocs.Migracao(1, agora(), true, migradas, devolvidas, fragmentos, novasAdiadas);
        try {
            store.save("soul_migracao", "1", JSON.toJsonTree(feita));
        } catch (SQLException e) {
            Diagnostics.transition("SOUL", "alma_migration_pending");
            return;
        }
        migracao = feita;
        adiadas.addAll(novasAdiadas);
    }

    private void migrarAlma(SoulRecord alma, long tpGasto) throws SQLException {
        // Migrates one soul in a single transaction: keeps or creates its vínculo, adds a fragment
        // gift to the owner and writes the migration receipt.
        var vinculoAtual = vinculos.get(alma.id());
        var doc = panteao.get(alma.id());
        // Consumida sem consumo registrado no Panteão: volta à mão como item.
        boolean devolvida = alma.state() == SoulRecord.State.CONSUMED && (doc == null || doc.consumida() == null);
        var nova = devolvida
                ? new SoulRecord(alma.id(), alma.definition(), alma.owner(), UUID.randomUUID(),
                SoulRecord.State.ITEM, null, -1, alma.level(), alma.function(), null, alma.owner())
                : alma;
        // An existing vínculo is kept; otherwise it starts as inicial(!devolvida).
        var vinculo = vinculoAtual != null ? vinculoAtual : AlmaDocs.Vinculo.inicial(!devolvida);
        var novoPanteao = devolvida ? new AlmaDocs.Panteao(1, agora(), "d9", null) : null;
        // The gift depends on the TP spent on this soul; the account is not capped here.
        int presente = AlmaRegras.presenteMigracao(tpGasto);
        var conta = conta(alma.owner());
        var novaConta = conta.fragmentos(conta.fragmentos() + presente);
        // The receipt is complete and stores the gift as its quantity, which migrar sums into the
        // record's fragment total.
        var recibo = new AlmaDocs.Recibo(1, "migracao", alma.owner(), alma.id().toString(),
                devolvidida(devolvida), true, agora(), alma.id().toString(), presente);
        // For returned souls the transaction gives back the environment's post-commit step;
        // otherwise it returns a no-op.
        Runnable efeito = store.transaction(tx -> {
            tx.save("soul_vinculo", alma.id().toString(), JSON.toJsonTree(vinculo));
            tx.save("soul_conta", alma.owner().toString(), JSON.toJsonTree(novaConta));
            tx.save("soul_recibo", chaveMigracao(alma), JSON.toJsonTree(recibo));
            Runnable depois = () -> {};
            if (devolvida) {
                tx.save("soul", alma.id().toString(), JSON.toJsonTree(nova));
                tx.save("soul_panteao", alma.id().toString(), JSON.toJsonTree(novoPanteao));
                depois = amb.estagiarDevolvida(tx, nova);
            }
            tx.audit("system", "soul.alma.migracao", alma.id().toString(), devolvidida(devolvida));
            return depois;
        });
        // Runs the environment's step right after the commit, before the ledger's own maps are
        // updated.
        efeito.run();
        vinculos.put(alma.id(), vinculo);
        contas.put(alma.owner(), novaConta);
        recibos.put(chaveMigracao(alma), recibo);
        if (devolvida) {
            panteao.put(alma.id(), novoPanteao);
            almas.put(alma.id(), nova);
        }
    }

    private static String devolvidida(boolean devolvida) {
        return devolvida ? "devolvida" : "ok";
    }

    /** Migra as adiadas cuja compra já não está pendente. */
    private void migrarAdiadas() {
        // Only deferred souls whose purchase is no longer pending are retried.
        var pendentes = amb.comCompraPendente();
        var livres = new ArrayList<UUID>();
        for (var id : adiadas) if (!pendentes.contains(id)) livres.add(id);
        if (livres.isEmpty()) return;
        var tpGasto = amb.tpGastoPorAlma();
        for (var id : livres) {
            var alma = almas.get(id);
            try {
                // A missing soul or one that already has a receipt just leaves the list.
                if (alma != null && !recibos.containsKey(chaveMigracao(alma)))
                    migrarAlma(alma, tpGasto.getOrDefault(id, 0L));
            } catch (SQLException | RuntimeException e) {
                Diagnostics.transition("SOUL", "alma_migration_pending");
                return;
            }
            // Removed only after its migration succeeded; on a failure it stays for the next pass.
            adiadas.remove(id);
        }
        // Keeps the original time and totals and replaces only the deferred list.
        var atualizada = new AlmaDocs.Migracao(1, migracao.em(), true, migracao.almas(),
                migracao.devolvidas(), migracao.fragmentos(), adiadas);
        try {
            store.save("soul_migracao", "1", JSON.toJsonTree(atualizada));
            migracao = atualizada;
        } catch (SQLException e) {
            Diagnostics.transition("SOUL", "alma_migration_pending");
        }
    }

    /** Tenta primeiro só as raridades a partir de {@code raridadeMin}; sem resultado, sorteia entre todas. */
    public static SoulDefinition sortearDesde(Collection<SoulDefinition> catalogo, Map<Integer, Integer> pesos,
                                              int raridadeMin, double sorte) {
        // With raridadeMin 3 and weights {1:60, 3:10}, it first draws among rarity 3 only; when
        // that finds nothing, the full weights are used.
        if (raridadeMin > 1) {
            var filtrados = new HashMap<Integer, Integer>();
            for (var e : pesos.entrySet()) {
                if (e.getKey() != null && e.getKey() >= raridadeMin) filtrados.put(e.getKey(), e.getValue());
            }
            var d = sortear(catalogo, filtrados, sorte);
            if (d != null) return d;
        }
        return sortear(catalogo, pesos, sorte);
    }

    /**
     * Sorteia uma definição: o peso de cada raridade se divide por igual entre
     * as definições dela. {@code sorte} vai de 0 a 1.
     */
    public static SoulDefinition sortear(Collection<SoulDefinition> catalogo, Map<Integer, Integer> pesos,
                                         double sorte) {
        // Drops the FORA_DO_SORTEIO definitions and those whose rarity has zero or no weight, then
        // sorts by id so the same sorte always gives the same result.
        var elegiveis = catalogo.stream()
                .filter(d -> !FORA_DO_SORTEIO.contains(d.id()) && pesos.getOrDefault(d.rarity(), 0) > 0)
                .sorted(Comparator.comparing(SoulDefinition::id)).toList();
        var porRaridade = new HashMap<Integer, Integer>();
        for (var d : elegiveis) porRaridade.merge(d.rarity(), 1, Integer::sum);
        double total = 0.0;
        for (var raridade : porRaridade.keySet()) total += pesos.get(raridade);
        // Null when no eligible definition remains.
        if (total <= 0.0) return null;
        // sorte is clamped to [0, 0.999999999], so the target always falls below the total weight.
        double alvo = Math.max(0.0, Math.min(0.999999999, sorte)) * total;
        for (var d : elegiveis) {
            // Rarity 1 weight 60 with a, b, c and rarity 2 weight 40 with d: each of a, b, c
            // weighs 20 and d 40; sorte 0.5 gives 50, then 30, 10, -10, so c is chosen.
            alvo -= (double) pesos.get(d.rarity()) / porRaridade.get(d.rarity());
            if (alvo < 0.0) return d;
        }
        // Reached only if rounding leaves the target non-negative after the loop; the last
        // eligible definition is returned.
        return elegiveis.get(elegiveis.size() - 1);
    }
}
