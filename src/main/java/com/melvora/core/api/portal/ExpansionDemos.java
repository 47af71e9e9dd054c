/*
 * Builds demonstration portal models as Gson JSON trees. model(kind) returns a four-destination
 * random-teleport menu for "rtp", or a Champions Pass menu for any other kind, where "pass_event"
 * switches the season text, artwork and accent colours. linkMain calls model for each of the three
 * kinds only to copy their title and artwork into link entries, which it appends to a caller's hub
 * model. The models hold display data plus text stating that they are demos.
 */
package com.melvora.core.api.portal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public final class ExpansionDemos {
    private ExpansionDemos() {}

    public static JsonObject model(String kind) {
        // A null kind throws NullPointerException here. Any string other than "rtp" or
        // "pass_event" yields the plain pass model.
        boolean rtp = kind.equals("rtp");
        boolean event = kind.equals("pass_event");
        JsonObject m = PortalDemos.o("kind", kind, "revision", "demo-69",
                "title", rtp ? "VIAGEM INTERPLANETÁRIA" : event ? "CHAMPIONS PASS · EVENT" : "CHAMPIONS PASS",
                "subtitle", rtp ? "Escolha um mundo para explorar" : "Progrida, conquiste e resgate suas recompensas",
                "message", "DEMO · não cobra, entrega itens ou teleporta.",
                "artwork", "championscore:textures/gui/portals/" + (rtp ? "rtp_observatory.png" : event ? "pass_event.png" : "pass_champions_v3.png"));
        JsonObject theme = PortalDemos.o("accent", event ? "#B78CFF" : "#F5CF68",
                "secondary", event ? "#6EE7F9" : "#66E2DC");
        m.add("theme", theme);
        JsonArray entries = new JsonArray();
        // The entries array is attached before it is filled, so the loops below add into the array
        // that m already holds.
        m.add("entries", entries);
        if (rtp) {
            m.add("categories", PortalDemos.array(
                    PortalDemos.o("id", "survival", "title", "Survival"),
                    PortalDemos.o("id", "dimensions", "title", "Dimensões")));
            String[] ids = {"earth", "resources", "nether", "end"};
            String[] titles = {"Planeta Terra", "Terra · Recursos", "Nether", "The End"};
            String[] subtitles = {"Faça sua base aqui", "Reseta a cada 12 horas", "Explore o submundo", "Aventure-se no vazio"};
            String[] badge = {"LAR PERMANENTE", "MUNDO RENOVÁVEL", "DIMENSÃO HOSTIL", "EXPLORAÇÃO"};
            // Each index i picks one destination from the four parallel arrays. Indexes 0 and 1
            // fall in the survival category and 2 and 3 in dimensions, and the tier runs 2, 3, 4,
            // 4.
            for (int i = 0; i < 4; i++) {
                JsonObject e = PortalDemos.o("id", ids[i], "title", titles[i], "subtitle", subtitles[i],
                        "category", i < 2 ? "survival" : "dimensions", "badge", badge[i],
                        "description", i == 1 ? "Mundo survival de recursos. Reseta a cada 12 horas. Não construa sua base permanente aqui." : "Escolha este destino para solicitar um teleporte aleatório seguro ao servidor.",
                        "icon", "championscore:textures/gui/portals/rtp_icon_" + ids[i] + ".png", "tier", i == 0 ? 2 : i == 1 ? 3 : 4);
                e.add("facts", strings("Destino e regras definidos pelo servidor", "Local seguro verificado antes do teleporte", "Custos, permissões e cooldown são revalidados"));
                e.add("actions", PortalDemos.array(PortalDemos.o("id", "travel", "label", "VIAJAR", "confirmation", "Confirmar viagem? O servidor buscará uma posição segura.")));
                entries.add(e);
            }
        } else {
            m.add("categories", PortalDemos.array(PortalDemos.o("id", "free", "title", "Trilha livre"), PortalDemos.o("id", "premium", "title", "Trilha premium"), PortalDemos.o("id", "missions", "title", "Missões")));
            // xp and xpTarget are strings that PassProgress.parse reads as decimals, so 650 of
            // 1000 gives a ratio of 0.65.
            m.add("pass", PortalDemos.o("level", 4, "xp", "650", "xpTarget", "1000",
                    "season", event ? "EVENTO · ENERGIA AMALDIÇOADA" : "TEMPORADA · O CAMINHO DO GUERREIRO",
                    "remaining", "Temporada demonstrativa", "owned", true, "sequential", false));
            String[] rewards = event ? new String[]{"Fragmento amaldiçoado", "Zeni", "Essência do domínio", "Chave de evento", "Relíquia do feiticeiro"}
                                 : new String[]{"Fragmento de ki", "Zeni", "Essência do dragão", "Chave de convergência", "Aura de campeão"};
            // Builds ten levels per track, twenty entries with ids from free-1 to premium-10.
            // Titles cycle through the five rewards, so level 6 repeats the reward of level 1.
            for (String category : new String[]{"free", "premium"}) for (int i = 1; i <= 10; i++) {
                // claimState is claimed for levels 1 and 2, available for 3 and 4, and locked from
                // 5 on, all values that PassProgress.Reward.parse accepts. Tier is (i + 1) % 7, so
                // level 6 gets 0 and level 10 gets 4.
                JsonObject e = PortalDemos.o("id", category + "-" + i, "category", category,
                        "title", rewards[(i - 1) % 5], "subtitle", (category.equals("premium") ? "+3 · Recompensa premium" : "+1 · Recompensa livre"),
                        "description", "A recompensa é entregue pelo servidor somente após validar a progressão, o passe e o histórico de resgates.",
                        "passLevel", i, "claimState", i < 3 ? "claimed" : i <= 4 ? "available" : "locked",
                        "premium", category.equals("premium"), "tier", (i + 1) % 7);
                // Only levels 2 and 7 of each track, where (i - 1) % 5 is 1, get an explicit icon.
                if ((i - 1) % 5 == 1) e.addProperty("icon", "minecraft:textures/item/gold_ingot.png");
                e.add("actions", PortalDemos.array(PortalDemos.o("id", "claim", "label", "RESGATAR", "confirmation", "Confirmar resgate desta recompensa?")));
                entries.add(e);
            }
            JsonObject mission = PortalDemos.o("id", "daily", "category", "missions",
                    "title", "Desafio diário", "subtitle", "+250 XP",
                    "description", "Objetivo e progresso controlados pelo servidor.",
                    "passLevel", 1, "claimState", "available", "tier", 2,
                    "icon", "minecraft:textures/item/book.png");
            // current equals target, which matches the available claim state of this mission.
            mission.add("requirements", PortalDemos.array(PortalDemos.o("id", "progress", "label", "Desafios concluídos", "current", "3", "target", "3")));
            mission.add("actions", PortalDemos.array(PortalDemos.o("id", "claim", "label", "RESGATAR", "confirmation", "Resgatar experiência deste desafio?")));
            entries.add(mission);
        }
        return m;
    }
    /**
     * Copies each string into a new JSON array in argument order.
     */
    private static JsonArray strings(String... values) { JsonArray a = new JsonArray(); for (String v : values) a.add(v); return a; }
    /**
     * Appends one entry per kind to the entries array of m, so m must already hold that array. The
     * id is portal- plus the kind, and the single action id is open_ plus the kind. The rtp link
     * has its own fixed title, while the pass links reuse the title of the built model.
     */
    public static void linkMain(JsonObject m) {
        for (String kind : new String[]{"rtp", "pass", "pass_event"}) {
            JsonObject source = model(kind); JsonObject e = PortalDemos.o("id", "portal-" + kind, "category", kind.equals("rtp") ? "travel" : "progress",
                    "title", kind.equals("rtp") ? "Viagem interplanetária" : source.get("title").getAsString(),
                    "subtitle", kind.equals("rtp") ? "Escolha seu próximo mundo" : "Recompensas e progressão", "artwork", source.get("artwork").getAsString());
            e.add("actions", PortalDemos.array(PortalDemos.o("id", "open_" + kind, "label", "Abrir", "confirmation", "Abrir este menu?")));
            m.getAsJsonArray("entries").add(e);
        }
    }
}
