package com.melvora.core.client.ui;
import com.melvora.core.cosmetics.api.Cosmetics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Desenha o guarda-roupa, preservando dados e ações. */
final class GuardaRoupaScene {

    record Especial(Cosmetics.Item item, double x, double y, double w, double h) {}

    /**
     * Lists screen rectangles for cosmetics that need a custom preview. The list is empty when
     * data is not loaded or a modal covers the list.
     */
    static List<Especial> miniaturasEspeciais(GuardaRoupaEstado e) {
        List<Especial> out = new ArrayList<>();
        if (e.snapshot() == null || e.temModal()) return out;
        if (e.aba == GuardaRoupaEstado.Aba.PACOTES) { pacotesEspeciais(e, out); return out; }
        if (e.aba != GuardaRoupaEstado.Aba.COLECAO) return out;
        List<GuardaRoupaEstado.Peca> pecas = e.lista();
        // Columns 3 and row step 90 must match the visiveis call in colecao and the conteudo call,
        // or overlays drift off their cards.
        int[] faixa = visiveis(pecas.size(), e.rolagem, 3, 90);
        for (int i = faixa[0]; i < faixa[1]; i++) {
            Cosmetics.Item item = pecas.get(i).item();
            String thumb = item.assets().get("thumbnail");
            // Only items with no usable "thumbnail" asset get an overlay entry. Items that have
            // one are drawn by the normal card path.
            if (thumb != null && !thumb.isBlank()) continue;
            int[] c = cartao(i, e.rolagem);
            // 250-103 = 147 and 250+183 = 433 are the top and bottom of the list clip (147 + 286).
            // A card is kept only when its whole 57-pixel-tall preview area fits inside, so partly
            // scrolled cards get no overlay.
            if (c[1] < 250 - 103 || c[1] + 57 > 250 + 183) continue;
            out.add(new Especial(item, c[0] + 5, c[1] + 5, c[2] - 10, 52));
        }
        return out;
    }

    static void conjuntosFundo(GachaScene.Canvas g, GuardaRoupaEstado e) {
        List<GuardaRoupaEstado.Conjunto> lista = e.conjuntos();
        int[] faixa = visiveis(lista.size(), e.rolagem, 2, 88);
        g.pushClip(199, 147, 382, 286);
        for (int i = faixa[0]; i < faixa[1]; i++) {
            GuardaRoupaEstado.Conjunto c = lista.get(i);
            int[] box = conjuntoCaixa(i, e.rolagem);
            double reveal = revelacao(e, i, faixa[0]);
            // Rows still revealing are drawn through an OpacityCanvas at their reveal fraction.
            GachaScene.Canvas surface = reveal < 1.0 ? new OpacityCanvas(g, reveal) : g;
            double hover = e.realce("conj:" + c.id());
            boolean escolhido = c.id().equals(e.conjuntoSel);
            ChampionsPortalStyle.plate(surface, box[0], box[1], box[2], box[3], 5,
                    escolhido ? -316327351 : UiTheme.mix(-938073296, -400543422, (float) hover));
            if (c.completo()) NucleoFx.glow(surface, box[0] + box[2] / 2.0, box[1] + 52, 90, -1325720, 0.10);
            int qtd = Math.min(5, c.pecas().size());
            // Centres at most five 34-px slots with 2-px gaps. Five slots span 5*34 + 4*2 = 178
            // px.
            int w = 34, gap = 2, sx = box[0] + (box[2] - (qtd * w + (qtd - 1) * gap)) / 2;
            for (int p = 0; p < qtd; p++) {
                GuardaRoupaEstado.Peca peca = c.pecas().get(p);
                int px = sx + p * (w + gap), py = box[1] + 30;
                ChampionsPortalStyle.plate(surface, px, py, w, 30, 3, peca.possuida() ? -1072686297 : -1878388452);
                GachaScene.rect(surface, px + 3, py, 10, 1, MarketPortalScene.alpha(cor(peca.raridade()), 0.9));
                miniatura(surface, e, peca.item(), px + 2, py + 2, w - 4, 26,
                        peca.possuida() ? -1 : 1627389951);
            }
        }
        g.popClip();
    }

    static void frente(GachaScene.Canvas g, GuardaRoupaEstado e) {
        boolean r = e.reduzido;
        ChampionsPortalStyle.close(g, e.realce("fechar"), false, -1531179);
        // Without data, only close, loading and footer are drawn, and the method returns.
        if (e.snapshot() == null) {
            g.text(t(e, "carregando"), 480, 260, 13, -7561812, true, 600);
            ChampionsPortalStyle.loading(g, 380, 284, 200, e.tempo, -1531179, r);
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
        // Modals come after navigation and footer so they paint on top of them.
        if (e.modal == GuardaRoupaEstado.Modal.COMPRA) modalCompra(g, e);
        if (e.modal == GuardaRoupaEstado.Modal.NOME) modalNome(g, e);
        if (e.modal == GuardaRoupaEstado.Modal.PACOTE) modalPacote(g, e);
        // Only one overlay is shown. A pack moment beats a plain moment, which beats the toast.
        if (e.momento() && e.momentoDePacote()) momentoPacote(g, e);
        else if (e.momento()) momento(g, e);
        else toast(g, e);
    }

    static void cabecalho(GachaScene.Canvas g, GuardaRoupaEstado e) {
        int rx = 900, y = 50;
        if (!e.saldo().isEmpty()) {
            String s = numero(e, e.saldo());
            // The pill is right-aligned to x = 900. The 34 extra px hold the icon and padding
            // around the text.
            int bw = (int) g.textWidth(s, 11) + 34;
            int x = rx - bw;
            ChampionsPortalStyle.button(g, x, y, bw, 24, 0, false, true, -8522778);
            g.icon("championscore:textures/legacy/necrotempus/textures/iconlumen.png", x + 8, y + 5, 14);
            g.text(s, x + 26, y + 7, 11, -2686982, false, bw - 28);
            x -= 6;
        }
        if (e.novosTotal() > 0) {
            int[] p = pilulaNovos(e);
            double hv = e.realce("novos");
            ChampionsPortalStyle.button(g, p[0], p[1], p[2], p[3], hv, false, true, -1325720);
            // The pulse swings between 0.5 and 1.0 alpha. Reduced motion holds it at 1.0.
            double ping = e.reduzido ? 1.0 : (0.75 + 0.25 * Math.sin(e.tempo * 3.2));
            ClanRankArt.star(g, p[0] + 12, p[1] + 12, 5.5, MarketPortalScene.alpha(-6234, ping));
            g.text(t(e, "cabecalho.novos", e.novosTotal()), p[0] + 21, p[1] + 8, 10,
                    -6234, false, p[2] - 24);
        }
    }

    static void trilho(GachaScene.Canvas g, GuardaRoupaEstado e) {
        g.text(t(e, "espacos"), 45, 96, 10, -7024670, false, 130);
        List<GuardaRoupaEstado.Espaco> lista = e.espacos();
        // One extra slot, because entry 0 is the "*" all-spaces tab. Later entries map to lista[i
        // - 1].
        int[][] b = abasTrilho(lista.size() + 1);
        for (int i = 0; i < b.length; i++) {
            if (i == 0) aba(g, e, "*", t(e, "tudo"), "*", e.possuidosTotal(), e.totalGeral(),
                    e.novosTotal(), b[i][0], b[i][1]);
            else { GuardaRoupaEstado.Espaco s = lista.get(i - 1); aba(g, e, s.id(), s.rotulo(), s.icone(),
                    s.possuidos(), s.total(), s.novos(), b[i][0], b[i][1]); }
        }
        // The collection summary is drawn only when the rail layout leaves room for it.
        if (blocoColecao(lista.size() + 1)) colecao(g, e, 45, 367, 126);
    }

    static void aba(GachaScene.Canvas g, GuardaRoupaEstado e, String id, String rot, String icon,
                    int poss, int total, int novos, int y, int h) {
        String key = "cat:" + id;
        // A space tab looks active only in the plain collection view: no set, pack or search
        // filter, and a matching space.
        boolean ativa = e.aba == GuardaRoupaEstado.Aba.COLECAO && e.filtroConjunto.isEmpty()
            && e.filtroPacote.isEmpty() && e.busca.isEmpty() && e.espaco.equals(id);
        double hover = e.realce(key);
        int x = 40, w = 204 - 68;
        ChampionsPortalStyle.button(g, x, y, w, h, hover, ativa, true, -1531179);
        int ic = ativa ? -469266 : UiTheme.mix(-7561812, -1774093, (float) hover);
        // Tabs of 28 px or more get the icon, label and progress-bar layout. Shorter tabs get a
        // single compact row.
        boolean full = h >= 28;
        String stat = poss + "/" + total;
        double sw = g.textWidth(stat, 10);
        if (full) {
            iconeEspaco(g, id.equals("*") ? "*" : idIcone(id, icon), x + 6, y + 5, 12, ic);
            g.text(rot, x + 24, y + 6, 11,
                ativa ? -1774093 : UiTheme.mix(-7561812, -1774093, (float) hover), false, w - 30);
            int bx = x + 24, bw2 = (int) (w - 34 - sw), by = y + h - 8;
            GachaScene.rect(g, bx, by, bw2, 2, 1342573588);
            // A total of zero gives an empty bar instead of dividing by zero.
            double pct = total == 0 ? 0 : (double) poss / total;
            // A minimum width of 2 px keeps any nonzero progress visible.
            if (pct > 0) GachaScene.rect(g, bx, by, Math.max(2, bw2 * pct), 2,
                MarketPortalScene.alpha(poss == total ? -1325720 : -1531179, ativa ? 0.95 : 0.6));
            g.text(stat, x + w - 6 - sw, y + h - 12, 10, poss == total ? -1325720
                : MarketPortalScene.alpha(-7561812, 0.85), false, (int) sw + 4);
        } else {
            int cy = y + (h - 9) / 2;
            iconeEspaco(g, id.equals("*") ? "*" : idIcone(id, icon), x + 6, cy - 1, 12, ic);
            g.text(rot, x + 24, cy, 11, ativa ? -1774093 : -7561812, false, (int) (w - 32 - sw));
            g.text(stat, x + w - 6 - sw, cy + 1, 10, poss == total ? -1325720
                : MarketPortalScene.alpha(-7561812, 0.8), false, (int) sw + 4);
        }
        if (novos > 0) NucleoFx.crystal(g, x + 18, y + 5, 2, -6234);
    }

    static void colecao(GachaScene.Canvas g, GuardaRoupaEstado e, int x, int y, int w) {
        // tot is clamped to 1 only to guard the divisions. The text still shows the real
        // totalGeral, so 0 / 0 reads as 0%.
        int poss = e.possuidosTotal(), tot = Math.max(1, e.totalGeral());
        GachaScene.rect(g, x, y - 8, w, 1, MarketPortalScene.alpha(-7024670, 0.14));
        g.text(t(e, "colecao.titulo"), x, y, 10, -7024670, false, w);
        String ns = Integer.toString(poss), resto = " / " + e.totalGeral();
        double nw = g.textWidth(ns, 18);
        g.text(ns, x, y + 14, 18, -6234, false, (int) nw + 4);
        g.text(resto, x + nw + 2, y + 21, 11, -7561812, false, (int) (w - nw));
        // Floor means 199 of 200 shows 99%. 100% appears only when everything is owned.
        String pct = (int) Math.floor(poss * 100.0 / tot) + "%";
        g.text(pct, x + w - g.textWidth(pct, 11), y + 21, 11, -1774093, false, 40);
        int by = y + 40;
        double pctF = Math.min(1.0, (double) poss / tot);
        ChampionsPortalStyle.plate(g, x, by, w, 6, 2, -1073082088);
        if (pctF > 0) {
            int aw = (int) Math.max(3, (w - 2) * pctF);
            // Two triangles make a rectangle with a left-to-right colour blend.
            g.triangle(x + 1, by + 1, -1531179, x + 1 + aw, by + 1, -1325720, x + 1 + aw, by + 5, -1325720);
            g.triangle(x + 1, by + 1, -1531179, x + 1 + aw, by + 5, -1325720, x + 1, by + 5, -1531179);
            if (!e.reduzido) {
                // The shine takes 1.6 / 0.4 = 4 units of tempo per pass. It starts 30 px left of
                // the bar and runs to its end.
                double fx = (e.tempo * 0.4 % 1.6) / 1.6 * (aw + 30) - 30;
                // Clamps the 14-px stripe to the filled part [0, aw].
                double xa = Math.max(0, fx), xb = Math.min(aw, fx + 14);
                if (xb > xa) GachaScene.rect(g, x + 1 + xa, by + 1, xb - xa, 4, MarketPortalScene.alpha(-1, 0.22));
            }
        }
        int prox = -1;
        for (int i = 1; i <= 4; i++) {
            double frac = i / 4.0;
            int mx = (int) Math.round(x + (w - 1) * frac);
            // The small tolerance lets an exact quarter, such as 45/180, count as reached despite
            // floating-point error.
            boolean conc = pctF >= frac - 1e-9;
            NucleoFx.crystal(g, Math.min(mx, x + w - 3), by - 4, 2,
                conc ? -6234 : MarketPortalScene.alpha(-7561812, 0.6));
            // Item count for the first unreached quarter, rounded up. For example, tot = 90 at 25%
            // gives ceil(22.5) = 23.
            if (!conc && prox < 0) prox = (int) Math.ceil(tot * frac);
        }
        // prox stays -1 only when all four quarters are reached, so the "complete" text replaces
        // the next-milestone text.
        g.text(prox < 0 ? t(e, "colecao.completa") : t(e, "colecao.marco", prox),
            x, by + 12, 10, prox < 0 ? -6234 : -10588548, false, w);
    }

    static void colecao(GachaScene.Canvas g, GuardaRoupaEstado e) {
        busca(g, e);
        ordem(g, e);
        for (int[] c : chips(e)) chip(g, e, c);
        List<GuardaRoupaEstado.Peca> pecas = e.lista();
        // An empty list shows the empty state and skips clipping, the scrollbar and the status
        // line.
        if (pecas.isEmpty()) { vazio(g, e); return; }
        int[] faixa = visiveis(pecas.size(), e.rolagem, 3, 90);
        g.pushClip(199, 147, 382, 286);
        for (int i = faixa[0]; i < faixa[1]; i++)
            cartaoFrente(g, e, pecas.get(i), cartao(i, e.rolagem), revelacao(e, i, faixa[0]));
        g.popClip();
        barraRolagem(g, e, conteudo(pecas.size(), 3, 90, 6));
        int fim = Math.min(pecas.size(), faixa[1]);
        // The first index is 1-based and capped at the list size.
        g.text(t(e, "status.faixa", Math.min(pecas.size(), faixa[0] + 1), fim, pecas.size()),
            201, 439, 10, -10588548, false, 200);
        // The scroll hint appears only while more than 2 px of scrolling remain.
        if (maxRolagem(e) > 0 && e.rolagem < maxRolagem(e) - 2) {
            String txt = t(e, "status.role");
            double tw = g.textWidth(txt, 10);
            g.text(txt, 579 - tw - 12, 439, 10, -10588548, false, (int) tw + 4);
            MarketPortalScene.triangleDown(g, 571, 441,
                MarketPortalScene.alpha(-1531179, 0.7 + 0.3 * Math.sin(e.tempo * 4)));
        }
    }

    static void busca(GachaScene.Canvas g, GuardaRoupaEstado e) {
        int x = 201, y = 96, w = 268, h = 22;
        double hv = e.realce("busca");
        ChampionsPortalStyle.plate(g, x, y, w, h, 4, -536211176);
        // The underline takes the stronger of hover and typing, so typing always shows it fully.
        GachaScene.rect(g, x + 3, y + h - 1, w - 6, 1,
            e.digitando || hv > 0 ? MarketPortalScene.alpha(-1531179, Math.max(hv, e.digitando ? 1 : 0)) : 1078618233);
        MarketPortalScene.magnifier(g, x + 8, y + 7, e.digitando ? -469266 : -7561812);
        g.text(e.busca.isEmpty() ? t(e, "busca.dica") : e.busca, x + 24, y + 7, 10,
            e.busca.isEmpty() ? -10588548 : -1774093, false, w - 32);
        // The caret is visible when floor(tempo * 2) is even, a blink every half tempo unit.
        if (e.digitando && (int) (e.tempo * 2) % 2 == 0) {
            // With an empty query the caret sits at the text start and ignores the placeholder's
            // width.
            GachaScene.rect(g, x + 25 + (e.busca.isEmpty() ? 0 : g.textWidth(e.busca, 10)), y + 6, 1, 11, -1531179);
        }
    }

    static void ordem(GachaScene.Canvas g, GuardaRoupaEstado e) {
        int x = 475, y = 96, w = 104, h = 22;
        double hv = e.realce("ordem");
        ChampionsPortalStyle.button(g, x, y, w, h, hv, false, true, -1531179);
        g.text(t(e, "ordem." + e.ordem.name().toLowerCase(Locale.ROOT)), x + 8, y + 7, 10,
            hv > 0.1 ? -1774093 : -7561812, false, w - 22);
        MarketPortalScene.triangleDown(g, x + w - 13, y + 9, MarketPortalScene.alpha(-1531179, 0.6 + 0.4 * hv));
    }

    static void chip(GachaScene.Canvas g, GuardaRoupaEstado e, int[] c) {
        // 99 marks the set-filter chip. Any other c[4] is used as a Filtro ordinal. The set chip
        // is always drawn active.
        boolean conj = c[4] == 99;
        String key = conj ? "conj-filtro" : "filtro:" + GuardaRoupaEstado.Filtro.values()[c[4]].name();
        boolean ativo = conj || e.filtro.ordinal() == c[4];
        double hv = e.realce(key);
        int fill = ativo ? MarketPortalScene.alpha(UiTheme.mix(-16117476, -1531179, 0.22f), 0.95)
            : UiTheme.mix(-1072686297, -534761150, (float) hv);
        ChampionsPortalStyle.plate(g, c[0], c[1], c[2], c[3], 3, fill);
        if (ativo) GachaScene.rect(g, c[0] + 3, c[1] + c[3] - 1, c[2] - 6, 1, -1531179);
        else if (hv > 0.01) GachaScene.rect(g, c[0] + 3, c[1] + c[3] - 1, (c[2] - 6) * hv, 1,
            MarketPortalScene.alpha(-1531179, 0.7));
        int ic = ativo ? -469266 : hv > 0.1 ? -1774093 : -7561812;
        if (conj) {
            g.text(rotuloChipFiltro(e), c[0] + 8, c[1] + 5, 10, ic, false, c[2] - 24);
            MarketPortalScene.cross(g, c[0] + c[2] - 13, c[1] + 5, MarketPortalScene.alpha(ic, 0.9));
            return;
        }
        GuardaRoupaEstado.Filtro f = GuardaRoupaEstado.Filtro.values()[c[4]];
        if (f == GuardaRoupaEstado.Filtro.FAVORITOS) {
            estrela(g, c[0] + 10, c[1] + 9, 5, ativo ? -6234 : MarketPortalScene.alpha(-1325720, 0.8));
            g.text(Integer.toString(e.contagem(f)), c[0] + 18, c[1] + 5, 10, ic, false, c[2] - 20);
            return;
        }
        String rot = t(e, "filtro." + f.name().toLowerCase(Locale.ROOT));
        String qt = Integer.toString(e.contagem(f));
        double rw = g.textWidth(rot, 10);
        g.text(rot, c[0] + 8, c[1] + 5, 10, ic, false, (int) rw + 4);
        g.text(qt, c[0] + 8 + rw + g.textWidth(" ", 10), c[1] + 5, 10, ativo ? -1531179 : -10588548, false, 30);
    }

    static void vazio(GachaScene.Canvas g, GuardaRoupaEstado e) {
        double cx = 390, cy = 270;
        NucleoFx.glow(g, cx, cy, 50, -1531179, 0.08);
        iconeEspaco(g, e.espaco.equals("*") ? "*" : e.espaco, cx - 12, cy - 22, 24,
            MarketPortalScene.alpha(-7561812, 0.5));
        // The favourites message is used only when the favourites filter is on and no search is
        // typed.
        String s = e.filtro == GuardaRoupaEstado.Filtro.FAVORITOS && e.busca.isEmpty()
            ? t(e, "vazio.favoritos") : t(e, "vazio.filtros");
        g.text(t(e, "vazio.titulo"), cx, cy + 12, 12, -7561812, true, 348);
        List<String> linhas = g.lines(s, 10, 318);
        // At most two wrapped lines of the message are drawn.
        for (int i = 0; i < Math.min(2, linhas.size()); i++)
            g.text(linhas.get(i), cx, cy + 32 + i * 13, 10, -10588548, true, 338);
    }

}
