package com.melvora.core.server.soul.expedicao;

/** A janela rolante de ganhos da conta: o inicio da janela e os fragmentos
 * e o TP ja ganhos nela. Nenhum valor pode ser negativo. */
public record ExpedicaoConta(long janelaInicioEpochMs, long fragmentos, long tp) {

    /**
     * A start of 0 marks a window never opened, which em replaces with a fresh one on first use.
     */
    public static final ExpedicaoConta VAZIA = new ExpedicaoConta(0, 0, 0);

    public ExpedicaoConta {
        if (janelaInicioEpochMs < 0 || fragmentos < 0 || tp < 0) {
            throw new IllegalArgumentException("conta_invalida");
        }
    }

    /** O estado rolado para o instante dado: uma janela nunca aberta ou
     * transcorrida por inteiro cede lugar a outra vazia. */
    public ExpedicaoConta em(long agoraEpochMs, long janelaMs) {
        // Example: a window of 86400000 ms started at 1000. At 86401000 the difference equals the
        // window, so a fresh window starts there.
        if (janelaInicioEpochMs == 0 || agoraEpochMs - janelaInicioEpochMs >= janelaMs) {
            return new ExpedicaoConta(agoraEpochMs, 0, 0);
        }
        return this;
    }

    public long restaFragmentos(ExpedicaoTabela tabela) {
        // Zero once earnings reach or pass the cap.
        return Math.max(0, tabela.tetoFragmentos() - fragmentos);
    }

    public long restaTp(ExpedicaoTabela tabela) {
        return Math.max(0, tabela.tetoTp() - tp);
    }
}
