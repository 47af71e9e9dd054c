/*
 * Holds the workshop panel of an artifact presentation: before-and-after comparison rows and, for
 * individual action links, a description with a list of costs. ArtifactPresentation.parse calls
 * parse last and passes the action links it has built, because each operation must name one of
 * those links whose operation is upgrade, reveal or reroll. Callers look up a link's costs through
 * operation, which never returns null.
 */
package com.melvora.core.api.portal;

import com.melvora.core.api.gacha.GachaPresentation;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Bounded costs and comparisons for the artifact workshop. */
public record ArtifactWorkshop(
        List<Comparison> comparisons,
        List<Operation> operations) {

    public static final ArtifactWorkshop EMPTY = new ArtifactWorkshop(List.of(), List.of());

    public ArtifactWorkshop {
        comparisons = List.copyOf(comparisons);
        operations = List.copyOf(operations);
    }

    public record Comparison(String id, String label, String current, String next, String icon) {}
    public record Cost(String label, String display, String icon, boolean met) {}
    public record Operation(String linkId, String description, List<Cost> costs) {
        public Operation { costs = List.copyOf(costs); }
    }

    /**
     * Returns the first operation with the given link id, or a placeholder with an empty
     * description and no costs, so callers need no null check.
     */
    public Operation operation(String linkId) {
        return operations.stream().filter(operation -> operation.linkId().equals(linkId))
                .findFirst().orElse(new Operation(linkId, "", List.of()));
    }

    public static ArtifactWorkshop parse(JsonObject artifact, List<ArtifactPresentation.ActionLink> links) {
        // A workshop member that is missing yields EMPTY.
        if (!artifact.has("workshop")) return EMPTY;
        JsonObject workshop = artifact.getAsJsonObject("workshop");
        ArrayList<Comparison> comparisons = new ArrayList<>();
        ArrayList<Operation> operations = new ArrayList<>();
        HashSet<String> ids = new HashSet<>();
        for (JsonElement element : array(workshop, "comparisons", 32)) {
            JsonObject json = element.getAsJsonObject();
            String id = GachaPresentation.text(json, "id", "", 64);
            // Comparison ids must be non-blank and unique among comparisons.
            if (id.isBlank() || !ids.add(id)) throw new IllegalArgumentException("Unique comparison id required");
            comparisons.add(new Comparison(id, GachaPresentation.text(json, "label", id, 100),
                    GachaPresentation.text(json, "current", "", 160), GachaPresentation.text(json, "next", "", 160),
                    GachaPresentation.resource(json, "icon", "")));
        }
        // The id set is reused, so clearing it lets an operation linkId equal a comparison id
        // without counting as a duplicate.
        ids.clear();
        for (JsonElement element : array(workshop, "operations", 16)) {
            JsonObject json = element.getAsJsonObject();
            String linkId = GachaPresentation.text(json, "linkId", "", 64);
            // A linkId must be unique and must name an upgrade, reveal or reroll link; every link
            // id is non-empty, so an empty linkId always fails here.
            if (!ids.add(linkId) || links.stream().noneMatch(link -> link.id().equals(linkId)
                    && Set.of("upgrade", "reveal", "reroll").contains(link.operation()))) {
                throw new IllegalArgumentException("Unknown workshop action link");
            }
            ArrayList<Cost> costs = new ArrayList<>();
            // An operation may have up to twelve costs, and met defaults to false.
            for (JsonElement costElement : array(json, "costs", 12)) {
                JsonObject cost = costElement.getAsJsonObject();
                costs.add(new Cost(GachaPresentation.text(cost, "label", "", 100), GachaPresentation.text(cost, "display", "", 160),
                        GachaPresentation.resource(cost, "icon", ""), GachaPresentation.bool(cost, "met", false)));
            }
            operations.add(new Operation(linkId, GachaPresentation.text(json, "description", "", 1_200), costs));
        }
        return new ArtifactWorkshop(comparisons, operations);
    }

    /**
     * A missing key yields an empty array, and an array longer than maximum throws.
     */
    private static JsonArray array(JsonObject json, String key, int maximum) {
        if (!json.has(key)) return new JsonArray();
        JsonArray result = json.getAsJsonArray(key);
        if (result.size() > maximum) throw new IllegalArgumentException("Too many " + key);
        return result;
    }
}
