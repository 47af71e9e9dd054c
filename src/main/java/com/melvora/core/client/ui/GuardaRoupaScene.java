package com.melvora.core.client.ui;
import com.melvora.core.cosmetics.api.CosmeticBundles;
import com.melvora.core.cosmetics.api.Cosmetics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Vitrine de cosméticos renderizada em Canvas: paleta, métricas de layout
 * e as caixas de acerto de cada controle.
 */
final class GuardaRoupaScene {

    /**
     * Holder of static helpers only; the private constructor keeps it from being instantiated.
     */
    private GuardaRoupaScene() {
    }

    // Paleta.
    static final int ACENTO = -1531179;
    /**
     * Colours are packed ARGB ints written as signed decimals, and anel reads the top byte as the
     * alpha. Several base colours pair with a _HI variant that is used for brighter text and
     * marks.
     */
    static final int ACENTO_HI = -469266;
    /**
     * Currency colour pair: LUM frames the purchase modals and tints buy buttons, and LUM_HI draws
     * lumen amounts and prices.
     */
    static final int LUM = -8522778;
    static final int LUM_HI = -2686982;
    /**
     * Gold pair for completion and novelty: finished sets and packages, collection milestones, the
     * new-items pill and favourite stars.
     */
    static final int GOLD = -1325720;
    static final int GOLD_HI = -6234;
    static final int TEXT = -1774093;
    static final int MUTED = -7561812;
    static final int DIM = -10588548;
    static final int CYAN = -7024670;
    static final int GREEN = -7414900;
    static final int SALMON = -1336451;
    static final int RED = -2070694;
    static final int RED_HI = -25972;
    static final int LORE = -4602673;
    static final int VIOLET = -4807453;
    /**
     * Seal colours picked in cartaoFrente: GELO for the "passe" seal and EVENTO for any other seal
     * value; EVENTO also colours the package deadline seal.
     */
    static final int GELO = -7351297;
    static final int EVENTO = -26038;
    static final String ICONE_LUM = "championscore:textures/legacy/necrotempus/textures/iconlumen.png";

    /** Uma cor por raridade. */
    static final int[] RARIDADE = {
            -4537143,
            -8789681,
            -11422209,
            -2657281,
            -18110,
            -42899,
            -11537437
    };

    /**
     * Maps a rarity to its colour and clamps out-of-range values into the seven-entry table, so
     * rarity 9 uses entry 6 and -2 uses entry 0, and no index can fall outside the array.
     */
    static int cor(int raridade) {
        return RARIDADE[Math.max(0, Math.min(6, raridade))];
    }

    /**
     * Text tone for a rarity is delegated to MarketPortalScene.tierText, not taken from the
     * RARIDADE table that frames and glows use.
     */
    static int corTexto(int raridade) {
        return MarketPortalScene.tierText(raridade);
    }

    /**
     * Every translated string here goes through this prefix, so t(e, "titulo") looks up the
     * wardrobe key ending in ".vitrine.titulo". Extra args are passed on to the text source for
     * its placeholders.
     */
    static String t(GuardaRoupaEstado e, String chave, Object... args) {
        return e.textos().t("championscore.cosmetics.vitrine." + chave, args);
    }

    /**
     * Shared easing curve from PortalScene. The fades here hand it raw progress ratios that can
     * fall below 0 or go above 1, such as the staggered offsets from revelacao.
     */
    static double ease(double t) {
        return PortalScene.ease(t);
    }

    /** Medida opcional. Sem ela a largura do texto é estimada. */
    static GachaScene.Canvas MEDIDA;

    /**
     * When no measuring canvas has been set, width is estimated at 0.62 × scale per character, so
     * a 9-character label at scale 10 counts as 55.8 px. The chips and the new-items pill size
     * their hit boxes through this, while the painters measure on the real canvas.
     */
    static double larguraTexto(String texto, double escala) {
        return MEDIDA == null ? texto.length() * escala * 0.62 : MEDIDA.textWidth(texto, escala);
    }

    // ---- métricas: o render posiciona e o clique acerta por estas contas

    static final int TOP = 87;
    /**
     * Height of the three side-by-side panels that start at TOP. BASE is their bottom edge: 87 +
     * 372 = 459.
     */
    static final int H = 372;
    static final int BASE = TOP + H;

    /**
     * Panel columns: rail from 33 to 183, grid from 192 to 588 and stage from 597 to 927, with a
     * 9-px gap between each pair.
     */
    static final int TRILHO_X = 33;
    static final int TRILHO_W = 150;
    static final int GRADE_X = 192;
    static final int GRADE_W = 396;
    static final int PALCO_X = 597;
    static final int PALCO_W = 330;

    /**
     * Row of the bottom tab bar, from y 486 to 516. controles and navegacao both place the tab
     * buttons on it.
     */
    static final int NAV_Y = 486;
    static final int NAV_H = 30;

    // ---- coleção em cartões fixos, numa faixa rolável

    static final int COLUNAS = 3;
    /**
     * Collection cards are fixed 122 × 90 boxes, three per row with 6-px gaps. cartao, visiveis
     * and conteudo all step rows by CARTAO_H + VAO = 96.
     */
    static final int CARTAO_W = 122;
    static final int CARTAO_H = 90;
    static final int VAO = 6;
    /** Faixa rolável. */
    static final int VISTA_X = 201;
    /**
     * The viewport spans y 147 to 433. The painters repeat these bounds as the literal clip 199,
     * 147, 382, 286, which reaches 2 px past the viewport on each side.
     */
    static final int VISTA_Y = 147;
    /**
     * Three cards plus two gaps: 3 × 122 + 2 × 6 = 378. This also equals two set or package cards
     * plus one gap (2 × 186 + 6).
     */
    static final int VISTA_W = COLUNAS * CARTAO_W + 2 * VAO;
    /**
     * Visible height of the scrolling strip. maxRolagem subtracts it from the content height, and
     * barraRolagem draws nothing when the content fits inside it.
     */
    static final int VISTA_H = 286;

    /** Janela do palco do modelo. */
    static final int PREVIA_X = 605;
    /**
     * Stage window for the model, from x 605 to 919 and y 95 to 415. tiraCelula centres the
     * package strip inside this 314-px width.
     */
    static final int PREVIA_Y = 95;
    static final int PREVIA_W = 314;
    static final int PREVIA_H = 320;
    /** Chão do palco. */
    static final int PISO_Y = 351;
    /** Fim da animação do momento. */
    static final double MOMENTO_FIM = 3.0;

    /**
     * Tint swatches for dyeable pieces, in the order of the swatch column. Entry 0 is null and is
     * drawn with a cross to mean no tint; the others are #RRGGBB strings that secundario parses.
     */
    static final String[] CORES = {
            null, "#EBC568", "#94CFE2", "#658FFF", "#B793EB", "#EF7183", "#8ED7AF", "#F1EFE5"
    };

    /** Cartões da aba Conjuntos, em 2 colunas. */
    static final int CONJ_W = 186;
    /**
     * Set and package cards share the 186-px width in two columns; set cards are 88 tall.
     */
    static final int CONJ_H = 88;

    /**
     * Saved-look slots are 64 tall and do not scroll. Package cards are 140 tall and scroll like
     * the other grids.
     */
    static final int SALVO_H = 64;
    static final int PAC_H = 140;
    static final int BTN_LINHA = 64;

    /**
     * Returns the box [x, y, w, h] of collection card i, scrolled by rolagem. Card 4 at rolagem 50
     * is column 1, row 1, so x = 201 + 128 = 329 and y = round(147 + 96 − 50) = 193. The y value
     * can lie outside the viewport, so callers clip it.
     */
    static int[] cartao(int i, double rolagem) {
        int col = i % COLUNAS;
        int linha = i / COLUNAS;
        return new int[]{VISTA_X + col * (CARTAO_W + VAO),
                (int) Math.round(VISTA_Y + linha * (CARTAO_H + VAO) - rolagem), CARTAO_W, CARTAO_H};
    }

    /** Intervalo [primeiro, fim) dos cartões que aparecem na vista rolável. */
    static int[] visiveis(int total, double rolagem, int colunas, int alturaCartao) {
        // Rows step by card height plus gap. With 10 cards, 3 columns, 90-px cards and rolagem
        // 100: passo is 96, the first row is floor(100/96) = 1 so primeira = 3, and the end is
        // ceil((100 + 285.5)/96) = 5 rows, or 15, capped to 10. Cards 3 to 9 are drawn.
        int passo = alturaCartao + VAO;
        int primeira = Math.max(0, (int) Math.floor(rolagem / passo)) * colunas;
        // Subtracting 0.5 px keeps out a row that starts exactly at the bottom edge. At rolagem 0,
        // row 3 begins at 288, and 285.5/96 rounds up to only 3 rows.
        int ultima = Math.min(total, (int) Math.ceil((rolagem + VISTA_H - 0.5) / passo) * colunas);
        // Both ends are clamped into 0..total and the end never falls below the start, so an empty
        // list or an overscrolled offset gives an empty range, never a reversed one.
        return new int[]{Math.min(primeira, total), Math.max(Math.min(primeira, total), ultima)};
    }

    /** Altura total do conteúdo de uma grade. */
    static double conteudo(int itens, int colunas, int alturaCartao, int vao) {
        // The row count uses ceiling division. 10 cards in 3 columns need 4 rows, giving 4 × 96 −
        // 6 = 378 px, because the last row has no trailing gap. Zero items give 0 rather than −6.
        int linhas = (itens + colunas - 1) / colunas;
        return linhas == 0 ? 0 : linhas * (alturaCartao + vao) - vao;
    }

    static double maxRolagem(GuardaRoupaEstado e) {
        // Only the three scrolling tabs can scroll. The result is never negative, so content
        // shorter than 286 px yields 0, which also removes the scroll bar and its hit box. For
        // example, 10 cards give 378 − 286 = 92.
        return switch (e.aba) {
            case COLECAO -> Math.max(0, conteudo(e.lista().size(), COLUNAS, CARTAO_H, VAO) - VISTA_H);
            case CONJUNTOS -> Math.max(0, conteudo(e.conjuntos().size(), 2, CONJ_H, VAO) - VISTA_H);
            case PACOTES -> Math.max(0, conteudo(e.pacotes().size(), 2, PAC_H, VAO) - VISTA_H);
            default -> 0;
        };
    }

    /**
     * Two-column variant for set cards; the second column starts at 201 + 192 = 393.
     */
    static int[] conjuntoCaixa(int i, double rolagem) {
        int col = i % 2;
        int linha = i / 2;
        return new int[]{VISTA_X + col * (CONJ_W + VAO),
                (int) Math.round(VISTA_Y + linha * (CONJ_H + VAO) - rolagem), CONJ_W, CONJ_H};
    }

    /**
     * Same columns as the set cards, but rows step by 146 to fit the 140-px package card.
     */
    static int[] pacoteCaixa(int i, double rolagem) {
        int col = i % 2;
        int linha = i / 2;
        return new int[]{VISTA_X + col * (CONJ_W + VAO),
                (int) Math.round(VISTA_Y + linha * (PAC_H + VAO) - rolagem), CONJ_W, PAC_H};
    }

    /**
     * Saved looks sit in a fixed two-column grid starting 30 px above the viewport, at y 117, and
     * never scroll. Slot 7, the last of eight, lands at y 117 + 3 × 70 = 327.
     */
    static int[] salvoCaixa(int i) {
        int col = i % 2;
        int linha = i / 2;
        return new int[]{VISTA_X + col * (CONJ_W + VAO), VISTA_Y - 30 + linha * (SALVO_H + VAO), CONJ_W, SALVO_H};
    }

    /** Lista da aba Visual: uma linha por espaço; com mais de sete espaços
     * as linhas encolhem. */
    static int[] linhaVisual(int i, int total) {
        // Rows start at y 117. With eight slots each row is 30 tall and steps by 34, so the last
        // row ends at 117 + 7 × 34 + 30 = 385. Seven or fewer slots use 34-px rows that step by
        // 38.
        int altura = total > 7 ? 30 : 34;
        return new int[]{VISTA_X, VISTA_Y - 30 + i * (altura + 4), VISTA_W, altura};
    }

    /** Abas do trilho: topo e altura de cada uma. As que não cabem ficam de fora. */
    static int[][] abasTrilho(int total) {
        // At least one tab is assumed, which keeps the divisions below from failing on zero.
        total = Math.max(1, total);
        int topo = TOP + 24;
        int gap = 4;
        // Compact mode has 246 px for the tabs, from y 111 down to 357.
        int espaco = 363 - topo - 6;
        // Height left for each tab once the gaps are shared out. For example, 8 tabs give (246 +
        // 4)/8 − 4 = 27.
        int altura = (espaco + gap) / total - gap;

        int h;
        // Tabs 22 px or taller keep the compact layout, capped at 32 px. Five tabs would get 46 px
        // but are drawn at 32.
        if (altura >= 22) {
            h = Math.min(32, altura);
        } else {
            // Aperta o vão e usa a altura toda do trilho
            gap = 3;
            // Expanded mode runs down to y 451 and covers the area where trilho otherwise draws
            // the collection summary. 12 tabs get min(22, 343/12 − 3 = 25) = 22.
            espaco = 451 - topo;
            h = Math.max(16, Math.min(22, (espaco + gap) / total - gap));
        }
        // Tabs beyond the available space are dropped. 20 tabs get h = 16 and only 343/19 = 18 of
        // them fit, so the last two get neither a box nor a painted button.
        int visiveis = Math.min(total, (espaco + gap) / (h + gap));

        int[][] caixas = new int[visiveis][];
        for (int i = 0; i < visiveis; i++) {
            caixas[i] = new int[]{topo + i * (h + gap), h};
        }
        return caixas;
    }

    /** Se as abas do trilho ainda têm altura para o bloco da coleção. */
    static boolean blocoColecao(int espacos) {
        // Repeats the compact-mode sizing from abasTrilho, so it is true exactly when the rail
        // kept its short layout and left the space below it free. 9 tabs give 250/9 − 4 = 23,
        // which is true; 10 tabs give 21, which is false, because the rail then switches to the
        // expanded layout.
        int largura = (246 + 4) / Math.max(1, espacos) - 4;
        return largura >= 22;
    }

    /** Caixa do palco do modelo. */
    static int[] palcoBoneco() {
        // Returns the box of the PREVIA constants as a new array on each call.
        return new int[]{PREVIA_X, PREVIA_Y, PREVIA_W, PREVIA_H};
    }

    /** Moldura do retrato. */
    static int[] retrato(GuardaRoupaEstado e) {
        // Returns a fixed box; the state argument is not read.
        return new int[]{762, 352, 286, 248};
    }

    /** Escala da figura no palco: asas abertas e chapéu pedem mais espaço. */
    static double figura(GuardaRoupaEstado e) {
        // Head and wings count only when their selections in the preview loadout are marked
        // visible.
        Map<String, Cosmetics.Selection> eq = e.previa().equipment();
        boolean chapeu = eq.containsKey("champions:head")
                && eq.get("champions:head").visible();
        // Wings count as spread unless the wing mode is exactly "rest", so a null mode also counts
        // as spread.
        boolean asa = eq.containsKey("champions:wings")
                && eq.get("champions:wings").visible()
                && !"rest".equals(e.modoAsas);
        double alt = 1.95 + (chapeu ? 0.35 : 0);
        // Spread wings always give 0.62, whatever the hat. Otherwise the figure height is divided
        // by 2.25: a visible hat gives 2.30/2.25 ≈ 1.02 and no hat gives 1.95/2.25 ≈ 0.87.
        return asa ? 0.62 : alt / 2.25;
    }

    /** Caixas de acerto da cena no estado atual. */
    static List<PortalScene.Hit> controles(GuardaRoupaEstado e) {
        // Each hit carries a key, a label, x, y, w, h and an enabled flag. Keys such as
        // "item:<id>" or "cor:<n>" are the same strings the painters pass to e.realce, so hover
        // highlights line up with these boxes.
        List<PortalScene.Hit> hits = new ArrayList<>();
        // Before the first snapshot arrives, the close button is the only control, matching the
        // loading screen that frente draws.
        if (e.snapshot() == null) {
            hits.add(new PortalScene.Hit("fechar", "×", 914, 22, 28, 26, true));
            return hits;
        }
        // Each overlay returns early, so while a moment or modal is showing, nothing beneath it
        // gets a box. The package moment gets two 168-px buttons on either side of x 480 with a
        // 12-px gap, at 306–474 and 486–654.
        if (e.momento() && e.momentoDePacote()) {
            int y = 362;
            hits.add(new PortalScene.Hit("momento-continuar", "", 480 - 168 - 6, y, 168, 30, true));
            hits.add(new PortalScene.Hit("momento-ver", "", 480 + 6, y, 168, 30, true));
            return hits;
        }
        if (e.momento()) {
            int y = 362;
            // Peça já possuída ganha também o botão de equipar
            GuardaRoupaEstado.Peca nova = e.peca(e.momentoItem);
            boolean quer = nova != null
                    && nova.situacao() == GuardaRoupaEstado.Situacao.POSSUIDO;
            if (quer) {
                hits.add(new PortalScene.Hit("momento-continuar", "", 480 - 168 - 6, y, 168, 30, true));
                hits.add(new PortalScene.Hit("momento-equipar", "", 480 + 6, y, 168, 30, true));
            } else {
                // A lone Continue button is centred: 480 − 84 = 396.
                hits.add(new PortalScene.Hit("momento-continuar", "", 480 - 168 / 2, y, 168, 30, true));
            }
            return hits;
        }
        // Modais
        if (e.modal == GuardaRoupaEstado.Modal.COMPRA || e.modal == GuardaRoupaEstado.Modal.PACOTE) {
            // Uses the same 510 × 321 box at (225, 111) that modalCompra and modalPacote paint.
            // The two buttons are (510 − 30)/2 = 240 wide, at x 235 and 485, and sit 42 px above
            // the bottom.
            int w = 510, h = 321;
            int x = 480 - w / 2, y = 111;
            int bw = (w - 30) / 2;
            hits.add(new PortalScene.Hit("modal-cancelar", "", x + 10, y + h - 42, bw, 30, true));
            // Confirm is enabled by the same compraPossivel test that greys out the painted
            // button.
            hits.add(new PortalScene.Hit("modal-confirmar", "", x + 20 + bw, y + h - 42, bw, 30, compraPossivel(e)));
            return hits;
        }
        if (e.modal == GuardaRoupaEstado.Modal.NOME) {
            // Name dialog at (300, 190). The "nome" box covers the text field that modalNome
            // paints, and Confirm stays disabled while the typed name is blank.
            int w = 360, h = 150, x = 480 - w / 2, y = 190;
            hits.add(new PortalScene.Hit("nome", "", x + 14, y + 50, w - 28, 26, true));
            hits.add(new PortalScene.Hit("modal-cancelar", "", x + 14, y + h - 40, (w - 34) / 2, 28, true));
            hits.add(new PortalScene.Hit("modal-confirmar", "", x + 20 + (w - 34) / 2, y + h - 40, (w - 34) / 2, 28,
                    !e.nomeVisual.isBlank()));
            return hits;
        }

        // Cabeçalho
        hits.add(new PortalScene.Hit("fechar", "×", 914, 22, 28, 26, true));
        // The new-items pill gets a box only while there are new items, using the rectangle that
        // cabecalho paints.
        if (e.novosTotal() > 0) {
            int[] b = pilulaNovos(e);
            hits.add(new PortalScene.Hit("novos", "", b[0], b[1], b[2], b[3], true));
        }

        // Trilho de categorias. Só as abas que cabem ganham caixa.
        List<GuardaRoupaEstado.Espaco> esps = e.espacos();
        // One extra tab is counted for the "*" entry at index 0, the whole collection. Slot tabs
        // follow in order, and any that abasTrilho drops get no box.
        int[][] trilho = abasTrilho(esps.size() + 1);
        for (int i = 0; i < trilho.length; i++) {
            String alvo = i == 0 ? "*" : esps.get(i - 1).id();
            hits.add(new PortalScene.Hit("cat:" + alvo, "", 40, trilho[i][0], 136, trilho[i][1], true));
        }

        // Região central por aba
        switch (e.aba) {
            case COLECAO -> {
                // The search field and sort button use the same rectangles that busca and ordem
                // paint.
                hits.add(new PortalScene.Hit("busca", "", 201, 96, 268, 22, true));
                hits.add(new PortalScene.Hit("ordem", "", 475, 96, 104, 22, true));
                for (int[] chip : chips(e)) {
                    // chip[4] holds a Filtro ordinal, or 99 for the single set or package filter
                    // chip.
                    String id = chip[4] == 99 ? "conj-filtro" : "filtro:" + GuardaRoupaEstado.Filtro.values()[chip[4]].name();
                    hits.add(new PortalScene.Hit(id, "", chip[0], chip[1], chip[2], chip[3], true));
                }

                List<GuardaRoupaEstado.Peca> lista = e.lista();
                // só os cartões na vista ganham caixa
                int[] vis = visiveis(lista.size(), e.rolagem, COLUNAS, CARTAO_H);
                for (int i = vis[0]; i < vis[1]; i++) {
                    int[] c = cartao(i, e.rolagem);
                    // Recorta nas bordas da vista
                    int topo = Math.max(c[1], VISTA_Y);
                    // Each box is cut to the viewport edges: a card whose top is at y 100 becomes
                    // a box from 147 to 190.
                    int fundo = Math.min(c[1] + c[3], VISTA_Y + VISTA_H);
                    // Slivers of 4 px or less are dropped, so a card starting at y 430, with 3 px
                    // showing, is not clickable.
                    if (fundo - topo > 4) {
                        hits.add(new PortalScene.Hit("item:" + lista.get(i).id(), "", c[0], topo, c[2], fundo - topo,
                                true));
                    }
                }
                // The scroll bar box, from x 580 to 587 over the full viewport height, exists only
                // when there is something to scroll.
                if (maxRolagem(e) > 0) {
                    // Barra de rolagem
                    hits.add(new PortalScene.Hit("rolar", "", 580, VISTA_Y, 7, VISTA_H, true));
                }
            }
            case CONJUNTOS -> {
                List<GuardaRoupaEstado.Conjunto> lista = e.conjuntos();
                // Sets and packages repeat the card pattern with two columns and their own row
                // heights.
                int[] vis = visiveis(lista.size(), e.rolagem, 2, CONJ_H);
                for (int i = vis[0]; i < vis[1]; i++) {
                    int[] c = conjuntoCaixa(i, e.rolagem);
                    int topo = Math.max(c[1], VISTA_Y), fundo = Math.min(c[1] + c[3], VISTA_Y + VISTA_H);
                    if (fundo - topo > 4) {
                        hits.add(new PortalScene.Hit("conj:" + lista.get(i).id(), "", c[0], topo, c[2], fundo - topo,
                                true));
                    }
                }
                if (maxRolagem(e) > 0) {
                    hits.add(new PortalScene.Hit("rolar", "", 580, VISTA_Y, 7, VISTA_H, true));
                }
            }
            case PACOTES -> {
                List<GuardaRoupaEstado.Pacote> lista = e.pacotes();
                int[] vis = visiveis(lista.size(), e.rolagem, 2, PAC_H);
                for (int i = vis[0]; i < vis[1]; i++) {
                    int[] c = pacoteCaixa(i, e.rolagem);
                    int topo = Math.max(c[1], VISTA_Y), fundo = Math.min(c[1] + c[3], VISTA_Y + VISTA_H);
                    if (fundo - topo > 4) {
                        hits.add(new PortalScene.Hit("pac:" + lista.get(i).id(), "", c[0], topo, c[2], fundo - topo,
                                true));
                    }
                }
                if (maxRolagem(e) > 0) {
                    hits.add(new PortalScene.Hit("rolar", "", 580, VISTA_Y, 7, VISTA_H, true));
                }
                // Peças do pacote selecionado
                GuardaRoupaEstado.Pacote sel = e.pacoteAtual();
                // Every piece of the selected package gets a cell in the strip above the stage,
                // keyed by its position in pecas(). tiraCelula supplies the same cells that
                // pacotesFundo paints.
                if (sel != null) {
                    for (int i = 0; i < sel.pecas().size(); i++) {
                        int[] c = tiraCelula(i, sel.pecas().size());
                        hits.add(new PortalScene.Hit("pac-peca:" + i, "", c[0], c[1], c[2], c[3], true));
                    }
                }
            }
            case SALVOS -> {
                List<GuardaRoupaEstado.Salvo> salvos = e.salvos();
                // At most eight saved looks get boxes. The main box stops 28 px short of the right
                // edge so it does not overlap the 20 × 20 delete button, which is disabled while a
                // request is pending.
                for (int i = 0; i < Math.min(8, salvos.size()); i++) {
                    int[] c = salvoCaixa(i);
                    hits.add(new PortalScene.Hit("visual:" + salvos.get(i).preset().id(), "", c[0], c[1], c[2] - 28,
                            c[3], true));
                    hits.add(new PortalScene.Hit("visual-apagar:" + salvos.get(i).preset().id(), "", c[0] + c[2] - 26,
                            c[1] + 6, 20, 20, !pendente(e)));
                }
                // The slot after the last saved look becomes the "new" box. It exists only below
                // eight looks and is enabled only when nothing is pending and something is
                // equipped.
                if (salvos.size() < 8) {
                    int[] c = salvoCaixa(salvos.size());
                    hits.add(new PortalScene.Hit("visual-novo", "", c[0], c[1], c[2], c[3],
                            !pendente(e) && !e.aplicado().equipment().isEmpty()));
                }
            }
            case VISUAL -> {
                List<GuardaRoupaEstado.Espaco> esp = e.espacos();
                for (int i = 0; i < esp.size(); i++) {
                    // Buttons are centred vertically in the row: by = row top + (row height −
                    // 20)/2. An empty slot gets one choose button in its rightmost 64 px; a filled
                    // slot gets hide and remove buttons side by side, both locked while a request
                    // is pending.
                    int[] l = linhaVisual(i, esp.size());
                    Cosmetics.Selection sel = e.aplicado().equipment().get(esp.get(i).id());
                    int by = l[1] + (l[3] - 20) / 2;
                    if (sel == null) {
                        hits.add(
                                new PortalScene.Hit("slot:" + esp.get(i).id(), "", l[0] + l[2] - 64 - 6, by, 64, 20, true));
                    } else {
                        hits.add(new PortalScene.Hit("slot-ocultar:" + esp.get(i).id(), "", l[0] + l[2] - 128 - 10, by,
                                64, 20, !pendente(e)));
                        hits.add(new PortalScene.Hit("slot-remover:" + esp.get(i).id(), "", l[0] + l[2] - 64 - 6, by,
                                64, 20, !pendente(e)));
                    }
                }
                // Remove-all sits at the left of the viewport below the list, where meuVisual
                // paints it. It is enabled only when something is equipped and no request is
                // pending.
                hits.add(new PortalScene.Hit("remover-tudo", "", VISTA_X, 423, 186, 27,
                        !pendente(e) && !e.aplicado().equipment().isEmpty()));
            }
            default -> {
            }
        }

        // Palco do modelo
        for (boolean d : new boolean[]{false, true}) {
            // The rotation arrows are always present: false gives the left arrow at x 609 and true
            // the right arrow at 893.
            int[] g = giro(d);
            hits.add(new PortalScene.Hit(d ? "giro:+" : "giro:-", "", g[0], g[1], g[2], g[3], true));
        }
        // The wing-mode toggle exists only while the preview shows visible wings.
        if (temAsas(e)) {
            hits.add(new PortalScene.Hit("asas", "", 609, 99, 118, 18, true));
        }
        Acao acao = acao(e);
        if (acao != null) {
            // The main action button spans x 609 to 915, the same box that palcoFrente paints.
            // acao decides both whether it exists and whether it is enabled.
            hits.add(new PortalScene.Hit("acao", "", PALCO_X + 12, 423, PALCO_W - 24, 27, acao.habilitada()));
        }
        for (int[] s : secundarios(e)) {
            // Each secondary array is {x, y, w, h, kind, swatch, enabled}. Kind 3 is a colour
            // swatch, and its key gets ":<swatch index>" appended, so swatch 2 becomes "cor:2".
            hits.add(new PortalScene.Hit(SECUNDARIOS[s[4]] + (s[4] == 3 ? ":" + s[5] : ""), "", s[0], s[1], s[2], s[3],
                    s[6] == 1));
        }
        // Barra de abas
        int nAbas = GuardaRoupaEstado.Aba.values().length;
        int gabas = 6;
        // Five tabs share 894 px with 6-px gaps, giving (894 − 24)/5 = 174 px each, starting at x
        // 33, 213, 393, 573 and 753. navegacao computes the same positions.
        int largura = (894 - (nAbas - 1) * gabas) / nAbas;
        int x = 33;
        for (GuardaRoupaEstado.Aba aba : GuardaRoupaEstado.Aba.values()) {
            hits.add(new PortalScene.Hit("aba:" + aba.name(), "", x, NAV_Y, largura, NAV_H, true));
            x += largura + gabas;
        }
        return hits;
    }

    static boolean pendente(GuardaRoupaEstado e) {
        // A non-empty pendente names the request still waiting for an answer. acao and pacotes
        // compare it with item, slot and package ids.
        return !e.pendente.isEmpty();
    }

    static boolean temAsas(GuardaRoupaEstado e) {
        // Reads the preview loadout, not the applied one, so the wing toggle follows whatever the
        // stage is showing.
        Cosmetics.Selection s = e.previa().equipment().get("champions:wings");
        return s != null && s.visible();
    }

    // Chips de filtro, lidos pelo teste de acerto e pela pintura
    static List<int[]> chips(GuardaRoupaEstado e) {
        // Chips sit 24 px above the viewport, at y 123, and flow left to right with 4-px gaps.
        // Each width is the estimated label width plus 16, or plus 24 for Favourites to leave room
        // for its star.
        List<int[]> chips = new ArrayList<>();
        int x = VISTA_X, y = VISTA_Y - 24;
        // While a set or package filter is active, the ordinary filter chips are replaced by a
        // single chip for that filter.
        if (e.filtroConjunto.isEmpty() && e.filtroPacote.isEmpty()) {
            for (GuardaRoupaEstado.Filtro f : GuardaRoupaEstado.Filtro.values()) {
                String rot = rotuloChip(e, f);
                int w = (int) larguraTexto(rot, 10) + (f == GuardaRoupaEstado.Filtro.FAVORITOS ? 24 : 16);
                chips.add(new int[] {x, y, w, 18, f.ordinal()});
                x += w + 4;
            }
            return chips;
        }
        // índice 99 = filtro de conjunto ou pacote, o único chip mostrado
        String rot = rotuloChipFiltro(e);
        // largura limitada à da vista
        chips.add(new int[] {x, y, (int) Math.min(378, larguraTexto(rot, 10) + 26), 18, 99});
        return chips;
    }

    static String rotuloChipFiltro(GuardaRoupaEstado e) {
        // The package filter wins when both are set. An id the state no longer knows is shown raw
        // instead of a name.
        if (!e.filtroPacote.isEmpty()) {
            GuardaRoupaEstado.Pacote p = e.pacote(e.filtroPacote);
            return t(e, "chip.pacote", p == null ? e.filtroPacote : p.nome());
        }
        GuardaRoupaEstado.Conjunto c = e.conjunto(e.filtroConjunto);
        return t(e, "chip.conjunto", c == null ? e.filtroConjunto : c.nome());
    }

    /** Favoritos mostra só a contagem, sem rótulo. */
    static String rotuloChip(GuardaRoupaEstado e, GuardaRoupaEstado.Filtro f) {
        // Ordinary chips read "<label> <count>". The Favourites chip carries only its count,
        // because chip draws a star in place of the label.
        String base = f == GuardaRoupaEstado.Filtro.FAVORITOS ? ""
                : t(e, "filtro." + f.name().toLowerCase(Locale.ROOT)) + " ";
        return base + e.contagem(f);
    }

    static int[] pilulaNovos(GuardaRoupaEstado e) {
        // Width is the estimated label width plus 30 px, for the star and padding.
        String rot = t(e, "cabecalho.novos", e.novosTotal());
        int w = (int) larguraTexto(rot, 10) + 30;
        // Ancorada à esquerda do saldo
        int x = 900 - larguraSaldo(e) - 6;
        return new int[] {x - w, 50, w, 24};
    }

    /** 0 quando não há saldo. */
    static int larguraSaldo(GuardaRoupaEstado e) {
        // Measured value plus 34 px (22 + 12), the same padding cabecalho adds around the painted
        // balance, so the pill lands 6 px to its left.
        if (e.saldo().isEmpty()) return 0;
        return (int) larguraTexto(numero(e, e.saldo()), 11)
                + 22 + 12;
    }

    /** Saldo formatado pelo locale; texto não numérico passa como veio. */
    static String numero(GuardaRoupaEstado e, String bruto) {
        try {
            // Only integer strings within long range get locale formatting. Anything else,
            // including an empty string, is returned unchanged by the catch.
            return e.textos().numero(Long.parseLong(bruto));
        } catch (NumberFormatException semNumero) {
            return bruto;
        }
    }

    /**
     * Secondary button keys, indexed by the kind field of each secundarios entry: 0 hide, 1
     * favourite, 2 open set, 3 colour swatch.
     */
    static final String[] SECUNDARIOS = {"ocultar", "favorito", "ver-conjunto", "cor"};
    enum TipoAcao {EQUIPAR, REMOVER, COMPRAR, ORIGEM, BLOQUEADO, AGUARDE, MEU_VISUAL, SALVAR, CONJUNTO_EQUIPAR, CONJUNTO_VER, USAR_VISUAL, INDISPONIVEL, PACOTE_COMPRAR, PACOTE_VER, SEM_SALDO}
    /**
     * What the main stage button shows: its type, label, accent colour and whether it accepts
     * clicks.
     */
    record Acao(TipoAcao tipo, String rotulo, int cor, boolean habilitada) {}

    static Acao acao(GuardaRoupaEstado e) {
        // Returns null when there is no button: while loading, or when the selected set, package
        // or saved look cannot be found.
        if (e.snapshot() == null) return null;
        boolean pend = pendente(e);
        // On the Sets tab, a set already in use shows a disabled label, a complete set can be
        // equipped unless a request is pending, and an incomplete set offers a view with the
        // number of missing pieces.
        if (e.aba == GuardaRoupaEstado.Aba.CONJUNTOS) {
            GuardaRoupaEstado.Conjunto c = e.conjunto(e.conjuntoSel);
            if (c == null) return null;
            if (c.emUso()) return new Acao(TipoAcao.CONJUNTO_EQUIPAR, t(e, "conjuntos.em_uso"), GREEN, false);
            if (c.completo())
                return new Acao(pend ? TipoAcao.AGUARDE : TipoAcao.CONJUNTO_EQUIPAR,
                        pend ? t(e, "acao.aguarde") : t(e, "acao.conjunto_equipar"), ACENTO, !pend);
            return new Acao(TipoAcao.CONJUNTO_VER,
                    t(e, "acao.conjunto_ver", c.pecas().size() - c.possuidas()), GOLD, true);
        }
        if (e.aba == GuardaRoupaEstado.Aba.PACOTES) {
            GuardaRoupaEstado.Pacote pc = e.pacoteAtual();
            if (pc == null) return null;
            // The wait state shows only when the pending request is for this very package. A
            // request for anything else just disables Buy further down.
            if (pend && pc.id().equals(e.pendente))
                return new Acao(TipoAcao.AGUARDE, t(e, "acao.aguarde"), ACENTO, false);
            if (pc.completo()) return new Acao(TipoAcao.PACOTE_VER, t(e, "acao.pacote_completo"), GREEN, true);
            if (!pc.aVenda()) return new Acao(TipoAcao.INDISPONIVEL, t(e, "acao.pacote_indisponivel"), MUTED, false);
            // A known balance below the price gives a disabled button stating the shortfall. An
            // empty or unreadable balance counts as enough.
            long falta = faltaSaldo(e, pc.oferta().priceLumens());
            if (falta > 0L) return new Acao(TipoAcao.SEM_SALDO,
                    t(e, "acao.pacote_sem_saldo", e.textos().numero(falta)), RED, false);
            return new Acao(TipoAcao.PACOTE_COMPRAR, t(e, "acao.pacote_comprar",
                    pc.oferta().missing().size(), e.textos().numero(pc.oferta().priceLumens())),
                    LUM, !pend);
        }
        if (e.aba == GuardaRoupaEstado.Aba.SALVOS) {
            GuardaRoupaEstado.Salvo s = e.salvo(e.salvoSel);
            if (s == null) return null;
            // Saved looks: unusable ones are disabled, the one equal to the applied loadout shows
            // as in use, and any other can be applied unless a request is pending.
            if (!s.usavel()) return new Acao(TipoAcao.INDISPONIVEL, t(e, "acao.indisponivel"), RED, false);
            if (s.preset().loadout().equals(e.aplicado()))
                return new Acao(TipoAcao.USAR_VISUAL, t(e, "salvos.em_uso"), GREEN, false);
            return new Acao(pend ? TipoAcao.AGUARDE : TipoAcao.USAR_VISUAL,
                    pend ? t(e, "acao.aguarde") : t(e, "acao.usar"), ACENTO, !pend);
        }
        // Save is enabled only with no pending request, at least one equipped slot and fewer than
        // eight saved looks, the same cap that salvos shows as n/8.
        if (e.aba == GuardaRoupaEstado.Aba.VISUAL)
            return new Acao(TipoAcao.SALVAR, t(e, "acao.salvar"), ACENTO,
                    !pend && !e.aplicado().equipment().isEmpty() && e.salvos().size() < 8);
        GuardaRoupaEstado.Peca f = e.foco();
        // On the Collection tab with nothing focused, the button offers the look overview instead,
        // always enabled.
        if (f == null) return new Acao(TipoAcao.MEU_VISUAL, t(e, "acao.meu_visual"), CYAN, true);
        // Pending may name the piece itself or its slot, so a request filed under the piece's slot
        // also puts this button in the wait state.
        if (pend && (f.id().equals(e.pendente) || f.espaco().equals(e.pendente)))
            return new Acao(TipoAcao.AGUARDE, t(e, "acao.aguarde"), ACENTO, false);
        return switch (f.situacao()) {
            // The switch covers every situation, so each focused piece gets a button: equipped or
            // hidden pieces offer Remove, owned ones Equip, and pieces for sale Buy at f.preco().
            case EQUIPADO, OCULTO -> new Acao(TipoAcao.REMOVER, t(e, "acao.remover"), SALMON, !pend);
            case POSSUIDO -> new Acao(TipoAcao.EQUIPAR, t(e, "acao.equipar"), ACENTO, !pend);
            case A_VENDA -> new Acao(TipoAcao.COMPRAR,
                    t(e, "acao.comprar", e.textos().numero(f.preco())), LUM, !pend);
            // A locked piece with an origin command gets an enabled button whose label key ends in
            // that command. Without a command it gets a disabled locked label.
            case BLOQUEADO -> f.info().comando().isEmpty()
                    ? new Acao(TipoAcao.BLOQUEADO, t(e, "acao.bloqueado"), MUTED, false)
                    : new Acao(TipoAcao.ORIGEM, t(e, "acao.origem." + f.info().comando()), GOLD, true);
            case INDISPONIVEL -> new Acao(TipoAcao.INDISPONIVEL,
                    t(e, "acao.indisponivel_item"), MUTED, false);
        };
    }

    /**
     * Thumbnails are scaled 14% past the fit size, and the clip in miniatura trims the overflow.
     */
    static final double ZOOM_MINIATURA = 1.14;

    /**
     * Seconds into a package moment at which the first card leaves the box.
     */
    static final double LEQUE_INICIO = 1.25;

    /**
     * Seconds each card spends falling from the fan down to the Collection tab.
     */
    static final double QUEDA_VOO = 0.45;

    static List<int[]> secundarios(GuardaRoupaEstado e) {
        // Each entry is {x, y, w, h, kind, swatch index, enabled as 1 or 0}, and only the
        // Collection tab with a focused piece produces any. Favourite always comes first, at (893,
        // 119), and is always enabled.
        List<int[]> lista = new ArrayList<>();
        if (e.aba != GuardaRoupaEstado.Aba.COLECAO) return lista;
        GuardaRoupaEstado.Peca f = e.foco();
        if (f == null) return lista;
        boolean pend = pendente(e);
        int x = 893;
        int y = 119;
        // Favorito sempre; ocultar só com a peça equipada.
        lista.add(new int[] {x, y, 22, 22, 1, 0, 1});
        y += 26;
        // The hide button follows 26 px lower only for equipped pieces and is disabled while a
        // request is pending; it pushes the set button down with it.
        if (f.equipada()) {
            lista.add(new int[] {
                x, y, 22, 22, 0, 0, pend ? 0 : 1
            });
            y += 26;
        }
        // The set shortcut appears only when the piece belongs to a set, and it is always enabled.
        if (e.conjuntoDe(f) != null) lista.add(new int[] {x, y, 22, 22, 2, 0, 1});
        // Amostras de cor só para peças equipadas que aceitam tingimento
        if (f.equipada() && f.item().tintable()) {
            // Coluna vertical de amostras, passo de 17 px
            int sy = 121;
            // Eight swatches at x 611 from y 121 in 17-px steps, so the last one sits at 121 + 7 ×
            // 17 = 240. All of them are locked while a request is pending.
            for (int i = 0; i < CORES.length; i++, sy += 17)
                lista.add(new int[] {611, sy, 14, 14, 3, i, pend ? 0 : 1});
        }
        return lista;
    }

    /* ---------------- Compra (catálogo / pacote) ---------------- */

    static long faltaSaldo(GuardaRoupaEstado e, long valor) {
        // Returns the lumens missing for a purchase, or 0 when the balance is unknown. Example: a
        // balance of "500" and a value of 800 give 300.
        if (e.saldo().isEmpty()) return 0L;
        try {
            return Math.max(0L, valor - Long.parseLong(e.saldo()));
        } catch (NumberFormatException invalido) {
            return 0L; // Saldo ilegível: não bloqueia a compra
        }
    }

    static boolean compraPossivel(GuardaRoupaEstado e) {
        // Package modal: the package must exist and be on sale, no request may be pending, and
        // there must be no shortfall.
        if (e.modal == GuardaRoupaEstado.Modal.PACOTE) {
            GuardaRoupaEstado.Pacote pc = e.pacote(e.compraPacote);
            return pc != null && pc.aVenda() && !pendente(e) && faltaSaldo(e, pc.oferta().priceLumens()) == 0L;
        }
        GuardaRoupaEstado.Peca c = e.peca(e.compraItem);
        // Item modal: the item must still be for sale and nothing may be pending. An empty or
        // non-numeric balance lets the purchase through; otherwise the balance must cover the
        // price.
        if (c == null || c.situacao() != GuardaRoupaEstado.Situacao.A_VENDA || pendente(e)) return false;
        if (e.saldo().isEmpty()) return true;
        try {
            return Long.parseLong(e.saldo()) >= c.preco();
        } catch (NumberFormatException invalido) {
            return true;
        }
    }

    /* ---------------- Fundo ---------------- */

    static void fundo(GachaScene.Canvas g, GuardaRoupaEstado e) {
        // Background pass. The window frame and title chrome are always drawn, and everything else
        // waits for a snapshot.
        boolean rm = e.reduzido;
        ChampionsPortalStyle.window(g, "");
        ChampionsPortalStyle.chrome(g, t(e, "titulo"), t(e, "subtitulo"), ACENTO, e.abertura, rm, 79, 800);
        if (e.snapshot() == null) return;
        // Três painéis: lateral, lista e palco.
        PortalScene.panel(g, TRILHO_X, TOP, TRILHO_W, H, -15721689, CYAN);
        PortalScene.panel(g, GRADE_X, TOP, GRADE_W, H, -15721689, CYAN);
        GuardaRoupaEstado.Peca foco = e.foco();
        GuardaRoupaEstado.Peca carrossel = e.aba == GuardaRoupaEstado.Aba.PACOTES ? e.pecaCarrossel() : null;
        // The rail and grid panels use a fixed frame. The stage panel's frame, and the stage tint,
        // take the rarity colour of the focused piece on Collection or of the carousel piece on
        // Packages, and the accent otherwise.
        int cor = e.aba == GuardaRoupaEstado.Aba.COLECAO && foco != null ? cor(foco.raridade())
                : carrossel != null ? cor(carrossel.raridade()) : ACENTO;
        PortalScene.panel(g, 597, 87, 330, 372, -15721689, cor);
        palcoFundo(g, e, cor);
        // Tab content fades in as abertura goes from 0.12 to 0.42, so at 0.27 it is eased from
        // 0.5. Reduced motion shows it at once.
        double revel = rm ? 1D : GuardaRoupaScene.ease((e.abertura - 0.12) / 0.30);
        GachaScene.Canvas cv = revel < 1D ? new OpacityCanvas(g, revel) : g;
        // Only Collection, Sets and Packages have a background layer; their text and badges come
        // later, from frente.
        switch (e.aba) {
            case COLECAO -> cartoesFundo(cv, e);
            case CONJUNTOS -> conjuntosFundo(cv, e);
            case PACOTES -> pacotesFundo(cv, e);
            default -> { }
        }
    }

    /** Palco atrás da amostra, tingido pela cor recebida. */
    static void palcoFundo(GachaScene.Canvas g, GuardaRoupaEstado e, int cor) {
        // Draws back to front: the plate, a vertical wash from 16% colour at the bottom to clear
        // 30 px below the top, a glow, rarity rays, podium steps, floor lines, an octagonal base,
        // edge ticks and rising motes, then the preview-change beam and the flash.
        final int x = PREVIA_X;
        final int y = PREVIA_Y;
        final int w = PREVIA_W;
        final int h = PREVIA_H;
        final int cx = x + w / 2;
        final int chao = PISO_Y;
        ChampionsPortalStyle.plate(g, x, y, w, h, 4, -1341847282);
        int nd = MarketPortalScene.alpha(cor, 0.16);
        int ni = MarketPortalScene.alpha(cor, 0.0);
        g.triangle(x + 2, y + h - 2, nd, x + w - 2, y + h - 2, nd, x + w - 2, y + 30, ni);
        g.triangle(x + 2, y + h - 2, nd, x + w - 2, y + 30, ni, x + 2, y + 30, ni);
        NucleoFx.glow(g, cx, chao - 80, 128, cor, 0.13);
        GuardaRoupaEstado.Peca peca = e.aba == GuardaRoupaEstado.Aba.COLECAO ? e.foco()
                : e.aba == GuardaRoupaEstado.Aba.PACOTES ? e.pecaCarrossel() : null;
        // Rays appear only for rarity 4 and above and get stronger with each step: rarity 4 uses
        // 0.05 and rarity 6 uses 0.10.
        if (peca != null && peca.raridade() >= 4 && !e.reduzido)
            ClanRankArt.rays(g, cx, chao - 86, 26, 150, 14, e.tempo * 0.12, cor,
                    0.05 + 0.025 * (peca.raridade() - 4));
        // Degraus do pódio
        for (int d = 1; d < 5; d++) {
            // Steps rise quadratically from the floor: 351 − 3d² gives 348, 339, 324 and 303, each
            // a little more opaque. The guard skips any step within 30 px of the stage top; with
            // the current constants all four pass.
            int dy = chao - d * d * 3;
            if (dy > y + 30)
                GachaScene.rect(g, x + 8, dy, w - 16, 1, MarketPortalScene.alpha(cor, 0.04 + d * 0.014));
        }
        // Perspectiva do chão (convergência radial discreta)
        for (int i = -3; i <= 3; i++)
            GachaScene.line(g, cx + i * 11, chao - 40, cx + i * 30, chao + 12, 1, MarketPortalScene.alpha(cor, 0.09));
        // Base plate under the figure, with radii 92 × 15, sitting 2 px below the floor line.
        octogono(g, cx, chao + 2, 92, 15, -536144868, MarketPortalScene.alpha(cor, 0.55));
        GachaScene.rect(g, cx - w / 4D, chao + 2, w / 2D, 1, MarketPortalScene.alpha(cor, 0.22));
        // Marcas curtas nas duas bordas laterais do palco
        for (int t = 0; t < 4; t++) {
            // Four ticks on each side, at y 129, 165, 201 and 237.
            int ty = y + 34 + t * 36;
            GachaScene.rect(g, x + 4, ty, 4, 1, MarketPortalScene.alpha(cor, 0.28));
            GachaScene.rect(g, x + w - 8, ty, 4, 1, MarketPortalScene.alpha(cor, 0.28));
        }
        // Partículas ascendentes
        if (!e.reduzido) for (int i = 0; i < 7; i++) {
            // Each of the seven motes cycles every 1/0.075 ≈ 13.3 s, offset by 0.143 per index. u
            // is its height fraction, and sin(uπ) fades it in and out at both ends.
            double u = (e.tempo * 0.075 + i * 0.143) % 1D;
            double px = x + 14 + (w - 28) * ((i * 0.381966) % 1D);
            // Each mote rises from 6 px above the floor by chao − y − 40 = 216 px, that is, from y
            // 345 up to 129.
            GachaScene.rect(g, px, chao - 6 - u * (chao - y - 40), 1, 2,
                    MarketPortalScene.alpha(cor, Math.sin(u * Math.PI) * 0.30));
        }
        // Troca de prévia: feixe de luz que se fecha e anel que se expande.
        double pr = e.idadePrevia;
        // For 0.35 s after a preview change, two triangles form a beam whose base shrinks from 140
        // to 70 px as it fades, and an accent ring expands from radius 20 to 90.
        if (!e.reduzido && pr < 0.35 && peca != null) {
            double fade = 1D - pr / 0.35;
            double abre = 70D * (1D - 0.5 * pr / 0.35);
            g.triangle(cx - abre, chao, MarketPortalScene.alpha(cor, 0.0), cx, chao,
                    MarketPortalScene.alpha(cor, 0.38 * fade), cx, y + 18, MarketPortalScene.alpha(cor, 0.0));
            g.triangle(cx, chao, MarketPortalScene.alpha(cor, 0.38 * fade), cx + abre, chao,
                    MarketPortalScene.alpha(cor, 0.0), cx, y + 18, MarketPortalScene.alpha(cor, 0.0));
            NucleoFx.ring(g, cx, chao - 2, 20 + 70 * ease(pr / 0.35), MarketPortalScene.alpha(ACENTO_HI, 0.5 * fade));
        }
        // Flash na cor de raridade da peça destacada
        if (!e.reduzido && e.idadeFlash < 0.8 && e.aba != GuardaRoupaEstado.Aba.SALVOS) {
            // For 0.8 s after a flash (except on Saved), rays and three rings burst from the stage
            // centre in the rarity colour of the flashed item, or in the accent colour if its id
            // is unknown.
            double p = e.idadeFlash / 0.8;
            double inv = 1D - p;
            GuardaRoupaEstado.Peca fl = e.peca(e.flashItem);
            int fc = fl == null ? ACENTO : cor(fl.raridade());
            ClanRankArt.rays(g, cx, chao - 80, 30, 80 + 70 * p, 14, p * 0.8, fc, 0.22 * inv);
            for (int r = 0; r < 3; r++)
                NucleoFx.ring(g, cx, chao - 80, 14 + r * 10 + 110D * ease(p), MarketPortalScene.alpha(fc, (0.7 - r * 0.2) * inv));
        }
    }

    /** Octógono achatado (8 triângulos em leque + contorno). */
    static void octogono(GachaScene.Canvas g, double cx, double cy, double rx, double ry, int fill, int borda) {
        // Vertices sit at π/8 plus multiples of π/4, so the flat edges face up, down, left and
        // right, and rx and ry squash the shape into a floor ellipse. The fill is a fan of 8
        // triangles from the centre, followed by 8 outline segments.
        double[] px = new double[8];
        double[] py = new double[8];
        for (int i = 0; i < 8; i++) {
            double a = Math.PI / 8 + i * (Math.PI / 4);
            px[i] = cx + Math.cos(a) * rx;
            py[i] = cy + Math.sin(a) * ry;
        }
        for (int i = 0; i < 8; i++) {
            int n = (i + 1) % 8;
            g.triangle(cx, cy, fill, px[i], py[i], fill, px[n], py[n], fill);
        }
        for (int i = 0; i < 8; i++) {
            int n = (i + 1) % 8;
            GachaScene.line(g, px[i], py[i], px[n], py[n], 1, borda);
        }
    }

    /* ---------------- Cartões e slots ---------------- */

    /** Entrada escalonada dos cartões, contada a partir da última troca de espaço ou de aba. */
    static double revelacao(GuardaRoupaEstado e, int linha, int primeira) {
        // Reduced motion shows everything at once. Otherwise timing starts from the more recent of
        // the last slot or tab change (the smaller age); each card waits 0.025 s per place after
        // the first visible one and fades in over 0.22 s. Callers pass the card index.
        if (e.reduzido) return 1D;
        double ref = Math.min(e.idadeEspaco, e.idadeAba);
        // Example: card 5, with card 3 the first visible and 0.1 s elapsed, gives (0.1 −
        // 0.05)/0.22 ≈ 0.23 before easing.
        return GuardaRoupaScene.ease((ref - (linha - primeira) * 0.025) / 0.22);
    }

    /** Pulso de até 8% no cartão em flash durante 0,45 s; sem pulso com animações reduzidas. */
    static double escalaCartao(GuardaRoupaEstado e, String item) {
        // Every card except the flashed one, during its first 0.45 s, gets 1. Example at 0.225 s:
        // p = 0.5, sin(0.6π) ≈ 0.95, and (1 − p) = 0.5, giving about 1.038. Once p ≥ 1/1.2 the
        // sine is 0, so the pulse ends before the timer does.
        if (e.reduzido || !item.equals(e.flashItem) || e.idadeFlash > 0.45) return 1D;
        double p = e.idadeFlash / 0.45;
        return 1D + 0.08 * Math.sin(Math.PI * Math.min(1D, p * 1.2)) * (1D - p);
    }

    static void cartoesFundo(GachaScene.Canvas g, GuardaRoupaEstado e) {
        // Background half of each collection card: plate, rarity glow and thumbnail. cartaoFrente
        // later draws the frame, text and badges with the same transform, so both layers line up.
        List<GuardaRoupaEstado.Peca> lista = e.lista();
        // Só as linhas visíveis na área rolável, recortadas pelo painel de itens.
        int[] faixa = GuardaRoupaScene.visiveis(lista.size(), e.rolagem, 3, 90);
        g.pushClip(199D, 147D, 382D, 286D);
        for (int i = faixa[0]; i < faixa[1]; i++) {
            GuardaRoupaEstado.Peca p = lista.get(i);
            int[] r = GuardaRoupaScene.cartao(i, e.rolagem);
            double rev = GuardaRoupaScene.revelacao(e, i, faixa[0]);
            // Cards still below 1% reveal are skipped entirely, the same threshold cartaoFrente
            // uses.
            if (rev <= 0.01) continue;
            double realce = e.realce("item:" + p.id());
            boolean foco = p.id().equals(e.selecionado);
            GachaScene.Canvas cv = rev < 1D ? new OpacityCanvas(g, rev) : g;
            double esc = escalaCartao(e, p.id());
            // Origem no centro do cartão: a entrada desliza, o realce eleva e o flash escala.
            cv.pushTransform(r[0] + r[2] / 2D, r[1] + r[3] / 2D + ((1D - rev) * 8D - realce * 1.5), 0D, esc);
            // Drawing now happens in card-local coordinates centred on the card, so (−61, −45) is
            // its top-left corner.
            int cx = -r[2] / 2;
            int cy = -r[3] / 2;
            int cw = r[2];
            int ca = r[3];
            // Locked and unavailable pieces share the dimmed look: a weaker glow, a tinted
            // thumbnail and a veil over it.
            boolean bloq = p.situacao() == GuardaRoupaEstado.Situacao.BLOQUEADO
                    || p.situacao() == GuardaRoupaEstado.Situacao.INDISPONIVEL;
            // Cartão selecionado em destaque; os demais misturam o tom conforme o realce.
            ChampionsPortalStyle.plate(cv, cx, cy, cw, ca, 5,
                    foco ? -316327351 : UiTheme.mix(-938073296, -400543422, (float) realce));
            int raridade = GuardaRoupaScene.cor(p.raridade());
            // Brilho pela raridade, atenuado quando bloqueado
            NucleoFx.glow(cv, 0D, cy + 31, 28D + p.raridade() * 2.5, raridade,
                    (0.05 + p.raridade() * 0.022 + realce * 0.08) * (bloq ? 0.45D : 1D));
            // Miniatura, esmaecida e velada quando bloqueada
            miniatura(cv, e, p.item(), cx + 5, cy + 5, cw - 10, 52D, bloq ? 1895825407 : -1);
            if (bloq) GachaScene.rect(cv, cx + 5, cy + 5, cw - 10, 52D, 1074401564);
            cv.popTransform();
        }
        g.popClip();
    }

    /**
     * Miniatura do item ajustada à caixa com leve zoom e recortada nela; sem textura,
     * desenha o ícone do espaço, exceto para itens com paleta.
     */
    static void miniatura(GachaScene.Canvas g, GuardaRoupaEstado e, Cosmetics.Item item,
            double x, double y, double w, double h, int tint) {
        // A missing or blank thumbnail draws the slot icon, 18 px and centred, except for items
        // with a palette asset, which get nothing here. miniaturasEspeciais reports items without
        // a thumbnail so another renderer can fill their boxes.
        String textura = item.assets().get("thumbnail");
        if (textura == null || textura.isBlank()) {
            // Itens com paleta não recebem o ícone genérico.
            if (!item.assets().containsKey("palette"))
                GuardaRoupaScene.iconeEspaco(g, item.categoryId(), x + w / 2D - 9D, y + h / 2D - 9D, 18D, MarketPortalScene.alpha(MUTED, 0.55));
            return;
        }
        // The pixel size comes from the optional tamanhoMiniatura lookup. Without it the image is
        // treated as square, and zero sizes are raised to 1 so the ratio stays finite.
        int[] dim = e.tamanhoMiniatura == null ? null : e.tamanhoMiniatura.apply(textura);
        double iw = dim == null ? 1D : Math.max(1, dim[0]);
        double ih = dim == null ? 1D : Math.max(1, dim[1]);
        // Fits the image inside the box, enlarges it by 14% and centres it. Example: a 112 × 52
        // box and a 64 × 64 image give min(1.75, 0.81) × 1.14 ≈ 0.93, so the 59-px square
        // overflows the height by about 7 px, which the clip trims.
        double escala = Math.min(w / iw, h / ih) * ZOOM_MINIATURA;
        double dw = iw * escala;
        double dh = ih * escala;
        g.pushClip(x, y, w, h);
        g.texture(textura, x + (w - dw) / 2, y + (h - dh) / 2, dw, dh, tint);
        g.popClip();
    }

    /**
     * An item without a thumbnail, together with the screen box (x, y, w, h) where it belongs.
     */
    record Especial(Cosmetics.Item item, double x, double y, double w, double h) {
    }

    static List<Especial> miniaturasEspeciais(GuardaRoupaEstado e) {
        List<Especial> out = new ArrayList<>();
        // Returns nothing while loading or under a modal. Packages uses its own collector, and
        // tabs other than Collection have no thumbnails to report.
        if (e.snapshot() == null || e.temModal()) return out;
        if (e.aba == GuardaRoupaEstado.Aba.PACOTES) { pacotesEspeciais(e, out); return out; }
        if (e.aba != GuardaRoupaEstado.Aba.COLECAO) return out;
        List<GuardaRoupaEstado.Peca> pecas = e.lista();
        int[] faixa = visiveis(pecas.size(), e.rolagem, 3, 90);
        for (int i = faixa[0]; i < faixa[1]; i++) {
            Cosmetics.Item item = pecas.get(i).item();
            String thumb = item.assets().get("thumbnail");
            if (thumb != null && !thumb.isBlank()) continue;
            int[] c = cartao(i, e.rolagem);
            // The 52-px thumbnail area, from y + 5 to y + 57, must lie wholly inside the viewport
            // 147..433 (250 − 103 and 250 + 183). Half-scrolled cards are therefore left out
            // rather than clipped.
            if (c[1] < 250 - 103 || c[1] + 57 > 250 + 183) continue;
            out.add(new Especial(item, c[0] + 5, c[1] + 5, c[2] - 10, 52));
        }
        return out;
    }

    static void conjuntosFundo(GachaScene.Canvas g, GuardaRoupaEstado e) {
        // Background of each set card: the plate, a gold glow for complete sets, and up to five
        // piece wells centred in the card.
        List<GuardaRoupaEstado.Conjunto> lista = e.conjuntos();
        int[] faixa = visiveis(lista.size(), e.rolagem, 2, 88);
        g.pushClip(199, 147, 382, 286);
        for (int i = faixa[0]; i < faixa[1]; i++) {
            GuardaRoupaEstado.Conjunto c = lista.get(i);
            int[] box = conjuntoCaixa(i, e.rolagem);
            double reveal = revelacao(e, i, faixa[0]);
            GachaScene.Canvas surface = reveal < 1.0 ? new OpacityCanvas(g, reveal) : g;
            double hover = e.realce("conj:" + c.id());
            boolean escolhido = c.id().equals(e.conjuntoSel);
            ChampionsPortalStyle.plate(surface, box[0], box[1], box[2], box[3], 5,
                    escolhido ? -316327351 : UiTheme.mix(-938073296, -400543422, (float) hover));
            if (c.completo()) NucleoFx.glow(surface, box[0] + box[2] / 2.0, box[1] + 52, 90, GOLD, 0.10);
            int qtd = Math.min(5, c.pecas().size());
            // Wells are 34 px wide with 2-px gaps. Five pieces take 178 px, starting (186 − 178)/2
            // = 4 px in.
            int w = 34, gap = 2, sx = box[0] + (box[2] - (qtd * w + (qtd - 1) * gap)) / 2;
            for (int p = 0; p < qtd; p++) {
                GuardaRoupaEstado.Peca peca = c.pecas().get(p);
                int px = sx + p * (w + gap), py = box[1] + 30;
                // Owned pieces get a lighter well and a full-strength thumbnail; missing ones get
                // a darker well and a faded thumbnail. conjuntos later adds padlocks over the
                // missing ones.
                ChampionsPortalStyle.plate(surface, px, py, w, 30, 3, peca.possuida() ? -1072686297 : -1878388452);
                GachaScene.rect(surface, px + 3, py, 10, 1, MarketPortalScene.alpha(cor(peca.raridade()), 0.9));
                miniatura(surface, e, peca.item(), px + 2, py + 2, w - 4, 26,
                        peca.possuida() ? -1 : 1627389951);
            }
        }
        g.popClip();
    }

    static void frente(GachaScene.Canvas g, GuardaRoupaEstado e) {
        // Foreground pass, drawn after fundo. While loading it shows only the close button, a
        // message, a spinner and the footer.
        boolean r = e.reduzido;
        ChampionsPortalStyle.close(g, e.realce("fechar"), false, ACENTO);
        if (e.snapshot() == null) {
            g.text(t(e, "carregando"), 480, 260, 13, MUTED, true, 600);
            ChampionsPortalStyle.loading(g, 380, 284, 200, e.tempo, ACENTO, r);
            rodape(g, e);
            return;
        }
        cabecalho(g, e);
        trilho(g, e);
        switch (e.aba) {
            case COLECAO -> colecao(g, e);
            case CONJUNTOS -> conjuntos(g, e);
            case PACOTES -> pacotes(g, e);
            case SALVOS -> salvos(g, e);
            case VISUAL -> meuVisual(g, e);
            default -> { }
        }
        palcoFrente(g, e);
        navegacao(g, e);
        rodape(g, e);
        // Overlays come last so they cover everything: first the modals, then either the
        // acquisition moment or, when no moment is active, the toast.
        if (e.modal == GuardaRoupaEstado.Modal.COMPRA) modalCompra(g, e);
        if (e.modal == GuardaRoupaEstado.Modal.NOME) modalNome(g, e);
        if (e.modal == GuardaRoupaEstado.Modal.PACOTE) modalPacote(g, e);
        if (e.momento() && e.momentoDePacote()) momentoPacote(g, e);
        else if (e.momento()) momento(g, e);
        else toast(g, e);
    }

    static void cabecalho(GachaScene.Canvas g, GuardaRoupaEstado e) {
        // The balance pill is right-aligned to x 900 and is 34 px wider than the number, leaving
        // room for the lumen icon on its left and padding.
        int rx = 900, y = 50;
        if (!e.saldo().isEmpty()) {
            String s = numero(e, e.saldo());
            int bw = (int) g.textWidth(s, 11) + 34;
            int x = rx - bw;
            ChampionsPortalStyle.button(g, x, y, bw, 24, 0, false, true, LUM);
            g.icon("championscore:textures/legacy/necrotempus/textures/iconlumen.png", x + 8, y + 5, 14);
            g.text(s, x + 26, y + 7, 11, LUM_HI, false, bw - 28);
            x -= 6;
        }
        // The new-items pill takes its rectangle from pilulaNovos, the same one controles
        // hit-tests, and its star pulses between 0.5 and 1.0 alpha unless motion is reduced.
        if (e.novosTotal() > 0) {
            int[] p = pilulaNovos(e);
            double hv = e.realce("novos");
            ChampionsPortalStyle.button(g, p[0], p[1], p[2], p[3], hv, false, true, GOLD);
            double ping = e.reduzido ? 1.0 : (0.75 + 0.25 * Math.sin(e.tempo * 3.2));
            ClanRankArt.star(g, p[0] + 12, p[1] + 12, 5.5, MarketPortalScene.alpha(GOLD_HI, ping));
            g.text(t(e, "cabecalho.novos", e.novosTotal()), p[0] + 21, p[1] + 8, 10,
                    GOLD_HI, false, p[2] - 24);
        }
    }

    static void trilho(GachaScene.Canvas g, GuardaRoupaEstado e) {
        // Rail painter: a heading, then one button per box from abasTrilho, where index 0 is the
        // whole-collection tab showing the overall totals.
        g.text(t(e, "espacos"), 45, 96, 10, CYAN, false, 130);
        List<GuardaRoupaEstado.Espaco> lista = e.espacos();
        int[][] b = abasTrilho(lista.size() + 1);
        for (int i = 0; i < b.length; i++) {
            if (i == 0) aba(g, e, "*", t(e, "tudo"), "*", e.possuidosTotal(), e.totalGeral(),
                    e.novosTotal(), b[i][0], b[i][1]);
            else { GuardaRoupaEstado.Espaco s = lista.get(i - 1); aba(g, e, s.id(), s.rotulo(), s.icone(),
                    s.possuidos(), s.total(), s.novos(), b[i][0], b[i][1]); }
        }
        // The collection summary at y 367 appears only when the tabs kept their compact layout and
        // left that area free.
        if (blocoColecao(lista.size() + 1)) colecao(g, e, 45, 367, 126);
    }

    static void aba(GachaScene.Canvas g, GuardaRoupaEstado e, String id, String rot, String icon,
                    int poss, int total, int novos, int y, int h) {
        // A rail tab is drawn as active only on the Collection tab, with no set or package filter,
        // an empty search, and this slot chosen.
        String key = "cat:" + id;
        boolean ativa = e.aba == GuardaRoupaEstado.Aba.COLECAO && e.filtroConjunto.isEmpty()
            && e.filtroPacote.isEmpty() && e.busca.isEmpty() && e.espaco.equals(id);
        double hover = e.realce(key);
        // 136 px wide at x 40, matching the box that controles gives each rail tab.
        int x = 40, w = 204 - 68;
        ChampionsPortalStyle.button(g, x, y, w, h, hover, ativa, true, ACENTO);
        int ic = ativa ? ACENTO_HI : UiTheme.mix(MUTED, TEXT, (float) hover);
        // Tabs 28 px or taller get the two-line layout with a progress bar; shorter ones put the
        // icon, label and count on one line.
        boolean full = h >= 28;
        String stat = poss + "/" + total;
        double sw = g.textWidth(stat, 10);
        if (full) {
            iconeEspaco(g, id.equals("*") ? "*" : idIcone(id, icon), x + 6, y + 5, 12, ic);
            g.text(rot, x + 24, y + 6, 11,
                ativa ? TEXT : UiTheme.mix(MUTED, TEXT, (float) hover), false, w - 30);
            // The bar fills the space to the left of the count, w − 34 − count width. It is 2 px
            // tall and at least 2 px of it is filled once anything is owned; 3 of 12 owned fills a
            // quarter.
            int bx = x + 24, bw2 = (int) (w - 34 - sw), by = y + h - 8;
            GachaScene.rect(g, bx, by, bw2, 2, 1342573588);
            double pct = total == 0 ? 0 : (double) poss / total;
            if (pct > 0) GachaScene.rect(g, bx, by, Math.max(2, bw2 * pct), 2,
                MarketPortalScene.alpha(poss == total ? GOLD : ACENTO, ativa ? 0.95 : 0.6));
            g.text(stat, x + w - 6 - sw, y + h - 12, 10, poss == total ? GOLD
                : MarketPortalScene.alpha(MUTED, 0.85), false, (int) sw + 4);
        } else {
            int cy = y + (h - 9) / 2;
            iconeEspaco(g, id.equals("*") ? "*" : idIcone(id, icon), x + 6, cy - 1, 12, ic);
            g.text(rot, x + 24, cy, 11, ativa ? TEXT : MUTED, false, (int) (w - 32 - sw));
            g.text(stat, x + w - 6 - sw, cy + 1, 10, poss == total ? GOLD
                : MarketPortalScene.alpha(MUTED, 0.8), false, (int) sw + 4);
        }
        // A small gold crystal near the icon flags new items in this slot.
        if (novos > 0) NucleoFx.crystal(g, x + 18, y + 5, 2, GOLD_HI);
    }

    static void colecao(GachaScene.Canvas g, GuardaRoupaEstado e, int x, int y, int w) {
        // The total is floored at 1 for the divisions. The percentage is rounded down, so 2 of 3
        // shows 66%.
        int poss = e.possuidosTotal(), tot = Math.max(1, e.totalGeral());
        GachaScene.rect(g, x, y - 8, w, 1, MarketPortalScene.alpha(CYAN, 0.14));
        g.text(t(e, "colecao.titulo"), x, y, 10, CYAN, false, w);
        String ns = Integer.toString(poss), resto = " / " + e.totalGeral();
        double nw = g.textWidth(ns, 18);
        g.text(ns, x, y + 14, 18, GOLD_HI, false, (int) nw + 4);
        g.text(resto, x + nw + 2, y + 21, 11, MUTED, false, (int) (w - nw));
        String pct = (int) Math.floor(poss * 100.0 / tot) + "%";
        g.text(pct, x + w - g.textWidth(pct, 11), y + 21, 11, TEXT, false, 40);
        int by = y + 40;
        double pctF = Math.min(1.0, (double) poss / tot);
        ChampionsPortalStyle.plate(g, x, by, w, 6, 2, -1073082088);
        if (pctF > 0) {
            int aw = (int) Math.max(3, (w - 2) * pctF);
            // The filled part is drawn as two triangles that blend from the accent to gold across
            // its width.
            g.triangle(x + 1, by + 1, ACENTO, x + 1 + aw, by + 1, GOLD, x + 1 + aw, by + 5, GOLD);
            g.triangle(x + 1, by + 1, ACENTO, x + 1 + aw, by + 5, GOLD, x + 1, by + 5, ACENTO);
            if (!e.reduzido) {
                // A 14-px sheen sweeps every 1.6/0.4 = 4 s, starting 30 px before the bar and
                // running to its end, cut to the filled width.
                double fx = (e.tempo * 0.4 % 1.6) / 1.6 * (aw + 30) - 30;
                double xa = Math.max(0, fx), xb = Math.min(aw, fx + 14);
                if (xb > xa) GachaScene.rect(g, x + 1 + xa, by + 1, xb - xa, 4, MarketPortalScene.alpha(-1, 0.22));
            }
        }
        int prox = -1;
        // Four milestone crystals mark 25%, 50%, 75% and 100%, and the 1e-9 slack keeps an exact
        // quarter counted as reached. prox becomes the item count of the first unreached
        // milestone, so 30 of 100 owned gives prox = ceil(100 × 0.5) = 50.
        for (int i = 1; i <= 4; i++) {
            double frac = i / 4.0;
            int mx = (int) Math.round(x + (w - 1) * frac);
            boolean conc = pctF >= frac - 1e-9;
            NucleoFx.crystal(g, Math.min(mx, x + w - 3), by - 4, 2,
                conc ? GOLD_HI : MarketPortalScene.alpha(MUTED, 0.6));
            if (!conc && prox < 0) prox = (int) Math.ceil(tot * frac);
        }
        g.text(prox < 0 ? t(e, "colecao.completa") : t(e, "colecao.marco", prox),
            x, by + 12, 10, prox < 0 ? GOLD_HI : DIM, false, w);
    }

    static void colecao(GachaScene.Canvas g, GuardaRoupaEstado e) {
        // Collection tab: search, sort and chips, then either the empty state or the visible
        // cards, the scroll bar and the status line.
        busca(g, e);
        ordem(g, e);
        for (int[] c : chips(e)) chip(g, e, c);
        List<GuardaRoupaEstado.Peca> pecas = e.lista();
        // An empty list stops after the empty state, so no scroll bar or range line is drawn.
        if (pecas.isEmpty()) { vazio(g, e); return; }
        int[] faixa = visiveis(pecas.size(), e.rolagem, 3, 90);
        g.pushClip(199, 147, 382, 286);
        for (int i = faixa[0]; i < faixa[1]; i++)
            cartaoFrente(g, e, pecas.get(i), cartao(i, e.rolagem), revelacao(e, i, faixa[0]));
        g.popClip();
        barraRolagem(g, e, conteudo(pecas.size(), 3, 90, 6));
        // The status line shows the first to last drawn card out of the total, counting partly
        // visible rows, so cards 3 to 9 of 10 read 4–10 of 10.
        int fim = Math.min(pecas.size(), faixa[1]);
        g.text(t(e, "status.faixa", Math.min(pecas.size(), faixa[0] + 1), fim, pecas.size()),
            201, 439, 10, DIM, false, 200);
        // The scroll hint and its pulsing arrow stay until the list is within 2 px of its end.
        if (maxRolagem(e) > 0 && e.rolagem < maxRolagem(e) - 2) {
            String txt = t(e, "status.role");
            double tw = g.textWidth(txt, 10);
            g.text(txt, 579 - tw - 12, 439, 10, DIM, false, (int) tw + 4);
            MarketPortalScene.triangleDown(g, 571, 441,
                MarketPortalScene.alpha(ACENTO, 0.7 + 0.3 * Math.sin(e.tempo * 4)));
        }
    }

    static void busca(GachaScene.Canvas g, GuardaRoupaEstado e) {
        int x = 201, y = 96, w = 268, h = 22;
        double hv = e.realce("busca");
        ChampionsPortalStyle.plate(g, x, y, w, h, 4, -536211176);
        // The underline is full accent while typing, accent at hover strength while hovered, and a
        // fixed dim line otherwise.
        GachaScene.rect(g, x + 3, y + h - 1, w - 6, 1,
            e.digitando || hv > 0 ? MarketPortalScene.alpha(ACENTO, Math.max(hv, e.digitando ? 1 : 0)) : 1078618233);
        MarketPortalScene.magnifier(g, x + 8, y + 7, e.digitando ? ACENTO_HI : MUTED);
        g.text(e.busca.isEmpty() ? t(e, "busca.dica") : e.busca, x + 24, y + 7, 10,
            e.busca.isEmpty() ? DIM : TEXT, false, w - 32);
        // The caret blinks at 1 Hz, visible during the first half of each second and placed after
        // the typed text.
        if (e.digitando && (int) (e.tempo * 2) % 2 == 0) {
            GachaScene.rect(g, x + 25 + (e.busca.isEmpty() ? 0 : g.textWidth(e.busca, 10)), y + 6, 1, 11, ACENTO);
        }
    }

    static void ordem(GachaScene.Canvas g, GuardaRoupaEstado e) {
        int x = 475, y = 96, w = 104, h = 22;
        double hv = e.realce("ordem");
        ChampionsPortalStyle.button(g, x, y, w, h, hv, false, true, ACENTO);
        // The label key comes from the sort enum's lower-case name.
        g.text(t(e, "ordem." + e.ordem.name().toLowerCase(Locale.ROOT)), x + 8, y + 7, 10,
            hv > 0.1 ? TEXT : MUTED, false, w - 22);
        MarketPortalScene.triangleDown(g, x + w - 13, y + 9, MarketPortalScene.alpha(ACENTO, 0.6 + 0.4 * hv));
    }

    static void chip(GachaScene.Canvas g, GuardaRoupaEstado e, int[] c) {
        // The set or package chip is always active and ends in a cross. Other chips are active
        // when their ordinal matches e.filtro.
        boolean conj = c[4] == 99;
        String key = conj ? "conj-filtro" : "filtro:" + GuardaRoupaEstado.Filtro.values()[c[4]].name();
        boolean ativo = conj || e.filtro.ordinal() == c[4];
        double hv = e.realce(key);
        int fill = ativo ? MarketPortalScene.alpha(UiTheme.mix(-16117476, ACENTO, 0.22f), 0.95)
            : UiTheme.mix(-1072686297, -534761150, (float) hv);
        ChampionsPortalStyle.plate(g, c[0], c[1], c[2], c[3], 3, fill);
        // Active chips get a full accent underline; on inactive chips the underline grows with
        // hover.
        if (ativo) GachaScene.rect(g, c[0] + 3, c[1] + c[3] - 1, c[2] - 6, 1, ACENTO);
        else if (hv > 0.01) GachaScene.rect(g, c[0] + 3, c[1] + c[3] - 1, (c[2] - 6) * hv, 1,
            MarketPortalScene.alpha(ACENTO, 0.7));
        int ic = ativo ? ACENTO_HI : hv > 0.1 ? TEXT : MUTED;
        if (conj) {
            g.text(rotuloChipFiltro(e), c[0] + 8, c[1] + 5, 10, ic, false, c[2] - 24);
            MarketPortalScene.cross(g, c[0] + c[2] - 13, c[1] + 5, MarketPortalScene.alpha(ic, 0.9));
            return;
        }
        GuardaRoupaEstado.Filtro f = GuardaRoupaEstado.Filtro.values()[c[4]];
        // The Favourites chip shows only a star and its count.
        if (f == GuardaRoupaEstado.Filtro.FAVORITOS) {
            estrela(g, c[0] + 10, c[1] + 9, 5, ativo ? GOLD_HI : MarketPortalScene.alpha(GOLD, 0.8));
            g.text(Integer.toString(e.contagem(f)), c[0] + 18, c[1] + 5, 10, ic, false, c[2] - 20);
            return;
        }
        String rot = t(e, "filtro." + f.name().toLowerCase(Locale.ROOT));
        String qt = Integer.toString(e.contagem(f));
        double rw = g.textWidth(rot, 10);
        g.text(rot, c[0] + 8, c[1] + 5, 10, ic, false, (int) rw + 4);
        // The count follows the label after a space. Both use widths measured on the canvas, not
        // the estimate that chips used to size the box.
        g.text(qt, c[0] + 8 + rw + g.textWidth(" ", 10), c[1] + 5, 10, ativo ? ACENTO : DIM, false, 30);
    }

    static void vazio(GachaScene.Canvas g, GuardaRoupaEstado e) {
        double cx = 390, cy = 270;
        NucleoFx.glow(g, cx, cy, 50, ACENTO, 0.08);
        // Empty state, centred in the grid at (390, 270). A Favourites filter with no search gets
        // its own message; anything else gets the generic filter message, wrapped to at most two
        // lines.
        iconeEspaco(g, e.espaco.equals("*") ? "*" : e.espaco, cx - 12, cy - 22, 24,
            MarketPortalScene.alpha(MUTED, 0.5));
        String s = e.filtro == GuardaRoupaEstado.Filtro.FAVORITOS && e.busca.isEmpty()
            ? t(e, "vazio.favoritos") : t(e, "vazio.filtros");
        g.text(t(e, "vazio.titulo"), cx, cy + 12, 12, MUTED, true, 348);
        List<String> linhas = g.lines(s, 10, 318);
        for (int i = 0; i < Math.min(2, linhas.size()); i++)
            g.text(linhas.get(i), cx, cy + 32 + i * 13, 10, DIM, true, 338);
    }

    /** Barra de rolagem lateral, exibida só quando o conteúdo excede a área visível. */
    static void barraRolagem(final GachaScene.Canvas canvas, final GuardaRoupaEstado estado, final double conteudo) {
        // Draws nothing when everything fits, the same condition under which maxRolagem returns 0.
        if (conteudo <= 286.0) {
            return;
        }
        final int x = 582;
        GachaScene.rect(canvas, x, 147.0, 2.0, 286.0, 0x30FFFFFF);
        final double tamanho = 286.0 / conteudo;
        final double curso = conteudo - 286.0;
        // The thumb length is the visible fraction of the track, at least 18 px, and its top moves
        // linearly with the scroll fraction. Example: 572 px of content gives a 143-px thumb, and
        // rolagem 143 of 286 puts its top at 147 + 143 × 0.5 = 218.5.
        final double altura = Math.max(18.0, 286.0 * tamanho);
        final double y = 147.0 + (286.0 - altura) * (curso <= 0.0 ? 0.0 : estado.rolagem / curso);
        final double realce = Math.max(estado.realce("rolar"), 0.0);
        // Hover above 0.1 widens the thumb from 2 to 4 px, extending it 1 px to the left.
        GachaScene.rect(canvas, x - (realce > 0.1 ? 1 : 0), y, realce > 0.1 ? 4.0 : 2.0, altura,
                MarketPortalScene.alpha(ACENTO, 0.55 + 0.4 * realce));
    }

    /** Frente do cartão de uma peça: moldura, nome, legenda, selos e realces. */
    static void cartaoFrente(final GachaScene.Canvas canvas, final GuardaRoupaEstado estado, final GuardaRoupaEstado.Peca peca,
            final int[] caixa, final double verso) {
        // verso is the reveal value from revelacao. Below 1% the card is skipped, as in
        // cartoesFundo.
        if (verso <= 0.01) {
            return;
        }
        final double realce = estado.realce("item:" + peca.id());
        final double inspecao = escalaCartao(estado, peca.id());
        final boolean selecionado = peca.id().equals(estado.selecionado);
        final GachaScene.Canvas origem = verso < 1.0 ? new OpacityCanvas(canvas, verso) : canvas;
        // Uses the same centre translation, lift and flash scale as cartoesFundo, so the front
        // layer lands exactly on the background layer.
        origem.pushTransform(caixa[0] + caixa[2] / 2.0, caixa[1] + caixa[3] / 2.0 + ((1.0 - verso) * 8.0 - realce * 1.5), 0.0,
                inspecao);
        final int x = -caixa[2] / 2;
        final int y = -caixa[3] / 2;
        final int w = caixa[2];
        final int h = caixa[3];
        final int raridade = cor(peca.raridade());
        final boolean trancado = peca.situacao() == GuardaRoupaEstado.Situacao.BLOQUEADO
                || peca.situacao() == GuardaRoupaEstado.Situacao.INDISPONIVEL;

        // Draws the frame and rarity ticks on the top-left and bottom-right corners, dimmer when
        // the piece is locked.
        anel(origem, x, y, w, h, 5, MarketPortalScene.alpha(raridade, trancado ? 0.16 : 0.30 + 0.25 * realce));
        GachaScene.rect(origem, x + 6, y, 18.0, 1.0, MarketPortalScene.alpha(raridade, trancado ? 0.45 : 0.95));
        GachaScene.rect(origem, x, y + 6, 1.0, 14.0, MarketPortalScene.alpha(raridade, trancado ? 0.45 : 0.95));
        GachaScene.rect(origem, x + w - 24, y + h - 1, 18.0, 1.0, MarketPortalScene.alpha(raridade, trancado ? 0.35 : 0.80));
        GachaScene.rect(origem, x + w - 1, y + h - 20, 1.0, 14.0, MarketPortalScene.alpha(raridade, trancado ? 0.35 : 0.80));

        // A new piece's glow stays full until novoSumindo records when it began fading, then drops
        // over 0.6 s, so 0.3 s into the fade it is 0.5.
        final double t0 = estado.novoSumindo.getOrDefault(peca.id(), -1.0D);
        final double novo = !peca.nova()
                ? 0.0
                : t0 < 0.0 ? 1.0 : Math.max(0.0, 1.0 - t0 / 0.60);
        if (novo > 0.0 && !estado.reduzido) {
            // The gold sheen repeats every 1.6/0.42 ≈ 3.8 s and shows during the first 1/1.6 of
            // each cycle. The id's hash picks one of eight phase offsets, so new cards do not
            // sweep in unison.
            final double passe = ((estado.tempo * 0.42 + (peca.id().hashCode() & 7) * 0.11) % 1.6);
            if (passe < 1.0) {
                final double axMin = x + 4 + (w - 8) * passe;
                origem.triangle(axMin - 8.0, y + 4, MarketPortalScene.alpha(GOLD_HI, 0.0),
                        axMin + 4.0, y + 4, MarketPortalScene.alpha(GOLD_HI, 0.22 * novo),
                        axMin - 12.0, y + 56, MarketPortalScene.alpha(GOLD_HI, 0.0));
            }
        }

        final int nomeY = y + 61;
        // Names take the rarity text colour when the card is selected or hovered past 0.2.
        origem.text(peca.nome(), x + 6, nomeY, 10.0, selecionado || realce > 0.2 ? corTexto(peca.raridade())
                : trancado ? MUTED : TEXT, false, w - 12);
        legenda(origem, estado, peca, x + 6, nomeY + 13, w - 12);

        // Badge priority: equipped, then hidden, then new, then the piece's own seal, and finally
        // the first external badge; the last two apply only to pieces that are not locked.
        String selo = "";
        int corSelo = 0;
        if (peca.situacao() == GuardaRoupaEstado.Situacao.EQUIPADO) {
            selo = t(estado, "selo.equipado");
            corSelo = GREEN;
        } else if (peca.situacao() == GuardaRoupaEstado.Situacao.OCULTO) {
            selo = t(estado, "selo.oculto");
            corSelo = MUTED;
        } else if (novo > 0.0) {
            selo = t(estado, "selo.novo");
            corSelo = GOLD;
        } else if (!peca.info().selo().isEmpty() && !trancado) {
            selo = t(estado, "selo." + peca.info().selo());
            // Seal colour by value: "passe" uses GELO, "chefe" uses RED_HI, and anything else uses
            // EVENTO.
            corSelo = switch (peca.info().selo()) {
                case "passe" -> GELO;
                case "chefe" -> RED_HI;
                default -> EVENTO;
            };
        } else if (!trancado) {
            final GuardaRoupaEstado.Selo b = badge(estado, peca);
            if (b != null) {
                selo = b.label();
                corSelo = b.color();
            }
        }
        if (!selo.isEmpty()) {
            // The equipped badge carries a check. Badge opacity follows the fade of a fading new
            // badge and is full in every other case.
            seloCartao(origem, estado, x + 3, y + 3, selo, corSelo, peca.situacao() == GuardaRoupaEstado.Situacao.EQUIPADO,
                    novo > 0.0 && t0 >= 0.0 ? novo : 1.0, w - 18);
        }

        if (peca.favorita()) {
            estrela(origem, x + w - 9, y + 9, 4.5, GOLD_HI);
        }
        // Only truly locked pieces get the padlock; unavailable pieces share the dim look but have
        // none.
        if (trancado && peca.situacao() == GuardaRoupaEstado.Situacao.BLOQUEADO) {
            cadeado(origem, x + w - 13, y + 40, MarketPortalScene.alpha(MUTED, 0.90));
        }
        // A loading bar along the bottom marks the card whose request is pending.
        if (peca.id().equals(estado.pendente)) {
            ChampionsPortalStyle.loading(origem, x + 6, y + h - 4, w - 12, estado.tempo, ACENTO, estado.reduzido);
        }
        if (selecionado) {
            ChampionsPortalStyle.selection(origem, x, y, w, h, 1.0, ACENTO);
        } else if (realce > 0.0) {
            ChampionsPortalStyle.selection(origem, x, y, w, h, realce, MarketPortalScene.alpha(ACENTO, 0.85));
        }
        // For 0.6 s after a flash, an outline grows 3 px outward on every side while it fades.
        if (!estado.reduzido && peca.id().equals(estado.flashItem) && estado.idadeFlash < 0.60) {
            final double p = estado.idadeFlash / 0.60;
            anel(origem, x - 3.0 * p, y - 3.0 * p, w + 6.0 * p, h + 6.0 * p, 6, MarketPortalScene.alpha(raridade, 0.90 * (1.0 - p)));
        }
        origem.popTransform();
    }

    /** Linha abaixo do nome: preço, origem, indisponibilidade ou raridade conforme a situação. */
    static void legenda(final GachaScene.Canvas canvas, final GuardaRoupaEstado estado, final GuardaRoupaEstado.Peca peca,
            final int x, final int y, final int largura) {
        // Second text line: the price with its icon for items for sale, the short origin for
        // locked items, the unavailable text, or the rarity name for everything else.
        switch (peca.situacao()) {
            case A_VENDA -> {
                canvas.icon("championscore:textures/legacy/necrotempus/textures/iconlumen.png", x - 1, y - 1, 10.0);
                canvas.text(estado.textos().numero(peca.preco()), x + 11, y, 10.0, LUM_HI, false, largura - 11);
            }
            case BLOQUEADO -> canvas.text(origemCurta(estado, peca), x, y, 10.0,
                    MarketPortalScene.alpha(MUTED, 0.95), false, largura);
            case INDISPONIVEL -> canvas.text(t(estado, "situacao.indisponivel"), x, y, 10.0,
                    MarketPortalScene.alpha(SALMON, 0.85), false, largura);
            default -> canvas.text(t(estado, "raridade." + peca.raridade()), x, y, 10.0,
                    MarketPortalScene.alpha(cor(peca.raridade()), 0.95), false, largura);
        }
    }

    /** Texto de origem da peça na forma completa. */
    static String origem(final GuardaRoupaEstado estado, final GuardaRoupaEstado.Peca peca) {
        return origemTexto(estado, peca, false);
    }

    /** Versão compacta do texto de origem, quando houver tradução curta. */
    static String origemCurta(final GuardaRoupaEstado estado, final GuardaRoupaEstado.Peca peca) {
        return origemTexto(estado, peca, true);
    }

    /** Traduz a origem; sem chave conhecida devolve o valor bruto. */
    static String origemTexto(final GuardaRoupaEstado estado, final GuardaRoupaEstado.Peca peca,
            final boolean curta) {
        // An origin already given as a full translation key is translated directly, using its raw
        // args.
        final String origem = peca.info().origem();
        if (origem.startsWith("championscore.")) {
            return estado.textos().t(origem, peca.info().args().toArray());
        }
        // Otherwise the short key is tried first when requested, then the long key, and the raw
        // origin is returned if neither exists. Example: origin "x" with curta set tries
        // ".origem.curta.x" and then ".origem.x".
        String chave = "championscore.cosmetics.vitrine.origem." + (curta ? "curta." : "") + origem;
        if (!estado.textos().tem(chave)) {
            chave = "championscore.cosmetics.vitrine.origem." + origem;
        }
        if (!estado.textos().tem(chave)) {
            return origem;
        }
        final List<String> partes = new ArrayList<>();
        // Each arg is replaced by its ".trilha." translation when one exists, and kept raw
        // otherwise.
        for (final String trilha : peca.info().args()) {
            partes.add(estado.textos().tem("championscore.cosmetics.vitrine.trilha." + trilha)
                    ? estado.textos().t("championscore.cosmetics.vitrine.trilha." + trilha) : trilha);
        }
        return estado.textos().t(chave, partes.toArray());
    }

    /** Selo pequeno no canto do cartão, com marca de verificação opcional. */
    static void seloCartao(final GachaScene.Canvas canvas, final GuardaRoupaEstado estado, final int x, final int y,
            final String texto, final int corBase, final boolean selo, final double seloVisibilidade,
            final int largura) {
        // Fades through an OpacityCanvas when visibility is below 1. The width is the text plus 9
        // px, plus another 9 for the check, capped at largura.
        final GachaScene.Canvas origem = seloVisibilidade < 1.0 ? new OpacityCanvas(canvas, seloVisibilidade) : canvas;
        final int escala = tam(estado, 9);
        final int altura = escala + 4;
        final int deslocamento = selo ? 9 : 0;
        final int w = (int) Math.min(largura, canvas.textWidth(texto, escala) + 9.0 + deslocamento);
        ChampionsPortalStyle.plate(origem, x, y, w, altura, 3, MarketPortalScene.alpha(UiTheme.mix(0xFF0A111C, corBase, 0.22f), 0.96));
        // A 1-px stripe in the base colour runs along the left edge, inset 3 px at top and bottom.
        GachaScene.rect(origem, x, y + 3, 1.0, altura - 6, corBase);
        if (selo) {
            MarketPortalScene.check(origem, x + 4, y + (altura - 8) / 2.0, corBase);
        }
        origem.text(texto, x + 5 + deslocamento, y + 2, escala, UiTheme.mix(corBase, 0xFFFFFFFF, 0.30f), false,
                w - 6 - deslocamento);
    }

    /** Tamanho mínimo de fonte 10 em escalas pequenas. */
    static int tam(final GuardaRoupaEstado estado, final int calibrado) {
        // At display scales below 1.05, any size under 10 is raised to 10, so tam(e, 9) returns 10
        // at scale 1.0 and 9 at scale 1.2.
        return estado.escala < 1.05 && calibrado < 10 ? 10 : calibrado;
    }

    /** Primeiro selo externo da peça, ou null se não houver ou se o provedor falhar. */
    static GuardaRoupaEstado.Selo badge(final GuardaRoupaEstado estado, final GuardaRoupaEstado.Peca peca) {
        // Without a provider there is no badge. A provider that returns null or an empty list, or
        // throws a runtime exception, also gives none; otherwise only the first badge is used.
        if (estado.selos == null) {
            return null;
        }
        try {
            final List<GuardaRoupaEstado.Selo> badges = estado.selos.apply(peca.item());
            return badges == null || badges.isEmpty() ? null : badges.get(0);
        } catch (final RuntimeException ignorada) {
            return null;
        }
    }

    /** Aba meu visual: lista dos espaços equipados e botão de remover tudo. */
    static void meuVisual(final GachaScene.Canvas canvas, final GuardaRoupaEstado estado) {
        // Visual tab: a heading with the equipped count right-aligned to x 576, one row per slot,
        // then the remove-all button and its hint.
        canvas.text(t(estado, "visual.titulo"), 204.0, 98.0, 10.0, CYAN, false, 372);
        final int equipadas = estado.aplicado().equipment().size();
        canvas.text(t(estado, "visual.pecas", equipadas), 576.0 - canvas.textWidth(t(estado, "visual.pecas", equipadas), 10.0), 98.0,
                10.0, MUTED, false, 160);

        final List<GuardaRoupaEstado.Espaco> slots = estado.espacos();
        for (int i = 0; i < slots.size(); i++) {
            final GuardaRoupaEstado.Espaco slot = slots.get(i);
            final int[] l = linhaVisual(i, slots.size());
            // Rows fade in 0.03 s apart, each over 0.22 s, after a tab change.
            final double verso = estado.reduzido ? 1.0 : ease((estado.idadeAba - i * 0.03) / 0.22);
            final GachaScene.Canvas origem = verso < 1.0 ? new OpacityCanvas(canvas, verso) : canvas;
            final Cosmetics.Selection equipada = estado.aplicado().equipment().get(slot.id());
            // A selection whose item the state cannot resolve is drawn as an empty slot.
            final GuardaRoupaEstado.Peca peca = equipada == null ? null : estado.peca(equipada.itemId());

            ChampionsPortalStyle.plate(origem, l[0], l[1], l[2], l[3], 4, peca == null ? 0x900A111C : 0xC8162330);
            GachaScene.rect(origem, l[0], l[1] + 6, 1.0, l[3] - 12,
                    peca == null ? MarketPortalScene.alpha(MUTED, 0.40) : MarketPortalScene.alpha(cor(peca.raridade()), 0.90));
            iconeEspaco(origem, idIcone(slot.id(), slot.icone()), l[0] + 8, l[1] + (l[3] - 12) / 2.0, 12.0,
                    peca == null ? DIM : ACENTO_HI);

            // Buttons are centred in the row and match the boxes controles makes: hide sits 138 px
            // in from the right edge, and remove or choose sits 70 px in.
            final int my = l[1] + (l[3] - 20) / 2;
            final int ocultarX = l[0] + l[2] - 128 - 10;
            final int removerX = l[0] + l[2] - 64 - 6;
            if (peca == null) {
                origem.text(slot.rotulo(), l[0] + 76, l[1] + 5, 11.0, MUTED, false, removerX - 8 - (l[0] + 76));
                origem.text(t(estado, "visual.vazio"), l[0] + 76, l[1] + l[3] - 13, 10.0, DIM, false, removerX - 8 - (l[0] + 76));
                botaoTexto(origem, estado, "slot:" + slot.id(), removerX, my, 64, 20, t(estado, "visual.escolher"), ACENTO, true);
                continue;
            }
            ChampionsPortalStyle.plate(origem, l[0] + 26, l[1] + 3, 44, l[3] - 6, 3, 0xC0060C14);
            // Hidden pieces show a half-transparent thumbnail.
            miniatura(origem, estado, peca.item(), l[0] + 28, l[1] + 4, 40.0, l[3] - 8,
                    equipada.visible() ? 0xFFFFFFFF : 0x80FFFFFF);
            final int textoLargura = ocultarX - 8 - (l[0] + 76);
            // Names that do not fit at size 11 drop to size 10 and move down 1 px to keep the same
            // baseline.
            final int nomeEscala = origem.textWidth(peca.nome(), 11.0) <= textoLargura ? 11 : 10;
            origem.text(peca.nome(), l[0] + 76, l[1] + 5 + (11 - nomeEscala), nomeEscala,
                    corTexto(peca.raridade()), false, textoLargura);
            final String rotuloSlot = slot.rotulo().toUpperCase(estado.textos().local());
            origem.text(rotuloSlot + "  ·  " + (equipada.visible() ? t(estado, "raridade." + peca.raridade()) : t(estado, "selo.oculto")),
                    l[0] + 76, l[1] + l[3] - 13, 10.0, equipada.visible()
                            ? MarketPortalScene.alpha(cor(peca.raridade()), 0.9) : MUTED, false, textoLargura);
            botaoTexto(origem, estado, "slot-ocultar:" + slot.id(), ocultarX, my, 64, 20,
                    equipada.visible() ? t(estado, "botao.ocultar") : t(estado, "botao.mostrar"), CYAN, !pendente(estado));
            botaoTexto(origem, estado, "slot-remover:" + slot.id(), removerX, my, 64, 20,
                    t(estado, "acao.remover"), SALMON, !pendente(estado));
        }
        final int restauraveis = estado.aplicado().equipment().isEmpty() ? 0 : 1;
        // Remove-all is hold-to-confirm: the fill grows over 0.5 s from seguroDesde, the same
        // field that modalCompra and modalPacote read over a 0.6 s span.
        final double segure = estado.seguroDesde >= 0.0 ? Math.min(1.0, (estado.tempo - estado.seguroDesde) / 0.5) : 0.0;
        final int botaoX = 201;
        final int botaoY = 423;
        final int largura = 186;
        final int altura = 27;
        ChampionsPortalStyle.button(canvas, botaoX, botaoY, largura, altura,
                estado.realce("remover-tudo"), false, restauraveis != 0 && !pendente(estado), SALMON);
        if (segure > 0.0) {
            GachaScene.rect(canvas, botaoX + 3.0, botaoY + 3.0, (largura - 6.0) * segure, altura - 6.0,
                    MarketPortalScene.alpha(SALMON, 0.28));
        }
        // The label switches to the hold prompt only while the fill is partway done.
        canvas.text((segure > 0.0 && segure < 1.0 ? t(estado, "visual.segure") : t(estado, "visual.remover_tudo")),
                294.0, 432.0, 11.0, restauraveis != 0 ? SALMON : DIM, true, largura - 10);
        final String dica = t(estado, "visual.segure_dica");
        int dicaLarguraMax = largura - 10;
        // Estreita a dica enquanto ela continuar cabendo em duas linhas.
        if (canvas.lines(dica, 10.0, dicaLarguraMax).size() == 2) {
            // Narrowing in 4-px steps, never below 100 px, balances a two-line hint, stopping at
            // the last width that still gives two lines.
            while (dicaLarguraMax > 100 && canvas.lines(dica, 10.0, dicaLarguraMax - 4).size() == 2) {
                dicaLarguraMax -= 4;
            }
        }
        final List<String> linhas = canvas.lines(dica, 10.0, dicaLarguraMax);
        final int n = Math.min(2, linhas.size());
        // Centres the hint lines on the button: two lines take 21 px, so they start at 423 + 3 =
        // 426.
        final int ly = botaoY + (altura - (n * 12 - 3)) / 2;
        for (int i = 0; i < n; i++) {
            canvas.text(linhas.get(i), 399.0, ly + i * 12, 10.0, DIM, false, largura - 10);
        }
    }

    /** Aba de conjuntos: progresso de cada conjunto, com rolagem. */
    static void conjuntos(final GachaScene.Canvas canvas, final GuardaRoupaEstado estado) {
        // Sets tab foreground: heading and complete count, hint and empty message, then for each
        // card its name, progress, status seal, padlocks and selection outline, drawn over the
        // background from conjuntosFundo.
        canvas.text(t(estado, "conjuntos.titulo"), 204.0, 98.0, 10.0, CYAN, false, 372);
        final List<GuardaRoupaEstado.Conjunto> rows = estado.conjuntos();
        final int completos = (int) rows.stream().filter(GuardaRoupaEstado.Conjunto::completo).count();
        canvas.text(t(estado, "conjuntos.contagem", completos, rows.size()),
                576.0 - canvas.textWidth(t(estado, "conjuntos.contagem", completos, rows.size()), 10.0), 98.0, 10.0, MUTED, false, 160);
        canvas.text(t(estado, "conjuntos.dica"), 204.0, 117.0, 10.0, DIM, false, 372);
        if (rows.isEmpty()) {
            canvas.text(t(estado, "conjuntos.vazio"), 390.0, 267.0, 11.0, DIM, true, 358);
            return;
        }
        final int[] vis = visiveis(rows.size(), estado.rolagem, 2, 88);
        canvas.pushClip(199.0, 147.0, 382.0, 286.0);
        for (int i = vis[0]; i < vis[1]; i++) {
            final GuardaRoupaEstado.Conjunto set = rows.get(i);
            final int[] l = conjuntoCaixa(i, estado.rolagem);
            final double verso = revelacao(estado, i, vis[0]);
            final GachaScene.Canvas origem = verso < 1.0 ? new OpacityCanvas(canvas, verso) : canvas;
            final double realce = estado.realce("conj:" + set.id());
            final boolean selecionado = set.id().equals(estado.conjuntoSel);
            final int tema = set.completo() ? GOLD : ACENTO;
            final String progresso = set.possuidas() + "/" + set.pecas().size();
            final double progressoLargura = origem.textWidth(progresso, 10.0);
            // The name is cut short so it does not reach the right-aligned x/y progress text.
            origem.text(set.nome(), l[0] + 9, l[1] + 7, 11.0,
                    set.completo() ? GOLD_HI : TEXT, false, (int) (l[2] - 26 - progressoLargura));
            origem.text(progresso, l[0] + l[2] - 9 - progressoLargura, l[1] + 8, 10.0,
                    set.completo() ? GOLD : MUTED, false, (int) progressoLargura + 4);
            final int barra = l[2] - 18;
            GachaScene.rect(origem, l[0] + 9, l[1] + 21, barra, 2.0, 0x50060C14);
            // The bar fills owned/total, with the total floored at 1 so an empty set does not
            // divide by zero.
            GachaScene.rect(origem, l[0] + 9, l[1] + 21, barra * (double) set.possuidas() / Math.max(1, set.pecas().size()), 2.0,
                    MarketPortalScene.alpha(tema, 0.85));
            // In use takes priority over complete for the seal.
            if (set.emUso()) {
                seloCartao(origem, estado, l[0] + 6, l[1] + l[3] - 17, t(estado, "conjuntos.em_uso"), GREEN, true, 1.0, 100);
            } else if (set.completo()) {
                seloCartao(origem, estado, l[0] + 6, l[1] + l[3] - 17, t(estado, "conjuntos.completo"), GOLD, false, 1.0, 100);
            }
            final int largura = 34, espaco = 2;
            final int partes = Math.min(5, set.pecas().size());
            // Padlocks over missing pieces reuse the well layout from conjuntosFundo, sitting 9 px
            // from each well's right edge and 20 px below its top.
            final int ix = l[0] + (l[2] - (partes * largura + (partes - 1) * espaco)) / 2;
            for (int p = 0; p < partes; p++) {
                if (!set.pecas().get(p).possuida()) {
                    cadeado(origem, ix + p * (largura + espaco) + largura - 9, l[1] + 50, MarketPortalScene.alpha(MUTED, 0.85));
                }
            }
            if (selecionado) {
                ChampionsPortalStyle.selection(origem, l[0], l[1], l[2], l[3], 1.0, tema);
            } else if (realce > 0.0) {
                ChampionsPortalStyle.selection(origem, l[0], l[1], l[2], l[3], realce, MarketPortalScene.alpha(tema, 0.85));
            }
        }
        canvas.popClip();
        barraRolagem(canvas, estado, conteudo(rows.size(), 2, 88, 6));
    }

    static void salvos(GachaScene.Canvas g, GuardaRoupaEstado e) {
        // Saved tab: always eight slots, made up of the filled ones, one "new" slot right after
        // the last, and plain free slots after that.
        g.text(t(e, "salvos.titulo"), 204, 98, 10, CYAN, false, 372);
        String limite = e.salvos().size() + "/8";
        g.text(limite, 576 - g.textWidth(limite, 10), 98, 10, MUTED, false, 60);
        List<GuardaRoupaEstado.Salvo> salvos = e.salvos();
        for (int i = 0; i < 8; i++) {
            int[] c = salvoCaixa(i);
            // Slots fade in 0.03 s apart, like the Visual rows.
            double ap = e.reduzido ? 1 : ease((e.idadeAba - i * 0.03) / 0.22);
            GachaScene.Canvas cg = ap < 1 ? new OpacityCanvas(g, ap) : g;
            if (i < salvos.size()) {
                GuardaRoupaEstado.Salvo s = salvos.get(i);
                double a = e.realce("visual:" + s.preset().id());
                boolean sel = s.preset().id().equals(e.salvoSel);
                boolean uso = s.preset().loadout().equals(e.aplicado());
                ChampionsPortalStyle.plate(cg, c[0], c[1], c[2], c[3], 5,
                        sel ? 0xED253A49 : UiTheme.mix(0xC8162330, 0xE8203142, (float) a));
                // Status text reads "in use" for the look that matches the applied loadout and
                // "unavailable" for unusable looks, and is empty otherwise. Only the in-use seal
                // carries a check.
                String status = s.usavel() ? (uso ? t(e, "salvos.em_uso") : "")
                        : t(e, "selo.indisponivel");
                boolean habitual = s.usavel() && uso;
                // The seal reserves room from the name: its text width rounded up plus 9, plus 9
                // more for the check. The name then stops 43 px plus that width short of the
                // card's right edge.
                int seloW = status.isEmpty() ? 0 : (int) Math.ceil(cg.textWidth(status, tam(e, 9)))
                        + 9 + (habitual ? 9 : 0);
                cg.text(s.preset().name(), c[0] + 9, c[1] + 7, 11,
                        uso ? GREEN : s.usavel() ? TEXT : MUTED,
                        false, seloW > 0 ? c[2] - 43 - seloW : c[2] - 46);
                int swatchX = c[0] + 9;
                // Up to six piece wells, 29 px apart; pieces not owned are drawn faded.
                for (int k = 0; k < Math.min(6, s.pecas().size()); k++) {
                    GuardaRoupaEstado.Peca peca = s.pecas().get(k);
                    ChampionsPortalStyle.plate(cg, swatchX, c[1] + 24, 26, 30, 3, 0xC0060C14);
                    GachaScene.rect(cg, swatchX + 3, c[1] + 24, 8, 1,
                            MarketPortalScene.alpha(cor(peca.raridade()), 0.9));
                    miniatura(cg, e, peca.item(), swatchX + 1, c[1] + 26, 24, 26,
                            peca.possuida() ? 0xFFFFFFFF : 0x60FFFFFF);
                    swatchX += 29;
                }
                // The seal is right-aligned 30 px from the edge, leaving room for the delete
                // button.
                if (seloW > 0) seloCartao(cg, e, c[0] + c[2] - 30 - seloW, c[1] + 7,
                        status, s.usavel() ? GREEN : SALMON, habitual, 1, seloW);
                double ap2 = e.realce("visual-apagar:" + s.preset().id());
                ChampionsPortalStyle.iconButton(cg, c[0] + c[2] - 26, c[1] + 6, 20, 20,
                        ap2, false, !pendente(e), SALMON);
                MarketPortalScene.cross(cg, c[0] + c[2] - 20, c[1] + 12,
                        MarketPortalScene.alpha(ap2 > 0.1 ? SALMON : MUTED, 0.9));
                if (sel) ChampionsPortalStyle.selection(cg, c[0], c[1], c[2], c[3], 1, ACENTO);
                else if (a > 0) ChampionsPortalStyle.selection(cg, c[0], c[1], c[2], c[3],
                        a, MarketPortalScene.alpha(ACENTO, 0.85));
            } else if (i == salvos.size()) {
                double a = e.realce("visual-novo");
                // The "new" slot looks active only when a look could be saved, meaning nothing is
                // pending and something is equipped.
                boolean pronto = !pendente(e) && !e.aplicado().equipment().isEmpty();
                ChampionsPortalStyle.plate(cg, c[0], c[1], c[2], c[3], 5,
                        UiTheme.mix(0x700A111C, 0xC0203142, (float) a));
                anel(cg, c[0] + 2, c[1] + 2, c[2] - 4, c[3] - 4, 4,
                        MarketPortalScene.alpha(pronto ? ACENTO : MUTED,
                                0.25 + 0.4 * a));
                // A plus sign made from a 12 × 2 bar and a 2 × 12 bar.
                GachaScene.rect(cg, c[0] + c[2] / 2.0 - 6, c[1] + 22, 12, 2,
                        pronto ? ACENTO_HI : DIM);
                GachaScene.rect(cg, c[0] + c[2] / 2.0 - 1, c[1] + 17, 2, 12,
                        pronto ? ACENTO_HI : DIM);
                cg.text(t(e, "salvos.novo"), c[0] + c[2] / 2.0, c[1] + 38, 10,
                        pronto ? TEXT : DIM, true, c[2] - 16);
            } else {
                ChampionsPortalStyle.plate(cg, c[0], c[1], c[2], c[3], 5, 0x500A111C);
                cg.text(t(e, "salvos.livre"), c[0] + c[2] / 2.0, c[1] + 27, 10,
                        MarketPortalScene.alpha(DIM, 0.8), true, c[2] - 16);
            }
        }
    }

    static void palcoFrente(GachaScene.Canvas g, GuardaRoupaEstado e) {
        // Stage foreground: rotation arrows, wing toggle, a star burst after preview changes, the
        // status tag, the sheet for the current tab, the secondary buttons and the main action.
        for (String zona : new String[]{"giro:-", "giro:+"}) {
            int[] r = giro(zona.endsWith("+"));
            double a = e.realce(zona);
            ChampionsPortalStyle.iconButton(g, r[0], r[1], r[2], r[3], a, false, true, ACENTO);
            MarketPortalScene.arrow(g, r[0] + 9, r[1] + 9, zona.endsWith("+"),
                    a > 0.1 ? TEXT : MarketPortalScene.alpha(MUTED, 0.8));
        }
        if (temAsas(e)) {
            double a = e.realce("asas");
            ChampionsPortalStyle.button(g, 609, 99, 118, 18, a, false, true, ACENTO);
            // A null wing mode is labelled as "rest".
            String modo = t(e, "palco.asas." + (e.modoAsas == null ? "rest" : e.modoAsas));
            g.text(modo, 617, 104, 10, a > .1 ? TEXT : MUTED, false, 104);
        }
        GuardaRoupaEstado.Peca foco = e.aba == GuardaRoupaEstado.Aba.COLECAO ? e.foco() : null;
        // The burst follows the focused piece on Collection or the carousel piece on Packages.
        GuardaRoupaEstado.Peca flash = foco != null ? foco
                : e.aba == GuardaRoupaEstado.Aba.PACOTES ? e.pecaCarrossel() : null;
        if (!e.reduzido && flash != null && e.idadePrevia < .30) {
            double t = e.idadePrevia / .30, out = 1 - t;
            int estrela = UiTheme.mix(cor(flash.raridade()), 0xFFFFFFFF, .35f);
            int mx = 762, my = 255;
            for (int i = 0; i < 6; i++) {
                // Six stars every 60°, starting at 0.4 rad, on a circle squashed to 0.9
                // vertically. Odd stars sit 14 px further out and are smaller. Over 0.3 s they all
                // move out by 40 px and shrink by 40%.
                double ang = i * Math.PI / 3 + 0.4;
                double raio = 46 + 40 * ease(t) + (i % 2) * 14;
                ClanRankArt.star(g, mx + Math.cos(ang) * raio, my + Math.sin(ang) * raio * 0.9,
                        (i % 2 == 0 ? 7 : 5) * (1 - 0.4 * t),
                        MarketPortalScene.alpha(estrela, 0.9 * out));
            }
            NucleoFx.ring(g, mx, 350, 30 + 60 * ease(t), MarketPortalScene.alpha(estrela, 0.65 * out));
        }
        String status;
        int statusCor;
        // Status tag text depends on the tab, and the tag is right-aligned to end at x 915.
        if (e.aba == GuardaRoupaEstado.Aba.COLECAO && foco != null) {
            if (foco.equipada()) {
                status = foco.situacao() == GuardaRoupaEstado.Situacao.OCULTO
                        ? t(e, "palco.oculto") : t(e, "palco.equipado");
                statusCor = foco.situacao() == GuardaRoupaEstado.Situacao.OCULTO ? MUTED : GREEN;
            } else { status = t(e, "palco.experimentando"); statusCor = ACENTO; }
        } else if (e.aba == GuardaRoupaEstado.Aba.CONJUNTOS && e.conjunto(e.conjuntoSel) != null) {
            status = t(e, "palco.experimentando"); statusCor = ACENTO;
        } else if (e.aba == GuardaRoupaEstado.Aba.SALVOS && e.salvo(e.salvoSel) != null) {
            status = t(e, "palco.previa_visual"); statusCor = ACENTO;
        } else if (e.aba == GuardaRoupaEstado.Aba.PACOTES && e.pacoteAtual() != null) {
            status = t(e, "palco.pacote"); statusCor = ACENTO;
        } else { status = t(e, "palco.seu_visual"); statusCor = CYAN; }
        int tag = tam(e, 9), trw = (int) g.textWidth(status, tag) + 14;
        ChampionsPortalStyle.plate(g, 919 - trw - 4, 99, trw, tag + 4, 3,
                MarketPortalScene.alpha(UiTheme.mix(0xFF0A111C, statusCor, 0.22f), 0.95));
        GachaScene.rect(g, 919 - trw - 4, 102, 1, tag - 2, statusCor);
        g.text(status, 919 - trw + 4, 101, tag, UiTheme.mix(statusCor, 0xFFFFFFFF, 0.3f), false, trw - 8);

        switch (e.aba) {
            // Collection with no focused piece falls back to the look overview sheet, as on the
            // Visual tab.
            case COLECAO -> { if (foco == null) fichaVisual(g, e); else ficha(g, e, foco); }
            case VISUAL -> fichaVisual(g, e);
            case SALVOS -> fichaSalvo(g, e);
            case CONJUNTOS -> fichaConjunto(g, e);
            case PACOTES -> fichaPacote(g, e);
            default -> { }
        }
        for (int[] r : secundarios(e)) secundario(g, e, r, foco);
        Acao acao = acao(e);
        if (acao != null) {
            int x = 609, y = 423, w = 306, h = 27;
            double a = e.realce("acao");
            // The press offset nudges the label down while the button is being clicked.
            double prem = e.clique("acao");
            ChampionsPortalStyle.button(g, x, y, w, h,
                    acao.habilitada() ? a : 0, acao.habilitada(), acao.habilitada(), acao.cor());
            if (acao.tipo() == TipoAcao.AGUARDE) ChampionsPortalStyle.loading(g, x + 8, y + 23,
                    w - 16, e.tempo, acao.cor(), e.reduzido);
            int fg = acao.habilitada() ? UiTheme.mix(acao.cor(), 0xFFFFFFFF, .45f) : DIM;
            // Buy labels sit 7 px right of centre to make room for the lumen icon drawn before
            // them.
            if (acao.tipo() == TipoAcao.COMPRAR || acao.tipo() == TipoAcao.PACOTE_COMPRAR) {
                String texto = acao.rotulo();
                double icon = 12, tw = g.textWidth(texto, 11);
                g.icon("championscore:textures/legacy/necrotempus/textures/iconlumen.png",
                        x + w / 2.0 - tw / 2.0 - 9, y + 7 + prem, icon);
                g.text(texto, x + w / 2.0 + 7, y + 9 + prem, 11, fg, true, w - 30);
            } else
                g.text(acao.rotulo(), x + w / 2.0, y + 9 + prem, 11, fg, true, w - 16);
        }
    }

    static int[] giro(boolean direita) {
        // Rotation arrows are 22 × 26 at y 299, the left one at x 609 and the right one at 893.
        return new int[]{direita ? 893 : 609, 299, 22, 26};
    }

    static void placa(GachaScene.Canvas g, GuardaRoupaEstado e, String nome, int nomeCor,
                      String meta, int metaCor, double ap) {
        // Bottom band of the stage, from y 355 to 413, darkening downward from clear. ap fades
        // only the name and meta lines, not the band.
        int x = 607, w = 310, y = 355, yFim = 413, cx = 762;
        // fundo em degradê vertical, transparente no topo
        g.triangle(x, y, 0x0005090E, x + w, y, 0x0005090E, x + w, yFim, 0xF005090E);
        g.triangle(x, y, 0x0005090E, x + w, yFim, 0xF005090E, x, yFim, 0xF005090E);
        GachaScene.Canvas a = ap < 1 ? new OpacityCanvas(g, ap) : g;
        a.text(nome, cx, 363, 13, nomeCor, true, 290);
        a.text(meta, cx, 380, 10, metaCor, true, 290);
    }

    /**
     * Shared y of the third sheet line, below the name and meta lines.
     */
    static int linha3() { return 395; }

    static void ficha(GachaScene.Canvas g, GuardaRoupaEstado e, GuardaRoupaEstado.Peca p) {
        int fw = 290, cx = 762;
        // The sheet for the focused piece fades from 35% to full over 0.18 s after a preview
        // change.
        double ap = e.reduzido ? 1 : ease(e.idadePrevia / 0.18);
        // Looks up the slot label for the meta line, upper-cased in the text locale; an unknown
        // slot leaves just the rarity.
        String area = e.espacos().stream().filter(x -> x.id().equals(p.espaco()))
                .map(GuardaRoupaEstado.Espaco::rotulo).findFirst().orElse("");
        String meta = t(e, "raridade." + p.raridade()) +
                (area.isEmpty() ? "" : "  ·  " + area.toUpperCase(e.textos().local()));
        placa(g, e, p.nome(), corTexto(p.raridade()), meta,
                MarketPortalScene.alpha(cor(p.raridade()), .95), 0.35 + 0.65 * ap);
        GachaScene.Canvas a = ap < 1 ? new OpacityCanvas(g, 0.35 + 0.65 * ap) : g;
        int py = linha3();
        switch (p.situacao()) {
            case POSSUIDO, EQUIPADO, OCULTO -> {
                var conjunto = e.conjuntoDe(p);
                String texto = t(e, "palco.na_colecao");
                // Set progress is appended when both texts fit in 290 px along with the check; it
                // replaces the base text when only it fits, and is dropped otherwise.
                if (conjunto != null) {
                    String extra = t(e, "palco.conjunto", conjunto.nome(),
                            conjunto.possuidas(), conjunto.pecas().size());
                    if (g.textWidth(texto + "  ·  " + extra, 10) + 12 <= fw)
                        texto += "  ·  " + extra;
                    else if (g.textWidth(extra, 10) + 12 <= fw) texto = extra;
                }
                double w = Math.min(fw, g.textWidth(texto, 10) + 12);
                MarketPortalScene.check(a, cx - w / 2.0, py + 1, GREEN);
                a.text(texto, cx - w / 2.0 + 12, py, 10, GREEN, false, (int) w - 10);
            }
            case A_VENDA -> {
                String texto = t(e, "palco.preco", e.textos().numero(p.preco()));
                double w = g.textWidth(texto, 11) + 16;
                a.icon("championscore:textures/legacy/necrotempus/textures/iconlumen.png",
                        cx - w / 2.0, py - 1, 12);
                a.text(texto, cx - w / 2.0 + 16, py, 11, LUM_HI, false, (int) w);
            }
            // Locked pieces show the full origin text with a padlock.
            case BLOQUEADO -> {
                String texto = origem(e, p);
                double w = Math.min(fw, g.textWidth(texto, 10) + 14);
                cadeado(a, cx - w / 2.0, py, GOLD);
                a.text(texto, cx - w / 2.0 + 13, py, 10, GOLD_HI, false, (int) w - 12);
            }
            case INDISPONIVEL -> a.text(t(e, "situacao.indisponivel"),
                    cx, py, 10, SALMON, true, fw);
            default -> { }
        }
    }

    static void fichaVisual(GachaScene.Canvas g, GuardaRoupaEstado e) {
        // Look overview sheet: a title, the equipped count, and a hint that differs on the Visual
        // tab.
        int total = e.aplicado().equipment().size(), cx = 762;
        placa(g, e, t(e, "palco.seu_visual_titulo"), TEXT,
                t(e, "visual.pecas", total), MUTED, 1);
        g.text(t(e, e.aba == GuardaRoupaEstado.Aba.VISUAL ? "palco.dica_visual" : "palco.dica_curta"),
                cx, linha3(), 10, DIM, true, 290);
    }

    static void fichaConjunto(GachaScene.Canvas g, GuardaRoupaEstado e) {
        // With no selection the empty message is shown. Complete sets show an in-use or equip
        // hint; otherwise the sheet lists the names of all missing pieces, comma-joined and cut at
        // 290 px.
        GuardaRoupaEstado.Conjunto conjunto = e.conjunto(e.conjuntoSel);
        int mid = 762;
        if (conjunto == null) {
            placa(g, e, t(e, "conjuntos.vazio"), DIM, "", DIM, 1);
            return;
        }
        placa(g, e, conjunto.nome(), conjunto.completo() ? GOLD_HI : TEXT,
                t(e, "conjuntos.pecas", conjunto.possuidas(), conjunto.pecas().size()),
                conjunto.completo() ? GOLD : MUTED, 1);
        if (conjunto.completo()) g.text(t(e, conjunto.emUso() ? "conjuntos.dica_uso"
                        : "conjuntos.dica_completo"),
                mid, linha3(), 10, conjunto.emUso() ? GREEN : GOLD, true, 290);
        else {
            List<String> faltam = new ArrayList<>();
            for (var peca : conjunto.pecas()) if (!peca.possuida()) faltam.add(peca.nome());
            g.text(t(e, "conjuntos.faltam", String.join(", ", faltam)),
                    mid, linha3(), 10, MarketPortalScene.alpha(MUTED, .95),
                    true, 290);
        }
    }

    static void fichaSalvo(GachaScene.Canvas g, GuardaRoupaEstado e) {
        // With no saved look selected, it falls back to the look overview.
        GuardaRoupaEstado.Salvo s = e.salvo(e.salvoSel);
        int mid = 762;
        if (s == null) { fichaVisual(g, e); return; }
        placa(g, e, s.preset().name(), TEXT,
                t(e, "visual.pecas", s.preset().loadout().equipment().size()),
                MUTED, 1);
        g.text(t(e, s.usavel() ? "salvos.dica" : "salvos.dica_indisponivel"), mid, linha3(), 10,
                s.usavel() ? DIM : MarketPortalScene.alpha(SALMON, .9),
                true, 290);
    }

    static void secundario(GachaScene.Canvas canvas, GuardaRoupaEstado estado, int[] is, GuardaRoupaEstado.Peca peca) {
    	// is is the {x, y, w, h, kind, swatch, enabled} array from secundarios. The key rebuilt
    	// here matches the one controles uses, so the hover value belongs to this button.
    	String id = SECUNDARIOS[is[4]] + (is[4] == 3 ? ":" + is[5] : "");
    	double realce = estado.realce(id);
    	boolean ativo = is[6] == 1;
    	switch (is[4]) {
    		// Hide button: drawn pressed with a slashed eye when the piece is hidden, and with no
    		// hover while disabled.
    		case 0 -> {
    			boolean oculto = peca != null && peca.situacao() == GuardaRoupaEstado.Situacao.OCULTO;
    			ChampionsPortalStyle.iconButton(canvas, is[0], is[1], is[2], is[3], ativo ? realce : 0, oculto, ativo,
    					CYAN);
    			olho(canvas, is[0] + is[2] / 2.0, is[1] + is[3] / 2.0,
    					oculto ? MarketPortalScene.alpha(MUTED, 0.9)
    							: realce > 0.1 ? TEXT : CYAN,
    					oculto);
    		}
    		case 1 -> {
    			boolean favorita = peca != null && peca.favorita();
    			ChampionsPortalStyle.iconButton(canvas, is[0], is[1], is[2], is[3], realce, favorita, true, GOLD);
    			estrela(canvas, is[0] + is[2] / 2.0, is[1] + is[3] / 2.0, 5.5,
    					favorita ? GOLD_HI : realce > 0.1 ? GOLD : MarketPortalScene.alpha(MUTED, 0.9));
    			}
    		case 2 -> {
    			ChampionsPortalStyle.iconButton(canvas, is[0], is[1], is[2], is[3], realce, false, true, VIOLET);
    			iconeAba(canvas, GuardaRoupaEstado.Aba.CONJUNTOS, is[0] + 5, is[1] + 5,
    					realce > 0.1 ? TEXT : VIOLET);
    		}
    		case 3 -> {
    			String hex = CORES[is[5]];
    			// A colour under test takes precedence over the applied tint. An empty test string
    			// means no tint is being tried, which matches the null swatch.
    			String corAtual = estado.corEmTeste != null
    					? estado.corEmTeste.isEmpty() ? null : estado.corEmTeste
    					: peca != null && peca.aplicada() != null ? peca.aplicada().tint() : null;
    			// The swatch hex is upper-cased before it is compared with the current tint. A
    			// match draws a gold ring, and hover draws a cyan one.
    			boolean mesmaCor = Objects.equals(hex == null ? null : hex.toUpperCase(Locale.ROOT), corAtual);
    			// Hex swatches become opaque ARGB. The null swatch uses a dark fill and a cross,
    			// and disabled swatches use a grey fill.
    			int corInt = hex == null ? 0xFF243E4C : 0xFF000000 | Integer.parseInt(hex.substring(1), 16);
    			ChampionsPortalStyle.plate(canvas, is[0], is[1], is[2], is[3], 2,
    					ativo ? corInt : 0xFF23333D);
    			if (hex == null) MarketPortalScene.cross(canvas, is[0] + 3, is[1] + 3, MarketPortalScene.alpha(CYAN, 0.9));
    			if (mesmaCor || realce > 0.1) anel(canvas, is[0] - 2, is[1] - 2, is[2] + 4, is[3] + 4, 3, mesmaCor ? GOLD : MarketPortalScene.alpha(CYAN, realce));
    		}
    		default -> {
    		}
    	}
    	// A tooltip appears to the left of the button once hover passes 0.3 and reaches full
    	// opacity at 0.7; swatches get no tooltip.
    	if (realce > 0.3 && is[4] != 3) {
    		String rotulo = switch (is[4]) {
    			case 0 -> t(estado, peca != null && peca.situacao() == GuardaRoupaEstado.Situacao.OCULTO
    					? "botao.mostrar" : "botao.ocultar");
    			case 1 -> t(estado, peca != null && peca.favorita() ? "botao.desfavoritar" : "botao.favoritar");
    			default -> t(estado, "botao.conjunto");
    		};
    		int tam = tam(estado, 9);
    		int largura = (int) canvas.textWidth(rotulo, tam) + 10;
    		GachaScene.Canvas canvasFade = new OpacityCanvas(canvas,
    				Math.min(1, (realce - 0.3) / 0.4));
    		ChampionsPortalStyle.plate(canvasFade, is[0] - largura - 4, is[1] + (is[3] - tam - 4) / 2, largura, tam + 4, 2,
    				0xF00A111C);
    		canvasFade.text(rotulo, is[0] - largura + 1, is[1] + (is[3] - tam) / 2 + 1, tam, TEXT,
    				false, largura);
    	}
    }

    static void olho(GachaScene.Canvas canvas, double x, double y, int cor, boolean fechado) {
    	// Two triangles form a 14 × 8 eye with a dark 3-px pupil, and a closed eye adds a slash
    	// across it.
    	canvas.triangle(x - 7, y, cor, x, y - 4, cor, x + 7, y, cor);
    	canvas.triangle(x - 7, y, cor, x + 7, y, cor, x, y + 4, cor);
    	GachaScene.rect(canvas, x - 1.5, y - 1.5, 3, 3, MarketPortalScene.alpha(0xFF0A111C, 0.95));
    	if (fechado) GachaScene.line(canvas, x - 7, y + 5, x + 7, y - 5, 1.5, cor);
    }

    static void navegacao(GachaScene.Canvas canvas, GuardaRoupaEstado estado) {
    	// Bottom tabs use the same widths as controles, and each shows an icon, a label and a
    	// count.
    	GuardaRoupaEstado.Aba[] abas = GuardaRoupaEstado.Aba.values();
    	int largura = (894 - (abas.length - 1) * 6) / abas.length;
    	int x = 33;
    	for (GuardaRoupaEstado.Aba aba : abas) {
    		String id = "aba:" + aba.name();
    		boolean ativo = estado.aba == aba;
    		double realce = estado.realce(id);
    		ChampionsPortalStyle.button(canvas, x, 486, largura, 30, realce, ativo, true, ACENTO);
    		String rotulo = t(estado, "aba." + aba.name().toLowerCase(Locale.ROOT));
    		String contagem = switch (aba) {
    			case COLECAO -> estado.possuidosTotal() + "/" + estado.totalGeral();
    			case CONJUNTOS -> estado.conjuntos().stream().filter(GuardaRoupaEstado.Conjunto::completo).count()
    					+ "/" + estado.conjuntos().size();
    			case PACOTES -> estado.pacotes().stream().filter(GuardaRoupaEstado.Pacote::completo).count()
    					+ "/" + estado.pacotes().size();
    			case SALVOS -> estado.salvos().size() + "/8";
    			case VISUAL -> Integer.toString(estado.aplicado().equipment().size());
    		};
    		// Durante o momento de um pacote, a contagem da Coleção mostra só o que já chegou.
    		String contagemMostrada = contagem;
    		// During a package moment, the Collection count climbs as cards land: momentoBase plus
    		// the arrivals so far.
    		if (aba == GuardaRoupaEstado.Aba.COLECAO && estado.momento() && estado.momentoDePacote()) {
    			contagemMostrada = estado.momentoBase + chegadas(estado, tempoMomento(estado)) + "/" + estado.totalGeral();
    		}
    		double larguraRotulo = canvas.textWidth(rotulo, 11);
    		double larguraContagem = canvas.textWidth(contagemMostrada, 10);
    		// The icon (18 px), the label, a 6-px gap and the count are centred as one group
    		// inside the button.
    		double xConteudo = x + (largura - (18 + larguraRotulo + 6 + larguraContagem)) / 2;
    		iconeAba(canvas, aba, xConteudo, 495, ativo ? ACENTO_HI : realce > 0.1 ? TEXT : MUTED);
    		canvas.text(rotulo, xConteudo + 18, 496, 11, ativo ? TEXT : realce > 0.1 ? TEXT : MUTED,
    				false, (int) (largura - 40 - larguraContagem));
    		canvas.text(contagemMostrada, xConteudo + 24 + larguraRotulo, 497, 10, ativo ? ACENTO : DIM,
    				false, (int) larguraContagem + 4);
    		x += largura + 6;
    	}
    }

    static void rodape(GachaScene.Canvas canvas, GuardaRoupaEstado estado) {
    	// The footer hint is keyed by the tab's lower-case name, or uses a shared key while any
    	// modal or moment covers the screen.
    	GachaScene.rect(canvas, 14, 520, 932, 18, 0xED081B28);
    	String sugestao = estado.momento() || estado.modal != GuardaRoupaEstado.Modal.NENHUM
    			? "rodape.janela" : "rodape." + estado.aba.name().toLowerCase(Locale.ROOT);
    	canvas.text(t(estado, sugestao), 28, 525, 10,
    			MarketPortalScene.alpha(MUTED, 0.95), false, 906);
    }

    // ============================================================ toast / modais -------

    static void toast(GachaScene.Canvas canvas, GuardaRoupaEstado estado) {
    	if (!estado.toastVisivel()) return;
    	double idade = estado.idadeToast;
    	// Aparece depressa, fica o bastante pra ser lido e some suave. Durações diferentes
    	// conforme sucesso/erro: o erro fica mais tempo.
    	double vida = estado.toastErro ? 5.6 : 2.8;
    	// Fades in over 0.12 s and fades out over 0.4 s once its lifetime is over, so an error at
    	// age 5.8 s is drawn at 1 − 0.2/0.4 = 0.5.
    	double opacidade = estado.reduzido ? 1 : Math.min(1, idade / 0.12)
    			* (idade > vida ? Math.max(0, 1 - (idade - vida) / 0.4) : 1);
    	GachaScene.Canvas canvasFade = opacidade < 1 ? new OpacityCanvas(canvas, opacidade) : canvas;
    	// The width follows the text plus 44 px, capped at 620.
    	int largura = (int) Math.min(620, canvas.textWidth(estado.toast, 11) + 44);
    	int x = 480 - largura / 2;
    	// Slides up 6 px into place during its first 0.18 s.
    	int y = 461 + (int) Math.round((1 - Math.min(1, idade / 0.18)) * 6);
    	ChampionsPortalStyle.plate(canvasFade, x, y, largura, 24, 4, estado.toastErro ? 0xF6381614 : 0xF6102018);
    	GachaScene.rect(canvasFade, x, y + 5, 1, 14, estado.toastErro ? RED : GREEN);
    	if (estado.toastErro) {
    		MarketPortalScene.cross(canvasFade, x + 10, y + 8, RED_HI);
    	} else {
    		MarketPortalScene.check(canvasFade, x + 9, y + 8, GREEN);
    	}
    	canvasFade.text(estado.toast, x + 26, y + 7, 11,
    			estado.toastErro ? RED_HI : 0xFFC6F2C4, false, largura - 34);
    }

    /** Janela de compra: foto da peça à esquerda; preço, saldo e legado à direita. */

    static void modalCompra(GachaScene.Canvas canvas, GuardaRoupaEstado estado) {
    	// Nothing is drawn if the item being bought cannot be found.
    	GuardaRoupaEstado.Peca peca = estado.peca(estado.compraItem);
    	if (peca == null) return;
    	// Fades in over 0.16 s; the veil covers the whole content area, from y 81 to 520.
    	double opacidade = estado.reduzido ? 1 : ease(estado.idadeModal / 0.16);
    	GachaScene.Canvas canvasFade = opacidade < 1 ? new OpacityCanvas(canvas, opacidade) : canvas;
    	GachaScene.rect(canvasFade, 14, 81, 932, 439, 0xD805080C);

    	int x = 225, y = 111, largura = 510, altura = 321;
    	int cor = cor(peca.raridade());
    	// Quadro mestre do painel.
    	ChampionsPortalStyle.plate(canvasFade, x, y, largura, altura, 6, 0xFF111B26);
    	// Filete de tomo no topo.
    	GachaScene.rect(canvasFade, x + 10, y, largura - 14, 1, MarketPortalScene.alpha(LUM, 0.35));
    	GachaScene.rect(canvasFade, x + 6, y, 56, 1, LUM);
    	GachaScene.rect(canvasFade, x, y + 10, 1, altura - 20, MarketPortalScene.alpha(LUM, 0.6));
    	canvasFade.text(t(estado, "compra.titulo"), x + 14, y + 12, 12, LUM, false, largura - 28);

    	// Foto da peça num poço à esquerda.
    	int xConteudo = x + 14, larguraFoto = 190;
    	ChampionsPortalStyle.plate(canvasFade, xConteudo, y + 36, larguraFoto, altura - 96, 5, 0xC00A1118);
    	NucleoFx.glow(canvasFade, xConteudo + larguraFoto / 2.0, y + 96, 70, cor, 0.25);
    	miniatura(canvasFade, estado, peca.item(), xConteudo + 10, y + 50, larguraFoto - 20, 92, 0xFFFFFFFF);
    	// The name wraps to at most two lines under the picture, and the rarity line moves down 14
    	// px for each line used.
    	List<String> linhas = canvasFade.lines(peca.nome(), 11, larguraFoto - 12);
    	int yNome = y + 150;
    	for (int i = 0; i < Math.min(2, linhas.size()); i++) {
    		canvasFade.text(linhas.get(i), xConteudo + larguraFoto / 2.0, yNome, 11, corTexto(peca.raridade()),
    				true, larguraFoto - 10);
    		yNome += 14;
    	}
    	canvasFade.text(t(estado, "raridade." + peca.raridade()), xConteudo + larguraFoto / 2.0, yNome + 2, 10,
    			MarketPortalScene.alpha(cor, 0.95), true, larguraFoto - 10);

    	// Coluna de preço.
    	int xDireita = xConteudo + larguraFoto + 16;
    	// The right column runs from x 445 to 721, 276 px wide.
    	int larguraDireita = x + largura - 14 - xDireita;
    	int yPreco = y + 40;
    	ledger(canvasFade, t(estado, "compra.preco"), estado.textos().numero(peca.preco()), xDireita, yPreco,
    			larguraDireita, MUTED, TEXT);
    	yPreco += 17;
    	GachaScene.rect(canvasFade, xDireita, yPreco - 1, larguraDireita, 1, 0x30497687);
    	canvasFade.text(t(estado, "compra.voce_paga"), xDireita, yPreco + 4, 11, TEXT, false,
    			larguraDireita - 120);
    	String precoTexto = estado.textos().numero(peca.preco());
    	double textWidth = canvasFade.textWidth(precoTexto, 11);
    	canvasFade.icon("championscore:textures/legacy/necrotempus/textures/iconlumen.png",
    			xDireita + larguraDireita - textWidth - 16, yPreco + 3, 12);
    	canvasFade.text(precoTexto, xDireita + larguraDireita - textWidth, yPreco + 4, 11, LUM_HI, false,
    			(int) textWidth + 4);

    	// Caixa de saldo antes/depois.
    	int ySaldo = yPreco + 24;
    	ChampionsPortalStyle.plate(canvasFade, xDireita, ySaldo, larguraDireita, 42, 3, 0xB00A1118);
    	canvasFade.text(t(estado, "compra.saldo"), xDireita + 8, ySaldo + 5, 10, DIM, false,
    			larguraDireita - 16);
    	if (!estado.saldo().isEmpty()) {
    		try {
    			long saldo = Long.parseLong(estado.saldo());
    			// Balance after the purchase; a negative result is shown as the shortfall in red
    			// instead of a number.
    			long depois = saldo - peca.preco();
    			String saldoTexto = estado.textos().numero(saldo);
    			double larguraSaldo = canvasFade.textWidth(saldoTexto, 11);
    			canvasFade.icon("championscore:textures/legacy/necrotempus/textures/iconlumen.png",
    					xDireita + 8, ySaldo + 21, 12);
    			canvasFade.text(saldoTexto, xDireita + 24, ySaldo + 22, 11, TEXT, false,
    					(int) larguraSaldo + 4);
    			MarketPortalScene.arrowRight(canvasFade, xDireita + 30 + larguraSaldo, ySaldo + 24, MUTED);
    			canvasFade.text(depois < 0 ? t(estado, "compra.falta", estado.textos().numero(-depois))
    					: estado.textos().numero(depois), xDireita + 44 + larguraSaldo, ySaldo + 22, 11,
    					depois < 0 ? RED_HI : LUM_HI, false,
    					(int) (larguraDireita - 52 - larguraSaldo));
    		} catch (NumberFormatException ignorado) {
    			// An unreadable balance is shown as given, without the before-and-after arrow.
    			canvasFade.text(numero(estado, estado.saldo()), xDireita + 8, ySaldo + 22, 11,
    					TEXT, false, larguraDireita - 16);
    		}
    	}

    	// Bloco do legado.
    	int yRecebe = ySaldo + 54;
    	canvasFade.text(t(estado, "compra.recebe"), xDireita, yRecebe, 10, DIM, false, larguraDireita);
    	canvasFade.text(peca.nome(), xDireita, yRecebe + 15, 11, TEXT, false, larguraDireita);
    	canvasFade.text(t(estado, "compra.para_sempre"), xDireita, yRecebe + 30, 10, MUTED, false, larguraDireita);
    	canvasFade.text(t(estado, "compra.sem_reembolso"), xDireita, yRecebe + 48, 10,
    			MarketPortalScene.alpha(SALMON, 0.9), false, larguraDireita);

    	// Botões: Cancelar / Confirmar.
    	int larguraBotao = (largura - 30) / 2;
    	int yBotoes = y + altura - 42;
    	botao(canvasFade, estado, "modal-cancelar", x + 10, yBotoes, larguraBotao, 30,
    			t(estado, "modal.cancelar"), CYAN, true, false);
    	boolean possivel = compraPossivel(estado);
    	// O botão de confirmar se preenche enquanto é mantido pressionado.
    	double segurado = estado.seguroDesde >= 0 ? Math.min(1, (estado.tempo - estado.seguroDesde) / 0.6) : 0;
    	// Confirm is drawn filled and enabled only when compraPossivel agrees. The hold fill spans
    	// 0.6 s from seguroDesde.
    	ChampionsPortalStyle.button(canvasFade, x + 20 + larguraBotao, yBotoes, larguraBotao, 30,
    			estado.realce("modal-confirmar"), possivel, possivel, LUM);
    	if (segurado > 0) {
    		GachaScene.rect(canvasFade, x + 23 + larguraBotao, yBotoes + 3, (larguraBotao - 6) * segurado, 24,
    				MarketPortalScene.alpha(LUM, 0.28));
    	}
    	// Label priority: wait while a request is pending, the hold prompt while partly held, and
    	// confirm otherwise.
    	String rotuloConfirmar = pendente(estado) ? t(estado, "compra.aguarde")
    			: segurado > 0 && segurado < 1 ? t(estado, "compra.segure")
    			: t(estado, "compra.confirmar");
    	canvasFade.text(rotuloConfirmar, x + 20 + larguraBotao + larguraBotao / 2.0, yBotoes + 10, 11,
    			possivel ? LUM_HI : DIM, true, larguraBotao - 8);
    	// The hold hint appears only for enabled purchases of 1000 lumens or more.
    	if (possivel && peca.preco() >= 1_000) {
    		String dica = t(estado, "compra.segure_dica");
    		canvasFade.text(dica, x + largura - 14 - canvasFade.textWidth(dica, 10), yBotoes - 16, 10,
    				DIM, false, 300);
    	}
    }

    /** Linha de conta: rótulo, valor com ícone de lúmen. */
    static void ledger(GachaScene.Canvas canvas, String rotulo, String valor, int x, int y, int largura,
    		int corRotulo, int corValor) {
    	// The label is clipped to leave 120 px for the value, which is right-aligned with its icon
    	// 15 px before it.
    	canvas.text(rotulo, x, y, 10, corRotulo, false, largura - 120);
    	double textWidth = canvas.textWidth(valor, 11);
    	canvas.icon("championscore:textures/legacy/necrotempus/textures/iconlumen.png",
    			x + largura - textWidth - 15, y - 1, 11);
    	canvas.text(valor, x + largura - textWidth, y, 11, corValor, false, (int) textWidth + 4);
    }

    /** Modal de nome do salvo, centrado. */

    static void modalNome(GachaScene.Canvas canvas, GuardaRoupaEstado estado) {
    	// Name dialog, fading in like the purchase modal. The field, caret, counter and buttons
    	// sit on the boxes controles defines for it.
    	double opacidade = estado.reduzido ? 1 : ease(estado.idadeModal / 0.16);
    	GachaScene.Canvas canvasFade = opacidade < 1 ? new OpacityCanvas(canvas, opacidade) : canvas;
    	GachaScene.rect(canvasFade, 14, 81, 932, 439, 0xD805080C);
    	int x = 300, y = 190, largura = 360, altura = 150;
    	ChampionsPortalStyle.plate(canvasFade, x, y, largura, altura, 6, 0xFF111B26);
    	GachaScene.rect(canvasFade, x + 10, y, largura - 14, 1, MarketPortalScene.alpha(ACENTO, 0.35));
    	GachaScene.rect(canvasFade, x + 6, y, 56, 1, ACENTO);
    	GachaScene.rect(canvasFade, x, y + 10, 1, altura - 20, MarketPortalScene.alpha(ACENTO, 0.6));
    	canvasFade.text(t(estado, "modal.nome.titulo"), x + 14, y + 14, 12, ACENTO, false, largura - 28);
    	canvasFade.text(t(estado, "modal.nome.texto"), x + 14, y + 32, 10, MUTED, false, largura - 28);

    	// Campo com o texto digitado e um cursor que pisca.
    	ChampionsPortalStyle.plate(canvasFade, x + 14, y + 50, largura - 28, 26, 4, 0xE00A1118);
    	GachaScene.rect(canvasFade, x + 17, y + 75, largura - 34, 1, ACENTO);
    	canvasFade.text(estado.nomeVisual.isEmpty() ? t(estado, "modal.nome.dica") : estado.nomeVisual,
    			x + 22, y + 59, 11, estado.nomeVisual.isEmpty() ? DIM : TEXT, false, largura - 44);
    	// The caret blinks at 1 Hz after the typed text.
    	if ((int) (estado.tempo * 2) % 2 == 0) {
    		double xCursor = x + 23 + (estado.nomeVisual.isEmpty() ? 0 : canvasFade.textWidth(estado.nomeVisual, 11));
    		GachaScene.rect(canvasFade, xCursor, y + 57, 1, 12, ACENTO);
    	}
    	// Shows the typed length against 40.
    	String contador = estado.nomeVisual.length() + "/40";
    	int tam = tam(estado, 9);
    	canvasFade.text(contador, x + largura - 14 - canvasFade.textWidth(contador, tam), y + 81, tam, DIM, false, 40);

    	int larguraBotao = (largura - 34) / 2;
    	botao(canvasFade, estado, "modal-cancelar", x + 14, y + altura - 40, larguraBotao, 28,
    			t(estado, "modal.cancelar"), CYAN, true, false);
    	botao(canvasFade, estado, "modal-confirmar", x + 20 + larguraBotao, y + altura - 40, larguraBotao, 28,
    			t(estado, "modal.salvar"), ACENTO, !estado.nomeVisual.isBlank(), true);
    }

    /**
     * A cena do momento adquirido: tela toda, opaca, com a peça no centro.
     */
    static void momento(GachaScene.Canvas canvas, GuardaRoupaEstado estado) {
        // Single-item acquisition overlay; nothing is drawn if the item cannot be found.
        GuardaRoupaEstado.Peca peca = estado.peca(estado.momentoItem);
        if (peca == null) {
            return;
        }
        // Reduced motion starts at 1.4 s, after the piece and label have settled. The veil then
        // darkens from 0.86 to 0.94 over the first 0.15 s.
        double idade = estado.reduzido ? Math.max(1.4, estado.idadeMomento) : estado.idadeMomento;
        int cor = cor(peca.raridade());
        double cx = 480.0;
        double cy = 240.0;

        // A cabine some atrás de um véu: a peça é agora o evento inteiro.
        GachaScene.rect(canvas, 14.0, 81.0, 932.0, 439.0,
                MarketPortalScene.alpha(0xFF05080C, 0.86 + 0.08 * Math.min(1.0, idade / 0.15)));

        // Arco de voo das partículas, do canto superior direito até o centro.
        if (!estado.reduzido && idade < 0.7) {
            for (int p = 0; p < 12; p++) {
                // Twelve particles start 0.035 s apart and each flies for 0.38 s, from (830, 62)
                // to the centre.
                double local = (idade - 0.1 - p * 0.035) / 0.38;
                if (local <= 0.0 || local >= 1.0) {
                    continue;
                }
                // Smoothstep, 3l² − 2l³, eases each flight in and out.
                double t = local * local * (3.0 - 2.0 * local);
                double ox = 830.0;
                double oy = 62.0;
                // Sideways bow of −40, 0 or +40 px depending on the index, plus an upward bulge of
                // 45 to 105 px.
                double px = ox + (cx - ox) * t + Math.sin(t * Math.PI) * ((p % 3) - 1) * 40.0;
                double py = oy + (cy - oy) * t - Math.sin(t * Math.PI) * (45 + (p % 4) * 20);
                NucleoFx.glow(canvas, px, py, 12.0, LUM, 0.5);
                GachaScene.rect(canvas, px - 3.0, py, 7.0, 1.5, LUM_HI);
                GachaScene.rect(canvas, px, py - 3.0, 1.5, 7.0, LUM_HI);
            }
        }

        // Raios e anéis da cor da raridade explodem atrás da peça.
        if (idade >= 0.6 && idade < 2.6) {
            // From 0.6 s the rays and glow grow over 0.35 s, and they fade out between 2.2 and 2.6
            // s. A bright ring expands only between 0.6 and 1.3 s.
            double a = Math.min(1.0, (idade - 0.6) / 0.35);
            double fade = idade > 2.2 ? Math.max(0.0, 1.0 - (idade - 2.2) / 0.4) : 1.0;
            ClanRankArt.rays(canvas, cx, cy, 30.0, 130.0 + 70.0 * a, 16, idade * 0.6,
                    cor, 0.30 * fade);
            ClanRankArt.glow(canvas, cx, cy, 30.0 + 100.0 * a, cor, 0.45 * fade);
            if (idade < 1.3) {
                double b = (idade - 0.6) / 0.7;
                ClanRankArt.ring(canvas, cx, cy, 30.0 + 140.0 * b, 2.0,
                        MarketPortalScene.alpha(UiTheme.mix(cor, 0xFFFFFFFF, 0.4F), 0.9 * (1.0 - b)));
            }
        }

        // A peça grande, com a cor da raridade como assinatura de canto; a escala passa de 1 e volta.
        double escala = estado.reduzido ? 1.0
                : idade < 0.6 ? 0.0
                : idade < 0.75 ? (idade - 0.6) / 0.15 * 1.12
                : idade < 0.9 ? 1.12 - (idade - 0.75) / 0.15 * 0.12
                : 1.0;
        // Scale is 0 before 0.6 s, overshoots to 1.12 at 0.75 s and settles to 1.0 at 0.9 s; at
        // 0.825 s it is 1.06.
        if (escala > 0.0) {
            // At full scale the piece frame is 150 × 110 with a 6-px plate margin, and the rarity
            // tick's length scales with it.
            int base = 150;
            int altura = 110;
            int w = (int) Math.round(base * escala);
            int h = (int) Math.round(altura * escala);
            ChampionsPortalStyle.plate(canvas,
                    (int) (cx - w / 2.0 - 6.0), (int) (cy - h / 2.0 - 6.0), w + 12, h + 12, 6, 0xF00A1118);
            GachaScene.rect(canvas, cx - w / 2.0, cy - h / 2.0 - 6.0, 24.0 * escala, 1.0, cor);
            miniatura(canvas, estado, peca.item(), cx - w / 2.0, cy - h / 2.0, w, h, 0xFFFFFFFF);
        }

        // O rótulo chega por último, com a peça já no olho.
        if (idade >= 0.95) {
            // The label fades in over 0.25 s from 0.95 s. The heading is drawn twice, first 2 px
            // right and down in translucent black as a shadow.
            double a = estado.reduzido ? 1.0 : ease((idade - 0.95) / 0.25);
            GachaScene.Canvas c = a < 1.0 ? new OpacityCanvas(canvas, a) : canvas;
            String head = t(estado, "momento.adquirido");
            ClanRankArt.glow(c, cx, cy - 106.0, 150.0, cor, 0.22);
            c.text(head, cx + 2.0, cy - 118.0, 27.0, 0xC0000000, true, 700);
            c.text(head, cx, cy - 120.0, 27.0, UiTheme.mix(cor, 0xFFFFFFFF, 0.45F), true, 700);
            String sub = t(estado, "momento.sub", peca.nome());
            double sw = c.textWidth(sub, 11.0) + 24.0;
            ChampionsPortalStyle.plate(c, (int) (cx - sw / 2.0), (int) cy + 70, (int) sw, 22, 3, 0xE00A1118);
            c.text(sub, cx, cy + 75.0, 11.0, TEXT, true, (int) sw);
        }

        // Os botões do momento: equipar (primário) ou continuar.
        for (var hit : controles(estado)) {
            // Buttons come from controles, so their drawn rectangles are the hit boxes. The equip
            // button, when present, is the primary one.
            boolean primary = hit.key().equals("momento-equipar");
            botao(canvas, estado, hit.key(), hit.x(), hit.y(), hit.w(), hit.h(),
                    primary ? t(estado, "momento.equipar") : t(estado, "momento.continuar"),
                    primary ? ACENTO : CYAN, true, primary);
        }
    }

    /**
     * Célula {@code [x, y, w, h]} do mosaico de até quatro tiras dentro do cartão do pacote.
     */
    static int[] mosaicoCelula(int[] caixa, int indice) {
        // Four cells share the card width minus an 18-px margin and 9 px of gaps, so each is (186
        // − 27)/4 = 39 px wide, 42 px apart, 50 tall and 42 px below the card top.
        int w = (caixa[2] - 18 - 9) / 4;
        return new int[] { caixa[0] + 9 + indice * (w + 3), caixa[1] + 42, w, 50 };
    }

    /**
     * Os fundos e mosaicos dos pacotes visíveis e, sem modal aberto, a tira com todas as
     * peças do pacote atual.
     */
    static void pacotesFundo(GachaScene.Canvas canvas, GuardaRoupaEstado estado) {
        // Draws the background of each package card, then the selected package's strip above the
        // stage.
        List<GuardaRoupaEstado.Pacote> pacotes = estado.pacotes();
        int[] vis = visiveis(pacotes.size(), estado.rolagem, 2, 140);
        canvas.pushClip(199, 147, 382, 286);
        for (int i = vis[0]; i < vis[1]; i++) {
            GuardaRoupaEstado.Pacote pacote = pacotes.get(i);
            int[] caixa = pacoteCaixa(i, estado.rolagem);
            double r = revelacao(estado, i, vis[0]);
            GachaScene.Canvas c = r < 1.0 ? new OpacityCanvas(canvas, r) : canvas;
            // go is the hover amount for this card.
            double go = estado.realce("pac:" + pacote.id());
            boolean selecionado = pacote.id().equals(
                    estado.pacoteAtual() == null ? "" : estado.pacoteAtual().id());
            ChampionsPortalStyle.plate(c, caixa[0], caixa[1], caixa[2], caixa[3], 5,
                    selecionado ? 0xED253A49 : UiTheme.mix(0xC8162330, 0xE8203142, (float) go));
            int cor = cor(pacote.raridadeMax());
            // Complete packages glow gold, and others glow in the colour of their rarest piece,
            // brighter with hover.
            NucleoFx.glow(c, caixa[0] + caixa[2] / 2.0, caixa[1] + 66, 80.0,
                    pacote.completo() ? GOLD : cor, pacote.completo() ? 0.10 : 0.06 + 0.05 * go);
            int total = pacote.pecas().size();
            for (int s = 0; s < Math.min(4, total); s++) {
                var peca = pacote.pecas().get(s);
                int[] tira = mosaicoCelula(caixa, s);
                // Pieces already owned get a darker well, a weaker rarity tick and a faded
                // thumbnail.
                boolean posse = pacote.tem(peca);
                ChampionsPortalStyle.plate(c, tira[0], tira[1], tira[2], tira[3], 3,
                        posse ? 0x900A111C : 0xC0101B27);
                GachaScene.rect(c, tira[0] + 3, tira[1], 10.0, 1.0,
                        MarketPortalScene.alpha(cor(peca.raridade()), posse ? 0.5 : 0.95));
                // A quarta célula vira contador quando o pacote tem mais de quatro peças.
                if (s == 3 && total > 4) {
                    continue;
                }
                miniatura(c, estado, peca.item(), tira[0] + 2, tira[1] + 2, tira[2] - 4, tira[3] - 4,
                        posse ? 0x60FFFFFF : 0xFFFFFFFF);
            }
        }
        canvas.popClip();
        // A tira do pacote atual, oculta enquanto há modal aberto.
        GuardaRoupaEstado.Pacote atual = estado.pacoteAtual();
        // Strip cells come from tiraCelula and are skipped while a modal is open, just as
        // fichaPacote skips its marks then.
        if (atual == null || estado.temModal()) {
            return;
        }
        for (int s = 0; s < atual.pecas().size(); s++) {
            var peca = atual.pecas().get(s);
            int[] tira = tiraCelula(s, atual.pecas().size());
            boolean posse = atual.tem(peca);
            ChampionsPortalStyle.plate(canvas, tira[0], tira[1], tira[2], tira[3], 2,
                    posse ? 0xC00A111C : 0xE0101B27);
            GachaScene.rect(canvas, tira[0] + 2, tira[1], 6.0, 1.0,
                    MarketPortalScene.alpha(cor(peca.raridade()), 0.95));
            miniatura(canvas, estado, peca.item(), tira[0] + 1, tira[1] + 1, tira[2] - 2, tira[3] - 2,
                    posse ? 0x70FFFFFF : 0xFFFFFFFF);
        }
    }

    /**
     * Célula {@code [x, y, w, h]} da tira do pacote atual. Até 12 peças cabem numa linha;
     * acima disso as peças se dividem em duas linhas de células menores.
     */
    static int[] tiraCelula(int indice, int total) {
        // Example: 15 pieces use two rows of 20-px cells, 8 then 7. The top row is 8 × 20 + 7 × 3
        // = 181 px wide, so it starts at 605 + (314 − 181)/2 = 671. Twelve pieces fit in one row
        // of 22-px cells starting at 613.
        boolean duasLinhas = total > 12;
        int lado = duasLinhas ? 20 : 22;
        int gap = 3;
        // Com duas linhas, a primeira recebe a metade arredondada para cima.
        int porLinha = duasLinhas ? (total + 1) / 2 : total;
        // Math.max keeps the division defined when total is 0.
        int linha = indice / Math.max(1, porLinha);
        int coluna = indice % Math.max(1, porLinha);
        int nestaLinha = duasLinhas && linha == 1 ? total - porLinha : porLinha;
        // Each row is centred in the 314-px stage window according to its own count, and the
        // second row sits 23 px below the first.
        int x0 = 605 + (314 - (nestaLinha * lado + (nestaLinha - 1) * gap)) / 2;
        return new int[] { x0 + coluna * (lado + gap), 123 + linha * (lado + gap), lado, lado };
    }

    /**
     * Junta em {@code especiais} as peças visíveis sem thumbnail, com a caixa onde cada uma
     * deve ser desenhada: as do mosaico dentro da área rolável e as da tira do pacote atual.
     */
    static void pacotesEspeciais(GuardaRoupaEstado estado, List<Especial> especiais) {
        // Collects the thumbnail-less pieces of package cards, as miniaturasEspeciais does for
        // Collection, using the same visible range and cells as pacotesFundo.
        List<GuardaRoupaEstado.Pacote> pacotes = estado.pacotes();
        int[] vis = visiveis(pacotes.size(), estado.rolagem, 2, 140);
        for (int i = vis[0]; i < vis[1]; i++) {
            GuardaRoupaEstado.Pacote pacote = pacotes.get(i);
            int[] caixa = pacoteCaixa(i, estado.rolagem);
            int total = pacote.pecas().size();
            for (int s = 0; s < Math.min(4, total); s++) {
                // When there are more than four pieces, the fourth cell holds the "+N" counter, so
                // it reports no piece.
                if (s == 3 && total > 4) {
                    continue;
                }
                Cosmetics.Item item = pacote.pecas().get(s).item();
                String thumb = item.assets().get("thumbnail");
                if (thumb == null || thumb.isBlank()) {
                    int[] tira = mosaicoCelula(caixa, s);
                    // Só entra se a célula estiver inteira dentro do recorte.
                    if (tira[1] >= 147 && tira[1] + tira[3] <= 433) {
                        especiais.add(new Especial(item, tira[0] + 2, tira[1] + 2, tira[2] - 4, tira[3] - 4));
                    }
                }
            }
        }
        // The strip is outside the scrolling clip, so its cells are always reported.
        // miniaturasEspeciais already returns early under a modal, which is when pacotesFundo
        // hides the strip.
        GuardaRoupaEstado.Pacote atual = estado.pacoteAtual();
        if (atual == null) {
            return;
        }
        for (int s = 0; s < atual.pecas().size(); s++) {
            Cosmetics.Item item = atual.pecas().get(s).item();
            String thumb = item.assets().get("thumbnail");
            if (thumb == null || thumb.isBlank()) {
                int[] tira = tiraCelula(s, atual.pecas().size());
                especiais.add(new Especial(item, tira[0] + 1, tira[1] + 1, tira[2] - 2, tira[3] - 2));
            }
        }
    }

    /**
     * Economia da oferta em porcentagem sobre a soma das peças que faltam; zero quando não
     * há economia.
     */
    static int economiaPct(GuardaRoupaEstado.Pacote pacote) {
        // Example: missing pieces worth 1000, a price of 800 and savings of 200 give round(20.0) =
        // 20. There is no percentage when the missing sum is 0 or the price is not below it.
        CosmeticBundles.Offer oferta = pacote.oferta();
        return oferta.missingSumLumens() > 0L && oferta.priceLumens() < oferta.missingSumLumens()
                ? (int) Math.round(100.0 * oferta.savingsLumens() / oferta.missingSumLumens()) : 0;
    }

    /**
     * Texto do tempo restante da oferta (dias e horas, ou horas e minutos); vazio quando não
     * há prazo, relógio ou a oferta já venceu.
     */
    static String prazo(GuardaRoupaEstado estado, GuardaRoupaEstado.Pacote pacote) {
        // Needs an end time, a clock reading, and an end still in the future. Example: 26 h 30 min
        // left is 1590 minutes, 26 hours and 1 day, so the day–hour key gets (1, 2); 45 minutes
        // left uses the hour–minute key with (0, 45).
        long fim = pacote.oferta().endsAt();
        long agora = estado.relogioMs;
        if (fim > 0L && agora > 0L && fim > agora) {
            long minutos = (fim - agora) / 60000L;
            long horas = minutos / 60L;
            long dias = horas / 24L;
            String resto = dias > 0L ? t(estado, "pacotes.prazo.dh", dias, horas % 24L)
                    : t(estado, "pacotes.prazo.hm", horas, minutos % 60L);
            return t(estado, "pacotes.prazo", resto);
        }
        return "";
    }

    /**
     * A aba PACOTES: cabeçalho com contagem de completos, estado vazio, e a grade rolável
     * de cartões com progresso, mosaico, preço, economia e prazo de cada pacote.
     */
    static void pacotes(GachaScene.Canvas canvas, GuardaRoupaEstado estado) {
        // Packages tab foreground: heading, complete count, hint and empty state, then for each
        // card its name, counts, progress, mosaic overlays, price row and selection outline.
        canvas.text(t(estado, "pacotes.titulo"), 204.0, 98.0, 10.0, CYAN, false, 372);
        List<GuardaRoupaEstado.Pacote> pacotes = estado.pacotes();
        int prontos = (int) pacotes.stream().filter(GuardaRoupaEstado.Pacote::completo).count();
        String conta = t(estado, "pacotes.contagem", prontos, pacotes.size());
        canvas.text(conta, 576.0 - canvas.textWidth(conta, 10.0), 98.0, 10.0, MUTED, false, 160);
        canvas.text(t(estado, "pacotes.dica"), 204.0, 117.0, 10.0, DIM, false, 372);

        if (pacotes.isEmpty()) {
            double cx = 390.0;
            double cy = 266.0;
            NucleoFx.glow(canvas, cx, cy, 50.0, ACENTO, 0.08);
            iconeAba(canvas, GuardaRoupaEstado.Aba.PACOTES, cx - 6.0, cy - 18.0,
                    MarketPortalScene.alpha(MUTED, 0.60));
            canvas.text(t(estado, "pacotes.vazio.titulo"), cx, cy + 10.0, 12.0, MUTED, true, 348);
            List<String> texto = canvas.lines(t(estado, "pacotes.vazio.texto"), 10.0, 318);
            for (int i = 0; i < Math.min(2, texto.size()); i++) {
                canvas.text(texto.get(i), cx, cy + 30.0 + i * 13, 10.0, DIM, true, 338);
            }
            return;
        }

        GuardaRoupaEstado.Pacote atual = estado.pacoteAtual();
        int[] vis = visiveis(pacotes.size(), estado.rolagem, 2, 140);
        canvas.pushClip(199, 147, 382, 286);
        for (int i = vis[0]; i < vis[1]; i++) {
            GuardaRoupaEstado.Pacote pacote = pacotes.get(i);
            CosmeticBundles.Offer oferta = pacote.oferta();
            int[] caixa = pacoteCaixa(i, estado.rolagem);
            double r = revelacao(estado, i, vis[0]);
            GachaScene.Canvas c = r < 1.0 ? new OpacityCanvas(canvas, r) : canvas;
            double go = estado.realce("pac:" + pacote.id());
            boolean selecionado = atual != null && pacote.id().equals(atual.id());
            int cor = cor(pacote.raridadeMax());
            // Accent for the bar and outline: gold when complete, muted when not on sale, and the
            // accent colour otherwise.
            int acento = pacote.completo() ? GOLD : !pacote.aVenda() ? MUTED : ACENTO;
            int total = pacote.pecas().size();

            // Régua superior na cor da raridade.
            GachaScene.rect(c, caixa[0] + 6, caixa[1], 22.0, 1.0, MarketPortalScene.alpha(cor, 0.95));

            // Selo de economia no canto superior direito; o nome encurta para não encostar nele.
            int economiaPct = economiaPct(pacote);
            int selo = 0;
            // The discount seal appears only for packages on sale with a positive percentage, and
            // its width is taken out of the name's room.
            if (economiaPct > 0 && pacote.aVenda()) {
                String pct = "-" + economiaPct + "%";
                selo = (int) c.textWidth(pct, 11.0) + 12;
                ChampionsPortalStyle.plate(c, caixa[0] + caixa[2] - selo - 4, caixa[1] + 5, selo, 16, 3,
                        MarketPortalScene.alpha(UiTheme.mix(0xFF0A111C, GOLD, 0.35F), 0.97));
                c.text(pct, caixa[0] + caixa[2] - selo / 2.0 - 4.0, caixa[1] + 8, 11.0, GOLD_HI, true, selo);
            }
            c.text(pacote.nome(), caixa[0] + 9, caixa[1] + 7, 11.0,
                    pacote.completo() ? GOLD_HI
                            : !selecionado && !(go > 0.2) ? TEXT
                            : corTexto(pacote.raridadeMax()), false, caixa[2] - 22 - selo);
            c.text(t(estado, "pacotes.skins", total) + "  \u00b7  "
                            + t(estado, "pacotes.tem", pacote.possuidas(), total),
                    caixa[0] + 9, caixa[1] + 22, 10.0,
                    pacote.completo() ? GOLD : MUTED, false, caixa[2] - 18);

            // Barra de progresso: peças possuídas sobre o total do pacote.
            int pxBarra = caixa[2] - 18;
            GachaScene.rect(c, caixa[0] + 9, caixa[1] + 35, pxBarra, 2.0, 0x50060C14);
            GachaScene.rect(c, caixa[0] + 9, caixa[1] + 35,
                    (double) (pxBarra * pacote.possuidas()) / Math.max(1, total), 2.0,
                    MarketPortalScene.alpha(acento, 0.85));

            // Sobre o mosaico: contador de peças restantes na quarta célula, ou marca de posse.
            for (int s = 0; s < Math.min(4, total); s++) {
                int[] tira = mosaicoCelula(caixa, s);
                if (s == 3 && total > 4) {
                    // The counter stands for the rest: with 7 pieces, three are shown and the
                    // fourth cell reads "+4".
                    c.text("+" + (total - 3), tira[0] + tira[2] / 2.0, tira[1] + tira[3] / 2.0 - 6.0,
                            13.0, TEXT, true, tira[2]);
                    continue;
                }
                var peca = pacote.pecas().get(s);
                if (pacote.tem(peca)) {
                    MarketPortalScene.check(c, tira[0] + tira[2] - 11, tira[1] + 4, GREEN);
                }
            }

            // Rodapé: completo, indisponível, ou preço com referência riscada e prazo.
            int fundo = caixa[1] + caixa[3] - 22;
            if (pacote.completo()) {
                seloCartao(c, estado, caixa[0] + 7, fundo + 2, t(estado, "pacotes.completo"), GOLD, true, 1.0, 110);
            } else if (!pacote.aVenda()) {
                c.text(t(estado, "pacotes.indisponivel"), caixa[0] + 9, fundo + 4, 10.0,
                        MarketPortalScene.alpha(SALMON, 0.90), false, caixa[2] - 18);
            } else {
                String preco = estado.textos().numero(oferta.priceLumens());
                String faixa = estado.textos().numero(oferta.missingSumLumens());
                // Preço ancorado na borda direita.
                double larguraPreco = c.textWidth(preco, 12.0);
                // A soma das peças que faltam só aparece quando é maior que o preço.
                double largura = oferta.missingSumLumens() > oferta.priceLumens()
                        ? c.textWidth(faixa, 10.0) : 0.0;
                double x = caixa[0] + caixa[2] - 9 - larguraPreco;
                c.text(preco, x, fundo + 3, 12.0, LUM_HI, false, (int) larguraPreco + 4);
                c.icon("championscore:textures/legacy/necrotempus/textures/iconlumen.png",
                        x - 15.0, fundo + 2, 13.0);
                // The missing-pieces total is shown, struck through, only when it is larger than
                // the bundle price; it is placed to the left of the price's icon.
                if (largura > 0.0) {
                    x -= 21.0 + largura;
                    c.text(faixa, x, fundo + 5, 10.0, DIM, false, (int) largura + 4);
                    GachaScene.rect(c, x - 1.0, fundo + 9, largura + 2.0, 1.0,
                            MarketPortalScene.alpha(MUTED, 0.90));
                }

                // The deadline seal sits at y + 97, above the price row, and appears only while
                // prazo returns text.
                String prazo = prazo(estado, pacote);
                if (!prazo.isEmpty()) {
                    seloCartao(c, estado, caixa[0] + 7, caixa[1] + 97, prazo, EVENTO,
                            false, 1.0, caixa[2] - 14);
                }
            }

            // Indicador de carregamento enquanto a compra deste pacote aguarda o servidor.
            if (estado.pendente.equals(pacote.id())) {
                // A loading bar marks the package whose purchase is pending.
                ChampionsPortalStyle.loading(c, caixa[0] + 6, caixa[1] + caixa[3] - 4,
                        caixa[2] - 12, estado.tempo, ACENTO, estado.reduzido);
            }
            if (selecionado) {
                ChampionsPortalStyle.selection(c, caixa[0], caixa[1], caixa[2], caixa[3], 1.0, acento);
            } else if (go > 0) {
                ChampionsPortalStyle.selection(c, caixa[0], caixa[1], caixa[2], caixa[3], go,
                        MarketPortalScene.alpha(acento, 0.85));
            }
        }
        canvas.popClip();
        barraRolagem(canvas, estado,
                conteudo(pacotes.size(), 2, 140, 6));
    }

    /**
     * A ficha do carrossel do pacote: a peça da vez com nome e raridade, o aviso de
     * repetida ou o preço avulso, as marcas da faixa de pecinhas e o fio de progresso
     * até a próxima peça.
     */
    static void fichaPacote(GachaScene.Canvas canvas, GuardaRoupaEstado estado) {
        // Carousel sheet for the selected package: the current piece's name and position, an owned
        // mark or loose price, the strip marks and the timer thread.
        GuardaRoupaEstado.Pacote aberto = estado.pacoteAtual();
        int cx = 762;
        if (aberto == null) {
            placa(canvas, estado, t(estado, "pacotes.vazio.titulo"),
                    DIM, "", DIM, 1.0);
            return;
        }
        GuardaRoupaEstado.Peca peca = estado.pecaCarrossel();
        int total = aberto.pecas().size();
        // floorMod wraps the carousel index into range even when it is negative, so index −1 with
        // 5 pieces becomes 4 and is shown as piece 5 of 5.
        int miolo = Math.floorMod(estado.pacotePeca, Math.max(1, total));
        // transição curta entre peças; o modo reduzido mostra tudo pronto
        double salto = estado.reduzido ? 1.0 : ease(estado.idadePrevia / 0.18);
        if (peca != null) {
            // Fades from 35% to full over 0.18 s after each change of piece.
            double rosto = 0.35 + 0.65 * salto;
            placa(canvas, estado, peca.nome(), corTexto(peca.raridade()),
                    t(estado, "raridade." + peca.raridade())
                            + "  \u00b7  " + t(estado, "pacotes.peca", miolo + 1, total),
                    MarketPortalScene.alpha(cor(peca.raridade()), 0.95), rosto);
            GachaScene.Canvas roupa = rosto < 1.0 ? new OpacityCanvas(canvas, rosto) : canvas;
            int linha3 = linha3();
            int larguraMax = 290;
            if (aberto.tem(peca)) {
                // peça já possuída: check verde em vez do preço
                String texto = t(estado, "pacotes.ja_tem");
                double largura = Math.min(larguraMax, canvas.textWidth(texto, 10.0) + 12.0);
                MarketPortalScene.check(roupa, cx - largura / 2.0, linha3 + 1, GREEN);
                roupa.text(texto, cx - largura / 2.0 + 12.0, linha3, 10.0, GREEN, false,
                        (int) largura - 10);
            } else if (peca.preco() > 0L) {
                // A loose price appears only for unowned pieces priced above 0.
                String texto = t(estado, "pacotes.avulsa", estado.textos().numero(peca.preco()));
                double largura = canvas.textWidth(texto, 10.0) + 14.0;
                roupa.icon("championscore:textures/legacy/necrotempus/textures/iconlumen.png",
                        cx - largura / 2.0, linha3 - 1, 11.0);
                roupa.text(texto, cx - largura / 2.0 + 14.0, linha3, 10.0,
                        MarketPortalScene.alpha(LUM_HI, 0.85), false, (int) largura);
            }
        }
        // com a modal aberta, a faixa de pecinhas não recebe marcas nem realce
        if (estado.temModal()) {
            return;
        }
        // Strip marks: a check on owned cells, a bright ring on the current piece and hover rings
        // on the others.
        for (int i = 0; i < total; i++) {
            int[] celula = tiraCelula(i, total);
            double realce = estado.realce("pac-peca:" + i);
            boolean tem = aberto.tem(aberto.pecas().get(i));
            if (tem) {
                MarketPortalScene.check(canvas, celula[0] + celula[2] - 9, celula[1] + 2, GREEN);
            }
            if (i == miolo) {
                anel(canvas, celula[0] - 1, celula[1] - 1, celula[2] + 2, celula[3] + 2, 2, ACENTO_HI);
            } else if (realce > 0.0) {
                anel(canvas, celula[0] - 1, celula[1] - 1, celula[2] + 2, celula[3] + 2, 2,
                        MarketPortalScene.alpha(ACENTO, realce));
            }
        }
        // fio de progresso até a troca automática da peça, enchendo em 1.8s
        if (total > 1 && !estado.reduzido && !estado.pausaCarrossel) {
            // The thread under the last strip row fills over 1.8 s from pacoteDesde and spans 645
            // to 879, centred on x 762. It is hidden for single-piece packages, under reduced
            // motion, and while the carousel is paused.
            int[] ultima = tiraCelula(total - 1, total);
            double progresso = Math.min(1.0, (estado.tempo - estado.pacoteDesde) / 1.8);
            int x = 645;
            int largura = 234;
            GachaScene.rect(canvas, x, ultima[1] + ultima[3] + 4, largura, 1.0, 822083583);
            GachaScene.rect(canvas, x, ultima[1] + ultima[3] + 4, largura * progresso, 1.0,
                    MarketPortalScene.alpha(ACENTO, 0.7));
        }
    }

    /**
     * A modal de compra do pacote: vitrine das peças que faltam, a conta com desconto
     * pelas peças já possuídas, o saldo antes e depois e os botões de cancelar e confirmar.
     */
    static void modalPacote(GachaScene.Canvas canvas, GuardaRoupaEstado estado) {
        // Nothing is drawn if the package being bought cannot be found.
        GuardaRoupaEstado.Pacote aberto = estado.pacote(estado.compraPacote);
        if (aberto == null) {
            return;
        }
        CosmeticBundles.Offer conta = aberto.oferta();
        double presenca = estado.reduzido ? 1.0 : ease(estado.idadeModal / 0.16);
        GachaScene.Canvas matter = presenca < 1.0 ? new OpacityCanvas(canvas, presenca) : canvas;
        GachaScene.rect(matter, 14.0, 81.0, 932.0, 439.0, -670758900);
        int mx = 225;
        int my = 111;
        int modalW = 510;
        int modalH = 321;
        int corPacote = cor(aberto.raridadeMax());
        ChampionsPortalStyle.plate(matter, mx, my, modalW, modalH, 6, -15656154);
        GachaScene.rect(matter, mx + 10, my, modalW - 14, 1.0, MarketPortalScene.alpha(LUM, 0.35));
        GachaScene.rect(matter, mx + 6, my, 56.0, 1.0, LUM);
        GachaScene.rect(matter, mx, my + 10, 1.0, modalH - 20, MarketPortalScene.alpha(LUM, 0.6));
        matter.text(t(estado, "compra.pacote_titulo"), mx + 14, my + 12, 12.0, LUM, false, modalW - 28);
        // vitrine à esquerda com as peças que o jogador ainda não tem
        int ax0 = mx + 14;
        int aw = 190;
        int ay0 = my + 36;
        int ah = modalH - 96;
        ChampionsPortalStyle.plate(matter, ax0, ay0, aw, ah, 5, -1073082088);
        NucleoFx.glow(matter, ax0 + aw / 2.0, ay0 + 70, 80.0, corPacote, 0.22);
        // Only pieces not yet owned are shown and counted.
        List<GuardaRoupaEstado.Peca> faltam = new ArrayList<>();
        for (GuardaRoupaEstado.Peca peca : aberto.pecas()) {
            if (!aberto.tem(peca)) {
                faltam.add(peca);
            }
        }
        int quantas = faltam.size();
        // Four or fewer missing pieces use two columns of cells up to 60 px tall; more use three
        // columns of cells up to 40 px tall, with at most 12 cells. Example: 20 missing give 4
        // rows of 55 × 40 cells, with the 12th showing "+9".
        int colunas = quantas <= 4 ? 2 : 3;
        int visiveis = Math.min(quantas, 12);
        int linhas = (visiveis + colunas - 1) / colunas;
        int celW = (aw - 16 - (colunas - 1) * 4) / colunas;
        int celH = Math.min(quantas <= 4 ? 60 : 40, (ah - 52 - (linhas - 1) * 4) / Math.max(1, linhas));
        for (int i = 0; i < visiveis; i++) {
            int x = ax0 + 8 + i % colunas * (celW + 4);
            int y = ay0 + 8 + i / colunas * (celH + 4);
            GuardaRoupaEstado.Peca peca = faltam.get(i);
            ChampionsPortalStyle.plate(matter, x, y, celW, celH, 3, -1072686297);
            GachaScene.rect(matter, x + 3, y, 10.0, 1.0, MarketPortalScene.alpha(cor(peca.raridade()), 0.95));
            // a última célula vira contador quando há mais de doze peças
            if (i == 11 && quantas > 12) {
                matter.text("+" + (quantas - 11), x + celW / 2.0, y + celH / 2.0 - 6.0, 12.0, TEXT, true, celW);
            } else {
                miniatura(matter, estado, peca.item(), x + 2, y + 2, celW - 4, celH - 4, -1);
            }
        }
        // The package name wraps to at most two lines at the bottom of the well.
        List<String> nomeLinhas = matter.lines(aberto.nome(), 11.0, aw - 12);
        int ny = ay0 + ah - 34;
        for (int i = 0; i < Math.min(2, nomeLinhas.size()); i++) {
            matter.text(nomeLinhas.get(i), ax0 + aw / 2.0, ny, 11.0, corTexto(aberto.raridadeMax()), true,
                    aw - 10);
            ny += 14;
        }
        // a conta à direita
        int lx = ax0 + aw + 16;
        int lw = mx + modalW - 14 - lx;
        int ly = my + 40;
        // Ledger: the base price, a discount line for owned pieces when there is one, a rule, then
        // the amount to pay and any savings.
        ledger(matter, t(estado, "compra.pacote_preco"), estado.textos().numero(conta.basePriceLumens()), lx, ly,
                lw, MUTED, TEXT);
        ly += 17;
        if (conta.ownedDiscountLumens() > 0L) {
            ledger(matter, t(estado, "compra.pacote_tem", aberto.possuidas()),
                    "-" + estado.textos().numero(conta.ownedDiscountLumens()), lx, ly, lw, MUTED, GREEN);
            ly += 17;
        }
        GachaScene.rect(matter, lx, ly - 1, lw, 1.0, 810120839);
        matter.text(t(estado, "compra.voce_paga"), lx, ly + 4, 11.0, TEXT, false, lw - 120);
        String preco = estado.textos().numero(conta.priceLumens());
        double precoW = matter.textWidth(preco, 11.0);
        matter.icon("championscore:textures/legacy/necrotempus/textures/iconlumen.png", lx + lw - precoW - 16.0,
                ly + 3, 12.0);
        matter.text(preco, lx + lw - precoW, ly + 4, 11.0, LUM_HI, false, (int) precoW + 4);
        ly += 19;
        if (conta.savingsLumens() > 0L) {
            matter.text(t(estado, "compra.economia", estado.textos().numero(conta.savingsLumens()),
                    economiaPct(aberto)), lx, ly + 2, 10.0, GREEN, false, lw);
            ly += 14;
        }
        // saldo atual e o que sobra depois da compra
        int sy = ly + 6;
        ChampionsPortalStyle.plate(matter, lx, sy, lw, 42, 3, -1341517544);
        matter.text(t(estado, "compra.saldo"), lx + 8, sy + 5, 10.0, DIM, false, lw - 16);
        if (!estado.saldo().isEmpty()) {
            try {
                long saldo = Long.parseLong(estado.saldo());
                // What remains after paying; a negative amount is shown as the shortfall in red.
                long resta = saldo - conta.priceLumens();
                String saldoTexto = estado.textos().numero(saldo);
                double saldoW = matter.textWidth(saldoTexto, 11.0);
                matter.icon("championscore:textures/legacy/necrotempus/textures/iconlumen.png", lx + 8, sy + 21,
                        12.0);
                matter.text(saldoTexto, lx + 24, sy + 22, 11.0, TEXT, false, (int) saldoW + 4);
                MarketPortalScene.arrowRight(matter, lx + 30 + saldoW, sy + 24, MUTED);
                matter.text(resta < 0L ? t(estado, "compra.falta", estado.textos().numero(-resta))
                                : estado.textos().numero(resta),
                        lx + 44 + saldoW, sy + 22, 11.0, resta < 0L ? RED_HI : LUM_HI, false,
                        (int) (lw - 52 - saldoW));
            } catch (NumberFormatException e) {
                // saldo não numérico: mostra o texto como veio
                matter.text(numero(estado, estado.saldo()), lx + 8, sy + 22, 11.0, TEXT, false, lw - 16);
            }
        }
        int ty = sy + 52;
        matter.text(t(estado, "compra.pacote_recebe", quantas), lx, ty, 11.0, TEXT, false, lw);
        matter.text(t(estado, "compra.para_sempre"), lx, ty + 15, 10.0, MUTED, false, lw);
        // The owned-pieces notice adds a line and pushes the no-refund text from +31 down to +43.
        if (aberto.possuidas() > 0) {
            matter.text(t(estado, "compra.pacote_aviso"), lx, ty + 29, 10.0, DIM, false, lw);
        }
        matter.text(t(estado, "compra.sem_reembolso"), lx, ty + (aberto.possuidas() > 0 ? 43 : 31), 10.0,
                MarketPortalScene.alpha(SALMON, 0.9), false, lw);
        // botões
        int botaoW = (modalW - 30) / 2;
        int botaoY = my + modalH - 42;
        botao(matter, estado, "modal-cancelar", mx + 10, botaoY, botaoW, 30, t(estado, "modal.cancelar"), CYAN,
                true, false);
        boolean possivel = compraPossivel(estado);
        // progresso do "segurar para confirmar", em 0.6s
        double segurar = estado.seguroDesde >= 0.0 ? Math.min(1.0, (estado.tempo - estado.seguroDesde) / 0.6) : 0.0;
        // Uses the same hold-to-confirm fill and labels as modalCompra.
        ChampionsPortalStyle.button(matter, mx + 20 + botaoW, botaoY, botaoW, 30, estado.realce("modal-confirmar"),
                possivel, possivel, LUM);
        if (segurar > 0.0) {
            GachaScene.rect(matter, mx + 23 + botaoW, botaoY + 3, (botaoW - 6) * segurar, 24.0,
                    MarketPortalScene.alpha(LUM, 0.28));
        }
        matter.text(pendente(estado) ? t(estado, "compra.aguarde")
                        : segurar > 0.0 && segurar < 1.0 ? t(estado, "compra.segure") : t(estado, "compra.confirmar"),
                mx + 20 + botaoW + botaoW / 2.0, botaoY + 10, 11.0, possivel ? LUM_HI : DIM, true,
                botaoW - 8);
        // The hold hint appears only for enabled purchases of 1000 lumens or more.
        if (possivel && conta.priceLumens() >= 1000L) {
            String dica = t(estado, "compra.segure_dica");
            matter.text(dica, mx + modalW - 14 - matter.textWidth(dica, 10.0), botaoY - 16, 10.0, DIM, false,
                    300);
        }
    }

    // intervalo entre cartas no leque; mais curto para pacotes grandes
    static double passoLeque(int total) {
        // Seconds between cards opening in the fan: 0.09, or 0.05 above twelve cards.
        return total > 12 ? 0.05 : 0.09;
    }

    // intervalo entre as quedas das cartas até a coleção
    static double passoQueda(int total) {
        // Seconds between successive cards starting to fall: 0.07, or 0.04 above twelve cards.
        return total > 12 ? 0.04 : 0.07;
    }

    static double inicioQueda(int total) {
        // Falls begin 0.55 s after the last card has started opening, so 5 cards give 1.25 + 0.45
        // + 0.55 = 2.25 s.
        return LEQUE_INICIO + total * passoLeque(total) + 0.55;
    }

    static double fimQueda(int total) {
        // Time at which the last card lands: 5 cards give 2.25 + 4 × 0.07 + 0.45 = 2.98 s.
        // Math.max keeps an empty moment from subtracting a step.
        return inicioQueda(total) + Math.max(0, total - 1) * passoQueda(total) + QUEDA_VOO;
    }

    // instante em que a carta de índice dado chega à coleção
    static double chegada(int indice, int total) {
        // Landing time of card i: with 5 cards, card 0 lands at 2.70 s and card 4 at 2.98 s, equal
        // to fimQueda.
        return inicioQueda(total) + indice * passoQueda(total) + QUEDA_VOO;
    }

    static double momentoFim(GuardaRoupaEstado estado) {
        // A package moment lasts until 2.6 s after the last landing, which is 5.58 s for five
        // cards; a single-item moment lasts MOMENTO_FIM.
        return estado.momentoDePacote() ? fimQueda(estado.momentoPecas.size()) + 2.6 : MOMENTO_FIM;
    }

    // no modo reduzido o momento salta direto para o fim das quedas
    static double tempoMomento(GuardaRoupaEstado estado) {
        // Reduced motion never shows a time before the last landing, so every card counts as
        // arrived at once.
        return estado.reduzido ? Math.max(fimQueda(estado.momentoPecas.size()), estado.idadeMomento)
                : estado.idadeMomento;
    }

    // quantas cartas já chegaram à coleção no instante dado
    static int chegadas(GuardaRoupaEstado estado, double tempo) {
        // Counts the landings up to the given time: at 2.8 s with five cards, cards 0 and 1 (2.70
        // s and 2.77 s) have landed and card 2 (2.84 s) has not.
        int total = estado.momentoPecas.size();
        int chegaram = 0;
        for (int i = 0; i < total; i++) {
            if (tempo >= chegada(i, total)) {
                chegaram++;
            }
        }
        return chegaram;
    }

    // destino das cartas: o centro da primeira aba
    static final double COLECAO_X = 33.0
            + (894 - (GuardaRoupaEstado.Aba.values().length - 1) * 6) / GuardaRoupaEstado.Aba.values().length / 2.0;

    /**
     * Landing spot: x is the centre of the first bottom tab, 33 + 174/2 = 120, and y 501 is the
     * middle of the 486–516 tab bar.
     */
    static final double COLECAO_Y = 501.0;

    /**
     * Posição da carta no leque: x do centro, y e lado. Acima de doze cartas o leque
     * se divide em duas linhas menores.
     */
    static double[] lequePos(int indice, int total) {
        // Example with 5 cards: 44-px cards with 6-px gaps form a 244-px row centred on 480, so
        // card 0 is at x 380 and card 2 at 480. Card 0 is 2 places from the middle out of 2.5, so
        // it drops 0.8² × 10 = 6.4 px to y 306.4. Above twelve cards, they shrink to 30 px in two
        // rows, the first holding the larger half and the second 34 px lower.
        double lado = total > 12 ? 30.0 : 44.0;
        double vao = total > 12 ? 4.0 : 6.0;
        int porLinha = total > 12 ? (total + 1) / 2 : total;
        int linha = indice / porLinha;
        int coluna = indice % porLinha;
        int naLinha = linha == 1 ? total - porLinha : porLinha;
        double x = 480.0 - (naLinha * lado + (naLinha - 1) * vao) / 2.0 + coluna * (lado + vao) + lado / 2.0;
        // as pontas do leque descem levemente, em curva
        double desvio = Math.abs(coluna - (naLinha - 1) / 2.0) / Math.max(1.0, naLinha / 2.0);
        return new double[]{x, 300.0 + linha * (lado + vao) + desvio * desvio * 10.0, lado};
    }

    static void momentoPacote(GachaScene.Canvas canvas, GuardaRoupaEstado estado) {
        // Package acquisition overlay. Ids the state cannot resolve still count toward the
        // quantity but are drawn as empty muted cards, and the rarest resolved piece colours the
        // effects.
        GuardaRoupaEstado.Pacote pacote = estado.pacote(estado.momentoPacote);
        List<GuardaRoupaEstado.Peca> pecas = new ArrayList<>();
        for (String id : estado.momentoPecas) {
            GuardaRoupaEstado.Peca p = estado.peca(id);
            if (p != null) {
                pecas.add(p);
            }
        }
        int quantidade = estado.momentoPecas.size();
        int melhor = 0;
        for (GuardaRoupaEstado.Peca p : pecas) {
            melhor = Math.max(melhor, p.raridade());
        }
        int cor = cor(melhor);
        int cx = 480;
        int cy = 214;
        // V&eacute;u escuro sobre a &aacute;rea da cena.
        double tv = tempoMomento(estado);
        // The veil stops at y 480, leaving the bottom tab bar at 486 uncovered, where navegacao
        // shows the Collection count climbing as cards land.
        GachaScene.rect(canvas, 14, 81, 932, 399, MarketPortalScene.alpha(0xFF05080C,
                0.86 + 0.08 * Math.min(1.0, tv / 0.15)));

        // Fase 0-0,7s: part&iacute;culas convergem para o pacote.
        if (!estado.reduzido && tv < 0.7) {
            for (int i = 0; i < 12; i++) {
                double pp = (tv - 0.1 - i * 0.035) / 0.38;
                if (pp <= 0 || pp >= 1) {
                    continue;
                }
                double e = pp * pp * (3 - 2 * pp);
                double x0 = 830.0;
                double y0 = 62.0;
                double x = x0 + (cx - x0) * e + Math.sin(e * Math.PI) * ((i % 3) - 1) * 40;
                double y = y0 + (cy - y0) * e - Math.sin(e * Math.PI) * (45 + (i % 4) * 20);
                NucleoFx.glow(canvas, x, y, 12, LUM, 0.5);
                GachaScene.rect(canvas, x - 3, y, 7, 1.5, LUM_HI);
                GachaScene.rect(canvas, x, y - 3, 1.5, 7, LUM_HI);
            }
        }

        // Raios e brilho do pacote a partir de 0,6s at&eacute; pouco depois do fim da queda.
        double fb = fimQueda(quantidade);
        // Rays and glow run from 0.6 s until 0.4 s after the last landing, fading during those
        // final 0.4 s.
        if (tv >= 0.6 && tv < fb + 0.4) {
            double bl = Math.min(1.0, (tv - 0.6) / 0.35);
            double fade = tv > fb ? Math.max(0.0, 1.0 - (tv - fb) / 0.4) : 1.0;
            ClanRankArt.rays(canvas, cx, cy, 30, 120 + 60 * bl, 16, tv * 0.6, cor, 0.28 * fade);
            ClanRankArt.glow(canvas, cx, cy, 30 + 90 * bl, cor, 0.4 * fade);
            if (tv < 1.3) {
                double eh = (tv - 0.6) / 0.7;
                ClanRankArt.ring(canvas, cx, cy, 30 + 140 * eh, 2,
                        MarketPortalScene.alpha(UiTheme.mix(cor, 0xFFFFFFFF, 0.4f), 0.9 * (1.0 - eh)));
            }
        }

        // Caixa do pacote: surge com leve exagero e some quando o leque termina.
        double box = estado.reduzido ? 0 : tv < 0.6 ? 0 : tv < 0.75 ? (tv - 0.6) / 0.15 * 1.12
                : tv < 0.9 ? 1.12 - (tv - 0.75) / 0.15 * 0.12 : 1.0;
        // The box fades out over 0.3 s once the last card has started opening, which for 5 cards
        // is from 1.70 to 2.00 s.
        double boxOut = Math.max(0, Math.min(1, (tv - LEQUE_INICIO - quantidade * passoLeque(quantidade)) / 0.3));
        if (box > 0 && boxOut < 1) {
            GachaScene.Canvas gcb = boxOut > 0 ? new OpacityCanvas(canvas, 1 - boxOut) : canvas;
            int bw = (int) Math.round(96 * box);
            int bh = (int) Math.round(72 * box);
            ChampionsPortalStyle.plate(gcb, (int) (cx - bw / 2.0), (int) (cy - bh / 2.0), bw, bh, 6, 0xF00A1118);
            anel(gcb, cx - bw / 2.0, cy - bh / 2.0, bw, bh, 6, MarketPortalScene.alpha(cor, 0.8));
            GachaScene.rect(gcb, cx - bw / 2.0, cy - 4 * box, bw, 2, MarketPortalScene.alpha(cor, 0.7));
            iconeAba(gcb, GuardaRoupaEstado.Aba.PACOTES, cx - 6, cy - 6, UiTheme.mix(cor, 0xFFFFFFFF, 0.4f));
        }

        // Carimbo a partir de 0,95s, com o nome do pacote.
        if (tv >= 0.95) {
            // From 0.95 s the heading fades in with a 2-px shadow copy, together with the package
            // name when it is known.
            double st = estado.reduzido ? 1 : ease((tv - 0.95) / 0.25);
            GachaScene.Canvas gct = st < 1 ? new OpacityCanvas(canvas, st) : canvas;
            String carimbo = t(estado, "momento.pacote");
            ClanRankArt.glow(gct, cx, cy - 92, 150, cor, 0.22);
            gct.text(carimbo, cx + 2, cy - 104, 27, 0xC0000000, true, 700);
            gct.text(carimbo, cx, cy - 106, 27, UiTheme.mix(cor, 0xFFFFFFFF, 0.45f), true, 700);
            if (pacote != null) {
                gct.text(pacote.nome(), cx, cy - 70, 12, TEXT, true, 600);
            }
        }

        // Leque: cada carta abre a partir do pacote e depois cai at&eacute; a cole&ccedil;&atilde;o.
        for (int i = 0; i < quantidade; i++) {
            // Outside reduced motion each card waits for its opening time, and every card
            // disappears once its fall ends.
            GuardaRoupaEstado.Peca peca = i < pecas.size() ? pecas.get(i) : null;
            double[] pos = lequePos(i, quantidade);
            double in = LEQUE_INICIO + i * passoLeque(quantidade);
            double land = inicioQueda(quantidade) + i * passoQueda(quantidade);
            if (!estado.reduzido && tv < in) {
                continue;
            }
            if (tv >= land + QUEDA_VOO) {
                continue;
            }
            double sx;
            double sy;
            double size = pos[2];
            double alpha = 1.0;
            if (estado.reduzido) {
                sx = pos[0];
                sy = pos[1];
            } else if (tv < land) {
                // Opening: an eased 0.3 s flight from the box to the card's fan position on a
                // 26-px upward arc, growing from 40% to full size.
                double fp = ease(Math.min(1.0, (tv - in) / 0.3));
                sx = cx + (pos[0] - cx) * fp;
                sy = cy + (pos[1] - cy) * fp - Math.sin(fp * Math.PI) * 26;
                size = pos[2] * (0.4 + 0.6 * fp);
            } else {
                // Falling: quadratic acceleration toward the Collection tab on a 30-px arc,
                // shrinking to 40% and fading to 70%.
                double fq = (tv - land) / QUEDA_VOO;
                double dx = COLECAO_X;
                double dy = COLECAO_Y;
                sx = pos[0] + (dx - pos[0]) * (fq * fq);
                sy = pos[1] + (dy - pos[1]) * (fq * fq) - Math.sin(fq * Math.PI) * 30;
                size = pos[2] * (1.0 - 0.6 * fq);
                alpha = 1.0 - 0.3 * fq;
            }
            int cc = peca == null ? MUTED : cor(peca.raridade());
            GachaScene.Canvas gcc = alpha < 1.0 ? new OpacityCanvas(canvas, alpha) : canvas;
            NucleoFx.glow(gcc, sx, sy, size * 0.8, cc, 0.25);
            ChampionsPortalStyle.plate(gcc, (int) (sx - size / 2), (int) (sy - size / 2), (int) size, (int) size, 3,
                    0xF00A1118);
            GachaScene.rect(gcc, sx - size / 2 + 3, sy - size / 2, Math.max(4, size / 4.0), 1, cc);
            if (peca != null) {
                miniatura(gcc, estado, peca.item(), sx - size / 2 + 2, sy - size / 2 + 2, size - 4, size - 4, 0xFFFFFFFF);
            }
        }

        // Aterrissagem: um anel por pe&ccedil;a ao chegar &agrave; cole&ccedil;&atilde;o.
        if (!estado.reduzido) {
            // Each landing sets off a ring and a glow at the tab for 0.35 s.
            for (int i = 0; i < quantidade; i++) {
                double lt = tv - chegada(i, quantidade);
                if (lt < 0 || lt > 0.35) {
                    continue;
                }
                double lp = lt / 0.35;
                int tom = i < pecas.size() ? cor(pecas.get(i).raridade()) : ACENTO;
                NucleoFx.ring(canvas, COLECAO_X, COLECAO_Y, 10 + 40 * ease(lp),
                        MarketPortalScene.alpha(tom, 0.8 * (1.0 - lp)));
                NucleoFx.glow(canvas, COLECAO_X, 501.0, 40, tom, 0.25 * (1.0 - lp));
            }
        }

        // Resumo depois do fim da queda, acima dos bot&otilde;es.
        if (tv >= fb) {
            // The summary and hint fade in over 0.3 s once every card has landed.
            double nt = estado.reduzido ? 1 : ease((tv - fb) / 0.3);
            GachaScene.Canvas gcn = nt < 1 ? new OpacityCanvas(canvas, nt) : canvas;
            gcn.text(t(estado, "momento.pacote_mais", quantidade), cx, cy - 14, 32,
                    UiTheme.mix(cor, 0xFFFFFFFF, 0.5f), true, 400);
            gcn.text(t(estado, "momento.pacote_novas", quantidade), cx, cy + 26, 12, TEXT, true, 600);
            String dica = t(estado, "momento.pacote_sub");
            double dw = gcn.textWidth(dica, 11) + 24;
            ChampionsPortalStyle.plate(gcn, (int) (cx - dw / 2), cy + 70, (int) dw, 22, 3, 0xE00A1118);
            gcn.text(dica, cx, cy + 75, 11, MUTED, true, (int) dw);
        }

        // Buttons come from controles; the view-collection button is the primary one.
        for (PortalScene.Hit c : controles(estado)) {
            boolean colecao = c.key().equals("momento-ver");
            botao(canvas, estado, c.key(), c.x(), c.y(), c.w(), c.h(),
                    colecao ? t(estado, "momento.ver") : t(estado, "momento.continuar"),
                    colecao ? ACENTO : CYAN, true, colecao);
        }
    }

    static void botao(GachaScene.Canvas canvas, GuardaRoupaEstado estado, String key, int x, int y, int w, int h,
                      String label, int accent, boolean ativo, boolean principal) {
        // Hover and press effects apply only to enabled buttons. The label moves down by the press
        // amount and is brightest on primary buttons.
        double hover = estado.realce(key);
        double click = estado.clique(key);
        ChampionsPortalStyle.button(canvas, x, y, w, h, ativo ? hover : 0, principal && ativo, ativo, accent);
        canvas.text(label, x + w / 2.0, y + (h - 10) / 2.0 + click, 11,
                ativo ? (principal ? UiTheme.mix(accent, 0xFFFFFFFF, 0.45f)
                        : hover > 0.1 ? TEXT : MUTED) : DIM, true, w - 10);
    }

    /** Bot&atilde;o textual secund&aacute;rio. */
    static void botaoTexto(GachaScene.Canvas canvas, GuardaRoupaEstado estado, String key, int x, int y, int w, int h,
                           String label, int accent, boolean ativo) {
        // Smaller text button with no primary style and no press offset.
        double hover = estado.realce(key);
        ChampionsPortalStyle.button(canvas, x, y, w, h, ativo ? hover : 0, false, ativo, accent);
        canvas.text(label, x + w / 2.0, y + (h - 9) / 2.0, 10,
                ativo ? (hover > 0.1 ? UiTheme.mix(accent, 0xFFFFFFFF, 0.4f) : MUTED) : DIM,
                true, w - 8);
    }

    /** Contorno de 1 px com dois cantos chanfrados; ignora cores quase transparentes. */
    static void anel(GachaScene.Canvas canvas, double x, double y, double w, double h, int raio, int cor) {
        // Nearly invisible colours, with an alpha byte under 2, are skipped. The chamfer is
        // clamped to half the shorter side, and only the top-left and bottom-right corners are
        // cut, each closed by a diagonal.
        if ((cor >>> 24) < 2) {
            return;
        }
        double r = Math.max(0, Math.min(raio, Math.min(w, h) / 2));
        GachaScene.rect(canvas, x + r, y, w - r, 1, cor);
        GachaScene.rect(canvas, x, y + h - 1, w - r, 1, cor);
        GachaScene.rect(canvas, x, y + r, 1, h - r, cor);
        GachaScene.rect(canvas, x + w - 1, y, 1, h - r, cor);
        GachaScene.line(canvas, x + 0.5, y + r, x + r, y + 0.5, 1, cor);
        GachaScene.line(canvas, x + w - r, y + h - 0.5, x + w - 0.5, y + h - r, 1, cor);
    }

    /** Estrela de 5 pontas por fan de tri&acirc;ngulos. */
    static void estrela(GachaScene.Canvas canvas, double cx, double cy, double r, int cor) {
        // Ten points alternate between radius r and 0.45 r, starting straight up, and ten
        // triangles fan out from the centre to fill the star.
        double[] px = new double[10];
        double[] py = new double[10];
        for (int i = 0; i < 10; i++) {
            double ang = -Math.PI / 2 + i * Math.PI / 5;
            double rr = i % 2 == 0 ? r : r * 0.45;
            px[i] = cx + Math.cos(ang) * rr;
            py[i] = cy + Math.sin(ang) * rr;
        }
        for (int i = 0; i < 10; i++) {
            int j = (i + 1) % 10;
            canvas.triangle(cx, cy, cor, px[i], py[i], cor, px[j], py[j], cor);
        }
    }

    /** Cadeado: bra&ccedil;o, corpo e orif&iacute;cio, sem fonte nem glifo. */
    static void cadeado(GachaScene.Canvas canvas, double x, double y, int cor) {
        // A 9 × 10 padlock: a 5-px shackle top, two 3-px posts, a 9 × 6 body and a dark 1 × 2
        // keyhole.
        GachaScene.rect(canvas, x + 2, y, 5, 1, cor);
        GachaScene.rect(canvas, x + 1, y + 1, 1, 3, cor);
        GachaScene.rect(canvas, x + 7, y + 1, 1, 3, cor);
        GachaScene.rect(canvas, x, y + 4, 9, 6, cor);
        GachaScene.rect(canvas, x + 4, y + 6, 1, 2, MarketPortalScene.alpha(0xFF0A111C, 0.9));
    }

    /** Prioridade ao campo expl&iacute;cito; sen&atilde;o, o que vem depois de ':' no id. */
    static String idIcone(String icone, String explicito) {
        // The first argument is the id and the second the explicit icon. A non-blank explicit
        // value wins; otherwise the text after the first ':' is used, so "ns:wings" gives "wings"
        // and an id without ':' is returned whole.
        if (explicito != null && !explicito.isBlank()) {
            return explicito;
        }
        return icone.substring(icone.indexOf(':') + 1);
    }

    /** &Iacute;cones de espa&ccedil;o com ret&acirc;ngulos e tri&acirc;ngulos. */
    static void iconeEspaco(GachaScene.Canvas c, String id, double x, double y, double s, int cor) {
        // Shapes are laid out on a 12-unit grid scaled by s/12. Any namespace before ':' is
        // stripped, and a null id or unknown name gets the default box shape.
        double u = s / 12.0;
        switch (id == null ? "" : id.substring(id.indexOf(':') + 1)) {
            case "hat", "head" -> {
                GachaScene.rect(c, x + 1 * u, y + 8 * u, 10 * u, 3 * u, cor);
                c.triangle(x + 1 * u, y + 8 * u, cor, x + 2 * u, y + 2 * u, cor, x + 4.5 * u, y + 8 * u, cor);
                c.triangle(x + 4 * u, y + 8 * u, cor, x + 6 * u, y, cor, x + 8 * u, y + 8 * u, cor);
                c.triangle(x + 7.5 * u, y + 8 * u, cor, x + 10 * u, y + 2 * u, cor, x + 11 * u, y + 8 * u, cor);
            }
            case "accessory" -> {
                c.triangle(x + 6 * u, y, cor, x + 12 * u, y + 6 * u, cor, x + 6 * u, y + 12 * u, cor);
                c.triangle(x + 6 * u, y, cor, x + 6 * u, y + 12 * u, cor, x, y + 6 * u, cor);
                GachaScene.rect(c, x + 5 * u, y + 4 * u, 2 * u, 2 * u, MarketPortalScene.alpha(0xFFFFFFFF, 0.35));
            }
            case "aura" -> {
                c.triangle(x + 6 * u, y, cor, x + 10 * u, y + 8 * u, cor, x + 2 * u, y + 8 * u, cor);
                c.triangle(x + 2 * u, y + 8 * u, cor, x + 10 * u, y + 8 * u, cor, x + 6 * u, y + 12 * u, cor);
            }
            case "wings" -> {
                c.triangle(x + 6 * u, y + 8 * u, cor, x, y + 1 * u, cor, x + 1 * u, y + 9 * u, cor);
                c.triangle(x + 6 * u, y + 8 * u, cor, x + 12 * u, y + 1 * u, cor, x + 11 * u, y + 9 * u, cor);
                GachaScene.rect(c, x + 5.5 * u, y + 5 * u, 1 * u, 6 * u, cor);
            }
            case "trail" -> {
                GachaScene.rect(c, x + 7 * u, y + 2 * u, 4 * u, 4 * u, cor);
                GachaScene.rect(c, x + 2 * u, y + 4 * u, 5 * u, 1 * u, MarketPortalScene.alpha(cor, 0.8));
                GachaScene.rect(c, x, y + 7 * u, 8 * u, 1 * u, MarketPortalScene.alpha(cor, 0.6));
                GachaScene.rect(c, x + 3 * u, y + 10 * u, 6 * u, 1 * u, MarketPortalScene.alpha(cor, 0.45));
            }
            case "companion" -> {
                GachaScene.rect(c, x + 3 * u, y + 6 * u, 6 * u, 5 * u, cor);
                GachaScene.rect(c, x + 1 * u, y + 3 * u, 2 * u, 2 * u, cor);
                GachaScene.rect(c, x + 5 * u, y + 1 * u, 2 * u, 2 * u, cor);
                GachaScene.rect(c, x + 9 * u, y + 3 * u, 2 * u, 2 * u, cor);
            }
            // The whole-collection icon is four small squares, each at least 3 px.
            case "*" -> {
                for (int i = 0; i < 2; i++) {
                    for (int k = 0; k < 2; k++) {
                        ChampionsPortalStyle.plate(c, (int) (x + i * 6.5 * u), (int) (y + k * 6.5 * u),
                                (int) Math.max(3, 5 * u), (int) Math.max(3, 5 * u), 1, cor);
                    }
                }
            }
            default -> {
                GachaScene.rect(c, x + 2 * u, y + 1 * u, 8 * u, 2 * u, cor);
                GachaScene.rect(c, x + 1 * u, y + 3 * u, 10 * u, 8 * u, MarketPortalScene.alpha(cor, 0.85));
                GachaScene.rect(c, x + 5.5 * u, y + 3 * u, 1 * u, 8 * u, MarketPortalScene.alpha(0xFF0A111C, 0.7));
            }
        }
    }

    static void iconeAba(GachaScene.Canvas canvas, GuardaRoupaEstado.Aba aba, double x, double y, int cor) {
        // One small icon per tab, about 12 px; Collection reuses the four-square "*" slot icon.
        switch (aba) {
            case COLECAO -> iconeEspaco(canvas, "*", x, y, 12, cor);
            case CONJUNTOS -> {
                NucleoFx.crystal(canvas, x + 3, y + 6, 3, cor);
                NucleoFx.crystal(canvas, x + 9, y + 6, 3, cor);
                NucleoFx.crystal(canvas, x + 6, y + 2, 2, cor);
            }
            case PACOTES -> {
                GachaScene.rect(canvas, x, y + 1, 12, 3, cor);
                GachaScene.rect(canvas, x + 1, y + 5, 10, 7, MarketPortalScene.alpha(cor, 0.85));
                GachaScene.rect(canvas, x + 5, y + 1, 2, 11, MarketPortalScene.alpha(0xFF0A111C, 0.75));
                GachaScene.line(canvas, x + 6, y + 1, x + 3, y - 1.5, 1, cor);
                GachaScene.line(canvas, x + 6, y + 1, x + 9, y - 1.5, 1, cor);
            }
            case SALVOS -> {
                GachaScene.rect(canvas, x + 1, y, 10, 12, MarketPortalScene.alpha(cor, 0.9));
                GachaScene.rect(canvas, x + 3, y + 2, 6, 3, MarketPortalScene.alpha(0xFF0A111C, 0.8));
                GachaScene.rect(canvas, x + 3, y + 7, 6, 1, MarketPortalScene.alpha(0xFF0A111C, 0.8));
            }
            case VISUAL -> {
                GachaScene.rect(canvas, x + 4, y, 4, 4, cor);
                GachaScene.rect(canvas, x + 2, y + 5, 8, 5, cor);
                GachaScene.rect(canvas, x + 3, y + 10, 2, 2, cor);
                GachaScene.rect(canvas, x + 7, y + 10, 2, 2, cor);
            }
            default -> {
            }
        }
    }
}
