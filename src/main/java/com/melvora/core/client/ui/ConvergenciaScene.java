/*
 * Builds and draws a tabbed summoning screen for portals whose model kind is "convergence", using
 * the "convergencia" object of a server payload. bind parses that object into a View stored per
 * PortalState in a weak, synchronized map, and active, view and copia read or carry that View to
 * another state. perform handles click keys starting with "cv-", while tick advances the
 * hold-to-summon progress and the exit animation; both start a summon through dispara, which runs
 * the portal confirmation. frame and draw paint the header, ritual column, stage, chances panel,
 * the prizes or history tab and the footer, all faded and slid by the exit progress. cabecalho
 * records the category tab and back-button positions in the View during drawing, and controls
 * builds hit regions from those positions and from fixed coordinates that match the drawing, so a
 * frame must be drawn before those regions exist.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.ChampionsCantoClient;
import com.melvora.core.api.portal.ConvergenceHierarchy;
import com.melvora.core.api.portal.PortalModel;
import com.melvora.core.api.portal.PortalState;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** Cena da Convergencia: uma janela com abas de categoria, a coluna de
 *  rituais, o palco de invocacao e as abas INVOCAR, PREMIOS, HISTORICO e
 *  a faixa REC no pe. Os dados vem do servidor em model.convergencia. */
final class ConvergenciaScene {

    /** Tempo de segurar o botao para disparar e duracao da saida, em segundos. */
    static final double HOLD = 0.40, SAIDA = 0.55;

    /** Geometria da coluna de rituais: topo, altura util e altura padrao da linha. */
    static final int RITOS_Y = 118;
    /**
     * With RITOS_Y at 118, this height makes the ritual column end at 462.
     */
    static final int RITOS_ALTURA = 344;
    /**
     * Used while five or fewer rituals share the column: 5 × 67 = 335 still fits inside 344.
     */
    static final int RITO_H = 67;

    private ConvergenciaScene() {}

    /** Altura da linha quando {@code count} rituais dividem a coluna. */
    static int ritoH(int count) {
        // Past five rows the column height is split evenly, e.g. 6 rituals give 344 / 6 = 57 and 9
        // (the most bind keeps) give 38; the 36 floor only applies above nine rows, where 10 would
        // give 34.
        return count <= 5 ? RITO_H : Math.max(36, RITOS_ALTURA / count);
    }

    /** Altura de cada linha da coluna de garantia do historico. */
    static int garantiaH(int count) {
        // One ritual gets 30, six get 150 / 6 = 25 and nine get 16; a count of zero is treated as
        // one, so there is no division by zero.
        return Math.min(30, 150 / Math.max(1, count));
    }

    /** Um item do DIC: id do item, textura e nome enviado pelo servidor. */
    record Obj(String item, String tex, String nome) {}

    /** Uma linha do pool de um ritual: indice no DIC, peso, quantidade e tier. */
    record Linha(int dic, double peso, int qtd, int tier) {}

    /** Um ritual como o servidor o entrega ao cliente. */
    record Rito(String entrada, int rank, String nome, boolean aberto,
            int chaves, int custo, int pity, int pityMax, int pityTier,
            int pityTierMin, boolean tutorial, List<Linha> linhas, double soma,
            int chaveDic) {}

    /**
     * A key source listed in the ONDE OBTER panel; it is clickable only when destino > 0, and that
     * value is sent as "indice" with the "abrir" action.
     */
    record Fonte(String tex, String nome, String sub, int destino) {}
    /**
     * acc and hi are ARGB colors read from hex text by bind, which falls back to fixed defaults;
     * they tint the panels, tabs and bars of the category.
     */
    record Cat(String id, String titulo, String icone, int acc, int hi,
            List<Rito> ritos, List<Fonte> fontes) {}
    /**
     * best and the second column of itens hold tiers after ConvergenciaFx.tier; itens keeps at
     * most ten [DIC index, tier] pairs.
     */
    record Hist(String rito, int rank, int n, int best, String quando,
            int[][] itens) {}

    /** Dados e estado local da cena para um portal. */
    static final class View {
        /**
         * Linha.dic, Rito.chaveDic and the history items all index this list; lookups go through
         * obj, which tolerates out-of-range indices.
         */
        List<Obj> dic = List.of();
        List<Cat> cats = List.of();
        List<Hist> hist = List.of();
        String maestria = "";
        String naoVisto = "";
        /**
         * Read by the history panel in order: total summons, then the counts shown next to
         * rarities 3+, 4+ and 5+; a payload without "tot" leaves the previous values in place.
         */
        long[] totais = new long[4];
        int tab;                       // 0 invocar, 1 premios, 2 historico
        /**
         * Zero-based history page of six entries, kept in range by bind and by the cv-hist- and
         * cv-hist+ clicks.
         */
        int histPage;
        boolean onde;                  // painel "ONDE OBTER" aberto
        double hold;                   // progresso do segurar nos botoes de invocar
        String holdKey = "";
        boolean mousePreso;
        /**
         * -9 means disarmed: with any non-negative time, s.time - (-9) is never under 2, so no
         * second click can match it.
         */
        double armado = -9;            // instante do 1o clique de um botao de invocar
        String aviso = "";             // aviso local efemero
        /**
         * The notice stays visible in the stage status line for 3 time units after this moment.
         */
        double avisoAt = -9;
        // Saida: negativo = sem saida em curso.
        double saidaAt = -1;
        String saidaEntrada = "";
        int saidaBotao = 1;            // 0 = botao de 1, 1 = botao de 10
        String lastPending = "";
        // Geometria do ultimo desenho (hit-test): abas e o [voltar].
        final List<double[]> abas = new ArrayList<>();          // x, largura
        final int[] voltar = {0, 0};                            // x, largura
    }

    /**
     * Weak keys let a View be dropped once its PortalState is no longer referenced elsewhere; the
     * synchronized wrapper locks each individual map call.
     */
    private static final Map<PortalState, View> VIEWS =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * True only when the model kind matches and bind has left a View in the map; a failed or empty
     * bind removes the View, which turns this false.
     */
    static boolean active(PortalState s) {
        return s != null
                && s.model().kind().equals("convergence")
                && VIEWS.containsKey(s);
    }

    static View view(PortalState s) { return VIEWS.get(s); }

    /**
     * The new state receives the same View instance, not a copy, so the tab, hold, notice and exit
     * progress carry over; if the old state had no View, nothing is added.
     */
    static void copia(PortalState velho, PortalState novo) {
        View v = VIEWS.get(velho);
        if (v != null) VIEWS.put(novo, v);
    }

    /** Le model.convergencia do pacote; sem ele, ou com dados invalidos, a cena sai. */
    static void bind(PortalState s, JsonObject root) {
        // Any RuntimeException from malformed JSON, such as a wrong element type or a missing
        // array position, ends up in the catch below and drops the View for this state.
        try {
            JsonObject model = root == null || !root.has("model") ? null
                    : root.getAsJsonObject("model");
            // A payload without "convergencia", or a model of another kind, removes the View, so
            // active reports false afterwards.
            if (model == null || !model.has("convergencia")
                    || !s.model().kind().equals("convergence")) {
                VIEWS.remove(s); return;
            }
            JsonObject c = model.getAsJsonObject("convergencia");
            // An existing View is reused, so local state such as the tab, page, hold and exit
            // survives each new payload; only the data fields below are replaced.
            View v = VIEWS.computeIfAbsent(s, k -> new View());
            // These caps bound every parsed list; entries past a cap are ignored, not rejected.
            final int MAX_DIC = 400, MAX_CATS = 6, MAX_RITOS = 9,
                    MAX_FONTES = 5, MAX_HIST = 12;
            List<Obj> dic = new ArrayList<>();
            if (c.has("dic")) for (JsonElement e : c.getAsJsonArray("dic")) {
                JsonObject o = e.getAsJsonObject();
                dic.add(new Obj(PassPortalScene.str(o, "i", ""),
                        PassPortalScene.str(o, "x", ""),
                        PassPortalScene.str(o, "n", "")));
                // The check runs after the add, so exactly MAX_DIC entries are kept when the array
                // is longer.
                if (dic.size() >= MAX_DIC) break;
            }
            v.dic = List.copyOf(dic);
            v.maestria = PassPortalScene.str(c, "maestria", "");
            v.naoVisto = PassPortalScene.str(c, "nv", "");

            List<Cat> cats = new ArrayList<>();
            if (c.has("cats")) for (JsonElement ce : c.getAsJsonArray("cats")) {
                JsonObject o = ce.getAsJsonObject();
                List<Rito> ritos = new ArrayList<>();
                if (o.has("ritos")) for (JsonElement re
                        : o.getAsJsonArray("ritos")) {
                    JsonObject r = re.getAsJsonObject();
                    List<Linha> linhas = new ArrayList<>();
                    double soma = 0;
                    // Each pool row is an array [DIC index, weight, quantity, tier]; a row with
                    // fewer than four elements throws and the whole bind fails.
                    if (r.has("r")) for (JsonElement le
                            : r.getAsJsonArray("r")) {
                        JsonArray l = le.getAsJsonArray();
                        double peso = l.get(1).getAsDouble();
                        if (peso <= 0) continue; // linhas sem peso ficam fora do sorteio
                        linhas.add(new Linha(l.get(0).getAsInt(), peso,
                                l.get(2).getAsInt(),
                                ConvergenciaFx.tier(l.get(3).getAsInt())));
                        // soma only includes the kept rows, so the chances computed from it add up
                        // to 100%: weights 3, 1 and 0 give soma 4, and chances of 75% and 25%.
                        soma += peso;
                    }
                    // custo and pityMax are floored at 1: custo is multiplied and compared with
                    // the key count, and pityMax is the divisor of every pity bar; a pity tier of
                    // -1 means the ritual shows no guarantee bar.
                    ritos.add(new Rito(PassPortalScene.str(r, "e", ""),
                            PassPortalScene.num(r, "rank", 1),
                            PassPortalScene.str(r, "nome", ""),
                            PassPortalScene.bool(r, "aberto"),
                            PassPortalScene.num(r, "chaves", 0),
                            Math.max(1, PassPortalScene.num(r, "custo", 1)),
                            PassPortalScene.num(r, "pity", 0),
                            Math.max(1, PassPortalScene.num(r, "pmax", 400)),
                            PassPortalScene.num(r, "ptier", -1),
                            PassPortalScene.num(r, "ptiermin", -1),
                            PassPortalScene.bool(r, "tut"),
                            List.copyOf(linhas), soma,
                            PassPortalScene.num(r, "kd", -1)));
                    if (ritos.size() >= MAX_RITOS) break;
                }
                List<Fonte> fontes = new ArrayList<>();
                if (o.has("fontes")) for (JsonElement fe
                        : o.getAsJsonArray("fontes")) {
                    JsonObject f = fe.getAsJsonObject();
                    fontes.add(new Fonte(PassPortalScene.str(f, "x", ""),
                            PassPortalScene.str(f, "n", ""),
                            PassPortalScene.str(f, "s", ""),
                            PassPortalScene.num(f, "d", -1)));
                    if (fontes.size() >= MAX_FONTES) break;
                }
                // The accent and highlight colors come from hex text with fixed fallbacks, so a
                // category without colors still renders.
                cats.add(new Cat(PassPortalScene.str(o, "id", ""),
                        PassPortalScene.str(o, "titulo", ""),
                        PassPortalScene.str(o, "icone", ""),
                        PassPortalScene.color(
                                PassPortalScene.str(o, "acc", ""), 0xFFF0BC72),
                        PassPortalScene.color(
                                PassPortalScene.str(o, "hi", ""), 0xFFFFE3B5),
                        List.copyOf(ritos), List.copyOf(fontes)));
                if (cats.size() >= MAX_CATS) break;
            }
            v.cats = List.copyOf(cats);

            List<Hist> hist = new ArrayList<>();
            if (c.has("hist")) for (JsonElement he
                    : c.getAsJsonArray("hist")) {
                JsonObject h = he.getAsJsonObject();
                // A history entry without "it" gets an empty item list instead of failing.
                JsonArray it = h.has("it") ? h.getAsJsonArray("it")
                        : new JsonArray();
                // At most ten items are kept per entry; each item must be an array with at least
                // two elements.
                int[][] itens = new int[Math.min(10, it.size())][2];
                for (int i = 0; i < itens.length; i++) {
                    JsonArray x = it.get(i).getAsJsonArray();
                    itens[i][0] = x.get(0).getAsInt();
                    itens[i][1] = ConvergenciaFx.tier(x.get(1).getAsInt());
                }
                hist.add(new Hist(PassPortalScene.str(h, "rit", ""),
                        PassPortalScene.num(h, "rank", 1),
                        PassPortalScene.num(h, "n", 1),
                        ConvergenciaFx.tier(PassPortalScene.num(h, "best", 0)),
                        PassPortalScene.str(h, "quando", ""),
                        itens));
                if (hist.size() >= MAX_HIST) break;
            }
            v.hist = List.copyOf(hist);
            // Keeps the page inside the new history size: 12 entries allow pages 0 and 1 ((12 − 1)
            // / 6 = 1), 5 entries allow only 0, and an empty list gives (−1) / 6 = 0 by Java's
            // truncating division.
            v.histPage = Math.min(v.histPage, Math.max(0, (hist.size() - 1) / 6));
            // Only the first four values are copied; a shorter array leaves the remaining totals
            // unchanged.
            if (c.has("tot")) {
                JsonArray t = c.getAsJsonArray("tot");
                for (int i = 0; i < Math.min(4, t.size()); i++)
                    v.totais[i] = t.get(i).getAsLong();
            }
        } catch (RuntimeException ignored) {
            VIEWS.remove(s);
        }
    }

    /** Categoria em exibicao: a raiz de {@code s.category}, senao a primeira
     *  com rituais, senao a primeira da lista. */
    static Cat cat(PortalState s, View v) {
        // The category is matched by the id that ConvergenceHierarchy.root returns for s.category,
        // so a selection deeper in the hierarchy still shows its top-level category.
        String root = ConvergenceHierarchy.root(s.model(), s.category);
        for (Cat c : v.cats) if (c.id().equals(root)) return c;
        for (Cat c : v.cats) if (!c.ritos().isEmpty()) return c;
        // With no categories at all, a placeholder with the default colors and empty lists is
        // returned, so cat never returns null.
        return v.cats.isEmpty()
                ? new Cat("", "", "", 0xFFF0BC72, 0xFFFFE3B5,
                        List.of(), List.of())
                : v.cats.get(0);
    }

    /** Ritual escolhido em {@code s.selected} ou o 1o da categoria. */
    static Rito rito(PortalState s, View v) {
        Cat c = cat(s, v);
        // The ritual is matched by entry id against s.selected; a selection from another category
        // falls back to the first ritual, and the result is null only when the category has no
        // rituals.
        for (Rito r : c.ritos()) if (r.entrada().equals(s.selected)) return r;
        return c.ritos().isEmpty() ? null : c.ritos().get(0);
    }

    /** Item do DIC pelo indice; fora do catalogo, um item vazio. */
    static Obj obj(View v, int idx) {
        // Any index outside the catalog, including the -1 default of chaveDic, yields an Obj with
        // empty strings instead of throwing.
        return idx >= 0 && idx < v.dic.size() ? v.dic.get(idx)
                : new Obj("", "", "");
    }

    /** Nome do item: o enviado pelo servidor ou, sem ele, o nome do item sem codigos de cor. */
    static String nome(GachaScene.Canvas c, Obj o) {
        if (!o.nome().isEmpty()) return o.nome();
        String n = o.item().isEmpty() ? "" : c.itemName(o.item());
        // The regex removes each '§' together with the character after it, e.g. "§6Espada" becomes
        // "Espada"; a null name from the canvas becomes "".
        return n == null ? "" : n.replaceAll("§.", "");
    }

    /** Chance em porcentagem de um peso dentro do ritual. */
    static double chance(Rito r, double peso) {
        // Example: weights 10, 20 and 10 give soma 40, so a weight of 10 shows as 25.0; a ritual
        // without weight shows 0 instead of dividing by zero.
        return r.soma() > 0 ? peso * 100 / r.soma() : 0;
    }

    /** Maior tier presente na categoria (-1: nenhum). */
    static int topo(Cat c) {
        // Scans every row of every ritual in the category; an empty category keeps -1, which
        // chances treats as having no prizes.
        int t = -1;
        for (Rito r : c.ritos()) for (Linha l : r.linhas())
            t = Math.max(t, l.tier());
        return t;
    }

    /** Menor rank de ritual que contem um tier (-1: nenhum). */
    static int abreNo(Cat c, int tier) {
        // Keeps the smallest rank among rituals holding a row of that tier; -1 means no ritual has
        // it.
        int best = -1;
        for (Rito r : c.ritos()) for (Linha l : r.linhas())
            if (l.tier() == tier && (best < 0 || r.rank() < best))
                best = r.rank();
        return best;
    }

    /** Desenha o icone da chave do ritual. */
    private static void chave(GachaScene.Canvas c, View v, Rito r,
            double cx, double cy, double h, double alpha) {
        // Without a ritual, the icon is still drawn, using empty item and texture strings.
        Obj dk = r == null ? new Obj("", "", "") : obj(v, r.chaveDic());
        ConvergenciaFx.chave(c, dk.item(), dk.tex(), cx, cy, h, alpha);
    }

    private static PortalModel.Entry entrada(PortalState s, Rito r) {
        return r == null ? null : s.model().entry(r.entrada());
    }

    /**
     * A linear search by action id; a null entry or an unknown id gives null.
     */
    private static PortalModel.Action acao(PortalModel.Entry e, String id) {
        if (e == null) return null;
        for (PortalModel.Action a : e.actions())
            if (a.id().equals(id)) return a;
        return null;
    }

    /** A acao existe, nada esta pendente e o modelo a permite. */
    static boolean pode(PortalState s, Rito r, String id) {
        PortalModel.Entry e = entrada(s, r);
        PortalModel.Action a = acao(e, id);
        // The null check on the action comes first, so permitted is never called with a missing
        // action; any pending request blocks every summon.
        return a != null && !s.pending && s.model().permitted(e, a);
    }

    private static boolean saindo(View v) { return v.saidaAt >= 0; }

    // ──────────── a interacao ────────────

    /** Cliques da cena (chaves "cv-"); null para chaves que nao sao dela. */
    static String perform(PortalState s, String key) {
        View v = VIEWS.get(s);
        // Returning null lets keys without the "cv-" prefix, or states without a View, be handled
        // elsewhere; "" means the click was consumed without a server action, and any other string
        // is passed up.
        if (v == null || !key.startsWith("cv-")) return null;
        // Durante a saida os cliques da cena sao ignorados.
        if (saindo(v)) {
            v.mousePreso = false;
            return "";
        }
        if (key.equals("cv-voltar")) {
            // When the model shows a back action, it is sent through PassPortalScene.root;
            // otherwise the client-side voltar runs and nothing is sent.
            if (s.model().navigation().showBack())
                return PassPortalScene.root(s, s.model().navigation().backAction(), Map.of());
            ChampionsCantoClient.voltar();
            return "";
        }
        // The suffix must be an integer; controls only emits cv-nav:0 to cv-nav:2, because the
        // fourth footer slot uses cv-rec.
        if (key.startsWith("cv-nav:")) { v.tab = Integer.parseInt(key.substring(7)); v.onde = false; return ""; }
        if (key.equals("cv-premios")) { v.tab = 1; v.onde = false; return ""; }
        if (key.equals("cv-rec")) return PassPortalScene.root(s, "abrir", Map.of("indice", "0"));
        if (key.equals("cv-onde")) { v.onde = true; return ""; }
        if (key.equals("cv-onde-x")) { v.onde = false; return ""; }
        if (key.startsWith("cv-fonte:")) {
            List<Fonte> fontes = cat(s, v).fontes();
            // controls only emits this key for sources with destino > 0, and the check is repeated
            // here, so an index past the list or a source without a destination does nothing.
            int i = Integer.parseInt(key.substring(9));
            return i < fontes.size() && fontes.get(i).destino() > 0
                    ? PassPortalScene.root(s, "abrir", Map.of("indice", Integer.toString(fontes.get(i).destino())))
                    : "";
        }
        // Same page bounds as bind: never below 0 or past the last page of six.
        if (key.equals("cv-hist-")) { v.histPage = Math.max(0, v.histPage - 1); return ""; }
        if (key.equals("cv-hist+")) {
            v.histPage = Math.min(Math.max(0, (v.hist.size() - 1) / 6), v.histPage + 1);
            return "";
        }
        // The suffix is the absolute history index (page × 6 + row) built by controls, sent
        // unchanged as "indice".
        if (key.startsWith("cv-rever:"))
            return PassPortalScene.root(s, "rever", Map.of("indice", key.substring(9)));
        if (key.equals("cv-nv")) return PassPortalScene.root(s, "rever", Map.of("indice", "99"));

        // Any other "cv-" key is consumed and also clears mousePreso, so a hold release elsewhere
        // cannot block a later summon click.
        if (!key.equals("cv-b1") && !key.equals("cv-b10")) {
            v.mousePreso = false;
            return "";
        }
        // Botoes de invocar: dispara com dois cliques no mesmo botao em ate 2s,
        // ou segurando (ver tick).
        if (v.mousePreso) {
            v.mousePreso = false;
            v.aviso = "@conv_segure"; v.avisoAt = s.time;
            return "";
        }
        // Example: a first click on cv-b1 at time 10.0 arms it; a second cv-b1 click at 11.5
        // fires, while one at 12.5, or a click on cv-b10, re-arms with the new key instead.
        if (s.time - v.armado < 2 && v.holdKey.equals(key)) {
            // Disarming here makes a third quick click start a new pair instead of firing again.
            v.armado = -9;
            return dispara(s, v, key);
        }
        v.armado = s.time; v.holdKey = key;
        v.aviso = "@conv_enter"; v.avisoAt = s.time;
        return "";
    }

    /**
     * Does nothing when the state has no View; otherwise it marks the next summon click to be
     * swallowed, as described on mousePreso.
     */
    static void soltouMouse(PortalState s) {
        View v = VIEWS.get(s);
        if (v != null) v.mousePreso = true;
    }

    /** Confirma a invocacao do botao e, se aceita, inicia a saida. */
    private static String dispara(PortalState s, View v, String key) {
        Rito r = rito(s, v);
        String id = key.equals("cv-b1") ? "summon" : "summon10";
        // Gives "" when there is no ritual or the action is absent, pending or not permitted, so
        // tick and perform send nothing.
        if (r == null || !pode(s, r, id)) return "";
        // confirm runs with the ritual's entry and the summon action set, and fields cleared;
        // afterwards selection goes back to its previous value and confirmation is emptied, while
        // fields stay cleared.
        String entry = s.selected;
        s.selected = r.entrada(); s.confirmation = id; s.fields.clear();
        String ids = s.confirm(); s.confirmation = ""; s.selected = entry;
        // Only a non-null result starts the exit; saidaBotao records which button was used, so
        // palco starts the flying key from that button's center.
        if (ids != null) {
            v.saidaAt = s.time; v.saidaEntrada = r.entrada();
            v.saidaBotao = key.equals("cv-b1") ? 0 : 1;
            v.hold = 0; v.holdKey = ""; v.mousePreso = false;
        }
        return ids == null ? "" : ids;
    }

    // ──────────── tempo ────────────

    /** Avanca o segurar e a saida; ao completar o segurar, retorna a invocacao a enviar. */
    static String tick(PortalState s, double dt) {
        View v = VIEWS.get(s);
        if (v == null) return null;
        // While exiting, a settled error ends the exit and shows the feedback as a notice; a
        // settled success ends it 4 time units after saidaAt; while still pending, the exit
        // continues with no limit.
        if (saindo(v)) {
            if (!s.pending && s.feedbackError) {
                v.saidaAt = -1;
                v.aviso = s.feedback; v.avisoAt = s.time;
            } else if (!s.pending && s.time - v.saidaAt > 4)
                v.saidaAt = -1;
            return null;
        }
        // A null pressed key is read as "", so the equals checks below cannot throw.
        String pk = s.pressed == null ? "" : s.pressed;
        boolean hold = (pk.equals("cv-b1") || pk.equals("cv-b10"))
                && pode(s, rito(s, v), pk.equals("cv-b1") ? "summon" : "summon10");
        if (hold) {
            v.mousePreso = true;
            v.holdKey = pk;
            // With HOLD at 0.40 and dt of 1/60, filling takes 0.40 / (1/60) = 24 ticks.
            v.hold = Math.min(1, v.hold + dt / HOLD);
            if (v.hold >= 1) {
                // Clearing pressed stops the same press from firing a second summon on the next
                // tick.
                s.pressed = "";
                v.mousePreso = false;
                String ids = dispara(s, v, pk);
                // An empty result, where nothing was sent, becomes null, so the caller sees null
                // both when idle and when the summon is refused.
                return ids == null || ids.isEmpty() ? null : ids;
            }
        } else v.hold = Math.max(0, v.hold - dt / 0.12);
        return null;
    }

    // ──────────── o hit-test ────────────

    static List<PortalScene.Hit> controls(PortalState s) {
        ArrayList<PortalScene.Hit> o = new ArrayList<>();
        View v = VIEWS.get(s);
        if (v == null) return o;
        // During the exit, close is the only region, built with its flag false.
        o.add(new PortalScene.Hit("close", "×", 914, 22, 28, 26, !saindo(v)));
        if (saindo(v)) return o;
        // While a request is pending, most regions are built with a false flag; the summon buttons
        // follow pode, which is also false then.
        boolean settling = s.pending;
        // A width of 0 means the last frame drew no back button, so no region is added.
        if (v.voltar[1] > 0)
            o.add(new PortalScene.Hit("cv-voltar", "@conv_voltar",
                    v.voltar[0], 22, v.voltar[1], 26, !settling));
        // Abas de categoria.
        for (int i = 0; i < v.abas.size() && i < v.cats.size(); i++) {
            // Both lists bound the loop because abas comes from the last draw while cats may have
            // changed since then through a new bind.
            double[] b = v.abas.get(i);
            Cat c = v.cats.get(i);
            // Empty or blocked categories get a false flag, as cabecalho dims them; perform
            // returns null for this key because it lacks the "cv-" prefix.
            o.add(new PortalScene.Hit("category:" + c.id(), c.titulo(),
                    (int) b[0], 36, (int) b[1], 30,
                    !settling && !c.ritos().isEmpty()
                            && !ConvergenceHierarchy.blocked(s.model(), c.id())));
        }
        // Abas e faixa REC do pe.
        int recW = 228;
        // The slots sit at x = 18, 250, 482 and 714; the three tabs stay enabled while pending,
        // but the REC strip does not.
        for (int i = 0; i < 4; i++) o.add(new PortalScene.Hit(
                i == 3 ? "cv-rec" : "cv-nav:" + i, "",
                18 + i * (recW + 4), 472, recW, 32, i < 3 || !settling));
        Cat c = cat(s, v);
        int rh = ritoH(c.ritos().size());
        // Rows start at y = 120 + i × rh with height rh − 5, the same boxes rituais draws at 118 +
        // i × slot + 2.
        for (int i = 0; i < c.ritos().size(); i++)
            o.add(new PortalScene.Hit("entry:" + c.ritos().get(i).entrada(),
                    c.ritos().get(i).nome(), 24, 120 + i * rh, 184, rh - 5, !settling));
        // Painel central por aba.
        if (v.tab == 0) {
            Rito r = rito(s, v);
            if (v.onde) {
                // The close region of the sources panel matches the "×" that onde draws at the
                // panel's top right.
                o.add(new PortalScene.Hit("cv-onde-x", "×", 918, 154, 20, 18, true));
                for (int i = 0; i < c.fontes().size(); i++)
                    if (c.fontes().get(i).destino() > 0)
                        o.add(new PortalScene.Hit("cv-fonte:" + i,
                                c.fontes().get(i).nome(), 656, 182 + i * 50, 278, 46, !settling));
            } else {
                o.add(new PortalScene.Hit("cv-premios", "", 654, 434, 282, 26, true));
                // The ONDE OBTER link only exists where palco shows it: an open, non-tutorial
                // ritual in a category with sources.
                if (!c.fontes().isEmpty() && r != null && r.aberto() && !r.tutorial())
                    o.add(new PortalScene.Hit("cv-onde", "", 490, 436, 140, 16, true));
            }
            if (r != null) {
                // A tutorial ritual has a single cv-b10 region spanning 242 to 620, matching the
                // one wide button palco draws.
                if (r.tutorial())
                    o.add(new PortalScene.Hit("cv-b10", "", 242, 384, 378, 52, pode(s, r, "summon10")));
                else {
                    // 242 + 148 + 8 = 398 and 398 + 222 = 620, the same split palco computes from
                    // rpx, wUm and gap.
                    o.add(new PortalScene.Hit("cv-b1", "", 242, 384, 148, 52, pode(s, r, "summon")));
                    o.add(new PortalScene.Hit("cv-b10", "", 398, 384, 222, 52, pode(s, r, "summon10")));
                }
            }
            if (!v.naoVisto.isEmpty())
                o.add(new PortalScene.Hit("cv-nv", "", 242, 92, 92, 18, !settling));
        } else if (v.tab == 2) {
            // Rows start at 131 and are 56 px apart, lining up with the REVER buttons historico
            // draws at ry + 13.
            int first = v.histPage * 6;
            for (int i = first; i < Math.min(v.hist.size(), first + 6); i++)
                o.add(new PortalScene.Hit("cv-rever:" + i, "@conv_rever",
                        704, 131 + (i - first) * 56, 54, 24, !settling));
            if (v.hist.size() > 6) {
                o.add(new PortalScene.Hit("cv-hist-", "‹", 680, 90, 28, 18, v.histPage > 0));
                // Next is enabled only while entries exist past this page: with 12 entries, page 1
                // gives 12 < 12, which is false.
                o.add(new PortalScene.Hit("cv-hist+", "›", 736, 90, 28, 18, (v.histPage + 1) * 6 < v.hist.size()));
            }
        }
        return o;
    }

    // ──────────── o desenho ────────────

    static void frame(GachaScene.Canvas c, PortalState s, String hover, boolean guignol) {
        View v = VIEWS.get(s);
        if (v == null) return;
        // The exit progress is 0 when no exit is running; in guignol mode an exit is shown as
        // finished, and openAge is forced to 2.0 so every entrance ease is complete. Example:
        // 0.275 after saidaAt with SAIDA at 0.55 gives 0.5.
        draw(c, s, v, hover, guignol,
                saindo(v) ? (guignol ? 1 : ConvergenciaFx.clamp((s.time - v.saidaAt) / SAIDA)) : 0,
                s.time, guignol ? 2.0 : s.openAge);
    }

    static void draw(GachaScene.Canvas c, PortalState s, View v, String hover,
            boolean guignol, double exit, double time, double openAge) {
        Cat cat = cat(s, v);
        int acc = cat.acc();
        // o is the eased exit and drives every slide, fade and stage growth below, so all parts
        // move together.
        double o = ConvergenciaFx.ease(exit);
        ChampionsPortalStyle.window(c, "");
        ChampionsPortalStyle.chrome(c, "", "", acc, openAge, guignol, 79, 300);
        cabecalho(new OpacityCanvas(c, 1 - o), s, v, cat, hover);

        // Na saida as colunas laterais deslizam para fora e o palco ocupa a tela.
        c.pushClip(0, 0, 960, 540);
        double wo = 1 - o;
        // ro is the remaining entrance offset: the column starts 12 px to the left and settles
        // over 0.28 of openAge; during the exit it slides up to 230 px further left.
        double ro = 1 - ConvergenciaFx.ease(openAge / 0.28);
        OpacityCanvas col = new OpacityCanvas(c, wo * ConvergenciaFx.ease(openAge / 0.28));
        col.pushTransform(-230 * o - 12 * ro, 0, 0, 1);
        rituais(col, s, v, cat, hover, time);
        col.popTransform();
        if (v.tab == 0) {
            // The stage is drawn on the unfaded canvas because it grows to fill the screen during
            // the exit; only its text layer fades.
            palco(c, s, v, cat, hover, o, ConvergenciaFx.ease(openAge / 0.32), time, guignol);
            OpacityCanvas chs = new OpacityCanvas(c, wo * ConvergenciaFx.ease((openAge - 0.06) / 0.28));
            // The chances panel enters 0.06 later than the column and slides up to 320 px to the
            // right during the exit.
            chs.pushTransform(320 * o + 12 * (1 - ConvergenciaFx.ease((openAge - 0.06) / 0.28)), 0, 0, 1);
            chances(chs, s, v, cat, hover);
            chs.popTransform();
            // The sources overlay is drawn only before any exit begins.
            if (v.onde && o <= 0) onde(c, s, v, cat, hover);
        } else if (v.tab == 1) {
            premios(c, s, v, cat);
        } else {
            historico(c, s, v, cat, hover);
        }
        c.popClip();

        OpacityCanvas nav = new OpacityCanvas(c, wo);
        nav(nav, s, v, hover);
        nav.text(c.localized(v.tab == 0 ? "@conv_rodape" : "@conv_rodape2"), 28, 515, 9, 0xFF5E6E7C, false, 500);
    }

    /**
     * A hovered key always gives 1; otherwise the value is the state's highlight for that key, so
     * both effects merge into one 0 to 1 value.
     */
    private static double ov(PortalState s, String hover, String key) {
        return Math.max(s.highlight(key), key.equals(hover) ? 1.0 : 0.0);
    }

    // ── cabecalho: titulo, abas de categoria, chaves, voltar e fechar ──

    private static void cabecalho(GachaScene.Canvas c, PortalState s, View v, Cat cat, String hover) {
        // The title is offset by the width of "CHAMPIONS" at size 9, so it follows that word on
        // the same line.
        c.text("  ·  " + ConvergenciaFx.up(c.localized("@conv_titulo")), 28 + c.textWidth("CHAMPIONS", 9), 12, 9, 0xFF8C9DAC, false, 300);

        // Abas de categoria; vazias ou bloqueadas ficam apagadas.
        double bx = 28;
        // Rebuilt each frame in category order, so entry i lines up with v.cats.get(i) when
        // controls builds the tab regions.
        v.abas.clear();
        for (Cat cc : v.cats) {
            boolean ativa = cc.id().equals(cat.id());
            boolean lab = cc.ritos().isEmpty() || ConvergenceHierarchy.blocked(s.model(), cc.id());
            String titulo = s.text(cc.titulo());
            // Example: a title 60 px wide gives a 102 px tab, and the next tab starts 6 px after
            // it.
            double w = 42 + c.textWidth(titulo, 11);
            int tAc = lab ? 0xFF5E6E7C : cc.acc();
            int tHi = lab ? 0xFF5E6E7C : cc.hi();
            double ov = ov(s, hover, "category:" + cc.id());
            ChampionsPortalStyle.plate(c, (int) bx, 36, (int) w, 30, 6,
                    ativa ? ConvergenciaFx.mix(0xF0101B27, tAc, 0.11)
                          : ConvergenciaFx.mix(0xC80F1922, 0xE0172431, ov));
            if (ativa) {
                GachaScene.rect(c, bx + 6, 36, w - 12, 1, tHi);
                GachaScene.rect(c, bx, 42, 1, 18, ConvergenciaFx.alpha(tAc, 0.9));
                GachaScene.rect(c, bx + 3, 78, w - 6, 1, tAc);
            }
            if (!cc.icone().isEmpty())
                ConvergenciaFx.tex(c, cc.icone(), bx + 18, 51, 16, ativa ? 1 : 0.6);
            else
                ConvergenciaFx.lock(c, bx + 13, 46, 0xFF5E6E7C);
            c.text(titulo, bx + 32, 46, 11, ativa ? tHi : lab ? 0xFF5E6E7C : 0xFF8C9DAC, false, (int) w);
            v.abas.add(new double[] {bx, w});
            bx += w + 6;
        }

        // Chaves do ritual escolhido, alinhadas a direita.
        Rito r = rito(s, v);
        String label = c.localized("@conv_chaves_de") + " " + (r == null ? "" : ConvergenciaFx.romano(r.rank()));
        String num = r == null ? "0" : Integer.toString(r.chaves());
        // The width covers label, count and 40 px for the icon and padding; the box then ends at
        // 906, just left of the close button at 914.
        int cw = (int) (c.textWidth(label, 10) + c.textWidth(num, 12) + 40);
        int cx = 906 - cw;
        ChampionsPortalStyle.button(c, cx, 22, cw, 26, 0, false, true, cat.acc());
        chave(c, v, r, cx + 15, 22 + 13, 16, 1.0);
        c.text(label, cx + 27, 31, 10, 0xFF8C9DAC, false, cw);
        c.text(num, cx + 27 + c.textWidth(label, 10) + 3, 30, 12, cat.hi(), false, cw);

        // Voltar so quando ha para onde voltar; fica a esquerda das chaves.
        if (s.model().navigation().showBack() || ChampionsCantoClient.veioDoV()) {
            String vt = ConvergenciaFx.up(c.localized("@conv_voltar"));
            int bw = (int) c.textWidth(vt, 10) + 30;
            // The back button sits 6 px left of the keys box, and its x and width are stored for
            // controls.
            int bx2 = cx - 6 - bw;
            double ov = ov(s, hover, "cv-voltar");
            ChampionsPortalStyle.button(c, bx2, 22, bw, 26, ov, false, true, 0xFF94CFE2);
            ConvergenciaFx.tri(c, bx2 + 9, 32, false, ov > 0.3 ? 0xFFE4EDF3 : 0xFF8C9DAC);
            c.text(vt, bx2 + 20, 31, 10, ov > 0.3 ? 0xFFE4EDF3 : 0xFF8C9DAC, false, bw);
            v.voltar[0] = bx2; v.voltar[1] = bw;
        } else
            v.voltar[1] = 0;

        ChampionsPortalStyle.close(c, s.highlight("close"), "close".equals(hover), cat.acc());
    }

    // ── RITUAIS: titulo, maestria e uma linha por ritual ──

    private static void rituais(GachaScene.Canvas c, PortalState s, View v, Cat cat, String hover, double time) {
        int rx = 18, ry = 88, rw = 196, rh = 378, acc = cat.acc(), hi = cat.hi();
        ChampionsPortalStyle.panel(c, rx, ry, rw, rh, 0xF3101B27, acc);
        c.text(ConvergenciaFx.up(c.localized("@conv_rituais")), rx + 14, ry + 10, 10, acc, false, 80);
        String mt = ConvergenciaFx.fit(c, v.maestria.isEmpty() ? "" : c.localized("@conv_maestria|" + v.maestria), 9, 118);
        c.text(mt, rx + rw - 14 - c.textWidth(mt, 9), ry + 11, 9, 0xFF8C9DAC, false, 120);

        // The slot matches ritoH, the same height controls uses for the row regions.
        int listY = RITOS_Y, slot = ritoH(cat.ritos().size());
        Rito r = rito(s, v);
        // As posicoes internas da linha (nome, chaves, pity, cristal) crescem com a altura disponivel.
        double kin = ConvergenciaFx.clamp((slot - 5 - 44) / 18.0);
        int pityY = Math.min((int) Math.round(34 + 11 * kin), slot - 9);
        int keyY = Math.min((int) Math.round(21 + 6 * kin), pityY - 12);
        int nomeY = Math.max(2, Math.min((int) Math.round(5 + 4 * kin), keyY - 15));
        int craw = (int) Math.round(11 + 2 * kin);
        // Connectors join each crystal to the next; each takes the accent color when the next
        // ritual is open, and a muted color otherwise.
        for (int i = 0; i + 1 < cat.ritos().size(); i++)
            GachaScene.rect(c, rx + 26, listY + i * slot + (slot - 5) / 2 + 14.0, 1, slot - 28,
                    cat.ritos().get(i + 1).aberto() ? ConvergenciaFx.alpha(acc, 0.85)
                            : ConvergenciaFx.alpha(0xFF4A6879, 0.5));
        for (int i = 0; i < cat.ritos().size(); i++) {
            Rito rt = cat.ritos().get(i);
            int y = listY + i * slot + 2, w = rw - 12, h = slot - 5;
            // sel compares references, which works because rito returns the same record instance
            // held in the category list.
            boolean sel = rt == r, owned = rt.aberto() || rt.tutorial();
            ChampionsPortalStyle.button(c, rx + 6, y, w, h, ov(s, hover, "entry:" + rt.entrada()), false, true, acc);
            if (sel) {
                ChampionsPortalStyle.plate(c, rx + 6, y, w, h, 4, ConvergenciaFx.mix(0xF01B2C3B, 0xFF94CFE2, 0.10));
                GachaScene.rect(c, rx + 9, y + h - 2, w - 14, 1, ConvergenciaFx.alpha(acc, 0.95));
                GachaScene.rect(c, rx + 8, y + 4, 1, h - 8, ConvergenciaFx.alpha(acc, 0.9));
                NucleoFx.glow(c, rx + 26, y + h / 2.0, craw * 2, acc, 0.16);
            }
            NucleoFx.crystal(c, rx + 26, y + h / 2.0, craw, ConvergenciaFx.alpha(owned ? ConvergenciaFx.mix(0xFF16222E, acc, sel ? 0.42 : 0.22) : 0xFF22303C, 1));
            c.text(ConvergenciaFx.romano(rt.rank()), rx + 26, y + h / 2.0 - 4, 9, owned ? (sel ? hi : acc) : 0xFF7E8C98, true, 20);
            int cx = rx + 46;
            boolean tutLine = rt.tutorial();
            // A tutorial row reserves 60 px of the name width for the badge drawn to its right.
            c.text(ConvergenciaFx.fit(c, rt.nome(), 12, w - 46 - (tutLine ? 60 : 0)), cx, y + nomeY, 12, owned ? 0xFFE4EDF3 : 0xFF5E6E7C, false, w - 44);
            if (tutLine) {
                // Selo pulsante do ritual tutorial, a direita do nome.
                String p = ConvergenciaFx.up(c.localized("@conv_10gratis"));
                int w2 = (int) c.textWidth(p, 9) + 12;
                int ax = rx + 6 + w - w2 - 6, ay = y + nomeY - 2;
                ChampionsPortalStyle.plate(c, ax, ay, w2, 15, 3,
                        ConvergenciaFx.mix(0xF01A2430, 0xFFEBC568, 0.25 + 0.18 * (0.5 + 0.5 * Math.sin(time * 3))));
                c.text(p, ax + 6, ay + 3, 9, 0xFFFFE7A6, false, w2);
                c.text(ConvergenciaFx.fit(c, c.localized("@conv_uso_unico"), 9, w - 50), cx, y + keyY, 9, 0xFF8C9DAC, false, w - 44);
            } else if (owned) {
                chave(c, v, rt, cx + 6, y + keyY + 4, 12, rt.chaves() > 0 ? 1.0 : 0.35);
                // Exactly one key uses the singular text; zero keys also dim both the icon (alpha
                // 0.35) and the text.
                c.text(ConvergenciaFx.fit(c, rt.chaves() == 1 ? c.localized("@conv_1chave") : c.localized("@conv_nchaves|" + rt.chaves()), 9, w - 62),
                        cx + 15, y + keyY, 9, rt.chaves() > 0 ? 0xFF8C9DAC : 0xFF5E6E7C, false, w - 56);
            } else {
                ConvergenciaFx.lock(c, cx, y + keyY, sel ? 0xFFEB9B7D : 0xFF5E6E7C);
                c.text(ConvergenciaFx.fit(c, c.localized("@conv_maestria_nec"), 9, w - 62), cx + 13, y + keyY + 1, 9,
                        sel ? 0xFFEB9B7D : 0xFF5E6E7C, false, w - 56);
            }
            if (owned && !tutLine) {
                // Barra de pity da linha.
                int bar = w - 54;
                GachaScene.rect(c, cx, y + pityY, bar, 2, ConvergenciaFx.alpha(0xFF4A6879, 0.35));
                // The fill is capped at the full bar; pityMax is at least 1 from bind, so 200 of
                // 400 fills half of the w − 54 bar.
                GachaScene.rect(c, cx, y + pityY, bar * Math.min(1.0, (double) rt.pity() / rt.pityMax()), 2, ConvergenciaFx.alpha(sel ? hi : acc, sel ? 0.95 : 0.6));
            }
        }
    }

    // ── PALCO: nucleo, garantia, botoes de invocar e status ──

    private static void palco(GachaScene.Canvas c, PortalState s, View v, Cat cat, String hover, double o,
            double E, double time, boolean guignol) {
        int sx = 222, sy = 88, sw = 418, sh = 378, acc = cat.acc(), hi = cat.hi();
        Rito r = rito(s, v);
        // A stage with no ritual, or with a ritual without rows, is drawn grey and shows the
        // no-portal text instead of buttons.
        boolean vazio = r == null || r.linhas().isEmpty();
        // The stage rectangle blends from 222,88 at 418 × 378 to the whole 960 × 540 screen; at o
        // = 0.5 it is at 111,44 and measures 689 × 459.
        double px = sx * (1 - o), py = sy * (1 - o);
        double pw = sw + (960 - sw) * o, ph = sh + (540 - sh) * o;
        ChampionsPortalStyle.plate(c, (int) px, (int) py, (int) pw, (int) ph, (int) (8 * (1 - o)), ConvergenciaFx.alpha(0xFF070E17, 0.92 + 0.08 * o));
        if (!guignol) {
            c.pushClip(px, py, pw, ph);
            ConvergenciaFx.estrelas(c, px, py, pw, ph, acc, time, 0.9);
            c.popClip();
        }

        // The nucleus moves from 431,218 to 480,258, the center of the 960 × 540 screen, while
        // scaling up to 1.4.
        double nx = 431 + 49 * o, ny = 218 + 40 * o, scale = 1 + 0.40 * o;
        // Whichever is larger, hold progress or exit progress, drives the glow, spin and crystal
        // size, so the core keeps its charged look after the summon fires.
        double holdG = Math.max(v.hold, o);
        double spin = guignol ? 0 : time * 22 + holdG * 240 * (0.5 + 0.5 * Math.sin(time));
        double bubble = guignol ? 0 : Math.sin(time * 1.6);
        NucleoFx.glow(c, nx, ny, 125 * scale, vazio ? 0xFF5E6E7C : acc, (0.12 + 0.28 * holdG) * E);
        NucleoFx.draw(c, vazio ? 0xFF52616E : acc, vazio ? 0xFF7E8C98 : hi,
                 nx, ny, 186 * scale * (0.92 + 0.08 * E), spin, E, !vazio);
        ConvergenciaFx.cristal(c, nx, ny, (34 + 6 * holdG + bubble) * scale, vazio ? 0xFF52616E : acc,
                 vazio ? 0xFF8C9DAC : hi, E);

        // Saida: a chave voa em arco do botao pressionado ate o nucleo e termina num anel.
        if (o > 0 && o < 1) {
            // The key reaches the nucleus at o = 0.85, flying from the center of the button used
            // (316 for 1, 509 for 10) along an arc that rises 60 px at its midpoint.
            double vp = ConvergenciaFx.ease(o / 0.85);
            double ex = v.saidaBotao == 0 ? 316 : 509;
            double ey = 410;
            double xx = ex + (nx - ex) * vp, yy = ey + (ny - ey) * vp - Math.sin(vp * Math.PI) * 60;
            if (o < 0.85) {
                NucleoFx.glow(c, xx, yy, 26, acc, 0.7);
                chave(c, v, r, xx, yy, 26, 1);
            } else {
                // The last 15% of the exit grows a ring from radius 30 to 120 while its alpha
                // fades to 0.
                double bv = (o - 0.85) / 0.15;
                NucleoFx.ring(c, nx, ny, 30 + 90 * bv, ConvergenciaFx.alpha(hi, 1 - bv));
            }
        }
        // Text, bars and buttons fade with the exit, while the nucleus stays visible.
        final OpacityCanvas body = new OpacityCanvas(c, 1 - o);
        if (r != null) {
            body.text(ConvergenciaFx.fit(c, ConvergenciaFx.up(c.localized("@conv_ritual")) + " "
                    + ConvergenciaFx.romano(r.rank()) + "  ·  " + r.nome(), 12, sw - 30),
                    sx + sw / 2.0, sy + 6, 12, 0xFFE4EDF3, true, sw - 20);
            body.text(s.text(cat.titulo()), sx + sw / 2.0, sy + 21, 9, acc, true, sw - 30);
        }
        if (!v.naoVisto.isEmpty()) {
            // Drawn at the same 242,92 box as the cv-nv region in controls.
            ChampionsPortalStyle.button(body, 242, 92, 92, 18, ov(s, hover, "cv-nv"), false, true, acc);
            body.text(ConvergenciaFx.fit(c, c.localized("@conv_ver_revelacao"), 9, 84), 288, 97, 9, hi, true, 90);
        }
        if (vazio) {
            body.text(c.localized("@conv_sem_portal"), sx + sw / 2.0, sy + 262, 12, 0xFF8C9DAC, true, sw - 40);
            body.text(ConvergenciaFx.fit(c, c.localized("@conv_sem_portal2"), 9, sw - 30),
                    sx + sw / 2.0, sy + 280, 9, 0xFF5E6E7C, true, sw - 20);
            // Returning here skips the pity bar, the buttons and the status line, because there
            // are no rows to summon from.
            return;
        }

        int rpx = sx + 20, rpw = sw - 40, pty = sy + 262;
        // max is true when the next summon reaches the guarantee, e.g. pity 399 with pityMax 400.
        boolean tut = r.tutorial(), max = r.pity() + 1 >= r.pityMax();
        // Barra de garantia (pity) com o tier garantido.
        if (!tut && r.pityTier() >= 0) {
            int t = ConvergenciaFx.tier(r.pityTier());
            // When a minimum tier is set and differs from the guaranteed one, the label shows that
            // minimum followed by "+"; otherwise it shows the guaranteed tier.
            String g = ConvergenciaFx.up(c.localized("@conv_garantia")) + "  ·  "
                    + ConvergenciaFx.up(ConvergenciaFx.rar(c, r.pityTierMin() >= 0 && r.pityTierMin() != t ? r.pityTierMin() : t))
                    + (r.pityTierMin() >= 0 && r.pityTierMin() != t ? "+" : "");
            body.text(ConvergenciaFx.fit(c, g, 9, rpw - 90), rpx, pty - 14, 9, max ? 0xFFFFE7A6 : 0xFF8C9DAC, false, rpw - 80);
            String fr = r.pity() + " / " + r.pityMax();
            body.text(fr, rpx + rpw - c.textWidth(fr, 10), pty - 15, 10, max ? 0xFFFFE7A6 : hi, false, 90);
            ChampionsPortalStyle.plate(body, rpx, pty, rpw, 8, 2, 0xE0101B27);
            double fW = (rpw - 2) * Math.min(1, (double) r.pity() / r.pityMax());
            GachaScene.rect(body, rpx + 1, pty + 2, fW, 4, ConvergenciaFx.alpha(max ? 0xFFEBC568 : acc, 0.9));
            GachaScene.rect(body, rpx + 1, pty + 2, fW, 1, ConvergenciaFx.alpha(max ? 0xFFFFE7A6 : hi, 0.95));
            for (int i = 1; i < 4; i++)
                GachaScene.rect(body, rpx + rpw * i / 4.0, pty + 1, 1, 6, ConvergenciaFx.alpha(0xFF070E17, 0.9)); // 4 gomos
            ConvergenciaFx.tex(body, ConvergenciaFx.GEMA[t], rpx + rpw + 1, pty + 4, 16, max ? 1 : 0.75);
            String sub = max ? c.localized("@conv_garantia_prox")
                    : c.localized("@conv_garantia_faltam|" + Math.max(0, r.pityMax() - r.pity()));
            body.text(ConvergenciaFx.fit(c, sub, 9, rpw), rpx, pty + 12, 9, max ? 0xFFEBC568 : 0xFF5E6E7C, false, rpw);
        }
        // Botoes de invocar; o ritual tutorial tem um botao unico.
        int wUm = 148, ht = 52, y = sy + 296, gap = 8;
        int xDez = rpx + wUm + gap, wDez = rpw - wUm - gap;
        // Each button shows hold progress only when it is the held key: hU belongs to the
        // 10-button and hS to the 1-button.
        double hU = v.holdKey.equals("cv-b10") ? v.hold : 0, hS = v.holdKey.equals("cv-b1") ? v.hold : 0;
        boolean uO = pode(s, r, "summon"), dO = pode(s, r, "summon10");
        // The tutorial button spans the full width with a cost of 0 and uses the cv-b10 key and
        // hold.
        if (tut)
            ConvergenciaFx.botao(body, rpx, y, rpw, ht, c.localized("@conv_10gratis_longo"), c.localized("@conv_10gratis_sub"),
                    dO, true, 0xFFEBC568, 0xFFFFE7A6, ov(s, hover, "cv-b10"), hU, 0, time, "", "");
        else {
            ConvergenciaFx.botao(body, rpx, y, wUm, ht, c.localized("@summon_one"),
                    Integer.toString(r.custo()), uO, false, acc, hi, ov(s, hover, "cv-b1"), hS, r.custo(), time,
                    obj(v, r.chaveDic()).item(), obj(v, r.chaveDic()).tex());
            ConvergenciaFx.botao(body, xDez, y, wDez, ht, c.localized("@summon_ten"),
                    Integer.toString(r.custo() * 10), dO, true, acc, hi, ov(s, hover, "cv-b10"), hU, r.custo() * 10, time,
                    obj(v, r.chaveDic()).item(), obj(v, r.chaveDic()).tex());
        }
        // Linha de status; um aviso recente tem prioridade sobre o estado normal.
        String status; int statusTone = 0xFF8C9DAC;
        boolean avisoOn = !v.aviso.isEmpty() && time - v.avisoAt < 3;
        // Priority: pending, then a recent notice, tutorial, closed ritual, too few keys for one
        // summon, too few for ten, otherwise the key count. With custo 1 and 5 keys this gives
        // "@conv_faltam_10|5".
        if (s.pending) {
            status = c.localized("@conv_abrindo"); statusTone = hi;
        } else if(avisoOn) {
            status = s.text(v.aviso);
            // Notices set by this scene start with "@conv_" and use the highlight color; a notice
            // copied from server feedback in tick uses the warning color.
            statusTone = v.aviso.startsWith("@conv_") ? hi : 0xFFEB9B7D;
        } else if(tut) {
            status = c.localized("@conv_tut_status");
        } else if(!r.aberto()) {
            status = c.localized("@conv_alcance|" + r.nome()); statusTone = 0xFFEB9B7D;
        } else if(r.chaves() < r.custo()) {
            status = c.localized("@conv_sem_chaves"); statusTone = 0xFFEB9B7D;
        } else if(r.chaves() < r.custo() * 10) {
            status = c.localized("@conv_faltam_10|" + (r.custo() * 10 - r.chaves())); statusTone = 0xFFEB9B7D;
        } else {
            status = c.localized("@conv_nchaves_tem|" + r.chaves());
        }
        final String onde = c.localized("@conv_onde");
        double ondeW = c.textWidth(onde, 9);
        int statusW = rpw;
        boolean showOnde = !tut && r.aberto() && !cat.fontes().isEmpty();
        // When the ONDE OBTER link is shown, the status text is fitted to leave its width plus 22
        // px free.
        body.text(ConvergenciaFx.fit(c, status, 9, showOnde ? statusW - ondeW - 22 : rpw), rpx, y + ht + 8, 9, statusTone, false, statusW);
        if (showOnde) {
            int on = ov(s, hover, "cv-onde") > 0.3 ? 1 : 0;
            body.text(onde, rpx + rpw - ondeW - 8, y + ht + 8, 9, on != 0 ? 0xFFE4EDF3 : hi, false, 170);
            ConvergenciaFx.tri(body, rpx + rpw - 5, y + ht + 9, true, on != 0 ? 0xFFE4EDF3 : hi);
        }
        // Error feedback under the title only appears when no notice is active and nothing is
        // pending, so it never overlaps the status messages.
        if (!s.feedback.isEmpty() && s.feedbackError && !avisoOn && !s.pending)
            body.text(ConvergenciaFx.fit(c, s.text(s.feedback), 9, rpw), sx + sw / 2.0, sy + 40, 9, 0xFFEB9B7D, true, rpw);
        // After the stage fills the screen, an error arriving while still pending is written
        // centered near the bottom, on the unfaded canvas.
        if (o >= 1 && s.feedbackError && s.pending)
            c.text(ConvergenciaFx.fit(c, s.text(s.feedback), 10, 700), 480, 440, 10, 0xFFEB9B7D, true, 720);
    }

    // ── CHANCES: chance por tier do ritual escolhido e tiers ainda bloqueados ──

    private static void chances(GachaScene.Canvas c, PortalState s, View v, Cat cat, String hover) {
        int px = 648, py = 88, pw = 294, ph = 378, acc = cat.acc();
        ChampionsPortalStyle.panel(c, px, py, pw, ph, 0xF3101B27, acc);
        c.text(ConvergenciaFx.fit(c, ConvergenciaFx.up(c.localized("@conv_oque")), 10, 170), px + 14, py + 10, 10, acc, false, 170);
        String inv = c.localized("@conv_chance_inv");
        c.text(inv, px + pw - 14 - c.textWidth(inv, 9), py + 11, 9, 0xFF8C9DAC, false, 130);

        Rito r = rito(s, v);
        int topo = topo(cat);
        if (r == null || r.linhas().isEmpty() || topo < 0) {
            c.text(c.localized("@conv_sem_premios"), px + pw / 2.0, py + 160, 11, 0xFF8C9DAC, true, pw - 30);
            c.text(ConvergenciaFx.fit(c, c.localized("@conv_sem_premios2"), 9, pw - 20), px + pw / 2.0, py + 178, 9, 0xFF5E6E7C, true, pw - 16);
            return;
        }
        // Tier values index arrays of seven, so every row tier must be within 0 to 6.
        boolean[] mine = new boolean[7], whole = new boolean[7];
        for (Linha l : r.linhas()) mine[l.tier()] = true;
        for (Rito rt : cat.ritos()) for (Linha l : rt.linhas()) whole[l.tier()] = true;
        int aboveCount = 0, locked = 0;
        // aboveCount counts tiers this ritual can drop; locked counts tiers found only in other
        // rituals of the category.
        for (int t = 0; t < 7; t++) if (mine[t]) aboveCount++; else if (whole[t]) locked++;
        // Example: 3 own tiers and 2 locked ones give (300 − 52) / 3 = 82, capped to 50; 6 own and
        // 1 locked give (300 − 26) / 6 = 45.
        int rh = Math.min(50, (300 - locked * 26) / Math.max(1, aboveCount));
        int cy = py + 30;
        for (int t = 0; t < 7; t++) {
            if (!whole[t]) continue;
            if (mine[t]) {
                double w = 0;
                for (Linha l : r.linhas()) if (l.tier() == t) w += l.peso();
                ChampionsPortalStyle.plate(c, px + 6, cy, pw - 12, rh - 3, 3,
                        t >= 4 ? ConvergenciaFx.mix(0xD31B2938, ConvergenciaFx.COR[t], 0.07) : 0xD31B2938);
                GachaScene.rect(c, px + 6, cy + 4, 2, rh - 11, ConvergenciaFx.alpha(ConvergenciaFx.COR[t], 0.9));
                ConvergenciaFx.tex(c, ConvergenciaFx.GEMA[t], px + 25, cy + 15, 18, 1);
                c.text(ConvergenciaFx.rar(c, t), px + 40, cy + 5, 11, ConvergenciaFx.COR_HI[t], false, 140);
                String ch = ConvergenciaFx.pct(c, chance(r, w));
                c.text(ch, px + pw - 14 - c.textWidth(ch, 12), cy + 4, 12, t >= 4 ? ConvergenciaFx.COR_HI[t] : 0xFFE4EDF3, false, 90);
                // Miniaturas dos itens do tier, ate caber na linha.
                int ox = px + 40, olY = cy + rh - 25;
                for (Linha l : r.linhas()) {
                    if (l.tier() != t) continue;
                    // Thumbnails stop before passing the right edge; a quantity label takes 16 px
                    // more, so fewer items fit.
                    if (ox + 22 > px + pw - 8) break;
                    Obj ob = obj(v, l.dic());
                    ChampionsPortalStyle.plate(c, ox, olY, 22, 22, 3, 0xC00B141D);
                    ConvergenciaFx.obj(c, ob.item(), ob.tex(), ox + 11, olY + 11, 18, 1);
                    if (l.qtd() > 1) {
                        c.text("×" + l.qtd(), ox + 23, olY + 8, 8, 0xFF5E6E7C, false, 22);
                        ox += 16;
                    }
                    ox += 25;
                }
                cy += rh;
            } else {
                ChampionsPortalStyle.plate(c, px + 6, cy, pw - 12, 23, 3, 0xB0131F2A);
                GachaScene.rect(c, px + 6, cy + 3, 2, 17, ConvergenciaFx.alpha(ConvergenciaFx.COR[t], 0.35));
                ConvergenciaFx.tex(c, ConvergenciaFx.GEMA[t], px + 25, cy + 11, 14, 0.35);
                c.text(ConvergenciaFx.rar(c, t), px + 40, cy + 7, 10, ConvergenciaFx.alpha(ConvergenciaFx.COR_HI[t], 0.55), false, 110);
                // Locked tiers show the lowest ritual rank that contains them, from abreNo.
                String a = c.localized("@conv_abre_no|" + ConvergenciaFx.romano(abreNo(cat, t)));
                double aw = c.textWidth(a, 9);
                c.text(a, px + pw - 14 - aw, cy + 8, 9, 0xFF8C9DAC, false, 150);
                ConvergenciaFx.lock(c, px + pw - 14 - aw - 14, cy + 6, 0xFF8C9DAC);
                cy += 26;
            }
        }

        // Botao que leva a aba PREMIOS.
        int ppY = py + ph - 32;
        double ovp = ov(s, hover, "cv-premios");
        ChampionsPortalStyle.button(c, px + 6, ppY, pw - 12, 26, ovp, false, true, acc);
        c.text(ConvergenciaFx.fit(c, c.localized("@conv_ver_premios"), 9, pw - 24), px + pw / 2.0, ppY + 9, 9,
                ovp > 0.3 ? 0xFFE4EDF3 : 0xFF8C9DAC, true, pw - 16);
    }

    // ── NAV: abas e faixa REC do pe ──

    private static void nav(GachaScene.Canvas c, PortalState s, View v, String hover) {
        String[] labs = {"@conv_nav_invocar", "@conv_nav_premios", "@conv_nav_hist", "@conv_nav_rec"};
        int recW = 228;
        for (int i = 0; i < 4; i++) {
            boolean selected = i == v.tab;
            int x = 18 + i * (recW + 4);
            ChampionsPortalStyle.button(c, x, 472, recW, 32, ov(s, hover, i == 3 ? "cv-rec" : "cv-nav:" + i), selected, true, 0xFF94CFE2);
            String t = ConvergenciaFx.fit(c, c.localized(labs[i]), 11, recW - 24);
            double tx = x + (recW - (c.textWidth(t, 11) + (i == 3 ? 12 : 0))) / 2.0;
            c.text(t, tx, 483, 11, selected ? 0xFFE4EDF3 : 0xFF8C9DAC, false, recW - 12);
            if (i == 3) ConvergenciaFx.tri(c, tx + c.textWidth(t, 11) + 6, 484, true, 0xFF8C9DAC);
        }
    }

    // ── PREMIOS: tudo o que pode cair, agrupado por raridade ──

    private static void premios(GachaScene.Canvas c, PortalState s, View v, Cat cat) {
        int px = 222, py = 88, pw = 720, ph = 378, acc = cat.acc();
        Rito r = rito(s, v);
        ChampionsPortalStyle.panel(c, px, py, pw, ph, 0xF3101B27, acc);
        if (r == null) return;
        c.text(ConvergenciaFx.fit(c, ConvergenciaFx.up(c.localized("@conv_nav_premios")) + "  ·  "
                + ConvergenciaFx.up(c.localized("@conv_ritual")) + " " + ConvergenciaFx.romano(r.rank())
                + "  ·  " + r.nome(), 10, 440), px + 14, py + 10, 10, acc, false, 450);
        String hint = c.localized("@conv_cada_linha");
        c.text(hint, px + pw - 14 - c.textWidth(hint, 9), py + 11, 9, 0xFF8C9DAC, false, 230);

        // Agrupa por tier em ordem crescente e divide em duas colunas.
        List<Integer> tiers = new ArrayList<>();
        int[] counts = new int[7];
        // Post-increment adds a tier to the list only on its first row, while counts keeps the
        // rows per tier.
        for (Linha l : r.linhas())
            if (counts[l.tier()]++ == 0) tiers.add(l.tier());
        tiers.sort(Comparator.naturalOrder());
        int total = 0;
        // Each tier takes one header unit plus one unit per row, which is the height measure the
        // split balances.
        for (int t : tiers) total += counts[t] + 1;
        // Ponto de quebra que minimiza a coluna mais alta (cada tier = 1 cabecalho + suas linhas).
        int bestSplit = tiers.size(), bestMax = total, cum = 0;
        // Example: tiers with 3, 2 and 4 rows give units 4, 3 and 5 (total 12); the splits give
        // max(4, 8) = 8, max(7, 5) = 7 and 12, so the first two tiers go left and bestMax is 7.
        // With one tier, no split improves on the total, and everything stays in one column.
        for (int i = 0; i < tiers.size(); i++) {
            cum += counts[tiers.get(i)] + 1;
            int b = Math.max(cum, total - cum);
            if (b < bestMax) { bestMax = b; bestSplit = i + 1; }
        }
        int colW = 346;
        int listTop = py + 30;
        int cx = px + 10, cy = listTop, n = 0;
        // Row height fits the taller column into 266 px, capped at 24: bestMax 7 gives 38, so 24;
        // bestMax 14 gives 19.
        int rh = (int) Math.min(24, Math.floor(266.0 / Math.max(1, bestMax)));
        int drawsH = Math.max(14, rh - 2);
        for (int ti : tiers) {
            // The second column starts at the tier whose position equals bestSplit.
            if (n++ == bestSplit) { cx += colW + 8; cy = listTop; }
            double t = 0;
            for (Linha l : r.linhas()) if (l.tier() == ti) t += l.peso();
            String chs = ConvergenciaFx.pct(c, chance(r, t));
            GachaScene.rect(c, cx, cy + 3, 2, 12, ConvergenciaFx.COR[ti]);
            ConvergenciaFx.tex(c, ConvergenciaFx.GEMA[ti], cx + 14, cy + 9, 13, 1);
            c.text(ConvergenciaFx.rar(c, ti), cx + 25, cy + 4, 10, ConvergenciaFx.COR_HI[ti], false, 180);
            c.text(chs, cx + colW - 6 - c.textWidth(chs, 10), cy + 4, 10, ConvergenciaFx.COR_HI[ti], false, 70);
            GachaScene.rect(c, cx + 25 + c.textWidth(ConvergenciaFx.rar(c, ti), 10) + 8, cy + 9,
                    colW - 44 - c.textWidth(ConvergenciaFx.rar(c, ti), 10) - c.textWidth(chs, 10), 1,
                    ConvergenciaFx.alpha(ConvergenciaFx.COR[ti], 0.25));
            // Headers advance rh − 3, item rows advance rh, and each group ends with a 3 px gap.
            cy += rh - 3;
            for (Linha l : r.linhas()) {
                if (l.tier() != ti) continue;
                Obj ob = obj(v, l.dic());
                ChampionsPortalStyle.plate(c, cx + 8, cy, colW - 8, drawsH, 3, 0xC8152230);
                ConvergenciaFx.obj(c, ob.item(), ob.tex(), cx + 21, cy + drawsH / 2.0, Math.min(17, drawsH - 1), 1);
                c.text(ConvergenciaFx.fit(c, nome(c, ob), 10, colW - 124), cx + 35, cy + (drawsH - 8) / 2.0, 10, 0xFFE4EDF3, false, colW - 118);
                if (l.qtd() > 1) c.text("×" + l.qtd(), cx + colW - 96, cy + (drawsH - 8) / 2.0, 10, 0xFF8C9DAC, false, 40);
                String cc = ConvergenciaFx.pct(c, chance(r, l.peso()));
                c.text(cc, cx + colW - 6 - c.textWidth(cc, 10), cy + (drawsH - 8) / 2.0, 10, 0xFF8C9DAC, false, 60);
                cy += rh;
            }
            cy += 3;
        }
        // Caixa "como funciona" com as regras do ritual.
        int kx = px + 10, ky = py + 296, kw = pw - 20, kh = 76;
        ChampionsPortalStyle.plate(c, kx, ky, kw, kh, 4, 0xD31B2938);
        c.text(ConvergenciaFx.up(c.localized("@conv_como")), px + 22, ky + 8, 9, acc, false, 200);
        java.util.ArrayList<String> how = new java.util.ArrayList<>();
        how.add(c.localized("@conv_regra1"));
        // The guarantee rule appears only for rituals with a pity tier and names the minimum tier
        // plus "+" under the same condition the stage label uses.
        if (r.pityTier() >= 0) how.add(c.localized("@conv_regra2|" + r.pityMax() + "|" + ((r.pityTierMin() >= 0 && r.pityTierMin() != r.pityTier()) ? ConvergenciaFx.rar(c, r.pityTierMin()) + "+" : ConvergenciaFx.rar(c, r.pityTier()))));
        how.add(c.localized("@conv_regra3"));
        int ly = ky + 22;
        for (String h : how)
            for (String ln : c.lines(h, 9, pw - 48)) {
                // Lines that would pass the box bottom are skipped, but ly keeps advancing, so
                // later rules are cut off too.
                if (ly < ky + kh - 8) c.text(ln, px + 22, ly, 9, 0xFF8C9DAC, false, pw - 44);
                ly += 12;
            }
    }

    // ── HISTORICO: ultimas invocacoes, garantia por ritual e totais ──

    private static void historico(GachaScene.Canvas c, PortalState s, View v, Cat cat, String hover) {
        int px = 222, py = 88, pw = 548, ph = 378, acc = cat.acc();
        ChampionsPortalStyle.panel(c, px, py, pw, ph, 0xF3101B27, acc);
        c.text(ConvergenciaFx.up(c.localized("@conv_ultimas")), px + 14, py + 10, 10, acc, false, 300);
        if (v.hist.isEmpty()) {
            c.text(c.localized("@conv_hist_vazio"), px + pw / 2.0, py + 170, 12, 0xFF8C9DAC, true, pw - 40);
            c.text(c.localized("@conv_hist_vazio2"), px + pw / 2.0, py + 188, 9, 0xFF5E6E7C, true, pw - 40);
        } else {
            if (v.hist.size() > 6) {
                // Paginacao: anterior, proxima e pagina atual.
                ChampionsPortalStyle.button(c, 680, 90, 28, 18, ov(s, hover, "cv-hist-"), false, v.histPage > 0, acc);
                c.text("‹", 680 + 14, 90 + 4, 10, 0xFF8C9DAC, true, 20);
                ChampionsPortalStyle.button(c, 736, 90, 28, 18, ov(s, hover, "cv-hist+"), false, (v.histPage + 1) * 6 < v.hist.size(), acc);
                c.text("›", 736 + 14, 90 + 4, 10, 0xFF8C9DAC, true, 20);
                // The page count rounds up: 7 entries give 2 pages, and 12 also give 2.
                c.text((v.histPage + 1) + "/" + ((v.hist.size() + 5) / 6), 680 + 42, 90 + 4, 9, 0xFF8C9DAC, true, 24);
            }
            // Six rows of 56 px take 336 of the 378 px panel, starting 30 px below its top.
            int first = v.histPage * 6, ry = py + 30, rh = 56;
            for (int i = first; i < Math.min(v.hist.size(), first + 6); i++) {
                Hist h = v.hist.get(i);
                ChampionsPortalStyle.plate(c, px + 6, ry, pw - 12, rh - 4, 3, 0xD31B2938);
                GachaScene.rect(c, px + 6, ry + 4, 2, rh - 12, ConvergenciaFx.COR[h.best()]);
                c.text(c.localized("@conv_ritual") + " " + ConvergenciaFx.romano(h.rank()) + "  ·  " + h.n() + "×", px + 18, ry + 8, 10, 0xFFE4EDF3, false, 90);
                c.text(ConvergenciaFx.fit(c, c.localized(h.quando()), 9, 86), px + 18, ry + 24, 9, 0xFF5E6E7C, false, 90);
                c.text(ConvergenciaFx.fit(c, ConvergenciaFx.rar(c, h.best()), 9, 86), px + 18, ry + 36, 9, ConvergenciaFx.COR_HI[h.best()], false, 90);
                int ix = px + 110;
                for (int[] it : h.itens()) {
                    Obj ob = obj(v, it[0]);
                    ChampionsPortalStyle.plate(c, ix, ry + 10, 29, 29, 3, 0xC00B141D);
                    ConvergenciaFx.obj(c, ob.item(), ob.tex(), ix + 14.5, ry + 24.5, 21, 1);
                    // Items of tier 2 and above get a fully opaque underline; lower tiers get
                    // 0.45.
                    GachaScene.rect(c, ix + 3, ry + 37, 23, 1, ConvergenciaFx.alpha(ConvergenciaFx.COR[it[1]], it[1] >= 2 ? 1 : 0.45));
                    ix += 31;
                }
                double rb = ov(s, hover, "cv-rever:" + i);
                // At px + pw − 66 = 704 and ry + 13, this button matches the cv-rever regions in
                // controls.
                ChampionsPortalStyle.button(c, px + pw - 66, ry + 13, 54, 24, rb, false, true, acc);
                c.text(ConvergenciaFx.fit(c, c.localized("@conv_rever"), 9, 50), px + pw - 39, ry + 21, 9,
                        rb > 0.3 ? 0xFFE4EDF3 : 0xFF8C9DAC, true, 52);
                ry += rh;
            }
        }

        // Coluna da direita: barra de pity por ritual e totais.
        int gx = px + pw + 8, gw = 942 - gx;
        // With the history panel ending at 770, this column starts at 778 and is 164 px wide,
        // ending at 942.
        ChampionsPortalStyle.panel(c, gx, py, gw, ph, 0xF3101B27, acc);
        c.text(ConvergenciaFx.up(c.localized("@conv_garantia")), gx + 12, py + 10, 10, acc, false, gw - 20);
        // Row spacing comes from garantiaH, so up to nine rituals fit above the totals block at py
        // + 196.
        int gh = garantiaH(cat.ritos().size());
        for (int i = 0; i < cat.ritos().size(); i++) {
            Rito rt = cat.ritos().get(i);
            int gy = py + 30 + i * gh;
            c.text(ConvergenciaFx.fit(c, ConvergenciaFx.romano(rt.rank()) + "  " + rt.nome(), 9, gw - 66), gx + 12, gy, 9, rt.aberto() ? 0xFFE4EDF3 : 0xFF5E6E7C, false, gw - 60);
            String f = rt.pity() + "/" + rt.pityMax();
            c.text(f, gx + gw - 12 - c.textWidth(f, 9), gy, 9, 0xFF8C9DAC, false, 60);
            GachaScene.rect(c, gx + 12, gy + 13, gw - 24, 2, ConvergenciaFx.alpha(0xFF4A6879, 0.35));
            GachaScene.rect(c, gx + 12, gy + 13, (gw - 24) * Math.min(1, (double) rt.pity() / rt.pityMax()), 2, ConvergenciaFx.alpha(acc, 0.8));
        }
        int tby = py + 196;
        c.text(ConvergenciaFx.up(c.localized("@conv_total")), gx + 12, tby, 10, acc, false, gw - 20);
        // The second to fourth totals are labeled with rarities 3, 4 and 5 followed by "+",
        // matching the order of the "tot" array.
        String[][] tot = {{c.localized("@conv_invocacoes"), Long.toString(v.totais[0])}, {ConvergenciaFx.rar(c, 3) + "+", Long.toString(v.totais[1])}, {ConvergenciaFx.rar(c, 4) + "+", Long.toString(v.totais[2])}, {ConvergenciaFx.rar(c, 5) + "+", Long.toString(v.totais[3])}};
        for (int i = 0; i < 4; i++) {
            int ty = tby + 18 + i * 17;
            c.text(ConvergenciaFx.fit(c, tot[i][0], 9, gw - 66), gx + 12, ty, 9, 0xFF8C9DAC, false, gw - 60);
            c.text(tot[i][1], gx + gw - 12 - c.textWidth(tot[i][1], 10), ty - 1, 10, 0xFFE4EDF3, false, 60);
        }
    }

    // ── ONDE OBTER: fontes de chaves da categoria ──

    private static void onde(GachaScene.Canvas c, PortalState s, View v, Cat cat, String hover) {
        int px = 648, py = 150, pw = 294, ph = 250, acc = cat.acc();
        // Escurece o conteudo por tras do painel.
        GachaScene.rect(c, 222, 88, 720, 378, 0x66050A10);
        // The panel is drawn after the dimming rectangle, so it sits above the darkened prize and
        // chance panels.
        ChampionsPortalStyle.panel(c, px, py, pw, ph, 0xFA101B27, acc);
        c.text(ConvergenciaFx.fit(c, ConvergenciaFx.up(c.localized("@conv_onde")), 10, pw - 44), px + 14, py + 10, 10, acc, false, pw - 40);
        c.text("×", px + pw - 16, py + 9, 11, ov(s, hover, "cv-onde-x") > 0.3 ? 0xFFE4EDF3 : 0xFF8C9DAC, true, 16);
        List<Fonte> f = cat.fontes();
        for (int i = 0; i < f.size(); i++) {
            // Rows are 50 px apart from py + 32 = 182, the same boxes controls uses for the
            // cv-fonte regions.
            int fy = py + 32 + i * 50;
            // So fontes com destino sao clicaveis.
            boolean live = f.get(i).destino() > 0;
            ChampionsPortalStyle.button(c, px + 8, fy, pw - 16, 46, live ? ov(s, hover, "cv-fonte:" + i) : 0, false, true, acc);
            ConvergenciaFx.tex(c, f.get(i).tex(), px + 30, fy + 23, 24, 1);
            c.text(ConvergenciaFx.fit(c, s.text(f.get(i).nome()), 11, pw - 76), px + 50, fy + 11, 11, 0xFFE4EDF3, false, pw - 66);
            c.text(ConvergenciaFx.fit(c, s.text(f.get(i).sub()), 9, pw - 76), px + 50, fy + 27, 9, 0xFF8C9DAC, false, pw - 66);
            if (live) ConvergenciaFx.tri(c, px + pw - 20, fy + 20, true, 0xFF8C9DAC);
        }
    }
}
