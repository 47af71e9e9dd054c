/*
 * Builds demonstration portal models as Gson trees. model turns a kind string into a catalogue
 * with theme, filters, categories, priced entries and actions, and hands the farms and last_stand
 * kinds to other demo classes. serverSearchModel reuses model and marks the result for server-side
 * search with a second-batch cursor. linkMain appends one launcher card per demo kind to an
 * existing main portal, reading each card's title, subtitle and artwork from the matching model.
 * Every object is assembled through the key/value helpers at the end, so values are limited to
 * booleans, numbers and strings.
 */
package com.melvora.core.api.portal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Objects;

public final class ChallengeDemos {
    /**
     * Artwork for the arena-style kinds; rift_shop uses RIFT instead, and the same image is reused
     * on every entry of a catalogue.
     */
    private static final String ARENA = "championscore:textures/gui/portals/arena_trials_v1.png";
    private static final String RIFT = "championscore:textures/gui/portals/dungeon_gate.png";
    private static final String NOTICE = "DEMO · apresentação apenas; compras, filas e recompensas não são executadas.";
    private static final String DESCRIPTION = "Exemplo de catálogo configurável. Consulte preço, estoque, limite e requisitos nos detalhes. O servidor integrador valida e executa qualquer operação.";
    private static final String SURVIVAL_DESCRIPTION = "Catálogo de sobrevivência extensível: modos, recompensas, ranking e suprimentos. Ondas, combate, pontuação, filas e entrega de prêmios não estão implementados nesta demonstração.";
    /**
     * Indexed by i % 3, so the three items of each category cost 100, 250 and 500 in that order.
     */
    private static final int[] PRICES = {100, 250, 500};
    /**
     * Shares PRICES' index, so the third item of every category has stock 0, which disables its
     * buy action.
     */
    private static final int[] STOCK = {24, 8, 0};
    private ChallengeDemos() {}

    /**
     * Throws NullPointerException for a null kind and IllegalArgumentException for any kind not
     * handled here.
     */
    public static JsonObject model(String kind) {
        Objects.requireNonNull(kind, "kind");
        // These kinds return their own model before any of the shared fields below are built.
        if (kind.equals("farms")) return FarmDemos.model();
        if (kind.equals("last_stand")) return SurvivalDemos.model();
        String title;
        String currency;
        String[] categoryIds;
        String[] categoryTitles;
        String[] titles;
        switch (kind) {
            case "duel_shop" -> {
                title = "LOJA DE DUELOS";
                currency = "Medalhas de duelo";
                categoryIds = new String[]{"tickets", "equipment", "cosmetics", "seasonal"};
                categoryTitles = new String[]{"Ingressos da arena", "Equipamentos", "Visuais de campeão", "Ofertas da temporada"};
                titles = new String[]{"Ingresso de treino", "Ingresso de dupla", "Ingresso do torneio", "Luvas do desafiante", "Botas do rival", "Traje do duelista", "Aura da arena", "Título de campeão", "Estandarte do vencedor", "Baú do torneio", "Medalhão da temporada", "Troféu de duelo"};
            }
            case "rift_shop" -> {
                title = "LOJA DE RIFTS";
                currency = "Fragmentos de fenda";
                categoryIds = new String[]{"keys", "materials", "relics", "expedition"};
                categoryTitles = new String[]{"Chaves e acessos", "Materiais de fenda", "Relíquias", "Suprimentos de expedição"};
                titles = new String[]{"Chave do ninho", "Chave do templo", "Chave de Atlântida", "Pó de fenda", "Essência do guardião", "Cristal de convergência", "Relíquia do ninho", "Relíquia do templo", "Relíquia de Atlântida", "Kit de expedição", "Mapa da fenda", "Baú do guardião"};
            }
            case "last_stand" -> {
                title = "SOBREVIVÊNCIA";
                currency = "Marcas de resistência";
                categoryIds = new String[]{"modes", "rewards", "ranking", "supplies"};
                categoryTitles = new String[]{"Modos de sobrevivência", "Recompensas", "Ranking", "Suprimentos"};
                titles = new String[]{"Resistência solo", "Resistência em dupla", "Cerco cooperativo", "Baú do sobrevivente", "Insígnia da resistência", "Aura do último defensor", "Ranking semanal", "Ranking da temporada", "Recordes pessoais", "Kit de resistência", "Selo de reentrada", "Reserva de suprimentos"};
            }
            default -> throw new IllegalArgumentException("Unsupported challenge kind: " + kind);
        }
        // survival gates the mode, ranking and leave-queue branches; art picks RIFT only for
        // rift_shop.
        boolean survival = kind.equals("last_stand"); String art = kind.equals("rift_shop") ? RIFT : ARENA;
        // The revision embeds the kind, so each catalogue gets a distinct revision; empty cursors
        // mean there are no further pages.
        JsonObject result = object("version", 1, "kind", kind, "revision", "demo-challenges-1-" + kind, "title", title,
                "subtitle", "Catálogo demonstrativo · regras e conteúdo definidos pelo servidor", "message", NOTICE,
                "status", "ready", "artwork", art, "serverSearch", false, "nextCursor", "", "previousCursor", "", "showIcon", true);
        // Accent is amber for survival, violet for rift_shop and cyan otherwise; the secondary
        // colour is shared.
        result.add("theme", object("accent", survival ? "#FFBD4A" : kind.equals("rift_shop") ? "#B78CFF" : "#50E3EF", "secondary", "#79E14F"));
        result.add("filters", object("seller", false, "tier", true, "price", true));
        // Category i pairs categoryIds[i] with categoryTitles[i], so both arrays must have the
        // same length.
        JsonArray categories = new JsonArray(); for (int i = 0; i < categoryIds.length; i++) categories.add(object("id", categoryIds[i], "title", categoryTitles[i])); result.add("categories", categories);
        JsonArray entries = new JsonArray();
        // Twelve titles fill four categories of three: entry i goes to categoryIds[i / 3], so i =
        // 7 lands in the third category. The icon table below is also indexed by i and holds
        // twelve names, so a kind must not list more titles.
        for (int i = 0; i < titles.length; i++) {
            // When survival is set, mode marks entries 0 to 2 and ranking entries 6 to 8; variant,
            // repeating 0, 1, 2, picks price, stock and group size.
            boolean mode = survival && i < 3; boolean ranking = survival && i >= 6 && i < 9; int variant = i % 3; int price = PRICES[variant];
            // tier cycles through 0 to 6 via i % 7; sortValue is the price as text for purchasable
            // entries and "0" for modes and rankings.
            JsonObject entry = object("id", kind + "-" + (i + 1), "category", categoryIds[i / 3], "title", titles[i],
                    "subtitle", mode ? "Modo demonstrativo · regras configuráveis" : ranking ? "Classificação ilustrativa · sem pontuação real" : price + " · " + currency,
                    "description", survival ? SURVIVAL_DESCRIPTION : DESCRIPTION, "artwork", art,
                    "icon", "minecraft:textures/item/" + (mode ? "iron_sword" : ranking ? "book" : new String[]{"paper", "name_tag", "gold_nugget", "iron_chestplate", "iron_boots", "leather_chestplate", "blaze_powder", "diamond", "emerald", "ender_pearl", "amethyst_shard", "gold_ingot"}[i]) + ".png", "tier", i % 7,
                    "sortValue", !mode && !ranking ? Integer.toString(price) : "0", "badge", mode ? "MODO" : ranking ? "CLASSIFICAÇÃO" : "OFERTA DEMO");
            JsonArray facts;
            // Group size is variant + 1, and the third mode reports readiness as 0 of 1 with a
            // not-ready message.
            if (mode) { facts = strings("Grupo: " + (variant + 1) + " jogador(es)", "Ondas e dificuldade: configuradas pelo servidor", "Reentrada e duração: definidas pelo integrador", "Nenhuma partida é iniciada pela apresentação"); entry.add("requirements", array(object("id", "readiness", "label", "Preparação do grupo", "current", variant == 2 ? "0" : "1", "target", "1", "display", variant == 2 ? "Grupo ainda não está pronto" : "Grupo pronto", "color", "#79E14F"))); entry.add("actions", array(action("join", "Entrar na fila", "Solicitar entrada? O servidor verificará grupo, acesso e regras.", true, ""))); }
            else if (ranking) { facts = strings("Posição ilustrativa: " + (variant + 1), "Pontuação ilustrativa: " + ((variant + 1) * 1000), "Período e critérios: definidos pelo servidor", "Nenhum resultado competitivo foi registrado"); entry.add("actions", array(action("view_ranking", "Consultar classificação", "Solicitar classificação atualizada ao servidor?", true, ""))); }
            else { int stock = STOCK[variant]; boolean limited = i == 4; int remaining = limited ? 0 : 3; facts = strings("Preço unitário: " + price + " · " + currency, "Estoque disponível: " + stock, "Limite pessoal restante: " + remaining + " / 3", "Renovação do limite: diária, conforme o servidor", "Quantidade ausente: uma unidade", "Total e disponibilidade são recalculados no servidor"); entry.add("requirements", array(object("id", "balance", "label", currency, "current", i == 7 ? "80" : "1000", "target", Integer.toString(price), "display", (i == 7 ? "80" : "1000") + " / " + price + " · " + currency, "icon", "minecraft:textures/item/gold_nugget.png", "color", "#FFBD4A"))); JsonObject buy = action("buy", "Comprar", "Solicitar compra? O servidor recalculará total, saldo, estoque e limite.", stock > 0 && !limited, stock == 0 ? "Estoque esgotado" : limited ? "Limite pessoal atingido" : ""); if (variant == 0) buy.add("fields", array(object("id", "quantity", "label", "Quantidade", "value", "1", "min", "1", "max", Integer.toString(Math.min(stock, remaining)), "integer", true))); entry.add("actions", array(buy)); }
            entry.add("facts", facts); entries.add(entry);
        }
        // Refresh always comes first; the leave-queue action is appended only for survival
        // catalogues.
        result.add("entries", entries); JsonArray actions = array(action("refresh", "Atualizar catálogo", "Consultar dados atualizados no servidor?", true, "")); if (survival) actions.add(action("leave", "Sair da fila", "Solicitar saída da fila? O servidor verificará sua participação.", true, "")); result.add("actions", actions); return result;
    }

    /**
     * Builds a fresh model and overwrites revision, serverSearch and nextCursor, so the delegated
     * farms and last_stand models receive the same overrides.
     */
    public static JsonObject serverSearchModel(String kind) {
        JsonObject result = model(kind); result.addProperty("revision", "demo-challenges-query-1-" + kind); result.addProperty("serverSearch", true);
        result.addProperty("nextCursor", "demo-challenges-" + kind + "-batch-2"); return result;
    }

    /**
     * Mutates main in place and throws unless its kind is "main". Calling it again adds nothing,
     * since categories and cards whose id already exists are skipped.
     */
    public static void linkMain(JsonObject main) {
        Objects.requireNonNull(main, "main");
        if (!main.has("kind") || !main.get("kind").getAsString().equals("main")) throw new IllegalArgumentException("Main portal required");
        // Missing arrays start empty and are written back at the end, so a portal that lacked them
        // gains them.
        JsonArray categories = main.has("categories") ? main.getAsJsonArray("categories") : new JsonArray();
        JsonArray entries = main.has("entries") ? main.getAsJsonArray("entries") : new JsonArray();
        addCategory(categories, "progress", "Evolução"); addCategory(categories, "social", "Comunidade");
        for (String kind : new String[]{"duel_shop", "rift_shop", "last_stand", "farms", "artifacts"}) {
            String id = "portal-" + kind; if (containsId(entries, id)) continue;
            // artifacts has no model here, so its title, subtitle and artwork are fixed below;
            // every other card builds its kind's model just to copy those three fields.
            boolean artifacts = kind.equals("artifacts"); JsonObject source = artifacts ? null : model(kind);
            // Duel and survival cards go under the social category; rift, farms and artifacts go
            // under progress.
            JsonObject entry = object("id", id, "category", kind.equals("duel_shop") || kind.equals("last_stand") ? "social" : "progress",
                    "title", artifacts ? "Artefatos" : source.get("title").getAsString(), "subtitle", artifacts ? "Coleção e progressão de artefatos" : source.get("subtitle").getAsString(),
                    "artwork", artifacts ? "championscore:textures/gui/portals/artifact_sanctuary_v1.png" : source.get("artwork").getAsString());
            entry.add("actions", array(action("open_" + kind, "Abrir", "Solicitar abertura deste menu ao servidor?", true, ""))); entries.add(entry);
        }
        main.add("categories", categories); main.add("entries", entries);
    }

    /**
     * Leaves an existing category with the same id untouched, including its title.
     */
    private static void addCategory(JsonArray categories, String id, String title) { if (!containsId(categories, id)) categories.add(object("id", id, "title", title)); }
    /**
     * Expects every element to be a JSON object; matches an exact id string and skips elements
     * without an id.
     */
    private static boolean containsId(JsonArray values, String id) { for (JsonElement value : values) { JsonObject object = value.getAsJsonObject(); if (object.has("id") && id.equals(object.get("id").getAsString())) return true; } return false; }
    /**
     * Every action requires confirmation; reason is passed as empty for enabled actions.
     */
    private static JsonObject action(String id, String label, String confirmation, boolean enabled, String reason) { return object("id", id, "label", label, "confirmation", confirmation, "enabled", enabled, "disabledReason", reason, "requiresConfirmation", true); }
    private static JsonArray strings(String... values) { JsonArray result = new JsonArray(); for (String value : values) result.add(value); return result; }
    private static JsonArray array(JsonObject... values) { JsonArray result = new JsonArray(); for (JsonObject value : values) result.add(value); return result; }
    // Arguments alternate key, value; values are Boolean, Number or String.
    private static JsonObject object(Object... pairs) { JsonObject result = new JsonObject(); for (int i = 0; i < pairs.length; i += 2) { String key = (String) pairs[i]; Object value = pairs[i + 1]; if (value instanceof Boolean flag) result.addProperty(key, flag); else if (value instanceof Number number) result.addProperty(key, number); else result.addProperty(key, (String) value); } return result; }
}
