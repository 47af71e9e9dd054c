/*
 * Draws the bestiary scene of a portal and turns its clicks and Escape into local state changes.
 * Each PortalState gets a View, which bind fills from the snapshot's model.bestiario, and all
 * other entry points do nothing while no view is bound. Each frame clears the view's button list.
 * It then draws the header, either the species grid or one species' detail sheet, and the filter
 * row, and records a hit area for every button it draws. controls hands those areas back, and
 * perform applies the matching "fb-" mnemonic, so clicks act on the layout of the last frame
 * drawn. The text helpers draw each " · " as a small square dot in place of the characters.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.ChampionsCantoClient;
import com.melvora.core.api.portal.PortalState;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;

/**
 * Bestiário do portal: grade de espécies, ficha de detalhe e fileira de filtros.
 *
 * O estado vem de {@code model.bestiario}; as ações locais usam mnemônicos `fb-*`.
 */
final class BestiarioPortalScene {

    /**
     * Only static members; the class is never instantiated.
     */
    private BestiarioPortalScene() {
    }

    /**
     * Views are keyed weakly, so an entry can be dropped once its PortalState is no longer
     * reachable elsewhere. The synchronized wrapper guards each single map call.
     */
    private static final Map<PortalState, BestiarioPortalSceneDados.View> VIEWS = Collections.synchronizedMap(new WeakHashMap<>());

    // ================= cores =================
    static final int TEXT     = 0xFFE4EDF3; // corpo/título/nome
    static final int MUTED    = 0xFF8C9DAC; // apoio
    static final int DIM      = 0xFF5E6E7C; // oculto, fantasma
    static final int CYAN     = 0xFF94CFE2; // acento do botão voltar
    static final int PAINEL   = 0xF3101B27; // fundo dos painéis
    static final int PLACA    = 0xE0111C28; // placa das cartas
    static final int PLACA_OVER = 0xF01A2A39; // placa com mouse/foco
    static final int LINHA_ITEM = 0xC00B141D; // linhas da ficha
    static final int SOMBRA   = 0xF2070B10; // tinta da silhueta oculta
    static final int OCULTO   = 0xFF1B2733; // topo do "???"
    static final int OCULTO_PE = 0xFF121B25;
    /**
     * Texture prefix; names are built as TEX + id + "_p.png" for the card portrait, "_m.png" for
     * the hidden mask and ".png" for the full detail art.
     */
    static final String TEX   = "championscore:textures/gui/fauna/";
    /**
     * Heights are derived as width / ASPECTO; a 141 px wide card portrait gives about 105.75 px.
     */
    static final double ASPECTO = 800.0 / 600.0; // proporção das artes de fauna (4:3)
    /**
     * par adds one for each text it truncates; nothing in this class resets it.
     */
    static int CORTES; // linhas que par() teve de cortar

    /**
     * Default close action, held in a non-final static so it can be replaced. It reads the client
     * and calls m_7379_ on its f_91080_ field only when both are non-null.
     */
    static Runnable FECHAR = () -> {
        var mc = Minecraft.m_91087_();
        if (mc != null && mc.f_91080_ != null) {
            mc.f_91080_.m_7379_();
        }
    };

    /**
     * Runs whatever FECHAR holds at call time.
     */
    private static void fechar() {
        FECHAR.run();
    }

    /** Há uma vista ligada a este estado? */
    static boolean active(PortalState s) {
        // A null state is answered false before the map is consulted.
        return s != null && VIEWS.containsKey(s);
    }

    /** A vista ligada ao estado. */
    static BestiarioPortalSceneDados.View view(PortalState s) {
        // Returns null when bind has not stored a view for this state or has removed it.
        return VIEWS.get(s);
    }

    /**
     * Lê {@code model.bestiario} para a vista do estado; sem ele (ou com dados
     * inválidos) a vista é descartada.
     */
    static void bind(PortalState s, JsonObject node) {
        // The whole read is guarded, so a snapshot with wrong JSON types (getAsJsonObject
        // throwing) removes the view instead of propagating the exception.
        try {
            var model = node != null && node.has("model") ? node.getAsJsonObject("model") : null;
            // The view is dropped unless model.bestiario exists and is a JSON object.
            if (model == null || !model.has("bestiario") || !model.get("bestiario").isJsonObject()) {
                VIEWS.remove(s);
                return;
            }
            // An existing view is reused and handed to ler, so any field ler does not overwrite,
            // such as the open detail or filter, carries over to the next snapshot.
            var v = VIEWS.get(s);
            if (v == null) {
                v = new BestiarioPortalSceneDados.View();
            }
            BestiarioPortalSceneDados.ler(v, model.getAsJsonObject("bestiario"));
            // The view is stored only after ler returns. If ler throws, a new view is never stored
            // and an existing one is removed by the catch.
            VIEWS.put(s, v);
        } catch (RuntimeException quebrado) {
            // snapshot inválido: descarta a vista
            VIEWS.remove(s);
        }
    }

    /**
     * Picks what Escape undoes, innermost first: an open detail gives "fb-todas", then a filter
     * other than TODAS gives "fb-filtro:todas", then the server's back button if shown. Null means
     * nothing is left to undo, or no view is bound.
     */
    static String esc(PortalState s) {
        var v = VIEWS.get(s);
        if (v == null) {
            return null;
        }
        if (!v.detalhe.isEmpty()) {
            return "fb-todas";
        }
        if (v.filtro != BestiarioPortalSceneDados.Filtro.TODAS) {
            return "fb-filtro:todas";
        }
        return s.model().navigation().showBack() ? "fb-voltar" : null;
    }

    /**
     * Null tells the caller the key is not handled here, either because no view is bound or
     * because the key lacks the "fb-" prefix. An empty string means it was handled locally.
     */
    static String perform(PortalState s, String key) {
        var v = VIEWS.get(s);
        if (v == null || !key.startsWith("fb-")) {
            return null;
        }
        if (key.equals("fb-voltar")) {
            // o backAction do servidor tem precedência; sem ele, volta localmente ou fecha
            if (s.model().navigation().showBack()) return PassPortalScene.root(s, s.model().navigation().backAction(), Map.of());
            // Without a server back action, veioDoV chooses between the client's own voltar and
            // closing the screen.
            if (ChampionsCantoClient.veioDoV()) {
                ChampionsCantoClient.voltar();
            } else {
                fechar();
            }
            return "";
        }
        // substring(7) strips the 7-character "fb-esp:" prefix, so "fb-esp:x" looks up the species
        // id "x".
        if (key.startsWith("fb-esp:")) {
            var e = BestiarioPortalSceneDados.especie(key.substring(7));
            // só abre o que foi LISTADO e vista — oculta nunca vira detalhe
            if (e != null && v.listada(e) && v.de(e.id()).vista()) {
                v.detalhe = e.id();
            }
            return "";
        }
        if (key.equals("fb-todas")) {
            // Clearing detalhe returns frame to the grid.
            v.detalhe = "";
            return "";
        }
        if (key.startsWith("fb-filtro:")) {
            // substring(10) strips the 10-character "fb-filtro:" prefix before Filtro.de resolves
            // the id.
            v.filtro = BestiarioPortalSceneDados.Filtro.de(key.substring(10));
            v.detalhe = ""; // filtro fecha a ficha
            return "";
        }
        // mnemônico desconhecido — ignora silenciosamente.
        return "";
    }
    // Geometria da grade de cartas.
    static final int GX = 36;     // início da grade dentro da moldura
    /**
     * Column pitch is CW + GAP = 149 and row pitch is CH + 6 = 116. Six columns span 6*143 + 5*6 =
     * 888 px, from x 36 to 924.
     */
    static final int GY = 112;    // primeira fileira
    static final int CW = 143;    // largura da carta
    static final int CH = 110;    // altura da carta
    static final int GAP = 6;
    static final int COLS = 6;

    /** Áreas clicáveis do último quadro, deslocadas pelo offset de navegação. */
    static List<PortalScene.Hit> controls(PortalState s) {
        // Always returns a new list, empty when no view is bound.
        ArrayList<PortalScene.Hit> h = new ArrayList<>();
        var v = VIEWS.get(s);
        if (v == null) {
            return h;
        }
        // botoes is filled by the last frame, so before the first frame only the close button is
        // returned.
        h.addAll(v.botoes);
        // The close area is added here and not in cabecalho, so it appears even before anything is
        // drawn.
        h.add(new PortalScene.Hit("close", "×", 914, 22, 28, 26, true));
        // Every area is shifted left by the navigation offset; an offset of 40 moves the close
        // button from x 914 to 874.
        int o = s.navigationOffset();
        if (o != 0) {
            h.replaceAll(q -> new PortalScene.Hit(q.key(), q.label(), q.x() - o, q.y(), q.w(), q.h(), q.enabled()));
        }
        return h;
    }

    // DESENHO
    /** Placa de painel com canto cortado. */
    static void placa(GachaScene.Canvas c, double x, double y, double w, double h, int corte, int cor) {
        // Coordinates are truncated to int, so 12.9 becomes 12.
        ChampionsPortalStyle.plate(c, (int) x, (int) y, (int) w, (int) h, corte, cor);
    }

    /**
     * Largura do texto em que cada " · " vira um ponto desenhado de largura {@link #sepW}.
     */
    static double lw(GachaScene.Canvas c, String s, double size) {
        // Without a separator the width is the canvas width unchanged.
        if (!s.contains(" · ")) {
            return c.textWidth(s, size);
        }
        double w = 0;
        // The -1 limit keeps trailing empty tokens, so "a · " still counts its separator. For "a ·
        // b" the width is width(a) + sepW + width(b).
        String[] p = s.split(" · ", -1);
        for (int i = 0; i < p.length; i++) {
            w += c.textWidth(p[i], size);
            if (i < p.length - 1) {
                w += sepW(size);
            }
        }
        return w;
    }

    static double sepW(double size) {
        // Gap taken by one drawn separator: size 9 gives 11, and size 10.5 gives round(10.5) + 2 =
        // 13.
        return Math.round(size) + 2;
    }

    /** Desenha o texto (separadores " · " como ponto) e devolve a largura usada. */
    static double tx(GachaScene.Canvas c, String s, double x, double y, double size, int col, double box) {
        // Null or empty text draws nothing and reports zero width.
        if (s == null || s.isEmpty()) {
            return 0;
        }
        if (!s.contains(" · ")) {
            c.text(s, x, y, size, col, false, (int) Math.ceil(box));
            return c.textWidth(s, size);
        }
        // Token by token, each drawn at the running x with whatever is left of box, so later
        // tokens get less room.
        String[] p = s.split(" · ", -1);
        double cx = x;
        double rest = box;
        for (int i = 0; i < p.length; i++) {
            // box RESIDUAL: cada token conhece o que sobrou.
            c.text(p[i], cx, y, size, col, false, (int) Math.ceil(rest));
            double w = c.textWidth(p[i], size);
            cx += w;
            rest -= w;
            if (i < p.length - 1) {
                double g = sepW(size);
                // The dot side is max(2, round(size/5)): size 9 gives 2 and size 16 gives 3. It is
                // centered in the gap, placed at 0.42 of the size down, in col at 75% alpha.
                double d = Math.max(2, Math.round(size / 5.0));
                GachaScene.rect(c, Math.round(cx + g / 2 - d / 2), Math.round(y + size * 0.42), d, d, ConvergenciaFx.alpha(col, 0.75));
                cx += g;
                rest -= g;
            }
        }
        // Reports the advance including separator gaps, not the box width.
        return cx - x;
    }

    /** Reduz o tamanho até caber em box (não abaixo de min), centrando na altura original. */
    static void txFit(GachaScene.Canvas c, String s, double x, double y, double size, double min, int col, double box) {
        // Shrinks 1 px at a time while the text is too wide and above min. With size 10 and min 8
        // it tries 10, then 9, and draws at 8 even if that still overflows.
        double sz = size;
        while (sz > min && lw(c, s, sz) > box) {
            sz -= 1;
        }
        // Shifting y by half the shrink keeps the text centred on the original line: at 8 instead
        // of 10, y moves down 1 px.
        tx(c, s, x, y + (size - sz) * 0.5, sz, col, box);
    }

    static void txC(GachaScene.Canvas c, String s, double cx, double y, double size, int col, double box) {
        // Starts at round(cx - width/2). The box passed is box/2 + width/2, the room from that
        // left edge to cx + box/2.
        tx(c, s, Math.round(cx - lw(c, s, size) / 2), y, size, col, box / 2 + lw(c, s, size) / 2);
    }

    static void txD(GachaScene.Canvas c, String s, double xd, double y, double size, int col, double box) {
        // Right-aligns the text so it ends at xd.
        tx(c, s, Math.round(xd - lw(c, s, size)), y, size, col, box);
    }

    /** Texto longo em até max linhas; cortes são contados em {@link #CORTES}. */
    static double par(GachaScene.Canvas c, String s, double x, double y, double size, int col, int box, double lh, int max) {
        // Draws at most max wrapped lines. On reaching line max+1 it counts one cut and stops. It
        // returns the y below the last line drawn; with max 3, lh 21 and y 120, lines go at 120,
        // 141 and 162, and 183 is returned.
        int n = 0;
        for (String l : c.lines(s, size, box)) {
            if (n++ >= max) {
                CORTES++;
                break;
            }
            tx(c, l, x, y, size, col, box);
            y += lh;
        }
        return y;
    }
    // MOLDURA, CABEÇALHO, NAVEGAÇÃO
    static void frame(GachaScene.Canvas c, PortalState s, String focus, boolean reduced) {
        var v = VIEWS.get(s);
        if (v == null) {
            return;
        }
        // The language is set before any t() lookup this frame.
        BestiarioPortalSceneDados.idioma(s.model().media(), s.language);
        // Reduced motion pins the animation time at 3.2 instead of the state's clock.
        var tela = new BestiarioPortalSceneDados.Tela(v, s, focus, reduced ? 3.2 : s.time);
        // Cleared before drawing so areas from the previous layout (grid vs detail) cannot stay
        // clickable; every button drawn below re-adds itself.
        v.botoes.clear();
        // With reduced motion the open age is pinned at 2.0, well past the 0.28 fade span used
        // below.
        double open = reduced ? 2.0 : s.openAge;
        ChampionsPortalStyle.window(c, "");
        ChampionsPortalStyle.chrome(c, "", "", 0xFF6FF0D8, open, reduced, 79, 300);
        cabecalho(c, tela);
        // conteúdo entra com fade, exceto com movimento reduzido
        GachaScene.Canvas cc = reduced ? c : new OpacityCanvas(c, ConvergenciaFx.ease(open / 0.28));
        var det = BestiarioPortalSceneDados.especie(v.detalhe);
        // Same check as perform. If a new snapshot no longer lists the species or marks it seen,
        // the detail is cleared and the grid drawn.
        if (det != null && v.listada(det) && v.de(det.id()).vista()) {
            detalhe(cc, tela, det);
        } else {
            v.detalhe = "";
            grade(cc, tela);
        }
        nav(c, tela);
        // rodapé
        tx(c, BestiarioPortalSceneDados.t("rodape"), 28, 515, 9, DIM, 500);
    }

    /** Cabeçalho: contexto, placa de status, voltar e fechar. */
    private static void cabecalho(GachaScene.Canvas c, BestiarioPortalSceneDados.Tela s) {
        // contexto ao lado da marca
        tx(c, " · " + BestiarioPortalSceneDados.up(BestiarioPortalSceneDados.t("titulo")),
            28 + c.textWidth("CHAMPIONS", 9) - 1, 12,
            9, MUTED, 300);
        // placa de status: selo · título · vistas e abates
        String tit = BestiarioPortalSceneDados.up(BestiarioPortalSceneDados.t("titulo"));
        // Count text: seen-of-total followed by the kill count, joined by a drawn dot.
        String cont = BestiarioPortalSceneDados.t("vistas_de", s.v.vistas(), s.v.total())
            + " · " + BestiarioPortalSceneDados.abatidasTexto(s.v.abatidas());
        // Plate width = 14 left padding + 30 for the seal + title width + 18 gap + count width +
        // 14 right padding.
        double x = 28, w = 14 + 30 + lw(c, tit, 11) + 18 + lw(c, cont, 9) + 14;
        placa(c, x, 36, w, 30, 6, ConvergenciaFx.mix(0xF0101B27, 0xFF6FF0D8, 0.10));
        GachaScene.rect(c, x + 6, 36, w - 12, 1, 0xFFC8FFF2); // borda superior
        GachaScene.rect(c, x, 42, 1, 18, ConvergenciaFx.alpha(0xFF6FF0D8, 0.90)); // flanco
        GachaScene.rect(c, x + 3, 78, w - 6, 1, 0xFF6FF0D8);
        selo(c, x + 18, 51, 1);
        // Title and count boxes are their own measured widths plus a small slack, so neither is
        // cut.
        tx(c, tit, x + 32, 46, 11, 0xFFC8FFF2, lw(c, tit, 11) + 2);
        tx(c, cont, x + 32 + lw(c, tit, 11) + 18, 48, 9, MUTED, lw(c, cont, 9) + 4);
        // voltar
        String back = BestiarioPortalSceneDados.t("voltar");
        // The back button is sized to its label plus 30 px for chevron and padding.
        int bw = (int) c.textWidth(back, 10) + 30;
        // The right edge sits at 908, leaving 6 px before the close button at 914.
        int bx = 908 - bw;
        // Hover above 0.3 switches chevron and label from MUTED to TEXT.
        double ov = s.over("fb-voltar");
        ChampionsPortalStyle.button(c, bx, 22, bw, 26, ov, false, true, CYAN);
        ConvergenciaFx.tri(c, bx + 9, 32, false, ov > 0.3 ? TEXT : MUTED); // chevron
        tx(c, back, bx + 20, 31, 10, ov > 0.3 ? TEXT : MUTED, bw - 22);
        s.v.botoes.add(new PortalScene.Hit("fb-voltar", back, bx, 22, bw, 26, true));
        // fechar: × desenhado em pixels
        double oc = s.over("close");
        int col = oc > 0.3 ? TEXT : MUTED;
        ChampionsPortalStyle.button(c, 914, 22, 28, 26, oc, false, true, 0xFF6FF0D8);
        // Two 7-pixel diagonals, x 925→931 and 931→925 as y goes 31→37, cross at (928, 34) to form
        // the ×.
        for (int i = 0; i < 7; i++) {
            GachaScene.rect(c, 925 + i, 31 + i, 1, 1, col);
            GachaScene.rect(c, 931 - i, 31 + i, 1, 1, col);
        }
    }

    /** Selo do produto em três faixas concêntricas. */
    static void selo(GachaScene.Canvas c, double cx, double cy, double op) {
        // Three bands drawn outer to inner, radii 7, 5 and 3, so each inner band paints over the
        // one before.
        int[] r = {7, 5, 3};
        int[] cor = {ConvergenciaFx.mix(0xFF0E1A24, 0xFF6FF0D8, 0.35), ConvergenciaFx.mix(0xFF6FF0D8, 0xFF0E1A24, 0.15), 0xFFC8FFF2};
        for (int k = 0; k < 3; k++) {
            int rr = r[k];
            // Rows run from -rr/2 to rr/2 by integer division, seven rows for rr 7. Width is rr*2
            // - |j|*2.4: 14 at the centre row, 6.8 (rounded to 7) at j = ±3.
            for (int j = -rr / 2; j <= rr / 2; j++) {
                double w = rr * 2 - Math.abs(j) * 2.4;
                GachaScene.rect(c, Math.round(cx - w / 2), cy + j, Math.round(w), 1, ConvergenciaFx.alpha(cor[k], op));
            }
        }
        // A 2×2 dark dot marks the centre.
        GachaScene.rect(c, cx - 1, cy - 1, 2, 2, ConvergenciaFx.alpha(0xFF071017, op));
    }

    // GRADE
    private static void grade(GachaScene.Canvas c, BestiarioPortalSceneDados.Tela s) {
        placa(c, 28, 88, 904, 374, 6, PAINEL);
        GachaScene.rect(c, 34, 88, 892, 1, ConvergenciaFx.alpha(0xFF6FF0D8, 0.35));
        tx(c, BestiarioPortalSceneDados.up(BestiarioPortalSceneDados.t("especies")), 40, 96, 10, 0xFF6FF0D8, 300);
        // filtro ativo à direita
        txD(c, BestiarioPortalSceneDados.up(BestiarioPortalSceneDados.filtro(s.v.filtro)), 920, 97, 9, MUTED, 300);

        // The order of lista() sets grid order.
        var l = s.v.lista();
        int i = 0;
        for (var e : l) {
            // Card i goes to column i%6, row i/6; i = 7 lands at x 36 + 149 = 185, y 112 + 116 =
            // 228.
            int cx = GX + (i % COLS) * (CW + GAP);
            int cy = GY + (i / COLS) * (CH + 6);
            carta(c, s, e, cx, cy);
            i++;
        }
        // o progresso ocupa o resto da última fileira aberta
        int livres = (COLS - i % COLS) % COLS;
        if (livres > 0) {
            int cx = GX + (i % COLS) * (CW + GAP);
            int cy = GY + (i / COLS) * (CH + 6);
            progresso(c, s, cx, cy, livres * CW + (livres - 1) * GAP, CH);
        } else if (i <= COLS * 2) {
            // fileira cheia: o progresso ganha uma fileira própria
            progresso(c, s, GX, GY + (i / COLS) * (CH + 6), COLS * CW + (COLS - 1) * GAP, CH);
        }
    }

    /** Carta de espécie: retrato e contagem se vista, silhueta oculta se não. */
    private static void carta(GachaScene.Canvas c, BestiarioPortalSceneDados.Tela s, BestiarioPortalSceneDados.Especie e, double x, double y) {
        var r = s.v.de(e.id());
        boolean vista = r.vista();
        String key = "fb-esp:" + e.id();
        // Hover only counts for seen cards, since hidden ones have no button.
        double ov = vista ? s.over(key) : 0;
        placa(c, x, y, CW, CH, 4, ov > 0.01 ? ConvergenciaFx.mix(PLACA, PLACA_OVER, ov) : PLACA);
        // Portrait area inset 1 px from the card, 74 px tall, leaving the lower part for name and
        // status.
        double px = x + 1, py = y + 1, pw = CW - 2, ph = 74;
        c.pushClip(px, py, pw, ph); // nada vaza pro rodapé da carta
        if (vista) {
            NucleoFx.glow(c, x + CW / 2.0, py + ph / 2.0, 52, e.acento(), 0.10 + 0.08 * ov);
            // The art fills the width, 141 px wide and about 105.75 tall. It is centred
            // vertically, so the clip trims about 16 px off top and bottom.
            double w = pw, h = w / ASPECTO;
            c.texture(TEX + e.id() + "_p.png", px, Math.round(py + ph / 2 - h / 2), w, h, 0xFFFFFFFF);
        } else {
            oculta(c, e, px, py, pw, ph);
        }
        c.popClip();
        // régua do acento logo abaixo do retrato
        GachaScene.rect(c, x + 5, y + ph + 1, CW - 10, 1, ConvergenciaFx.alpha(e.acento(), vista ? 0.75 : 0.18));
        if (vista) {
            txFit(c, BestiarioPortalSceneDados.nome(e.id()), x + 8, y + 81, 10, 8,
                ov > 0.3 ? TEXT : ConvergenciaFx.mix(TEXT, MUTED, 0.15), CW - 14);
                // Species that can be killed show their kill count once above zero, otherwise the
                // "vista" text. Others show "nao_abate".
                String st = e.abate()
                        ? (r.abatidas() > 0
                                ? BestiarioPortalSceneDados.abatidasTexto(r.abatidas())
                                : BestiarioPortalSceneDados.t("vista"))
                        : BestiarioPortalSceneDados.t("nao_abate");
            GachaScene.rect(c, x + 9, y + 97, 3, 3, ConvergenciaFx.alpha(e.acento(), 0.90));
            tx(c, st, x + 16, y + 95, 8, MUTED, CW - 22);
            // The whole card is clickable, but only when seen.
            s.v.botoes.add(new PortalScene.Hit(key, BestiarioPortalSceneDados.nome(e.id()), (int) x, (int) y, CW, CH, true));
        } else {
            // oculta: texto apagado, sem botão
            tx(c, "???", x + 8, y + 81, 10, DIM, CW - 14);
            tx(c, BestiarioPortalSceneDados.t("nunca"), x + 8, y + 95, 8, DIM, CW - 14);
        }
    }

    /** Silhueta ???: gradiente escuro com a máscara da espécie (ou estrelas) e um "?". */
    private static void oculta(GachaScene.Canvas c, BestiarioPortalSceneDados.Especie e, double x, double y, double w, double h) {
        // Dark vertical gradient under the mask or star field.
        gradV(c, x, y, w, h, OCULTO, OCULTO_PE);
        if (e.mascara()) {
            double hh = w / ASPECTO; // altura pela proporção da arte, centrada no quadro
            // The mask is drawn tinted with SOMBRA, so only its shape shows.
            c.texture(TEX + e.id() + "_m.png", x, Math.round(y + h / 2 - hh / 2), w, hh, SOMBRA);
        } else {
            ConvergenciaFx.estrelas(c, x, y, w, h, DIM, 0.0, 0.5);
        }
        txC(c, "?", x + w / 2, y + h / 2 - 9, 18, ConvergenciaFx.alpha(MUTED, 0.85), w);
    }

    /** Carta de PROGRESSO — vistas de total, com régua. */
    private static void progresso(GachaScene.Canvas c, BestiarioPortalSceneDados.Tela s, double x, double y, double w, double h) {
        placa(c, x, y, w, h, 4, ConvergenciaFx.alpha(0xFF0B141D, 0.78));
        int vistas = s.v.vistas(), total = s.v.total();
        tx(c, BestiarioPortalSceneDados.up(BestiarioPortalSceneDados.t("seu")), x + 12, y + 12, 9, 0xFF6FF0D8, w - 24);
        String cont = BestiarioPortalSceneDados.t("vistas_de", vistas, total);
        tx(c, cont, x + 12, y + 30, 11, TEXT, w - 24);
        // The bar is capped at 260 px. The fraction is forced to 0 when total is 0, avoiding a
        // division by zero. 12 of 40 with bw 260 fills 258*0.3 = 77.4 px.
        double bw = Math.min(w - 24, 260), f = total == 0 ? 0 : (double) vistas / total;
        placa(c, x + 12, y + 50, bw, 6, 2, 0xE00A1118);
        gradH(c, x + 13, y + 51, (bw - 2) * f, 4, ConvergenciaFx.alpha(ConvergenciaFx.mix(0xFF6FF0D8, 0xFF000000, 0.25), 1.0), 0xFF6FF0D8);
        // The hint needs at least two slots: two are 2*143 + 6 = 292 px wide, while one slot (143)
        // is too narrow.
        if (w >= 200) { // a dica só entra em carta larga
            par(c, BestiarioPortalSceneDados.t("dica_nova"), x + 12, y + 66, 9, MUTED, (int) (w - 24), 13, 3);
        }
    }

    // FICHA
    private static void detalhe(GachaScene.Canvas c, BestiarioPortalSceneDados.Tela s, BestiarioPortalSceneDados.Especie e) {
        var r = s.v.de(e.id());
        int acc = e.acento();

        // === coluna do RETRATO ===
        placa(c, 28, 88, 302, 374, 6, PAINEL);
        GachaScene.rect(c, 34, 88, 290, 1, ConvergenciaFx.alpha(acc, 0.35));
        // voltar para a grade
        double ov = s.over("fb-todas");
        ConvergenciaFx.tri(c, 40, 97, false, ov > 0.3 ? TEXT : MUTED);
        String todas = BestiarioPortalSceneDados.up(BestiarioPortalSceneDados.t("todas_especies"));
        tx(c, todas, 49, 96, 9, ov > 0.3 ? TEXT : MUTED, 260);
        // The hit area spans the label plus 22 px, so it also covers the chevron at x 40.
        s.v.botoes.add(new PortalScene.Hit("fb-todas", todas, 34, 90, (int) lw(c, todas, 9) + 22, 18, true));
        // 179 is the centre of the portrait panel, 28 + 302/2.
        titulo(c, BestiarioPortalSceneDados.up(BestiarioPortalSceneDados.nome(e.id())), 179, 112, 280, ConvergenciaFx.mix(acc, 0xFFFFFFFF, 0.55), acc);
        txC(c, BestiarioPortalSceneDados.up(BestiarioPortalSceneDados.grupo(e.grupo())), 179, 137, 9, MUTED, 280);
        NucleoFx.glow(c, 179, 255, 120, acc, 0.14);
        // 280×210 keeps the 4:3 art proportion.
        c.texture(TEX + e.id() + ".png", 39, 150, 280, 210, 0xFFFFFFFF);

        // vista · abatidas · primeira
        GachaScene.rect(c, 44, 361, 270, 1, ConvergenciaFx.alpha(acc, 0.55));
        double y = 370;
        // Each linha advances y by 24, so the rows sit at 370, 394 and 418. The first-seen row is
        // drawn only for a positive timestamp.
        y = linha(c, 36, y, 286, BestiarioPortalSceneDados.t("vista_rot"), BestiarioPortalSceneDados.vistasTexto(r.vistas()));
        String abates = e.abate() ? Integer.toString(r.abatidas()) : BestiarioPortalSceneDados.t("nao_abate");
        y = linha(c, 36, y, 286, BestiarioPortalSceneDados.t("abatidas_rot"), abates);
        if (r.primeiraMs() > 0) {
            linha(c, 36, y, 286, BestiarioPortalSceneDados.t("primeira"), BestiarioPortalSceneDados.data(r.primeiraMs()));
        }

        // === REGRA da espécie ===
        double ty = 88, tw = 590, th = 108;
        placa(c, 342, ty, tw, th, 6, PAINEL);
        GachaScene.rect(c, 342, ty + 10, 2, 88, acc);        // pilar do acento
        GachaScene.rect(c, 348, ty, tw - 12, 1, ConvergenciaFx.alpha(acc, 0.35));
        tx(c, BestiarioPortalSceneDados.up(BestiarioPortalSceneDados.t("regra")), 358, ty + 10, 10, acc, 300);
        // The rule text uses 16 px with 21 px lines, at most 3 lines; anything longer is cut and
        // counted.
        par(c, BestiarioPortalSceneDados.regra(e.id()), 358, ty + 32, 16, TEXT, 560, 21, 3);

        // === ficha: tamanho, onde, fraco ===
        double fy = 216;
        placa(c, 342, 204, tw, 258, 6, PAINEL);
        // Each ficha block advances 36 px, placing the three blocks at 216, 252 and 288. The
        // sibling strip starts at 330, just below the last rule at 318.
        fy = ficha(c, 358, 216, BestiarioPortalSceneDados.t("tamanho"), BestiarioPortalSceneDados.tamanho(e.id()));
        fy = ficha(c, 358, fy, BestiarioPortalSceneDados.t("onde"), BestiarioPortalSceneDados.onde(e.id()));
        fy = ficha(c, 358, fy, BestiarioPortalSceneDados.t("fraco"), BestiarioPortalSceneDados.fraco(e));

        // === "mesmo porte": as irmãs do grupo ===
        irmas(c, s, e, 358, 330);
    }

    /** Nome em 18 ou 14px se couber em maxW; senão 11px, centrado se couber,
     * alinhado à esquerda da faixa se não. */
    static void titulo(GachaScene.Canvas c, String s, double cx, double y, double maxW, int top, int bot) {
        // Tries 18 then 14 px. A 14 px title is moved down (18-14)/2 = 2 px to stay on the same
        // line.
        for (int size : new int[] {18, 14}) {
            if (c.textWidth(s, size) <= maxW) {
                ConvergenciaFx.title(c, s, cx, y + (18 - size) / 2.0, size, top, bot, 1.0);
                return;
            }
        }
        // Even at 11 px a title that is too wide is left-aligned at the strip's left edge and cut
        // by maxW instead of being centred.
        if (lw(c, s, 11) > maxW) {
            tx(c, s, Math.round(cx - maxW / 2), y + 4, 11, top, maxW);
        } else {
            txC(c, s, cx, y + 4, 11, top, maxW);
        }
    }

    /** Linha rótulo/valor da coluna do retrato. Devolve o novo Y. */
    private static double linha(GachaScene.Canvas c, double x, double y, double w, String rot, String val) {
        placa(c, x, y, w, 20, 3, LINHA_ITEM);
        // The label gets up to 55% of the row and the right-aligned value up to 45%.
        tx(c, BestiarioPortalSceneDados.up(rot), x + 8, y + 6, 9, MUTED, w * 0.55);
        txD(c, val, x + w - 8, y + 6, 10, TEXT, w * 0.45);
        return y + 24;
    }

    /** Bloco da ficha: rótulo + valor + régua. Devolve o novo Y. */
    private static double ficha(GachaScene.Canvas c, double x, double y, String rot, String val) {
        tx(c, BestiarioPortalSceneDados.up(rot), x, y, 9, MUTED, 560);
        tx(c, val, x, y + 13, 11, TEXT, 560);
        GachaScene.rect(c, x, y + 30, 560, 1, 0x33A8BCCB);
        return y + 36;
    }

    /** Irmãs: espécies listadas do mesmo grupo; POEIRA, PEQUENA e PASSIVO
     * mostram juntas as três famílias. */
    private static void irmas(GachaScene.Canvas c, BestiarioPortalSceneDados.Tela s, BestiarioPortalSceneDados.Especie e, double x, double y) {
        // Starts with the listed species of the same group, in ESPECIES order.
        var l = new ArrayList<BestiarioPortalSceneDados.Especie>();
        for (var o : BestiarioPortalSceneDados.ESPECIES) {
            if (o.grupo() == e.grupo() && s.v.listada(o)) l.add(o);
        }
        // These groups replace that list with the listed species of all three groups together,
        // keeping ESPECIES order.
        if (e.grupo() == BestiarioPortalSceneDados.Grupo.POEIRA || e.grupo() == BestiarioPortalSceneDados.Grupo.PASSIVO) {
            l.clear();
            for (var o : BestiarioPortalSceneDados.ESPECIES) {
                if ((o.grupo() == BestiarioPortalSceneDados.Grupo.POEIRA
                        || o.grupo() == BestiarioPortalSceneDados.Grupo.PEQUENA
                        || o.grupo() == BestiarioPortalSceneDados.Grupo.PASSIVO) && s.v.listada(o)) l.add(o);
            }
        }
        if (e.grupo() == BestiarioPortalSceneDados.Grupo.PEQUENA) {
            l.clear();
            for (var o : BestiarioPortalSceneDados.ESPECIES) {
                if ((o.grupo() == BestiarioPortalSceneDados.Grupo.POEIRA
                        || o.grupo() == BestiarioPortalSceneDados.Grupo.PEQUENA
                        || o.grupo() == BestiarioPortalSceneDados.Grupo.PASSIVO) && s.v.listada(o)) l.add(o);
            }
        }
        tx(c, BestiarioPortalSceneDados.up(BestiarioPortalSceneDados.t("mesmo_porte")), x, y, 9, MUTED, 400);
        // n is at least 1, so an empty list cannot divide by zero.
        int n = Math.max(1, l.size());
        // Width is floor(min(140, (560 - 6(n-1))/n)): 3 siblings get 140 each, and 5 get
        // floor(536/5) = 107.
        double w = Math.floor(Math.min(140, (560 - 6 * (n - 1)) / (double) n)), h = 96;
        double gx = x;
        for (var o : l) {
            // Stops before a card whose right edge would pass x 918.
            if (gx + w > 918) break; // não passa da borda do painel
            var r = s.v.de(o.id());
            boolean vista = r.vista();
            // Identity comparison marks the species whose sheet is open.
            boolean atual = o == e;
            String key = "fb-esp:" + o.id();
            // The current species and hidden ones take no hover.
            double ov = vista && !atual ? s.over(key) : 0;
            placa(c, gx, y + 14, w, h, 3,
                atual ? ConvergenciaFx.mix(PLACA, o.acento(), 0.14) : ov > 0.01 ? ConvergenciaFx.mix(PLACA, PLACA_OVER, ov) : PLACA);
            // Portrait clip is h - 34 = 62 px tall, leaving room for the label at y + 82.
            c.pushClip(gx + 1, y + 15, w - 2, h - 34);
            if (vista) {
                double hh = (w - 2) / ASPECTO;
                c.texture(TEX + o.id() + "_p.png", gx + 1, Math.round(y + 15 + (h - 34) / 2 - hh / 2), w - 2, hh, 0xFFFFFFFF);
            } else {
                oculta(c, o, gx + 1, y + 15, w - 2, h - 34);
            }
            c.popClip();
            if (atual) { // régua do acento dentro da carta atual
                GachaScene.rect(c, gx + 3, y + 14 + h - 3, w - 6, 1, o.acento());
            }
                // Hidden siblings show "???" instead of a name.
                txFit(c, vista ? BestiarioPortalSceneDados.nome(o.id()) : "???", gx + 6, y + 82, 9, 7, atual ? TEXT : vista ? MUTED : DIM, w - 10);
            if (vista && !atual) {
                // Only seen siblings other than the current one become buttons that open their own
                // sheet.
                s.v.botoes.add(new PortalScene.Hit(key, BestiarioPortalSceneDados.nome(o.id()), (int) gx, (int) y + 14, (int) w, (int) h, true));
            }
            gx += w + 6;
        }
    }

    // FILTROS — fileira de navegação
    private static void nav(GachaScene.Canvas c, BestiarioPortalSceneDados.Tela s) {
        var fs = BestiarioPortalSceneDados.Filtro.values();
        int n = fs.length;
        // Cells share 924 px minus 4 px gaps, less 1 px, with integer division. Four filters would
        // give (924-12)/4 - 1 = 227.
        int cell = (924 - 4 * (n - 1)) / n - 1;
        int ny = 472, nh = 32;
        for (int i = 0; i < n; i++) {
            // The active filter is highlighted only while no detail sheet is open.
            boolean sel = fs[i] == s.v.filtro && s.v.detalhe.isEmpty();
            int x = 18 + i * (cell + 4);
            String key = "fb-filtro:" + fs[i].id();
            double ov = s.over(key);
            ChampionsPortalStyle.button(c, x, ny, cell, nh, ov, sel, true, 0xFF6FF0D8);
            String rot = BestiarioPortalSceneDados.filtro(fs[i]);
            double lw = c.textWidth(rot, 11);
            // The label is centred by its measured width and limited to the cell minus 12 px.
            tx(c, rot, x + (cell - lw) / 2, ny + 11, 11, sel || ov > 0.3 ? TEXT : MUTED, cell - 12);
            s.v.botoes.add(new PortalScene.Hit(key, rot, x, ny, cell, nh, true));
        }
    }
    /** Quadrilátero com cor por vértice, desenhado como dois triângulos. */
    static void quad(GachaScene.Canvas c, double x0, double y0, int c0, double x1, double y1, int c1, double x2, double y2, int c2, double x3, double y3, int c3) {
        // The quad is split along the 0–2 diagonal, so corners must be given in perimeter order.
        c.triangle(x0, y0, c0, x1, y1, c1, x2, y2, c2);
        c.triangle(x0, y0, c0, x2, y2, c2, x3, y3, c3);
    }

    static void gradV(GachaScene.Canvas c, double x, double y, double w, double h, int top, int bot) {
        // Top corners take top and bottom corners take bot, giving a vertical gradient.
        quad(c, x, y, top, x + w, y, top, x + w, y + h, bot, x, y + h, bot);
    }

    static void gradH(GachaScene.Canvas c, double x, double y, double w, double h, int l, int r) {
        // A zero or negative width draws nothing; an empty progress bar has f = 0.
        if (w <= 0) {
            return;
        }
        quad(c, x, y, l, x + w, y, r, x + w, y + h, r, x, y + h, l);
    }

}
