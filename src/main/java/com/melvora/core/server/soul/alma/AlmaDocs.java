package com.melvora.core.server.soul.alma;

import com.melvora.core.api.model.alma.AlmaRegras;
import com.melvora.core.api.model.alma.AlmaView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Os documentos que o módulo de almas grava, um tipo por tabela.
 */
final class AlmaDocs {

    private AlmaDocs() { }

    static final String PANTEAO = "soul_panteao";
    static final String VINCULO = "soul_vinculo";
    static final String ELO = "soul_elo";
    static final String CONTA = "soul_conta";
    static final String RECIBO = "soul_recibo";
    static final String MIGRACAO = "soul_migracao";

    /** Todos os tipos de documento das almas. */
    static final List<String> TIPOS = List.of(
            AlmaDocs.PANTEAO, AlmaDocs.VINCULO, AlmaDocs.ELO, AlmaDocs.CONTA,
            AlmaDocs.RECIBO, AlmaDocs.MIGRACAO);

    record Panteao(int versao, long em, String fonte, String consumida) {
        Panteao { if (versao != 1 || em < 0) throw new IllegalArgumentException(PANTEAO); }

        /** A mesma entrada, marcada como consumida pelo motivo dado. */
        Panteao consumindo(String motivo) { return new Panteao(1, em, fonte, motivo); }
    }

    /** Estrelas, nível e XP do vínculo de uma alma; o XP que não coube no teto fica guardado. */
    record Vinculo(int versao, int estrelas, int nivel, long xp, List<Integer> provas,
                   boolean vista, long xpGuardado) {
        Vinculo {
            // A null list becomes empty, and the stored list is a copy that later edits to the
            // argument cannot reach.
            provas = provas == null ? List.of() : List.copyOf(provas);
            if (versao != 1 || estrelas < 1 || estrelas > 5 || nivel < 1 || nivel > 40
                    || xp < 0 || xpGuardado < 0)
                throw new IllegalArgumentException(VINCULO);
        }

        static Vinculo inicial(boolean vista) {
            return new Vinculo(1, 1, 1, 0L, List.of(), vista, 0L);
        }

        /** Troca as estrelas e tenta creditar de novo o XP guardado sob o novo teto. */
        Vinculo estrela(int novo) { return new Vinculo(1, novo, nivel, xp, provas, vista, 0L).creditando(xpGuardado); }

        Vinculo visto() { return new Vinculo(1, estrelas, nivel, xp, provas, true, xpGuardado); }

        Vinculo semGuardado() { return new Vinculo(1, estrelas, nivel, xp, provas, vista, 0L); }

        /** Soma o ganho até o teto do vínculo; a sobra vai para o guardado, com limite. */
        Vinculo creditando(long ganho) {
            // The amount that goes in is capped at the room left under the ceiling. The rest of
            // the gain is added to guardado.
            long entra = Math.min(ganho, faltaProTeto());
            Vinculo somando = entra > 0 ? this.somando(entra) : this;
            // Capping at half of Long.MAX_VALUE leaves room for the next addition without
            // overflow.
            return new Vinculo(1, somando.estrelas, somando.nivel, somando.xp, somando.provas,
                    somando.vista, Math.min(Long.MAX_VALUE >> 1, xpGuardado + ganho - entra));
        }

        /** Registra a prova da estrela dada, uma vez só. */
        Vinculo prova(int estrela) {
            ArrayList<Integer> novas = new ArrayList<>(provas);
            if (!novas.contains(estrela)) novas.add(estrela);
            return new Vinculo(1, estrelas, nivel, xp, novas, vista, xpGuardado);
        }

        /** Quanto XP ainda cabe antes do teto de nível das estrelas atuais. */
        long faltaProTeto() {
            int teto = AlmaRegras.tetoVinculo(estrelas);
            if (nivel >= teto) return 0;
            // Progress already on the bar counts toward the next level. For example, at level 3
            // with ceiling 5, xp 40 and steps of 100 and 150, the room left is 210.
            long f = -xp;
            for (int n = nivel; n < teto; n++) f += AlmaRegras.xpParaProximo(n);
            return Math.max(0, f);
        }

        Vinculo somando(long ganho) {
            if (nivel >= AlmaRegras.tetoVinculo(estrelas)) return this;
            int teto = AlmaRegras.tetoVinculo(estrelas);
            int n = nivel;
            long x = xp + ganho;
            while (n < teto && x >= AlmaRegras.xpParaProximo(n)) { x -= AlmaRegras.xpParaProximo(n); n++; }
            // Once at the ceiling, leftover XP is dropped here. creditando keeps it only because
            // it never passes more than faltaProTeto.
            if (n >= teto) x = 0; // no teto não sobra XP na barra
            return new Vinculo(1, estrelas, n, x, provas, vista, xpGuardado);
        }
    }

    /** As almas postas num slot do dono: a chamada e dois Ecos; {@code ""} é posto vazio. */
    record EloDoc(int versao, UUID dono, int slot, String chamado, String eco1, String eco2) {
        /**
         * Null posts become "", so "" is the one marker of an empty post across stored documents.
         */
        EloDoc(int versao, UUID dono, int slot, String chamado, String eco1, String eco2) {
            chamado = chamado == null ? "" : chamado;
            eco1 = eco1 == null ? "" : eco1;
            eco2 = eco2 == null ? "" : eco2;
            if (versao != 1 || dono == null || slot < 0)
                throw new IllegalArgumentException("soul_elo");
            this.versao = versao;
            this.dono = dono;
            this.slot = slot;
            this.chamado = chamado;
            this.eco1 = eco1;
            this.eco2 = eco2;
        }

        /** Um slot com todos os postos vazios. */
        static EloDoc vazio(UUID dono, int slot) { return new EloDoc(1, dono, slot, "", "", ""); }

        String posto(AlmaView.SlotElo qual) {
            return switch (qual) { case CHAMADO -> chamado; case ECO1 -> eco1; case ECO2 -> eco2; };
        }

        EloDoc com(AlmaView.SlotElo qual, String alma) {
            return switch (qual) {
                case CHAMADO -> new EloDoc(1, dono, slot, alma, eco1, eco2);
                case ECO1 -> new EloDoc(1, dono, slot, chamado, alma, eco2);
                case ECO2 -> new EloDoc(1, dono, slot, chamado, eco1, alma);
            };
        }

        /**
         * Clears every post holding this soul, not just the first one found.
         */
        EloDoc sem(String alma) {
            return new EloDoc(1, dono, slot, chamado.equals(alma) ? "" : chamado,
                    eco1.equals(alma) ? "" : eco1,
                    eco2.equals(alma) ? "" : eco2);
        }

        boolean tem(String alma) { return chamado.equals(alma) || eco1.equals(alma) || eco2.equals(alma); }
    }

    /** Fragmentos, marcos, recargas e o XP por hora de uma conta. */
    record Conta(int versao, long fragmentos, int marcos, boolean presente,
                 Map<String, Long> recargas, long xpHoraBloco, long xpHoraSoma) {
        Conta {
            recargas = recargas == null ? Map.of() : Map.copyOf(recargas);
            // Marcos can never exceed the number of entries in AlmaRazao.MARCOS.
            if (versao != 1 || fragmentos < 0 || marcos < 0
                    || marcos > AlmaRazao.MARCOS.length || xpHoraSoma < 0)
                throw new IllegalArgumentException("soul_conta");
        }

        static Conta nova() { return new Conta(1, 0, 0, false, Map.of(), 0, 0); }

        Conta fragmentos(long novo) {
            return new Conta(1, novo, marcos, presente, recargas, xpHoraBloco, xpHoraSoma);
        }

        Conta marcos(int novo, long fragmentos) {
            return new Conta(1, fragmentos, novo, presente, recargas, xpHoraBloco, xpHoraSoma);
        }

        Conta presenteDado() { return new Conta(1, fragmentos, marcos, true, recargas, xpHoraBloco, xpHoraSoma); }

        Conta recarga(String caminho, long ate) {
            HashMap<String, Long> novas = new HashMap<>(recargas);
            // Each path keeps only its latest deadline.
            novas.put(caminho, ate);
            return new Conta(1, fragmentos, marcos, presente, novas, xpHoraBloco, xpHoraSoma);
        }

        Conta xpHora(long bloco, long soma) {
            return new Conta(1, fragmentos, marcos, presente, recargas, bloco, soma);
        }
    }

    /** O resultado gravado de uma ação, pela chave dela. */
    record Recibo(int versao, String acao, UUID dono, String chave, String resultado,
                  boolean completo, long em, String alma, long quantia) {
        Recibo {
            if (versao != 1 || acao == null || dono == null || chave == null || resultado == null)
                throw new IllegalArgumentException(RECIBO);
        }

        /** Um recibo já completo, sem alma e sem quantia. */
        static Recibo feito(String acao, UUID dono, String chave, String resultado, long em) {
            // Uses "" for no soul and 0 for no amount.
            return new Recibo(1, acao, dono, chave, resultado, true, em, "", 0);
        }

        Recibo concluido() {
            return new Recibo(1, acao, dono, chave, resultado, true, em, alma, quantia);
        }
    }

    record Migracao(int versao, long em, boolean concluida, int almas, int devolvidas, long fragmentos,
                    List<UUID> adiadas) {
        Migracao {
            // Only the version is checked. A null adiadas list becomes empty.
            adiadas = adiadas == null ? List.of() : List.copyOf(adiadas);
            if (versao != 1) throw new IllegalArgumentException(MIGRACAO);
        }
    }
}
