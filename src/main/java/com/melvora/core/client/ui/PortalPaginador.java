/*
 * Computes and draws the page label shown between a portal's previous and next buttons, as current
 * page over page count.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.portal.PortalModel;
import com.melvora.core.api.portal.PortalState;

public final class PortalPaginador {
    private PortalPaginador() {
    }

    /**
     * Returns {page, pages}, with pages 0 when the total is unknown. Local results use
     * ceil(linhas/size); server results start from the cursors: size 20, s.page 0 and previous
     * cursor "40|95" give start 60, page 4 of ceil(95/20) = 5.
     */
    public static int[] estado(PortalState s, int linhas, int porPagina) {
        int size = Math.max(1, porPagina);
        PortalModel m = s.model();
        int locais = Math.max(1, (linhas + size - 1) / size);
        if (!m.serverSearch() || m.nextCursor().isEmpty() && m.previousCursor().isEmpty()) return new int[]{Math.min(locais, s.page + 1), locais};
        long[] prox = cursor(m.nextCursor());
        long[] ant = cursor(m.previousCursor());
        long inicio = ant != null ? ant[0] + size : prox != null ? prox[0] - size : 0L;
        long total = prox != null && prox[1] >= 0L ? prox[1] : ant != null && ant[1] >= 0L ? ant[1] : -1L;
        int pagina = (int) Math.max(1L, inicio / size + 1L + s.page);
        // Without a total, an empty next cursor means this is the last page, so the page number
        // doubles as the count.
        if (total < 0L) return new int[]{pagina, m.nextCursor().isEmpty() ? pagina : 0};
        int paginas = (int) Math.max(1L, (total + size - 1L) / size);
        return new int[]{Math.min(pagina, paginas), paginas};
    }

    public static String rotulo(PortalState s, int linhas, int porPagina) {
        int[] e = estado(s, linhas, porPagina);
        return e[0] + "/" + (e[1] > 0 ? Integer.toString(e[1]) : "?");
    }

    /**
     * Parses "start|total" or a bare "start" (total -1); null, empty or non-numeric input gives
     * null.
     */
    static long[] cursor(String c) {
        if (c == null || c.isEmpty()) return null;
        int b = c.indexOf('|');
        try {
            long ini = Long.parseLong(b < 0 ? c : c.substring(0, b));
            long tot = b < 0 ? -1L : Long.parseLong(c.substring(b + 1));
            return new long[]{ini, tot};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static void desenhar(GachaScene.Canvas c, PortalScene.Hit prev, PortalScene.Hit next, String rotulo, int cor) {
        if (prev == null || next == null) return;
        // The label is placed at the midpoint of the gap between the buttons, at least 20 wide,
        // with the gap narrowed by 4.
        double meio = (prev.x() + prev.w() + next.x()) / 2d;
        int largura = Math.max(20, next.x() - (prev.x() + prev.w()) - 4);
        c.text(rotulo, meio, prev.y() + (prev.h() - 10) / 2d + 1d, 10d, cor, true, largura);
    }
}
