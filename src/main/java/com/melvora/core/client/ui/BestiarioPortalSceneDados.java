/*
 * Holds the data and text helpers behind a bestiary portal screen: a fixed species catalog,
 * per-species sighting records parsed from a JSON payload, the active size filter and translation
 * lookups. ler fills a View from the payload, and View then derives the visible list and counters,
 * hiding "engodo" until it is revealed. Text goes through tr, which asks the presentation media in
 * the chosen language first and falls back to the game's I18n through JOGO, so idioma should run
 * before text is read. Tela bundles a View with portal state, a focus key and a double t.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.portal.PortalState;
import com.melvora.core.api.portal.PresentationMedia;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.resources.language.I18n;

final class BestiarioPortalSceneDados {

    /**
     * ARGB colours with full alpha; ACENTO is an alias of TURQUESA.
     */
    static final int CIANO = 0xFF7FE3F0, VIOLETA_FRIO = 0xFF8F7BFF, TURQUESA = 0xFF6FF0D8;
    static final int AMBAR = 0xFFFFB547, BRASA = 0xFFFF9A55;
    static final int TEAL = 0xFF58D0C0, AZUL_GELO = 0xFF8FD0FF, VERDE_PALIDO = 0xFFB8F5C8;
    static final int FIO = 0xFF6BDBF0, VIDRO = 0xFF9BE9F2;
    static final int OSSO = 0xFFD8C4A0, LUZ = 0xFFFFE4A8;
    static final int ACENTO = TURQUESA, ACENTO_HI = 0xFFC8FFF2;

    private BestiarioPortalSceneDados() {}

    enum Grupo { POEIRA, PEQUENA, PASSIVO, MEDIA, GRANDE, COLOSSO }

    enum Filtro {
        TODAS("todas"), PEQUENAS("pequenas"), MEDIAS("medias"), GRANDES("grandes"), COLOSSOS("colossos");
        private final String id;
        Filtro(String id) { this.id = id; }
        String id() { return id; }
        /**
         * PEQUENAS is the one filter that spans three groups: POEIRA, PEQUENA and PASSIVO.
         */
        boolean aceita(Grupo g) {
            return switch (this) {
                case TODAS -> true;
                case PEQUENAS -> g == Grupo.POEIRA || g == Grupo.PEQUENA || g == Grupo.PASSIVO;
                case MEDIAS -> g == Grupo.MEDIA;
                case GRANDES -> g == Grupo.GRANDE;
                case COLOSSOS -> g == Grupo.COLOSSO;
            };
        }
        /**
         * A null or unknown id matches no constant, so the result is TODAS.
         */
        static Filtro de(String s) {
            for (Filtro f : values()) if (f.id.equals(s)) return f;
            return TODAS;
        }
    }

    /**
     * abate decides whether kills are kept and counted, and fraco is the key suffix for the
     * weakness text.
     */
    record Especie(String id, Grupo grupo, int acento, boolean mascara, boolean abate, String fraco) {}

    /**
     * Catalog order is the order of View.lista and of every counter loop.
     */
    static final List<Especie> ESPECIES = List.of(
        new Especie("centelhas",   Grupo.POEIRA,  0xFFFFE4A8, false, false, "nenhum"),
        new Especie("mo",          Grupo.PEQUENA, 0xFF7FE3F0, true,  true,  "nenhum"),
        new Especie("carpideira",  Grupo.PEQUENA, 0xFF6FF0D8, true,  true,  "nenhum"),
        new Especie("odre",        Grupo.PEQUENA, 0xFF58D0C0, true,  true,  "odre"),
        new Especie("remador",     Grupo.PASSIVO, 0xFF6FF0D8, true,  true,  "remador"),
        new Especie("geodonte",    Grupo.MEDIA,   0xFF8F7BFF, true,  true,  "geodonte"),
        new Especie("fiandeira",   Grupo.MEDIA,   0xFF6BDBF0, true,  true,  "fiandeira"),
        new Especie("talha_cometa",Grupo.MEDIA,   0xFFFFB547, true,  true,  "talha_cometa"),
        new Especie("vidraceiro",  Grupo.MEDIA,   0xFF9BE9F2, true,  true,  "vidraceiro"),
        new Especie("ermitao",     Grupo.MEDIA,   0xFFD8C4A0, true,  true,  "ermitao"),
        new Especie("mae_tear",    Grupo.GRANDE,  0xFF6BDBF0, true,  true,  "mae_tear"),
        new Especie("arado",       Grupo.GRANDE,  0xFF8FD0FF, true,  true,  "arado"),
        new Especie("fornalha",    Grupo.GRANDE,  0xFFFF9A55, true,  true,  "fornalha"),
        new Especie("engodo",      Grupo.GRANDE,  0xFFB8F5C8, true,  true,  "engodo"),
        new Especie("arquipelago", Grupo.COLOSSO, 0xFF6FF0D8, false, false, "colosso"),
        new Especie("semeadora",   Grupo.COLOSSO, 0xFF58D0C0, false, false, "colosso"),
        new Especie("carcaca",     Grupo.COLOSSO, 0xFFD8C4A0, false, false, "colosso"));

    /**
     * Keys are the catalog ids, which are lowercase, so especie lowercases its input before
     * lookup.
     */
    private static final Map<String, Especie> POR_ID = new LinkedHashMap<>();
    static {
        for (Especie e : ESPECIES) POR_ID.put(e.id(), e);
    }

    /**
     * For example "MO" resolves to the "mo" species; a null or unknown id gives null.
     */
    static Especie especie(String id) {
        return id == null ? null : POR_ID.get(id.toLowerCase(Locale.ROOT));
    }

    /**
     * NADA is the record for species absent from the last payload: unseen, no counts, not
     * revealed.
     */
    record Registro(boolean vista, int vistas, int abatidas, long primeiraMs, boolean revelada) {
        static final Registro NADA = new Registro(false, 0, 0, 0L, false);
    }

    /**
     * Mutable screen state; ler replaces regs wholesale, while detalhe and filtro survive a
     * payload that omits them.
     */
    static final class View {
        final Map<String, Registro> regs = new LinkedHashMap<>();
        long agoraMs;
        String detalhe = "";
        Filtro filtro = Filtro.TODAS;
        final List<PortalScene.Hit> botoes = new ArrayList<>();

        Registro de(String id) { return regs.getOrDefault(id, Registro.NADA); }
        /** Engodo so aparece depois de revelado. */
        boolean listada(Especie e) { return !e.id().equals("engodo") || de("engodo").revelada(); }
        /**
         * Returns an unmodifiable snapshot, so a later filter change needs a new call.
         */
        List<Especie> lista() {
            List<Especie> l = new ArrayList<>();
            for (Especie e : ESPECIES) if (listada(e) && filtro.aceita(e.grupo())) l.add(e);
            return Collections.unmodifiableList(l);
        }
        /**
         * Counters ignore the filter; abatidas counts species with at least one kill, not the kill
         * total.
         */
        int total() { int n = 0; for (Especie e : ESPECIES) if (listada(e)) n++; return n; }
        int vistas() { int n = 0; for (Especie e : ESPECIES) if (listada(e) && de(e.id()).vista()) n++; return n; }
        int abatidas() { int n = 0; for (Especie e : ESPECIES) if (listada(e) && e.abate() && de(e.id()).abatidas() > 0) n++; return n; }
    }

    /**
     * Clears every record first, so species missing from this payload fall back to NADA.
     */
    static void ler(View v, JsonObject b) {
        v.regs.clear();
        v.agoraMs = lng(b, "agoraMs", 0L);
        if (b.has("especies") && b.get("especies").isJsonArray()) {
            for (JsonElement e : b.getAsJsonArray("especies")) {
                if (!e.isJsonObject()) continue;
                JsonObject o = e.getAsJsonObject();
                Especie es = especie(str(o, "id", ""));
                if (es == null) continue;
                // Counts are rounded and clamped, so 2.6 becomes 3 and -4 becomes 0.
                int vistas = Math.max(0, num(o, "vistas", 0));
                int abatidas = Math.max(0, num(o, "abatidas", 0));
                // Any sighting or kill implies the species was seen even without the flag.
                boolean vista = bool(o, "vista") || vistas > 0 || abatidas > 0;
                // Only engodo needs a reveal flag, accepted under either key spelling.
                boolean revelada = !es.id().equals("engodo") || bool(o, "revelado") || bool(o, "revelada");
                // An unrevealed engodo stays unseen whatever its counts say.
                if (!revelada) vista = false;
                // Kills are stored as 0 for species whose abate is false.
                v.regs.put(es.id(), new Registro(vista, vistas, es.abate() ? abatidas : 0, Math.max(0L, lng(o, "primeiraMs", 0L)), revelada));
            }
        }
        String sel = str(b, "selecionada", "");
        Especie s = especie(sel);
        // A new selection is taken only if listed and seen; otherwise the current detail is kept
        // unless it no longer qualifies, then it is cleared.
        if (s != null && v.listada(s) && v.de(s.id()).vista()) v.detalhe = s.id();
        else if (!v.detalhe.isEmpty() && (especie(v.detalhe) == null || !v.listada(especie(v.detalhe)) || !v.de(v.detalhe).vista())) v.detalhe = "";
        // An absent or empty filter keeps the current one; an unknown value resets to TODAS.
        String f = str(b, "filtro", "");
        if (!f.isEmpty()) v.filtro = Filtro.de(f);
    }

    /**
     * Shared by every text lookup; idioma replaces both fields.
     */
    static PresentationMedia MEDIA = PresentationMedia.EMPTY;
    static final String[] IDIOMAS = { "pt_br", "en_us", "es_es", "fr_fr" };
    static int LANG = 0;

    static void idioma(PresentationMedia media, String lang) {
        MEDIA = media == null ? PresentationMedia.EMPTY : media;
        // Null or unlisted languages map to index 1, en_us.
        LANG = switch (lang == null ? "" : lang) {
            case "pt_br" -> 0; case "es_es" -> 2; case "fr_fr" -> 3; default -> 1;
        };
    }

    /**
     * Non-final so the game lookup can be swapped.
     */
    static Function<String, String> JOGO = BestiarioPortalSceneDados::doJogo;

    /**
     * Returns null when the first I18n call reports false or either call throws, including when
     * the class fails to link.
     */
    private static String doJogo(String k) {
        try { return I18n.m_118936_(k) ? I18n.m_118938_(k) : null; }
        catch (RuntimeException | LinkageError e) { return null; }
    }

    /**
     * The media returns the reference itself when it lacks the text, which counts as a miss before
     * the game lookup.
     */
    static String tr(String k) {
        if (k == null || k.isEmpty()) return "";
        String ref = "@" + k;
        String m = MEDIA.text(ref, IDIOMAS[LANG]);
        if (!m.equals(ref)) return m;
        String j = JOGO.apply(k);
        return j == null ? "" : j;
    }

    static String t(String k) { return tr("fauna.bestiario." + k); }

    /**
     * For example t("vezes", 3) replaces every "{0}" with "3"; a missing key stays empty.
     */
    static String t(String k, Object... args) {
        String r = t(k);
        for (int i = 0; i < args.length; i++) r = r.replace("{" + i + "}", String.valueOf(args[i]));
        return r;
    }

    /**
     * Falls back from the entity name to the fauna name, then to the id with its first letter
     * capitalised and underscores as spaces, so "talha_cometa" becomes "Talha cometa".
     */
    static String nome(String id) {
        String r = tr("entity.dragonminez.fauna_espaco_" + id);
        if (r.isEmpty()) r = tr("fauna.espaco." + id + ".nome");
        if (r.isEmpty()) r = id.substring(0, 1).toUpperCase(Locale.ROOT) + id.substring(1).replace('_', ' ');
        return r;
    }

    static String regra(String id) { return tr("fauna.espaco." + id + ".regra"); }
    static String tamanho(String id) { return t("tam." + id); }
    static String onde(String id) { return t("onde." + id); }
    static String fraco(Especie e) { return t("fraco." + e.fraco()); }
    static String grupo(Grupo g) { return t("grupo." + g.name().toLowerCase(Locale.ROOT)); }
    static String filtro(Filtro f) { return t("filtro." + f.id()); }

    static String up(String s) { return s.toUpperCase(Locale.ROOT); }

    /**
     * Zero or negative times give ""; others render as day/month in the São Paulo zone, such as
     * "05/03".
     */
    static String data(long ms) {
        if (ms <= 0L) return "";
        ZonedDateTime d = Instant.ofEpochMilli(ms).atZone(ZoneId.of("America/Sao_Paulo"));
        return String.format(Locale.ROOT, "%02d/%02d", d.getDayOfMonth(), d.getMonthValue());
    }

    /**
     * Zero or fewer gives the plain "vista" text, 1 the singular and larger counts the "vezes"
     * text with the number.
     */
    static String vistasTexto(int n) {
        if (n <= 0) return t("vista");
        return n == 1 ? t("vez_1") : t("vezes", n);
    }

    /**
     * Only exactly 1 is singular; 0 and above 1 use the plural with the number.
     */
    static String abatidasTexto(int n) {
        return n == 1 ? t("abatida_1") : t("abatidas_n", n);
    }

    /**
     * Non-primitive values or failed reads give the default.
     */
    static String str(JsonObject o, String k, String d) {
        try { return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : d; }
        catch (RuntimeException e) { return d; }
    }

    /**
     * Reads the value as a double and rounds it, so "7.5" gives 8; non-numeric values give the
     * default.
     */
    static int num(JsonObject o, String k, int d) {
        try { return o.has(k) ? (int) Math.round(o.get(k).getAsDouble()) : d; }
        catch (RuntimeException e) { return d; }
    }

    static long lng(JsonObject o, String k, long d) {
        try { return o.has(k) ? o.get(k).getAsLong() : d; }
        catch (RuntimeException e) { return d; }
    }

    static boolean bool(JsonObject o, String k) {
        try { return o.has(k) && o.get(k).getAsBoolean(); }
        catch (RuntimeException e) { return false; }
    }

    /**
     * A missing or non-array key gives a fresh empty array not attached to o.
     */
    static JsonArray arr(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }

    static final class Tela {
        final View v;
        final PortalState ps;
        final String focus;
        final double t;

        Tela(View v, PortalState ps, String focus, double t) {
            this.v = v;
            this.ps = ps;
            this.focus = focus == null ? "" : focus;
            this.t = t;
        }

        /**
         * The focused key always reads 1.0; others take the portal's highlight value.
         */
        double over(String key) { return Math.max(ps.highlight(key), key.equals(focus) ? 1.0 : 0.0); }
    }
}
