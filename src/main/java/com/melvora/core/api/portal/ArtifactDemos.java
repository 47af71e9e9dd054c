/*
 * Builds a fixed demonstration JSON model for an artifact portal screen, with entries, equipment
 * slots, sets, stats, a selected artifact and workshop costs, plus translations read from a
 * classpath resource. model() fills three shared arrays (entries, slots and action records) and
 * hangs them under the root and the nested artifact object. Action records point back to entries
 * through entryId, and to an entry's own action through actionId. Workshop operations point to
 * action records through linkId. The private helpers give each action, stat and string list the
 * same shape.
 */
package com.melvora.core.api.portal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import static com.melvora.core.api.portal.PortalDemos.array;
import static com.melvora.core.api.portal.PortalDemos.o;

public final class ArtifactDemos {
    /**
     * The private constructor blocks instantiation, so the class is only used through its static
     * builders.
     */
    private ArtifactDemos() {}

    /**
     * Builds a new tree on every call, so callers may change the result freely. It reads the
     * translation resource last, so a missing or unreadable file fails the whole call with
     * IllegalStateException.
     */
    public static JsonObject model() {
        JsonObject root = o("version", 1, "kind", "artifacts", "revision", "demo-artifact-1",
                "title", "ARTEFATOS", "subtitle", "Conjuntos, atributos e evolução",
                "message", "DEMO · apresentação sem alterar itens ou atributos.",
                "artwork", "championscore:textures/gui/portals/artifact_sanctuary_v1.png",
                "sound", "minecraft:block.amethyst_block.chime", "volume", 0.36);
        root.add("filters", o("seller", false, "price", true));
        // Entries are attached to root before they are filled, and slots and actions are attached
        // to the artifact near the end; a Gson JsonArray is stored by reference, so later adds
        // still show up in the output.
        JsonArray entries = new JsonArray();
        JsonArray slots = new JsonArray();
        JsonArray actions = new JsonArray();
        root.add("entries", entries);
        root.add("categories", array(o("id", "equipment", "title", "Equipados"),
                o("id", "collection", "title", "Coleção")));
        // An empty name marks an empty slot at index i - 1, so slots 2, 4 and 6 are filled and
        // slots 1, 3 and 5 are empty.
        String[] equipped = {"", "Cálice Oceanico", "", "Dente de Kanav", "", "Carapaça Abissal"};
        for (int i = 1; i <= 6; i++) {
            String entry = "equipment-" + i;
            boolean full = !equipped[i - 1].isEmpty();
            // Slots 4 and 5 are ornamental and the other four are fundamental; slots 1 and 4 are
            // flagged special in the slot object.
            String family = i == 4 || i == 5 ? "ornamental" : "fundamental";
            String title = full ? equipped[i - 1] : "Slot vazio";
            // Tier is 0 for an empty slot, 4 for slot 4 when filled and 3 for any other filled
            // slot: slot 4 gives 4, slot 6 gives 3, slot 1 gives 0.
            JsonObject slot = o("id", "slot-" + i, "label", "@artifact_slot|" + i,
                    "family", family, "special", i == 1 || i == 4, "artifactId", full ? "instance-" + i : "",
                    "entryId", entry, "title", title, "tier", full ? (i == 4 ? 4 : 3) : 0,
                    "icon", full ? "minecraft:textures/item/heart_of_the_sea.png" : "");
            slots.add(slot);
            // The tier is read back from the slot object so that the list entry and the slot
            // always agree.
            JsonObject listed = o("id", entry, "title", title, "category", "equipment", "tier", slot.get("tier").getAsInt(),
                    "subtitle", "@artifact_slot|" + i, "description", full
                            ? "Artefato equipado. Remoção confirmada pelo servidor." : "Selecione um artefato da coleção para equipar.");
            // Empty slots get an equip action and filled slots an unequip action, so 1, 3 and 5
            // equip while 2, 4 and 6 unequip.
            String kind = full ? "unequip" : "equip";
            JsonObject action = action(kind, full ? "Desequipar" : "Equipar selecionado",
                    full ? "Devolver este artefato à coleção?" : "Equipar o artefato selecionado neste slot?");
            // Slot 5 is an empty equip slot; addProperty replaces the enabled=true that action()
            // set, and a reason is added for display.
            if (i == 5) {
                action.addProperty("enabled", false);
                action.addProperty("disabledReason", "O artefato selecionado é Fundamental.");
            }
            // Slot 3 is disabled the same way, with a rarity limit as its reason.
            if (i == 3) {
                action.addProperty("enabled", false);
                action.addProperty("disabledReason", "Este slot aceita até a raridade Épico.");
            }
            listed.add("actions", array(action));
            entries.add(listed);
            // Record ids join kind and index, such as "equip-1" or "unequip-2", and actionId
            // equals kind so it matches the entry's action id.
            actions.add(o("id", kind + "-" + i, "operation", kind, "actionId", kind, "entryId", entry, "slotId", "slot-" + i));
        }
        JsonObject selected = o("id", "collection-selected", "title", "Garra do Fogo Profano",
                "subtitle", "Lendário · Nível 10 / 20", "category", "collection", "tier", 4,
                "icon", "minecraft:textures/item/blaze_powder.png",
                "description", "Selecione, evolua, revele bônus ou redefina os subatributos revelados.");
        // These five action ids are the ones referenced by the actionId values of the
        // selected-entry records built below.
        selected.add("actions", array(action("select", "Selecionar", "Selecionar este artefato?"),
                action("upgrade", "Evoluir", "DEMO · Evoluir por 6.500 Essências e 1 material de evolução?"),
                action("reveal-one", "Revelar um", "DEMO · Revelar um subatributo por 500.000 Zeni?"),
                action("reveal-all", "Revelar todos", "DEMO · Revelar todos os disponíveis (1) por 500.000 Zeni?"),
                action("reroll", "Redefinir subatributos", "DEMO · Redefinir por 3.000 Essências, 750.000 Zeni e 1 material de reroll? Será necessário revelar novamente.")));
        entries.add(selected);
        JsonObject localInstance = o("id", "inventory-sample", "title", "Garra do Fogo Profano", "subtitle", "Lendário · na mochila",
                "category", "collection", "tier", 4, "icon", "minecraft:textures/item/blaze_powder.png",
                "description", "Exemplo de artefato válido encontrado no inventário.");
        JsonArray slotActions = new JsonArray();
        // Builds six per-slot equip actions, "equip_1" to "equip_6"; only slot 1 stays enabled and
        // the other five get a reason.
        for (int i = 1; i <= 6; i++) {
            JsonObject slotAction = action("equip_" + i, "@artifact-equip-slot|" + i, "Equipar neste slot?");
            slotAction.addProperty("enabled", i == 1);
            if (i != 1) slotAction.addProperty("disabledReason", "Slot ocupado ou incompatível com este artefato.");
            slotActions.add(slotAction);
        }
        localInstance.add("actions", slotActions);
        localInstance.add("facts", strings("Demonstração: item validado pelo servidor", "Equipar usa confirmação do servidor"));
        entries.add(localInstance);
        // Facts are added after the entry was put into entries, which works because the array
        // holds the same object.
        selected.add("facts", strings("DEMO · Saldo: 10.000 Essências, 2.000.000 Zeni, 3 materiais de evolução e 2 de reroll",
                "Custos e saldos fornecidos pelo servidor", "Evoluir libera espaços de subatributos",
                "Redefinir preserva o nível do artefato"));
        // Makes the records "select-selected", "upgrade-selected", "reveal-selected" and
        // "reroll-selected"; "reveal" maps to the "reveal-one" action, and every other kind maps
        // to itself.
        for (String kind : new String[] {"select", "upgrade", "reveal", "reroll"}) {
            actions.add(o("id", kind + "-selected", "operation", kind,
                    "actionId", kind.equals("reveal") ? "reveal-one" : kind, "entryId", "collection-selected"));
        }
        // Reveal-all shares the reveal operation but has its own actionId and an explicit quantity
        // of 1.
        actions.add(o("id", "reveal-all-selected", "operation", "reveal", "actionId", "reveal-all",
                "entryId", "collection-selected", "quantity", 1));
        // Refers back to the list entry through entryId "collection-selected".
        JsonObject demoSelected = o("id", "selected-instance", "entryId", "collection-selected", "title", "Garra do Fogo Profano",
                "family", "fundamental", "setId", "warrior", "rarity", "Lendário",
                "tier", 4, "icon", "minecraft:textures/item/blaze_powder.png");
        demoSelected.add("stats", array(stat("primary", "Dano Crítico", "+15%", 15D, "percent", "all"),
                stat("secondary", "Dano Externo", "+80.000", 80000D, "flat", "all")));
        // Level 10 with one space per 5 levels gives 10 / 5 = 2 unlocked slots, which matches the
        // subattributes below: the ones unlocking at 5 and 10 are open, and those at 15 and 20 are
        // locked.
        demoSelected.add("evolution", o("level", 10, "maxLevel", 20, "unlockedSlots", 2, "maxSlots", 4,
                "description", "A cada 5 níveis, um espaço de subatributo é liberado."));
        JsonObject rev1 = o("id", "sub-1", "state", "revealed", "unlockLevel", 5);
        rev1.add("stat", stat("critical-chance", "Chance Crítica", "+3,5%", 3.5D, "percent", "all"));
        demoSelected.add("subattributes", array(rev1,
                o("id", "sub-2", "state", "available", "unlockLevel", 10),
                o("id", "sub-3", "state", "locked", "unlockLevel", 15),
                o("id", "sub-4", "state", "locked", "unlockLevel", 20)));

        JsonObject artifact = o("version", 1, "readOnly", false, "owner", "Você");
        artifact.addProperty("profileLabel", "Circuito de equipamento");
        artifact.addProperty("portrait", "championscore:textures/gui/portals/artifact_hologram_v1.png");
        artifact.add("slots", slots);
        // The set shows 2 of 4 pieces, so the set itself is inactive while its two-piece bonus is
        // active and the four-piece bonus is not.
        JsonObject active = o("id", "guardian", "label", "Guardião", "family", "fundamental",
                "pieces", 2, "requiredPieces", 4, "active", false, "color", "#50A8EF");
        active.add("bonuses", array(o("id", "two-piece", "requiredPieces", 2, "active", true,
                "description", "Bônus de defesa informado pelo servidor."),
                o("id", "four-piece", "requiredPieces", 4, "active", false,
                        "description", "Proteção completa · requer quatro peças.")));
        artifact.add("sets", array(active, o("id", "warrior", "label", "Guerreiro", "pieces", 0),
                o("id", "executioner", "label", "Marca do Carrasco", "family", "ornamental", "pieces", 1)));
        artifact.add("stats", array(
                stat("external-pve", "Dano Externo (PvE)", "182.500", 182500D, "flat", "pve"),
                stat("external-pvp", "Dano Externo (PvP)", "9.125", 9125D, "flat", "pvp"),
                stat("defense", "Defesa Externa", "45.000", 45000D, "flat", "all"),
                stat("crit-chance", "Chance Crítica", "18,5%", 18.5D, "percent", "all"),
                stat("crit-damage", "Dano Crítico", "75%", 75D, "percent", "all"),
                stat("evasion", "Evasão", "5%", 5D, "percent", "all"),
                stat("lifesteal", "Roubo de Vida", "2%", 2D, "percent", "all")));
        artifact.add("selected", demoSelected);
        // Index 0 is the PvE external-damage stat only because it is listed first; base 150.000
        // plus bonus 32.500 equals its display of 182.500.
        JsonObject external = artifact.getAsJsonArray("stats").get(0).getAsJsonObject();
        external.addProperty("baseDisplay", "150.000");
        external.addProperty("bonusDisplay", "+32.500");
        external.addProperty("description", "Total PvE com os artefatos equipados. Não representa uma prévia de troca de item.");
        artifact.add("actions", actions);
        // Each cost display pairs the balance with the price, for example Essências "10.000 /
        // 6.500" uses the 10.000 balance in the facts and the 6.500 upgrade cost in the
        // confirmation text. Each linkId names an action record id built above.
        artifact.add("workshop", o("comparisons", array(
                o("id", "damage", "label", "Dano Externo", "current", "+80.000", "next", "+88.000"),
                o("id", "critical", "label", "Dano Crítico", "current", "+15%", "next", "+16%")),
                "operations", array(
                o("linkId", "upgrade-selected", "description", "A cada 5 níveis, um espaço de subatributo é liberado.",
                        "costs", array(o("label", "Essências", "display", "10.000 / 6.500", "met", true),
                                o("label", "Material de evolução", "display", "3 / 1", "met", true))),
                o("linkId", "reveal-selected", "description", "Revela um subatributo disponível.",
                        "costs", array(o("label", "Zeni", "display", "2.000.000 / 500.000", "met", true))),
                o("linkId", "reveal-all-selected", "description", "Revela todos os subatributos disponíveis.",
                        "costs", array(o("label", "Zeni", "display", "2.000.000 / 500.000", "met", true))),
                o("linkId", "reroll-selected", "description", "Redefinir preserva o nível do artefato",
                        "costs", array(o("label", "Essências", "display", "10.000 / 3.000", "met", true),
                                o("label", "Zeni", "display", "2.000.000 / 750.000", "met", true),
                                o("label", "Material de redefinição", "display", "2 / 1", "met", true))))));

        root.add("artifact", artifact);
        root.add("translations", translations());
        return root;
    }

    private static JsonObject translations() {
        try (InputStream stream = ArtifactDemos.class.getResourceAsStream(
                "/assets/championscore/ui/artifact_translations.json")) {
            // getResourceAsStream returns null when the resource is absent, and that case is
            // turned into an IllegalStateException; try-with-resources closes the stream in every
            // other case.
            if (stream == null) throw new IllegalStateException("Artifact demo translations missing");
            // Reads the resource as UTF-8; Gson's getAsJsonObject throws IllegalStateException if
            // the top-level value is not a JSON object.
            return JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException failure) {
            // Wraps read or close failures in an unchecked exception so model() needs no throws
            // clause.
            throw new IllegalStateException("Cannot read artifact demo translations", failure);
        }
    }

    /**
     * Every action starts enabled; callers turn it off afterwards with addProperty, which replaces
     * the value.
     */
    private static JsonObject action(String id, String label, String confirmation) {
        return o("id", id, "label", label, "confirmation", confirmation, "enabled", true);
    }

    private static JsonObject stat(String id, String label, String display, double value, String unit, String context) {
        // Picks an icon name from the stat id; any unlisted id, such as "primary", falls to the
        // default, so "primary" gets the same icon as "crit-damage". The name is then placed into
        // a fixed texture path.
        String icon = switch (id) {
            case "external-pve", "external-pvp", "secondary" -> "icone_dano";
            case "defense" -> "icone_defesa";
            case "crit-chance", "critical-chance" -> "icone_chance_critica";
            case "crit-damage" -> "icone_dano_critico";
            case "evasion" -> "icone_evasao";
            case "lifesteal" -> "epic_artifact_lifesteal";
            default -> "icone_dano_critico";
        };
        return o("id", id, "label", label, "display", display, "value", value,
                "unit", unit, "context", context, "icon", "dragonminez:textures/item/champions/" + icon + ".png");
    }

    /**
     * Copies the arguments into a JsonArray in order; no arguments yield an empty array.
     */
    private static JsonArray strings(String... values) {
        JsonArray array = new JsonArray();
        for (String value : values) array.add(value);
        return array;
    }
}
