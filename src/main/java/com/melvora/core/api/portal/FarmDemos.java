/*
 * Builds a demonstration farms model as a Gson JSON tree: three categories with three farm entries
 * each, nine in all, plus a top-level refresh action. Each category gets an item icon. Every entry
 * carries facts, one level requirement, and one enter action whose enabled flag follows the
 * entry's ready test.
 */
package com.melvora.core.api.portal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public final class FarmDemos {
    private FarmDemos() {}

    public static JsonObject model() {
        JsonObject m = PortalDemos.o("kind", "farms", "version", 1, "revision", "farms-75",
                "title", "FARMS", "subtitle", "Escolha seu objetivo. Prepare-se. Conquiste recursos.",
                "message", "DEMO · não inicia desafios nem entrega recompensas.",
                "artwork", "championscore:textures/gui/portals/arena_trials_v1.png");
        m.add("theme", PortalDemos.o("accent", "#65E8B0", "secondary", "#EBC867"));
        // Of the three filter flags, only tier is turned on.
        m.add("filters", PortalDemos.o("seller", false, "tier", true, "price", false));
        JsonArray categories = new JsonArray();
        JsonArray entries = new JsonArray();
        String[] ids = {"training", "materials", "currency"};
        String[] names = {"Treinamento", "Materiais", "Zeni"};
        String[] icons = {"iron_sword", "amethyst_shard", "gold_ingot"};
        for (int i = 0; i < 3; i++) {
            categories.add(PortalDemos.o("id", ids[i], "title", names[i], "icon", "minecraft:textures/item/" + icons[i] + ".png"));
            for (int j = 0; j < 3; j++) {
                // The first two farms of each category are ready. The third (j = 2) shows a
                // pending-requirements badge and a disabled enter action.
                boolean ready = j < 2;
                JsonObject e = PortalDemos.o("id", ids[i] + "-" + j, "category", ids[i],
                        "title", names[i] + " · " + (j + 1), "subtitle", "@farm-duration|10:00",
                        "tier", j, "badge", ready ? "DISPONÍVEL" : "REQUISITOS PENDENTES",
                        "description", "Complete os objetivos dentro do tempo. Regras, acesso e recompensas são definidos pelo servidor.",
                        "icon", "minecraft:textures/item/" + icons[i] + ".png",
                        "artwork", "championscore:textures/gui/portals/arena_trials_v1.png");
                JsonArray facts = new JsonArray();
                // The facts alternate a heading and its text, three pairs in all.
                for (String f : new String[]{"OBJETIVO", "Derrote os inimigos e colete os recursos da área.", "RECOMPENSAS", "Consulte as recompensas e os limites definidos pela integração.", "ACESSO", "Solo ou grupo, conforme as regras deste farm."}) facts.add(f);
                e.add("facts", facts);
                // The target grows by ten per farm (10, 20, 30) while current stays at 20. Only
                // the third farm's target of 30 exceeds it, in line with its ready flag, and its
                // display reads "20 / 30".
                e.add("requirements", PortalDemos.array(PortalDemos.o("id", "level", "label", "Nível necessário", "current", 20, "target", 10 + j * 10, "display", "20 / " + (10 + j * 10), "color", "#65E8B0")));
                e.add("actions", PortalDemos.array(PortalDemos.o("id", "enter", "label", "Entrar no farm", "enabled", ready, "disabledReason", ready ? "" : "Requisitos pendentes", "requiresConfirmation", true, "confirmation", "Entrar neste farm? O servidor verificará requisitos, recarga e disponibilidade.")));
                entries.add(e);
            }
        }
        // Both arrays are attached only after the loops have filled them.
        m.add("categories", categories); m.add("entries", entries);
        m.add("actions", PortalDemos.array(PortalDemos.o("id", "refresh", "label", "Atualizar desafios", "requiresConfirmation", false)));
        return m;
    }
}
