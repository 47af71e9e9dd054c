package com.melvora.core.client.ui;

import com.melvora.core.cosmetics.api.Cosmetics.Loadout;
import com.melvora.core.cosmetics.api.Cosmetics.Selection;
import com.melvora.core.cosmetics.api.Cosmetics.Snapshot;
import com.melvora.core.cosmetics.client.CosmeticClientController;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.UnaryOperator;

/**
 * Transação de loadout do Guarda-roupa, isolada do Minecraft pra testar.
 *
 * <p>Um pedido por vez no ar. Um clique sai na hora ({@link #pedir}) quando o
 * controle não está pendente, não há pedido no ar (nosso ou outro) e já passou
 * {@link #INTERVALO} desde o último envio; no resto fica na fila (só o último),
 * que {@link #esvaziar} envia depois.
 */
final class GuardaRoupaTransacao {

    /** Intervalo mínimo entre envios. */
    static final double INTERVALO = 0.25;

    private final CosmeticClientController controle;
    /** Quem está no ar (null = livre). */
    private Intencao noAr;
    /** O último montado, enviado assim que {@link #esvaziar} liberar. */
    private Intencao fila;
    /** Loadout esperado do pedido no ar. */
    private Loadout alvoNoAr;
    /** Tempo do último envio; {@code -9.0} já libera o primeiro. */
    private double ultimoEnvio = -9.0;
    /** Outro pedido no ar fora desta transação; segura os envios. */
    boolean outroNoAr;
    /** Quantos {@code apply()} foram aceitos. */
    int enviados;

    GuardaRoupaTransacao(CosmeticClientController controller) {
        this.controle = Objects.requireNonNull(controller);
    }

    Intencao noAr() {
        return noAr;
    }

    Intencao fila() {
        return fila;
    }

    /** Marca do pedido no ar, ou da fila; vazio quando não há nenhum. */
    String pendente() {
        return noAr != null ? noAr.marca() : fila != null ? fila.marca() : "";
    }

    /**
     * Operação pedida. {@code mudanca} é a conta do loadout em si; {@code item}
     * é o id da peça, vazio quando a operação é só no slot ({@code espaco});
     * {@code tipo}, {@code nome} e {@code raridade} descrevem a operação.
     */
    record Intencao(UnaryOperator<Loadout> mudanca, String tipo, String item,
                    String espaco, String nome, int raridade) {
        /** Quem é identificado na linha de pendente: a peça, ou o slot quando não há peça. */
        String marca() { return item.isEmpty() ? espaco : item; }
    }

    /** O desfecho do pedido que acabou de assentar. */
    record Desfecho(Intencao intencao, boolean ok, String mensagem) {}

    /** Pede o write a partir do estado devolvido pelo servidor: no instante ou pra depois. */
    String pedir(Intencao intencao, double agora) {
        Snapshot s = controle.snapshot();
        if (s == null) {
            return "";
        }
        // Any of these gates queues the intent instead of sending it. Only one intent is kept, so
        // a newer click replaces an older queued one. Returning null means "accepted for later",
        // not a failure.
        if (controle.pending() || noAr != null || outroNoAr
                || agora - ultimoEnvio < INTERVALO) {
            fila = intencao;
            return null;
        }
        Loadout estado = s.state().loadout();
        Loadout alvo = intencao.mudanca().apply(estado);
        // A change that produces the same loadout sends nothing and leaves fila and the timer
        // alone.
        if (alvo.equals(estado)) {
            return null;
        }
        try {
            // Clears any leftover draft first, so the draft ends up holding only the diff below.
            controle.cancel();
            // Takes the union of both key sets, so a slot that is absent from alvo still gets
            // select(slot, null) and is cleared.
            Set<String> slots = new LinkedHashSet<>(estado.equipment().keySet());
            slots.addAll(alvo.equipment().keySet());
            for (String slot : slots) {
                Selection escolhido = alvo.equipment().get(slot);
                if (!Objects.equals(escolhido, estado.equipment().get(slot))) {
                    controle.select(slot, escolhido);
                }
            }
            // The draft is checked against alvo before apply(). On failure the reason is read
            // first, then the draft is cancelled.
            if (!controle.draft().equals(alvo) || !controle.apply()) {
                String motivo = controle.message();
                controle.cancel();
                return motivo;
            }
            // State is recorded only after apply() is accepted. A refused or throwing attempt
            // leaves noAr and ultimoEnvio untouched and does not restart the interval.
            noAr = intencao;
            alvoNoAr = alvo;
            ultimoEnvio = agora;
            enviados++;
            return null;
        } catch (RuntimeException e) {
            String motivo = controle.message();
            controle.cancel();
            return motivo;
        }
    }

    /**
     * Assenta o pedido no ar quando o controle deixa de estar pendente;
     * {@code ok} diz se o loadout atual é o alvo dele. A fila fica intacta.
     */
    Desfecho recibo() {
        if (noAr == null || controle.pending()) {
            return null;
        }
        Intencao acertada = noAr;
        Loadout alvo = alvoNoAr;
        // These are cleared before anything else is read, so the next pedir or esvaziar is no
        // longer blocked by this request.
        noAr = null;
        alvoNoAr = null;
        Snapshot novo = controle.snapshot();
        // Success is judged against the loadout expected at send time. A missing snapshot counts
        // as not ok.
        boolean ok = novo != null && novo.state().loadout().equals(alvo);
        String mensagem = controle.message();
        controle.cancel();
        return new Desfecho(acertada, ok, mensagem);
    }

    /** Envia a fila quando nada está no ar e o intervalo já passou. */
    String esvaziar(double agora) {
        if (fila == null || noAr != null || controle.pending()
                || outroNoAr || agora - ultimoEnvio < INTERVALO) {
            return null;
        }
        Intencao espera = fila;
        // The queue is emptied before the call. pedir re-queues the intent only if one of its own
        // gates still holds.
        fila = null;
        return pedir(espera, agora);
    }

    /**
     * Works on a copy, so the given loadout is never modified. A null selection removes the slot.
     */
    static Loadout com(Loadout atual, String slot, Selection selecao) {
        LinkedHashMap<String, Selection> equipamento = new LinkedHashMap<>(atual.equipment());
        if (selecao == null) {
            equipamento.remove(slot);
        } else {
            equipamento.put(slot, selecao);
        }
        return new Loadout(equipamento);
    }

    static Loadout trocarCor(Loadout atual, String slot, String cor) {
        Selection s = atual.equipment().get(slot);
        // A missing slot returns the same instance, which pedir treats as no change. A null or
        // empty colour becomes a null tint.
        if (s == null) {
            return atual;
        }
        return com(atual, slot, new Selection(s.itemId(), s.visible(),
            cor == null || cor.isEmpty() ? null : cor));
    }

    static Loadout visivel(Loadout atual, String slot, boolean visivel) {
        Selection s = atual.equipment().get(slot);
        return s == null ? atual : com(atual, slot, new Selection(s.itemId(), visivel, s.tint()));
    }

}
