package com.melvora.core.client.ui;

import com.melvora.core.cosmetics.api.CosmeticBundles;

import java.util.ArrayList;
import java.util.List;

final class GuardaRoupaScene {

    /**
     * A ficha do carrossel do pacote: a peça da vez com nome e raridade, o aviso de
     * repetida ou o preço avulso, as marcas da faixa de pecinhas e o fio de progresso
     * até a próxima peça.
     */
    static void fichaPacote(GachaScene.Canvas canvas, GuardaRoupaEstado estado) {
        GuardaRoupaEstado.Pacote aberto = estado.pacoteAtual();
        int cx = 762;
        if (aberto == null) {
            placa(canvas, estado, t(estado, "pacotes.vazio.titulo"),
                    -10588548, "", -10588548, 1.0);
            return;
        }
        GuardaRoupaEstado.Peca peca = estado.pecaCarrossel();
        int total = aberto.pecas().size();
        // floorMod keeps the index non-negative when the counter goes below zero, so -1 with 5
        // pieces gives 4. Max(1, ...) avoids division by zero on an empty bundle.
        int miolo = Math.floorMod(estado.pacotePeca, Math.max(1, total));
        // transição curta entre peças; o modo reduzido mostra tudo pronto
        double salto = estado.reduzido ? 1.0 : ease(estado.idadePrevia / 0.18);
        if (peca != null) {
            // The text fades in from 35% to full opacity as the transition completes.
            double rosto = 0.35 + 0.65 * salto;
            placa(canvas, estado, peca.nome(), corTexto(peca.raridade()),
                    t(estado, "raridade." + peca.raridade())
                            + "  \u00b7  " + t(estado, "pacotes.peca", miolo + 1, total),
                    MarketPortalScene.alpha(cor(peca.raridade()), 0.95), rosto);
            // The opacity wrapper is only used while fading; at full opacity the call draws
            // straight to the canvas.
            GachaScene.Canvas roupa = rosto < 1.0 ? new OpacityCanvas(canvas, rosto) : canvas;
            int linha3 = linha3();
            int larguraMax = 290;
            if (aberto.tem(peca)) {
                // peça já possuída: check verde em vez do preço
                String texto = t(estado, "pacotes.ja_tem");
                // Only the owned notice is capped at larguraMax; the text starts 12 px to the
                // right of the check.
                double largura = Math.min(larguraMax, canvas.textWidth(texto, 10.0) + 12.0);
                MarketPortalScene.check(roupa, cx - largura / 2.0, linha3 + 1, -7414900);
                roupa.text(texto, cx - largura / 2.0 + 12.0, linha3, 10.0, -7414900, false,
                        (int) largura - 10);
            } else if (peca.preco() > 0L) {
                String texto = t(estado, "pacotes.avulsa", estado.textos().numero(peca.preco()));
                // The extra 14 px make room for the icon, so the icon and text are centred
                // together on cx.
                double largura = canvas.textWidth(texto, 10.0) + 14.0;
                roupa.icon("championscore:textures/legacy/necrotempus/textures/iconlumen.png",
                        cx - largura / 2.0, linha3 - 1, 11.0);
                roupa.text(texto, cx - largura / 2.0 + 14.0, linha3, 10.0,
                        MarketPortalScene.alpha(-2686982, 0.85), false, (int) largura);
            }
        }
        // com a modal aberta, a faixa de pecinhas não recebe marcas nem realce
        if (estado.temModal()) {
            // This return also skips the progress line below, not just the strip.
            return;
        }
        for (int i = 0; i < total; i++) {
            int[] celula = tiraCelula(i, total);
            double realce = estado.realce("pac-peca:" + i);
            boolean tem = aberto.tem(aberto.pecas().get(i));
            if (tem) {
                MarketPortalScene.check(canvas, celula[0] + celula[2] - 9, celula[1] + 2, -7414900);
            }
            // The current piece always gets the fixed ring, so a hover highlight never replaces
            // it.
            if (i == miolo) {
                anel(canvas, celula[0] - 1, celula[1] - 1, celula[2] + 2, celula[3] + 2, 2, -469266);
            } else if (realce > 0.0) {
                anel(canvas, celula[0] - 1, celula[1] - 1, celula[2] + 2, celula[3] + 2, 2,
                        MarketPortalScene.alpha(-1531179, realce));
            }
        }
        // fio de progresso até a troca automática da peça, enchendo em 1.8s
        if (total > 1 && !estado.reduzido && !estado.pausaCarrossel) {
            int[] ultima = tiraCelula(total - 1, total);
            // Clamped so the line never outgrows its track; 0.9 s after pacoteDesde it fills 117
            // of the 234 px.
            double progresso = Math.min(1.0, (estado.tempo - estado.pacoteDesde) / 1.8);
            int x = 645;
            int largura = 234;
            GachaScene.rect(canvas, x, ultima[1] + ultima[3] + 4, largura, 1.0, 822083583);
            GachaScene.rect(canvas, x, ultima[1] + ultima[3] + 4, largura * progresso, 1.0,
                    MarketPortalScene.alpha(-1531179, 0.7));
        }
    }

    /**
     * A modal de compra do pacote: vitrine das peças que faltam, a conta com desconto
     * pelas peças já possuídas, o saldo antes e depois e os botões de cancelar e confirmar.
     */
    static void modalPacote(GachaScene.Canvas canvas, GuardaRoupaEstado estado) {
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
        GachaScene.rect(matter, mx + 10, my, modalW - 14, 1.0, MarketPortalScene.alpha(-8522778, 0.35));
        GachaScene.rect(matter, mx + 6, my, 56.0, 1.0, -8522778);
        GachaScene.rect(matter, mx, my + 10, 1.0, modalH - 20, MarketPortalScene.alpha(-8522778, 0.6));
        matter.text(t(estado, "compra.pacote_titulo"), mx + 14, my + 12, 12.0, -8522778, false, modalW - 28);
        // vitrine à esquerda com as peças que o jogador ainda não tem
        int ax0 = mx + 14;
        int aw = 190;
        int ay0 = my + 36;
        int ah = modalH - 96;
        ChampionsPortalStyle.plate(matter, ax0, ay0, aw, ah, 5, -1073082088);
        NucleoFx.glow(matter, ax0 + aw / 2.0, ay0 + 70, 80.0, corPacote, 0.22);
        List<GuardaRoupaEstado.Peca> faltam = new ArrayList<>();
        for (GuardaRoupaEstado.Peca peca : aberto.pecas()) {
            if (!aberto.tem(peca)) {
                faltam.add(peca);
            }
        }
        int quantas = faltam.size();
        // Four or fewer missing pieces use 2 columns of 85 px, up to 60 px tall; more use 3
        // columns of 55 px, up to 40 px tall.
        int colunas = quantas <= 4 ? 2 : 3;
        int visiveis = Math.min(quantas, 12);
        int linhas = (visiveis + colunas - 1) / colunas;
        int celW = (aw - 16 - (colunas - 1) * 4) / colunas;
        // Max(1, ...) covers the case with no missing pieces, where linhas is 0.
        int celH = Math.min(quantas <= 4 ? 60 : 40, (ah - 52 - (linhas - 1) * 4) / Math.max(1, linhas));
        for (int i = 0; i < visiveis; i++) {
            int x = ax0 + 8 + i % colunas * (celW + 4);
            int y = ay0 + 8 + i / colunas * (celH + 4);
            GuardaRoupaEstado.Peca peca = faltam.get(i);
            ChampionsPortalStyle.plate(matter, x, y, celW, celH, 3, -1072686297);
            GachaScene.rect(matter, x + 3, y, 10.0, 1.0, MarketPortalScene.alpha(cor(peca.raridade()), 0.95));
            // a última célula vira contador quando há mais de doze peças
            if (i == 11 && quantas > 12) {
                matter.text("+" + (quantas - 11), x + celW / 2.0, y + celH / 2.0 - 6.0, 12.0, -1774093, true, celW);
            } else {
                miniatura(matter, estado, peca.item(), x + 2, y + 2, celW - 4, celH - 4, -1);
            }
        }
        List<String> nomeLinhas = matter.lines(aberto.nome(), 11.0, aw - 12);
        int ny = ay0 + ah - 34;
        // The bundle name is cut to two lines.
        for (int i = 0; i < Math.min(2, nomeLinhas.size()); i++) {
            matter.text(nomeLinhas.get(i), ax0 + aw / 2.0, ny, 11.0, corTexto(aberto.raridadeMax()), true,
                    aw - 10);
            ny += 14;
        }
        // a conta à direita
        int lx = ax0 + aw + 16;
        int lw = mx + modalW - 14 - lx;
        int ly = my + 40;
        ledger(matter, t(estado, "compra.pacote_preco"), estado.textos().numero(conta.basePriceLumens()), lx, ly,
                lw, -7561812, -1774093);
        ly += 17;
        // The row position only advances when the discount row is drawn, so the rows below move up
        // when it is absent.
        if (conta.ownedDiscountLumens() > 0L) {
            ledger(matter, t(estado, "compra.pacote_tem", aberto.possuidas()),
                    "-" + estado.textos().numero(conta.ownedDiscountLumens()), lx, ly, lw, -7561812, -7414900);
            ly += 17;
        }
        GachaScene.rect(matter, lx, ly - 1, lw, 1.0, 810120839);
        matter.text(t(estado, "compra.voce_paga"), lx, ly + 4, 11.0, -1774093, false, lw - 120);
        String preco = estado.textos().numero(conta.priceLumens());
        double precoW = matter.textWidth(preco, 11.0);
        // The price is right-aligned at lx + lw, with the icon 16 px to the left of the text.
        matter.icon("championscore:textures/legacy/necrotempus/textures/iconlumen.png", lx + lw - precoW - 16.0,
                ly + 3, 12.0);
        matter.text(preco, lx + lw - precoW, ly + 4, 11.0, -2686982, false, (int) precoW + 4);
        ly += 19;
        if (conta.savingsLumens() > 0L) {
            matter.text(t(estado, "compra.economia", estado.textos().numero(conta.savingsLumens()),
                    economiaPct(aberto)), lx, ly + 2, 10.0, -7414900, false, lw);
            ly += 14;
        }
        // saldo atual e o que sobra depois da compra
        int sy = ly + 6;
        ChampionsPortalStyle.plate(matter, lx, sy, lw, 42, 3, -1341517544);
        matter.text(t(estado, "compra.saldo"), lx + 8, sy + 5, 10.0, -10588548, false, lw - 16);
        // An empty balance shows only the label.
        if (!estado.saldo().isEmpty()) {
            try {
                long saldo = Long.parseLong(estado.saldo());
                // A negative remainder is a shortfall; a balance of 500 against a price of 800
                // shows the missing 300.
                long resta = saldo - conta.priceLumens();
                String saldoTexto = estado.textos().numero(saldo);
                double saldoW = matter.textWidth(saldoTexto, 11.0);
                matter.icon("championscore:textures/legacy/necrotempus/textures/iconlumen.png", lx + 8, sy + 21,
                        12.0);
                matter.text(saldoTexto, lx + 24, sy + 22, 11.0, -1774093, false, (int) saldoW + 4);
                MarketPortalScene.arrowRight(matter, lx + 30 + saldoW, sy + 24, -7561812);
                matter.text(resta < 0L ? t(estado, "compra.falta", estado.textos().numero(-resta))
                                : estado.textos().numero(resta),
                        lx + 44 + saldoW, sy + 22, 11.0, resta < 0L ? -25972 : -2686982, false,
                        (int) (lw - 52 - saldoW));
            } catch (NumberFormatException e) {
                // saldo não numérico: mostra o texto como veio
                matter.text(numero(estado, estado.saldo()), lx + 8, sy + 22, 11.0, -1774093, false, lw - 16);
            }
        }
        int ty = sy + 52;
        matter.text(t(estado, "compra.pacote_recebe", quantas), lx, ty, 11.0, -1774093, false, lw);
        matter.text(t(estado, "compra.para_sempre"), lx, ty + 15, 10.0, -7561812, false, lw);
        if (aberto.possuidas() > 0) {
            matter.text(t(estado, "compra.pacote_aviso"), lx, ty + 29, 10.0, -10588548, false, lw);
        }
        // Moves down one line when the ownership notice above is shown.
        matter.text(t(estado, "compra.sem_reembolso"), lx, ty + (aberto.possuidas() > 0 ? 43 : 31), 10.0,
                MarketPortalScene.alpha(-1336451, 0.9), false, lw);
        // botões
        int botaoW = (modalW - 30) / 2;
        int botaoY = my + modalH - 42;
        botao(matter, estado, "modal-cancelar", mx + 10, botaoY, botaoW, 30, t(estado, "modal.cancelar"), -7024670,
                true, false);
        boolean possivel = compraPossivel(estado);
        // progresso do "segurar para confirmar", em 0.6s
        double segurar = estado.seguroDesde >= 0.0 ? Math.min(1.0, (estado.tempo - estado.seguroDesde) / 0.6) : 0.0;
        ChampionsPortalStyle.button(matter, mx + 20 + botaoW, botaoY, botaoW, 30, estado.realce("modal-confirmar"),
                possivel, possivel, -8522778);
        if (segurar > 0.0) {
            GachaScene.rect(matter, mx + 23 + botaoW, botaoY + 3, (botaoW - 6) * segurar, 24.0,
                    MarketPortalScene.alpha(-8522778, 0.28));
        }
        // A pending purchase takes priority, then the "hold" label while partly held.
        matter.text(pendente(estado) ? t(estado, "compra.aguarde")
                        : segurar > 0.0 && segurar < 1.0 ? t(estado, "compra.segure") : t(estado, "compra.confirmar"),
                mx + 20 + botaoW + botaoW / 2.0, botaoY + 10, 11.0, possivel ? -2686982 : -10588548, true,
                botaoW - 8);
        // The hint appears only for purchases that are possible and cost 1000 or more. It is
        // right-aligned above the confirm button.
        if (possivel && conta.priceLumens() >= 1000L) {
            String dica = t(estado, "compra.segure_dica");
            matter.text(dica, mx + modalW - 14 - matter.textWidth(dica, 10.0), botaoY - 16, 10.0, -10588548, false,
                    300);
        }
    }

    // intervalo entre cartas no leque; mais curto para pacotes grandes
    static double passoLeque(int total) {
        return total > 12 ? 0.05 : 0.09;
    }

    // intervalo entre as quedas das cartas até a coleção
    static double passoQueda(int total) {
        return total > 12 ? 0.04 : 0.07;
    }

    static double inicioQueda(int total) {
        // Timings for eight cards: 1.25 + 8 * 0.09 + 0.55 = 2.52 s to start the drops, and 2.52 +
        // 7 * 0.07 + 0.45 = 3.46 s to end them.
        return 1.25 + total * passoLeque(total) + 0.55;
    }

    static double fimQueda(int total) {
        return inicioQueda(total) + Math.max(0, total - 1) * passoQueda(total) + 0.45;
    }

    // instante em que a carta de índice dado chega à coleção
    static double chegada(int indice, int total) {
        // The last card arrives exactly at fimQueda, because both add the same 0.45 after (total -
        // 1) drop steps.
        return inicioQueda(total) + indice * passoQueda(total) + 0.45;
    }

    static double momentoFim(GuardaRoupaEstado estado) {
        // Moments other than a bundle last a fixed 3 s; bundles hold for 2.6 s after the last
        // drop.
        return estado.momentoDePacote() ? fimQueda(estado.momentoPecas.size()) + 2.6 : 3.0;
    }

    // no modo reduzido o momento salta direto para o fim das quedas
    static double tempoMomento(GuardaRoupaEstado estado) {
        // Max keeps the clock moving past the end of the drops instead of freezing it there.
        return estado.reduzido ? Math.max(fimQueda(estado.momentoPecas.size()), estado.idadeMomento)
                : estado.idadeMomento;
    }

    // quantas cartas já chegaram à coleção no instante dado
    static int chegadas(GuardaRoupaEstado estado, double tempo) {
        int total = estado.momentoPecas.size();
        int chegaram = 0;
        for (int i = 0; i < total; i++) {
            // Arrival times grow with the index, so the count is also the index of the first card
            // still falling.
            if (tempo >= chegada(i, total)) {
                chegaram++;
            }
        }
        return chegaram;
    }

    // destino das cartas: o centro da primeira aba
    static final double COLECAO_X = 33.0
            + (894 - (GuardaRoupaEstado.Aba.values().length - 1) * 6) / GuardaRoupaEstado.Aba.values().length / 2.0;
    static final double COLECAO_Y = 501.0;

    /**
     * Posição da carta no leque: x do centro, y e lado. Acima de doze cartas o leque
     * se divide em duas linhas menores.
     */
    static double[] lequePos(int indice, int total) {
        double lado = total > 12 ? 30.0 : 44.0;
        double vao = total > 12 ? 4.0 : 6.0;
        // Above twelve cards the first row takes the larger half; with 13 cards the rows get 7 and
        // 6.
        int porLinha = total > 12 ? (total + 1) / 2 : total;
        int linha = indice / porLinha;
        int coluna = indice % porLinha;
        int naLinha = linha == 1 ? total - porLinha : porLinha;
        double x = 480.0 - (naLinha * lado + (naLinha - 1) * vao) / 2.0 + coluna * (lado + vao) + lado / 2.0;
        // as pontas do leque descem levemente, em curva
        double desvio = Math.abs(coluna - (naLinha - 1) / 2.0) / Math.max(1.0, naLinha / 2.0);
        return new double[]{x, 300.0 + linha * (lado + vao) + desvio * desvio * 10.0, lado};
    }
}
