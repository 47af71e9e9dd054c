/*
 * Keeps, for each soul, a count of base defenses and when it was last paid, and for each owner a
 * short list of siege reports. Both are mirrored between in-memory maps and three document kinds
 * in the store. When a siege becomes active, the souls present at its core are snapshotted. When
 * it reaches a terminal state, reported through aoCerco or found by the periodic passe, the
 * snapshot is either dropped or resolved into credits, guardian updates and report items. carregar
 * must run first, since disponivel stays false until it has, and in every write path the maps
 * change only after the store write succeeds.
 */
package com.melvora.core.server.soul.guardiao;

import com.melvora.core.api.ResultCode;
import com.melvora.core.api.model.SiegeState;
import com.melvora.core.api.model.alma.AlmaBalanco;
import com.melvora.core.server.Diagnostics;
import com.melvora.core.server.persistence.SqliteStore;
import com.melvora.core.server.soul.SoulRecord;
import com.google.gson.Gson;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** O guardião: as almas presentes numa base cercada recebem um relatório do cerco; se ele foi defendido, ganham defesas e vínculo. Nunca paga um cerco que o dono atacou. */
public final class GuardiaoServico {

    /**
     * Tunable values that aplicar replaces at run time; volatile so a value written by one thread
     * is seen by others without locking.
     */
    public static volatile long VINCULO_POR_DEFESA = 200;
    static volatile long DURACAO_MINIMA_MS = 120_000;
    static volatile long PAGA_A_CADA_MS = 86_400_000L;
    static volatile long HISTORICO_CLA_MS = 30L * 86_400_000L;
    static volatile long IDADE_MINIMA_CLA_MS = 7L * 86_400_000L;
    /**
     * Minimum gap between two passe sweeps, and the number of report items kept per owner.
     */
    static final long REVISAO_MS = 60_000;
    static final int RELATORIOS_GUARDADOS = 6;

    /** Aplica os números do guardião do balanço. */
    public static void aplicar(AlmaBalanco b) {
        VINCULO_POR_DEFESA = b.guardiaoVinculoPorDefesa;
        // Balance values arrive in hours, seconds and days; e.g. a wait of 24 hours becomes
        // 86_400_000 ms, and a 120-second minimum siege becomes 120_000 ms.
        PAGA_A_CADA_MS = b.guardiaoEsperaHoras * 3_600_000L;
        DURACAO_MINIMA_MS = b.guardiaoCercoMinimoSegundos * 1_000L;
        HISTORICO_CLA_MS = b.guardiaoHistoricoClaDias * 86_400_000L;
        IDADE_MINIMA_CLA_MS = b.guardiaoIdadeClaDias * 86_400_000L;
    }

    /**
     * Document kinds in the store: guardian state keyed by soul id, open sieges keyed by siege id,
     * reports keyed by owner id. The three outcome strings below go into report items and event
     * lines.
     */
    static final String GUARDIAO = "soul_guardiao";
    static final String CERCO = "soul_guardiao_cerco";
    static final String RELATORIO = "soul_guardiao_relatorio";
    public static final String DEFENDEU = "defendeu";
    public static final String FERIDA = "ferida";
    public static final String CAIU = "caiu";

    private static final Gson JSON = new Gson();

    private final SqliteStore store;
    private final GuardiaoAmbiente amb;

    private final Map<UUID, Guardiao> guardioes = new HashMap<>();
    private final Map<UUID, CercoDoc> cercos = new HashMap<>();
    private final Map<UUID, RelatorioDoc> relatorios = new HashMap<>();
    /**
     * Owners whose report list holds at least one unseen item, so aoEntrar can skip everyone else
     * without scanning.
     */
    private final Set<UUID> comNaoVisto = new HashSet<>();
    /**
     * carregada turns true after the first carregar even when loading failed; quebrada then keeps
     * the service unavailable.
     */
    private boolean carregada;
    private boolean quebrada;
    /**
     * Earliest time passe will sweep again; it starts at 0, so the first call sweeps at once.
     */
    private long proximaRevisao;

    public GuardiaoServico(SqliteStore store, GuardiaoAmbiente amb) {
        this.store = store;
        this.amb = amb;
    }

    public boolean disponivel() { return carregada && !quebrada && amb.ligada(); }
    public boolean quebrada() { return quebrada; }

    /**
     * An unknown soul reports 0 defenses and an unknown owner an empty list, without adding
     * anything to the maps.
     */
    public int defesas(UUID alma) { return guardioes.getOrDefault(alma, Guardiao.novo()).defesas(); }
    public List<Item> relatorios(UUID dono) { return relatorios.getOrDefault(dono, del()).itens(); }

    public void carregar() {
        // Reloading starts from empty maps and clears the broken flag, so a later reload can
        // recover from a bad load.
        guardioes.clear(); cercos.clear(); relatorios.clear(); comNaoVisto.clear(); quebrada = false;
        try {
            for (SqliteStore.Document row : store.load(GUARDIAO)) {
                guardioes.put(UUID.fromString(row.id()), Objects.requireNonNull(JSON.fromJson(row.payload(), Guardiao.class)));
            }
            for (SqliteStore.Document row : store.load(CERCO)) {
                cercos.put(UUID.fromString(row.id()), Objects.requireNonNull(JSON.fromJson(row.payload(), CercoDoc.class)));
            }
            for (SqliteStore.Document row : store.load(RELATORIO)) {
                UUID dono = UUID.fromString(row.id());
                RelatorioDoc doc = Objects.requireNonNull(JSON.fromJson(row.payload(), RelatorioDoc.class));
                relatorios.put(dono, doc);
                // An owner goes back into the unseen set if any loaded item is still unseen.
                if (doc.itens().stream().anyMatch(i -> !i.visto())) comNaoVisto.add(dono);
            }
            // Rows the store flags as invalid for any kind fail the whole load, as does a bad UUID
            // or a null payload above.
            for (String tipo : List.of(GUARDIAO, CERCO, RELATORIO)) {
                if (!store.invalidDocuments(tipo).isEmpty()) throw new IllegalArgumentException("invalid " + tipo);
            }
        } catch (RuntimeException | SQLException falha) {
            quebrada = true;
            Diagnostics.transition("SOUL", "guardiao_documents_invalid=" + falha.getClass().getSimpleName());
        }
        carregada = true;
    }

    /** Recebe a mudança de estado de um cerco: anota as almas da base quando ele fica ativo e o resolve quando termina. */
    public void aoCerco(UUID siege, UUID core, SiegeState estado) {
        if (!disponivel() || siege == null || estado == null) return;
        // ACTIVE only snapshots; any other state resolves only a siege already snapshotted, and
        // only once that state is terminal.
        if (estado == SiegeState.ACTIVE) { anotar(siege, core); return; }
        if (cercos.containsKey(siege) && terminal(estado)) resolver(siege, estado);
    }

    private static boolean terminal(SiegeState e) {
        return switch (e) {
            case DEFENDED, DISARMED, CORE_DESTROYED, CANCELLED, INTERRUPTED, RECOVERY -> true;
            default -> false;
        };
    }

    /**
     * Snapshots each soul at the core with its owner and definition, once per siege; a base with
     * no souls is not recorded. The siege start is the time of this snapshot, which valido later
     * measures against the minimum duration. If the save fails the map stays unchanged, so a later
     * ACTIVE call for the same siege tries again.
     */
    private void anotar(UUID siege, UUID core) {
        if (cercos.containsKey(siege) || core == null) return;
        ArrayList<Presente> presentes = new ArrayList<>();
        for (SoulRecord alma : amb.daBase(core)) presentes.add(new Presente(alma.id(), alma.owner(), alma.definition()));
        if (presentes.isEmpty()) return;
        CercoDoc doc = new CercoDoc(1, core, amb.agoraMs(), presentes);
        try {
            store.save(CERCO, siege.toString(), JSON.toJsonTree(doc));
            cercos.put(siege, doc);
        } catch (SQLException falha) {
            Diagnostics.transition("SOUL", "guardiao_cerco_pending");
        }
    }

    /** O cerco vale alma? Dura o mínimo, os clãs são distintos e o atacante não é novo, ninguém passou há pouco pelo clã do outro lado, e nenhum atacante é dono de uma alma presente nem usa o mesmo IP dele. */
    boolean valido(CercoDoc doc, GuardiaoAmbiente.Cerco c) {
        // E.g. with the 120_000 ms minimum, a siege snapshotted at t and ended at t + 119_999 is
        // rejected.
        if (amb.agoraMs() - doc.inicio() < DURACAO_MINIMA_MS) return false;
        if (c.claAtacante() == null || c.claDefensor() == null || c.claAtacante().equals(c.claDefensor())) return false;
        if (c.atacantes().isEmpty()) return false;
        if (amb.idadeClaMs(c.claAtacante()) < IDADE_MINIMA_CLA_MS) return false;
        // Each membership check looks back HISTORICO_CLA_MS, 30 days by default.
        for (UUID a : c.atacantes()) if (amb.foiMembro(a, c.claDefensor(), HISTORICO_CLA_MS)) return false;
        for (UUID d : c.defensores()) if (amb.foiMembro(d, c.claAtacante(), HISTORICO_CLA_MS)) return false;
        for (Presente p : doc.presentes()) {
            if (amb.foiMembro(p.dono(), c.claAtacante(), HISTORICO_CLA_MS)) return false;
            for (UUID a : c.atacantes()) if (a.equals(p.dono()) || amb.mesmoIp(a, p.dono())) return false;
        }
        return true;
    }

    private void resolver(UUID siege, SiegeState estado) {
        CercoDoc doc = cercos.get(siege);
        GuardiaoAmbiente.Cerco c = amb.cerco(siege);
        // DISARMED counts as a defense. CANCELLED, INTERRUPTED and RECOVERY are neither outcome
        // and are dropped without an audit, while a counted outcome that fails valido is dropped
        // with a refusal audit.
        boolean defendeu = estado == SiegeState.DEFENDED || estado == SiegeState.DISARMED;
        boolean caiu = estado == SiegeState.CORE_DESTROYED;
        if (c == null || !(defendeu || caiu) || !valido(doc, c)) { largar(siege, c != null && (defendeu || caiu)); return; }
        long agora = amb.agoraMs();
        LinkedHashMap<UUID, Guardiao> novosG = new LinkedHashMap<>();
        LinkedHashMap<UUID, RelatorioDoc> novosR = new LinkedHashMap<>();
        ArrayList<Presente> avisos = new ArrayList<>();
        HashMap<UUID, String> linhas = new HashMap<>();
        for (Presente p : doc.presentes()) {
            SoulRecord alma = amb.alma(p.alma());
            long vinculo = 0;
            Guardiao g = guardioes.getOrDefault(p.alma(), Guardiao.novo());
            // Only a defense touches guardian state, and only for a soul that still exists and is
            // not consumed; a fall still writes report items.
            if (defendeu && alma != null && alma.state() != SoulRecord.State.CONSUMED) {
                // A new guardian has pagoEm 0, so its first defense pays. With a 24-hour wait, a
                // soul paid at T that defends again at T + 86_399_999 gains a defense but 0 bond.
                boolean paga = agora - g.pagoEm() >= PAGA_A_CADA_MS;
                if (paga) {
                    ResultCode r = amb.creditarVinculo(p.dono(), p.alma().toString(), VINCULO_POR_DEFESA, "cerco:" + siege + ":" + p.alma());
                    // A failed credit abandons the whole resolution before anything is saved,
                    // leaving the snapshot in place for the next passe.
                    if (r != ResultCode.SUCCESS) { Diagnostics.transition("SOUL", "guardiao_vinculo_pending"); return; }
                    vinculo = VINCULO_POR_DEFESA;
                }
                // pagoEm moves only when this defense paid, so the wait counts from the last
                // payment, not from the last defense.
                novosG.put(p.alma(), new Guardiao(1, g.defesas() + 1, paga ? agora : g.pagoEm()));
            }
            String resultado = caiu ? CAIU : amb.ferida(p.alma()) ? FERIDA : DEFENDEU;
            // Starting from novosR lets an owner with several souls present stack their items in
            // one document. E.g. an owner with 6 stored items and two souls present ends with the
            // 2 new items first, then the 4 newest old ones.
            RelatorioDoc antes = novosR.getOrDefault(p.dono(), relatorios.getOrDefault(p.dono(), del()));
            ArrayList<Item> itens = new ArrayList<>();
            itens.add(new Item(p.definicao(), resultado, vinculo, agora, false));
            for (Item i : antes.itens()) { if (itens.size() >= RELATORIOS_GUARDADOS) break; itens.add(i); }
            novosR.put(p.dono(), new RelatorioDoc(1, itens));
            avisos.add(p);
            // Event lines use definition|result|bond, the same format aoEntrar sends later.
            linhas.put(p.alma(), p.definicao() + "|" + resultado + "|" + vinculo);
        }
        try {
            // Guardian state, reports, the snapshot deletion and the audit commit together. On
            // failure, memory is left untouched and the siege stays open.
            store.transaction(tx -> {
                for (Map.Entry<UUID, Guardiao> e : novosG.entrySet()) tx.save(GUARDIAO, e.getKey().toString(), JSON.toJsonTree(e.getValue()));
                for (Map.Entry<UUID, RelatorioDoc> e : novosR.entrySet()) tx.save(RELATORIO, e.getKey().toString(), JSON.toJsonTree(e.getValue()));
                tx.delete(CERCO, siege.toString());
                tx.audit("system", "soul.guardiao.cerco", siege.toString(), estado.name());
                return null;
            });
        } catch (SQLException falha) {
            Diagnostics.transition("SOUL", "guardiao_cerco_pending");
            return;
        }
        // Memory follows the committed store. Online owners get events now and are marked seen,
        // while offline owners stay in the unseen set for aoEntrar.
        guardioes.putAll(novosG);
        relatorios.putAll(novosR);
        comNaoVisto.addAll(novosR.keySet());
        cercos.remove(siege);
        for (Presente p : avisos) {
            if (amb.online(p.dono())) amb.evento(p.alma(), p.dono(), "alma.guardiao.relatorio", linhas.get(p.alma()));
        }
        for (UUID dono : novosR.keySet()) if (amb.online(dono)) marcarVisto(dono);
    }

    /**
     * recusado adds an audit entry for a siege whose outcome counted but failed valido. The
     * in-memory snapshot is removed only after the store delete commits.
     */
    private void largar(UUID siege, boolean recusado) {
        try {
            store.transaction(tx -> {
                tx.delete(CERCO, siege.toString());
                if (recusado) tx.audit("system", "soul.guardiao.cerco_sem_valor", siege.toString(), "");
                return null;
            });
            cercos.remove(siege);
        } catch (SQLException falha) {
            Diagnostics.transition("SOUL", "guardiao_cerco_pending");
        }
    }

    /** Entrega ao dono os relatórios ainda não vistos e marca-os vistos. */
    public void aoEntrar(UUID dono) {
        // Each unseen item goes out as its own event in stored order, newest first, and then the
        // whole list is marked seen.
        if (!disponivel() || dono == null || !comNaoVisto.contains(dono)) return;
        RelatorioDoc doc = relatorios.get(dono);
        if (doc != null) for (Item i : doc.itens()) if (!i.visto()) {
            amb.evento(dono, dono, "alma.guardiao.relatorio", i.definicao() + "|" + i.resultado() + "|" + i.vinculo());
        }
        marcarVisto(dono);
    }

    /**
     * Rewrites every item as seen. The owner leaves the unseen set only if the save succeeds, so
     * after a failed save the items are sent again at the next aoEntrar. With no report document,
     * the owner is simply dropped from the set.
     */
    private void marcarVisto(UUID dono) {
        RelatorioDoc doc = relatorios.get(dono);
        if (doc == null) { comNaoVisto.remove(dono); return; }
        RelatorioDoc depois = new RelatorioDoc(1, doc.itens().stream().map(Item::vista).toList());
        try {
            store.save(RELATORIO, dono.toString(), JSON.toJsonTree(depois));
            relatorios.put(dono, depois);
            comNaoVisto.remove(dono);
        } catch (SQLException falha) {
            Diagnostics.transition("SOUL", "guardiao_relatorio_pending");
        }
    }

    /** Revisão periódica dos cercos anotados: larga os que sumiram e resolve os que já terminaram. */
    public void passe() {
        // Sweeps at most once every REVISAO_MS (60 seconds), and only while snapshots exist.
        if (!disponivel() || cercos.isEmpty()) return;
        long agora = amb.agoraMs();
        if (agora < proximaRevisao) return;
        proximaRevisao = agora + REVISAO_MS;
        // Iterates over a copy because largar and resolver remove entries from cercos.
        for (UUID siege : List.copyOf(cercos.keySet())) {
            try {
                GuardiaoAmbiente.Cerco c = amb.cerco(siege);
                if (c == null) { largar(siege, false); continue; }
                if (terminal(c.estado())) resolver(siege, c.estado());
            } catch (RuntimeException falha) {
                Diagnostics.transition("SOUL", "guardiao_revisao_pendente=" + falha.getClass().getSimpleName());
            }
        }
    }

    private static RelatorioDoc del() { return new RelatorioDoc(1, List.of()); }

    record Guardiao(int versao, int defesas, long pagoEm) {
        Guardiao {
            // Only version 1 with non-negative defenses and payment time is accepted.
            if (versao != 1 || defesas < 0 || pagoEm < 0) throw new IllegalArgumentException(GUARDIAO);
        }
        /**
         * A soul never seen: no defenses and never paid.
         */
        static Guardiao novo() { return new Guardiao(1, 0, 0); }
    }

    record Presente(UUID alma, UUID dono, String definicao) {}

    record CercoDoc(int versao, UUID core, long inicio, List<Presente> presentes) {
        CercoDoc {
            // A null list becomes empty, and any list is copied to an unmodifiable one, so the
            // snapshot cannot change afterwards.
            presentes = presentes == null ? List.of() : List.copyOf(presentes);
            if (versao != 1 || core == null || inicio < 0) throw new IllegalArgumentException(CERCO);
        }
    }

    public record Item(String definicao, String resultado, long vinculo, long em, boolean visto) {
        /**
         * Copy with visto set, used by marcarVisto.
         */
        Item vista() { return new Item(definicao, resultado, vinculo, em, true); }
    }

    record RelatorioDoc(int versao, List<Item> itens) {
        RelatorioDoc {
            itens = itens == null ? List.of() : List.copyOf(itens);
            if (versao != 1) throw new IllegalArgumentException(RELATORIO);
        }
    }
}
