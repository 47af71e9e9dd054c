package com.melvora.core.client.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * Static drawing helpers for the wardrobe. COLECAO_X divides with integers before halving. For
 * example, with 5 tabs, (894 - 24) / 5 = 174 and 174 / 2.0 = 87, so the centre is at 120.
 */
final class GuardaRoupaScene {

    /** Centro horizontal da primeira aba, destino das pe&ccedil;as no momento do pacote. */
    static final double COLECAO_X = 33.0
            + (894 - (GuardaRoupaEstado.Aba.values().length - 1) * 6) / GuardaRoupaEstado.Aba.values().length / 2.0;

    static void momentoPacote(GachaScene.Canvas canvas, GuardaRoupaEstado estado) {
        GuardaRoupaEstado.Pacote pacote = estado.pacote(estado.momentoPacote);
        List<GuardaRoupaEstado.Peca> pecas = new ArrayList<>();
        for (String id : estado.momentoPecas) {
            GuardaRoupaEstado.Peca p = estado.peca(id);
            if (p != null) {
                pecas.add(p);
            }
        }
        // The count comes from every listed id, including ids that did not resolve to a piece, so
        // the fan, timings and summary use that count. Slots past the resolved pieces are drawn
        // grey, without a miniature.
        int quantidade = estado.momentoPecas.size();
        int melhor = 0;
        for (GuardaRoupaEstado.Peca p : pecas) {
            melhor = Math.max(melhor, p.raridade());
        }
        // The rarest resolved piece sets the theme colour. With no resolved pieces, this is
        // cor(0).
        int cor = cor(melhor);
        int cx = 480;
        int cy = 214;
        // V&eacute;u escuro sobre a &aacute;rea da cena.
        double tv = tempoMomento(estado);
        // The veil alpha goes from 0.86 to 0.94 over the first 0.15 s.
        GachaScene.rect(canvas, 14, 81, 932, 399, MarketPortalScene.alpha(0xFF05080C,
                0.86 + 0.08 * Math.min(1.0, tv / 0.15)));

        // Fase 0-0,7s: part&iacute;culas convergem para o pacote.
        if (!estado.reduzido && tv < 0.7) {
            for (int i = 0; i < 12; i++) {
                // Particle i starts at 0.1 + i * 0.035 s and lasts 0.38 s. Particle 6 ends at 0.69
                // s, but particles 7 to 11 would run past 0.7 s, so the outer check cuts them
                // short.
                double pp = (tv - 0.1 - i * 0.035) / 0.38;
                if (pp <= 0 || pp >= 1) {
                    continue;
                }
                // Smoothstep easing: 3p² - 2p³.
                double e = pp * pp * (3 - 2 * pp);
                double x0 = 830.0;
                double y0 = 62.0;
                // i % 3 bends each path -40, 0 or +40 px sideways, and i % 4 lifts it 45 to 105
                // px. Both effects peak halfway.
                double x = x0 + (cx - x0) * e + Math.sin(e * Math.PI) * ((i % 3) - 1) * 40;
                double y = y0 + (cy - y0) * e - Math.sin(e * Math.PI) * (45 + (i % 4) * 20);
                NucleoFx.glow(canvas, x, y, 12, 0xFF7DF3E6, 0.5);
                GachaScene.rect(canvas, x - 3, y, 7, 1.5, 0xFFD6FFFA);
                GachaScene.rect(canvas, x, y - 3, 1.5, 7, 0xFFD6FFFA);
            }
        }

        // Raios e brilho do pacote a partir de 0,6s at&eacute; pouco depois do fim da queda.
        double fb = fimQueda(quantidade);
        if (tv >= 0.6 && tv < fb + 0.4) {
            double bl = Math.min(1.0, (tv - 0.6) / 0.35);
            // Rays and glow fade over the 0.4 s after the fall ends.
            double fade = tv > fb ? Math.max(0.0, 1.0 - (tv - fb) / 0.4) : 1.0;
            ClanRankArt.rays(canvas, cx, cy, 30, 120 + 60 * bl, 16, tv * 0.6, cor, 0.28 * fade);
            ClanRankArt.glow(canvas, cx, cy, 30 + 90 * bl, cor, 0.4 * fade);
            if (tv < 1.3) {
                // The ring grows from 30 to 170 px between 0.6 s and 1.3 s while it fades out.
                double eh = (tv - 0.6) / 0.7;
                ClanRankArt.ring(canvas, cx, cy, 30 + 140 * eh, 2,
                        MarketPortalScene.alpha(UiTheme.mix(cor, 0xFFFFFFFF, 0.4f), 0.9 * (1.0 - eh)));
            }
        }

        // Caixa do pacote: surge com leve exagero e some quando o leque termina.
        double box = estado.reduzido ? 0 : tv < 0.6 ? 0 : tv < 0.75 ? (tv - 0.6) / 0.15 * 1.12
                : tv < 0.9 ? 1.12 - (tv - 0.75) / 0.15 * 0.12 : 1.0;
        // The box fades over 0.3 s. The fade starts one fan step after the last card begins to
        // open, at 1.25 + quantidade * step.
        double boxOut = Math.max(0, Math.min(1, (tv - 1.25 - quantidade * passoLeque(quantidade)) / 0.3));
        if (box > 0 && boxOut < 1) {
            // The opacity wrapper is created only while the box is fading.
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
            // Reduced mode shows the stamp at full opacity at once.
            double st = estado.reduzido ? 1 : ease((tv - 0.95) / 0.25);
            GachaScene.Canvas gct = st < 1 ? new OpacityCanvas(canvas, st) : canvas;
            String carimbo = t(estado, "momento.pacote");
            ClanRankArt.glow(gct, cx, cy - 92, 150, cor, 0.22);
            gct.text(carimbo, cx + 2, cy - 104, 27, 0xC0000000, true, 700);
            gct.text(carimbo, cx, cy - 106, 27, UiTheme.mix(cor, 0xFFFFFFFF, 0.45f), true, 700);
            if (pacote != null) {
                gct.text(pacote.nome(), cx, cy - 70, 12, 0xFFE4EDF3, true, 600);
            }
        }

        // Leque: cada carta abre a partir do pacote e depois cai at&eacute; a cole&ccedil;&atilde;o.
        for (int i = 0; i < quantidade; i++) {
            GuardaRoupaEstado.Peca peca = i < pecas.size() ? pecas.get(i) : null;
            double[] pos = lequePos(i, quantidade);
            double in = 1.25 + i * passoLeque(quantidade);
            double land = inicioQueda(quantidade) + i * passoQueda(quantidade);
            // In reduced mode cards appear at once and stay at their fan spot until they leave,
            // with no rise and no fall.
            if (!estado.reduzido && tv < in) {
                continue;
            }
            // A card leaves 0.45 s after its landing time, when its fall ends. This keeps fq below
            // 1 in the fall branch.
            if (tv >= land + 0.45) {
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
                // fp is clamped, so the opening takes 0.3 s. The card follows a 26 px upward arc
                // and grows from 40% to full size.
                double fp = ease(Math.min(1.0, (tv - in) / 0.3));
                sx = cx + (pos[0] - cx) * fp;
                sy = cy + (pos[1] - cy) * fp - Math.sin(fp * Math.PI) * 26;
                size = pos[2] * (0.4 + 0.6 * fp);
            } else {
                // The quadratic fq makes the fall speed up. The size shrinks to 40% and alpha
                // drops to 0.7 at the end.
                double fq = (tv - land) / 0.45;
                double dx = COLECAO_X;
                double dy = 501.0;
                sx = pos[0] + (dx - pos[0]) * (fq * fq);
                sy = pos[1] + (dy - pos[1]) * (fq * fq) - Math.sin(fq * Math.PI) * 30;
                size = pos[2] * (1.0 - 0.6 * fq);
                alpha = 1.0 - 0.3 * fq;
            }
            int cc = peca == null ? 0xFF8C9DAC : cor(peca.raridade());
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
            for (int i = 0; i < quantidade; i++) {
                // Each ring lasts 0.35 s from the arrival of its piece.
                double lt = tv - chegada(i, quantidade);
                if (lt < 0 || lt > 0.35) {
                    continue;
                }
                double lp = lt / 0.35;
                // Slots without a resolved piece use the fallback tone.
                int tom = i < pecas.size() ? cor(pecas.get(i).raridade()) : 0xFFE8A2D5;
                NucleoFx.ring(canvas, COLECAO_X, 501.0, 10 + 40 * ease(lp),
                        MarketPortalScene.alpha(tom, 0.8 * (1.0 - lp)));
                NucleoFx.glow(canvas, COLECAO_X, 501.0, 40, tom, 0.25 * (1.0 - lp));
            }
        }

        // Resumo depois do fim da queda, acima dos bot&otilde;es.
        if (tv >= fb) {
            double nt = estado.reduzido ? 1 : ease((tv - fb) / 0.3);
            GachaScene.Canvas gcn = nt < 1 ? new OpacityCanvas(canvas, nt) : canvas;
            gcn.text(t(estado, "momento.pacote_mais", quantidade), cx, cy - 14, 32,
                    UiTheme.mix(cor, 0xFFFFFFFF, 0.5f), true, 400);
            gcn.text(t(estado, "momento.pacote_novas", quantidade), cx, cy + 26, 12, 0xFFE4EDF3, true, 600);
            String dica = t(estado, "momento.pacote_sub");
            // 12 px of padding on each side of the hint.
            double dw = gcn.textWidth(dica, 11) + 24;
            ChampionsPortalStyle.plate(gcn, (int) (cx - dw / 2), cy + 70, (int) dw, 22, 3, 0xE00A1118);
            gcn.text(dica, cx, cy + 75, 11, 0xFF8C9DAC, true, (int) dw);
        }

        for (PortalScene.Hit c : controles(estado)) {
            // Only the "momento-ver" key is the primary button with the collection label. Every
            // other control is labelled as continue.
            boolean colecao = c.key().equals("momento-ver");
            botao(canvas, estado, c.key(), c.x(), c.y(), c.w(), c.h(),
                    colecao ? t(estado, "momento.ver") : t(estado, "momento.continuar"),
                    colecao ? 0xFFE8A2D5 : 0xFF94CFE2, true, colecao);
        }
    }

    static void botao(GachaScene.Canvas canvas, GuardaRoupaEstado estado, String key, int x, int y, int w, int h,
                      String label, int accent, boolean ativo, boolean principal) {
        double hover = estado.realce(key);
        double click = estado.clique(key);
        // An inactive button ignores hover.
        ChampionsPortalStyle.button(canvas, x, y, w, h, ativo ? hover : 0, principal && ativo, ativo, accent);
        // The click value shifts the label down while the press animates.
        canvas.text(label, x + w / 2.0, y + (h - 10) / 2.0 + click, 11,
                ativo ? (principal ? UiTheme.mix(accent, 0xFFFFFFFF, 0.45f)
                        : hover > 0.1 ? 0xFFE4EDF3 : 0xFF8C9DAC) : 0xFF5E6E7C, true, w - 10);
    }

    /** Bot&atilde;o textual secund&aacute;rio. */
    static void botaoTexto(GachaScene.Canvas canvas, GuardaRoupaEstado estado, String key, int x, int y, int w, int h,
                           String label, int accent, boolean ativo) {
        double hover = estado.realce(key);
        ChampionsPortalStyle.button(canvas, x, y, w, h, ativo ? hover : 0, false, ativo, accent);
        canvas.text(label, x + w / 2.0, y + (h - 9) / 2.0, 10,
                ativo ? (hover > 0.1 ? UiTheme.mix(accent, 0xFFFFFFFF, 0.4f) : 0xFF8C9DAC) : 0xFF5E6E7C,
                true, w - 8);
    }

    /** Contorno de 1 px com dois cantos chanfrados; ignora cores quase transparentes. */
    static void anel(GachaScene.Canvas canvas, double x, double y, double w, double h, int raio, int cor) {
        // Colours with an alpha below 2 are skipped.
        if ((cor >>> 24) < 2) {
            return;
        }
        // The bevel is clamped to half the smaller side so edge lengths never go negative. Only
        // the top-left and bottom-right corners are bevelled.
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
        double[] px = new double[10];
        double[] py = new double[10];
        for (int i = 0; i < 10; i++) {
            // Ten vertices start at the top and alternate between radius r and 0.45r.
            double ang = -Math.PI / 2 + i * Math.PI / 5;
            double rr = i % 2 == 0 ? r : r * 0.45;
            px[i] = cx + Math.cos(ang) * rr;
            py[i] = cy + Math.sin(ang) * rr;
        }
        for (int i = 0; i < 10; i++) {
            // j wraps to 0 so the last triangle closes the fan.
            int j = (i + 1) % 10;
            canvas.triangle(cx, cy, cor, px[i], py[i], cor, px[j], py[j], cor);
        }
    }

    /** Cadeado: bra&ccedil;o, corpo e orif&iacute;cio, sem fonte nem glifo. */
    static void cadeado(GachaScene.Canvas canvas, double x, double y, int cor) {
        // Fixed size of 9 × 10 px, not scaled.
        GachaScene.rect(canvas, x + 2, y, 5, 1, cor);
        GachaScene.rect(canvas, x + 1, y + 1, 1, 3, cor);
        GachaScene.rect(canvas, x + 7, y + 1, 1, 3, cor);
        GachaScene.rect(canvas, x, y + 4, 9, 6, cor);
        GachaScene.rect(canvas, x + 4, y + 6, 1, 2, MarketPortalScene.alpha(0xFF0A111C, 0.9));
    }

    /** Prioridade ao campo expl&iacute;cito; sen&atilde;o, o que vem depois de ':' no id. */
    static String idIcone(String icone, String explicito) {
        if (explicito != null && !explicito.isBlank()) {
            return explicito;
        }
        // When there is no ':' the index is -1, so the whole string is returned. icone must not be
        // null unless explicito has text.
        return icone.substring(icone.indexOf(':') + 1);
    }

    /** &Iacute;cones de espa&ccedil;o com ret&acirc;ngulos e tri&acirc;ngulos. */
    static void iconeEspaco(GachaScene.Canvas c, String id, double x, double y, double s, int cor) {
        // Shapes are laid out on a 12-unit grid scaled to s.
        double u = s / 12.0;
        // A null id falls into the default drawing. The part before ':' is dropped, as in idIcone.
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
            // "*" is the grid of four plates used by the COLECAO tab.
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
            // Other tabs draw no icon.
            default -> {
            }
        }
    }
}
