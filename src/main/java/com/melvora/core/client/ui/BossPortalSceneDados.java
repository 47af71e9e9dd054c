/*
 * Turns the server's Boss & Portal JSON snapshot into a client model and derives what the scene
 * needs to draw it. `ler` fills a mutable `View` from one message: a destaque per category, an
 * agenda of at most four rows, the reward grid, the player's participation, a Codice merged from
 * `catalogo` and `codice`, history, campaign totals and the hunt primers. Each reader falls back
 * to a default when a key is missing or has the wrong JSON type. A `Tela` is then built over that
 * `View` for its current category and tab and computes the boss, state, countdowns and ready
 * texts. Times combine the server's `agoraMs` with the local time elapsed since receipt, read
 * through the replaceable `RELOGIO` clock.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.portal.PortalState;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.LongSupplier;

/**
 * Nucleo da cena Boss & Portal: modelo, leitura, classificadores e tradutores
 * do payload.
 */
final class BossPortalSceneDados {
    /**
     * Medal indices shared with `MEDALHAS` and `medalha()`: 0 bronze, 1 prata, 2 ouro.
     */
    static final int BRONZE = 0;
    static final int PRATA = 1;
    static final int OURO = 2;

    private BossPortalSceneDados() {
    }

    /** Categoria do boss. */
    enum Cat {
        /**
         * The ordinal indexes the `destaques`, `premios` and `trilha` arrays (MUNDIAL 0, UNIVERSAL
         * 1), so reordering the constants would shift every one of them.
         */
        MUNDIAL, UNIVERSAL;

        /**
         * The lower-case name doubles as the JSON key under `destaque` and `premios`, e.g.
         * "mundial".
         */
        String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Only "universal", in any case, gives UNIVERSAL; null, empty or any other text falls to
         * MUNDIAL.
         */
        static Cat de(String tp) {
            return "universal".equalsIgnoreCase(tp) ? UNIVERSAL : MUNDIAL;
        }
    }

    enum Aba {
        AGORA, CODICE, RECOMPENSAS, HISTORICO, CACADA;

        /**
         * Lower-case name, giving ids such as "agora" or "cacada".
         */
        String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Estado unificado das duas categorias, derivado da fase do servidor. */
    enum Estado {
        /** Mundial ao vivo (queda / luta / golpe conjunto). */
        M_AO_VIVO,
        /** Mundial em pressagio. */
        M_PRESSAGIO,
        /** Mundial: sobraram so rastros. */
        M_RASTRO,
        /** Mundial sem evento. */
        M_NENHUM,
        /** Universal em rachadura / preparo. */
        U_PREPARO,
        /** Universal em combate. */
        U_LUTA,
        /** Universal selando / golpe conjunto. */
        U_SELANDO,
        /** Universal em colapso / rastro. */
        U_RASTRO,
        /** Universal sem evento. */
        U_NENHUM
    }

    /** Ordem das medalhas, indexada 0-2. */
    static final String[] MEDALHAS = {"bronze", "prata", "ouro"};

    /**
     * Inverse of `MEDALHAS`, case-sensitive: "ouro" gives 2 but "Ouro" or "" gives -1, the value
     * used throughout for no medal.
     */
    static int medalha(String tp) {
        return "ouro".equals(tp) ? 2 : "prata".equals(tp) ? 1
                : "bronze".equals(tp) ? 0 : -1;
    }

    /**
     * Read by `ler` at receipt and by `Tela.agora()`; swapping the supplier moves every derived
     * time and countdown together.
     */
    static LongSupplier RELOGIO = System::currentTimeMillis;
    /**
     * Caps applied by `cacada()`: bosses kept, place lines per boss, dangers per boss and map
     * points per boss.
     */
    static final int CACADA_BOSSES = 8;
    static final int CACADA_ONDE = 4;
    static final int CACADA_MATA = 6;
    static final int CACADA_PONTOS = 10;

    // -------------------- dados --------------------

    /** Um item de premio: {@code enc} codificado, {@code tex} textura de fallback. */
    record Item(String enc, String tex, int qtd) {
    }

    record Premio(String tp, List<Item> itens) {
        /**
         * Filler for each cell of `View.premios` until a snapshot replaces it.
         */
        static final Premio VAZIO = new Premio("", List.of());
    }

    /** Atalho da campanha face ao boss: {@code tipo} e {@code motivoKey}. */
    record Acao(String tipo, String motivoKey) {
    }

    /**
     * Built either from a Codice entry or from the fallback rules in `View.boss`.
     */
    record Boss(String id, String nomeKey, Cat cat, String planeta,
                String retrato) {
    }

    /** Destaque do banner de uma categoria. */
    record Destaque(String id, String bossId, String nomeKey, String tituloKey,
                    String fase, long inicioMs, long fimMs, String planeta,
                    String pontoKey, double barra, double rastro,
                    int lutadores, int noPortal, int frentes, int vagas,
                    int[] porFrente, boolean aberto, boolean enfurecido,
                    int ancoras, int ancorasTotal, double distKm, int[] eta,
                    Acao acao, int vidasBase, int bonusPct, int bonusMin,
                    String bonusPlanetaKey) {
    }

    /**
     * Leaderboard row; `ler` keeps at most three.
     */
    record TopL(String nome, int golpes) {
    }

    /** Contribuicao do jogador no evento. */
    record Parte(String eventoId, int golpes, int posicao, int total,
                 int medalha, int vidas, boolean ativo, List<TopL> top) {
        /**
         * Returned by `View.parteDe` when the event does not match; medal and lives -1 mean
         * absent.
         */
        static final Parte VAZIA = new Parte("", 0, 0, 0, -1, -1, false, List.of());
    }

    /**
     * Uma linha do calendario como veio do payload; os textos sao resolvidos
     * em {@link Tela}. {@code estado}: 0 passado, 1 ao vivo, 2 futuro.
     */
    record LinhaAgenda(String hora, Cat cat, String nomeKey, String lugarKey,
                       String planeta, int estado, long quandoMs, int medalha) {
    }

    /** Linha do calendario com textos prontos. {@code medalha}
     * 0/1/2 (bronze/prata/ouro) ou -1. */
    record Agenda(String hora, Cat cat, String nomeK, String lugar,
                  String planeta, int estado, String quando, int medalha) {
    }

    /** Um golpe do boss; {@code apice} marca o golpe principal. */
    record Golpe(String nomeKey, String dicaKey, String aviso, boolean apice) {
    }

    /** Um marco de medalhas do Codice. */
    record Marco(String chave, int de, int ate, String premioKey) {
    }

    /** Entrada do Codice. */
    record CodiceE(String bossId, Cat cat, String nomeKey, String tituloKey,
                   String planeta, String retrato, int vitorias, int melhor,
                   int recorde, List<String> lugares, List<Golpe> golpes,
                   List<Marco> marcos) {
    }

    /** Luta do historico. */
    record Luta(String bossId, Cat cat, long quandoMs, int medalha, int golpes,
                int posicao, int total, String tp, List<Item> itens,
                String notaKey, int notaN) {
    }

    /** Totais da campanha do jogador. */
    record Campanha(int lutas, int conjuntos, int recorde, int melhorPos,
                    int ouro, int prata, int bronze) {
    }

    /** Uma linha da jornada: tp por medalha em cada categoria. */
    record FaseLinha(String faseKey, String riftTp, String icone, boolean voce,
                     String[] mundial, String[] universal) {
    }

    // -------------------- Visao Cacada: dados do servidor --------------------

    /**
     * Um ponto do mapa da cacada. Posicao normalizada {@code x,y}; raio
     * normalizado {@code rx}/{@code ry} (0 = sem alcance a desenhar).
     */
    record Ponto(double x, double y, int n, int cor, String tipo,
                 double rx, double ry) {
    }

    /** Um perigo da cacada: cor ARGB do icone + texto como vem do servidor. */
    record Perigo(int cor, String texto) {
    }

    /**
     * A cartilha de caca de UM boss, como vem do servidor.
     *
     * @param ameaca nivel de ameaca (ordena a lista)
     * @param que    o que o boss e na caca
     * @param onde   ate 4 linhas de local
     * @param mata   ate 6 perigos com a cor do icone
     * @param dica   a dica de combate; pode ser vazia
     * @param pontos ate 10 pontos no mapa
     */
    record CacadaBoss(String bossId, int ameaca, String que, List<String> onde,
                      List<Perigo> mata, String dica, List<Ponto> pontos) {
    }

    /** Cor ARGB de um hex {@code RRGGBB} (com ou sem '#'), ou {@code padrao}. */
    static int cor(String hex, int padrao) {
        // Null input returns `padrao` directly.
        if (hex == null) return padrao;
        // A single leading '#' is dropped, so "#1a2b3c" becomes "1a2b3c".
        String h = hex.startsWith("#") ? hex.substring(1) : hex;
        // Exactly six hex digits are required; "abc", "1a2b3c4" or "gg0000" all return `padrao`.
        if (!h.matches("[0-9a-fA-F]{6}")) return padrao;
        // Alpha is forced opaque: "1a2b3c" yields 0xff1a2b3c.
        return 0xff000000 | Integer.parseInt(h, 16);
    }

    /**
     * Builds the hunt primer list from the message's `bosses` array, dropping what cannot be
     * shown.
     */
    static List<CacadaBoss> cacada(JsonObject msg) {
        List<CacadaBoss> out = new ArrayList<>();
        for (var el : arr(msg, "bosses")) {
            if (!el.isJsonObject()) continue;
            JsonObject e = el.getAsJsonObject();
            String id = normaliza(str(e, "bossId", ""));
            // An entry needs both a non-empty normalised id and a `que` text to count.
            if (id.isEmpty() || str(e, "que", "").isEmpty()) continue;
            List<String> onde = new ArrayList<>();
            for (var o : arr(e, "onde")) {
                // Non-primitive and empty entries are skipped; the size check after each add stops
                // at `CACADA_ONDE` lines.
                if (o.isJsonPrimitive() && !o.getAsString().isEmpty()) onde.add(o.getAsString());
                if (onde.size() >= CACADA_ONDE) break;
            }
            List<Perigo> mata = new ArrayList<>();
            for (var m : arr(e, "mata")) {
                if (!m.isJsonObject()) continue;
                JsonObject t = m.getAsJsonObject();
                // A danger without text is dropped; a missing or invalid `cor` gets the fallback
                // ARGB.
                if (str(t, "t", "").isEmpty()) continue;
                mata.add(new Perigo(cor(str(t, "cor", ""), -19129), str(t, "t", "")));
                if (mata.size() >= CACADA_MATA) break;
            }
            List<Ponto> pontos = new ArrayList<>();
            for (var p : arr(e, "pontos")) {
                if (!p.isJsonObject()) continue;
                JsonObject t = p.getAsJsonObject();
                // x and y are clamped to 0..1 with 0.5 (centre) as the default, and radii to
                // 0..0.5. For example, x 1.3 becomes 1.0 and rx -0.2 becomes 0.0, meaning no range
                // is drawn.
                pontos.add(new Ponto(Math.max(0.0, Math.min(1.0, dbl(t, "x", 0.5))),
                        Math.max(0.0, Math.min(1.0, dbl(t, "y", 0.5))), num(t, "n", 0),
                        cor(str(t, "cor", ""), -12432), str(t, "tipo", "ponto"),
                        Math.max(0.0, Math.min(0.5, dbl(t, "rx", 0.0))),
                        Math.max(0.0, Math.min(0.5, dbl(t, "ry", 0.0)))));
                if (pontos.size() >= CACADA_PONTOS) break;
            }
            // Sub-lists are copied into immutable lists before the record is built.
            out.add(new CacadaBoss(id, num(e, "ameaca", 0), str(e, "que", ""),
                    List.copyOf(onde), List.copyOf(mata), str(e, "dica", ""), List.copyOf(pontos)));
            // The cap counts valid entries in payload order, so it keeps the first eight accepted,
            // not the eight lowest threats.
            if (out.size() >= CACADA_BOSSES) break;
        }
        // The stable sort puts the lowest `ameaca` first; ties keep payload order.
        out.sort(Comparator.comparingInt(CacadaBoss::ameaca));
        return List.copyOf(out);
    }

    // -------------------- leitura do payload (defensiva) --------------------

    private static String str(JsonObject o, String k, String def) {
        // The typed readers delegate to PassPortalScene, so both scenes share the same missing-key
        // defaults.
        return PassPortalScene.str(o, k, def);
    }

    private static int num(JsonObject o, String k, int def) {
        return PassPortalScene.num(o, k, def);
    }

    private static long lng(JsonObject o, String k, long def) {
        return PassPortalScene.lng(o, k, def);
    }

    private static double dbl(JsonObject o, String k, double def) {
        return PassPortalScene.dbl(o, k, def);
    }

    private static boolean bool(JsonObject o, String k) {
        return PassPortalScene.bool(o, k);
    }

    private static JsonObject obj(JsonObject o, String k) {
        // Returns a fresh empty object when `o` is null, the key is absent or it is not an object.
        // Chained reads such as `obj(obj(msg, "a"), "b")` therefore never see null. Anything
        // written to the fresh object does not reach the message.
        return o != null && o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k)
                : new JsonObject();
    }

    private static JsonArray arr(JsonObject o, String k) {
        // Same fallback as `obj`: loops over a missing or mistyped array simply run zero times.
        return o != null && o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k)
                : new JsonArray();
    }

    /** Forma canonica do id do boss (minusculo, so [a-z0-9], apelidos unificados). */
    static String normaliza(String id) {
        // Null maps to "", which callers treat as no boss.
        if (id == null) return "";
        // Lower-cases first, then strips everything outside a-z and 0-9, so "Lord Slug" becomes
        // "lordslug" and "A-13" becomes "a13".
        String s = id.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        // Aliases collapse to one id ("lordslug" gives "slug", "a13" gives "android13"); any other
        // stripped id is returned as it is.
        switch (s) {
            case "android13":
            case "a13":
            case "androide13":
                return "android13";
            case "lordslug":
            case "slug":
                return "slug";
            case "executor":
            case "executorvazio":
            case "oexecutor":
            case "oexecutordovazio":
                return "executor";
            case "leviata":
            case "leviatafenda":
            case "leviatadafenda":
                return "leviata";
            default:
                return s;
        }
    }

    /** Planeta canonico; sem reconhecer, o padrao da categoria. */
    static String planeta(String p, Cat cat) {
        // Substring tests run in order: namek, then earth or terra, then espaco. So
        // "planeta:namek_oeste" gives "namek", and unrecognised text falls to the category
        // default.
        String s = p == null ? "" : p.toLowerCase(Locale.ROOT);
        if (s.contains("namek")) return "namek";
        if (s.contains("earth") || s.contains("terra")) return "terra";
        if (s.contains("espaco")) return "espaco";
        return cat == Cat.UNIVERSAL ? "espaco" : "terra";
    }

    static Estado estadoDe(Cat cat, String fase) {
        // "luta" and "golpe_conjunto" exist in both categories but map to different states. Every
        // unknown phase, including the destaque default "inativo", lands in the `NENHUM` state.
        if (cat == Cat.MUNDIAL) {
            switch (fase) {
                case "pressagio":
                    return Estado.M_PRESSAGIO;
                case "queda":
                case "luta":
                case "golpe_conjunto":
                    return Estado.M_AO_VIVO;
                case "rastro":
                    return Estado.M_RASTRO;
                default:
                    return Estado.M_NENHUM;
            }
        }
        // Universal phases come in pairs: rachadura/preparo, abertura/luta,
        // selando/golpe_conjunto, colapso/rastro.
        switch (fase) {
            case "rachadura":
            case "preparo":
                return Estado.U_PREPARO;
            case "abertura":
            case "luta":
                return Estado.U_LUTA;
            case "selando":
            case "golpe_conjunto":
                return Estado.U_SELANDO;
            case "colapso":
            case "rastro":
                return Estado.U_RASTRO;
            default:
                return Estado.U_NENHUM;
        }
    }

    /** Passo da trilha (0..4) da fase, ou -1 fora dela. */
    static int passoDe(Cat cat, String fase) {
        // Each of the five mundial phases is its own step, 0 to 4. Universal phases share steps in
        // pairs, except that "selando" (2) and "golpe_conjunto" (3) split here although `estadoDe`
        // groups them.
        if (cat == Cat.MUNDIAL) {
            switch (fase) {
                case "pressagio":
                    return 0;
                case "queda":
                    return 1;
                case "luta":
                    return 2;
                case "golpe_conjunto":
                    return 3;
                case "rastro":
                    return 4;
                default:
                    return -1;
            }
        }
        switch (fase) {
            case "rachadura":
            case "preparo":
                return 0;
            case "abertura":
            case "luta":
                return 1;
            case "selando":
                return 2;
            case "golpe_conjunto":
                return 3;
            case "colapso":
            case "rastro":
                return 4;
            default:
                return -1;
        }
    }

    /**
     * Consulted only by `View.boss` when an id has no Codice entry, to choose its category.
     */
    static final Set<String> UNIVERSAIS = Set.of("executor", "leviata", "recorte", "coro", "relojoeiro", "vigilia",
            "voragem");
    /**
     * Caps: journey rows read in `ler`, Codice entries kept, payload items per reward and items
     * per history fight.
     */
    static final int LINHAS_REC = 7;
    static final int BOSSES_MAX = 16;
    static final int ITENS_PREMIO = 8;
    static final int ITENS_LUTA = 6;

    /**
     * Only the two `NENHUM` states count as inactive; a rastro still counts as active.
     */
    static boolean ativo(Estado estado) {
        return estado != Estado.M_NENHUM && estado != Estado.U_NENHUM;
    }

    static int corCat(Cat cat) {
        // Category accent in ARGB, exposed through `Tela.acc()`.
        return cat == Cat.UNIVERSAL ? -5796865 : -34227;
    }

    static int corCatHi(Cat cat) {
        // Second category colour in ARGB, exposed through `Tela.hi()`.
        return cat == Cat.UNIVERSAL ? -1910017 : -11592;
    }

    /**
     * Non-object elements are skipped.
     */
    private static List<Item> itens(JsonArray a, int max) {
        List<Item> out = new ArrayList<>();
        for (var el : a) {
            if (!el.isJsonObject()) continue;
            JsonObject t = el.getAsJsonObject();
            // A missing, zero or negative `qtd` becomes 1.
            out.add(new Item(str(t, "enc", ""), str(t, "tex", ""), Math.max(1, num(t, "qtd", 1))));
            // The cap is checked after each add, so exactly `max` items are kept at most.
            if (out.size() >= max) break;
        }
        return List.copyOf(out);
    }

    private static Premio premio(JsonObject o) {
        // The copy is needed because `itens` returns an immutable list and up to two items are
        // appended below.
        List<Item> out = new ArrayList<>(itens(arr(o, "itens"), ITENS_PREMIO));
        // Fragments and artifacts arrive as counts, not items. Each positive count adds one
        // texture-only item, e.g. `fragmentos` 5 adds an item with qtd 5. A reward can therefore
        // hold ITENS_PREMIO + 2 = 10 items.
        int fragmentos = num(o, "fragmentos", 0);
        int artefato = num(o, "artefato", 0);
        if (fragmentos > 0)
            out.add(new Item("", "dragonminez:textures/gui/almas/icones/fragmento.png", fragmentos));
        if (artefato > 0)
            out.add(new Item("", "dragonminez:textures/item/champions/artefato.png", artefato));
        return new Premio(str(o, "tp", ""), List.copyOf(out));
    }

    private static String[] trio(JsonObject o) {
        // Order bronze, prata, ouro matches the `MEDALHAS` indices.
        return new String[]{str(o, "bronze", ""), str(o, "prata", ""), str(o, "ouro", "")};
    }

    /** Os primeiros N inteiros do array, ou {@code padrao} se faltarem. */
    private static int[] inteiros(JsonArray a, int[] padrao) {
        // A short array returns `padrao` itself; callers pass a fresh array each time.
        if (a.size() < padrao.length) return padrao;
        int[] out = new int[padrao.length];
        // Extra elements are ignored: [10,20,30,40] with a length-3 default gives [10,20,30].
        for (int i = 0; i < padrao.length; i++) out[i] = a.get(i).getAsInt();
        return out;
    }

    private static Acao acao(JsonObject o, Cat cat) {
        // The default action type depends on the category: "rota" for universal, "rastrear" for
        // mundial.
        String padrao = cat == Cat.UNIVERSAL ? "rota" : "rastrear";
        return new Acao(str(o, "tipo", padrao), str(o, "motivoKey", ""));
    }

    /**
     * Builds one category's banner from its object. A missing object gives a destaque with every
     * default, and phase "inativo".
     */
    private static Destaque destaque(JsonObject o, Cat cat, Acao acaoGeral) {
        JsonObject eta = obj(o, "etaSeg");
        // The bar defaults to full (1.0) and is clamped to 0..1.
        double barra = Math.max(0.0, Math.min(1.0, dbl(o, "barra", 1.0)));
        // Stays null unless the server sends an array, so `Tela.porFrente()` can tell real data
        // from an estimate; an array shorter than 3 becomes all zeros.
        int[] porFrente = null;
        if (o.has("porFrente") && o.get("porFrente").isJsonArray())
            porFrente = inteiros(o.getAsJsonArray("porFrente"), new int[3]);
        // Precedence: the destaque's own `acao`, then the general action passed by `ler`, then the
        // category default.
        Acao acao = o.has("acao") ? acao(obj(o, "acao"), cat)
                : acaoGeral != null ? acaoGeral : acao(new JsonObject(), cat);
        // The rastro bar sits between the bar and 1, e.g. bar 0.4 with barraRastro 0.2 gives 0.4.
        // Vagas and base lives are at least 1, distKm -1 means unknown, and each eta slot (voo,
        // hiper, piloto) is -1 when absent.
        return new Destaque(str(o, "id", ""), normaliza(str(o, "bossId", "")), str(o, "nomeKey", ""),
                str(o, "tituloKey", ""), str(o, "fase", "inativo"), lng(o, "faseInicioMs", 0L),
                lng(o, "faseFimMs", 0L), planeta(str(o, "planeta", ""), cat), str(o, "pontoNomeKey", ""),
                barra, Math.max(barra, Math.min(1.0, dbl(o, "barraRastro", barra))), num(o, "lutadores", 0),
                num(o, "noPortal", 0), num(o, "frentes", 1), Math.max(1, num(o, "vagasPorFrente", 40)),
                porFrente, bool(o, "aberto"), bool(o, "enfurecido"), num(o, "ancorasCheias", 0),
                num(o, "ancorasTotal", 3), dbl(o, "distKm", -1.0),
                new int[]{num(eta, "voo", -1), num(eta, "hiper", -1), num(eta, "piloto", -1)},
                acao, Math.max(1, num(o, "vidasBase", 3)), num(o, "bonusPct", 20), num(o, "bonusMin", 60),
                str(o, "bonusPlanetaKey", ""));
    }

    /**
     * Mutable holder of the last snapshot plus UI selection. `ler` overwrites the snapshot fields
     * but leaves `aba`, `detalhe` and `cacadaSel`, and sets `cat` only on the first read.
     */
    static final class View {

        /**
         * Server time in the message and local clock time at receipt; `Tela.agora()` combines the
         * two.
         */
        long agoraMs, recebidoEm;
        List<LinhaAgenda> agenda = List.of();
        /**
         * Both slots stay null until the first `ler`, which always fills them.
         */
        final Destaque[] destaques = new Destaque[2]; // indexado por Cat.ordinal()
        String faseKey = "";
        String riftTp = "";
        final Premio[][] premios = {
                {Premio.VAZIO, Premio.VAZIO, Premio.VAZIO},
                {Premio.VAZIO, Premio.VAZIO, Premio.VAZIO}};
        Parte parte = Parte.VAZIA;
        /**
         * Defaults that `ler` replaces only when the server sends at least three values.
         */
        int[] metas = {25, 100, 240};
        int[] fatores = {40, 70, 100};
        List<FaseLinha> fases = List.of();
        List<CodiceE> codice = List.of();
        List<Luta> historico = List.of();
        Campanha campanha = new Campanha(0, 0, 0, 0, 0, 0, 0);
        /** Categoria exibida. PADRAO = Mundial; a aba do servidor so decide no
         * primeiro snapshot ({@link #abaInicial}). */
        Cat cat = Cat.MUNDIAL;
        /**
         * Cleared by the first `ler`, after which the server's `aba` no longer changes `cat`.
         */
        boolean abaInicial = true;
        Aba aba = Aba.AGORA;
        /** Boss da leitura expandida ("" = recolhido). */
        String detalhe = "";
        final List<PortalScene.Hit> botoes = new ArrayList<>();
        final List<PortalScene.Hit> topo = new ArrayList<>();
        /** Ultima % da barra do rastro por categoria ({@code -1} = sem reporte). */
        final double[] trilha = {-1, -1};
        double trilhaEm;
        String vivoEstado;
        String vivoParte;
        String vivoBarra;
        /** Planeta do rastro ("" = nao ha rastro). */
        String rastroPlaneta = "";
        /** Cartilhas de caca dos bosses. */
        List<CacadaBoss> cacada = List.of();
        /** Rodape da cartilha. */
        String cacadaRodape = "";
        /** Boss da cartilha selecionada. */
        String cacadaSel = "";

        /** Cartilha aberta: a selecionada, senao a do destaque universal,
         * senao a primeira (null sem cartilhas). */
        CacadaBoss cacadaAberta() {
            // Empty list returns null; otherwise the lookup order is selection, then the universal
            // destaque's boss, then the first primer.
            if (cacada.isEmpty()) return null;
            for (CacadaBoss c : cacada) if (c.bossId().equals(cacadaSel)) return c;
            // Guards against a View that has not been read yet.
            String alvo = destaque(Cat.UNIVERSAL) == null
                    ? "" : destaque(Cat.UNIVERSAL).bossId();
            for (CacadaBoss c : cacada) if (c.bossId().equals(alvo)) return c;
            return cacada.get(0);
        }

        Destaque destaque(Cat cat) {
            return destaques[cat.ordinal()];
        }

        Estado estado(Cat cat) {
            // Needs the destaque filled in, i.e. after `ler`.
            return BossPortalSceneDados.estadoDe(cat, destaque(cat).fase());
        }

        Parte parteDe(Cat cat) {
            Destaque d = destaque(cat);
            // Participation belongs to one event, returned only for the category whose destaque id
            // equals it. An empty `eventoId` never matches, even against an empty destaque id.
            return !parte.eventoId().isEmpty() && parte.eventoId().equals(d.id())
                    ? parte : Parte.VAZIA;
        }

        CodiceE codice(String bossId) {
            // Exact match, so callers pass an already normalised id; null when absent.
            for (CodiceE c : codice) if (c.bossId().equals(bossId)) return c;
            return null;
        }

        List<CodiceE> codiceDe(Cat cat) {
            List<CodiceE> out = new ArrayList<>();
            for (CodiceE c : codice) if (c.cat() == cat) out.add(c);
            return out;
        }

        int enfrentados() {
            int n = 0;
            // Counts bosses with a win or any medal (`melhor` -1 means none).
            for (CodiceE c : codice) if (c.vitorias() > 0 || c.melhor() >= 0) n++;
            return n;
        }

        int enfrentados(Cat cat) {
            int n = 0;
            for (CodiceE c : codice)
                if (c.cat() == cat && (c.vitorias() > 0 || c.melhor() >= 0)) n++;
            return n;
        }

        /** Boss por id normalizado. */
        Boss boss(String id) {
            // A Codice entry wins and supplies name, category, planet and portrait.
            CodiceE c = codice(id);
            if (c != null)
                return new Boss(c.bossId(), c.nomeKey(), c.cat(), c.planeta(),
                        c.retrato());
            // sem entrada no Codice: fallback de cena
            Cat rota = UNIVERSAIS.contains(id) ? Cat.UNIVERSAL : Cat.MUNDIAL;
            // Fallback planet: universal goes to espaco, "slug" and "cooler" to namek, any other
            // mundial to terra. The name key is "bosses.nome." plus the id.
            String pl = rota == Cat.UNIVERSAL ? "espaco"
                    : (id.equals("slug") || id.equals("cooler")) ? "namek" : "terra";
            return new Boss(id, "bosses.nome." + id, rota, pl,
                    BossPortalScenePecas.RETRATOS.getOrDefault(id, ""));
        }

        /** Bosses mundiais do Codice de um planeta, em ordem de chegada. */
        Boss[] bossesDoPlaneta(String planeta) {
            // Keeps Codice order, which follows `codiceMesclado`'s first-seen order.
            List<Boss> out = new ArrayList<>();
            for (CodiceE c : codice)
                if (c.cat() == Cat.MUNDIAL && c.planeta().equals(planeta))
                    out.add(boss(c.bossId()));
            return out.toArray(new Boss[0]);
        }

        /** Bosses do Codice de uma categoria. */
        Boss[] bossesDaCat(Cat cat) {
            // Same order as the Codice; each boss goes through `boss()`, so entry data is used.
            List<Boss> out = new ArrayList<>();
            for (CodiceE c : codice)
                if (c.cat() == cat) out.add(boss(c.bossId()));
            return out.toArray(new Boss[0]);
        }
    }

    /** Catalogo ({@code catalogo}) e Codice ({@code codice}) mesclados pelo
     * {@code bossId} normalizado; quem vem por ultimo prevalece campo a campo. */
    private static List<JsonObject> codiceMesclado(JsonObject msg) {
        // The LinkedHashMap keeps first-seen order. Because `catalogo` is read before `codice`,
        // codice fields overwrite catalog fields while the boss keeps its catalog position. For
        // example, {bossId "Lord Slug", planeta "namek"} and {bossId "slug", vitorias 2} merge
        // into one entry. Entries whose id normalises to "" all merge under that key.
        Map<String, JsonObject> porBoss = new LinkedHashMap<>();
        for (String key : new String[]{"catalogo", "codice"})
            for (var el : arr(msg, key)) {
                if (!el.isJsonObject()) continue;
                JsonObject e = el.getAsJsonObject();
                JsonObject base = porBoss.computeIfAbsent(
                        normaliza(str(e, "bossId", "")), id -> new JsonObject());
                for (var f : e.entrySet()) base.add(f.getKey(), f.getValue());
            }
        return new ArrayList<>(porBoss.values());
    }

    /** Le o snapshot do servidor na {@link View}. */
    static void ler(View v, JsonObject msg) {
        // Missing `agoraMs` falls back to local time, which makes the elapsed-time offset zero.
        v.agoraMs = lng(msg, "agoraMs", RELOGIO.getAsLong());
        v.recebidoEm = RELOGIO.getAsLong();
        v.rastroPlaneta = str(msg, "rastroPlaneta", "");
        // Only the first snapshot lets the server pick the displayed category; later ones keep the
        // user's choice.
        if (v.abaInicial) { // primeiro snapshot: a aba do servidor escolhe a categoria
            v.cat = Cat.de(str(msg, "aba", "mundial"));
            v.abaInicial = false;
        }
        // Read on every snapshot, so the general action always targets the tab's category.
        Cat catDaAba = Cat.de(str(msg, "aba", "mundial"));
        // a acao geral vale so para o destaque da categoria da aba
        Acao acaoC = msg.has("acao") ? acao(obj(msg, "acao"), catDaAba) : null;
        // A missing category object reads as empty, so both destaques are always set after this
        // loop.
        JsonObject dest = obj(msg, "destaque");
        for (Cat c : Cat.values())
            v.destaques[c.ordinal()] = destaque(obj(dest, c.id()), c,
                    c == catDaAba ? acaoC : null);
        // Estado text maps "ao_vivo" to 1 and "passado" to 0; anything else, including a missing
        // value, counts as future (2).
        List<LinhaAgenda> ag = new ArrayList<>();
        for (var el : arr(msg, "agenda")) {
            JsonObject e = el.getAsJsonObject();
            Cat c = Cat.de(str(e, "cat", "mundial"));
            String est = str(e, "estado", "futuro");
            ag.add(new LinhaAgenda(str(e, "hora", ""), c, str(e, "nomeKey", ""),
                    str(e, "lugarKey", ""), planeta(str(e, "planeta", ""), c),
                    est.equals("ao_vivo") ? 1 : est.equals("passado") ? 0 : 2,
                    lng(e, "quandoMs", 0), medalha(str(e, "medalha", ""))));
        }
        // no maximo 4 linhas: corta primeiro a passada, senao a ultima
        while (ag.size() > 4) {
            // Each pass removes the first past row, otherwise the last row. For example, six rows
            // [passado, ao_vivo, futuro×4] first lose the passado row, then the final futuro,
            // leaving four.
            int corta = ag.size() - 1;
            for (int i = 0; i < ag.size(); i++)
                if (ag.get(i).estado() == 0) { corta = i; break; }
            ag.remove(corta);
        }
        v.agenda = List.copyOf(ag);
        // Player-specific section; absent reads as empty, giving empty keys and default rewards.
        JsonObject pv = obj(msg, "paraVoce");
        v.faseKey = str(pv, "faseKey", "");
        v.riftTp = str(pv, "riftTp", "");
        JsonObject prem = obj(pv, "premios");
        for (Cat c : Cat.values()) {
            JsonObject pc = obj(prem, c.id());
            // The 2×3 grid is rewritten on every read; a missing medal object gives tp "" and no
            // items.
            for (int i = 0; i < 3; i++) v.premios[c.ordinal()][i] = premio(obj(pc, MEDALHAS[i]));
        }
        JsonObject pt = obj(pv, "parte");
        List<TopL> top = new ArrayList<>();
        // Keeps the first three leaders in payload order.
        for (var el : arr(pt, "top")) {
            JsonObject t = el.getAsJsonObject();
            top.add(new TopL(str(t, "nome", ""), num(t, "golpes", 0)));
            if (top.size() >= 3) break;
        }
        // Lives default to -1 and medal to -1 when absent.
        v.parte = new Parte(str(pt, "eventoId", ""), num(pt, "golpes", 0),
                num(pt, "posicao", 0), num(pt, "total", 0),
                medalha(str(pt, "medalha", "")), num(pt, "vidas", -1),
                bool(pt, "ativoNoEvento"), List.copyOf(top));
        // Fewer than three values keep the defaults; extra values are ignored.
        v.metas = inteiros(arr(pv, "metas"), new int[]{25, 100, 240});
        v.fatores = inteiros(arr(pv, "fatores"), new int[]{40, 70, 100});
        List<FaseLinha> fl = new ArrayList<>();
        // At most `LINHAS_REC` journey rows, each with bronze/prata/ouro texts per category.
        for (var el : arr(pv, "fases")) {
            JsonObject t = el.getAsJsonObject();
            fl.add(new FaseLinha(str(t, "faseKey", ""), str(t, "riftTp", ""),
                    str(t, "icone", ""), bool(t, "voce"),
                    trio(obj(t, "mundial")), trio(obj(t, "universal"))));
            if (fl.size() >= LINHAS_REC) break;
        }
        v.fases = List.copyOf(fl);

        List<CodiceE> cod = new ArrayList<>();
        // Merged entries in first-seen order, capped at `BOSSES_MAX`. The name key defaults to
        // "bosses.nome." plus the id, the portrait to the RETRATOS table, and `melhor` becomes a
        // medal index.
        for (JsonObject e : codiceMesclado(msg)) {
            Cat c = Cat.de(str(e, "cat", "mundial"));
            String id = normaliza(str(e, "bossId", ""));
            List<String> lugares = new ArrayList<>();
            for (var l : arr(e, "lugares")) lugares.add(l.getAsString());
            List<Golpe> golpes = new ArrayList<>();
            for (var g : arr(e, "golpes")) {
                JsonObject t = g.getAsJsonObject();
                golpes.add(new Golpe(str(t, "nomeKey", ""), str(t, "dicaKey", ""),
                        str(t, "aviso", "linha"), bool(t, "apice")));
            }
            List<Marco> marcos = new ArrayList<>();
            for (var m : arr(e, "marcos")) {
                JsonObject t = m.getAsJsonObject();
                marcos.add(new Marco(str(t, "chave", ""), num(t, "de", 0),
                        num(t, "ate", 0), str(t, "premioKey", "")));
            }
            cod.add(new CodiceE(id, c, str(e, "nomeKey", "bosses.nome." + id),
                    str(e, "tituloKey", ""),
                    planeta(str(e, "planeta", ""), c),
                    str(e, "retrato", BossPortalScenePecas.RETRATOS.getOrDefault(id, "")),
                    num(e, "vitorias", 0), medalha(str(e, "melhor", "")),
                    num(e, "recorde", 0), List.copyOf(lugares), List.copyOf(golpes),
                    List.copyOf(marcos)));
            if (cod.size() >= BOSSES_MAX) break;
        }
        // With no catalog or codice, a fixed list is used instead. Category and planet follow the
        // same rules as the `View.boss` fallback. Every entry starts with no wins and medal -1, so
        // `enfrentados()` counts none.
        if (cod.isEmpty())
            // sem catalogo: lista padrao de bosses
            for (String id : new String[]{"turles", "android13", "broly", "slug",
                    "cooler", "executor", "leviata"}) {
                boolean uni = id.equals("executor") || id.equals("leviata");
                boolean nk = id.equals("slug") || id.equals("cooler");
                cod.add(new CodiceE(id, uni ? Cat.UNIVERSAL : Cat.MUNDIAL,
                        "bosses.nome." + id, "", uni ? "espaco" : nk ? "namek" : "terra",
                        BossPortalScenePecas.RETRATOS.getOrDefault(id, ""),
                        0, -1, 0, List.of(), List.of(), List.of()));
            }
        v.codice = List.copyOf(cod);

        List<Luta> hist = new ArrayList<>();
        // Keeps the first twelve fights in payload order; `ultimaLuta` takes the first match per
        // category, so that order decides which fight is latest.
        for (var el : arr(msg, "historico")) {
            JsonObject t = el.getAsJsonObject();
            hist.add(new Luta(normaliza(str(t, "bossId", "")), Cat.de(str(t, "cat", "mundial")),
                    lng(t, "quandoMs", 0), medalha(str(t, "medalha", "")),
                    num(t, "golpes", 0), num(t, "posicao", 0), num(t, "total", 0),
                    str(t, "tp", ""),
                    itens(arr(t, "itens"), ITENS_LUTA),
                    str(t, "notaKey", ""), num(t, "notaN", 0)));
            if (hist.size() >= 12) break;
        }
        v.historico = List.copyOf(hist);
        // Totals default to zero when the section is missing.
        JsonObject cp = obj(msg, "campanha");
        v.campanha = new Campanha(num(cp, "lutas", 0), num(cp, "golpesConjuntos", 0),
                num(cp, "recorde", 0), num(cp, "melhorPos", 0), num(cp, "ouro", 0),
                num(cp, "prata", 0), num(cp, "bronze", 0));
        // cartilhas de caca: um campo invalido nao derruba a leitura do snapshot
        try {
            JsonObject ca = obj(msg, "cacada");
            v.cacada = cacada(ca);
            v.cacadaRodape = str(ca, "rodape", "");
        } catch (RuntimeException ignored) {
            v.cacada = List.of();
            v.cacadaRodape = "";
        }
        // The new snapshot's rastro replaces any local track.
        v.trilha[0] = -1;
        v.trilha[1] = -1;
    }

    /**
     * O estado que o desenho precisa, derivado da {@link View} para a
     * categoria e aba atuais.
     */
    static final class Tela {
        /**
         * Category, tab, destaque, state and boss are frozen at construction, so a change to
         * `v.cat` or `v.aba` needs a new Tela. Agenda, Codice and history are read live from `v`.
         */
        final View v;
        final PortalState ps;
        final String focus;
        final Cat cat;
        final Aba aba;
        final Estado estado;
        final Destaque d;
        final Boss boss;
        final Parte eu;
        final double t;
        /** Se ha leitura expandida aberta. */
        final boolean detalhe;

        /**
         * Needs a View that has been through `ler`, since `d` comes from `destaques`.
         */
        Tela(View v, PortalState ps, String focus, double t) {
            this.v = v;
            this.ps = ps;
            this.focus = focus == null ? "" : focus;
            this.t = t;
            this.cat = v.cat;
            this.aba = v.aba;
            this.d = v.destaque(cat);
            this.estado = BossPortalSceneDados.estadoDe(cat, d.fase());
            this.eu = v.parteDe(cat);
            this.detalhe = !v.detalhe.isEmpty();
            // An empty boss id gives a placeholder with no id, name or portrait, keeping the
            // destaque's category and planet.
            this.boss = d.bossId().isEmpty()
                    ? new Boss("", "", cat, d.planeta(), "")
                    : comNome(v.boss(d.bossId()), d);
        }

        /** O boss do destaque, com o nome que o servidor mandou no destaque. */
        private static Boss comNome(Boss b, Destaque d) {
            // A non-empty name key from the destaque replaces the Codice or fallback name; id,
            // planet and portrait stay.
            return d.nomeKey().isEmpty() ? b
                    : new Boss(b.id(), d.nomeKey(), b.cat(), b.planeta(), b.retrato());
        }

        int acc() { return BossPortalSceneDados.corCat(cat); }
        int hi() { return BossPortalSceneDados.corCatHi(cat); }
        /** Destaque (0..1) do alvo: o do estado do portal ou o foco local. */
        double over(String id) {
            // The larger of the portal state's highlight and a full 1.0 when the id is the local
            // focus (null focus was stored as "").
            return Math.max(ps.highlight(id), id.equals(focus) ? 1.0 : 0.0);
        }
        Acao acao() { return d.acao(); }
        /**
         * False only when the action type is "aprender_voar".
         */
        boolean voa() { return !acao().tipo().equals("aprender_voar"); }
        /** Passo da trilha da fase (-1 fora dela). */
        int passo() { return BossPortalSceneDados.passoDe(cat, d.fase()); }

        String nomeBoss() { return BossPortalScenePecas.chave(boss.nomeKey()); }
        String planeta() { return d.planeta(); }
        String faseNome() { return BossPortalScenePecas.chave(v.faseKey); }

        Premio premio(Cat c, int tier) { return v.premios[c.ordinal()][tier]; }

        /**
         * Server time plus local time elapsed since receipt. For example, agoraMs 1,000,000
         * received at local 5,000 gives 1,003,000 at local 8,000, independent of any offset
         * between the clocks.
         */
        long agora() { return v.agoraMs + (RELOGIO.getAsLong() - v.recebidoEm); }
        /**
         * Rounds up to whole seconds: 1,500 ms left gives (1500+999)/1000 = 2. Past the end, e.g.
         * -2,000 ms, the result is negative and is clamped to 0.
         */
        long restanteSeg() { return Math.max(0, (d.fimMs() - agora() + 999) / 1000); }

        /** Fracao da fase que ainda resta (1 = comecando, 0 = terminando). */
        double fracaoFase() {
            // Start 0, end 10,000 and now 2,500 give 0.75. A zero or negative duration, as with
            // both default 0, gives 0.
            long dur = d.fimMs() - d.inicioMs();
            return dur <= 0 ? 0 : Math.max(0, Math.min(1, (double) (d.fimMs() - agora()) / dur));
        }

        /**
         * Rounded, so a bar of 0.456 shows 46.
         */
        int pctBarra() { return (int) Math.round(d.barra() * 100); }

        /** Barra do rastro: a trilha local (nunca abaixo da barra) ou a do servidor. */
        double rastroBarra() {
            // Until a local track exists (-1 after each `ler`) the server's rastro is used; a
            // local value never shows below the current bar.
            double trilha = v.trilha[cat.ordinal()];
            return trilha >= 0 ? Math.max(d.barra(), trilha) : d.rastro();
        }

        /** Onde o boss esta, com distancia se houver. */
        String lugar() {
            // Distance is appended only when the server sent a non-negative distKm.
            return d.distKm() >= 0 ? lugarSemDist() + " · " + BossPortalScenePecas.km(d.distKm())
                    : lugarSemDist();
        }

        String lugarSemDist() {
            // The point key wins. Universal without a point uses "perto_terra"; mundial without a
            // point shows only the planet.
            String p = !d.pontoKey().isEmpty() ? BossPortalScenePecas.chave(d.pontoKey())
                    : cat == Cat.UNIVERSAL ? BossPortalScenePecas.t("perto_terra") : "";
            return p.isEmpty() ? BossPortalScenePecas.t(d.planeta())
                    : BossPortalScenePecas.t(d.planeta()) + " · " + p;
        }

        /** Tempo estimado pelo piloto, se houver. */
        String etaTxt() {
            // Slot 2 is the piloto estimate; -1 adds nothing.
            return d.eta()[2] >= 0 ? " · " + BossPortalScenePecas.dur(d.eta()[2]) : "";
        }

        String bonusFauna() {
            // A planet key from the server is used directly, before any rastro lookup.
            if (!d.bonusPlanetaKey().isEmpty())
                return BossPortalScenePecas.t("bonus_fauna",
                        BossPortalScenePecas.chave(d.bonusPlanetaKey()));
            // nome do planeta do rastro pela traducao; sem traducao, texto generico
            String id = v.rastroPlaneta.substring(v.rastroPlaneta.indexOf(':') + 1);
            String key = "@bp_planeta." + id;
            String nome = BossPortalScenePecas.MEDIA.text(key, BossPortalScenePecas.IDIOMAS[BossPortalScenePecas.LANG]);
            // A translation equal to the key itself is treated as missing, as is an empty id; both
            // use the generic text.
            return !id.isEmpty() && !nome.equals(key)
                    ? BossPortalScenePecas.t("bonus_fauna", nome)
                    : BossPortalScenePecas.t("bonus_fauna_g");
        }

        /** Lutadores por frente; sem o vetor do servidor, o total preenche as
         * frentes em ordem, ate as vagas de cada uma. */
        int[] porFrente() {
            // The server vector is returned as is.
            if (d.porFrente() != null) return d.porFrente();
            int[] out = new int[3];
            int resta = d.lutadores();
            // With 95 fighters and 40 vagas the fronts read [40,40,15]; with 130, [40,40,40], and
            // the 10 left over are not shown.
            for (int i = 0; i < 3 && resta > 0; i++) {
                out[i] = Math.min(resta, d.vagas());
                resta -= out[i];
            }
            return out;
        }

        /** Agenda com textos prontos. */
        List<Agenda> agenda() {
            // One converted row per stored line, in stored order.
            List<Agenda> out = new ArrayList<>();
            for (LinhaAgenda e : v.agenda) {
                out.add(linha(e));
            }
            return out;
        }

        /** Uma linha da agenda como textos prontos. */
        private Agenda linha(LinhaAgenda e) {
            // Place precedence: lugarKey, then a radar or omen placeholder for future rows, then
            // planet plus the category destaque's km for live rows with a known distance, then the
            // planet alone.
            boolean uni = e.cat() == Cat.UNIVERSAL;
            String nome = !e.nomeKey().isEmpty() ? BossPortalScenePecas.chave(e.nomeKey())
                    : BossPortalScenePecas.t(uni ? "portal" : "queda_mundial");
            double dAlvo = v.destaque(e.cat()).distKm();
            String lugar = !e.lugarKey().isEmpty()
                    ? BossPortalScenePecas.t(e.planeta()) + " · "
                    + BossPortalScenePecas.chave(e.lugarKey())
                    : e.estado() == 2
                            ? BossPortalScenePecas.t(uni ? "local_radar" : "local_pressagio")
                            : e.estado() == 1 && dAlvo >= 0
                                    ? BossPortalScenePecas.t(e.planeta()) + " · "
                                    + BossPortalScenePecas.km(dAlvo)
                                    : BossPortalScenePecas.t(e.planeta());
            // Future rows show the time left, past rows show "encerrado", and live rows show
            // nothing.
            String quando = e.estado() == 2
                    ? BossPortalScenePecas.t("em", BossPortalScenePecas.falta(e.quandoMs() - agora()))
                    : e.estado() == 0 ? BossPortalScenePecas.t("encerrado") : "";
            return new Agenda(e.hora(), e.cat(), nome, lugar, e.planeta(),
                    e.estado(), quando, e.medalha());
        }

        /** A proxima linha futura desta categoria na agenda. */
        Agenda proxima() {
            // First future row of the current category in the trimmed agenda; null if there is
            // none.
            for (LinhaAgenda e : v.agenda)
                if (e.cat() == cat && e.estado() == 2) return linha(e);
            return null;
        }

        /**
         * Os dois bosses a mostrar: no mundial, os do planeta da proxima linha
         * da agenda (ou da terra), senao os da categoria; no universal, os da
         * categoria. Sem nenhum, um par padrao.
         */
        String[] duasSombras() {
            // Candidate list for the two silhouettes; the category fallbacks apply when the
            // preferred one is empty.
            Boss[] alvos;
            if (cat == Cat.MUNDIAL) {
                Agenda prox = proxima();
                alvos = v.bossesDoPlaneta(prox != null && !prox.planeta().isEmpty()
                        ? prox.planeta() : "terra");
                if (alvos.length == 0) alvos = v.bossesDaCat(cat);
            } else {
                alvos = v.bossesDaCat(cat);
            }
            if (alvos.length == 0)
                return cat == Cat.UNIVERSAL ? new String[]{"executor", "leviata"}
                        : new String[]{"slug", "cooler"};
            // Index min(1, length-1) repeats a single boss, so ["broly"] gives ["broly","broly"].
            return new String[]{alvos[0].id(),
                    alvos[Math.min(1, alvos.length - 1)].id()};
        }

        /** A ultima luta desta categoria no historico. */
        Luta ultimaLuta() {
            // History order decides which fight counts as the latest; null when the category has
            // none.
            for (Luta l : v.historico)
                if (l.cat() == cat) return l;
            return null;
        }

        /** "ha 40min" / "ontem" / "21/07", por dia de calendario. */
        String quando(long quandoMs) {
            // Days are compared in the America/Sao_Paulo zone. Same day gives elapsed minutes, at
            // least 1; 60 or more is shown in whole hours, so 135 minutes gives 2. The previous
            // calendar day gives "ontem", and anything older gives dd/MM.
            long agora = agora();
            ZoneId z = ZoneId.of("America/Sao_Paulo");
            LocalDate hoje = Instant.ofEpochMilli(agora).atZone(z).toLocalDate();
            LocalDate dia = Instant.ofEpochMilli(quandoMs).atZone(z).toLocalDate();
            if (dia.equals(hoje)) {
                // A same-day time in the future clamps to 0 minutes, which then displays as 1.
                long dm = Math.max(0, agora - quandoMs) / 60000L;
                return dm >= 60 ? BossPortalScenePecas.t("ha_h", dm / 60) : BossPortalScenePecas.t("ha_min", Math.max(1, dm));
            }
            if (dia.plusDays(1).equals(hoje)) return BossPortalScenePecas.t("ontem");
            return dia.format(DateTimeFormatter.ofPattern("dd/MM", Locale.ROOT));
        }

        /** Linhas da jornada; sem fases do servidor, uma linha com os premios atuais. */
        List<FaseLinha> fases() {
            // Without journey rows from the server, one row marked as the player's is built from
            // the current tp of each category's three reward tiers.
            if (!v.fases.isEmpty()) return v.fases;
            String[] mun = {premio(Cat.MUNDIAL, 0).tp(), premio(Cat.MUNDIAL, 1).tp(),
                    premio(Cat.MUNDIAL, 2).tp()};
            String[] uni = {premio(Cat.UNIVERSAL, 0).tp(), premio(Cat.UNIVERSAL, 1).tp(),
                    premio(Cat.UNIVERSAL, 2).tp()};
            return List.of(new FaseLinha(v.faseKey, v.riftTp, "", true, mun, uni));
        }
    }
}
