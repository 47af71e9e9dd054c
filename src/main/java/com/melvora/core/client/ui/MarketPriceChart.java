package com.melvora.core.client.ui;

import com.melvora.core.api.portal.MarketPresentation;
import com.melvora.core.api.portal.PortalModel;
import com.melvora.core.api.portal.PortalState;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.DoubleUnaryOperator;

/**
 * Gráfico dos últimos 7 dias de preço de uma listing do mercado: mediana diária em
 * curva suave, banda de dispersão (mínimo..máximo), marcadores por dia, linha do
 * preço digitado pelo jogador e dicas ao passar o cursor. Todo o estado de animação
 * vive em campos estáticos.
 */
final class MarketPriceChart {

    /**
     * Static-only. All calls share one set of animation fields, and a new id resets them.
     */
    private MarketPriceChart() {
    }

    // Paleta (ARGB).
    private static final int GREEN = 0xFF8EDB8C;
    private static final int GOLD = 0xFFEBC568;
    private static final int GOLD_HI = 0xFFFFE7A6;
    private static final int CYAN = 0xFF94CFE2;
    private static final int SALMON = 0xFFEB9B7D; // preço acima da média
    private static final int VIOLET = 0xFFB6A4E3; // preço abaixo da média
    private static final int MUTED = 0xFF8C9DAC;
    private static final int DIM = 0xFF5E6E7C; // dia sem dado / rótulos
    private static final int TEXT = 0xFFE4EDF3;
    private static final int FUNDO = 0xFF101B27;
    private static final int GRADE = 0xFF497687;

    /** Colunas horizontais = 7 dias. */
    private static final int COLUNAS = 7;
    /** Segmentos por intervalo da interpolação Hermite. */
    private static final int PASSOS = 10;

    /** Rótulos de dia por idioma (dom..sáb; cada linha começa no domingo). */
    private static final String[][] DIAS = {
            {"dom", "seg", "ter", "qua", "qui", "sex", "sáb"}, // pt_br
            {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"}, // en_us
            {"dom", "lun", "mar", "mié", "jue", "vie", "sáb"}, // es_es
            {"dim", "lun", "mar", "mer", "jeu", "ven", "sam"} // fr_fr
    };

    /** Ponto do gráfico: coluna do dia, x na tela e valores já escalados pela proporção. */
    private record Ponto(int coluna, double x, double med, double min, double max, int qtd) {
    }

    // ---- estado de animação (estático) ----

    /** Quando {@code >= 0}, fixa o relógio de animação neste instante (s). */
    static double relogioFixo = -1.0;

    private static String chave = ""; // id da listing desenhada
    private static double abertura = 0; // instante da abertura (s)
    private static double ultimo = -1; // instante do quadro anterior (para dt)
    private static double baixo, alto; // faixa Y animada
    private static double precoMostrado = Double.NaN; // preço digitado exibido (animado)
    private static double corPreco = 0; // tom da linha de preço: -1 abaixo .. 0 .. +1 acima da média
    private static double recebido = -1; // valor exibido por recebe (animado)
    private static long usarVisto = 0; // último marketUsarNs visto
    private static double usarEm = -99; // instante do último Usar

    private static double agora() {
        // A fixed clock lets every animation be shown frozen at a chosen instant.
        return relogioFixo >= 0.0 ? relogioFixo : System.nanoTime() / 1.0e9;
    }

    /** Smoothstep {@code t²(3-2t)} com t limitado a 0..1. */
    private static double suave(double t) {
        t = Math.max(0.0, Math.min(1.0, t));
        return t * t * (3.0 - 2.0 * t);
    }

    /** Ease-out cúbico: arranca rápido e desacelera. */
    private static double saida(double t) {
        t = Math.max(0.0, Math.min(1.0, t));
        double u = 1.0 - t;
        return 1.0 - u * u * u;
    }

    /** Escala só o canal alfa de uma cor. */
    private static int alfa(int c, double a) {
        // Scales the colour's own alpha: alfa(0xFF8EDB8C, 0.5) gives 0x808EDB8C. The factor is
        // clamped to 0..1.
        return (int) Math.round(Math.max(0.0, Math.min(1.0, a)) * ((c >>> 24) & 0xFF)) << 24 | (c & 0xFFFFFF);
    }

    private static int mistura(int a, int b, double t) {
        t = Math.max(0.0, Math.min(1.0, t));
        int r = (int) (((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int g = (int) (((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        int bl = (int) ((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        // Alpha is taken from a alone; channels are truncated toward zero.
        return (a & 0xFF000000) | (r << 16) | (g << 8) | bl;
    }

    /**
     * Fração da quantidade digitada sobre o máximo do campo "amount" da ação atual
     * (0..1). Sem ação, sem campo ou com valor inválido, devolve 1.
     */
    static double proporcao(PortalState s) {
        PortalModel.Action a = s.action();
        if (a == null) {
            return 1.0;
        }
        for (PortalModel.Field f : a.fields()) {
            if (f.id().equals("amount")) {
                try {
                    double max = f.max().doubleValue();
                    // With no typed amount, the field's default value is used.
                    double v = new java.math.BigDecimal(s.fields.getOrDefault("amount", f.value()))
                            .doubleValue();
                    // A max of 4 with 10 available gives 0.4. A non-positive max, or any parse
                    // failure, gives 1.
                    return max <= 0.0 ? 1.0 : Math.max(0.0, Math.min(1.0, v / max));
                } catch (RuntimeException e) {
                    return 1.0;
                }
            }
        }
        return 1.0;
    }

    /** Desenha o gráfico na área {@code x,y,w,h}. */
    static void draw(GachaScene.Canvas c, PortalState s, MarketPresentation.Listing l,
            String id, int x, int y, int w, int h, boolean reduzido) {
        double t = agora();
        // The first frame uses 1 s. Later frames are capped at 0.1 s, so a stall does not make the
        // animations jump.
        double dt = ultimo < 0 ? 1.0 : Math.max(0.0, Math.min(0.1, t - ultimo));
        ultimo = t;

        // Outra listing: reinicia a animação de abertura.
        if (!id.equals(chave)) {
            chave = id;
            abertura = t;
            precoMostrado = Double.NaN;
            // Setting alto and baixo both to 0 makes the next range update snap rather than
            // animate.
            alto = 0;
            baixo = 0;
            recebido = -1;
        }

        // Valores da série e a média são escalados pela quantidade escolhida.
        double k = proporcao(s);
        // This holds the listing's l.avg() scaled by k, not the daily medians.
        double mediana = new java.math.BigDecimal(l.avg()).doubleValue() * k;
        double precoAlvo = -1;
        try {
            String p = s.fields.getOrDefault("price", "");
            if (!p.isEmpty()) {
                // An empty or unparseable price leaves -1, meaning no price line.
                precoAlvo = new java.math.BigDecimal(p).doubleValue();
            }
        } catch (NumberFormatException ignored) {
        }

        c.text("@mkt_chart_title", x, y + 1, 10, MUTED, false, w / 2);
        String valor = MarketPortalScene.fmt(s, inteiro(mediana));
        double vw = c.textWidth(valor, 11);
        c.text(valor, x + w - vw, y, 11, GOLD_HI, false, (int) vw + 4);

        int px = x;
        int py = y + 15;
        int pw = w;
        // 53 px go to the title, the X-axis labels and the footer.
        int ph = h - 15 - 12 - 26; // menos título, eixo X e rodapé

        // Dias com vendas dentro da janela de 7 colunas.
        List<Ponto> pts = new ArrayList<>();
        for (MarketPresentation.Dia d : l.serie()) {
            // Column 6 is today and column 0 is six days ago. Older entries, negative offsets and
            // days without sales are dropped.
            int col = 6 - d.diasAtras();
            if (col < 0 || col >= COLUNAS || d.vendas() <= 0) {
                continue;
            }
            pts.add(new Ponto(col, px + pw * (col + 0.5) / COLUNAS,
                    d.mediana() * k, d.menor() * k, d.maior() * k, d.vendas()));
        }
        // curva expects x to increase from point to point.
        pts.sort(Comparator.comparingInt(Ponto::coluna));

        double lo = Double.MAX_VALUE;
        double hi = 0;
        for (Ponto p : pts) {
            lo = Math.min(lo, p.min);
            hi = Math.max(hi, p.max);
        }
        if (pts.isEmpty()) { // sem vendas: faixa nominal em torno da média
            lo = mediana * 0.9;
            hi = mediana * 1.1;
        }
        // Padding is 10% of the span, but at least 3% of the average and at least 1. For example,
        // lo 100, hi 200 and average 150 give 10, so the range becomes 90..210.
        double folga = Math.max((hi - lo) * 0.10, Math.max(mediana * 0.03, 1));
        lo = Math.max(0.0, lo - folga);
        hi = hi + folga;
        // Only a price within half the padded span is pulled into view. With 90..210, the span
        // allows 60, so 250 makes hi 254 and 300 stays outside and is drawn at the edge with an
        // arrow.
        if (precoAlvo > 0) { // estende a faixa se o preço digitado estiver logo fora dela
            double alcance = (hi - lo) * 0.5;
            if (precoAlvo > hi && precoAlvo < hi + alcance) {
                hi = precoAlvo + folga * 0.4;
            }
            if (precoAlvo < lo && precoAlvo > lo - alcance) {
                lo = Math.max(0.0, precoAlvo - folga * 0.4);
            }
        }
        // After a reset both are 0, so the first frame for a listing snaps to the target range
        // instead of sliding up from 0.
        if (alto <= baixo || reduzido) {
            baixo = lo;
            alto = hi; // primeira faixa válida ou modo reduzido: salta direto
        } else {
            // aproximação exponencial da faixa alvo
            double a = 1.0 - Math.exp(-dt * 7.0);
            baixo += (lo - baixo) * a;
            alto += (hi - alto) * a;
        }
        final double eLo = baixo;
        // At least one unit of height, so the division in yDe is never by zero, even for a flat
        // series.
        final double eHi = Math.max(alto, baixo + 1);
        // Inverts the axis: eHi maps to the top edge py and eLo to the bottom edge py + ph.
        DoubleUnaryOperator yDe = v -> py + ph - (v - eLo) / (eHi - eLo) * ph;

        // 9 s is past every opening phase; the latest, the today halo, finishes at 1.0 s.
        double idade = reduzido ? 9.0 : (t - abertura);
        // fases da abertura: traço da curva, banda de dispersão, rótulos
        double traco = saida((idade - 0.080) / 0.75);
        // The curve traces from 0.08 to 0.83 s, the band grows from 0.25 to 0.90 s and the labels
        // fade in over the first 0.35 s.
        double banda = suave((idade - 0.250) / 0.65);
        double rotulos = suave(idade / 0.35);

        for (int i = 0; i <= 2; i++) { // grade: topo / meio / base
            GachaScene.rect(c, px, py + ph * i / 2.0, pw, 0.5, alfa(GRADE, 0.20 * rotulos));
        }

        String hover = "";
        // --- colunas: realce de hover e rótulos dos dias ---
        for (int i = 0; i < COLUNAS; i++) {
            double over = s.highlight("mkt-chart:" + i);
            if (over > 0.004) {
                double cw = pw / (double) COLUNAS;
                double cx = px + pw * i / (double) COLUNAS;
                quad(c, cx, py, cw, ph, alfa(CYAN, 0), alfa(CYAN, 0), alfa(CYAN, 0.18 * over),
                        alfa(CYAN, 0.18 * over));
                GachaScene.rect(c, cx, py + ph - 0.75, cw, 0.75, alfa(CYAN, 0.7 * over));
            }
            boolean temVenda = false;
            for (Ponto p : pts) {
                if (p.coluna == i) {
                    temVenda = true;
                }
            }
            int diaCor = i == 6 ? MUTED : (temVenda ? DIM : alfa(DIM, 0.55));
            String nome = rotuloDia(s, 6 - i);
            c.text(nome, px + pw * (i + 0.5) / COLUNAS, py + ph + 3, 9, mistura(alfa(diaCor, rotulos), alfa(TEXT, rotulos), over),
                    true, pw / COLUNAS);
        }
        // valores do topo e da base do eixo Y
        String tv = MarketPortalScene.compact(s, inteiro(eHi));
        String bv = MarketPortalScene.compact(s, inteiro(eLo));
        c.text(tv, px + pw - c.textWidth(tv, 8) - 1, py + 1, 8, alfa(DIM, 0.9 * rotulos), false, pw / 2);
        c.text(bv, px + pw - c.textWidth(bv, 8) - 1, py + ph - 9, 8, alfa(DIM, 0.9 * rotulos), false, pw / 2);

        // The curve, band and markers are clipped at this x, which sweeps from px to px + pw.
        double cabeca = px + pw * traco; // ponta da curva durante a abertura
        if (pts.size() >= 2) {
            double[] xs = new double[pts.size()];
            double[] med = new double[pts.size()];
            double[] sup = new double[pts.size()];
            double[] inf = new double[pts.size()];
            for (int i = 0; i < pts.size(); i++) {
                xs[i] = pts.get(i).x;
                med[i] = yDe.applyAsDouble(pts.get(i).med);
                sup[i] = yDe.applyAsDouble(pts.get(i).max);
                inf[i] = yDe.applyAsDouble(pts.get(i).min);
            }
            double[][] lm = curva(xs, med);
            double[][] ls = curva(xs, sup);
            double[][] li = curva(xs, inf);

            if (banda > 0) { // banda de dispersão: mais opaca junto à mediana
                for (int i = 0; i + 1 < lm[0].length; i++) {
                    double x0 = lm[0][i];
                    double x1 = lm[0][i + 1];
                    if (x0 > cabeca) {
                        break;
                    }
                    double fim = Math.min(x1, cabeca);
                    // Fraction of this segment before the head; only the last visible segment is
                    // partly drawn.
                    double u = x1 > x0 ? (fim - x0) / (x1 - x0) : 0.0;
                    // The band edges start on the median line and move out to max and min as banda
                    // goes to 1.
                    double s0 = lerp(lm[1][i], ls[1][i], banda);
                    double i0 = lerp(lm[1][i], li[1][i], banda);
                    double s1 = lerp(lm[1][i], ls[1][i], banda) * (1 - u)
                            + lerp(lm[1][i + 1], ls[1][i + 1], banda) * u;
                    double i1 = lerp(lm[1][i], li[1][i], banda) * (1 - u)
                            + lerp(lm[1][i + 1], li[1][i + 1], banda) * u;
                    double m0 = lm[1][i];
                    double m1 = lm[1][i] * (1 - u) + lm[1][i + 1] * u;
                    // Opaque at the median and faint at the edges; the four triangles split the
                    // segment at the median.
                    int forte = alfa(GREEN, 0.36 * banda);
                    int fraco = alfa(GREEN, 0.07 * banda);
                    c.triangle(x0, s0, fraco, fim, s1, fraco, fim, m1, forte);
                    c.triangle(x0, s0, fraco, fim, m1, forte, x0, m0, forte);
                    c.triangle(x0, m0, forte, fim, m1, forte, fim, i1, fraco);
                    c.triangle(x0, m0, forte, fim, i1, fraco, x0, i0, fraco);
                }
            }
            // linha da mediana
            fita(c, lm, cabeca, GREEN, 0.42, 0.70);
            // brilho na ponta enquanto a curva é traçada
            if (traco < 1.0 && !reduzido) {
                // The head can run past the last point, so the glow stops at the curve's end.
                brilho(c, Math.min(cabeca, xs[xs.length - 1]), amostra(lm, cabeca), 5.0,
                        GREEN, 0.5 * (1.0 - traco));
            }
        } else if (pts.size() == 1) { // um único dia: barra vertical mínimo..máximo
            Ponto p = pts.get(0);
            double y0 = yDe.applyAsDouble(p.max);
            double y1 = yDe.applyAsDouble(p.min);
            // A minimum height of 1 keeps a day with min equal to max visible.
            quad(c, p.x - 4, y0, 8, Math.max(1, y1 - y0), alfa(GREEN, 0.08 * banda), alfa(GREEN, 0.08 * banda),
                    alfa(GREEN, 0.08 * banda), alfa(GREEN, 0.08 * banda));
            GachaScene.rect(c, p.x - 0.4, y0, 0.8, Math.max(1, y1 - y0), alfa(GREEN, 0.55 * banda));
        }

        // --- marcadores dos dias ---
        for (Ponto p : pts) {
            // The half-pixel slack lets a marker appear as soon as the head reaches it.
            if (p.x > cabeca + 0.5) {
                continue; // ainda não alcançado pela curva
            }
            double over = s.highlight("mkt-chart:" + p.coluna);
            double py0 = yDe.applyAsDouble(p.med);
            boolean hoje = p.coluna == 6;
            if (hoje) { // hoje: halo dourado pulsante
                // Pulse period is 2π/2.4 ≈ 2.6 s. The halo fades in between 0.70 and 1.00 s after
                // opening.
                double resp = reduzido ? 0.5 : 0.5 + 0.5 * Math.sin(t * 2.4);
                brilho(c, p.x, py0, 6.5 + resp * 1.5, GOLD, (0.34 + 0.14 * resp) * suave((idade - 0.70) / 0.30));
            }
            if (over > 0.01) {
                brilho(c, p.x, py0, 6.0, CYAN, 0.35 * over);
            }
            diamante(c, p.x, py0, 2.1 + over * 1.0, hoje ? GOLD_HI : mistura(GREEN, TEXT, over));
        }

        // --- linha do preço digitado, com desvio percentual em relação à média ---
        if (precoAlvo > 0) {
            if (Double.isNaN(precoMostrado) || reduzido) {
                precoMostrado = precoAlvo; // primeira vez ou modo reduzido: sem animação
            } else {
                precoMostrado += (precoAlvo - precoMostrado) * (1.0 - Math.exp(-dt * 12.0));
            }
            // Relative gap to the average: a price of 115 against 100 gives 0.15, shown as +15%
            // and tinted toward salmon.
            double r = mediana > 0 ? precoMostrado / mediana - 1.0 : 0.0;
            // Within ±10% the target tint is neutral cyan.
            double alvoCor = r > 0.10 ? 1.0 : (r < -0.10 ? -1.0 : 0.0);
            corPreco = reduzido ? alvoCor : corPreco + (alvoCor - corPreco) * (1.0 - Math.exp(-dt * 8.0));
            int cor = corPreco >= 0 ? mistura(CYAN, SALMON, corPreco) : mistura(CYAN, VIOLET, -corPreco);

            double yp = yDe.applyAsDouble(precoMostrado);
            boolean acima = yp < py;
            boolean abaixo = yp > py + ph;
            // The line is clamped into the plot. acima and abaixo record that it was clamped, so
            // the label gets an arrow.
            double yl = Math.max(py, Math.min(py + ph, yp));
            // Dashes are 3 px long every 5 px; the last one is cut at the right edge.
            for (double dx = 0; dx < pw; dx += 5) { // linha tracejada
                GachaScene.rect(c, px + dx, yl - 0.3, Math.min(3, pw - dx), 0.7, alfa(cor, 0.85 * rotulos));
            }
            // selo mantido dentro da área do gráfico; seta quando o preço está fora da faixa
            String pct = (r >= 0 ? "+" : "\u2212") + Math.round(Math.abs(r) * 100) + "%";
            String selo = s.text("@mkt_chart_yours") + " " + pct;
            // 8 px extra leaves room for the arrow.
            double sw = c.textWidth(selo, 8) + 6 + (acima || abaixo ? 8 : 0);
            // The label sits 10 px above the line but stays inside the plot.
            double sy = Math.max(py - 1, Math.min(py + ph - 10, yl - 10));
            ChampionsPortalStyle.plate(c, px, (int) Math.round(sy), (int) Math.ceil(sw), 10, 2,
                    alfa(FUNDO, 0.92 * rotulos));
            c.text(selo, px + 3, sy + 1.5, 8, alfa(cor, rotulos), false, (int) sw);
            if (acima) {
                MarketPortalScene.triangleUp(c, px + sw - 8, sy + 3, alfa(cor, rotulos));
            } else if (abaixo) {
                MarketPortalScene.triangleDown(c, px + sw - 8, sy + 3, alfa(cor, rotulos));
            }
        } else {
            precoMostrado = Double.NaN;
        }

        // --- rodapé: preço sugerido e total de vendas ---
        int py2 = y + h - 22;

        // cada novo marketUsarNs dispara um pulso no fundo do rodapé
        double pulso = 0.0;
        long usar = s.marketUsarNs;
        // Any change counts, including the first nonzero value seen after start-up.
        if (usar != usarVisto) {
            usarVisto = usar;
            usarEm = t;
        }
        if (!reduzido) {
            // The pulse decays linearly to zero over 0.55 s.
            pulso = Math.max(0.0, 1.0 - (t - usarEm) / 0.55);
        }
        // mistura keeps the alpha of its first argument, so only the RGB moves toward the brighter
        // green; alpha stays 0xA0.
        ChampionsPortalStyle.plate(c, x, py2, w, 22, 3, mistura(0xA0182A1E, 0xC0284A30, pulso));
        c.text(s.text("@mkt_chart_suggested|" + MarketPortalScene.compact(s, inteiro(mediana))), x + 6, py2 + 2.5, 9, GREEN, false, w - 60);
        c.text(s.text("@mkt_chart_sales|" + l.sales()), x + 6, py2 + 12.5, 8, DIM, false, w - 60);

        // --- dicas por dia sob o cursor ---
        for (Ponto p : pts) {
            double over = s.highlight("mkt-chart:" + p.coluna);
            if (over < 0.02) {
                continue;
            }
            String a = rotuloDia(s, 6 - p.coluna) + " \u00b7 " + s.text("@mkt_chart_day_sales|" + p.qtd);
            String b = MarketPortalScene.compact(s, inteiro(p.med));
            String f = MarketPortalScene.compact(s, inteiro(p.min)) + " \u2013 "
                    + MarketPortalScene.compact(s, inteiro(p.max));
            // Widest of the three lines plus 10 px padding.
            double tw = Math.max(c.textWidth(a, 8), Math.max(c.textWidth(b, 10), c.textWidth(f, 8))) + 10;
            double thh = 33;
            double ty0 = yDe.applyAsDouble(p.med);
            // à direita do ponto se couber, senão à esquerda
            double tx = p.x + 8 + tw <= px + pw ? p.x + 8 : p.x - 8 - tw;
            // Keeps the 33 px tooltip vertically inside the plot, centred on the point where
            // possible.
            double ty = Math.max(py, Math.min(py + ph - thh, ty0 - thh / 2));
            // While fading in, the tooltip starts 3 px closer to the point and slides out to its
            // place.
            tx += (1.0 - over) * (tx == p.x + 8 ? -3 : 3); // desliza para a posição ao aparecer
            ChampionsPortalStyle.plate(c, (int) Math.round(tx), (int) Math.round(ty), (int) Math.ceil(tw),
                    (int) thh, 3, alfa(0xF00B131C, over));
            GachaScene.rect(c, tx + 2, ty, tw - 4, 0.75, alfa(CYAN, 0.7 * over));
            c.text(a, tx + 5, ty + 3, 8, alfa(MUTED, over), false, (int) tw);
            c.text(b, tx + 5, ty + 12, 10, alfa(GOLD_HI, over), false, (int) tw);
            c.text(f, tx + 5, ty + 23, 8, alfa(DIM, over), false, (int) tw);
        }
    }

    /**
     * Texto formatado do preço informado. Logo após um Usar (até 0,5 s), o valor
     * exibido se aproxima do novo preço a cada chamada em vez de saltar.
     */
    static String recebe(PortalState s, String preco, boolean reduzido) {
        // An empty price also clears the animated value, so the next price shows without
        // animation.
        if (preco.isEmpty()) {
            recebido = -1;
            return "-";
        }
        double v;
        try {
            v = new java.math.BigDecimal(preco).doubleValue();
        } catch (NumberFormatException e) {
            // Unparseable text goes to fmt unchanged.
            return MarketPortalScene.fmt(s, preco);
        }
        double t = agora();
        // Animates only within 0.5 s of the last Usar and only when a previous value exists.
        if (reduzido || (t - usarEm) > 0.5 || recebido < 0) {
            recebido = v; // sem animação: mostra o valor direto
            return MarketPortalScene.fmt(s, preco);
        }
        // A fixed 22% per call, so the speed follows how often this is called rather than elapsed
        // time.
        recebido += (v - recebido) * 0.22;
        // Within one unit it snaps to the exact value and returns the original text.
        if (Math.abs(recebido - v) < 1) {
            recebido = v; // chegou: mostra o valor exato
            return MarketPortalScene.fmt(s, preco);
        }
        return MarketPortalScene.fmt(s, inteiro(recebido));
    }

    /**
     * Varredura verde da esquerda para a direita na área dada, durante 0,45 s
     * após cada Usar. Nada é desenhado no modo reduzido.
     */
    static void varreduraUsar(GachaScene.Canvas c, PortalState s, double x, double y, double w, double h,
            boolean reduzido) {
        // 0 means no Usar has happened yet.
        if (reduzido || s.marketUsarNs == 0L) {
            return;
        }
        // Draws only while 0 < u < 1, i.e. during the 0.45 s after usarEm.
        double u = (agora() - usarEm) / 0.45;
        if (u <= 0.0 || u >= 1.0) {
            return;
        }
        double e = saida(u);
        // Fully visible until u = 0.55, then fades to 0 at u = 1.
        double fade = 1.0 - suave((u - 0.55) / 0.45);
        double fw = w * e;
        int forte = alfa(GREEN, 0.30 * fade);
        int fraco = alfa(GREEN, 0.0);
        // The body fades in from the left; the last 10 px form a brighter leading edge.
        quad(c, x, y, Math.max(0.0, fw - 10), h, fraco, alfa(GREEN, 0.14 * fade), alfa(GREEN, 0.14 * fade), fraco);
        if (fw > 10) {
            quad(c, x + fw - 10, y, 10, h, alfa(GREEN, 0.14 * fade), forte, forte, alfa(GREEN, 0.14 * fade));
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Rótulo do dia {@code diasAtras} dias atrás (0 = hoje), calculado a partir da data local. */
    private static String rotuloDia(PortalState s, int diasAtras) {
        if (diasAtras == 0) {
            return s.text("@mkt_chart_today");
        }
        // DayOfWeek numbers Monday 1 through Sunday 7, so % 7 turns Sunday into 0 to match the
        // order of the DIAS rows. The date comes from LocalDate.now() in the JVM default time
        // zone.
        int i = LocalDate.now().minusDays(diasAtras).getDayOfWeek().getValue() % 7; // dom=0..sáb=6
        // Any other language falls back to row 0 (pt_br).
        int lingua = s.language.equals("en_us") ? 1
                : s.language.equals("es_es") ? 2
                : s.language.equals("fr_fr") ? 3 : 0;
        return DIAS[lingua][i];
    }

    private static String inteiro(double v) {
        // HALF_UP: 2.5 becomes 3 and -2.5 becomes -3. NaN or infinite input makes
        // BigDecimal.valueOf throw NumberFormatException.
        return BigDecimal.valueOf(v).setScale(0, RoundingMode.HALF_UP).toPlainString();
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    /**
     * Spline de Hermite monotônica (tangentes por média harmônica, zeradas em
     * trechos planos ou extremos). Devolve {@code [xs][ys]} com PASSOS amostras por
     * intervalo mais o ponto final.
     */
    static double[][] curva(double[] x, double[] y) {
        // Needs at least two points with x in increasing order; d[0] and d[n-2] do not exist for
        // fewer.
        int n = x.length;
        double[] d = new double[n - 1]; // inclinações dos intervalos
        double[] m = new double[n]; // tangentes
        for (int i = 0; i < n - 1; i++) {
            // The 1e-6 floor keeps two points with the same x from dividing by zero.
            d[i] = (y[i + 1] - y[i]) / Math.max(1e-6, x[i + 1] - x[i]);
        }
        m[0] = d[0];
        m[n - 1] = d[n - 2];
        for (int i = 1; i < n - 1; i++) {
            // Each inner tangent is the harmonic mean of the two neighbouring slopes, e.g. 1 and 3
            // give 2·3/4 = 1.5. It is zero when the slopes differ in sign or one is zero, so the
            // curve does not overshoot at a peak or valley.
            m[i] = d[i - 1] * d[i] <= 0 ? 0.0 : 2.0 * d[i - 1] * d[i] / (d[i - 1] + d[i]);
        }
        // This runs after the tangents are set, so a flat interval stays flat even where a
        // neighbour gave its end a nonzero tangent.
        for (int i = 0; i < n - 1; i++) { // trecho plano: tangentes zeradas nas pontas
            if (d[i] == 0.0) {
                m[i] = 0.0;
                m[i + 1] = 0.0;
            }
        }
        // (n-1)·PASSOS samples plus the end point: 7 days give 61 samples.
        double[] xo = new double[(n - 1) * PASSOS + 1];
        double[] yo = new double[xo.length];
        for (int i = 0; i < n - 1; i++) {
            double h = x[i + 1] - x[i];
            for (int j = 0; j < PASSOS; j++) {
                double t = j / (double) PASSOS;
                double t2 = t * t;
                double t3 = t2 * t;
                xo[i * PASSOS + j] = x[i] + h * t;
                yo[i * PASSOS + j] = (2 * t3 - 3 * t2 + 1) * y[i]
                        + (t3 - 2 * t2 + t) * h * m[i]
                        + (-2 * t3 + 3 * t2) * y[i + 1]
                        + (t3 - t2) * h * m[i + 1];
            }
        }
        // The loop never reaches t = 1, so the last sample is set to the exact final point.
        xo[xo.length - 1] = x[n - 1];
        yo[yo.length - 1] = y[n - 1];
        return new double[][]{xo, yo};
    }

    /** Y da curva amostrada na posição {@code x} (interpolação linear). */
    private static double amostra(double[][] l, double x) {
        for (int i = 0; i + 1 < l[0].length; i++) {
            if (x <= l[0][i + 1]) {
                // Before the first sample u is clamped to 0, giving the first y; past the last
                // sample the last y is returned.
                double u = l[0][i + 1] > l[0][i]
                        ? Math.max(0.0, (x - l[0][i]) / (l[0][i + 1] - l[0][i])) : 0.0;
                return lerp(l[1][i], l[1][i + 1], u);
            }
        }
        return l[1][l[1].length - 1];
    }

    /**
     * Desenha a curva até {@code ateX} como uma fita: miolo opaco e bordas que
     * esmaecem até transparente dos dois lados.
     */
    private static void fita(GachaScene.Canvas c, double[][] l, double ateX, int cor, double miolo, double borda) {
        int n = l[0].length;
        // normais por diferença central
        double[] ox = new double[n];
        // Normals come from central differences, one-sided at the ends. Neighbouring segments
        // share them, so the joins meet without gaps.
        double[] oy = new double[n];
        for (int i = 0; i < n; i++) {
            int a = Math.max(0, i - 1);
            int b = Math.min(n - 1, i + 1);
            double dx = l[0][b] - l[0][a];
            double dy = l[1][b] - l[1][a];
            double len = Math.max(1e-6, Math.hypot(dx, dy));
            ox[i] = -dy / len;
            oy[i] = dx / len;
        }
        int fora = alfa(cor, 0);
        for (int i = 0; i + 1 < n; i++) {
            if (l[0][i] >= ateX) {
                break;
            }
            // Only the segment holding ateX is cut short.
            double u = l[0][i + 1] > ateX ? (ateX - l[0][i]) / (l[0][i + 1] - l[0][i]) : 1.0;
            double x0 = l[0][i], y0 = l[1][i];
            double x1 = lerp(x0, l[0][i + 1], u), y1 = lerp(y0, l[1][i + 1], u);
            double ax = ox[i], ay = oy[i], bx = ox[i + 1], by = oy[i + 1];
            // miolo is the half-width of the solid core; the fading rim extends borda beyond it on
            // each side.
            double tot = miolo + borda;
            // miolo
            faixa(c, x0 + ax * miolo, y0 + ay * miolo, cor, x1 + bx * miolo, y1 + by * miolo, cor,
                    x1 - bx * miolo, y1 - by * miolo, cor, x0 - ax * miolo, y0 - ay * miolo, cor);
            // borda de um lado
            faixa(c, x0 + ax * tot, y0 + ay * tot, fora, x1 + bx * tot, y1 + by * tot, fora,
                    x1 + bx * miolo, y1 + by * miolo, cor, x0 + ax * miolo, y0 + ay * miolo, cor);
            // borda do outro lado
            faixa(c, x0 - ax * miolo, y0 - ay * miolo, cor, x1 - bx * miolo, y1 - by * miolo, cor,
                    x1 - bx * tot, y1 - by * tot, fora, x0 - ax * tot, y0 - ay * tot, fora);
        }
    }

    private static void faixa(GachaScene.Canvas c, double x1, double y1, int c1, double x2, double y2,
            int c2, double x3, double y3, int c3, double x4, double y4, int c4) {
        c.triangle(x1, y1, c1, x2, y2, c2, x3, y3, c3);
        c.triangle(x1, y1, c1, x3, y3, c3, x4, y4, c4);
    }

    /** Retângulo preenchido com cor por vértice. */
    private static void quad(GachaScene.Canvas c, double x, double y, double w, double h, int c1, int c2, int c3, int c4) {
        if (w <= 0 || h <= 0) {
            return;
        }
        faixa(c, x, y, c1, x + w, y, c2, x + w, y + h, c3, x, y + h, c4);
    }

    /** Brilho radial: centro colorido, borda transparente. */
    private static void brilho(GachaScene.Canvas c, double x, double y, double r, int cor, double a) {
        if (a <= 0.005) {
            return;
        }
        int dentro = alfa(cor, a);
        int fora = alfa(cor, 0);
        // A fan of 20 triangles; alpha at or below 0.005 is skipped.
        int n = 20;
        for (int i = 0; i < n; i++) {
            double t0 = 2 * Math.PI * i / n;
            double t1 = 2 * Math.PI * (i + 1) / n;
            c.triangle(x, y, dentro, x + Math.cos(t0) * r, y + Math.sin(t0) * r, fora,
                    x + Math.cos(t1) * r, y + Math.sin(t1) * r, fora);
        }
    }

    /** Losango cheio com borda suavizada. */
    private static void diamante(GachaScene.Canvas c, double x, double y, double r, int cor) {
        int fora = alfa(cor, 0);
        // A 0.7 px rim fading to transparent smooths the edges.
        double b = r + 0.7;
        double[][] v = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
        for (int i = 0; i < 4; i++) {
            double[] a = v[i];
            double[] d = v[(i + 1) % 4];
            c.triangle(x, y, cor, x + a[0] * r, y + a[1] * r, cor, x + d[0] * r, y + d[1] * r, cor);
            faixa(c, x + a[0] * b, y + a[1] * b, fora, x + d[0] * b, y + d[1] * b, fora,
                    x + d[0] * r, y + d[1] * r, cor, x + a[0] * r, y + a[1] * r, cor);
        }
    }
}
