/*
 * Keeps up to 32 artifact stacks per player in a compound under PlayerPersisted in the player's
 * persistent data, keyed by slot ids the caller chooses. A scan walks the inventory list, returns
 * JSON rows for the stacks the caller's predicate accepts, and replaces that player's ticket map
 * with one random reference per row. equip and updateInventoryArtifact redeem a reference only
 * while it is under two minutes old and its slot still holds a stack matching the scanned one.
 * unequip and updateEquippedArtifact work directly on the stored compound, and every change to it
 * goes through save.
 */
package com.melvora.core.api;

import com.melvora.core.api.ui.UiItemStackCodec;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Artifact equipment slots stored in player persistent data. Callers supply the acceptance
 * predicate; scans hand out short-lived tickets bound to an exact inventory stack.
 */
public final class ChampionsArtifactInventoryApi {
    private static final String KEY = "championscore_artifacts";

    /**
     * slot is the index into the inventory list at scan time, expected is the stack to compare
     * against on redemption, and expires is a System.nanoTime deadline.
     */
    private record Ticket(int slot, ItemStack expected, long expires, Predicate<ItemStack> accepts) {}
    /**
     * Weak keys let a player's tickets go away with the player object. The map is not
     * synchronized, so it relies on check running first on every path.
     */
    private static final Map<ServerPlayer, Map<String,Ticket>> TICKETS = new WeakHashMap<>();

    private ChampionsArtifactInventoryApi() {}

    /**
     * Throws when the player is null, the first server lookup is null, or the second check on it
     * fails; the message states the requirement.
     */
    private static void check(ServerPlayer player) {
        if (player == null || player.m_20194_() == null || !player.m_20194_().m_18695_())
            throw new IllegalStateException("Online player on server thread required");
    }

    /**
     * Equipment slot ids are 1 to 64 characters of letters, digits, underscore, dot or dash, so
     * "ring.left" passes and "" or "a b" throw.
     */
    private static void slotId(String id) {
        if (id == null || !id.matches("[a-zA-Z0-9_.-]{1,64}"))
            throw new IllegalArgumentException("Stable equipment slot required");
    }

    /** Lists accepted inventory stacks as JSON rows and issues a two-minute ticket per row. */
    public static String scan(ServerPlayer player, Predicate<ItemStack> accepts) {
        check(player); Objects.requireNonNull(accepts);
        HashMap<String,Ticket> tickets = new HashMap<>(); JsonArray rows = new JsonArray();
        for (int i = 0; i < player.m_150109_().f_35974_.size(); i++) {
            ItemStack item = player.m_150109_().f_35974_.get(i);
            // The predicate sees the m_41777_ result, not the live list element.
            if (item.m_41619_() || !accepts.test(item.m_41777_())) continue;
            JsonObject row = new JsonObject(); String serialized;
            // A stack the codec rejects gets neither a row nor a ticket.
            try { serialized = Base64.getEncoder().encodeToString(UiItemStackCodec.encode(item)); } catch (IllegalArgumentException oversized) { continue; }
            // 120_000_000_000 ns is 120 seconds.
            String ref = UUID.randomUUID().toString(); tickets.put(ref, new Ticket(i, item.m_41777_(), System.nanoTime()+120_000_000_000L, accepts));
            row.addProperty("reference", ref); row.addProperty("inventorySlot", i); row.addProperty("title", item.m_41786_().getString());
            row.addProperty("count", item.m_41613_()); row.addProperty("item", serialized); row.addProperty("itemId", BuiltInRegistries.f_257033_.m_7981_(item.m_41720_()).toString());
            row.addProperty("nbt", item.m_41739_(new CompoundTag()).toString()); rows.add(row);
        }
        // Putting a fresh map drops every reference from this player's earlier scan, so those
        // later return STALE_ITEM.
        TICKETS.put(player, tickets); return rows.toString();
    }

    /** Scans by item id and/or presence of a top-level tag key. */
    public static String scan(ServerPlayer player, String itemId, String markerKey) {
        // At least one matcher must be non-blank; a blank one acts as a wildcard.
        if ((itemId == null || itemId.isBlank()) && (markerKey == null || markerKey.isBlank()))
            throw new IllegalArgumentException("Artifact matcher required");
        ResourceLocation id = itemId == null || itemId.isBlank() ? null : ResourceLocation.m_135820_(itemId);
        // A non-blank id that m_135820_ cannot parse yields null and is rejected here, not treated
        // as a wildcard.
        if (id == null && itemId != null && !itemId.isBlank()) throw new IllegalArgumentException("Invalid item id");
        // Both parts must hold: with itemId "minecraft:stick" and a blank markerKey, every stick
        // matches regardless of its tag.
        return scan(player, item -> (id == null || BuiltInRegistries.f_257033_.m_7981_(item.m_41720_()).equals(id))
                && (markerKey == null || markerKey.isBlank() || (item.m_41782_() && item.m_41783_().m_128441_(markerKey))));
    }

    /** Scans stacks stamped with a UUID artifact id in PublicBukkitValues. */
    public static String scanArtifacts(ServerPlayer player) { return scan(player, ChampionsArtifactInventoryApi::isStampedArtifact); }

    static boolean isStampedArtifact(ItemStack item) {
        if (item == null || item.m_41619_() || !item.m_41782_()) return false;
        // Reads the string under championscore:artifact_id in the PublicBukkitValues compound;
        // only a value that parses as a UUID counts.
        String id = item.m_41783_().m_128469_("PublicBukkitValues").m_128461_("championscore:artifact_id");
        if (id.isBlank()) return false; try { UUID.fromString(id); return true; } catch (IllegalArgumentException invalid) { return false; }
    }

    private static CompoundTag equipment(ServerPlayer player) {
        // Callers edit the returned compound and must persist it through save.
        return player.getPersistentData().m_128469_("PlayerPersisted").m_128469_(KEY).m_6426_();
    }

    private static void save(ServerPlayer player, CompoundTag data) {
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        persisted.m_128365_(KEY, data);
        // Re-putting PlayerPersisted keeps the nested write attached to the persistent data
        // whichever compound the lookup returned.
        player.getPersistentData().m_128365_("PlayerPersisted", persisted);
        player.m_150109_().m_6596_(); player.f_36096_.m_38946_();
    }

    /** Moves one item of the ticketed inventory stack into an empty equipment slot. */
    public static String equip(ServerPlayer player, String reference, String equipmentSlot) {
        // Status checks run in order: unavailable player, then stale reference, then slot
        // occupied, then slot limit.
        check(player); slotId(equipmentSlot); if (!player.m_6084_() || player.m_5833_()) return "UNAVAILABLE";
        if (reference == null || reference.isBlank()) return "STALE_ITEM";
        Map<String,Ticket> tickets = TICKETS.getOrDefault(player, Map.of()); Ticket ticket = tickets.get(reference);
        if (ticket == null || System.nanoTime() > ticket.expires()) return "STALE_ITEM";
        ItemStack live = player.m_150109_().f_35974_.get(ticket.slot());
        // The live stack must still match the scanned one and still pass the stored predicate, so
        // a moved or changed stack is stale.
        if (!ItemStack.m_41728_(live, ticket.expected()) || !ticket.accepts().test(live.m_41777_())) return "STALE_ITEM";
        CompoundTag data = equipment(player); if (data.m_128441_(equipmentSlot)) return "SLOT_OCCUPIED";
        // The limit counts all stored slots; at 32 entries no new slot is added. Only one item is
        // stored: a live stack of 3 leaves 2 in the inventory.
        if (data.m_128440_() >= 32) return "SLOT_LIMIT"; ItemStack stored = live.m_41777_(); stored.m_41764_(1);
        // The used ticket is removed, so a reference equips at most once.
        data.m_128365_(equipmentSlot, stored.m_41739_(new CompoundTag())); live.m_41774_(1); save(player, data); tickets.remove(reference); return "SUCCESS";
    }

    public static String unequip(ServerPlayer player, String equipmentSlot) {
        check(player); slotId(equipmentSlot); if (!player.m_6084_() || player.m_5833_()) return "UNAVAILABLE";
        CompoundTag data = equipment(player); if (!data.m_128441_(equipmentSlot)) return "EMPTY_SLOT";
        // The free slot is found before anything is removed, so INVENTORY_FULL leaves the stored
        // entry in place.
        int destination = player.m_150109_().m_36062_(); if (destination < 0) return "INVENTORY_FULL";
        // A stored entry that decodes to an empty-checked stack is kept and reported as
        // INVALID_STORED_ITEM.
        ItemStack restored = ItemStack.m_41712_(data.m_128469_(equipmentSlot)); if (restored.m_41619_()) return "INVALID_STORED_ITEM";
        data.m_128473_(equipmentSlot); player.m_150109_().m_6836_(destination, restored); save(player, data); return "SUCCESS";
    }

    public static Map<String, ItemStack> equipped(ServerPlayer player) {
        check(player); CompoundTag data = equipment(player); LinkedHashMap<String, ItemStack> result = new LinkedHashMap<>();
        // Iterates the compound's key set into a LinkedHashMap, keeping that iteration order in
        // the returned read-only map.
        for (String slot : data.m_128431_()) result.put(slot, ItemStack.m_41712_(data.m_128469_(slot)));
        return Collections.unmodifiableMap(result);
    }

    /** Replaces the ticketed inventory stack with an accepted stack of the same count. */
    public static String updateInventoryArtifact(ServerPlayer player, String reference, ItemStack replacement) {
        check(player); if (!player.m_6084_() || player.m_5833_()) return "UNAVAILABLE";
        if (reference == null || reference.isBlank()) return "STALE_ITEM";
        Map<String,Ticket> tickets = TICKETS.getOrDefault(player, Map.of()); Ticket ticket = tickets.get(reference);
        if (ticket == null || System.nanoTime() > ticket.expires()) return "STALE_ITEM";
        ItemStack live = player.m_150109_().f_35974_.get(ticket.slot());
        // Unlike equip, the live stack only has to match the scan; the predicate is applied to the
        // replacement instead.
        if (!ItemStack.m_41728_(live, ticket.expected())) return "STALE_ITEM";
        // The replacement must keep the live count, so 5 items can only become 5 items.
        if (replacement == null || replacement.m_41619_() || replacement.m_41613_() != live.m_41613_() || !ticket.accepts().test(replacement.m_41777_()))
            return "INVALID_REPLACEMENT";
        // Persistent data is untouched here, so only the inventory and menu are flagged rather
        // than calling save.
        player.m_150109_().m_6836_(ticket.slot(), replacement.m_41777_()); player.m_150109_().m_6596_(); player.f_36096_.m_38946_(); tickets.remove(reference); return "SUCCESS";
    }

    public static String updateEquippedArtifact(ServerPlayer player, String equipmentSlot, ItemStack expected, ItemStack replacement) {
        check(player); slotId(equipmentSlot); if (!player.m_6084_() || player.m_5833_()) return "UNAVAILABLE";
        // The caller must pass the currently stored stack as expected; any mismatch or missing
        // slot is STALE_ITEM.
        CompoundTag data = equipment(player); if (expected == null || !data.m_128441_(equipmentSlot) || !ItemStack.m_41728_(ItemStack.m_41712_(data.m_128469_(equipmentSlot)), expected)) return "STALE_ITEM";
        // Stored slots hold one item, as equip leaves them, so the replacement count must be
        // exactly 1. No acceptance predicate is checked on this path.
        if (replacement == null || replacement.m_41619_() || replacement.m_41613_() != 1) return "INVALID_REPLACEMENT";
        data.m_128365_(equipmentSlot, replacement.m_41777_().m_41739_(new CompoundTag())); save(player, data); return "SUCCESS";
    }
}
