package com.melvora.core.client.ui;
import com.melvora.core.cosmetics.api.Cosmetics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Vitrine de cosméticos renderizada em Canvas: paleta, métricas de layout
 * e as caixas de acerto de cada controle.
 */
final class GuardaRoupaScene {

    private GuardaRoupaScene() {
    }

    // Paleta.
    static final int ACENTO = -1531179;
    static final int ACENTO_HI = -469266;
    static final int LUM = -8522778;
    static final int LUM_HI = -2686982;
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

    static int cor(int raridade) {
        // Out-of-range rarities clamp to the nearest of the 7 entries instead of indexing outside
        // the array.
        return RARIDADE[Math.max(0, Math.min(6, raridade))];
    }

    static int corTexto(int raridade) {
        return MarketPortalScene.tierText(raridade);
    }

    static String t(GuardaRoupaEstado e, String chave, Object... args) {
        return e.textos().t("championscore.cosmetics.vitrine." + chave, args);
    }

    static double ease(double t) {
        return PortalScene.ease(t);
    }

    /** Medida opcional. Sem ela a largura do texto é estimada. */
    static GachaScene.Canvas MEDIDA;

    static double larguraTexto(String texto, double escala) {
        // The estimate is 0.62 × scale per character. "Novos 3" at scale 10 comes to about 43 px.
        return MEDIDA == null ? texto.length() * escala * 0.62 : MEDIDA.textWidth(texto, escala);
    }

    // ---- métricas: o render posiciona e o clique acerta por estas contas

    static final int TOP = 87;
    static final int H = 372;
    /**
     * 87 + 372 = 459.
     */
    static final int BASE = TOP + H;

    static final int TRILHO_X = 33;
    static final int TRILHO_W = 150;
    static final int GRADE_X = 192;
    static final int GRADE_W = 396;
    static final int PALCO_X = 597;
    static final int PALCO_W = 330;

    static final int NAV_Y = 486;
    static final int NAV_H = 30;

    // ---- coleção em cartões fixos, numa faixa rolável

    static final int COLUNAS = 3;
    static final int CARTAO_W = 122;
    static final int CARTAO_H = 90;
    static final int VAO = 6;
    /** Faixa rolável. */
    static final int VISTA_X = 201;
    static final int VISTA_Y = 147;
    /**
     * 3 × 122 + 12 = 378. This is the same width the filter chip is capped at.
     */
    static final int VISTA_W = COLUNAS * CARTAO_W + 2 * VAO;
    static final int VISTA_H = 286;

    /** Janela do palco do modelo. */
    static final int PREVIA_X = 605;
    static final int PREVIA_Y = 95;
    static final int PREVIA_W = 314;
    static final int PREVIA_H = 320;
    /** Chão do palco. */
    static final int PISO_Y = 351;
    /** Fim da animação do momento. */
    static final double MOMENTO_FIM = 3.0;

    static final String[] CORES = {
            null, "#EBC568", "#94CFE2", "#658FFF", "#B793EB", "#EF7183", "#8ED7AF", "#F1EFE5"
    };

    /** Cartões da aba Conjuntos, em 2 colunas. */
    static final int CONJ_W = 186;
    static final int CONJ_H = 88;

    static final int SALVO_H = 64;
    static final int PAC_H = 140;
    static final int BTN_LINHA = 64;

    static int[] cartao(int i, double rolagem) {
        int col = i % COLUNAS;
        int linha = i / COLUNAS;
        // With index 4, the card lands in column 1, row 1: x = 201 + 128 = 329, y = 147 + 96 -
        // scroll.
        return new int[]{VISTA_X + col * (CARTAO_W + VAO),
                (int) Math.round(VISTA_Y + linha * (CARTAO_H + VAO) - rolagem), CARTAO_W, CARTAO_H};
    }

    /** Intervalo [primeiro, fim) dos cartões que aparecem na vista rolável. */
    static int[] visiveis(int total, double rolagem, int colunas, int alturaCartao) {
        int passo = alturaCartao + VAO;
        int primeira = Math.max(0, (int) Math.floor(rolagem / passo)) * colunas;
        // The 0.5 px keeps a row whose top sits exactly on the bottom edge out of the range. With
        // card rows (step 96), a scroll of 100 gives rows 1 to 4, so indices [3, 15) before
        // clamping to total.
        int ultima = Math.min(total, (int) Math.ceil((rolagem + VISTA_H - 0.5) / passo) * colunas);
        // The start is clamped to total and the end is never below the start, so a short list
        // yields an empty range rather than a reversed one.
        return new int[]{Math.min(primeira, total), Math.max(Math.min(primeira, total), ultima)};
    }

    /** Altura total do conteúdo de uma grade. */
    static double conteudo(int itens, int colunas, int alturaCartao, int vao) {
        // This is ceiling division with no gap after the last row. 7 items in 3 columns give 3 ×
        // 96 - 6 = 282, and 0 items give 0 rather than -vao.
        int linhas = (itens + colunas - 1) / colunas;
        return linhas == 0 ? 0 : linhas * (alturaCartao + vao) - vao;
    }

    static double maxRolagem(GuardaRoupaEstado e) {
        return switch (e.aba) {
            // 282 px of content is below the 286 px view, so it does not scroll at all.
            case COLECAO -> Math.max(0, conteudo(e.lista().size(), COLUNAS, CARTAO_H, VAO) - VISTA_H);
            case CONJUNTOS -> Math.max(0, conteudo(e.conjuntos().size(), 2, CONJ_H, VAO) - VISTA_H);
            case PACOTES -> Math.max(0, conteudo(e.pacotes().size(), 2, PAC_H, VAO) - VISTA_H);
            // The other tabs never scroll.
            default -> 0;
        };
    }

    static int[] conjuntoCaixa(int i, double rolagem) {
        int col = i % 2;
        int linha = i / 2;
        return new int[]{VISTA_X + col * (CONJ_W + VAO),
                (int) Math.round(VISTA_Y + linha * (CONJ_H + VAO) - rolagem), CONJ_W, CONJ_H};
    }

    static int[] pacoteCaixa(int i, double rolagem) {
        int col = i % 2;
        int linha = i / 2;
        return new int[]{VISTA_X + col * (CONJ_W + VAO),
                (int) Math.round(VISTA_Y + linha * (PAC_H + VAO) - rolagem), CONJ_W, PAC_H};
    }

    static int[] salvoCaixa(int i) {
        int col = i % 2;
        int linha = i / 2;
        // Presets start 30 px above the scroll view and ignore the scroll offset.
        return new int[]{VISTA_X + col * (CONJ_W + VAO), VISTA_Y - 30 + linha * (SALVO_H + VAO), CONJ_W, SALVO_H};
    }

    /** Lista da aba Visual: uma linha por espaço; com mais de sete espaços
     * as linhas encolhem. */
    static int[] linhaVisual(int i, int total) {
        // With a 4 px gap, rows step 38 px, or 34 px once there are more than seven slots.
        int altura = total > 7 ? 30 : 34;
        return new int[]{VISTA_X, VISTA_Y - 30 + i * (altura + 4), VISTA_W, altura};
    }

    /** Abas do trilho: topo e altura de cada uma. As que não cabem ficam de fora. */
    static int[][] abasTrilho(int total) {
        total = Math.max(1, total);
        int topo = TOP + 24;
        int gap = 4;
        int espaco = 363 - topo - 6;
        // The tab count includes the leading "*" tab. With 5 tabs: 250 / 5 - 4 = 46, capped to 32.
        // With 12 tabs, 16 is under 22, so the tight layout below is used.
        int altura = (espaco + gap) / total - gap;

        int h;
        if (altura >= 22) {
            h = Math.min(32, altura);
        } else {
            // Aperta o vão e usa a altura toda do trilho
            gap = 3;
            espaco = 451 - topo;
            // Over 340 px with a 3 px gap, 12 tabs get 22 px each. 25 tabs fall to the 16 px
            // floor, and only 18 of them fit.
            h = Math.max(16, Math.min(22, (espaco + gap) / total - gap));
        }
        // Tabs past this count get no box, so the hit loop over the returned array never reaches
        // them.
        int visiveis = Math.min(total, (espaco + gap) / (h + gap));

        int[][] caixas = new int[visiveis][];
        for (int i = 0; i < visiveis; i++) {
            caixas[i] = new int[]{topo + i * (h + gap), h};
        }
        return caixas;
    }

    /** Se as abas do trilho ainda têm altura para o bloco da coleção. */
    static boolean blocoColecao(int espacos) {
        // This repeats the first-branch test of abasTrilho over the same 246 px of rail. It is
        // true exactly when the tabs keep their roomy layout.
        int largura = (246 + 4) / Math.max(1, espacos) - 4;
        return largura >= 22;
    }

    /** Caixa do palco do modelo. */
    static int[] palcoBoneco() {
        return new int[]{PREVIA_X, PREVIA_Y, PREVIA_W, PREVIA_H};
    }

    /** Moldura do retrato. */
    static int[] retrato(GuardaRoupaEstado e) {
        return new int[]{762, 352, 286, 248};
    }

    /** Escala da figura no palco: asas abertas e chapéu pedem mais espaço. */
    static double figura(GuardaRoupaEstado e) {
        Map<String, Cosmetics.Selection> eq = e.previa().equipment();
        boolean chapeu = eq.containsKey("champions:head")
                && eq.get("champions:head").visible();
        boolean asa = eq.containsKey("champions:wings")
                && eq.get("champions:wings").visible()
                && !"rest".equals(e.modoAsas);
        double alt = 1.95 + (chapeu ? 0.35 : 0);
        // Open wings fix the scale at 0.62 whatever the hat. Otherwise a bare head gives 1.95 /
        // 2.25 ≈ 0.87 and a hat 2.30 / 2.25 ≈ 1.02.
        return asa ? 0.62 : alt / 2.25;
    }

    /** Caixas de acerto da cena no estado atual. */
    static List<PortalScene.Hit> controles(GuardaRoupaEstado e) {
        List<PortalScene.Hit> hits = new ArrayList<>();
        // The early returns set precedence: no snapshot, then the moment, then a modal. While any
        // of these holds, nothing else gets a hit box, so the controls underneath cannot be
        // clicked.
        if (e.snapshot() == null) {
            hits.add(new PortalScene.Hit("fechar", "×", 914, 22, 28, 26, true));
            return hits;
        }
        if (e.momento() && e.momentoDePacote()) {
            int y = 362;
            // Two 168 px buttons sit 6 px either side of centre 480, at x 306 and 486.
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
                // A lone button is centred: 480 - 84 = 396.
                hits.add(new PortalScene.Hit("momento-continuar", "", 480 - 168 / 2, y, 168, 30, true));
            }
            return hits;
        }
        // Modais
        if (e.modal == GuardaRoupaEstado.Modal.COMPRA || e.modal == GuardaRoupaEstado.Modal.PACOTE) {
            int w = 510, h = 321;
            int x = 480 - w / 2, y = 111;
            // In the 510 px modal at x 225, each button is 240 wide. Cancel starts at 235 and
            // confirm at 485, leaving 10 px margins and a 10 px gap.
            int bw = (w - 30) / 2;
            hits.add(new PortalScene.Hit("modal-cancelar", "", x + 10, y + h - 42, bw, 30, true));
            hits.add(new PortalScene.Hit("modal-confirmar", "", x + 20 + bw, y + h - 42, bw, 30, compraPossivel(e)));
            return hits;
        }
        if (e.modal == GuardaRoupaEstado.Modal.NOME) {
            int w = 360, h = 150, x = 480 - w / 2, y = 190;
            hits.add(new PortalScene.Hit("nome", "", x + 14, y + 50, w - 28, 26, true));
            hits.add(new PortalScene.Hit("modal-cancelar", "", x + 14, y + h - 40, (w - 34) / 2, 28, true));
            hits.add(new PortalScene.Hit("modal-confirmar", "", x + 20 + (w - 34) / 2, y + h - 40, (w - 34) / 2, 28,
                    !e.nomeVisual.isBlank()));
            return hits;
        }

        // Cabeçalho
        hits.add(new PortalScene.Hit("fechar", "×", 914, 22, 28, 26, true));
        if (e.novosTotal() > 0) {
            int[] b = pilulaNovos(e);
            hits.add(new PortalScene.Hit("novos", "", b[0], b[1], b[2], b[3], true));
        }

        // Trilho de categorias. Só as abas que cabem ganham caixa.
        List<GuardaRoupaEstado.Espaco> esps = e.espacos();
        int[][] trilho = abasTrilho(esps.size() + 1);
        for (int i = 0; i < trilho.length; i++) {
            String alvo = i == 0 ? "*" : esps.get(i - 1).id();
            hits.add(new PortalScene.Hit("cat:" + alvo, "", 40, trilho[i][0], 136, trilho[i][1], true));
        }

        // Região central por aba
        switch (e.aba) {
            case COLECAO -> {
                hits.add(new PortalScene.Hit("busca", "", 201, 96, 268, 22, true));
                hits.add(new PortalScene.Hit("ordem", "", 475, 96, 104, 22, true));
                for (int[] chip : chips(e)) {
                    // Index 99 marks the single set or pack filter chip. Any other value is an
                    // ordinal into Filtro.values().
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
                    int fundo = Math.min(c[1] + c[3], VISTA_Y + VISTA_H);
                    // A card is clipped to the view and gets a hit box only if more than 4 px of
                    // it stays visible.
                    if (fundo - topo > 4) {
                        hits.add(new PortalScene.Hit("item:" + lista.get(i).id(), "", c[0], topo, c[2], fundo - topo,
                                true));
                    }
                }
                if (maxRolagem(e) > 0) {
                    // Barra de rolagem
                    hits.add(new PortalScene.Hit("rolar", "", 580, VISTA_Y, 7, VISTA_H, true));
                }
            }
            case CONJUNTOS -> {
                List<GuardaRoupaEstado.Conjunto> lista = e.conjuntos();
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
                if (sel != null) {
                    for (int i = 0; i < sel.pecas().size(); i++) {
                        int[] c = tiraCelula(i, sel.pecas().size());
                        hits.add(new PortalScene.Hit("pac-peca:" + i, "", c[0], c[1], c[2], c[3], true));
                    }
                }
            }
            case SALVOS -> {
                List<GuardaRoupaEstado.Salvo> salvos = e.salvos();
                // At most 8 presets get boxes. Each select box stops 28 px short of the right
                // edge, leaving room for the 20 px delete box.
                for (int i = 0; i < Math.min(8, salvos.size()); i++) {
                    int[] c = salvoCaixa(i);
                    hits.add(new PortalScene.Hit("visual:" + salvos.get(i).preset().id(), "", c[0], c[1], c[2] - 28,
                            c[3], true));
                    hits.add(new PortalScene.Hit("visual-apagar:" + salvos.get(i).preset().id(), "", c[0] + c[2] - 26,
                            c[1] + 6, 20, 20, !pendente(e)));
                }
                // The "new" slot takes the next free position and exists only while fewer than 8
                // are saved.
                if (salvos.size() < 8) {
                    int[] c = salvoCaixa(salvos.size());
                    hits.add(new PortalScene.Hit("visual-novo", "", c[0], c[1], c[2], c[3],
                            !pendente(e) && !e.aplicado().equipment().isEmpty()));
                }
            }
            case VISUAL -> {
                List<GuardaRoupaEstado.Espaco> esp = e.espacos();
                for (int i = 0; i < esp.size(); i++) {
                    int[] l = linhaVisual(i, esp.size());
                    Cosmetics.Selection sel = e.aplicado().equipment().get(esp.get(i).id());
                    // This centres the 20 px buttons vertically in the row.
                    int by = l[1] + (l[3] - 20) / 2;
                    // An empty slot offers only the pick button. A filled one offers hide and
                    // remove, and both are disabled while a change is pending.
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
                hits.add(new PortalScene.Hit("remover-tudo", "", VISTA_X, 423, 186, 27,
                        !pendente(e) && !e.aplicado().equipment().isEmpty()));
            }
            default -> {
            }
        }

        // Palco do modelo
        for (boolean d : new boolean[]{false, true}) {
            int[] g = giro(d);
            hits.add(new PortalScene.Hit(d ? "giro:+" : "giro:-", "", g[0], g[1], g[2], g[3], true));
        }
        if (temAsas(e)) {
            hits.add(new PortalScene.Hit("asas", "", 609, 99, 118, 18, true));
        }
        Acao acao = acao(e);
        if (acao != null) {
            hits.add(new PortalScene.Hit("acao", "", PALCO_X + 12, 423, PALCO_W - 24, 27, acao.habilitada()));
        }
        for (int[] s : secundarios(e)) {
            // s[4] indexes SECUNDARIOS. Only "cor" (index 3) carries the s[5] suffix, and s[6] ==
            // 1 enables the box.
            hits.add(new PortalScene.Hit(SECUNDARIOS[s[4]] + (s[4] == 3 ? ":" + s[5] : ""), "", s[0], s[1], s[2], s[3],
                    s[6] == 1));
        }
        // Barra de abas
        int nAbas = GuardaRoupaEstado.Aba.values().length;
        int gabas = 6;
        // The bar spans 894 px from x 33 and ends at 927, the right edge of the stage. With 5 tabs
        // each is (894 - 24) / 5 = 174 px wide.
        int largura = (894 - (nAbas - 1) * gabas) / nAbas;
        int x = 33;
        for (GuardaRoupaEstado.Aba aba : GuardaRoupaEstado.Aba.values()) {
            hits.add(new PortalScene.Hit("aba:" + aba.name(), "", x, NAV_Y, largura, NAV_H, true));
            x += largura + gabas;
        }
        return hits;
    }

    static boolean pendente(GuardaRoupaEstado e) {
        return !e.pendente.isEmpty();
    }

    static boolean temAsas(GuardaRoupaEstado e) {
        Cosmetics.Selection s = e.previa().equipment().get("champions:wings");
        return s != null && s.visible();
    }

    // Chips de filtro, lidos pelo teste de acerto e pela pintura
    static List<int[]> chips(GuardaRoupaEstado e) {
        List<int[]> chips = new ArrayList<>();
        int x = VISTA_X, y = VISTA_Y - 24;
        if (e.filtroConjunto.isEmpty() && e.filtroPacote.isEmpty()) {
            for (GuardaRoupaEstado.Filtro f : GuardaRoupaEstado.Filtro.values()) {
                String rot = rotuloChip(e, f);
                // The favourites chip shows only a count, so it gets 8 px more padding.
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
        // The pack filter wins over the set filter. An unknown id is shown as the raw id.
        if (!e.filtroPacote.isEmpty()) {
            GuardaRoupaEstado.Pacote p = e.pacote(e.filtroPacote);
            return t(e, "chip.pacote", p == null ? e.filtroPacote : p.nome());
        }
        GuardaRoupaEstado.Conjunto c = e.conjunto(e.filtroConjunto);
        return t(e, "chip.conjunto", c == null ? e.filtroConjunto : c.nome());
    }

    /** Favoritos mostra só a contagem, sem rótulo. */
    static String rotuloChip(GuardaRoupaEstado e, GuardaRoupaEstado.Filtro f) {
        String base = f == GuardaRoupaEstado.Filtro.FAVORITOS ? ""
                : t(e, "filtro." + f.name().toLowerCase(Locale.ROOT)) + " ";
        return base + e.contagem(f);
    }

    static int[] pilulaNovos(GuardaRoupaEstado e) {
        String rot = t(e, "cabecalho.novos", e.novosTotal());
        int w = (int) larguraTexto(rot, 10) + 30;
        // Ancorada à esquerda do saldo
        int x = 900 - larguraSaldo(e) - 6;
        return new int[] {x - w, 50, w, 24};
    }

    /** 0 quando não há saldo. */
    static int larguraSaldo(GuardaRoupaEstado e) {
        if (e.saldo().isEmpty()) return 0;
        return (int) larguraTexto(numero(e, e.saldo()), 11)
                + 22 + 12;
    }

    /** Saldo formatado pelo locale; texto não numérico passa como veio. */
    static String numero(GuardaRoupaEstado e, String bruto) {
        try {
            // Values too large for a long also throw, and are returned unformatted.
            return e.textos().numero(Long.parseLong(bruto));
        } catch (NumberFormatException semNumero) {
            return bruto;
        }
    }

    static final String[] SECUNDARIOS = {"ocultar", "favorito", "ver-conjunto", "cor"};
    enum TipoAcao {EQUIPAR, REMOVER, COMPRAR, ORIGEM, BLOQUEADO, AGUARDE, MEU_VISUAL, SALVAR, CONJUNTO_EQUIPAR, CONJUNTO_VER, USAR_VISUAL, INDISPONIVEL, PACOTE_COMPRAR, PACOTE_VER, SEM_SALDO}
    record Acao(TipoAcao tipo, String rotulo, int cor, boolean habilitada) {}
}
