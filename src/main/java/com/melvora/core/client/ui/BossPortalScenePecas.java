/*
 * Holds the shared static helpers of the boss portal scene: localized text lookup, number, time
 * and ordinal formatting, and low-level drawing routines that build icons, medals, rifts, comets,
 * boss art, progress rails and health bars from Canvas text, rect, triangle and texture calls.
 * Text lookup and every formatter read the mutable statics LANG and MEDIA, so idioma has to run
 * before them; until it does they use index 0 (pt_br) and PresentationMedia.EMPTY. The text
 * drawers tx, txC, txD and par render each " · " as a small square, and lw measures text the same
 * way so layout and drawing agree. Most shapes take ARGB colors and pass them through
 * ConvergenciaFx.alpha with the caller's alpha factor.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.portal.PresentationMedia;
import com.melvora.core.client.ui.GachaScene.Canvas;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.resources.language.I18n;

import static com.melvora.core.client.ui.GachaScene.rect;

/** Desenhistas de baixo nível do portal de bosses e os helpers de texto que as demais peças usam. */
final class BossPortalScenePecas {
    /**
     * Only static members; no instances are made.
     */
    private BossPortalScenePecas() {}

    // --- Idioma + mídia (traduções via PresentationMedia) ----
    static int LANG = 0;
    /**
     * Shared mutable state read by t, traduz and every language-dependent formatter; LANG is an
     * index into IDIOMAS.
     */
    static PresentationMedia MEDIA = PresentationMedia.EMPTY;

    /**
     * Sets the media and the language index together. Any code not listed, for example "de_de",
     * falls back to 1 (en_us), not to the initial 0. lang must be non-null, because a switch on a
     * null String throws NullPointerException.
     */
    static void idioma(PresentationMedia media, String lang) {
        MEDIA = media;
        LANG = switch (lang) {
            case "pt_br" -> 0;
            case "en_us" -> 1;
            case "es_es" -> 2;
            case "fr_fr" -> 3;
            default -> 1;
        };
    }

    /**
     * The order must match the indexes assigned in idioma, since t and traduz use IDIOMAS[LANG] as
     * the language code sent to MEDIA.
     */
    static final String[] IDIOMAS = {"pt_br", "en_us", "es_es", "fr_fr"};

    static String t(String chave) {
        return MEDIA.text("@bp_" + chave, IDIOMAS[LANG]);
    }

    /**
     * Replaces {0}, {1}… in order with String.valueOf of each argument, so a null argument prints
     * "null". "{0} de {1}" with (3, 5) gives "3 de 5". The replacements run one after another, so
     * text inserted for {0} that contains "{1}" is replaced again in the next step.
     */
    static String t(String chave, Object... args) {
        String texto = t(chave);
        for (int i = 0; i < args.length; i++) texto = texto.replace("{" + i + "}", String.valueOf(args[i]));
        return texto;
    }

    /** Resolve chaves {@code @lang} no idioma da cena e chaves {@code lang} normais dos mods. */
    static String chave(String codigoOuChave) {
        // Null or empty input gives "" without any lookup.
        if (codigoOuChave == null || codigoOuChave.isEmpty()) return "";
        // A direct translation of the whole key, from the media or from I18n, wins over every rule
        // below.
        String custom = traduz(codigoOuChave);
        if (custom != null) return custom;
        // Keys under "bosses." are split at the last dot: "bosses.nome.Android13" gives prefixo
        // "bosses.nome." and sufixo "Android13". A second lookup is tried only when normaliza
        // changes the suffix.
        if (codigoOuChave.startsWith("bosses.")) {
            int ponto = codigoOuChave.lastIndexOf('.');
            String prefixo = codigoOuChave.substring(0, ponto + 1);
            String sufixo = codigoOuChave.substring(ponto + 1);
            String normalizado = BossPortalSceneDados.normaliza(sufixo);
            if (!normalizado.equals(sufixo)) {
                String traduzido = traduz(prefixo + normalizado);
                if (traduzido != null) return traduzido;
            }
            // For boss names the mod's own key "bossfight.<id>.nome" is tried next, with the id
            // android13 looked up as and13.
            if (prefixo.equals("bosses.nome.")) {
                String boss = normalizado.equals("android13") ? "and13" : normalizado;
                String nomeDoMod = traduz("bossfight." + boss + ".nome");
                if (nomeDoMod != null) return nomeDoMod;
                // Last resort for names: first letter upper-cased and underscores turned into
                // spaces, so "grande_rei" becomes "Grande rei". A key ending in a dot has an empty
                // suffix and gives "".
                return sufixo.isEmpty() ? "" : sufixo.substring(0, 1).toUpperCase(Locale.ROOT) + sufixo.substring(1).replace('_', ' ');
            }
        }
        // Any other untranslated key comes back unchanged, which is the signal chaveOuVazio tests
        // for.
        return codigoOuChave;
    }

    /** Como {@link #chave(String)}, mas devolve vazio quando a chave não tem tradução. */
    static String chaveOuVazio(String codigoOuChave) {
        // Only an exact echo of the input counts as untranslated. A boss-name fallback such as
        // "bosses.nome.cooler" becomes "Cooler", which differs from the input, so it is still
        // returned.
        String texto = chave(codigoOuChave);
        return texto.equals(codigoOuChave) ? "" : texto;
    }

    /**
     * Adds the "@" prefix when it is absent and asks MEDIA first; an answer equal to the request
     * counts as no translation. The I18n fallback is then queried with the original key, without
     * the "@". It returns m_118938_ only when m_118936_ passes. Any RuntimeException or
     * LinkageError from these calls gives null, like a key that is not found.
     */
    private static String traduz(String codigoOuChave) {
        String pedido = codigoOuChave.startsWith("@") ? codigoOuChave : "@" + codigoOuChave;
        String texto = MEDIA.text(pedido, IDIOMAS[LANG]);
        if (!texto.equals(pedido)) return texto;
        try {
            if (!I18n.m_118936_(codigoOuChave)) return null;
            return I18n.m_118938_(codigoOuChave);
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /** Caixa alta independente da localidade do sistema. */
    static String up(String s) { return s.toUpperCase(Locale.ROOT); }

    /**
     * Every language except en_us (index 1) uses a decimal comma, so "1.5" becomes "1,5". Every
     * dot is replaced, not just the first.
     */
    static String dec(String s) { return LANG == 1 ? s : s.replace('.', ','); }

    /**
     * Compact number: the value is divided by the largest power that fits (10^12 T, 10^9 B, 10^6
     * M, 10^3 k/mil), and the body is then rounded. 2,500,000 becomes 2.5 with " M", which shows
     * as "2,5 M" in pt_br. Values below 1000, including negatives, are shown unscaled.
     */
    static String num(double valor) {
        double v = valor;
        String suf = "";
        if (v >= 1e12) {
            v /= 1e12;
            suf = " T";
        } else if (v >= 1e9) {
            v /= 1e9;
            suf = " B";
        } else if (v >= 1e6) {
            v /= 1e6;
            suf = " M";
        } else if (v >= 1e3) {
            v /= 1e3;
            // The thousand suffix is " k" for en_us and fr_fr and " mil" for pt_br and es_es.
            suf = LANG == 1 || LANG == 3 ? " k" : " mil";
        }

        String corpo;
        // Scaled values of 10 or more are rounded to whole numbers: 12,345 becomes 12.345 and then
        // "12 mil". The scale is chosen before rounding, so 999,999 shows as "1000" with the
        // thousand suffix.
        if (v >= 10.0) corpo = Long.toString(Math.round(v));
        else corpo = BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
        return dec(corpo) + suf;
    }

    /**
     * French puts a space before the percent sign.
     */
    static String pct(int p) {
        return LANG == 3 ? p + " %" : p + "%";
    }

    /**
     * Formats with one decimal under Locale.ROOT so the separator is always a dot before dec
     * converts it: 3.14 gives "3,1 km" in pt_br.
     */
    static String km(double d) {
        return dec(String.format(Locale.ROOT, "%.1f", d)) + " km";
    }

    /** Sufixo ordinal no idioma atual: 5º / 5th / 5e. */
    static String ordinal(int n) {
        // English: n % 100 / 10 == 1 sends 11–19 to "th", so 112 gives "112th" and 22 gives
        // "22nd". French uses "er" only for 1 and "e" otherwise. pt_br and es_es use "º".
        return switch (LANG) {
            case 1 -> n + (n % 100 / 10 == 1 ? "th" : n % 10 == 1 ? "st" : n % 10 == 2 ? "nd" : n % 10 == 3 ? "rd" : "th");
            case 3 -> n + (n == 1 ? "er" : "e");
            default -> n + "º";
        };
    }

    /**
     * Parses the cost text and formats it with num: "1500" gives "1,5 mil" in pt_br and "1.5 k" in
     * en_us. Text that does not parse is returned as is. "NaN" parses, but num then throws
     * NumberFormatException, which the same catch turns back into the original text.
     */
    static String tp(String custo) {
        if (custo == null || custo.isEmpty()) return "";
        try {
            return num(Double.parseDouble(custo));
        } catch (NumberFormatException e) {
            return custo;
        }
    }

    /**
     * Negative input is clamped to "00:00". Minutes are not capped at 59, so 3725 s gives "62:05".
     */
    static String relogio(long segundos) {
        long s = Math.max(0L, segundos);
        return String.format(Locale.ROOT, "%02d:%02d", s / 60L, s % 60L);
    }

    static String dur(int segundos) {
        // 125 gives "2 min 5 s", and exactly 60 gives "1 min 0 s". There is no clamp, so -5 gives
        // "-5 s".
        return segundos >= 60 ? (segundos / 60) + " min " + (segundos % 60) + " s" : segundos + " s";
    }

    static String falta(long msFalta) {
        // Truncates to whole minutes after clamping negatives to zero. 5,400,000 ms is 90 min,
        // which gives "1 h 30"; 59,999 ms gives "0 min".
        long m = Math.max(0L, msFalta) / 60000L;
        return m >= 60L ? String.format(Locale.ROOT, "%d h %02d", m / 60L, m % 60L) : m + " min";
    }

    /** Retratos dos bosses das expansões, por id. */
    static final Map<String, String> RETRATOS = Map.of(
            "turles", "dragonminez:textures/item/champions/expansao_turles.png",
            "android13", "dragonminez:textures/item/champions/expansao_android_13.png",
            "broly", "dragonminez:textures/item/champions/icon_broly_dlc.png",
            "slug", "dragonminez:textures/item/champions/expansao_slug.png",
            "cooler", "dragonminez:textures/item/champions/icon_cooler_dlc.png"
    );

    /** Ids com arte própria em PNG; os demais são desenhados como vulto. */
    static final Set<String> ARTES = Set.of(
            "turles", "android13", "broly", "slug", "cooler",
            "executor", "leviata", "recorte", "coro", "relojoeiro", "vigilia", "voragem");

    // --- Texturas e paleta (ARGB) -------
    static final double ASPECTO_FENDA = 1.1445623342175066d; // LARGURA/ALTURA da arte fenda.png
    /**
     * Texture path prefixes. IC, L and B are built from them, and B is where arte and sombra look
     * up boss PNGs by id.
     */
    static final String I = "dragonminez:textures/item/";
    static final String IC = I + "champions/";
    static final String L = "championscore:textures/legacy/necrotempus/textures/";
    static final String B = "championscore:textures/gui/bosses/";
    static final String FRAGMENTO = "dragonminez:textures/gui/almas/icones/fragmento.png";
    static final String ARTEFATO = IC + "artefato.png";
    static final String TP = L + "icontp.png";
    static final String TERRA_ICO = "championscore:textures/gui/portals/rtp_icon_earth.png";
    static final String FRUTO = "dragonminez:textures/item/might_tree_fruit.png";

    /**
     * ARGB palette with alpha in the top byte; the panel, plate and line colors are partly
     * translucent and the rest are opaque.
     */
    static final int TEXT = 0xFFE4EDF3;
    static final int MUTED = 0xFF8C9DAC;
    static final int DIM = 0xFF5E6E7C;
    static final int GOLD = 0xFFEBC568;
    static final int GOLD_HI = 0xFFFFE7A6;
    static final int CYAN = 0xFF94CFE2;
    static final int GREEN = 0xFF8EDB8C;
    static final int SALMON = 0xFFEB9B7D;
    static final int BRASA = 0xFFFF7A4D;
    static final int BRASA_HI = 0xFFFFD2B8;
    static final int CHEFE = 0xFFE0524A;
    static final int RASTRO = 0xFFF4E3C8;
    static final int VAZIO = 0xFFA78BFF;
    static final int VAZIO_HI = 0xFFE2DAFF;
    static final int VAZIO_FUNDO = 0xFF0B0716;
    static final int PAINEL = 0xF3101B27;
    static final int PLACA_ITEM = 0xC00B141D;
    static final int LINHA = 0xD31B2938;
    static final int LINHA_OFF = 0xB0131F2A;
    static final int TECLA = 0xFF2B4253;

    /** Rampas de tons (escuro → claro) de bronze, prata e ouro. */
    static final int[][] RAMPA_MED = {
            {0xFF4A2613, 0xFF7E4522, 0xFFB76F35, 0xFFE3A266, 0xFFFFD6AE},
            {0xFF414D5B, 0xFF72879A, 0xFFAFBFCC, 0xFFDDE7EF, 0xFFFFFFFF},
            {0xFF6E4410, 0xFFAB7420, 0xFFEBC568, 0xFFFFE7A6, 0xFFFFF8E0}};
    /** Duas cores da fita de cada medalha. */
    static final int[][] FITA_MED = {{0xFF2F6B58, 0xFF4F9C80}, {0xFF2C5F96, 0xFF4F9BE0}, {0xFF9E2F2A, 0xFFE0524A}};
    /**
     * One color per medal type, indexed like RAMPA_MED (0 bronze, 1 silver, 2 gold); each equals
     * the fourth tone of that ramp.
     */
    static final int[] COR_MED = {0xFFE3A266, 0xFFDDE7EF, 0xFFFFE7A6};

    /**
     * 2 is gold and 1 is silver; any other value, including out-of-range ones, gives bronze.
     */
    static String medNome(int type) {
        return t(type == 2 ? "m.ouro" : type == 1 ? "m.prata" : "m.bronze");
    }

    // --- Desenhistas ------------------------------------------------------------------

    static double lw(Canvas canvas, String texto, double escala) {
        // Measures text the way tx draws it: each " · " counts as sepW instead of its glyph width.
        // "A · B" measures width(A) + sepW + width(B). The -1 limit keeps empty trailing pieces,
        // so a trailing separator still counts.
        if (!texto.contains(" · ")) return canvas.textWidth(texto, escala);
        double largura = 0;
        String[] pedacos = texto.split(" · ", -1);
        for (int i = 0; i < pedacos.length; i++) {
            largura += canvas.textWidth(pedacos[i], escala);
            if (i < pedacos.length - 1) largura += sepW(escala);
        }
        return largura;
    }

    /** Largura do separador {@code " · "} entre pedaços de texto. */
    static double sepW(double escala) {
        // The separator gap is the rounded scale plus 2; scale 9 gives 11 px.
        return Math.round(escala * 1.0) + 2L;
    }

    /**
     * Desenha o texto trocando cada {@code " · "} por um ponto quadrado;
     * devolve a largura desenhada.
     */
    static double tx(Canvas canvas, String texto, double x, double y, double escala, int cor, double larguraMax) {
        // Without separators the text is drawn once with the ceiling of the budget. The full text
        // width is returned whatever the budget.
        if (!texto.contains(" · ")) {
            canvas.text(texto, x, y, escala, cor, false, (int) Math.ceil(larguraMax));
            return canvas.textWidth(texto, escala);
        }
        // Each piece is drawn at the cursor with the budget that remains, so later pieces get less
        // room. The separator square is then drawn centered in its gap, and the cursor skips the
        // gap.
        String[] pedacos = texto.split(" · ", -1);
        double cursor = x;
        double restante = larguraMax;
        for (int i = 0; i < pedacos.length; i++) {
            canvas.text(pedacos[i], cursor, y, escala, cor, false, (int) Math.ceil(restante));
            double w = canvas.textWidth(pedacos[i], escala);
            cursor += w;
            restante -= w;
            if (i < pedacos.length - 1) {
                double sw = sepW(escala);
                // The square's side is scale/5 rounded, at least 2: scale 9 gives 2 and scale 16
                // gives 3. It sits 42% of the scale below y, at 0.75 of the text color's alpha.
                double p = Math.max(2, Math.round(escala / 5));
                rect(canvas,
                        Math.round(cursor + sw / 2.0 - p / 2.0),
                        Math.round(y + escala * 0.42), p, p,
                        ConvergenciaFx.alpha(cor, 0.75));
                cursor += sw;
                restante -= sw;
            }
        }
        // The returned width equals lw for the same text and scale, so callers can chain drawings.
        return cursor - x;
    }

    static void txC(Canvas canvas, String texto, double cx, double y, double escala, int cor, double larguraMax) {
        // Centers on cx using the lw measure. The budget runs from x to cx + larguraMax/2: with cx
        // 100, width 40 and larguraMax 60, x is 80 and the budget is 30 + 20 = 50, so drawing
        // stops at 130.
        double x = Math.round(cx - lw(canvas, texto, escala) / 2.0);
        tx(canvas, texto, x, y, escala, cor, larguraMax / 2.0 + lw(canvas, texto, escala) / 2.0);
    }

    static void txD(Canvas canvas, String texto, double direita, double y, double escala, int cor, double larguraMax) {
        // Right-aligns so the measured text ends at direita; the budget is passed through
        // unchanged.
        double x = Math.round(direita - lw(canvas, texto, escala));
        tx(canvas, texto, x, y, escala, cor, larguraMax);
    }

    /**
     * Wraps with canvas.lines at larguraMax and advances y by linha per line. It returns the y
     * below the last line so paragraphs can be stacked, or y unchanged when there are no lines.
     * When centralizado is set, x is the center.
     */
    static double par(Canvas canvas, String texto, double x, double y, double escala, int cor, int larguraMax, double linha, boolean centralizado) {
        for (String l : canvas.lines(texto, escala, larguraMax)) {
            if (centralizado) txC(canvas, l, x, y, escala, cor, larguraMax);
            else tx(canvas, l, x, y, escala, cor, larguraMax);
            y += linha;
        }
        return y;
    }

    /**
     * Título de boss: usa o título nativo do {@code GachaGuiCanvas} quando ele está por trás
     * das camadas (somando a opacidade delas); senão desenha o título em camadas.
     */
    static void title(Canvas canvas, String s, double cx, double y, double esc, int corHi, int corLo, double alpha) {
        // Near-invisible titles (alpha ≤ 0.01) are skipped. The loop peels PresentationCanvas and
        // OpacityCanvas wrappers in any order and depth, and multiplies in each OpacityCanvas
        // opacity: alpha 0.8 under opacity 0.5 reaches gui.titulo as 0.4. corLo is passed as both
        // of the last two colors.
        if (alpha <= .01) return;
        double totalAlpha = alpha;
        Canvas cursor = canvas;
        while (true) {
            if (cursor instanceof PresentationCanvas noPalco) {
                cursor = noPalco.delegate();
            } else if (cursor instanceof OpacityCanvas noVelo) {
                totalAlpha *= noVelo.opacity();
                cursor = noVelo.delegate();
            } else {
                break;
            }
        }
        if (cursor instanceof GachaGuiCanvas gui) {
            gui.titulo(s, cx, y, esc, corHi, corLo, corLo, totalAlpha);
            return;
        }
        // Any other inner canvas gets the layered title on the original wrapped canvas, with the
        // alpha as given rather than the multiplied one.
        titleCamadas(canvas, s, cx, y, esc, corHi, corLo, alpha);
    }

    static void titleCamadas(Canvas canvas, String s, double cx, double y, double esc, int corHi, int corLo, double alpha) {
        // o is the shadow and outline offset, at least 1 px and esc/9 otherwise: esc 18 gives 2.
        // The outline is corLo pulled 86% toward near-black. The shadow sits 2·o below and the
        // eight copies form the outline. Every pass gets a w + 8 text width so the offsets fit.
        if (alpha <= .01) return;
        double w = canvas.textWidth(s, esc);
        double x = Math.round(cx - w / 2.0);
        double o = Math.max(1, esc / 9.0);
        int outline = ConvergenciaFx.alpha(ConvergenciaFx.mix(corLo, 0xFF03060B, 0.86), alpha);
        double[][] off = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {-1, 1}, {1, -1}, {-1, -1}};

        // sombra deslocada para baixo e contorno em 8 direções
        canvas.text(s, x, y + o * 2, esc, ConvergenciaFx.alpha(0xFF000000, 0.55 * alpha), false, (int) w + 8);
        for (double[] d : off) {
            canvas.text(s, x + d[0] * o, y + d[1] * o, esc, outline, false, (int) w + 8);
        }
        // gradiente vertical feito com fatias horizontais recortadas
        int n = 4;
        // alt is the scaled glyph height, split into 4 horizontal clip slices, each drawn in a
        // color further from corHi toward corLo: the mix factor is 0.1 for the top slice and about
        // 0.77 for the third. The first slice extends half a scale upward and the last 4 px
        // downward so glyph parts outside alt are not cut away.
        double alt = esc * 8.0 / 9.0 + 1;
        for (int i = 0; i < n; i++) {
            double fy = y + alt * i / n;
            double fh = alt / n + (i == n - 1 ? 4 : 0);
            if (i == 0) {
                fy -= esc * 0.5;
                fh += esc * 0.5;
            }
            // Each slice clip is 4 px wider on both sides than the text; every pushClip is paired
            // with a popClip in the same iteration.
            canvas.pushClip(x - 4, fy, w + 8, fh);
            canvas.text(s, x, y, esc, ConvergenciaFx.alpha(ConvergenciaFx.mix(corHi, corLo, (i + 0.3) / (n - 1)), alpha), false, (int) w + 8);
            canvas.popClip();
        }
    }

    static void quad(Canvas canvas, double ax, double ay, int ca, double bx, double by, int cb, double cx, double cy, int cc, double dx, double dy, int cd) {
        // Splits along the a–c diagonal into triangles abc and acd, so the corners must be given
        // in order around the outline; each corner keeps its own color.
        canvas.triangle(ax, ay, ca, bx, by, cb, cx, cy, cc);
        canvas.triangle(ax, ay, ca, cx, cy, cc, dx, dy, cd);
    }

    /** Gradiente vertical (topo → base). */
    static void gradV(Canvas canvas, double x, double y, double w, double h, int cima, int baixo) {
        // The two top corners take cima and the two bottom corners take baixo; gradH does the same
        // with the left and right corners.
        quad(canvas, x, y, cima, x + w, y, cima, x + w, y + h, baixo, x, y + h, baixo);
    }

    /** Gradiente horizontal (esquerda → direita). */
    static void gradH(Canvas canvas, double x, double y, double w, double h, int esq, int dir) {
        quad(canvas, x, y, esq, x + w, y, dir, x + w, y + h, dir, x, y + h, esq);
    }

    /** Placa do estilo do portal ({@code ChampionsPortalStyle.plate}) com degraus de {@code step} px. */
    static void placaP(Canvas canvas, double x, double y, double w, double h, int step, int cor) {
        // Coordinates and sizes are truncated to int before plating, for example 10.7 becomes 10.
        ChampionsPortalStyle.plate(canvas, (int) x, (int) y, (int) w, (int) h, step, cor);
    }

    /** Triângulo apontando para a esquerda. */
    static void triEsq(Canvas canvas, double x, double y, int cor) {
        // Passes false as the direction flag to ConvergenciaFx.tri; triDir passes true.
        ConvergenciaFx.tri(canvas, x, y, false, cor);
    }

    static void triDir(Canvas canvas, double x, double y, int cor) {
        ConvergenciaFx.tri(canvas, x, y, true, cor);
    }

    /** Desenha um xis de 5x5 blocos; devolve a largura ocupada. */
    static double xis(Canvas c, double x, double y, double s, int cor) {
        // The block size p is s/9 rounded, at least 1, so s = 9 gives 1 px blocks. The X is drawn
        // 2p below y, and the middle row paints the same block twice. The returned width 6p is the
        // 5 blocks plus a one-block gap.
        double p = Math.max(1, Math.round(s / 9));
        for (int i = 0; i < 5; i++) {
            rect(c, x + i * p, y + i * p + 2 * p, p, p, cor); // (x = i, y = i + 2)
            if (i != 2) rect(c, x + (4 - i) * p, y + i * p + 2 * p, p, p, cor); // (x = 4 - i)
        }
        return 5 * p + p;
    }

    /** Xis seguido da quantidade; devolve a largura total. */
    static double qtd(Canvas c, int q, double x, double y, double s, int cor, double teto) {
        // The number starts right after the X, with the X's width taken out of the teto budget.
        double iw = xis(c, x, y, s, cor);
        return iw + tx(c, Integer.toString(q), x + iw, y, s, cor, teto - iw);
    }

    static double qtdW(Canvas c, int q, double s) {
        // Measures what qtd draws without drawing; the block formula must stay the same as in xis
        // for the widths to agree.
        return 6 * Math.max(1, Math.round(s / 9)) + c.textWidth(Integer.toString(q), s);
    }

    /** Losango; {@code cristal} desenha o do sistema (NucleoFx). */
    static void losango(Canvas canvas, double cx, double cy, int r, int cor, boolean cristal) {
        // The non-crystal branch draws only the outline, one pixel at each edge per row, and a
        // single pixel at the top and bottom tips. r = 2 gives 8 pixels.
        if (cristal) {
            NucleoFx.crystal(canvas, cx, cy, r, cor);
            return;
        }
        for (int dy = -r; dy <= r; dy++) {
            int hw = r - Math.abs(dy);
            rect(canvas, cx - hw, cy + dy, 1, 1, cor);
            if (hw > 0) rect(canvas, cx + hw, cy + dy, 1, 1, cor);
        }
    }

    /** Âncora: cristal duplo (contorno + miolo) quando ativa; senão um cristal escuro puxado para a cor. */
    static void ancora(Canvas canvas, double cx, double cy, int r, boolean refugio, int cor, int miolo, double alpha) {
        // When refugio is set, an inner crystal of radius r − 2 (at least 1) is drawn 1 px higher.
        // Otherwise a single crystal is drawn in a dark slate pulled 18% toward cor.
        if (refugio) {
            NucleoFx.crystal(canvas, cx, cy, r, ConvergenciaFx.alpha(cor, alpha));
            NucleoFx.crystal(canvas, cx, cy - 1, Math.max(1, r - 2), ConvergenciaFx.alpha(miolo, alpha));
        } else {
            NucleoFx.crystal(canvas, cx, cy, r, ConvergenciaFx.alpha(ConvergenciaFx.mix(0xFF1A2230, cor, 0.18), alpha));
        }
    }

    /** Cristal do medidor de vida; {@code dim} troca os tons de ouro pelos do vazio. */
    static void vida(Canvas canvas, double cx, double cy, int s, boolean on, boolean dim, double alpha) {
        // The highlight needs s ≥ 3 so its radius s − 2 is at least 1. The off state always uses
        // the same dark slate, whatever dim is.
        if (on) {
            NucleoFx.crystal(canvas, cx, cy, s, ConvergenciaFx.alpha(dim ? VAZIO : GOLD, alpha));
            if (s >= 3) NucleoFx.crystal(canvas, cx, cy - 1, s - 2, ConvergenciaFx.alpha(dim ? VAZIO_HI : GOLD_HI, alpha));
        } else {
            NucleoFx.crystal(canvas, cx, cy, s, ConvergenciaFx.alpha(0xFF243140, alpha));
        }
    }

    /** Marcador de mapa: disco com ponta para baixo e miolo. */
    static void pino(Canvas c, double cx, double cy, double h, int frondeClara, int frondeEscura, double a) {
        // The disc radius is 36% of h and the disc hangs r below cy; the point's triangle runs
        // from 1.4r down to the tip at cy + h. h = 20 gives r = 7.2, a disc center at cy + 7.2 and
        // the tip at cy + 20.
        double r = h * .36;
        disco(c, cx, cy + r, r, ConvergenciaFx.alpha(frondeClara, a));
        c.triangle(cx - r * .86, cy + r * 1.4, ConvergenciaFx.alpha(frondeClara, a), cx + r * .86, cy + r * 1.4, ConvergenciaFx.alpha(frondeClara, a), cx, cy + h, ConvergenciaFx.alpha(frondeClara, a));
        disco(c, cx, cy + r, r * .42, ConvergenciaFx.alpha(frondeEscura, a));
    }

    /** Disco preenchido (fan de triângulos a partir do centro). */
    static void disco(Canvas c, double cx, double cy, double r, int cor) {
        // The segment count grows with the radius but is at least 12: r = 2 gives 12 and r = 10
        // gives 30.
        int n = Math.max(12, (int) (r * 3));
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2 * i / n;
            double a1 = Math.PI * 2 * (i + 1) / n;
            c.triangle(cx, cy, cor, cx + Math.cos(a0) * r, cy + Math.sin(a0) * r, cor, cx + Math.cos(a1) * r, cy + Math.sin(a1) * r, cor);
        }
    }

    /** Glifo "gente": uma pessoa e outra mais fraca ao fundo. */
    static void gente(Canvas canvas, double x, double y, int cor) {
        // Fixed 12×8 px glyph that is not scaled; the second figure uses the color passed through
        // ConvergenciaFx.alpha at 0.55.
        rect(canvas, x + 3, y, 3, 3, cor);
        rect(canvas, x + 1, y + 4, 7, 4, cor);
        rect(canvas, x + 2, y + 3, 5, 1, cor);
        int escura = ConvergenciaFx.alpha(cor, 0.55);
        rect(canvas, x + 9, y + 1, 2, 2, escura);
        rect(canvas, x + 9, y + 4, 3, 4, escura);
    }

    /** Ponto com brilho pulsando devagar. */
    static void pontoVivo(Canvas canvas, double cx, double cy, int cor, double tempo, double alpha) {
        // b swings between 0 and 1 with a period of about 1.57 time units. The glow radius moves
        // between 7 and 9 and its strength between 0.35 and 0.6 times alpha. The 4×4 core is the
        // color pulled 25% toward white.
        double b = 0.5 + 0.5 * Math.sin(tempo * 4);
        NucleoFx.glow(canvas, cx, cy, 7.0 + 2.0 * b, cor, (0.35 + 0.25 * b) * alpha);
        rect(canvas, cx - 2, cy - 2, 4, 4, ConvergenciaFx.alpha(ConvergenciaFx.mix(cor, 0xFFFFFFFF, 0.25), alpha));
    }

    /** Planeta com contorno escuro e sombreado vertical (claro em cima, escuro embaixo). */
    static void planeta(Canvas canvas, double cx, double cy, double r, int cor, double a) {
        // The rim is a disc 0.9 px larger at 75% alpha. Each of the 28 slices has the base color
        // at the center, and its edge color goes from luz where sin = −1 (the top, with y growing
        // downward) to sombra at the bottom.
        disco(canvas, cx, cy, r + 0.9, ConvergenciaFx.alpha(0xFF060B10, .75 * a));
        int luz = ConvergenciaFx.alpha(ConvergenciaFx.mix(cor, 0xFFFFFFFF, .28), a);
        int sombra = ConvergenciaFx.alpha(ConvergenciaFx.mix(cor, 0xFF000000, .42), a);
        int n = 28;
        for (int i = 0; i < n; i++) {
            double a0 = 2 * Math.PI * i / n;
            double a1 = 2 * Math.PI * (i + 1) / n;
            double x0 = Math.cos(a0) * r, y0 = Math.sin(a0) * r, x1 = Math.cos(a1) * r, y1 = Math.sin(a1) * r;
            canvas.triangle(cx, cy, ConvergenciaFx.alpha(cor, a), cx + x0, cy + y0, ConvergenciaFx.mix(luz, sombra, (Math.sin(a0) + 1) / 2), cx + x1, cy + y1, ConvergenciaFx.mix(luz, sombra, (Math.sin(a1) + 1) / 2));
        }
    }

    /**
     * Only "terra" and "namek" have their own colors; every other id gives VAZIO.
     */
    static int corPlaneta(String id) {
        return switch (id) {
            case "terra" -> 0xFF5FA8E8;
            case "namek" -> 0xFF7FD98A;
            default -> VAZIO;
        };
    }

    /**
     * Fenda em zigue-zague ({@link #ZIG}) com espessura senoidal (pontas finas): brilho ao redor,
     * corpo com bordas suaves, contorno e lascas quando larga, linha central quando estreita,
     * e raios saindo das bordas.
     */
    static final double[] ZIG = {0.0, 0.55, -0.35, 0.8, -0.6, 0.3, -0.85, 0.45, -0.25, 0.65, -0.5, 0.15, 0.0};

    /**
     * n is 12 segments over the 13 ZIG points; ZIG starts and ends at 0 so both tips sit on cx.
     */
    static void fenda(Canvas canvas, double cx, double cy, double length, double halfWide, int cor, int nucleo, double stage, double alpha) {
        int n = ZIG.length - 1;
        double[] px = new double[n + 1];
        double[] py = new double[n + 1];
        double[] hw = new double[n + 1];

        for (int i = 0; i <= n; i++) {
            // Points run top to bottom over length. x is offset by ZIG times 0.55·halfWide, plus a
            // wobble of up to ±0.4 px driven by stage. The half-width follows sin(πt)^0.8, which
            // is zero at both tips and full at the middle, times a fixed 0.8–1.0 jitter per point.
            double t = (double) i / n;
            py[i] = cy - length / 2 + length * t;
            px[i] = cx + ZIG[i] * halfWide * 0.55 + Math.sin(stage * 1.1 + i) * 0.4;
            // espessura pelo perfil senoidal (afinando nas pontas)
            hw[i] = halfWide * Math.pow(Math.sin(Math.PI * t), 0.8) * (0.8 + 0.2 * Math.sin(i * 2.3));
        }
        // Wide glows go down first so the body is painted over them.
        NucleoFx.glow(canvas, cx, cy, length * .62, cor, .34 * alpha);
        NucleoFx.glow(canvas, cx, cy, length * .3, nucleo, .16 * alpha);

        // Above 8 px half-width the rift gets a lighter center, a wider soft edge, edge outlines
        // and chips; narrower ones get a black center and a centerline instead.
        boolean grande = halfWide > 8.0;
        for (int i = 0; i < n; i++) {
            int corpo = ConvergenciaFx.alpha(ConvergenciaFx.mix(cor, nucleo, 0.2), .55 * alpha);
            int borda = ConvergenciaFx.alpha(0xFF05030C, alpha);
            int alto = ConvergenciaFx.alpha(grande ? ConvergenciaFx.mix(0xFF0E0A22, cor, 0.28) : 0xFF05030C, alpha);
            // The soft edge fades to transparent over uf: half-width 20 gives max(3.5, 4) = 4 px,
            // and narrow rifts use 2.4 px.
            double uf = grande ? Math.max(3.5, halfWide * 0.20) : 2.4; // largura da borda suave (até alfa 0)
            // Per segment, the first two quads fade outward from the body color at each edge, and
            // the next two shade inward from the dark border to the center color.
            quad(canvas,
                    px[i] - hw[i] - uf, py[i], ConvergenciaFx.alpha(cor, 0), px[i + 1] - hw[i + 1] - uf, py[i + 1], ConvergenciaFx.alpha(cor, 0),
                    px[i + 1] - hw[i + 1], py[i + 1], corpo, px[i] - hw[i], py[i], corpo);
            quad(canvas,
                    px[i] + hw[i], py[i], corpo, px[i + 1] + hw[i + 1], py[i + 1], corpo,
                    px[i + 1] + hw[i + 1] + uf, py[i + 1], ConvergenciaFx.alpha(cor, 0), px[i] + hw[i] + uf, py[i], ConvergenciaFx.alpha(cor, 0));
            quad(canvas, px[i] - hw[i], py[i], borda, px[i + 1] - hw[i + 1], py[i + 1], borda, px[i + 1], py[i + 1], alto, px[i], py[i], alto);
            quad(canvas, px[i], py[i], alto, px[i + 1], py[i + 1], alto, px[i + 1] + hw[i + 1], py[i + 1], borda, px[i] + hw[i], py[i], borda);
            if (grande) {
                // contorno das duas bordas
                GachaScene.line(canvas, px[i] - hw[i], py[i], px[i + 1] - hw[i + 1], py[i + 1], 1.6, ConvergenciaFx.alpha(nucleo, 0.95 * alpha));
                GachaScene.line(canvas, px[i] + hw[i], py[i], px[i + 1] + hw[i + 1], py[i + 1], 1.6, ConvergenciaFx.alpha(nucleo, 0.95 * alpha));
            }
        }
        if (!grande) {
            // estreita: só a linha central
            for (int i = 0; i < n; i++)
                GachaScene.line(canvas, px[i], py[i], px[i + 1], py[i + 1], Math.max(1.2, halfWide * 0.16), ConvergenciaFx.alpha(nucleo, 0.85 * alpha));
        } else {
            // lascas saindo das bordas (posições pseudoaleatórias fixas)
            for (int a = 0; a < 12; a++) {
                // The sin-hash gives fixed values in [0, 1) per chip, so the chips stay still
                // between frames. idx = 1 + (int)(u·10) keeps chips on points 1 to 10, never on
                // the tips, and even and odd chips alternate sides.
                double u = Math.abs(Math.sin(a * 12.9898) * 43758.5453) % 1.0;
                double w = Math.abs(Math.sin(a * 78.233) * 12543.113) % 1.0;
                int idx = 1 + (int) (u * (n - 2));
                double dir = (a % 2 == 0) ? 1 : -1;
                double bx = px[idx] + dir * (hw[idx] + 2 + w * halfWide * 0.5);
                double by = py[idx] + (w - 0.5) * length / n;
                double s = halfWide * (0.25 + 0.4 * w);
                canvas.triangle(bx, by, ConvergenciaFx.alpha(nucleo, 0.85 * alpha), bx + dir * s, by - s * 0.4, ConvergenciaFx.alpha(cor, 0), bx + dir * s * 0.3, by + s * 0.5, ConvergenciaFx.alpha(cor, 0.4 * alpha));
            }
        }
        // raios quebrados saindo das bordas
        for (int i = 2; i < n - 1; i += 3) {
            double dir = (i % 2 == 0) ? 1 : -1;
            double ox = px[i] + dir * hw[i], oy = py[i];
            double s0 = Math.min(halfWide, 7.0);
            double mx = ox + dir * s0 * 1.6, my = oy + s0 * 0.7, nx = mx + dir * s0 * 1.1, ny = my - s0;
            GachaScene.line(canvas, ox, oy, mx, my, 1.0, ConvergenciaFx.alpha(nucleo, 0.7 * alpha));
            GachaScene.line(canvas, mx, my, nx, ny, 1.0, ConvergenciaFx.alpha(cor, 0.55 * alpha));
        }
    }

    /**
     * Cometa indo na direção {@code ang}: cauda triangular para trás, brilho, núcleo
     * e detritos ao longo da cauda.
     */
    static void cometa(Canvas canvas, double cx, double cy, double ang, double cauda, double luz, int cor, int nucleo, double alpha) {
        // u is the direction of travel and v is perpendicular to it; both tail triangles reach
        // backward along −u, the core one to 55% of the tail length.
        double ux = Math.cos(ang), uy = Math.sin(ang), vx = -uy, vy = ux;
        canvas.triangle(cx + vx * luz, cy + vy * luz, ConvergenciaFx.alpha(cor, 0.75 * alpha),
                cx - vx * luz, cy - vy * luz, ConvergenciaFx.alpha(cor, 0.75 * alpha),
                cx - ux * cauda, cy - uy * cauda, ConvergenciaFx.alpha(cor, 0));
        canvas.triangle(cx + vx * luz * 0.45, cy + vy * luz * 0.45, ConvergenciaFx.alpha(nucleo, 0.95 * alpha),
                cx - vx * luz * 0.45, cy - vy * luz * 0.45, ConvergenciaFx.alpha(nucleo, 0.95 * alpha),
                cx - ux * cauda * 0.55, cy - uy * cauda * 0.55, ConvergenciaFx.alpha(nucleo, 0));
        NucleoFx.glow(canvas, cx, cy, luz * 7, cor, 0.55 * alpha);
        NucleoFx.glow(canvas, cx, cy, luz * 3, nucleo, 0.7 * alpha);
        disco(canvas, cx, cy, luz * .9, ConvergenciaFx.alpha(nucleo, alpha));
        // detritos na cauda (determinísticos: não dançam)
        for (int i = 0; i < 9; i++) {
            // Debris positions are fixed per index: distance 12–82% of the tail and sideways
            // offset within ±1.6·luz. Index 0 gives u = w = 0, so d = 0.12·cauda, offset −1.6·luz,
            // size 1 and alpha 0.8. Every third piece uses the core color, and pieces farther back
            // are fainter.
            double u = Math.abs(Math.sin(i * 12.9898) * 43758.5453) % 1.0;
            double w = Math.abs(Math.sin(i * 78.233) * 12543.113) % 1.0;
            double d = cauda * (0.12 + 0.7 * u);
            double off = (w - 0.5) * luz * 3.2;
            double px = cx - ux * d + vx * off, py = cy - uy * d + vy * off;
            double s = u > 0.6 ? 2 : 1;
            rect(canvas, Math.round(px), Math.round(py), s, s, ConvergenciaFx.alpha((i % 3 == 0) ? nucleo : cor, (0.8 - 0.6 * u) * alpha));
        }
    }

    /** Feixe de luz subindo da base e sumindo no topo, com um filete central claro. */
    static void feixe(Canvas canvas, double cx, double yBase, double alt, double wBase, int cor, double alpha) {
        // The outer beam narrows from wBase at the base to 0.4·wBase at height alt, fading out at
        // the top. The inner filament goes from 0.3·wBase to 0.1·wBase at 80% of the height, with
        // its base color halfway to white.
        quad(canvas,
                cx - wBase / 2, yBase, ConvergenciaFx.alpha(cor, .55 * alpha),
                cx + wBase / 2, yBase, ConvergenciaFx.alpha(cor, .55 * alpha),
                cx + wBase * .2, yBase - alt, ConvergenciaFx.alpha(cor, 0),
                cx - wBase * .2, yBase - alt, ConvergenciaFx.alpha(cor, 0));
        quad(canvas,
                cx - wBase * .15, yBase, ConvergenciaFx.alpha(ConvergenciaFx.mix(cor, 0xFFFFFFFF, .5), .8 * alpha),
                cx + wBase * .15, yBase, ConvergenciaFx.alpha(ConvergenciaFx.mix(cor, 0xFFFFFFFF, .5), .8 * alpha),
                cx + wBase * .05, yBase - alt * .8, ConvergenciaFx.alpha(cor, 0),
                cx - wBase * .05, yBase - alt * .8, ConvergenciaFx.alpha(cor, 0));
    }

    /** Lasca pentagonal girada por {@code ang}: faces claras de um lado, escuras do outro. */
    static void lasca(Canvas c, double cx, double cy, double r, double ang, int alba, int escura, double a) {
        // The five fixed outline points are rotated by ang and scaled by r, then fanned from the
        // center. Faces 0–1 use alba, face 2 the half mix, and faces 3–4 escura; the center vertex
        // is a 40% mix.
        double cs = Math.cos(ang), sn = Math.sin(ang);
        double[][] p = {{-0.90, 0.10}, {-0.20, -0.80}, {0.80, -0.25}, {0.55, 0.60}, {-0.35, 0.75}};
        for (int i = 0; i < p.length; i++) {
            double[] a1 = p[i], a2 = p[(i + 1) % p.length];
            double x1 = cx + (a1[0] * cs - a1[1] * sn) * r, y1 = cy + (a1[0] * sn + a1[1] * cs) * r;
            double x2 = cx + (a2[0] * cs - a2[1] * sn) * r, y2 = cy + (a2[0] * sn + a2[1] * cs) * r;
            int cor = i < 2 ? alba : (i == 2 ? ConvergenciaFx.mix(alba, escura, .5) : escura);
            c.triangle(cx, cy, ConvergenciaFx.alpha(ConvergenciaFx.mix(alba, escura, .4), a), x1, y1, ConvergenciaFx.alpha(cor, a), x2, y2, ConvergenciaFx.alpha(cor, a));
        }
    }

    /** Fenda a partir do PNG, centrada em {@code cy}; {@code size} = ALTURA. */
    static void iconeFenda(Canvas canvas, double cx, double cy, double size, double a) {
        // arte places the feet at base, so cy + size/2 centers the art; its width becomes
        // size·ASPECTO_FENDA.
        arte(canvas, "fenda", cx, cy + size / 2, size, ConvergenciaFx.alpha(0xFFFFFFFF, a));
    }

    /**
     * Anel em fatias começando no topo; a parte até {@code quebra} (0..1) usa {@code corOlhos},
     * o resto {@code corMorte}.
     */
    static void anel(Canvas c, double cx, double cy, double base, double esp, double quebra, int corOlhos, int corMorte) {
        // There are at least 32 slices, or 5 per unit of radius. The start is at the top and
        // angles grow clockwise on screen. b uses i + 1.02 so neighbouring slices overlap
        // slightly. A slice takes corOlhos when its midpoint is at most quebra: with 32 slices and
        // quebra 0.25, slices 0–7 use it.
        int n = Math.max(32, (int) (base * 5));
        for (int i = 0; i < n; i++) {
            double a = -Math.PI / 2 + Math.PI * 2 * ((double) i / n);
            double b = -Math.PI / 2 + Math.PI * 2 * ((i + 1.02) / n);
            int cor = ((double) i / n + .5 / n) <= quebra ? corOlhos : corMorte;
            quad(c,
                    cx + Math.cos(a) * (base - esp), cy + Math.sin(a) * (base - esp), cor,
                    cx + Math.cos(b) * (base - esp), cy + Math.sin(b) * (base - esp), cor,
                    cx + Math.cos(b) * base, cy + Math.sin(b) * base, cor,
                    cx + Math.cos(a) * base, cy + Math.sin(a) * base, cor);
        }
    }

    // --- Medalhas -----------
    /** Grade 16x16 da medalha: 0..4 tons da rampa, 10..11 fita, -1 vazio. */
    private static final int[][] GRADE_MED = gradeMedalha();

    /**
     * Built once, when the class is initialised, and shared by every medalha call.
     */
    private static int[][] gradeMedalha() {
        int[][] g = new int[16][16];
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                // The center is (7.5, 6.0), so the body sits high and the ribbon tails hang below.
                // The distance is the larger of the Chebyshev and the L1·0.7071 measures, which
                // gives an octagon; 6.4 or less is inside the medal.
                double dx = x - 7.5, dy = y - 6.0;
                double chebyshev = Math.max(Math.max(Math.abs(dx), Math.abs(dy)), (Math.abs(dx) + Math.abs(dy)) * .7071);
                int cod = -1;
                // Two 4-column tails from row 10 down, each with one pixel left out in row 15. The
                // outer two columns of each tail get code 11 and the inner two code 10. The body,
                // assigned afterwards, covers any tail pixels inside it.
                boolean ramoA = y >= 10 && x >= 3 && x <= 6 && !(y == 15 && x == 5);
                boolean ramoB = y >= 10 && x >= 9 && x <= 12 && !(y == 15 && x == 10);
                if (ramoA) cod = 10 + (x == 3 || x == 4 ? 1 : 0);
                if (ramoB) cod = 10 + (x == 9 || x == 10 ? 1 : 0);
                if (chebyshev <= 6.4) {
                    // t is larger toward the upper left. The rim beyond 5.0 starts at tone 3, the
                    // inside at tone 2. A central cross and diamond are brightened, up to tone 4
                    // within L1 1.0: pixel (7, 6) has L1 0.5 and gets tone 4. A ring between 3.6
                    // and 4.6 is one tone darker, and every result is clamped to 0–4.
                    double t = (-dx - dy) / 9.0;
                    int tom = chebyshev > 5.0 ? 3 + (int) Math.round(t * 1.6) : 2 + (int) Math.round(t * 1.1);
                    boolean face = Math.abs(dx) + Math.abs(dy) <= 1.6
                            || (Math.abs(dx) <= .5 && Math.abs(dy) <= 3.1)
                            || (Math.abs(dy) <= .5 && Math.abs(dx) <= 3.1);
                    if (face) tom = Math.abs(dx) + Math.abs(dy) <= 1.0 ? 4 : 3 + (t > -.1 ? 1 : 0);
                    else if (chebyshev <= 4.6 && chebyshev > 3.6) tom = Math.max(0, tom - 1);
                    cod = Math.max(0, Math.min(4, tom));
                }
                g[y][x] = cod;
            }
        }
        return g;
    }

    /** Medalha {@code type} (0=bronze, 1=prata, 2=ouro) centrada, com {@code size} px de lado. */
    static void medalha(Canvas canvas, double cx, double cy, double size, int type, double a) {
        // Each grid cell becomes a size/16 square; −1 cells are skipped, codes 10–11 index
        // FITA_MED and 0–4 index RAMPA_MED. type must be 0–2, otherwise the array index throws.
        double px = size / 16.0;
        double x0 = cx - size / 2.0, y0 = cy - size / 2.0;
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                int cod = GRADE_MED[y][x];
                if (cod < 0) continue;
                rect(canvas, x0 + x * px, y0 + y * px, px, px,
                        ConvergenciaFx.alpha(cod >= 10 ? FITA_MED[type][cod - 10] : RAMPA_MED[type][cod], a));
            }
        }
    }

    /** Custo em TP alinhado à direita em {@code fim}, com o ícone de TP à esquerda; devolve a largura. */
    static double valorTp(Canvas canvas, double fim, double y, double escala, String cor, int tecla, double alpha) {
        // Here the String cor is the text that is measured and drawn, tecla is its color, and
        // alpha minus the icon and gap is the text budget. The icon square has side round(escala)
        // and sits 3 px left of the text; escala 9 returns the text width plus 12.
        double wc = lw(canvas, cor, escala);
        double p = Math.round(escala);
        txD(canvas, cor, fim, y, escala, tecla, alpha - p - 3);
        canvas.texture(TP, fim - wc - p - 3, y - 1 + (escala - p) / 2.0, p, p, ConvergenciaFx.alpha(0xFFFFFFFF, .92));
        return wc + p + 3;
    }

    /** Slot de item: placa, ícone e, opcionalmente, a quantidade; devolve a largura ocupada. */
    static double item(Canvas canvas, BossPortalSceneDados.Item item, double x, double y, double lado, double alpha, boolean comQtd) {
        // The icon is inset to lado − 4. The quantity follows after a 2 px gap at scale 9, 5 px
        // above the middle, with a 28 px budget, and its width is added to the returned total.
        placaP(canvas, x, y, lado, lado, 3, ConvergenciaFx.alpha(PLACA_ITEM, alpha));
        ConvergenciaFx.obj(canvas, item.enc(), item.tex(), x + lado / 2.0, y + lado / 2.0, lado - 4, alpha);
        double largura = lado;
        if (comQtd) {
            largura += 2 + qtd(canvas, item.qtd(), x + lado + 2, y + lado / 2.0 - 5, 9, ConvergenciaFx.alpha(MUTED, alpha), 28);
        }
        return largura;
    }

    /* ----------------------- arte de BOSS ---------------------------- */

    /**
     * Arte do boss com os pés em {@code base}; {@code alt} = ALTURA. Escolhe a resolução do PNG
     * pela altura; ids sem arte viram vulto.
     */
    static void arte(Canvas canvas, String id, double cx, double base, double alt, int cor) {
        // "fenda" is handled before the ARTES check. Its width follows the art's aspect ratio, and
        // its file is chosen by height: 64 or more, 18–63, or below 18. Other ids with art are
        // square and use the full PNG from 140 px high, or "_p.png" below that.
        double larg = alt;
        String tex;
        if (id.equals("fenda")) {
            larg = alt * ASPECTO_FENDA;
            tex = B + (alt >= 64 ? "fenda.png" : alt >= 18 ? "fenda_64.png" : "fenda_32.png");
        } else {
            if (!ARTES.contains(id)) {
                vulto(canvas, id, cx, base, alt, cor);
                return;
            }
            tex = B + id + (alt >= 140 ? ".png" : "_p.png");
        }
        // posição arredondada a meio pixel
        canvas.texture(tex, Math.round((cx - larg / 2.0) * 2.0) / 2.0, Math.round((base - alt) * 2.0) / 2.0, larg, alt, cor);
    }

    /** Silhueta ({@code *_m.png}) do boss; ids sem arte viram vulto. */
    static void sombra(Canvas canvas, String id, double cx, double base, double alt, int cor) {
        // The silhouette is always square and uses the single "_m.png" file at every size.
        if (!ARTES.contains(id)) {
            vulto(canvas, id, cx, base, alt, cor);
            return;
        }
        canvas.texture(B + id + "_m.png", Math.round((cx - alt / 2.0) * 2.0) / 2.0,
                Math.round((base - alt) * 2.0) / 2.0, alt, alt, cor);
    }

    /** Vulto desenhado à mão: serpente para o leviatã, figura humana (cabeça, tronco, braços, pernas) para os demais. */
    static void vulto(Canvas canvas, String id, double cx, double base, double alt, int cor) {
        // alfa da cor pedida, matiz quase preto puxado de leve para a cor
        int tinta = (cor >>> 24 & 0xFF) << 24 | ConvergenciaFx.mix(0xFF05070C, cor | 0xFF000000, 0.1) & 0xFFFFFF;
        // u is a tenth of the height, so the figure fits the requested height: the human head
        // reaches 9.45u above base. For "leviata", 16 discs along an arched body from −2.8u to
        // +2.8u make the serpent, followed by a head triangle and four fins.
        double u = alt / 10.0;
        if (id.equals("leviata")) {
            for (int i = 0; i < 16; i++) {
                double t = i / 15.0;
                disco(canvas, cx - 2.8 * u + 5.6 * u * t, base - 4.4 * u - Math.sin(t * 3.1) * 1.8 * u,
                        Math.max(0.2 * u, u * (0.45 + 1.15 * Math.sin(t * 3.0 + 0.15))), tinta);
            }
            canvas.triangle(cx + 2.8 * u, base - 4.6 * u, tinta, cx + 4.6 * u, base - 5.4 * u, tinta,
                    cx + 3.2 * u, base - 3.8 * u, tinta);
            for (int i = 0; i < 4; i++) {
                canvas.triangle(cx - 1.6 * u + i * u, base - 3.0 * u, tinta, cx - 1.2 * u + i * u, base - 3.0 * u, tinta,
                        cx - 2.0 * u + i * u, base - 0.8 * u, tinta);
            }
            return;
        }
        // Head disc, torso tapering from 1.7u to 1.0u half-width, two arms hanging from the
        // shoulders, and two legs from 4.4u down to base.
        disco(canvas, cx, base - 8.7 * u, 0.75 * u, tinta);
        quad(canvas, cx - 1.7 * u, base - 7.9 * u, tinta, cx + 1.7 * u, base - 7.9 * u, tinta,
                cx + 1.0 * u, base - 4.4 * u, tinta, cx - 1.0 * u, base - 4.4 * u, tinta);
        quad(canvas, cx - 1.7 * u, base - 7.9 * u, tinta, cx - 1.0 * u, base - 7.6 * u, tinta,
                cx - 1.9 * u, base - 4.5 * u, tinta, cx - 2.6 * u, base - 4.9 * u, tinta);
        quad(canvas, cx + 1.7 * u, base - 7.9 * u, tinta, cx + 1.0 * u, base - 7.6 * u, tinta,
                cx + 1.9 * u, base - 4.5 * u, tinta, cx + 2.6 * u, base - 4.9 * u, tinta);
        quad(canvas, cx - 1.0 * u, base - 4.4 * u, tinta, cx - 0.1 * u, base - 4.4 * u, tinta,
                cx - 0.5 * u, base, tinta, cx - 1.5 * u, base, tinta);
        quad(canvas, cx + 0.1 * u, base - 4.4 * u, tinta, cx + 1.0 * u, base - 4.4 * u, tinta,
                cx + 1.5 * u, base, tinta, cx + 0.5 * u, base, tinta);
    }

    /** Retrato do boss: o PNG dele quando houver; senão uma placa com a arte recortada no busto. */
    static void retrato(Canvas canvas, BossPortalSceneDados.Boss b, double x, double y, double w, double alpha, boolean bloq) {
        // A locked boss tints the art dark. A non-empty retrato path is drawn as a w × w texture.
        int ink = bloq ? ConvergenciaFx.alpha(0xFF18202C, alpha) : ConvergenciaFx.alpha(0xFFFFFFFF, alpha);
        if (!b.retrato().isEmpty()) {
            canvas.texture(b.retrato(), x, y, w, w, ink);
            return;
        }
        placaP(canvas, x, y, w, w, 3, ConvergenciaFx.alpha(ConvergenciaFx.mix(VAZIO_FUNDO, VAZIO, 0.22), alpha));
        rect(canvas, x + 2, y + w - 1, w - 4, 1, ConvergenciaFx.alpha(VAZIO, 0.7 * alpha));
        // a figura recortada no busto
        canvas.pushClip(x + 1, y + 1, w - 2, w - 2);
        if (!bloq) NucleoFx.glow(canvas, x + w / 2.0, y + w / 2.0, w * .6, VAZIO, .35 * alpha);
        if (b.id().equals("leviata")) {
            arte(canvas, b.id(), x + w * 0.72, y + w * 1.55, w * 2.1, ink);
        } else {
            arte(canvas, b.id(), x + w * 0.50, y + w * 2.75, w * 3.0, ink);
        }
        canvas.popClip();
    }

    /** Trilho de etapas: contas ao longo de uma linha, trecho concluído colorido e a etapa atual destacada. */
    static void trilho(Canvas canvas, double x, double y, double w, String[] pnicos, int atual, int corNasc, int corNucleo, double alpha) {
        // Labels are measured upper-cased at scale 9, and the space left over is split evenly so
        // each label is centered in a slot of its width plus gap. w 300 with widths 40, 60 and 50
        // gives a gap of 50 and centers at x+45, x+145 and x+250. At least one label is required,
        // since cxs[0] is read.
        int n = pnicos.length;
        double[] lg = new double[n];
        double tot = 0;
        for (int i = 0; i < n; i++) {
            lg[i] = canvas.textWidth(up(pnicos[i]), 9);
            tot += lg[i];
        }
        double gap = (w - tot) / n;
        double cur = x;
        double[] cxs = new double[n];
        for (int i = 0; i < n; i++) {
            cxs[i] = Math.round(cur + gap / 2 + lg[i] / 2);
            cur += lg[i] + gap;
        }
        // trilho base e trecho concluído
        rect(canvas, cxs[0], y - 1, cxs[n - 1] - cxs[0], 2, ConvergenciaFx.alpha(0xFF4A6879, 0.35));
        // The finished stretch runs to the current stage, clamped to the last one when atual is
        // past the end.
        if (atual > 0) rect(canvas, cxs[0], y - 1, cxs[Math.min(n - 1, atual)] - cxs[0], 2, ConvergenciaFx.alpha(corNasc, 0.85));
        for (int i = 0; i < n; i++) {
            boolean act = i == atual;
            boolean feita = i < atual;
            // The current stage gets a glow, a double crystal and a plate behind its label.
            // Finished stages get a crystal in their color and later ones a plain slate crystal.
            if (act) {
                NucleoFx.glow(canvas, cxs[i], y, 15, corNasc, 0.45);
                NucleoFx.crystal(canvas, cxs[i], y, 6, ConvergenciaFx.alpha(corNasc, 1.0));
                NucleoFx.crystal(canvas, cxs[i], y - 1, 3, ConvergenciaFx.alpha(corNucleo, 1.0));

                placaP(canvas, cxs[i] - lg[i] / 2 - 5, y + 8, lg[i] + 10, 13, 2, ConvergenciaFx.alpha(corNasc, 0.22));
            } else {
                NucleoFx.crystal(canvas, cxs[i], y, 4, feita ? ConvergenciaFx.alpha(ConvergenciaFx.mix(corNasc, 0xFF101B27, 0.25), 1.0) : 0xFF2A3845);
            }
            // Label colors: corNucleo for the current stage, MUTED for finished ones and DIM for
            // later ones. Each label may use its slot width.
            txC(canvas, up(pnicos[i]), cxs[i], y + 11, 9, act ? corNucleo : (feita ? MUTED : DIM), lg[i] + gap);
        }
    }

    /** Barra de vida do boss: rastro do dano, vida atual em gradiente, brilho no topo e marcos em %. */
    static void barraBoss(Canvas canvas, double x, double y, double w, double h, double real, double rastro, int amp, int borda, int[] limbos) {
        placaP(canvas, x, y, w, h, 2, 0xE0101B27);
        // real and rastro are fractions of the inner width w − 2 and are not clamped. The trail
        // shows only the part beyond real, that is, recent damage. The fill runs from a 10%-darker
        // amp on the left to amp.
        double rw = (w - 2) * real, srw = (w - 2) * rastro;
        if (srw > rw) rect(canvas, x + 1, y + 2, srw, h - 4, ConvergenciaFx.alpha(RASTRO, .75));
        gradH(canvas, x + 1, y + 2, rw, h - 4, ConvergenciaFx.alpha(ConvergenciaFx.mix(amp, 0xFF000000, 0.1), 1.0), ConvergenciaFx.alpha(amp, 1.0));
        rect(canvas, x + 1, y + 2, rw, 1, ConvergenciaFx.alpha(borda, .9));
        // Each limbo entry is a percentage across the full width w: 50 on a 200 px bar marks x +
        // 100.
        for (int l : limbos) rect(canvas, x + w * l / 100.0, y + 1, 1, h - 2, ConvergenciaFx.alpha(0xFF070E17, .9));
    }

    /** Ícone de aviso: placa e símbolo conforme {@code icone}; ícone desconhecido mostra a fruta. */
    static void aviso(Canvas canvas, String icone, double cx, double cy, int corLo) {
        // The amber tone is actually the CHEFE red, with a 35%-whiter highlight. The 40 px plate
        // is centered on cx, cy. corLo is used only in the default case.
        final int AMBAR = CHEFE;
        final int AMBAR_LUZ = ConvergenciaFx.mix(AMBAR, 0xFFFFFFFF, .35);
        placaP(canvas, cx - 20, cy - 20, 40, 40, 3, 0xFF12171F);
        switch (icone) {
            case "circulo" -> {
                // três discos com miolo
                for (double[] d : new double[][]{{-8, -7, 6}, {8, -3, 8}, {-3, 9, 5}}) {
                    disco(canvas, cx + d[0], cy + d[1], d[2], ConvergenciaFx.alpha(AMBAR, .35));
                    disco(canvas, cx + d[0], cy + d[1], d[2] * .55, ConvergenciaFx.alpha(AMBAR, .85));
                    NucleoFx.crystal(canvas, cx + d[0], cy + d[1], 1, AMBAR_LUZ);
                }
            }
            case "alvo" -> {
                // cunha apontando para o alvo no canto
                canvas.triangle(cx - 15, cy + 12, ConvergenciaFx.alpha(AMBAR, 0.15), cx + 12, cy - 4, ConvergenciaFx.alpha(AMBAR, .95), cx + 4, cy - 12, ConvergenciaFx.alpha(AMBAR, .95));
                canvas.triangle(cx + 15, cy - 15, AMBAR_LUZ, cx + 12, cy - 2, AMBAR, cx + 2, cy - 12, AMBAR);
            }
            case "anel" -> {
                // dois anéis concêntricos com cristal no centro
                anel(canvas, cx, cy, 15, 3, 1, ConvergenciaFx.alpha(AMBAR, .90), ConvergenciaFx.alpha(AMBAR, .90));
                anel(canvas, cx, cy, 9, 2, 1, ConvergenciaFx.alpha(AMBAR, .45), ConvergenciaFx.alpha(AMBAR, .45));
                NucleoFx.crystal(canvas, cx, cy, 2, AMBAR_LUZ);
            }
            case "linha" -> {
                // faixa diagonal com ponta clara no topo
                canvas.triangle(cx - 16, cy + 14, ConvergenciaFx.alpha(AMBAR, .25), cx + 14, cy - 16, ConvergenciaFx.alpha(AMBAR, .95), cx + 16, cy - 12, ConvergenciaFx.alpha(AMBAR, .95));
                canvas.triangle(cx - 16, cy + 14, ConvergenciaFx.alpha(AMBAR, .25), cx + 16, cy - 12, ConvergenciaFx.alpha(AMBAR, .95), cx - 12, cy + 16, ConvergenciaFx.alpha(AMBAR, .25));
                NucleoFx.crystal(canvas, cx + 13, cy - 13, 3, AMBAR_LUZ);
            }
            default -> {
                // sem símbolo: a fruta com brilho
                NucleoFx.glow(canvas, cx, cy, 20, corLo, .4);
                canvas.texture(FRUTO, cx - 14, cy - 14, 28, 28, 0xFFFFFFFF);
            }
        }
    }

    /** Ícone de TP em {@code x} seguido do custo; devolve a largura. */
    static double valorTpE(Canvas canvas, double x, double y, double escala, String cor, int tecla) {
        // As in valorTp, cor is the text and tecla its color, but here the icon comes first at x,
        // the text follows after a 3 px gap, and the text budget is fixed at 90 px.
        double p = Math.round(escala);
        canvas.texture(TP, x, y - 1, p, p, ConvergenciaFx.alpha(0xFFFFFFFF, .92));
        return p + 3 + tx(canvas, cor, x + p + 3, y, escala, tecla, 90.0);
    }

}
