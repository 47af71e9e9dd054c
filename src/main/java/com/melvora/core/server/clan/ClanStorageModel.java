/*
 * Turns a View of clan storage rows into catalog model JSON, then pages and finalizes it. build
 * assembles header texts as translation keys with pipe-separated arguments, plus theme,
 * presentation, icons, a single category named after the view, one entry per row carrying one
 * quantity action, and top-level browse and batch actions. window takes such a model, forces the
 * client query's category to the browsed view and hands both to ChampionsCatalogApi with PAGE as
 * the page size. seal takes a returned page, adds the translation table and passes it through
 * ChampionsStorageApi.fitPreviews.
 */
package com.melvora.core.server.clan;

import com.melvora.core.api.ChampionsCatalogApi;
import com.melvora.core.api.ChampionsStorageApi;
import com.melvora.core.api.event.ClanStorageEvent;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Pure presentation assembly for the clan backpack catalog: storage rows in,
 * catalog model JSON out. No ledger and no Forge type is touched, so the
 * model can be built from synthetic rows. The browsed {@code view}
 * ({@code stored} for withdrawing, {@code inventory} for depositing) decides
 * which entries and actions are offered.
 */
public final class ClanStorageModel {

    /**
     * Page size handed to ChampionsCatalogApi.window for every paged request.
     */
    public static final int PAGE = 18;
    /**
     * Upper bound written, as a string, into the batch action's selection field.
     */
    public static final int MAX_SELECTION = 262_143;

    /** One pooled stack as stored in the ledger. */
    public record Row(String id, String title, long amount, int maxStack,
                      String depositor, boolean blocked) {
    }

    /**
     * A browsed view: {@code access} selects member, admin or raid
     * presentation, {@code view} is {@code stored} or {@code inventory}.
     */
    public record View(String clanLabel, ClanStorageEvent.Access access, String view,
                       long used, long capacity, int level, long raidSeconds,
                       long raidBudget, boolean deposit, boolean take,
                       List<Row> rows) {
    }

    private ClanStorageModel() {
    }

    /**
     * Only the exact view string "inventory" selects deposit presentation; any other value gets
     * the stored texts and withdraw or steal actions. view.view() must not be null because equals
     * is called on it.
     */
    public static JsonObject build(View view) {
        boolean raid = view.access() == ClanStorageEvent.Access.RAID;
        boolean admin = view.access() == ClanStorageEvent.Access.ADMIN;
        boolean inventory = view.view().equals("inventory");
        JsonObject model = new JsonObject();
        model.addProperty("version", 1);
        // A fresh random revision is drawn on every call, so two builds of the same View never
        // carry the same revision.
        model.addProperty("revision", UUID.randomUUID().toString());
        model.addProperty("kind", "backpacks");
        model.addProperty("status", "ready");
        // The clan label goes through safe, which turns any '|' into '/', so the label cannot add
        // extra pipe-separated arguments to the title key.
        model.addProperty("title", (raid
                ? "@clan_storage_raid_title"
                : "@clan_storage_title") + "|" + safe(view.clanLabel()));
        // Arguments are used, capacity and level in that order; only level is clamped to zero or
        // above.
        model.addProperty("subtitle", "@clan_storage_capacity" + "|" + view.used()
                + "|" + view.capacity() + "|" + Math.max(0, view.level()));
        if (raid) {
            // Raid time is rendered as minutes and zero-padded seconds, for example 125 seconds
            // gives "2:05"; the budget is clamped to zero or above.
            model.addProperty("message", "@clan_storage_raid_message"
                    + "|" + String.format(Locale.ROOT, "%d:%02d",
                    view.raidSeconds() / 60, view.raidSeconds() % 60)
                    + "|" + Math.max(0L, view.raidBudget()));
        } else {
            // Admins get the admin message whether or not take is set; members get the read-only
            // text when take is false.
            model.addProperty("message", admin
                    ? "@clan_storage_admin_message"
                    : (view.take()
                        ? "@clan_storage_member_message"
                        : "@clan_storage_member_readonly"));
        }
        JsonObject theme = new JsonObject();
        theme.addProperty("accent", raid ? "#EB9B7D"
                : admin ? "#EBC568" : "#92CBA8");
        model.add("theme", theme);
        JsonObject filters = new JsonObject();
        filters.addProperty("seller", false);
        filters.addProperty("tier", false);
        filters.addProperty("price", false);
        model.add("filters", filters);

        JsonObject presentation = new JsonObject();
        presentation.addProperty("catalogTitle", inventory
                ? "@storage_view_inventory" : "@storage_view_stored");
        presentation.addProperty("detailTitle", "@storage_selected_item");
        presentation.addProperty("emptyText", inventory
                ? "@storage_empty_inventory"
                : (raid ? "@clan_storage_raid_empty" : "@storage_empty_stored"));
        model.add("presentation", presentation);

        JsonObject icons = new JsonObject();
        icon(icons, "root-action:browse_stored",
                "bag_icon.png");
        icon(icons, "root-action:browse_inventory",
                "bag_medium_bag.png");
        icon(icons, "action:withdraw",
                "arrow_green_down.png");
        icon(icons, "action:steal",
                "arrow_green_down.png");
        model.add("controlIcons", icons);

        JsonArray categories = new JsonArray();
        JsonObject category = new JsonObject();
        category.addProperty("id", view.view());
        category.addProperty("title", inventory
                ? "@storage_view_inventory" : "@storage_view_stored");
        categories.add(category);
        model.add("categories", categories);
        model.addProperty("initialCategory", view.view());

        JsonArray entries = new JsonArray();
        // Entries keep the order of view.rows().
        for (Row row : view.rows()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("id", row.id());
            entry.addProperty("category", view.view());
            String rendered = plain(row.title());
            // A leading space keeps item names from being read as translation keys.
            if (rendered.startsWith("@")) rendered = " " + rendered;
            // Titles over 100 characters are cut to 99 plus an ellipsis, so a 150-character name
            // becomes exactly 100 characters.
            entry.addProperty("title", rendered.length() > 100
                    ? rendered.substring(0, 99) + "\u2026" : rendered);
            entry.addProperty("description", inventory
                    ? "@storage_deposit_hint"
                    : (raid ? "@clan_storage_raid_item_hint"
                        : "@clan_storage_item_hint"));
            // The badge shows the raw amount, while sortValue is clamped to zero or above.
            entry.addProperty("badge", "\u00D7" + row.amount());
            entry.addProperty("sortValue", Long.toString(Math.max(0L, row.amount())));
            JsonArray facts = new JsonArray();
            // Depositor facts appear only in the stored view and only for a non-blank depositor.
            if (!inventory && row.depositor() != null && !row.depositor().isBlank()) {
                facts.add("@clan_storage_by" + "|" + safe(row.depositor()));
            }
            entry.add("facts", facts);
            JsonArray actions = new JsonArray();
            JsonObject action;
            if (inventory) {
                // Deposit offers the whole row amount as both maximum and preset value; quantity
                // lifts both to 1 when the amount is 0.
                action = quantity("deposit", "@storage_deposit", row.amount(), row.amount());
                if (row.blocked()) {
                    disable(action, "@clan_storage_result_blocked");
                }
            } else {
                // During a raid the limit is the smaller of amount and budget. Amount 40, budget
                // 10 and stack 64 give max 10 and value 10; outside a raid, amount 200 and stack
                // 64 give max 200 and value 64. A maxStack of 0 or below counts as 1.
                long limit = raid ? Math.min(row.amount(), view.raidBudget()) : row.amount();
                action = quantity(raid ? "steal"
                                : "withdraw",
                        raid ? "@clan_storage_steal" : "@storage_withdraw",
                        Math.max(1L, limit),
                        Math.min(Math.max(1L, limit), Math.max(1, row.maxStack())));
                // A missing take right is checked first, so its reason wins over an exhausted raid
                // budget.
                if (!view.take()) {
                    disable(action, "@clan_storage_result_denied");
                } else if (raid && view.raidBudget() <= 0L) {
                    disable(action, "@clan_storage_result_raid_budget");
                }
            }
            actions.add(action);
            entry.add("actions", actions);
            entries.add(entry);
        }
        model.add("entries", entries);

        // browse_stored is always listed and is disabled only while the stored view is shown.
        JsonArray actions = new JsonArray();
        actions.add(browse("browse_stored",
                !view.view().equals("stored")));
        // browse_inventory is listed only when deposits are allowed.
        if (view.deposit()) {
            actions.add(browse("browse_inventory", !inventory));
        }
        // The batch action follows the same rules as the per-entry actions: deposit right in the
        // inventory view, and take right plus a positive raid budget otherwise.
        boolean batch = inventory ? view.deposit() : view.take() && !(raid && view.raidBudget() <= 0L);
        if (batch) {
            String id = inventory
                    ? "batch_deposit"
                    : "batch_withdraw";
            JsonObject action = new JsonObject();
            action.addProperty("id", id);
            // Label and confirmation keys are derived from the id, for example
            // "@storage_batch_deposit" and "@storage_batch_deposit_hint".
            action.addProperty("label", "@storage_" + id);
            action.addProperty("confirmation", "@storage_" + id + "_hint");
            action.addProperty("enabled", true);
            JsonArray fields = new JsonArray();
            JsonObject field = new JsonObject();
            field.addProperty("id", "selection");
            field.addProperty("label", "@storage_select");
            field.addProperty("min", "1");
            field.addProperty("max", Integer.toString(MAX_SELECTION));
            field.addProperty("value", "1");
            field.addProperty("integer", true);
            fields.add(field);
            action.add("fields", fields);
            actions.add(action);
        }
        model.add("actions", actions);
        return model;
    }

    /**
     * One page window of the model. The query's category is always set to
     * the browsed view; an unparsable query falls back to an empty one.
     */
    public static JsonObject window(JsonObject model, String query, String view) {
        JsonObject q;
        try {
            // A null or blank query parses as an empty object. Valid JSON that is not an object
            // makes getAsJsonObject throw, and that case also falls back to an empty query.
            q = JsonParser.parseString(query == null || query.isBlank() ? "{}" : query)
                    .getAsJsonObject();
        } catch (RuntimeException exception) {
            q = new JsonObject();
        }
        // Any category the query carried is overwritten with the browsed view.
        q.addProperty("category", view);
        // The model crosses the API as a JSON string, and the returned string is parsed back into
        // an object.
        return JsonParser.parseString(ChampionsCatalogApi.window(model.toString(),
                q.toString(), PAGE)).getAsJsonObject();
    }

    public static String seal(JsonObject page) {
        // The page passed in is mutated: translations are added to it before it is serialized.
        page.add("translations", ClanStorageTexts.translations());
        return ChampionsStorageApi.fitPreviews(page.toString());
    }

    /**
     * Builds an enabled action with one integer "amount" field. The max is at least 1 and the
     * value is selected clamped to between 1 and maximum, with 1 winning when maximum is below 1.
     * All bounds are written as strings.
     */
    private static JsonObject quantity(String id, String label, long maximum, long selected) {
        JsonObject action = new JsonObject();
        action.addProperty("id", id);
        action.addProperty("label", label);
        action.addProperty("confirmation", "@clan_storage_confirm");
        action.addProperty("enabled", true);
        JsonArray fields = new JsonArray();
        JsonObject field = new JsonObject();
        field.addProperty("id", "amount");
        field.addProperty("label", "@storage_quantity");
        field.addProperty("min", "1");
        field.addProperty("max", Long.toString(Math.max(1L, maximum)));
        field.addProperty("value", Long.toString(Math.max(1L, Math.min(maximum, selected))));
        field.addProperty("integer", true);
        fields.add(field);
        action.add("fields", fields);
        return action;
    }

    /**
     * A disabled action stays in the list, with enabled set to false and a reason key attached.
     */
    private static void disable(JsonObject action, String reason) {
        action.addProperty("enabled", false);
        action.addProperty("disabledReason", reason);
    }

    /**
     * Any id other than browse_stored gets the inventory label; browse actions never ask for
     * confirmation.
     */
    private static JsonObject browse(String id, boolean enabled) {
        JsonObject action = new JsonObject();
        action.addProperty("id", id);
        action.addProperty("label", id.equals("browse_stored")
                ? "@storage_view_stored" : "@storage_view_inventory");
        action.addProperty("confirmation", "");
        action.addProperty("enabled", enabled);
        action.addProperty("requiresConfirmation", false);
        return action;
    }

    /**
     * Every icon file is resolved under the same fixed texture path prefix.
     */
    private static void icon(JsonObject icons, String key, String file) {
        JsonObject icon = new JsonObject();
        icon.addProperty("icon",
                "dragonminez:textures/item/champions/" + file);
        icons.add(key, icon);
    }

    /**
     * Used for every free-text value placed inside a pipe-separated key string.
     */
    static String safe(String value) {
        return plain(value).replace('|', '/');
    }

    /** Strips formatting codes and control characters. */
    static String plain(String value) {
        if (value == null) return "";
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A section sign is dropped together with the character after it; a trailing section
            // sign simply ends the loop.
            if (c == '\u00A7') {
                i++;
                continue;
            }
            // Characters below 32 are dropped, including tab and newline.
            if (c >= 32) out.append(c);
        }
        return out.toString();
    }
}
