/*
 * Wraps a clan hub JSON payload in a private deep copy and reads its sections (clan, travel,
 * souls, soul guards, rank, cores, sieges) through the static helpers object, list, objects,
 * string, number and flag. Those helpers fall back to an empty object, an empty array, "", 0 or
 * false when a key is missing or has the wrong type, so the accessors need no null checks. count
 * and pageSize together drive per-tab pagination, and the static formatters turn raw numbers into
 * short labels.
 */
package com.melvora.core.client.ui;

import com.melvora.core.client.SiegePresentation;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.StreamSupport;

/** Null-safe view of the clan hub payload; missing or malformed fields read as empty values. */
public final class ClanHubModel {
    private final JsonObject data;

    /**
     * The deep copy means later edits to the caller's object never reach this model, and a null
     * source becomes an empty payload.
     */
    public ClanHubModel(JsonObject source) { this.data = source == null ? new JsonObject() : source.deepCopy(); }
    public JsonObject data() { return data; }
    public JsonObject clan() { return object(data, "clan"); }
    public String pvpCoins() { String v = string(clan(), "pvpCoins"); return v.isBlank() ? "\u2014" : v; }
    public long power() { return Math.max(0L, number(clan(), "power")); }
    public boolean hasPower() { return hasClan() && power() > 0L; }
    public long powerMemoryDays() { return Math.max(0L, number(clan(), "powerMemoryDays")); }

    /** Exact below 1000, then compact with a unit suffix. */
    public static String powerLabel(long value) {
        if (value < 1_000L) return Long.toString(Math.max(0L, value));
        String[] units = {"K", "M", "B", "T", "Qa", "Qi"};
        double scaled = value; int unit = -1;
        // Example: 999_950 reaches 999.95 with unit K, rounds to 1000 under the one-digit
        // precision, then the recheck below promotes it to 1.0 and prints "1.00M" instead of
        // "1000K".
        while (scaled >= 1_000D && unit < units.length - 1) { scaled /= 1_000D; unit++; }
        // The rounding step depends on magnitude, for example 12.345 rounds to 12.3 and prints
        // "12.3K".
        double digits = scaled >= 100D ? 1D : scaled >= 10D ? 10D : 100D;
        scaled = Math.round(scaled * digits) / digits;
        if (scaled >= 1_000D && unit < units.length - 1) { scaled /= 1_000D; unit++; }
        String format = scaled >= 100D ? "%.0f%s" : scaled >= 10D ? "%.1f%s" : "%.2f%s";
        return String.format(Locale.ROOT, format, scaled, units[unit]);
    }
    public JsonObject travel() { return object(data, "travel"); }
    /**
     * Only the literal reason "already_pending" counts as travelling, so an absent travel section
     * reads as not travelling.
     */
    public boolean travelling() { return "already_pending".equals(string(travel(), "reason")); }
    public JsonObject souls() { return object(data, "souls"); }
    public JsonObject soulGuards() { return object(data, "soulGuards"); }
    /**
     * Picks the first guard whose "posto" equals the slot, or an empty object when there is none.
     */
    public JsonObject guard(int slot) { return objects(soulGuards(), "guardas").stream().filter(g -> number(g, "posto") == slot).findFirst().orElse(new JsonObject());}
    public JsonObject rank() { return object(data, "rank"); }
    public boolean hasClan() { return !string(clan(), "id").isBlank(); }
    /**
     * The rejoin cooldown is reported only while the player has no clan, meaning the clan id is
     * blank.
     */
    public long rejoinWaitMs() { return hasClan() ? 0L : Math.max(0L, number(object(data, "clanCooldown"), "rejoinMs")); }
    public long ackWaitMs() { return Math.max(0L, number(data, "ackWaitMs")); }
    public boolean physical() { return flag(data, "physicalAccess"); }
    /**
     * The permission must appear as a string in "permissions"; without physical access, only the
     * four listed permissions can pass at all.
     */
    public boolean can(String permission) { return (physical() || Set.of("clan.invite", "clan.recruit", "clan.customize", "clan.dissolve").contains(permission))
            && StreamSupport.stream(list(data, "permissions").spliterator(), false).anyMatch(e -> e.isJsonPrimitive() && e.getAsString().equals(permission)); }

    public List<JsonObject> cores() { return objects(data, "cores"); }
    public List<JsonObject> members(String query, boolean onlyOnline) {
        // query must not be null; an empty query matches every member, because contains("") is
        // always true.
        String q = query.toLowerCase(Locale.ROOT).strip();
        // Online members sort first, since false orders before true, then by lower-cased name.
        return objects(clan(), "members").stream().filter(m -> !onlyOnline || flag(m, "online"))
                .filter(m -> (string(m, "name") + " " + string(m, "role") + " " + string(m, "customRole")).toLowerCase(Locale.ROOT).contains(q))
                .sorted(Comparator.comparing((JsonObject m) -> !flag(m, "online")).thenComparing(m -> string(m, "name").toLowerCase(Locale.ROOT))).toList();
    }
    /**
     * history true keeps the sieges that SiegePresentation does not report as ongoing; false keeps
     * only the ongoing ones.
     */
    public List<JsonObject> sieges(boolean history) { return objects(data, "sieges").stream().filter(s -> history != SiegePresentation.ongoing(string(s, "state"))).toList(); }
    /**
     * The page is clamped into range, so page 7 with three cores returns index 2 and a negative
     * page returns index 0.
     */
    public JsonObject core(int page) { List<JsonObject> all = cores(); return all.isEmpty() ? new JsonObject() : all.get(Math.min(Math.max(0, page), all.size() - 1)); }
    public JsonObject definition(JsonObject soul) { return objects(souls(), "catalog").stream().filter(d -> string(d, "id").equals(string(soul, "definition"))).findFirst().orElse(new JsonObject()); }
    public JsonObject assigned(int slot) { return objects(souls(), "entries").stream().filter(s -> string(s, "state").equals("ASSIGNED") && number(s, "slot") == slot).findFirst().orElse(new JsonObject()); }
    public String soulName(JsonObject soul) { String name = string(soul, "name"); return name.isBlank() ? string(definition(soul), "name") : name; }

    /** Number of entries listed on the given tab, used for pagination. */
    public int count(int tab, String query, boolean onlyOnline, boolean siegeHistory) {
        return switch (tab) {
            case 1 -> members(query, onlyOnline).size();
            case 2, 4, 6 -> cores().size();
            case 3 -> sieges(siegeHistory).size();
            // Slots come from souls.slots with physical access, otherwise from soulGuards.postos,
            // and are clamped to 0..128.
            case 5 -> (int) Math.max(0L, Math.min(128L, physical() ? number(souls(), "slots") : number(soulGuards(), "postos")));
            // Unlisted tabs hold a single entry, which matches pageSize's default of 1.
            default -> 1;
        };
    }
    public static int pageSize(int tab) { return switch (tab) { case 1 -> 6; case 3 -> 4; case 5 -> 6; default -> 1; }; }

    public static JsonObject object(JsonObject j, String k) { return j != null && j.has(k) && j.get(k).isJsonObject() ? j.getAsJsonObject(k) : new JsonObject(); }
    public static JsonArray list(JsonObject j, String k) { return j != null && j.has(k) && j.get(k).isJsonArray() ? j.getAsJsonArray(k) : new JsonArray(); }
    public static List<JsonObject> objects(JsonObject j, String k) { ArrayList<JsonObject> out = new ArrayList<>(); for (JsonElement e : list(j, k)) if (e.isJsonObject()) out.add(e.getAsJsonObject()); return List.copyOf(out); }
    /**
     * A missing key, a non-primitive value and a null object all throw here and read as "".
     */
    public static String string(JsonObject j, String k) { try { return j.get(k).getAsString(); } catch (RuntimeException ignored) { return ""; } }
    public static long number(JsonObject j, String k) { try { return j.get(k).getAsLong(); } catch (RuntimeException ignored) { return 0L; } }
    public static boolean flag(JsonObject j, String k) { try { return j.get(k).getAsBoolean(); } catch (RuntimeException ignored) { return false; } }

    /**
     * Uses 20 ticks per second, so 2500 ticks gives 125 s, shown as "2:05".
     */
    public static String duration(long ticks) { long seconds = Math.max(0L, ticks) / 20L; return String.format(Locale.ROOT, "%d:%02d", seconds / 60L, seconds % 60L); }
    /**
     * The thresholds sit at 999_950 so that rounding cannot print "1000.0K": 999_950 becomes
     * 0.99995M, formatted as "1.0" and stripped to "1M".
     */
    public static String amount(long n) { long v = Math.max(0L, n); if (v < 1_000L) return Long.toString(v); double d = v >= 999_950_000L ? 1_000_000_000D : v >= 999_950L ? 1_000_000D : 1_000D; String s = v >= 999_950_000L ? "B" : v >= 999_950L ? "M" : "K"; return String.format(Locale.ROOT, "%.1f", v / d).replace(".0", "") + s; }
}
