/*
 * Groups catalog items into named sets using only their asset entries. It keeps groups that pass
 * the size, category and naming rules, and returns them as an immutable list sorted by name, then
 * id.
 */
package com.melvora.core.cosmetics.api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Builds immutable cosmetic sets from catalog metadata only. */
public final class CosmeticCollections {
    private CosmeticCollections() {}

    public record Collection(String id, String name, List<Cosmetics.Item> items) {
        /**
         * List.copyOf makes the record's list immutable and separate from the caller's list.
         */
        public Collection { items = List.copyOf(items); }
    }

    public static List<Collection> read(Cosmetics.Catalog catalog) {
        Map<String, List<Cosmetics.Item>> groups = new TreeMap<>();
        for (Cosmetics.Item item : catalog.items().values()) {
            String key = item.assets().get("collectionId");
            // Members need a valid collection id and must name themselves
            // in their collectionItemId marker.
            if (key == null || !key.matches("[a-z0-9_-]{1,32}") || !item.id().equals(item.assets().get("collectionItemId"))) continue;
            groups.computeIfAbsent(key, ignored -> new ArrayList<>()).add(item);
        }
        List<Collection> result = new ArrayList<>();
        for (Map.Entry<String, List<Cosmetics.Item>> entry : groups.entrySet()) {
            List<Cosmetics.Item> items = entry.getValue();
            // Sorting by category and then id makes the first item, which supplies the name, the
            // same on every run.
            items.sort(Comparator.comparing(Cosmetics.Item::categoryId).thenComparing(Cosmetics.Item::id));
            // A set needs 2 to 16 items, one per category, all sharing one collection name.
            if (items.size() < 2 || items.size() > 16 || items.stream().map(Cosmetics.Item::categoryId).distinct().count() != items.size()) continue;
            // If the first item lacks collectionName, the key is used instead, but the check below
            // then fails on that item's null name, so every member must carry the same
            // collectionName.
            String name = items.get(0).assets().getOrDefault("collectionName", entry.getKey());
            if (name.isBlank() || name.length() > 64 || items.stream().anyMatch(i -> !name.equals(i.assets().get("collectionName")))) continue;
            result.add(new Collection(entry.getKey(), name, items));
        }
        result.sort(Comparator.comparing(Collection::name).thenComparing(Collection::id));
        return List.copyOf(result);
    }

}
