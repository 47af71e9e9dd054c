package com.melvora.core.client.ui;

import java.util.ArrayList;
import java.util.List;

/** Cena do guarda-roupa. */
final class GuardaRoupaScene {

    enum TipoAcao { EQUIPAR, REMOVER, COMPRAR, ORIGEM, BLOQUEADO, AGUARDE, MEU_VISUAL,
        SALVAR, CONJUNTO_EQUIPAR, CONJUNTO_VER, USAR_VISUAL, INDISPONIVEL, PACOTE_COMPRAR,
        PACOTE_VER, SEM_SALDO }

    record Acao(TipoAcao tipo, String rotulo, int cor, boolean habilitada) { }

    /**
     * Lays out a fixed grid of 8 slots. Saved visuals fill the first slots, the slot right after
     * them is the "new" button, and any remaining slots are empty. At 8 saved there is no "new"
     * slot.
     */
    static void salvos(GachaScene.Canvas g, GuardaRoupaEstado e) {
        g.text(t(e, "salvos.titulo"), 204, 98, 10, 0xFF94CFE2, false, 372);
        String limite = e.salvos().size() + "/8";
        g.text(limite, 576 - g.textWidth(limite, 10), 98, 10, 0xFF8C9DAC, false, 60);
        List<GuardaRoupaEstado.Salvo> salvos = e.salvos();
        for (int i = 0; i < 8; i++) {
            int[] c = salvoCaixa(i);
            // Staggered entrance: each slot starts 0.03 later and fades in over 0.22, so slot 7
            // begins at 0.21. Reduced motion shows every slot fully.
            double ap = e.reduzido ? 1 : ease((e.idadeAba - i * 0.03) / 0.22);
            // The opacity wrapper is only used while fading, so settled slots draw straight to the
            // base canvas.
            GachaScene.Canvas cg = ap < 1 ? new OpacityCanvas(g, ap) : g;
            if (i < salvos.size()) {
                GuardaRoupaEstado.Salvo s = salvos.get(i);
                double a = e.realce("visual:" + s.preset().id());
                boolean sel = s.preset().id().equals(e.salvoSel);
                boolean uso = s.preset().loadout().equals(e.aplicado());
                ChampionsPortalStyle.plate(cg, c[0], c[1], c[2], c[3], 5,
                        sel ? 0xED253A49 : UiTheme.mix(0xC8162330, 0xE8203142, (float) a));
                String status = s.usavel() ? (uso ? t(e, "salvos.em_uso") : "")
                        : t(e, "selo.indisponivel");
                boolean habitual = s.usavel() && uso;
                // Badge width is the rounded-up text width plus 9 of padding, and 9 more when in
                // use. The name's max width then shrinks by the same amount so the two never
                // overlap.
                int seloW = status.isEmpty() ? 0 : (int) Math.ceil(cg.textWidth(status, tam(e, 9)))
                        + 9 + (habitual ? 9 : 0);
                cg.text(s.preset().name(), c[0] + 9, c[1] + 7, 11,
                        uso ? 0xFF8EDB8C : s.usavel() ? 0xFFE4EDF3 : 0xFF8C9DAC,
                        false, seloW > 0 ? c[2] - 43 - seloW : c[2] - 46);
                int swatchX = c[0] + 9;
                // At most 6 swatches fit. Each is 26 wide with a 3 gap, hence the 29 step.
                for (int k = 0; k < Math.min(6, s.pecas().size()); k++) {
                    GuardaRoupaEstado.Peca peca = s.pecas().get(k);
                    ChampionsPortalStyle.plate(cg, swatchX, c[1] + 24, 26, 30, 3, 0xC0060C14);
                    GachaScene.rect(cg, swatchX + 3, c[1] + 24, 8, 1,
                            MarketPortalScene.alpha(cor(peca.raridade()), 0.9));
                    miniatura(cg, e, peca.item(), swatchX + 1, c[1] + 26, 24, 26,
                            peca.possuida() ? 0xFFFFFFFF : 0x60FFFFFF);
                    swatchX += 29;
                }
                if (seloW > 0) seloCartao(cg, e, c[0] + c[2] - 30 - seloW, c[1] + 7,
                        status, s.usavel() ? 0xFF8EDB8C : 0xFFEB9B7D, habitual, 1, seloW);
                double ap2 = e.realce("visual-apagar:" + s.preset().id());
                ChampionsPortalStyle.iconButton(cg, c[0] + c[2] - 26, c[1] + 6, 20, 20,
                        ap2, false, !pendente(e), 0xFFEB9B7D);
                MarketPortalScene.cross(cg, c[0] + c[2] - 20, c[1] + 12,
                        MarketPortalScene.alpha(ap2 > 0.1 ? 0xFFEB9B7D : 0xFF8C9DAC, 0.9));
                // A selected card gets the full outline. Otherwise the hover highlight fades in
                // with its value.
                if (sel) ChampionsPortalStyle.selection(cg, c[0], c[1], c[2], c[3], 1, 0xFFE8A2D5);
                else if (a > 0) ChampionsPortalStyle.selection(cg, c[0], c[1], c[2], c[3],
                        a, MarketPortalScene.alpha(0xFFE8A2D5, 0.85));
            } else if (i == salvos.size()) {
                double a = e.realce("visual-novo");
                // Saving is offered only when nothing is pending and the applied loadout has at
                // least one piece.
                boolean pronto = !pendente(e) && !e.aplicado().equipment().isEmpty();
                ChampionsPortalStyle.plate(cg, c[0], c[1], c[2], c[3], 5,
                        UiTheme.mix(0x700A111C, 0xC0203142, (float) a));
                anel(cg, c[0] + 2, c[1] + 2, c[2] - 4, c[3] - 4, 4,
                        MarketPortalScene.alpha(pronto ? 0xFFE8A2D5 : 0xFF8C9DAC,
                                0.25 + 0.4 * a));
                // The two bars form the plus sign, crossing at the card's horizontal centre and 23
                // below its top.
                GachaScene.rect(cg, c[0] + c[2] / 2.0 - 6, c[1] + 22, 12, 2,
                        pronto ? 0xFFF8D6EE : 0xFF5E6E7C);
                GachaScene.rect(cg, c[0] + c[2] / 2.0 - 1, c[1] + 17, 2, 12,
                        pronto ? 0xFFF8D6EE : 0xFF5E6E7C);
                cg.text(t(e, "salvos.novo"), c[0] + c[2] / 2.0, c[1] + 38, 10,
                        pronto ? 0xFFE4EDF3 : 0xFF5E6E7C, true, c[2] - 16);
            } else {
                ChampionsPortalStyle.plate(cg, c[0], c[1], c[2], c[3], 5, 0x500A111C);
                cg.text(t(e, "salvos.livre"), c[0] + c[2] / 2.0, c[1] + 27, 10,
                        MarketPortalScene.alpha(0xFF5E6E7C, 0.8), true, c[2] - 16);
            }
        }
    }

    static void palcoFrente(GachaScene.Canvas g, GuardaRoupaEstado e) {
        for (String zona : new String[]{"giro:-", "giro:+"}) {
            int[] r = giro(zona.endsWith("+"));
            double a = e.realce(zona);
            ChampionsPortalStyle.iconButton(g, r[0], r[1], r[2], r[3], a, false, true, 0xFFE8A2D5);
            MarketPortalScene.arrow(g, r[0] + 9, r[1] + 9, zona.endsWith("+"),
                    a > 0.1 ? 0xFFE4EDF3 : MarketPortalScene.alpha(0xFF8C9DAC, 0.8));
        }
        if (temAsas(e)) {
            double a = e.realce("asas");
            ChampionsPortalStyle.button(g, 609, 99, 118, 18, a, false, true, 0xFFE8A2D5);
            // A null wing mode is shown as "rest".
            String modo = t(e, "palco.asas." + (e.modoAsas == null ? "rest" : e.modoAsas));
            g.text(modo, 617, 104, 10, a > .1 ? 0xFFE4EDF3 : 0xFF8C9DAC, false, 104);
        }
        // Only the collection tab has a focused piece. The packs tab uses the carousel piece for
        // the burst instead.
        GuardaRoupaEstado.Peca foco = e.aba == GuardaRoupaEstado.Aba.COLECAO ? e.foco() : null;
        GuardaRoupaEstado.Peca flash = foco != null ? foco
                : e.aba == GuardaRoupaEstado.Aba.PACOTES ? e.pecaCarrossel() : null;
        // The star burst plays during the first 0.30 of the preview age, with t running 0 to 1.
        // Reduced motion skips it.
        if (!e.reduzido && flash != null && e.idadePrevia < .30) {
            double t = e.idadePrevia / .30, out = 1 - t;
            int estrela = UiTheme.mix(cor(flash.raridade()), 0xFFFFFFFF, .35f);
            int mx = 762, my = 255;
            for (int i = 0; i < 6; i++) {
                // Six stars 60 degrees apart, rotated by 0.4 rad. The radius grows from 46 to 86,
                // odd stars sit 14 further out, and the vertical spread is squashed to 0.9.
                double ang = i * Math.PI / 3 + 0.4;
                double raio = 46 + 40 * ease(t) + (i % 2) * 14;
                ClanRankArt.star(g, mx + Math.cos(ang) * raio, my + Math.sin(ang) * raio * 0.9,
                        (i % 2 == 0 ? 7 : 5) * (1 - 0.4 * t),
                        MarketPortalScene.alpha(estrela, 0.9 * out));
            }
            // The ring grows from radius 30 to 90 while fading out with the stars.
            NucleoFx.ring(g, mx, 350, 30 + 60 * ease(t), MarketPortalScene.alpha(estrela, 0.65 * out));
        }
        String status;
        int statusCor;
        if (e.aba == GuardaRoupaEstado.Aba.COLECAO && foco != null) {
            if (foco.equipada()) {
                status = foco.situacao() == GuardaRoupaEstado.Situacao.OCULTO
                        ? t(e, "palco.oculto") : t(e, "palco.equipado");
                statusCor = foco.situacao() == GuardaRoupaEstado.Situacao.OCULTO ? 0xFF8C9DAC : 0xFF8EDB8C;
            } else { status = t(e, "palco.experimentando"); statusCor = 0xFFE8A2D5; }
        } else if (e.aba == GuardaRoupaEstado.Aba.CONJUNTOS && e.conjunto(e.conjuntoSel) != null) {
            status = t(e, "palco.experimentando"); statusCor = 0xFFE8A2D5;
        } else if (e.aba == GuardaRoupaEstado.Aba.SALVOS && e.salvo(e.salvoSel) != null) {
            status = t(e, "palco.previa_visual"); statusCor = 0xFFE8A2D5;
        } else if (e.aba == GuardaRoupaEstado.Aba.PACOTES && e.pacoteAtual() != null) {
            status = t(e, "palco.pacote"); statusCor = 0xFFE8A2D5;
        } else { status = t(e, "palco.seu_visual"); statusCor = 0xFF94CFE2; }
        // The tag is right-aligned so that its plate ends at x 919. It is the text width plus 14
        // wide.
        int tag = tam(e, 9), trw = (int) g.textWidth(status, tag) + 14;
        ChampionsPortalStyle.plate(g, 919 - trw - 4, 99, trw, tag + 4, 3,
                MarketPortalScene.alpha(UiTheme.mix(0xFF0A111C, statusCor, 0.22f), 0.95));
        GachaScene.rect(g, 919 - trw - 4, 102, 1, tag - 2, statusCor);
        g.text(status, 919 - trw + 4, 101, tag, UiTheme.mix(statusCor, 0xFFFFFFFF, 0.3f), false, trw - 8);

        switch (e.aba) {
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
            // The press offset shifts the label down while the button is held.
            double prem = e.clique("acao");
            ChampionsPortalStyle.button(g, x, y, w, h,
                    acao.habilitada() ? a : 0, acao.habilitada(), acao.habilitada(), acao.cor());
            if (acao.tipo() == TipoAcao.AGUARDE) ChampionsPortalStyle.loading(g, x + 8, y + 23,
                    w - 16, e.tempo, acao.cor(), e.reduzido);
            int fg = acao.habilitada() ? UiTheme.mix(acao.cor(), 0xFFFFFFFF, .45f) : 0xFF5E6E7C;
            // Purchase labels put the currency icon left of the centred text. The text is nudged 7
            // right to balance the icon.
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

    /**
     * Returns {x, y, w, h} of a rotate button. The left one is at 609 and the right one at 893.
     */
    static int[] giro(boolean direita) {
        return new int[]{direita ? 893 : 609, 299, 22, 26};
    }

    static void placa(GachaScene.Canvas g, GuardaRoupaEstado e, String nome, int nomeCor,
                      String meta, int metaCor, double ap) {
        int x = 607, w = 310, y = 355, yFim = 413, cx = 762;
        // fundo em degradê vertical, transparente no topo
        g.triangle(x, y, 0x0005090E, x + w, y, 0x0005090E, x + w, yFim, 0xF005090E);
        g.triangle(x, y, 0x0005090E, x + w, yFim, 0xF005090E, x, yFim, 0xF005090E);
        // The fade applies only to the texts. The gradient background is always drawn at full
        // strength.
        GachaScene.Canvas a = ap < 1 ? new OpacityCanvas(g, ap) : g;
        a.text(nome, cx, 363, 13, nomeCor, true, 290);
        a.text(meta, cx, 380, 10, metaCor, true, 290);
    }

    /**
     * Shared y of the third text line below the name plate, used by every card variant.
     */
    static int linha3() { return 395; }

    static void ficha(GachaScene.Canvas g, GuardaRoupaEstado e, GuardaRoupaEstado.Peca p) {
        int fw = 290, cx = 762;
        // Opacity starts at 0.35 and reaches 1 once the preview is 0.18 old.
        double ap = e.reduzido ? 1 : ease(e.idadePrevia / 0.18);
        // A piece whose slot id is not among the slots shows no area suffix.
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
                if (conjunto != null) {
                    String extra = t(e, "palco.conjunto", conjunto.nome(),
                            conjunto.possuidas(), conjunto.pecas().size());
                    // Append the set progress when both texts fit the 290 width. Otherwise show
                    // only the set text if that fits, or else keep the base text.
                    if (g.textWidth(texto + "  ·  " + extra, 10) + 12 <= fw)
                        texto += "  ·  " + extra;
                    else if (g.textWidth(extra, 10) + 12 <= fw) texto = extra;
                }
                // Width is capped at the card width. The check icon takes the first 12 px.
                double w = Math.min(fw, g.textWidth(texto, 10) + 12);
                MarketPortalScene.check(a, cx - w / 2.0, py + 1, 0xFF8EDB8C);
                a.text(texto, cx - w / 2.0 + 12, py, 10, 0xFF8EDB8C, false, (int) w - 10);
            }
            case A_VENDA -> {
                String texto = t(e, "palco.preco", e.textos().numero(p.preco()));
                double w = g.textWidth(texto, 11) + 16;
                a.icon("championscore:textures/legacy/necrotempus/textures/iconlumen.png",
                        cx - w / 2.0, py - 1, 12);
                a.text(texto, cx - w / 2.0 + 16, py, 11, 0xFFD6FFFA, false, (int) w);
            }
            case BLOQUEADO -> {
                String texto = origem(e, p);
                double w = Math.min(fw, g.textWidth(texto, 10) + 14);
                cadeado(a, cx - w / 2.0, py, 0xFFEBC568);
                a.text(texto, cx - w / 2.0 + 13, py, 10, 0xFFFFE7A6, false, (int) w - 12);
            }
            case INDISPONIVEL -> a.text(t(e, "situacao.indisponivel"),
                    cx, py, 10, 0xFFEB9B7D, true, fw);
            default -> { }
        }
    }

    static void fichaVisual(GachaScene.Canvas g, GuardaRoupaEstado e) {
        int total = e.aplicado().equipment().size(), cx = 762;
        placa(g, e, t(e, "palco.seu_visual_titulo"), 0xFFE4EDF3,
                t(e, "visual.pecas", total), 0xFF8C9DAC, 1);
        g.text(t(e, e.aba == GuardaRoupaEstado.Aba.VISUAL ? "palco.dica_visual" : "palco.dica_curta"),
                cx, linha3(), 10, 0xFF5E6E7C, true, 290);
    }

    static void fichaConjunto(GachaScene.Canvas g, GuardaRoupaEstado e) {
        GuardaRoupaEstado.Conjunto conjunto = e.conjunto(e.conjuntoSel);
        int mid = 762;
        if (conjunto == null) {
            placa(g, e, t(e, "conjuntos.vazio"), 0xFF5E6E7C, "", 0xFF5E6E7C, 1);
            return;
        }
        placa(g, e, conjunto.nome(), conjunto.completo() ? 0xFFFFE7A6 : 0xFFE4EDF3,
                t(e, "conjuntos.pecas", conjunto.possuidas(), conjunto.pecas().size()),
                conjunto.completo() ? 0xFFEBC568 : 0xFF8C9DAC, 1);
        if (conjunto.completo()) g.text(t(e, conjunto.emUso() ? "conjuntos.dica_uso"
                        : "conjuntos.dica_completo"),
                mid, linha3(), 10, conjunto.emUso() ? 0xFF8EDB8C : 0xFFEBC568, true, 290);
        else {
            // Collects the names of unowned pieces in set order for the hint line.
            List<String> faltam = new ArrayList<>();
            for (var peca : conjunto.pecas()) if (!peca.possuida()) faltam.add(peca.nome());
            g.text(t(e, "conjuntos.faltam", String.join(", ", faltam)),
                    mid, linha3(), 10, MarketPortalScene.alpha(0xFF8C9DAC, .95),
                    true, 290);
        }
    }

    static void fichaSalvo(GachaScene.Canvas g, GuardaRoupaEstado e) {
        GuardaRoupaEstado.Salvo s = e.salvo(e.salvoSel);
        int mid = 762;
        // With no selected saved visual, the current-look card is shown instead.
        if (s == null) { fichaVisual(g, e); return; }
        placa(g, e, s.preset().name(), 0xFFE4EDF3,
                t(e, "visual.pecas", s.preset().loadout().equipment().size()),
                0xFF8C9DAC, 1);
        g.text(t(e, s.usavel() ? "salvos.dica" : "salvos.dica_indisponivel"), mid, linha3(), 10,
                s.usavel() ? 0xFF5E6E7C : MarketPortalScene.alpha(0xFFEB9B7D, .9),
                true, 290);
    }
}
