/*
 * Draws the hunt tab of the boss portal on a canvas as three side-by-side panels: a clickable list
 * of targets, a middle column with the open target's name, threat stars, a silhouette diagram and
 * a rules paragraph, and a right column of stacked instruction cards. cacada is the entry point;
 * it returns early when no hunt is open, otherwise it calls lista, meio and cartoes in that order
 * with the same two accent colours. Card and rules text passes through texto, which falls back
 * across media languages for "@" keys and then swaps key placeholders for the bound key name via
 * the replaceable TECLA function. The lines built by montar feed both the drawing in cartoes and
 * the height measurements in altura and alturaPagina, so the measured and drawn heights come from
 * the same layout.
 */
package com.melvora.core.client.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

/**
 * Aba de caça do portal de bosses: lista de alvos à esquerda, título e diagrama
 * no meio e os cartões de instrução à direita.
 */
final class BossPortalSceneCacada {
    /**
     * Private constructor; the class holds only static helpers and layout constants.
     */
    private BossPortalSceneCacada() {}

    /**
     * Shared vertical origin and height passed to all three panel calls; entrelinha also compares
     * the card stack height against H.
     */
    static final int Y = 88;
    static final int H = 378;

    /**
     * Column x and width pairs for list, middle and cards: 18+140 ends at 158, 164+228 at 392,
     * 398+544 at 942, leaving 6-pixel gaps between panels.
     */
    static final int LX = 18;
    static final int LW = 140;
    static final int MX = 164;
    static final int MW = 228;
    static final int DX = 398;
    static final int DW = 544;

    /**
     * TAM is the size of wrapped card and rules text, SEP the gap between list slots, cards and
     * grouped card entries, CAB the header height of a card before its first text row.
     */
    static final double TAM = 9.0;
    static final int SEP = 3;
    static final int CAB = 18;

    /** Resolve o nome exibido da tecla ligada a um mapeamento. */
    static Function<String, String> TECLA = BossPortalSceneCacada::teclaDoJogo;

    /** Procura o mapeamento nas opções do Minecraft e devolve o nome da tecla ligada.
     *  Mapeamento não encontrado ou rótulo vazio ⇒ null (o chamador usa o padrão).
     *  Nunca lança. */
    private static String teclaDoJogo(String mapeamento) {
        try {
            Minecraft mc = Minecraft.m_91087_();
            // A missing client or options object ends the lookup with null instead of throwing.
            if (mc == null || mc.f_91066_ == null) return null;
            // Bindings are compared by name and the first match returns, so a later binding with
            // the same name is never consulted.
            for (KeyMapping binding : mc.f_91066_.f_92059_) {
                if (binding.m_90860_().equals(mapeamento)) {
                    String rotulo = binding.m_90863_().getString();
                    // A blank label counts as unresolved, so teclas falls back to the table
                    // default instead of printing empty brackets.
                    return rotulo == null || rotulo.isBlank() ? null : rotulo;
                }
            }
            return null;
        } catch (RuntimeException | LinkageError e) {
            return null; // cliente inacessível: sem tecla resolvida
        }
    }

    /** Placeholder da prosa → {mapeamento, tecla padrão}. */
    static final String[][] TECLAS = {
        {"{carga}", "key.dragonminez.ki_charge", "C"},
        {"{levantar}", "key.dragonminez.levantar_aliado", "M"},
        {"{agachar}", "key.sneak", "Shift"},
    };

    /** Tamanho do diagrama. */
    static final int DIAG = 192;

    /**
     * Icon codes stored in each Cartao; icone draws a star for any code outside the first three,
     * which is how ICONE_DICA is drawn, and cartoes tints the card background only for ICONE_MATA.
     */
    static final int ICONE_QUE = 0;
    static final int ICONE_ONDE = 1;
    static final int ICONE_MATA = 2;
    static final int ICONE_DICA = 3;

    /** Início do texto dos cartões. */
    static final int TX = 416;
    /**
     * Wrap width for the plain "what" and "tip" cards; label-and-text cards wrap at the 496 passed
     * from montar instead.
     */
    static final int BOX = 512;
    /**
     * Character montar splits a danger text on; the label before it and the text after it are laid
     * out with an arrow drawn between them.
     */
    static final char SETA = '→';
    /**
     * Horizontal room fluxo reserves for the drawn arrow after a label.
     */
    static final double SETA_W = 12.0;
    static final double REGRAS_CABE = 120.0;

    /** Troca os placeholders da prosa ({carga}, {levantar}, {agachar}) pela tecla
     *  ligada no jogo ({@link #TECLA}); sem tecla resolvida, usa o padrão da tabela. */
    static String teclas(String texto) {
        if (texto.indexOf('{') < 0) return texto; // sem placeholder: nada a trocar
        // Each placeholder is handled only if it appears and every occurrence is replaced; e.g.
        // with no resolved key "Hold {carga}" becomes "Hold [" followed by
        // BossPortalScenePecas.up("C") and "]".
        for (String[] tk : TECLAS) {
            if (texto.contains(tk[0])) {
                String real = TECLA.apply(tk[1]);
                texto = texto.replace(tk[0], "[" + BossPortalScenePecas.up(real == null ? tk[2] : real) + "]");
            }
        }
        return texto;
    }

    /** Texto da chave; chaves "@" sem tradução são procuradas nos outros idiomas
     *  da mídia. Os placeholders de tecla são resolvidos no fim. */
    static String texto(String chave) {
        // The language fallback runs only when the direct lookup is empty and the key starts with
        // "@"; any other empty result is passed on unchanged.
        String out = BossPortalScenePecas.chaveOuVazio(chave);
        if (out.isEmpty() && chave != null && chave.startsWith("@")) {
            for (String idioma : BossPortalScenePecas.IDIOMAS) {
                String m = BossPortalScenePecas.MEDIA.text(chave, idioma);
                // MEDIA.text returning the key itself means that language has no entry; if no
                // language resolves it, out stays empty.
                if (!m.equals(chave)) { out = m; break; } // primeiro idioma que resolve a chave
            }
        }
        // Placeholders are replaced after the lookup, so text found in any language may contain
        // them.
        return teclas(out);
    }

    static void cacada(GachaScene.Canvas canvas, BossPortalSceneDados.Tela tela) {
        // With no open hunt nothing is drawn and no list buttons are registered for this frame.
        BossPortalSceneDados.CacadaBoss cac = tela.v.cacadaAberta();
        if (cac == null) return;
        // cor is the accent for borders, headings and highlights; real is the lighter title colour
        // handed to the middle and card columns.
        int cor = 0xFFA78BFF, real = 0xFFE2DAFF;
        lista(canvas, tela, cac, cor);
        meio(canvas, tela, cac, cor, real);
        cartoes(canvas, tela, cac, cor, real);
    }

    // ----- lista de alvos -----

    static void lista(GachaScene.Canvas canvas, BossPortalSceneDados.Tela tela,
                              BossPortalSceneDados.CacadaBoss cac, int cor) {
        ChampionsPortalStyle.panel(canvas, LX, Y, LW, H, 0xF3101B27, cor);
        BossPortalScenePecas.tx(canvas, BossPortalScenePecas.t("cacada"), LX + 12, Y + 10, 10, cor, LW - 20);
        int n = tela.v.cacada.size();
        // Each target gets an equal share of the list height, capped at 50; e.g. 9 targets give
        // 344 / 9 = 38 pixels, 5 targets would get 68 but are capped to 50; Math.max keeps an
        // empty list from dividing by zero.
        int slot = Math.min(50, (H - 34) / Math.max(1, n));
        // Holds the highlighted universal boss id only while aoVivoNaCacada reports something; the
        // live dot also requires emLeitura.
        String vivo = BossPortalScene.aoVivoNaCacada(tela.v).isEmpty() ? ""
            : tela.v.destaque(BossPortalSceneDados.Cat.UNIVERSAL).bossId();
        // The universal state must be active and must not be U_RASTRO for any live dot to appear.
        boolean emLeitura = BossPortalSceneDados.ativo(tela.v.estado(BossPortalSceneDados.Cat.UNIVERSAL))
            && tela.v.estado(BossPortalSceneDados.Cat.UNIVERSAL) != BossPortalSceneDados.Estado.U_RASTRO;
        for (int i = 0; i < n; i++) {
            BossPortalSceneDados.CacadaBoss alvo = tela.v.cacada.get(i);
            BossPortalSceneDados.Boss b = tela.v.boss(alvo.bossId());
            int y = Y + 28 + i * slot, hh = slot - SEP;
            String id = "bp-cacada:" + alvo.bossId();
            boolean sel = alvo == cac;
            // Hover intensity from tela.over, raised to at least 1 on the selected row; it scales
            // the tint of unselected rows and drives their selection overlay.
            double viva = Math.max(sel ? 1 : 0, tela.over(id));
            // Alvo selecionado: placa levemente tingida e lâmina fina à esquerda.
            BossPortalScenePecas.placaP(canvas, LX + 6, y, LW - 12, hh, 3,
                sel ? ConvergenciaFx.mix(0xD31B2938, cor, 0.16)
                        : ConvergenciaFx.mix(0xD31B2938, cor, 0.07 * viva));
            if (sel) GachaScene.rect(canvas, LX + 6, y + 4, 2, hh - 8, cor);

            // Portrait side is the slot height minus 8, capped at 36, and is centred vertically in
            // the slot.
            int r = Math.min(36, hh - 8);
            BossPortalScenePecas.retrato(canvas, b, LX + 12, y + (hh - r) / 2.0, r, 1, false);
            String nome = nomeCurto(b);
            double tamanho = 10;
            while (tamanho > 9 && canvas.textWidth(nome, tamanho) > LW - r - 34) tamanho -= 1;
            BossPortalScenePecas.tx(canvas, nome, LX + r + 18, y + hh / 2.0 - 10, tamanho,
                sel ? 0xFFE4EDF3 : 0xFF8C9DAC, LW - r - 30);
            estrelas(canvas, LX + r + 18, y + hh / 2.0 + 3, alvo.ameaca(),
                sel ? 0xFFEBC568 : ConvergenciaFx.mix(0xFFEBC568, 0xFF101B27, 0.35));
            if (emLeitura && alvo.bossId().equals(vivo)) {
                BossPortalScenePecas.pontoVivo(canvas, LX + LW - 16, y + hh - 9, 0xFFE0524A, tela.t, 1);
            }
            // Only unselected rows with noticeable hover get the selection overlay; the selected
            // row already has its tint and side bar.
            if (viva > .01 && !sel) ChampionsPortalStyle.selection(canvas, LX + 6, y, LW - 12, hh, viva, cor);
            // The hit id "bp-cacada:" plus boss id is the same id queried through tela.over for
            // hover.
            tela.v.botoes.add(new PortalScene.Hit(id, nome, LX + 6, y, LW - 12, hh, true));
        }
    }

    /**
     * Tries up to three short-name keys in order: the name key plus ".curto", a generic key built
     * from the id, and for "executor" an extra key; empty candidates are skipped and the first
     * non-empty translation wins.
     */
    static String nomeCurto(BossPortalSceneDados.Boss b) {
        for (String k : new String[] {
            b.nomeKey() + ".curto", "bosses.nome." + b.id() + ".curto",
            b.id().equals("executor") ? "bosses.nome.executor_vazio.curto" : "",
        }) {
            if (!k.isEmpty()) {
                String v = BossPortalScenePecas.chaveOuVazio(k);
                if (!v.isEmpty()) return v;
            }
        }
        return BossPortalScenePecas.chave(b.nomeKey()); // sem nome curto: nome completo
    }

    /**
     * Draws n stars 8 pixels apart and returns their total width n * 8, which meio uses for
     * centring; n of zero draws nothing and returns 0.
     */
    static double estrelas(GachaScene.Canvas canvas, double x, double y, int n, int cor) {
        for (int i = 0; i < n; i++) BagPanels.star(canvas, Math.round(x + i * 8), Math.round(y), cor);
        return n * 8;
    }

    // ----- coluna do meio: título, ameaça e o diagrama -----

    static void meio(GachaScene.Canvas canvas, BossPortalSceneDados.Tela tela,
                             BossPortalSceneDados.CacadaBoss cac, int cor, int real) {
        ChampionsPortalStyle.panel(canvas, MX, Y, MW, H, 0xEE070E17, cor);
        String nome = BossPortalScenePecas.up(BossPortalScenePecas.chave(tela.v.boss(cac.bossId()).nomeKey()));
        // Título limitado a 22.5, encolhendo para caber na largura útil da coluna.
        double tit = Math.min(22.5, BossPortalScenePalco.tamanhoTitulo(canvas, nome, MW - 24.0));
        // Smaller titles move down by (22.5 - tit) * 0.75 to stay vertically balanced; e.g. a
        // title shrunk to 18 sits 3.375 pixels lower.
        BossPortalScenePecas.title(canvas, nome, MX + MW / 2.0, Y + 10 + (22.5 - tit) * .75, tit, real, cor, 1);
        if (cac.ameaca() > 0) {
            String rot = BossPortalScenePecas.t("cac.ameaca");
            // Rótulo e estrelas centralizados juntos na coluna.
            double rw = canvas.textWidth(rot, 9);
            // Centres label, 6-pixel gap and 8 pixels per star as one block; e.g. a 40-wide label
            // with 3 stars is 70 wide, so ax = 278 - 35 = 243.
            double ax = Math.round(MX + MW / 2.0 - (rw + 6 + cac.ameaca() * 8) / 2);
            BossPortalScenePecas.tx(canvas, rot, ax, Y + 40, 9, 0xFF8C9DAC, rw + 2);
            estrelas(canvas, ax + rw + 6, Y + 41, cac.ameaca(), 0xFFEBC568);
        }

        // diagrama draws upward from its baseline, so the 192-sized diagram spans Y+54 to Y+246,
        // just above the rules separator at Y+254.
        diagrama(canvas, tela, cac, MX + MW / 2.0, Y + 246, DIAG, cor, real);
        int regras = Y + 254;
        GachaScene.rect(canvas, MX + 12, regras, MW - 24, 1, 0x254A6879);
        regras += 6;
        BossPortalScenePecas.tx(canvas, BossPortalScenePecas.t("cac.regras"), MX + 12, regras, TAM, cor, MW - 24);
        // The rules body wraps at 206 with 10-pixel rows; alturaRegras predicts this block with
        // the same width and row height.
        BossPortalScenePecas.par(canvas, texto(tela.v.cacadaRodape), MX + 12, regras + 13, TAM, 0xFFE4EDF3, 206, 10.0, false);
    }

    // ----- o diagrama -----

    static void diagrama(GachaScene.Canvas canvas, BossPortalSceneDados.Tela tela,
                                 BossPortalSceneDados.CacadaBoss cac, double cx, double by, double tam,
                                 int cor, int real) {
        String id = cac.bossId();
        NucleoFx.glow(canvas, cx, by - tam / 2, tam * .55, cor, .30);
        // Contorno do personagem: sombras deslocadas em volta, uma mais clara e as
        // outras na cor, com a silhueta escura por cima.
        int contornoInterno = ConvergenciaFx.alpha(ConvergenciaFx.mix(cor, 0xFFFFFFFF, .45), .95);
        int contornoExterno = ConvergenciaFx.alpha(cor, .80);
        // Four silhouettes offset 1.5 pixels diagonally in outline tones, then the dark one at the
        // exact position, drawn last so it covers the centre and leaves only a coloured rim.
        BossPortalScenePecas.sombra(canvas, id, cx - 1.5, by - 1.5, tam, contornoInterno);
        BossPortalScenePecas.sombra(canvas, id, cx + 1.5, by - 1.5, tam, contornoExterno);
        BossPortalScenePecas.sombra(canvas, id, cx - 1.5, by + 1.5, tam, contornoExterno);
        BossPortalScenePecas.sombra(canvas, id, cx + 1.5, by + 1.5, tam, ConvergenciaFx.alpha(cor, .55));
        BossPortalScenePecas.sombra(canvas, id, cx, by, tam, 0xFF3B3060);
        // Points use coordinates scaled by tam from the top-left corner (cx - tam/2, by - tam);
        // with tam 192, point (0.5, 0.25) lands at (cx, by - 144).
        double ox = cx - tam / 2, oy = by - tam;
        // Zonas proibidas e órbitas primeiro…
        for (BossPortalSceneDados.Ponto p : cac.pontos()) {
            // Drawing order is zones, then plain markers, then orbit numbers, then no-go numbers,
            // so every number ends up on top of the shapes.
            if (!p.tipo().equals("ponto")) zona(canvas, tela, p, ox + p.x() * tam, oy + p.y() * tam, tam);
        }
        // …os marcadores depois, por cima das zonas.
        for (BossPortalSceneDados.Ponto p : cac.pontos()) {
            if (p.tipo().equals("ponto"))
                marcador(canvas, p.n(), ox + p.x() * tam, oy + p.y() * tam, p.cor(), tela.t);
        }
        // Orbit numbers sit 2 pixels left of the ellipse's left edge and appear only for n > 0.
        for (BossPortalSceneDados.Ponto p : cac.pontos()) {
            // Número da órbita na borda esquerda da elipse.
            if (p.tipo().equals("orbita") && p.n() > 0)
                marcador(canvas, p.n(), ox + (p.x() - p.rx()) * tam - 2, oy + p.y() * tam, p.cor(), tela.t);
        }
        for (BossPortalSceneDados.Ponto p : cac.pontos()) {
            // Número da zona proibida acima do disco.
            if (p.tipo().equals("nao") && p.n() > 0) {
                // Same radius floor of 5 as zona, so the number sits 9 pixels above the disc's top
                // edge.
                double r = Math.max(5, p.rx() * tam);
                marcador(canvas, p.n(), ox + p.x() * tam, oy + p.y() * tam - r - 9, p.cor(), tela.t);
            }
        }
    }

    /**
     * Always draws a glow; n <= 0 gets only a crystal, otherwise a 12x12 plate with a light top
     * strip and the number.
     */
    static void marcador(GachaScene.Canvas canvas, int n, double x, double y, int cor, double t) {
        NucleoFx.glow(canvas, x, y, 11, cor, .50);
        if (n <= 0) {
            // Sem número: só o cristal.
            NucleoFx.crystal(canvas, x, y, 4, cor);
            return;
        }
        BossPortalScenePecas.placaP(canvas, Math.round(x - 6), Math.round(y - 6), 12, 12, 2, cor);
        GachaScene.rect(canvas, Math.round(x - 4), Math.round(y - 6), 8, 1, ConvergenciaFx.alpha(0xFFFFFFFF, .50));
        String num = Integer.toString(n);
        // The number is centred by subtracting half its text width at size 9.
        BossPortalScenePecas.tx(canvas, num, Math.round(x - canvas.textWidth(num, 9) / 2.0), Math.round(y - 4), 9, 0xFF0B0716, 10);
    }

    static void zona(GachaScene.Canvas canvas, BossPortalSceneDados.Tela tela, BossPortalSceneDados.Ponto p, double x, double y, double tam) {
        // Only "nao" and "orbita" are drawn here; any other type produces nothing.
        if (p.tipo().equals("nao")) {
            // No-go zone: a translucent ring 2 pixels wider, a dark disc, and an X whose arms
            // reach 0.55 of the radius.
            double r = Math.max(5, p.rx() * tam);
            BossPortalScenePecas.disco(canvas, x, y, r + 2, ConvergenciaFx.alpha(p.cor(), .35));
            BossPortalScenePecas.disco(canvas, x, y, r, 0xFF05030C);
            GachaScene.line(canvas, x - r * .55, y - r * .55, x + r * .55, y + r * .55, 1.6, p.cor());
            GachaScene.line(canvas, x - r * .55, y + r * .55, x + r * .55, y - r * .55, 1.6, p.cor());
        } else if (p.tipo().equals("orbita")) {
            // ry is floored at 2 so a flat orbit stays visible; rx is used as given.
            double rx = p.rx() * tam, ry = Math.max(2, p.ry() * tam);
            // The ellipse is approximated by 48 straight segments of 7.5 degrees each.
            int seg = 48;
            for (int j = 0; j < seg; j++) {
                double a1 = j * Math.PI * 2 / seg, a2 = (j + 1) * Math.PI * 2 / seg;
                GachaScene.line(canvas, x + Math.cos(a1) * rx, y + Math.sin(a1) * ry,
                    x + Math.cos(a2) * rx, y + Math.sin(a2) * ry, 1.4, ConvergenciaFx.alpha(p.cor(), .85));
            }
            double drift = tela.t * .35; // as setas giram devagar pela elipse
            for (int i = 0; i < 4; i++) {
                // Four arrows 90 degrees apart, starting at 45 degrees; (sin·rx, -cos·ry) is the
                // ellipse tangent toward decreasing angle, matching the drift, normalised with a
                // 1e-6 floor so zero radii cannot divide by zero.
                double ang = Math.PI / 4 + i * Math.PI / 2 - drift, px = x + Math.cos(ang) * rx, py = y + Math.sin(ang) * ry;
                double tx = Math.sin(ang) * rx, ty = -Math.cos(ang) * ry, comp = Math.max(1e-6, Math.hypot(tx, ty));
                seta(canvas, px, py, tx / comp, ty / comp, 4.5, p.cor());
            }
        }
    }

    static void seta(GachaScene.Canvas canvas, double x, double y, double dx, double dy, double c, int cor) {
        // Expects a unit direction: the tip lies c ahead, the base 0.6c behind and spread 0.75c
        // each way along the perpendicular (-dy, dx).
        double px = -dy, py = dx;
        canvas.triangle(x + dx * c, y + dy * c, cor, x - dx * c * .6 + px * c * .75, y - dy * c * .6 + py * c * .75, cor, x - dx * c * .6 - px * c * .75, y - dy * c * .6 - py * c * .75, cor);
    }

    // ----- coluna da direita: cartões -----

    record Linha(String t, double x, int cor, int selo, int num, boolean seta, double setaX, boolean mesma) { }
    /**
     * Linha.x is an offset from TX and Linha.mesma marks a row sharing the previous row's y, which
     * neither linhas nor the draw loop advance for; Cartao.quebras lists line indices before which
     * an extra SEP gap is drawn.
     */
    record Cartao(String rotulo, int cor, int icone, List<Linha> linhas, List<Integer> quebras) { }

    /**
     * Always returns four cards in fixed order (what, where, what kills, tip); a card whose text
     * is empty still appears with its header only.
     */
    static List<Cartao> montar(GachaScene.Canvas canvas, BossPortalSceneDados.CacadaBoss cac, int cor, int real) {
        List<Cartao> cartoes = new ArrayList<>();
        List<Linha> linhas = new ArrayList<>();
        for (String t : canvas.lines(texto(cac.que()), TAM, BOX))
            linhas.add(new Linha(t, 0, 0xFFE4EDF3, 0, 0, false, 0, false));
        cartoes.add(new Cartao(BossPortalScenePecas.t("cac.que"), cor, ICONE_QUE, linhas, List.of()));

        List<Linha> onde = new ArrayList<>();
        List<Integer> quebras = new ArrayList<>();
        int n = 0;
        for (String regiao : cac.onde()) {
            String full = texto(regiao);
            if (full.isEmpty()) continue; // região sem texto não ganha número
            n++;
            // The break index is taken before this group's lines are added, so the gap lands above
            // every region except the first.
            if (!onde.isEmpty()) quebras.add(onde.size());
            int c = full.indexOf(':');
            // A colon at index 1 to 34 makes a heading that keeps the colon; e.g. "North ridge:
            // climb up" gives head "North ridge:" and body "climb up", while a colon at 0 or past
            // 34 leaves the whole text as body.
            String head = c > 0 && c <= 34 ? full.substring(0, c + 1) : "";
            // Regions are numbered 1, 2, ... counting only non-empty texts; entries are indented
            // 16 and wrapped within 496.
            fluxo(canvas, onde, head, head.isEmpty() ? full : full.substring(c + 1).strip(),
                16.0, 496.0, 0xFFFFE7A6, 0xFFE4EDF3, n, 0, false);
        }
        cartoes.add(new Cartao(BossPortalScenePecas.t("cac.onde"), 0xFFEBC568, ICONE_ONDE, onde, quebras));

        List<Linha> mata = new ArrayList<>();
        List<Integer> quebrasMata = new ArrayList<>();
        for (BossPortalSceneDados.Perigo p : cac.mata()) {
            String full = texto(p.texto());
            if (full.isEmpty()) continue;
            if (!mata.isEmpty()) quebrasMata.add(mata.size());
            // Text before the first SETA becomes a grey label and the rest the body with an arrow
            // between; without SETA, or with it at index 0, the whole text is body with no arrow,
            // and the danger's colour becomes the seal.
            int s = full.indexOf(SETA);
            fluxo(canvas, mata, s > 0 ? full.substring(0, s).strip() : "",
                s > 0 ? full.substring(s + 1).strip() : full, 16.0, 496.0,
                0xFF8C9DAC, 0xFFE4EDF3, 0, p.cor(), s > 0);
        }
        cartoes.add(new Cartao(BossPortalScenePecas.t("cac.mata"), 0xFFEB9B7D, ICONE_MATA, mata, quebrasMata));

        List<Linha> dica = new ArrayList<>();
        for (String t : canvas.lines(texto(cac.dica()), TAM, BOX))
            dica.add(new Linha(t, 0, 0xFFFFE7A6, 0, 0, false, 0, false));
        cartoes.add(new Cartao(BossPortalScenePecas.t("cac.dica"), 0xFFFFE7A6, ICONE_DICA, dica, List.of()));
        return cartoes;
    }

    /**
     * Greedy word wrap: the first line fits width w, later lines resto; words are never split, so
     * one wider than the limit gets its own overflowing line.
     */
    static List<String> quebra(GachaScene.Canvas canvas, String t, double w, double resto) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        double w0 = w;
        for (String p : t.split(" ")) {
            // Repeated spaces produce empty tokens, which are skipped.
            if (p.isEmpty()) continue;
            String nw = cur.length() == 0 ? p : cur + " " + p;
            if (cur.length() == 0 || canvas.textWidth(nw, TAM) <= w0) { cur.setLength(0); cur.append(nw); }
            else { out.add(cur.toString()); cur.setLength(0); cur.append(p); w0 = resto; }
        }
        if (cur.length() > 0) out.add(cur.toString());
        return out;
    }

    /** Monta as linhas de um par rótulo → texto: o texto cola no fim do rótulo
     *  quando a primeira palavra cabe na mesma linha e o resto quebra por palavra.
     *  A altura do cartão é contada sobre estas mesmas linhas. */
    static void fluxo(GachaScene.Canvas canvas, List<Linha> out, String head, String body,
                              double x, double largura, int headCor, int bodyCor, int num, int selo, boolean seta) {
        // Where the body may continue on the label's last row: its width plus a space, or plus 3
        // before an arrow.
        double cabeca = 0;
        if (!head.isEmpty()) {
            List<String> hl = canvas.lines(head, TAM, (int) largura);
            for (int j = 0; j < hl.size(); j++)
                out.add(new Linha(hl.get(j), x, headCor, j == 0 ? selo : 0, j == 0 ? num : 0, false, 0, false));
            cabeca = canvas.textWidth(hl.get(hl.size() - 1), TAM)
                + (seta ? 3 : canvas.textWidth(" ", TAM));
        }
        double setaX = -1;
        // The arrow starts at setaX and takes SETA_W pixels, pushing the body further right.
        if (seta) { setaX = cabeca; cabeca += SETA_W; }
        if (body.isEmpty()) {
            // An empty body with an arrow adds an empty row marked mesma that only carries the
            // arrow beside the label.
            if (seta) out.add(new Linha("", x + cabeca, bodyCor, 0, 0, true, x + setaX, true));
            return;
        }
        String primeira = body.split(" ")[0];
        // The body continues on the label's row only if its first word fits in the remaining
        // width; otherwise the arrow stays by the label and the body starts a full-width row.
        boolean cola = !head.isEmpty() && canvas.textWidth(primeira, TAM) <= largura - cabeca;
        if (!head.isEmpty() && !cola) {
            if (seta) out.add(new Linha("", x + cabeca, bodyCor, 0, 0, true, x + setaX, true));
            cabeca = 0; setaX = -1;
        }
        // When glued, only the first body line is narrowed; e.g. label 80 plus a 4-pixel space
        // gives cabeca 84, so 412 of 496.
        List<String> bl = quebra(canvas, body, cola ? largura - cabeca : largura, largura);
        for (int j = 0; j < bl.size(); j++) {
            boolean ponta = j == 0;
            boolean curta = ponta && cola; // segue na linha do rótulo
            out.add(new Linha(bl.get(j), x + (curta ? cabeca : 0), bodyCor,
                ponta && head.isEmpty() ? selo : 0, ponta && head.isEmpty() ? num : 0, ponta && setaX >= 0, x + setaX, curta));
        }
    }

    /** Altura total da pilha de cartões. */
    static double altura(List<Cartao> cartoes, double passo) {
        // Sums 6 top margin, each card plus SEP, then drops the trailing SEP and adds 6 bottom
        // margin, matching cartoes starting at Y+6.
        double h = CAB - 12;
        for (Cartao q : cartoes) h += alturaCartao(q, passo) + SEP;
        return h - SEP + 6;
    }
    static double alturaCartao(Cartao q, double passo) {
        // e.g. 5 rows and 2 breaks at step 11: 18 + 55 + 6 + 3 = 82.
        return CAB + linhas(q) * passo + q.quebras().size() * SEP + 3;
    }
    /**
     * Counts only rows that advance y, skipping lines marked mesma.
     */
    static int linhas(Cartao q) {
        int n = 0;
        for (Linha linha : q.linhas()) {
            if (!linha.mesma()) n++;
        }
        return n;
    }

    /** Entrelinha 11 se a pilha cabe na altura do painel, senão 10. */
    static double entrelinha(List<Cartao> cartoes) {
        // Only the 11 step is measured; the 10 step is chosen without checking that it fits.
        return altura(cartoes, 11) <= H ? 11 : 10;
    }

    static void cartoes(GachaScene.Canvas canvas, BossPortalSceneDados.Tela tela, BossPortalSceneDados.CacadaBoss cac, int cor, int real) {
        ChampionsPortalStyle.panel(canvas, DX, Y, DW, H, 0xF3101B27, cor);
        List<Cartao> cartoes = montar(canvas, cac, cor, real);
        double passo = entrelinha(cartoes);
        double y = Y + 6;
        for (Cartao q : cartoes) {
            double h = alturaCartao(q, passo);
            BossPortalScenePecas.placaP(canvas, DX + 6, y, DW - 12, h, 3,
                (q.icone() == ICONE_MATA) ? ConvergenciaFx.mix(0xD31B2938, 0xFFEB9B7D, .05) : 0xD31B2938);
            GachaScene.rect(canvas, DX + 6, y + 4, 2, h - 8, ConvergenciaFx.alpha(q.cor(), .90));
            icone(canvas, q.icone(), DX + 19, y + 10, q.cor());
            BossPortalScenePecas.tx(canvas, q.rotulo(), DX + 28, y + 5, 10, q.cor(), DW - 50);

            // Starts one step above the first row because every advancing line adds passo before
            // drawing, so the first row lands at y + CAB.
            double ly = y + CAB - passo;
            for (int i = 0; i < q.linhas().size(); i++) {
                Linha l = q.linhas().get(i);
                // The SEP gap goes before the line at a break index, separating groups.
                if (q.quebras().contains(i)) ly += SEP;
                if (!l.mesma()) ly += passo;
                // TX equals DX + 18 and the badge sits at TX - 2, so entries indented 16 clear the
                // 11-pixel badge.
                double tx = TX + l.x();
                if (l.num() > 0) {
                    BossPortalScenePecas.placaP(canvas, TX - 2, Math.round(ly - 1), 11, 11, 2, ConvergenciaFx.alpha(0xFFEBC568, .90));
                    String num = Integer.toString(l.num());
                    BossPortalScenePecas.tx(canvas, num, Math.round(TX + 3.5 - canvas.textWidth(num, TAM) / 2), ly, 9, 0xFF0B0716, 10);
                }
                if (l.selo() != 0) selo(canvas, TX - 2, ly - 1, l.selo());
                // setaX already includes the entry's indent; the arrow points right at size 4.
                if (l.seta()) seta(canvas, TX + l.setaX() + 6, ly + 4, 1, 0, 4, ConvergenciaFx.alpha(0xFF8C9DAC, .90));
                // The width limit runs to 14 pixels short of the panel's right edge.
                if (!l.t().isEmpty()) BossPortalScenePecas.tx(canvas, l.t(), tx, ly, TAM, l.cor(), DX + DW - 14 - tx);
            }
            y += h + SEP;
        }
    }

    /** Selinho colorido com realce claro em cima e sombra escura embaixo. */
    static void selo(GachaScene.Canvas canvas, double x, double y, int cor) {
        BossPortalScenePecas.placaP(canvas, x, y, 11, 11, 2, cor);
        GachaScene.rect(canvas, x + 2, y + 1, 7, 1, ConvergenciaFx.alpha(ConvergenciaFx.mix(cor, 0xFFFFFFFF, .60), .90));
        GachaScene.rect(canvas, x + 1, y + 9, 9, 1, ConvergenciaFx.alpha(ConvergenciaFx.mix(cor, 0xFF000000, .45), .90));
    }

    /**
     * Code 0 draws a double crystal, 1 concentric discs, 2 a warning triangle, any other a star.
     */
    static void icone(GachaScene.Canvas canvas, int icone, double cx, double cy, int cor) {
        switch (icone) {
            case ICONE_QUE -> {
                NucleoFx.crystal(canvas, cx, cy, 5, cor);
                NucleoFx.crystal(canvas, cx, cy - 1, 2, ConvergenciaFx.mix(cor, 0xFFFFFFFF, .50));
            }
            case ICONE_ONDE -> { // alvo
                BossPortalScenePecas.disco(canvas, cx, cy, 5, cor);
                BossPortalScenePecas.disco(canvas, cx, cy, 3.2, 0xFF101B27);
                BossPortalScenePecas.disco(canvas, cx, cy, 1.6, cor);
            }
            case ICONE_MATA -> { // triângulo de aviso
                canvas.triangle(cx, cy - 6, cor, cx + 6, cy + 5, cor, cx - 6, cy + 5, cor);
                GachaScene.rect(canvas, cx - .5, cy - 2, 1.5, 4, 0xFF101B27);
                GachaScene.rect(canvas, cx - .5, cy + 3, 1.5, 1, 0xFF101B27);
            }
            default -> BagPanels.star(canvas, Math.round(cx - 3), Math.round(cy - 3), cor);
        }
    }

    // ----- alturas que o render também precisa conhecer -----

    /** Altura da pilha de cartões de um alvo. */
    static double alturaPagina(GachaScene.Canvas canvas, BossPortalSceneDados.CacadaBoss cac) {
        // Uses the same colours as cacada; line layout does not depend on them, so the height
        // matches the drawn stack.
        List<Cartao> cartoes = montar(canvas, cac, 0xFFA78BFF, 0xFFE2DAFF);
        return altura(cartoes, entrelinha(cartoes));
    }

    /** Altura do bloco de regras: cabeçalho mais as linhas do texto quebrado. */
    static double alturaRegras(GachaScene.Canvas canvas, String chave) {
        // 19 is the 6 + 13 offset from the separator to the body in meio, with the same width 206
        // and 10-pixel rows as its par call.
        return 19 + canvas.lines(texto(chave), TAM, 206).size() * 10;
    }

    static String lower(String s) {
        // Locale.ROOT keeps case mapping independent of the user's default locale.
        return s.toLowerCase(Locale.ROOT);
    }
}
