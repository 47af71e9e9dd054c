package com.melvora.core.client.ui;
import com.melvora.core.cosmetics.api.Cosmetics;

import java.util.ArrayList;
import java.util.List;

/**
 * Componentes visuais das abas do guarda-roupa: vitrine, meu visual e conjuntos.
 */
final class GuardaRoupaScene {

    /** Barra de rolagem lateral, exibida só quando o conteúdo excede a área visível. */
    static void barraRolagem(final GachaScene.Canvas canvas, final GuardaRoupaEstado estado, final double conteudo) {
        // 286 is the height of the visible list area starting at y 147, so no bar is drawn while
        // everything fits.
        if (conteudo <= 286.0) {
            return;
        }
        final int x = 582;
        GachaScene.rect(canvas, x, 147.0, 2.0, 286.0, 0x30FFFFFF);
        // Fraction of the content that is visible; 572 of content gives 0.5 and a 143-pixel thumb.
        final double tamanho = 286.0 / conteudo;
        final double curso = conteudo - 286.0;
        // The thumb never gets shorter than 18 pixels, so very long lists keep it grabbable.
        final double altura = Math.max(18.0, 286.0 * tamanho);
        // The thumb moves from 147 down to 147 + 286 - altura as rolagem goes from 0 to curso.
        // With 572 of content and rolagem 143, y is 147 + 143 * 0.5 = 218.5. curso is always
        // positive here because of the early return; the guard only prevents a division by zero.
        final double y = 147.0 + (286.0 - altura) * (curso <= 0.0 ? 0.0 : estado.rolagem / curso);
        final double realce = Math.max(estado.realce("rolar"), 0.0);
        // Above 0.1 of highlight the thumb widens from 2 to 4 and shifts left by 1 so it stays
        // centred on the track.
        GachaScene.rect(canvas, x - (realce > 0.1 ? 1 : 0), y, realce > 0.1 ? 4.0 : 2.0, altura,
                MarketPortalScene.alpha(0xFFE8A2D5, 0.55 + 0.4 * realce));
    }

    /** Frente do cartão de uma peça: moldura, nome, legenda, selos e realces. */
    static void cartaoFrente(final GachaScene.Canvas canvas, final GuardaRoupaEstado estado, final GuardaRoupaEstado.Peca peca,
            final int[] caixa, final double verso) {
        // A card that is almost unrevealed is skipped before pushTransform, so the push and pop
        // stay balanced.
        if (verso <= 0.01) {
            return;
        }
        final double realce = estado.realce("item:" + peca.id());
        final double inspecao = escalaCartao(estado, peca.id());
        final boolean selecionado = peca.id().equals(estado.selecionado);
        final GachaScene.Canvas origem = verso < 1.0 ? new OpacityCanvas(canvas, verso) : canvas;
        // The origin moves to the card centre so the inspection scale pivots on the middle. The
        // card starts 8 pixels low and rises as verso reaches 1, and it lifts 1.5 pixels per unit
        // of highlight.
        origem.pushTransform(caixa[0] + caixa[2] / 2.0, caixa[1] + caixa[3] / 2.0 + ((1.0 - verso) * 8.0 - realce * 1.5), 0.0,
                inspecao);
        // From here on, coordinates are relative to the card centre.
        final int x = -caixa[2] / 2;
        final int y = -caixa[3] / 2;
        final int w = caixa[2];
        final int h = caixa[3];
        final int raridade = cor(peca.raridade());
        // Both blocked and unavailable pieces count as locked: dimmer frame, grey name, and no
        // info or external seal.
        final boolean trancado = peca.situacao() == GuardaRoupaEstado.Situacao.BLOQUEADO
                || peca.situacao() == GuardaRoupaEstado.Situacao.INDISPONIVEL;

        anel(origem, x, y, w, h, 5, MarketPortalScene.alpha(raridade, trancado ? 0.16 : 0.30 + 0.25 * realce));
        GachaScene.rect(origem, x + 6, y, 18.0, 1.0, MarketPortalScene.alpha(raridade, trancado ? 0.45 : 0.95));
        GachaScene.rect(origem, x, y + 6, 1.0, 14.0, MarketPortalScene.alpha(raridade, trancado ? 0.45 : 0.95));
        GachaScene.rect(origem, x + w - 24, y + h - 1, 18.0, 1.0, MarketPortalScene.alpha(raridade, trancado ? 0.35 : 0.80));
        GachaScene.rect(origem, x + w - 1, y + h - 20, 1.0, 14.0, MarketPortalScene.alpha(raridade, trancado ? 0.35 : 0.80));

        // -1 means the piece is not fading out of the new state.
        final double t0 = estado.novoSumindo.getOrDefault(peca.id(), -1.0D);
        // A new piece is at full strength until it starts fading, then drops linearly over 0.60. A
        // t0 of 0.30 gives 0.5.
        final double novo = !peca.nova()
                ? 0.0
                : t0 < 0.0 ? 1.0 : Math.max(0.0, 1.0 - t0 / 0.60);
        if (novo > 0.0 && !estado.reduzido) {
            // The id hash adds one of 8 phase offsets, so new cards do not shine in sync. Each
            // cycle is 1.6 long, and the shine only crosses during the first 1.0 of it.
            final double passe = ((estado.tempo * 0.42 + (peca.id().hashCode() & 7) * 0.11) % 1.6);
            if (passe < 1.0) {
                final double axMin = x + 4 + (w - 8) * passe;
                origem.triangle(axMin - 8.0, y + 4, MarketPortalScene.alpha(0xFFFFE7A6, 0.0),
                        axMin + 4.0, y + 4, MarketPortalScene.alpha(0xFFFFE7A6, 0.22 * novo),
                        axMin - 12.0, y + 56, MarketPortalScene.alpha(0xFFFFE7A6, 0.0));
            }
        }

        final int nomeY = y + 61;
        origem.text(peca.nome(), x + 6, nomeY, 10.0, selecionado || realce > 0.2 ? corTexto(peca.raridade())
                : trancado ? 0xFF8C9DAC : 0xFFE4EDF3, false, w - 12);
        legenda(origem, estado, peca, x + 6, nomeY + 13, w - 12);

        // Seal precedence: equipped, hidden, new, the info seal, then the external badge. The last
        // two appear only on unlocked pieces.
        String selo = "";
        int corSelo = 0;
        if (peca.situacao() == GuardaRoupaEstado.Situacao.EQUIPADO) {
            selo = t(estado, "selo.equipado");
            corSelo = 0xFF8EDB8C;
        } else if (peca.situacao() == GuardaRoupaEstado.Situacao.OCULTO) {
            selo = t(estado, "selo.oculto");
            corSelo = 0xFF8C9DAC;
        } else if (novo > 0.0) {
            selo = t(estado, "selo.novo");
            corSelo = 0xFFEBC568;
        } else if (!peca.info().selo().isEmpty() && !trancado) {
            selo = t(estado, "selo." + peca.info().selo());
            // Any seal name other than passe or chefe gets the orange default colour.
            corSelo = switch (peca.info().selo()) {
                case "passe" -> 0xFF8FD3FF;
                case "chefe" -> 0xFFFF9A8C;
                default -> 0xFFFF9A4A;
            };
        } else if (!trancado) {
            final GuardaRoupaEstado.Selo b = badge(estado, peca);
            if (b != null) {
                selo = b.label();
                corSelo = b.color();
            }
        }
        if (!selo.isEmpty()) {
            // The seal fades only while the new state is fading out; otherwise it is fully opaque.
            seloCartao(origem, estado, x + 3, y + 3, selo, corSelo, peca.situacao() == GuardaRoupaEstado.Situacao.EQUIPADO,
                    novo > 0.0 && t0 >= 0.0 ? novo : 1.0, w - 18);
        }

        if (peca.favorita()) {
            estrela(origem, x + w - 9, y + 9, 4.5, 0xFFFFE7A6);
        }
        // Only blocked pieces get the padlock; unavailable ones show their state in the caption
        // instead.
        if (trancado && peca.situacao() == GuardaRoupaEstado.Situacao.BLOQUEADO) {
            cadeado(origem, x + w - 13, y + 40, MarketPortalScene.alpha(0xFF8C9DAC, 0.90));
        }
        if (peca.id().equals(estado.pendente)) {
            ChampionsPortalStyle.loading(origem, x + 6, y + h - 4, w - 12, estado.tempo, 0xFFE8A2D5, estado.reduzido);
        }
        if (selecionado) {
            ChampionsPortalStyle.selection(origem, x, y, w, h, 1.0, 0xFFE8A2D5);
        } else if (realce > 0.0) {
            ChampionsPortalStyle.selection(origem, x, y, w, h, realce, MarketPortalScene.alpha(0xFFE8A2D5, 0.85));
        }
        // The flash ring grows 3 pixels on each side and fades to zero over 0.60.
        if (!estado.reduzido && peca.id().equals(estado.flashItem) && estado.idadeFlash < 0.60) {
            final double p = estado.idadeFlash / 0.60;
            anel(origem, x - 3.0 * p, y - 3.0 * p, w + 6.0 * p, h + 6.0 * p, 6, MarketPortalScene.alpha(raridade, 0.90 * (1.0 - p)));
        }
        origem.popTransform();
    }

    /** Linha abaixo do nome: preço, origem, indisponibilidade ou raridade conforme a situação. */
    static void legenda(final GachaScene.Canvas canvas, final GuardaRoupaEstado estado, final GuardaRoupaEstado.Peca peca,
            final int x, final int y, final int largura) {
        switch (peca.situacao()) {
            case A_VENDA -> {
                canvas.icon("championscore:textures/legacy/necrotempus/textures/iconlumen.png", x - 1, y - 1, 10.0);
                canvas.text(estado.textos().numero(peca.preco()), x + 11, y, 10.0, 0xFFD6FFFA, false, largura - 11);
            }
            case BLOQUEADO -> canvas.text(origemCurta(estado, peca), x, y, 10.0,
                    MarketPortalScene.alpha(0xFF8C9DAC, 0.95), false, largura);
            case INDISPONIVEL -> canvas.text(t(estado, "situacao.indisponivel"), x, y, 10.0,
                    MarketPortalScene.alpha(0xFFEB9B7D, 0.85), false, largura);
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
        final String origem = peca.info().origem();
        // Keys that are already qualified are translated as given, with the raw args.
        if (origem.startsWith("championscore.")) {
            return estado.textos().t(origem, peca.info().args().toArray());
        }
        // The short key is tried first, then the full key, then the raw origin value.
        String chave = "championscore.cosmetics.vitrine.origem." + (curta ? "curta." : "") + origem;
        if (!estado.textos().tem(chave)) {
            chave = "championscore.cosmetics.vitrine.origem." + origem;
        }
        if (!estado.textos().tem(chave)) {
            return origem;
        }
        final List<String> partes = new ArrayList<>();
        // Each arg is translated as a trail name when such a key exists, otherwise it is passed
        // raw.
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
        final GachaScene.Canvas origem = seloVisibilidade < 1.0 ? new OpacityCanvas(canvas, seloVisibilidade) : canvas;
        final int escala = tam(estado, 9);
        final int altura = escala + 4;
        final int deslocamento = selo ? 9 : 0;
        // Width is the text plus 9 of padding, plus 9 more for the check mark, capped at largura.
        final int w = (int) Math.min(largura, canvas.textWidth(texto, escala) + 9.0 + deslocamento);
        ChampionsPortalStyle.plate(origem, x, y, w, altura, 3, MarketPortalScene.alpha(UiTheme.mix(0xFF0A111C, corBase, 0.22f), 0.96));
        GachaScene.rect(origem, x, y + 3, 1.0, altura - 6, corBase);
        if (selo) {
            MarketPortalScene.check(origem, x + 4, y + (altura - 8) / 2.0, corBase);
        }
        origem.text(texto, x + 5 + deslocamento, y + 2, escala, UiTheme.mix(corBase, 0xFFFFFFFF, 0.30f), false,
                w - 6 - deslocamento);
    }

    /** Tamanho mínimo de fonte 10 em escalas pequenas. */
    static int tam(final GuardaRoupaEstado estado, final int calibrado) {
        // Below scale 1.05, sizes under 10 are raised to 10, so the calibrated 9 becomes 10.
        return estado.escala < 1.05 && calibrado < 10 ? 10 : calibrado;
    }

    /** Primeiro selo externo da peça, ou null se não houver ou se o provedor falhar. */
    static GuardaRoupaEstado.Selo badge(final GuardaRoupaEstado estado, final GuardaRoupaEstado.Peca peca) {
        if (estado.selos == null) {
            return null;
        }
        // A failing or empty provider shows no badge instead of breaking the card drawing.
        try {
            final List<GuardaRoupaEstado.Selo> badges = estado.selos.apply(peca.item());
            return badges == null || badges.isEmpty() ? null : badges.get(0);
        } catch (final RuntimeException ignorada) {
            return null;
        }
    }

    /** Aba meu visual: lista dos espaços equipados e botão de remover tudo. */
    static void meuVisual(final GachaScene.Canvas canvas, final GuardaRoupaEstado estado) {
        canvas.text(t(estado, "visual.titulo"), 204.0, 98.0, 10.0, 0xFF94CFE2, false, 372);
        final int equipadas = estado.aplicado().equipment().size();
        canvas.text(t(estado, "visual.pecas", equipadas), 576.0 - canvas.textWidth(t(estado, "visual.pecas", equipadas), 10.0), 98.0,
                10.0, 0xFF8C9DAC, false, 160);

        final List<GuardaRoupaEstado.Espaco> slots = estado.espacos();
        for (int i = 0; i < slots.size(); i++) {
            final GuardaRoupaEstado.Espaco slot = slots.get(i);
            final int[] l = linhaVisual(i, slots.size());
            // Each row starts 0.03 later than the one above and reveals over 0.22, so row 2 begins
            // at 0.06.
            final double verso = estado.reduzido ? 1.0 : ease((estado.idadeAba - i * 0.03) / 0.22);
            final GachaScene.Canvas origem = verso < 1.0 ? new OpacityCanvas(canvas, verso) : canvas;
            final Cosmetics.Selection equipada = estado.aplicado().equipment().get(slot.id());
            final GuardaRoupaEstado.Peca peca = equipada == null ? null : estado.peca(equipada.itemId());

            ChampionsPortalStyle.plate(origem, l[0], l[1], l[2], l[3], 4, peca == null ? 0x900A111C : 0xC8162330);
            GachaScene.rect(origem, l[0], l[1] + 6, 1.0, l[3] - 12,
                    peca == null ? MarketPortalScene.alpha(0xFF8C9DAC, 0.40) : MarketPortalScene.alpha(cor(peca.raridade()), 0.90));
            iconeEspaco(origem, idIcone(slot.id(), slot.icone()), l[0] + 8, l[1] + (l[3] - 12) / 2.0, 12.0,
                    peca == null ? 0xFF5E6E7C : 0xFFF8D6EE);

            final int my = l[1] + (l[3] - 20) / 2;
            // Both buttons are 64 wide and right-aligned. Remover ends 6 pixels from the edge, and
            // ocultar sits 4 pixels to its left.
            final int ocultarX = l[0] + l[2] - 128 - 10;
            final int removerX = l[0] + l[2] - 64 - 6;
            if (peca == null) {
                // Empty slots have no hide button, so the text may run up to the remove button.
                origem.text(slot.rotulo(), l[0] + 76, l[1] + 5, 11.0, 0xFF8C9DAC, false, removerX - 8 - (l[0] + 76));
                origem.text(t(estado, "visual.vazio"), l[0] + 76, l[1] + l[3] - 13, 10.0, 0xFF5E6E7C, false, removerX - 8 - (l[0] + 76));
                botaoTexto(origem, estado, "slot:" + slot.id(), removerX, my, 64, 20, t(estado, "visual.escolher"), 0xFFE8A2D5, true);
                // An empty slot offers only the choose button; the thumbnail and the hide and
                // remove buttons are skipped.
                continue;
            }
            ChampionsPortalStyle.plate(origem, l[0] + 26, l[1] + 3, 44, l[3] - 6, 3, 0xC0060C14);
            miniatura(origem, estado, peca.item(), l[0] + 28, l[1] + 4, 40.0, l[3] - 8,
                    equipada.visible() ? 0xFFFFFFFF : 0x80FFFFFF);
            final int textoLargura = ocultarX - 8 - (l[0] + 76);
            // The name drops to size 10 only when it doesn't fit at 11, and moves down 1 pixel to
            // keep its baseline.
            final int nomeEscala = origem.textWidth(peca.nome(), 11.0) <= textoLargura ? 11 : 10;
            origem.text(peca.nome(), l[0] + 76, l[1] + 5 + (11 - nomeEscala), nomeEscala,
                    corTexto(peca.raridade()), false, textoLargura);
            final String rotuloSlot = slot.rotulo().toUpperCase(estado.textos().local());
            origem.text(rotuloSlot + "  ·  " + (equipada.visible() ? t(estado, "raridade." + peca.raridade()) : t(estado, "selo.oculto")),
                    l[0] + 76, l[1] + l[3] - 13, 10.0, equipada.visible()
                            ? MarketPortalScene.alpha(cor(peca.raridade()), 0.9) : 0xFF8C9DAC, false, textoLargura);
            botaoTexto(origem, estado, "slot-ocultar:" + slot.id(), ocultarX, my, 64, 20,
                    equipada.visible() ? t(estado, "botao.ocultar") : t(estado, "botao.mostrar"), 0xFF94CFE2, !pendente(estado));
            botaoTexto(origem, estado, "slot-remover:" + slot.id(), removerX, my, 64, 20,
                    t(estado, "acao.remover"), 0xFFEB9B7D, !pendente(estado));
        }
        // This is a 0/1 flag: remove-all is active only when something is equipped and no request
        // is pending.
        final int restauraveis = estado.aplicado().equipment().isEmpty() ? 0 : 1;
        // A negative seguroDesde means no hold is in progress. Otherwise the fill reaches full
        // after 0.5 of holding.
        final double segure = estado.seguroDesde >= 0.0 ? Math.min(1.0, (estado.tempo - estado.seguroDesde) / 0.5) : 0.0;
        final int botaoX = 201;
        final int botaoY = 423;
        final int largura = 186;
        final int altura = 27;
        ChampionsPortalStyle.button(canvas, botaoX, botaoY, largura, altura,
                estado.realce("remover-tudo"), false, restauraveis != 0 && !pendente(estado), 0xFFEB9B7D);
        if (segure > 0.0) {
            GachaScene.rect(canvas, botaoX + 3.0, botaoY + 3.0, (largura - 6.0) * segure, altura - 6.0,
                    MarketPortalScene.alpha(0xFFEB9B7D, 0.28));
        }
        // The hold prompt replaces the label only while the hold is partly done.
        canvas.text((segure > 0.0 && segure < 1.0 ? t(estado, "visual.segure") : t(estado, "visual.remover_tudo")),
                294.0, 432.0, 11.0, restauraveis != 0 ? 0xFFEB9B7D : 0xFF5E6E7C, true, largura - 10);
        final String dica = t(estado, "visual.segure_dica");
        int dicaLarguraMax = largura - 10;
        // Estreita a dica enquanto ela continuar cabendo em duas linhas.
        if (canvas.lines(dica, 10.0, dicaLarguraMax).size() == 2) {
            // The dica narrows in 4-pixel steps, never below 100 pixels.
            while (dicaLarguraMax > 100 && canvas.lines(dica, 10.0, dicaLarguraMax - 4).size() == 2) {
                dicaLarguraMax -= 4;
            }
        }
        final List<String> linhas = canvas.lines(dica, 10.0, dicaLarguraMax);
        final int n = Math.min(2, linhas.size());
        // Centres up to two 12-pixel lines, without the last line's 3-pixel gap. Two lines form a
        // 21-pixel block, so ly is 423 + 3 = 426.
        final int ly = botaoY + (altura - (n * 12 - 3)) / 2;
        for (int i = 0; i < n; i++) {
            canvas.text(linhas.get(i), 399.0, ly + i * 12, 10.0, 0xFF5E6E7C, false, largura - 10);
        }
    }

    /** Aba de conjuntos: progresso de cada conjunto, com rolagem. */
    static void conjuntos(final GachaScene.Canvas canvas, final GuardaRoupaEstado estado) {
        canvas.text(t(estado, "conjuntos.titulo"), 204.0, 98.0, 10.0, 0xFF94CFE2, false, 372);
        final List<GuardaRoupaEstado.Conjunto> rows = estado.conjuntos();
        final int completos = (int) rows.stream().filter(GuardaRoupaEstado.Conjunto::completo).count();
        canvas.text(t(estado, "conjuntos.contagem", completos, rows.size()),
                576.0 - canvas.textWidth(t(estado, "conjuntos.contagem", completos, rows.size()), 10.0), 98.0, 10.0, 0xFF8C9DAC, false, 160);
        canvas.text(t(estado, "conjuntos.dica"), 204.0, 117.0, 10.0, 0xFF5E6E7C, false, 372);
        if (rows.isEmpty()) {
            canvas.text(t(estado, "conjuntos.vazio"), 390.0, 267.0, 11.0, 0xFF5E6E7C, true, 358);
            return;
        }
        final int[] vis = visiveis(rows.size(), estado.rolagem, 2, 88);
        // The clip matches the scrollbar track, 147 to 433, so rows scrolled past the edges are
        // cut off.
        canvas.pushClip(199.0, 147.0, 382.0, 286.0);
        for (int i = vis[0]; i < vis[1]; i++) {
            final GuardaRoupaEstado.Conjunto set = rows.get(i);
            final int[] l = conjuntoCaixa(i, estado.rolagem);
            final double verso = revelacao(estado, i, vis[0]);
            final GachaScene.Canvas origem = verso < 1.0 ? new OpacityCanvas(canvas, verso) : canvas;
            final double realce = estado.realce("conj:" + set.id());
            final boolean selecionado = set.id().equals(estado.conjuntoSel);
            final int tema = set.completo() ? 0xFFEBC568 : 0xFFE8A2D5;
            final String progresso = set.possuidas() + "/" + set.pecas().size();
            final double progressoLargura = origem.textWidth(progresso, 10.0);
            origem.text(set.nome(), l[0] + 9, l[1] + 7, 11.0,
                    set.completo() ? 0xFFFFE7A6 : 0xFFE4EDF3, false, (int) (l[2] - 26 - progressoLargura));
            origem.text(progresso, l[0] + l[2] - 9 - progressoLargura, l[1] + 8, 10.0,
                    set.completo() ? 0xFFEBC568 : 0xFF8C9DAC, false, (int) progressoLargura + 4);
            final int barra = l[2] - 18;
            GachaScene.rect(origem, l[0] + 9, l[1] + 21, barra, 2.0, 0x50060C14);
            // Math.max(1, ...) keeps an empty set from dividing by zero; its bar stays empty.
            GachaScene.rect(origem, l[0] + 9, l[1] + 21, barra * (double) set.possuidas() / Math.max(1, set.pecas().size()), 2.0,
                    MarketPortalScene.alpha(tema, 0.85));
            if (set.emUso()) {
                seloCartao(origem, estado, l[0] + 6, l[1] + l[3] - 17, t(estado, "conjuntos.em_uso"), 0xFF8EDB8C, true, 1.0, 100);
            } else if (set.completo()) {
                seloCartao(origem, estado, l[0] + 6, l[1] + l[3] - 17, t(estado, "conjuntos.completo"), 0xFFEBC568, false, 1.0, 100);
            }
            final int largura = 34, espaco = 2;
            // At most 5 piece slots are laid out and centred. Five use 5 * 34 + 4 * 2 = 178
            // pixels.
            final int partes = Math.min(5, set.pecas().size());
            final int ix = l[0] + (l[2] - (partes * largura + (partes - 1) * espaco)) / 2;
            for (int p = 0; p < partes; p++) {
                if (!set.pecas().get(p).possuida()) {
                    cadeado(origem, ix + p * (largura + espaco) + largura - 9, l[1] + 50, MarketPortalScene.alpha(0xFF8C9DAC, 0.85));
                }
            }
            if (selecionado) {
                ChampionsPortalStyle.selection(origem, l[0], l[1], l[2], l[3], 1.0, tema);
            } else if (realce > 0.0) {
                ChampionsPortalStyle.selection(origem, l[0], l[1], l[2], l[3], realce, MarketPortalScene.alpha(tema, 0.85));
            }
        }
        // The clip is popped before the scrollbar is drawn, because the bar at x 582 lies outside
        // the clip's right edge at 581.
        canvas.popClip();
        barraRolagem(canvas, estado, conteudo(rows.size(), 2, 88, 6));
    }
}
