/*
 * Builds and draws a club membership screen from a Gson model, keeping one mutable View per
 * PortalState in a weak, synchronized map. bind parses the model's club object into that View:
 * status, benefit rows, receipts and how-it-works cards, each list capped. It also records effect
 * start times when the lumens balance rises or a benefit leaves "ready". reveal turns revealStart
 * into a ceremony clock that draw, controls and cues all read, so drawing, hit areas and sounds
 * change phase at the same 1.4 and 2.4 second thresholds. draw caches each action button's
 * measured width and the header back-button position, and controls reads them back, so hit areas
 * follow the last drawn frame.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.ChampionsCantoClient;
import com.melvora.core.api.portal.PortalModel;
import com.melvora.core.api.portal.PortalState;
import com.melvora.core.api.portal.PresentationMotion;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.util.ArrayList;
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
 * Club membership screen for the portal: reveal, hero crown, benefit rows, receipts and claim
 * effects, built from the model's {@code club} object.
 */
final class ClubPortalScene {

    /**
     * The class has only static members and per-state View objects held in VIEWS, so it is never
     * instantiated.
     */
    private ClubPortalScene() {}

    // --- palette -------------------------------------------------------------------------------
    static final int CLUB = 0xFF5CB4FF,    CLUB_HI = 0xFFB4E6FF,   CLUB_MID = 0xFF3A86D8,
                     CLUB_DK = 0xFF1C4C8C, CLUB_DEEP = 0xFF0F2A52;
    /**
     * LUMEN tints the balance pill, the delivery stars and receipts of type "l". GOLD marks ready
     * benefits and the link button while the state is "ending".
     */
    static final int LUMEN = 0xFF8FE9F0,   GOLD = 0xFFEBC568,     GOLD_HI = 0xFFFFE7A6;
    static final int GREEN = 0xFF8EDB8C,   GREEN_HI = 0xFFC6F2C4;
    static final int SALMON = 0xFFEB9B7D,  SALMON_HI = 0xFFF5C1AE;
    /**
     * TEXT is for primary labels and MUTED for secondary or inactive ones. DIM is for receipt
     * details, and LORE for body copy in the inactive hero and the how cards.
     */
    static final int TEXT = 0xFFE4EDF3,    MUTED = 0xFF8C9DAC,     DIM = 0xFF5E6E7C,      LORE = 0xFFB9C4CF;

    /** Crown ramps, indexed by the pattern digit minus one (1 darkest … 5 brightest). */
    static final int[] ON = { 0xFF0F2A52, 0xFF1C4C8C, 0xFF3A86D8, 0xFF5CB4FF, 0xFFB4E6FF };
    /**
     * OFF is the crown ramp for any state other than "active" or "ending". crown() also compares
     * ramp == OFF by reference to dim its highlight pixel.
     */
    static final int[] OFF = { 0xFF1E2731, 0xFF2E3A46, 0xFF45525E, 0xFF5E6C78, 0xFF7E8C98 };
    /**
     * WARN replaces ON while the state is "ending". Every ramp needs five entries, because crown()
     * indexes it with digits '1' to '5'.
     */
    static final int[] WARN = { 0xFF4A1E16, 0xFF7A3424, 0xFFB65A3E, 0xFFEB9B7D, 0xFFF5C1AE };

    static final String ICON_LUM = "championscore:textures/legacy/necrotempus/textures/iconlumen.png";
    static final String ICON_TAG = "championscore:textures/glyphs/u151d.png";
    static final String ICON_ZENI = "championscore:textures/legacy/necrotempus/textures/iconzeni.png";

    /**
     * days, planDays, deliveries and delivered are rounded ints, and fraction is clamped only when
     * drawn. plans holds at most four [name, lumens] pairs, and reveal starts the ceremony the
     * first time it is true.
     */
    record Status(String state, int days, int planDays, double fraction, String badge, String plan,
                  String ends, int deliveries, int delivered, String next, String button, boolean reveal,
                  String text, String plansTitle, List<String[]> plans, String store) {}
    /**
     * color is an opaque ARGB value parsed from hex. state picks the accent ("ready", "showcase",
     * "off", anything else), and a negative bar means the row has no progress meter.
     */
    record Ben(String id, String icon, String title, String line, int color, String action, String label,
               String state, double bar) {}
    /**
     * type is a one-letter code that selects the accent and icon in receipts(). text is resolved
     * as a key, with "@" added in front if it lacks one.
     */
    record Receipt(String type, String date, String text, String detail) {}

    /**
     * bind overwrites the model-derived fields on every call. tab, revealStart, cues, fx and
     * actionW persist across binds for the life of the PortalState.
     */
    static final class View {
        JsonObject raw = new JsonObject();
        Status status;
        /**
         * These lists start empty and are replaced with immutable copies in bind, so draw code
         * iterates them without null checks.
         */
        List<Ben> bens = List.of();
        List<Receipt> receipts = List.of();
        List<String[]> how = List.of();   // "What is Club" cards: [title, short body]
        /**
         * Holds "clube", "recibos" or "como". Any other value still draws the benefits stage, but
         * controls adds no benefit action hits unless the value is exactly "clube".
         */
        String tab = "clube";
        /**
         * balance stays a decimal string so that bind can compare arbitrarily large values through
         * BigInteger and fmt can group its digits.
         */
        String balance = "0", benTitle = "", benHint = "", recTitle = "", recHint = "", recEmpty = "";
        String back = "", tabs = "";
        /**
         * Start of the reveal in PortalState.time units. A negative value means no reveal has
         * started, which reveal() reports as 99, the landed state.
         */
        double revealStart = -1;
        /**
         * Cue ids already played; cue() plays each id at most once for this View's lifetime.
         */
        final Set<Integer> cues = new HashSet<>();
        /**
         * claimFx removes an entry 1.2 seconds after it starts, and cues derives its one-shot
         * sound ids from the key and the start time.
         */
        final Map<String, Double> fx = new HashMap<>();   // benefit id or "lumens" → effect start time
        /**
         * Keyed by benefit id and refreshed on every benefits draw, so a changed label only takes
         * effect after the next frame.
         */
        final Map<String, Integer> actionW = new HashMap<>(); // measured-at-draw action widths
        /**
         * Revision of the last successful bind. Empty means no bind yet, which gates both the
         * first-bind tab choice and the lumens gain effect.
         */
        String lastRevision = "";
    }

    /**
     * Weak keys let the View of a discarded PortalState be collected. The synchronized wrapper
     * serializes get, remove and computeIfAbsent on the map itself.
     */
    private static final Map<PortalState, View> VIEWS = Collections.synchronizedMap(new WeakHashMap<>());

    static boolean supports(PortalModel m) {
        // Compared case-sensitively against the same "club" literal that bind checks in the raw
        // JSON.
        return m.kind().equals("club");
    }

    static boolean active(PortalState s) {
        View v = VIEWS.get(s);
        // A View created by view() alone, for example through perform or header, has a null status
        // until bind succeeds, so it does not count as active.
        return supports(s.model()) && v != null && v.status != null;
    }

    static View view(PortalState s) {
        // Creates an empty View on first access; code that must not create one uses VIEWS.get
        // instead.
        return VIEWS.computeIfAbsent(s, ignored -> new View());
    }

    /** Reads the club model from the portal node; drops the view when it is absent or malformed. */
    static void bind(PortalState s, JsonObject node) {
        // Any RuntimeException raised while parsing, such as getAsJsonObject on a primitive,
        // reaches the catch below. That drops the whole View, including its tab selection and
        // reveal progress.
        try {
            JsonObject model = node != null && node.has("model") ? node.getAsJsonObject("model") : null;
            // Without model.kind equal to "club" and a club object, the view is removed, so
            // active() turns false and draw and controls do nothing.
            if (model == null || !model.has("kind") || !model.get("kind").getAsString().equals("club") || !model.has("club")) {
                VIEWS.remove(s); return;
            }
            View v = view(s);
            JsonObject c = model.getAsJsonObject("club");
            // The previous benefit list is kept so its states can be diffed against the new list
            // after parsing.
            List<Ben> old = v.bens;
            v.raw = c;
            String antes = v.balance;
            v.balance = str(c, "lumens", "0");
            // The gain effect needs an earlier bind and two integer strings where the new value is
            // larger. For example "1200" to "1500" records fx["lumens"] = s.time, while a
            // non-numeric balance throws inside the try and is ignored.
            try { if (!v.lastRevision.isEmpty() && new BigInteger(v.balance).compareTo(new BigInteger(antes)) > 0) v.fx.put("lumens", s.time); } catch (RuntimeException ignored) {}
            v.back = str(c, "back", ""); v.tabs = str(c, "tabs", "");
            // Only the first bind takes the tab from the model; later binds keep the local selection.
            if (v.lastRevision.isEmpty()) v.tab = str(c, "tab", "clube");
            // Defaulting to "x" marks the view as bound even when the model carries no revision.
            v.lastRevision = str(model, "revision", "x");

            // A missing status becomes an empty object, so every Status field takes its default:
            // "inactive", planDays 30, deliveries 1.
            JsonObject st = c.has("status") ? c.getAsJsonObject("status") : new JsonObject();
            List<String[]> plans = new ArrayList<>();
            if (st.has("plans")) for (JsonElement e : st.getAsJsonArray("plans")) {
                JsonObject o = e.getAsJsonObject(); plans.add(new String[]{str(o, "name", ""), str(o, "lumens", "")});
                // At most four plans are kept; hero also stops drawing plan rows once y passes
                // 376.
                if (plans.size() >= 4) break;
            }
            // Except for reveal, every field goes through the tolerant readers, so a missing or
            // wrong-typed value falls back to its default instead of failing the bind.
            v.status = new Status(str(st, "state", "inactive"), num(st, "days", 0), num(st, "planDays", 30),
                    d(st, "fraction", 0), str(st, "badge", ""), str(st, "plan", ""), str(st, "ends", ""),
                    num(st, "deliveries", 1), num(st, "delivered", 0), str(st, "next", ""), str(st, "button", ""),
                    st.has("reveal") && st.get("reveal").getAsBoolean(), str(st, "text", ""),
                    str(st, "plansTitle", ""), plans, str(st, "store", ""));

            List<Ben> bens = new ArrayList<>();
            // The default color "#B4E6FF" is the same value as CLUB_HI, which color() also returns
            // when parsing fails.
            if (c.has("benefits")) for (JsonElement e : c.getAsJsonArray("benefits")) {
                JsonObject o = e.getAsJsonObject();
                bens.add(new Ben(str(o, "id", ""), str(o, "icon", ""), str(o, "title", ""), str(o, "line", ""),
                        color(str(o, "color", "#B4E6FF")), str(o, "action", ""), str(o, "label", ""),
                        str(o, "state", "info"), d(o, "bar", -1)));
                // Capped at 12 rows, where rowH bottoms out at 25 px.
                if (bens.size() >= 12) break;
            }
            // Claim FX fires when a benefit leaves the ready state.
            for (Ben b : old) if (b.state().equals("ready"))
                for (Ben n : bens) if (n.id().equals(b.id()) && !n.state().equals("ready")) v.fx.put(b.id(), s.time);
            // The claim diff above must run before this assignment, because old still holds the
            // previous list. On the first bind old is empty, so no burst fires.
            v.bens = List.copyOf(bens);

            List<Receipt> list = new ArrayList<>();
            if (c.has("receipts")) for (JsonElement e : c.getAsJsonArray("receipts")) {
                JsonObject o = e.getAsJsonObject();
                list.add(new Receipt(str(o, "type", ""), str(o, "date", ""), str(o, "text", ""), str(o, "detail", "")));
                // Up to 30 receipts are kept, but receipts() shows only 8: rows start at y 132 at
                // 40 px each and stop before passing 466.
                if (list.size() >= 30) break;
            }
            v.receipts = List.copyOf(list);
            List<String[]> how = new ArrayList<>();
            if (c.has("howItWorks")) for (JsonElement e : c.getAsJsonArray("howItWorks")) {
                JsonObject o = e.getAsJsonObject();
                how.add(new String[]{str(o, "title", ""), str(o, "text", "")});
                // At most six cards, which how() fits at 55 px each.
                if (how.size() >= 6) break;
            }
            v.how = List.copyOf(how);
            v.benTitle = str(c, "benefitsTitle", ""); v.benHint = str(c, "benefitsHint", "");
            v.recTitle = str(c, "receiptsTitle", ""); v.recHint = str(c, "receiptsHint", "");
            v.recEmpty = str(c, "receiptsEmpty", "");
            // Set only on the first bind that reports reveal=true and never reset by later binds,
            // so the ceremony plays once per View.
            if (v.status.reveal() && v.revealStart < 0) v.revealStart = s.time;
        } catch (RuntimeException malformed) { VIEWS.remove(s); }
    }

    // --- tolerant JSON readers -----------------------------------------------------------------
    private static String str(JsonObject o, String k, String d) { return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : d; }
    /**
     * Rounds half up, so 29.5 becomes 30; a non-numeric value returns the default.
     */
    private static int num(JsonObject o, String k, int d) { try { return o.has(k) ? (int) Math.round(o.get(k).getAsDouble()) : d; } catch (RuntimeException e) { return d; } }
    private static double d(JsonObject o, String k, double d) { try { return o.has(k) ? o.get(k).getAsDouble() : d; } catch (RuntimeException e) { return d; } }
    /**
     * "#5CB4FF" becomes 0xFF5CB4FF. Any input parseInt rejects, including eight hex digits above
     * the int range, yields CLUB_HI.
     */
    private static int color(String hex) { try { return 0xFF000000 | Integer.parseInt(hex.replace("#", ""), 16); } catch (RuntimeException e) { return CLUB_HI; } }

    // --- input laws ----------------------------------------------------------------------------
    /** Seconds into the reveal; ≥ 2.4 = landed. Reduced motion skips it. */
    static double reveal(PortalState s) {
        View v = VIEWS.get(s);
        // Returns 99 as a landed sentinel when there is no view, no reveal, or reduced motion from
        // either the model or the global style. Callers compare the result against 1.4 and 2.4.
        if (v == null || v.revealStart < 0 || s.model().reducedMotion() || UiMotionStyle.reducedMotion()) return 99;
        return s.time - v.revealStart;
    }

    static boolean perform(PortalState s, String key) {
        // Returning false lets the caller route non-club keys elsewhere; unknown "club-" keys
        // below also return false.
        if (!key.startsWith("club-")) return false;
        View v = view(s);
        // The suffix is stored unchecked, so any tab id selects a layout as described for
        // View.tab.
        if (key.startsWith("club-tab:")) { v.tab = key.substring("club-tab:".length()); return true; }
        if (key.equals("club-skip")) {
            // Moving the start 3 s into the past puts reveal() at 3, beyond 2.4. The next frame
            // draws the full layout, controls opens, and cues stops scheduling reveal sounds.
            if (v.revealStart >= 0) v.revealStart = s.time - 3; // jump to the landed layout
            return true;
        }
        if (key.equals("club-back")) { ChampionsCantoClient.voltar(); return true; }
        return false;
    }

    // --- layout (960×560 stage) ----------------------------------------------------------------
    static final int HX = 24, HY = 92, HW = 290, HH = 380;   // membership panel
    /**
     * BX + BW is 936, leaving the same 24 px margin as HX on the 960 px stage.
     */
    static final int BX = 326, BY = 92, BW = 610, BH = 380;  // benefit stage panel
    /**
     * The tab bar sits at y 480, just below the panels, which end at 472.
     */
    static final int NAV_Y = 480, NAV_H = 32;
    // pixel-art crowns
    static final String[] CROWN = { "3....4....3", "33..444..33", "343.454.343", "34434543443",
                                    "34445554443", "33444444433", "22222222222", "21121512112", ".222222222." };
    /**
     * CROWN_S is the 9×7 small crown used for receipts and the icon fallback. CROWN is 11×9, so at
     * u = 6 in hero it spans 66×54 px and is centred by its −33/−27 offsets.
     */
    static final String[] CROWN_S = { "2...3...2", "32.343.23", "343454343", "344454443", "334444433", "222222222", ".1111111." };

    // --- buttons -------------------------------------------------------------------------------

    /** Hit areas for the Club controls, matching the draw layout. */
    static List<PortalScene.Hit> controls(PortalState s) {
        ArrayList<PortalScene.Hit> h = new ArrayList<>();
        // No hit areas exist until bind has produced a status.
        View v = VIEWS.get(s); if (v == null || v.status == null) return h;
        // pending is passed as the negated last Hit argument for the link and benefit actions,
        // while the back, skip and tab hits keep true.
        boolean pending = s.pending;
        // reveal owns the stage: interactions open only after the ceremony
        if (reveal(s) < 2.4) { h.add(new PortalScene.Hit("club-skip", "", 0, 82, 960, 436, true)); return h; }
        // Reads headerBack, which draw writes from header() each frame; before the first draw it
        // holds the 700/140 defaults.
        h.add(new PortalScene.Hit("club-back", v.back, headerBack[0], 22, headerBack[1], 26, true));
        // Matches the link plate hero draws at HX+16, HY+HH−44, and is enabled only when the model
        // lists a root action with id "link".
        h.add(new PortalScene.Hit("act:|link", "@cclub_link", HX + 16, HY + HH - 44, HW - 32, 30, !pending && hasRoot(s, "link")));
        if (v.tab.equals("clube")) {
            int rowH = rowH(v.bens.size());
            for (int i = 0; i < v.bens.size(); i++) {
                Ben b = v.bens.get(i);
                // Rows without an action, or whose id has no model entry, get no hit, even though
                // benefits() still draws a button when the action is non-empty.
                if (b.action().isEmpty() || s.model().entry(b.id()) == null) continue;
                int[] r = row(i, rowH);
                // Reads the width cached by the last draw, so the hit box matches the painted
                // button.
                int aw = actionW(s, b);
                h.add(new PortalScene.Hit("act:" + b.id() + "|" + b.action(), b.label(),
                        r[0] + r[2] - 12 - aw, r[1] + (rowH - 24) / 2, aw, 24, !pending));
            }
        }
        // Three cells of 176 px with 6 px gaps span x 210 to 750; tabs() must use identical
        // numbers.
        String[] tabs = { "clube", "recibos", "como" }; int cell = 176, x = 210;
        for (int i = 0; i < 3; i++)
            h.add(new PortalScene.Hit("club-tab:" + tabs[i], tabLabel(v, i), x + i * (cell + 6), NAV_Y, cell, NAV_H, true));
        return h;
    }

    /**
     * Holds {backX, backW}. It is one static array shared by every state, and draw overwrites it
     * each frame.
     */
    private static final int[] headerBack = new int[]{700, 140};
    private static boolean hasRoot(PortalState s, String id) {
        return s.model().actions().stream().anyMatch(a -> a.id().equals(id));
    }
    /**
     * Splits the "|"-separated list; a missing index gives "", so "A|B" yields "" for index 2.
     */
    private static String tabLabel(View v, int i) { String[] t = v.tabs.split("\\|"); return i < t.length ? t[i] : ""; }
    /**
     * Row height is 340/n − 3, capped at 44. Examples: 8 rows give 39, 1 row gives 44, 12
     * rows give 25. An empty list gives 40.
     */
    static int rowH(int n) { return n <= 0 ? 40 : Math.min(44, 340 / n - 3); }
    static int[] row(int i, int rowH) {
        // Rows start 38 px below the panel top with 3 px gaps. With rowH 39, row 2 lands at y = 92
        // + 38 + 2×42 = 214, x 338, width 586.
        int x = BX + 12, w = BW - 24, y = BY + 38 + i * (rowH + 3);
        return new int[]{x, y, w, rowH};
    }
    // Width measured at draw time and cached; the input registry reads the cache so draw and
    // hit-test agree. The character estimate only covers frames before the first draw.
    static int actionW(PortalState s, Ben b) {
        View v = VIEWS.get(s);
        Integer w = v == null ? null : v.actionW.get(b.id());
        // Used only before the first draw: 7.2 px per character plus 26, at least 84. A
        // 10-character label gives 98.
        return w != null ? w : Math.max(84, (int) (s.text(b.label()).length() * 7.2) + 26);
    }
    static int actionW(GachaScene.Canvas c, PortalState s, Ben b) {
        // Uses the ceil of the measured glyph width at size 10 plus 26 px padding, minimum 84. The
        // result is stored per benefit id, and view(s) creates a View if none exists.
        int w = Math.max(84, (int) Math.ceil(c.textWidth(s.text(b.label()), 10)) + 26);
        view(s).actionW.put(b.id(), w); // measured at draw time — the true glyph width
        return w;
    }

    // --- draw ----------------------------------------------------------------------------------

    static void draw(GachaScene.Canvas c, PortalState s, boolean reduced) {
        // Uses get rather than view(), so drawing never creates a View and nothing appears before
        // bind succeeds.
        View v = VIEWS.get(s); if (v == null || v.status == null) return;
        double t = reveal(s);
        int[] hdr = header(s, c);
        // The back button is measured first and its x and width published for controls before
        // anything is painted.
        headerBack[0] = hdr[2]; headerBack[1] = hdr[3];
        drawHeader(c, s, v, hdr, t);
        // During the reveal, the content fades in between t 1.4 and 1.8; at t = 1.6 its opacity is
        // 0.5.
        GachaScene.Canvas content = t < 2.4
                ? new OpacityCanvas(c, Math.max(0, Math.min(1, (t - 1.4) / 0.4)))
                : c;
        // Eases in over the first 0.3 s of openAge through PresentationMotion.ease, or is fully
        // shown when reduced is set.
        double enter = reduced ? 1.0 : PresentationMotion.ease(s.openAge / 0.3);

        // Panels appear only from t 1.4, when revealScene's dark backdrop begins to fade.
        if (t >= 1.4) {
            hero(new OpacityCanvas(content, enter), s, v, t);
            if (v.tab.equals("recibos")) receipts(new OpacityCanvas(content, enter), s, v);
            else if (v.tab.equals("como")) how(new OpacityCanvas(content, enter), s, v);
            else benefits(content, s, v, t, reduced);
            tabs(new OpacityCanvas(content, enter), s, v);
        }
        // Drawn after the panels so the ceremony covers them until t 2.4.
        if (t < 2.4) revealScene(c, s, v, t);
        // Drawn last on the base canvas, so neither the enter fade nor the reveal fade dims the
        // effects.
        claimFx(c, s, v, hdr, reduced); // lumens flight over the backdrop, also into the header
    }

    /** Measures the balance pill and back button: {pillX, pillW, backX, backW}. */
    static int[] header(PortalState s, GachaScene.Canvas c) {
        View v = view(s);
        String bal = fmt(v.balance);
        String back = s.text(v.back.isEmpty() ? "@cclub_voltar" : v.back);
        // The pill's right edge is fixed at x 906, and the back button sits 6 px to its left.
        // Balance text 40 px wide gives pw 74 and px 832; back text 30 px wide then gives bw 60
        // and bx 766.
        int pw = (int) Math.ceil(c.textWidth(bal, 11)) + 34, px = 906 - pw;
        int bw = (int) Math.ceil(c.textWidth(back, 10)) + 30, bx = px - 6 - bw;
        return new int[]{px, pw, bx, bw};
    }

    static void drawHeader(GachaScene.Canvas c, PortalState s, View v, int[] h, double t) {
        int px = h[0], pw = h[1], bx = h[2], bw = h[3];
        ChampionsPortalStyle.button(c, px, 22, pw, 26, 0, false, true, LUMEN);
        c.texture("championscore:textures/legacy/necrotempus/textures/iconlumen.png", px + 8, 27, 16, 16, 0xFFFFFFFF);
        c.text(fmt(v.balance), px + 28, 30, 11, TEXT, false, pw - 30);
        double over = s.highlight("club-back");
        ChampionsPortalStyle.button(c, bx, 22, bw, 26, over, false, true, 0xFF94CFE2);
        // Five one-pixel columns form a left-pointing triangle: column i is 1 + 2i tall, starting
        // at y 35 − i. A hover above 0.3 switches it to TEXT.
        for (int i = 0; i < 5; i++) GachaScene.rect(c, bx + 9 + i, 35 - i, 1, 1 + i * 2, over > .3 ? TEXT : MUTED);
        c.text(s.text(v.back.isEmpty() ? "@cclub_voltar" : v.back), bx + 20, 30, 10, over > .3 ? TEXT : MUTED, false, bw - 24);
    }

    static void hero(GachaScene.Canvas c, PortalState s, View v, double t) {
        Status st = v.status;
        // "ending" counts as on but swaps the accent to SALMON and the ramp to WARN; any other
        // state draws inactive, with MUTED and OFF.
        boolean on = st.state().equals("active") || st.state().equals("ending");
        boolean ending = st.state().equals("ending");
        int acc = ending ? SALMON : on ? CLUB : MUTED;
        int[] ramp = on ? (ending ? WARN : ON) : OFF;
        // panel + aura tint
        ChampionsPortalStyle.panel(c, HX, HY, HW, HH, 0xF0101B27, acc);
        if (on) GachaScene.rect(c, HX + 2, HY + 2, HW - 4, 140, UiTheme.withAlpha(acc, 0.06f));
        ChampionsPortalStyle.plate(c, HX + 10, HY + 8, HW - 20, 26, 3, 0x451F3547);
        GachaScene.rect(c, HX + 16, HY + 33, 30, 1, UiTheme.withAlpha(acc, 0.6f));
        // "@cclub_nome" is used both while on and for "ended"; every other state shows the
        // inactive subtitle key.
        String head = s.text(on ? "@cclub_nome" : st.state().equals("ended") ? "@cclub_nome" : "@cclub_sub_inativo");
        c.text(fit(c, head.toUpperCase(Locale.ROOT), 12, HW - 40), HX + 18, HY + 15, 12, TEXT, false, HW - 40);

        // crown + aura
        double cx = HX + HW / 2.0, cy = HY + 92;
        // Oscillates between 0 and 1 at 2.2 rad/s and drives both the crown aura and the
        // link-button glow.
        double pulse = 0.5 + 0.5 * Math.sin(s.time * 2.2);
        if (on) {
            glow(c, cx, cy, 64, acc, 0.18 + 0.06 * pulse);
            ring(c, cx, cy, 44, UiTheme.withAlpha(acc, 0.3f));
            ring(c, cx, cy, 50, UiTheme.withAlpha(acc, 0.12f));
        } else ring(c, cx, cy, 44, UiTheme.withAlpha(MUTED, 0.18f));
        crown(c, cx - 33, cy - 27, 6, ramp, CROWN);

        int y = HY + 150;
        // status badge plate
        String badge = s.text(st.badge());
        // The badge plate is the text width plus 16 px, centred on cx.
        int bw = (int) c.textWidth(badge, 10) + 16;
        ChampionsPortalStyle.plate(c, (int) (cx - bw / 2.0), y, bw, 18, 4, on ? (ending ? 0xF03A2018 : 0xF0163A2A) : 0xE01A2530);
        c.text(badge, cx, y + 4, 10, on ? (ending ? SALMON_HI : GREEN_HI) : MUTED, true, bw);
        y += 26;

        if (!on) {
            // description + plans + store
            List<String> lines = c.lines(s.text(st.text()), 11, HW - 44);
            // At most three description lines are shown, 15 px apart, and y advances by exactly
            // the lines drawn plus 10.
            for (int i = 0; i < Math.min(3, lines.size()); i++)
                c.text(lines.get(i), cx, y + i * 15, 11, LORE, true, HW - 40);
            y += Math.min(3, lines.size()) * 15 + 10;
            c.text(s.text(st.plansTitle()), HX + 22, y, 10, MUTED, false, HW - 40);
            y += 15;
            for (String[] pl : st.plans()) {
                // Stops before plan rows would run into the store line at y 402 and the link
                // button at y 428.
                if (y > 376) break;
                ChampionsPortalStyle.plate(c, HX + 18, y, HW - 36, 22, 3, 0xC0172531);
                c.text(fit(c, s.text(pl[0]), 10, 160), HX + 26, y + 6, 10, TEXT, false, 160);
                // The price is right-aligned to end 44 px before the panel edge, with the lumen
                // star placed after it.
                String l = pl[1]; double lw = c.textWidth(l, 10);
                c.text(l, HX + HW - 44 - lw, y + 6, 10, LUMEN, false, 90);
                lumenStar(c, HX + HW - 38, y + 7, LUMEN);
                y += 25;
            }
            // st.store() is fitted as given, without passing through s.text.
            c.text(fit(c, st.store(), 11, HW - 40), cx, 402, 11, CLUB_HI, true, HW - 40);
        } else {
            // active: plan, days hero, progress ribbon, stars, next, ends
            c.text(s.text(st.plan()), cx, y, 10, MUTED, true, HW - 30); y += 18;
            String dayText = Integer.toString(st.days());
            // The number and its unit are centred as a pair. lw is the width of the unit text
            // resolved without a count and with "{0}" removed.
            double dw = c.textWidth(dayText, 40), lw = c.textWidth(s.text("@cclub_dias|").replace("{0}", "").trim(), 12);
            c.text(dayText, cx - (dw + 8 + lw) / 2, y - 4, 40, ending ? SALMON_HI : CLUB_HI, false, 200);
            // The unit is resolved with the real count and the number is then cut out, leaving
            // only the surrounding words.
            String unit = s.text("@cclub_dias|" + dayText).replace(dayText, "").trim();
            c.text(unit, cx - (dw + 8 + lw) / 2 + dw + 8, y + 18, 12, TEXT, false, 120);
            y += 46;
            c.text(s.text("@cclub_restantes"), cx, y, 10, MUTED, true, HW - 30);
            y += 22;
            // progress ribbon
            int bx = HX + 22, bW = HW - 44;
            GachaScene.rect(c, bx, y, bW, 6, 0xC00A1118);
            // fraction is clamped to [0, 1] only here, so 1.3 fills the ribbon and −0.2 leaves it
            // empty.
            GachaScene.rect(c, bx, y, bW * Math.max(0, Math.min(1, st.fraction())), 6, UiTheme.withAlpha(acc, 0.95f));
            GachaScene.rect(c, bx, y, bW * Math.max(0, Math.min(1, st.fraction())), 1, 0x30FFFFFF);
            // delivery star ladder
            int n = Math.max(1, Math.min(13, st.deliveries())), feitas = Math.min(n, st.delivered());
            for (int k = 0; k < n; k++) {
                double mx = bx + bW * ((double) k / n);
                if (k > 0) GachaScene.rect(c, mx, y - 1, 1, 8, 0xFF0A1118);
                // The first star sits at the ribbon start; the others shift 4 px left to straddle
                // their divider.
                lumenStar(c, mx + (k == 0 ? 0 : -4), y + 10, k < feitas ? LUMEN : UiTheme.withAlpha(LUMEN, 0.3f));
            }
            y += 26;
            // Delivery counts fill the left half; the next text, when present, is right-aligned in
            // the right half.
            c.text(fit(c, s.text("@cclub_entregas|" + feitas + "|" + n), 10, bW / 2), bx, y, 10, MUTED, false, bW / 2);
            if (!st.next().isEmpty()) c.text(fit(c, s.text(st.next()), 10, bW / 2), bx + bW - c.textWidth(fit(c, s.text(st.next()), 10, bW / 2), 10), y, 10, LUMEN, false, bW / 2);
            // end date footer
            GachaScene.rect(c, HX + 18, 392, HW - 36, 1, 0x506BBCC9);
            String ends = s.text(st.ends());
            // The end line sits at a fixed y of 402, below the separator at 392.
            c.text(fit(c, ends, 10, HW - 40), HX + 22, 402, 10, TEXT, false, HW - 40);
        }

        // link button
        double over = s.highlight("act:|link");
        int bx = HX + 16, by = HY + HH - 44, bWb = HW - 32;
        // The glow appears only when ending or inactive, in gold or club blue.
        if (ending || !on) glow(c, bx + bWb / 2.0, by + 15, bWb * 0.6, ending ? GOLD : CLUB, 0.1 + 0.1 * pulse);
        // The plate mixes toward the hover colour by half the highlight amount.
        ChampionsPortalStyle.plate(c, bx, by, bWb, 30, 4, UiTheme.mix(ending ? 0xFF2A2416 : 0xF0213443, 0xF02B4253, (float) (over * 0.5)));
        GachaScene.rect(c, bx + 3, by + 28, bWb - 6, 1, UiTheme.withAlpha(ending ? GOLD : CLUB, 0.95f));
        GachaScene.rect(c, bx + 2, by + 4, 1, 22, UiTheme.withAlpha(ending ? GOLD : CLUB, 0.9f));
        c.text(fit(c, s.text(st.button()), 11, bWb - 16), bx + bWb / 2.0, by + 9, 11, ending ? GOLD_HI : on ? TEXT : CLUB_HI, true, bWb - 12);
    }

    static void benefits(GachaScene.Canvas c, PortalState s, View v, double t, boolean reduced) {
        ChampionsPortalStyle.panel(c, BX, BY, BW, BH, 0xF0101B27, CLUB);
        // stage heading
        ChampionsPortalStyle.plate(c, BX + 10, BY + 8, BW - 20, 24, 3, 0x451F3547);
        c.text(s.text(v.benTitle), BX + 18, BY + 14, 12, TEXT, false, 300);
        String hint = s.text(v.benHint);
        c.text(hint, BX + BW - 18 - c.textWidth(hint, 10), BY + 15, 10, MUTED, false, 280);

        // controls and claimFx use the same rowH/row pair, so painted rows, hits and effects share
        // one geometry.
        int rowH = rowH(v.bens.size());
        double pulse = 0.5 + 0.5 * Math.sin(s.time * 3.2);
        for (int i = 0; i < v.bens.size(); i++) {
            Ben b = v.bens.get(i); int[] r = row(i, rowH);
            // staggered reveal
            double light = t >= 2.4 ? 1 : Math.max(0, Math.min(1, (t - 1.6 - i * 0.08) / 0.25));
            if (light <= 0) continue;
            OpacityCanvas cc = new OpacityCanvas(c, light);
            boolean ready = b.state().equals("ready"), show = b.state().equals("showcase");
            // ready uses GOLD, showcase CLUB_MID, off MUTED and any other state CLUB.
            int acc = ready ? GOLD : show ? CLUB_MID : b.state().equals("off") ? MUTED : CLUB;
            if (ready) glow(cc, r[0] + r[2] - 70, r[1] + rowH / 2.0, 120, GOLD, 0.06 + 0.08 * pulse);
            ChampionsPortalStyle.plate(cc, r[0], r[1], r[2], rowH, 3, show ? 0xB0111B25 : 0xE8182634);
            // Showcase rows skip the accent wash and get a fainter edge stripe.
            if (!show) GachaScene.rect(cc, r[0] + 1, r[1] + 1, r[2] * 0.45, rowH - 2, UiTheme.withAlpha(acc, 0.06f));
            GachaScene.rect(cc, r[0], r[1] + 4, 1, rowH - 8, UiTheme.withAlpha(acc, show ? 0.45f : 0.95f));
            // icon plate 30px
            ChampionsPortalStyle.plate(cc, r[0] + 8, r[1] + (rowH - 30) / 2, 30, 30, 3, 0xC00A1118);
            icon(cc, b.icon(), r[0] + 11, r[1] + (rowH - 24) / 2.0, true);
            // measure the meter first, reserve its column, then clamp ONLY the text strings to
            // what is left — so a 96 px meter can never be painted over by a wide title
            int aw = b.action().isEmpty() ? 0 : actionW(cc, s, b);
            int barW = b.bar() >= 0 ? 96 : 0;
            // Room left for text. With r[2] 586, aw 98 and a meter: 586 − 62 − 108 − 110 = 306 px.
            int free = r[2] - 50 - 12 - (aw > 0 ? aw + 10 : 0) - (barW > 0 ? barW + 14 : 0);
            int tx = r[0] + 48;
            // The title sits above the row centre and the line below it, both fitted to the same
            // free width.
            cc.text(fit(cc, s.text(b.title()), 11, free), tx, r[1] + rowH / 2.0 - 12, 11, TEXT, false, free);
            cc.text(fit(cc, s.text(b.line()), 10, free), tx, r[1] + rowH / 2.0 + 2, 10, b.color(), false, free);
            // progress bar when the state carries one
            if (barW > 0) {
                // The meter is right-aligned just left of the action button with a 10 px gap, or
                // against the row edge when there is no button.
                double bx = r[0] + r[2] - 12 - (aw > 0 ? aw + 10 : 0) - barW, by = r[1] + rowH / 2.0 - 2;
                GachaScene.rect(cc, bx, by, barW, 4, 0xC00A1118);
                // bar is clamped to [0, 1] here, like the hero ribbon.
                GachaScene.rect(cc, bx, by, barW * Math.max(0, Math.min(1, b.bar())), 4, UiTheme.withAlpha(b.color(), 0.9f));
                GachaScene.rect(cc, bx, by, barW * Math.max(0, Math.min(1, b.bar())), 1, 0x26FFFFFF);
            }
            // action button — anchored at the row's right edge, same width law as actionW()
            if (aw > 0) {
                // The key must match the one controls builds, so highlight and hit refer to the
                // same entry.
                String key = "act:" + b.id() + "|" + b.action();
                double over = s.highlight(key);
                int ax = r[0] + r[2] - 12 - aw, ay = r[1] + (rowH - 24) / 2;
                // Ready rows get a gold plate; other rows use the style button, enabled unless the
                // state is "off".
                if (ready) {
                    glow(cc, ax + aw / 2.0, ay + 12, aw * 0.6, GOLD, 0.18 + 0.14 * pulse);
                    ChampionsPortalStyle.plate(cc, ax, ay, aw, 24, 4, UiTheme.mix(0xFF2A2416, 0xFF3A321C, (float) over));
                    GachaScene.rect(cc, ax + 3, ay + 22, aw - 6, 1, UiTheme.withAlpha(GOLD, 0.95f));
                    GachaScene.rect(cc, ax + 2, ay + 4, 1, 16, UiTheme.withAlpha(GOLD, 0.9f));
                    cc.text(fit(cc, s.text(b.label()), 10, aw - 10), ax + aw / 2.0, ay + 7, 10, GOLD_HI, true, aw - 8);
                } else {
                    boolean off = b.state().equals("off");
                    ChampionsPortalStyle.button(cc, ax, ay, aw, 24, over, !off, true, off ? MUTED : CLUB);
                    cc.text(fit(cc, s.text(b.label()), 10, aw - 10), ax + aw / 2.0, ay + 7, 10, off ? MUTED : CLUB_HI, true, aw - 8);
                }
            }
        }
    }

    static void receipts(GachaScene.Canvas c, PortalState s, View v) {
        ChampionsPortalStyle.panel(c, BX, BY, BW, BH, 0xF0101B27, CLUB);
        ChampionsPortalStyle.plate(c, BX + 10, BY + 8, BW - 20, 24, 3, 0x451F3547);
        c.text(s.text(v.recTitle), BX + 18, BY + 14, 12, TEXT, false, 280);
        String hint = fit(c, s.text(v.recHint), 10, 290);
        c.text(hint, BX + BW - 18 - c.textWidth(hint, 10), BY + 15, 10, MUTED, false, 290);

        if (v.receipts.isEmpty()) {
            // Centred at x 631, which is BX + BW/2, the middle of the receipts panel.
            c.text(s.text(v.recEmpty), 631, 282, 12, MUTED, true, 570);
            return;
        }
        // Rows are 40 px tall starting at y 132; the loop stops once a row would pass 466, which
        // shows at most eight receipts.
        int y = 132, rh = 40;
        for (Receipt r : v.receipts) {
            if (y + rh > 466) break;
            ChampionsPortalStyle.plate(c, BX + 12, y, BW - 24, rh - 3, 3, 0xC0172531);
            // "l" maps to lumen, "z" to gold, "v" and "x" to salmon, and any other code to club
            // blue.
            int accent = switch (r.type()) { case "l" -> LUMEN; case "z" -> GOLD; case "v", "x" -> SALMON; default -> CLUB; };
            GachaScene.rect(c, BX + 12, y + 5, 1, rh - 13, UiTheme.withAlpha(accent, 0.9f));
            // "c" and "e" get the small crown, "v" and "x" a ring with a stroke, and unknown codes
            // the capsule texture.
            if (r.type().equals("l")) lumenStar(c, BX + 24, y + 14, LUMEN);
            else if (r.type().equals("c") || r.type().equals("e")) crown(c, BX + 22, y + 15, 1, ON, CROWN_S);
            else if (r.type().equals("z")) c.texture("championscore:textures/legacy/necrotempus/textures/iconzeni.png", BX + 21, y + 11, 14, 14, 0xFFFFFFFF);
            else if (r.type().equals("v") || r.type().equals("x")) { ring(c, BX + 28, y + 18, 6, SALMON); GachaScene.rect(c, BX + 28, y + 13, 1, 5, SALMON); }
            else c.texture("dragonminez:textures/item/champions/capsula_2.png", BX + 20, y + 10, 16, 16, 0xFFFFFFFF);
            c.text(r.date(), BX + 44, y + 7, 10, MUTED, false, 120);
            // The "@" prefix means the string handed to s.text always begins with "@".
            c.text(fit(c, s.text(r.text().startsWith("@") ? r.text() : "@" + r.text()), 11, 410), BX + 164, y + 6, 11, TEXT, false, 410);
            // The second line appears only when detail is non-empty.
            if (!r.detail().isEmpty()) c.text(fit(c, s.text(r.detail()), 10, 410), BX + 164, y + 21, 10, DIM, false, 410);
            y += rh;
        }
    }

    /** The "how it works" tab: numbered cards from {@code club.howItWorks}. */
    static void how(GachaScene.Canvas c, PortalState s, View v) {
        ChampionsPortalStyle.panel(c, BX, BY, BW, BH, 0xF0101B27, CLUB);
        ChampionsPortalStyle.plate(c, BX + 10, BY + 8, BW - 20, 24, 3, 0x451F3547);
        // The heading is the third tab label, uppercased with the root locale.
        c.text(s.text(tabLabel(v, 2)).toUpperCase(Locale.ROOT), BX + 18, BY + 14, 12, TEXT, false, 300);
        // Card height is 332/n capped at 66: six cards give 55 and three give 66. An empty list
        // draws only the heading.
        int y = 132, rh = Math.min(66, 332 / Math.max(1, v.how.size()));
        for (int i = 0; i < v.how.size(); i++) {
            String[] h = v.how.get(i);
            ChampionsPortalStyle.plate(c, BX + 12, y, BW - 24, rh - 4, 3, 0xC0172531);
            ChampionsPortalStyle.plate(c, BX + 22, y + 12, 20, 20, 3, 0xF0163A5A);
            c.text(Integer.toString(i + 1), BX + 32, y + 16, 11, CLUB_HI, true, 20);
            c.text(fit(c, s.text(h[0]), 11, 520), BX + 54, y + 9, 11, TEXT, false, 520);
            // At most two body lines are shown. When more exist, the second gets " …" and is
            // refitted.
            List<String> lines = c.lines(s.text(h[1]), 10, 520);
            for (int k = 0; k < Math.min(2, lines.size()); k++)
                c.text(k == 1 && lines.size() > 2 ? fit(c, lines.get(k) + " …", 10, 520) : lines.get(k),
                        BX + 54, y + 25 + k * 13, 10, LORE, false, 520);
            y += rh;
        }
    }

    static void tabs(GachaScene.Canvas c, PortalState s, View v) {
        String[] ids = { "clube", "recibos", "como" };
        int cell = 176, x = 210;
        for (int i = 0; i < 3; i++) {
            // Uses the same ids and cell geometry as controls so painted tabs line up with their
            // hits.
            String key = "club-tab:" + ids[i]; boolean sel = v.tab.equals(ids[i]);
            ChampionsPortalStyle.button(c, x + i * (cell + 6), NAV_Y, cell, NAV_H, s.highlight(key), sel, true, CLUB);
            c.text(fit(c, s.text(tabLabel(v, i)), 11, cell - 16), x + i * (cell + 6) + cell / 2.0, NAV_Y + 10, 11, sel ? TEXT : MUTED, true, cell - 12);
        }
    }

    /**
     * Reveal animation: orbs converge, a burst and shockwave ring out, then the crown lands and
     * the membership stamps in. Driven by the reveal time {@code t}.
     */
    static void revealScene(GachaScene.Canvas c, PortalState s, View v, double t) {
        // The backdrop stays at full strength until 1.4, then fades over 0.5 s; at 1.65 it is at
        // half. After 1.4 nothing else is painted, while the panels fade in underneath.
        double a = t < 1.4 ? 1 : Math.max(0, 1 - (t - 1.4) / 0.5); // dark backdrop
        if (a > 0) GachaScene.rect(c, 0, 82, 960, 436, UiTheme.withAlpha(0xFF04070C, (float) (0.92 * a)));
        double cx = 480, cy = 250;
        // Phase one, 0 to 0.45 s: sixteen orbs move inward.
        if (t < 0.45) { // orbs converge
            double p = Math.max(0, t / 0.45);
            for (int i = 0; i < 16; i++) {
                // Consecutive orbs are 2.399 rad apart. Start radii come in four bands of 240,
                // 274, 308 and 342 by i % 4.
                double ang = i * 2.399 + 0.3, r0 = 240 + (i % 4) * 34;
                // The radius shrinks by p², so orbs accelerate inward; at t 0.3, p is 0.667 and r
                // is 0.556·r0.
                double r = r0 * (1 - p * p);
                double x = cx + Math.cos(ang) * r, y = cy + Math.sin(ang) * r * 0.7;
                glow(c, x, y, 12, CLUB, 0.25);
                shard(c, x, y, 3 + (i % 2), i % 3 == 0 ? CLUB_HI : CLUB);
                // Each orb trails five fading dots outward along its own angle.
                for (int k = 1; k < 6; k++) GachaScene.rect(c, x + Math.cos(ang) * k * 4, y + Math.sin(ang) * k * 2.8, 1.5, 1.5, UiTheme.withAlpha(CLUB, (float) (0.5 - k * 0.08)));
            }
            glow(c, cx, cy, 46 * p + 6, CLUB, 0.35 * p);
        } else if (t < 1.4) { // explosion + crown landing
            // The crown fades in over 0.25 s, while shock decays to zero over 0.5 s.
            double p = Math.min(1, (t - 0.45) / 0.25);
            double shock = Math.max(0, 1 - (t - 0.45) / 0.5);
            glow(c, cx, cy, 180, CLUB, 0.2 + 0.18 * shock);
            for (int i = 0; i < 18; i++) { // streak burst
                // Eighteen streaks turn slowly with t, fading both with shock and with distance
                // from radius 40 to 165.
                double ang = t * 0.6 + i * (Math.PI * 2 / 18);
                for (double r = 40; r < 165; r += 2)
                    GachaScene.rect(c, cx + Math.cos(ang) * r, cy + Math.sin(ang) * r, 1.5, 1.5,
                            UiTheme.withAlpha(CLUB_HI, (float) ((0.55 * shock + 0.15) * (1 - (r - 40) / 125) * 0.7)));
            }
            // The ring grows 240 px/s from 46, reaching 106 at t 0.7. The rings are drawn only
            // while shock is positive, that is until 0.95.
            double rr = 46 + (t - 0.45) * 240;
            if (shock > 0) { ring(c, cx, cy, rr, UiTheme.withAlpha(CLUB_HI, (float) (0.7 * shock))); ring(c, cx, cy, rr * 0.8, UiTheme.withAlpha(CLUB, (float) (0.4 * shock))); }
            OpacityCanvas cr = new OpacityCanvas(c, p);
            // At u = 9 the crown spans 99×81 px, so the −50/−40 offsets centre it.
            crown(cr, cx - 50, cy - 40, 9, ON, CROWN);
            // The title stamps in over 0.85 to 1.05 s.
            if (t >= 0.85) { // stamp in
                double q = Math.min(1, (t - 0.85) / 0.2);
                OpacityCanvas tc = new OpacityCanvas(c, q);
                tc.text("CHAMPIONS CLUB", cx, cy + 62, 30, CLUB_HI, true, 700);
                Status st = v.status;
                // The subtitle joins the resolved badge with the plan length resolved through the
                // "@cclub_dias|" key.
                String sub = s.text(st.badge()) + "  ·  " + s.text("@cclub_dias|" + st.planDays());
                double w = tc.textWidth(sub, 11) + 24;
                ChampionsPortalStyle.plate(tc, (int) (cx - w / 2), (int) cy + 106, (int) w, 20, 4, 0xFF163A2A);
                tc.text(sub, cx, cy + 111, 11, GREEN_HI, true, (int) w);
            }
        }
    }

    /** Lumens flight and claim burst on benefit rows; reduced motion skips them. */
    static void claimFx(GachaScene.Canvas c, PortalState s, View v, int[] h, boolean reduced) {
        if (reduced || v.fx.isEmpty()) return;
        int rowH = rowH(v.bens.size());
        Iterator<Map.Entry<String, Double>> it = v.fx.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Double> e = it.next();
            double a = s.time - e.getValue();
            // Each effect lasts 1.2 s. Removal goes through the iterator because the loop walks
            // the same map.
            if (a > 1.2) { it.remove(); continue; }
            int i = -1;
            // Looks up the row by benefit id, and the last match wins. Keys matching no row are
            // skipped, so the "lumens" flight only plays when a benefit with id "lumens" exists.
            for (int k = 0; k < v.bens.size(); k++) if (v.bens.get(k).id().equals(e.getKey())) i = k;
            if (i < 0) continue;
            int[] r = row(i, rowH);
            // Centre of the 30 px icon plate: 8 px inset plus 15.
            double ix = r[0] + 23, iy = r[1] + rowH / 2.0;
            if (e.getKey().equals("lumens")) { // flight to the header balance pill
                // The flight target is the lumen icon inside the balance pill measured by
                // header().
                double tx = h[0] + 16, ty = 35;
                for (int k = 0; k < 8; k++) { // a packet of 8 Lumens, staggered
                    // Star k leaves at a = 0.035k and lands 0.5 s later, so star 7 travels from
                    // 0.245 to 0.745.
                    double p = Math.max(0, Math.min(1, a / 0.5 - k * 0.07));
                    if (p <= 0 || p >= 1) continue;
                    // The path bows upward by sin(pπ)·46 px, highest at mid-flight.
                    double x = ix + (tx - ix) * p, y = iy + (ty - iy) * p - Math.sin(p * Math.PI) * 46;
                    glow(c, x + 3, y + 3, 10, LUMEN, 0.3);
                    lumenStar(c, x, y, LUMEN);
                }
                if (a > 0.5) { // balance pop
                    // The pop rises over 0.5 to 0.65 s, holds, then fades between 0.9 and 1.2 s.
                    double q = Math.min(1, (a - 0.5) / 0.15) * (1 - Math.max(0, (a - 0.9) / 0.3));
                    glow(c, h[0] + h[1] / 2.0, 35, 40, LUMEN, 0.3 * q);
                }
            } else { // gold burst on the claimed row
                // The gold burst fades linearly over 0.8 s.
                double q = 1 - Math.min(1, a / 0.8);
                glow(c, ix, iy, 40, GOLD, 0.35 * q);
                for (int k = 0; k < 10; k++) {
                    double ang = a * 0.8 + k * (Math.PI / 5);
                    for (double r2 = 10; r2 < 36; r2 += 2)
                        GachaScene.rect(c, ix + Math.cos(ang) * r2, iy + Math.sin(ang) * r2, 1.5, 1.5, UiTheme.withAlpha(GOLD_HI, (float) (q * 0.6 * (1 - (r2 - 10) / 26))));
                }
            }
        }
    }

    // --- sound ---------------------------------------------------------------------------------

    static void cues(PortalState s, boolean muted) {
        View v = VIEWS.get(s); if (v == null || muted) return;
        // With no reveal this is 99, so only the effect sounds below can play.
        double t = reveal(s);
        if (t < 2.4) {
            // Ids 0 to 2 mark the reveal stages and 10 to 17 the row pips. Since cue records each
            // id, every sound plays once.
            cue(v, 0, t >= 0.0, "champions_orbs_converge", 1.0f, 0.50f);
            cue(v, 1, t >= 0.45, "champions_explosion_pop", 1.10f, 0.50f);
            cue(v, 2, t >= 0.85, "missoes_fanfarra_saga", 1.0f, 0.50f);
            // At most eight pips, timed like the row reveal in benefits, with pitch rising 0.04
            // per row.
            for (int i = 0; i < Math.min(8, v.bens.size()); i++)
                cue(v, 10 + i, t >= 1.6 + i * 0.08, "pip_menu", 1.0f + i * 0.04f, 0.35f);
        }
        for (Map.Entry<String, Double> e : v.fx.entrySet()) {
            double a = s.time - e.getValue();
            // Ids start at 100, clear of the reveal ids. The key's hash is spaced by 20 to leave
            // room for offsets up to +9, plus the start time modulo 7.
            int base = 100 + Math.abs(e.getKey().hashCode() % 1000) * 20 + (int) (e.getValue() * 10) % 7;
            // A lumens gain plays five ticks 0.08 s apart with rising pitch; any other key plays a
            // single pop when its effect starts.
            if (e.getKey().equals("lumens")) for (int k = 0; k < 5; k++)
                cue(v, base + k, a >= k * 0.08, "missoes_tp_tique", 1.0f + k * 0.05f, 0.35f);
            else cue(v, base, a >= 0.0, "champions_explosion_pop", 1.4f, 0.35f);
            // A closing chime marks the moment the flight reaches the pill at 0.5 s.
            if (e.getKey().equals("lumens")) cue(v, base + 9, a >= 0.5, "tp_short", 1.2f, 0.4f);
        }
    }

    private static void cue(View v, int id, boolean due, String sound, float pitch, float volume) {
        // Set.add returns false for an id already played, so repeated due frames stay silent.
        if (due && v.cues.add(id)) CoreSounds.ui(sound, pitch, volume);
    }

    // --- glyphs / primitives -------------------------------------------------------------------

    /** Pixel-art crown: digit i+1 = ramp[i], '.' transparent; the full crown gets one highlight pixel. */
    static void crown(GachaScene.Canvas c, double x, double y, int u, int[] ramp, String[] m) {
        for (int j = 0; j < m.length; j++)
            for (int i = 0; i < m[j].length(); i++) {
                char ch = m[j].charAt(i);
                if (ch == '.') continue;
                // The digit picks the ramp entry, so '4' paints ramp[3].
                GachaScene.rect(c, x + i * u, y + j * u, u, u, ramp[ch - '1']);
            }
        // The highlight is added only for the CROWN array itself, by reference, at column 1, row
        // 3, and is dimmer on the OFF ramp.
        if (m == CROWN) GachaScene.rect(c, x + u, y + 3 * u, u, u, ramp == OFF ? 0x2EFFFFFF : 0x8CFFFFFF);
    }

    static void lumenStar(GachaScene.Canvas c, double x, double y, int col) {
        // (x, y) is the top-left of a 7×7 plus, with a 3×3 core and a white centre pixel.
        GachaScene.rect(c, x + 3, y, 1, 7, col); GachaScene.rect(c, x, y + 3, 7, 1, col);
        GachaScene.rect(c, x + 2, y + 2, 3, 3, col); GachaScene.rect(c, x + 3, y + 3, 1, 1, 0xB3FFFFFF);
    }

    static void shard(GachaScene.Canvas c, double cx, double cy, int r, int col) {
        for (int j = -r; j <= r; j++) {
            // Row j is 2(r − |j|) + 1 px wide, so r = 3 gives widths 1, 3, 5, 7, 5, 3, 1.
            int w = r - Math.abs(j);
            GachaScene.rect(c, cx - w, cy + j, 2 * w + 1, 1, col);
        }
    }

    /** Pixel ring — deduplicated steps so it never over-fills. */
    static void ring(GachaScene.Canvas c, double cx, double cy, double r, int col) {
        // Uses at least 48 steps, or eight per pixel of radius.
        int steps = Math.max(48, (int) (r * 8));
        Set<Long> seen = new HashSet<>();
        for (int i = 0; i < steps; i++) {
            double a = i * Math.PI * 2 / steps;
            long px = Math.round(cx + Math.cos(a) * r), py = Math.round(cy + Math.sin(a) * r);
            // Rounding sends neighbouring steps to the same pixel. The packed-coordinate set skips
            // repeats so translucent colours don't build up.
            if (seen.add(px * 100000 + py)) GachaScene.rect(c, px, py, 1, 1, col);
        }
    }

    /** Soft glow from concentric translucent plates. */
    static void glow(GachaScene.Canvas c, double cx, double cy, double r, int col, double a) {
        // Nonpositive alpha draws nothing.
        if (a <= 0) return;
        int n = 7;
        for (int i = n; i >= 1; i--) {
            double rr = r * i / n;
            // The outermost plate gets about 0.045·a and the innermost 0.314·a. Plates overlap
            // from outside in, so the centre is brightest.
            float alpha = (float) (a * (1 - (i - 1) / (double) n) / n * 2.2);
            // The plates are ellipses squashed to 0.62 of their width, with corner radius 0.45·rr.
            ChampionsPortalStyle.plate(c, (int) (cx - rr), (int) (cy - rr * 0.62), (int) (2 * rr), (int) (2 * rr * 0.62), (int) (rr * 0.45), UiTheme.withAlpha(col, Math.min(1f, alpha)));
        }
    }

    /** 24 px benefit icon by id; unknown ids get the small crown. */
    static void icon(GachaScene.Canvas c, String id, double x, double y, boolean on) {
        // Known ids draw a texture or a small pixel figure inside a 24 px square.
        switch (id) {
            case "lumens" -> c.texture("championscore:textures/legacy/necrotempus/textures/iconlumen.png", x, y, 24, 24, 0xFFFFFFFF);
            case "giro" -> c.texture("dragonminez:textures/item/champions/capsula_2.png", x, y, 24, 24, 0xFFFFFFFF);
            case "passe" -> c.texture("dragonminez:textures/item/champions/active_pass.png", x, y, 24, 24, 0xFFFFFFFF);
            case "ah" -> {
                c.texture("championscore:textures/legacy/necrotempus/textures/iconzeni.png", x + 1, y + 1, 20, 20, 0xFFFFFFFF);
                GachaScene.rect(c, x + 15, y + 15, 3, 3, GOLD_HI); GachaScene.rect(c, x + 21, y + 21, 3, 3, GOLD_HI);
                for (int i = 0; i < 9; i++) GachaScene.rect(c, x + 23 - i, y + 14 + i, 1, 1, GOLD_HI);
            }
            case "discord" -> {
                ChampionsPortalStyle.plate(c, (int) x + 2, (int) y + 4, 20, 15, 4, 0xFF5865F2);
                GachaScene.rect(c, x + 6, y + 19, 4, 3, 0xFF5865F2);
                GachaScene.rect(c, x + 7, y + 9, 3, 3, 0xFF101B27);
                GachaScene.rect(c, x + 14, y + 9, 3, 3, 0xFF101B27);
            }
            case "vaga" -> {
                GachaScene.rect(c, x + 5, y + 4, 5, 5, CLUB_HI); GachaScene.rect(c, x + 3, y + 10, 9, 8, CLUB_HI);
                GachaScene.rect(c, x + 15, y + 4, 5, 5, UiTheme.withAlpha(CLUB_HI, 0.5f)); GachaScene.rect(c, x + 13, y + 10, 9, 8, UiTheme.withAlpha(CLUB_HI, 0.5f));
                GachaScene.rect(c, x + 2, y + 20, 20, 1, CLUB_HI);
            }
            case "cosmetico" -> c.texture("dragonminez:textures/item/champions/blue_crystal_orb.png", x, y, 24, 24, 0xFFFFFFFF);
            // The glyph is 40×9, wider than the slot, so it is shifted 8 px left and 8 px down.
            case "titulo" -> c.texture("championscore:textures/glyphs/u151d.png", x - 8, y + 8, 40, 9, 0xFFFFFFFF);
            // At u = 2 the small crown is 18×14, and the +3/+5 offsets centre it in 24 px.
            default -> crown(c, x + 3, y + 5, 2, ON, CROWN_S);
        }
    }

    static String fit(GachaScene.Canvas c, String text, double size, int width) {
        if (text == null) return "";
        // Text that already fits is returned unchanged, with no ellipsis.
        if (c.textWidth(text, size) <= width) return text;
        String t = text;
        while (t.length() > 1 && c.textWidth(t + "…", size) > width) t = t.substring(0, t.offsetByCodePoints(t.length(), -1));
        // Trailing spaces are stripped before the ellipsis. A result that had to be cut always
        // ends in "…", even if one character plus "…" still overflows.
        return t.stripTrailing() + "…";
    }

    static String fmt(String digits) {
        // null becomes "0"; strings that are not purely digits come back unchanged.
        if (digits == null || !digits.matches("[0-9]+")) return digits == null ? "0" : digits;
        StringBuilder out = new StringBuilder(); int n = digits.length();
        // Inserts a dot wherever a multiple of three digits remains, so "1234567" becomes
        // "1.234.567" and "123" stays as is.
        for (int i = 0; i < n; i++) { if (i > 0 && (n - i) % 3 == 0) out.append('.'); out.append(digits.charAt(i)); }
        return out.toString();
    }
}
