/*
 * Paints the boss portal's stage inside the fixed rectangle PX, PY, PW, PH. palco draws the
 * backing plate and picks one scene from the screen state: world (mundial) scenes or universal
 * ones. Each scene builds its picture from shared helpers in order: backdrop (cenario with hills,
 * or cenarioVazio with stars), boss header, corner badges, phase rail, a health or timer bar, then
 * buttons and a hint line. All data comes from the Tela argument. cta both draws a button and
 * appends its hit area to s.v.botoes, so drawing a scene also builds that scene's click targets.
 * Every pushClip here is closed by a popClip in the same method.
 */
package com.melvora.core.client.ui;

import java.util.List;
import java.util.Random;

/**
 * Palco do portal de bosses: desenha a tela de cada estado (mundial e universal)
 * dentro da moldura fixa do portal.
 */
final class BossPortalScenePalco {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private BossPortalScenePalco() {
    }

    // ── Geometria do palco ─────────────────────────────────────────────────
    static final int PX = 222;
    static final int PY = 88;
    static final int PW = 418;
    static final int PH = 378;
    /**
     * Horizontal center of the stage: PX + PW / 2 = 222 + 209 = 431. Centered titles, art and the
     * symmetric silhouettes are placed around it.
     */
    static final int PC = 431;
    static final int Z_BASE = PY + 160;   // 248
    static final int Z_TRILHO = PY + 170; // 258
    static final int Z_BARRA = PY + 197;  // 285
    static final int Z_CTA = PY + 216;    // 304
    static final int Z_DICA = PY + 266;   // 354

    /**
     * Plate color depends only on the category: universal gets a darker violet fill, world a
     * blue-black one. States not listed in the switch fall to the empty default, which leaves just
     * the plate.
     */
    static void palco(GachaScene.Canvas c, BossPortalSceneDados.Tela s) {
        boolean u = s.cat == BossPortalSceneDados.Cat.UNIVERSAL;
        ChampionsPortalStyle.plate(c, PX, PY, PW, PH, 8, u ? 0xF60B0716 : 0xEE070E17);
        switch (s.estado) {
            case M_AO_VIVO -> mundialLuta(c, s);
            case M_PRESSAGIO -> mundialPressagio(c, s);
            case M_RASTRO -> mundialRastro(c, s);
            case M_NENHUM -> mundialNenhum(c, s);
            case U_PREPARO -> universalPreparo(c, s);
            case U_LUTA -> {
                // During a universal fight, only a player for whom s.voa() is true gets the full
                // fight screen; anyone else sees the locked variant.
                if (s.voa())
                    universalLuta(c, s);
                else
                    universalSemVoo(c, s);
            }
            case U_SELANDO -> universalSelando(c, s);
            case U_RASTRO -> universalRastro(c, s);
            case U_NENHUM -> universalNenhum(c, s);
            default -> {
            }
        }
    }

    // ── Trilhos de fases ──────────────────────────────────────────────────
    static String[] trilhoM() {
        // Five world phase labels in display order. The array is built fresh on each call and goes
        // to trilho together with s.passo().
        return new String[] { BossPortalScenePecas.t("f.pressagio"), BossPortalScenePecas.t("f.queda"),
                BossPortalScenePecas.t("f.luta"), BossPortalScenePecas.t("f.golpe"), BossPortalScenePecas.t("f.rastro") };
    }

    /**
     * Universal counterpart of trilhoM. Its second, fourth and fifth keys are the same as the
     * world rail's second, fourth and fifth keys.
     */
    static String[] trilhoU() {
        return new String[] { BossPortalScenePecas.t("f.preparo"), BossPortalScenePecas.t("f.luta"),
                BossPortalScenePecas.t("f.selando"), BossPortalScenePecas.t("f.golpe"), BossPortalScenePecas.t("f.rastro") };
    }

    /** Maior tamanho de título (teto 36, piso 13.5) que cabe na caixa. */
    static double tamanhoTitulo(GachaScene.Canvas c, String nome, double box) {
        // Tries the sizes from largest to smallest and returns the first one whose measured width
        // fits. Example: a name 420 wide at 36 but 315 at 27, in a 382 box, returns 27. If even
        // 13.5 overflows, 13.5 is still returned, so the text can spill.
        for (double z : new double[] { 36, 27, 22.5, 18, 13.5 })
            if (c.textWidth(nome, z) <= box)
                return z;
        return 13.5;
    }

    /** Nome do boss centrado no topo + ícone do planeta e o lugar sob ele. */
    static void cabecaBoss(GachaScene.Canvas c, String nome, int cima, int baixo, String lugar, String planeta) {
        // The box is PW - 36 = 382, which leaves 18 px on each side.
        double z = tamanhoTitulo(c, nome, PW - 36);
        // título menor desce para ficar centrado na mesma faixa
        double y = PY + 8 + (36 - z) * 0.75;
        BossPortalScenePecas.title(c, nome, PC, y, z, cima, baixo, 1.0);
        double lg = BossPortalScenePecas.lw(c, lugar, 11);
        // Centers the place text, then shifts it 6 px right so the 12 px-left icon and the text
        // sit centered together.
        double lx = PC - lg / 2 + 6;
        double ly = PY + 46;
        // The literal "espaco" selects the glowing rift icon. Any other value gets a small disc
        // tinted by corPlaneta.
        if (planeta.equals("espaco")) {
            NucleoFx.glow(c, lx - 12, ly + 5, 10, 0xFFA78BFF, 0.35);
            BossPortalScenePecas.iconeFenda(c, lx - 12, ly + 5, 16, 1.0);
        } else {
            BossPortalScenePecas.planeta(c, lx - 12, ly + 5, 5, BossPortalScenePecas.corPlaneta(planeta), 1.0);
        }
        BossPortalScenePecas.tx(c, lugar, lx, ly, 11, 0xFFE4EDF3, 358);
    }

    /** Selo com a contagem de gente na quina direita. */
    static void seloGente(GachaScene.Canvas c, String tx, int acc) {
        // Width is the text at size 9 plus 26 for the people icon and padding. The badge is
        // right-aligned 8 px inside the stage edge at y = PY + 62 = 150.
        double w = c.textWidth(tx, 9) + 26;
        double x = PX + PW - 8 - w;
        double y = PY + 62;
        BossPortalScenePecas.placaP(c, x, y, w, 18, 3, 0xD0101B27);
        BossPortalScenePecas.gente(c, x + 6, y + 5, 0xFF8C9DAC);
        BossPortalScenePecas.tx(c, tx, x + 20, y + 5, 9, 0xFFE4EDF3, w - 22);
    }

    /** Selo de estado na quina esquerda. */
    static void seloEstado(GachaScene.Canvas c, String tx, int cor, boolean trava, double t) {
        // Single badge with no vertical offset.
        seloEstado(c, tx, cor, trava, t, 0);
    }

    /** {@code dy} desloca o selo para baixo, para empilhar um segundo selo. */
    static void seloEstado(GachaScene.Canvas c, String tx, int cor, boolean trava, double t, int dy) {
        // Badge starts 8 px inside the left edge. A dy of 20 stacks a second badge directly under
        // the first, which is 18 tall, with a 2 px gap.
        double w = c.textWidth(tx, 9) + 22;
        double x = PX + 8;
        double y = PY + 62 + dy;
        // The background is the dark plate blended 16% toward the badge color, so each state tints
        // its own badge.
        BossPortalScenePecas.placaP(c, x, y, w, 18, 3, ConvergenciaFx.mix(0xE0101B27, cor, 0.16));
        // A locked state shows a padlock. Otherwise a live dot animated by t is drawn, and the
        // text starts 2 px further left.
        if (trava)
            ConvergenciaFx.lock(c, x + 5, y + 4, cor);
        else
            BossPortalScenePecas.pontoVivo(c, x + 8, y + 9, cor, t, 1.0);
        BossPortalScenePecas.tx(c, tx, x + (trava ? 18 : 16), y + 5, 9, cor, w - 16);
    }

    /** Botão com face e borda acesas; registra o hit e reage ao hover via {@code over}. */
    static void cta(GachaScene.Canvas c, BossPortalSceneDados.Tela s, String key, int x, int y, int w, int h, String l,
                    String sub, boolean on, boolean heroi, int acc, int hi) {
        // The hover value from s.over(key) drives two things: a 0.5 threshold for the hero glow
        // and accent strength, and the blend fraction for regular faces.
        double t = s.t;
        double over = s.over(key);
        double g0 = over > 0.5 ? 0.20 : 0.13;
        // The hit is recorded before any drawing, on every call, disabled buttons included, with
        // the on flag stored for the click handler.
        s.v.botoes.add(new PortalScene.Hit(key, l, x, y, w, h, on));
        // Face color: disabled buttons get a flat grey. Hero buttons get a dark face tinted by acc
        // (3%, or 8% when hovered). Regular buttons blend between two slate tones by the hover
        // amount.
        int face = !on ? 0xB0131F2A
                : heroi ? ConvergenciaFx.mix(0xF0141F2B, acc, over > 0.5 ? 0.08 : 0.03)
                        : ConvergenciaFx.mix(0xE5192937, 0xF02B4253, over);
        ChampionsPortalStyle.plate(c, x, y, w, h, 6, face);
        // borda acesa topo→base
        if (on && heroi) {
            // Two triangles make a quad shaded from acc at alpha g0 along the top to fully clear
            // at the bottom, so a hero button glows downward from its upper edge.
            c.triangle(x + 2, y + 1, ConvergenciaFx.alpha(acc, g0), x + w - 2, y + 1, ConvergenciaFx.alpha(acc, g0),
                    x + w - 2, y + h - 1, ConvergenciaFx.alpha(acc, 0));
            c.triangle(x + 2, y + 1, ConvergenciaFx.alpha(acc, g0), x + w - 2, y + h - 1, ConvergenciaFx.alpha(acc, 0), x + 2, y + h - 1,
                    ConvergenciaFx.alpha(acc, 0));
            // Hero trim: a highlight along the top, an accent along the left edge and a fainter
            // accent along the bottom, each inset from the corners.
            GachaScene.rect(c, x + 6, y, w - 12, 1, ConvergenciaFx.alpha(hi, 0.9));
            GachaScene.rect(c, x, y + 6, 1, h - 12, ConvergenciaFx.alpha(acc, 0.9));
            GachaScene.rect(c, x + 3, y + h - 1, w - 9, 1, ConvergenciaFx.alpha(acc, 0.5));
            // brilho varrendo a borda de cima
            GachaScene.rect(c, x + 6 + (w - 30) * ((t * 0.22) % 1), y, 18, 1, hi);
        } else if (on) {
            // Enabled regular buttons get only short accent ticks in the top-left corner. Disabled
            // buttons get no trim.
            GachaScene.rect(c, x + 6, y, 28, 1, ConvergenciaFx.alpha(acc, 0.6));
            GachaScene.rect(c, x, y + 6, 1, 14, ConvergenciaFx.alpha(acc, 0.4));
        }
        // The label shrinks by whole points from 14 until it fits w - 14, but never below 10,
        // where it may still overflow.
        double z = 14;
        while (z > 10 && c.textWidth(l, z) > w - 14)
            z -= 1;
        // The sub line wraps only when it is wider than the available width. Otherwise it stays as
        // a single entry.
        List<String> subs = BossPortalScenePecas.lw(c, sub, 9) > w - 12 ? c.lines(sub, 9, w - 12) : List.of(sub);
        // Total text height = label size + 4 gap + 9 for the first sub line + 10 per extra sub
        // line. Example: z = 14 with one sub line gives 27; in a 46 tall button ty = y +
        // round(9.5) = y + 10.
        double alto = z + 4 + 9 + (subs.size() - 1) * 10;
        double ty = y + Math.round((h - alto) / 2.0);
        // Label color: dim when disabled, hi for heroes, near-white otherwise.
        int tc = !on ? 0xFF5E6E7C : heroi ? hi : 0xFFE4EDF3;
        BossPortalScenePecas.txC(c, l, x + w / 2.0, ty, z, tc, w - 12);
        for (int i = 0; i < subs.size(); i++)
            BossPortalScenePecas.txC(c, subs.get(i), x + w / 2.0, ty + z + 4 + i * 10, 9,
                    on ? 0xFF8C9DAC : 0xFF5E6E7C, w - 12);
    }

    // ── Cenário com horizonte ─────────────────────────────────────────────
    static double morro(double x, double fase, double amp) {
        // Sum of two sine waves around a base of 0.55. The terms 0.55 ± 0.28 ± 0.17 keep the
        // height between 0.10 * amp and 1.00 * amp, so a ridge never drops to the horizon or rises
        // above amp.
        return amp * (0.55 + 0.28 * Math.sin(x * 0.021 + fase) + 0.17 * Math.sin(x * 0.053 + fase * 2.1));
    }

    static void morros(GachaScene.Canvas c, int hz, double fase, double amp, int cor, int borda) {
        // Columns of 13 px. The last one is clamped to PW: 418 / 13 leaves a final 2 px strip from
        // 416 to 418.
        int passo = 13;
        for (int x = 0; x < PW; x += passo) {
            int x1 = Math.min(PW, x + passo);
            double h0 = morro(x, fase, amp), h1 = morro(x1, fase, amp);
            // Each strip is filled from the crest down to the horizon line hz. Its crest is then
            // traced with the border color so the ridge reads against the sky.
            BossPortalScenePecas.quad(c, PX + x, hz - h0, cor, PX + x1, hz - h1, cor, PX + x1, hz, cor, PX + x, hz, cor);
            GachaScene.line(c, PX + x, hz - h0, PX + x1, hz - h1, 1.0, borda);
        }
    }

    /**
     * 26 particles with four values each, filled once by the static block below and shared by
     * every luzDoBoss call.
     */
    static final double[][] FAGULHA = new double[26][4]; // x -1..1, fase, velocidade, tom

    static {
        // The fixed seed 11 gives the same particle layout on every run. f[0] is in [-1, 1); the
        // other three values are in [0, 1).
        Random r = new Random(11);
        for (double[] f : FAGULHA) {
            f[0] = r.nextDouble() * 2 - 1;
            f[1] = r.nextDouble();
            f[2] = r.nextDouble();
            f[3] = r.nextDouble();
        }
    }

    static final int ZU_TOPO = 60;
    static final int ZU_BASE = PY + 152;   // 240
    static final int ZU_TRILHO = PY + 160; // 248
    static final int ZU_BARRA = PY + 185;  // 273
    static final int ZU_FRENTES = PY + 202; // 290
    static final int ZU_CTA = PY + 222;    // 310
    static final int ZU_DICA = PY + 270;   // 358

    /** Céu em gradiente + duas cristas de morro + chão, com horizonte fixo. */
    static void cenario(GachaScene.Canvas c, BossPortalSceneDados.Tela s, int ceu, int topoHz, int morro1, int morro2,
                        int borda, double quente) {
        // The horizon sits at PY + 232 = 320 for every world scene, so the hills and the ground
        // line match across states.
        int hz = PY + 232;
        // All backdrop drawing is clipped to the stage interior, 1 px inside the plate. The
        // popClip below must stay paired with this push.
        c.pushClip(PX + 1, PY + 1, PW - 2, PH - 2);
        // The sky fades from clear at PY + 58 down to topoHz at the horizon. Its alpha runs from
        // 0.55 (quente 0) to 0.80 (quente 1), so the live fight has a hotter horizon.
        BossPortalScenePecas.gradV(c, PX + 1, PY + 58, PW - 2, hz - PY - 58, ConvergenciaFx.alpha(ceu, 0),
                ConvergenciaFx.alpha(topoHz, 0.55 + 0.25 * quente));
        // The taller back ridge (amp 42) is drawn first. The lower front ridge (amp 22), with a
        // stronger edge, covers its base.
        morros(c, hz, 1.1, 42, morro1, ConvergenciaFx.alpha(borda, 0.35));
        morros(c, hz, 3.4, 22, morro2, ConvergenciaFx.alpha(borda, 0.55));
        // Ground shade runs from the horizon down PY + 274 - hz = 42 px, fading to transparent.
        BossPortalScenePecas.gradV(c, PX + 1, hz, PW - 2, PY + 274 - hz, 0xFF0C0F15, ConvergenciaFx.alpha(0xFF0C0F15, 0));
        GachaScene.rect(c, PX + 1, hz, PW - 2, 1, ConvergenciaFx.alpha(borda, 0.55));
        c.popClip();
    }

    /** Luz do boss: brilho e sombras laterais, sombra no chão, rachaduras e fagulhas subindo. */
    static void luzDoBoss(GachaScene.Canvas c, double cx, double base, double h, int cor, int hi, double t) {
        // All sizes scale with h. One warm glow sits behind the upper body, and two dark glows
        // shade its flanks.
        NucleoFx.glow(c, cx, base - h * 0.55, h * 0.62, cor, 0.34);
        NucleoFx.glow(c, cx - h * 0.4, base - h * 0.28, h * 0.34, 0xFF06080C, 0.55);
        NucleoFx.glow(c, cx + h * 0.42, base - h * 0.34, h * 0.3, 0xFF06080C, 0.5);
        // sombra elíptica sob o boss
        for (int i = 0; i < 28; i++) {
            // A 28-slice fan from a dark center to clear edges forms an ellipse 0.36h wide by
            // 0.06h tall. With h = 186 that is about 67 by 11 px.
            double p = i * Math.PI * 2 / 28, q = (i + 1) * Math.PI * 2 / 28;
            c.triangle(cx, base - 2, ConvergenciaFx.alpha(0xFF000000, 0.75), cx + Math.cos(p) * h * 0.36,
                    base - 2 + Math.sin(p) * h * 0.06, ConvergenciaFx.alpha(0xFF000000, 0), cx + Math.cos(q) * h * 0.36,
                    base - 2 + Math.sin(q) * h * 0.06, ConvergenciaFx.alpha(0xFF000000, 0));
        }
        // rachaduras no chão: direção x, direção y, alcance
        double[][] ra = { { -1, 0.1, 0.46 }, { -0.72, 0.5, 0.3 }, { -0.3, 0.8, 0.24 }, { 0.3, 0.9, 0.22 },
                { 0.78, 0.42, 0.34 }, { 1, 0.08, 0.42 } };
        // Each crack starts 0.12h out from the center and reaches ra[i][2] * h. Its vertical reach
        // is squashed by 0.16 to fit the floor's perspective. The midpoint is nudged ±3 px,
        // alternating, so each crack bends; the bright inner half is drawn thicker.
        for (int i = 0; i < ra.length; i++) {
            double x0 = cx + ra[i][0] * h * 0.12, y0 = base - 1 + ra[i][1] * 3;
            double x1 = cx + ra[i][0] * h * ra[i][2], y1 = base - 1 + ra[i][1] * h * ra[i][2] * 0.16;
            double mx = (x0 + x1) / 2 + (i % 2 == 0 ? 3 : -3), my = (y0 + y1) / 2 - 1;
            GachaScene.line(c, x0, y0, mx, my, 1.4, ConvergenciaFx.alpha(hi, 0.85));
            GachaScene.line(c, mx, my, x1, y1, 1.0, ConvergenciaFx.alpha(cor, 0.6));
        }
        // fagulhas subindo em ciclo
        for (double[] f : FAGULHA) {
            double fx = cx + f[0] * h * 0.62;
            // Rise phase = start offset + time * speed, wrapped to [0, 1), with speed 0.05 *
            // (0.5..1.5). Example: f[1] = 0.9, f[2] = 0.5, t = 4 gives 0.9 + 0.2 = 1.1, which
            // wraps to 0.1, so the spark restarts near the floor.
            double sobe = (f[1] + t * 0.05 * (0.5 + f[2])) % 1;
            // A spark climbs up to 0.86h above a point 8 px over the base, and its alpha of (1 -
            // sobe) * 0.75 fades it out as it rises.
            double fy = base - 8 - sobe * h * 0.86;
            // About the top 30% of tone values draw 2 px sparks. Tones above 0.5 use the highlight
            // color.
            double z = f[3] > 0.7 ? 2 : 1;
            GachaScene.rect(c, Math.round(fx), Math.round(fy), z, z,
                    ConvergenciaFx.alpha(f[3] > 0.5 ? hi : cor, (1 - sobe) * 0.75));
        }
    }

    /** Clareira achatada: miolo sólido com a borda esmaecendo até transparente. */
    static void clareira(GachaScene.Canvas c, double cx, double cy, double rx, double ry, int cor) {
        // Each of the 28 slices is a solid triangle out to 62% of the radii, plus a quad fading
        // from cor to clear at the full radii. Text placed on it stays readable over the busy
        // backdrop.
        int seg = 28;
        for (int i = 0; i < seg; i++) {
            double p = i * Math.PI * 2 / seg, q = (i + 1) * Math.PI * 2 / seg;
            double ax = cx + Math.cos(p) * rx * 0.62, ay = cy + Math.sin(p) * ry * 0.62;
            double bx = cx + Math.cos(q) * rx * 0.62, by = cy + Math.sin(q) * ry * 0.62;
            c.triangle(cx, cy, cor, ax, ay, cor, bx, by, cor);
            BossPortalScenePecas.quad(c, ax, ay, cor, bx, by, cor, cx + Math.cos(q) * rx, cy + Math.sin(q) * ry,
                    ConvergenciaFx.alpha(cor, 0), cx + Math.cos(p) * rx, cy + Math.sin(p) * ry, ConvergenciaFx.alpha(cor, 0));
        }
    }

    /** Fundo de espaço vazio: estrelas e duas nebulosas com intensidade {@code forca}. */
    static void cenarioVazio(GachaScene.Canvas c, BossPortalSceneDados.Tela s, double forca) {
        // The clip ends at PY + 244, a little above the 190 px star field's lower edge. forca
        // scales only the two nebula glows, not the stars.
        c.pushClip(PX + 1, PY + 58, PW - 2, 186);
        ConvergenciaFx.estrelas(c, PX, PY + 58, PW, 190, 0xFFA78BFF, s.t, 0.85);
        NucleoFx.glow(c, PC + 74, PY + 110, 170, 0xFF3A2A7A, 0.32 * forca);
        NucleoFx.glow(c, PC - 96, PY + 190, 150, 0xFF1E2A6A, 0.26 * forca);
        c.popClip();
    }

    // ── MUNDIAL ───────────────────────────────────────────────────────────

    static void mundialLuta(GachaScene.Canvas c, BossPortalSceneDados.Tela s) {
        int acc = s.acc(), hi = s.hi();
        // A world fighter whose action type is "carona" gets the newcomer hint.
        boolean novato = s.acao().tipo().equals("carona");
        cenario(c, s, 0xFFFF7A4D, 0xFF7A2E16, 0xFF1A1014, 0xFF0F0B0E, 0xFFFF7A4D, 1.0);
        cabecaBoss(c, BossPortalScenePecas.up(s.nomeBoss()), 0xFFFFD2B8, 0xFFFF7A4D, s.lugar(), s.planeta());
        if (s.d.enfurecido())
            seloEstado(c, BossPortalScenePecas.t("enfurecido"), 0xFFE0524A, false, s.t);
        seloGente(c, BossPortalScenePecas.t("na_zona", s.d.lutadores()), acc);
        // Glow, shadow, cracks and sparks are drawn first so the boss art, on the same ground line
        // and at 186 high, covers them.
        luzDoBoss(c, PC, PY + 248, 186, acc, hi, s.t);
        BossPortalScenePecas.arte(c, s.boss.id(), PC, PY + 249, 186, 0xFFFFFFFF);
        BossPortalScenePecas.trilho(c, PX + 16, PY + 258, PW - 32, trilhoM(), s.passo(), acc, hi, s.t);
        int bx = PX + 20, bw = 320, by = PY + 285;
        // pctBarra is read as 0–100 and turned into a fraction. Markers are drawn at 75, 50 and
        // 25.
        BossPortalScenePecas.barraBoss(c, bx, by, bw, 13, s.pctBarra() / 100.0, s.rastroBarra(), 0xFFE0524A, 0xFFFFD2B8,
                new int[] { 75, 50, 25 });
        // The percentage text is right-aligned 20 px from the stage's right edge, beside the 320
        // px bar.
        BossPortalScenePecas.txD(c, BossPortalScenePecas.pct(s.pctBarra()), PX + PW - 20, by - 2, 18, hi, 56);
        // Both branches draw the same buttons; only the hint key differs.
        if (novato) {
            botoesMundiais(c, s, BossPortalScenePecas.t("rastrear.sub"));
            BossPortalScenePecas.par(c, BossPortalScenePecas.t("novato.dica"), PC, PY + 354, 9, 0xFF8C9DAC, 378, 10, true);
        } else {
            botoesMundiais(c, s, BossPortalScenePecas.t("rastrear.sub"));
            BossPortalScenePecas.par(c, BossPortalScenePecas.t("luta.dica"), PC, PY + 354, 9, 0xFF8C9DAC, 378, 10, true);
        }
    }

    static void mundialPressagio(GachaScene.Canvas c, BossPortalSceneDados.Tela s) {
        int acc = s.acc(), hi = s.hi();
        cenario(c, s, 0xFF1C2C4A, 0xFF22304C, 0xFF10161F, 0xFF0B0F15, 0xFF4A6879, 0.0);
        // estrelas do espaço acima do horizonte
        c.pushClip(PX + 1, PY + 58, PW - 2, 190);
        // This star field is 110 px tall, so it stays above the hills.
        ConvergenciaFx.estrelas(c, PX, PY + 58, PW, 110, 0xFF94CFE2, s.t, 0.7);
        // o cometa desce até o ponto de impacto, com trilha tracejada
        double hx = PC + 92, hy = PY + 138, ang = Math.toRadians(118), ix = PC + 28, iy = PY + 230;
        BossPortalScenePecas.cometa(c, hx, hy, ang, 210, 8, 0xFFFF7A4D, 0xFFFFD2B8, 1.0);
        int nt = 8;
        // Dashes run along the head-to-impact line, from (i + 0.1) / 8 to (i + 0.6) / 8 of the
        // way. i starts at 1, so the first eighth next to the head stays empty. Example i = 1
        // covers 0.1375 to 0.2125. Alpha grows toward the impact.
        for (int i = 1; i < nt; i++) {
            double u0 = (i + 0.1) / nt, u1 = (i + 0.6) / nt;
            GachaScene.line(c, hx + (ix - hx) * u0, hy + (iy - hy) * u0, hx + (ix - hx) * u1, hy + (iy - hy) * u1, 1.0,
                    ConvergenciaFx.alpha(0xFFFFD2B8, 0.25 + 0.5 * u1));
        }
        c.popClip();
        // marcador do ponto de impacto
        BossPortalScenePecas.pino(c, ix, iy - 15, 15, 0xFFFF7A4D, 0xFF101B27, 1.0);
        NucleoFx.glow(c, ix, iy, 16, 0xFFFF7A4D, 0.4);
        // cabeça do boss + relógio grande até a queda
        cabecaBoss(c, BossPortalScenePecas.up(s.nomeBoss()), 0xFFFFD2B8, 0xFFFF7A4D, s.lugar(), s.planeta());
        // The countdown is measured at size 36. The clearing and the title are both centered at PX
        // + 24 + tw / 2, so the clock's left edge lines up with the "cai_em" label at PX + 24.
        String rel = BossPortalScenePecas.relogio(s.restanteSeg());
        double tw = c.textWidth(rel, 36);
        clareira(c, PX + 24 + tw / 2, PY + 172, tw / 2 + 34, 40, 0xFF0A1220);
        BossPortalScenePecas.tx(c, BossPortalScenePecas.t("cai_em"), PX + 24, PY + 150, 11, 0xFF8C9DAC, 170);
        BossPortalScenePecas.title(c, rel, PX + 24 + tw / 2, PY + 166, 36, 0xFFFFF4EA, 0xFFFF7A4D, 1.0);
        BossPortalScenePecas.trilho(c, PX + 16, PY + 258, PW - 32, trilhoM(), s.passo(), acc, hi, s.t);
        botoesMundiais(c, s, BossPortalScenePecas.t("pressagio.sub"));
        // A planet value of "namek" swaps in a different hint key. The same check picks the
        // protected-planet key in mundialRastro.
        BossPortalScenePecas.par(c,
                s.planeta().equals("namek") ? BossPortalScenePecas.t("pressagio.dica_n") : BossPortalScenePecas.t("pressagio.dica"),
                PC, PY + 354, 9, 0xFF8C9DAC, 378, 10, true);
    }

    static void mundialRastro(GachaScene.Canvas c, BossPortalSceneDados.Tela s) {
        int acc = s.acc(), hi = s.hi();
        cenario(c, s, 0xFF2E5C8A, 0xFF5B7DA0, 0xFF131A22, 0xFF0D1218, 0xFF6F93B0, 0.0);
        // cratera na linha do chão, com raios de luz por cima
        double cy = PY + 234;
        c.pushClip(PX + 1, PY + 58, PW - 2, 192);
        // Rays and the accent glow are clipped to the sky band, ending at PY + 250.
        ConvergenciaFx.raios(c, PC, PY + 40, 30, 230, 14, 0xFFCFE6F5, 0.10, 8);
        NucleoFx.glow(c, PC, cy - 14, 150, acc, 0.26);
        // A 40-slice fan from a near-black center to a brown rim forms a crater ellipse 132 wide
        // by 22 tall, centered on the ground line.
        for (int i = 0; i < 40; i++) {
            double p = Math.PI * 2 * i / 40, q = Math.PI * 2 * (i + 1) / 40;
            c.triangle(PC, cy, 0xFF0B0A0C, PC + Math.cos(p) * 132, cy + Math.sin(p) * 22, 0xFF2A1810, PC + Math.cos(q) * 132,
                    cy + Math.sin(q) * 22, 0xFF2A1810);
        }
        // fachos de luz subindo da cratera
        double[][] fx = { { -100, 8, 150, 14 }, { -44, 15, 112, 12 }, { 26, 14, 170, 16 }, { 98, 6, 96, 11 } };
        // Each row's first two numbers offset the beam from the crater center; the other two are
        // passed to feixe unchanged. The color is acc blended 55% toward gold.
        for (double[] f : fx)
            BossPortalScenePecas.feixe(c, PC + f[0], cy + f[1], f[2], f[3], ConvergenciaFx.mix(acc, 0xFFFFD27A, 0.55), 0.95);
        // lascas flutuando sobre a cratera
        double[][] ls = { { -112, 5, 10, 0.4 }, { -78, 14, 8, 1.4 }, { -46, 17, 12, 2.2 }, { -14, 8, 7, 0.9 },
                { 24, 17, 13, 3.0 }, { 56, 9, 8, 1.9 }, { 96, 11, 11, 0.2 }, { 120, 3, 7, 2.6 } };
        // As with the beams, the first two numbers of each row offset the chip from the crater
        // center, and the rest go straight to lasca.
        for (double[] l : ls)
            BossPortalScenePecas.lasca(c, PC + l[0], cy + l[1], l[2], l[3], 0xFF8A6A58, 0xFF2A1C16, 1.0);
        c.popClip();
        cabecaBoss(c, BossPortalScenePecas.t("derrotado", BossPortalScenePecas.up(s.nomeBoss())), 0xFFFFD2B8, 0xFFFF7A4D, s.lugar(),
                s.planeta());
        // planeta protegido + bônus da coleta, em destaque
        String pp = BossPortalScenePecas.t(s.planeta().equals("namek") ? "planeta_protegido_n" : "planeta_protegido",
                BossPortalScenePecas.up(BossPortalScenePecas.t(s.planeta())));
        String bn = BossPortalScenePecas.t("bonus_coleta", BossPortalScenePecas.pct(s.d.bonusPct()), s.d.bonusMin());
        // The plate is as wide as the wider of its two lines plus 26, and is centered on PC below
        // the header.
        double pw = Math.max(c.textWidth(pp, 11), c.textWidth(bn, 9)) + 26, px = PC - pw / 2, py = PY + 72;
        BossPortalScenePecas.placaP(c, px, py, pw, 34, 4, 0xE80C1A14);
        GachaScene.rect(c, px + 5, py, pw - 10, 1, ConvergenciaFx.alpha(0xFF8EDB8C, 0.8));
        BossPortalScenePecas.txC(c, pp, PC, py + 6, 11, 0xFF8EDB8C, pw - 12);
        BossPortalScenePecas.txC(c, bn, PC, py + 21, 9, 0xFFE4EDF3, pw - 12);
        BossPortalScenePecas.trilho(c, PX + 16, PY + 258, PW - 32, trilhoM(), s.passo(), acc, hi, s.t);
        String dp = BossPortalScenePecas.t("destrocos_por");
        double dw = c.textWidth(dp, 9);
        double bx = PX + 20, by = PY + 285;
        BossPortalScenePecas.tx(c, dp, bx, by + 2, 9, 0xFF8C9DAC, 170);
        // The clock follows the label with a 6 px gap. The bar starts 48 px after the label and is
        // PW - 40 - dw - 48 wide, so it ends at PX + PW - 20, matching the fight bar's right
        // margin.
        BossPortalScenePecas.tx(c, BossPortalScenePecas.relogio(s.restanteSeg()), bx + dw + 6, by, 12, hi, 44);
        // The same phase fraction is passed as both bar values, and an empty marker array draws no
        // ticks.
        BossPortalScenePecas.barraBoss(c, bx + dw + 48, by + 2, PW - 40 - dw - 48, 8, s.fracaoFase(), s.fracaoFase(), acc,
                hi, new int[0]);
        botoesMundiais(c, s, BossPortalScenePecas.t("rastro.sub"));
        BossPortalScenePecas.par(c, BossPortalScenePecas.t("rastro.dica"), PC, PY + 354, 9, 0xFF8C9DAC, 378, 10, true);
    }

    static void mundialNenhum(GachaScene.Canvas c, BossPortalSceneDados.Tela s) {
        int acc = s.acc(), hi = s.hi();
        cenario(c, s, 0xFF16263A, 0xFF1E3044, 0xFF0F1620, 0xFF0B1017, 0xFF3F5A6E, 0.0);
        c.pushClip(PX + 1, PY + 58, PW - 2, 190);
        ConvergenciaFx.estrelas(c, PX, PY + 58, PW, 130, 0xFF94CFE2, s.t, 0.8);
        c.popClip();
        // The fitted size is capped at 22.5, so a short message never takes the full 36 title
        // size.
        double z = tamanhoTitulo(c, BossPortalScenePecas.t("nenhum"), PW - 36);
        BossPortalScenePecas.title(c, BossPortalScenePecas.t("nenhum"), PC, PY + 16, Math.min(z, 22.5), 0xFFC8D4DE, 0xFF74869A,
                1.0);
        // silhuetas no horizonte
        c.pushClip(PX + 1, PY + 44, PW - 2, 208);
        // The two silhouettes sit 118 px each side of PC (PX + 91 and PX + 327), standing on the
        // same line as the fight art.
        String[] dois = s.duasSombras();
        BossPortalScenePecas.sombra(c, dois[0], PX + 91, PY + 249, 150, 0xFF16202B);
        BossPortalScenePecas.sombra(c, dois[1], PX + 327, PY + 249, 150, 0xFF16202B);
        c.popClip();
        // The clearing goes under the schedule block at PY + 62..138 so the text stays readable
        // over the silhouettes.
        clareira(c, PC, PY + 100, 120, 52, 0xFF0A1220);
        // próxima queda agendada, se houver
        BossPortalSceneDados.Agenda prox = s.proxima();
        // With no next schedule, the screen shows only the title, the silhouettes and the buttons
        // below.
        if (prox != null) {
            BossPortalScenePecas.txC(c, BossPortalScenePecas.t("proxima_queda"), PC, PY + 62, 11, 0xFF8C9DAC, 220);
            BossPortalScenePecas.title(c, prox.hora(), PC, PY + 78, 36, 0xFFFFF4EA, 0xFFFF7A4D, 1.0);
            BossPortalScenePecas.txC(c, prox.quando(), PC, PY + 118, 11, 0xFFE4EDF3, 200);
            // The disc is drawn 7 px left of the centered location text, measured at the text's
            // size 9.
            String onde = BossPortalScenePecas.t(prox.planeta()) + " · " + prox.lugar();
            BossPortalScenePecas.planeta(c, PC - BossPortalScenePecas.lw(c, onde, 9) / 2 - 7, PY + 138, 3.5,
                    BossPortalScenePecas.corPlaneta(prox.planeta()), 1.0);
            BossPortalScenePecas.txC(c, onde, PC, PY + 134, 9, 0xFF8C9DAC, 210);
        }
        BossPortalScenePecas.trilho(c, PX + 16, PY + 258, PW - 32, trilhoM(), s.passo(), acc, hi, s.t);
        // Two 185 px buttons plus an 8 px gap fill exactly 378 = PW - 40. Their keys open other
        // tabs, not an action.
        int bx = PX + 20, gw = 185;
        cta(c, s, "bp-aba:codice", bx, PY + 304, gw, 46, BossPortalScenePecas.t("ver_codice"),
                BossPortalScenePecas.t("ver_codice.sub"),
                true, false, acc, hi);
        cta(c, s, "bp-aba:recompensas", bx + gw + 8, PY + 304, gw, 46, BossPortalScenePecas.t("ver_premios"),
                BossPortalScenePecas.t("ver_premios.sub"),
                true, false, acc, hi);
        BossPortalScenePecas.par(c, BossPortalScenePecas.t("nenhum.dica"), PC, PY + 354, 9, 0xFF8C9DAC, 378, 10, true);
    }

    // ── UNIVERSAL ─────────────────────────────────────────────────────────
    static void universalPreparo(GachaScene.Canvas c, BossPortalSceneDados.Tela s) {
        int acc = s.acc(), hi = s.hi();
        cenarioVazio(c, s, 1.0);
        cabecaBoss(c, BossPortalScenePecas.up(s.nomeBoss()), 0xFFE2DAFF, 0xFFA78BFF, s.lugar(), "espaco");
        if (s.d.enfurecido())
            seloEstado(c, BossPortalScenePecas.t("enfurecido"), 0xFFE0524A, false, s.t);
        seloGente(c, BossPortalScenePecas.t("no_portal", s.d.noPortal()), acc);
        // silhueta do boss atrás da fenda
        double cy = PY + 156;
        c.pushClip(PX + 1, PY + 60, PW - 2, 198);
        // The boss shadow is drawn first, then the violet glow, then the rift art on top, so the
        // boss appears behind the rift.
        BossPortalScenePecas.sombra(c, s.boss.id(), PC, PY + 254, 190, 0xFF241E40);
        c.popClip();
        NucleoFx.glow(c, PC, cy, 112, 0xFFA78BFF, 0.30);
        c.pushClip(PX + 1, PY + 58, PW - 2, 194);
        BossPortalScenePecas.arte(c, "fenda", PC, PY + 252, 190, 0xFFFFFFFF);
        c.popClip();
        String rel = BossPortalScenePecas.relogio(s.restanteSeg());
        // The clock is measured at 27, smaller than the world countdown, to fit the left column
        // beside the rift.
        double lx = PX + 18, tw = c.textWidth(rel, 27);
        // Two clearings back the left clock column and the right anchor column.
        clareira(c, lx + 44, cy - 14, 70, 40, 0xFF0B0716);
        clareira(c, PX + PW - 56, cy - 8, 58, 36, 0xFF0B0716);
        // relógio à esquerda, âncoras à direita
        BossPortalScenePecas.par(c, BossPortalScenePecas.t("abre_em"), lx, cy - 34, 9, 0xFF8C9DAC, 106, 10, false);
        BossPortalScenePecas.title(c, rel, lx + tw / 2, cy - 12, 27, 0xFFF4F0FF, 0xFFA78BFF, 1.0);
        double rx = PX + PW - 18;
        BossPortalScenePecas.txD(c, BossPortalScenePecas.t("ancoras"), rx, cy - 24, 9, 0xFF8C9DAC, 90);
        // At least one anchor slot is drawn even when the total is 0. Slots are right-aligned, 16
        // px apart, with the last at rx - 5. With na = 3 the slots sit at rx - 37, rx - 21 and rx
        // - 5. Slot i is filled while i < ancoras().
        int na = Math.max(1, s.d.ancorasTotal());
        for (int i = 0; i < na; i++)
            BossPortalScenePecas.ancora(c, rx - 5 - (na - 1 - i) * 16, cy - 6, 6, i < s.d.ancoras(), acc, hi, 1.0);
        // The count shows the clamped total, so a total of 0 reads as "n/1".
        BossPortalScenePecas.txD(c, s.d.ancoras() + "/" + na, rx, cy + 6, 11, 0xFFE4EDF3, 40);
        BossPortalScenePecas.trilho(c, PX + 16, PY + 258, PW - 32, trilhoU(), s.passo(), acc, hi, s.t);
        // Without flight, the locked box fills the button area and the method returns before
        // drawing the hint.
        if (!s.voa()) {
            semVooBotoes(c, s, PY + 304);
            return;
        }
        // The eta text from s.etaTxt() is appended directly to the sub line.
        ctaAcao(c, s, PX + 20, PY + 304, 378, 46, BossPortalScenePecas.t("tracar"),
                BossPortalScenePecas.t("tracar.preparo") + s.etaTxt(), true);
        BossPortalScenePecas.par(c, BossPortalScenePecas.t("preparo.dica"), PC, PY + 354, 9, 0xFF8C9DAC, 378, 10, true);
    }

    /** Três plaquinhas de frente (A/B/C) com ocupação/vagas; frente ocupada fica acesa. */
    static void frentes(GachaScene.Canvas c, double x, double y, double w, int[] n, int vagas, int acc, int hi) {
        // Three cells share the width less two 4 px gaps. For w = 378 each cell is 123.33 wide. n
        // must have at least three entries.
        double cel = (w - 8) / 3;
        String[] nm = { "A", "B", "C" };
        for (int i = 0; i < 3; i++) {
            double cx = x + i * (cel + 4);
            // A front counts as active only when someone is on it. Empty fronts keep a dim plate,
            // dim text and no count.
            boolean on = n[i] > 0;
            BossPortalScenePecas.placaP(c, cx, y, cel, 16, 3, on ? 0xE0191F33 : 0xB0131F2A);
            String l = BossPortalScenePecas.t("frente") + " " + nm[i];
            BossPortalScenePecas.tx(c, l, cx + 5, y + 4, 9, on ? 0xFFE4EDF3 : 0xFF5E6E7C, cel - 10);
            if (on) {
                // The count turns to the highlight color once it reaches the slot limit.
                BossPortalScenePecas.txD(c, n[i] + "/" + vagas, cx + cel - 5, y + 4, 9,
                        n[i] >= vagas ? hi : 0xFF8C9DAC, 36);
                GachaScene.rect(c, cx + 2, y + 14, cel - 4, 1, ConvergenciaFx.alpha(0xFF4A6879, 0.35));
                // The fill line is (cel - 4) * n / vagas long. Clamping vagas to at least 1 keeps
                // a zero slot count from dividing by zero.
                GachaScene.rect(c, cx + 2, y + 14, (cel - 4) * n[i] / Math.max(1, vagas), 1, ConvergenciaFx.alpha(acc, 0.95));
            }
        }
    }

    /** Boss diante da fenda; {@code abre} escala o brilho e a fenda (1 = aberta). */
    static void bossNaFenda(GachaScene.Canvas c, BossPortalSceneDados.Tela s, double abre, int tint, double opFenda) {
        // The clip spans PY + 60 to PY + 240. The closing gradient runs from PY + 218 to PY + 240,
        // so the art fades into the background right at the clip edge.
        double cy = PY + 150;
        c.pushClip(PX + 1, PY + 60, PW - 2, 180);
        NucleoFx.glow(c, PC, cy, 112 * abre, 0xFFA78BFF, 0.30 * opFenda);
        // Only a fully open rift (abre ≥ 1) gets the full 186 height and white tint. Anything less
        // draws it at 66% (about 123 px) in a muted violet.
        double hf = 186 * (abre >= 1 ? 1.0 : 0.66);
        BossPortalScenePecas.arte(c, "fenda", PC, cy + hf / 2 + 2, hf, ConvergenciaFx.alpha(abre >= 1 ? 0xFFFFFFFF : 0xFF9088B0, opFenda));
        // The boss is drawn after the rift so it stands in front of it. tint lets the sealing and
        // locked screens darken it.
        BossPortalScenePecas.arte(c, s.boss.id(), PC, PY + 264, 224, tint);
        c.popClip();
        BossPortalScenePecas.gradV(c, PX + 1, PY + 218, PW - 2, 22, ConvergenciaFx.alpha(0xFF0B0716, 0), 0xFF0B0716);
    }

    /** Barra de vida do boss nas telas universais. */
    static void barraFrentes(GachaScene.Canvas c, BossPortalSceneDados.Tela s, int vida, double rastro, int[] fr) {
        int hi = s.hi();
        // The same 320 px bar with markers at 75, 50 and 25 as the world fight, but 12 px higher
        // at PY + 273 to make room for the fronts strip.
        int bx = PX + 20, bw = 320, by = PY + 273;
        BossPortalScenePecas.barraBoss(c, bx, by, bw, 13, vida / 100.0, rastro, 0xFFE0524A, 0xFFFFD2B8,
                new int[] { 75, 50, 25 });
        BossPortalScenePecas.txD(c, BossPortalScenePecas.pct(vida), PX + PW - 20, by - 2, 18, hi, 56);
    }

    static void universalLuta(GachaScene.Canvas c, BossPortalSceneDados.Tela s) {
        int acc = s.acc(), hi = s.hi();
        cenarioVazio(c, s, 1.0);
        cabecaBoss(c, BossPortalScenePecas.up(s.nomeBoss()), 0xFFE2DAFF, 0xFFA78BFF, s.lugar(), "espaco");
        bossNaFenda(c, s, 1.0, 0xFFFFFFFF, 1.0);
        // The open-entry badge takes the first slot. The enraged badge is stacked 20 px below it.
        seloEstado(c, BossPortalScenePecas.t("entrada_aberta"), 0xFF8EDB8C, false, s.t);
        if (s.d.enfurecido())
            seloEstado(c, BossPortalScenePecas.t("enfurecido"), 0xFFE0524A, false, s.t, 20);
        seloGente(c, BossPortalScenePecas.t("la_dentro", s.d.lutadores()), acc);
        // Universal fights use the higher rail at PY + 248, which matches ZU_TRILHO.
        BossPortalScenePecas.trilho(c, PX + 16, PY + 248, PW - 32, trilhoU(), s.passo(), acc, hi, s.t);
        barraFrentes(c, s, s.pctBarra(), s.rastroBarra(), s.porFrente());
        frentesEBotao(c, s, s.porFrente(), BossPortalScenePecas.t("tracar"), BossPortalScenePecas.t("tracar.luta") + s.etaTxt(),
                true);
        BossPortalScenePecas.par(c, BossPortalScenePecas.t("luta_u.dica"), PC, PY + 358, 9, 0xFF8C9DAC, 378, 10, true);
    }

    static void frentesEBotao(GachaScene.Canvas c, BossPortalSceneDados.Tela s, int[] fr, String l, String sub, boolean heroi) {
        // The fronts strip (16 tall at PY + 290) is drawn just above the 44 tall action button at
        // PY + 310.
        int bx = PX + 20;
        frentes(c, bx, PY + 290, 378, fr, s.d.vagas(), s.acc(), s.hi());
        ctaAcao(c, s, bx, PY + 310, 378, 44, l, sub, heroi);
    }

    static void universalSelando(GachaScene.Canvas c, BossPortalSceneDados.Tela s) {
        int acc = s.acc(), hi = s.hi();
        cenarioVazio(c, s, 0.7);
        cabecaBoss(c, BossPortalScenePecas.up(s.nomeBoss()), 0xFFE2DAFF, 0xFFA78BFF, s.lugar(), "espaco");
        // boss tingido, com a fenda quase fechada
        bossNaFenda(c, s, 0.32, 0xFFB8B0D8, 0.85);
        // A padlock badge replaces the open-entry one while sealing.
        seloEstado(c, BossPortalScenePecas.t("entrada_fechou"), 0xFFEB9B7D, true, s.t);
        if (s.d.enfurecido())
            seloEstado(c, BossPortalScenePecas.t("enfurecido"), 0xFFE0524A, false, s.t, 20);
        seloGente(c, BossPortalScenePecas.t("la_dentro", s.d.lutadores()), acc);
        BossPortalScenePecas.trilho(c, PX + 16, PY + 248, PW - 32, trilhoU(), s.passo(), acc, hi, s.t);
        barraFrentes(c, s, s.pctBarra(), s.rastroBarra(), s.porFrente());
        // marco a 5% da barra
        int bx = PX + 20, by = PY + 273, bw = 320;
        // A gold tick at 5% of the bar width (16 px) rises 2 px above the 13 px bar and runs 17
        // tall.
        GachaScene.rect(c, bx + bw * 0.05, by - 2, 1, 17, 0xFFEBC568);
        // Players without flight still see the fronts but get the locked box, placed at the fight
        // layout's y of PY + 310.
        if (!s.voa()) {
            frentes(c, bx, PY + 290, 378, s.porFrente(), s.d.vagas(), acc, hi);
            semVooBotoes(c, s, PY + 310);
            return;
        }
        // The sealing action button is drawn without hero styling.
        frentesEBotao(c, s, s.porFrente(), BossPortalScenePecas.t("tracar"), BossPortalScenePecas.t("selando.sub"), false);
        BossPortalScenePecas.par(c, BossPortalScenePecas.t("selando.dica"), PC, PY + 358, 9, 0xFF8C9DAC, 378, 10, true);
    }

    static void universalSemVoo(GachaScene.Canvas c, BossPortalSceneDados.Tela s) {
        int acc = s.acc(), hi = s.hi();
        cenarioVazio(c, s, 0.8);
        // lugarSemDist() is used for the place text here, in place of lugar().
        cabecaBoss(c, BossPortalScenePecas.up(s.nomeBoss()), 0xFFE2DAFF, 0xFFA78BFF, s.lugarSemDist(), "espaco");
        // The rift is drawn fully open but the boss is shaded and the rift dimmed to 0.8. No hint
        // line is drawn on this screen.
        bossNaFenda(c, s, 1.0, 0xFF8078A8, 0.8);
        seloEstado(c, BossPortalScenePecas.t("entrada_aberta"), 0xFF8EDB8C, false, s.t);
        seloGente(c, BossPortalScenePecas.t("la_dentro", s.d.lutadores()), acc);
        BossPortalScenePecas.trilho(c, PX + 16, PY + 248, PW - 32, trilhoU(), s.passo(), acc, hi, s.t);
        barraFrentes(c, s, s.pctBarra(), s.rastroBarra(), s.porFrente());
        frentes(c, PX + 20, PY + 290, 378, s.porFrente(), s.d.vagas(), acc, hi);
        semVooBotoes(c, s, PY + 310);
    }

    /** Sem voo: caixa travada pedindo para aprender + atalho para os mundiais. */
    static void semVooBotoes(GachaScene.Canvas c, BossPortalSceneDados.Tela s, int y1) {
        // The height runs to 6 px above the stage bottom. From PY + 310 that is 378 - 6 - 310 = 62
        // px; from PY + 304 it is 68. The left box is 203 wide, leaving 167 for the button.
        int bx = PX + 20, gw = 203, h1 = PY + PH - 6 - y1;
        ChampionsPortalStyle.plate(c, bx, y1, gw, h1, 6, 0xB0131F2A);
        // The padlock and label are centered as one unit whose width is the label at size 14 plus
        // 14 for the lock.
        double lockW = c.textWidth(BossPortalScenePecas.t("aprenda"), 14) + 14;
        double lx = bx + gw / 2.0 - lockW / 2;
        ConvergenciaFx.lock(c, lx, y1 + 11, 0xFFEB9B7D);
        BossPortalScenePecas.tx(c, BossPortalScenePecas.t("aprenda"), lx + 14, y1 + 10, 14, 0xFFEB9B7D, gw - 24);
        BossPortalScenePecas.par(c, BossPortalScenePecas.t("aprenda.sub"), bx + gw / 2.0, y1 + 30, 9, 0xFF8C9DAC,
                gw - 12, 10, true);
        // Always an enabled hero button in warm colors, keyed "bp-cat:mundial".
        cta(c, s, "bp-cat:mundial", bx + gw + 8, y1, 378 - gw - 8, h1,
                BossPortalScenePecas.t("ir_mundiais"),
                BossPortalScenePecas.t("ir_mundiais.sub"), true, true, 0xFFFF7A4D, 0xFFFFD2B8);
    }

    static void universalNenhum(GachaScene.Canvas c, BossPortalSceneDados.Tela s) {
        int acc = s.acc(), hi = s.hi();
        // The weakest nebula strength of all universal scenes is used here.
        cenarioVazio(c, s, 0.55);
        double z = tamanhoTitulo(c, BossPortalScenePecas.t("nenhuma"), PW - 36);
        BossPortalScenePecas.title(c, BossPortalScenePecas.t("nenhuma"), PC, PY + 16, Math.min(z, 22.5), 0xFFD0CAE6,
                0xFF7E7399, 1.0);
        c.pushClip(PX + 1, PY + 44, PW - 2, 208);
        String[] dois = s.duasSombras();
        BossPortalScenePecas.sombra(c, dois[0], PX + 87, PY + 249, 150, 0xFF1A1630);
        BossPortalScenePecas.sombra(c, dois[1], PX + 331, PY + 249, 150, 0xFF1A1630);
        // A faint rift is drawn between the two silhouettes, inside the same clip.
        BossPortalScenePecas.fenda(c, PC, PY + 190, 96, 0.8, 0xFF4A3F78, 0xFF6F62A8, 0.0, 0.55);
        c.popClip();
        clareira(c, PC, PY + 100, 120, 52, 0xFF0B0716);
        BossPortalSceneDados.Agenda prox = s.proxima();
        if (prox != null) {
            BossPortalScenePecas.txC(c, BossPortalScenePecas.t("proxima_fenda"), PC, PY + 62, 11, 0xFF8C9DAC, 220);
            BossPortalScenePecas.title(c, prox.hora(), PC, PY + 78, 36, 0xFFF4F0FF, 0xFFA78BFF, 1.0);
            BossPortalScenePecas.txC(c, prox.quando(), PC, PY + 118, 11, 0xFFE4EDF3, 200);
            // The location line always uses the "espaco" and "local_radar" texts, not the
            // schedule's own planet or place.
            BossPortalScenePecas.txC(c, BossPortalScenePecas.t("espaco") + " · " + BossPortalScenePecas.t("local_radar"), PC,
                    PY + 134, 9, 0xFF8C9DAC, 210);
        }
        BossPortalScenePecas.trilho(c, PX + 16, PY + 258, PW - 32, trilhoU(), s.passo(), acc, hi, s.t);
        int bx = PX + 20, gw = 185;
        cta(c, s, "bp-aba:codice", bx, PY + 304, gw, 46, BossPortalScenePecas.t("ver_codice"),
                BossPortalScenePecas.t("ver_codice.sub"), true, false, acc, hi);
        cta(c, s, "bp-aba:recompensas", bx + gw + 8, PY + 304, gw, 46, BossPortalScenePecas.t("ver_premios"),
                BossPortalScenePecas.t("ver_premios.sub"), true, false, acc, hi);
        BossPortalScenePecas.par(c, BossPortalScenePecas.t("nenhuma.dica"), PC, PY + 354, 9, 0xFF8C9DAC, 378, 10, true);
    }

    /** Botão da ação principal; desligado, o sub mostra o motivo da barreira. */
    static void ctaAcao(GachaScene.Canvas c, BossPortalSceneDados.Tela s, int x, int y, int w, int h, String l, String sub,
                        boolean heroi) {
        // The button is on unless the action type is "nenhuma". When off, the sub line is chosen
        // in this order: the motive key's text if there is one, else the "dentro.sub" text when
        // s.eu.ativo() is true, else the caller's sub.
        boolean on = !s.acao().tipo().equals("nenhuma");
        String m = on ? sub
                : !s.acao().motivoKey().isEmpty()
                        ? BossPortalScenePecas.chave(s.acao().motivoKey())
                        : s.eu.ativo() ? BossPortalScenePecas.t("dentro.sub") : sub;
        // Every action button shares the key "bp-acao", whatever its label says.
        cta(c, s, "bp-acao", x, y, w, h, l, m, on, heroi, s.acc(), s.hi());
    }

    /** Botões dos mundiais: carona (ou motivo da barreira) + rastrear, ou só rastrear. */
    static void botoesMundiais(GachaScene.Canvas c, BossPortalSceneDados.Tela s, String sub) {
        int bx = PX + 20;
        String tipo = s.acao().tipo();
        // An action is barred when its type is "nenhuma" but a motive key is present. In that case
        // the ride button is shown disabled with the motive, not hidden.
        boolean barrada = tipo.equals("nenhuma") && !s.acao().motivoKey().isEmpty();
        if (tipo.equals("carona") || tipo.equals("carona_volta") || barrada) {
            // Split layout: a 222 px gold ride button, then a tracking button of PW - 40 - 222 - 8
            // = 148 px.
            int gw = 222;
            boolean volta = tipo.equals("carona_volta");
            cta(c, s, "bp-acao", bx, PY + 304, gw, 46,
                    BossPortalScenePecas.t(volta ? "carona_volta" : "carona"),
                    barrada ? BossPortalScenePecas.chave(s.acao().motivoKey())
                            : BossPortalScenePecas.t(volta ? "carona_volta.sub" : "carona.sub"),
                    !barrada, true, 0xFFEBC568, 0xFFFFE7A6);
            // The distance appears only when distKm() is zero or more. Otherwise the sub line is
            // empty.
            cta(c, s, "bp-rastrear", bx + gw + 8, PY + 304, PW - 40 - gw - 8, 46, BossPortalScenePecas.t("rastrear"),
                    s.d.distKm() >= 0 ? BossPortalScenePecas.km(s.d.distKm()) : "",
                    true, false, s.acc(), s.hi());
            return;
        }
        // Any other action type gets a single full-width button labeled with the "rastrear" text.
        // It goes through ctaAcao, so it uses the "bp-acao" key and is disabled when the type is
        // "nenhuma" with no motive.
        ctaAcao(c, s, bx, PY + 304, 378, 46, BossPortalScenePecas.t("rastrear"), sub, true);
    }

    static void universalRastro(GachaScene.Canvas c, BossPortalSceneDados.Tela s) {
        int acc = s.acc(), hi = s.hi();
        cenarioVazio(c, s, 0.7);
        // The aftermath scene sits over the empty-space backdrop. It has no crater, and its beams
        // start higher, at PY + 208.
        double cy = PY + 208;
        c.pushClip(PX + 1, PY + 58, PW - 2, 192);
        NucleoFx.glow(c, PC, cy - 14, 150, acc, 0.26);
        double[][] fx = { { -100, 8, 150, 14 }, { -44, 15, 112, 12 }, { 26, 14, 170, 16 }, { 98, 6, 96, 11 } };
        for (double[] f : fx)
            BossPortalScenePecas.feixe(c, PC + f[0], cy + f[1], f[2], f[3], ConvergenciaFx.mix(acc, 0xFFE2DAFF, 0.4), 0.95);
        double[][] ls = { { -112, 5, 10, 0.4 }, { -78, 14, 8, 1.4 }, { -46, 17, 12, 2.2 }, { -14, 8, 7, 0.9 },
                { 24, 17, 13, 3.0 }, { 56, 9, 8, 1.9 }, { 96, 11, 11, 0.2 }, { 120, 3, 7, 2.6 } };
        for (double[] l : ls)
            BossPortalScenePecas.lasca(c, PC + l[0], cy + l[1], l[2], l[3], 0xFF6F62A8, 0xFF1A1630, 1.0);
        c.popClip();
        cabecaBoss(c, BossPortalScenePecas.t("derrotado", BossPortalScenePecas.up(s.nomeBoss())), 0xFFE2DAFF, 0xFFA78BFF,
                s.lugar(), "espaco");
        // The bonus line is taken whole from s.bonusFauna(), with no formatting here.
        String pp = BossPortalScenePecas.t("fenda_selada"),
                bn = s.bonusFauna();
        double pw = Math.max(c.textWidth(pp, 11), c.textWidth(bn, 9)) + 26, px = PC - pw / 2, py = PY + 72;
        BossPortalScenePecas.placaP(c, px, py, pw, 34, 4, 0xE8120C20);
        GachaScene.rect(c, px + 5, py, pw - 10, 1, ConvergenciaFx.alpha(acc, 0.8));
        BossPortalScenePecas.txC(c, pp, PC, py + 6, 11, hi, pw - 12);
        BossPortalScenePecas.txC(c, bn, PC, py + 21, 9, 0xFFE4EDF3, pw - 12);
        BossPortalScenePecas.trilho(c, PX + 16, PY + 258, PW - 32, trilhoU(), s.passo(), acc, hi, s.t);
        String dp = BossPortalScenePecas.t("destrocos_por");
        double dw = c.textWidth(dp, 9);
        double bx = PX + 20, by = PY + 285;
        BossPortalScenePecas.tx(c, dp, bx, by + 2, 9, 0xFF8C9DAC, 170);
        BossPortalScenePecas.tx(c, BossPortalScenePecas.relogio(s.restanteSeg()), bx + dw + 6, by, 12, hi, 44);
        // The same clock and bar layout as mundialRastro: it ends 20 px from the right edge, shows
        // no markers, and passes the same fraction twice.
        BossPortalScenePecas.barraBoss(c, bx + dw + 48, by + 2, PW - 40 - dw - 48, 8, s.fracaoFase(), s.fracaoFase(), acc, hi,
                new int[0]);
        // Without flight, the locked box takes the button row and the hint is skipped.
        if (!s.voa()) {
            semVooBotoes(c, s, PY + 304);
            return;
        }
        ctaAcao(c, s, PX + 20, PY + 304, 378, 46, BossPortalScenePecas.t("tracar"), BossPortalScenePecas.t("rastro.sub"), true);
        BossPortalScenePecas.par(c, BossPortalScenePecas.t("rastro_u.dica"), PC, PY + 354, 9, 0xFF8C9DAC, 378, 10, true);
    }
}
