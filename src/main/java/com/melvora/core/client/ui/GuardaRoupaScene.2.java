package com.melvora.core.client.ui;
import com.melvora.core.cosmetics.api.Cosmetics;

import java.util.ArrayList;
import java.util.List;

final class GuardaRoupaScene {

    /** Tons de tingimento oferecidos nas amostras; o índice 0 não traz tom. */
    static final String[] CORES = {
            null, "#EBC568", "#94CFE2", "#658FFF", "#B793EB", "#EF7183", "#8ED7AF", "#F1EFE5"};

    /* ---------------- Ação principal do painel direito ---------------- */

    enum TipoAcao { EQUIPAR, REMOVER, COMPRAR, ORIGEM, BLOQUEADO, AGUARDE, MEU_VISUAL, SALVAR,
        CONJUNTO_EQUIPAR, CONJUNTO_VER, USAR_VISUAL, INDISPONIVEL,
        PACOTE_COMPRAR, PACOTE_VER, SEM_SALDO }

    /** Ação atual: rótulo, cor de acento e se está habilitada. */
    record Acao(TipoAcao tipo, String rotulo, int cor, boolean habilitada) {
    }

    /**
     * Returns null when there is no snapshot or the tab's selection resolves to nothing, so
     * callers must handle a missing action.
     */
    static Acao acao(GuardaRoupaEstado e) {
        if (e.snapshot() == null) return null;
        boolean pend = pendente(e);
        if (e.aba == GuardaRoupaEstado.Aba.CONJUNTOS) {
            GuardaRoupaEstado.Conjunto c = e.conjunto(e.conjuntoSel);
            if (c == null) return null;
            if (c.emUso()) return new Acao(TipoAcao.CONJUNTO_EQUIPAR, t(e, "conjuntos.em_uso"), -7414900, false);
            if (c.completo())
                return new Acao(pend ? TipoAcao.AGUARDE : TipoAcao.CONJUNTO_EQUIPAR,
                        pend ? t(e, "acao.aguarde") : t(e, "acao.conjunto_equipar"), -1531179, !pend);
            return new Acao(TipoAcao.CONJUNTO_VER,
                    t(e, "acao.conjunto_ver", c.pecas().size() - c.possuidas()), -1325720, true);
        }
        if (e.aba == GuardaRoupaEstado.Aba.PACOTES) {
            GuardaRoupaEstado.Pacote pc = e.pacoteAtual();
            if (pc == null) return null;
            // Only a request for this pack shows the wait state. A request for another pack falls
            // through, and the buy action is then disabled by !pend.
            if (pend && pc.id().equals(e.pendente))
                return new Acao(TipoAcao.AGUARDE, t(e, "acao.aguarde"), -1531179, false);
            if (pc.completo()) return new Acao(TipoAcao.PACOTE_VER, t(e, "acao.pacote_completo"), -7414900, true);
            if (!pc.aVenda()) return new Acao(TipoAcao.INDISPONIVEL, t(e, "acao.pacote_indisponivel"), -7561812, false);
            // faltaSaldo returns 0 when the balance is empty or unreadable, so SEM_SALDO appears
            // only for a known balance below the price. For example, price 500 and balance "320"
            // give a shortfall of 180.
            long falta = faltaSaldo(e, pc.oferta().priceLumens());
            if (falta > 0L) return new Acao(TipoAcao.SEM_SALDO,
                    t(e, "acao.pacote_sem_saldo", e.textos().numero(falta)), -2070694, false);
            return new Acao(TipoAcao.PACOTE_COMPRAR, t(e, "acao.pacote_comprar",
                    pc.oferta().missing().size(), e.textos().numero(pc.oferta().priceLumens())),
                    -8522778, !pend);
        }
        if (e.aba == GuardaRoupaEstado.Aba.SALVOS) {
            GuardaRoupaEstado.Salvo s = e.salvo(e.salvoSel);
            if (s == null) return null;
            if (!s.usavel()) return new Acao(TipoAcao.INDISPONIVEL, t(e, "acao.indisponivel"), -2070694, false);
            if (s.preset().loadout().equals(e.aplicado()))
                return new Acao(TipoAcao.USAR_VISUAL, t(e, "salvos.em_uso"), -7414900, false);
            return new Acao(pend ? TipoAcao.AGUARDE : TipoAcao.USAR_VISUAL,
                    pend ? t(e, "acao.aguarde") : t(e, "acao.usar"), -1531179, !pend);
        }
        if (e.aba == GuardaRoupaEstado.Aba.VISUAL)
            return new Acao(TipoAcao.SALVAR, t(e, "acao.salvar"), -1531179,
                    !pend && !e.aplicado().equipment().isEmpty() && e.salvos().size() < 8);
        GuardaRoupaEstado.Peca f = e.foco();
        if (f == null) return new Acao(TipoAcao.MEU_VISUAL, t(e, "acao.meu_visual"), -7024670, true);
        // Waits when the pending request matches this piece's id or its slot, so another piece for
        // the same slot also shows the wait state.
        if (pend && (f.id().equals(e.pendente) || f.espaco().equals(e.pendente)))
            return new Acao(TipoAcao.AGUARDE, t(e, "acao.aguarde"), -1531179, false);
        return switch (f.situacao()) {
            case EQUIPADO, OCULTO -> new Acao(TipoAcao.REMOVER, t(e, "acao.remover"), -1336451, !pend);
            case POSSUIDO -> new Acao(TipoAcao.EQUIPAR, t(e, "acao.equipar"), -1531179, !pend);
            case A_VENDA -> new Acao(TipoAcao.COMPRAR,
                    t(e, "acao.comprar", e.textos().numero(f.preco())), -8522778, !pend);
            // A blocked piece with no command is a dead end. Otherwise the command picks the
            // "acao.origem." text key and the action stays enabled.
            case BLOQUEADO -> f.info().comando().isEmpty()
                    ? new Acao(TipoAcao.BLOQUEADO, t(e, "acao.bloqueado"), -7561812, false)
                    : new Acao(TipoAcao.ORIGEM, t(e, "acao.origem." + f.info().comando()), -1325720, true);
            case INDISPONIVEL -> new Acao(TipoAcao.INDISPONIVEL,
                    t(e, "acao.indisponivel_item"), -7561812, false);
        };
    }

    /** Botões secundários da peça em foco. Cada entrada de {@code secundarios} traz
     * x, y, largura, altura, índice nesta lista, índice da cor e se está habilitada. */
    static final String[] SECUNDARIOS = {"ocultar", "favorito", "ver-conjunto", "cor"};
    static final double ZOOM_MINIATURA = 1.14;
    static final double LEQUE_INICIO = 1.25;
    static final double QUEDA_VOO = 0.45;

    static List<int[]> secundarios(GuardaRoupaEstado e) {
        List<int[]> lista = new ArrayList<>();
        if (e.aba != GuardaRoupaEstado.Aba.COLECAO) return lista;
        GuardaRoupaEstado.Peca f = e.foco();
        if (f == null) return lista;
        boolean pend = pendente(e);
        int x = 893;
        int y = 119;
        // Favorito sempre; ocultar só com a peça equipada.
        lista.add(new int[] {x, y, 22, 22, 1, 0, 1});
        // Each button is 22 px tall plus a 4 px gap, so the next button sits 26 px lower.
        y += 26;
        if (f.equipada()) {
            lista.add(new int[] {
                x, y, 22, 22, 0, 0, pend ? 0 : 1
            });
            y += 26;
        }
        // Nothing follows in this column, so y is not advanced after this button.
        if (e.conjuntoDe(f) != null) lista.add(new int[] {x, y, 22, 22, 2, 0, 1});
        // Amostras de cor só para peças equipadas que aceitam tingimento
        if (f.equipada() && f.item().tintable()) {
            // Coluna vertical de amostras, passo de 17 px
            int sy = 121;
            // There are 8 swatches from y 121 to 240. Index 0 is the swatch with no tint.
            for (int i = 0; i < CORES.length; i++, sy += 17)
                lista.add(new int[] {611, sy, 14, 14, 3, i, pend ? 0 : 1});
        }
        return lista;
    }

    /* ---------------- Compra (catálogo / pacote) ---------------- */

    static long faltaSaldo(GuardaRoupaEstado e, long valor) {
        if (e.saldo().isEmpty()) return 0L;
        try {
            // A surplus is clamped to 0, so a nonzero result is always the exact amount missing.
            return Math.max(0L, valor - Long.parseLong(e.saldo()));
        } catch (NumberFormatException invalido) {
            return 0L; // Saldo ilegível: não bloqueia a compra
        }
    }

    static boolean compraPossivel(GuardaRoupaEstado e) {
        if (e.modal == GuardaRoupaEstado.Modal.PACOTE) {
            GuardaRoupaEstado.Pacote pc = e.pacote(e.compraPacote);
            return pc != null && pc.aVenda() && !pendente(e) && faltaSaldo(e, pc.oferta().priceLumens()) == 0L;
        }
        GuardaRoupaEstado.Peca c = e.peca(e.compraItem);
        if (c == null || c.situacao() != GuardaRoupaEstado.Situacao.A_VENDA || pendente(e)) return false;
        // This matches faltaSaldo: an empty or unparsable balance never blocks the purchase.
        if (e.saldo().isEmpty()) return true;
        try {
            return Long.parseLong(e.saldo()) >= c.preco();
        } catch (NumberFormatException invalido) {
            return true;
        }
    }

    /* ---------------- Fundo ---------------- */

    static void fundo(GachaScene.Canvas g, GuardaRoupaEstado e) {
        boolean rm = e.reduzido;
        ChampionsPortalStyle.window(g, "");
        // The window frame is drawn before the snapshot check, so it still shows while data is
        // missing.
        ChampionsPortalStyle.chrome(g, t(e, "titulo"), t(e, "subtitulo"), -1531179, e.abertura, rm, 79, 800);
        if (e.snapshot() == null) return;
        // Três painéis: lateral, lista e palco.
        PortalScene.panel(g, 33, 87, 150, 372, -15721689, -7024670);
        PortalScene.panel(g, 192, 87, 396, 372, -15721689, -7024670);
        GuardaRoupaEstado.Peca foco = e.foco();
        GuardaRoupaEstado.Peca carrossel = e.aba == GuardaRoupaEstado.Aba.PACOTES ? e.pecaCarrossel() : null;
        int cor = e.aba == GuardaRoupaEstado.Aba.COLECAO && foco != null ? cor(foco.raridade())
                : carrossel != null ? cor(carrossel.raridade()) : -1531179;
        PortalScene.panel(g, 597, 87, 330, 372, -15721689, cor);
        palcoFundo(g, e, cor);
        // The panel contents start fading in once abertura passes 0.12, and the eased argument
        // reaches 1 at 0.42.
        double revel = rm ? 1D : GuardaRoupaScene.ease((e.abertura - 0.12) / 0.30);
        // Wrap the canvas only while partially transparent.
        GachaScene.Canvas cv = revel < 1D ? new OpacityCanvas(g, revel) : g;
        switch (e.aba) {
            case COLECAO -> cartoesFundo(cv, e);
            case CONJUNTOS -> conjuntosFundo(cv, e);
            case PACOTES -> pacotesFundo(cv, e);
            default -> { }
        }
    }

    /** Palco atrás da amostra, tingido pela cor recebida. */
    static void palcoFundo(GachaScene.Canvas g, GuardaRoupaEstado e, int cor) {
        final int x = 605;
        final int y = 95;
        final int w = 314;
        final int h = 320;
        final int cx = x + w / 2;
        final int chao = 351;
        ChampionsPortalStyle.plate(g, x, y, w, h, 4, -1341847282);
        int nd = MarketPortalScene.alpha(cor, 0.16);
        int ni = MarketPortalScene.alpha(cor, 0.0);
        // These two triangles form one quad. Its alpha falls from 0.16 at the bottom to 0 at y +
        // 30.
        g.triangle(x + 2, y + h - 2, nd, x + w - 2, y + h - 2, nd, x + w - 2, y + 30, ni);
        g.triangle(x + 2, y + h - 2, nd, x + w - 2, y + 30, ni, x + 2, y + 30, ni);
        NucleoFx.glow(g, cx, chao - 80, 128, cor, 0.13);
        GuardaRoupaEstado.Peca peca = e.aba == GuardaRoupaEstado.Aba.COLECAO ? e.foco()
                : e.aba == GuardaRoupaEstado.Aba.PACOTES ? e.pecaCarrossel() : null;
        // Rays appear only from rarity 4 upward. Their strength is 0.05 at rarity 4 and grows
        // 0.025 per level.
        if (peca != null && peca.raridade() >= 4 && !e.reduzido)
            ClanRankArt.rays(g, cx, chao - 86, 26, 150, 14, e.tempo * 0.12, cor,
                    0.05 + 0.025 * (peca.raridade() - 4));
        // Degraus do pódio
        for (int d = 1; d < 5; d++) {
            // Steps rise quadratically: 3, 12, 27 and 48 px above the floor.
            int dy = chao - d * d * 3;
            // Any step that would reach the top 30 px of the stage is dropped.
            if (dy > y + 30)
                GachaScene.rect(g, x + 8, dy, w - 16, 1, MarketPortalScene.alpha(cor, 0.04 + d * 0.014));
        }
        // Perspectiva do chão (convergência radial discreta)
        for (int i = -3; i <= 3; i++)
            GachaScene.line(g, cx + i * 11, chao - 40, cx + i * 30, chao + 12, 1, MarketPortalScene.alpha(cor, 0.09));
        octogono(g, cx, chao + 2, 92, 15, -536144868, MarketPortalScene.alpha(cor, 0.55));
        GachaScene.rect(g, cx - w / 4D, chao + 2, w / 2D, 1, MarketPortalScene.alpha(cor, 0.22));
        // Marcas curtas nas duas bordas laterais do palco
        for (int t = 0; t < 4; t++) {
            int ty = y + 34 + t * 36;
            GachaScene.rect(g, x + 4, ty, 4, 1, MarketPortalScene.alpha(cor, 0.28));
            GachaScene.rect(g, x + w - 8, ty, 4, 1, MarketPortalScene.alpha(cor, 0.28));
        }
        // Partículas ascendentes
        if (!e.reduzido) for (int i = 0; i < 7; i++) {
            // Each particle cycles its phase from 0 to 1. The 0.143 offset staggers the seven
            // particles, and the alpha of sin(u·π) fades each one in and out at the ends of its
            // path.
            double u = (e.tempo * 0.075 + i * 0.143) % 1D;
            double px = x + 14 + (w - 28) * ((i * 0.381966) % 1D);
            GachaScene.rect(g, px, chao - 6 - u * (chao - y - 40), 1, 2,
                    MarketPortalScene.alpha(cor, Math.sin(u * Math.PI) * 0.30));
        }
        // Troca de prévia: feixe de luz que se fecha e anel que se expande.
        double pr = e.idadePrevia;
        // The preview effect lasts 0.35 s. The beam narrows from 70 px to 35 px half-width as it
        // fades.
        if (!e.reduzido && pr < 0.35 && peca != null) {
            double fade = 1D - pr / 0.35;
            double abre = 70D * (1D - 0.5 * pr / 0.35);
            g.triangle(cx - abre, chao, MarketPortalScene.alpha(cor, 0.0), cx, chao,
                    MarketPortalScene.alpha(cor, 0.38 * fade), cx, y + 18, MarketPortalScene.alpha(cor, 0.0));
            g.triangle(cx, chao, MarketPortalScene.alpha(cor, 0.38 * fade), cx + abre, chao,
                    MarketPortalScene.alpha(cor, 0.0), cx, y + 18, MarketPortalScene.alpha(cor, 0.0));
            NucleoFx.ring(g, cx, chao - 2, 20 + 70 * ease(pr / 0.35), MarketPortalScene.alpha(-469266, 0.5 * fade));
        }
        // Flash na cor de raridade da peça destacada
        if (!e.reduzido && e.idadeFlash < 0.8 && e.aba != GuardaRoupaEstado.Aba.SALVOS) {
            // The flash lasts 0.8 s. With no flashed piece it falls back to the default accent
            // color.
            double p = e.idadeFlash / 0.8;
            double inv = 1D - p;
            GuardaRoupaEstado.Peca fl = e.peca(e.flashItem);
            int fc = fl == null ? -1531179 : cor(fl.raridade());
            ClanRankArt.rays(g, cx, chao - 80, 30, 80 + 70 * p, 14, p * 0.8, fc, 0.22 * inv);
            for (int r = 0; r < 3; r++)
                NucleoFx.ring(g, cx, chao - 80, 14 + r * 10 + 110D * ease(p), MarketPortalScene.alpha(fc, (0.7 - r * 0.2) * inv));
        }
    }

    /** Octógono achatado (8 triângulos em leque + contorno). */
    static void octogono(GachaScene.Canvas g, double cx, double cy, double rx, double ry, int fill, int borda) {
        double[] px = new double[8];
        double[] py = new double[8];
        for (int i = 0; i < 8; i++) {
            // Starting at π/8 puts the vertices off the axes, so the top, bottom and side edges
            // are straight.
            double a = Math.PI / 8 + i * (Math.PI / 4);
            px[i] = cx + Math.cos(a) * rx;
            py[i] = cy + Math.sin(a) * ry;
        }
        for (int i = 0; i < 8; i++) {
            // Wrap to vertex 0 so that the fan and the outline close.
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
        if (e.reduzido) return 1D;
        // Using the smaller age means the most recent slot or tab change restarts the entrance.
        // Each row waits 0.025 s after the first visible row, then takes 0.22 s.
        double ref = Math.min(e.idadeEspaco, e.idadeAba);
        return GuardaRoupaScene.ease((ref - (linha - primeira) * 0.025) / 0.22);
    }

    /** Pulso de até 8% no cartão em flash durante 0,45 s; sem pulso com animações reduzidas. */
    static double escalaCartao(GuardaRoupaEstado e, String item) {
        if (e.reduzido || !item.equals(e.flashItem) || e.idadeFlash > 0.45) return 1D;
        // The sine reaches zero at p ≈ 0.83 and stays flat until the end. At p = 0.5 the scale is
        // 1 + 0.08·sin(0.6π)·0.5 ≈ 1.038.
        double p = e.idadeFlash / 0.45;
        return 1D + 0.08 * Math.sin(Math.PI * Math.min(1D, p * 1.2)) * (1D - p);
    }

    static void cartoesFundo(GachaScene.Canvas g, GuardaRoupaEstado e) {
        List<GuardaRoupaEstado.Peca> lista = e.lista();
        // Só as linhas visíveis na área rolável, recortadas pelo painel de itens.
        int[] faixa = GuardaRoupaScene.visiveis(lista.size(), e.rolagem, 3, 90);
        g.pushClip(199D, 147D, 382D, 286D);
        for (int i = faixa[0]; i < faixa[1]; i++) {
            GuardaRoupaEstado.Peca p = lista.get(i);
            int[] r = GuardaRoupaScene.cartao(i, e.rolagem);
            double rev = GuardaRoupaScene.revelacao(e, i, faixa[0]);
            // Cards that are still almost transparent are skipped entirely.
            if (rev <= 0.01) continue;
            double realce = e.realce("item:" + p.id());
            boolean foco = p.id().equals(e.selecionado);
            GachaScene.Canvas cv = rev < 1D ? new OpacityCanvas(g, rev) : g;
            double esc = escalaCartao(e, p.id());
            // Origem no centro do cartão: a entrada desliza, o realce eleva e o flash escala.
            cv.pushTransform(r[0] + r[2] / 2D, r[1] + r[3] / 2D + ((1D - rev) * 8D - realce * 1.5), 0D, esc);
            int cx = -r[2] / 2;
            int cy = -r[3] / 2;
            int cw = r[2];
            int ca = r[3];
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
            // This veil goes over the thumbnail already dimmed by the tint.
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
        String textura = item.assets().get("thumbnail");
        if (textura == null || textura.isBlank()) {
            // Itens com paleta não recebem o ícone genérico.
            if (!item.assets().containsKey("palette"))
                GuardaRoupaScene.iconeEspaco(g, item.categoryId(), x + w / 2D - 9D, y + h / 2D - 9D, 18D, MarketPortalScene.alpha(-7561812, 0.55));
            return;
        }
        int[] dim = e.tamanhoMiniatura == null ? null : e.tamanhoMiniatura.apply(textura);
        // Math.max guards against a zero dimension in the division. With no size known, 1×1 is
        // assumed, which draws the texture as a square.
        double iw = dim == null ? 1D : Math.max(1, dim[0]);
        double ih = dim == null ? 1D : Math.max(1, dim[1]);
        // For a 100×52 box and a 64×64 texture, the scale is min(1.5625, 0.8125)·1.14 ≈ 0.926,
        // giving about 59×59. That is taller than the box, hence the clip below.
        double escala = Math.min(w / iw, h / ih) * ZOOM_MINIATURA;
        double dw = iw * escala;
        double dh = ih * escala;
        // The zoom can make the texture larger than the box, so drawing is clipped to it.
        g.pushClip(x, y, w, h);
        g.texture(textura, x + (w - dw) / 2, y + (h - dh) / 2, dw, dh, tint);
        g.popClip();
    }

    record Especial(Cosmetics.Item item, double x, double y, double w, double h) {
    }

}
