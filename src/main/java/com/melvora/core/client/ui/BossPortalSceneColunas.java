/*
 * Draws two side columns of the boss portal screen onto a Canvas from one Tela snapshot, using
 * statically imported drawing helpers and keeping no state between calls. agendaCol stacks one row
 * per Agenda entry on the left, then boss portraits for the current category. paraVoce fills the
 * right column: three medal steps from gold down to bronze through degrau, then exactly one lower
 * block picked from category, flight, event state and the player's Parte. suaParte and regua share
 * the s.v.metas array, where index 0 is the bronze threshold and index 2 the gold one.
 */
package com.melvora.core.client.ui;

import static com.melvora.core.client.ui.BossPortalSceneDados.ativo;
import static com.melvora.core.client.ui.BossPortalScenePecas.COR_MED;
import static com.melvora.core.client.ui.BossPortalScenePecas.LANG;
import static com.melvora.core.client.ui.BossPortalScenePecas.RAMPA_MED;
import static com.melvora.core.client.ui.BossPortalScenePecas.anel;
import static com.melvora.core.client.ui.BossPortalScenePecas.chave;
import static com.melvora.core.client.ui.BossPortalScenePecas.corPlaneta;
import static com.melvora.core.client.ui.BossPortalScenePecas.dur;
import static com.melvora.core.client.ui.BossPortalScenePecas.gradH;
import static com.melvora.core.client.ui.BossPortalScenePecas.iconeFenda;
import static com.melvora.core.client.ui.BossPortalScenePecas.item;
import static com.melvora.core.client.ui.BossPortalScenePecas.lw;
import static com.melvora.core.client.ui.BossPortalScenePecas.medNome;
import static com.melvora.core.client.ui.BossPortalScenePecas.medalha;
import static com.melvora.core.client.ui.BossPortalScenePecas.ordinal;
import static com.melvora.core.client.ui.BossPortalScenePecas.par;
import static com.melvora.core.client.ui.BossPortalScenePecas.placaP;
import static com.melvora.core.client.ui.BossPortalScenePecas.planeta;
import static com.melvora.core.client.ui.BossPortalScenePecas.pontoVivo;
import static com.melvora.core.client.ui.BossPortalScenePecas.retrato;
import static com.melvora.core.client.ui.BossPortalScenePecas.t;
import static com.melvora.core.client.ui.BossPortalScenePecas.title;
import static com.melvora.core.client.ui.BossPortalScenePecas.tp;
import static com.melvora.core.client.ui.BossPortalScenePecas.tx;
import static com.melvora.core.client.ui.BossPortalScenePecas.txC;
import static com.melvora.core.client.ui.BossPortalScenePecas.txD;
import static com.melvora.core.client.ui.BossPortalScenePecas.up;
import static com.melvora.core.client.ui.BossPortalScenePecas.valorTp;
import static com.melvora.core.client.ui.BossPortalScenePecas.vida;
import static com.melvora.core.client.ui.ChampionsPortalStyle.panel;
import static com.melvora.core.client.ui.ConvergenciaFx.alpha;
import static com.melvora.core.client.ui.ConvergenciaFx.check;
import static com.melvora.core.client.ui.ConvergenciaFx.mix;

import com.melvora.core.client.ui.BossPortalSceneDados.Agenda;
import com.melvora.core.client.ui.BossPortalSceneDados.Boss;
import com.melvora.core.client.ui.BossPortalSceneDados.Cat;
import com.melvora.core.client.ui.BossPortalSceneDados.Estado;
import com.melvora.core.client.ui.BossPortalSceneDados.Luta;
import com.melvora.core.client.ui.BossPortalSceneDados.Parte;
import com.melvora.core.client.ui.BossPortalSceneDados.Premio;
import com.melvora.core.client.ui.BossPortalSceneDados.Tela;
import com.melvora.core.client.ui.GachaScene.Canvas;

/** Colunas do portal de bosses: agenda e para você. */
final class BossPortalSceneColunas {
  /**
   * Rectangle of the right column used by paraVoce; agendaCol hardcodes its own rectangle with the
   * same top (88) and height (378).
   */
  static final int DX = 648;
  static final int DY = 88;
  static final int DW = 294;
  static final int DH = 378;

  private BossPortalSceneColunas() {}

  // ---- agenda ----

  static void agendaCol(Canvas c, Tela s) {
    int x = 18, y = 88, w = 196, h = 378;
    int acc = s.acc();
    panel(c, x, y, w, h, 0xF3101B27, acc);
    tx(c, t("agenda"), x + 14, y + 10, 10, acc, 90);
    txD(c, t("hoje"), x + w - 14, y + 11, 9, 0xFF8C9DAC, 80);
    int ry = y + 28, rh = 56;
    for (Agenda g : s.agenda()) {
      // Only an entry of the current tab with estado 1 (in progress) is selected; estado 0 marks
      // an entry drawn dimmed throughout the row.
      boolean sel = g.cat() == s.cat && g.estado() == 1;
      boolean nestaAba = g.cat() == s.cat;
      int rx = x + 6, rw = w - 12;
      placaP(c, rx, ry, rw, rh - 3, 4,
          sel ? mix(0xF01B2C3B, acc, 0.12) : g.estado() == 0 ? 0xB0131F2A : 0xE5192937);
      if (sel) {
        GachaScene.rect(c, rx + 3, ry + rh - 5, rw - 8, 1, alpha(acc, 0.95));
        GachaScene.rect(c, rx + 2, ry + 4, 1, rh - 11, alpha(acc, 0.9));
      }
      // The icon centre sits 16 px into the row and halfway down the plate height rh - 3, not rh.
      double mx = rx + 16, my = ry + (rh - 3) / 2.0;
      double op = g.estado() == 0 ? 0.5 : 1.0;
      // The "espaco" entry gets the rift icon with a glow instead of a planet disc; op halves the
      // opacity of both for estado 0.
      if (g.planeta().equals("espaco")) {
        NucleoFx.glow(c, mx, my, 11, 0xFFA78BFF, 0.30 * op);
        iconeFenda(c, mx, my, 22, op);
      } else planeta(c, mx, my, 7, corPlaneta(g.planeta()), op);
      int tx0 = rx + 30, tw = rw - 36;
      // Title colour is checked in order: estado 0 grey, then the selection highlight, then bright
      // for the current tab, else muted.
      int corT = g.estado() == 0 ? 0xFF5E6E7C : sel ? s.hi() : nestaAba ? 0xFFE4EDF3 : 0xFF8C9DAC;
      tx(c, g.hora(), tx0, ry + 5, 11, corT, 40);
      // à direita: fase do evento em curso, senão a medalha obtida, senão quando acontece
      if (g.estado() == 1) {
        Estado eg = s.v.estado(g.cat());
        // Maps the live state of that entry's category to a phase label; any state not listed,
        // including the two fight states, falls back to "aovivo".
        String v =
            eg == Estado.M_PRESSAGIO
                ? t("f.pressagio")
                : (eg == Estado.M_RASTRO || eg == Estado.U_RASTRO)
                    ? t("f.rastro")
                    : eg == Estado.U_PREPARO
                        ? t("f.preparo")
                        : eg == Estado.U_SELANDO ? t("f.selando") : t("aovivo");
        // The two fight states turn the dot and label red; the other phases use the accent.
        boolean luta = eg == Estado.M_AO_VIVO || eg == Estado.U_LUTA;
        double vw = c.textWidth(v, 9);
        // The label is right-aligned at rx + rw - 8, so its left edge is at rx + rw - 8 - vw; the
        // dot sits 9 px further left of that edge.
        pontoVivo(c, rx + rw - 9 - vw - 8, ry + 10, luta ? 0xFFE0524A : acc, s.t, 1);
        txD(c, v, rx + rw - 8, ry + 6, 9, mix(luta ? 0xFFE0524A : acc, 0xFFFFFFFF, 0.35), vw + 2);
      } else if (g.medalha() >= 0)
        medalha(c, rx + rw - 14, ry + 12, 16, g.medalha(), 0.9);
      else txD(c, g.quando(), rx + rw - 8, ry + 6, 9, 0xFF8C9DAC, tw - 40);
      // Shrinks the name font one step at a time, 11 → 10 → 9, while it is wider than tw. It stops
      // at 9 even if still too wide, leaving the rest to the max width passed to tx.
      double zn = 11;
      while (zn > 9 && c.textWidth(g.nomeK(), zn) > tw) zn -= 1;
      // The (11 - zn) / 2 offset keeps a smaller name vertically centred; at zn = 9 the text drops
      // 1 px.
      tx(c, g.nomeK(), tx0, ry + 19 + (11 - zn) / 2.0, zn, g.estado() == 0 ? 0xFF8C9DAC : 0xFFE4EDF3, tw);
      String lugarL = g.lugar(); // se não cabe: o trecho após " · ", ou só o planeta
      // If "A · B" does not fit, only "B" is tried. With no separator, so is the full string that
      // already failed, so the translated planet name is used.
      if (lw(c, lugarL, 9) > tw) {
        int corte = lugarL.indexOf(" · ");
        String so = corte < 0 ? lugarL : lugarL.substring(corte + 3);
        lugarL = lw(c, so, 9) <= tw ? so : t(g.planeta());
      }
      tx(c, lugarL, tx0, ry + 33, 9, g.estado() == 0 ? 0xFF5E6E7C : 0xFF8C9DAC, tw);
      ry += rh;
    }
    // quem cai / quem surge
    ry += 4;
    GachaScene.rect(c, x + 12, ry, w - 24, 1, 0x254A6879);
    ry += 6;
    // The world category shows the "terra" and "namek" rows, each with at most the first three
    // bosses of that planet.
    if (s.cat == Cat.MUNDIAL) { // micro-retratos dos bosses de cada planeta
      tx(c, t("quem_cai"), x + 12, ry, 9, 0xFF8C9DAC, w - 24);
      ry += 12;
      int pz = 38;
      Boss[][] gr = {s.v.bossesDoPlaneta("terra"), s.v.bossesDoPlaneta("namek")};
      String[] pn = {"terra", "namek"};
      for (int i = 0; i < 2; i++) {
        planeta(c, x + 18, ry + pz / 2.0, 3.5, corPlaneta(pn[i]), 1);
        tx(c, t(pn[i]), x + 25, ry + pz / 2.0 - 4, 9, 0xFF8C9DAC, 40);
        // x1 right-aligns three 39 px slots (pz + 1) 10 px from the panel edge: 18 + 196 - 10 -
        // 117 = 87.
        int q = 0, x1 = x + w - 10 - 3 * (pz + 1);
        for (Boss b : gr[i]) {
          if (q >= 3) break;
          retrato(c, b, x1 + q * (pz + 1), ry, pz, 1, false);
          // The current boss is underlined only while ativo reports its event as active.
          if (b.id().equals(s.boss.id()) && ativo(s.estado))
            GachaScene.rect(c, x1 + q * (pz + 1) + 3, ry + pz - 1, pz - 6, 1, acc);
          q++;
        }
        ry += pz + 1;
      }
    } else { // U: retratos dos bosses universais
      tx(c, t("quem_surge"), x + 12, ry, 9, 0xFF8C9DAC, w - 24);
      ry += 12;
      Boss[] us = s.v.bossesDaCat(Cat.UNIVERSAL);
      // Up to three portraits use 44 px. Beyond that, the 172 px inner width minus 4 px gaps is
      // split by integer division, e.g. four bosses give (172 - 12) / 4 = 40. An empty array keeps
      // 44 and draws nothing.
      int pz = us.length <= 3 ? 44 : (w - 24 - (us.length - 1) * 4) / us.length;
      for (int i = 0; i < us.length; i++) {
        retrato(c, us[i], x + 12 + i * (pz + 4), ry, pz, 1, false);
        if (us[i].id().equals(s.boss.id()) && ativo(s.estado))
          GachaScene.rect(c, x + 12 + i * (pz + 4) + 3, ry + pz + 1, pz - 6, 1, acc);
      }
      // The note is placed 5 px below the portrait row.
      par(c, t("abismo_nota"), x + 12, ry + pz + 5, 9, 0xFF5E6E7C, w - 24, 10, false);
    }
  }

  // ---- para você: as 3 metas como DEGRAUS de uma escada, do ouro ao bronze ----

  static void paraVoce(Canvas c, Tela s) {
    int x = DX, y = DY, w = DW, h = DH;
    int acc = s.acc();
    panel(c, x, y, w, h, 0xF3101B27, acc);
    tx(c, t("para_voce"), x + 14, y + 10, 10, acc, 110);
    // The phase badge is drawn only for a non-empty name; its width is the text width plus 12,
    // right-aligned 8 px from the panel edge.
    String fn = s.faseNome(); // nome da fase, quando houver
    if (!fn.isEmpty()) {
      double fw = c.textWidth(fn, 9) + 12;
      placaP(c, x + w - 8 - fw, y + 7, fw, 15, 3, mix(0xF01A2430, 0xFFEBC568, 0.16));
      tx(c, fn, x + w - 8 - fw + 6, y + 10, 9, 0xFFFFE7A6, fw - 10);
    }
    int yy = y + 28;
    // Counting m down from 2 puts gold on top. Each step advances 60 px (57 plate + 3 gap), so
    // after three steps yy is y + 208; the separator and gaps bring the lower block to y + 218.
    for (int m = 2; m >= 0; m--) {
      degrau(c, x + 6, yy, w - 12, m, s);
      yy += 60;
    }
    yy += 3;
    GachaScene.rect(c, x + 12, yy, w - 24, 1, 0x254A6879);
    yy += 7;
    // The phase note is anchored at h - 27 from the panel top, independent of yy, so it stays at
    // the bottom whatever block is drawn above.
    par(c, t("nota_fase"), x + 14, y + h - 27, 9, 0xFF5E6E7C, w - 28, 10, false); // âncora no pé
    boolean u = s.cat == Cat.UNIVERSAL;
    boolean rastro = s.estado == Estado.M_RASTRO || s.estado == Estado.U_RASTRO;
    // U sem voo em evento ativo: como chegar · rastro com medalha: resultado ·
    // ativo: vidas (U fora) ou sua parte · senão: última luta
    if (u && !s.voa() && ativo(s.estado) && !rastro) comoChegar(c, s, x, yy, w);
    else if (rastro && s.eu.golpes() > 0 && s.eu.medalha() >= 0) voceFicou(c, s, x, yy, w);
    else if (!rastro && ativo(s.estado))
      if (u && !s.eu.ativo()) vidasFora(c, s, x, yy, w);
      else suaParte(c, s, x, yy, w);
    else ultimaLuta(c, s, x, yy, w);
  }

  static void degrau(Canvas c, int x, int y, int w, int m, Tela s) {
    // A step counts as earned only when the player's medal index equals m and they landed at least
    // one hit.
    boolean tem = s.eu.medalha() == m && s.eu.golpes() > 0;
    int rh = 57, cor = COR_MED[m];
    // An earned step gets a 10% tint of the medal colour; the 2 px left strip in that colour is
    // drawn on every step.
    placaP(c, x, y, w, rh, 3, tem ? mix(0xD31B2938, cor, 0.10) : 0xD31B2938);
    GachaScene.rect(c, x, y + 4, 2, rh - 9, alpha(cor, 0.9)); // filete-vereditto
    medalha(c, x + 20, y + rh / 2.0, 32, m, 1);
    double tx0 = x + 40;
    tx(c, up(medNome(m)), tx0, y + 6, 11, cor, 90);
    Premio pr = s.premio(s.cat, m);
    if (!pr.tp().isEmpty())
      valorTp(c, x + w - 8, y + 5, 12, tp(pr.tp()), m == 2 ? 0xFFFFE7A6 : 0xFFE4EDF3, 110);
    double ix = tx0;
    // Items run left to right, each advancing by the width item returns plus 5 px.
    for (var it : pr.itens()) ix += item(c, it, ix, y + 25, 24, 1, true) + 5;
    if (tem) check(c, x + w - 16, y + 34, 0xFF8EDB8C);
  }

  static void suaParte(Canvas c, Tela s, int x, int y, int w) {
    Parte e = s.eu;
    int acc = s.acc();
    int[] META = s.v.metas;
    tx(c, t("sua_parte"), x + 14, y, 10, acc, 120);
    // With no hits yet, a dimmed bronze, the distance to bronze and an empty ruler are shown, then
    // the method returns early.
    if (e.golpes() <= 0) {
      medalha(c, x + 34, y + 36, 32, 0, 0.55);
      tx(c, t("ainda_nao"), x + 58, y + 22, 11, 0xFFE4EDF3, w - 70);
      tx(c, t("bronze_em", META[0], medNome(0)), x + 58, y + 37, 9, 0xFF8C9DAC, w - 70);
      regua(c, x + 14, y + 66, w - 28, 0, META);
      return;
    }
    txD(c, t("de_total", ordinal(e.posicao()), e.total()), x + w - 14, y + 1, 9, 0xFF8C9DAC, 110);
    // prox is the next medal, capped at gold; with no medal (-1) prox is bronze and base is 0.
    int prox = e.medalha() >= 2 ? 2 : e.medalha() + 1;
    double base = e.medalha() >= 0 ? META[e.medalha()] : 0;
    // Progress between the current threshold and the next. E.g. with metas {10, 30, 60}, bronze
    // and 18 hits give base 10, prox 1 and frac (18 - 10) / 20 = 0.4. Math.max(1, …) keeps the
    // divisor positive, and gold always shows a full ring.
    double frac =
        e.medalha() >= 2
            ? 1
            : Math.min(1, (e.golpes() - base) / Math.max(1, META[prox] - base));
    double cx = x + 36, cy = y + 36; // anel de progresso até a próxima medalha
    anel(c, cx, cy, 22, 3.5, frac, COR_MED[prox], 0xFF22323F);
    // Math.max(0, …) draws a bronze medal inside the ring when none is earned yet.
    medalha(c, cx, cy, 24, Math.max(0, e.medalha()), 1);
    String g = Integer.toString(e.golpes());
    double tx0 = x + 66, tw = w - 80, gw = c.textWidth(g, 22.5);
    // title is centred on its x, so the centre of the hit count is passed to start it at tx0.
    title(c, g, tx0 + gw / 2.0, y + 16, 22.5, 0xFFFFFFFF, 0xFFBFD0DC, 1);
    tx(c, t("golpes"), tx0 + gw + 5, y + 27, 10, 0xFF8C9DAC, tw - gw - 5);
    String l =
        e.medalha() >= 2
            ? t("ouro_ok")
            : t(prox == 0 && LANG == 3 ? "faltam_b" : "faltam", META[prox] - e.golpes(), medNome(prox));
    tx(c, l, tx0, y + 42, 9, 0xFFE4EDF3, tw);
    regua(c, x + 14, y + 66, w - 28, e.golpes(), META);
    if (s.cat == Cat.UNIVERSAL && e.vidas() >= 0) {
      tx(c, t("vidas"), x + 14, y + 95, 9, 0xFF8C9DAC, 70);
      // Draws max(vidas, vidasBase) lives, filled for i < vidas and marked as extra from vidasBase
      // on, so lives beyond the base still show.
      for (int i = 0; i < Math.max(e.vidas(), s.d.vidasBase()); i++)
        vida(c, x + 22 + 60 + i * 16, y + 99, 5, i < e.vidas(), i >= s.d.vidasBase(), 1);
    } else if (!e.top().isEmpty())
      tx(c, t("lider", e.top().get(0).nome(), e.top().get(0).golpes()), x + 14, y + 95, 9, 0xFF8C9DAC, w - 28);
  }

  // régua de meta: uma marca por medalha, na posição de cada META
  static void regua(Canvas c, double x, double y, double w, int golpes, int[] META) {
    // The scale runs to 108% of the gold threshold so the gold mark sits at about 92.6% of the
    // width. E.g. 60 gives max 64.8, and the fill is capped at the full width.
    double max = META[2] * 1.08, f = Math.min(1, golpes / max);
    placaP(c, x, y, w, 7, 1, 0xFF1A2733);
    gradH(c, x + 1, y + 1, (w - 2) * f, 5, alpha(0xFF9FB2C2, 1), 0xFFFFFFFF);
    for (int m = 0; m < 3; m++) {
      double mx = x + w * META[m] / max;
      GachaScene.rect(c, mx, y - 1, 1, 9, COR_MED[m]);
      medalha(c, mx, y + 17, 16, m, golpes >= META[m] ? 1 : 0.45);
      String n = Integer.toString(META[m]); // números ao lado das marcas
      // The bronze number sits right of its mark, and silver and gold numbers are right-aligned to
      // the left of theirs; each turns lighter once that threshold is reached.
      if (m == 0) tx(c, n, mx + 9, y + 14, 9, golpes >= META[m] ? 0xFF8C9DAC : 0xFF5E6E7C, 20);
      else txD(c, n, mx - 9, y + 14, 9, golpes >= META[m] ? 0xFF8C9DAC : 0xFF5E6E7C, 24);
    }
  }

  static void voceFicou(Canvas c, Tela s, int x, int y, int w) { // resultado final: a medalha obtida
    int acc = s.acc();
    tx(c, t("voce_ficou"), x + 14, y, 10, acc, w - 28);
    double cx = x + 44, cy = y + 48;
    // paraVoce calls this only when the medal index is 0 or more, which COR_MED and RAMPA_MED
    // indexing needs.
    int m = s.eu.medalha();
    NucleoFx.glow(c, cx, cy, 34, COR_MED[m], 0.28);
    medalha(c, cx, cy, 48, m, 1);
    double tx0 = x + 86;
    // The medal name is centred by adding half its width at size 18, so it starts at tx0.
    title(c, up(medNome(m)), tx0 + c.textWidth(up(medNome(m)), 18) / 2.0, y + 20, 18, 0xFFFFFFFF, RAMPA_MED[m][2], 1);
    tx(c, t("n_golpes", s.eu.golpes()) + " · " + t("de_total", ordinal(s.eu.posicao()), s.eu.total()), tx0,
        y + 44, 9, 0xFFE4EDF3, w - 100);
    par(c, t("premios_entregues"), tx0, y + 58, 9, 0xFF8C9DAC, w - 100, 10, false);
  }

  static void ultimaLuta(Canvas c, Tela s, int x, int y, int w) { // retrato do boss + medalha da última luta
    int acc = s.acc();
    tx(c, t("ultima_luta"), x + 14, y, 10, acc, w - 28);
    Luta l = s.ultimaLuta();
    // Without a recorded fight, two placeholder lines are drawn and nothing else.
    if (l == null) {
      tx(c, t("sem_luta"), x + 14, y + 19, 11, 0xFFE4EDF3, w - 28);
      tx(c, t("sem_luta.sub"), x + 14, y + 34, 9, 0xFF8C9DAC, w - 28);
      return;
    }
    Boss b = s.v.boss(l.bossId());
    retrato(c, b, x + 14, y + 16, 44, 1, false);
    double tx0 = x + 66;
    tx(c, chave(b.nomeKey()), tx0, y + 17, 12, 0xFFE4EDF3, w - 80);
    int m = l.medalha();
    // A negative medal means none was earned: a dark crystal and a grey hit count replace the
    // medal and its colour.
    if (m >= 0) {
      medalha(c, tx0 + 7, y + 41, 16, m, 1);
      tx(c, medNome(m) + " · " + t("n_golpes", l.golpes()), tx0 + 18, y + 37, 9, COR_MED[m], w - 100);
    } else {
      NucleoFx.crystal(c, tx0 + 7, y + 41, 6, 0xFF2A3845); // sem medalha: cristal apagado
      tx(c, t("n_golpes", l.golpes()), tx0 + 18, y + 37, 9, 0xFF5E6E7C, w - 100);
    }
    tx(c, s.quando(l.quandoMs()), tx0 + 18, y + 49, 9, 0xFF5E6E7C, 80);
  }

  static void vidasFora(Canvas c, Tela s, int x, int y, int w) { // U sem participação ativa: vidas e tempos
    int acc = s.acc();
    boolean preparo = s.estado == Estado.U_PREPARO;
    tx(c, t("vidas"), x + 14, y, 10, acc, 80);
    int vb = s.d.vidasBase();
    // Draws vidasBase + 1 lives; the last one is flagged extra and is filled only during
    // U_PREPARO, when every life is filled.
    for (int i = 0; i < vb + 1; i++)
      vida(c, x + 22 + i * 20, y + 24, 7, i < vb || preparo, i == vb, 1);
    // The caption starts right after the last life, and its max width shrinks by the same offset.
    tx(c, preparo ? t("vidas_mais") : t("vidas_3", vb), x + 22 + (vb + 1) * 20 - 2, y + 19, 9,
        preparo ? 0xFFE2DAFF : 0xFFE4EDF3, w - 36 - (vb + 1) * 20);
    GachaScene.rect(c, x + 12, y + 40, w - 24, 1, 0x254A6879);
    tx(c, t("fora_u"), x + 14, y + 46, 11, 0xFFE4EDF3, w - 28);
    tx(c, t("fora_u.sub"), x + 14, y + 60, 9, 0xFF8C9DAC, w - 28);
    // tempo de chegada por meio de viagem; sem tempo, a linha não aparece
    String[] v = {t("v.cruzeiro"), t("v.hiper"), t("v.piloto")};
    int[] eta = s.d.eta();
    double ly = y + 75;
    for (int i = 0; i < 3; i++) {
      // A negative ETA skips that travel mode, so the remaining rows stay packed 11 px apart; the
      // third mode gets the highlight colour.
      if (eta[i] < 0) continue;
      tx(c, v[i], x + 14, ly, 9, i == 2 ? 0xFFE2DAFF : 0xFF8C9DAC, w - 90);
      txD(c, dur(eta[i]), x + w - 14, ly, 9, i == 2 ? 0xFFE2DAFF : 0xFFE4EDF3, 70);
      ly += 11;
    }
  }

  static void comoChegar(Canvas c, Tela s, int x, int y, int w) { // U sem voo: os passos para chegar
    int acc = s.acc();
    tx(c, t("como_chegar"), x + 14, y, 10, acc, w - 28);
    String[][] p = {{"passo1", "passo1.sub"}, {"passo2", "passo2.sub"}, {"passo3", "passo3.sub"}};
    int ly = y + 14;
    // Three fixed steps, 28 px apart; only the first is highlighted, with an accent crystal and a
    // dark number, and the rest are dimmed.
    for (int i = 0; i < 3; i++) {
      NucleoFx.crystal(c, x + 22, ly + 9, 8, i == 0 ? alpha(acc, 1) : 0xFF2A3845);
      txC(c, Integer.toString(i + 1), x + 22, ly + 5, 9, i == 0 ? 0xFF0B0716 : 0xFF8C9DAC, 12);
      tx(c, t(p[i][0]), x + 36, ly, 10, i == 0 ? 0xFFE4EDF3 : 0xFF8C9DAC, w - 48);
      tx(c, t(p[i][1]), x + 36, ly + 12, 9, 0xFF5E6E7C, w - 48);
      ly += 28;
    }
  }
}
