package com.melvora.core.client.ui;

import java.util.List;

/**
 * Abas do portal de bosses além da tela de luta: o Códice (grade e detalhe),
 * as Recompensas e o Histórico de uma dimensão.
 *
 * Cada função desenha direto no Canvas, sem guardar estado; os hits clicáveis
 * são registrados em tela.v.botoes.
 */
final class BossPortalSceneAbas {
    /**
     * Static helpers only; never instantiated.
     */
    private BossPortalSceneAbas() {}

    /**
     * Character that txE, lwE and txCE split on and draw by hand with a fixed advance; recompensas
     * also looks for it in the rift TP text to pick a colour.
     */
    static final char ESTRELA = '★';
    /**
     * Cap on codex cards per grid; with four per row in the two-row layout this gives at most two
     * rows.
     */
    static final int CARDS_GRADE = 8;

    /** Nome exibido de um marco, pela chave dele. */
    static String marcoNome(BossPortalSceneDados.Marco marco) {
        // Picks the label by the milestone key. For "vitorias", ate() == 1 selects the singular
        // text, so a target of 1 gives "marco.vitoria1" and a target of 3 gives "marco.vitorias"
        // with 3. "vinculo" reuses the plural text with no singular case. Any other key is
        // resolved through chave on the key itself.
        return switch (marco.chave()) {
            case "vitorias" -> marco.ate() == 1 ? BossPortalScenePecas.t("marco.vitoria1")
                : BossPortalScenePecas.t("marco.vitorias", marco.ate());
            case "vinculo" -> BossPortalScenePecas.t("marco.vitorias", marco.ate());
            case "ouros" -> BossPortalScenePecas.t("marco.ouros", marco.ate());
            case "conjuntos" -> BossPortalScenePecas.t("marco.conjuntos", marco.ate());
            default -> BossPortalScenePecas.chave(marco.chave());
        };
    }

    /**
     * One codex card: art box on top, then the name and a line with an icon and the victory count.
     * melhor below zero means no medal. The card is a fight already had (luta) when it has at
     * least one victory or a medal; otherwise the boss is drawn only as a shadow and labelled
     * "nunca".
     */
    static void cardBoss(GachaScene.Canvas canvas, BossPortalSceneDados.Tela tela, BossPortalSceneDados.Boss boss,
        int x, int y, int w, int h, int vitorias, int melhor, boolean sel) {
        // The same key is used for the Hit and for tela.over, so hover on this card feeds back
        // into its own highlight on later frames.
        String chaveHit = "bp-boss:" + boss.id();
        tela.v.botoes.add(new PortalScene.Hit(chaveHit, BossPortalScenePecas.chave(boss.nomeKey()), x, y, w, h, true));
        // A selected card counts as fully hovered; an unselected card hovered at 0.4 gets a 0.4
        // tint and outline.
        double over = Math.max(sel ? 1.0 : 0.0, tela.over(chaveHit));
        boolean luta = vitorias > 0 || melhor >= 0;
        boolean uni = boss.cat() == BossPortalSceneDados.Cat.UNIVERSAL;
        int cat = uni ? -5796865 : -34227;
        ChampionsPortalStyle.plate(canvas, x, y, w, h, 5, ConvergenciaFx.mix(-451335881, cat, 0.12 * over));
        // caixa da arte; o desenho não sai do recorte
        int artH = h - 44;
        ChampionsPortalStyle.plate(canvas, x + 4, y + 4, w - 8, artH, 4, uni ? -16054506 : -16117994);
        canvas.pushClip(x + 4, y + 4, w - 8, artH);
        NucleoFx.glow(canvas, x + w / 2.0, y + artH * 0.55, w * 0.45, cat, luta ? 0.34 : 0.16);
        // Art size is bounded by the box height and by 108% of its inner width. For a 176×342
        // card, artH = 298 and the inner width is 168, so d = min(286.08, 181.44) = 181.44.
        double d = Math.min(artH * 0.96, (w - 8) * 1.08);
        // ancoragem vertical da arte, pela base
        double arteCy = y + 4 + artH / 2.0 + d / 2.0 - 2;
        // boss nunca enfrentado aparece só como sombra
        if (luta) BossPortalScenePecas.arte(canvas, boss.id(), x + w / 2.0, arteCy, d, -1);
        else BossPortalScenePecas.sombra(canvas, boss.id(), x + w / 2.0, arteCy, d, -14998480);
        canvas.popClip();

        // Medal badge in the top-right corner, only when a best medal exists.
        if (melhor >= 0) BossPortalScenePecas.medalha(canvas, x + w - 18, y + 18, 24, melhor, 1);
        // o nome encolhe a fonte (até 9) até caber na largura do card
        String nome = BossPortalScenePecas.chave(boss.nomeKey());
        double pNome = 11.0;
        while (pNome > 9 && canvas.textWidth(nome, pNome) > w - 16) pNome -= 1;
        // Shifting down by half the lost points keeps the name centred as it shrinks; at size 9 it
        // sits 1px lower than at 11.
        BossPortalScenePecas.tx(canvas, nome, x + 8, y + artH + 8 + (11.0 - pNome) / 2.0, pNome, luta ? -1774093 : -7561812, w - 16);
        // Universal bosses get the rift icon with a glow; the others get a planet dot coloured by
        // their planet.
        if (uni) {
            NucleoFx.glow(canvas, x + 12, y + artH + 28, 7, -5796865, 0.30);
            BossPortalScenePecas.iconeFenda(canvas, x + 12, y + artH + 28, 13, 1);
        } else {
            BossPortalScenePecas.planeta(canvas, x + 12, y + artH + 28, 3.5, BossPortalScenePecas.corPlaneta(boss.planeta()), 1);
        }
        // The singular text is used only at exactly one victory. A card with a medal but zero
        // victories still counts as luta and gets the plural text with 0.
        BossPortalScenePecas.tx(canvas, luta
            ? (vitorias == 1 ? BossPortalScenePecas.t("vitoria1") : BossPortalScenePecas.t("vitorias", vitorias))
            : BossPortalScenePecas.t("nunca"), x + 20, y + artH + 24, 9, luta ? -7561812 : -10588548, w - 26);
        // The outline is drawn last so it covers everything else; hover values at 0.01 or below
        // skip it.
        if (over > 0.01) ChampionsPortalStyle.selection(canvas, x, y, w, h, over, cat);
    }

    /**
     * Placeholder for unreleased slots. It registers no Hit, so it cannot be clicked, and it uses
     * the same art/label split as cardBoss.
     */
    static void cardTravado(GachaScene.Canvas canvas, int x, int y, int w, int h) {
        ChampionsPortalStyle.plate(canvas, x, y, w, h, 5, -1340924118);
        int artH = h - 44;
        ChampionsPortalStyle.plate(canvas, x + 4, y + 4, w - 8, artH, 4, -16118252);
        canvas.pushClip(x + 4, y + 4, w - 8, artH);
        ConvergenciaFx.estrelas(canvas, x + 4, y + 4, w - 8, artH, -10588548, 3, 0.5);
        BossPortalScenePecas.fenda(canvas, x + w * 0.5, y + artH / 2.0 + 4, artH * 0.8, 1.2, -12958124, -10588548, 0, 0.8);
        canvas.popClip();
        // Draws the lock at twice its size around a point slightly up and left of the art centre.
        canvas.pushTransform(x + w / 2.0 - 10, y + artH / 2.0 - 8, 0, 2);
        ConvergenciaFx.lock(canvas, 0, 0, -7561812);
        canvas.popTransform();
        // por largura, não por truncagem: a condição vai por extenso ou não vai
        String sub = BossPortalScenePecas.t("dimensoes") + " · " + BossPortalScenePecas.t("embreve");
        // When the combined text is too wide, only the "embreve" part is kept.
        if (BossPortalScenePecas.lw(canvas, sub, 11) > w - 16) sub = BossPortalScenePecas.t("embreve");
        BossPortalScenePecas.tx(canvas, sub, x + 8, y + artH + 8, 11, -7561812, w - 16);
        // The second line is left out entirely when it does not fit in w - 16, rather than being
        // cut.
        if (canvas.textWidth(BossPortalScenePecas.t("travado_t"), 9) <= w - 16)
            BossPortalScenePecas.tx(canvas, BossPortalScenePecas.t("travado_t"), x + 8, y + artH + 24, 9, -10588548, w - 16);
    }

    /**
     * Codex grid in a fixed 924×378 panel at (18, 88), so its right edge is at 942. The header on
     * the right shows how many bosses of this category have been faced against the number of
     * entries.
     */
    static void codiceGrade(GachaScene.Canvas canvas, BossPortalSceneDados.Tela tela) {
        int x = 18, y = 88, w = 924, h = 378;
        int acc = tela.acc();
        ChampionsPortalStyle.panel(canvas, x, y, w, h, -217048281, acc);
        BossPortalScenePecas.tx(canvas, BossPortalScenePecas.t("codice"), x + 14, y + 10, 10, acc, 200);
        java.util.List<BossPortalSceneDados.CodiceE> entradas = tela.v.codiceDe(tela.cat);
        BossPortalScenePecas.txD(canvas, BossPortalScenePecas.t("codice.conta", tela.v.enfrentados(tela.cat), entradas.size()),
            x + w - 14, y + 11, 9, -7561812, 240);
        int gx = x + 8, gy = y + 28;
        // Entries beyond CARDS_GRADE are not drawn.
        int n = Math.min(CARDS_GRADE, entradas.size());
        // Até 5 cards cabem numa linha só; acima disso, duas linhas de 4.
        // No universal, o espaço que sobra vira o card travado.
        if (n <= 5) {
            // Five 176px cards with 7px gaps take 5·176 + 4·7 = 908 = w - 16 exactly, so a single
            // row fills the panel; cards are h - 36 = 342 tall.
            int cardW = 176, gap = 7, cardH = h - 36;
            for (int i = 0; i < n; i++) {
                BossPortalSceneDados.CodiceE e = entradas.get(i);
                // A card is drawn selected only when it is the boss currently in tela and
                // ativo(tela.estado) holds.
                cardBoss(canvas, tela, tela.v.boss(e.bossId()), gx + i * (cardW + gap), gy, cardW, cardH,
                    e.vitorias(), e.melhor(), e.bossId().equals(tela.boss.id()) && BossPortalSceneDados.ativo(tela.estado));
            }
            // The locked card takes all remaining slots of the five. With n = 3 it starts at gx +
            // 3·183 = gx + 549 and is 2·176 + 7 = 359 wide, ending exactly at 908.
            if (tela.cat == BossPortalSceneDados.Cat.UNIVERSAL && n <= 4)
                cardTravado(canvas, gx + n * (cardW + gap), gy, (5 - n) * cardW + (4 - n) * gap, cardH);
            return;
        }
        // Four columns in the same 908px: (924 - 16 - 21) / 4 = 221 by integer division; rows are
        // (378 - 36 - 7) / 2 = 167 tall.
        int cardW = (w - 16 - 3 * 7) / 4;
        int cardH = (h - 36 - 7) / 2;
        for (int i = 0; i < n; i++) {
            BossPortalSceneDados.CodiceE e = entradas.get(i);
            // i % 4 gives the column and i / 4 the row; i = 5 lands in column 1 of the second row.
            cardBoss(canvas, tela, tela.v.boss(e.bossId()), gx + (i % 4) * (cardW + 7), gy + (i / 4) * (cardH + 7),
                cardW, cardH, e.vitorias(), e.melhor(), e.bossId().equals(tela.boss.id()) && BossPortalSceneDados.ativo(tela.estado));
        }
        // This branch runs only for n ≥ 5, so n - 4 cards already sit in row two and the locked
        // card fills the rest. With n = 6 it starts two columns in and is 2·221 + 7 = 449 wide.
        if (tela.cat == BossPortalSceneDados.Cat.UNIVERSAL && n < CARDS_GRADE)
            cardTravado(canvas, gx + (n - 4) * (cardW + 7), gy + cardH + 7, (CARDS_GRADE - n) * cardW + (CARDS_GRADE - 1 - n) * 7, cardH);
    }

    /**
     * Detail view of the entry in tela.v.detalhe as three panels in a row: portrait and dossier
     * (18 to 318), strikes (326 to 638) and prizes with milestones (646 to 942), with 8px gaps
     * between them.
     */
    static void codiceDetalhe(GachaScene.Canvas canvas, BossPortalSceneDados.Tela tela) {
        BossPortalSceneDados.CodiceE e = tela.v.codice(tela.v.detalhe);
        // Without a matching entry the grid is drawn instead, so the tab is never blank.
        if (e == null) {
            codiceGrade(canvas, tela);
            return;
        }
        BossPortalSceneDados.Boss boss = tela.v.boss(e.bossId());
        int cat = BossPortalSceneDados.corCat(e.cat());
        int catHi = BossPortalSceneDados.corCatHi(e.cat());
        int x = 18, y = 88, w = 300, h = 378;
        // retrato
        ChampionsPortalStyle.plate(canvas, x, y, w, h, 8, -301527529);
        // The clip keeps the gradients and the category glow inside the portrait plate.
        canvas.pushClip(x, y, w, h);
        BossPortalScenePecas.gradV(canvas, x + 1, y + 40, w - 2, 200, ConvergenciaFx.alpha(cat, 0), ConvergenciaFx.alpha(ConvergenciaFx.mix(cat, -16314857, 0.55), 0.32));
        GachaScene.rect(canvas, x + 1, y + 239, w - 2, 1, ConvergenciaFx.alpha(cat, 0.4));
        BossPortalScenePecas.gradV(canvas, x + 1, y + 240, w - 2, 40, -15921130, ConvergenciaFx.alpha(-16314857, 0));
        // brilho da categoria atrás do retrato
        NucleoFx.glow(canvas, x + w / 2.0, y + 150, 100, cat, 0.30);
        canvas.popClip();
        // seta de volta à grade, no cabeçalho do painel
        double overVolta = tela.over("bp-todos");
        BossPortalScenePecas.triEsq(canvas, x + 10, y + 11, overVolta > 0.3 ? -1774093 : -7561812);
        BossPortalScenePecas.tx(canvas, BossPortalScenePecas.t("todos_bosses"), x + 20, y + 10, 9, overVolta > 0.3 ? -1774093 : -7561812, 200);
        // The hit area spans the arrow and the label: label width plus 20, 18px tall, starting 4px
        // left of the arrow.
        tela.v.botoes.add(new PortalScene.Hit("bp-todos", BossPortalScenePecas.t("todos_bosses"), x + 6, y + 5,
            (int) canvas.textWidth(BossPortalScenePecas.t("todos_bosses"), 9) + 20, 18, true));
        String nome = BossPortalScenePecas.up(BossPortalScenePecas.chave(boss.nomeKey()));
        // The title size is capped at 22.5. The y offset grows by 0.75 per point below that, so a
        // title fitted at 18.5 is drawn 3px lower.
        double pTit = Math.min(22.5, BossPortalScenePalco.tamanhoTitulo(canvas, nome, w - 24));
        BossPortalScenePecas.title(canvas, nome, x + w / 2.0, y + 28 + (22.5 - pTit) * 0.75, pTit, catHi, cat, 1);
        BossPortalScenePecas.txC(canvas, BossPortalScenePecas.chaveOuVazio(e.tituloKey()), x + w / 2.0, y + 54, 9, -1774093, w - 20);
        // boss nunca enfrentado aparece só como sombra
        if (e.vitorias() <= 0 && e.melhor() < 0) BossPortalScenePecas.sombra(canvas, boss.id(), x + w / 2.0, y + 262, 196, -14998480);
        else BossPortalScenePecas.arte(canvas, boss.id(), x + w / 2.0, y + 262, 196, -1);
        // dossiê
        int dy = y + 272;
        // Dossier rows are 23px apart from y + 272, so the best-medal row after the two rows
        // starts at y + 318.
        String[][] dossie = {
            {BossPortalScenePecas.t("c.vitorias"), Integer.toString(e.vitorias())},
            {BossPortalScenePecas.t("c.recorde"), Integer.toString(e.recorde())},
        };
        for (String[] row : dossie) {
            BossPortalScenePecas.placaP(canvas, x + 8, dy, w - 16, 20.0, 3, -753194696);
            BossPortalScenePecas.tx(canvas, row[0], x + 16, dy + 6, 9, -7561812, 170);
            BossPortalScenePecas.txD(canvas, row[1], x + w - 16, dy + 5, 10, -1774093, 50);
            dy += 23;
        }
        // The best-medal row is slightly tinted. Its medal and name appear only when melhor ≥ 0,
        // and the name is right-aligned 32px from the edge to leave room for the medal. melhor
        // indexes COR_MED directly.
        BossPortalScenePecas.placaP(canvas, x + 8, dy, w - 16, 20.0, 3, ConvergenciaFx.mix(-753194696, -1325720, 0.08));
        BossPortalScenePecas.tx(canvas, BossPortalScenePecas.t("c.melhor"), x + 16, dy + 6, 9, -7561812, 150);
        if (e.melhor() >= 0) {
            BossPortalScenePecas.medalha(canvas, x + w - 22, dy + 10, 16, e.melhor(), 1);
            BossPortalScenePecas.txD(canvas, BossPortalScenePecas.medNome(e.melhor()), x + w - 32, dy + 5, 10, BossPortalScenePecas.COR_MED[e.melhor()], 70);
        }
        dy += 25;
        boolean uni = e.cat() == BossPortalSceneDados.Cat.UNIVERSAL;
        // The heading differs by category: where universal bosses appear, or where the others
        // drop.
        BossPortalScenePecas.tx(canvas, BossPortalScenePecas.t(uni ? "onde_surge" : "onde_cai"), x + 12, dy + 1, 9, cat, w - 24);
        if (!uni) {
            // Packs place names greedily into one line. Each candidate is measured together with
            // the " · +N" suffix for the places still left, so the suffix always fits too. For
            // example, with qt = 4 and only two names fitting, the line becomes "A · B · +2".
            String linha = "";
            int cabem = 0;
            int qt = e.lugares().size();
            for (int i = 0; i < qt; i++) {
                String prox = linha.isEmpty() ? BossPortalScenePecas.chave(e.lugares().get(i))
                    : linha + " · " + BossPortalScenePecas.chave(e.lugares().get(i));
                String txt = i + 1 < qt ? prox + " · +" + (qt - i - 1) : prox;
                // Stops at the first name that overflows; later, shorter names are not tried.
                if (BossPortalScenePecas.lw(canvas, txt, 9) > w - 22) break;
                linha = prox;
                cabem = i + 1;
            }
            // If not even the first name fits, the line is just "+qt". An empty list leaves the
            // line empty.
            if (cabem < qt) linha = linha.isEmpty() ? "+" + qt : linha + " · +" + (qt - cabem);
            BossPortalScenePecas.tx(canvas, linha, x + 12, dy + 13, 9, -1774093, w - 22);
        } else {
            BossPortalScenePecas.par(canvas, BossPortalScenePecas.t("abismo_nota"), x + 12, dy + 13, 9, -1774093, w - 22, 10, false);
        }

        // golpes
        int gx = 326, gw = 312;
        // Strike panel tinted with the category colour, holding up to five 68px rows: 28 + 5·68 =
        // 368 fits inside the 378 height.
        ChampionsPortalStyle.panel(canvas, gx, y, gw, h, -217048281, cat);
        BossPortalScenePecas.tx(canvas, BossPortalScenePecas.t("golpes_t"), gx + 14, y + 10, 10, cat, 200);
        int cy = y + 28;
        int rh = 68;
        int contGolpe = 0;
        for (BossPortalSceneDados.Golpe gp : e.golpes()) {
            // The post-increment lets five strikes through and breaks when the sixth arrives.
            if (contGolpe++ >= 5) break;
            // Apex strikes get a category tint on their plate, a category-coloured side bar and
            // the highlight colour for their name.
            boolean apice = gp.apice();
            BossPortalScenePecas.placaP(canvas, gx + 6, cy, gw - 12, rh - 3, 3,
                apice ? ConvergenciaFx.mix(-753194696, cat, 0.10) : -753194696);
            GachaScene.rect(canvas, gx + 6, cy + 4, 2, rh - 11, ConvergenciaFx.alpha(apice ? cat : -2076086, 0.9));
            BossPortalScenePecas.aviso(canvas, gp.aviso(), gx + 34, cy + (rh - 3) / 2.0, cat);
            BossPortalScenePecas.tx(canvas, BossPortalScenePecas.chave(gp.nomeKey()), gx + 60, cy + 12, 12, apice ? catHi : -1774093, gw - 72);
            BossPortalScenePecas.par(canvas, BossPortalScenePecas.chave(gp.dicaKey()), gx + 60, cy + 30, 9, -7561812, gw - 72, 11, false);
            cy += rh;
        }

        // prêmios de ouro + marcos
        int ex = 646, ew = 296;
        // The header's right side shows tela.faseNome(), the phase the prizes below belong to.
        ChampionsPortalStyle.panel(canvas, ex, y, ew, h, -217048281, cat);
        BossPortalScenePecas.tx(canvas, BossPortalScenePecas.t("premios_ouro"), ex + 14, y + 10, 10, cat, 150);
        BossPortalScenePecas.txD(canvas, tela.faseNome(), ex + ew - 14, y + 11, 9, -6234, 120);
        int py = y + 26;
        // Medal indices run from 2 down to 0, so index 2 is listed first. Rows are 39px apart,
        // starting 26 below the panel top.
        for (int m = 2; m >= 0; m--) {
            BossPortalSceneDados.Premio pr = tela.premio(e.cat(), m);
            BossPortalScenePecas.placaP(canvas, ex + 6, py, ew - 12, 36, 3, -753194696);
            GachaScene.rect(canvas, ex + 6, py + 4, 2, 28, ConvergenciaFx.alpha(BossPortalScenePecas.COR_MED[m], 0.9));
            BossPortalScenePecas.medalha(canvas, ex + 24, py + 18, 24, m, 1);
            double dir = ex + ew - 12;
            // valor de TP alinhado à direita; os itens param antes dele
            double tw = BossPortalScenePecas.valorTp(canvas, dir, py + 4, 10, BossPortalScenePecas.tp(pr.tp()), m == 2 ? -6234 : -1774093, 80);
            double ix = ex + 40;
            for (BossPortalSceneDados.Item it : pr.itens()) {
                int s = 16;
                // Checks the icon plus its quantity width against the space left; the first item
                // that would overlap the TP ends the row, and later items are not tried.
                if (ix + s + 1 + BossPortalScenePecas.qtdW(canvas, it.qtd(), 9) > dir - 4 - tw) break;
                ConvergenciaFx.obj(canvas, it.enc(), it.tex(), ix + s / 2.0, py + 17 + s / 2.0, s, 1);
                ix += s + 1;
                // Advances by the 16px icon, 1px, the quantity's returned width and 2px of
                // spacing.
                ix += BossPortalScenePecas.qtd(canvas, it.qtd(), ix, py + 20, 9, -7561812, 22) + 2;
            }
            BossPortalScenePecas.tx(canvas, BossPortalScenePecas.up(BossPortalScenePecas.medNome(m)), ex + 40, py + 5, 9, BossPortalScenePecas.COR_MED[m], 90);
            py += 39;
        }
        // Separator and "marcos" heading; after them py is y + 166.
        py += 2;
        GachaScene.rect(canvas, ex + 12, py, ew - 24, 1, 625633401);
        py += 6;
        BossPortalScenePecas.tx(canvas, BossPortalScenePecas.t("marcos"), ex + 14, py, 10, cat, 150);
        py += 15;
        int contMarco = 0;
        // Up to four milestones at 39px each: 166 + 4·39 = 322, inside the panel.
        for (BossPortalSceneDados.Marco mc : e.marcos()) {
            if (contMarco++ >= 4) break;
            // Progress is clamped to 1, and ate() ≤ 0 gives 0, so such a milestone never counts as
            // done. With de 3 and ate 5, p = 0.6 and the bar fill is 26.4px of 44.
            double p = mc.ate() > 0 ? Math.min(1.0, (double) mc.de() / mc.ate()) : 0.0;
            boolean feito = p >= 1.0;
            BossPortalScenePecas.placaP(canvas, ex + 6, py, ew - 12, 36, 3,
                feito ? ConvergenciaFx.mix(-753194696, -7414900, 0.06) : -753194696);
            if (feito) ConvergenciaFx.check(canvas, ex + 13, py + 7, -7414900);
            else NucleoFx.crystal(canvas, ex + 17, py + 11, 4, -14010299);
            BossPortalScenePecas.tx(canvas, marcoNome(mc), ex + 26, py + 5, 10, feito ? -1774093 : -7561812, ew - 86);
            BossPortalScenePecas.tx(canvas, BossPortalScenePecas.chave(mc.premioKey()), ex + 26, py + 19, 9, -10588548, ew - 40);
            // The count text shows the raw de/ate even when de exceeds ate; only p is clamped.
            BossPortalScenePecas.txD(canvas, mc.de() + "/" + mc.ate(), ex + ew - 14, py + 5, 9, feito ? -7414900 : -7561812, 44);
            // The progress bar appears only for milestones not yet done.
            if (!feito) {
                GachaScene.rect(canvas, ex + ew - 58, py + 30, 44, 2, ConvergenciaFx.alpha(-11900807, 0.35));
                GachaScene.rect(canvas, ex + ew - 58, py + 30, 44 * p, 2, ConvergenciaFx.alpha(cat, 0.9));
            }
            py += 39;
        }
    }

    /**
     * Rewards table for all phases plus prize boxes for the player's phase. The legend formats
     * fat[0] to fat[2], so tela.v.fatores needs at least three values. Columns: label 170, rift
     * 90, then three 104px medal columns for the world category, a 12px gap and three more for the
     * universal one. This gives mundCol = 286 and uniCol = 610, ending at 922.
     */
    static void recompensas(GachaScene.Canvas canvas, BossPortalSceneDados.Tela tela) {
        int x = 18, y = 88, w = 924, h = 378;
        int acc = tela.acc();
        ChampionsPortalStyle.panel(canvas, x, y, w, h, -217048281, acc);
        BossPortalScenePecas.tx(canvas, BossPortalScenePecas.t("rec.titulo"), x + 14, y + 10, 10, acc, 400);
        int[] fat = tela.v.fatores;
        BossPortalScenePecas.txD(canvas, BossPortalScenePecas.t("rec.legenda",
            BossPortalScenePecas.pct(fat[0]), BossPortalScenePecas.pct(fat[1]), BossPortalScenePecas.pct(fat[2])),
            x + w - 14, y + 11, 9, -7561812, 400);

        int gx = x + 8, labW = 170, riftW = 90, medW = 104;
        int mundCol = gx + labW + riftW, uniCol = mundCol + 3 * medW + 12;
        // cabeçalho em duas camadas
        int hy = y + 28;
        // Header plate 42px tall: group titles on its top line (hy + 4) and medal names on the
        // second (hy + 21).
        BossPortalScenePecas.placaP(canvas, gx, hy, w - 16, 42.0, 3, -535815385);
        BossPortalScenePecas.tx(canvas, BossPortalScenePecas.t("rec.fase"), gx + 12, hy + 16, 9, -7561812, labW - 16);
        BossPortalScenePecas.txC(canvas, BossPortalScenePecas.t("rec.rift"), gx + labW + riftW / 2.0, hy + 16, 9, -7561812, riftW);
        BossPortalScenePecas.txC(canvas, BossPortalScenePecas.t("rec.mundial"), mundCol + 3 * medW / 2.0, hy + 4, 9, -34227, 3 * medW);
        BossPortalScenePecas.txC(canvas, BossPortalScenePecas.t("rec.universal"), uniCol + 3 * medW / 2.0, hy + 4, 9, -5796865, 3 * medW);
        for (int col = 0; col < 2; col++) {
            int base = col == 0 ? mundCol : uniCol;
            for (int m = 0; m < 3; m++) {
                double cx = base + m * medW + medW / 2.0;
                // The medal name is roughly centred in its column; the 16px medal sits 8px left of
                // where the name would start centred, and the name moves 2px right.
                BossPortalScenePecas.medalha(canvas, cx - canvas.textWidth(BossPortalScenePecas.medNome(m), 9) / 2.0 - 8, hy + 25, 16, m, 1);
                BossPortalScenePecas.tx(canvas, BossPortalScenePecas.medNome(m), cx - canvas.textWidth(BossPortalScenePecas.medNome(m), 9) / 2.0 + 2, hy + 21, 9, BossPortalScenePecas.COR_MED[m], medW - 20);
            }
        }
        // linhas de fase; a do jogador fica destacada
        List<BossPortalSceneDados.FaseLinha> fases = tela.fases();
        // Phase rows start 44px under the header top (42px plate plus a 2px gap).
        int ty = hy + 44;
        // Each row keeps a 2px gap under its cell, used for the player's underline.
        int rowH = alturaLinha(fases.size());
        int cellH = rowH - 2;
        // ícone de até 20px, menor quando a linha é baixa
        int iconPx = Math.min(20, cellH - 4);
        // iconY centres a 12px line in the row and textY centres the 14px tag in the cell.
        int iconY = (rowH - 12) / 2;
        int textY = (cellH - 14) / 2;
        for (int i = 0; i < fases.size(); i++) {
            BossPortalSceneDados.FaseLinha fl = fases.get(i);
            boolean you = fl.voce();
            // The player's phase row gets a tinted plate, a left bar and an underline in the row
            // gap.
            BossPortalScenePecas.placaP(canvas, gx, ty, w - 16, cellH, 3, you ? ConvergenciaFx.mix(-753194696, -1325720, 0.10) : -753194696);
            if (you) {
                GachaScene.rect(canvas, gx, ty + 3, 2, rowH - 8, -1325720);
                GachaScene.rect(canvas, gx + 3, ty + rowH - 3, w - 24, 1, ConvergenciaFx.alpha(-1325720, 0.7));
            }
            // An empty icone path draws no texture.
            if (!fl.icone().isEmpty())
                canvas.texture(fl.icone(), gx + 8 + (20 - iconPx) / 2, ty + (cellH - iconPx) / 2, iconPx, iconPx, -1);
            // o nome encolhe (11 → 9) até caber ao lado da etiqueta "VOCÊ"
            String nome = BossPortalScenePecas.chave(fl.faseKey());
            String tagVoce = BossPortalScenePecas.t("rec.voce");
            // The tag is its text width plus 8px padding. Without the tag the name may use 170 -
            // 36 = 134px; with it, that minus the tag and 2px.
            double wTag = you ? canvas.textWidth(tagVoce, 9) + 8 : 0;
            double lerW = labW - 36 - (you ? wTag + 2 : 0);
            double pN = 11;
            while (pN > 9 && canvas.textWidth(nome, pN) > lerW) pN -= 1;
            // Same half-step recentring as the codex card name.
            BossPortalScenePecas.tx(canvas, nome, gx + 32, ty + iconY + (11.0 - pN) / 2.0, pN, you ? -6234 : -1774093, lerW);
            if (you) {
                BossPortalScenePecas.placaP(canvas, gx + labW - 4 - wTag, ty + textY, wTag, 14.0, 2, ConvergenciaFx.alpha(-1325720, 0.22));
                BossPortalScenePecas.tx(canvas, tagVoce, gx + labW - wTag, ty + textY + 3, 9, -6234, wTag);
            }
            String riftTxt = BossPortalScenePecas.tp(fl.riftTp());
            // Written through txCE because the TP text may contain ESTRELA. Without a star it
            // stays the dim colour; with one it takes a highlight that differs for the player's
            // row.
            txCE(canvas, riftTxt, gx + labW + riftW / 2.0, ty + iconY, 11,
                riftTxt.indexOf(ESTRELA) < 0 ? -7561812 : (you ? -6234 : -1325720), riftW);
            for (int col = 0; col < 2; col++) {
                int base = col == 0 ? mundCol : uniCol;
                // The index-2 medal column uses size 11 and its own colour; the other two use size
                // 10, brighter on the player's row.
                for (int m = 0; m < 3; m++) BossPortalScenePecas.txC(canvas,
                    BossPortalScenePecas.tp(col == 0 ? fl.mundial()[m] : fl.universal()[m]),
                    base + m * medW + medW / 2.0, ty + iconY, m == 2 ? 11 : 10,
                    m == 2 ? -6234 : (you ? -1774093 : -7561812), medW - 6);
            }
            ty += rowH;
        }
        // divisórias entre os grupos de colunas
        for (int fx : new int[]{mundCol, uniCol}) GachaScene.rect(canvas, fx - 4, hy + 4, 1, 42 + fases.size() * rowH - 6, 810182777);

        // caixas de prêmios
        ty += 2;
        // half = (924 - 24) / 2 = 450; two boxes plus the 8px gap between them make 908.
        int half = (w - 24) / 2;
        int[] boxW = larguraCaixas(canvas, tela, half);
        for (int i = 0; i < 2; i++) {
            BossPortalSceneDados.Cat cat = i == 0 ? BossPortalSceneDados.Cat.MUNDIAL : BossPortalSceneDados.Cat.UNIVERSAL;
            int bw = boxW[i];
            int bx = i == 0 ? gx : gx + boxW[0] + 8;
            int cor = i == 0 ? -34227 : -5796865;
            BossPortalScenePecas.placaP(canvas, bx, ty, bw, 104.0, 4, -670033113);
            txE(canvas, BossPortalScenePecas.t(i == 0 ? "rec.itens_m" : "rec.itens_u"), bx + 10, ty + 6, 9, cor, bw - 100);
            BossPortalScenePecas.txD(canvas, tela.faseNome(), bx + bw - 10, ty + 6, 9, -6234, 90);
            int iy = ty + 20;
            for (int m = 2; m >= 0; m--) {
                BossPortalScenePecas.medalha(canvas, bx + 18, iy + 13, 24, m, 1);
                double vx = bx + 34;
                // Items start 10px after the TP value, but never before bx + 104, so short values
                // keep the items aligned across the three rows.
                double eu = Math.max(vx + 2 + BossPortalScenePecas.valorTpE(canvas, vx, iy + 7, 10, BossPortalScenePecas.tp(tela.premio(cat, m).tp()), m == 2 ? -6234 : -1774093) + 10, bx + 104);
                // os itens cabem no que sobra da caixa: primeiro a folga fecha,
                // depois os ícones encolhem até 14px
                java.util.List<BossPortalSceneDados.Item> itsCaixa = tela.premio(cat, m).itens();
                // direita is the width left for items, keeping a 10px right margin.
                double direita = bx + bw - 10 - eu;
                int tam = 22;
                int folga = 5;
                while (folga > 1 && larguraItens(canvas, itsCaixa, tam, folga) > direita) folga -= 1;
                while (tam > 14 && larguraItens(canvas, itsCaixa, tam, folga) > direita) tam -= 2;
                double x0c = eu;
                for (BossPortalSceneDados.Item it : itsCaixa)
                    x0c += BossPortalScenePecas.item(canvas, it, x0c, iy + 2 + (22 - tam) / 2, tam, 1, true) + folga;
                // Three rows 28px apart from ty + 20 fill the 104px box exactly.
                iy += 28;
            }
        }

        // rodapé com as duas regras
        int fy = ty + (104 + folgaRegras(fases.size()));
        BossPortalScenePecas.placaP(canvas, gx, fy, w - 16, 34.0, 3, -753194696);
        txE(canvas, BossPortalScenePecas.t("rec.regra1"), gx + 10, fy + 6, 9, -1774093, w - 36);
        txE(canvas, BossPortalScenePecas.t("rec.regra2"), gx + 10, fy + 19, 9, -7561812, w - 36);
    }

    /** Altura de cada linha da tabela de fases, no máximo 28px. */
    static int alturaLinha(int fases) {
        // Spreads about 152px over the phases: 6 phases give (158 - 6) / 6 = 25, 8 give (158 - 4)
        // / 8 = 19, and 4 would give 38 but are capped at 28. Zero phases divide by 1 instead of
        // 0.
        return Math.min(28, (158 - folgaRegras(fases)) / Math.max(1, fases));
    }

    /** Larguras das caixas Mundial e Universal: meio a meio se as duas cabem
        ou se as duas estouram; senão a que precisa cresce, sem deixar a outra
        abaixo de 280 (nem abaixo do que ela precisa, até a metade). */
    static int[] larguraCaixas(GachaScene.Canvas canvas, BossPortalSceneDados.Tela tela, int half) {
        double nm = larguraPrecisa(canvas, tela, BossPortalSceneDados.Cat.MUNDIAL);
        double nu = larguraPrecisa(canvas, tela, BossPortalSceneDados.Cat.UNIVERSAL);
        if ((nm <= half && nu <= half) || (nm > half && nu > half)) return new int[] { half, half };
        int total = 2 * half;
        // Even when the other box needs less, it is not squeezed below this width.
        int FLOOR = 280; // largura mínima da caixa menor
        if (nu > half) {
            int uw = (int) Math.min(Math.ceil(nu), total - Math.max(FLOOR, Math.min(half, Math.ceil(nm))));
            return new int[] { total - uw, uw };
        }
        int mw = (int) Math.min(Math.ceil(nm), total - Math.max(FLOOR, Math.min(half, Math.ceil(nu))));
        return new int[] { mw, total - mw };
    }

    /** Largura que a caixa de uma categoria precisa: a maior das três linhas
        de medalha (cabeçalho do TP mais os itens). */
    static double larguraPrecisa(GachaScene.Canvas canvas, BossPortalSceneDados.Tela tela, BossPortalSceneDados.Cat cat) {
        // For each medal row: a TP header estimate with a floor of 104 (the same minimum
        // recompensas uses for the item start), plus the items at full size (22px icons, gap 5)
        // and a 10px right margin. The widest of the three rows is returned.
        double melhor = 0;
        for (int m = 0; m <= 2; m++) {
            BossPortalSceneDados.Premio p = tela.premio(cat, m);
            double head = Math.max(36L + Math.round(10.0) + 3L
                + BossPortalScenePecas.lw(canvas, BossPortalScenePecas.tp(p.tp()), 10) + 10.0, 104.0);
            melhor = Math.max(melhor, head + larguraItens(canvas, p.itens(), 22, 5) + 10.0);
        }
        return melhor;
    }

    /**
     * Extra gap before the footer: 6px for up to six phases, 4px above that. It is shared by
     * alturaLinha and the footer position so both stay consistent.
     */
    static int folgaRegras(int fases) {
        return fases <= 6 ? 6 : 4;
    }

    /** Avanço de uma estrela no tamanho de fonte {@code px}. */
    static double estrelaW(double px) {
        // 8px at the 9px base size; 11px gives about 9.78.
        return 8 * px / 9.0;
    }

    /** Largura de um texto contando cada estrela como avanço fixo. */
    static double lwE(GachaScene.Canvas canvas, String txt, double px) {
        // Splits on each star, measures the runs between stars with lw and adds estrelaW per star:
        // at 9px, "a★b" is lw("a") + 8 + lw("b"). The i <= length bound lets a trailing star be
        // counted before the final empty run breaks the loop.
        double w = 0;
        for (int i = 0, e; i <= txt.length(); i = e + 1) {
            e = txt.indexOf(ESTRELA, i);
            String seg = e < 0 ? txt.substring(i) : txt.substring(i, e);
            if (!seg.isEmpty()) w += BossPortalScenePecas.lw(canvas, seg, px);
            if (e < 0) break;
            w += estrelaW(px);
        }
        return w;
    }

    /**
     * Escreve um texto em que cada estrela é desenhada à mão, com avanço fixo;
     * texto sem estrela vai num só {@code tx}. Devolve a largura escrita.
     */
    static double txE(GachaScene.Canvas canvas, String txt, double x, double y, double px, int rgb, double maxW) {
        // With no star, a single tx call draws the text and its return value is passed through.
        if (txt.indexOf(ESTRELA) < 0) return BossPortalScenePecas.tx(canvas, txt, x, y, px, rgb, maxW);
        double cx = x;
        for (int i = 0, e; i <= txt.length(); i = e + 1) {
            e = txt.indexOf(ESTRELA, i);
            String seg = e < 0 ? txt.substring(i) : txt.substring(i, e);
            // Each run gets only the width still left from the start x, and never less than 1.
            if (!seg.isEmpty()) cx += BossPortalScenePecas.tx(canvas, seg, cx, y, px, rgb, Math.max(1, maxW - (cx - x)));
            if (e < 0) break;
            // a estrela só é desenhada se couber na largura
            if (cx - x + estrelaW(px) <= maxW + 0.5) {
                // posição arredondada, escala pelo tamanho da fonte (estrela base em 9px)
                canvas.pushTransform(Math.round(cx), Math.round(y), 0, px / 9.0);
                BagPanels.star(canvas, 0, 1, rgb);
                canvas.popTransform();
            }
            // The cursor advances by a star width even when the star is skipped for lack of room.
            cx += estrelaW(px);
        }
        return cx - x;
    }

    /** {@link #txE} centrado sobre {@code cx}. */
    static void txCE(GachaScene.Canvas canvas, String txt, double cx, double y, double px, int rgb, double maxW) {
        // Starts half the lwE width left of cx and gives maxW/2 + width/2 of room, so the right
        // limit ends at cx + maxW/2.
        txE(canvas, txt, Math.round(cx - lwE(canvas, txt, px) / 2), y, px, rgb, maxW / 2 + lwE(canvas, txt, px) / 2);
    }

    /** Largura de uma linha de itens com ícones de {@code tam} px separados por {@code folga}. */
    static double larguraItens(GachaScene.Canvas canvas, java.util.List<BossPortalSceneDados.Item> itens, int tam, int folga) {
        // Each item counts its icon, 2px, its quantity width and the gap; the last gap is removed,
        // and an empty list is 0. At tam 22 and folga 5, quantities 10 and 12 give 39 + 41 - 5 =
        // 75.
        double w = 0;
        for (BossPortalSceneDados.Item it : itens) w += tam + 2 + BossPortalScenePecas.qtdW(canvas, it.qtd(), 9) + folga;
        return itens.isEmpty() ? 0 : w - folga;
    }

    /* ═══════════════════════════════════════════════════════════════ HISTÓRICO */

    static void historico(GachaScene.Canvas canvas, BossPortalSceneDados.Tela tela) {
        // History list in a 690px panel. The campaign summary fills the rest, up to the 942 right
        // edge used by the other tabs.
        int x = 18, y = 88, w = 690, h = 378;
        int acc = tela.acc();
        ChampionsPortalStyle.panel(canvas, x, y, w, h, -217048281, acc);
        BossPortalScenePecas.tx(canvas, BossPortalScenePecas.t("hist.titulo"), x + 14, y + 10, 10, acc, 300);
        int rowY = y + 28, rowH = 57;
        // só as lutas da dimensão atual, no máximo 6
        int shown = 0;
        // Fights whose boss is in another category are skipped. Rows are 57px tall from y + 28;
        // the post-increment breaks on the seventh match, so six rows end at y + 370.
        for (BossPortalSceneDados.Luta lt : tela.v.historico) {
            BossPortalSceneDados.Boss bo = tela.v.boss(lt.bossId());
            if (bo.cat() != tela.cat) continue;
            if (shown++ >= 6) break;
            // A negative medalha means no medal: grey colour, a crystal instead of a medal, no
            // medal name and no reward block.
            int medCor = lt.medalha() >= 0 ? BossPortalScenePecas.COR_MED[lt.medalha()] : -10588548;
            BossPortalScenePecas.placaP(canvas, x + 6, rowY, w - 12, rowH - 3, 3, -753194696);
            GachaScene.rect(canvas, x + 6, rowY + 4, 2, rowH - 11, ConvergenciaFx.alpha(medCor, 0.9));
            BossPortalScenePecas.retrato(canvas, bo, x + 14, rowY + 5, 44, 1, false);
            BossPortalScenePecas.tx(canvas, BossPortalScenePecas.chave(bo.nomeKey()), x + 64, rowY + 8, 12, -1774093, 190);
            if (bo.cat() == BossPortalSceneDados.Cat.UNIVERSAL) {
                NucleoFx.glow(canvas, x + 68, rowY + 31, 6, -5796865, 0.30);
                BossPortalScenePecas.iconeFenda(canvas, x + 68, rowY + 31, 13, 1);
            } else {
                BossPortalScenePecas.planeta(canvas, x + 68, rowY + 31, 3.5, BossPortalScenePecas.corPlaneta(bo.planeta()), 1);
            }
            BossPortalScenePecas.tx(canvas, tela.quando(lt.quandoMs()) + " · " + BossPortalScenePecas.t(bo.planeta()),
                x + 76, rowY + 27, 9, -7561812, 170);
            // Empty key means no note. With notaN > 0 the literal "{0}" in the text is replaced by
            // the number; otherwise the text is used as is. Notes on fights without a medal use
            // another colour.
            String nota = lt.notaKey().isEmpty() ? ""
                : lt.notaN() > 0 ? BossPortalScenePecas.chave(lt.notaKey()).replace("{0}", Integer.toString(lt.notaN()))
                : BossPortalScenePecas.chave(lt.notaKey());
            if (!nota.isEmpty()) BossPortalScenePecas.tx(canvas, nota, x + 64, rowY + 39, 9, lt.medalha() < 0 ? -1336451 : -10588548, 190);

            // medalha
            int mdx = x + 268;
            // The medal or the crystal is centred 16px into the column at x + 268; the text lines
            // start 38px in.
            if (lt.medalha() >= 0) BossPortalScenePecas.medalha(canvas, mdx + 16, rowY + 26, 32, lt.medalha(), 1);
            else NucleoFx.crystal(canvas, mdx + 16, rowY + 26, 9, -14010299);
            BossPortalScenePecas.tx(canvas, lt.medalha() >= 0 ? BossPortalScenePecas.up(BossPortalScenePecas.medNome(lt.medalha())) : "",
                mdx + 38, rowY + 10, 10, medCor, 90);
            BossPortalScenePecas.tx(canvas, BossPortalScenePecas.t("n_golpes", lt.golpes()), mdx + 38, rowY + 24, 9, -1774093, 90);
            BossPortalScenePecas.tx(canvas, BossPortalScenePecas.t("posicao", BossPortalScenePecas.ordinal(lt.posicao()), lt.total()), mdx + 38, rowY + 36, 9, -10588548, 90);

            // recompensa ganha: o TP numa linha e os itens da luta abaixo dele
            if (lt.medalha() >= 0) {
                BossPortalScenePecas.valorTpE(canvas, x + 404, rowY + 8, 10, BossPortalScenePecas.tp(lt.tp()), lt.medalha() == 2 ? -6234 : -1774093);
                double ix = x + 404;
                for (BossPortalSceneDados.Item it : lt.itens()) {
                    ConvergenciaFx.obj(canvas, it.enc(), it.tex(), ix + 11, rowY + 35, 22, 1);
                    ix += 22 + 1;
                    ix += BossPortalScenePecas.qtd(canvas, it.qtd(), ix, rowY + 30, 9, -7561812, 20) + 3;
                }
            }
            rowY += rowH;
        }
        // When no fight of this category was shown, two message lines replace the list.
        if (shown == 0) {
            BossPortalScenePecas.tx(canvas, BossPortalScenePecas.t("sem_luta"), x + 14, y + 34, 11, -1774093, w - 28);
            BossPortalScenePecas.tx(canvas, BossPortalScenePecas.t("sem_luta.sub"), x + 14, y + 49, 9, -7561812, w - 28);
        }

        // campanha
        int shx = x + w + 8, shw = 942 - shx;
        // The campaign panel starts at x + w + 8 = 716 and is 942 - 716 = 226 wide.
        ChampionsPortalStyle.panel(canvas, shx, y, shw, h, -217048281, acc);
        BossPortalScenePecas.tx(canvas, BossPortalScenePecas.t("sua_campanha"), shx + 12, y + 10, 10, acc, shw - 20);
        int sy = y + 30;
        BossPortalSceneDados.Campanha cp = tela.v.campanha;
        // Summary rows 18px apart. The codex figure uses the same faced/total counts as the codex
        // grid header; a best position of 0 or less shows "-".
        String[][] conta = {
            {BossPortalScenePecas.t("hist.lutas"), Integer.toString(cp.lutas())},
            {BossPortalScenePecas.t("hist.golpe"), Integer.toString(cp.conjuntos())},
            {BossPortalScenePecas.t("hist.codice"), tela.v.enfrentados(tela.cat) + "/" + tela.v.codiceDe(tela.cat).size()},
            {BossPortalScenePecas.t("hist.recorde"), Integer.toString(cp.recorde())},
            {BossPortalScenePecas.t("hist.melhor"), cp.melhorPos() > 0 ? BossPortalScenePecas.ordinal(cp.melhorPos()) : "-"},
        };
        for (String[] row : conta) {
            BossPortalScenePecas.tx(canvas, row[0], shx + 12, sy + 1, 9, -7561812, shw - 60);
            BossPortalScenePecas.txD(canvas, row[1], shx + shw - 12, sy, 11, -1774093, 44);
            sy += 18;
        }
        sy += 6;
        GachaScene.rect(canvas, shx + 12, sy, shw - 24, 1, 625633401);
        sy += 10;
        // Index 0 is cp.bronze(), 1 cp.prata() and 2 cp.ouro(), matching the medal index given to
        // medalha and COR_MED; the loop lists index 2 first, 42px per row.
        int[] meds = {cp.bronze(), cp.prata(), cp.ouro()};
        for (int m = 2; m >= 0; m--) {
            BossPortalScenePecas.medalha(canvas, shx + 28, sy + 16, 32, m, 1);
            BossPortalScenePecas.tx(canvas, BossPortalScenePecas.medNome(m), shx + 50, sy + 4, 10, BossPortalScenePecas.COR_MED[m], shw - 110);
            BossPortalScenePecas.title(canvas, Integer.toString(meds[m]), shx + 66, sy + 15, 13.5, -1, -4206372, 1);
            sy += 42;
        }
        sy += 2;
        GachaScene.rect(canvas, shx + 12, sy, shw - 24, 1, 625633401);
        sy += 8;
        // A closing note paragraph below the medal totals, wrapped to the panel width.
        BossPortalScenePecas.par(canvas, BossPortalScenePecas.t("nota_fase"),
            shx + 12, sy, 9, -10588548, shw - 24, 11, false);
    }

}
