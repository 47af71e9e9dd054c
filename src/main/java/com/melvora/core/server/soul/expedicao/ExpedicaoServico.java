package com.melvora.core.server.soul.expedicao;

import com.melvora.core.api.ResultCode;
import com.melvora.core.api.model.ResourceDecision;
import com.melvora.core.api.model.alma.AlmaView;
import com.melvora.core.server.Diagnostics;
import com.melvora.core.server.persistence.SqliteStore;
import com.melvora.core.server.soul.SoulRecord;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * O nucleo das expedicoes. Maquina de estados por partida, gravada antes de cada efeito e retomada a cada passe:
 *
 * <pre>
 *   PAGANDO ──cobrou──▶ EM_CAMPO ──agora passou da volta──▶ RECEBENDO ──entregou tudo──▶ ENTREGUE
 * </pre>
 *
 * <ul>
 *   <li>A conta da janela do jogador e os ultimos relatos de cada alma moram em {@code soul_expedicao_conta}.</li>
 *   <li>Partida entregue ha mais de uma semana, sem TP pendente, e apagada ao carregar.</li>
 * </ul>
 */
public final class ExpedicaoServico {

    static final String PARTIDA = "soul_expedicao";
    static final String CONTA = "soul_expedicao_conta";
    /** Cada conta guarda so este tanto de relatos. */
    static final int RELATOS_GUARDADOS = 8;
    /** Partida entregue ha mais que isso (e sem TP pendente) e apagada ao carregar. */
    static final long GUARDA_ENTREGUE_MS = 7L * 86_400_000L;
    /** Espera ate reenviar o TP depois de um envio aceito. */
    static final long REENVIO_TP_MS = 60_000L;
    /** Intervalo de retentativa depois de uma tentativa que nao concluiu. */
    static final long RETENTATIVA_MS = 10_000L;

    private static final Gson JSON = new Gson();

    /** Fases da partida. Persistidas pelo nome. */
    public enum Estado { PAGANDO, EM_CAMPO, RECEBENDO, ENTREGUE }

    /**
     * Uma expedicao do servidor. As reservas guardam quanto a partida tirou da janela da conta, para que a
     * devolucao saiba o que repor.
     */
    record Partida(
            int versao,
            UUID dono,
            UUID alma,
            Estado estado,
            /** JSON do ExpedicaoResultado sorteado. */
            String resultado,
            /** Alma, rota e moeda do pedido: a mesma operacao com pedido diferente e CONFLICT. */
            String pedido,
            /** So importa no ENTREGUE: true = o TP ainda nao chegou ao jogador. */
            boolean tpPendente,
            long entregueEm,
            long reservaJanela,
            long reservaFragmentos,
            long reservaTp
    ) {
        Partida {
            if (versao != 1 || dono == null || alma == null || estado == null
                    || resultado == null || pedido == null) {
                throw new IllegalArgumentException(PARTIDA);
            }
            // The parsed value is discarded. A resultado that does not parse throws here, so such
            // a Partida is never built, and a stored document like that ends in carregar's catch
            // and marks the service broken.
            ExpedicaoResultado.deJson(resultado); // resultado invalido nao entra no servidor
        }

        ExpedicaoResultado r() {
            return ExpedicaoResultado.deJson(resultado);
        }

        Partida em(Estado novo) {
            return new Partida(versao, dono, alma, novo, resultado, pedido, tpPendente,
                    entregueEm, reservaJanela, reservaFragmentos, reservaTp);
        }

        Partida entregue(boolean tpPendente, long agora) {
            return new Partida(versao, dono, alma, Estado.ENTREGUE, resultado, pedido, tpPendente,
                    agora, reservaJanela, reservaFragmentos, reservaTp);
        }

        Partida tpConfirmado() {
            return new Partida(versao, dono, alma, estado, resultado, pedido, false,
                    entregueEm, reservaJanela, reservaFragmentos, reservaTp);
        }
    }

    /** Um relato de volta: a definicao da alma, o texto e quanto aquela volta trouxe. */
    public record Relato(String definicao, String relato, long fragmentos, long tp, boolean cortado, long em) {
    }

    /**
     * A conta do jogador: a janela do sorteio, o ultimo relato de cada definicao de alma e os relatos mais
     * recentes.
     */
    record Conta(int versao, long janela, long fragmentos, long tp,
                 Map<String, String> ultimos, List<Relato> relatos) {
        Conta {
            // Null collections become empty, and both are copied, so a Conta never shares or
            // exposes mutable collections.
            ultimos = ultimos == null ? Map.of() : Map.copyOf(ultimos);
            relatos = relatos == null ? List.of() : List.copyOf(relatos);
            // Runs after the copies. Only versao 1 with non-negative window values is accepted.
            if (versao != 1 || janela < 0 || fragmentos < 0 || tp < 0) {
                throw new IllegalArgumentException(CONTA);
            }
        }

        static Conta nova() {
            return new Conta(1, 0, 0, 0, Map.of(), List.of());
        }

        ExpedicaoConta janelaAtual() {
            return new ExpedicaoConta(janela, fragmentos, tp);
        }

        Conta com(ExpedicaoConta nova) {
            return new Conta(versao, nova.janelaInicioEpochMs(), nova.fragmentos(), nova.tp(),
                    ultimos, relatos);
        }

        Conta voltou(ExpedicaoResultado farol, long agora) {
            Map<String, String> ultimos = new HashMap<>(this.ultimos);
            ultimos.put(farol.definicao(), farol.relato());
            List<Relato> lista = new ArrayList<>();
            lista.add(new Relato(farol.definicao(), farol.relato(), farol.fragmentos(),
                    farol.tp(), farol.cortado(), agora));
            // O relato novo vai na frente; os antigos seguem ate o limite.
            for (Relato antigo : relatos) {
                // The limit is checked before adding, so the list ends at RELATOS_GUARDADOS
                // entries. With 8 old relatos, the new one plus the 7 most recent are kept.
                if (lista.size() >= RELATOS_GUARDADOS) break;
                lista.add(antigo);
            }
            return new Conta(versao, janela, fragmentos, tp, ultimos, lista);
        }
    }

    /** Resultado legivel para a fronteira de rede. */
    public record Resposta(ResultCode codigo, String recusa) {
        static Resposta ok() {
            return new Resposta(ResultCode.SUCCESS, null);
        }

        static Resposta so(ResultCode codigo) {
            return new Resposta(codigo, null);
        }
    }

    private final SqliteStore store;
    private final ExpedicaoAmbiente amb;
    private final Supplier<ExpedicaoTabela> leitorTabela;
    private final LongSupplier sementes;

    private final Map<String, Partida> partidas = new HashMap<>();
    /** Partida aberta de cada alma. */
    private final Map<UUID, String> emCampo = new HashMap<>();
    private final Map<UUID, Set<String>> abertasPorDono = new HashMap<>();
    private final Set<String> aResolver = new LinkedHashSet<>();
    private final Set<String> tpPendentes = new LinkedHashSet<>();
    private final Map<String, Long> proximaTentativa = new HashMap<>();
    private final Map<UUID, Conta> contas = new HashMap<>();

    private ExpedicaoTabela tabela;
    private boolean carregada;
    private boolean quebrada;

    public ExpedicaoServico(SqliteStore store, ExpedicaoAmbiente amb,
                            Supplier<ExpedicaoTabela> leitorTabela) {
        // Sementes imprevisiveis para o sorteio.
        // Each call to the seed supplier draws a new long from the same SecureRandom, so every
        // draw in enviar gets its own seed.
        this(store, amb, leitorTabela, new SecureRandom()::nextLong);
    }

    /** Sementes fornecidas pelo chamador. */
    ExpedicaoServico(SqliteStore store, ExpedicaoAmbiente amb,
                     Supplier<ExpedicaoTabela> leitorTabela, LongSupplier sementes) {
        this.store = store;
        this.amb = amb;
        this.leitorTabela = leitorTabela;
        this.sementes = sementes;
    }

    /** Pronto para novas partidas: leitura liberada, tabela carregada e expedicoes ligadas. */
    public boolean disponivel() {
        return podeLer() && tabela != null && amb.expedicoesLigadas();
    }

    /**
     * As leituras dispensam a tabela: sem ela, partidas abertas continuam visiveis e recebiveis, mas nao ha rotas
     * para iniciar outras.
     */
    private boolean podeLer() {
        return carregada && !quebrada && amb.almasLigadas();
    }

    /** A alma tem uma partida aberta (ainda nao entregue). */
    public boolean emCampo(UUID alma) {
        return emCampo.containsKey(alma);
    }

    /** Algum documento das expedicoes nao pode ser lido: o servico fica fechado ate o proximo carregamento limpo. */
    public boolean quebrada() {
        return quebrada;
    }

    /** Troca a tabela em uso; null e ignorado. */
    public void trocarTabela(ExpedicaoTabela nova) {
        if (nova != null) {
            this.tabela = nova;
        }
    }

    public ExpedicaoTabela tabelaAtual() {
        return tabela;
    }

    /** Recarrega tabela, contas e partidas. Falha de leitura marca o servico como quebrado. */
    public void carregar() {
        partidas.clear();
        emCampo.clear();
        abertasPorDono.clear();
        aResolver.clear();
        tpPendentes.clear();
        proximaTentativa.clear();
        contas.clear();
        // The table is cleared before reading. If reading it fails, the table stays null: reads
        // and receipts still work, but disponivel() is false.
        tabela = null;
        quebrada = false;
        try {
            tabela = leitorTabela.get();
        } catch (RuntimeException invalida) {
            Diagnostics.transition("SOUL", "expedicao_tabela_invalida=" + invalida.getMessage());
        }
        List<String> velhas = new ArrayList<>();
        try {
            long agora = amb.agoraMs();
            for (SqliteStore.Document documento : store.load(CONTA)) {
                contas.put(UUID.fromString(documento.id()),
                        Objects.requireNonNull(JSON.fromJson(documento.payload(), Conta.class)));
            }
            for (SqliteStore.Document documento : store.load(PARTIDA)) {
                Partida p = Objects.requireNonNull(JSON.fromJson(documento.payload(), Partida.class));
                // Pruned only when delivered, with TP confirmed, and more than 604,800,000 ms past
                // entregueEm. A partida with TP pending is kept however old it is.
                if (p.estado() == Estado.ENTREGUE && !p.tpPendente()
                        && agora - p.entregueEm() > GUARDA_ENTREGUE_MS) {
                    velhas.add(documento.id());
                    continue;
                }
                publicar(documento.id(), p);
            }
            // Documentos que o store nao conseguiu ler tambem quebram o servico.
            for (String tipo : List.of(PARTIDA, CONTA)) {
                if (!store.invalidDocuments(tipo).isEmpty()) {
                    throw new IllegalArgumentException("invalid " + tipo);
                }
            }
        } catch (RuntimeException | SQLException falha) {
            quebrada = true;
            Diagnostics.transition("SOUL", "expedicao_documents_invalid="
                    + falha.getClass().getSimpleName());
        }
        carregada = true;
        // Pruning runs only after a clean load. It stops at the first failed delete, and the rest
        // are found again on the next carregar.
        if (!quebrada) {
            // Cada partida velha e apagada separadamente; o que sobrar fica para o proximo carregamento.
            for (String id : velhas) {
                try {
                    store.delete(PARTIDA, id);
                } catch (SQLException falha) {
                    Diagnostics.transition("SOUL", "expedicao_prune_pending");
                    break;
                }
            }
        }
    }

    /** Entrada unica do espelho — carregar e as transacoes bem-sucedidas passam por aqui ('em campo' nao desencontra). */
    private void publicar(String id, Partida p) {
        partidas.put(id, p);
        // Every state except ENTREGUE counts as open, including PAGANDO. It occupies the soul and
        // counts toward the owner's limit.
        boolean aberta = p.estado() != Estado.ENTREGUE;
        if (aberta) {
            emCampo.put(p.alma(), id);
            abertasPorDono.computeIfAbsent(p.dono(), d -> new LinkedHashSet<>()).add(id);
        } else {
            // The soul is freed only if it still points at this partida. A newer open partida of
            // the same soul, published earlier during carregar, must keep it.
            if (id.equals(emCampo.get(p.alma()))) {
                emCampo.remove(p.alma());
            }
            Set<String> doDono = abertasPorDono.get(p.dono());
            if (doDono != null) {
                doDono.remove(id);
                if (doDono.isEmpty()) {
                    abertasPorDono.remove(p.dono());
                }
            }
        }
        // Only PAGANDO and RECEBENDO are retried by passe. EM_CAMPO moves on only through receber.
        if (p.estado() == Estado.PAGANDO || p.estado() == Estado.RECEBENDO) {
            aResolver.add(id);
        } else {
            aResolver.remove(id);
        }
        if (p.estado() == Estado.ENTREGUE && p.tpPendente()) {
            tpPendentes.add(id);
        } else {
            tpPendentes.remove(id);
        }
    }

    /**
     * Used only for orders being undone, which are PAGANDO and never tpPendente, so tpPendentes is
     * left alone.
     */
    private void esquecer(String id, Partida p) {
        partidas.remove(id);
        aResolver.remove(id);
        proximaTentativa.remove(id);
        if (id.equals(emCampo.get(p.alma()))) {
            emCampo.remove(p.alma());
        }
        Set<String> doDono = abertasPorDono.get(p.dono());
        if (doDono != null) {
            doDono.remove(id);
            if (doDono.isEmpty()) {
                abertasPorDono.remove(p.dono());
            }
        }
    }

    private Conta conta(UUID dono) {
        // A missing account is not inserted. Each call returns a fresh empty Conta until a
        // transaction stores one.
        return contas.getOrDefault(dono, Conta.nova());
    }

    /** Operacao aceita: de 1 a 64 caracteres do conjunto permitido. */
    private static boolean opValida(String operacao) {
        // 1 to 64 characters from letters, digits, "_", ".", ":" and "-".
        return operacao != null && operacao.matches("[a-zA-Z0-9_.:-]{1,64}");
    }

    /** Id estavel da partida: a mesma operacao do mesmo dono cai no mesmo documento. */
    private static String idDe(UUID dono, String operacao) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((dono + "|" + operacao).getBytes(StandardCharsets.UTF_8));
            // Only the first 16 bytes of the SHA-256 digest are kept, giving 32 hex characters.
            // The same dono and operacao always give the same id, so a retry finds the same
            // document. The "|" separator cannot appear in a valid operacao, so the key cannot be
            // ambiguous.
            return HexFormat.of().formatHex(digest, 0, 16);
        } catch (NoSuchAlgorithmException impossivel) {
            throw new IllegalStateException(impossivel);
        }
    }

    /** Recibo da cobranca de uma partida. */
    static String reciboCobranca(String id) {
        // Derived only from the partida id, so every charge attempt for one order carries the same
        // receipt.
        return "soul-expedicao:" + id;
    }

    /**
     * Envia uma alma numa rota. Idempotente pela operacao: a mesma operacao do mesmo dono nunca sorteia nem cobra
     * duas vezes. A ordem e gravada antes da cobranca.
     */
    public Resposta enviar(UUID dono, String almaId, String rotaId, MoedaCusto moeda, String operacao) {
        if (!podeLer()) {
            return Resposta.so(ResultCode.PROVIDER_UNAVAILABLE);
        }
        if (dono == null || almaId == null || rotaId == null || moeda == null || !opValida(operacao)) {
            return Resposta.so(ResultCode.INVALID);
        }
        String id = idDe(dono, operacao);
        // A retry must repeat the same soul, route and currency, or it gets CONFLICT.
        String pedido = almaId + "|" + rotaId + "|" + moeda;
        Partida existente = partidas.get(id);
        // This check comes before disponivel() on purpose: retrying a known operacao still works
        // when the table is missing or expeditions are switched off.
        if (existente != null) {
            if (!existente.pedido().equals(pedido)) {
                return Resposta.so(ResultCode.CONFLICT);
            }
            // A mesma operacao so retoma a cobranca enquanto a partida ainda esta pagando.
            return existente.estado() == Estado.PAGANDO ? pagar(id, existente) : Resposta.ok();
        }
        // Operacao nova exige o servico disponivel.
        if (!disponivel()) {
            return Resposta.so(ResultCode.PROVIDER_UNAVAILABLE);
        }
        if (amb.emCombate(dono)) {
            return new Resposta(ResultCode.DENIED, "em_combate");
        }

        final UUID soulUuid;
        try {
            soulUuid = UUID.fromString(almaId);
        } catch (IllegalArgumentException invalido) {
            return Resposta.so(ResultCode.INVALID);
        }
        SoulRecord soul = amb.alma(soulUuid);
        // Another owner's soul answers NOT_FOUND, the same as a missing one.
        if (soul == null || !soul.owner().equals(dono)) {
            // Alma alheia responde como inexistente.
            return Resposta.so(ResultCode.NOT_FOUND);
        }
        if (emCampo(soul.id())) {
            return new Resposta(ResultCode.CONFLICT, "alma_ocupada");
        }
        if (!amb.podeSair(soul)) {
            return new Resposta(ResultCode.CONFLICT, "alma_ocupada");
        }

        Conta conta = conta(dono);
        // Counts all of the owner's open partidas, PAGANDO included.
        int ativas = abertasPorDono.getOrDefault(dono, Set.of()).size();
        ExpedicaoSorteio.Decisao decisao = ExpedicaoSorteio.sortear(tabela,
                new ExpedicaoSorteio.Pedido(id, soul.definition(), rotaId, moeda,
                        amb.agoraMs(), ativas, conta.ultimos().get(soul.definition())),
                conta.janelaAtual(), sementes.getAsLong());
        if (!decisao.aceita()) {
            // An exhaustive switch over the refusal enum with no default, so a new refusal value
            // fails to compile until it is mapped here.
            return switch (decisao.recusa()) {
                case ROTA_DESCONHECIDA -> new Resposta(ResultCode.NOT_FOUND, "rota_desconhecida");
                case MOEDA_NAO_ACEITA -> new Resposta(ResultCode.INVALID, "moeda_nao_aceita");
                case LIMITE_DE_PARTIDAS -> new Resposta(ResultCode.LIMIT_REACHED, "limite_de_partidas");
                case TETO_ALCANCADO -> new Resposta(ResultCode.LIMIT_REACHED, "teto_alcancado");
            };
        }
        ExpedicaoResultado resultado = decisao.resultado();
        ExpedicaoConta depois = decisao.contaDepois();
        // The reservation records the window start together with the drawn fragments and TP, so
        // desfazer can tell whether the window has rolled over.
        Partida ordem = new Partida(1, dono, soul.id(), Estado.PAGANDO, resultado.paraJson(),
                pedido, false, 0, depois.janelaInicioEpochMs(),
                resultado.fragmentos(), resultado.tp());
        Conta contaDepois = conta.com(depois);
        try {
            // Ordem, conta e auditoria numa so transacao.
            store.transaction(tx -> {
                tx.save(PARTIDA, id, JSON.toJsonTree(ordem));
                tx.save(CONTA, dono.toString(), JSON.toJsonTree(contaDepois));
                tx.audit(dono.toString(), "soul.expedicao.ordem", id,
                        soul.id() + ":" + rotaId + ":" + moeda);
                return null;
            });
        } catch (SQLException falha) {
            // Nada foi gravado: a memoria tambem nao muda.
            return Resposta.so(ResultCode.PERSISTENCE_FAILURE);
        }
        // Memory is updated only after the commit.
        contas.put(dono, contaDepois);
        publicar(id, ordem);
        return pagar(id, ordem);
    }

    /** Cobra a partida; sem resposta do provedor a ordem segue em PAGANDO para a retomada. */
    private Resposta pagar(String id, Partida ordem) {
        ExpedicaoResultado r = ordem.r();
        final ResourceDecision decisao;
        try {
            decisao = amb.cobrar(r.moeda(), ordem.dono(), r.custo(), reciboCobranca(id));
        } catch (RuntimeException falha) {
            // A ordem ja esta gravada; o passe ou a mesma operacao retomam a cobranca.
            return Resposta.so(ResultCode.PROVIDER_UNAVAILABLE);
        }
        return aplicarDecisao(id, ordem, decisao);
    }

    private Resposta aplicarDecisao(String id, Partida ordem, ResourceDecision decisao) {
        return switch (decisao) {
            case APPROVED -> iniciar(id, ordem);
            // Only a definite refusal undoes the order. UNAVAILABLE leaves it PAGANDO for passe or
            // a repeated operacao.
            case DENIED, INSUFFICIENT -> {
                // Cobranca recusada: a ordem e desfeita antes de responder; se a limpeza falhar, responde a falha.
                ResultCode desfeita = desfazer(id, ordem);
                if (desfeita != ResultCode.SUCCESS) {
                    yield Resposta.so(desfeita);
                }
                yield decisao == ResourceDecision.INSUFFICIENT
                        ? new Resposta(ResultCode.INSUFFICIENT, "pagamento")
                        : Resposta.so(ResultCode.DENIED);
            }
            case UNAVAILABLE -> Resposta.so(ResultCode.PROVIDER_UNAVAILABLE);
        };
    }

    /**
     * A cobranca passou: a partida vira EM_CAMPO e a saida da alma e gravada na mesma transacao; o elo devolvido
     * roda depois do commit.
     */
    private Resposta iniciar(String id, Partida ordem) {
        Partida ativa = ordem.em(Estado.EM_CAMPO);
        SoulRecord soul = amb.alma(ordem.alma());
        final Runnable elo;
        try {
            elo = store.transaction(tx -> {
                tx.save(PARTIDA, id, JSON.toJsonTree(ativa));
                // A missing soul record gives a no-op link step. The returned step runs only after
                // the transaction commits.
                Runnable lado = soul == null ? () -> { } : amb.saidaDoElo(tx, soul);
                tx.audit(ordem.dono().toString(), "soul.expedicao.partida", id, ordem.alma().toString());
                return lado;
            });
            elo.run();
        } catch (SQLException falha) {
            return Resposta.so(ResultCode.PERSISTENCE_FAILURE);
        }
        publicar(id, ativa);
        proximaTentativa.remove(id);
        amb.evento(ordem.alma(), ordem.dono(), "alma.expedicao.partida", id);
        return Resposta.ok();
    }

    /** Desfaz uma ordem cuja cobranca foi recusada, devolvendo a reserva a janela da conta. */
    private ResultCode desfazer(String id, Partida ordem) {
        Conta antes = conta(ordem.dono());
        ExpedicaoConta janela = antes.janelaAtual();
        // The reservation is returned only if the account window is still the one the order
        // reserved from. Each field is floored at 0, so window fragmentos 30 with a reservation of
        // 50 gives 0.
        ExpedicaoConta devolvida = janela.janelaInicioEpochMs() == ordem.reservaJanela()
                ? new ExpedicaoConta(janela.janelaInicioEpochMs(),
                Math.max(0, janela.fragmentos() - ordem.reservaFragmentos()),
                Math.max(0, janela.tp() - ordem.reservaTp()))
                : janela; // a janela ja virou: nada a devolver
        Conta depois = antes.com(devolvida);
        try {
            // Remocao, conta e auditoria numa so transacao.
            store.transaction(tx -> {
                tx.delete(PARTIDA, id);
                tx.save(CONTA, ordem.dono().toString(), JSON.toJsonTree(depois));
                tx.audit(ordem.dono().toString(), "soul.expedicao.desfeita", id, "");
                return null;
            });
        } catch (SQLException falha) {
            // A ordem segue viva e a retomada tenta de novo.
            return ResultCode.PERSISTENCE_FAILURE;
        }
        contas.put(ordem.dono(), depois);
        esquecer(id, ordem);
        return ResultCode.SUCCESS;
    }

    /**
     * Recebe a volta de uma partida pronta: marca RECEBENDO, credita a recompensa e grava a entrega junto com o
     * relato.
     */
    public Resposta receber(UUID dono, String id) {
        if (!podeLer()) {
            return Resposta.so(ResultCode.PROVIDER_UNAVAILABLE);
        }
        Partida p = id == null ? null : partidas.get(id);
        if (p == null || !p.dono().equals(dono)) {
            return Resposta.so(ResultCode.NOT_FOUND); // partida alheia ou inexistente
        }
        return switch (p.estado()) {
            case ENTREGUE -> Resposta.ok(); // recebimento idempotente
            case PAGANDO -> Resposta.so(ResultCode.INVALID_STATE); // pagamento ainda nao confirmado
            case RECEBENDO -> concluir(id, p);
            case EM_CAMPO -> {
                // A not-yet-due partida is refused without any write.
                if (!p.r().pronta(amb.agoraMs())) {
                    yield Resposta.so(ResultCode.INVALID_STATE);
                }
                // RECEBENDO is saved before any credit. After a crash, the resumed concluir
                // credits again with the same reciboFragmentos instead of starting from EM_CAMPO.
                Partida recebendo = p.em(Estado.RECEBENDO);
                try {
                    store.save(PARTIDA, id, JSON.toJsonTree(recebendo));
                } catch (SQLException falha) {
                    yield Resposta.so(ResultCode.PERSISTENCE_FAILURE);
                }
                publicar(id, recebendo);
                yield concluir(id, recebendo);
            }
        };
    }

    /**
     * Credita os fragmentos e so entao grava a partida entregue e a conta com o relato na mesma transacao; o TP
     * segue depois.
     */
    private Resposta concluir(String id, Partida p) {
        ExpedicaoResultado r = p.r();
        // Fragments are credited before the ENTREGUE state is written. If the credit fails,
        // nothing is saved and the order stays RECEBENDO. Zero fragments skip the credit.
        if (r.fragmentos() > 0) {
            ResultCode recompensa = amb.creditarFragmentos(p.dono(), r.fragmentos(),
                    r.reciboFragmentos());
            if (recompensa != ResultCode.SUCCESS) {
                // A partida fica RECEBENDO e a retomada tenta de novo com o mesmo recibo.
                return Resposta.so(recompensa);
            }
        }
        long agora = amb.agoraMs();
        // tpPendente is true only when this result carries TP.
        Partida feita = p.entregue(r.tp() > 0, agora);
        Conta depois = conta(p.dono()).voltou(r, agora);
        try {
            // Estado e relato gravados juntos.
            store.transaction(tx -> {
                tx.save(PARTIDA, id, JSON.toJsonTree(feita));
                tx.save(CONTA, p.dono().toString(), JSON.toJsonTree(depois));
                tx.audit(p.dono().toString(), "soul.expedicao.volta", id,
                        r.fragmentos() + ":" + r.tp());
                return null;
            });
        } catch (SQLException falha) {
            // O estado segue RECEBENDO e a retomada tenta de novo.
            return Resposta.so(ResultCode.PERSISTENCE_FAILURE);
        }
        contas.put(p.dono(), depois);
        publicar(id, feita);
        proximaTentativa.remove(id);
        amb.evento(p.alma(), p.dono(), "alma.expedicao.volta", id);
        // TP is sent only after the delivery is committed, and never blocks the ok answer.
        if (feita.tpPendente()) {
            enviarTp(id, feita);
        }
        return Resposta.ok();
    }

    /** Envia o TP de uma partida entregue ao dono online e agenda a proxima tentativa. */
    private void enviarTp(String id, Partida p) {
        ExpedicaoResultado r = p.r();
        // An offline owner gets no proximaTentativa entry, so the next passe or aoEntrar after
        // they are online tries right away.
        if (!amb.online(p.dono())) {
            return; // tenta de novo quando o dono entrar
        }
        boolean entregue;
        try {
            entregue = amb.enviarTp(p.dono(), r.tp(), r.reciboTp());
        } catch (RuntimeException falha) {
            entregue = false; // falhou: tenta de novo mais cedo
        }
        // Even an accepted send is repeated after REENVIO_TP_MS. Only confirmarTp clears
        // tpPendente and stops the resends. A failure or throw waits RETENTATIVA_MS instead.
        proximaTentativa.put(id, amb.agoraMs() + (entregue ? REENVIO_TP_MS : RETENTATIVA_MS));
    }

    /**
     * Confirma o recibo de TP {@code "expedicao:<id da partida>:tp"}. Recibo fora desse formato, de outro dono ou
     * que nao pode ser gravado responde false; partida desconhecida ou ja confirmada responde true.
     */
    public boolean confirmarTp(UUID dono, String recibo) {
        if (dono == null || recibo == null
                || !recibo.startsWith("expedicao:") || !recibo.endsWith(":tp")) {
            return false;
        }
        // The id sits between the prefix and the suffix: "expedicao:abc:tp" gives "abc".
        String id = recibo.substring("expedicao:".length(), recibo.length() - ":tp".length());
        Partida p = partidas.get(id);
        // An id not in memory, for example one pruned at load, is treated as already confirmed.
        if (p == null) {
            // Confirmacao tardia de uma partida que ja nao existe.
            return true;
        }
        if (!p.dono().equals(dono)) {
            return false;
        }
        // Repeat confirmations are idempotent and save nothing.
        if (!p.tpPendente()) {
            return true;
        }
        Partida limpa = p.tpConfirmado();
        try {
            store.save(PARTIDA, id, JSON.toJsonTree(limpa));
        } catch (SQLException falha) {
            return false;
        }
        publicar(id, limpa);
        proximaTentativa.remove(id);
        return true;
    }

    /**
     * Retoma, para os donos online, as partidas paradas em PAGANDO ou RECEBENDO e reenvia os TPs pendentes,
     * respeitando o horario da proxima tentativa.
     */
    public void passe(Collection<UUID> online) {
        // Skips all work when nothing is pending or reads are closed.
        if (!podeLer() || (aResolver.isEmpty() && tpPendentes.isEmpty())) {
            return;
        }
        Set<UUID> presentes = new HashSet<>(online);
        long agora = amb.agoraMs();
        // Iterates over a copy, because concluir, iniciar and desfazer change aResolver through
        // publicar and esquecer.
        for (String id : List.copyOf(aResolver)) {
            Partida p = partidas.get(id);
            if (p == null || !presentes.contains(p.dono())
                    || agora < proximaTentativa.getOrDefault(id, 0L)) {
                continue;
            }
            // A proxima tentativa so vem depois do intervalo.
            proximaTentativa.put(id, agora + RETENTATIVA_MS);
            try {
                if (p.estado() == Estado.RECEBENDO) {
                    concluir(id, p);
                    continue;
                }
                ExpedicaoResultado r = p.r();
                // On resume the charge goes through amb.reciboCobranca with the same receipt as
                // enviar, not through amb.cobrar.
                aplicarDecisao(id, p, amb.reciboCobranca(r.moeda(), p.dono(), r.custo(),
                        reciboCobranca(id)));
            } catch (RuntimeException falha) {
                // A partida segue gravada para o proximo passe.
                Diagnostics.transition("SOUL", "expedicao_retomada_pendente=" + falha.getClass().getSimpleName());
            }
        }
        // The copy is taken after the retry loop, so partidas delivered in this pass are included.
        // enviarTp has already scheduled them, so the time check skips them.
        for (String id : List.copyOf(tpPendentes)) {
            Partida p = partidas.get(id);
            if (p != null && presentes.contains(p.dono())
                    && agora >= proximaTentativa.getOrDefault(id, 0L)) {
                enviarTp(id, p);
            }
        }
    }

    /** O dono entrou: reenvia seus TPs pendentes na hora e libera suas retomadas para o proximo passe. */
    public void aoEntrar(UUID dono) {
        if (!podeLer() || dono == null) {
            return;
        }
        for (String id : List.copyOf(tpPendentes)) {
            Partida p = partidas.get(id);
            if (p != null && p.dono().equals(dono)) {
                enviarTp(id, p);
            }
        }
        // Sem espera: o proximo passe ja tenta as partidas paradas deste dono.
        for (String id : aResolver) {
            Partida p = partidas.get(id);
            if (p != null && p.dono().equals(dono)) {
                proximaTentativa.remove(id);
            }
        }
    }

    /**
     * Projecao da tela: as rotas com custos e previa, as partidas abertas do dono e os relatos recentes.
     */
    public JsonObject projecao(UUID dono) {
        JsonObject out = new JsonObject();
        // Written before the read check, so a closed service still reports ligada=false.
        out.addProperty("ligada", disponivel());
        if (!podeLer()) {
            return out;
        }
        long agora = amb.agoraMs();
        if (tabela != null) {
            out.addProperty("vagas", tabela.partidasSimultaneas());
            JsonArray rotas = new JsonArray();
            for (ExpedicaoTabela.Rota rota : tabela.rotas()) {
                JsonObject item = new JsonObject();
                item.addProperty("id", rota.id());
                // Whole hours by integer division: 5,400,000 ms shows 1.
                item.addProperty("horas", rota.duracaoMs() / ExpedicaoTabela.HORA_MS);
                JsonArray custos = new JsonArray();
                for (ExpedicaoTabela.Custo custo : rota.custos()) {
                    JsonObject c = new JsonObject();
                    c.addProperty("moeda", custo.moeda().name());
                    c.addProperty("quantidade", custo.quantidade());
                    custos.add(c);
                }
                item.add("custos", custos);
                ExpedicaoSorteio.Previa previa = ExpedicaoSorteio.previa(tabela, rota.id(), conta(dono).janelaAtual(), agora);
                item.addProperty("fragmentosMax", previa.fragmentosMax());
                item.addProperty("tpMax", previa.tpMax());
                item.addProperty("reduzida", previa.reduzidaPeloTeto());
                rotas.add(item);
            }
            out.add("rotas", rotas);
        }

        JsonArray ativas = new JsonArray();
        // Lists only open partidas. Delivered ones appear only through the relatos.
        for (String id : abertasPorDono.getOrDefault(dono, Set.of())) {
            Partida p = partidas.get(id);
            if (p == null) {
                continue;
            }
            ExpedicaoResultado r = p.r();
            AlmaView.Alma alma = amb.vista(dono, p.alma().toString());
            JsonObject item = new JsonObject();
            item.addProperty("id", id);
            item.addProperty("alma", p.alma().toString());
            item.addProperty("definicao", r.definicao());
            // Sem a vista da alma, usa a definicao e valores neutros.
            item.addProperty("nome", alma == null ? r.definicao() : alma.nome());
            item.addProperty("raridade", alma == null ? 0 : alma.raridade());
            item.addProperty("icone", alma == null ? "" : alma.icone());
            item.addProperty("estrelas", alma == null ? 1 : alma.estrelas());
            item.addProperty("rota", r.rota());
            item.addProperty("faltaMs", r.faltaMs(agora));
            // A duracao permite desenhar o progresso sem depender do relogio do cliente.
            item.addProperty("duracaoMs", r.voltaEpochMs() - r.partidaEpochMs());
            item.addProperty("estado", p.estado().name());
            ativas.add(item);
        }
        out.add("ativas", ativas);

        JsonArray relatos = new JsonArray();
        for (Relato relato : conta(dono).relatos()) {
            relatos.add(JSON.toJsonTree(relato));
        }
        out.add("relatos", relatos);
        return out;
    }
}
