package com.melvora.core.client.ui;

import com.melvora.core.cosmetics.api.CosmeticBundles;
import com.melvora.core.cosmetics.api.Cosmetics;
import java.util.List;

final class GuardaRoupaScene {

    /**
     * Peça sem thumbnail, desenhada à parte na caixa {@code x, y, w, h}.
     */
    record Especial(Cosmetics.Item item, double x, double y, double w, double h) {
    }

    /**
     * A cena do momento adquirido: tela toda, opaca, com a peça no centro.
     */
    static void momento(GachaScene.Canvas canvas, GuardaRoupaEstado estado) {
        GuardaRoupaEstado.Peca peca = estado.peca(estado.momentoItem);
        if (peca == null) {
            return;
        }
        // Reduced motion clamps the age to at least 1.4 s. The particle arc (below 0.7) and the
        // burst ring (below 1.3) are therefore skipped, the rays start at full size, and the label
        // shows at once.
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
                // Particle p flies during its own 0.38 s window, starting at 0.1 + 0.035·p
                // seconds. For example, p = 0 flies from 0.10 to 0.48 s and p = 4 flies from 0.24
                // to 0.62 s. Outside its window the particle is not drawn.
                double local = (idade - 0.1 - p * 0.035) / 0.38;
                if (local <= 0.0 || local >= 1.0) {
                    continue;
                }
                // This is a smoothstep curve, 3t² − 2t³. It eases in and out, and gives t = 0.5 at
                // local = 0.5.
                double t = local * local * (3.0 - 2.0 * local);
                double ox = 830.0;
                double oy = 62.0;
                // sin(tπ) is zero at both ends, so the sideways bulge never moves the start or
                // landing point. The term (p % 3) − 1 cycles through −1, 0 and 1, spreading the
                // particles left, straight and right by up to 40 px.
                double px = ox + (cx - ox) * t + Math.sin(t * Math.PI) * ((p % 3) - 1) * 40.0;
                // Subtracting the lift bows the path upward, by 45 to 105 px depending on p % 4.
                double py = oy + (cy - oy) * t - Math.sin(t * Math.PI) * (45 + (p % 4) * 20);
                NucleoFx.glow(canvas, px, py, 12.0, 0xFF7DF3E6, 0.5);
                GachaScene.rect(canvas, px - 3.0, py, 7.0, 1.5, 0xFFD6FFFA);
                GachaScene.rect(canvas, px, py - 3.0, 1.5, 7.0, 0xFFD6FFFA);
            }
        }

        // Raios e anéis da cor da raridade explodem atrás da peça.
        if (idade >= 0.6 && idade < 2.6) {
            // The rays and glow grow from 0.6 to 0.95 s. They fade out from 2.2 s and reach zero
            // exactly at 2.6 s, where this block stops drawing.
            double a = Math.min(1.0, (idade - 0.6) / 0.35);
            double fade = idade > 2.2 ? Math.max(0.0, 1.0 - (idade - 2.2) / 0.4) : 1.0;
            ClanRankArt.rays(canvas, cx, cy, 30.0, 130.0 + 70.0 * a, 16, idade * 0.6,
                    cor, 0.30 * fade);
            ClanRankArt.glow(canvas, cx, cy, 30.0 + 100.0 * a, cor, 0.45 * fade);
            if (idade < 1.3) {
                // The ring expands from radius 30 to 170 between 0.6 and 1.3 s, and its alpha
                // falls to zero as it does.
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
        // Before 0.6 s the scale is zero, so the piece only appears as the particles land. It then
        // overshoots to 1.12 at 0.75 s and settles at 1.0 by 0.9 s.
        if (escala > 0.0) {
            int base = 150;
            int altura = 110;
            // At peak scale 1.12 the piece measures 168 × 123 px, and its plate adds 6 px on each
            // side.
            int w = (int) Math.round(base * escala);
            int h = (int) Math.round(altura * escala);
            ChampionsPortalStyle.plate(canvas,
                    (int) (cx - w / 2.0 - 6.0), (int) (cy - h / 2.0 - 6.0), w + 12, h + 12, 6, 0xF00A1118);
            GachaScene.rect(canvas, cx - w / 2.0, cy - h / 2.0 - 6.0, 24.0 * escala, 1.0, cor);
            miniatura(canvas, estado, peca.item(), cx - w / 2.0, cy - h / 2.0, w, h, 0xFFFFFFFF);
        }

        // O rótulo chega por último, com a peça já no olho.
        if (idade >= 0.95) {
            // The label fades in over 0.25 s, from 0.95 s to 1.2 s of age.
            double a = estado.reduzido ? 1.0 : ease((idade - 0.95) / 0.25);
            // The canvas is wrapped only while the label is partly transparent; at full opacity it
            // is drawn directly.
            GachaScene.Canvas c = a < 1.0 ? new OpacityCanvas(canvas, a) : canvas;
            String head = t(estado, "momento.adquirido");
            ClanRankArt.glow(c, cx, cy - 106.0, 150.0, cor, 0.22);
            // The dark copy is offset by 2 px and drawn first, so it sits as a shadow under the
            // coloured title.
            c.text(head, cx + 2.0, cy - 118.0, 27.0, 0xC0000000, true, 700);
            c.text(head, cx, cy - 120.0, 27.0, UiTheme.mix(cor, 0xFFFFFFFF, 0.45F), true, 700);
            String sub = t(estado, "momento.sub", peca.nome());
            double sw = c.textWidth(sub, 11.0) + 24.0;
            ChampionsPortalStyle.plate(c, (int) (cx - sw / 2.0), (int) cy + 70, (int) sw, 22, 3, 0xE00A1118);
            c.text(sub, cx, cy + 75.0, 11.0, 0xFFE4EDF3, true, (int) sw);
        }

        // Os botões do momento: equipar (primário) ou continuar.
        for (var hit : controles(estado)) {
            // Only the "momento-equipar" key gets the primary style. Every other control key is
            // labelled as continue.
            boolean primary = hit.key().equals("momento-equipar");
            botao(canvas, estado, hit.key(), hit.x(), hit.y(), hit.w(), hit.h(),
                    primary ? t(estado, "momento.equipar") : t(estado, "momento.continuar"),
                    primary ? 0xFFE8A2D5 : 0xFF94CFE2, true, primary);
        }
    }

    /**
     * Célula {@code [x, y, w, h]} do mosaico de até quatro tiras dentro do cartão do pacote.
     */
    static int[] mosaicoCelula(int[] caixa, int indice) {
        // This subtracts 9 px of margin on each side and three 3 px gaps. For example, a 190 px
        // card gives (190 − 27) / 4 = 40 px per cell, with cells at +9, +52, +95 and +138.
        int w = (caixa[2] - 18 - 9) / 4;
        return new int[] { caixa[0] + 9 + indice * (w + 3), caixa[1] + 42, w, 50 };
    }

    /**
     * Os fundos e mosaicos dos pacotes visíveis e, sem modal aberto, a tira com todas as
     * peças do pacote atual.
     */
    static void pacotesFundo(GachaScene.Canvas canvas, GuardaRoupaEstado estado) {
        List<GuardaRoupaEstado.Pacote> pacotes = estado.pacotes();
        // The arguments 2 and 140 and the clip rectangle must match those in pacotes and
        // pacotesEspeciais. Otherwise backgrounds, overlays and the special pieces would drift
        // apart.
        int[] vis = visiveis(pacotes.size(), estado.rolagem, 2, 140);
        canvas.pushClip(199, 147, 382, 286);
        for (int i = vis[0]; i < vis[1]; i++) {
            GuardaRoupaEstado.Pacote pacote = pacotes.get(i);
            int[] caixa = pacoteCaixa(i, estado.rolagem);
            double r = revelacao(estado, i, vis[0]);
            GachaScene.Canvas c = r < 1.0 ? new OpacityCanvas(canvas, r) : canvas;
            double go = estado.realce("pac:" + pacote.id());
            // With no current pack, the id is compared against an empty string.
            boolean selecionado = pacote.id().equals(
                    estado.pacoteAtual() == null ? "" : estado.pacoteAtual().id());
            ChampionsPortalStyle.plate(c, caixa[0], caixa[1], caixa[2], caixa[3], 5,
                    selecionado ? 0xED253A49 : UiTheme.mix(0xC8162330, 0xE8203142, (float) go));
            int cor = cor(pacote.raridadeMax());
            NucleoFx.glow(c, caixa[0] + caixa[2] / 2.0, caixa[1] + 66, 80.0,
                    pacote.completo() ? 0xFFEBC568 : cor, pacote.completo() ? 0.10 : 0.06 + 0.05 * go);
            int total = pacote.pecas().size();
            for (int s = 0; s < Math.min(4, total); s++) {
                var peca = pacote.pecas().get(s);
                int[] tira = mosaicoCelula(caixa, s);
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
        // For example, 13 pieces split into 7 + 6 cells of 20 px. A row of 7 is 7·20 + 6·3 = 158
        // px wide, which centres at x0 = 605 + 78 = 683, with the rows at y 123 and 146.
        boolean duasLinhas = total > 12;
        int lado = duasLinhas ? 20 : 22;
        int gap = 3;
        // Com duas linhas, a primeira recebe a metade arredondada para cima.
        int porLinha = duasLinhas ? (total + 1) / 2 : total;
        // Math.max keeps an empty list from dividing by zero.
        int linha = indice / Math.max(1, porLinha);
        int coluna = indice % Math.max(1, porLinha);
        int nestaLinha = duasLinhas && linha == 1 ? total - porLinha : porLinha;
        int x0 = 605 + (314 - (nestaLinha * lado + (nestaLinha - 1) * gap)) / 2;
        return new int[] { x0 + coluna * (lado + gap), 123 + linha * (lado + gap), lado, lado };
    }

    /**
     * Junta em {@code especiais} as peças visíveis sem thumbnail, com a caixa onde cada uma
     * deve ser desenhada: as do mosaico dentro da área rolável e as da tira do pacote atual.
     */
    static void pacotesEspeciais(GuardaRoupaEstado estado, List<Especial> especiais) {
        List<GuardaRoupaEstado.Pacote> pacotes = estado.pacotes();
        int[] vis = visiveis(pacotes.size(), estado.rolagem, 2, 140);
        for (int i = vis[0]; i < vis[1]; i++) {
            GuardaRoupaEstado.Pacote pacote = pacotes.get(i);
            int[] caixa = pacoteCaixa(i, estado.rolagem);
            int total = pacote.pecas().size();
            for (int s = 0; s < Math.min(4, total); s++) {
                // This must skip the same cell as pacotesFundo, where the counter replaces the
                // miniature.
                if (s == 3 && total > 4) {
                    continue;
                }
                Cosmetics.Item item = pacote.pecas().get(s).item();
                String thumb = (String) item.assets().get("thumbnail");
                if (thumb == null || thumb.isBlank()) {
                    int[] tira = mosaicoCelula(caixa, s);
                    // Só entra se a célula estiver inteira dentro do recorte.
                    if (tira[1] >= 147 && tira[1] + tira[3] <= 433) {
                        // The 2 px inset matches the miniature box drawn in pacotesFundo.
                        especiais.add(new Especial(item, tira[0] + 2, tira[1] + 2, tira[2] - 4, tira[3] - 4));
                    }
                }
            }
        }
        GuardaRoupaEstado.Pacote atual = estado.pacoteAtual();
        if (atual == null) {
            return;
        }
        for (int s = 0; s < atual.pecas().size(); s++) {
            Cosmetics.Item item = atual.pecas().get(s).item();
            String thumb = (String) item.assets().get("thumbnail");
            if (thumb == null || thumb.isBlank()) {
                int[] tira = tiraCelula(s, atual.pecas().size());
                // The current-pack strip is not clipped, so every cell is added. The 1 px inset
                // matches pacotesFundo.
                especiais.add(new Especial(item, tira[0] + 1, tira[1] + 1, tira[2] - 2, tira[3] - 2));
            }
        }
    }

    /**
     * Economia da oferta em porcentagem sobre a soma das peças que faltam; zero quando não
     * há economia.
     */
    static int economiaPct(GuardaRoupaEstado.Pacote pacote) {
        CosmeticBundles.Offer oferta = pacote.oferta();
        // The first test avoids division by zero. For example, a missing sum of 1000 with savings
        // of 250 gives 25.
        return oferta.missingSumLumens() > 0L && oferta.priceLumens() < oferta.missingSumLumens()
                ? (int) Math.round(100.0 * oferta.savingsLumens() / oferta.missingSumLumens()) : 0;
    }

    /**
     * Texto do tempo restante da oferta (dias e horas, ou horas e minutos); vazio quando não
     * há prazo, relógio ou a oferta já venceu.
     */
    static String prazo(GuardaRoupaEstado estado, GuardaRoupaEstado.Pacote pacote) {
        long fim = pacote.oferta().endsAt();
        long agora = estado.relogioMs;
        // An end time of zero or a clock of zero counts as unknown. Remaining time is truncated to
        // whole minutes, so 90 061 000 ms gives 1501 min, which is 1 day and 1 hour.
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
        canvas.text(t(estado, "pacotes.titulo"), 204.0, 98.0, 10.0, 0xFF94CFE2, false, 372);
        List<GuardaRoupaEstado.Pacote> pacotes = estado.pacotes();
        // The header shows complete packs over all packs.
        int prontos = (int) pacotes.stream().filter(GuardaRoupaEstado.Pacote::completo).count();
        String conta = t(estado, "pacotes.contagem", prontos, pacotes.size());
        // The count is right-aligned so that it ends at x = 576.
        canvas.text(conta, 576.0 - canvas.textWidth(conta, 10.0), 98.0, 10.0, 0xFF8C9DAC, false, 160);
        canvas.text(t(estado, "pacotes.dica"), 204.0, 117.0, 10.0, 0xFF5E6E7C, false, 372);

        if (pacotes.isEmpty()) {
            double cx = 390.0;
            double cy = 266.0;
            NucleoFx.glow(canvas, cx, cy, 50.0, 0xFFE8A2D5, 0.08);
            iconeAba(canvas, GuardaRoupaEstado.Aba.PACOTES, cx - 6.0, cy - 18.0,
                    MarketPortalScene.alpha(0xFF8C9DAC, 0.60));
            canvas.text(t(estado, "pacotes.vazio.titulo"), cx, cy + 10.0, 12.0, 0xFF8C9DAC, true, 348);
            List<String> texto = canvas.lines(t(estado, "pacotes.vazio.texto"), 10.0, 318);
            // The empty-state text is capped at two wrapped lines.
            for (int i = 0; i < Math.min(2, texto.size()); i++) {
                canvas.text(texto.get(i), cx, cy + 30.0 + i * 13, 10.0, 0xFF5E6E7C, true, 338);
            }
            return;
        }

        GuardaRoupaEstado.Pacote atual = estado.pacoteAtual();
        int[] vis = visiveis(pacotes.size(), estado.rolagem, 2, 140);
        // This is the same clip as pacotesFundo, so both passes cut the cards at the same edges.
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
            // Completion takes precedence over being off sale, and off sale takes precedence over
            // the default accent.
            int acento = pacote.completo() ? 0xFFEBC568 : !pacote.aVenda() ? 0xFF8C9DAC : 0xFFE8A2D5;
            int total = pacote.pecas().size();

            // Régua superior na cor da raridade.
            GachaScene.rect(c, caixa[0] + 6, caixa[1], 22.0, 1.0, MarketPortalScene.alpha(cor, 0.95));

            // Selo de economia no canto superior direito; o nome encurta para não encostar nele.
            int economiaPct = economiaPct(pacote);
            int selo = 0;
            // The badge is only shown for packs on sale. Its width is subtracted from the name's
            // maximum width below.
            if (economiaPct > 0 && pacote.aVenda()) {
                String pct = "-" + economiaPct + "%";
                selo = (int) c.textWidth(pct, 11.0) + 12;
                ChampionsPortalStyle.plate(c, caixa[0] + caixa[2] - selo - 4, caixa[1] + 5, selo, 16, 3,
                        MarketPortalScene.alpha(UiTheme.mix(0xFF0A111C, 0xFFEBC568, 0.35F), 0.97));
                c.text(pct, caixa[0] + caixa[2] - selo / 2.0 - 4.0, caixa[1] + 8, 11.0, 0xFFFFE7A6, true, selo);
            }
            c.text(pacote.nome(), caixa[0] + 9, caixa[1] + 7, 11.0,
                    pacote.completo() ? 0xFFFFE7A6
                            : !selecionado && !(go > 0.2) ? 0xFFE4EDF3
                            : corTexto(pacote.raridadeMax()), false, caixa[2] - 22 - selo);
            c.text(t(estado, "pacotes.skins", total) + "  \u00b7  "
                            + t(estado, "pacotes.tem", pacote.possuidas(), total),
                    caixa[0] + 9, caixa[1] + 22, 10.0,
                    pacote.completo() ? 0xFFEBC568 : 0xFF8C9DAC, false, caixa[2] - 18);

            // Barra de progresso: peças possuídas sobre o total do pacote.
            int pxBarra = caixa[2] - 18;
            GachaScene.rect(c, caixa[0] + 9, caixa[1] + 35, pxBarra, 2.0, 0x50060C14);
            // The multiplication happens before the division, and Math.max guards an empty pack.
            // For example, a 172 px bar with 3 of 8 pieces owned gives 64.5 px.
            GachaScene.rect(c, caixa[0] + 9, caixa[1] + 35,
                    (double) (pxBarra * pacote.possuidas()) / Math.max(1, total), 2.0,
                    MarketPortalScene.alpha(acento, 0.85));

            // Sobre o mosaico: contador de peças restantes na quarta célula, ou marca de posse.
            for (int s = 0; s < Math.min(4, total); s++) {
                int[] tira = mosaicoCelula(caixa, s);
                if (s == 3 && total > 4) {
                    // The count covers the fourth slot and everything after it. For example, 7
                    // pieces show "+4".
                    c.text("+" + (total - 3), tira[0] + tira[2] / 2.0, tira[1] + tira[3] / 2.0 - 6.0,
                            13.0, 0xFFE4EDF3, true, tira[2]);
                    continue;
                }
                var peca = pacote.pecas().get(s);
                if (pacote.tem(peca)) {
                    MarketPortalScene.check(c, tira[0] + tira[2] - 11, tira[1] + 4, 0xFF8EDB8C);
                }
            }

            // Rodapé: completo, indisponível, ou preço com referência riscada e prazo.
            int fundo = caixa[1] + caixa[3] - 22;
            if (pacote.completo()) {
                seloCartao(c, estado, caixa[0] + 7, fundo + 2, t(estado, "pacotes.completo"), 0xFFEBC568, true, 1.0, 110);
            } else if (!pacote.aVenda()) {
                c.text(t(estado, "pacotes.indisponivel"), caixa[0] + 9, fundo + 4, 10.0,
                        MarketPortalScene.alpha(0xFFEB9B7D, 0.90), false, caixa[2] - 18);
            } else {
                String preco = estado.textos().numero(oferta.priceLumens());
                String faixa = estado.textos().numero(oferta.missingSumLumens());
                // Preço ancorado na borda direita.
                double larguraPreco = c.textWidth(preco, 12.0);
                // A soma das peças que faltam só aparece quando é maior que o preço.
                double largura = oferta.missingSumLumens() > oferta.priceLumens()
                        ? c.textWidth(faixa, 10.0) : 0.0;
                // The price ends 9 px inside the right edge, and the lumen icon sits 15 px to its
                // left. The struck-through sum is placed 21 px left of the price start, clearing
                // the icon.
                double x = caixa[0] + caixa[2] - 9 - larguraPreco;
                c.text(preco, x, fundo + 3, 12.0, 0xFFD6FFFA, false, (int) larguraPreco + 4);
                c.icon("championscore:textures/legacy/necrotempus/textures/iconlumen.png",
                        x - 15.0, fundo + 2, 13.0);
                if (largura > 0.0) {
                    x -= 21.0 + largura;
                    c.text(faixa, x, fundo + 5, 10.0, 0xFF5E6E7C, false, (int) largura + 4);
                    GachaScene.rect(c, x - 1.0, fundo + 9, largura + 2.0, 1.0,
                            MarketPortalScene.alpha(0xFF8C9DAC, 0.90));
                }

                String prazo = prazo(estado, pacote);
                if (!prazo.isEmpty()) {
                    seloCartao(c, estado, caixa[0] + 7, caixa[1] + 97, prazo, 0xFFFF9A4A,
                            false, 1.0, caixa[2] - 14);
                }
            }

            // Indicador de carregamento enquanto a compra deste pacote aguarda o servidor.
            if (estado.pendente.equals(pacote.id())) {
                ChampionsPortalStyle.loading(c, caixa[0] + 6, caixa[1] + caixa[3] - 4,
                        caixa[2] - 12, estado.tempo, 0xFFE8A2D5, estado.reduzido);
            }
            // The current pack gets the full outline. Hover adds a partial outline only when it is
            // not selected.
            if (selecionado) {
                ChampionsPortalStyle.selection(c, caixa[0], caixa[1], caixa[2], caixa[3], 1.0, acento);
            } else if (go > 0) {
                ChampionsPortalStyle.selection(c, caixa[0], caixa[1], caixa[2], caixa[3], go,
                        MarketPortalScene.alpha(acento, 0.85));
            }
        }
        canvas.popClip();
        // The content height uses the same 2 columns and 140 px rows as visiveis.
        barraRolagem(canvas, estado,
                conteudo(pacotes.size(), 2, 140, 6));
    }

}
