package com.melvora.core.client.ui;

import com.melvora.core.api.gacha.GachaPresentation;
import com.melvora.core.api.portal.PortalState;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Estado da convergência que o jogador está vendo: o resultado que o
 * servidor mandou, animado por uma linha do tempo que a renderização
 * só obedece — nenhuma taxa, nenhuma sorte mora aqui.
 */
final class ConvergenciaReveal {

    /**
     * Monta a convergência a partir do resultado. Devolve null sem o
     * bloco "convergencia", com a apresentação ociosa ou com dados
     * malformados.
     */
    static ConvergenciaReveal de(JsonObject result, GachaPresentation presentation) {
        try {
            // A null presentation also throws inside the try and likewise yields null.
            if (result == null || !result.has("convergencia") || presentation.idle()) return null;
            return new ConvergenciaReveal(result.getAsJsonObject("convergencia"), presentation);
        } catch (RuntimeException bad) {
            // dados ilegíveis: sem cerimônia
            return null;
        }
    }

    record Carta(GachaPresentation.Reward r, double pct, boolean entregue) {
        int tier() { return r.tier(); }
    }

    record Cue(double t, String som, float vol, float pitch) {}

    final GachaPresentation p;
    final List<Carta> r;          // ordenadas pelo tier — a melhor é a última
    final int n;
    final int best;
    final int acc;                // cor de acento
    final int hi;
    final String ritual;
    final boolean almas;
    final String nome;
    final int rank, chavesAntes, chavesDepois, custo, pityAntes, pityDepois, pityMax;
    final boolean de1, de10, rever;
    final String chaveItem;       // item da chave gasta na convergência
    final List<Cue> cues = new ArrayList<>();
    /**
     * This only moves forward. Cues before it were played or skipped.
     */
    private int proxCue;          // próximo cue ainda não tocado nem pulado

    // ---- tempos (segundos) — 0..tPre é o estado vivo do portal -----
    final double tPre, tCharge, tRupt, tLand, t0;
    final double[] st, dur;       // início e duração da revelação de cada carta
    final double sum;             // fim da cerimônia (começa o resumo)

    // ---- relógio e interação ----------------------------------------
    double t;
    boolean pulou, acaoFeita;
    String hover = "";
    private PortalState source;
    private double relogioBase;

    private ConvergenciaReveal(JsonObject x, GachaPresentation presentation) {
        this.p = presentation;
        JsonArray pws = x.has("pw") ? x.getAsJsonArray("pw") : new JsonArray();
        double ps = PassPortalScene.dbl(x, "ps", 0.0);
        JsonArray ent = x.has("entregue") ? x.getAsJsonArray("entregue") : new JsonArray();
        List<Carta> l = new ArrayList<>();
        for (int i = 0; i < presentation.rewards().size(); i++) {
            l.add(new Carta(presentation.rewards().get(i),
                    i < pws.size() && ps > 0.0 ? pws.get(i).getAsDouble() * 100.0 / ps : 0.0,
                    i >= ent.size() || ent.get(i).getAsBoolean()));
        }
        // The sort must run after the Carta objects are built: weights and delivery flags are
        // matched by index to the received order, and they stay attached to their reward when it
        // moves.
        l.sort(Comparator.comparingInt(Carta::tier));  // estável: empates mantêm a ordem recebida
        this.r = List.copyOf(l);
        this.n = r.size();
        // An empty reward list makes this get(-1) throw, and `de` turns that into null, so every
        // built instance has at least one card.
        this.best = r.get(n - 1).tier();
        this.acc = PassPortalScene.color(PassPortalScene.str(x, "acc", ""), 0xFFF0BC72);
        this.hi = PassPortalScene.color(PassPortalScene.str(x, "hi", ""), 0xFFFFE3B5);
        this.ritual = PassPortalScene.str(x, "ritual", "weapons");
        this.almas = ritual.equals("souls");
        this.nome = PassPortalScene.str(x, "nome", "");
        this.rank = PassPortalScene.num(x, "rank", 1);
        this.chavesAntes = PassPortalScene.num(x, "ch0", 0);
        this.chavesDepois = PassPortalScene.num(x, "ch1", 0);
        // At least 1, so the repeat buttons never show a cost of 0.
        this.custo = Math.max(1, PassPortalScene.num(x, "custo", 1));
        this.pityAntes = PassPortalScene.num(x, "p0", 0);
        this.pityDepois = PassPortalScene.num(x, "p1", 0);
        // At least 1 because the guarantee bar divides by pityMax.
        this.pityMax = Math.max(1, PassPortalScene.num(x, "pmax", 400));
        this.chaveItem = PassPortalScene.str(x, "ki", "");
        this.de1 = PassPortalScene.bool(x, "de1");
        this.de10 = PassPortalScene.bool(x, "de10");
        this.rever = PassPortalScene.bool(x, "rever");
        JsonObject tp = x.has("tempos") ? x.getAsJsonObject("tempos") : new JsonObject();
        // carga, ruptura e pouso; a carga é mais longa quando há raro no lote
        tPre = 0.55;                 // o portal ainda vive
        tCharge = PassPortalScene.dbl(tp,
                n == 1 ? (best >= 3 ? "carga1top" : "carga1")
                        : (best >= 3 ? "carga10top" : "carga10"),
                n == 1 ? (best >= 3 ? 1.5 : 1.0) : (best >= 3 ? 1.9 : 1.2));
        tRupt = 0.28;
        // The 0.022 per card matches the staggered departure in `draw`. With n 10 this gives
        // 0.598, and the last card lands exactly at tPre+tCharge+tLand.
        tLand = n == 1 ? 0.35 : 0.40 + (n - 1) * 0.022;
        // With n 10, best below 3 and the default times: 0.55+1.2+0.28+0.598+0.10 = 2.728 s.
        t0 = tPre + tCharge + tRupt + tLand + (n == 1 ? 0.15 : 0.10);
        st = new double[n];
        dur = new double[n];
        double at = t0;
        // duração da virada por tier (0..2) e da cena de destaque (3..5)
        double[] um = {PassPortalScene.dbl(tp, "vira0", 0.11), PassPortalScene.dbl(tp, "vira1", 0.15),
                PassPortalScene.dbl(tp, "vira2", 0.34)};
        double[] cena = {PassPortalScene.dbl(tp, "cena3", 1.45), PassPortalScene.dbl(tp, "cena4", 2.9),
                PassPortalScene.dbl(tp, "cena5", 4.2)};
        // Start times only increase, so each card's window ends before the next one begins.
        // `proxima` and the card count rely on st being sorted.
        for (int i = 0; i < n; i++) {
            int q = r.get(i).tier();
            at += q >= 3 ? 0.30 : q == 2 ? 0.16 : 0.0;  // pausa que precede a raridade
            st[i] = at;
            // uma carta sozinha vira mais devagar
            dur[i] = q <= 2 ? (n == 1 ? (new double[]{0.40, 0.50, 0.70})[q] : um[q])
                    : cena[Math.min(2, q - 3)];
            at += dur[i];
        }
        sum = at + 0.10;
        // The clock starts after the portal exit. Only `source` can rewind it into 0..tPre.
        t = tPre;
        montaSons();
    }

    /**
     * Liga a cerimônia ao portal de origem: retoma do instante em que o
     * portal começou a sair e ancora o relógio no tempo dele.
     */
    void source(PortalState state) {
        this.source = state;
        ConvergenciaScene.View v = ConvergenciaScene.view(state);
        if (v != null && v.saidaAt >= 0) {
            // This resumes where the portal's exit already is, clamped to 0..tPre. For example,
            // time 10.2 with saidaAt 10.0 gives t 0.2.
            t = Math.min(tPre, Math.max(0.0, state.time - v.saidaAt));
        }
        this.relogioBase = state.time - (v != null && v.saidaAt >= 0 ? t : 0);
    }

    /** A trilha inteira da abertura: carga, escada de chimes por tier,
     *  disparo e o som de cada carta no instante da sua revelação. */
    private void montaSons() {
        List<Cue> l = new ArrayList<>();
        // r is sorted by tier, so the chime is the best card's sound.
        String chime = r.get(n - 1).r().sound();
        String carga = p.chargeSound(), tiro = p.shotSound();
        float vol = (float) p.volume();
        l.add(new Cue(tPre, carga, 0.6f * vol, 1.0f));
        // a escada sobe junto com o tom, até o melhor tier
        double lad = tPre + tCharge * 0.42;
        // The chimes share the last 58 % of the charge. For example, tCharge 1.2 and best 2 give
        // step 0.232 starting at 1.054, so the chimes fall at 1.054, 1.286 and 1.518, all before
        // the shot at 1.75.
        double step = tCharge * 0.58 / (best + 1);
        for (int i = 0; i <= best; i++) {
            l.add(new Cue(lad + i * step, chime, (0.28f + 0.06f * i) * vol, 0.9f + i * 0.14f));
        }
        l.add(new Cue(tPre + tCharge, tiro, 0.85f * vol, 1.0f));
        for (int i = 0; i < n; i++) {
            int q = r.get(i).tier();
            String som = r.get(i).r().sound();
            if (q <= 2) {
                // carta comum: um chime por tier
                l.add(new Cue(st[i], som, (q == 0 ? 0.22f : q == 1 ? 0.34f : 0.5f) * vol,
                        Math.min(1.6f, 0.95f + i * 0.05f + q * 0.08f)));
            } else {
                l.add(new Cue(st[i] + 0.02, q >= 5 ? p.special().tier2ReleaseSound() : p.special().releaseSound(),
                        (q >= 5 ? 0.62f : 0.48f) * vol, 1.0f));
                l.add(new Cue(st[i] + 0.02, som, 0.60f * vol, 1.0f)); // abertura do destaque
                // This flip cue sits at st+dur-0.13. That is the same instant `carta` turns a rare
                // card over and `draw` shakes the screen, so all three offsets must change
                // together.
                l.add(new Cue(st[i] + dur[i] - 0.13, som, 0.50f * vol, 1.25f)); // a virada, mais aguda
            }
        }
        // The sort is required because advance consumes cues strictly in list order through
        // proxCue.
        l.sort(Comparator.comparingDouble(Cue::t));
        cues.addAll(l);
    }

    // ---- avanço ------------------------------------------------------

    /**
     * Avança o relógio (passo limitado a 0,25s) e devolve os sons a
     * tocar agora. Cues vencidos são consumidos; só tocam os recentes,
     * e nenhum depois de um pulo ou em silêncio. Em modo reduzido vai
     * direto ao resumo.
     */
    List<Cue> advance(double dt, boolean reduced, boolean silent) {
        if (reduced && t < sum) {
            // Reduced mode sets pulou, so none of the skipped cues ever play.
            t = sum;
            pulou = true;
        }
        // Negative dt is ignored and a long frame advances at most 0.25 s. The cap at sum+60
        // bounds the summary's animation time.
        t = Math.min(sum + 60, t + Math.min(0.25, Math.max(0, dt)));
        List<Cue> due = new ArrayList<>();
        while (proxCue < cues.size() && cues.get(proxCue).t() <= t) {
            Cue q = cues.get(proxCue++);
            // A cue is dropped when it is already 0.30 s late, which only happens after a jump.
            // After `pulou` or in silent mode, the loop still consumes cues so they never fire
            // later.
            if (!silent && !pulou && t - q.t() < 0.30) {
                due.add(q); // ainda recente o bastante para tocar
            }
        }
        return due;
    }

    boolean noResumo() {
        return t >= sum;
    }

    /** Avança um passo: da carga para as cartas, do destaque para o
     *  fim dele, para a próxima carta ainda fechada, ou para o resumo. */
    void proxima() {
        if (noResumo()) return;
        if (t < t0) {
            t = t0;
            pulaSons();
            return;
        }
        for (int i = 0; i < n; i++) {
            // This jumps to 0.40 s before the window ends. The return has already begun at 0.42 s,
            // and the flip cue at 0.13 s is still ahead, so it still plays.
            if (t >= st[i] && t < st[i] + dur[i] - 0.02
                    && r.get(i).tier() >= 3 && t < st[i] + dur[i] - 0.40) {
                t = st[i] + dur[i] - 0.40;
                // This drops the release and opening cues at st+0.02 that the jump went past.
                pulaSons();
                return;
            }
            if (t < st[i]) {
                // No pulaSons here: the skipped cues are consumed on the next advance. Those more
                // than 0.30 s old stay silent, and the cue at st[i] itself still plays.
                t = st[i];
                return;
            }
        }
        t = sum;
    }

    private void pulaSons() {
        while (proxCue < cues.size() && cues.get(proxCue).t() < t - 0.001) proxCue++;
    }

    /** Pula a cerimônia inteira até o resumo. */
    void pular() {
        if (!noResumo()) {
            // pulou stays set for good, so no cue plays after a skip, including during the
            // summary.
            t = sum;
            pulou = true;
        }
    }

    // ---- layout compartilhado (renderização == toque) ----------------

    private int barraY() {
        return n == 1 ? 424 : 446;
    }

    /** Qual ação está sob o clique — a mesma geometria do resumo. */
    String acao(double mx, double my) {
        if (!noResumo()) return "";
        // This uses the resting bar position, without the 14 px slide-in that `resumo` applies
        // during its first 0.30 s.
        int by = barraY() + 12;
        if (my < by || my >= by + 50) return "";
        if (!rever) {
            // The x ranges match the buttons drawn in `resumo`: 548+150, 704+124 and 834+92.
            if (mx >= 548 && mx < 698 && de10) return "again:10";
            if (mx >= 704 && mx < 828 && de1) return "again:1";
        }
        if (mx >= 834 && mx < 926) return "voltar";
        return "";
    }

    /** Retângulo da carta i: uma carta grande, ou grade de 5 colunas. */
    private double[] slot(int i) {
        if (n == 1) return new double[]{370, 112, 220, 300};
        int cw = 164, ch = 164, gap = 10;
        // The grid is 820+40 px wide and centred on 480, so x0 is 50. The rows start at 96 and
        // 270.
        int x0 = 480 - (cw * 5 + gap * 4) / 2;
        return new double[]{x0 + (i % 5) * (cw + gap), 96 + (i / 5) * (ch + gap), cw, ch};
    }

    private void obj(GachaScene.Canvas c, Carta k, double cx, double cy, double s) {
        GachaPresentation.Reward q = k.r();
        ConvergenciaFx.obj(c, q.item(), q.icon().isEmpty() ? q.tierIcon() : q.icon(), cx, cy, s, 1.0);
    }

    private String nomeDe(GachaScene.Canvas c, Carta k) {
        String n = k.r().title();
        if (n.isEmpty() && !k.r().item().isEmpty()) n = c.itemName(k.r().item());
        // This removes each section sign together with the character after it.
        return n == null ? "" : n.replaceAll("§.", "");
    }

    // ---- desenho ------------------------------------------------------

    // retângulo da tela onde a cerimônia é desenhada
    private double telaX = 0, telaY = 0, telaW = 960, telaH = 540;

    void tela(double x, double y, double largura, double altura) {
        telaX = x;
        telaY = y;
        telaW = largura;
        telaH = altura;
    }

    /**
     * Antes de tPre desenha o portal de origem saindo sob um véu que
     * escurece; depois, carga, ruptura, cartas, destaque e resumo.
     */
    void draw(GachaScene.Canvas c, boolean reduced) {
        final double tempo = relogioBase + t;

        // The portal phase only runs with a source and outside reduced mode. If the view is null,
        // drawing falls through to the normal scene.
        if (t < tPre && source != null && !reduced) {
            ConvergenciaScene.View v = ConvergenciaScene.view(source);
            GachaScene.rect(c, telaX, telaY, telaW, telaH,
                    ConvergenciaFx.alpha(0xFF070E17, ConvergenciaFx.clamp(t / 0.14)));
            if (v != null) {
                double rk = t / tPre;
                ConvergenciaScene.draw(c, source, v, "", false, rk, tempo, 2.0);
                return;
            }
        }
        double shake = 0;
        double aRup = t - (tPre + tCharge);
        if (!reduced) {
            // tremida: ruptura e impacto de cada carta de tier 2+
            if (aRup >= 0 && aRup < 0.35) shake = 3.0 * (1 - aRup / 0.35);
            for (int i = 0; i < n; i++) {
                int q = r.get(i).tier();
                // Rare cards shake at their flip, common ones at the start of their reveal.
                double hit = t - (st[i] + (q >= 3 ? dur[i] - 0.13 : 0));
                if (q >= 2 && hit >= 0 && hit < 0.3)
                    shake = Math.max(shake, (q >= 4 ? 4.0 : q == 3 ? 2.5 : 1.2) * (1 - hit / 0.3));
            }
        }
        // The different sine frequencies keep the horizontal and vertical shake out of step.
        double sx = shake * Math.sin(t * 71), sy = shake * Math.sin(t * 53 + 1);
        GachaScene.rect(c, telaX, telaY, telaW, telaH, 0xFF070E17);
        // Everything until popTransform shakes. The legends and the summary are drawn after it, so
        // they stay still.
        c.pushTransform(sx, sy, 0, 1);
        if (!reduced) ConvergenciaFx.estrelas(c, telaX, telaY, telaW, telaH, acc, tempo, 0.9);

        double af = ConvergenciaFx.clamp(aRup / 0.30);
        int base = ConvergenciaFx.mix(acc, ConvergenciaFx.COR[best], af * 0.55);
        // luz ambiente: do acento para a cor do melhor tier após a ruptura
        NucleoFx.glow(c, 480, 270, 420, base, 0.10);

        double px = 480, py = 258;
        double ch = ConvergenciaFx.clamp((t - tPre) / tCharge);

        // ---- carga e ruptura ---------------------------------------
        if (t < tPre + tCharge + 0.10) carga(c, ch, aRup, tempo, px, py);
        if (aRup >= 0 && aRup < tRupt + 0.35) ruptura(c, aRup, px, py);

        // ---- cartas: vôo → lacre → virada → destaque ---------------
        double tFly = tPre + tCharge + 0.06;
        boolean summary = noResumo();
        // carta rara em destaque agora (a última que se sobrepõe)
        int cena = -1;
        for (int i = 0; i < n; i++)
            if (r.get(i).tier() >= 3 && t >= st[i] && t < st[i] + dur[i]) cena = i;
        for (int i = 0; i < n; i++) {
            // Each card leaves 0.022 s after the previous one and flies for 0.34 s.
            double fly = (t - tFly - i * 0.022) / 0.34;
            if (fly < 0) continue;                     // ainda não partiu do núcleo
            Carta k = r.get(i);
            double[] s = slot(i);
            double scx = s[0] + s[2] / 2, scy = s[1] + s[3] / 2;
            if (fly < 1) {
                // cristal voando do núcleo ao slot, com rastro de 4 ecos
                double q = ConvergenciaFx.outc(fly);
                double bend = Math.sin(fly * Math.PI) * 60 * (i % 2 == 0 ? 1 : -1); // curva alternada por carta
                // The echoes go from oldest to newest, so the head crystal (g 0) is drawn on top.
                for (int g = 4; g >= 0; g--) {
                    double qq = Math.max(0, q - g * 0.07);
                    double xx = px + (scx - px) * qq + bend * (1 - qq);
                    double yy = py + (scy - py) * qq;
                    NucleoFx.crystal(c, Math.round(xx), Math.round(yy), g == 0 ? 5 : 3,
                            ConvergenciaFx.alpha(ConvergenciaFx.mix(acc, hi, 0.6), g == 0 ? 1.0 : 0.4 / g));
                    if (g == 0) NucleoFx.glow(c, xx, yy, 24, k.tier() >= 2 ? ConvergenciaFx.COR[k.tier()] : acc, 0.6);
                }
            } else carta(c, i, s, tempo, (fly - 1) * 0.34, t - st[i]);
        }
        // The highlight is drawn after every card so its veil covers them.
        if (cena >= 0) destaque(c, cena, t - st[cena], dur[cena]);
        c.popTransform();

        // legendas (esmaecem durante o destaque)
        OpacityCanvas leg = new OpacityCanvas(c, (cena >= 0 ? 0.35 : 1.0)
                * ConvergenciaFx.clamp((t - tPre) / 0.20));
        leg.text("CHAMPIONS  ·  " + ConvergenciaFx.up(c.localized("@conv_titulo")),
                28, 12, 9, 0xFF8C9DAC, false, 400);
        leg.text(ConvergenciaFx.up(c.localized("@conv_ritual")) + " " + ConvergenciaFx.romano(rank) + "  ·  "
                + nome + "  ·  " + n + "×", 28, 28, 12, 0xFFE4EDF3, false, 500);
        if (n > 1 && t >= t0 && !summary) {
            // contagem de cartas já reveladas
            int vis = 0;
            for (int i = 0; i < n; i++)
                if (t >= st[i]) vis++;
            String cnt = vis + " / " + n;
            leg.text(cnt, 932 - c.textWidth(cnt, 12), 22, 12, 0xFF8C9DAC, false, 80);
        }
        if (!summary) c.text(c.localized("@conv_dica"), 480, 520, 9,
                ConvergenciaFx.alpha(0xFF5E6E7C, cena >= 0 ? 0.5 : 1.0), true, 500);
        if (summary) resumo(c, t - sum);
    }

    // ---- fases ---------------------------------------------------------

    private void carga(GachaScene.Canvas c, double ch, double aRup, double tempo, double px, double py) {
        double cf = 1.0 - ConvergenciaFx.clamp(aRup / 0.08), g = ConvergenciaFx.ease(ch);
        // a escada revela os tiers do menor até o melhor; a cor acompanha
        double ladderK = ConvergenciaFx.clamp((ch - 0.42) / 0.58);
        // For example, best 3 and ladderK 0.5 give floor(1.9995) = 1. The top step is reached only
        // near the end of the charge.
        int tierNow = ladderK <= 0 ? -1 : Math.min((int) Math.floor(ladderK * (best + 0.999)), best);
        int cor = tierNow < 0 ? acc : ConvergenciaFx.COR[tierNow];
        int chi = tierNow < 0 ? hi : ConvergenciaFx.COR_HI[tierNow];
        // 26 traços caindo em espiral para o núcleo, mais rápidos com a carga
        for (int i = 0; i < 26; i++) {
            // The golden-ratio offsets and the golden angle spread the 26 streaks evenly in time
            // and around the core.
            double u = ((i * 0.61803 + tempo * (0.25 + 0.9 * g)) % 1), ang = i * 2.39996 + tempo * (0.2 + g * 1.1);
            double r0 = 300 * (1 - u) + 34, r1 = r0 + 18 + 60 * g;
            double a = Math.sin(Math.PI * u) * (0.15 + 0.55 * g) * cf;
            // The vertical radius is scaled by 0.72, which gives the elliptical view used
            // throughout.
            double hx = px + Math.cos(ang) * r0, hy = py + Math.sin(ang) * r0 * 0.72;
            double tx = px + Math.cos(ang + 0.14) * r1, ty = py + Math.sin(ang + 0.14) * r1 * 0.72;
            // The extra 0.01 keeps the normal defined when both ends coincide.
            double ln = Math.hypot(tx - hx, ty - hy) + 0.01, nx = -(ty - hy) / ln * 0.7, ny = (tx - hx) / ln * 0.7;
            int cc = ConvergenciaFx.mix(cor, chi, 0.35);
            c.triangle(hx + nx, hy + ny, ConvergenciaFx.alpha(cc, a), hx - nx, hy - ny, ConvergenciaFx.alpha(cc, a),
                    tx, ty, ConvergenciaFx.alpha(cc, 0.0));
        }
        NucleoFx.glow(c, px, py, 170 + 70 * g, cor, (0.15 + 0.25 * g) * cf);
        NucleoFx.draw(c, cor, chi, px, py, 260 * (1 + 0.1 * g), tempo * (40 + 620 * g * g), cf, true);
        for (int i = 0; i < n; i++) { // um cristal em órbita por carta, apertando com a carga
            double ang = i * Math.PI * 2 / n + tempo * (1.2 + 5.5 * g), rr = 150 - 95 * g;
            NucleoFx.crystal(c, Math.round(px + Math.cos(ang) * rr), Math.round(py + Math.sin(ang) * rr * 0.72),
                    4, ConvergenciaFx.alpha(chi, cf));
            NucleoFx.glow(c, px + Math.cos(ang) * rr, py + Math.sin(ang) * rr * 0.72, 16, cor, 0.5 * cf);
        }
        ConvergenciaFx.cristal(c, px, py,
                (48 + 16 * g + 2 * g * Math.sin(tempo * 9)) * (1 - ConvergenciaFx.clamp(aRup / 0.08) * 0.4),
                cor, chi, cf);
        OpacityCanvas leg = new OpacityCanvas(c, cf * ConvergenciaFx.clamp((t - tPre) / 0.25));
        leg.text(c.localized("@summon_path_" + (almas ? "souls" : "weapons")), px, 424, 18, 0xFFE4EDF3, true, 760);
        leg.text(c.localized("@summon_count|" + n), px, 450, 10, 0xFF8C9DAC, true, 760);
        // escada de tiers à direita do núcleo
        if (ladderK > 0) {
            int lx = 738, ly0 = 340, step = 34;
            // At least tiers 0..5 are always drawn, lit up to the current one.
            for (int i = 0; i <= Math.max(best, 5); i++) {
                boolean lit = i <= tierNow, now = i == tierNow;
                double y = ly0 - i * step;
                NucleoFx.crystal(c, lx, y, now ? 7 : 5,
                        lit ? ConvergenciaFx.alpha(ConvergenciaFx.COR[i], cf) : ConvergenciaFx.alpha(0xFF2A3743, cf));
                if (lit) NucleoFx.glow(c, lx, y, now ? 26 : 12,
                        ConvergenciaFx.COR[i], (now ? 0.55 : 0.2) * cf);
                if (i < Math.max(best, 5)) GachaScene.rect(c, lx, y - step + 8, 1, step - 16,
                        i < tierNow ? ConvergenciaFx.alpha(ConvergenciaFx.COR[i], 0.8 * cf) : ConvergenciaFx.alpha(0xFF2A3743, cf));
                // só o degrau atual mostra o nome da raridade
                if (now) c.text(ConvergenciaFx.rar(c, i), lx + 16, y - 5, 11, ConvergenciaFx.alpha(ConvergenciaFx.COR_HI[i], cf), false, 180);
            }
        }
    }

    private void ruptura(GachaScene.Canvas c, double aRup, double px, double py) {
        // k spans 0.53 s, but the rupture is drawn for tRupt+0.35, so it fades for 0.10 s at k 1.
        double k = ConvergenciaFx.clamp(aRup / (tRupt + 0.25));
        int cor = ConvergenciaFx.COR[best], chi = ConvergenciaFx.COR_HI[best];
        if (aRup < 0.10) // escurecimento breve no instante da ruptura
            GachaScene.rect(c, telaX - 10, telaY - 10, telaW + 20, telaH + 20,
                    ConvergenciaFx.alpha(0xFF02040A, 0.78 * (1 - aRup / 0.10) + 0.10));
        NucleoFx.ring(c, px, py, 30 + 430 * ConvergenciaFx.outc(k), ConvergenciaFx.alpha(chi, (1 - k) * 0.9));
        NucleoFx.ring(c, px, py, 20 + 300 * ConvergenciaFx.outc(ConvergenciaFx.clamp(k * 1.3)), ConvergenciaFx.alpha(cor, (1 - k) * 0.7));
        // raios mais fortes quanto melhor o tier
        ConvergenciaFx.raios(c, px, py, 24, 140 + 460 * ConvergenciaFx.outc(k), 34, cor, (1 - k) * (0.75 + 0.1 * best), aRup * 40);
        NucleoFx.glow(c, px, py, 220 * (1 - k * 0.4), cor, (1 - k) * 0.55);
    }

    /** Uma carta: onda de pouso → lacre → virada → frente, conforme a fase. */
    private void carta(GachaScene.Canvas c, int i, double[] s, double tempo, double land, double flipT) {
        Carta k = r.get(i);
        int q = k.tier(), cor = ConvergenciaFx.COR[q], chi = ConvergenciaFx.COR_HI[q];
        double x = s[0], y = s[1], w = s[2], h = s[3];
        // A rare card stays sealed while it is highlighted and turns only at the flip time.
        double fl = q >= 3 ? flipT - (dur[i] - 0.13) : flipT;   // raras viram no fim do destaque
        if (land < 0.15) {                                       // onda de pouso
            double z = land / 0.15;
            NucleoFx.ring(c, x + w / 2, y + h / 2, 12 + 40 * z, ConvergenciaFx.alpha(hi, (1 - z) * 0.8));
        }
        if (fl < 0) { lacre(c, k, x, y, w, h, tempo); return; }
        // The width follows |cos|, narrowing to 0 at pf 0.5 and widening again. The first half
        // draws the back and the second half the front.
        double FLIP = 0.14, pf = ConvergenciaFx.clamp(fl / FLIP), wf = Math.abs(Math.cos(Math.PI * pf));
        if (pf < 0.5) { lacre(c, k, x + w * (1 - wf) / 2, y, w * wf, h, tempo); return; }
        // Text and icon appear only once the face is more than 75 % wide. The pop eases in over
        // 0.24 s from mid-flip.
        face(c, k, x + w * (1 - wf) / 2, y, w * wf, h, tempo, wf > 0.75,
                ConvergenciaFx.back(ConvergenciaFx.clamp((fl - FLIP * 0.5) / 0.24)));
        // carimbo de raridade logo após a virada: anel, raios e brilho do tier
        if (fl < 0.55) {
            double z = ConvergenciaFx.clamp(fl / 0.5);
            double cx = x + w / 2, cy = y + h * 0.42, pw = 0.25 + q * 0.15;
            NucleoFx.ring(c, cx, cy, 14 + (30 + 22 * q) * ConvergenciaFx.outc(z),
                    ConvergenciaFx.alpha(chi, (1 - z) * Math.min(1, 0.55 + q * 0.15)));
            if (q >= 1) ConvergenciaFx.raios(c, cx, cy, 14, 44 + (28 + 20 * q) * ConvergenciaFx.outc(z),
                    8 + q * 3, cor, (1 - z) * pw * 2.4, fl * 60);
            NucleoFx.glow(c, cx, cy, 44 + 14 * q, cor, (1 - z) * pw);
        }
    }

    /** Costas da carta: chapa, véu na cor do tier, assinatura do ritual e borda. */
    private void lacre(GachaScene.Canvas c, Carta k, double x, double y, double w, double h, double tempo) {
        // A card seen edge-on is not drawn.
        if (w < 2) return;
        int q = k.tier(), cor = ConvergenciaFx.COR[q];
        // The x term puts each card's pulse out of phase.
        double pu = 0.5 + 0.5 * Math.sin(tempo * (2.4 + q * 1.1) + x * 0.01);
        if (q >= 3) { // brilho por trás já no lacre das raras
            NucleoFx.glow(c, x + w / 2, y + h / 2, h * 0.85, cor, 0.10 + 0.10 * pu * (q - 2));
        }
        ChampionsPortalStyle.plate(c, (int) Math.round(x), (int) Math.round(y),
                (int) Math.round(w), (int) Math.round(h), 6, 0xF20E1822);
        // véu na metade de baixo; o topo fica livre para a assinatura
        double al0 = q == 0 ? 0.05 : q == 4 ? 0.13 : 0.08 + q * 0.035;
        c.triangle(x + 2, y + h - 2, ConvergenciaFx.alpha(cor, al0),
                x + w - 2, y + h - 2, ConvergenciaFx.alpha(cor, al0),
                x + w - 2, y + h * 0.30, ConvergenciaFx.alpha(cor, 0));
        c.triangle(x + 2, y + h - 2, ConvergenciaFx.alpha(cor, al0),
                x + w - 2, y + h * 0.30, ConvergenciaFx.alpha(cor, 0),
                x + 2, y + h * 0.30, ConvergenciaFx.alpha(cor, 0));
        // The signature is drawn only while the card is wider than 35 % of its height.
        if (w > h * 0.35) {
            ConvergenceRitualArt.signature(c, ritual, x + w / 2, y + h * 0.46, Math.min(h * 0.25, w * 0.34), 0,
                    q >= 1 ? ConvergenciaFx.mix(acc, cor, 0.7) : ConvergenciaFx.mix(acc, 0xFF6F7D8A, 0.5),
                    0.55 + (q >= 2 ? 0.25 * pu : 0));
        }
        double al = q == 0 ? 0.28 : q == 1 ? 0.55 : 0.70 + 0.30 * pu; // a borda ganha cor conforme o tier
        GachaScene.rect(c, x + 6, y, Math.max(0, w - 12), 1, ConvergenciaFx.alpha(cor, al));
        GachaScene.rect(c, x + 6, y + h - 1, Math.max(0, w - 12), 1, ConvergenciaFx.alpha(cor, al * 0.6));
        GachaScene.rect(c, x, y + 6, 1, Math.max(0, h - 12), ConvergenciaFx.alpha(cor, al * 0.75));
        GachaScene.rect(c, x + w - 1, y + 6, 1, Math.max(0, h - 12), ConvergenciaFx.alpha(cor, al * 0.75));
        if (q >= 3 && w > 40) ConvergenciaFx.raios(c, x + w / 2, y + h * 0.46, 22, h * 0.64,
                9 + (q - 3) * 4, cor, 0.30 + 0.22 * pu, tempo * 14);
    }

    /** Frente: ícone + raridade + nome da carta + quantidade. */
    private void face(GachaScene.Canvas c, Carta k, double x, double y, double w, double h, double tempo, boolean textos, double pop) {
        if (w < 2) return;
        int q = k.tier(), cor = ConvergenciaFx.COR[q], chi = ConvergenciaFx.COR_HI[q];
        boolean heroi = n == 1;
        if (q >= 3) { // halo atrás das raras
            NucleoFx.glow(c, x + w / 2, y + h * 0.45, h * 0.78, cor,
                    0.08 + 0.03 * (q - 3) + 0.03 * Math.sin(tempo * 1.6 + x));
        }
        ChampionsPortalStyle.plate(c, (int) Math.round(x), (int) Math.round(y),
                (int) Math.round(w), (int) Math.round(h), 6,
                q == 3 || q == 5 ? ConvergenciaFx.mix(0xF4101B27, cor, 0.06) : 0xF2101B27);
        double wa = q == 4 ? 0.12 : 0.10 + q * 0.03;
        c.triangle(x + 2, y + 2, ConvergenciaFx.alpha(cor, wa), x + w - 2, y + 2, ConvergenciaFx.alpha(cor, wa),
                x + w - 2, y + h * 0.62, ConvergenciaFx.alpha(cor, 0)); // véu no topo
        c.triangle(x + 2, y + 2, ConvergenciaFx.alpha(cor, wa), x + w - 2, y + h * 0.62, ConvergenciaFx.alpha(cor, 0),
                x + 2, y + h * 0.62, ConvergenciaFx.alpha(cor, 0));
        GachaScene.rect(c, x + 6, y, Math.max(0, w - 12), 1, ConvergenciaFx.alpha(cor, q >= 1 ? 1.0 : 0.5));
        // cantos decorativos: traço curto no canto superior esquerdo e um L no inferior direito
        GachaScene.rect(c, x, y + 6, 1, Math.max(0, Math.min(h - 12, 18)), ConvergenciaFx.alpha(cor, 0.6));

        if (w > 60) {
            GachaScene.rect(c, x + w - 1, y + h - 24, 1, 18, ConvergenciaFx.alpha(cor, 0.45));
            GachaScene.rect(c, x + w - 27, y + h - 1, 21, 1, ConvergenciaFx.alpha(cor, 0.45));
        }
        // The icon is 118 px for a single card and 72 px in the grid, both scaled by pop.
        double iy = y + h * (heroi ? 0.43 : 0.44), is = heroi ? 118 * pop : 36 * 2 * pop;
        if (q >= 2) NucleoFx.glow(c, x + w / 2, iy, is * 0.78, cor, 0.16 + 0.05 * q);
        if (q >= 3) ConvergenciaFx.raios(c, x + w / 2, iy, is * 0.3, is * 0.9, 12 + 3 * (q - 3), cor, 0.4 + 0.1 * (q - 3), tempo * 9);
        // tier 4+: núcleo girando atrás do ícone e um brilho correndo na borda superior
        if (q >= 4 && textos) {
            NucleoFx.draw(c, cor, chi, x + w / 2, iy, is * 1.25, tempo * 42, 0.55, false);
            double g = (tempo * 0.35 + x * 0.002) % 1;
            GachaScene.rect(c, x + 6 + (w - 28) * g, y, 16, 1, chi);
        }
        if (textos) obj(c, k, x + w / 2, iy, is);
        if (!textos) return;
        c.text(ConvergenciaFx.up(ConvergenciaFx.rar(c, q)), x + w / 2, y + (heroi ? 12 : 9),
                heroi ? 11 : 9, chi, true, (int) w - 12);
        int ns = heroi ? 14 : 10;
        int ny = (int) (y + h - (heroi ? 72 : 42));
        List<String> l = c.lines(nomeDe(c, k), ns, (int) w - 16);
        // At most two name lines, raised 6 px when there are two.
        for (int z = 0; z < Math.min(2, l.size()); z++)
            c.text(ConvergenciaFx.fit(c, l.get(z), ns, w - 12), x + w / 2, ny + z * (ns + 3) - (l.size() > 1 ? 6 : 0),
                    ns, 0xFFE4EDF3, true, (int) w - 8);
        String qt = "× " + k.r().quantity();
        c.text(qt, x + w / 2, y + h - (heroi ? 38 : 18), heroi ? 12 : 10, q >= 1 ? chi : 0xFF8C9DAC, true, (int) w - 12);
    }

    // ---- destaque: a carta rara sai do slot para o centro e volta -----

    private void destaque(GachaScene.Canvas c, int i, double aa, double d) {
        Carta k = r.get(i);
        int q = k.tier(), cor = ConvergenciaFx.COR[q], chi = ConvergenciaFx.COR_HI[q];
        double[] s = slot(i);
        double sx = s[0] + s[2] / 2, sy = s[1] + s[3] * 0.44;
        // The return starts 0.42 s before the window ends and takes 0.34 s, so the card is back in
        // its slot 0.08 s before the end. At the flip, st+dur-0.13, out is 0.29/0.34 ≈ 0.85.
        double sair = d - 0.42;                       // a volta começa antes do fim da janela
        double in = ConvergenciaFx.clamp(aa / 0.28), out = ConvergenciaFx.clamp((aa - sair) / 0.34);
        double veil = in * (1 - out);
        GachaScene.rect(c, telaX - 10, telaY - 10, telaW + 20, telaH + 20, ConvergenciaFx.alpha(0xFF03060B, 0.90 * veil));

        double cx = 480, cy = 232;
        double e = ConvergenciaFx.outc(aa / 0.32);
        double bx = sx + (cx - sx) * e, by = sy + (cy - sy) * e;
        if (out > 0) { double b2 = ConvergenciaFx.ease(out); bx = cx + (sx - cx) * b2; by = cy + (sy - cy) * b2; }
        double alvo = q == 3 ? 132 : q == 4 ? 158 : 176;   // tamanho final do ícone por tier
        // The icon grows from 72 px toward the tier size with an overshoot, then shrinks back
        // during the return.
        double size = 72 + (alvo - 72) * ConvergenciaFx.back(aa / 0.34) * (1 - ConvergenciaFx.ease(out));
        double giro = aa * (q >= 5 ? 26 : 18);

        NucleoFx.glow(c, bx, by, 240 + 30 * q, cor, 0.42 * veil);
        ConvergenciaFx.raios(c, bx, by, 34, 400 + 70 * (q - 3), 30 + 8 * (q - 3), cor, 0.62 * veil, giro);
        ConvergenciaFx.raios(c, bx, by, 28, 230, 18, chi, 0.34 * veil, -giro * 1.4 + 11);
        NucleoFx.draw(c, cor, chi, bx, by, 268 + 26 * (q - 3), aa * 70, veil, true);
        if (aa < 0.5) { // anéis de abertura
            double z = ConvergenciaFx.clamp(aa / 0.5);
            NucleoFx.ring(c, bx, by, 40 + 320 * ConvergenciaFx.outc(z), ConvergenciaFx.alpha(chi, (1 - z) * 0.9));
            NucleoFx.ring(c, bx, by, 30 + 220 * ConvergenciaFx.outc(z), ConvergenciaFx.alpha(cor, 1 - z));
        }
        if (q >= 5) { // tier máximo: partículas subindo e um segundo anel
            for (int f = 0; f < 26; f++) {
                double u = ((f * 0.618 + aa * 0.35) % 1);
                double ang = f * 2.399, xx = bx + Math.cos(ang) * (60 + 200 * ((f * 0.37) % 1)), yy = by + 150 - 340 * u;
                NucleoFx.crystal(c, Math.round(xx), Math.round(yy), f % 3 == 0 ? 3 : 2,
                        ConvergenciaFx.alpha(f % 2 == 0 ? chi : cor, Math.sin(Math.PI * u) * veil));
            }
            if (aa > 1.1 && aa < 1.8) {
                double z = (aa - 1.1) / 0.7;
                NucleoFx.ring(c, bx, by, 60 + 340 * ConvergenciaFx.outc(z), ConvergenciaFx.alpha(chi, (1 - z) * 0.8 * veil));
            }
        }
        // The enlarged icon disappears at out 0.86, just after the slot card flips at out ≈ 0.85,
        // so the two icons never show together.
        if (out < 0.86) obj(c, k, bx, by, size);

        // The titles fade out by out ≈ 0.45, well before the card lands.
        OpacityCanvas tx = new OpacityCanvas(c, ConvergenciaFx.clamp((aa - 0.16) / 0.20) * (1 - ConvergenciaFx.clamp(out * 2.2)));
        if (aa > 0.16) {
            int ts = q >= 5 ? 45 : q == 4 ? 36 : 27;
            // o título desce 14px até assentar
            double e16 = ConvergenciaFx.outc((aa - 0.16) / 0.25);
            // The title starts at y 34 and settles at 48.
            double ty = 48 + (1 - e16) * -14;
            ConvergenciaFx.title(tx, ConvergenciaFx.up(ConvergenciaFx.rar(c, q)), cx, ty, ts, chi, cor, 1.0);
            // subtítulo só para tier 4 e 5
            String sub = q >= 5 ? c.localized(p.special().tier2Title()) :
                    q == 4 ? c.localized(p.special().title()) : "";
            if (!sub.isEmpty()) {
                tx.text(ConvergenciaFx.fit(c, sub, 10, 700), cx,
                        ty + ts - (q >= 5 ? 2 : 0), 10, chi, true, 720);
            }
        }
        OpacityCanvas nx = new OpacityCanvas(c, ConvergenciaFx.clamp((aa - 0.30) / 0.22) * (1 - ConvergenciaFx.clamp(out * 2.2)));
        if (aa > 0.30) {
            ConvergenciaFx.title(nx, ConvergenciaFx.fit(c, nomeDe(c, k), 18, 760), cx, 374, 18, 0xFFE4EDF3,
                    ConvergenciaFx.mix(0xFFE4EDF3, cor, 0.4), 1.0);
            nx.text("× " + k.r().quantity(), cx, 402, 12, chi, true, 300);
            // chance da carta, calculada dos pesos enviados pelo servidor
            if (k.pct() > 0) nx.text(c.localized("@conv_de_chance|" + ConvergenciaFx.pct(c, k.pct())), cx, 420, 9, 0xFF8C9DAC, true, 300);
        }
        // impacto no slot quando a carta volta
        if (out > 0.70) {
            // The slot impact plays during the last 30 % of the return.
            double z = ConvergenciaFx.clamp((out - 0.70) / 0.30);
            NucleoFx.ring(c, sx, sy, 20 + 110 * z, ConvergenciaFx.alpha(chi, 1 - z));
            ConvergenciaFx.raios(c, sx, sy, 16, 70 + 120 * z, 14, cor, (1 - z), aa * 40);
        }
    }

    // ---- resumo: melhor carta, chaves, garantia e botões --------------

    private double ov(String key) {
        // hover holds one of the strings `acao` returns.
        return hover.equals(key) ? 1.0 : 0.0;
    }

    private void resumo(GachaScene.Canvas canvas, double aa) {
        OpacityCanvas c = new OpacityCanvas(canvas, ConvergenciaFx.clamp(aa / 0.25));
        // The bar slides 14 px up over 0.30 s while fading in over 0.25 s.
        int y = barraY(), by = y + (int) ((1 - ConvergenciaFx.outc(aa / 0.30)) * 14);

        // a última da lista é sempre a melhor
        ChampionsPortalStyle.panel(c, 18, by, 924, n == 1 ? 80 : 74, 0xF7101B27, ConvergenciaFx.COR[best]);
        {
            Carta b = r.get(n - 1);
            c.text(ConvergenciaFx.up(c.localized("@conv_melhor")), 34, by + 10, 9, 0xFF8C9DAC, false, 90);
            obj(c, b, 50, by + 40, 28);
            c.text(ConvergenciaFx.fit(c, ConvergenciaFx.rar(c, b.tier()), 11, 150), 72, by + 23, 11,
                    ConvergenciaFx.COR_HI[b.tier()], false, 150);
            c.text(ConvergenciaFx.fit(c, nomeDe(c, b), 9, 150), 72, by + 38, 9, 0xFFE4EDF3, false, 150);
        }
        // chaves e garantia: os números contam do valor antigo ao novo
        double cnt = rever ? 1 : ConvergenciaFx.clamp(aa / 0.45);
        if (!rever) {
            // For example, 30 keys before, 20 after and cnt 0.5 show 25.
            int ch = (int) Math.round(chavesAntes + (chavesDepois - chavesAntes) * cnt);
            int px = 244;
            ConvergenciaFx.chave(c, chaveItem, "", px + 7, by + 17, 14, 1.0);
            c.text(ConvergenciaFx.up(c.localized("@conv_chaves_de")), px + 17, by + 11, 9, 0xFF8C9DAC, false, 90);
            c.text(Integer.toString(ch), px + 2, by + 28, 18, hi, false, 60);
            if (chavesAntes != chavesDepois) c.text("−" + (chavesAntes - chavesDepois), px + 2 + c.textWidth(Integer.toString(ch), 18) + 6,
                    by + 34, 10, 0xFF5E6E7C, false, 40);

            int gx = px + 96, gw = 180;
            double pn = pityAntes + (pityDepois - pityAntes) * cnt;
            c.text(ConvergenciaFx.up(c.localized("@conv_garantia")), gx, by + 11, 9, 0xFF8C9DAC, false, 100);
            String num = (int) Math.round(pn) + " / " + pityMax;
            c.text(num, gx + gw - c.textWidth(num, 10), by + 10, 10, hi, false, 80);
            // barra de garantia
            ChampionsPortalStyle.plate(c, gx, by + 26, gw, 8, 2, 0xE00A141D);
            // The fill stops at full width even if the guarantee count passes pityMax.
            GachaScene.rect(c, gx + 1, by + 28, (gw - 2) * Math.min(1, pn / pityMax), 4, ConvergenciaFx.alpha(acc, 0.9));
            GachaScene.rect(c, gx + 1, by + 28, (gw - 2) * Math.min(1, pn / pityMax), 1, ConvergenciaFx.alpha(hi, 0.95));
            // entrega: tudo entregue, ou quantas cartas foram para as recompensas
            int fora = 0;
            // Counts the cards that were not delivered, shown as going to rewards.
            for (Carta ck : r) if (!ck.entregue()) fora++;
            if (fora == 0) { ConvergenciaFx.check(c, gx, by + 41, 0xFF8EDB8C);
                c.text(ConvergenciaFx.fit(c, c.localized("@conv_entregue"), 9, gw), gx + 12, by + 41, 9, 0xFF8C9DAC, false, gw); }
            else c.text(ConvergenciaFx.fit(c, c.localized("@conv_em_recompensas|" + fora), 9, gw + 12), gx, by + 41, 9, 0xFFEBC568, false, gw + 12);

            int bx = 548, byy = by + 12, bh = 50;
            ConvergenciaFx.botao(c, bx, byy, 150, bh, c.localized("@conv_de_novo|10"), Integer.toString(custo * 10),
                    de10, n > 1 && de10, acc, hi, ov("again:10"),
                    0, custo * 10, tempo(), chaveItem, "");
            ConvergenciaFx.botao(c, bx + 156, byy, 124, bh, c.localized("@conv_de_novo|1"), Integer.toString(custo),
                    de1, n == 1 && de1, acc, hi, ov("again:1"),
                    0, custo, tempo(), chaveItem, "");
        } else {
            // revendo uma convergência antiga: sem chaves, garantia nem repetir
            c.text(ConvergenciaFx.fit(c, c.localized("@conv_revendo"), 11, 500), 244, by + 28, 11, 0xFF8C9DAC, false, 520);
        }

        // Same rectangle as the "voltar" hit test in `acao`.
        int bx = 834, byy = by + 12;
        double over = ov("voltar");
        ChampionsPortalStyle.button(c, bx, byy, 92, 50, over, false, true, acc);
        c.text(ConvergenciaFx.fit(c, ConvergenciaFx.up(c.localized("@conv_voltar")), 11, 84), bx + 46, byy + 20, 11,
                over > 0.30 ? 0xFFE4EDF3 : 0xFF8C9DAC, true, 88);
    }

    private double tempo() {
        return relogioBase + t;
    }
}
