/*
 * Builds and draws the battle-pass screen on an immediate-mode canvas laid out in 960x540
 * coordinates, and turns its clicks into portal root actions. bind parses the model's passe JSON
 * node into a View kept per PortalState in a weak map; draw, controls, cues and perform each look
 * that View up and do nothing useful when it is absent. draw advances client-only animation state
 * every frame (scroll easing, confirm hold, effect timers) and records measured rectangles for the
 * tabs and the back button, which controls then reuses so hit areas line up with what was drawn.
 * perform maps ps- keys either to local View changes or to root(), which fills the matching model
 * action's fields and asks the state for a confirmed payload.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.ChampionsCantoClient;
import com.melvora.core.api.portal.PortalModel;
import com.melvora.core.api.portal.PortalState;
import com.melvora.core.api.portal.PresentationMotion;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Tela nativa do passe de batalha no canvas imediato: cabecalho com abas, heroi com nivel e compra,
 * trilha premium/gratis em colunas, regua e navegacao. O estado nasce no bind, anima por tempo e as
 * acoes viram root actions do portal.
 */
final class PassPortalScene {
    /**
     * Shared ARGB colours kept as signed ints; text, accent and panel colours reused across all
     * sections below.
     */
    static final int TEXT = -1774093;
    static final int MUTED = -7561812;
    static final int DIM = -10588548;
    static final int LORE = -4602673;
    static final int GOLD = -1325720;
    static final int GOLD_HI = -6234;
    static final int SALMON = -1336451;
    static final int GREEN = -7414900;
    static final int CLUB = -10701569;
    static final int CLUB_HI = -4921601;
    static final int LUMEN = -4921601;
    static final int PANEL = -267379929;

    private PassPortalScene() {}

    /**
     * Both arrays are indexed by Rec.rar, which bind clamps to 0..4, so each must keep exactly
     * five entries; RAR tints frames, glows and bursts, RAR_TXT colours reward names.
     */
    static final int[] RAR = {-4931896, -7414900, -8601360, -4807453, -1325720};
    static final int[] RAR_TXT = {-1774093, -4854861, -5646089, -2898187, -6234};
    static final String ICON_LUM = "championscore:textures/legacy/necrotempus/textures/iconlumen.png";
    /**
     * Track geometry in canvas pixels: COLS columns are visible, level n sits at TX + (n - shown)
     * * STEP and each card is CW x CH, so STEP 103 against CW 96 leaves a 7 px gap. PY and GY are
     * the premium and free row tops, RY the connecting thread, RUY/RUH the ruler row and
     * NAV_Y/NAV_H the bottom navigation.
     */
    static final int COLS = 8;
    static final int TX = 93;
    static final int STEP = 103;
    static final int CW = 96;
    static final int PY = 192;
    static final int CH = 82;
    static final int RY = 296;
    static final int GY = 320;
    static final int RUY = 418;
    static final int RUH = 24;
    static final int NAV_Y = 472;
    static final int NAV_H = 32;
    /**
     * HY/HH bound the hero band, LX/LW the track label column on the left, and the INS_ values the
     * inspector panel that overlays the right side of the track.
     */
    static final int HY = 84;
    static final int HH = 93;
    static final int LX = 18;
    static final int LW = 69;
    static final int INS_X = 606;
    static final int INS_Y = 184;
    static final int INS_W = 321;
    static final int INS_H = 282;

    /**
     * Theme: acc is the general accent, prem and free colour the two tracks, each with a brighter
     * Hi variant; fundo is an optional background texture, tint is laid over it only when
     * non-zero, veu is the base opacity of the darkening veil, and the two emblems are shown with
     * and without premium access.
     */
    record Tema(int acc, int accHi, int prem, int premHi, int free, int freeHi, String fundo, int tint, double veu, String emblema, String emblemaOff) {}

    /**
     * One reward of the dic dictionary: item is drawn as an item when non-empty, otherwise tex as
     * a texture; rar is 0..4 after bind, qtd is the amount, and cosm chooses the generic
     * description when lore is empty.
     */
    record Rec(String item, String tex, String nome, int rar, long qtd, String tipo, boolean cosm, String lore) {}

    /**
     * A tab to another pass: its label key, level, count of ready rewards for the corner badge,
     * emblem and its own accent colours.
     */
    record Aba(String id, String rot, int nivel, int prontos, String emblema, int acc, int accHi) {}

    /**
     * One XP source row on the XP tab: texture, name, value and subtitle, all passed through
     * s.text.
     */
    record Fonte(String tex, String nome, String valor, String sub) {}

    /**
     * One row of the season tab's active or previous pass lists, with its accent colour.
     */
    record Linha(String rot, String sub, String fim, String emblema, int acc) {}

    /**
     * Server fields are overwritten by every bind; the client-only fields survive rebinding and
     * carry scroll, selection, overlay and effect timestamps. Timestamps are in PortalState.time
     * seconds, and -99 or -1 act as "never", keeping elapsed-time checks far outside their
     * windows.
     */
    static final class View {
        String id = "", nome = "", fim = "", premium = "nao", premRot = "", premAte = "", motivo = "", lumens = "0";
        String xp = "0", alvo = "1", momentoId = "", momentoTipo = "", lastRevision = "", ui = "";
        String xpTitulo = "", xpRank = "", tempTitulo = "", tempSub = "", tempDatas = "", tempPremium = "";
        Tema tema = new Tema(-7024670, -3608840, -1325720, -6234, -8398402, -3541786, "", 0, 0.8, "", "");
        /**
         * sel is the selected tab index, marco the milestone interval, and momDe/momPara the level
         * range a level-up moment shows.
         */
        int nivel = 1, max = 1, pct = 0, preco = 0, esperando = 0, prontos = 0, marco = 10, sel = 0, momDe = 0, momPara = 0;
        int tempSeg = 0;
        boolean fimAlerta, podeComprar, previa, temXp;
        List<Rec> dic = List.of();
        /**
         * p and g hold one dic index per level for the premium and free rows, -1 for no reward and
         * -2 for a placeholder card; e holds two status chars per level, premium first: 'r' ready,
         * 'c' claimed, 'l' needs premium, padded with 'n'.
         */
        int[] p = new int[0], g = new int[0];
        String e = "";
        List<Aba> abas = List.of();
        List<Fonte> fontes = List.of();
        List<String> regras = List.of();
        List<Linha> ativos = List.of(), anteriores = List.of();
        // Estado so do cliente:
        double first = -1, shown = -1;
        /**
         * first is the target leftmost level of the track window and shown the eased value
         * actually drawn, both -1 until bind anchors them; selLevel -1 means no inspector,
         * selTrack 0 is premium and 1 free, and tab is 0 track, 1 XP, 2 season.
         */
        int selLevel = -1, selTrack = 0, tab = 0;
        /**
         * confirm opens the purchase overlay; holdStart is when the confirm button was first seen
         * pressed (-1 when not held) and confirmAge drives the overlay fade-in.
         */
        boolean confirm; double holdStart = -1, confirmAge = 99;
        /**
         * Claim animations keyed "level:track" to their start time; claimFx draws and prunes them
         * and cues plays one sound set per key.
         */
        final Map<String, Double> fx = new HashMap<>();
        /**
         * Start times of the level-up, premium unlock, tab switch, moment and multi-claim effects;
         * allCount is how many cells the last multi-claim covered.
         */
        double levelFx = -99, unlockFx = -99, tabFx = -99, momentFx = -99, allFx = -99; int allCount = 0;
        /**
         * Ids of sounds already played, so each cue fires once per View.
         */
        final Set<Integer> cues = new HashSet<>();
        // retangulos das abas do ultimo desenho (x, y, w, h), para o clique casar com o pixel
        final List<double[]> tabRects = new ArrayList<>();
        final Map<String, Integer> width = new HashMap<>();
        // curva por nivel, desenhada em escala log
        double[] curve = new double[0];
        /**
         * Preformatted total shown under the XP curve.
         */
        String curvaTotal = "";
        // referencia de tempo para o relogio andar entre bindings
        double bound;
        // area clicavel do botao Voltar (medida no desenho), para o alvo casar com o pixel
        final int[] voltar = {690, 120};
    }

    /**
     * Weak keys let a View disappear together with its PortalState; the synchronized wrapper also
     * locks compound calls such as computeIfAbsent.
     */
    private static final Map<PortalState, View> VIEWS = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Needs a bound View and reads the kind from the state's current model, so a model that is no
     * longer a pass turns the scene off even before the next bind.
     */
    static boolean active(PortalState s) {
        View v = VIEWS.get(s);
        return v != null && v.max > 0 && (s.model().kind().equals("pass") || s.model().kind().equals("pass_event"));
    }

    /**
     * Creates an all-default View on first use; bind is the caller here that relies on this.
     */
    static View view(PortalState s) {
        return VIEWS.computeIfAbsent(s, k -> new View());
    }

    /**
     * Traduz o no `passe` do JSON em estado para o desenho nativo. Campos ausentes usam defaults;
     * JSON invalido descarta a view.
     */
    static void bind(PortalState s, JsonObject node) {
        // Any Gson cast or parse failure in the body, such as a non-object array element, lands in
        // the catch and removes the View, so the scene simply stops being active.
        try {
            JsonObject model = node != null && node.has("model") ? node.getAsJsonObject("model") : null;
            // A model without passe or kind drops any previous View, so stale pass data is never
            // drawn for a different screen.
            if (model == null || !model.has("passe") || !model.has("kind")) {
                VIEWS.remove(s);
                return;
            }
            String kind = model.get("kind").getAsString();
            if (!kind.equals("pass") && !kind.equals("pass_event")) {
                VIEWS.remove(s);
                return;
            }
            JsonObject j = model.getAsJsonObject("passe");
            View v = view(s);
            // The previous id, status string, access level and level are kept so the revision diff
            // below can detect claims, level-ups and premium unlocks.
            String oldId = v.id, oldE = v.e, oldPrem = v.premium;
            int oldNivel = v.nivel;
            // An empty lastRevision means this View was never bound; a first bind plays no claim,
            // level or tab effects.
            boolean first = v.lastRevision.isEmpty();
            v.id = str(j, "id", "pass"); v.nome = str(j, "nome", ""); v.fim = str(j, "fim", "");
            v.fimAlerta = bool(j, "fimAlerta");
            v.premium = str(j, "premium", "nao"); v.premRot = str(j, "premRot", ""); v.premAte = str(j, "premAte", "");
            v.preco = num(j, "preco", 0); v.lumens = str(j, "lumens", "0");
            v.podeComprar = bool(j, "podeComprar"); v.motivo = str(j, "motivo", ""); v.esperando = num(j, "esperando", 0);
            // nivel is at least 1 and max is clamped to 1..300; max sizes p and g and the padding
            // of e, so this cap also bounds those arrays.
            v.nivel = Math.max(1, num(j, "nivel", 1)); v.max = Math.max(1, Math.min(300, num(j, "max", 1)));
            // pct is clamped to 0..100 because it scales the hero bar and the thread segment
            // directly.
            v.xp = str(j, "xp", "0"); v.alvo = str(j, "alvo", "1"); v.pct = Math.max(0, Math.min(100, num(j, "pct", 0)));
            // marco is at least 1 so marco() never computes n % 0.
            v.prontos = num(j, "prontos", 0); v.marco = Math.max(1, num(j, "marco", 10)); v.previa = bool(j, "previa"); v.ui = str(j, "ui", "");
            v.tema = tema(j.has("tema") ? j.getAsJsonObject("tema") : new JsonObject());
            List<Rec> dic = new ArrayList<>();
            // At most 400 rewards are read; r is clamped to 0..4 so RAR lookups stay in range, and
            // a missing q defaults to 1, which qtd renders as empty.
            if (j.has("dic")) for (JsonElement el : j.getAsJsonArray("dic")) {
                JsonObject o = el.getAsJsonObject();
                dic.add(new Rec(str(o, "i", ""), str(o, "x", ""), str(o, "n", ""),
                        Math.max(0, Math.min(4, num(o, "r", 0))), lng(o, "q", 1), str(o, "t", ""),
                        bool(o, "c"), str(o, "l", "")));
                if (dic.size() >= 400) break;
            }
            v.dic = List.copyOf(dic);
            // ints always returns max entries padded with -1, so rec() and placeholder() can index
            // n - 1 for any level 1..max.
            v.p = ints(j, "p", v.max); v.g = ints(j, "g", v.max);
            String e = str(j, "e", "");
            // e is padded with "nn" pairs until it covers 2 * max chars, e.g. max 3 with e "rc"
            // becomes "rcnnnn"; a longer e is left untouched.
            StringBuilder sb = new StringBuilder(e);
            while (sb.length() < v.max * 2) sb.append("nn");
            v.e = sb.toString();
            List<Aba> abas = new ArrayList<>();
            // At most 6 tabs are read; a tab without its own acc or accHi falls back to the theme
            // colours parsed just above, which is why tema is built first.
            if (j.has("abas")) for (JsonElement el : j.getAsJsonArray("abas")) {
                JsonObject o = el.getAsJsonObject();
                abas.add(new Aba(str(o, "id", ""), str(o, "rot", ""), num(o, "nivel", 1), num(o, "prontos", 0),
                        str(o, "emblema", ""), color(str(o, "acc", ""), v.tema.acc()), color(str(o, "accHi", ""), v.tema.accHi())));
                if (abas.size() >= 6) break;
            }
            v.abas = List.copyOf(abas);
            // sel is clamped into the tab list and is 0 when there are no tabs, e.g. three tabs
            // and sel 7 give 2.
            v.sel = Math.max(0, Math.min(Math.max(0, abas.size() - 1), num(j, "sel", 0)));
            List<Fonte> fontes = new ArrayList<>();
            // At most 8 XP sources are read, which keeps comoGanhar's rows at least 41 px tall.
            if (j.has("fontes")) for (JsonElement el : j.getAsJsonArray("fontes")) {
                JsonObject o = el.getAsJsonObject();
                fontes.add(new Fonte(str(o, "x", ""), str(o, "n", ""), str(o, "v", ""), str(o, "s", "")));
                if (fontes.size() >= 8) break;
            }
            v.fontes = List.copyOf(fontes);
            v.xpTitulo = str(j, "xpTitulo", ""); v.xpRank = str(j, "xpRank", "");
            // A missing temp object becomes an empty one, so every season field below takes its
            // default.
            JsonObject t = j.has("temp") ? j.getAsJsonObject("temp") : new JsonObject();
            // bound stamps the bind time so temporada can count tempSeg down between rebinds.
            v.bound = s.time;
            v.curvaTotal = str(j, "curvaTotal", "");
            if (j.has("curva")) {
                JsonArray ca = j.getAsJsonArray("curva");
                // At most 300 curve values are read, matching the level cap.
                v.curve = new double[Math.min(300, ca.size())];
                for (int i = 0; i < v.curve.length; i++) v.curve[i] = ca.get(i).getAsDouble();
            }
            v.tempTitulo = str(t, "titulo", ""); v.tempSub = str(t, "sub", ""); v.tempDatas = str(t, "datas", "");
            v.tempSeg = num(t, "seg", 0); v.tempPremium = str(t, "premium", "");
            List<String> regras = new ArrayList<>();
            // At most 8 rule lines are kept.
            if (t.has("regras")) for (JsonElement el : t.getAsJsonArray("regras")) {
                regras.add(el.getAsString());
                if (regras.size() >= 8) break;
            }
            v.regras = List.copyOf(regras);
            v.ativos = linhas(t, "ativos"); v.anteriores = linhas(t, "anteriores");
            JsonObject mo = j.has("momento") ? j.getAsJsonObject("momento") : new JsonObject();
            // A moment scene starts only for a non-empty momento id different from the last one
            // seen, so repeating the same id on later revisions does not replay it.
            String mid = str(mo, "id", "");
            if (!mid.isEmpty() && !mid.equals(v.momentoId)) { v.momentoId = mid; v.momentoTipo = str(mo, "tipo", ""); v.momDe = num(mo, "de", 0); v.momPara = num(mo, "para", 0); v.momentFx = s.time; }
            // A missing revision becomes "x", so any successful bind marks the View as bound for
            // the next comparison.
            v.lastRevision = str(model, "revision", "x");
            // Mesmo passe entre revisoes: celula que passou de 'r' para 'c' foi resgatada.
            if (!first && oldId.equals(v.id)) {
                // Newly claimed cells get start times staggered 0.06 s apart, e.g. three claims
                // start at t, t+0.06 and t+0.12; claimFx and cues then work from these fx entries.
                int claimed = 0;
                // n * 2 <= oldE.length() keeps the old string in range, while the new e is at
                // least 2 * max chars after padding.
                for (int n = 1; n <= v.max && n * 2 <= oldE.length(); n++) for (int k = 0; k < 2; k++) {
                    char a = oldE.charAt((n - 1) * 2 + k), b = v.e.charAt((n - 1) * 2 + k);
                    if (a == 'r' && b == 'c') { v.fx.put(n + ":" + k, s.time + claimed * 0.06); claimed++; }
                }
                // Two or more claims also start the summary plate; a single claim resets allCount
                // to 0 so cues picks the single-claim sound set.
                if (claimed > 1) { v.allFx = s.time; v.allCount = claimed; }
                else if (claimed == 1) v.allCount = 0;
                // A level rise records the old and new level so hero shows the old number first
                // and the moment title can count levels gained.
                if (v.nivel > oldNivel) { v.levelFx = s.time; v.momDe = oldNivel; v.momPara = v.nivel; }
                // Gaining any access from "nao" starts the unlock moment, typed club or premium so
                // momentScene picks its colours and texts.
                if (oldPrem.equals("nao") && !v.premium.equals("nao")) { v.unlockFx = s.time; v.momentoTipo = v.premium.equals("club") ? "club" : "premium"; }
            } else if (!first) {
                // A bind for a different pass id closes the inspector and overlay, drops pending
                // claim effects, starts the tab fade and clears first so the window is anchored
                // again below.
                v.tabFx = s.time; v.selLevel = -1; v.first = -1; v.fx.clear(); v.confirm = false;
            }
            if (v.first < 0) {
                // ancora a faixa uma vez: ~3 niveis a esquerda do atual
                v.first = clampFirst(v, v.nivel - 3);
                // shown snaps to first on the first anchor or a pass change, so the track does not
                // glide over from an unrelated pass; otherwise it eases from where it was.
                if (v.shown < 0 || !oldId.equals(v.id)) v.shown = v.first;
            }
        } catch (RuntimeException bad) {
            VIEWS.remove(s);
        }
    }

    // --- bind ---

    private static Tema tema(JsonObject o) {
        // Every colour falls back to the same defaults the View starts with; an empty tint becomes
        // 0, which hero and temporada read as "no tint overlay".
        int acc = color(str(o, "acc", ""), -7024670);
        return new Tema(acc, color(str(o, "accHi", ""), -3608840),
                color(str(o, "prem", ""), -1325720), color(str(o, "premHi", ""), -6234),
                color(str(o, "free", ""), -8398402), color(str(o, "freeHi", ""), -3541786),
                str(o, "fundo", ""), str(o, "tint", "").isEmpty() ? 0 : color(str(o, "tint", ""), 0), dbl(o, "veu", 0.8),
                str(o, "emblema", "dragonminez:textures/item/champions/active_pass.png"),
                str(o, "emblemaOff", "dragonminez:textures/item/champions/pass.png"));
    }

    private static List<Linha> linhas(JsonObject t, String key) {
        // At most 4 rows are kept per list; a row without acc gets the default accent.
        List<Linha> l = new ArrayList<>();
        if (t.has(key)) for (JsonElement el : t.getAsJsonArray(key)) {
            JsonObject o = el.getAsJsonObject();
            l.add(new Linha(str(o, "rot", ""), str(o, "sub", ""), str(o, "fim", ""), str(o, "emblema", ""),
                    color(str(o, "acc", ""), -7024670)));
            if (l.size() >= 4) break;
        }
        return List.copyOf(l);
    }

    private static int[] ints(JsonObject j, String k, int n) {
        // Returns exactly n ints: positions beyond the JSON array stay -1 and JSON entries beyond
        // n are ignored.
        int[] r = new int[n]; Arrays.fill(r, -1);
        if (!j.has(k)) return r;
        JsonArray a = j.getAsJsonArray(k);
        for (int i = 0; i < Math.min(n, a.size()); i++) r[i] = a.get(i).getAsInt();
        return r;
    }

    // --- leitura tolerante ---

    /** Campo ausente ou de tipo errado devolve o default. */
    static String str(JsonObject o, String k, String d) {
        // A JSON null or nested object is not a primitive and yields the default; a numeric
        // primitive comes back as its text.
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : d;
    }

    static int num(JsonObject o, String k, int d) {
        // Decimals are rounded with Math.round, e.g. 2.5 gives 3 and -2.5 gives -2; a non-numeric
        // value falls back to the default.
        try { return o.has(k) ? (int) Math.round(o.get(k).getAsDouble()) : d; } catch (RuntimeException e) { return d; }
    }

    static long lng(JsonObject o, String k, long d) {
        // Unlike num, no rounding is applied; anything Gson cannot read as a long yields the
        // default.
        try { return o.has(k) ? o.get(k).getAsLong() : d; } catch (RuntimeException e) { return d; }
    }

    static double dbl(JsonObject o, String k, double d) {
        try { return o.has(k) ? o.get(k).getAsDouble() : d; } catch (RuntimeException e) { return d; }
    }

    static boolean bool(JsonObject o, String k) {
        // A missing key is false, and so is a value Gson cannot read as a boolean.
        try { return o.has(k) && o.get(k).getAsBoolean(); } catch (RuntimeException e) { return false; }
    }

    static int color(String hex, int d) {
        // Accepts "RRGGBB" with or without '#', forced fully opaque, e.g. "#336699" gives
        // 0xFF336699; an eight-digit value overflows parseInt and, like any other bad text,
        // returns the default.
        try { return hex.isEmpty() ? d : 0xFF000000 | Integer.parseInt(hex.replace("#", ""), 16); }
        catch (RuntimeException e) { return d; }
    }

    /** Status de uma celula: trilha (track 0 = premium) e nivel. */
    static char st(View v, int n, int track) {
        // Two chars per level, premium first, e.g. level 3 on the free track reads index (3 - 1) *
        // 2 + 1 = 5; levels out of 1..max or past the string read as 'n'.
        int i = (n - 1) * 2 + track;
        return n >= 1 && n <= v.max && i < v.e.length() ? v.e.charAt(i) : 'n';
    }

    static Rec rec(View v, int n, int track) {
        // Track 0 reads p, any other track g; a -1 or -2 slot or an index outside dic gives null,
        // so callers treat the cell as empty.
        if (n < 1 || n > v.max) return null;
        int idx = (track == 0 ? v.p : v.g)[n - 1];
        return idx >= 0 && idx < v.dic.size() ? v.dic.get(idx) : null;
    }

    static boolean placeholder(View v, int n, int track) {
        // -2 marks a "coming soon" cell that card draws dashed and without a reward.
        return n >= 1 && n <= v.max && (track == 0 ? v.p : v.g)[n - 1] == -2;
    }

    /**
     * The last level always counts as a milestone, e.g. marco 10 and max 25 give 10, 20 and 25.
     */
    static boolean marco(View v, int n) { return n == v.max || n % v.marco == 0; }

    /**
     * Keeps the window inside 1..max - COLS + 1, e.g. max 30 allows 1..23 and any max up to 8 pins
     * it at 1.
     */
    static double clampFirst(View v, double f) { return Math.max(1, Math.min(Math.max(1, v.max - COLS + 1), f)); }

    // --- colunas ---

    static double colX(View v, int n) { return TX + (n - v.shown) * STEP; }

    // --- acoes ---

    /** Converte action nativa em root action do portal. Confirmacao abre overlay; nunca paga sozinha. */
    static String perform(PortalState s, String key) {
        // Returns null for keys outside this scene's ps- prefix, "" when the key was handled
        // locally or nothing may be sent, and otherwise the payload produced by root().
        if (!key.startsWith("ps-")) return null;
        View v = VIEWS.get(s); if (v == null) return "";
        // While the purchase overlay is open only cancel and confirm react; every other key is
        // swallowed.
        if (v.confirm) {
            if (key.equals("ps-cancel")) { v.confirm = false; v.holdStart = -1; return ""; }
            if (key.equals("ps-confirm")) {
                // Soltar antes de 0.4 s de pressao nao confirma.
                if (v.holdStart >= 0 && s.time - v.holdStart < 0.4) { v.holdStart = -1; return ""; }
                // Closing the overlay before root means a refused or empty payload still leaves
                // the screen usable.
                v.confirm = false; v.holdStart = -1;
                return root(s, "comprar", Map.of());
            }
            return "";
        }
        // Back leaves the screen through the client and sends nothing.
        if (key.equals("ps-voltar")) { ChampionsCantoClient.voltar(); return ""; }
        if (key.startsWith("ps-aba:")) {
            // The tab index follows "ps-aba:"; choosing the tab already selected sends nothing,
            // any other sends the aba action and the server's rebind changes the pass.
            int i = Integer.parseInt(key.substring(7));
            if (i == v.sel) return "";
            return root(s, "aba", Map.of("indice", Integer.toString(i)));
        }
        // Switching between track, XP and season tabs is local only and also closes the inspector.
        if (key.startsWith("ps-nav:")) { v.tab = Integer.parseInt(key.substring(7)); v.selLevel = -1; return ""; }
        if (key.equals("ps-recompensas")) return root(s, "recompensas", Map.of());
        // first is rounded before stepping so paging always lands on whole levels, e.g. first 5
        // with max 30 goes to 13 on next and back to 1 on prev.
        if (key.equals("ps-prev")) { v.first = clampFirst(v, Math.round(v.first) - COLS); return ""; }
        if (key.equals("ps-next")) { v.first = clampFirst(v, Math.round(v.first) + COLS); return ""; }
        if (key.equals("ps-scroll+")) { v.first = clampFirst(v, Math.round(v.first) + 1); return ""; }
        if (key.equals("ps-scroll-")) { v.first = clampFirst(v, Math.round(v.first) - 1); return ""; }
        // Jumps back to the anchor bind uses: three levels left of the current one, clamped.
        if (key.equals("ps-meu")) { v.first = clampFirst(v, v.nivel - 3); return ""; }
        // Positioning by click happens in ruler(s, localX); the ruler key itself only needs to be
        // consumed.
        if (key.equals("ps-ruler")) return "";
        if (key.equals("ps-buy")) {
            // The overlay opens only when buying is allowed, with a fresh fade and no hold in
            // progress.
            if (v.podeComprar) { v.confirm = true; v.confirmAge = 0; v.holdStart = -1; }
            return "";
        }
        if (key.equals("ps-tudo")) return root(s, "resgatar_tudo", Map.of());
        if (key.equals("ps-insp-x")) { v.selLevel = -1; return ""; }
        if (key.startsWith("ps-card:")) {
            String[] p = key.substring(8).split(":");
            // Clicking the same level and track again closes the inspector; any other cell
            // switches it.
            int n = Integer.parseInt(p[0]), t = Integer.parseInt(p[1]);
            // Clicar de novo a mesma celula fecha o inspetor.
            if (v.selLevel == n && v.selTrack == t) v.selLevel = -1; else { v.selLevel = n; v.selTrack = t; }
            return "";
        }
        if (key.startsWith("ps-claim:")) {
            // Level and track are forwarded as the strings parsed from the key.
            String[] p = key.substring(9).split(":");
            return root(s, "resgatar", Map.of("nivel", p[0], "trilha", p[1]));
        }
        if (key.equals("ps-insp-go")) {
            // The inspector's action claims a ready cell or, for a premium-locked cell when buying
            // is allowed, opens the purchase overlay; other states do nothing.
            if (v.selLevel < 1) return "";
            char c = st(v, v.selLevel, v.selTrack);
            if (c == 'r') return root(s, "resgatar", Map.of("nivel", Integer.toString(v.selLevel), "trilha", Integer.toString(v.selTrack)));
            if (c == 'l' && v.podeComprar) { v.confirm = true; v.confirmAge = 0; v.holdStart = -1; }
            return "";
        }
        // Pushing both moment timestamps to -99 makes moment() exceed 2.6, ending the scene and
        // its full-screen skip target.
        if (key.equals("ps-skip")) { v.momentFx = -99; v.unlockFx = -99; return ""; }
        return "";
    }

    static String root(PortalState s, String action, Map<String, String> values) {
        // Nothing is sent while a request is pending or when the current model offers no action
        // with this id, so hidden controls cannot fire missing actions.
        if (s.pending) return "";
        PortalModel m = s.model();
        PortalModel.Action a = m.actions().stream().filter(x -> x.id().equals(action)).findFirst().orElse(null);
        if (a == null) return "";
        // The state's selection is parked and confirmation set to the action id only for the
        // duration of s.confirm(), then both are restored.
        String previous = s.selected; s.selected = "";
        s.confirmation = action; s.fields.clear();
        // Each field of the action takes the supplied value or, when absent, the field's own
        // default value.
        for (PortalModel.Field f : a.fields()) s.fields.put(f.id(), values.getOrDefault(f.id(), f.value()));
        String payload = s.confirm(); s.confirmation = ""; s.selected = previous;
        // A null payload clears the filled fields and is reported as "" like any other no-op.
        if (payload == null) s.fields.clear();
        return payload == null ? "" : payload;
    }

    /** Posiciona a janela pelo ponto clicado na regua (coordenada local). */
    static void ruler(PortalState s, double localX) {
        // Does nothing without a View.
        View v = VIEWS.get(s); if (v == null) return;
        // Ticks start at x 97, 4 px into the ruler, over 559 px; the click picks a level and
        // places it about four columns into the window, e.g. max 100 and a click halfway gives
        // round(1 + 50 - 4) = 47, a window of 47..54.
        double x0 = 97, w = rulerW() - 8;
        double k = (localX - x0) / w;
        v.first = clampFirst(v, Math.round(1 + k * v.max - 4));
    }

    /**
     * Shared by the ruler hit, the ruler drawing and the click mapping, so all three agree on its
     * width.
     */
    static int rulerW() { return 567; }

    // --- cena ---

    /** Controles invisiveis para cliques e hover, em coordenadas 960x540. */
    static List<PortalScene.Hit> controls(PortalState s) {
        // An empty list when there is no View, so nothing on screen is clickable.
        ArrayList<PortalScene.Hit> h = new ArrayList<>();
        View v = VIEWS.get(s); if (v == null) return h;
        // pending disables every control that would send a root action; purely local controls stay
        // enabled.
        boolean p = s.pending;
        // Durante a cena de momento a tela inteira e um alvo unico que pula a cena.
        if (moment(s, v) < 2.6) {
            // The skip target covers the whole area below the header and returns at once, so no
            // other control is reachable during the scene.
            h.add(new PortalScene.Hit("ps-skip", "", 0, 82, 960, 436, true)); return h;
        }
        // These rectangles mirror the layout in confirm(); confirm is enabled only while nothing
        // is pending and buying is allowed.
        if (v.confirm) {
            int x = 255, y = 111, w = 450, hh = 321;
            h.add(new PortalScene.Hit("ps-cancel", "@passe_ui_cancelar", x + 18, y + hh - 51, 135, 33, true));
            h.add(new PortalScene.Hit("ps-confirm", "@passe_ui_confirmar", x + 162, y + hh - 51, w - 180, 33, !p && v.podeComprar));
            return h;
        }
        // cabecalho
        h.add(new PortalScene.Hit("ps-voltar", "@passe_ui_voltar", v.voltar[0], 22, v.voltar[1], 26, true));
        // Only tabs actually drawn have rectangles, so tabs folded into "+N" get no target;
        // bounding by both sizes covers a rebind that changed the tab count before the next draw.
        for (int i = 0; i < v.tabRects.size() && i < v.abas.size(); i++) {
            double[] r = v.tabRects.get(i);
            h.add(new PortalScene.Hit("ps-aba:" + i, v.abas.get(i).rot(), (int) r[0], (int) r[1], (int) Math.ceil(r[2]), (int) r[3], !p));
        }
        String[] nav = {"@passe_ui_trilha", "@passe_ui_xp", "@passe_ui_temporada", "@passe_ui_recompensas"};
        int cell = 228;
        // Four 228 px cells with 4 px gaps starting at 18, i.e. x 18, 250, 482 and 714; the first
        // three are local, the last sends an action and is disabled while pending.
        for (int i = 0; i < 4; i++)
            h.add(new PortalScene.Hit(i == 3 ? "ps-recompensas" : "ps-nav:" + i, nav[i],
                    18 + i * (cell + 4), NAV_Y, cell, NAV_H, i < 3 || !p));
        // The remaining controls exist only on the track tab.
        if (v.tab != 0) return h;
        // The buy button appears only for players without any access.
        if (v.premium.equals("nao")) h.add(new PortalScene.Hit("ps-buy", "@passe_ui_desbloquear", 717, 94, 210, 33, v.podeComprar && !p));
        // Hits use the rounded target first rather than the eased shown, so during a slide the
        // targets already sit where the cards will end up.
        int f = (int) Math.round(v.first);
        for (int n = f; n < f + COLS && n <= v.max; n++) {
            double x = TX + (n - f) * STEP;
            for (int t = 0; t < 2; t++) {
                Rec r = rec(v, n, t); if (r == null) continue;
                double y = t == 0 ? PY : GY;
                // A ready cell gets a claim button over the card's bottom strip, and the card hit
                // is shortened by 19 px so the two areas never overlap.
                if (st(v, n, t) == 'r') h.add(new PortalScene.Hit("ps-claim:" + n + ":" + t, "@passe_ui_resgatar",
                        (int) x + 7, (int) y + CH - 18, 82, 16, !p));
                h.add(new PortalScene.Hit("ps-card:" + n + ":" + t, r.nome(), (int) x, (int) y, CW,
                        CH - (st(v, n, t) == 'r' ? 19 : 0), true));
            }
        }
        // Paging arrows are disabled at the ends of the range, matching the window limits of
        // clampFirst.
        h.add(new PortalScene.Hit("ps-prev", "←", 18, RUY, 32, RUH, v.first > 1));
        h.add(new PortalScene.Hit("ps-next", "→", 55, RUY, 32, RUH, v.first < v.max - COLS + 1));
        h.add(new PortalScene.Hit("ps-ruler", "", TX, RUY, rulerW(), RUH, true));
        h.add(new PortalScene.Hit("ps-meu", "@passe_ui_meu_nivel", 666, RUY, 84, RUH, true));
        // Claim-all needs at least one ready reward, no pending request and no preview mode.
        h.add(new PortalScene.Hit("ps-tudo", "@passe_ui_resgatar_tudo", 756, RUY, 171, RUH, v.prontos > 0 && !p && !v.previa));
        if (v.selLevel >= 1) {
            h.add(new PortalScene.Hit("ps-insp-x", "×", INS_X + INS_W - 27, INS_Y + 6, 21, 20, true));
            char c = st(v, v.selLevel, v.selTrack);
            // Enabled on the same condition that makes perform act on ps-insp-go.
            h.add(new PortalScene.Hit("ps-insp-go", "", INS_X + 12, INS_Y + INS_H - 45, INS_W - 24, 30,
                    !p && (c == 'r' || (c == 'l' && v.podeComprar))));
        }
        return h;
    }

    /**
     * Draws one frame and, as a side effect, advances the View's animation state; with reduced
     * true the scroll snaps, the tab fade, slide and claim effects are skipped and rotations are
     * frozen.
     */
    static void draw(GachaScene.Canvas c, PortalState s, boolean reduced) {
        View v = VIEWS.get(s); if (v == null) return;
        // Elapsed time since this View's previous frame, floored at 0 and capped at 0.25 s so a
        // stalled frame does not jump animations; the first frame gets 0.
        double dt = Math.min(0.25, Math.max(0, s.time - lastTime(v, s.time)));
        // Exponential easing closes 1 - e^(-14 dt) of the gap each frame, about 21 percent at 60
        // fps.
        v.shown = reduced ? v.first : v.shown + (v.first - v.shown) * (1 - Math.exp(-dt * 14));
        // Snapping within 0.002 levels stops endless sub-pixel easing.
        if (Math.abs(v.shown - v.first) < 0.002) v.shown = v.first;
        if (v.confirm) {
            v.confirmAge += dt;
            // The hold starts the first frame the confirm key is seen pressed; a released hold
            // older than 0.6 s is forgotten so the next press starts fresh, while perform only
            // accepts a hold of at least 0.4 s.
            if (s.pressed.equals("ps-confirm")) { if (v.holdStart < 0) v.holdStart = s.time; }
            else if (!s.pressed.equals("ps-confirm") && v.holdStart >= 0 && s.time - v.holdStart > 0.6) v.holdStart = -1;
        }
        // The header is drawn first on every tab because it measures the back button and tab
        // rectangles that controls reads.
        header(c, s, v);
        // A troca de aba entra com um fade curto e a trilha desliza alguns pixels.
        double tabIn = reduced ? 1 : Math.min(1, (s.time - v.tabFx) / 0.25);
        // During the 0.25 s after tabFx, the content is drawn through a fading canvas.
        GachaScene.Canvas content = tabIn < 1 ? new OpacityCanvas(c, PresentationMotion.ease(tabIn)) : c;
        // The track slides in from 6 px to the right as the fade eases in.
        double slide = reduced ? 0 : (1 - PresentationMotion.ease(tabIn)) * 6;
        // Tab 1 is the XP page, tab 2 the season page, and anything else the track page.
        if (v.tab == 1) comoGanhar(content, s, v);
        else if (v.tab == 2) temporada(content, s, v, reduced);
        else {
            hero(content, s, v, reduced);
            // The slide offset wraps only the track, so the hero and ruler stay fixed.
            if (slide > 0) content.pushTransform(slide, 0, 0, 1);
            track(content, s, v, reduced);
            if (slide > 0) content.popTransform();
            ruler(content, s, v);
            // The inspector and claim effects draw on the unfaded canvas, so they are not dimmed
            // by the tab fade.
            if (v.selLevel >= 1) inspector(c, s, v, reduced);
            claimFx(c, s, v, reduced);
        }
        nav(c, s, v);
        // Preview mode shows a centered badge at the top of the screen.
        if (v.previa) {
            String t = s.text("@passe_ui_previa"); double w = c.textWidth(t, 10) + 24;
            ChampionsPortalStyle.plate(c, (int) (480 - w / 2), 4, (int) w, 18, 4, -264230384);
            c.text(t, 480, 8, 10, GOLD_HI, true, (int) w);
        }
        // The purchase overlay and then the moment scene draw last, so they cover everything else.
        if (v.confirm) confirm(c, s, v, reduced);
        double mt = moment(s, v);
        if (mt < 2.6) momentScene(c, s, v, mt, reduced);
    }

    /**
     * Last frame time per View for the dt calculation; weak keys drop entries together with their
     * Views.
     */
    private static final Map<View, Double> LAST = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Stores now and returns the previous time, or now itself on the first call, which gives a dt
     * of 0.
     */
    private static double lastTime(View v, double now) { Double l = LAST.put(v, now); return l == null ? now : l; }

    // --- cabecalho e abas ---

    static void header(GachaScene.Canvas c, PortalState s, View v) {
        // The header is laid out right to left: the balance pill ends at x 906, the access chip
        // sits 6 px to its left, the back button 6 px left of that, and the tabs fill whatever
        // remains.
        Tema t = v.tema;
        // The subtitle starts just after the measured width of the fixed title word at size 9.
        c.text(" · " + s.text("@passe_ui_passes"), 28 + c.textWidth("CHAMPIONS", 9), 12, 9, MUTED, false, 300);
        String bal = fmt(v.lumens);
        // The pill is text width plus 34 px for the icon and padding.
        int pw = (int) Math.ceil(c.textWidth(bal, 11)) + 34, px = 906 - pw;
        ChampionsPortalStyle.button(c, px, 22, pw, 26, 0, false, true, LUMEN);
        c.texture(ICON_LUM, px + 8, 27, 16, 16, -1);
        c.text(bal, px + 28, 30, 11, LUMEN, false, pw - 30);
        // A cor do chip segue o acesso atual: club, gratis ou premium.
        String chip = s.text(v.premium.equals("club") ? "@passe_ui_chip_club" : v.premium.equals("nao") ? "@passe_ui_chip_gratis" : "@passe_ui_chip_premium");
        // Colour follows access: club colour for club, the free colour for "nao", the premium
        // colour otherwise.
        int chipCol = v.premium.equals("club") ? CLUB : v.premium.equals("nao") ? t.free() : t.prem();
        int cw = (int) Math.ceil(c.textWidth(chip, 11)) + 34, cx = px - 6 - cw;
        ChampionsPortalStyle.button(c, cx, 22, cw, 26, 0, false, true, chipCol);
        // Players with access see the emblem; free players see a plain square in the chip colour.
        if (!v.premium.equals("nao")) c.texture(t.emblema(), cx + 8, 27, 16, 16, -1);
        else GachaScene.rect(c, cx + 11, 32, 8, 8, chipCol);
        c.text(chip, cx + 28, 30, 11, v.premium.equals("club") ? CLUB_HI : v.premium.equals("nao") ? t.freeHi() : t.premHi(), false, cw - 30);
        // Voltar desenha a seta em retangulos.
        String back = s.text("@passe_ui_voltar"); int bw = (int) Math.ceil(c.textWidth(back, 10)) + 30, bx = cx - 6 - bw;
        // The back highlight brightens both the arrow and the label once above 0.3.
        double over = s.highlight("ps-voltar");
        ChampionsPortalStyle.button(c, bx, 22, bw, 26, over, false, true, -7024670);
        // Five one-pixel columns of heights 1, 3, 5, 7 and 9 form a left-pointing arrow whose tip
        // is the shortest column.
        for (int i = 0; i < 5; i++) GachaScene.rect(c, bx + 9 + i, 35 - i, 1, 1 + 2 * i, over > 0.3 ? TEXT : MUTED);
        c.text(back, bx + 20, 30, 10, over > 0.3 ? TEXT : MUTED, false, bw - 24);
        // The measured x and width feed the back button target in controls.
        v.voltar[0] = bx; v.voltar[1] = bw;
        // Tabs may use the space from x 28 up to 14 px before the back button.
        tabs(c, s, v, 28, 36, bx - 14);
    }

    /** Abas por nome; o que nao couber vira "+N" e deixa de ser clicavel (medido no pixel). */
    static void tabs(GachaScene.Canvas c, PortalState s, View v, int x0, int y, int xmax) {
        // Cleared every frame so only tabs drawn this frame can receive clicks.
        v.tabRects.clear();
        if (v.abas.isEmpty()) return;
        final int gap = 6;
        double total = 0;
        // Full-width layout including one gap per tab.
        for (Aba a : v.abas) total += tabW(c, s, a, false) + gap;
        // Compact mode starts when the full layout, minus the trailing gap, exceeds the room;
        // compact tabs drop their label except the selected one.
        boolean compact = total - gap > xmax - x0;
        double x = x0;
        for (int i = 0; i < v.abas.size(); i++) {
            Aba a = v.abas.get(i); boolean sel = i == v.sel;
            boolean comp = compact && !sel;
            double w = tabW(c, s, a, comp);
            // The first non-selected tab that would cross xmax becomes a "+N" badge for it and
            // every later tab, e.g. six tabs overflowing at the fourth show "+3"; the selected tab
            // is always drawn, even when it overflows.
            if (x + w > xmax && !sel) {
                int rest = v.abas.size() - i;
                ChampionsPortalStyle.button(c, (int) x, y, 34, 30, 0, false, true, v.tema.acc());
                c.text("+" + rest, x + 17, y + 10, 10, MUTED, true, 30);
                return;
            }
            tab(c, s, a, x, y, w, sel, comp, s.highlight("ps-aba:" + i));
            // The rectangle is recorded only for drawn tabs, which is what limits tab hits in
            // controls.
            v.tabRects.add(new double[]{x, y, w, 30.0});
            x += w + gap;
        }
    }

    static double tabW(GachaScene.Canvas c, PortalState s, Aba a, boolean comp) {
        // Widths must mirror tab(): 32 px for the emblem, the label plus 12, the level pill text
        // plus 9 and the remaining margins; compact drops the label part.
        String nv = Integer.toString(a.nivel());
        return comp ? 32 + c.textWidth(nv, 10) + 14
                : 32 + c.textWidth(s.text(a.rot()), 11) + 12 + c.textWidth(nv, 10) + 14 + 6;
    }

    static void tab(GachaScene.Canvas c, PortalState s, Aba a, double x, double y, double w, boolean sel, boolean comp, double over) {
        // The selected tab is tinted with its accent, gets a top line, a left edge and an
        // underline at y 79 just above the hero band; others get only a short accent tick at their
        // bottom.
        int acc = a.acc();
        ChampionsPortalStyle.plate(c, (int) x, (int) y, (int) w, 30, 6,
                sel ? UiTheme.mix(PANEL, acc, 0.2f) : UiTheme.mix(-938534622, -535354319, (float) over));
        if (sel) {
            GachaScene.rect(c, x + 6, y, w - 12, 1, a.accHi());
            GachaScene.rect(c, x, y + 6, 1, 18, UiTheme.withAlpha(acc, 0.9f));
            GachaScene.rect(c, x + 3, 79, w - 6, 1, acc);
            NucleoFx.glow(c, x + w / 2, 79, w * 0.5, acc, 0.3);
        } else GachaScene.rect(c, x + 6, y + 28, Math.min(20, w - 12), 1, UiTheme.withAlpha(acc, 0.55f));
        // Unselected tabs draw their emblem with a dimmed tint.
        if (!a.emblema().isEmpty()) c.texture(a.emblema(), x + 8, y + 6, 18, 18, sel ? -1 : -1715944756);
        double tx = x + 32;
        if (!comp) {
            String rot = s.text(a.rot());
            c.text(rot, tx, y + 10, 11, sel ? TEXT : MUTED, false, (int) Math.ceil(c.textWidth(rot, 11)) + 2);
            tx += c.textWidth(rot, 11) + 12;
        }
        String nv = Integer.toString(a.nivel());
        double nw = c.textWidth(nv, 10) + 9;
        ChampionsPortalStyle.plate(c, (int) tx, (int) y + 8, (int) nw, 15, 3, sel ? acc : UiTheme.withAlpha(acc, 0.35f));
        c.text(nv, tx + nw / 2, y + 11, 10, sel ? -16313828 : a.accHi(), true, (int) nw);
        // A badge with the ready count overhangs the tab's top-right corner.
        if (a.prontos() > 0) {
            String b = Integer.toString(a.prontos()); double bw = Math.max(17, c.textWidth(b, 9) + 9);
            NucleoFx.glow(c, x + w - 3, y - 1, 14, GOLD, 0.3);
            ChampionsPortalStyle.plate(c, (int) (x + w - bw + 4), (int) y - 8, (int) bw, 16, 3, -2050738);
            c.text(b, x + w - bw / 2 + 4, y - 4, 9, -14017528, true, (int) bw);
        }
    }

    // --- heroi ---

    static void hero(GachaScene.Canvas c, PortalState s, View v, boolean reduced) {
        // Draws the hero band: level emblem and number, XP bar, deadline, next reward preview and
        // the purchase or access block.
        Tema t = v.tema;
        if (!t.fundo().isEmpty()) {
            // The background is clipped to the band and darkened by 24 vertical strips whose
            // opacity is veu + (1 - veu) * 0.35 * (1 - k), e.g. veu 0.8 gives 0.87 on the left
            // easing to about 0.80 on the right.
            c.pushClip(18, HY, 924, HH);
            c.texture(t.fundo(), 18, -36, 924, 520, -1);
            if (t.tint() != 0) GachaScene.rect(c, 18, HY, 924, HH, UiTheme.withAlpha(t.tint(), 0.55f));
            for (int i = 0; i < 24; i++) {
                double k = i / 24.0;
                GachaScene.rect(c, 18 + 924 * k, HY, 39.5, HH,
                        UiTheme.withAlpha(-16315114, (float) (t.veu() + (1 - t.veu()) * 0.35 * (1 - k))));
            }
            // Eight overlapping horizontal strips, each about 5.2 px lower than the last, darken
            // the lower half of the band with opacity rising from 0 to 0.7.
            for (int i = 0; i < 8; i++) GachaScene.rect(c, 18, 135.15 + i * 93 * 0.45 / 8.0, 924, 6.23125,
                    UiTheme.withAlpha(-16315114, (float) (i / 8.0 * 0.8)));
            c.popClip();
        } else GachaScene.rect(c, 18, HY, 924, HH, PANEL);
        GachaScene.rect(c, 18, HY, 924, 1, UiTheme.withAlpha(t.acc(), 0.35f));
        // lado do nivel
        double rot = reduced ? 20 : s.time * 40;
        // Rotation runs at 40 degrees per second, or stays at a fixed angle in reduced mode.
        boolean prem = !v.premium.equals("nao");
        NucleoFx.draw(c, t.acc(), t.accHi(), 66, 131, 90, rot, 1);
        // Without access the inactive emblem is drawn with a dimming tint.
        c.texture(prem ? t.emblema() : t.emblemaOff(), 39, 104, 54, 54, prem ? -1 : -860306740);
        c.text(s.text("@passe_ui_nivel"), 112, 96, 9, MUTED, false, 80);
        // lf is the time since the last level-up; reduced mode uses 9 so every level-up effect
        // counts as finished.
        double lf = reduced ? 9 : s.time - v.levelFx;
        // For 0.4 s after a level-up the old level is shown while the bar fills, then the new one,
        // highlighted until 0.7 s.
        String lv = Integer.toString(lf < 0.4 && v.momDe > 0 ? v.momDe : v.nivel);
        c.text(lv, 112, 108, 30, lf < 0.7 ? t.accHi() : TEXT, false, 90);
        if (lf >= 0.2 && lf < 1.2) {
            // The rays fade in between 0.2 and 0.4 s, then fade out until 1.2 s while the ring
            // expands over 0.5 s.
            double a = lf < 0.4 ? (lf - 0.2) / 0.2 : Math.max(0, 1 - (lf - 0.4) / 0.8);
            NucleoFx.rays(c, 132, 128, 24, 110, 16, t.acc(), 0.8 * a, lf * 60);
            NucleoFx.glow(c, 132, 128, 60, t.acc(), 0.5 * a);
            NucleoFx.ring(c, 132, 128, 30 + 45 * Math.min(1, (lf - 0.2) / 0.5), NucleoFx.alpha(t.accHi(), a));
        }
        int bx = 192, bw = 315;
        // nome + percent
        c.text(fit(c, s.text(v.nome), 11, bw - 50), bx, 94, 11, t.accHi(), false, bw - 50);
        // The percentage is right-aligned to the bar's end.
        String pct = v.pct + "%"; c.text(pct, bx + bw - c.textWidth(pct, 10), 95, 10, MUTED, false, 50);
        // barra
        double ratio = v.pct / 100.0;
        // During the first 0.4 s after a level-up the bar sweeps up from the current percentage,
        // e.g. pct 20 at lf 0.2 shows 0.7, capped at a full bar.
        if (lf < 0.4 && v.momDe > 0) ratio = Math.min(1, v.pct / 100.0 + lf / 0.4);
        ChampionsPortalStyle.plate(c, bx, 116, bw, 11, 3, -536211176);
        GachaScene.rect(c, bx + 2, 119, (bw - 4) * ratio, 5, t.acc());
        GachaScene.rect(c, bx + 2, 119, (bw - 4) * ratio, 1, 1090519039);
        GachaScene.rect(c, bx + 1 + (bw - 4) * ratio, 117, 2, 9, t.accHi());
        // Localized texts are passed to s.text as "@key" or "@key|arg|arg"; numbers go through fmt
        // for thousand separators.
        String xp = s.text("@passe_ui_xp_de|" + fmt(v.xp) + "|" + fmt(v.alvo));
        c.text(fit(c, xp, 10, bw - 90), bx, 135, 10, TEXT, false, bw - 90);
        // At the last level the next-level label becomes the maximum text.
        String nx = v.nivel >= v.max ? s.text("@passe_ui_maximo") : s.text("@passe_ui_nivel_n|" + (v.nivel + 1));
        c.text(nx, bx + bw - c.textWidth(nx, 10), 135, 10, MUTED, false, 90);
        // relogio
        int alarm = v.fimAlerta ? SALMON : MUTED;
        // The clock and deadline turn to the alert colour when fimAlerta is set.
        clock(c, bx, 154, alarm);
        c.text(fit(c, s.text(v.fim), 10, bw - 16), bx + 14, 155, 10, alarm, false, bw - 16);
        // preview do proximo nivel
        int nx0 = 525, ny = 91, nw = 180, nh = 78;
        // The next-level preview shows the premium reward when the player has access; without
        // access it prefers the free reward and falls back to the premium one when the free slot
        // is empty; at max level it shows the completion text.
        ChampionsPortalStyle.panel(c, nx0, ny, nw, nh, PANEL, t.prem());
        int prox = Math.min(v.max, v.nivel + 1);
        Rec r = v.nivel >= v.max ? null : rec(v, prox, prem ? 0 : (rec(v, prox, 1) != null ? 1 : 0));
        c.text(fit(c, s.text("@passe_ui_proxima|" + prox), 10, nw - 18), nx0 + 10, ny + 8, 10, MUTED, false, nw - 18);
        if (r != null) {
            iconBox(c, r, nx0 + 10, ny + 27, 38, 30, false, 1);
            List<String> lines = c.lines(s.text(r.nome()), 10, nw - 70);
            // At most two name lines; when there are more, the third is appended to the second and
            // shortened by fit.
            for (int i = 0; i < Math.min(2, lines.size()); i++)
                c.text(i == 1 && lines.size() > 2 ? fit(c, lines.get(1) + " " + lines.get(2), 10, nw - 70) : lines.get(i),
                        nx0 + 58, ny + 28 + i * 14, 10, RAR_TXT[r.rar()], false, nw - 70);
            // The amount line appears only for quantities above one.
            if (r.qtd() > 1) c.text(qtd(r.qtd()), nx0 + 58, ny + 57, 10, MUTED, false, nw - 70);
        } else if (v.nivel >= v.max) c.text(s.text("@passe_ui_completo"), nx0 + nw / 2.0, ny + 40, 10, GOLD_HI, true, nw - 16);
        // compra
        int qx = 717, qy = 91, qw = 210;
        // Without access: a pulsing glow while buying is allowed, the unlock label, then the
        // refusal reason when buying is blocked and a reason exists, otherwise the price, and the
        // esperando count.
        if (!prem) {
            double pulse = reduced ? 0.5 : 0.5 + 0.5 * Math.sin(s.time * 3.0);
            if (v.podeComprar) NucleoFx.glow(c, qx + qw / 2.0, qy + 20, qw * 0.6, t.prem(), 0.14 + 0.08 * pulse);
            double over = s.highlight("ps-buy");
            ChampionsPortalStyle.plate(c, qx, qy + 3, qw, 33, 5, UiTheme.mix(-265673706, -12963300, (float) over));
            GachaScene.rect(c, qx + 4, qy + 33, qw - 8, 1, UiTheme.withAlpha(t.prem(), v.podeComprar ? 0.95f : 0.4f));
            GachaScene.rect(c, qx + 2, qy + 8, 1, 22, UiTheme.withAlpha(t.prem(), 0.9f));
            c.text(fit(c, s.text("@passe_ui_desbloquear"), 11, qw - 16), qx + qw / 2.0, qy + 14, 11, v.podeComprar ? t.premHi() : MUTED, true, qw - 12);
            c.texture(ICON_LUM, qx + 6, qy + 43, 14, 14, -1);
            String l2 = !v.podeComprar && !v.motivo.isEmpty() ? s.text(v.motivo) : s.text("@passe_ui_preco|" + v.preco);
            c.text(fit(c, l2, 10, qw - 28), qx + 24, qy + 46, 10, v.podeComprar ? TEXT : SALMON, false, qw - 28);
            c.text(fit(c, s.text("@passe_ui_esperando|" + v.esperando), 10, qw - 8), qx + 6, qy + 63, 10, t.premHi(), false, qw - 8);
        } else {
            // With access: club or premium title, the premRot label, and either the club line or
            // premAte.
            int col = v.premium.equals("club") ? CLUB : t.prem();
            ChampionsPortalStyle.panel(c, qx, qy, qw, 78, PANEL, col);
            c.texture(t.emblema(), qx + 10, qy + 12, 33, 33, -1);
            c.text(fit(c, s.text(v.premium.equals("club") ? "@passe_ui_pelo_club" : "@passe_ui_premium"), 11, qw - 62), qx + 51, qy + 13, 11, v.premium.equals("club") ? CLUB_HI : t.premHi(), false, qw - 62);
            c.text(fit(c, s.text(v.premRot), 10, qw - 62), qx + 51, qy + 31, 10, MUTED, false, qw - 62);
            c.text(fit(c, s.text(v.premium.equals("club") ? "@passe_ui_com_club" : v.premAte), 10, qw - 20), qx + 10, qy + 56, 10, v.premium.equals("club") ? CLUB_HI : LORE, false, qw - 20);
        }
    }

    // --- linha do tempo ---

    static void track(GachaScene.Canvas c, PortalState s, View v, boolean reduced) {
        // Draws the two-row reward track with its labels, progress thread, level numbers, cards,
        // selection frame and hover hint.
        Tema t = v.tema;
        boolean prem = !v.premium.equals("nao");
        // rotulos de trilha
        ChampionsPortalStyle.panel(c, LX, PY, LW, CH, PANEL, t.prem());
        // The premium label shows the emblem, dimmed with a lock when the player has no access,
        // plus a club line for club players.
        c.texture(prem ? t.emblema() : t.emblemaOff(), 39.5, PY + 14, 27, 27, prem ? -1 : -860306740);
        if (!prem) lock(c, 60.5, PY + 32, t.prem());
        c.text(s.text("@passe_ui_premium_curto"), 52.5, PY + 50, 10, prem ? t.premHi() : MUTED, true, LW - 6);
        if (v.premium.equals("club")) c.text(s.text("@passe_ui_club_curto"), 52.5, PY + 64, 9, CLUB_HI, true, LW - 6);
        ChampionsPortalStyle.panel(c, LX, GY, LW, CH, PANEL, t.free());
        NucleoFx.crystal(c, 52.5, GY + 30, 4, t.free());
        c.text(s.text("@passe_ui_gratis_curto"), 52.5, GY + 50, 10, t.freeHi(), true, LW - 6);
        // fio e marcos da janela
        double x0 = 90, x1 = 913;
        // The clip keeps sliding cards and thread segments out of the label column and the
        // inspector edge.
        c.pushClip(x0, 170, x1 - x0, 236); // cards e marcos nao vazam da coluna de rotulos
        GachaScene.rect(c, x0, 295, x1 - x0, 3, -15523796);
        // progresso ate o nivel do jogador
        int from = (int) Math.floor(v.shown) - 1, to = (int) Math.ceil(v.shown) + COLS;
        // Draws from one level before the window to COLS after it, since a fractional shown
        // mid-slide exposes partial columns, e.g. shown 4.5 draws levels 3 through 13.
        for (int n = Math.max(1, from); n <= Math.min(v.max, to); n++) {
            double cx = colX(v, n) + CW / 2.0;
            // Passed levels fill a full STEP segment toward the next column, the current level
            // fills pct percent of one, and the first drawn level also fills from the left edge so
            // the line reaches the clip.
            if (n < v.nivel) GachaScene.rect(c, cx, 295, STEP, 3, UiTheme.withAlpha(t.acc(), 0.85f));
            else if (n == v.nivel && n < v.max) GachaScene.rect(c, cx, 295, STEP * v.pct / 100.0, 3, UiTheme.withAlpha(t.acc(), 0.85f));
            // This left-edge segment is drawn only when that first level is already reached.
            if (n == Math.max(1, from) && n <= v.nivel) GachaScene.rect(c, x0, 295, cx - x0, 3, UiTheme.withAlpha(t.acc(), 0.85f));
        }
        double pulse = reduced ? 0.5 : 0.5 + 0.5 * Math.sin(s.time * 3.2);
        // A second pass draws columns over the finished thread so the crystals and cards sit on
        // top of it.
        for (int n = Math.max(1, from); n <= Math.min(v.max, to); n++) {
            double x = colX(v, n), cx = x + CW / 2.0;
            boolean cur = n == v.nivel, mk = marco(v, n);
            if (cur) { // coluna do nivel atual
                // The current column gets 10 stacked bands whose opacity falls from 0.16 to 0.052
                // downward, plus a top line.
                for (int i = 0; i < 10; i++) GachaScene.rect(c, x - 3, 186 + i * 222 / 10.0, 102, 23.2,
                        UiTheme.withAlpha(t.acc(), (float) (0.16 - i * 0.012)));
                GachaScene.rect(c, x - 3, 186, 102, 1, UiTheme.withAlpha(t.acc(), 0.7f));
            }
            NucleoFx.crystal(c, cx, RY, 4, n <= v.nivel ? t.acc() : -13416614);
            // Milestones get a ring around the thread crystal, bright once reached.
            if (mk) NucleoFx.ring(c, cx, RY, 9, UiTheme.withAlpha(n <= v.nivel ? t.accHi() : -10850688, 0.9f));
            String num = Integer.toString(n);
            // The current level's number sits on an accent pill; other numbers are bright when
            // reached and dim otherwise.
            if (cur) {
                double w = c.textWidth(num, 10) + 14;
                ChampionsPortalStyle.plate(c, (int) (cx - w / 2), 304, (int) w, 15, 4, t.acc());
                c.text(num, cx, 307, 10, -16313828, true, (int) w);
            } else c.text(num, cx, 307, 10, n <= v.nivel ? TEXT : DIM, true, 40);
            card(c, s, v, n, 0, x, PY, pulse);
            card(c, s, v, n, 1, x, GY, pulse);
        }
        // destaque de selecao
        if (v.selLevel >= 1) {
            // The selected cell is framed 2 px outside the card in the row's bright colour.
            double x = colX(v, v.selLevel), y = v.selTrack == 0 ? PY : GY;
            int col = v.selTrack == 0 ? t.premHi() : t.freeHi();
            GachaScene.rect(c, x - 2, y - 2, CW + 4, 1, col);
            GachaScene.rect(c, x - 2, y + CH + 1, CW + 4, 1, col);
            GachaScene.rect(c, x - 2, y - 2, 1, CH + 4, col);
            GachaScene.rect(c, x + CW + 1, y - 2, 1, CH + 4, col);
        }
        c.popClip();
        // dica do card sob o cursor (fora do clip)
        int f = (int) Math.round(v.first);
        // Hover hints come after popClip so they can extend below the track; they use the rounded
        // window like controls, need a highlight of at least 0.5, and are suppressed while the
        // inspector is open.
        for (int n = f; n < f + COLS && n <= v.max; n++) for (int k = 0; k < 2; k++) {
            if (s.highlight("ps-card:" + n + ":" + k) < 0.5 || v.selLevel >= 1) continue;
            Rec r = rec(v, n, k);
            if (r != null) hint(c, s, r, colX(v, n) + CW / 2.0, (k == 0 ? PY : GY) + CH + 4);
        }
    }

    static void card(GachaScene.Canvas c, PortalState s, View v, int n, int k, double x, double y, double pulse) {
        // Draws one cell: a dashed "coming soon" card for placeholders, a small dot for empty
        // slots, otherwise the reward with its status.
        Tema t = v.tema;
        int cor = k == 0 ? t.prem() : t.free(), hi = k == 0 ? t.premHi() : t.freeHi();
        // Placeholders draw dashes every 6 px along the top and bottom edges, a question mark and
        // the coming-soon text.
        if (placeholder(v, n, k)) {
            ChampionsPortalStyle.plate(c, (int) x, (int) y, CW, CH, 6, -2146428121);
            for (int i = 0; i < CW - 12; i += 6) {
                GachaScene.rect(c, x + 6 + i, y, 3, 1, UiTheme.withAlpha(cor, 0.35f));
                GachaScene.rect(c, x + 6 + i, y + CH - 1, 3, 1, UiTheme.withAlpha(cor, 0.35f));
            }
            c.text("?", x + CW / 2.0, y + 22, 16, UiTheme.withAlpha(hi, 0.7f), true, 30);
            c.text(fit(c, s.text("@passe_ui_em_breve"), 9, CW - 8), x + CW / 2.0, y + 58, 9, DIM, true, CW - 6);
            return;
        }
        Rec r = rec(v, n, k);
        // A cell without a reward shows only a 2 px dot at its centre.
        if (r == null) { GachaScene.rect(c, x + CW / 2.0 - 1, y + CH / 2.0 - 1, 2, 2, 1615092332); return; }
        char st = st(v, n, k);
        // 'r', 'c' and 'l' all count as reached; 'n' or any other char is shown as not yet
        // reached.
        boolean reached = st == 'r' || st == 'c' || st == 'l', claimed = st == 'c', lockedPrem = st == 'l', ready = st == 'r';
        boolean mk = marco(v, n);
        // The card reacts to hovering either the card or its claim button.
        double over = Math.max(s.highlight("ps-card:" + n + ":" + k), s.highlight("ps-claim:" + n + ":" + k));
        // Milestones glow softly, stronger once reached; ready cells add a glow that pulses with
        // the shared phase.
        if (mk) NucleoFx.glow(c, x + CW / 2.0, y + CH / 2.0, CW * 0.7, cor, reached ? 0.2 : 0.1);
        if (ready) NucleoFx.glow(c, x + CW / 2.0, y + CH / 2.0, CW * 0.65, cor, 0.16 + 0.14 * pulse);
        ChampionsPortalStyle.plate(c, (int) x, (int) y, CW, CH, 6,
                ready ? UiTheme.mix(PANEL, cor, 0.1f + (float) over * 0.08f) : UiTheme.mix(-334620638, -267050448, (float) over));
        int rc = RAR[r.rar()];
        GachaScene.rect(c, x + 6, y + CH - 3, CW - 12, 1, UiTheme.withAlpha(rc, reached ? 0.9f : 0.35f));
        GachaScene.rect(c, x + 8, y, mk ? CW - 16 : 27, 1, UiTheme.withAlpha(cor, reached ? 0.9f : 0.4f));
        if (mk) {
            GachaScene.rect(c, x, y + 6, 1, CH - 12, UiTheme.withAlpha(cor, 0.6f));
            GachaScene.rect(c, x + CW - 1, y + 6, 1, CH - 12, UiTheme.withAlpha(cor, 0.6f));
        }
        double ic = mk ? 50 : 44;
        // Ready icons bob up to 2 px with the pulse and every icon lifts 1.5 px on full hover;
        // milestone icons are 50 px instead of 44.
        double iy = y + (mk ? 7 : 10) - (ready ? 2.0 * pulse : 0) - over * 1.5;
        // Icon opacity is 1 for reached and unclaimed, 0.5 for claimed and 0.42 for unreached,
        // which also gets a darkening plate.
        draw(c, r, x + (CW - ic) / 2.0, iy, ic, reached ? (claimed ? 0.5 : 1) : 0.42);
        if (!reached) ChampionsPortalStyle.plate(c, (int) x + 2, (int) y + 2, CW - 4, CH - 4, 5, 1074203926);
        String q = qtd(r.qtd());
        // The amount is right-aligned near the bottom, dim when not reached.
        if (!q.isEmpty()) c.shadowText(q, x + CW - 7 - c.textWidth(q, 10), y + 52, 10, reached ? TEXT : DIM, -16447476, 60);
        // estado no canto
        if (claimed) {
            // The corner shows a check for claimed, a lock for premium-locked, or a claim strip
            // along the bottom for ready.
            ChampionsPortalStyle.plate(c, (int) x + CW - 20, (int) y + 4, 15, 15, 3, UiTheme.withAlpha(cor, 0.9f));
            check(c, x + CW - 17.5, y + 7, -16313828);
        } else if (lockedPrem) {
            ChampionsPortalStyle.plate(c, (int) x + CW - 20, (int) y + 4, 15, 16, 3, -534767088);
            lock(c, x + CW - 16.5, y + 7, cor);
        } else if (ready) {
            ChampionsPortalStyle.plate(c, (int) x + 7, (int) y + CH - 18, CW - 14, 14, 3, UiTheme.withAlpha(cor, 0.92f + (float) over * 0.08f));
            c.text(fit(c, s.text("@passe_ui_resgatar"), 9, CW - 18), x + CW / 2.0, y + CH - 15, 9, -15462390, true, CW - 16);
        }
        // The milestone label above the premium card disappears once that card is claimed.
        if (mk && !claimed && k == 0) c.text(s.text("@passe_ui_marco"), x + CW / 2.0, y - 13, 9, UiTheme.withAlpha(hi, reached ? 1 : 0.6f), true, CW);
    }

    static void hint(GachaScene.Canvas c, PortalState s, Rec r, double cx, double y) {
        // The second line joins the amount when above one, the rarity text and the type.
        String n = s.text(r.nome());
        String l2 = (r.qtd() > 1 ? qtd(r.qtd()) + " · " : "") + s.text("@passe_rar_" + r.rar()) + " · " + s.text(r.tipo());
        // Width is capped at 420 and the plate is clamped to x 93..927, e.g. cx 900 with width 200
        // starts at 727 instead of 800.
        double w = Math.min(420, Math.max(c.textWidth(n, 10), c.textWidth(l2, 9)) + 20), x = Math.max(93, Math.min(927 - w, cx - w / 2));
        ChampionsPortalStyle.plate(c, (int) x, (int) y, (int) w, 36, 4, -133557992);
        GachaScene.rect(c, x + 4, y, w - 8, 1, RAR[r.rar()]);
        c.text(fit(c, n, 10, (int) w - 16), x + 10, y + 6, 10, RAR_TXT[r.rar()], false, (int) w - 14);
        c.text(fit(c, l2, 9, (int) w - 16), x + 10, y + 21, 9, LORE, false, (int) w - 14);
    }

    // --- regua e nav ---

    static void ruler(GachaScene.Canvas c, PortalState s, View v) {
        // Draws the page arrows, the level ruler with the visible-window bracket, the my-level
        // button and the claim-all button.
        Tema t = v.tema;
        // setas rolam a janela de uma pagina
        ChampionsPortalStyle.button(c, 18, RUY, 32, RUH, s.highlight("ps-prev"), false, v.first > 1, t.acc());
        // The arrows look disabled at the same limits that disable their hits in controls.
        tri(c, 31, RUY + 8, false, MUTED);
        ChampionsPortalStyle.button(c, 55, RUY, 32, RUH, s.highlight("ps-next"), false, v.first < v.max - COLS + 1, t.acc());
        tri(c, 68, RUY + 8, true, MUTED);
        int x = TX, w = rulerW(), y = RUY;
        ChampionsPortalStyle.plate(c, x, y, w, RUH, 4, -536211176);
        // pw is the ruler width per level, e.g. max 100 gives 5.59 px; the window highlight
        // follows the eased shown and spans min(COLS, max) levels plus 5 px.
        double pw = (double) (w - 8) / v.max, vx = x + 4 + (v.shown - 1) * pw - 3, vw = Math.min(COLS, v.max) * pw + 5;
        NucleoFx.glow(c, vx + vw / 2, y + 12, vw * 0.7, t.acc(), 0.16);
        ChampionsPortalStyle.plate(c, (int) vx, y + 1, (int) Math.round(vw), RUH - 2, 4, UiTheme.withAlpha(t.acc(), 0.16f));
        // marca grossa = marco, resto = passo fino
        for (int n = 1; n <= v.max; n++) {
            // Milestones get tall ticks, other levels short ones; ticks inside the rounded window
            // are brighter.
            double px = x + 4 + (n - 1) * pw;
            boolean mk = marco(v, n), in = n >= Math.round(v.shown) && n < Math.round(v.shown) + COLS;
            int col = n <= v.nivel ? (in ? t.accHi() : UiTheme.withAlpha(t.acc(), 0.75f)) : (in ? -11902860 : -14009784);
            GachaScene.rect(c, px, y + (mk ? 5 : 9), Math.max(1, pw - 1), mk ? 11 : 7, col);
            char a = st(v, n, 0), b = st(v, n, 1);
            // Levels with a ready reward get a bottom mark, in the premium colour when the premium
            // cell is ready.
            if (a == 'r' || b == 'r') GachaScene.rect(c, px, y + RUH - 7, Math.max(1, pw - 1), 3, a == 'r' ? t.prem() : t.free());
        }
        // colchetes nas bordas da janela visivel
        int bc = UiTheme.withAlpha(t.accHi(), 0.95f), gl = UiTheme.withAlpha(t.acc(), 0.35f);
        // Each side draws a bracket of short lines at the window edge plus a faint hairline just
        // outside it.
        double vr = vx + Math.round(vw);
        for (int side = 0; side < 2; side++) {
            double ex = side == 0 ? vx : vr - 1;
            int d = side == 0 ? 1 : -1;
            GachaScene.rect(c, ex, y + 4, 1, 5, bc); GachaScene.rect(c, ex, y + RUH - 9, 1, 5, bc);
            GachaScene.rect(c, ex + d, y + 3, 1, 1, bc); GachaScene.rect(c, ex + d, y + RUH - 4, 1, 1, bc);
            GachaScene.rect(c, Math.min(ex + 2 * d, ex + 7 * d), y + 2, 6, 1, bc);
            GachaScene.rect(c, Math.min(ex + 2 * d, ex + 7 * d), y + RUH - 3, 6, 1, bc);
            GachaScene.rect(c, ex - d, y + 6, 1, RUH - 12, gl); // hairline de fora
        }
        ChampionsPortalStyle.button(c, 666, RUY, 84, RUH, s.highlight("ps-meu"), false, true, t.acc());
        c.text(fit(c, s.text("@passe_ui_meu_nivel"), 10, 76), 708, y + 7, 10, MUTED, true, 80);
        // Claim-all looks enabled on the same rule controls uses, minus the pending check.
        boolean en = v.prontos > 0 && !v.previa;
        double pulse = 0.5 + 0.5 * Math.sin(s.time * 3.0);
        if (en) NucleoFx.glow(c, 841, y + 12, 100, t.prem(), 0.18 + 0.1 * pulse);
        ChampionsPortalStyle.button(c, 756, RUY, 171, RUH, s.highlight("ps-tudo"), en, en, t.prem());
        // The label is the preview text, the ready count, "all claimed" when some cell is claimed
        // and none is premium-locked, or "nothing to claim".
        String lab = v.previa ? s.text("@passe_ui_previa_curta") : en ? s.text("@passe_ui_resgatar_tudo|" + v.prontos)
                : s.text(v.e.indexOf('c') >= 0 && v.e.indexOf('l') < 0 ? "@passe_ui_tudo_resgatado" : "@passe_ui_nada_pegar");
        c.text(fit(c, lab, 10, 160), 841, y + 7, 10, en ? t.premHi() : -9799548, true, 164);
    }

    // --- inspetor ---

    static void inspector(GachaScene.Canvas c, PortalState s, View v, boolean reduced) {
        // Draws the side panel for the selected cell: large reward, rarity and type chips,
        // description, status and one action button.
        Tema t = v.tema;
        int n = v.selLevel, k = v.selTrack;
        Rec r = rec(v, n, k);
        // A selected cell that no longer has a reward, for example after a rebind, closes the
        // inspector instead of drawing it.
        if (r == null) { v.selLevel = -1; return; }
        int x = INS_X, y = INS_Y, w = INS_W, h = INS_H;
        int cor = k == 0 ? t.prem() : t.free();
        // sombra a esquerda
        GachaScene.rect(c, x - 9, y, 9, h, UiTheme.withAlpha(-16447476, 0.5f));
        // A 9 px shadow strip on the panel's left edge separates it from the track below.
        ChampionsPortalStyle.plate(c, x, y, w, h, 6, -166716633);
        ChampionsPortalStyle.panel(c, x, y, w, h, -166716633, cor);
        String chip = s.text(k == 0 ? "@passe_ui_premium_curto" : "@passe_ui_gratis_curto") + " · " + s.text("@passe_ui_nivel_n|" + n)
                + (marco(v, n) ? " · " + s.text("@passe_ui_marco") : "");
        // The heading names the track, the level and, for milestones, the milestone label.
        c.text(fit(c, chip, 10, w - 50), x + 12, y + 10, 10, k == 0 ? t.premHi() : t.freeHi(), false, w - 50);
        // x fecha
        ChampionsPortalStyle.button(c, x + w - 27, y + 6, 21, 20, s.highlight("ps-insp-x"), false, true, t.acc());
        c.text("×", x + w - 16.5, y + 9, 11, MUTED, true, 18);
        // recompensa grande
        int rc = RAR[r.rar()];
        // The reward glows and rays in its rarity colour, with rays frozen in reduced mode.
        double cx = x + w / 2.0;
        NucleoFx.glow(c, cx, y + 76, 70, rc, 0.3);
        NucleoFx.rays(c, cx, y + 76, 36, 80, 12, rc, 0.2, reduced ? 0 : s.time * 12);
        draw(c, r, cx - 33, y + 42, 66, 1);
        String q = qtd(r.qtd());
        if (!q.isEmpty()) c.shadowText(q, cx + 33 - c.textWidth(q, 11), y + 96, 11, TEXT, -16447476, 80);
        c.text(fit(c, s.text(r.nome()), 12, w - 24), cx, y + 118, 12, RAR_TXT[r.rar()], true, w - 20);
        // chips raridade + tipo
        String rar = s.text("@passe_rar_" + r.rar()), tipo = s.text(r.tipo());
        // Rarity and type chips are centred together with a 6 px gap between them.
        double rw = c.textWidth(rar, 9) + 14, tw = c.textWidth(tipo, 9) + 14;
        double tot = rw + tw + 6;
        ChampionsPortalStyle.plate(c, (int) (cx - tot / 2), y + 137, (int) rw, 16, 3, UiTheme.withAlpha(rc, 0.9f));
        c.text(rar, cx - tot / 2 + rw / 2, y + 140, 9, -16117480, true, (int) rw);
        ChampionsPortalStyle.plate(c, (int) (cx - tot / 2 + rw + 6), y + 137, (int) tw, 16, 3, -14536644);
        c.text(tipo, cx - tot / 2 + rw + 6 + tw / 2, y + 140, 9, LORE, true, (int) tw);
        // descricao (lore quando existir, senao frase generica)
        String desc = s.text(!r.lore().isEmpty() ? r.lore() : (r.cosm() ? "@passe_ui_desc_cosmetico" : "@passe_ui_desc_item"));
        // At most three lines; when the text runs longer, the third line ends with an ellipsis.
        List<String> lines = c.lines(desc, 10, w - 30);
        for (int i = 0; i < Math.min(3, lines.size()); i++) c.text(i == 2 && lines.size() > 3 ? fit(c, lines.get(2) + "…", 10, w - 30) : lines.get(i), cx, y + 163 + i * 14, 10, LORE, true, w - 24);
        // estado + acao
        char st = st(v, n, k);
        // Unreached cells show the level and the distance n - nivel from the current level, in the
        // alert colour.
        String estado = st == 'c' ? "@passe_ui_resgatado" : st == 'r' ? "@passe_ui_pronto"
                : st == 'l' ? "@passe_ui_requer_premium" : "@passe_ui_alcance|" + n + "|" + (n - v.nivel);
        c.text(fit(c, s.text(estado), 10, w - 24), cx, y + 211, 10, st == 'c' ? MUTED : st == 'r' ? GREEN : st == 'l' ? t.premHi() : SALMON, true, w - 20);
        // Enabled only for a ready cell, or a premium-locked one while buying is allowed, as in
        // controls.
        boolean en = st == 'r' || (st == 'l' && v.podeComprar);
        double over = s.highlight("ps-insp-go");
        int bx = x + 12, by = y + h - 45, bw = w - 24;
        ChampionsPortalStyle.button(c, bx, by, bw, 30, over, en, en, cor);
        // The button reads claim, unlock with price, claimed, or locked.
        String lab = st == 'r' ? "@passe_ui_resgatar" : st == 'l' ? "@passe_ui_desbloquear_preco|" + v.preco : st == 'c' ? "@passe_ui_resgatado" : "@passe_ui_bloqueado";
        c.text(fit(c, s.text(lab), 11, bw - 16), bx + bw / 2.0, by + 10, 11, en ? hi(v, k) : -9799548, true, bw - 12);
    }

    /**
     * Bright colour of a track: premium for 0, free otherwise.
     */
    static int hi(View v, int k) { return k == 0 ? v.tema.premHi() : v.tema.freeHi(); }

    // --- confirmacao, abas e drama ---
    static void confirm(GachaScene.Canvas c, PortalState s, View v, boolean reduced) {
        // Purchase overlay; the fade-in runs over 0.16 s of confirmAge, which draw advances only
        // while the overlay is open.
        Tema t = v.tema;
        double in = reduced ? 1 : PresentationMotion.ease(v.confirmAge / 0.16);
        OpacityCanvas cc = new OpacityCanvas(c, in);
        // A veil covers everything below the header so the overlay reads as modal.
        GachaScene.rect(cc, 0, 81, 960, 439, -872085492);
        int x = 255, y = 111, w = 450, h = 321;
        ChampionsPortalStyle.plate(cc, x, y, w, h, 8, -99673048);
        ChampionsPortalStyle.panel(cc, x, y, w, h, -99673048, t.prem());
        cc.text(fit(cc, s.text("@passe_ui_desbloquear"), 12, w - 36), x + 18, y + 15, 12, t.premHi(), false, w - 36);
        cc.text(fit(cc, s.text(v.nome), 10, w - 36), x + 18, y + 33, 10, MUTED, false, w - 36);
        NucleoFx.draw(cc, t.prem(), t.premHi(), x + 60, y + 99, 96, reduced ? 15 : s.time * 40, 1);
        cc.texture(t.emblema(), x + 33, y + 72, 54, 54, -1);
        int lx = x + 108, lw = w - 126;
        cc.text(fit(cc, s.text("@passe_ui_libera_agora"), 10, lw), lx, y + 66, 10, LORE, false, lw);
        cc.text(fit(cc, s.text("@passe_ui_libera_ja|" + v.esperando), 10, lw), lx, y + 82, 10, t.premHi(), false, lw);
        // Remaining levels are max - nivel, never below zero.
        cc.text(fit(cc, s.text("@passe_ui_libera_proximas|" + Math.max(0, v.max - v.nivel) + "|" + v.max), 10, lw), lx, y + 98, 10, TEXT, false, lw);
        cc.text(fit(cc, s.text("@passe_ui_so_temporada"), 10, lw), lx, y + 114, 10, SALMON, false, lw);
        int ey = y + 147;
        ChampionsPortalStyle.plate(cc, x + 18, ey, w - 36, 69, 4, -536211176);
        cc.text(s.text("@passe_ui_preco_rot"), x + 30, ey + 9, 10, MUTED, false, 160);
        String pr = Integer.toString(v.preco);
        cc.text(pr, x + w - 33 - cc.textWidth(pr, 10), ey + 9, 10, LUMEN, false, 80);
        cc.texture(ICON_LUM, x + w - 52 - cc.textWidth(pr, 10), ey + 6, 14, 14, -1);
        cc.text(s.text("@passe_ui_seus_lumens"), x + 30, ey + 28, 10, MUTED, false, 160);
        // Shows the balance before and after paying, computed with BigInteger so very large text
        // balances work.
        String de = fmt(v.lumens) + "  ->  " + fmt(subtract(v.lumens, v.preco));
        cc.text(de, x + w - 33 - cc.textWidth(de, 10), ey + 28, 10, TEXT, false, 220);
        cc.text(s.text("@passe_ui_club_rot"), x + 30, ey + 47, 10, MUTED, false, 160);
        String cl = fit(cc, s.text("@passe_ui_club_inclui"), 10, 240);
        cc.text(cl, x + w - 33 - cc.textWidth(cl, 10), ey + 47, 10, CLUB_HI, false, 240);
        int by = y + h - 51;
        ChampionsPortalStyle.button(cc, x + 18, by, 135, 33, s.highlight("ps-cancel"), false, true, t.acc());
        cc.text(fit(cc, s.text("@passe_ui_cancelar"), 11, 125), x + 85, by + 11, 11, MUTED, true, 130);
        int bx = x + 162, bw = w - 180;
        // Hold progress fills over the same 0.4 s that perform requires; the label switches to the
        // hold hint while the hold is under way.
        double hold = v.holdStart < 0 ? 0 : Math.min(1, (s.time - v.holdStart) / 0.4);
        // The highlight is floored at 0.3 so the confirm button always looks active; it is
        // disabled while pending or when buying is not allowed.
        ChampionsPortalStyle.button(cc, bx, by, bw, 33, Math.max(0.3, s.highlight("ps-confirm")), true, v.podeComprar && !s.pending, t.prem());
        if (hold > 0) GachaScene.rect(cc, bx + 4, by + 28, (bw - 8) * hold, 3, t.premHi());
        String cf = hold > 0 && hold < 1 ? s.text("@passe_ui_segure") : s.text("@passe_ui_confirmar_preco|" + v.preco);
        cc.text(fit(cc, cf, 11, bw - 16), bx + bw / 2.0, by + 11, 11, t.premHi(), true, bw - 12);
        String dica = fit(cc, s.text("@passe_ui_segure_dica"), 9, w - 36);
        // The hold hint is right-aligned just above the buttons.
        cc.text(dica, x + w - 18 - cc.textWidth(dica, 9), by - 17, 9, DIM, false, w - 36);
    }

    static String subtract(String a, int b) {
        // Works on text balances of any size; a negative result shows "0" and a non-numeric
        // balance is returned unchanged, e.g. "1000" minus 250 gives "750" and "100" minus 250
        // gives "0".
        try { BigInteger r = new BigInteger(a).subtract(BigInteger.valueOf(b)); return r.signum() < 0 ? "0" : r.toString(); }
        catch (RuntimeException e) { return a; }
    }

    static void comoGanhar(GachaScene.Canvas c, PortalState s, View v) {
        // XP tab: sources on the left, season summary and a log-scale XP curve on the right.
        Tema t = v.tema;
        ChampionsPortalStyle.panel(c, 18, 84, 552, 384, PANEL, t.acc());
        c.text(fit(c, s.text(v.xpTitulo.isEmpty() ? "@passe_ui_onde_xp" : v.xpTitulo), 11, 320), 30, 94, 11, t.accHi(), false, 320);
        String cfg = fit(c, s.text("@passe_ui_valores_config"), 9, 200); c.text(cfg, 558 - c.textWidth(cfg, 9), 96, 9, DIM, false, 200);
        // muitas fontes dividem a area sem sumir nenhuma atras de scroll
        int rh = Math.min(46, 330 / Math.max(1, v.fontes.size()));
        for (int i = 0; i < v.fontes.size(); i++) {
            Fonte f = v.fontes.get(i); int yy = 116 + i * rh;
            ChampionsPortalStyle.plate(c, 30, yy, 528, rh - 5, 4, i % 2 == 0 ? -1072487888 : -1609557209);
            if (!f.tex().isEmpty()) c.texture(f.tex(), 39, yy + (rh - 5) / 2.0 - 14, 28, 28, -1);
            String val = s.text(f.valor()); double vw = c.textWidth(val, 10);
            // Name and subtitle widths shrink by the measured value width so the right-aligned
            // value never overlaps them.
            c.text(fit(c, s.text(f.nome()), 11, (int) (440 - vw)), 78, yy + 7, 11, TEXT, false, (int) (440 - vw));
            c.text(fit(c, s.text(f.sub()), 9, (int) (440 - vw)), 78, yy + 23, 9, MUTED, false, (int) (440 - vw));
            c.text(val, 546 - vw, yy + (rh - 5) / 2.0 - 5, 10, t.accHi(), false, (int) vw + 2);
        }
        c.text(fit(c, s.text(v.xpRank), 10, 528), 30, 452, 10, LORE, false, 528);
        ChampionsPortalStyle.panel(c, 582, 84, 345, 384, PANEL, t.prem());
        c.text(s.text("@passe_ui_sua_temporada"), 594, 94, 11, t.premHi(), false, 320);
        String[][] l = {{"@passe_ui_nivel", v.nivel + " / " + v.max}, {"@passe_ui_xp_nivel", fmt(v.xp) + " / " + fmt(v.alvo)}, {"@passe_ui_prontas", Integer.toString(v.prontos)}};
        // Labels sit on the left and values are right-aligned to x 915.
        for (int i = 0; i < l.length; i++) { c.text(s.text(l[i][0]), 594, 118 + i * 19, 10, MUTED, false, 160); String r = l[i][1]; c.text(r, 915 - c.textWidth(r, 10), 118 + i * 19, 10, TEXT, false, 170); }
        // curva por nivel em escala log
        c.text(fit(c, s.text("@passe_ui_curva_titulo"), 10, 320), 594, 190, 10, t.accHi(), false, 320);
        // Curve plot area; points are spread evenly across its width.
        int gx = 594, gy = 208, gw = 321, gh = 200;
        ChampionsPortalStyle.plate(c, gx, gy, gw, gh, 4, -536211176);
        double[] curve = curve(s);
        if (curve.length > 1) {
            double lo = Double.MAX_VALUE, hi = 0;
            // lo and hi come from positive values only, then take log10 with floors of 1 and 10.
            for (double d : curve) { if (d > 0) { lo = Math.min(lo, d); hi = Math.max(hi, d); } }
            lo = Math.log10(Math.max(1, lo)); hi = Math.log10(Math.max(10, hi));
            // A flat curve is widened to half a decade, e.g. all values at 100 give the range
            // 2..2.5.
            if (hi - lo < 0.5) hi = lo + 0.5; // curva achatada: nao divide por quase zero
            for (int i = 0; i < curve.length; i++) {
                double px = gx + 8 + i * (gw - 16.0) / Math.max(1, curve.length - 1);
                double py = gy + gh - 8 - (Math.log10(Math.max(1, curve[i])) - lo) / (hi - lo) * (gh - 16);
                // Points up to the current level use the full accent, later ones a faded accent.
                GachaScene.rect(c, px, py, 2.5, 2.5, i + 1 <= v.nivel ? t.acc() : UiTheme.withAlpha(t.acc(), 0.45f));
            }
            // The marker uses the same index scale as the points, placed at level nivel.
            double mx = gx + 8 + (v.nivel - 1) * (gw - 16.0) / Math.max(1, curve.length - 1); // voce agora
            GachaScene.rect(c, mx, gy + 4, 1, gh - 8, UiTheme.withAlpha(t.premHi(), 0.7f));
        }
        c.text(fit(c, s.text("@passe_ui_curva_legenda"), 10, 320), 594, 418, 10, LORE, false, 320);
        c.text(fit(c, s.text("@passe_ui_curva_total|" + v.curvaTotal), 10, 320), 594, 436, 10, MUTED, false, 320);
    }

    /** Curva da view ligada ao estado, ou vazia. */
    static double[] curve(PortalState s) {
        // Returns the live array, not a copy.
        View v = VIEWS.get(s); return v == null ? new double[0] : v.curve;
    }

    static void temporada(GachaScene.Canvas c, PortalState s, View v, boolean reduced) {
        // Season tab: themed header with a countdown, rules on the left, active and previous
        // passes on the right.
        Tema t = v.tema;
        // fundo do tema atras do cabecalho da temporada
        if (!t.fundo().isEmpty()) {
            // The background is clipped to the 144 px header and darkened to at least 0.55
            // opacity.
            c.pushClip(18, 84, 924, 144);
            c.texture(t.fundo(), 18, -6, 924, 520, -1);
            if (t.tint() != 0) GachaScene.rect(c, 18, 84, 924, 144, UiTheme.withAlpha(t.tint(), 0.55f));
            GachaScene.rect(c, 18, 84, 924, 144, UiTheme.withAlpha(-16315114, (float) Math.max(0.55, t.veu() - 0.1)));
            c.popClip();
        }
        NucleoFx.draw(c, t.acc(), t.accHi(), 105, 156, 140, reduced ? 20 : s.time * 30, 1);
        c.texture(t.emblema(), 69, 120, 72, 72, -1);
        c.text(fit(c, s.text(v.tempTitulo), 20, 470), 405, 106, 20, TEXT, true, 480);
        c.text(fit(c, s.text(v.tempSub), 11, 420), 405, 140, 11, t.accHi(), true, 430);
        c.text(fit(c, s.text(v.tempDatas), 10, 420), 405, 162, 10, TEXT, true, 430);
        c.text(fit(c, s.text(v.tempPremium), 10, 420), 405, 182, 10, MUTED, true, 430);
        // contagem regressiva em dias, horas e minutos
        int seg = Math.max(0, v.tempSeg - (int) Math.floor(s.time - v.bound));
        // The countdown subtracts the whole seconds since bind from tempSeg, floored at 0, e.g.
        // 90061 seconds gives 01 day, 01 hour, 01 minute.
        int[] parts = {seg / 86400, seg % 86400 / 3600, seg % 3600 / 60};
        String[] lab = {"@passe_ui_dias", "@passe_ui_horas", "@passe_ui_min"};
        for (int i = 0; i < 3; i++) {
            int bx = 705 + i * 75;
            ChampionsPortalStyle.plate(c, bx, 104, 66, 66, 6, -536211176);
            c.text(String.format(Locale.ROOT, "%02d", parts[i]), bx + 33, 116, 24, v.fimAlerta ? SALMON : t.accHi(), true, 64);
            c.text(fit(c, s.text(lab[i]), 9, 62), bx + 33, 152, 9, MUTED, true, 64);
        }
        ChampionsPortalStyle.panel(c, 18, 240, 450, 228, PANEL, t.acc());
        c.text(s.text("@passe_ui_como_funciona"), 30, 250, 11, t.accHi(), false, 420);
        int y = 272;
        // Rules wrap at 420 px, alternate colours, sit 3 px apart and stop writing lines once y
        // reaches 458.
        for (int i = 0; i < v.regras.size(); i++) { List<String> lines = c.lines(s.text(v.regras.get(i)), 10, 420); for (int k = 0; k < lines.size() && y < 458; k++, y += 15) c.text(lines.get(k), 30, y, 10, i % 2 == 0 ? TEXT : LORE, false, 426); y += 3; }
        ChampionsPortalStyle.panel(c, 480, 240, 447, 228, PANEL, t.prem());
        c.text(s.text("@passe_ui_passes_agora"), 492, 250, 11, t.premHi(), false, 420);
        y = 270;
        // Active passes are 46 px apart; bind keeps at most four.
        for (Linha l : v.ativos) {
            ChampionsPortalStyle.button(c, 492, y, 423, 40, 0, false, true, l.acc());
            if (!l.emblema().isEmpty()) c.texture(l.emblema(), 500, y + 6, 28, 28, -1);
            c.text(fit(c, s.text(l.rot()), 11, 300), 538, y + 7, 11, TEXT, false, 300);
            c.text(fit(c, s.text(l.sub()), 9, 300), 538, y + 23, 9, MUTED, false, 300);
            String f = s.text(l.fim()); c.text(f, 905 - c.textWidth(f, 10), y + 15, 10, l.acc(), false, 100);
            y += 46;
        }
        if (v.anteriores.isEmpty()) return;
        c.text(s.text("@passe_ui_anteriores"), 492, y + 4, 10, MUTED, false, 400); y += 22;
        // Previous passes are dim one-line rows that stop once y passes 452.
        for (Linha l : v.anteriores) { if (y > 452) return; c.text(fit(c, s.text(l.rot()), 10, 300), 492, y, 10, DIM, false, 300); String sub = s.text(l.sub()); c.text(sub, 915 - c.textWidth(sub, 10), y, 10, DIM, false, 120); y += 17; }
    }

    static void nav(GachaScene.Canvas c, PortalState s, View v) {
        // Cell geometry must match the nav hits in controls; the last cell adds 12 px to its
        // centred width for its arrow.
        String[] nav = {"@passe_ui_trilha", "@passe_ui_xp", "@passe_ui_temporada", "@passe_ui_recompensas"};
        int cell = 228;
        for (int i = 0; i < 4; i++) {
            String key = i == 3 ? "ps-recompensas" : "ps-nav:" + i; boolean sel = i == v.tab;
            int x = 18 + i * (cell + 4);
            ChampionsPortalStyle.button(c, x, NAV_Y, cell, NAV_H, s.highlight(key), sel, true, v.tema.acc());
            String l = fit(c, s.text(nav[i]), 11, cell - 30);
            double w = c.textWidth(l, 11) + (i == 3 ? 12 : 0);
            c.text(l, x + (cell - w) / 2, NAV_Y + 11, 11, sel ? TEXT : MUTED, false, cell - 20);
            if (i == 3) tri(c, x + (cell - w) / 2 + c.textWidth(l, 11) + 6, NAV_Y + 12, true, MUTED);
        }
    }

    // --- cena de momento ---

    static double moment(PortalState s, View v) {
        // Seconds since the newer of the unlock and moment starts, or 99 when motion is reduced or
        // neither has started; the scene runs while this stays below 2.6.
        if (s.model().reducedMotion() || UiMotionStyle.reducedMotion()) return 99;
        double a = s.time - v.unlockFx, b = s.time - v.momentFx;
        // A negative elapsed time, meaning a start in the future, counts as not started.
        return Math.min(a < 0 ? 99 : a, b < 0 ? 99 : b);
    }

    static void momentScene(GachaScene.Canvas c, PortalState s, View v, double t, boolean reduced) {
        Tema th = v.tema; String tipo = v.momentoTipo;
        boolean club = tipo.equals("club");
        // Club uses club colours, level-up and new-pass moments the accent, anything else the
        // premium colours.
        int cor = club ? CLUB : (tipo.equals("subiu") || tipo.equals("nova") ? th.acc() : th.prem());
        int hi = club ? CLUB_HI : (tipo.equals("subiu") || tipo.equals("nova") ? th.accHi() : th.premHi());
        // The veil fades in over 0.2 s, holds until 1.9 s and fades out by 2.4 s.
        double veil = t < 0.2 ? t / 0.2 : t < 1.9 ? 1 : Math.max(0, 1 - (t - 1.9) / 0.5);
        GachaScene.rect(c, 14, 81, 932, 439, UiTheme.withAlpha(-16513268, (float) (0.78 * veil)));
        // os cristais convergem para o centro enquanto o emblema sobe
        double rise = PresentationMotion.ease(Math.min(1, t / 0.45));
        // The emblem rises 40 px over the first 0.45 s, during which ten crystals spiral inward
        // from 260 px to 40 px.
        double cy = 250 - 40 * rise, cx = 480;
        if (t < 0.45) for (int q = 0; q < 10; q++) {
            double ang = Math.toRadians(q * 36 + t * 200), d = 220 * (1 - t / 0.45) + 40;
            NucleoFx.crystal(c, cx + Math.cos(ang) * d, cy + Math.sin(ang) * d * 0.8, 4, NucleoFx.alpha(hi, t / 0.45 * veil));
        }
        // Between 0.45 and 1.6 s rays grow and a ring expands and fades, with the rays fading out
        // after 1.1 s.
        if (t > 0.45 && t < 1.6) {
            double k = Math.min(1, (t - 0.45) / 0.3), out = 1 - Math.max(0, (t - 1.1) / 0.5);
            NucleoFx.rays(c, cx, cy, 40, 40 + 160 * k, 18, cor, 0.55 * out * veil, t * 20);
            NucleoFx.ring(c, cx, cy, 50 + 180 * Math.min(1, (t - 0.45) / 0.6), NucleoFx.alpha(hi, (1 - Math.min(1, (t - 0.45) / 0.6)) * veil));
        }
        NucleoFx.draw(c, cor, hi, cx, cy, 160 + 110 * rise, reduced ? 0 : t * 120, veil);
        NucleoFx.glow(c, cx, cy, 90, cor, 0.35 * veil);
        double es = 60 + 36 * rise;
        c.texture(th.emblema(), cx - es / 2, cy - es / 2, es, es, NucleoFx.alpha(club ? CLUB_HI : -1, veil));
        // Texts fade in over 0.25 s starting at 0.6 s; the level-up title shows levels gained, at
        // least 1.
        if (t > 0.6) {
            double l = Math.min(1, (t - 0.6) / 0.25) * veil;
            OpacityCanvas tc = new OpacityCanvas(c, l);
            String title = s.text(club ? "@passe_ui_m_club"
                    : tipo.equals("subiu") ? "@passe_ui_m_subiu|" + Math.max(1, v.momPara - v.momDe)
                    : tipo.equals("nova") ? "@passe_ui_m_nova" : "@passe_ui_m_premium");
            tc.text(fit(tc, title, 28, 820), cx, cy + 62, 28, hi, true, 840);
            String sub = s.text(club ? "@passe_ui_m_club_sub"
                    : tipo.equals("subiu") ? "@passe_ui_m_subiu_sub|" + v.prontos
                    : tipo.equals("nova") ? v.nome : "@passe_ui_m_premium_sub|" + v.esperando);
            tc.text(fit(tc, sub, 12, 760), cx, cy + 100, 12, TEXT, true, 780);
        }
    }

    static void claimFx(GachaScene.Canvas c, PortalState s, View v, boolean reduced) {
        // Skipped entirely in reduced mode; fx entries then remain until a pass change clears
        // them.
        if (reduced || v.fx.isEmpty()) return;
        // Effects converge on x 828, y 488, the centre of the rewards nav cell.
        double tx = 828, ty = 488;
        Iterator<Map.Entry<String, Double>> it = v.fx.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Double> e = it.next();
            double a = s.time - e.getValue();
            // Entries older than 1.3 s are removed here, which also ends their sounds since cues
            // iterates the same map.
            if (a > 1.3) { it.remove(); continue; }
            // Staggered entries wait until their own start time.
            if (a < 0) continue;
            String[] p = e.getKey().split(":");
            int n = Integer.parseInt(p[0]), k = Integer.parseInt(p[1]);
            Rec r = rec(v, n, k);
            if (r == null) continue;
            double x = colX(v, n) + CW / 2.0, y = (k == 0 ? PY : GY) + 32;
            int rc = RAR[r.rar()];
            // Columns scrolled out of view have their burst clamped into the track area.
            if (x < 73 || x > 930) x = Math.max(93, Math.min(910, x));
            // estouro na cor da raridade + dois aneis expandindo
            if (a < 0.75) {
                // For the first 0.75 s a burst in the rarity colour, with two rings, expands over
                // 0.45 s.
                double q = Math.min(1, a / 0.45);
                NucleoFx.glow(c, x, y, 70, rc, 0.45 * (1 - q));
                NucleoFx.rays(c, x, y, 20, 40 + 70 * q, 12, rc, 0.7 * (1 - q), a * 90);
                NucleoFx.ring(c, x, y, 16 + 50 * q, NucleoFx.alpha(rc, 1 - q));
                NucleoFx.ring(c, x, y, 9 + 30 * q, NucleoFx.alpha(hi(v, k), (1 - q) * 0.8));
            }
            // a recompensa sobe em arco e encolhe ate o botao de recompensas
            if (a >= 0.15 && a < 1.0) {
                // Between 0.15 and 1.0 s the reward flies along a smoothstep arc peaking 100 px
                // high and shrinks to 55 percent, trailed by four ghosts each 0.07 behind; from
                // 0.8 to 1.3 s a premium pulse marks the landing.
                double f = Math.min(1, (a - 0.15) / 0.6), ef = f * f * (3 - 2 * f);
                for (int g = 4; g >= 0; g--) {
                    double fg = Math.max(0, ef - g * 0.07);
                    double px = x + (tx - x) * fg, py = y + (ty - y) * fg - Math.sin(fg * Math.PI) * 100;
                    double sz = 44 * (1 - 0.45 * fg);
                    NucleoFx.glow(c, px, py, sz * 0.7, rc, g == 0 ? 0.4 : 0.15);
                    draw(c, r, px - sz / 2, py - sz / 2, sz, g == 0 ? 1 : 0.45 / g);
                }
            }
            // pouso: pulso na cor premium sobre o botao
            if (a >= 0.8) { double b = Math.min(1, (a - 0.8) / 0.2) * Math.max(0, 1 - (a - 1.0) / 0.3); NucleoFx.glow(c, tx, ty, 70, v.tema.prem(), 0.45 * b); }
        }
        // resgate de varias: placa com a contagem subindo
        double ca = s.time - v.allFx;
        // The multi-claim plate shows from 0.2 to 2.6 s and its count rises every 0.06 s, matching
        // the claim stagger, e.g. five claims reach +5 at 0.44 s; after 0.9 s it grows to show
        // feedback.
        if (ca >= 0.2 && ca < 2.6 && v.allCount > 1) {
            double a = Math.min(1, (ca - 0.2) / 0.2) * Math.max(0, 1 - (ca - 2.1) / 0.5);
            OpacityCanvas cc = new OpacityCanvas(c, a);
            int w = 390, h = ca > 0.9 ? 66 : 48, x = 480 - w / 2, y = 250;
            ChampionsPortalStyle.plate(cc, x, y, w, h, 6, -150004696);
            ChampionsPortalStyle.panel(cc, x, y, w, h, -150004696, v.tema.prem());
            int shown = (int) Math.min(v.allCount, Math.floor((ca - 0.2) / 0.06) + 1); // contagem subindo
            cc.text("+" + shown, x + 40, y + 10, 26, v.tema.premHi(), true, 70);
            cc.text(fit(cc, s.text("@passe_ui_recompensas_caps"), 11, w - 100), x + 82, y + 12, 11, v.tema.premHi(), false, w - 100);
            cc.text(fit(cc, s.text(shown >= v.allCount ? "@passe_ui_tudo_resgatado" : "@passe_ui_resgatando"), 10, w - 100), x + 82, y + 28, 10, MUTED, false, w - 100);
            if (ca > 0.9 && !s.feedback.isEmpty()) cc.text(fit(cc, s.text(s.feedback), 10, w - 24), x + 12, y + 48, 10, -7024670, false, w - 24);
        }
    }

    /** Sons sincronizados com a cena; cada id toca uma unica vez por view. */
    static void cues(PortalState s, boolean muted) {
        // Nothing plays without a View or while muted, and muted frames do not mark ids, so
        // skipped cues can still fire later inside their windows.
        View v = VIEWS.get(s); if (v == null || muted) return;
        double t = moment(s, v);
        if (t < 2.6) {
            // The moment's base id mixes the moment id hash with the unlock time so a new moment
            // gets fresh ids; the three sounds follow the convergence, burst and text timings.
            int base = 10 + Math.abs(v.momentoId.hashCode() % 1000) * 10 + (int) (v.unlockFx * 3) % 7;
            cue(v, base, t >= 0, "champions_orbs_converge", 1.0f, 0.5f);
            cue(v, base + 1, t >= 0.45, "champions_explosion_pop", 1.1f, 0.5f);
            cue(v, base + 2, t >= 0.8, "missoes_fanfarra_saga", 1.0f, 0.5f);
        }
        // subida de nivel
        double lf = s.time - v.levelFx;
        // Level-up sounds use ids from 20000 up and follow the hero's 0, 0.4 and 1.0 s steps.
        if (lf >= 0 && lf < 2.0) {
            int b = 20000 + (int) (v.levelFx * 10) % 9973;
            cue(v, b, lf >= 0, "champions_orbs_converge", 1.2f, 0.35f);
            cue(v, b + 1, lf >= 0.4, "champions_explosion_pop", 1.3f, 0.4f);
            cue(v, b + 2, lf >= 1.0, "tp_short", 1.1f, 0.4f);
        }
        int i = 0;
        for (Map.Entry<String, Double> e : v.fx.entrySet()) {
            double a = s.time - e.getValue();
            // Each claim's id comes from its key and start time; pitch rises with rarity and with
            // the claim's order, up to eight steps.
            int b = 40000 + Math.abs(e.getKey().hashCode() % 997) * 5 + (int) (e.getValue() * 7) % 5;
            String[] p = e.getKey().split(":");
            Rec r = rec(v, Integer.parseInt(p[0]), Integer.parseInt(p[1]));
            float pitch = 1.0f + (r == null ? 0 : r.rar() * 0.06f) + Math.min(8, i) * 0.03f;
            // A multi-claim plays only a tick per cell; a single claim plays a confirm sound and a
            // tick near landing.
            if (v.allCount > 1) {
                cue(v, b, a >= 0, "missoes_tp_tique", pitch, 0.35f);
            } else {
                cue(v, b, a >= 0, "confirm_menu", pitch, 0.45f);
                cue(v, b + 1, a >= 0.95, "missoes_tp_tique", 1.1f, 0.35f);
            }
            i++;
        }
        double ca = s.time - v.allFx;
        // The multi-claim plate adds two sounds at 0.2 and 0.9 s, matching its fade-in and growth.
        if (ca >= 0 && ca < 3.0 && v.allCount > 1) {
            int b = 60000 + (int) (v.allFx * 10) % 9973;
            cue(v, b, ca >= 0.2, "champions_orbs_converge", 1.0f, 0.4f);
            cue(v, b + 1, ca >= 0.9, "confirm_menu", 1.1f, 0.45f);
        }
        double tf = s.time - v.tabFx;
        // A tab switch plays one sound within 0.5 s of tabFx.
        if (tf >= 0 && tf < 0.5) cue(v, 70000 + (int) (v.tabFx * 10) % 9973, true, "ui_menu_switch", 1.0f, 0.4f);
    }

    private static void cue(View v, int id, boolean due, String sound, float pitch, float volume) {
        // Adding to the set fails for a known id, so every id plays at most once per View.
        if (due && v.cues.add(id)) CoreSounds.ui(sound, pitch, volume);
    }

    // --- pixels ---

    static void draw(GachaScene.Canvas c, Rec r, double x, double y, double size, double opacity) {
        // The item id wins over the texture; opacity of 0.99 and above uses the plain item draw,
        // and the texture path applies opacity through a white tint.
        if (!r.item().isEmpty()) { if (opacity >= 0.99) c.item(r.item(), x, y, size); else c.itemWithOpacity(r.item(), x, y, size, opacity); }
        else if (!r.tex().isEmpty()) c.texture(r.tex(), x, y, size, size, NucleoFx.alpha(0xFFFFFF, opacity));
    }

    static void iconBox(GachaScene.Canvas c, Rec r, double x, double y, int box, int icon, boolean dim, double op) {
        // A rarity-coloured plate with two corner strokes and the icon centred inside the box.
        int col = RAR[r.rar()];
        ChampionsPortalStyle.plate(c, (int) x, (int) y, box, box, Math.max(3, box / 8), -1073344228);
        GachaScene.rect(c, x + 4, y, Math.min(box - 4, 4 + box / 3.0), 1, UiTheme.withAlpha(col, 0.9f));
        GachaScene.rect(c, x, y + 4, 1, Math.min(box - 4, 4 + box / 4.0), UiTheme.withAlpha(col, 0.6f));
        draw(c, r, x + (box - icon) / 2.0, y + (box - icon) / 2.0, icon, op);
    }

    static void lock(GachaScene.Canvas c, double x, double y, int col) {
        // Pixel-drawn padlock: shackle lines above a 7x6 body with a keyhole.
        GachaScene.rect(c, x + 1, y, 5, 1, col); GachaScene.rect(c, x + 1, y, 1, 5, col); GachaScene.rect(c, x + 5, y, 1, 5, col);
        GachaScene.rect(c, x, y + 4, 7, 6, col); GachaScene.rect(c, x + 3, y + 6, 1, 2, -15721689);
    }

    static void check(GachaScene.Canvas c, double x, double y, int col) {
        // Nine points drawn as 1.5x2 rects form a check mark.
        int[][] px = {{0, 4}, {1, 5}, {2, 6}, {3, 5}, {4, 4}, {5, 3}, {6, 2}, {7, 1}, {8, 0}};
        for (int[] p : px) GachaScene.rect(c, x + p[0], y + p[1], 1.5, 2, col);
    }

    static void clock(GachaScene.Canvas c, double x, double y, int col) {
        // A ring with two hands.
        NucleoFx.ring(c, x + 4, y + 4, 4, col);
        GachaScene.rect(c, x + 4, y + 1, 1, 4, col); GachaScene.rect(c, x + 4, y + 4, 3, 1, col);
    }

    static void tri(GachaScene.Canvas c, double x, double y, boolean right, int col) {
        // Five columns of heights 9, 7, 5, 3 and 1 form a triangle pointing right when right is
        // true, left otherwise.
        for (int i = 0; i < 5; i++) {
            double xx = right ? x + i : x + 4 - i;
            GachaScene.rect(c, xx, y + i, 1, 9 - 2 * i, col);
        }
    }

    /** Quantidade curta da celula: vazia ate 1, "xN" abaixo de 10000, milhares exatos em "mil". */
    static String qtd(long q) { return q <= 1 ? "" : q >= 10000 ? (q % 1000 == 0 ? fmt(Long.toString(q / 1000)) + " mil" : fmt(Long.toString(q))) : "x" + q; }

    static String fit(GachaScene.Canvas c, String s, double size, int max) {
        // Removes characters until the text plus an ellipsis fits, always keeping at least one,
        // and trims trailing spaces before the ellipsis; null becomes "".
        if (s == null) return "";
        if (c.textWidth(s, size) <= max) return s;
        String t = s;
        while (t.length() > 1 && c.textWidth(t + "…", size) > max) t = t.substring(0, t.length() - 1);
        return t.stripTrailing() + "…";
    }

    /** Separador de milhar para string NUMERICA (saldos gigantes vem como texto). */
    static String fmt(String digits) {
        // Anything not purely digits is returned unchanged and null becomes "0", e.g. "12a" stays
        // "12a".
        if (digits == null || !digits.matches("[0-9]+")) return digits == null ? "0" : digits;
        StringBuilder b = new StringBuilder();
        int n = digits.length();
        for (int i = 0; i < n; i++) {
            // A dot goes before each group of three digits counted from the right, e.g. "1234567"
            // becomes "1.234.567".
            if (i > 0 && (n - i) % 3 == 0) b.append('.');
            b.append(digits.charAt(i));
        }
        return b.toString();
    }
}
